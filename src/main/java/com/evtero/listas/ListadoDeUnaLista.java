/*
 * Shows the items of one shopping list from the database and lets the user add, rename, cross out,
 * reorder and delete them. onCreate takes the list id and name from the saved state or the
 * launching intent, wires the buttons, then calls rellenoLista. The change handlers call
 * rellenoLista again to rebuild the adapter from a fresh cursor while keeping the scroll position.
 * One panel serves both adding and renaming: idEdito of -1 means add, and any other value is the
 * item being renamed. A move takes two steps: the context menu stores idMuevo and sets modoMuevo,
 * and the next tap on a row supplies the target.
 */
package com.evtero.listas;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView.AdapterContextMenuInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

public class ListadoDeUnaLista extends ListActivity {

	/**
	 * Boxed so that null can mean no id was found in the saved state, which sends onCreate on to
	 * the intent extras.
	 */
	private Long listaId;
	private EditText itemNuevo;
	private BaseDatos miPorteroBD;
	private Button abroConsolaAnadir;
	private RelativeLayout consolaAnadir, textoListaVacia;
	private Button canceloAnadirItem, guardoArt, pegarTexto;
	private Button botHome, botBack;
	/**
	 * anadiendo tracks whether the add panel is open and is the only value written in
	 * onSaveInstanceState; modoMuevo marks a pending move; precioMode is read per list and handed
	 * to the adapter.
	 */
	private Boolean anadiendo, modoMuevo, precioMode;
	/**
	 * Both use -1 for none: idMuevo is the item picked to move, and idEdito is the item whose name
	 * the panel is editing.
	 */
	private long idMuevo, idEdito;
	private Lista miLista;
	private String nombreLista;
	/**
	 * The first visible row and its pixel offset, captured in rellenoLista just before the adapter
	 * is swapped.
	 */
	private int indexPosLista, top;
	private AdapterContextMenuInfo info;
	/**
	 * Compared in onActivityResult to pick out speech-recognition results from other returning
	 * screens.
	 */
	private static final int VOICE_RECOGNITION_REQUEST_CODE = 1234;
	
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.listado_lista);
        //Abro la DB
        miPorteroBD = new BaseDatos(this);
        miPorteroBD.open();
        consolaAnadir = (RelativeLayout) findViewById(R.id.anadirConsole);
        textoListaVacia =(RelativeLayout) findViewById(R.id.viewTextoListaVacia);
        miLista = new Lista(this);
        itemNuevo = (EditText) findViewById(R.id.itemNuevo);
        //Get lista y nombre desde el intent
        listaId = (savedInstanceState == null) ? null : 
            (Long) savedInstanceState.getSerializable("_id");
        // With nothing saved, the extras supply both id and name; getLong gives 0 if the "_id" key
        // is absent.
        if (listaId == null) {
            Bundle extras = getIntent().getExtras();
            if (extras != null) {
                listaId = (extras != null) ? extras.getLong("_id") : null;
                nombreLista = extras != null ? extras.getString("nombre") : null;
            } 
       }
      //Activar o no precios
        precioMode = miPorteroBD.listaGetPrecioMode(listaId);
        
      //Pinto el título
		TextView titulo = (TextView) findViewById(R.id.tituloLista);
		titulo.setText(getString(R.string.lista_nom)+": "+nombreLista);
		//Llamar al action bar
        if (VersionAndroid.isAndroid30()) {
        final ActionBar actionBar = getActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setSubtitle(getString(R.string.lista_nom)+": "+nombreLista);
        }
        //Botón añadir producto desde el top, en el caso del menu clásico de android
        Button topAnadirArticulo = (Button) findViewById(R.id.botAnadirArticulo);
        topAnadirArticulo.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
            	consolaAnadirOpen();
            }
        });
      //Botón pegar desde el top, en el caso del menu clásico de android
        pegarTexto = (Button) findViewById(R.id.pasteText);
        pegarTexto.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
            	textoALista();
            }
        });
        //Botón anadir articulo desde la vista vacía
        abroConsolaAnadir = (Button) findViewById(R.id.primeraVez);
        abroConsolaAnadir.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
            	consolaAnadirOpen();
            }
        });
        //Bton home
        botHome = (Button) findViewById(R.id.botHome);
        botHome.setOnClickListener(new OnClickListener() {
	        public void onClick(View v) {
	        	aListadoLista();
	        }
	    });
	    //Bton back
        botBack = (Button) findViewById(R.id.botBack);
        botBack.setOnClickListener(new OnClickListener() {
	        public void onClick(View v) {
	        	finish();
	        }
	    });
        //Botón guardo artículo cuando esta el panel de añadir compras activado
        guardoArt = (Button) findViewById(R.id.anadirItem);
        guardoArt.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
            	String itemEscritoUsuario = itemNuevo.getText().toString();
        		// -1 means the panel is adding. An empty name only shows a toast, and the panel
        		// stays open so several items can be typed in a row.
        		if (idEdito == -1) { //AÑADO ARTICULO
        			if(itemEscritoUsuario.length() > 0) {			
        				miPorteroBD.anadoArt(itemEscritoUsuario, listaId);
    			}else{
    				Toast.makeText(getBaseContext(), R.string.no_texto_articulo, Toast.LENGTH_SHORT).show();
    			}
        		} else { //EDITO ARTICULO
        			// In edit mode the item may have a linked memory entry; a positive id means
        			// that entry is renamed too, and the panel closes only when the item rename
        			// succeeded.
        			long memId = miPorteroBD.memoriaSacoId(idEdito);
        			if(miPorteroBD.editoNomArt(idEdito, itemEscritoUsuario)){
        				if (memId > 0)miPorteroBD.editoNomArtMem(memId, itemEscritoUsuario);
        				consolaAnadirClose();
        			}
        		}
        		// Runs in every branch, which also empties the input field through rellenoLista.
        		rellenoLista();
            }
        });
        //Botón cancelar cuando esta el panel de añadir compras activado
        canceloAnadirItem = (Button) findViewById(R.id.canceloAnadirItem);
        canceloAnadirItem.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
            	consolaAnadirClose();
            }
        });
        //Cerramos el panel de añadir compras
        consolaAnadir.setVisibility(View.GONE);
		//Reviso si estoy entrando por resume y si estaba editando, copio ese estado
        //si no, reseteo los estados
        if (savedInstanceState != null) {
        	// Restores the open panel after recreation, such as a rotation.
        	anadiendo = savedInstanceState.getBoolean("anadiendo");
            } else{
            	anadiendo =false;
        }
        if (anadiendo){
        	consolaAnadirOpen();
        }
        // Runs after the panel may have been reopened, so a restored panel always comes back in
        // add mode with no pending edit or move.
        modoMuevo = false;
        idMuevo = -1;
        idEdito = -1;
        //Relleno la lista de compras
        rellenoLista();
        //Openmos el menu al clicar el boton derecho
        registerForContextMenu(getListView());
        // Zeroed after the first refill has already captured and used them.
        indexPosLista=0;
        top=0;
	}
	
	/**
	 * Starts the lists screen without finishing this one.
	 */
	private void aListadoLista(){
		Intent intent = new Intent(this, Nlistas.class);
	    startActivity(intent);
	}
	
	/**
	 * Hides the empty-list view and refills. The refill clears the input field, so callers that
	 * prefill the field must do it after this call, as the edit branch does.
	 */
	private void consolaAnadirOpen(){
		consolaAnadir.setVisibility(View.VISIBLE);
		textoListaVacia.setVisibility(View.GONE);
        anadiendo = true;
        rellenoLista();
	}
	
	/**
	 * Resetting idEdito here makes the next save add a new item instead of renaming the last one
	 * edited.
	 */
	private void consolaAnadirClose(){
		consolaAnadir.setVisibility(View.GONE);
		textoListaVacia.setVisibility(View.VISIBLE);
        anadiendo = false;
        idEdito = -1;
        rellenoLista();
	}
	  
	/**
	 * Captures the scroll state first. For example, if row 12 is at the top, shifted up by 30
	 * pixels, setSelectionFromTop(12, -30) puts it back after the new adapter is set.
	 */
	private void rellenoLista() {
		itemNuevo.setText("");
		indexPosLista = getListView().getFirstVisiblePosition();
		View miView = getListView().getChildAt(0);
		top = (miView == null) ? 0 : miView.getTop();
        Cursor articulosCursor = miPorteroBD.listarLista(listaId);
	    // Ties the cursor to the activity lifecycle until stopManagingCursor releases it below.
	    startManagingCursor(articulosCursor);
        boolean mostrarNumeros = false; 	
	    String[] from = new String[] { 
	    	"nombre", "prioridad",
	    	"tachado", "precio"
	    };
	    int[] to = new int[] { R.id.titulo_lista };
	    ArticuloACelda miAdaptador = new ArticuloACelda(this, R.layout.celda_articulo, articulosCursor, from, to, precioMode, mostrarNumeros);
	    // The cursor of the adapter being replaced is released.
	    ArticuloACelda anterior = (ArticuloACelda) getListAdapter();
	    // The new adapter is attached before the old cursor is closed, so the list view is never
	    // bound to a closed cursor.
	    setListAdapter(miAdaptador);
	    if (anterior != null) {
	    	stopManagingCursor(anterior.getCursor());
	    	anterior.getCursor().close();
	    }
	    getListView().setSelectionFromTop(indexPosLista, top);
	}
	
	  @Override
	  protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
	    if (modoMuevo){
	    	miPorteroBD.ordeno(idMuevo, id, listaId);
	    	modoMuevo=false;
	    	idMuevo = -1;
	    	rellenoLista();
	    } else {
	    	//Tacho o destacho el producto eliminado
	    	if (miPorteroBD.tachado(id)){
	    		miPorteroBD.tacho(id, false);
	    	}else{
	    		miPorteroBD.tacho(id, true);
	    	}
	    	rellenoLista();
	    }
	  }
	  
	  @Override
	  public void onCreateContextMenu(ContextMenu menu, View v, ContextMenuInfo menuInfo) {
	    // The header repeats the pressed row's title; the three options sit in groups 2, 1 and 7.
	    AdapterContextMenuInfo info = (AdapterContextMenuInfo) menuInfo;
	    String tituloPulsado = ((TextView)info.targetView.findViewById(R.id.titulo_lista)).getText().toString();
	    menu.setHeaderTitle(getString(R.string.popmenu_titulo)+" "+tituloPulsado);
	    super.onCreateContextMenu(menu, v, menuInfo);
	    menu.add(2, Lista.MOVER, 0, R.string.popmenu_reordenar);
	    menu.add(1, Lista.EDITAR_N, 0, R.string.popmenu_editar_art);
	    menu.add(7, Lista.BORRAR, 0, R.string.popmenu_borrar_art);
	  }
	  
	  @Override
	  public boolean onContextItemSelected(MenuItem item) {
		  // Kept in a field because the delete dialog's listener reads info.id after this method
		  // has returned.
		  info = (AdapterContextMenuInfo) item.getMenuInfo();
		  boolean result = false;
	    switch (item.getItemId()) {
	   case Lista.MOVER:
	        info = (AdapterContextMenuInfo) item.getMenuInfo();
	        idMuevo = info.id;
	        modoMuevo= true;
	        Toast.makeText(getBaseContext(), getString(R.string.ordeno_mens), Toast.LENGTH_SHORT).show();
	        result = true;
	      break;
	    case Lista.EDITAR_N:
	      info = (AdapterContextMenuInfo) item.getMenuInfo();
	      idEdito = info.id;
	      consolaAnadirOpen();
	      // Set after consolaAnadirOpen because its refill would otherwise wipe the prefilled
	      // name.
	      itemNuevo.setText(((TextView)info.targetView.findViewById(R.id.titulo_lista)).getText().toString());
	      result = true;
	      break;
	    case Lista.BORRAR:
	      info = (AdapterContextMenuInfo) item.getMenuInfo();
	  
	      AlertDialog.Builder builder = new AlertDialog.Builder(this);
	      String tituloPulsado = ((TextView)info.targetView.findViewById(R.id.titulo_lista)).getText().toString();
	      builder.setMessage(getString(R.string.borrar_confirmacion)+" '"+tituloPulsado+"'")
	      .setPositiveButton(R.string.borrar_si, borroDialog)
	      .setNegativeButton(R.string.txt_cancel, borroDialog)
	      .show();

	      result = true;
	      break;
	    default:
	      result = super.onContextItemSelected(item);
	    }
	    return result;
	  }
	  
	  /**
	   * Deletes the row held in info from the most recent context selection; the negative button
	   * only closes the dialog.
	   */
	  DialogInterface.OnClickListener borroDialog = new DialogInterface.OnClickListener() {
		    @Override
		    public void onClick(DialogInterface dialog, int which) {
		        switch (which){
		        case DialogInterface.BUTTON_POSITIVE:
			    	 miPorteroBD.borrarArt(info.id, listaId);
			    	 rellenoLista();
		            break;

		        case DialogInterface.BUTTON_NEGATIVE:
		            //No button clicked
		        	dialog.cancel();
		            break;
		        }
		    }
	};
	  
	  //Creo el menu
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Cleared and inflated each time the menu is about to show, so items never pile up.
		menu.clear();
		super.onPrepareOptionsMenu(menu);
			getMenuInflater().inflate(R.menu.unalista_menu_sin_precios, menu); //MENU CLASICO
			return true;
	}
	
	/**
	 * Adds no items itself; onPrepareOptionsMenu supplies them.
	 */
	@Override 
    public boolean onCreateOptionsMenu(Menu menu) { 
	 super.onCreateOptionsMenu(menu); 
	    return true;
    }
	 
	@Override
	  public boolean onMenuItemSelected(int featureId, MenuItem item) {
		boolean result = true;
	    switch (item.getItemId()) {

	    // The action bar's up arrow goes back to the lists screen.
	    case android.R.id.home:
	    	aListadoLista(); //MENU LISTA
	      break;
	    case R.id.menu_txt_to_list:
			textoALista(); //MENU LISTA CLASICO Y NUEVO
		  break;
	    case R.id.menu_anadir_articulo:
	    	consolaAnadir.setVisibility(View.VISIBLE); //MENU LISTA
	      break;
	    case R.id.menu_borrar_tachados:
	    	miPorteroBD.borroTachadosLista(listaId); //MENU LISTA CLASICO
	        rellenoLista();
		  break;
	    case R.id.menu_compartir:
	    	miLista.modoCompartir(listaId, this); //MENU LISTA CLASICO
			break;
		    
	    default:
	      result = super.onMenuItemSelected(featureId, item);
	    }
	    return result;
	  }
	  
	 @Override
     protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);
        // Check which request we're responding to
        if (requestCode == VOICE_RECOGNITION_REQUEST_CODE && resultCode == RESULT_OK) {
                ArrayList<String> matches = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
                // Now grab the name which the voice recognition engine recognised for us
                itemNuevo.setText( matches.get(0) );
            } else {
            	rellenoLista();
            }
        }

	 //Convertir texto en lista
	 private void textoALista(){
			// Passes this list's id so the imported text becomes items of this list.
			Intent intent = new Intent(this, TextoALista.class);
			intent.putExtra("_id", listaId);
		    startActivityForResult(intent, 0);
	}
	    
	  @Override
	  protected void onSaveInstanceState(Bundle outState) {
		outState.putBoolean("anadiendo", anadiendo);
	    super.onSaveInstanceState(outState);
	  }
	  
	  @Override
	  protected void onResume() {
	    // Returning to the screen always cancels a move that was started but not finished.
	    super.onResume();
	    modoMuevo=false;
	    idMuevo = -1;
	  }
	  
	@Override
	protected void onDestroy() {
		super.onDestroy();
        // Closes the helper opened in onCreate.
        miPorteroBD.close();

	}
	
}
