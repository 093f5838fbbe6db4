package com.evtero.listas;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Paint;
import android.view.View;
import android.widget.ImageView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

/**
 * Draws one item row: the name, a strike-through when "tachado" is non-zero, and a dash image.
 */
public class ArticuloACelda extends SimpleCursorAdapter {
	/*
	 * Se pasará el array que contiene los valores mostrados en la lista de artículos
	 */
	public ArticuloACelda(Context context, int layout, Cursor c, String[]from, int[]to, boolean pMode, boolean mostrarNumeros) {
		super(context, layout, c, from, to);
	}
	
	@Override
	public void bindView(View v, Context context, Cursor c) {		
		String tituloRow = c.getString(c.getColumnIndex("nombre"));
		int tachado = c.getInt(c.getColumnIndex("tachado"));
		
		TextView tituloLista = ((TextView) v.findViewById(R.id.titulo_lista));
		if(tituloLista != null){
			tituloLista.setText(tituloRow);
		}

		// Tacho el texto si está marcado como tal
		if(tachado != 0){
			// The flag is cleared as well as set because row views are reused, and a reused view
			// would otherwise keep the strike-through of its previous item.
			tituloLista.setPaintFlags(tituloLista.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
		} else {
			tituloLista.setPaintFlags(tituloLista.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
		}
		
		// Añado la imagen del guion
		((ImageView) v.findViewById(R.id.img_guion)).setImageResource(R.drawable.lista_guion);
		
		// Cambio al estilo de lista que quiero
		 tituloLista.setTextAppearance(context, R.style.rowNota);

	} 
}
