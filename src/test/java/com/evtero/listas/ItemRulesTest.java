/*
 * Robolectric tests of BaseDatos rules for items inside a list: the per-list 1-based orden column,
 * copying and moving items between lists, prices in cents and their sums, and the word memory.
 * setUp opens a new BaseDatos and tearDown closes it. The list helper adds items last to first,
 * because anadoArt puts each new item at order 1, so list("L","A","B") stores A1 B2. orders
 * renders a list as name+order pairs, so each assertion checks names and numbers together.
 */
package com.evtero.listas;

import static org.junit.Assert.*;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.evtero.listas.model.NListItem;
import com.evtero.listas.utils.FormatUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** BaseDatos rules behind the one-list screen: item order, prices, word memory. */
@RunWith(RobolectricTestRunner.class)
public class ItemRulesTest {
    private BaseDatos db;

    @Before
    public void setUp() {
        db = new BaseDatos(Apps.context()).open();
    }

    @After
    public void tearDown() {
        db.close();
    }

    // anadoArt puts a new item first and shifts only its list; borrarArt closes the gap.
    @Test
    public void addAndDeleteShiftOnlyTheirList() {
        long l1 = db.anadirLista("L1");
        long l2 = db.anadirLista("L2");
        long a = db.anadoArt("a", l1);
        db.anadoArt("x", l2);
        // Adding b and c to l1 pushes l1's items down one each, while L2's single item stays at 1.
        long b = db.anadoArt("b", l1);
        db.anadoArt("c", l1);
        assertEquals("c1 b2 a3", orders(l1));
        assertEquals("x1", orders(l2));
        db.borrarArt(b, l1);
        assertEquals("c1 a2", orders(l1));
        assertEquals("x1", orders(l2));
        db.borrarArt(a, l1);
        assertEquals("c1", orders(l1));
    }

    // newOrderListItem both ways, ordeno by ids (the older screen's form), fixListOrder, borroTachadosLista.
    @Test
    public void reorderWithinListAndRepairs() {
        long other = db.anadirLista("Other");
        db.anadoArt("y", other);
        db.anadoArt("x", other);
        long l = list("L", "A", "B", "C", "D");
        long[] id = ids(l);
        // Moves the item at order 1 to order 3: B and C move up one and D stays, so A B C D
        // becomes B C A D.
        db.newOrderListItem(1, 3, (int) l, (int) id[0]);
        assertEquals("B1 C2 A3 D4", orders(l));
        // Order 4 to order 1: the items in between shift down one.
        db.newOrderListItem(4, 1, (int) l, (int) id[3]);
        assertEquals("D1 B2 C3 A4", orders(l));
        // ordeno puts the first item into the second item's slot: A takes B's order 2, and B and C
        // shift down.
        db.ordeno(id[0], id[1], l);
        assertEquals("D1 A2 B3 C4", orders(l));
        // D takes C's slot 4, and the others move up, which gives A B C D again.
        db.ordeno(id[3], id[2], l);
        assertEquals("A1 B2 C3 D4", orders(l));
        assertEquals("x1 y2", orders(other));

        // A second connection writes broken orders directly: A and C share 3, B has 7 and D has 1.
        SQLiteDatabase raw = Apps.context().openOrCreateDatabase(BaseDatos.DATABASE_NAME, Context.MODE_PRIVATE, null);
        int[] bad = {3, 7, 3, 1};
        for (int i = 0; i < 4; i++) raw.execSQL("UPDATE articulo SET orden=" + bad[i] + " WHERE _id=" + id[i]);
        raw.close();
        db.fixListOrder(l);
        String fixed = orders(l);
        // A and C tied on 3, so either of them may come first; fixListOrder must renumber 1 to 4
        // and keep the rest of the sort.
        assertTrue(fixed, fixed.equals("D1 A2 C3 B4") || fixed.equals("D1 C2 A3 B4"));

        db.tacho(id[3], true);
        db.tacho(id[1], true);
        // Deletes the crossed D and B and renumbers the rest from 1; the other list is untouched.
        db.borroTachadosLista(l);
        assertEquals(2, ids(l).length);
        assertTrue(orders(l).matches("[AC]1 [AC]2"));
        assertEquals("x1 y2", orders(other));
    }

    // itemToAnotherList: copy keeps the source, move removes it; only the target list shifts.
    @Test
    public void copyAndMoveShiftOnlyTargetList() {
        long dest = list("Dest", "X", "Y");
        long src = list("Src", "A", "B", "C");
        long[] s = ids(src);
        // B is crossed, gets priority 2 and a price of 1.5 for 3 units, so that each field can be
        // checked on the copy.
        db.tacho(s[1], true);
        db.setPrioridad(s[1], 2);
        db.articuloSetPrecio(s[1], 1.5, 3);
        // itemToAnotherList takes NListItem objects, so they come from the list screen, which is
        // opened as paid.
        List<NListItem> items = Apps.openList(src, "Src", true).getListData(); // as the row menu hands them on
        // false copies: B goes to the top of Dest, and Src keeps A B C.
        db.itemToAnotherList(items.get(1), (int) dest, false);
        assertEquals("B1 X2 Y3", orders(dest));
        assertEquals("A1 B2 C3", orders(src));
        long copy = ids(dest)[0];
        assertTrue(db.tachado(copy));
        assertEquals(2, db.getPrioridad(copy));
        assertArrayEquals(new int[]{150, 3}, db.articuloGetPrecio(copy));
        // true moves: A goes to the top of Dest, and Src closes the gap.
        db.itemToAnotherList(items.get(0), (int) dest, true);
        assertEquals("A1 B2 X3 Y4", orders(dest));
        assertEquals("B1 C2", orders(src));
    }

    // Prices are stored in cents; sums of all and of crossed items; the cents format.
    @Test
    public void pricesSumsAndCentsFormat() {
        long l = list("L", "A", "B", "C");
        long[] id = ids(l);
        assertEquals(0, db.listaSumar(l));
        assertEquals(0, db.listaSumarTachados(l));
        assertTrue(db.articuloSetPrecio(id[0], 2.5, 2));
        db.articuloSetPrecio(id[1], 0.29, 1);
        db.articuloSetPrecio(id[2], 1.15, 3);
        assertArrayEquals(new int[]{250, 2}, db.articuloGetPrecio(id[0]));
        assertArrayEquals(new int[]{29, 1}, db.articuloGetPrecio(id[1]));
        assertArrayEquals(new int[]{115, 3}, db.articuloGetPrecio(id[2]));
        // 874 = 250*2 + 29*1 + 115*3, that is, each price in cents times its quantity.
        assertEquals(874, db.listaSumar(l));
        db.tacho(id[1], true);
        db.tacho(id[2], true);
        // 374 = 29 + 345: only the crossed B and C count.
        assertEquals(374, db.listaSumarTachados(l));
        long other = list("Other", "Z");
        db.articuloSetPrecio(ids(other)[0], 9, 1);
        assertEquals(874, db.listaSumar(l));
        assertEquals("0.00", FormatUtils.priceFormat(0));
        assertEquals("1", FormatUtils.priceFormat(100));
        assertEquals("12.5", FormatUtils.priceFormat(1250));
        assertEquals("12.05", FormatUtils.priceFormat(1205));
        assertEquals("0.29", FormatUtils.priceFormat(29));
    }

    // Memory: names with a quote, lowercase lookups from an item, renames, remembered prices.
    @Test
    public void memoryLookupsQuotesLowercaseAndPrice() {
        // Memory is stored in lowercase and the quote does not break lookups: O'Brien is kept and
        // found as o'brien.
        assertFalse(db.buscoEnMemoria("O'Brien"));
        assertTrue(db.anadoEnMemoria("O'Brien") > 0);
        assertTrue(db.buscoEnMemoria("o'brien"));
        Cursor c = db.listoMemoria();
        assertEquals("o'brien", c.getString(c.getColumnIndex("nombre")));
        c.close();
        long l = list("L", "O'Brien", "Milk");
        long[] id = ids(l);
        // Links an item to its memory entry by name; Milk has no entry yet, so the result is -1.
        long mem = db.memoriaSacoId(id[0]);
        assertTrue(mem > 0);
        assertEquals(mem, db.memoriaSacoIdDesdeNombre("O'Brien"));
        assertEquals(-1, db.memoriaSacoId(id[1]));

        long milk = db.anadoEnMemoria("milk");
        assertEquals(milk, db.memoriaSacoId(id[1]));
        // Renaming the memory entry replaces the old name, so milk no longer matches.
        assertTrue(db.editoNomArtMem(milk, "Oat Milk"));
        assertTrue(db.buscoEnMemoria("oat milk"));
        assertFalse(db.buscoEnMemoria("milk"));

        // Setting an item's price also stores it in memory: 3.2 becomes 320.
        db.articuloSetPrecio(id[0], 3.2, 2);
        assertEquals(320, db.sacoPrecioDeMemoria(mem));
        // A new item whose name is remembered, in any case, gets the remembered price with
        // quantity 1. Oat Milk is remembered but has no price, so it gets 0 and 0.
        long again = db.anadoArt("O'BRIEN", l);
        assertArrayEquals(new int[]{320, 1}, db.articuloGetPrecio(again));
        long plain = db.anadoArt("Oat Milk", l);
        assertArrayEquals(new int[]{0, 0}, db.articuloGetPrecio(plain));
    }

    private long list(String name, String... items) {
        long id = db.anadirLista(name);
        // Last to first, so the items end up in the order given.
        for (int i = items.length - 1; i >= 0; i--) db.anadoArt(items[i], id);
        return id;
    }

    /** "name+order" of the list's items in stored order, e.g. "c1 b2". */
    private String orders(long l) {
        List<String> s = new ArrayList<>();
        Cursor c = db.listarLista(l);
        for (c.moveToFirst(); !c.isAfterLast(); c.moveToNext()) {
            s.add(c.getString(c.getColumnIndex("nombre")) + c.getInt(c.getColumnIndex("orden")));
        }
        c.close();
        return String.join(" ", s);
    }

    private long[] ids(long l) {
        Cursor c = db.listarLista(l);
        long[] r = new long[c.getCount()];
        // moveToPosition gives false past the end, which ends the loop.
        for (int i = 0; c.moveToPosition(i); i++) r[i] = c.getLong(c.getColumnIndex("_id"));
        c.close();
        return r;
    }
}
