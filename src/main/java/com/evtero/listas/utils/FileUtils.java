package com.evtero.listas.utils;

import android.content.Context;

import com.evtero.listas.BackupActivity;
import com.evtero.listas.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

public class FileUtils {

    /**
     * Returns the privacy policy (raw resource privacy_policy), one '\n' after each line.
     */
    public static CharSequence readPrivacyPolicy(Context context) {
        StringBuilder text = new StringBuilder();
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(
                    context.getResources().openRawResource(R.raw.privacy_policy), "UTF-8"));
            String line;
            while ((line = reader.readLine()) != null) {
                text.append(line).append('\n');
            }
            reader.close();
        } catch (IOException e) {
            // A read failure leaves the text read so far.
        }
        return text;
    }

    /** The same check as BackupActivity.externalStorageAvailable(). */
    public static boolean tengoTarjetaSD() {
        return BackupActivity.externalStorageAvailable();
    }
}
