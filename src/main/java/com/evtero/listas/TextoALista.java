/*
 * Lets the user type or paste multi-line text and saves each non-empty line as an item of a list
 * in BaseDatos. onCreate picks the mode. When an "_id" arrives through saved state or intent
 * extras, lines are added to that existing list and the title field is hidden. Otherwise saving
 * first creates a new list from the typed title. guardarTextoALista runs from the save button or
 * the import menu item; it validates the input, writes the items and then finishes the activity.
 */
package com.evtero.listas;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

public class TextoALista extends Activity {

	private String cuerpoLista;																	// contiene todo el texto escrito por el usuario
	private String[] listaItems;																// contiene cada linea de texto como entrada individual del array
	private Long listaId;
	private EditText mTextoLista;
	private EditText mTituloText;
	private Button botGuardar;
	private Button botHome;
	private Button botBack;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.texto_a_lista);
		mTituloText = (EditText) findViewById(R.id.tit_lista);
		mTextoLista = (EditText) findViewById(R.id.texto_lista);
		
		// Saved state takes precedence over the launching intent's extras.
		listaId = (savedInstanceState == null) ? null :
			(Long) savedInstanceState.getSerializable("_id");
		if (listaId == null) {
			Bundle extras = getIntent().getExtras(); 
			// getLong yields 0 when the key is absent, so any non-null extras bundle makes listaId
			// non-null and selects append mode.
			listaId = extras != null ? extras.getLong("_id") 
			                        	: null; 
		}
		if (listaId != null){
			mTituloText.setVisibility(View.GONE);
		}
		
		botGuardar = (Button) findViewById(R.id.guardar);
		botGuardar.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				guardarTextoALista();
			}
		});
		
		botHome = (Button) findViewById(R.id.botHome);
		botHome.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				aListadoLista();
			}
		});

		botBack = (Button) findViewById(R.id.botBack);
		botBack.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});	
		if (VersionAndroid.isAndroid30()) {
			ActionBar actionBar = getActionBar();
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setSubtitle(getString(R.string.menu_txt_to_list));}
	}

	// invierte el contenido del array para que se vean igual que cuando se insertaron
	private String[] reverse(String[] input) {
		// For example {"a","b","c"} comes back as {"c","b","a"}; an empty array gives an empty
		// array.
		String[] reverse = new String[input.length];
		int counter = 0;
		for(int i = input.length - 1; i >= 0; i--) {
			reverse[counter] = input[i];
			counter++;
		}
		return reverse;
	}
	
	
	
	private void aListadoLista() {
		Intent intent = new Intent(this, Nlistas.class);
		startActivity(intent);
	}

	
	

	private void guardarTextoALista() {
		String titulo = mTituloText.getText().toString();
		String texto = mTextoLista.getText().toString();
		
		// A title is only required when a new list must be created; in append mode an empty title
		// passes this check.
		if(titulo.length() == 0 && listaId == null) {
			Toast.makeText(this,R.string.no_titulo,Toast.LENGTH_SHORT).show();
		}
		else if (texto.length() == 0) {
			Toast.makeText(this,R.string.no_texto_articulo,Toast.LENGTH_SHORT).show();
		}
		else {
			// guarda el texto en un array separado por \n
			cuerpoLista = texto;
			// For "milk\n\nbread\n" split gives {"milk","","bread"}, since String.split drops
			// trailing empty strings; the inner empty entry is skipped below.
			listaItems = cuerpoLista.split("\n");
			
			// abrir BD y almacenar la nueva lista
			BaseDatos miPorteroBD = new BaseDatos(this);
			miPorteroBD.open();
			
			if(listaId == null) {
				// The new id is kept in listaId before any item is written so that every item
				// below is linked to the newly created list.
				listaId = miPorteroBD.anadirLista(titulo);
			}
			
			// invertir el array para que se almacenen en el mismo orden 
			listaItems = reverse(listaItems);
			
			// añade todos los elementos a la lista
			for (int i = 0; i < listaItems.length; i++) {
				// Blank lines are skipped, but a line of only spaces has a length above zero and
				// is stored.
				if(listaItems[i].length() > 0) { 
					miPorteroBD.anadoArt(listaItems[i], listaId);
				}
			}
			miPorteroBD.close();
			
			finish();
		}
		if (VersionAndroid.isAndroid30()) {
			ActionBar actionBar = getActionBar();
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setSubtitle(getString(R.string.menu_txt_to_list));}
	}
	
	/*
	 * menú
	 */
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
		// The up arrow starts Nlistas as a new activity rather than just finishing this one.
		case android.R.id.home:
			aListadoLista();
			return true;
			
		// Takes the same path as the save button.
		case R.id.menu_importar:
			guardarTextoALista();
			return true;
			
		case R.id.menu_cerrar:
			finish();
			return true;
			
		default:
			return super.onMenuItemSelected(featureId, item);
		}
	}
}
