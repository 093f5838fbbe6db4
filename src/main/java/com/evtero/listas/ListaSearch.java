package com.evtero.listas;

import android.app.ActionBar;
import android.app.ListActivity;
import android.app.SearchManager;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

/**
 * Search results screen. It runs the query from an ACTION_SEARCH intent, lists matching items, and
 * opens the owning list when one is tapped.
 */
public class ListaSearch extends ListActivity {
	private Button botBack;
	private Button botHome;
	
	private String qBusco;
	private BaseDatos miPorteroBD;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.rbus);
		
		miPorteroBD  = new BaseDatos(this);
		miPorteroBD.open();
		
		// Stays null unless the activity was started by ACTION_SEARCH. In that case no query runs.
		qBusco = null;
		
		botHome = (Button) findViewById(R.id.botHome);
		botHome.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		
		/**Botón back*/
		botBack = (Button) findViewById(R.id.botBack);
		botBack.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		
		//Me preparo para recibir cualquier intent
		Intent intent = getIntent();
		if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
		   qBusco = intent.getStringExtra(SearchManager.QUERY);
		   rebusco(qBusco);
		   registerForContextMenu(getListView());
		}
		
		if(VersionAndroid.isAndroid30()){
			// Habilito el botón de ir atrás
			ActionBar actionBar = getActionBar();
			actionBar.setDisplayHomeAsUpEnabled(true);
			
			// Indico el subtítulo
			actionBar.setSubtitle(getString(R.string.menu_buscar));
		}
	}
	
	/**
	 * Busco un artículo en la base de datos
	 * Me devuelve el número de artículos y el listado de artículos
	 */
	private void rebusco(String qBusco) {
        Cursor rbusCursor = miPorteroBD.buscoArticulo(qBusco); //Realiza una búsqueda con el patrón ingresado
        // Ties the cursor to this activity's lifecycle.
        startManagingCursor(rbusCursor);
        
        //Compruebo si no encuentro nada
        int numResultados = rbusCursor.getCount();
        // With no matches, only the message with the query is shown and no adapter is set.
        if (numResultados == 0) {
        	//Mensaje cuando no hay coincidencia con lo buscado
        	TextView noHayResultados = (TextView) findViewById(R.id.noHayResultados);
        	noHayResultados.setText(getString(R.string.sin_resultados, qBusco));
        }else{    //si lo encuentra entra por aquí
            //Objeto de texto
        	String countString = getResources().getQuantityString(R.plurals.resultados_busqueda,
            		numResultados, numResultados, qBusco);
            // getQuantityString picks the plural form by count and formats both count and query,
            // for example 3 and "pan".
            TextView resultadoString = (TextView) findViewById(R.id.resultadoString);
            resultadoString.setText(countString);
            
            //Muestro el listado de coincidencias con la búsqueda	
    		String[] from = {"nombre"};
        	int[] to = {R.id.titulo_lista};

        	ArticuloACeldaBusquedas miAdaptador = new ArticuloACeldaBusquedas(this,R.layout.mi_celda, rbusCursor, from, to);	
        	setListAdapter(miAdaptador);
        }
	}
	
	/**
	 * Cuando hago click en uno de los items del listado,
	 * voy al item de la lista correspondiente
	 */
	@Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
        // id is the _id of the tapped item row.
        abrirItem(id);
    }
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		// The CERRAR item closes the screen, the same as the home arrow.
		menu.add(0, Lista.CERRAR, 0, R.string.menu_lista).setIcon(R.drawable.ic_menu_list);	
		return true;
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				// app icon in action bar clicked; go home
				finish();
				return true;
			case Lista.CERRAR:		// Home
				finish();
				return true;
			default:
				return super.onMenuItemSelected(featureId, item);
		}
	}
	
	/**
	 * Con el parámetro id pasado de tipo long que es la id del artículo
	 * busco el listado en el que está contenido dicho artículo y abro
	 * ese listado
	 * 
	 * @param id 	- _id de la BD del artículo de la búsqueda
	 */
	private void abrirItem(long id) {
		// A result of -1 is treated as not finding the owning list, and an error toast is shown.
		long idDeLaLista = miPorteroBD.getListId(id);
		if (idDeLaLista != -1) {
            String nombreLista = miPorteroBD.nombreLista(idDeLaLista);
			Intent i = new Intent(this, ListadoDeUnaLista.class);
			// The list is passed under the keys "_id" and "nombre".
			i.putExtra("_id", idDeLaLista);
			i.putExtra("nombre", nombreLista);
			startActivityForResult(i, 0);
		} else {
            Toast.makeText(getBaseContext(), "Ha ocurrido un error",
					Toast.LENGTH_SHORT).show();
        }
	}
	
	/**
	 * Cerrar la conexión con la base de datos al destruirse la actividad
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Closes the connection opened in onCreate.
		miPorteroBD.close();
	}
}
