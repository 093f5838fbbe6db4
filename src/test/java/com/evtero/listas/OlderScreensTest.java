/*
 * Exercises the list, item, search, backup, help, paste and file-open screens. Each screen is
 * built with Robolectric from an explicit intent and driven through buttons, long-press context
 * menus and options menus. Results are checked on screen through rows(). Stored data is checked
 * directly in the "nlistas.db" file through a separate read-only connection in sql(). Data is
 * seeded through Apps.list or a short-lived BaseDatos, and no connection is held open across a
 * test. Helpers force a layout pass on each ListView and idle the main looper after every action,
 * so views and posted work are current before each assertion.
 */
package com.evtero.listas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The older version's screens, each started by its explicit intent. */
@RunWith(RobolectricTestRunner.class)
public class OlderScreensTest {

    // Nlistas after the Eula: add (an empty name refused), rename, share, delete, open.
    @Test
    public void nlistasAddsRenamesSharesDeletesAndOpensLists() {
        Nlistas a = Robolectric.buildActivity(Nlistas.class).setup().get();
        // Building Nlistas shows the agreement dialog first, and it must be accepted before the
        // list screen is used.
        button(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE); // Eula accepted
        ListView lv = a.getListView();
        // Three names go through the add dialog. The empty middle one is refused with a toast, so
        // only Casa and Compra are added, with the newest on top.
        for (String name : new String[]{"Compra", "", "Casa"}) {
            a.findViewById(R.id.botAnadirLista).performClick();
            nameDialog(name);
        }
        assertEquals(a.getString(R.string.no_nombre_lista), ShadowToast.getTextOfLatestToast());
        assertEquals(Arrays.asList("Casa", "Compra"), rows(lv));
        // Row 1 is Compra, so this is its database id, which is used to seed two items.
        long compra = lv.getItemIdAtPosition(1);
        BaseDatos b = new BaseDatos(a).open();
        b.anadoArt("pan", compra);
        b.anadoArt("leche", compra);
        b.close();

        // Row 0 (Casa) is renamed through its context menu.
        contextItem(lv, 0, R.string.popmenu_editar);
        nameDialog("Hogar");
        assertEquals(Arrays.asList("Hogar", "Compra"), rows(lv));

        contextItem(lv, 1, R.string.compartiendo);
        // The share dialog's positive button with its default choice sends plain text.
        button(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
        Intent send = shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Compra", send.getStringExtra(Intent.EXTRA_SUBJECT));
        // Pan was added before leche, and items list newest first, so the text reads leche, then
        // pan.
        assertEquals("leche\npan\n", send.getStringExtra(Intent.EXTRA_TEXT));

        contextItem(lv, 1, R.string.popmenu_borrar);
        button(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals(Arrays.asList("Hogar"), rows(lv));
        // Deleting the list also removes its rows from articulo.
        assertEquals(Arrays.asList(), sql("SELECT nombre FROM articulo WHERE listid=" + compra));

        tap(lv, 0);
        // Tapping a list opens ActivityOneList for a result, carrying the list's name and _id as
        // extras.
        ShadowActivity.IntentForResult open = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(ActivityOneList.class.getName(), open.intent.getComponent().getClassName());
        assertEquals("Hogar", open.intent.getStringExtra("nombre"));
        assertEquals(lv.getItemIdAtPosition(0), open.intent.getLongExtra("_id", -1));
    }

    // ListadoDeUnaLista: add (an empty text refused), edit, move, cross off, delete crossed, delete, share, paste.
    @Test
    public void listadoDeUnaListaWorksOnItsItems() {
        // Apps.list returns the id of the list it creates.
        long id = Apps.list("Compra");
        ListadoDeUnaLista a = Robolectric.buildActivity(ListadoDeUnaLista.class, new Intent(Apps.context(),
                ListadoDeUnaLista.class).putExtra("_id", id).putExtra("nombre", "Compra")).setup().get();
        ListView lv = a.getListView();
        EditText text = a.findViewById(R.id.itemNuevo);
        a.findViewById(R.id.botAnadirArticulo).performClick();
        // The add button reveals the entry console, which stays open across several adds.
        assertEquals(View.VISIBLE, a.findViewById(R.id.anadirConsole).getVisibility());
        // The empty text is refused with the no_texto_articulo toast. The others are added newest
        // first, giving sal, leche, pan.
        for (String s : new String[]{"pan", "", "leche", "sal"}) {
            text.setText(s);
            a.findViewById(R.id.anadirItem).performClick();
        }
        assertEquals(a.getString(R.string.no_texto_articulo), ShadowToast.getTextOfLatestToast());
        assertEquals(Arrays.asList("sal", "leche", "pan"), rows(lv));

        contextItem(lv, 2, R.string.popmenu_editar_art);
        // Editing row 2 (pan) loads its text into the entry field. Saving replaces it and hides
        // the console.
        assertEquals("pan", text.getText().toString());
        text.setText("pan integral");
        a.findViewById(R.id.anadirItem).performClick();
        assertEquals(View.GONE, a.findViewById(R.id.anadirConsole).getVisibility());
        contextItem(lv, 2, R.string.popmenu_reordenar);
        // The reorder item shows the ordeno_mens toast. The next tap picks the target: row 0 moves
        // pan integral to the top.
        assertEquals(a.getString(R.string.ordeno_mens), ShadowToast.getTextOfLatestToast());
        tap(lv, 0);
        assertEquals(Arrays.asList("pan integral", "sal", "leche"), rows(lv));

        tap(lv, 1);
        // Tapping row 1 (sal) sets its tachado flag and draws its title with strike-through.
        assertEquals(Arrays.asList("sal"), sql("SELECT nombre FROM articulo WHERE tachado"));
        assertTrue((((TextView) lv.getChildAt(1).findViewById(R.id.titulo_lista)).getPaintFlags()
                & Paint.STRIKE_THRU_TEXT_FLAG) != 0);
        menu(a, R.id.menu_borrar_tachados);
        // Deleting crossed items removes only sal.
        assertEquals(Arrays.asList("pan integral", "leche"), rows(lv));
        contextItem(lv, 0, R.string.popmenu_borrar_art);
        button(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals(Arrays.asList("leche"), rows(lv));
        assertEquals(Arrays.asList("leche"), sql("SELECT nombre FROM articulo"));

        menu(a, R.id.menu_compartir);
        // Confirming the share dialog's default choice sends the remaining item as text.
        button(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
        Intent send = shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("leche\n", send.getStringExtra(Intent.EXTRA_TEXT));
        a.findViewById(R.id.pasteText).performClick();
        // The paste button opens TextoALista for a result with this list's _id.
        Intent paste = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(TextoALista.class.getName(), paste.getComponent().getClassName());
        assertEquals(id, paste.getLongExtra("_id", -1));
    }

    // Sharing as a .txt file from an older screen sends the exported file through the file provider.
    @Test
    public void olderScreenSharesListAsTxtFile() throws Exception {
        Apps.sharedExternalStorage();
        long id = Apps.list("Compra", "pan");
        ListadoDeUnaLista a = Robolectric.buildActivity(ListadoDeUnaLista.class, new Intent(Apps.context(),
                ListadoDeUnaLista.class).putExtra("_id", id).putExtra("nombre", "Compra")).setup().get();
        menu(a, R.id.menu_compartir);
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        // Picking the dialog's second choice before confirming sends a file instead of text.
        shadowOf(d).clickOnItem(1);
        button(d, DialogInterface.BUTTON_POSITIVE);
        Intent send = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The stream comes through the app's file provider, named after the list in lower case
        // under nlists_backup/att.
        assertEquals("com.evtero.listas.fileprovider", uri.getAuthority());
        assertTrue(uri.getPath().endsWith("nlists_backup/att/compra.txt"));
    }

    // ListaSearch shows the items found with their lists, opens the tapped one's list, or says nothing matched.
    @Test
    public void listaSearchFindsItemsAndOpensTheirList() {
        Apps.list("Compra", "pan", "leche");
        long casa = Apps.list("Casa", "pan rallado");
        Intent q = new Intent(Intent.ACTION_SEARCH).setClass(Apps.context(), ListaSearch.class);
        ListaSearch a = Robolectric.buildActivity(ListaSearch.class, q.putExtra(SearchManager.QUERY, "pan")).setup().get();
        // "pan" matches pan in Compra and pan rallado in Casa, but not leche.
        assertEquals("2 results for \"pan\"", ((TextView) a.findViewById(R.id.resultadoString)).getText().toString());
        assertEquals(Arrays.asList("pan", "pan rallado"), rows(a.getListView()));
        tap(a.getListView(), 1);
        // Tapping a result opens ListadoDeUnaLista for the list that holds the item, with its _id
        // and name.
        Intent open = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(ListadoDeUnaLista.class.getName(), open.getComponent().getClassName());
        assertEquals(casa, open.getLongExtra("_id", -1));
        assertEquals("Casa", open.getStringExtra("nombre"));

        // The same intent is reused. putExtra replaces the query with "sal", which matches
        // nothing.
        ListaSearch none = Robolectric.buildActivity(ListaSearch.class, q.putExtra(SearchManager.QUERY, "sal")).setup().get();
        assertEquals(none.getString(R.string.sin_resultados, "sal"),
                ((TextView) none.findViewById(R.id.noHayResultados)).getText().toString());
        assertEquals(0, none.getListView().getCount());
    }

    // Backup copies the database to external storage and back (no storage: refused).
    @Test
    public void backupCopiesTheDatabaseOutAndBack() throws Exception {
        // Runs AsyncTask work inline, so each backup's toast is set by the time the button click
        // returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        File data = Apps.context().getDatabasePath("nlistas.db").getParentFile().getParentFile();
        // A link at the data directory's path for the app's package leads to the test's real data
        // folder, the parent of the databases folder. Any old link is deleted first because
        // createSymbolicLink fails when the path already exists.
        Path link = new File(Environment.getDataDirectory(), "data/com.evtero.listas").toPath();
        Files.createDirectories(link.getParent());
        Files.deleteIfExists(link);
        Files.createSymbolicLink(link, data.toPath());
        Apps.list("Compra", "pan");
        Backup a = Robolectric.buildActivity(Backup.class).setup().get();
        a.findViewById(R.id.exportar).performClick();
        button(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
        // External storage is not mounted at first, so the export is refused with the sinSD toast.
        assertEquals(a.getString(R.string.sinSD), ShadowToast.getTextOfLatestToast());

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        a.findViewById(R.id.exportar).performClick();
        button(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals(a.getString(R.string.copiada_OK), ShadowToast.getTextOfLatestToast());
        // With storage mounted, the database is copied to nlists_backup/nlistas.db.
        assertTrue(new File(Environment.getExternalStorageDirectory(), "nlists_backup/nlistas.db").isFile());

        // Nueva is added after the export, so restoring the copy brings back only Compra.
        Apps.list("Nueva");
        a.findViewById(R.id.importar).performClick();
        button(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals(a.getString(R.string.restaurada_OK), ShadowToast.getTextOfLatestToast());
        assertEquals(Arrays.asList("Compra"), sql("SELECT nombre FROM mislistas"));
    }

    // Ayuda, opened from Backup's menu: the developer page link and back.
    @Test
    public void ayudaOpensTheDeveloperPageAndGoesBack() {
        Backup b = Robolectric.buildActivity(Backup.class).setup().get();
        // The menu item with id Menu.FIRST + 1 opens Ayuda, and the started intent is reused to
        // build that screen.
        menu(b, Menu.FIRST + 1);
        Ayuda a = Robolectric.buildActivity(Ayuda.class, shadowOf(b).getNextStartedActivity()).setup().get();
        a.findViewById(R.id.evteRo).performClick();
        Intent web = shadowOf(a).getNextStartedActivity();
        // The developer link starts a VIEW intent for the developer page.
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertEquals("http://www.desarrollador.example/", web.getDataString());
        a.findViewById(R.id.botBack).performClick();
        assertTrue(a.isFinishing());
    }

    // TextoALista makes a new list from text (title and text required) or adds the text to an open list.
    @Test
    public void textoAListaMakesAListOrFillsOne() {
        TextoALista a = Robolectric.buildActivity(TextoALista.class).setup().get();
        EditText title = a.findViewById(R.id.tit_lista), text = a.findViewById(R.id.texto_lista);
        text.setText("a");
        a.findViewById(R.id.guardar).performClick();
        // Text without a title is refused with no_titulo, and a title without text is refused with
        // no_texto_articulo.
        assertEquals(a.getString(R.string.no_titulo), ShadowToast.getTextOfLatestToast());
        title.setText("Casa");
        text.setText("");
        a.findViewById(R.id.guardar).performClick();
        assertEquals(a.getString(R.string.no_texto_articulo), ShadowToast.getTextOfLatestToast());
        // The blank line is dropped, and the remaining lines are stored in text order as one new
        // list, after which the screen closes.
        text.setText("a\n\nb\nc");
        a.findViewById(R.id.guardar).performClick();
        assertTrue(a.isFinishing());
        assertEquals(Arrays.asList("Casa"), sql("SELECT nombre FROM mislistas"));
        assertEquals(Arrays.asList("a", "b", "c"), sql("SELECT nombre FROM articulo ORDER BY orden"));

        long id = Apps.list("Compra", "pan");
        TextoALista into = Robolectric.buildActivity(TextoALista.class,
                new Intent(Apps.context(), TextoALista.class).putExtra("_id", id)).setup().get();
        // With an _id extra the title field is hidden and the text goes into that list.
        assertEquals(View.GONE, into.findViewById(R.id.tit_lista).getVisibility());
        ((EditText) into.findViewById(R.id.texto_lista)).setText("x\ny");
        menu(into, R.id.menu_importar);
        // The imported lines are ordered before the existing pan.
        assertEquals(Arrays.asList("x", "y", "pan"), sql("SELECT nombre FROM articulo WHERE listid=" + id + " ORDER BY orden"));
    }

    // AbroLista shows a handed-over text as a list and saves it (again in the same order), titled by its
    // decoded file name or by asking.
    @Test
    public void abroListaSavesAHandedOverText() throws Exception {
        File f = new File(Apps.context().getCacheDir(), "mi_compra de café.txt");
        // The file is written as ISO-8859-1 with a CRLF ending and a blank line, to check decoding
        // and line splitting.
        Files.write(f.toPath(), "pan\r\nleche\n\nsal\n".getBytes("ISO-8859-1"));
        AbroLista a = Robolectric.buildActivity(AbroLista.class,
                new Intent(Intent.ACTION_VIEW, Uri.fromFile(f))).setup().get();
        // The title comes from the file name: the extension is dropped, the underscore becomes a
        // space and the first letter is capitalised, so "mi_compra de café.txt" becomes "Mi compra
        // de café".
        assertEquals("Mi compra de café", ((TextView) a.findViewById(R.id.tituloListaImp)).getText().toString());
        // The screen shows the blank line as an empty row.
        assertEquals(Arrays.asList("pan", "leche", "", "sal"), rows(a.getListView()));
        a.findViewById(R.id.guardar).performClick();
        assertEquals(Nlistas.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        // Saving returns to Nlistas and stores only the non-empty lines, in file order.
        assertEquals(Arrays.asList("pan", "leche", "sal"), sql("SELECT nombre FROM articulo ORDER BY orden"));
        a.findViewById(R.id.guardar).performClick(); // saved again: the same order
        // A second save makes another list with the same items in the same order.
        assertEquals(Arrays.asList("pan", "leche", "sal", "pan", "leche", "sal"),
                sql("SELECT nombre FROM articulo ORDER BY listid, orden"));

        Uri doc = Uri.parse("content://test.docs/nota");
        shadowOf(Apps.context().getContentResolver()).registerInputStream(doc, new ByteArrayInputStream("uno\ndos".getBytes()));
        AbroLista b = Robolectric.buildActivity(AbroLista.class, new Intent(Intent.ACTION_VIEW, doc)).setup().get();
        // A content URI has no file name to use, so the title view is hidden and the name is asked
        // for in a dialog.
        assertEquals(View.GONE, b.findViewById(R.id.tituloListaImp).getVisibility());
        // The empty name is refused with no_titulo, and Notas is then saved as a third list.
        for (String name : new String[]{"", "Notas"}) {
            b.findViewById(R.id.guardar).performClick();
            nameDialog(name);
        }
        assertEquals(b.getString(R.string.no_titulo), ShadowToast.getTextOfLatestToast());
        assertEquals(Arrays.asList("Mi compra de café", "Mi compra de café", "Notas"), sql("SELECT nombre FROM mislistas ORDER BY _id"));
        assertEquals(Nlistas.class.getName(), shadowOf(b).getNextStartedActivity().getComponent().getClassName());
        // The URI points at a file that does not exist.
        b = Robolectric.buildActivity(AbroLista.class, new Intent(Intent.ACTION_VIEW, Uri.fromFile(new File(f.getParent(), "gone.txt")))).setup().get();
        assertTrue(b.isFinishing()); // a text that can't be opened closes the screen with a notice
        assertEquals(b.getString(R.string.imp_no_ok), ShadowToast.getTextOfLatestToast());
    }

    private static void tap(ListView lv, int row) {
        // Lays out first so the tapped row's child view exists.
        rows(lv);
        lv.performItemClick(lv.getChildAt(row), row, lv.getItemIdAtPosition(row));
        idle();
    }

    /** Picks an item of the screen's own options menu. */
    private static void menu(Activity a, int id) {
        // Builds a fresh menu and runs the screen's create and prepare callbacks. It then selects
        // the item through the options-panel path and asserts that the screen handled it.
        RoboMenu m = new RoboMenu(a);
        a.onCreateOptionsMenu(m);
        a.onPrepareOptionsMenu(m);
        assertTrue(a.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, m.findItem(id)));
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void button(AlertDialog d, int which) {
        // Unlike the dialog helper in MainActivityTest, this does not check that the dialog is
        // showing before clicking.
        d.getButton(which).performClick();
        idle();
    }

    /** Types a name in the latest name dialog and saves it. */
    private static void nameDialog(String name) {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) d.findViewById(R.id.nombre_lista_nueva)).setText(name);
        button(d, DialogInterface.BUTTON_POSITIVE);
    }

    /** The texts the list shows, after a layout pass. */
    private static List<String> rows(ListView lv) {
        // Idles first so posted adapter updates apply before the forced 1000×3000 layout.
        idle();
        lv.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(3000, View.MeasureSpec.EXACTLY));
        lv.layout(0, 0, 1000, 3000);
        List<String> r = new ArrayList<>();
        for (int i = 0; i < lv.getChildCount(); i++) {
            View row = lv.getChildAt(i);
            // A row is either a TextView itself or holds its text in titulo_lista.
            r.add(((TextView) (row instanceof TextView ? row : row.findViewById(R.id.titulo_lista))).getText().toString());
        }
        return r;
    }

    /** Long-presses a row and picks the context menu item with that title. */
    private static void contextItem(ListView lv, int row, int title) {
        rows(lv);
        // The long press must be handled. Robolectric shows the context menu as an AlertDialog
        // whose list holds the MenuItems.
        assertTrue(lv.getChildAt(row).performLongClick());
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        ListAdapter ad = menu.getListView().getAdapter();
        for (int k = 0; k < ad.getCount(); k++) {
            // Items are matched by their displayed title, resolved from the string resource, and
            // the test fails when no item matches.
            if (((MenuItem) ad.getItem(k)).getTitle().toString().equals(lv.getContext().getString(title))) {
                shadowOf(menu).clickOnItem(k);
                idle();
                return;
            }
        }
        fail("no context item " + lv.getContext().getString(title));
    }

    /** The first column of a query on the app's database. */
    private static List<String> sql(String query) {
        // A separate read-only connection to the app's database file. It returns column 0 of each
        // row as a string, closing the cursor through try-with-resources and then the database.
        SQLiteDatabase d = SQLiteDatabase.openDatabase(
                Apps.context().getDatabasePath("nlistas.db").getPath(), null, SQLiteDatabase.OPEN_READONLY);
        List<String> r = new ArrayList<>();
        try (Cursor c = d.rawQuery(query, null)) {
            while (c.moveToNext()) r.add(c.getString(0));
        }
        d.close();
        return r;
    }
}
