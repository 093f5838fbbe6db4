/*
 * Shows the preference screen from XML and gives static getters that read the default
 * SharedPreferences with fixed fallbacks. Lista uses these getters for the encoding, the export
 * folder and automatic memory. Tapping the "preferencia_memoria" entry opens a dialog listing the
 * stored words. From there the user can delete the checked words or, after a confirmation, empty
 * the memory. The BaseDatos connection is kept in a field so the dialog callbacks can use it. It
 * is closed when the dialog is opened again and in onDestroy.
 */
package com.evtero.listas;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.preference.CheckBoxPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.util.Log;

public class SettingsFragment extends PreferenceFragmentCompat {
    public static final String LOG_TAG = "NListsPrefsFrag";

    private SharedPreferences mSharedPreferences;
    private BaseDatos miPorteroBD;
    private boolean debug = false;
    private String[] palMem;
    private boolean[] palMemSel;
    private CheckBoxPreference mAutoBackupCheckBox;
    private AlarmManager mAlarmManager;
    private PendingIntent mAlarmIntent;
    private Context mContext;

    public SettingsFragment() {
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        addPreferencesFromResource(R.xml.preferences);

        mContext = getActivity();
        mSharedPreferences = getPreferenceScreen().getSharedPreferences();

        // This key must match an entry in R.xml.preferences.
        Preference vaciarMemoria = getPreferenceManager().findPreference("preferencia_memoria");
        vaciarMemoria.getOnPreferenceChangeListener();
        vaciarMemoria.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                abroDialogoMemoria();
                return true;
            }
        });

    }

    ////////////////////////////////////////////////////////////////////////////////////
    //
    // valores leidos de las preferencias
    //
    ////////////////////////////////////////////////////////////////////////////////////
    public static boolean getMemoriaAuto(Context context) {
        // Each getter reads the default preferences file, the one the preference screen writes to,
        // and returns the given default when the key is absent.
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        return sharedPrefs.getBoolean("anadir_a_memoria_auto", true);
    }

    public static boolean getNumeracion(Context context) {
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        return sharedPrefs.getBoolean("numerar", false);
    }

    public static boolean getBloqueoPantalla(Context context) {
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        return sharedPrefs.getBoolean("bloquear_rotacion", false);
    }

    public static String getPrefEncoding(Context context) {
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        // A charset name that ArchivosInOut uses when reading and writing .txt files.
        return sharedPrefs.getString("preferencia_encoding", "ISO-8859-1");
    }

    public static float getPrefFontSize(Context context) {
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        // The size is stored as a string; with no value set this returns 18.0f. A non-numeric
        // stored value makes Float.valueOf throw NumberFormatException.
        return Float.valueOf(sharedPrefs.getString("preferencia_fontsize", "18"));
    }

    public static boolean getPrefVoz(Context context) {
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        return sharedPrefs.getBoolean("mostrar_voz", true);
    }

    public static String getPrefExpFolder(Context context) {
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        String folder = sharedPrefs.getString("preferencia_carpeta", "nlists_backup");
        // Spaces become underscores and the name is lowercased, so "My Backups" becomes
        // "my_backups".
        return folder.replace(" ", "_").toLowerCase();
    }

    private void scheduleAutoBackup() {
        if (debug) Log.v(LOG_TAG, "scheduleAutoBackup()");
    }

    private void cancelAutoBackup() {
        if (debug) Log.v(LOG_TAG, "cancelAutoBackup()");
        JobScheduler jobScheduler = (JobScheduler) getActivity().getSystemService(Context.JOB_SCHEDULER_SERVICE);
        if (debug) Log.v(LOG_TAG, "Automatic backups cancelled");
    }

    private void abroDialogoMemoria() {
        // The connection of an earlier tap is closed before a new one is opened.
        if (miPorteroBD != null) miPorteroBD.close();
        miPorteroBD = new BaseDatos(mContext);
        miPorteroBD.open();
        Cursor mCursor = miPorteroBD.listoMemoria();
        // These are parallel arrays sized to the row count: palMemSel[i] holds the checked state
        // of palMem[i], and every entry starts false.
        palMem = new String[mCursor.getCount()];
        palMemSel = new boolean[palMem.length];
        if (mCursor.getCount() > 0) {
            for (int i = 0; i < mCursor.getCount(); i++) {
                palMem[i] = mCursor.getString(mCursor.getColumnIndexOrThrow("nombre"));
                mCursor.moveToNext();
            }
            AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
            builder.setTitle(R.string.memoria_borrar_title)
                    .setMultiChoiceItems(palMem, palMemSel, new DialogSelectionClickHandler())
                    .setNegativeButton(R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            borrarDeMemoria();
                            dialog.cancel();
                        }
                    })
                    .setPositiveButton(R.string.memoria_bot_borrar, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            vaciarMemoria();
                            dialog.cancel();
                        }
                    });
            AlertDialog alert = builder.create();
            // The cursor can be closed before show because the names are already copied into
            // palMem.
            mCursor.close();
            alert.show();
        } else {
            mCursor.close();
            // With empty memory a notice is shown instead of a dialog.
            ArchivosInOut.avisoExportado(getString(R.string.memoria_vacia), mContext);
        }

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (miPorteroBD != null) miPorteroBD.close();
    }

    public class DialogSelectionClickHandler
            implements DialogInterface.OnMultiChoiceClickListener {
        /**
         * Does nothing itself; borrarDeMemoria reads the checked state from palMemSel, the array
         * given to setMultiChoiceItems.
         */
        public void onClick(DialogInterface dialog, int item, boolean clicked) {
        }
    }

    private void borrarDeMemoria() {
        for (int i = 0; i < palMem.length; i++) {
            if (palMemSel[i]) miPorteroBD.borroDeMemoria(palMem[i]);
        }
    }

    private void vaciarMemoria() {
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setMessage(getString(R.string.memoria_borrar_conf))
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // The notice appears only when vaciarMemoria reports success; otherwise
                        // the dialog just closes.
                        if (miPorteroBD.vaciarMemoria()) {
                            ArchivosInOut.avisoExportado(getString(R.string.memoria_borrada_info), mContext);
                        }
                        dialog.cancel();
                    }
                })
                .setNegativeButton(R.string.txt_cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();

    }

}
