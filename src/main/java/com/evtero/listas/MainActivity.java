package com.evtero.listas;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.support.annotation.NonNull;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.NavigationView;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.evtero.listas.adapters.ListAdapter;
import com.evtero.listas.kan.IabBroadcastReceiver;
import com.evtero.listas.kan.IabHelper;
import com.evtero.listas.kan.IabResult;
import com.evtero.listas.kan.Inventory;
import com.evtero.listas.kan.KanKeeper;
import com.evtero.listas.kan.License;
import com.evtero.listas.kan.Purchase;
import com.evtero.listas.model.NList;
import com.evtero.listas.utils.FileUtils;
import com.evtero.listas.utils.ListMoveCallback;
import com.evtero.listas.utils.StartDragListener;

import java.util.ArrayList;
import java.util.List;

import org.jasypt.util.text.BasicTextEncryptor;

/**
 *
 * This Activity is the starting activity
 *
 * This activity
 * 1) Reads the lists in the database
 * 2) Presents the lists of the database
 * 3) Allows to create a new list
 * 4) Allows to add an existing free list database
 * 5) Controls the navigation drawer awesomeness
 *
 */

public class MainActivity extends AppCompatActivity
        implements Eula.OnEulaAgreedTo,
        NavigationView.OnNavigationItemSelectedListener,
        IabBroadcastReceiver.IabBroadcastListener,
        StartDragListener
{
    /**
     * The same code is checked in onActivityResult to recognise the voice result.
     */
    private static final int VOICE_RECOGNITION_REQUEST_CODE = 1234;    // Voice keys.
    public static Resources resources;
    public static final String KAN_TAG = "KanMain";
    private static final String PREFERENCE_PRIVACY_ACCEPTED = "privacy.accepted";
    private boolean isDrawerFixed;                                     // Navigation drawer mode for tablets and smartphones
    private final String LOG_TAG = "ListOfLists";                      // ListOfLists-like constants.
    private boolean debug = false;
    private boolean kan_debug = false;
    private boolean privacyAccepted = false;

    private IabHelper mHelper;                                         // In-app billing helper.
    private IabBroadcastReceiver mBroadcastReceiver;
    private Button mFreeImportButton;                                  // The button which contains the option to import a free list database.
    private ListAdapter mListAdapter;                                  // This list contains the list of lists.
    private RecyclerView mListView;
    private BaseDatos mDataBase;                                       // Interface to the database.
    private Lista miLista;                                             // Util class or managing lists.
    private AlertDialog.Builder dialogImportFreeDb;                    // Message for importing the free list database.
    private EditText listNameEditText;                                 // List full name. Input for the name of the list.
    private View anadirLista;                                          // Input for the name of the list.
    private License mLicense;                                          // Has the full, paid version of Lists been bought?
    private Long mListToExportId;                                      // Variables for exporting lists.
    private SharedPreferences mSharedPreference;
    private BasicTextEncryptor mKanator;
    private Context mContext;
    private NavigationView mNavigationView;
    private Object buyLink;
    private DrawerLayout mDrawer;

    @Override
    public void requestDrag(RecyclerView.ViewHolder viewHolder){
        // touchHelper is created in populateList. A drag can only be requested after the first
        // populateList call, which loadFreeApp makes during setup.
        touchHelper.startDrag(viewHolder);
    }

    ItemTouchHelper touchHelper; // touch helper that will work with the ItemTouchHelper.Callback  implementation.

    /**
     * On creation of the Activity
     * @param savedInstanceState
     */

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // When Eula.show returns true, setup runs right away. Otherwise nothing else is set up
        // here, and onEulaAgreedTo, the Eula.OnEulaAgreedTo callback, does the rest.
        if(Eula.show(this)){
            onEulaAgreedTo();
        }
    }

    public void onEulaAgreedTo() {

        // The End User agreement
        Eula.show(this);

        setContentView(R.layout.activity_main); // Set the content of the screen to the main activity.

        mLicense = License.getInstance(this);   // Get / set the state of the license.

        mKanator = new BasicTextEncryptor();    // Initialize the class in charge of security

        mKanator.setPassword("YOUR_ENCRYPTOR_PASSWORD");

        mContext = this;

        /**
         * Open the database and  the utils class for managing lists.
         */

        mDataBase = new BaseDatos(this);        // Initialize the class that manages manages the database
        mDataBase.open();                       // To open the database

        miLista = new Lista(this);              // Initialize the class that manages the lists.

        /**
         * Detect whether or not the drawer is supposed to be fixed (for big screens) or open and closed (for small screens)
         */
        isDrawerFixed = getResources().getBoolean(R.bool.isDrawerFixed); // Detect if the drawer needs to be created with fixed mode or normal mode.

        /**
         * Set the toolbar
         */

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar ( toolbar );

        getSupportActionBar().setLogo(getDrawable(R.drawable.nlists_top_name));
        getSupportActionBar().setDisplayShowHomeEnabled(true);


        /**
         * Show the logo in the actionBar
         */

        getSupportActionBar().setDisplayOptions(android.support.v7.app.ActionBar.DISPLAY_USE_LOGO | android.support.v7.app.ActionBar.DISPLAY_SHOW_HOME);
        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.colorPrimary)));

        /**
         * Create the drawer and the navigation view
         */
        mDrawer = (DrawerLayout) findViewById(R.id.drawer_layout);

        // Navigation drawer if it's necessary to create it, normal or fixed mode
        if (!isDrawerFixed) {
            ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                    this, mDrawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
            mDrawer.addDrawerListener(toggle);
            toggle.syncState();
        }

        // Import free database
        mFreeImportButton = findViewById(R.id.importarNotasGratis);

        // Navigation View
        mNavigationView = findViewById(R.id.nav_view);
        mNavigationView.setNavigationItemSelectedListener(this);

        /**
         * Initialize the recyclerview
         */

        mListView = (RecyclerView) findViewById(R.id.main_list); // Recycler View for the adapter

        LinearLayoutManager llm = new LinearLayoutManager(this);
        llm.setOrientation(LinearLayoutManager.VERTICAL);
        mListView.setLayoutManager(llm);
        mListView.setHasFixedSize(true);

        /**
         * Decorations of the recyclerview
         */

        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(mListView.getContext(),
                llm.getOrientation());
        dividerItemDecoration.setDrawable(getDrawable(R.drawable.list_divider_main));
        mListView.addItemDecoration(dividerItemDecoration);

        /**
         * Configuration of the new list button
         */

        FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fab);

        // What happens when a user wants to add a list.
        fab.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                openDialogListName(null, -1);
            }
        });

        /**
         * Load the list of notebooks
         */
        mListAdapter = new ListAdapter(this, mDataBase, this, mLicense.gotLicense());

        // The UI starts in free mode and stays there until the inventory query or the stored
        // license in onResume switches it to the paid mode.
        loadFreeApp();

        // Create the helper, passing it our context and the public key to verify signatures with
        if (kan_debug) Log.d(KAN_TAG, "Creating IAB helper.");
        mHelper = new IabHelper(this, "YOUR_BASE64_PUBLIC_KEY");

        // enable debug logging (for a production application, you should set this to false).
        mHelper.enableDebugLogging(kan_debug);

        // Start setup. This is asynchronous and the specified listener
        // will be called once setup completes.
        if (kan_debug) Log.d(KAN_TAG, "Starting setup.");
        mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            public void onIabSetupFinished(IabResult result) {

                if (kan_debug) Log.d(KAN_TAG, "Setup finished.");

                if (!result.isSuccess()) {
                    // Oh noes, there was a problem.

                    if (kan_debug) Log.d(KAN_TAG, "Problem setting up in-app billing: " + result);
                    // On a failed setup the helper is dropped, so purchase() shows the "billing
                    // not available" toast and onActivityResult skips the helper.
                    loadFreeApp();
                    // Setting this to null also makes any later billing callback return early.
                    mHelper = null;
                    return;
                }

                // Have we been disposed of in the meantime? If so, quit.
                if (mHelper == null) return;

                // Register for broadcast messages about updated purchases,
                // once the helper is set up and before querying the inventory.
                mBroadcastReceiver = new IabBroadcastReceiver(MainActivity.this);
                IntentFilter broadcastFilter = new IntentFilter("com.android.vending.billing.PURCHASES_UPDATED");
                registerReceiver(mBroadcastReceiver, broadcastFilter);

                // IAB is fully set up. Now, let's get an inventory of stuff we own.
                if (kan_debug) Log.d(KAN_TAG, "Setup successful. Querying inventory.");
                try {
                    mHelper.queryInventoryAsync(mGotInventoryListener);
                } catch (IabHelper.IabAsyncInProgressException e) {
                    if (kan_debug) Log.d(KAN_TAG, "Error querying inventory. Another async operation in progress.");
                }
            }
        });


        // Privacy policy
        mSharedPreference = PreferenceManager.getDefaultSharedPreferences(this);
        if (!mSharedPreference.getBoolean(PREFERENCE_PRIVACY_ACCEPTED, false)) {
            // On first run the dialog must be accepted before the activity stays open. Acceptance
            // is stored in the default shared preferences.
            showPrivacyDialog();
        } else {
            privacyAccepted = true;
        }
    }



    /*
     ****************************************************************************************************
     * * * * * * * * * * * * * * * * * * PRIVACY POLICY  * * * * * * * * * * * * * * * * * * * * * * *
     ****************************************************************************************************
    */
    private void showPrivacyDialog()
    {
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setTitle(R.string.privacyPolicyTitle);

        // Html.fromHtml treats newlines as plain whitespace, so they are turned into <br /> to
        // keep the line breaks of the policy file.
        String privacyText = FileUtils.readPrivacyPolicy(this).toString().replace("\n", "<br />");

        dialog.setMessage(Html.fromHtml(privacyText));
        dialog.setPositiveButton(R.string.dialogoAceptar, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // commit() writes synchronously, so the flag is stored before the dialog closes.
                mSharedPreference.edit().putBoolean(PREFERENCE_PRIVACY_ACCEPTED, true).commit();
                privacyAccepted = true;
            }
        });
        dialog.setNegativeButton(R.string.dialogoCancelar, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });

        dialog.setCancelable(true);

        final AlertDialog alert = dialog.create();
        alert.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if (privacyAccepted) {
                    //do nothing
                } else {
                    // Every way out of this dialog except the accept button, including back,
                    // outside touch and the cancel button, ends in a dismiss, so the activity
                    // closes unless the policy was accepted.
                    finish(); //close the activity if the terms and conditions are not accepted
                }
            }
        });

        alert.show();

        ((TextView) alert.findViewById(android.R.id.message)).setMovementMethod(LinkMovementMethod.getInstance());
    }

    /*
 ****************************************************************************************************
 * * * * * * * * * * * * * * * * * * BUILDING DIALOGS  * * * * * * * * * * * * * * * * * * * * * * *
 ****************************************************************************************************
 */

    private void setupImportFreeDbDialog() {
        DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
            public void onClick(final DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // There is no break here on purpose. After the permission check the
                        // positive answer falls through into the cancel below, so the dialog
                        // closes either way.
                        checkPermission(PERMISSION_REQUEST_READ_BACKUP, null);
                    case DialogInterface.BUTTON_NEGATIVE:
                        dialog.cancel();
                        break;
                    default:
                        break;
                }
            }
        };

        dialogImportFreeDb = new AlertDialog.Builder(this);
        dialogImportFreeDb.setTitle(R.string.dialogoImpGratisTitulo);
        dialogImportFreeDb.setMessage(R.string.dialogoImpGratisMens);
        dialogImportFreeDb.setPositiveButton(R.string.dialogoAceptar, onClickListener);
        dialogImportFreeDb.setNegativeButton(R.string.dialogoCancelar, onClickListener);
        dialogImportFreeDb.setCancelable(true);
    }


    private void setupCantImportDialog() {
        DialogInterface.OnClickListener restore = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Do nothing
            }
        };
        AlertDialog.Builder dialogCantImport = new AlertDialog.Builder(this);
        dialogCantImport.setMessage(R.string.restaurada_NO_Gratis);
        // Configurar el botón
        dialogCantImport.setPositiveButton(R.string.dialogoAceptar, restore);
        dialogCantImport.setCancelable(true);
    }

    /*
    ****************************************************************************************************
    * * * * * * * * * * * * * * * * * * * LISTAS * * * * * * * * * * * * * * * * * * * * * * * * * * *
    ****************************************************************************************************
    */

    private ArrayList<NList> createListFromCursor(Cursor cursor)
    {
        ArrayList<NList> lists = new ArrayList<>();
        // nos movemos al primer registro
        cursor.moveToFirst();

        while (!cursor.isAfterLast()) {
            NList list = new NList();

            list.setId(cursor.getInt(cursor.getColumnIndex("_id")));
            list.setName(cursor.getString(cursor.getColumnIndex("nombre")));
            list.setOrder(cursor.getInt( cursor.getColumnIndex( "orden" )));
            list.setDate(cursor.getString(cursor.getColumnIndex("fecha")));

            lists.add(list);

            cursor.moveToNext();
        }

        //NEVER FORGET; Close the cursor
        cursor.close();

        return lists;
    }

    public ArrayList<NList> getListData()
    {
        Cursor cursor = mDataBase.listadoListas(); // Obtiene un cursor con todas las listas existentes en la BD.

        ArrayList<NList> lists = createListFromCursor(cursor);

        cursor.close(); // This closes the cursor.

        return lists;
    }

    /**
     * Fills the list view with all the lists that the database contains.
     *
     */
    public void populateList(){

        ArrayList<NList> lists = getListData();

        // A new touch helper is built on every refresh, so the drag callback is always tied to the
        // current mListAdapter. loadFreeApp and loadPlusApp replace that adapter. The previous
        // helper is detached first, so only one handles the gestures.
        ListMoveCallback callback = new ListMoveCallback(mListAdapter);
        if (touchHelper != null) touchHelper.attachToRecyclerView(null);
        touchHelper = new ItemTouchHelper(callback);
        touchHelper.attachToRecyclerView(mListView);

        mListView.setAdapter(mListAdapter);

        mListAdapter.setData(lists);

        LinearLayout view = (LinearLayout) findViewById(R.id.empty_view);

        // An empty database shows the empty view in place of the list, and the reverse when there
        // is at least one list.
        if (lists.size() > 0) {
            view.setVisibility(View.GONE);
            mListView.setVisibility(View.VISIBLE);
        }else{
            view.setVisibility(View.VISIBLE);
            mListView.setVisibility(View.GONE);
        }
    }


    /**
     * Defines the behavior of the main menu.
     *
     * @param menu
     */
    public boolean onCreateOptionsMenu( Menu menu ) {
        super.onCreateOptionsMenu(menu);
        MenuInflater inflater = getMenuInflater();
        inflater.inflate ( R.menu.listas_menu, menu );
        return true;
    }

    /* The behavior associated with each menu option */
    @Override
    public boolean onOptionsItemSelected ( MenuItem item ) {
        switch ( item.getItemId () ) {
            case R.id.menu_buscar:
                onSearchRequested();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }


    /**
     * Rename or configure a new list
     * @param nombreRenombro  Name of the new list or name to rename
     * @param idRenombro
     */
    public void openDialogListName(String nombreRenombro, final long idRenombro)
    {
        // The inflated view is kept in a field so a voice result that arrives later in
        // onActivityResult can fill this dialog's name field.
        anadirLista = LayoutInflater.from(this).inflate( R.layout.anadir_lista, null );

        ImageButton speakASR = (ImageButton) anadirLista.findViewById(R.id.btn_speak);

        // Check to see if a recognition activity is present
        Boolean pref_voz = SettingsFragment.getPrefVoz( this );
        // The voice button appears only when the voice preference is on, the paid license is held
        // and at least one activity can handle speech recognition.
        if (!pref_voz) {
            speakASR.setVisibility(View.GONE);
        } else {
            if (mLicense.gotLicense()) {
                PackageManager pm = getPackageManager();
                List<ResolveInfo> activities = pm.queryIntentActivities(new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH), 0);

                if (activities.size() != 0) {
                    speakASR.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            startVoiceRecognitionActivity();
                        }
                    }
                    );

                } else {
                    speakASR.setVisibility(View.GONE);
                }
            } else {
                speakASR.setVisibility(View.GONE);
            }
        }

        AlertDialog.Builder alert = new AlertDialog.Builder(this);

        listNameEditText = (EditText)  anadirLista.findViewById( R.id.nombre_lista_nueva );
        alert.setView( anadirLista );

        // A null or empty name opens the dialog in "add list" mode. Any other name fills the field
        // and uses the rename title.
        if ( nombreRenombro != null && nombreRenombro.length() > 0 ) {
            listNameEditText.setText( nombreRenombro );
            alert.setTitle( R.string.txt_renom_lista );
        } else {
            alert.setTitle( R.string.txt_anadir_lista );
        }

        alert.setPositiveButton( R.string.txt_guardar, new DialogInterface.OnClickListener() {
            public void onClick( DialogInterface dialog, int whichButton) {
                String nombre = listNameEditText.getText().toString();
                // An empty name shows a toast and saves nothing. The dialog still closes, because
                // it is the positive button.
                if (nombre.length() == 0 ) {
                    Toast.makeText(getBaseContext(), getString(R.string.no_nombre_lista),Toast.LENGTH_SHORT).show ();
                } else {

                    // -1 is the "new list" marker passed by the floating button. Any other value
                    // is the id of the list to rename.
                    if (idRenombro != -1) {
                        // The list is reloaded only when the rename reports success.
                        if( mDataBase.renombroLista( nombre, idRenombro) ) {
                            populateList();
                        }
                    } else {
                        nombre = listNameEditText.getText().toString();

                        // anadirLista returns -1 on failure, and the list is reloaded only
                        // otherwise.
                        if (!(mDataBase.anadirLista(nombre) == -1)) {
                            populateList();
                        }
                    }
                }
            }
        });

        alert.setNegativeButton( R.string.txt_cancel, new DialogInterface.OnClickListener() {
            public void onClick( DialogInterface dialog, int whichButton) {
                dialog.cancel();
            }
        });

        alert.create();
        alert.show();

        listNameEditText.setOnFocusChangeListener(new View.OnFocusChangeListener(){
                @Override
                public void onFocusChange(View view, boolean b){

                    // The keyboard request is posted so that it runs after the focus change has
                    // been handled by the dialog window.
                    listNameEditText.post(new Runnable() {
                        @Override
                        public void run() {
                            InputMethodManager imm = (InputMethodManager)getSystemService(Context
                                    .INPUT_METHOD_SERVICE);
                            imm.showSoftInput(listNameEditText, InputMethodManager.SHOW_IMPLICIT);
                        }
                    });

                }
            }
        );

        listNameEditText.requestFocus();
    }


    /**
     * Detect the layout voice.
     */

    private void startVoiceRecognitionActivity() {
        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        intent.putExtra(RecognizerIntent.EXTRA_PROMPT, getString(R.string.voz_lista_prompt));
        startActivityForResult(intent, VOICE_RECOGNITION_REQUEST_CODE);
    }

    /**
     * Handles the results of the activities started from this one.
     * @param requestCode Integer code regarding the activity to work on it
     * @param resultCode  Result of the started activity
     * @param data        Necessary data
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Pass on the activity result to the helper for handling
        if (debug) Log.d(LOG_TAG, "onActivityResult( requestCode: " + requestCode + ", resultCode: " + resultCode + ", intent: " + data + ")");


        // Whether the billing helper has handled the result.
        boolean handledByHelper = false;

        if (mHelper != null) {
            handledByHelper = mHelper.handleActivityResult(requestCode, resultCode, data);
            if (debug) Log.d(LOG_TAG, "onActivityResult handled by IABUtil.");
        }

        // Results the billing helper consumed, such as the purchase flow started with code 10101,
        // must not reach the branches below.
        if (!handledByHelper) {

            super.onActivityResult( requestCode, resultCode, data );

            // Only the voice result fills the name field. Every other result, including settings
            // (30), paste-as-text (0) and text import (13), reloads the lists.
            if ( requestCode == VOICE_RECOGNITION_REQUEST_CODE && resultCode == RESULT_OK) { // The list name has been entered by voice.

                // anadirLista is the view of the last dialog opened by openDialogListName. The
                // voice result is written into that dialog's name field.
                listNameEditText = (EditText)  anadirLista.findViewById( R.id.nombre_lista_nueva );

                ArrayList<String> thingsYouSaid = data.getStringArrayListExtra( RecognizerIntent.EXTRA_RESULTS );
                listNameEditText.setText(thingsYouSaid.get(0));
            } else if ( requestCode == 30 && resultCode == RESULT_CANCELED ) {
                populateList();
            } else if ( requestCode == 0 && resultCode == RESULT_OK ) { //work with the list created.
                populateList();
            } else {
                populateList();
            }
        }
    }

    private void textoALista() {
        Intent myIntent = new Intent(this, ActivityTextToList.class);
        startActivityForResult(myIntent, 0);
    }

    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
        // Handle navigation view item clicks here.
        int id = item.getItemId();

        if (id == R.id.action_settings) {
            // In fixed mode no drawer toggle is created, so the drawer is closed only in the
            // normal mode.
            if (!isDrawerFixed) mDrawer.closeDrawer(GravityCompat.START);
            // Request code 30 makes onActivityResult reload the lists on return from settings.
            startActivityForResult( new Intent( this, SettingsActivity.class ), 30);
            return true;
        }
        else if ( id == R.id.action_backup ) {
            if (!isDrawerFixed) mDrawer.closeDrawer(GravityCompat.START);
            startActivity( new Intent(this, BackupActivity.class ));
            // This activity is finished when backup opens, so returning from backup needs a fresh
            // start of this activity.
            finish();
        }
        else if ( id == R.id.action_paste) {
            if (!isDrawerFixed) mDrawer.closeDrawer(GravityCompat.START);
            textoALista();
        }
        else if (id == R.id.action_import) {
            if (!isDrawerFixed) mDrawer.closeDrawer(GravityCompat.START);
            startActivityForResult(new Intent(this, ImportTxtActivity.class), Lista.IMPORTAR_TXT);
        }
        else if (id == R.id.action_buy) {
            if (!isDrawerFixed) mDrawer.closeDrawer(GravityCompat.START);
            purchase();
        }
        else if (id == R.id.action_recommend) {
            if (!isDrawerFixed) mDrawer.closeDrawer(GravityCompat.START);
            onInviteClicked();
        }
        else if (id == R.id.action_information) {
            if (!isDrawerFixed) mDrawer.closeDrawer(GravityCompat.START);
            startActivity(new Intent(this, InformationActivity.class));
        } else {
            if (!isDrawerFixed) mDrawer.closeDrawer(GravityCompat.START);
        }

        return true;
    }


    /*
     ****************************************************************************************************
     * * * * * * * * * * * * * * * * * * * SHARE DIALOG * * * * * * * * * * * * * * * * * * * * * * * *
     ****************************************************************************************************
     */

    private void onInviteClicked() {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SEND);

        intent.putExtra(Intent.EXTRA_TEXT, this.getString(R.string.invitation_message));

        intent.setType("text/plain");
        startActivity(Intent.createChooser(intent, this.getString(R.string.invitation_title)));
    }

    /*
     ****************************************************************************************************
     * * * * * * * * * * * * * * * * * * EXPORT ASKING PERMISSION  * * * * * * * * * * * * * * * * * * *
     ****************************************************************************************************
    */

    public static final int PERMISSION_REQUEST_EXPORT_TXT = 13;
    /**
     * These codes are used both as permission request codes and as the switch values in
     * checkPermission.
     */
    private static final int PERMISSION_REQUEST_READ_BACKUP = 12;

    /**
     * Request the write permission needed to import the free database or to export a list.
     * @param mListToExportId_request
     */

    public void checkPermission(int permission, Long mListToExportId_request)
    {
        if (mListToExportId_request != null) {
            // A null id leaves the previous id in place. The id is kept in a field because the
            // export may only run later, in onRequestPermissionsResult.
            mListToExportId = mListToExportId_request;
        }

        // Both import and export depend on WRITE_EXTERNAL_STORAGE. Without it, an explanation
        // dialog is shown first and the system permission request follows only on accept.
        if (ContextCompat.checkSelfPermission(mContext, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // No permission to WRITE EXTERNAL STORAGE
            switch (permission) {
                case PERMISSION_REQUEST_EXPORT_TXT:
                    android.support.v7.app.AlertDialog.Builder dialogBuilder = new android.support.v7.app.AlertDialog.Builder(mContext, R.style.AlertDialogCustom);
                    dialogBuilder.setTitle(R.string.dialogoPermisoEscribirTitulo);
                    dialogBuilder.setMessage(getString(R.string.permisoExportTxt));

                    // Positive Click Listener
                    dialogBuilder.setPositiveButton(R.string.dialogoAceptar, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            ActivityCompat.requestPermissions(MainActivity.this,
                                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                    PERMISSION_REQUEST_EXPORT_TXT);
                        }
                    });

                    // Negative Click Listener
                    dialogBuilder.setNegativeButton(R.string.dialogoCancelar, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            Toast.makeText(mContext, R.string.permisoExportTxt, Toast.LENGTH_LONG).show();
                            dialog.cancel();
                        }
                    });

                    // Show positive button alert if permission refused.
                    dialogBuilder.setCancelable(true);
                    final android.support.v7.app.AlertDialog alertTxt = dialogBuilder.create();
                    alertTxt.show();
                    break;
                case PERMISSION_REQUEST_READ_BACKUP:
                    android.support.v7.app.AlertDialog.Builder dialogBackup = new android.support.v7.app.AlertDialog.Builder(mContext, R.style.AlertDialogCustom);
                    dialogBackup.setTitle(R.string.dialogoPermisoEscribirTitulo);
                    dialogBackup.setMessage(getString(R.string.permisoBackup));

                    // Positive Click Listener
                    dialogBackup.setPositiveButton(R.string.dialogoAceptar, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {

                            // Request permission using standard android dialog
                            ActivityCompat.requestPermissions(MainActivity.this,
                                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                    PERMISSION_REQUEST_READ_BACKUP);
                        }
                    });

                    // Negative Click Listener
                    dialogBackup.setNegativeButton(R.string.dialogoCancelar, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            Toast.makeText(mContext, R.string.permisoBackup, Toast.LENGTH_LONG).show();
                            dialog.cancel();
                        }
                    });

                    // Show positive button alert if permission refused.
                    dialogBackup.setCancelable(true);
                    final android.support.v7.app.AlertDialog alertBackup = dialogBackup.create();
                    alertBackup.show();
                    break;
                default:
                    break;
            }
        } else {

            // When the permission is already granted, the work runs at once and no dialog is
            // shown.
            switch (permission) {
                case PERMISSION_REQUEST_READ_BACKUP:
                    // Already have permission so do normal restore
                    ImportFreeAppDatabase backupImporter = new ImportFreeAppDatabase(mContext);
                    backupImporter.execute();
                    break;

                case PERMISSION_REQUEST_EXPORT_TXT:
                    // Already have permission so do normal export.
                    miLista.exportarLista(mListToExportId, mContext);
                    break;
                default:
                    break;
            }
        }
    }

    // Handler of the callback received when ActivityCompat.requestPermissions(...) is invoked
    @Override
    public void onRequestPermissionsResult( int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode) {
            case PERMISSION_REQUEST_READ_BACKUP:
                // Received permission result for BACKUP.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    //granted
                    ImportFreeAppDatabase backupImporter = new ImportFreeAppDatabase(mContext);
                    backupImporter.execute();
                } else {
                    Toast.makeText(mContext, R.string.permisoBackup, Toast.LENGTH_LONG).show();
                }
                break;

            case PERMISSION_REQUEST_EXPORT_TXT:
                // Received permission result for Export as txt
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    //granted
                    miLista.exportarLista(mListToExportId, mContext);
                } else {
                    Toast.makeText(mContext, R.string.permisoExportTxt, Toast.LENGTH_LONG).show();
                }
                break;
            default:
                break;
        }
    }



    /*
    * *
    * * *
    * * * IN-APP BILLING
    * * *
    * *
    */

    // Listener that's called when we finish querying the items and subscriptions we own
    IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
                if ( kan_debug ) Log.d(KAN_TAG, "Query inventory finished "+result.getMessage());

                if ( kan_debug ) Log.d(KAN_TAG, "Details:" + inventory.getSkuDetails("premium_lists"));

                // Have we been disposed of in the meantime? If so, quit.
                if ( mHelper == null ) return;

                // Is it a failure?
                if ( result.isFailure() ) {
                    Log.d(KAN_TAG, "Failed to query inventory: " + result);
                } else {

                    if ( kan_debug ) Log.d(KAN_TAG, "Query inventory was successful.");

                    Purchase premiumPurchase = inventory.getPurchase("premium_lists");
                    if (premiumPurchase != null) {

                        if ( kan_debug ) Log.d(KAN_TAG, "premiumPurchase is " + premiumPurchase);

                        // A purchase that fails the KanKeeper check is treated exactly like no
                        // purchase at all.
                        if (KanKeeper.verifyKan(premiumPurchase, mKanator)) {
                            loadPlusApp(premiumPurchase);
                        } else {
                            loadFreeApp();
                        }
                    }
                    else {
                        loadFreeApp();
                    }
                }

            if ( kan_debug ) Log.d(LOG_TAG, "Initial inventory query finished; enabling main UI.");
        }
    };

    // Callback for when a purchase is finished
    IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
        public void onIabPurchaseFinished(IabResult result, Purchase purchase) {

            if ( kan_debug ) Log.d(KAN_TAG, "Purchase finished: " + result + ", purchase: " + purchase);

            // if we were disposed of in the meantime, quit.
            if (mHelper == null) return;

            if (result.isFailure()) {
                if ( kan_debug ) Log.d(KAN_TAG, "Error purchasing: " + result);
                return;
            }

            if (KanKeeper.verifyKan(purchase, mKanator)) {

                loadPlusApp(purchase);

            } else {

                if ( kan_debug ) Log.d(KAN_TAG, "Error purchasing. Authenticity verification failed.");
                loadFreeApp();
            }
        }
    };

    /**
     * Loads the free version: hides the premium menu options and the button to import the free database
     */

    private void loadFreeApp() {

        if ( kan_debug ) Log.d(KAN_TAG, "User is NOT PREMIUM");

        // The stored license is set to false, so onResume will not restore the paid mode until a
        // verified purchase is found again.
        License.setLicense(mContext, false);

        mListAdapter = new ListAdapter(this, mDataBase, this, false);

        populateList();

        mFreeImportButton.setVisibility(View.GONE);

        // Menu items are picked by position, not by id. Reordering the drawer menu resource
        // changes which entries are hidden here and in loadPlusApp: positions 2 and 3 are the
        // premium-only entries and position 4 is the buy entry.
        mNavigationView.getMenu().getItem(2).setVisible(false);
        mNavigationView.getMenu().getItem(3).setVisible(false);
        mNavigationView.getMenu().getItem(4).setVisible(true);

    }

    /**
     * Loads the paid version: hides the option to purchase the full version and the button to import the free database,
     * and shows the premium menu options
     */

    private void loadPlusApp(Purchase purchase) {

        if ( kan_debug ) Log.d(KAN_TAG, "User is PREMIUM");

        // The stored license is set to true, so later onResume calls show the paid mode without
        // waiting for billing.
        License.setLicense(mContext, true);

        mListAdapter = new ListAdapter(this, mDataBase, this, true);

        populateList();

        mFreeImportButton.setVisibility(View.GONE);

        mNavigationView.getMenu().getItem(4).setVisible(false);
        mNavigationView.getMenu().getItem(2).setVisible(true);
        mNavigationView.getMenu().getItem(3).setVisible(true);

        if ( kan_debug ) Toast.makeText(mContext, "Plus version loaded", Toast.LENGTH_SHORT).show();
    }

    /** Purchase a full version of Lists */
    public void purchase() {

        if ( kan_debug ) Log.d(LOG_TAG, "Upgrade button clicked; launching purchase flow for upgrade.");

        // The encrypted payload goes with the purchase request. The purchase that comes back is
        // checked with the same mKanator in KanKeeper.verifyKan.
        String payload = mKanator.encrypt("kanload");

        if (mHelper != null) {
            try {
                // Request code 10101 is routed back through mHelper.handleActivityResult in
                // onActivityResult.
                mHelper.launchPurchaseFlow(MainActivity.this, "premium_lists", 10101,
                        mPurchaseFinishedListener, payload);
                if ( kan_debug ) Log.d(KAN_TAG, "Launching purchase flow with payload: "+payload);
            } catch (IabHelper.IabAsyncInProgressException e) {

                if ( kan_debug ) Log.d(KAN_TAG, "Error launching purchase flow. Another async operation in progress "+e.toString());
            }
        } else {
            Toast.makeText(mContext, R.string.billing_not_available, Toast.LENGTH_SHORT).show();
        }

    }

    // Load the paid version if the license has already been granted.
    @Override
    protected void onResume() {
        super.onResume();
        // mLicense is null while the EULA has not been agreed to, because onEulaAgreedTo has not
        // run yet. A stored license shows the paid UI without waiting for the inventory query.
        if (mLicense != null) {
            if (mLicense.gotLicense()) {
                // No purchase is available here. loadPlusApp does not use its argument in the body
                // shown.
                loadPlusApp(null);
            }
        }

    }

    // We're being destroyed. It's important to dispose of the helper here!
    @Override
    protected void onDestroy() {
        // The database is closed, the receiver unregistered and the helper disposed. Setting
        // mHelper to null makes pending billing callbacks return early.
        super.onDestroy();

        if (mDataBase != null) {
            mDataBase.close(); // to close the database
        }

        // very important:
        if (mBroadcastReceiver != null) {
            unregisterReceiver(mBroadcastReceiver);
        }

        // Destroy the helper
        if (kan_debug) Log.d(KAN_TAG, "Destroying helper.");
        if (mHelper != null) {
            mHelper.disposeWhenFinished();
            mHelper = null;
        }
    }

    // Notifies that an in app purchase was just performed
    @Override
    public void receivedBroadcast() {
        // Received a broadcast notification that the inventory of items has changed

        if ( kan_debug ) Log.d(KAN_TAG, "Received broadcast notification. Querying inventory.");
        try {
            // Each broadcast starts a new inventory query. If another billing operation is still
            // running, this update is skipped.
            mHelper.queryInventoryAsync(mGotInventoryListener);
        } catch (IabHelper.IabAsyncInProgressException e) {

            if ( kan_debug ) Log.d(KAN_TAG, "Error querying inventory. Another async operation in progress.");
        }
    }
}
