package com.evtero.listas.utils;

import android.util.Log;

import java.io.File;

public class Utils {

    /**
     * Deletes a file, or a folder and all it holds. With debug on, each deletion is logged under
     * logTag.
     */
    public static void deleteRecursive(File fileOrDirectory, boolean debug, String logTag) {
        if (fileOrDirectory.isDirectory()) {
            for (File child : fileOrDirectory.listFiles()) {
                deleteRecursive(child, debug, logTag);
            }
        }
        boolean deleted = fileOrDirectory.delete();
        if (debug) Log.v(logTag, "Deleted " + fileOrDirectory.getPath() + ": " + deleted);
    }
}
