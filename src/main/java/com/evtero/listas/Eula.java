package com.evtero.listas;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * The end user agreement, shown until it is accepted once. The acceptance is kept in the app's
 * own "eula" preferences.
 */
public class Eula {
    private static final String PREFERENCES_EULA = "eula";
    private static final String PREFERENCE_EULA_ACCEPTED = "eula.accepted";

    /** The activity showing the agreement; called once it is accepted. */
    public interface OnEulaAgreedTo {
        void onEulaAgreedTo();
    }

    /**
     * True when the agreement was accepted before. Otherwise shows it and returns false: accepting
     * calls the activity's onEulaAgreedTo, refusing finishes the activity.
     */
    public static boolean show(final Activity activity) {
        final SharedPreferences preferences = activity.getSharedPreferences(PREFERENCES_EULA, Activity.MODE_PRIVATE);
        if (preferences.getBoolean(PREFERENCE_EULA_ACCEPTED, false)) return true;

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(R.string.eula_title);
        builder.setMessage(readEula(activity));
        builder.setCancelable(false);
        builder.setPositiveButton(R.string.dialogoAceptar, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                preferences.edit().putBoolean(PREFERENCE_EULA_ACCEPTED, true).commit();
                ((OnEulaAgreedTo) activity).onEulaAgreedTo();
            }
        });
        builder.setNegativeButton(R.string.dialogoCancelar, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                activity.finish();
            }
        });
        builder.create().show();
        return false;
    }

    private static CharSequence readEula(Activity activity) {
        StringBuilder text = new StringBuilder();
        try (BufferedReader in = new BufferedReader(new InputStreamReader(
                activity.getResources().openRawResource(R.raw.eula), "UTF-8"))) {
            String line;
            while ((line = in.readLine()) != null) text.append(line).append('\n');
        } catch (IOException e) {
            // What was read is shown.
        }
        return text;
    }
}
