package com.evtero.listas;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

/**
 * ListaSearch's rows: the found item and the list that holds it, e.g. "milk (List: Shopping)".
 */
public class ArticuloACeldaBusquedas extends SimpleCursorAdapter {

	public ArticuloACeldaBusquedas(Context context, int layout, Cursor c, String[] from, int[] to) {
		super(context, layout, c, from, to);
	}

	@Override
	public void bindView(View v, Context context, Cursor c) {
		String articulo = c.getString(c.getColumnIndex("nombre"));
		// The search cursor holds only the list id; the name comes from the database.
		BaseDatos miPorteroBD = new BaseDatos(context).open();
		String lista = miPorteroBD.nombreLista(c.getLong(c.getColumnIndex("listid")));
		miPorteroBD.close();
		((TextView) v.findViewById(R.id.titulo_lista)).setText(
				articulo + " (" + context.getString(R.string.lista_nom) + ": " + lista + ")");
	}
}
