/*
 * Exercises item search and the settings screen through Robolectric. The database is seeded
 * directly with BaseDatos, and then the activities are driven as a user would drive them. Searches
 * go through an ACTION_SEARCH intent built by search(). Results are read by laying out the
 * RecyclerView with the rows and texts helpers shared from TextImportTest. The settings test
 * follows one activity from the drawer into SettingsFragment, flips two preferences, then walks
 * the dialogs for forgetting remembered words and checks the memory table after each step. Seeding
 * handles are closed before the screen that reads the data is opened.
 */
package com.evtero.listas;

import static com.evtero.listas.TextImportTest.column;
import static com.evtero.listas.TextImportTest.idle;
import static com.evtero.listas.TextImportTest.memory;
import static com.evtero.listas.TextImportTest.rows;
import static com.evtero.listas.TextImportTest.texts;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.design.widget.NavigationView;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SearchSettingsTest {

    // Search items: results counted and listed, a tap opens the holding list; no match says so.
    @Test
    public void searchListsMatchesAndTapOpensHoldingList() {
        // Two items match and "bread" must not. They sit in different lists, so the tap later can
        // show which list id travels with a row.
        BaseDatos d = new BaseDatos(Apps.context()).open();
        long home = d.anadirLista("Home");
        d.anadoArt("milk", home);
        d.anadoArt("bread", home);
        long market = d.anadirLista("Market");
        d.anadoArt("soy milk", market);
        d.close();
        // The query reaches the activity as the SearchManager.QUERY extra of an ACTION_SEARCH
        // intent, as a system search would deliver it.
        SearchResultsActivity s = Apps.start(SearchResultsActivity.class, search("milk"), false).get();
        // Two of the three items contain "milk", so the heading gives that count and quotes the
        // query.
        assertEquals("2 results for \"milk\"", ((TextView) s.findViewById(R.id.resultadoString)).getText().toString());
        List<View> r = rows(s.findViewById(R.id.results_list));
        // Rows are read in adapter order, so this also fixes "milk" before "soy milk".
        assertEquals(Arrays.asList("milk", "soy milk"), texts(r, R.id.titulo_lista));
        // Row 1 is "soy milk", so the list opened must be Market, not Home.
        r.get(1).performClick();
        // getNextStartedActivity returns the intent the click started. Its component, _id and
        // nombre show that the row carries its list's id and name.
        Intent open = shadowOf(s).getNextStartedActivity();
        assertEquals(ActivityOneList.class.getName(), open.getComponent().getClassName());
        assertEquals(market, open.getLongExtra("_id", -1));
        assertEquals("Market", open.getStringExtra("nombre"));

        // A second activity, built with setup(), receives a query that matches nothing.
        s = Robolectric.buildActivity(SearchResultsActivity.class, search("cheese")).setup().get();
        assertEquals(s.getString(R.string.sin_resultados, "cheese"),
                ((TextView) s.findViewById(R.id.resultadoString)).getText().toString());
        // With no match the list gets no adapter at all, not an empty one.
        assertNull(((RecyclerView) s.findViewById(R.id.results_list)).getAdapter());
    }

    // Rules: buscoArticulo matches part of a word in any list, in any case, and a query with a quote.
    @Test
    public void buscoArticuloMatchesPartialWordCaseAndQuote() {
        // The apostrophe in "Dad's milk" checks that a query holding a quote still finds the item.
        BaseDatos d = new BaseDatos(Apps.context()).open();
        long a = d.anadirLista("A"), b = d.anadirLista("B");
        d.anadoArt("Dad's milk", a);
        d.anadoArt("bread", a);
        d.anadoArt("milkshake", b);
        // "ilk" sits inside words in lists A and B, so matching is by substring across every list,
        // and "bread" stays out.
        assertEquals(Arrays.asList("Dad's milk", "milkshake"), column(d.buscoArticulo("ilk")));
        // An upper-case query still finds the lower-case text.
        assertEquals(Arrays.asList("Dad's milk", "milkshake"), column(d.buscoArticulo("MILK")));
        assertEquals(Arrays.asList("Dad's milk"), column(d.buscoArticulo("dad's")));
        // A lone quote matches only the one item that contains it.
        assertEquals(Arrays.asList("Dad's milk"), column(d.buscoArticulo("'")));
        // With no match the cursor is empty, and column turns it into an empty list.
        assertEquals(Collections.emptyList(), column(d.buscoArticulo("cheese")));
        d.close();
    }

    // Settings from the drawer; a changed preference is read back; forget chosen remembered words, then all.
    @Test
    public void settingsChangePreferenceAndClearRememberedWords() {
        MainActivity main = Apps.startMain(false);
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.action_settings, 0);
        // The drawer entry starts settings for a result with request code 30. Its intent is
        // replayed into a SettingsActivity built by hand.
        ShadowActivity.IntentForResult f = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(30, f.requestCode);
        SettingsActivity sa = Robolectric.buildActivity(SettingsActivity.class, f.intent).setup().get();
        // The fragment is placed in android.R.id.content, so it is looked up there to reach its
        // preference RecyclerView.
        SettingsFragment frag = (SettingsFragment) sa.getSupportFragmentManager().findFragmentById(android.R.id.content);
        RecyclerView lv = frag.getListView();
        // Numbering starts off and automatic memory starts on. Each row click flips the stored
        // value, which the static getters then report.
        assertFalse(SettingsFragment.getNumeracion(sa));
        row(lv, sa.getString(R.string.pref_numerar_title)).performClick();
        assertTrue(SettingsFragment.getNumeracion(sa));
        assertTrue(SettingsFragment.getMemoriaAuto(sa));
        row(lv, sa.getString(R.string.pref_memoria_auto_title)).performClick();
        assertFalse(SettingsFragment.getMemoriaAuto(sa));

        // Three words are stored. The dialog lists them alphabetically as apple, bread, cheese, so
        // "apple" is item 0.
        BaseDatos d = new BaseDatos(sa).open();
        d.anadoEnMemoria("cheese");
        d.anadoEnMemoria("apple");
        d.anadoEnMemoria("bread");
        d.close();
        row(lv, sa.getString(R.string.pref_memoria_title)).performClick();
        AlertDialog dlg = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(3, dlg.getListView().getCount());
        assertEquals("apple", dlg.getListView().getItemAtPosition(0));
        // Checking items 0 and 2 (apple and cheese) and pressing the negative button forgets just
        // those two, leaving bread.
        shadowOf(dlg).clickOnItem(0);
        shadowOf(dlg).clickOnItem(2);
        dlg.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Runs the main-looper work posted by the click before the table is read.
        idle();
        assertEquals(Arrays.asList("bread"), memory());

        row(lv, sa.getString(R.string.pref_memoria_title)).performClick();
        // The chooser's positive button asks to forget every word. A confirmation dialog follows,
        // and its message is checked before it is accepted.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        dlg = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(sa.getString(R.string.memoria_borrar_conf), shadowOf(dlg).getMessage().toString());
        dlg.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(Collections.emptyList(), memory());
        // After clearing, an info dialog reports it. Reopening the preference then shows the
        // empty-memory message instead of a chooser.
        assertEquals(sa.getString(R.string.memoria_borrada_info),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        row(lv, sa.getString(R.string.pref_memoria_title)).performClick();
        assertEquals(sa.getString(R.string.memoria_vacia),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    /**
     * Builds the intent a system search delivers: ACTION_SEARCH aimed at SearchResultsActivity,
     * with the query under SearchManager.QUERY.
     */
    private static Intent search(String q) {
        return new Intent(Apps.context(), SearchResultsActivity.class)
                .setAction(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, q);
    }

    /** The preference row showing title. */
    private static View row(RecyclerView lv, String title) {
        // Scans the laid-out rows for the android.R.id.title child whose text equals title.
        // contentEquals compares against the CharSequence directly. If no row shows the title, the
        // AssertionError fails the test and names the title.
        for (View v : rows(lv)) {
            TextView t = v.findViewById(android.R.id.title);
            if (t != null && title.contentEquals(t.getText())) return v;
        }
        throw new AssertionError("no preference " + title);
    }
}
