/*
 * Shows a text attachment received as intent data as a list of its lines and lets the user save it
 * as a new list in the database. onCreate takes a title from the URI's last path segment when it
 * ends in ".txt", reads the content through the content resolver, splits it into lines for the
 * adapter and wires the buttons. The Guardar button and the import menu item both call
 * guardarNota, which asks for a title in a dialog when none was derived, then writes the list and
 * its items through BaseDatos and opens Nlistas. titLista and listaItems are shared by onCreate,
 * the dialog and the save.
 */
package com.evtero.listas;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class AbroLista extends ListActivity {	
	private Button botGuardar;
	private Button botBack;
	private Button botHome;
	private String[] listaItems;
	private String cuerpoLista;
	private String titLista;
	private TextView mTituloText;
	private AlertDialog.Builder dialogoAnadirTitulo;
	private EditText nombreTitInput;
	private View anadirTit;
	private Uri uri;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.importar_lista);
		
		mTituloText = (TextView) findViewById(R.id.tituloListaImp);
		
		Intent intent = getIntent();
		uri = intent.getData();
		// The title comes from the decoded last path segment of the URI, read as a file name.
		File miAttach = new File(uri.getLastPathSegment());
		if (miAttach.getName().endsWith(".txt")) {
			// Example: "lista_de_la_compra.txt" becomes "lista de la compra.txt", then dropping
			// the last 4 characters gives "lista de la compra", and capitalizing the first letter
			// gives "Lista de la compra".
			String tituloDeLaLista = miAttach.getName().replace("_", " ");
			titLista = tituloDeLaLista.substring(0, tituloDeLaLista.length() - 4);
			titLista = titLista.substring(0, 1).toUpperCase() + titLista.substring(1);
			mTituloText.setText(titLista);
		}
		else {
			// A null title is the signal that makes guardarNota ask for one before saving.
			titLista = null;
			mTituloText.setVisibility(View.GONE);
		}
		
		InputStream is = null;
		try {
			is = this.getContentResolver().openInputStream(uri);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			// Nothing to show: the screen closes with a notice.
			Toast.makeText(this, R.string.imp_no_ok, Toast.LENGTH_SHORT).show();
			finish();
			// Returning here keeps the rest of onCreate from reading a stream that was never
			// opened.
			return;
		}
		cuerpoLista = readAttach(is).toString();
		//Cargo los artículos en un array
		listaItems = cuerpoLista.split("\n");
		if(listaItems.length <= 0)
			listaItems = new String[] { getString(R.string.bot_listado_vacio) };
		
		final ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
				R.layout.celda_articulo_importar, listaItems);
		setListAdapter(adapter);
				
		//Asignamos los botones
		botGuardar = (Button) findViewById(R.id.guardar);
		botGuardar.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				guardarNota();
			}
		});

		botHome = (Button) findViewById(R.id.botHome);
		botHome.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				abroApp();
			}
		});

		botBack = (Button) findViewById(R.id.botBack);
		botBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	//Devuelve un array nuevo con el contenido del array de entrada inverso
	private String[] reverse( String[] input )
	{
		String[] reverse = new String[input.length];
		// x walks down from the last index while y walks up from 0: ["a", "b", "c"] gives ["c",
		// "b", "a"]. The input array is left unchanged.
		for ( int x = reverse.length - 1, y = 0; y < reverse.length; --x, ++y )
			reverse[y] = input[x];
		return reverse;
	}	
	
	//Saco el texto del adjunto
	private CharSequence readAttach(InputStream is) {
	    // rd stays null if building the reader throws, so closeStream must accept null.
	    BufferedReader rd = null;
	    try {
	        rd = new BufferedReader(
	            new InputStreamReader(is, "iso-8859-1"));
	        StringBuilder sb = new StringBuilder();
	        String line = null;
	        while ((line = rd.readLine()) != null) {
	        	// readLine strips line terminators, so each one is put back as '\n' for the later
	        	// split.
	        	sb.append(line).append('\n');
	        }
	        return sb;
	    } catch (IOException ioe) {
	    	// A read error yields empty text, which splits into a single empty line that is not
	    	// saved.
	    	return "";
	    } finally {
	        closeStream(rd);
	    }
	}
	
	// Cierro el stream
	private void closeStream(Closeable stream) {
		if (stream != null) {
			try {
				// Failures on close are ignored because the text has already been read or the read
				// has already failed.
				stream.close();
			} catch (IOException ioe) {
			}
		}
	}
	
	//Vol a la página del listado de listas
	private void abroApp() {
		Intent i = new Intent(AbroLista.this,
				Nlistas.class);
		startActivity(i);
	}
	
	//Guarda los datos en la BD
	private void guardarNota() {
		if(titLista == null) {
			// The dialog's Guardar button sets titLista and calls this method again, so the save
			// only happens on that second pass.
			abroDialogoPidoTitulo();
		} else { 
		    
	        if (titLista.length() != 0 && listaItems.length != 0) {
	        	BaseDatos miPorteroBD = new BaseDatos(this);
	    		miPorteroBD.open();
	    		
	        	long listaImportada = miPorteroBD.anadirLista(titLista);
	        	
	        	// Guardar los articulos en la BD
	    		String[] itemsInversos = reverse(listaItems);
	    		// Items go in reverse file order and empty lines are skipped. listaItems itself is
	    		// left as read, so every save keeps the same order.
	    		for (int i = 0; i < itemsInversos.length; i++) {
	    			if (itemsInversos[i].length() > 0) {
	    				miPorteroBD.anadoArt(itemsInversos[i], listaImportada);
	    			}
	    		}
	    		miPorteroBD.close();
			}
	        // Nlistas is opened even if the length check skipped writing.
	        abroApp();
		}
	}
	
	//Pido el título de la lista
	private void abroDialogoPidoTitulo() {
		anadirTit = LayoutInflater.from(AbroLista.this)
				.inflate(R.layout.anadir_lista, null);
		dialogoAnadirTitulo = new AlertDialog.Builder(AbroLista.this);
		dialogoAnadirTitulo.setTitle(R.string.txt_anadir_lista);
		dialogoAnadirTitulo.setView(anadirTit);

		nombreTitInput = (EditText) anadirTit.findViewById(R.id.nombre_lista_nueva);
		nombreTitInput.setHint(R.string.txt_anadir_lista_hint);
		
		//Botón botGuardar
		dialogoAnadirTitulo.setPositiveButton(R.string.txt_guardar,
			new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				titLista = nombreTitInput.getText().toString();
				// An empty title shows a notice and resets titLista to null, so the next save asks
				// again.
				if (titLista.length() > 0) {
					guardarNota();
				} else {
					Toast.makeText(AbroLista.this,
							R.string.no_titulo,
							Toast.LENGTH_SHORT).show();
					titLista = null;
				}
			}
		});

		//Botón Cancelar
		dialogoAnadirTitulo.setNegativeButton(R.string.txt_cancel,
			new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					dialog.cancel();
			}
		});

		dialogoAnadirTitulo.create();
		dialogoAnadirTitulo.show();

	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);

		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.abrir_txt_menu, menu);

		return true;
	}
	
	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		switch (item.getItemId()) {
			case R.id.menu_importar:
				// Same path as the Guardar button, including the title dialog.
				guardarNota();
				return true;
			case R.id.menu_cerrar:
				finish();
				return true;
		}
		return super.onMenuItemSelected(featureId, item);
	}
}
