/*
 * Entry screen that lists every shopping list and opens, renames, shares or deletes them. onCreate
 * does nothing but call Eula.show; the layout, database and buttons are set up in onEulaAgreedTo,
 * which is called directly when Eula.show returns true and is also the Eula.OnEulaAgreedTo
 * callback. A single name dialog serves both creating and renaming: idRenombro of -1 means create,
 * and the context menu sets it to the list being renamed. rellenoLista rebuilds the adapter from a
 * fresh cursor after each change and whenever a started child screen returns.
 */
package com.evtero.listas;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView.AdapterContextMenuInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

public class Nlistas extends ListActivity implements Eula.OnEulaAgreedTo {
		private Button topAnadirLista, anadirPrimeraVez, topBuscar;
        private BaseDatos miPorteroBD;
        /**
         * Starts false in onEulaAgreedTo; when true, the next tap on a row is the target of a
         * reorder.
         */
        private Boolean modoMuevo;
        private long idMuevo;
        /**
         * Kept in a field so the delete dialog's listener can read info.id after the context
         * handler returns.
         */
        private AdapterContextMenuInfo info;
        /**
         * The builder, its view and the input are replaced on every call to
         * abroDialogoNombreLista; the save listener reads nombreListaInput.
         */
        private AlertDialog.Builder dialogoAnadirLista;
        private View anadirLista;
        private EditText nombreListaInput; //NOMBRE DE LA LISTA
        private Lista miLista;
        /**
         * -1 makes the name dialog create a list; any other value is the id being renamed, and it
         * goes back to -1 on save or cancel.
         */
        private long idRenombro;
        
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
            // Setup waits for the agreement, so miPorteroBD stays null until onEulaAgreedTo runs.
            if (Eula.show(this)) {
            	onEulaAgreedTo();
            }
	} 
	
	public void onEulaAgreedTo(){
        Eula.show(this);
    	setContentView(R.layout.listado);
    	//Abro la DB
        miPorteroBD = new BaseDatos(this);
        miPorteroBD.open();
        miLista = new Lista(this);
        //Botón añadir lista del top
        topAnadirLista = (Button) findViewById(R.id.botAnadirLista);
        topAnadirLista.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
           	 abroDialogoNombreLista(null); //creo un diálogo para añadir compra
            }
        });
        //Boton buscar
        topBuscar = (Button) findViewById(R.id.botBuscar);
        topBuscar.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
           	 onSearchRequested(); 
            }
        });
        //Botón anadir lista desde la vista vacía
        anadirPrimeraVez = (Button) findViewById(R.id.primeraVez);
        anadirPrimeraVez.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
           	 abroDialogoNombreLista(null);
            }
        });
    	modoMuevo = false;
    	idMuevo = -1;
    	idRenombro = -1;
    	// Context menus are registered only after the list has an adapter.
    	rellenoLista();
    	registerForContextMenu(getListView());
	}

	/**
	 * The new adapter is set before the old cursor is stopped and closed, so the list view never
	 * reads a closed cursor.
	 */
	private void rellenoLista() {
		Cursor listasCursor = miPorteroBD.listadoListas();
        startManagingCursor(listasCursor);
        String[] from = new String[] { "nombre" };
        int[] to = new int[] { R.id.titulo_lista };
        ListaACelda miAdaptador = new ListaACelda(this, R.layout.mi_celda, listasCursor, from, to);
        // The cursor of the adapter being replaced is released.
        ListaACelda anterior = (ListaACelda) getListAdapter();
        setListAdapter(miAdaptador);
        if (anterior != null) {
            stopManagingCursor(anterior.getCursor());
            anterior.getCursor().close();
        }
	}
	
   @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
    	super.onListItemClick(l, v, position, id);
    	// In move mode the tapped id is the target for ordenoLista, and the mode ends after one
    	// move. Otherwise the list opens with its name read from the database by id.
    	if (modoMuevo){
    		miPorteroBD.ordenoLista(idMuevo, id);
    		modoMuevo=false;
    		idMuevo = -1;
    		rellenoLista();
    	} else {
    		miLista.abrirLista(id, miPorteroBD.nombreLista(id));  
    	}
    }	
    
    @Override
	  public void onCreateContextMenu(ContextMenu menu, View v, ContextMenuInfo menuInfo) {
	    // The header repeats the pressed row's title; the four options sit in groups 0, 1, 3 and
	    // 7.
	    AdapterContextMenuInfo info = (AdapterContextMenuInfo) menuInfo;
	    String tituloPulsado = ((TextView)info.targetView.findViewById(R.id.titulo_lista)).getText().toString();
	    menu.setHeaderTitle(getString(R.string.popmenu_titulo)+" "+tituloPulsado);
	    super.onCreateContextMenu(menu, v, menuInfo);
	    menu.add(0, Lista.ABRIR, 0, R.string.popmenu_abrir);
	    menu.add(1, Lista.EDITAR_N, 0, R.string.popmenu_editar);
	    menu.add(3, Lista.COMPARTIR, 0, R.string.compartiendo);
	    menu.add(7, Lista.BORRAR, 0, R.string.popmenu_borrar);
	  }
	  
	  @Override
	  public boolean onContextItemSelected(MenuItem item) {
		  boolean result = false;
	    switch (item.getItemId()) {
	   case Lista.ABRIR:
		      info = (AdapterContextMenuInfo) item.getMenuInfo();
		      // Opens the list with the name shown in the row, not one fetched from the database.
		      miLista.abrirLista(info.id, ((TextView)info.targetView.findViewById(R.id.titulo_lista)).getText().toString());  
		      result = true;
		      break;
	    case Lista.EDITAR_N:
	        info = (AdapterContextMenuInfo) item.getMenuInfo();
	        String nombreEdito = ((TextView)info.targetView.findViewById(R.id.titulo_lista)).getText().toString();
	        // Set before the dialog opens so its save button renames this list instead of creating
	        // one.
	        idRenombro = info.id;
    	    abroDialogoNombreLista(nombreEdito);
    	    result = true;
	      break;
	    case Lista.COMPARTIR:
	        info = (AdapterContextMenuInfo) item.getMenuInfo();
	        miLista.modoCompartir(info.id, this);
	        result = true;
	      break;
	    case Lista.BORRAR:
	      String tituloConfirmacion = getString(R.string.borrar_confirmacion);
	      info = (AdapterContextMenuInfo) item.getMenuInfo();
	      
	      AlertDialog.Builder builder = new AlertDialog.Builder(this);
	      String tituloPulsado = ((TextView)info.targetView.findViewById(R.id.titulo_lista)).getText().toString();
	      builder.setMessage(tituloConfirmacion+" '"+tituloPulsado+"'")
	      .setPositiveButton(R.string.borrar_si, dialogClickListener)
	      .setNegativeButton(R.string.txt_cancel, dialogClickListener)
	      .show();

	      result = true;
	      break;
	    default:
	      result = super.onContextItemSelected(item);
	    }
	    return result;
	  }

	  /**
	   * Deletes the list held in info from the most recent context selection; the negative button
	   * only closes the dialog.
	   */
	  DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
		    @Override
		    public void onClick(DialogInterface dialog, int which) {
		        switch (which){
		        case DialogInterface.BUTTON_POSITIVE:
			    	 miPorteroBD.borrarLista(info.id);
			    	 rellenoLista();
		            break;

		        case DialogInterface.BUTTON_NEGATIVE:
		            //No button clicked
		        	dialog.cancel();
		            break;
		        }
		    }
	};
	
   @Override 
   public boolean onCreateOptionsMenu(Menu menu) { 
	 super.onCreateOptionsMenu(menu);
	    MenuInflater inflater = getMenuInflater();
	    // The menu is inflated once, unlike the item screen, which rebuilds its menu on every
	    // prepare.
	    inflater.inflate(R.menu.listas_menu, menu);
	    return true;
    }

   @Override
   public boolean onMenuItemSelected(int featureId, MenuItem item) {
	   boolean result = true;
	    switch (item.getItemId()) {
	  case R.id.menu_ayuda:
       		abrirAyuda();
	    	break;
	  case R.id.menu_backups:
		   abrirBackups();
	    	break;
	    case R.id.menu_txt_to_list:
			textoALista();
		  break;
	    case R.id.menu_anadir_nuevo:
	    	abroDialogoNombreLista(null); //creo un diálogo para añadir compra
	      break;
	    case R.id.menu_buscar:
	    	onSearchRequested();
	      break;  
	    case R.id.menu_mas:
	    	abrirInfo();
	    	break;
	    default:
	      result = super.onMenuItemSelected(featureId, item);
	    }
	    return result;
	  }

   /**
    * A null or empty nombreActual gives the create title and an empty field. A name such as
    * "Super" is prefilled under the rename title.
    */
   private void abroDialogoNombreLista(String nombreActual){
	    anadirLista = LayoutInflater.from(this).inflate(R.layout.anadir_lista, null);
	    dialogoAnadirLista = new AlertDialog.Builder(this);
	    nombreListaInput = (EditText) anadirLista.findViewById(R.id.nombre_lista_nueva);
	    dialogoAnadirLista.setView(anadirLista);
	    
	    if (nombreActual != null && nombreActual.length() > 0) {
	    	nombreListaInput.setText(nombreActual);
	    	dialogoAnadirLista.setTitle(R.string.txt_renom_lista);
	    }else{
	    	dialogoAnadirLista.setTitle(R.string.txt_anadir_lista);
	    } 
	    	    
	    dialogoAnadirLista.setPositiveButton(R.string.txt_guardar,
	            new DialogInterface.OnClickListener() {
	                public void onClick(DialogInterface dialog, int whichButton) {
	                    String nombreEscrito = nombreListaInput.getText().toString();
	                    // An empty name only shows a toast; the dialog still closes and the
	                    // pending rename is dropped below.
	                    if(nombreEscrito.length() == 0) {
	    				Toast.makeText(getBaseContext(), getString(R.string.no_nombre_lista), Toast.LENGTH_SHORT).show();
	    			    }else{
	                    	 if(idRenombro != -1){ //modo renombrar
	                    		 // The list is refilled only when the rename reports success.
	                    		 if (miPorteroBD.renombroLista(nombreEscrito, idRenombro)){
	                    			 rellenoLista();
	                    		 }
	                    	 } else { //lista añadida
	                    		 Long newId = miPorteroBD.anadirLista(nombreEscrito);
	                    		 // -1 from anadirLista means no list was created, so the refill is
	                    		 // skipped.
	                    		 if( newId != -1){
	                    			 rellenoLista();
	                    		 }
	                    	 }
	                    }
	                    // The dialog is closed now, so no rename stays pending.
	                    idRenombro = -1;
	                }
	            });

	    dialogoAnadirLista.setNegativeButton(R.string.txt_cancel,
	            new DialogInterface.OnClickListener() {
	                public void onClick(DialogInterface dialog, int whichButton) {
	                	dialog.cancel();
	                }
	            });
	    // Both the cancel button, through dialog.cancel, and the back key end here. The save
	    // button dismisses without cancelling, which is why it clears idRenombro itself.
	    dialogoAnadirLista.setOnCancelListener(new DialogInterface.OnCancelListener() {
	                public void onCancel(DialogInterface dialog) {
	                	idRenombro = -1;
	                }
	            });
	    dialogoAnadirLista.create();
	    dialogoAnadirLista.show();
   }
	   
    /**
     * Offers a store page opened through an ACTION_VIEW intent; cancel just closes the dialog.
     */
    private void abrirInfo(){
    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
    	builder.setMessage(R.string.reclamo_txt)
    	.setTitle(R.string.reclamo_tit)
    	       .setCancelable(true)
    	       .setPositiveButton(R.string.comprar, new DialogInterface.OnClickListener() {
    	           public void onClick(DialogInterface dialog, int id) {
    	        	    Intent marketIntent = new Intent( "android.intent.action.VIEW", Uri.parse( "http://play.google.com/store/apps/details?id=com.evtero.listasplus" ));
    					startActivity(marketIntent);
    	           }
    	       })
    	       .setNegativeButton(R.string.txt_cancel, new DialogInterface.OnClickListener() {
    	           public void onClick(DialogInterface dialog, int id) {
    	        	    dialog.cancel();
    	           }
    	       });
    	AlertDialog alert = builder.create();
    	alert.show();
   }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
       // Every branch refills, so returning from help, text import or backups always shows the
       // current lists.
       super.onActivityResult(requestCode, resultCode, data);
       if (requestCode == 3) {
   		   if (resultCode == RESULT_OK) {
   			   rellenoLista(); 
   		   } else {
   			   rellenoLista();
   		   }
      } else if(requestCode == 0){
       if (resultCode == RESULT_OK) {
    	   rellenoLista();
        } else {
    	   rellenoLista();
        }
      }else{
       rellenoLista();
       }
   }
    
    private void abrirAyuda(){
    	Intent intent = new Intent(this, Ayuda.class);
	    startActivityForResult(intent, 0);
    }
    
    /**
     * No list id is passed, unlike the same import started from a single list.
     */
    private void textoALista(){
		Intent intent = new Intent(this, TextoALista.class);
	    startActivityForResult(intent, 0);
   }
   
    private void abrirBackups(){
		Intent intent = new Intent(this, Backup.class);
	    startActivityForResult(intent, 0);
    }
	
	@Override
	  protected void onResume() {
	    super.onResume();
	    // Clears the move target. A rename id stays for the name dialog that may still be open;
	    // that dialog clears it when it closes.
	    idMuevo = -1;
	  }

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The database is opened only once the agreement is accepted.
		if (miPorteroBD != null) miPorteroBD.close();
	}
}
