/*
 * Checks how BaseDatos keeps the order of lists when they are added, deleted, moved and
 * duplicated. Each test gets a freshly opened database and closes it afterwards. After each call,
 * the test reads the order back through listadoListas as a compact "name+position" string, for
 * example "D1 C2 B3 A4". Positions start at 1, and a new or duplicated list takes position 1.
 */
package com.evtero.listas;

import static org.junit.Assert.*;

import android.database.Cursor;

import com.evtero.listas.model.NList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ListOrderTest {

    /**
     * One connection per test: opened in open() and closed in close().
     */
    private BaseDatos db;

    @Before
    public void open() {
        db = new BaseDatos(Apps.context()).open();
    }

    @After
    public void close() {
        db.close();
    }

    // anadirLista puts the new list first and shifts the rest; borrarLista closes the gap and deletes only its items
    @Test
    public void addGoesFirstAndDeleteClosesGap() {
        // Only A, B and C need their ids. Each insert goes to position 1, so after D the order is
        // D1 C2 B3 A4.
        long a = db.anadirLista("A"), b = db.anadirLista("B"), c = db.anadirLista("C");
        db.anadirLista("D");
        assertEquals("D1 C2 B3 A4", orders());
        // B gets two items and C one, so the deletion below can show that only B's items go.
        db.anadoArt("x", b);
        db.anadoArt("y", b);
        db.anadoArt("z", c);
        assertTrue(db.borrarLista(b));
        assertEquals("D1 C2 A3", orders());
        // The deleted list has no items left, while C keeps its one item.
        assertEquals(0, count(db.listarLista(b)));
        assertEquals(1, count(db.listarLista(c)));
        assertTrue(db.borrarLista(a));
        assertEquals("D1 C2", orders());
    }

    // ordenoLista(from, to, id) down and up, and ordenoLista(idMoved, idTarget) as Nlistas joins it
    @Test
    public void reorderBothDirections() {
        long e = db.anadirLista("E"), d = db.anadirLista("D");
        db.anadirLista("C");
        long b = db.anadirLista("B"), a = db.anadirLista("A");
        // The order starts as A1 B2 C3 D4 E5. Moving A from 1 to 4 shifts B, C and D up one place
        // each, giving B1 C2 D3 A4 E5.
        assertTrue(db.ordenoLista(1, 4, (int) a));
        assertEquals("B1 C2 D3 A4 E5", orders());
        // Moving E from 5 to 2 shifts C, D and A down one place each, giving B1 E2 C3 D4 A5.
        assertTrue(db.ordenoLista(5, 2, (int) e));
        assertEquals("B1 E2 C3 D4 A5", orders());
        // D, at position 4, takes B's position 1, and B, E and C shift down one, giving D1 B2 E3
        // C4 A5.
        assertTrue(db.ordenoLista(d, b));
        assertEquals("D1 B2 E3 C4 A5", orders());
        // B, at position 2, takes A's position 5, and E, C and A shift up one, giving D1 E2 C3 A4
        // B5.
        assertTrue(db.ordenoLista(b, a));
        assertEquals("D1 E2 C3 A4 B5", orders());
    }

    // duplicateList puts the copy first with the items in the same order; an unnamed list is not copied
    @Test
    public void duplicateKeepsItemOrder() {
        long id = db.anadirLista("Compra");
        // The items are added as huevos, leche, pan, and the assertions below read them back as
        // pan leche huevos, so listarLista returns the newest item first.
        for (String item : new String[]{"huevos", "leche", "pan"}) db.anadoArt(item, id);
        db.anadirLista("Casa");
        db.duplicateList(list(id, "Compra"));
        assertEquals("Compra1 Casa2 Compra3", orders());
        Cursor c = db.listadoListas();
        // The cursor is read without moving it, so this is the list at position 1: the copy.
        long copy = c.getLong(0);
        c.close();
        assertEquals("pan leche huevos", items(copy));
        assertEquals("pan leche huevos", items(id));
        // With an empty name nothing is copied, so the order stays the same.
        db.duplicateList(list(id, ""));
        assertEquals("Compra1 Casa2 Compra3", orders());
    }

    /**
     * Builds an NList with only an id and a name set. The id is narrowed to int for setId.
     */
    private static NList list(long id, String name) {
        NList l = new NList();
        l.setId((int) id);
        l.setName(name);
        return l;
    }

    /**
     * Joins column 1 (name) and column 2 (position) for each row. The loop starts without
     * moveToFirst, so listadoListas must return its cursor already on the first row.
     */
    private String orders() {
        StringBuilder s = new StringBuilder();
        Cursor c = db.listadoListas();
        for (; !c.isAfterLast(); c.moveToNext()) s.append(' ').append(c.getString(1)).append(c.getInt(2));
        c.close();
        return s.toString().trim();
    }

    /**
     * Item names come from column 1 of listarLista, in the order that method returns them.
     */
    private String items(long listId) {
        StringBuilder s = new StringBuilder();
        Cursor c = db.listarLista(listId);
        for (; !c.isAfterLast(); c.moveToNext()) s.append(' ').append(c.getString(1));
        c.close();
        return s.toString().trim();
    }

    /**
     * Returns the row count and closes the cursor, so callers can pass a fresh query inline.
     */
    private static int count(Cursor c) {
        int n = c.getCount();
        c.close();
        return n;
    }
}
