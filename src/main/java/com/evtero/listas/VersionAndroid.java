/*
 * Parses the device SDK level once, in a static block, and compares it with fixed thresholds. If
 * parsing fails, sdkVersion stays 0 and every check returns false.
 */
package com.evtero.listas;

import android.os.Build;

/**
 * Metodos de ayuda a la version
 */
public class VersionAndroid {
    private static int sdkVersion;

    static {
        try {
            sdkVersion = Integer.parseInt(Build.VERSION.SDK);
        } catch (Exception e) {
        }

    }

    public static boolean isAndroid22() {
        return sdkVersion >= 8;
    }

    public static boolean isAndroid23() {
        return sdkVersion >= 9;
    }

    public static boolean isAndroid30() {
        return sdkVersion >= 11;
    }
}
