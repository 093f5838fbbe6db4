/*
 * Robolectric tests that drive ActivityOneList against a real BaseDatos opened for each test. Each
 * test seeds a list with the list helper, opens it through Apps.openList or a MainActivity row
 * tap, then works the FAB console, row taps, row popup menus, toolbar menu and dialogs. Results
 * are checked twice: in the database, by reading columns from listarLista, and on screen, by
 * reading the bound RecyclerView rows. The rv helper idles the main looper and forces a layout
 * before any row is read, because view holders exist only for laid-out rows. The boolean passed to
 * Apps.openList is false in the test that expects the reduced free-mode menus.
 */
package com.evtero.listas;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.speech.RecognizerIntent;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.os.SystemClock;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.evtero.listas.adapters.ListItemAdapter;
import com.evtero.listas.kan.TestBilling;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** One list and its items, through ActivityOneList. */
@RunWith(RobolectricTestRunner.class)
public class OneListTest {
    /**
     * One connection per test, used both to seed lists and memory words and to read back what the
     * activity stored.
     */
    private BaseDatos db;

    @Before
    public void setUp() {
        // Opened before every test so each test seeds and reads through a fresh connection on the
        // application context.
        db = new BaseDatos(Apps.context()).open();
    }

    @After
    public void tearDown() {
        // Closed after every test to pair with the open in setUp.
        db.close();
        // Passes null to TestBilling.place after each test so no billing setup from one test
        // carries into the next.
        TestBilling.place(null);
    }

    // A MainActivity row tap opens the list, which shows its items in order.
    @Test
    public void rowTapOpensListShowingItsItemsInOrder() {
        // The list helper inserts items last to first, so they read back Milk, Eggs, Bread, as the
        // assertion below expects.
        long id = list("Shop", "Milk", "Eggs", "Bread");
        MainActivity main = Apps.startMain(false);
        // Tapping the only row should make MainActivity start ActivityOneList for a result;
        // Robolectric records that start instead of launching anything.
        rv(main).findViewHolderForAdapterPosition(0).itemView.performClick();
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(ActivityOneList.class.getName(), started.intent.getComponent().getClassName());
        assertEquals(Lista.PANTALLA_VER_LISTA, started.requestCode);
        // The list id and name travel as the "_id" and "nombre" extras; the opened activity reads
        // its items and toolbar title from them.
        assertEquals(id, started.intent.getLongExtra("_id", 0));
        assertEquals("Shop", started.intent.getStringExtra("nombre"));
        // Builds the activity from the recorded intent itself, so the checks below test what those
        // extras produce.
        ActivityOneList a = Robolectric.buildActivity(ActivityOneList.class, started.intent).setup().get();
        assertEquals(Arrays.asList("Milk", "Eggs", "Bread"), shown(a));
        assertEquals("Shop", ((Toolbar) a.findViewById(R.id.toolbar)).getTitle().toString());
    }

    // The console adds items, refuses an empty text, fills memory when the setting is on
    // and suggests remembered words.
    @Test
    public void consoleAddsItemsAndFillsMemoryOnlyWhenSettingOn() {
        // The word is seeded before the activity opens, so the console's autocomplete adapter
        // holds exactly this one entry.
        db.anadoEnMemoria("bread");
        long id = list("Shop");
        ActivityOneList a = Apps.openList(id, "Shop", true);
        AutoCompleteTextView in = a.findViewById(R.id.itemNuevo);
        assertEquals(1, in.getAdapter().getCount());
        assertEquals("bread", in.getAdapter().getItem(0));
        // The new list has no items, so the empty view shows.
        assertEquals(View.VISIBLE, a.findViewById(R.id.empty_view).getVisibility());
        a.findViewById(R.id.fab).performClick();
        assertEquals(View.VISIBLE, a.findViewById(R.id.anadirConsole).getVisibility());
        // An add with an empty field shows the no_texto_articulo toast and stores nothing, which
        // is checked on the database.
        a.findViewById(R.id.anadirItem).performClick();
        assertEquals(a.getString(R.string.no_texto_articulo), ShadowToast.getTextOfLatestToast());
        assertEquals(0, names(id).size());
        in.setText("Milk");
        a.findViewById(R.id.anadirItem).performClick();
        // With the setting at its default, an added item goes into memory in lower case: "Milk" is
        // stored as "milk".
        assertTrue(db.buscoEnMemoria("milk"));
        // Writes the default shared preferences file directly; commit is synchronous, so the next
        // add already sees the setting off.
        Apps.context().getSharedPreferences(Apps.context().getPackageName() + "_preferences", Context.MODE_PRIVATE)
                .edit().putBoolean("anadir_a_memoria_auto", false).commit();
        in.setText("Eggs");
        a.findViewById(R.id.anadirItem).performClick();
        assertFalse(db.buscoEnMemoria("eggs"));
        // New items go on top: Milk then Eggs reads back as Eggs, Milk.
        assertEquals(Arrays.asList("Eggs", "Milk"), names(id));
        assertEquals(Arrays.asList("Eggs", "Milk"), shown(a));
    }

    // A row tap crosses an item off, a second tap brings it back.
    @Test
    public void rowTapCrossesOffAndBack() {
        long id = list("Shop", "Milk", "Eggs");
        ActivityOneList a = Apps.openList(id, "Shop", false);
        row(a, 1).performClick();
        // The tachado column follows list order: Milk stays 0 and Eggs, tapped, becomes 1.
        assertEquals(Arrays.asList(0, 1), crossed(id));
        assertTrue(struck(a, 1));
        assertFalse(struck(a, 0));
        // A second tap on the same row sets tachado back to 0 and removes the strike-through.
        row(a, 1).performClick();
        assertEquals(Arrays.asList(0, 0), crossed(id));
        assertFalse(struck(a, 1));
    }

    // The row menu's edit puts the name in the console; adding renames it (and its memory word).
    @Test
    public void editRenamesItemThroughConsole() {
        // "milk" is remembered first so the rename can be shown to swap the memory word, not only
        // the item name.
        db.anadoEnMemoria("milk");
        long id = list("Shop", "Milk", "Eggs");
        ActivityOneList a = Apps.openList(id, "Shop", false);
        rowMenu(a, 0, R.id.action_edit);
        EditText in = a.findViewById(R.id.itemNuevo);
        assertEquals(View.VISIBLE, a.findViewById(R.id.anadirConsole).getVisibility());
        assertEquals("Milk", in.getText().toString());
        in.setText("Butter");
        a.findViewById(R.id.anadirItem).performClick();
        assertEquals(Arrays.asList("Butter", "Eggs"), names(id));
        assertEquals(Arrays.asList("Butter", "Eggs"), shown(a));
        // The console hides once the edited name is saved.
        assertEquals(View.GONE, a.findViewById(R.id.anadirConsole).getVisibility());
        assertTrue(db.buscoEnMemoria("butter"));
        assertFalse(db.buscoEnMemoria("milk"));
    }

    // Cancel leaves edit mode: the next text from the FAB's console is added, not renamed into the edited row.
    @Test
    public void cancelledEditLeavesNextTextAsNewItem() {
        // Spanish item names here only serve as distinct strings; the check is that Tornillos
        // keeps its name.
        long id = list("Tools", "Tornillos");
        ActivityOneList a = Apps.openList(id, "Tools", false);
        rowMenu(a, 0, R.id.action_edit);
        // Cancelling the console after choosing edit must clear the edit target, otherwise the
        // next add would rename Tornillos.
        a.findViewById(R.id.canceloAnadirItem).performClick();
        a.findViewById(R.id.fab).performClick();
        ((EditText) a.findViewById(R.id.itemNuevo)).setText("Tuercas");
        a.findViewById(R.id.anadirItem).performClick();
        // Tuercas is added on top as a new item and Tornillos keeps its name.
        assertEquals(Arrays.asList("Tuercas", "Tornillos"), names(id));
    }

    // The row menu's delete asks first, then deletes the item and closes the gap.
    @Test
    public void deleteItemAfterConfirmation() {
        long id = list("Shop", "Milk", "Eggs", "Bread");
        ActivityOneList a = Apps.openList(id, "Shop", false);
        rowMenu(a, 1, R.id.action_delete);
        // The latest dialog is the delete confirmation, and its message quotes the item name.
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(d).getMessage().toString().contains("'Eggs'"));
        click(d, DialogInterface.BUTTON_POSITIVE);
        // After Eggs, the middle item, is deleted, the remaining orden values are renumbered to 1,
        // 2 with no gap.
        assertEquals(Arrays.asList(1, 2), orders(id));
        assertEquals(Arrays.asList("Milk", "Bread"), shown(a));
    }

    // Dragging a row by its handle stores the new order once dropped.
    @Test
    public void dragReordersItems() {
        long id = list("Shop", "A", "B", "C", "D");
        ActivityOneList a = Apps.openList(id, "Shop", true);
        // Moves A down two rows: A, B, C, D becomes B, C, A, D.
        drag(a, 0, 2);
        assertEquals(Arrays.asList("B", "C", "A", "D"), names(id));
        assertEquals(Arrays.asList("B", "C", "A", "D"), shown(a));
        // Moves D, now last, up three rows to the top: D, B, C, A, with orden renumbered 1 to 4.
        drag(a, 3, -3);
        assertEquals(Arrays.asList("D", "B", "C", "A"), names(id));
        assertEquals(Arrays.asList(1, 2, 3, 4), orders(id));
        // After the drop, the row that was held returns from the white drag colour to
        // window_background.
        assertEquals(a.getResources().getColor(R.color.window_background), bg(rv(a).getChildAt(0)));
        assertEquals(2, rv(a).getItemDecorationCount()); // the divider and one drag helper, after reloads
    }

    // Drags row from by its handle, steps rows down (negative: up), as a finger would.
    private void drag(Activity a, int from, int steps) {
        RecyclerView r = rv(a);
        // The touch lands on the drag handle, whose coordinates are relative to its row.
        View row = r.getChildAt(from), handle = row.findViewById(R.id.drag_holder);
        float x = handle.getLeft() + handle.getWidth() / 2f;
        // The row's top converts the handle's centre into RecyclerView coordinates.
        float y = row.getTop() + handle.getTop() + handle.getHeight() / 2f;
        // pitch is the distance from one row's top to the next, and dir is the sign of steps;
        // steps of 0 gives dir -1 and the loop does not run.
        int pitch = r.getChildAt(1).getTop() - r.getChildAt(0).getTop(), dir = steps > 0 ? 1 : -1;
        touch(r, MotionEvent.ACTION_DOWN, x, y);
        // A one-pixel move after the down starts the drag, which the white row background below
        // confirms.
        touch(r, MotionEvent.ACTION_MOVE, x, y + dir);
        assertEquals(a.getResources().getColor(R.color.white), bg(row));
        // Runs |steps| times; each move puts the finger s pitches plus 2 pixels past the start,
        // just inside the next row. With a pitch of 100 and steps -3, it moves to y-102, y-202,
        // y-302.
        for (int s = 1; s <= steps * dir; s++) {
            touch(r, MotionEvent.ACTION_MOVE, x, y + dir * (s * pitch + 2));
            // Re-measuring and laying out after each move lets the RecyclerView apply the swap
            // before the next move is judged.
            r.measure(0, 0);
            r.layout(0, 0, 1000, 2000);
        }
        // Lifts at the same spot as the last move: y + steps*pitch + dir*2.
        touch(r, MotionEvent.ACTION_UP, x, y + steps * pitch + dir * 2);
        // Advances the main looper one second of virtual time so the drop animation and any work
        // it posts, such as storing the order, finish before the assertions.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private static void touch(View v, int action, float x, float y) {
        // Down time 0 and meta state 0; the event time is the current uptime.
        MotionEvent e = MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, x, y, 0);
        v.dispatchTouchEvent(e);
        // The event goes back to the MotionEvent pool once dispatched.
        e.recycle();
    }

    // Copy and move an item to another list chosen in the dialog.
    @Test
    public void copyAndMoveItemToAnotherList() {
        // Dest is created first; the assertions below only hold if entry 1 of the list dialog is
        // Dest.
        long dest = list("Dest", "X");
        long src = list("Src", "Milk", "Eggs", "Bread");
        ActivityOneList a = Apps.openList(src, "Src", true);
        rowMenu(a, 0, R.id.action_copy);
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(d).clickOnItem(1);
        click(d, DialogInterface.BUTTON_POSITIVE);
        // The copied Milk goes on top of Dest, Dest's order is renumbered, and Src keeps all three
        // items.
        assertEquals(Arrays.asList("Milk", "X"), names(dest));
        assertEquals(Arrays.asList(1, 2), orders(dest));
        assertEquals(Arrays.asList("Milk", "Eggs", "Bread"), names(src));
        assertEquals(Arrays.asList(1, 2, 3), orders(src));
        // Row 1 is Eggs: moving it puts it on top of Dest and closes its gap in Src, leaving orden
        // 1, 2.
        rowMenu(a, 1, R.id.action_move);
        d = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(d).clickOnItem(1);
        click(d, DialogInterface.BUTTON_POSITIVE);
        assertEquals(Arrays.asList("Eggs", "Milk", "X"), names(dest));
        assertEquals(Arrays.asList(1, 2, 3), orders(dest));
        assertEquals(Arrays.asList("Milk", "Bread"), names(src));
        assertEquals(Arrays.asList(1, 2), orders(src));
        assertEquals(Arrays.asList("Milk", "Bread"), shown(a));
    }

    // The priority dialog stores the choice and the drag handle takes its colour.
    @Test
    public void priorityDialogSetsPriorityAndHandleColour() {
        long id = list("Shop", "Milk", "Eggs");
        ActivityOneList a = Apps.openList(id, "Shop", true);
        // assertEquals depends on PorterDuffColorFilter comparing by colour and mode; the color
        // helper builds one with SRC_ATOP.
        assertEquals(color(a, R.color.priority_normal), handle(a, 0).getColorFilter());
        rowMenu(a, 0, R.id.action_priority);
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        // The dialog opens with entry 1, the normal priority, checked.
        assertEquals(1, d.getListView().getCheckedItemPosition());
        shadowOf(d).clickOnItem(0);
        click(d, DialogInterface.BUTTON_POSITIVE);
        // Entry 0 stores 2 and entry 2 stores 0, so the stored value is 2 minus the dialog
        // position at both ends.
        assertEquals(2, db.getPrioridad(itemId(id, 0)));
        assertEquals(color(a, R.color.priority_high), handle(a, 0).getColorFilter());
        rowMenu(a, 1, R.id.action_priority);
        d = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(d).clickOnItem(2);
        click(d, DialogInterface.BUTTON_POSITIVE);
        assertEquals(0, db.getPrioridad(itemId(id, 1)));
        assertEquals(color(a, R.color.priority_low), handle(a, 1).getColorFilter());
    }

    // Price mode on, crossing asks price and quantity, the cards sum crossed, not crossed, total.
    @Test
    public void priceModeAsksPricesAndShowsTotals() {
        long id = list("Shop", "Milk", "Eggs", "Salt");
        ActivityOneList a = Apps.openList(id, "Shop", true);
        assertEquals(View.GONE, a.findViewById(R.id.price_cards).getVisibility());
        // Price mode is stored per list; turning it on shows the cards and changes the menu
        // entry's title to menu_precios_quitar.
        menuClick(a, R.id.menu_precios_mode);
        assertTrue(db.listaGetPrecioMode(id));
        assertEquals(View.VISIBLE, a.findViewById(R.id.price_cards).getVisibility());
        assertEquals(a.getString(R.string.menu_precios_quitar),
                menu(a).findItem(R.id.menu_precios_mode).getTitle().toString());
        // Price "2,5" with quantity "2" is stored as {250, 2}: the price is kept in hundredths and
        // a comma is accepted as the decimal mark.
        price(a, 0, "2,5", "2");
        // An empty quantity is stored as 1, giving {120, 1}.
        price(a, 1, "1.2", "");
        // An empty price with quantity "3" is stored as {0, 1}, as the assertion below shows.
        price(a, 2, "", "3");
        assertArrayEquals(new int[]{250, 2}, db.articuloGetPrecio(itemId(id, 0)));
        assertArrayEquals(new int[]{120, 1}, db.articuloGetPrecio(itemId(id, 1)));
        assertArrayEquals(new int[]{0, 1}, db.articuloGetPrecio(itemId(id, 2)));
        // price() has already crossed all three rows; this tap uncrosses Eggs, giving tachado 1,
        // 0, 1.
        row(a, 1).performClick();
        assertEquals(Arrays.asList(1, 0, 1), crossed(id));
        // Crossed total: Milk 2.5 × 2 = 5 plus Salt 0 gives "5". Not crossed: Eggs 1.2. Total: 5 +
        // 1.2 = 6.2.
        assertEquals("5", text(a, R.id.total_crossed_off));
        assertEquals("1.2", text(a, R.id.total_not_crossed_off));
        assertEquals("6.2", text(a, R.id.total));
        assertEquals("5", ((TextView) row(a, 0).findViewById(R.id.precio)).getText().toString());
        // The row shows the quantity first, then the unit price with a dot.
        assertEquals("2 x 2.5", ((TextView) row(a, 0).findViewById(R.id.precio_cantidad)).getText().toString());
        // Toggling again turns the mode off and hides both the cards and the per-row price.
        menuClick(a, R.id.menu_precios_mode);
        assertFalse(db.listaGetPrecioMode(id));
        assertEquals(View.GONE, a.findViewById(R.id.price_cards).getVisibility());
        assertEquals(View.GONE, row(a, 0).findViewById(R.id.precio).getVisibility());
    }

    // The menu deletes the crossed-off items.
    @Test
    public void deleteCrossedOffItems() {
        long id = list("Shop", "Milk", "Eggs", "Bread");
        ActivityOneList a = Apps.openList(id, "Shop", false);
        // Crosses Milk and Bread, so deleting crossed items leaves Eggs alone with orden
        // renumbered to 1.
        row(a, 0).performClick();
        row(a, 2).performClick();
        menuClick(a, R.id.menu_borrar_tachados);
        assertEquals(Arrays.asList("Eggs"), names(id));
        assertEquals(Arrays.asList(1), orders(id));
        assertEquals(Arrays.asList("Eggs"), shown(a));
    }

    // The memory button adds the ticked remembered words; with no words it says so.
    @Test
    public void memoryButtonAddsTickedWords() {
        long id = list("Shop", "Salt");
        ActivityOneList a = Apps.openList(id, "Shop", true);
        a.findViewById(R.id.fab).performClick();
        // The memory button appears in the console in this mode.
        assertEquals(View.VISIBLE, a.findViewById(R.id.lanzoMemoria).getVisibility());
        a.findViewById(R.id.lanzoMemoria).performClick();
        // With nothing remembered, the button shows a dialog with the memoria_vacia message
        // instead of a list.
        assertEquals(a.getString(R.string.memoria_vacia),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        db.anadoEnMemoria("cheese");
        db.anadoEnMemoria("apple");
        db.anadoEnMemoria("bread");
        a.findViewById(R.id.lanzoMemoria).performClick();
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        // Words added as cheese, apple, bread are listed alphabetically, so apple comes first and
        // cheese is at index 2.
        assertEquals("apple", d.getListView().getAdapter().getItem(0));
        shadowOf(d).clickOnItem(0);
        shadowOf(d).clickOnItem(2);
        // Ticking apple and cheese results in cheese, apple above the existing Salt.
        click(d, DialogInterface.BUTTON_POSITIVE);
        assertEquals(Arrays.asList("cheese", "apple", "Salt"), names(id));
        assertEquals(Arrays.asList("cheese", "apple", "Salt"), shown(a));
    }

    // Share as text goes to a chooser holding the items; as a file, a SEND with the .txt.
    @Test
    public void shareListAsTextAndAsTxtFile() throws Exception {
        long id = list("Shop List", "Milk", "Eggs");
        ActivityOneList a = Apps.openList(id, "Shop List", false);
        menuClick(a, R.id.menu_compartir);
        // Confirming without picking an entry leaves the default choice, which sends the list as
        // text.
        click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
        Intent chooser = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the actual SEND intent in EXTRA_INTENT.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // Every item is followed by a newline, including the last, and the list name becomes the
        // subject.
        assertEquals("Milk\nEggs\n", send.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("Shop List", send.getStringExtra(Intent.EXTRA_SUBJECT));

        // Write permission is granted only for the file half of this test.
        shadowOf(a.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Apps.sharedExternalStorage();
        menuClick(a, R.id.menu_compartir);
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        // Entry 1 of the share dialog is the file choice.
        shadowOf(d).clickOnItem(1);
        click(d, DialogInterface.BUTTON_POSITIVE);
        send = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("com.evtero.listas.fileprovider", uri.getAuthority());
        // The name "Shop List" becomes "shop_list.txt": lower case with the space turned to an
        // underscore, under the att subfolder.
        assertTrue(uri.getPath().endsWith("nlists_backup/att/shop_list.txt"));
        File f = new File(Environment.getExternalStorageDirectory(), "nlists_backup/att/shop_list.txt");
        // The file is read back as ISO-8859-1 to match the encoding expected in export.
        assertEquals("Milk\nEggs\n", new String(Files.readAllBytes(f.toPath()), StandardCharsets.ISO_8859_1));
    }

    // Export writes the items to a .txt in the export folder and tells where.
    @Test
    public void exportListAsTxt() throws Exception {
        long id = list("Año Nuevo", "Turrón", "Uvas");
        ActivityOneList a = Apps.openList(id, "Año Nuevo", true);
        // Export needs write permission and mounted storage, both set here.
        shadowOf(a.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        menuClick(a, R.id.menu_exportar);
        File f = new File(Environment.getExternalStorageDirectory(), "nlists_backup/año_nuevo.txt");
        // "Año Nuevo" becomes "año_nuevo.txt", keeping the ñ. Reading the bytes as ISO-8859-1 only
        // gives back "Turrón" if the file was written in that charset.
        assertEquals("Turrón\nUvas\n", new String(Files.readAllBytes(f.toPath()), StandardCharsets.ISO_8859_1));
        // The message dialog names the written file by ending with its full path.
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()
                .endsWith(f.getPath()));
    }

    // The speak button starts the recognizer; its result fills the console.
    @Test
    public void voiceInputFillsItemField() {
        ResolveInfo ri = new ResolveInfo();
        ri.activityInfo = new ActivityInfo();
        ri.activityInfo.packageName = "com.example.voice";
        ri.activityInfo.name = "com.example.voice.Recognizer";
        // Registers an activity for ACTION_RECOGNIZE_SPEECH with the shadow package manager so a
        // query for that action resolves in the test.
        shadowOf(Apps.context().getPackageManager()).addResolveInfoForIntent(
                new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH), ri);
        long id = list("Shop");
        ActivityOneList a = Apps.openList(id, "Shop", true);
        a.findViewById(R.id.fab).performClick();
        View speak = a.findViewById(R.id.btn_speak_art);
        assertEquals(View.VISIBLE, speak.getVisibility());
        speak.performClick();
        ShadowActivity.IntentForResult r = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, r.intent.getAction());
        // The recognizer returns two candidates; only the first, "bread", goes into the field.
        ArrayList<String> res = new ArrayList<>(Arrays.asList("bread", "red"));
        shadowOf(a).receiveResult(r.intent, Activity.RESULT_OK,
                new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, res));
        assertEquals("bread", ((EditText) a.findViewById(R.id.itemNuevo)).getText().toString());
    }

    // Free mode: no plus entries in the menus, no memory button, no speak button.
    @Test
    public void freeModeLacksPlusEntries() {
        long id = list("Shop", "Milk");
        ActivityOneList a = Apps.openList(id, "Shop", false);
        Menu m = menu(a);
        // In this mode export and price mode are missing, while share and delete crossed remain.
        assertNull(m.findItem(R.id.menu_exportar));
        assertNull(m.findItem(R.id.menu_precios_mode));
        assertNotNull(m.findItem(R.id.menu_compartir));
        assertNotNull(m.findItem(R.id.menu_borrar_tachados));
        assertEquals(View.GONE, a.findViewById(R.id.lanzoMemoria).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.btn_speak_art).getVisibility());
        row(a, 0).findViewById(R.id.activity_menu).performClick();
        idle();
        // The row popup offers only edit and delete, in that order.
        assertEquals(Arrays.asList(R.id.action_edit, R.id.action_delete), popupIds());
    }

    // ---- helpers ----

    private long list(String name, String... items) {
        long id = db.anadirLista(name);
        // anadoArt puts each new item on top, so inserting from last to first leaves the items in
        // argument order.
        for (int i = items.length - 1; i >= 0; i--) db.anadoArt(items[i], id);
        return id;
    }

    private List<String> names(long id) {
        return column(id, "nombre");
    }

    private List<Integer> orders(long id) {
        return ints(column(id, "orden"));
    }

    private List<Integer> crossed(long id) {
        return ints(column(id, "tachado"));
    }

    /**
     * Integer.valueOf throws NumberFormatException on any non-numeric value in the column.
     */
    private static List<Integer> ints(List<String> l) {
        List<Integer> r = new ArrayList<>();
        for (String s : l) r.add(Integer.valueOf(s));
        return r;
    }

    private long itemId(long id, int pos) {
        // The item's _id at the given position, in listarLista order.
        return Long.parseLong(column(id, "_id").get(pos));
    }

    private List<String> column(long id, String col) {
        List<String> r = new ArrayList<>();
        Cursor c = db.listarLista(id);
        // On an empty cursor moveToFirst fails and isAfterLast is true, so the loop ends with an
        // empty list.
        for (c.moveToFirst(); !c.isAfterLast(); c.moveToNext()) r.add(c.getString(c.getColumnIndex(col)));
        c.close();
        return r;
    }

    private static void idle() {
        // Runs every task queued on the main looper, such as posted adapter updates.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static RecyclerView rv(Activity a) {
        idle();
        RecyclerView r = a.findViewById(R.id.main_list);
        // measure(0, 0) passes UNSPECIFIED specs, and the layout gives fixed 1000×2000 bounds;
        // without a layout no view holders would be bound for the helpers to read.
        r.measure(0, 0);
        r.layout(0, 0, 1000, 2000);
        return r;
    }

    private static View row(Activity a, int i) {
        return rv(a).findViewHolderForAdapterPosition(i).itemView;
    }

    private static List<String> shown(Activity a) {
        RecyclerView r = rv(a);
        List<String> s = new ArrayList<>();
        // Reads one bound row for each adapter position, so the result follows adapter order.
        for (int i = 0; i < r.getAdapter().getItemCount(); i++) {
            s.add(((TextView) r.findViewHolderForAdapterPosition(i).itemView
                    .findViewById(R.id.titulo_lista)).getText().toString());
        }
        return s;
    }

    private static boolean struck(Activity a, int i) {
        TextView t = row(a, i).findViewById(R.id.titulo_lista);
        // Tests the strike-through bit of the title's paint flags.
        return (t.getPaintFlags() & Paint.STRIKE_THRU_TEXT_FLAG) != 0;
    }

    private static ImageView handle(Activity a, int i) {
        return row(a, i).findViewById(R.id.drag_holder);
    }

    private static PorterDuffColorFilter color(Activity a, int res) {
        // Builds a filter equal to the one the activity is expected to set on the handle.
        return new PorterDuffColorFilter(a.getResources().getColor(res), PorterDuff.Mode.SRC_ATOP);
    }

    private static int bg(View v) {
        // Reads the colour from the row's background ColorDrawable.
        return ((android.graphics.drawable.ColorDrawable) v.getBackground()).getColor();
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static void click(AlertDialog d, int which) {
        d.getButton(which).performClick();
        // Idling after the tap lets the dismissal and any refresh the button posts run before the
        // caller asserts.
        idle();
    }

    private static Menu menu(Activity a) {
        // Invalidating first makes the menu reflect current state, such as the price mode title,
        // before it is read from the toolbar.
        a.invalidateOptionsMenu();
        idle();
        return ((Toolbar) a.findViewById(R.id.toolbar)).getMenu();
    }

    private static void menuClick(Activity a, int id) {
        // performIdentifierAction returns false when no entry handled the id, so a missing entry
        // fails here.
        assertTrue(menu(a).performIdentifierAction(id, 0));
        idle();
    }

    /** Taps a price-mode row (crossing it) and answers the price dialog. */
    private static void price(Activity a, int pos, String price, String qty) {
        // In price mode, a tap that crosses the row also opens the price dialog answered below.
        row(a, pos).performClick();
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) d.findViewById(R.id.precio)).setText(price);
        ((EditText) d.findViewById(R.id.cantidad)).setText(qty);
        click(d, DialogInterface.BUTTON_POSITIVE);
    }

    private static ListView popupList() {
        ArrayList<View> views = WindowManagerGlobal.getInstance().getWindowViews();
        // The popup is the most recently added window, so its ListView is searched for in the last
        // window view.
        ListView lv = findList(views.get(views.size() - 1));
        assertNotNull("no popup menu shown", lv);
        return lv;
    }

    private static ListView findList(View v) {
        // Depth-first search that returns the first ListView found, or null.
        if (v instanceof ListView) return (ListView) v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                ListView l = findList(((ViewGroup) v).getChildAt(i));
                if (l != null) return l;
            }
        }
        return null;
    }

    private static List<Integer> popupIds() {
        ListAdapter ad = popupList().getAdapter();
        List<Integer> ids = new ArrayList<>();
        // The popup adapter's items are MenuItems, so their ids give the entries in display order.
        for (int p = 0; p < ad.getCount(); p++) ids.add(((MenuItem) ad.getItem(p)).getItemId());
        return ids;
    }

    /** Opens row pos's menu and taps the entry itemId. */
    private static void rowMenu(Activity a, int pos, int itemId) {
        row(a, pos).findViewById(R.id.activity_menu).performClick();
        idle();
        // The entry's position in the popup, found by id; the assertion fails if the current mode
        // hides it.
        int p = popupIds().indexOf(itemId);
        assertTrue("menu entry missing", p >= 0);
        ListView lv = popupList();
        // Clicks by position with the adapter's own item id, as a tap on that entry would.
        lv.performItemClick(null, p, lv.getAdapter().getItemId(p));
        idle();
    }
}
