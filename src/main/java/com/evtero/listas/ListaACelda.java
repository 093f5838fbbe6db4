package com.evtero.listas;

import android.content.Context;
import android.database.Cursor;
import android.widget.SimpleCursorAdapter;

/**
 * Nlistas' rows: SimpleCursorAdapter writes each list's "nombre" into the row's titulo_lista.
 */
public class ListaACelda extends SimpleCursorAdapter {

	public ListaACelda(Context context, int layout, Cursor c, String[] from, int[] to) {
		super(context, layout, c, from, to);
	}
}
