/*
 * Drives MainActivity the way a user would: the start-up agreement and privacy dialogs, the
 * floating button's name dialog, each row's popup menu, the drag handle, the navigation drawer,
 * voice input and a billing broadcast. Each result is checked on screen through the RecyclerView
 * rows and in storage through a BaseDatos opened before each test. After each test the billing
 * purchase is cleared and the database closed. The helpers lay out the RecyclerView at a fixed
 * size so its view holders exist, and they run the main looper's pending tasks after every click
 * so posted work finishes before an assertion. Tests marked plus pass true to Apps.startMain; the
 * others pass false.
 */
package com.evtero.listas;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.speech.RecognizerIntent;
import android.support.design.widget.NavigationView;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.evtero.listas.kan.License;
import com.evtero.listas.kan.TestBilling;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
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
import java.util.Scanner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Used to seed lists and items and to read them back independently of the screen.
     */
    private BaseDatos db;

    @Before
    public void openDb() {
        db = new BaseDatos(Apps.context()).open();
    }

    @After
    public void unpaidAndClose() {
        // Clears any placed purchase so a paid state from one test cannot reach the next.
        TestBilling.place(null);
        db.close();
    }

    // Agreement, then the privacy policy on a first run, then the empty view; lists once there are some
    @Test
    public void startAcceptsGatesThenShowsEmptyViewOrLists() {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The agreement dialog comes first. The privacy dialog only appears once the agreement is
        // accepted, which assertNotSame confirms.
        AlertDialog eula = ShadowAlertDialog.getLatestAlertDialog();
        answer(eula, BUTTON_POSITIVE);
        AlertDialog privacy = ShadowAlertDialog.getLatestAlertDialog();
        assertNotSame(eula, privacy);
        answer(privacy, BUTTON_POSITIVE);
        // Accepting the privacy policy is stored under "privacy.accepted" in the default shared
        // preferences.
        assertTrue(PreferenceManager.getDefaultSharedPreferences(a).getBoolean("privacy.accepted", false));
        assertFalse(a.isFinishing());
        assertEquals(View.VISIBLE, a.findViewById(R.id.empty_view).getVisibility());

        db.anadirLista("Compra");
        MainActivity b = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Both acceptances persist, so the second start shows no new dialog. The latest dialog is
        // still the dismissed privacy one, and it is no longer showing.
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertEquals(View.GONE, b.findViewById(R.id.empty_view).getVisibility());
        assertEquals(Arrays.asList("Compra"), names(b));
    }

    // Refusing the agreement or cancelling the privacy policy closes the app, storing nothing
    @Test
    public void refusingAgreementOrPrivacyFinishes() {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        answer(ShadowAlertDialog.getLatestAlertDialog(), BUTTON_NEGATIVE);
        assertTrue(a.isFinishing());
        // Refusing the agreement leaves "eula.accepted" unset in the "eula" preferences file.
        assertFalse(Apps.context().getSharedPreferences("eula", Context.MODE_PRIVATE).getBoolean("eula.accepted", false));

        // Storing the agreement flag directly (commit writes synchronously) makes the next start
        // skip straight to the privacy dialog.
        Apps.context().getSharedPreferences("eula", Context.MODE_PRIVATE).edit().putBoolean("eula.accepted", true).commit();
        MainActivity b = Robolectric.buildActivity(MainActivity.class).setup().get();
        answer(ShadowAlertDialog.getLatestAlertDialog(), BUTTON_NEGATIVE);
        assertTrue(b.isFinishing());
        assertFalse(PreferenceManager.getDefaultSharedPreferences(b).getBoolean("privacy.accepted", false));
    }

    // New lists from the FAB go first; an empty name is refused
    @Test
    public void fabCreatesListsAndRefusesEmptyName() {
        MainActivity a = Apps.startMain(false);
        nameDialog(a, "Compra");
        nameDialog(a, "Casa");
        // The empty name shows the no_nombre_lista toast and adds nothing, so the screen and the
        // database both keep two lists.
        nameDialog(a, "");
        assertEquals(a.getString(R.string.no_nombre_lista), ShadowToast.getTextOfLatestToast());
        // Casa was added last, so it comes first.
        assertEquals(Arrays.asList("Casa", "Compra"), names(a));
        assertEquals(Arrays.asList("Casa", "Compra"), dbNames());
    }

    // Rename from the row menu
    @Test
    public void renameFromRowMenu() {
        long id = db.anadirLista("Compra");
        db.anadirLista("Casa");
        MainActivity a = Apps.startMain(false);
        // Compra is at row 1 because Casa, added after it, sits at row 0.
        rowMenu(a, 1, R.id.action_rename);
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        // The rename dialog's field comes prefilled with the list's current name.
        EditText name = d.findViewById(R.id.nombre_lista_nueva);
        assertEquals("Compra", name.getText().toString());
        name.setText("Mercado");
        answer(d, BUTTON_POSITIVE);
        assertEquals(Arrays.asList("Casa", "Mercado"), names(a));
        assertEquals("Mercado", db.nombreLista(id));
    }

    // Delete a list and its items from the row menu
    @Test
    public void deleteListWithItemsFromRowMenu() {
        long keep = db.anadirLista("Casa");
        long gone = db.anadirLista("Compra");
        db.anadoArt("pan", gone);
        db.anadoArt("leche", gone);
        db.anadoArt("lejia", keep);
        MainActivity a = Apps.startMain(false);
        // Row 0 is Compra, the list added last.
        rowMenu(a, 0, R.id.action_delete);
        answer(ShadowAlertDialog.getLatestAlertDialog(), BUTTON_POSITIVE);
        assertEquals(Arrays.asList("Casa"), names(a));
        assertEquals(Arrays.asList("Casa"), dbNames());
        // Deleting Compra removes its two items, while Casa keeps its one item.
        assertEquals(0, count(db.listarLista(gone)));
        assertEquals(1, count(db.listarLista(keep)));
    }

    // Drag a list down two places by its handle
    @Test
    public void dragReordersLists() {
        // Added in the order C, B, A, so the list reads A, B, C from the top.
        for (String n : new String[]{"C", "B", "A"}) db.anadirLista(n);
        MainActivity a = Apps.startMain(false);
        RecyclerView r = rows(a);
        View row = r.getChildAt(0), handle = row.findViewById(R.id.drag_holder);
        // The touch point is the centre of the drag handle in the top row.
        float x = handle.getLeft() + handle.getWidth() / 2f, y = handle.getTop() + handle.getHeight() / 2f;
        // The top of the second row is the distance between rows, so each step of the move below
        // crosses one row.
        int pitch = r.getChildAt(1).getTop();
        touch(r, MotionEvent.ACTION_DOWN, x, y);
        // A first 1-pixel move after the down event, before the larger steps.
        touch(r, MotionEvent.ACTION_MOVE, x, y + 1);
        for (int step = 1; step <= 2; step++) {
            // The extra 2 pixels push just past each row boundary. Laying out again after each
            // step lets the rows settle at their new positions.
            touch(r, MotionEvent.ACTION_MOVE, x, y + step * pitch + 2);
            rows(a);
        }
        // While the finger is still down, the stored order is unchanged: the new order is only
        // saved on release.
        assertEquals(Arrays.asList("A", "B", "C"), dbNames());
        touch(r, MotionEvent.ACTION_UP, x, y + 2 * pitch + 2);
        // Idling for a second of main-looper time lets the drop finish before the order is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // A, dropped two rows down, ends at position 3: B, C, A.
        assertEquals(Arrays.asList("B", "C", "A"), dbNames());
        assertEquals(Arrays.asList("B", "C", "A"), names(a));
        // Reloading the list after the drop must not attach another drag helper.
        assertEquals(2, r.getItemDecorationCount()); // the divider and one drag helper, after reloads
    }

    // Duplicate a list with its items in order (plus)
    @Test
    public void duplicateListInPlus() {
        // listWithItems adds the items in reverse, so they read back in the order given here.
        long id = listWithItems("Compra", "pan", "leche", "huevos");
        MainActivity a = Apps.startMain(true);
        rowMenu(a, 0, R.id.action_duplicate);
        // The copy shows first and has the same name.
        assertEquals(Arrays.asList("Compra", "Compra"), names(a));
        Cursor c = db.listadoListas();
        // The cursor starts on position 1, which holds the copy, and its id differs from the
        // original's.
        long copy = c.getLong(0);
        c.close();
        assertNotEquals(id, copy);
        assertEquals(Arrays.asList("pan", "leche", "huevos"), items(copy));
        assertEquals(Arrays.asList("pan", "leche", "huevos"), items(id));
    }

    // Export a list as .txt to external storage (plus)
    @Test
    public void exportListAsTxtInPlus() throws Exception {
        listWithItems("Mi Compra", "pan", "leche");
        // Granting the write permission and mounting external storage let the export write its
        // file.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        MainActivity a = Apps.startMain(true);
        rowMenu(a, 0, R.id.action_export);
        // The file name is the list name in lower case with the space replaced by an underscore:
        // "Mi Compra" becomes mi_compra.txt.
        File f = new File(Environment.getExternalStorageDirectory(), "nlists_backup/mi_compra.txt");
        // One item per line, each ending in a newline, read back as ISO-8859-1.
        assertEquals("pan\nleche\n", new String(Files.readAllBytes(f.toPath()), StandardCharsets.ISO_8859_1));
        TextView msg = ShadowAlertDialog.getLatestAlertDialog().findViewById(android.R.id.message);
        // The confirmation dialog's message starts with the exportado_a text.
        assertTrue(msg.getText().toString().startsWith(a.getString(R.string.exportado_a)));
    }

    // Share a list as text; the free row menu has no duplicate or export
    @Test
    public void shareListAsTextFromFreeMenu() {
        listWithItems("Compra", "pan", "leche");
        MainActivity a = Apps.startMain(false);
        ListView menu = openRowMenu(a, 0);
        List<Integer> ids = new ArrayList<>();
        for (int i = 0; i < menu.getAdapter().getCount(); i++) ids.add(((MenuItem) menu.getAdapter().getItem(i)).getItemId());
        // The free menu has exactly rename, share and delete, in that order.
        assertEquals(Arrays.asList(R.id.action_rename, R.id.action_share, R.id.action_delete), ids);
        choose(menu, R.id.action_share);
        // The share action is wrapped in a chooser, and chosen() unwraps it.
        Intent send = chosen(a);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("Compra", send.getStringExtra(Intent.EXTRA_SUBJECT));
        // The shared text uses the same one-item-per-line format as the export.
        assertEquals("pan\nleche\n", send.getStringExtra(Intent.EXTRA_TEXT));
    }

    // The drawer's information entry opens the information page
    @Test
    public void drawerInformationLoadsInfoPage() throws Exception {
        MainActivity a = Apps.startMain(false);
        drawer(a, R.id.action_information);
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals(InformationActivity.class.getName(), i.getComponent().getClassName());
        InformationActivity info = Robolectric.buildActivity(InformationActivity.class, i).setup().get();
        WebView web = info.findViewById(R.id.info_webview);
        // The page loaded is the info_url resource, and the info.html asset mentions "Listas".
        assertEquals(info.getString(R.string.info_url), shadowOf(web).getLastLoadedUrl());
        assertTrue(new Scanner(info.getAssets().open("info.html")).useDelimiter("\\A").next().contains("Listas"));
        assertFalse(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "mailto:a@b.c")); // no host
    }

    // The drawer's recommend entry offers a text to send
    @Test
    public void drawerRecommendOffersText() {
        MainActivity a = Apps.startMain(false);
        drawer(a, R.id.action_recommend);
        Intent send = chosen(a);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        assertEquals(a.getString(R.string.invitation_message), send.getStringExtra(Intent.EXTRA_TEXT));
    }

    // Buying with the unpaid billing stand-in leaves the app free
    @Test
    public void drawerBuyLeavesAppFree() {
        MainActivity a = Apps.startMain(false);
        drawer(a, R.id.action_buy);
        // Buying shows no toast and grants no licence.
        assertNull(ShadowToast.getTextOfLatestToast());
        assertFalse(License.getInstance(a).gotLicense());
        Menu m = ((NavigationView) a.findViewById(R.id.nav_view)).getMenu();
        // Menu items 2 and 3 of the drawer stay hidden while the app is free, and the buy entry
        // stays visible.
        assertFalse(m.getItem(2).isVisible());
        assertFalse(m.getItem(3).isVisible());
        assertTrue(m.findItem(R.id.action_buy).isVisible());
    }

    // Voice input fills the list name where a recognizer exists (plus); hidden otherwise
    @Test
    public void voiceFillsListNameInPlusOnly() {
        MainActivity noRecognizer = Apps.startMain(true);
        noRecognizer.findViewById(R.id.fab).performClick();
        // In plus, but with nothing able to handle speech recognition, the speak button is hidden.
        assertEquals(View.GONE, ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.btn_speak).getVisibility());

        ResolveInfo ri = new ResolveInfo();
        ri.activityInfo = new ActivityInfo();
        ri.activityInfo.packageName = "voice";
        ri.activityInfo.name = "Recognizer";
        // Registering an activity for the speech-recognition action makes the package manager
        // report a recognizer.
        shadowOf(Apps.context().getPackageManager()).addResolveInfoForIntent(new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH), ri);
        MainActivity free = Apps.startMain(false);
        free.findViewById(R.id.fab).performClick();
        // In the free version the speak button stays hidden even with a recognizer.
        assertEquals(View.GONE, ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.btn_speak).getVisibility());

        MainActivity a = Apps.startMain(true);
        a.findViewById(R.id.fab).performClick();
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        View speak = d.findViewById(R.id.btn_speak);
        assertEquals(View.VISIBLE, speak.getVisibility());
        speak.performClick();
        // Clicking speak starts recognition for a result.
        Intent asked = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, asked.getAction());
        Intent said = new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS,
                new ArrayList<>(Arrays.asList("Ferreteria", "Ferreteria 2")));
        // The result has two candidates, and only the first one, "Ferreteria", fills the name
        // field.
        shadowOf(a).receiveResult(asked, Activity.RESULT_OK, said);
        assertEquals("Ferreteria", ((EditText) d.findViewById(R.id.nombre_lista_nueva)).getText().toString());
        answer(d, BUTTON_POSITIVE);
        assertEquals(Arrays.asList("Ferreteria"), dbNames());
    }

    // A purchases-updated broadcast queries the inventory again and turns the app paid, then free
    @Test
    public void purchasesUpdatedBroadcastTurnsPaid() {
        MainActivity a = Apps.startMain(false);
        assertFalse(License.getInstance(a).gotLicense());
        // A purchase named "kanload" is placed, so the broadcast's inventory query finds it.
        TestBilling.place(TestBilling.purchase("kanload"));
        a.sendBroadcast(new Intent("com.android.vending.billing.PURCHASES_UPDATED"));
        // Idling lets the receiver's work finish before the licence is checked.
        idle();
        assertTrue(License.getInstance(a).gotLicense());
        Menu m = ((NavigationView) a.findViewById(R.id.nav_view)).getMenu();
        // When paid, drawer items 2 and 3 show and the buy entry hides.
        assertTrue(m.getItem(2).isVisible());
        assertTrue(m.getItem(3).isVisible());
        assertFalse(m.findItem(R.id.action_buy).isVisible());
        // With the purchase removed, the next broadcast turns the app free again and the buy entry
        // reappears.
        TestBilling.place(null);
        a.sendBroadcast(new Intent("com.android.vending.billing.PURCHASES_UPDATED"));
        idle();
        assertTrue(m.findItem(R.id.action_buy).isVisible());
    }

    // ---- helpers ----

    private static void idle() {
        // Runs every task pending on the main looper.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void touch(View v, int action, float x, float y) {
        // The event uses down time 0, the current uptime and meta state 0, and it is recycled
        // after dispatch.
        MotionEvent e = MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, x, y, 0);
        v.dispatchTouchEvent(e);
        e.recycle();
    }

    private static void answer(AlertDialog d, int button) {
        // Asserting that the dialog is showing makes a test fail when it clicks a dialog that was
        // already dismissed.
        assertTrue(d.isShowing());
        d.getButton(button).performClick();
        idle();
    }

    private static int count(Cursor c) {
        int n = c.getCount();
        c.close();
        return n;
    }

    /**
     * Reads the list names from column 1, in listadoListas order, starting at the cursor's current
     * row.
     */
    private List<String> dbNames() {
        List<String> l = new ArrayList<>();
        Cursor c = db.listadoListas();
        for (; !c.isAfterLast(); c.moveToNext()) l.add(c.getString(1));
        c.close();
        return l;
    }

    private List<String> items(long listId) {
        List<String> l = new ArrayList<>();
        Cursor c = db.listarLista(listId);
        // Reads items by the column name "nombre" rather than by position.
        for (; !c.isAfterLast(); c.moveToNext()) l.add(c.getString(c.getColumnIndex("nombre")));
        c.close();
        return l;
    }

    private long listWithItems(String name, String... items) {
        long id = db.anadirLista(name);
        // Because listing shows the newest item first, adding in reverse reads back as given: pan,
        // leche, huevos are added as huevos, leche, pan.
        for (int i = items.length - 1; i >= 0; i--) db.anadoArt(items[i], id);
        return id;
    }

    private static RecyclerView rows(MainActivity a) {
        RecyclerView r = a.findViewById(R.id.main_list);
        // A RecyclerView creates no view holders until it is measured and laid out. The fixed
        // 1000×2000 size gives it room for every row these tests create.
        r.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        r.layout(0, 0, 1000, 2000);
        return r;
    }

    private static List<String> names(MainActivity a) {
        RecyclerView r = rows(a);
        List<String> l = new ArrayList<>();
        // When the empty view shows, the list is hidden and counts as having no rows.
        if (r.getVisibility() != View.VISIBLE) return l;
        for (int i = 0; i < r.getAdapter().getItemCount(); i++) {
            // Each adapter position must fit within the laid-out height, or it has no view holder.
            View row = r.findViewHolderForAdapterPosition(i).itemView;
            l.add(((TextView) row.findViewById(R.id.titulo_lista)).getText().toString());
        }
        return l;
    }

    private static void nameDialog(MainActivity a, String name) {
        // The floating button opens the name dialog, and the name is typed and confirmed.
        a.findViewById(R.id.fab).performClick();
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) d.findViewById(R.id.nombre_lista_nueva)).setText(name);
        answer(d, BUTTON_POSITIVE);
    }

    private static ListView openRowMenu(MainActivity a, int position) {
        // Clicks the row's menu button and idles so the popup shows. The popup's content is a
        // ListView whose items are MenuItems.
        rows(a).findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.activity_menu).performClick();
        idle();
        return (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
    }

    /**
     * Finds the menu item by id and clicks it, or fails the test when the item is absent.
     */
    private static void choose(ListView menu, int itemId) {
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            if (((MenuItem) menu.getAdapter().getItem(i)).getItemId() == itemId) {
                menu.performItemClick(null, i, menu.getAdapter().getItemId(i));
                idle();
                return;
            }
        }
        fail("no menu item " + itemId);
    }

    private static void rowMenu(MainActivity a, int position, int itemId) {
        choose(openRowMenu(a, position), itemId);
    }

    private static void drawer(MainActivity a, int itemId) {
        ((NavigationView) a.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(itemId, 0);
        idle();
    }

    private static Intent chosen(Activity a) {
        // The next started activity must be a chooser, and the intent inside it is the real
        // action.
        Intent chooser = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }
}
