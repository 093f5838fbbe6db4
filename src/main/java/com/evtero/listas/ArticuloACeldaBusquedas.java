package com.evtero.listas;

import android.content.Context;
import android.database.Cursor;
import android.widget.SimpleCursorAdapter;

/**
 * ListaSearch's rows: SimpleCursorAdapter writes each found item's "nombre" into the row's
 * titulo_lista.
 */
public class ArticuloACeldaBusquedas extends SimpleCursorAdapter {

	public ArticuloACeldaBusquedas(Context context, int layout, Cursor c, String[] from, int[] to) {
		super(context, layout, c, from, to);
	}
}
