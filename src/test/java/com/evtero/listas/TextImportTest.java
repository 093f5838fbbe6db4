/*
 * Covers getting text into lists and out to files. This means pasting text, browsing storage for
 * .txt files and opening a file handed over by another app, plus the ArchivosInOut, Lista and
 * BaseDatos routines behind them. setUp mounts external storage and makes AsyncTask bodies run
 * inline, so after a click followed by idle() the database already holds the outcome. The static
 * helpers at the end read lists, items and remembered words straight from BaseDatos, and lay out a
 * RecyclerView so its rows can be clicked; SearchSettingsTest imports them too. Files are written
 * in an explicit charset so each test fixes the bytes the code must decode.
 */
package com.evtero.listas;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TextImportTest {
    /**
     * Root of the mounted external storage, where import files are written and where exports land.
     */
    private File ext;

    @Before
    public void setUp() {
        // Storage is marked mounted before its directory is taken, so the code under test sees
        // usable external storage.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ext = Environment.getExternalStorageDirectory();
        // Makes each AsyncTask body run at once on the calling thread. Results it posts to the
        // main looper still need idle().
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    // Paste text as a new list from the drawer, then into the open list; empty title/text refused.
    @Test
    public void pasteTextAsNewListThenIntoOpenList() {
        MainActivity main = Apps.startMain(true);
        NavigationView nav = main.findViewById(R.id.nav_view);
        // The paste entry must be visible in the drawer menu.
        assertTrue(nav.getMenu().findItem(R.id.action_paste).isVisible());
        nav.getMenu().performIdentifierAction(R.id.action_paste, 0);
        // The drawer entry launches ActivityTextToList for a result. Its intent is then replayed
        // into a hand-built activity.
        ShadowActivity.IntentForResult f = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(ActivityTextToList.class.getName(), f.intent.getComponent().getClassName());
        ActivityTextToList t = Robolectric.buildActivity(ActivityTextToList.class, f.intent).setup().get();
        EditText tit = t.findViewById(R.id.tit_lista), txt = t.findViewById(R.id.texto_lista);
        // The blank line between bread and milk is to be dropped, which leaves three items.
        txt.setText("bread\n\nmilk\neggs");
        // Saving without a title sets an error on the title field, keeps the screen open and
        // creates no list.
        t.findViewById(R.id.guardar).performClick();
        assertEquals(t.getString(R.string.no_titulo), String.valueOf(tit.getError()));
        assertFalse(t.isFinishing());
        assertEquals(0, names().size());
        tit.setText("Trip");
        t.findViewById(R.id.guardar).performClick();
        assertTrue(t.isFinishing());
        // listId throws if "Trip" was not created, so this line also checks the save.
        long id = listId("Trip");
        assertEquals(Arrays.asList("bread", "milk", "eggs"), items(id));
        // Feeding RESULT_OK back to main makes it show the one new list.
        shadowOf(main).receiveResult(f.intent, Activity.RESULT_OK, null);
        assertEquals(1, main.getListData().size());

        // From the open list, the menu item starts the paste screen with the list id as _id, and
        // in that case the title field is hidden.
        ActivityOneList one = Apps.openList(id, "Trip", true);
        shadowOf(one).clickMenuItem(R.id.menu_txt_to_list);
        f = shadowOf(one).getNextStartedActivityForResult();
        assertEquals(id, f.intent.getLongExtra("_id", -1));
        t = Robolectric.buildActivity(ActivityTextToList.class, f.intent).setup().get();
        txt = t.findViewById(R.id.texto_lista);
        assertEquals(View.GONE, t.findViewById(R.id.tit_lista).getVisibility());
        // Saving empty text sets an error on the text field and leaves the three items unchanged.
        t.findViewById(R.id.guardar).performClick();
        assertEquals(t.getString(R.string.no_texto_articulo), String.valueOf(txt.getError()));
        assertEquals(3, items(id).size());
        txt.setText("jam\nbutter");
        t.findViewById(R.id.guardar).performClick();
        assertTrue(t.isFinishing());
        // Pasted lines go before the existing ones (jam, butter, then bread, milk, eggs), and no
        // second list is made.
        assertEquals(Arrays.asList("jam", "butter", "bread", "milk", "eggs"), items(id));
        assertEquals(1, names().size());
    }

    // Drawer import (plus): browse storage, open a folder, import one .txt, then a whole folder.
    @Test
    public void importTxtFileAndFolderFromStorage() throws Exception {
        // The permission is granted up front, so the browser lists storage at once instead of
        // asking.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        File trips = new File(ext, "trips");
        // shop.txt sits at the root and two files sit in trips. beach.txt holds a blank line to be
        // skipped.
        write(new File(trips, "beach.txt"), "towel\n\nhat\n", "ISO-8859-1");
        write(new File(trips, "city_walk.txt"), "map\n", "ISO-8859-1");
        write(new File(ext, "shop.txt"), "bread\n", "ISO-8859-1");
        MainActivity main = Apps.startMain(true);
        NavigationView nav = main.findViewById(R.id.nav_view);
        assertTrue(nav.getMenu().findItem(R.id.action_import).isVisible());
        nav.getMenu().performIdentifierAction(R.id.action_import, 0);
        ShadowActivity.IntentForResult f = shadowOf(main).getNextStartedActivityForResult();
        // The request code must be Lista.IMPORTAR_TXT; the permission test reuses the same code.
        assertEquals(Lista.IMPORTAR_TXT, f.requestCode);
        ImportTxtActivity imp = Robolectric.buildActivity(ImportTxtActivity.class, f.intent).setup().get();
        RecyclerView rv = imp.findViewById(R.id.file_list);
        // At the root, the file and the folder are listed by name, with no Up row.
        assertEquals(Arrays.asList("shop.txt", "trips"), texts(rows(rv), R.id.file_name));
        // Row 1 is trips. Inside it, row 0 becomes the back entry, shown before the two files.
        rows(rv).get(1).performClick();
        assertEquals(Arrays.asList(imp.getString(R.string.volver_filemanager), "beach.txt", "city_walk.txt"),
                texts(rows(rv), R.id.file_name));
        // Row 1 is now beach.txt. A tap asks for confirmation in a message ending with the file
        // name.
        rows(rv).get(1).performClick();
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(d).getMessage().toString().endsWith("beach.txt"));
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // Accepting shows the success toast and makes a list titled "Beach": the extension is
        // dropped, the first letter is capitalised and the blank line is skipped.
        assertEquals(imp.getString(R.string.imp_ok), ShadowToast.getTextOfLatestToast());
        assertEquals(Arrays.asList("towel", "hat"), items(listId("Beach")));
        // Row 0 goes back to the root, where a long click on trips (row 1) offers to import the
        // whole folder.
        rows(rv).get(0).performClick();
        assertTrue(rows(rv).get(1).performLongClick());
        d = ShadowAlertDialog.getLatestAlertDialog();
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // city_walk.txt becomes "City walk", with the underscore turned into a space. The folder
        // import adds a list for each .txt in trips, taking the count to 3, and shop.txt at the
        // root stays out.
        assertEquals(Arrays.asList("map"), items(listId("City walk")));
        assertEquals(3, names().size());
        assertFalse(names().contains("Shop"));
        Importador one = new Importador(imp); // two accepted imports on one instance: each file once
        for (String n : new String[]{"beach.txt", "city_walk.txt"}) {
            one.dialogoConfirmoImportacion(imp, new File(trips, n).getPath());
            ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            idle();
        }
        // Three lists before, plus one per accepted confirmation, gives 5.
        assertEquals(5, names().size());
    }

    // A .txt handed over by another app is previewed, titled from its name and saved; without .txt a title is asked.
    @Test
    public void openTxtHandedOverByAnotherApp() throws Exception {
        // A file in the app's cache directory is handed over by file Uri in an ACTION_VIEW intent,
        // as another app would hand it over.
        File f = new File(Apps.context().getCacheDir(), "weekend_plan.txt");
        write(f, "apples\n\npears\n", "ISO-8859-1");
        Intent i = new Intent(Intent.ACTION_VIEW, Uri.fromFile(f));
        ActivityImportList a = Apps.start(ActivityImportList.class, i, false).get();
        // "weekend_plan.txt" gives the title "Weekend plan": the extension is dropped, the
        // underscore becomes a space and the first letter is upper-cased.
        assertEquals("Weekend plan", ((TextView) a.findViewById(R.id.tituloListaImp)).getText().toString());
        // The preview shows every line including the blank one; id 0 reads the row itself as a
        // TextView. The saved list then skips the blank.
        assertEquals(Arrays.asList("apples", "", "pears"), texts(rows(a.findViewById(R.id.main_list)), 0));
        a.findViewById(R.id.guardar).performClick();
        assertEquals(Arrays.asList("apples", "pears"), items(listId("Weekend plan")));
        // After saving, the screen starts MainActivity.
        assertEquals(MainActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());

        // A name without .txt gives no title. The title view is hidden and saving asks for a title
        // in a dialog.
        File g = new File(Apps.context().getCacheDir(), "groceries");
        write(g, "rice\n", "ISO-8859-1");
        a = Robolectric.buildActivity(ActivityImportList.class, new Intent(Intent.ACTION_VIEW, Uri.fromFile(g))).setup().get();
        assertEquals(View.GONE, a.findViewById(R.id.tituloListaImp).getVisibility());
        a.findViewById(R.id.guardar).performClick();
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        // Accepting with the name left empty shows the no-title toast, makes no list (only
        // "Weekend plan" remains) and stays on the screen.
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(a.getString(R.string.no_titulo), ShadowToast.getTextOfLatestToast());
        assertEquals(1, names().size());
        assertNull(shadowOf(a).getNextStartedActivity());
        a.findViewById(R.id.guardar).performClick();
        d = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) d.findViewById(R.id.nombre_lista_nueva)).setText("Food");
        // With "Food" typed, the list is saved and MainActivity is started.
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(Arrays.asList("rice"), items(listId("Food")));
        assertNotNull(shadowOf(a).getNextStartedActivity());
    }

    // A handed-over .txt holding only line ends shows the empty-list row; one that can't be opened
    // closes the screen with a notice. Neither crashes.
    @Test
    public void blankOrMissingTxtHandedOverDoesNotCrash() throws Exception {
        // A file of only line ends gives no items, so the list shows its single empty-state row.
        File f = new File(Apps.context().getCacheDir(), "blank.txt");
        write(f, "\n\n", "ISO-8859-1");
        ActivityImportList a = Apps.start(ActivityImportList.class, new Intent(Intent.ACTION_VIEW, Uri.fromFile(f)), false).get();
        assertEquals(Arrays.asList(a.getString(R.string.bot_listado_vacio)), texts(rows(a.findViewById(R.id.main_list)), 0));
        // gone.txt is never written. Opening it finishes the activity during setup and shows the
        // import-failed toast.
        f = new File(Apps.context().getCacheDir(), "gone.txt");
        a = Robolectric.buildActivity(ActivityImportList.class, new Intent(Intent.ACTION_VIEW, Uri.fromFile(f))).setup().get();
        assertTrue(a.isFinishing());
        assertEquals(a.getString(R.string.imp_no_ok), ShadowToast.getTextOfLatestToast());
    }

    // Rules: Exportar/Importar round trip in the chosen encoding, export file naming, CRLF, failures.
    @Test
    public void exportImportRoundTripHonoursEncoding() throws Exception {
        // Accented text makes the UTF-8 and ISO-8859-1 bytes differ.
        String text = "café\ncrème brûlée\n";
        // Exportar lower-cases the title, turns the space and slash into _, keeps the accents and
        // writes under ext/exp. "Café Menu/2" becomes exp/café_menu_2.txt, and that path is
        // returned.
        String p = ArchivosInOut.Exportar("Café Menu/2", text, "UTF-8", "exp");
        File f = new File(ext, "exp/café_menu_2.txt");
        assertEquals(f.getPath(), p);
        // The bytes on disk are exactly the UTF-8 encoding. Reading them back as ISO-8859-1 must
        // give different text.
        assertArrayEquals(text.getBytes(StandardCharsets.UTF_8), Files.readAllBytes(f.toPath()));
        assertEquals(text, ArchivosInOut.Importar(f, "UTF-8"));
        assertNotEquals(text, ArchivosInOut.Importar(f, "ISO-8859-1"));
        // Exporting again in ISO-8859-1 returns the same path and overwrites that file.
        assertEquals(p, ArchivosInOut.Exportar("Café Menu/2", text, "ISO-8859-1", "exp"));
        assertArrayEquals(text.getBytes(StandardCharsets.ISO_8859_1), Files.readAllBytes(f.toPath()));
        assertEquals(text, ArchivosInOut.Importar(f, "ISO-8859-1"));
        // Importar joins lines with \n and ends with \n, so "a\r\nb" comes back as "a\nb\n" even
        // without a final line end.
        write(f, "a\r\nb", "UTF-8");
        assertEquals("a\nb\n", ArchivosInOut.Importar(f, "UTF-8"));
        // A missing file gives an empty string, not an exception.
        assertEquals("", ArchivosInOut.Importar(new File(ext, "missing.txt"), "UTF-8"));
        // The folder path runs through an existing file, so Exportar cannot write there and
        // returns null.
        assertNull(ArchivosInOut.Exportar("x", text, "UTF-8", "exp/café_menu_2.txt/sub"));
    }

    // Rules: importarLista names the list from the file, skips blank lines, keeps order, reads the encoding and memory settings.
    @Test
    public void importarListaNamesSkipsBlanksAndFillsMemoryPerSetting() throws Exception {
        // The encoding is set to UTF-8 so the crêpes bytes decode correctly. Automatic memory is
        // left at its default, which is on.
        PreferenceManager.getDefaultSharedPreferences(Apps.context()).edit()
                .putString("preferencia_encoding", "UTF-8").commit();
        // "o'neil_party:2.txt" must give "Oneil party2": the quote and colon are dropped, the
        // underscore becomes a space and the first letter is capitalised.
        File f = new File(ext, "o'neil_party:2.txt");
        write(f, "crêpes\n\nmilk\nmilk\n", "UTF-8");
        new Lista(Apps.context()).importarLista(f, Apps.context());
        assertEquals(Arrays.asList("crêpes", "milk", "milk"), items(listId("Oneil party2")));
        // Memory keeps each word once, so the repeated milk is stored a single time.
        assertEquals(Arrays.asList("crêpes", "milk"), memory());
        PreferenceManager.getDefaultSharedPreferences(Apps.context()).edit()
                .putBoolean("anadir_a_memoria_auto", false).commit();
        // With automatic memory off, importing tea still makes the list but leaves memory
        // unchanged.
        write(f = new File(ext, "tea.txt"), "tea\n", "UTF-8");
        new Lista(Apps.context()).importarLista(f, Apps.context());
        assertEquals(Arrays.asList("tea"), items(listId("Tea")));
        assertEquals(Arrays.asList("crêpes", "milk"), memory());
    }

    // Rule: exportarLista writes to the export-folder setting (spaces to _, lower case) in the encoding setting and says where.
    @Test
    public void exportarListaWritesToExportFolderSetting() throws Exception {
        MainActivity main = Apps.startMain(false);
        // The folder setting "My Lists" becomes my_lists under external storage, as the expected
        // path below shows.
        PreferenceManager.getDefaultSharedPreferences(main).edit().putString("preferencia_carpeta", "My Lists").commit();
        BaseDatos d = new BaseDatos(main).open();
        // No encoding is set in this test, so the ISO-8859-1 bytes expected below show the
        // encoding in use. Items are added as pain then crème, yet the file lists crème first.
        long id = d.anadirLista("Café Menu");
        d.anadoArt("pain", id);
        d.anadoArt("crème", id);
        d.close();
        new Lista(main).exportarLista(id, main);
        File f = new File(ext, "my_lists/café_menu.txt");
        assertArrayEquals("crème\npain\n".getBytes(StandardCharsets.ISO_8859_1), Files.readAllBytes(f.toPath()));
        // A dialog reports the export in a message that ends with the written path.
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().endsWith(f.getPath()));
    }

    // Rules: the browser asks for the permission first; lists .txt files and folders holding one at any depth, "Up" first below the root.
    @Test
    public void importBrowserListsOnlyTxtAndFoldersHoldingOne() throws Exception {
        // The fixtures are a .txt three folders deep, a folder holding only a .md, an empty
        // folder, an upper-case extension and names that differ in case.
        write(new File(ext, "deep/x/y/z.txt"), "z\n", "UTF-8");
        write(new File(ext, "nothing/readme.md"), "r\n", "UTF-8");
        new File(ext, "empty").mkdirs();
        write(new File(ext, "notes.TXT"), "n\n", "UTF-8");
        write(new File(ext, "Zed.txt"), "zz\n", "UTF-8");
        write(new File(ext, "alpha.txt"), "abc\n", "UTF-8");
        // Without the permission, the browser shows a dialog asking for it and leaves the list
        // empty.
        ImportTxtActivity imp = Apps.start(ImportTxtActivity.class, null, true).get();
        RecyclerView rv = imp.findViewById(R.id.file_list);
        android.support.v7.app.AlertDialog ask = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(ask.isShowing());
        assertEquals(0, rv.getAdapter().getItemCount());
        // After the OK, the permission is granted and onRequestPermissionsResult is called
        // directly with the grant.
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        imp.onRequestPermissionsResult(Lista.IMPORTAR_TXT, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_GRANTED});
        List<View> r = rows(rv);
        // The list shows only alpha.txt, deep and Zed.txt. notes.TXT is left out, so the extension
        // check is case-sensitive. "nothing" and "empty" hold no .txt. Sorting ignores case, which
        // puts Zed.txt after deep.
        assertEquals(Arrays.asList("alpha.txt", "deep", "Zed.txt"), texts(r, R.id.file_name));
        // alpha.txt holds "abc\n", 4 bytes, shown after the size label. Folders show "Folder".
        assertEquals(Arrays.asList(imp.getString(R.string.tamanyo_archivo) + " 4 bytes", "Folder"),
                texts(r, R.id.file_data).subList(0, 2));
        // Opening deep shows "Parent Directory" and then x, which holds a .txt further down. The
        // header names the current folder.
        r.get(1).performClick();
        assertEquals(Arrays.asList("Parent Directory", "Folder"), texts(rows(rv), R.id.file_data));
        assertEquals(imp.getString(R.string.directorio_actual) + " deep",
                ((TextView) imp.findViewById(R.id.tituloDirectorio)).getText().toString());
        // fill on a folder with no entries still gives the Up row.
        imp.fill(new File(ext, "empty"));
        assertEquals(Arrays.asList("Parent Directory"), texts(rows(rv), R.id.file_data));
    }

    /**
     * Runs the tasks queued on the main looper, so posted work and dialogs take effect before the
     * assertions.
     */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Creates the parent folders, then writes the string encoded in the named charset, replacing
     * any existing file.
     */
    static void write(File f, String s, String cs) throws Exception {
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), s.getBytes(Charset.forName(cs)));
    }

    /**
     * Idles first so pending adapter changes apply. It then measures and lays out at 1000 by 5000
     * pixels so each adapter position has a view holder to read.
     */
    static List<View> rows(RecyclerView rv) {
        idle();
        rv.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(5000, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 1000, 5000);
        List<View> r = new ArrayList<>();
        for (int i = 0; i < rv.getAdapter().getItemCount(); i++)
            r.add(rv.findViewHolderForAdapterPosition(i).itemView);
        return r;
    }

    /** The text of view id in each row (0: the row itself). */
    static List<String> texts(List<View> rows, int id) {
        List<String> r = new ArrayList<>();
        // An id of 0 means the row itself is the TextView.
        for (View v : rows) r.add(((TextView) (id == 0 ? v : v.findViewById(id))).getText().toString());
        return r;
    }

    /**
     * Each of these helpers opens its own BaseDatos and closes it in finally, so no handle stays
     * open between assertions.
     */
    static List<String> names() {
        BaseDatos d = db();
        try { return column(d.listadoListas()); } finally { d.close(); }
    }

    /**
     * Scans the lists by nombre and returns column 0 of the first match. The cursor and database
     * are closed even on that early return. With no match, it fails and lists the names present.
     */
    static long listId(String name) {
        BaseDatos d = db();
        Cursor c = d.listadoListas();
        try {
            for (c.moveToFirst(); !c.isAfterLast(); c.moveToNext())
                if (name.equals(c.getString(c.getColumnIndexOrThrow("nombre")))) return c.getLong(0);
        } finally { c.close(); d.close(); }
        throw new AssertionError("no list " + name + " in " + names());
    }

    static List<String> items(long id) {
        BaseDatos d = db();
        try { return column(d.listarLista(id)); } finally { d.close(); }
    }

    static List<String> memory() {
        BaseDatos d = db();
        try { return column(d.listoMemoria()); } finally { d.close(); }
    }

    static BaseDatos db() {
        return new BaseDatos(Apps.context()).open();
    }

    /**
     * Reads the nombre column of every row in cursor order, then closes the cursor, so callers
     * hand the cursor over.
     */
    static List<String> column(Cursor c) {
        List<String> r = new ArrayList<>();
        for (c.moveToFirst(); !c.isAfterLast(); c.moveToNext())
            r.add(c.getString(c.getColumnIndexOrThrow("nombre")));
        c.close();
        return r;
    }
}
