/*
 * Shows and edits the items of one stored list: a RecyclerView of items, an add/edit console with
 * autocomplete, voice input and a memory picker, optional price totals, and dialogs for price,
 * priority and export. onCreate takes the list id from the saved state or the intent extras, opens
 * BaseDatos, wires the views and picks the adapter through loadPlusApp or loadFreeApp by the
 * license check. Every change then goes through a mDataBase call followed by populateList, which
 * reloads the rows and refreshes the adapter, drag helper, empty view and price cards. idEdito (-1
 * for adding) and anadiendo (console open) are shared by the console's handlers, and the database
 * opened in onCreate is closed in onDestroy.
 */
package com.evtero.listas;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.evtero.listas.adapters.ListItemAdapter;
import com.evtero.listas.kan.License;
import com.evtero.listas.model.NListItem;
import com.evtero.listas.utils.FormatUtils;
import com.evtero.listas.utils.ListItemMoveCallback;
import com.evtero.listas.utils.StartDragListener;

import java.util.ArrayList;
import java.util.List;

/**
 * Implements StartDragListener so the item adapter can ask this activity to start a drag on one of
 * its rows.
 */
public class ActivityOneList extends AppCompatActivity implements StartDragListener 
{
	private BaseDatos mDataBase; 
    /**
     * Null until onCreate reads it, then passed to nearly every mDataBase call and to both
     * adapters.
     */
    private Long listaId;
    private String nombreLista;
    private LinearLayout consolaAnadir;
    private Button mMemoryButton;
    /**
     * Parallel to palMem and of the same length, both built in creoMemoria; the multi-choice
     * dialog writes each row's checked state into this array by index.
     */
    private boolean[] palMemSel;
    private String[] palMem;
    private ListItemAdapter mListItemAdapter;
    private Context mContext;
    private License mLicense;
    private boolean mListNumbering;
    private Lista miLista;
    /**
     * Read from the database per list in onCreate and flipped by the price-mode menu item; only
     * shown on screen when the license check also returns true.
     */
    private Boolean precioMode;
    private RecyclerView mListView;
    private LinearLayout priceCardsLayout;
    private TextView priceCrossedOffTextView;
    private TextView priceNotCrossedOffTextView;
    private TextView totalTextView;
    private AutoCompleteTextView addItemEditText; 
    /**
     * True while the add console is visible; saved in onSaveInstanceState so the console reopens
     * after the activity is recreated.
     */
    private Boolean anadiendo;
    private EditText miCantidad;
    private EditText miPrecio;
    private String[] tiposPrioridad;
    private String prioridad;
    private long artPrioridad;
    /**
     * -1 means the add button creates a new item; any other value is the id of the item being
     * renamed. editListItem sets it, while consolaAnadirClose and onCreate reset it to -1.
     */
    private long idEdito;
    /**
     * Lets onActivityResult tell the speech result apart from the text-to-list activity, which is
     * started with request code 0.
     */
    private static final int VOICE_RECOGNITION_REQUEST_CODE = 1234;
    /**
     * Kept in a field so the id given to checkPermission is still known when
     * onRequestPermissionsResult runs later.
     */
    private long mListToExportId;
    private boolean debug=false;
    private final String LOG_TAG="A list";

    /**
     * Replaced on each populateList call; requestDrag always uses the current one.
     */
    ItemTouchHelper touchHelper;

    /**
     * onCreate ends with populateList, which creates touchHelper, so this is non-null once
     * onCreate has returned.
     */
    @Override
    public void requestDrag(RecyclerView.ViewHolder viewHolder)
    {
        touchHelper.startDrag(viewHolder);
    }


    @Override
    public void onCreate(Bundle savedInstanceState) 
    {

        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_one_list);
        mContext=this;

        mLicense=License.getInstance(this);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // onSaveInstanceState stores only "anadiendo", so after recreation this is null and the id
        // is read again from the intent extras, which the activity keeps.
        listaId = savedInstanceState == null ? null :
                (Long) savedInstanceState.getSerializable("_id");

        if (listaId == null)
        {
            Bundle extras = getIntent().getExtras();
            if (extras != null)
            {
                // Bundle.getLong returns 0 when "_id" is absent from the extras.
                listaId = extras != null ? extras.getLong("_id")
                        : null;

                nombreLista=extras != null ? extras.getString("nombre")
                        : null;
            }
        }
        if (debug) Log.v(LOG_TAG,"OnCreate listaId:"+listaId+" nombreLista:"+nombreLista);

        // Must be opened before listoMemoria and listaGetPrecioMode below; it stays open until
        // onDestroy.
        mDataBase=new BaseDatos(this);
        mDataBase.open();
        miLista=new Lista(this);

        consolaAnadir = (LinearLayout)findViewById(R.id.anadirConsole);
        priceCardsLayout=(LinearLayout)findViewById(R.id.price_cards);
        priceCrossedOffTextView=(TextView)findViewById(R.id.total_crossed_off);
        priceNotCrossedOffTextView=(TextView)findViewById(R.id.total_not_crossed_off);
        totalTextView=(TextView)findViewById(R.id.total);

        getSupportActionBar().setTitle(nombreLista);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        mListView = (RecyclerView)findViewById(R.id.main_list);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        mListView.setLayoutManager(layoutManager);
        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(mListView.getContext(),
                DividerItemDecoration.VERTICAL);
        dividerItemDecoration.setDrawable(getDrawable(R.drawable.list_divider));
        mListView.addItemDecoration(dividerItemDecoration);
        
        // Copies the nombre column of each memory row into palsMem for the autocomplete
        // suggestions; an empty cursor gives an empty array and no suggestions. The adapter is
        // built once here, so memory words added later are not offered until onCreate runs again.
        Cursor cursorMem=mDataBase.listoMemoria();
        String[] palsMem=new String[cursorMem.getCount()];
        if (cursorMem.getCount()>0)
        {
            for (int i=0; i<cursorMem.getCount();i++)
            {
            	palsMem[i]=cursorMem.getString(cursorMem.getColumnIndexOrThrow("nombre"));
            	cursorMem.moveToNext();
            }
        }
        cursorMem.close();
               
        final ArrayAdapter<String> memAdapter = new ArrayAdapter<String>(this, 
        		android.R.layout.simple_dropdown_item_1line, palsMem);
        
        addItemEditText = (AutoCompleteTextView) findViewById(R.id.itemNuevo);
        addItemEditText.setAdapter(memAdapter);
       
        // Read before the license branch below, because loadPlusApp passes it to the adapter.
        precioMode=mDataBase.listaGetPrecioMode(listaId);

        Button anadir = (Button)findViewById(R.id.anadirItem);
        anadir.setOnClickListener(new View.OnClickListener() 
        {
			public void onClick(View v) 
			{
				// With idEdito at -1 the text is added as a new item and, when the
				// automatic-memory setting is on, its lowercase form is stored in memory unless
				// buscoEnMemoria already finds it; e.g. "Leche" is stored as "leche". The console
				// stays open after an add so more items can be typed.
				String articulo=addItemEditText.getText().toString();
                if (idEdito==-1)
                {
                    if (articulo.length() > 0) {
                        mDataBase.anadoArt(articulo, listaId);
                        if (SettingsFragment.getMemoriaAuto(getBaseContext())) {
                            String articuloLow = articulo.toLowerCase();
                            if (mDataBase.buscoEnMemoria(articuloLow) == false) {
                                mDataBase.anadoEnMemoria(articuloLow);
                            }
                        }
                    } else {
                        Toast.makeText(getBaseContext(), R.string.no_texto_articulo,
                                Toast.LENGTH_SHORT).show();
                    }
                }else{
                    //editando el item de la lista
                    long artid_in_mem=mDataBase.memoriaSacoId(idEdito);
                    if (mDataBase.editoNomArt(idEdito,articulo))
                    {
                        if (artid_in_mem>0)mDataBase.editoNomArtMem(artid_in_mem,articulo);
                        consolaAnadirClose();
                    }
                }

				// Runs in every branch, including empty text, and also clears the input field.
				populateList();
			}
		});

        Button cancelAdd = (Button)findViewById(R.id.canceloAnadirItem);
        cancelAdd.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v) 
			{
				consolaAnadirClose(); 		
			}
		});
        
        mMemoryButton=(Button)findViewById(R.id.lanzoMemoria); 
        mMemoryButton.setOnClickListener(new View.OnClickListener()
        {
			public void onClick(View v) 
			{
				lanzoMemoria();
			}
		});
        
        // Hidden by default; reopened below only when the saved state says it was open.
        consolaAnadir.setVisibility(View.GONE);
        ImageButton speakButton = (ImageButton) consolaAnadir.findViewById(R.id.btn_speak_art);


        // The voice button stays visible only when the voice setting is on, the license check
        // returns true and at least one installed activity handles ACTION_RECOGNIZE_SPEECH, so
        // startVoiceRecognitionActivity is never wired without a handler.
        if (! SettingsFragment.getPrefVoz(this) || ! mLicense.gotLicense() ) 
        {
           speakButton.setVisibility(View.GONE);
        }else{
            PackageManager pm = getPackageManager();
            List<ResolveInfo> activities = pm.queryIntentActivities(
    	       new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH), 0);
            if (activities.size() != 0) 
            {
            	speakButton.setOnClickListener(new View.OnClickListener() 
    			{
    		         @Override
    		         public void onClick(View v) 
    		         {
    		            startVoiceRecognitionActivity();
    		         }
    		      });
            	
            }else{
                speakButton.setVisibility(View.GONE);
            }
        }




        if (savedInstanceState != null )
        {
            anadiendo = savedInstanceState.getBoolean("anadiendo");
        }
        else
        { 		
        	anadiendo = false;
        }
        
        // consolaAnadirOpen leaves idEdito alone, and the next line sets it to -1, so a reopened
        // console always starts in add mode.
        if (anadiendo==true) consolaAnadirOpen();

        // Replaces the field's default of 0, which would otherwise make the add button try to
        // rename item 0.
        idEdito=-1;
        
        FloatingActionButton addbutton = (FloatingActionButton) findViewById(R.id.fab);
        addbutton.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
            	consolaAnadirOpen();
            }
        });

        // Locks to portrait only when the screen-lock setting is on; otherwise rotation recreates
        // the activity and the saved anadiendo flag restores the console.
        if (SettingsFragment.getBloqueoPantalla(this)) setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        
        setupFocusAndKeyboard(addItemEditText);

        // Each loader builds the adapter and refreshes the list; populateList on the next line
        // refreshes once more.
        if (mLicense.gotLicense()) loadPlusApp();
        else loadFreeApp();

        populateList();
    }
    
    /**
     * Passes false for the price, numbering and last adapter flags whatever precioMode is stored,
     * and hides the memory button.
     */
    private void loadFreeApp()
    {
    	mMemoryButton.setVisibility(View.GONE);			
        mListItemAdapter=new ListItemAdapter(this, mDataBase, listaId, false, false, false);
        populateList();
    }
    
    /**
     * Also called from the price-mode menu item to rebuild the adapter with the new precioMode;
     * the numbering setting is read again on each call.
     */
    private void loadPlusApp()
    {
    	mMemoryButton.setVisibility(View.VISIBLE);
        mListNumbering=SettingsFragment.getNumeracion(this); 			
        mListItemAdapter=new ListItemAdapter(this, mDataBase, listaId, precioMode, mListNumbering, true);
    	populateList();
    }
    
    /**
     * Shows the soft keyboard when the field gains focus and hides it when focus leaves, so
     * consolaAnadirOpen's requestFocus and consolaAnadirClose's clearFocus also open and close the
     * keyboard.
     */
    private void setupFocusAndKeyboard(final AutoCompleteTextView focusableEditText)
    {
    	focusableEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() 
    	{
        public void onFocusChange(View v, boolean hasFocus) 
        {
            if (v == focusableEditText) { 
            InputMethodManager mgr = (InputMethodManager) mContext
                .getSystemService(Context.INPUT_METHOD_SERVICE);
            if (hasFocus)
            {   
                //showing keyboard
                mgr.showSoftInput(focusableEditText, InputMethodManager.SHOW_FORCED); 
            }
            else
            { 
               mgr.hideSoftInputFromWindow(focusableEditText.getWindowToken(), 0);
            }
            }
        }    
    });		
}

    /**
     * Always returns true, whatever fixListOrder does.
     */
    private boolean fixThisListsOrder()  //Repairs the stored item order of this list
    {
        mDataBase.fixListOrder(listaId);
        return true;
    }

    /**
     * Public because editListItem opens the console the same way; requesting focus also brings up
     * the keyboard through setupFocusAndKeyboard.
     */
    public void consolaAnadirOpen()
    {
        consolaAnadir.setVisibility(View.VISIBLE);
        anadiendo=true;
        addItemEditText.requestFocus();
    }

    /**
     * Resetting idEdito here makes the next add create a new item instead of renaming the last
     * edited one.
     */
    private void consolaAnadirClose()
    {
        consolaAnadir.setVisibility(View.GONE);
        anadiendo=false;
        idEdito=-1;
        addItemEditText.clearFocus();
    }

    /**
     * Reads the rows fresh from the database on each call; an empty list yields an empty
     * ArrayList.
     */
    public ArrayList<NListItem> getListData()
    {
        Cursor cursor = mDataBase.listarLista(listaId);
        ArrayList<NListItem> listData = createListFromCursor(cursor);
        cursor.close();
        return listData;

    }

    public void populateList() 
    {
        addItemEditText.setText("");
        ArrayList<NListItem> data = getListData();
        // A new ItemTouchHelper is made on every refresh, and requestDrag always uses the latest
        // one. The previous one is detached first, so only one handles the gestures.
        ListItemMoveCallback callback = new ListItemMoveCallback(mListItemAdapter);
        if (touchHelper != null) touchHelper.attachToRecyclerView(null);
        touchHelper = new ItemTouchHelper(callback);
        touchHelper.attachToRecyclerView(mListView);

        // The adapter is reattached before setData so the view shows the new rows even after
        // loadPlusApp has swapped in a new adapter.
        mListView.setAdapter(mListItemAdapter);
        mListItemAdapter.setData(data);
        // An order repair is requested when the first row's orden is anything but 1, e.g. 0 or 3;
        // an empty list skips the check.
        if (data.size()>0)
        {
            if (data.get(0).getOrder()!=1)
            {
                fixThisListsOrder();
            }
        }


        LinearLayout emptyView=(LinearLayout) findViewById(R.id.empty_view);

        if (data.size()>0)
        {
            emptyView.setVisibility(View.GONE);
            mListView.setVisibility(View.VISIBLE);
        }else{
            emptyView.setVisibility(View.VISIBLE);
            mListView.setVisibility(View.GONE);
        }

        // Both sums are ints from the database and the pending amount is their difference; e.g. a
        // total of 1500 with 600 crossed off shows 600, 900 and 1500. Without price mode or the
        // license the cards are hidden.
        if (precioMode&&mLicense.gotLicense())
        {
            priceCardsLayout.setVisibility(View.VISIBLE);
            int total=mDataBase.listaSumar(listaId);
            int totalCrossedOff=mDataBase.listaSumarTachados(listaId);
            int totalNotCrossedOff=total-totalCrossedOff;
            priceCrossedOffTextView.setText(FormatUtils.priceFormat(totalCrossedOff));
            priceNotCrossedOffTextView.setText(FormatUtils.priceFormat(totalNotCrossedOff));
            totalTextView.setText(FormatUtils.priceFormat(total));
        }else{
            priceCardsLayout.setVisibility(View.GONE);
        }


    }

    /**
     * moveToFirst followed by isAfterLast handles an empty cursor, which gives an empty list
     * because isAfterLast is already true. The cursor is closed here after the walk.
     */
    private ArrayList<NListItem> createListFromCursor(Cursor cursor)
    {
        ArrayList<NListItem> list = new ArrayList<NListItem>();

        cursor.moveToFirst();

        while(cursor.isAfterLast()==false)
        {
            NListItem item = new NListItem();
            item.setId(cursor.getInt(cursor.getColumnIndex("_id")));
            item.setName(cursor.getString(cursor.getColumnIndex("nombre")));
            item.setPrice(cursor.getInt(cursor.getColumnIndex("precio")));
            item.setAmmount(cursor.getInt(cursor.getColumnIndex("cantidad")));
            item.setCrossedOut(cursor.getInt(cursor.getColumnIndex("tachado")));
            item.setListId(cursor.getInt(cursor.getColumnIndex("seccion")));
            item.setOrder(cursor.getInt(cursor.getColumnIndex("orden")));
            item.setPriority(cursor.getInt(cursor.getColumnIndex("prioridad")));
            item.setListId(cursor.getInt(cursor.getColumnIndex("listid")));

            list.add(item);
            cursor.moveToNext();
        }
        cursor.close();
        return list;
    }
    
	/**
	 * Free-form model with a localized prompt; the recognized text comes back through
	 * onActivityResult under VOICE_RECOGNITION_REQUEST_CODE.
	 */
	private void startVoiceRecognitionActivity()
	{
		Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
		intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL,RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
		intent.putExtra(RecognizerIntent.EXTRA_PROMPT, getString(R.string.voz_articulo_prompt));		
		startActivityForResult(intent, VOICE_RECOGNITION_REQUEST_CODE);
	}

    private void lanzoMemoria()
    {
    	creoMemoria();
    }

    public void seleccionadoMemoria(String[] palMem,boolean[] palMemSel)
    {
    	for(int i=0; i<palMem.length;i++)
        {
    		Toast.makeText(getBaseContext(), "Pals: "+palMem[i]+
    				" selected: "+this.palMemSel[i],Toast.LENGTH_SHORT).show();	
    		//Debug output of the selection.
    	}
    }
    
    /**
     * The menu is cleared and inflated again on every preparation, so it follows the current
     * license result and precioMode right after the price mode is toggled. One of three menu
     * resources is chosen: with prices, without prices, or the free one.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) 
    {    
    	menu.clear();

        super.onPrepareOptionsMenu(menu);

    	MenuInflater menuInflater = getMenuInflater();
    	
    	if (mLicense.gotLicense())
    	{
    		if (precioMode) 
    		{
    			menuInflater.inflate(R.menu.unalista_menu_con_precios, menu);	
    		}else{
    			menuInflater.inflate(R.menu.unalista_menu_sin_precios, menu);
    		} 
    	}else{ 		
    		menuInflater.inflate(R.menu.unalista_menu_free, menu);
    	}
		return true;
	}

    /**
     * Only returns true so the menu is shown; its items come from onPrepareOptionsMenu.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) 
    {
        super.onCreateOptionsMenu(menu);
        return true;
    }
    
    /**
     * Export passes null so any stored mListToExportId is kept. The price-mode toggle saves the
     * new value before loadPlusApp rebuilds the adapter, and deleting crossed-off items is
     * followed by a refresh.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) 
    {
    	switch (item.getItemId())
    	{
            case android.R.id.home:
                onBackPressed();
            return true;

            case R.id.menu_exportar:
    			checkPermission(MainActivity.PERMISSION_REQUEST_EXPORT_TXT,null);
    			return true;

                case R.id.menu_compartir:
    		    miLista.modoCompartir(listaId,this);
    			return true;

    		case R.id.menu_txt_to_list:
    			textoALista();
    			return true;

    		case R.id.menu_precios_mode:
    			precioMode=!precioMode;
    			mDataBase.listaSetPmode(precioMode, listaId);
    			loadPlusApp();
    			return true;

    		case R.id.menu_borrar_tachados:
                mDataBase.borroTachadosLista(listaId);
                populateList();
    			return true;
    		default:
    			return super.onOptionsItemSelected(item);   		
    	}
	}

    /**
     * Without WRITE_EXTERNAL_STORAGE a dialog explains why; accepting requests the permission with
     * the same code, so onRequestPermissionsResult can route the result, and cancelling shows a
     * toast. With the permission held, the code picks the action at once: export this list, or
     * share mListToExportId as a text attachment. Other codes do nothing.
     */
    public void checkPermission(final int code, Long listToExportId)
    {
        if (listToExportId!=null) mListToExportId=listToExportId;
       if (ContextCompat.checkSelfPermission(mContext, Manifest.permission.WRITE_EXTERNAL_STORAGE)
               != PackageManager.PERMISSION_GRANTED)
       {
            AlertDialog.Builder builder = new AlertDialog.Builder(mContext, R.style.AlertDialogCustom);
            builder.setTitle(R.string.dialogoPermisoEscribirTitulo);
            builder.setMessage(getString(R.string.permisoExportTxt));
            builder.setPositiveButton(R.string.dialogoAceptar,
                new DialogInterface.OnClickListener() {
            @Override
            public void onClick(
                DialogInterface dialog, int which) {
                ActivityCompat.requestPermissions(ActivityOneList.this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        code);
            }
        });
            builder.setNegativeButton(R.string.dialogoCancelar,
                new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Toast.makeText(mContext,R.string.permisoExportTxt,Toast.LENGTH_LONG).show();
                dialog.cancel();
            }
        });
            builder.setCancelable(true);
            AlertDialog alert = builder.create();
            alert.show();

        }else
       { //no hay que pedir permiso
            switch (code)
            {
                case MainActivity.PERMISSION_REQUEST_EXPORT_TXT: miLista.exportarLista(listaId,this);
                    break;

                case Lista.EXPORTAR_TXT:  miLista.shareListAsTxt(miLista.exportarListaAtt
                        (mListToExportId, mContext), mContext);
                    break;

            }
       }

    }

    /**
     * grantResults can be empty when the request is interrupted, so the length is checked before
     * the first entry. Each code repeats the action checkPermission would have run directly.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
    {
        switch (requestCode)
        {

            case MainActivity.PERMISSION_REQUEST_EXPORT_TXT: { //Exportar Lista
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    miLista.exportarLista(listaId, this);
                }else {
                    Toast.makeText(mContext, R.string.permisoExportTxt, Toast.LENGTH_LONG).show();
                }

                break;
            }

            case Lista.EXPORTAR_TXT: { //adjuntar un txt para adjuntar a un mensaje
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                   miLista.shareListAsTxt(miLista.exportarListaAtt(mListToExportId,mContext),mContext);
                } else
                {
                    Toast.makeText(mContext,R.string.permisoExportTxt,Toast.LENGTH_LONG).show();
                }

                break;
            }
        }
    }
          
    
    /**
     * Prefills the formatted price when above 0 and the quantity, defaulting to 1. On save, a
     * comma becomes a dot and a lone "." becomes "0.00"; e.g. "2,50" is parsed as 2.5. An empty
     * quantity counts as 1, and an empty price saves 0 with quantity 1. The list refreshes only
     * when articuloSetPrecio returns true.
     */
    public void precioDialogo(final long artId, int precio, int cantidad)
    {
    	LayoutInflater layoutInflater = LayoutInflater.from(this);
        View promptView = layoutInflater.inflate(R.layout.precio_articulo, null);
        
        android.app.AlertDialog.Builder alertDialogBuilder = new android.app.AlertDialog.Builder(this);
        alertDialogBuilder.setTitle(R.string.articulo_poner_precio);
        alertDialogBuilder.setView(promptView);
        
        miPrecio = (EditText) promptView.findViewById(R.id.precio);
        miCantidad = (EditText) promptView.findViewById(R.id.cantidad);   
        
        if (precio>0) miPrecio.setText(FormatUtils.priceFormat(precio));
        else miPrecio.setText("");
        
        if (cantidad>0) miCantidad.setText(String.valueOf(cantidad));
        else miCantidad.setText("1");
            
        alertDialogBuilder.setPositiveButton(R.string.txt_guardar,new DialogInterface.OnClickListener()
        {
        public void onClick(DialogInterface dialog,int id)
        {
        	if (miPrecio.getText().toString().length() > 0) 
        	{         
            	String precioFin="";
            	double precioDoub=0;
            	precioFin=miPrecio.getText().toString();
            	
            	if (precioFin.equals(".")) precioFin="0.00";
            		
            	precioFin=precioFin.replace(",", ".");
        		precioDoub=Double.parseDouble(precioFin); 
            	String cantidadTxt=miCantidad.getText().toString();
            	int cantidadInt=cantidadTxt.length()>0 ? Integer.parseInt(cantidadTxt) : 1;

                if (mDataBase.articuloSetPrecio(artId,precioDoub,cantidadInt))
				{
					populateList();
				}
            	         	
            }else{ //coloca precio 0

				if (mDataBase.articuloSetPrecio(artId,0,1))
				{
					populateList();
				}
            }               
        }
    });
    alertDialogBuilder.setNegativeButton(R.string.txt_cancel, 
    		new DialogInterface.OnClickListener() 
    {
        public void onClick(DialogInterface dialog,int id) 
        {
        	dialog.cancel();
        }
    });
    
    android.app.AlertDialog alertDialog = alertDialogBuilder.create();
    // Keeps the keyboard up when the dialog opens, and focus goes to the price field right after
    // show.
    alertDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
    alertDialog.show();
    miPrecio.requestFocus();
	}

	/**
	 * Passes listaId to ActivityTextToList; its result arrives with request code 0 and leads to a
	 * refresh in onActivityResult.
	 */
	private void textoALista()
	{
        Intent i = new Intent(this, ActivityTextToList.class);
        i.putExtra("_id", listaId);
        startActivityForResult(i, 0);	
	}

    private void aListadoLista()
    {
        Intent i = new Intent(this, MainActivity.class);
        startActivity(i);
    }
    
    /**
     * A successful voice result only puts the first match in the input field, leaving the user to
     * press add. Any other result, including a cancelled voice request or the text-to-list
     * activity, refreshes the list.
     */
    @Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == VOICE_RECOGNITION_REQUEST_CODE && resultCode == RESULT_OK) 
		{
			ArrayList<String> matches = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
			addItemEditText.setText(matches.get(0));
		   
		}else{ 
		   populateList();
		}
		
	}
    
    /**
     * Stored priority maps to dialog rows as 2 to row 0 (alta), 0 to row 2 (baja) and anything
     * else to row 1 (media). On accept the chosen label is mapped back: baja to 0, alta to 2, any
     * other to 1. E.g. a stored 2 checks row 0; picking row 2 saves 0. artPrioridad holds the id
     * for the listener.
     */
    public void dialogoPrioridad (long artId)
    {
    	artPrioridad = artId;
        android.app.AlertDialog.Builder dialog = new android.app.AlertDialog.Builder(this);
        dialog.setTitle(R.string.prio_title);
        tiposPrioridad = new String[3];
        tiposPrioridad[0] = getString(R.string.prio_alta);
        tiposPrioridad[1] = getString(R.string.prio_media);        
        tiposPrioridad[2] = getString(R.string.prio_baja);
        prioridad = tiposPrioridad[1];
        int prio = 1; //Valor para media
        prio = mDataBase.getPrioridad(artId);
        
        switch (prio)
        {
        	case 2: prio = 0; //alta        			
        	break;       	
        	case 0: prio = 2; //baja
        	break;
            default: prio = 1; //media
        	break;      	
        }
        
        prioridad = tiposPrioridad[prio];

        dialog.setSingleChoiceItems(tiposPrioridad, prio, 
        	new DialogInterface.OnClickListener() 
        	{
        		@Override
        		public void onClick(DialogInterface dialog, int which) 
        		{
        			prioridad = tiposPrioridad[which];	
        		}
        	});

        dialog.setPositiveButton(R.string.dialogoAceptar,
        	new DialogInterface.OnClickListener() 
        	{
        		@Override
        		public void onClick(DialogInterface dialogInterface, int i) 
        		{
        			int priori=1;

        			if (prioridad.equals(getString(R.string.prio_baja))) {
        				priori=0;
        			}else if (prioridad.equals(getString(R.string.prio_alta))) 
        			{
        				priori=2;
        			}else{
                        priori=1;
        			}      			
        			
        			if (mDataBase.setPrioridad(artPrioridad, priori))
        			{
        				populateList();
        			}
        		}
        	});

	        dialog.setNegativeButton(R.string.txt_cancel, new DialogInterface.OnClickListener() 
	        {
	            @Override
	            public void onClick(DialogInterface dialog, int which) 
	            { 	        
	               dialog.cancel();
	            }
	        });
	        dialog.create();
	        dialog.show();		
	}

    /**
     * Both arrays are sized from the cursor count and palMemSel starts all false. The dialog
     * writes checks into palMemSel, and OK hands them to addSelectedToList. An empty memory shows
     * a memoria_vacia notice instead. The cursor is closed right after show, since the names are
     * already copied.
     */
    private void creoMemoria()
    {

        Cursor cursor=mDataBase.listoMemoria();
        startManagingCursor(cursor);

        palMem=new String[cursor.getCount()];
        palMemSel=new boolean[palMem.length];

        if (cursor.getCount()>0)
        {
        	for (int i=0; i<cursor.getCount(); i++)
        	{
        		palMem[i]=cursor.getString(cursor.getColumnIndexOrThrow("nombre"));
        		cursor.moveToNext();
        	}

            android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this);
            builder.setTitle(R.string.memoria_seleccione)
            .setMultiChoiceItems(palMem, palMemSel, 
            		new DialogSelectionClickHandler())
            		.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() 
            		{
            			public void onClick(DialogInterface dialog, int id)
            			{
            				addSelectedToList();
                            dialog.cancel();
            			}
            		});

            android.app.AlertDialog dialog = builder.create();
            dialog.show();

        }else{
        	 ArchivosInOut.avisoExportado(getString(R.string.memoria_vacia), this);
        }
        stopManagingCursor(cursor);
        cursor.close();
    }

    /**
     * Does nothing because the dialog itself records each check in the palMemSel array given to
     * setMultiChoiceItems.
     */
    public class DialogSelectionClickHandler implements DialogInterface.OnMultiChoiceClickListener
    {

		@Override
		public void onClick(DialogInterface dialog, int which, boolean isChecked) 
		{		
		}	
    }

    /**
     * idEdito is set before the console opens, so the add button renames this item instead of
     * adding one; the name is put in the field after opening.
     */
    public void editListItem(NListItem item)
    {
        idEdito=item.getId();
        consolaAnadirOpen();
        addItemEditText.setText(item.getName());

    }
    
    /**
     * Each checked memory word is added as a new item with no duplicate check, followed by one
     * refresh at the end.
     */
    private void addSelectedToList()
    {
    	for (int i=0; i<palMem.length; i++)
    	{
    		if (palMemSel[i]) mDataBase.anadoArt(palMem[i], this.listaId);
    		
    	}
    	populateList();
    }

    /**
     * Only the console flag is saved; listaId is read again from the intent on recreation.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) 
    {
    	outState.putBoolean("anadiendo", anadiendo);
        super.onSaveInstanceState(outState);
    }   
    

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
        // Runs after super, so the field loses focus and the keyboard is hidden through the focus
        // listener.
        addItemEditText.clearFocus();
    }

    @Override
    protected void onDestroy() 
    {
        super.onDestroy();
        // Closes the database opened in onCreate.
        mDataBase.close();
    }
    
}
