package com.evtero.listas;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.support.v7.preference.PreferenceManager;

import com.evtero.listas.kan.TestBilling;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;

/** Test helpers: start screens as the app does, behind the agreement, privacy and licence gates. */
public final class Apps {

    public static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /** The agreement and privacy policy accepted before, as after a first run. */
    public static void acceptGates() {
        context().getSharedPreferences("eula", Context.MODE_PRIVATE).edit()
                .putBoolean("eula.accepted", true).commit();
        PreferenceManager.getDefaultSharedPreferences(context()).edit()
                .putBoolean("privacy.accepted", true).commit();
    }

    /**
     * Starts MainActivity past the gates. plus: the billing stand-in holds a right purchase
     * (placed by this test code), so the app's own check turns the paid mode on.
     */
    public static MainActivity startMain(boolean plus) {
        TestBilling.place(plus ? TestBilling.purchase("kanload") : null);
        acceptGates();
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** Starts a screen with an intent, after MainActivity has set the licence (paid or not). */
    public static <T extends Activity> ActivityController<T> start(Class<T> screen, Intent intent, boolean plus) {
        startMain(plus);
        return Robolectric.buildActivity(screen, intent).setup();
    }

    /** Opens list listId in ActivityOneList as Lista.abrirLista does. */
    public static ActivityOneList openList(long listId, String name, boolean plus) {
        Intent intent = new Intent(context(), ActivityOneList.class)
                .putExtra("_id", listId).putExtra("nombre", name);
        return start(ActivityOneList.class, intent, plus).get();
    }

    /**
     * Mounted external storage at one path for the whole run: FileProvider keeps the roots it
     * saw first, so every test that shares a file uses this one.
     */
    public static void sharedExternalStorage() {
        ShadowEnvironment.setExternalStorageDirectory(new File(BackupActivity.BACKUP_FOLDER_PATH).getParentFile().toPath());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    /** A list with its items, added one by one as the console adds them (the last one first). */
    public static long list(String name, String... items) {
        BaseDatos b = new BaseDatos(context()).open();
        long id = b.anadirLista(name);
        for (String it : items) b.anadoArt(it, id);
        b.close();
        return id;
    }
}
