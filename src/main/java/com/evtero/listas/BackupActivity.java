/*
 * Backs up and restores the app's database file and also runs an in-app purchase that unlocks a
 * licensed mode. Export copies the database into a folder on external storage, zips that folder,
 * and offers the zip through a share chooser. Restore runs as a chain: the user picks a file,
 * onActivityResult accepts it only by exact name and MIME type, and records the kind in
 * mRestoreType. DownloadBackupFile then copies the file to a restore folder, UnzipRestoreFile
 * unpacks it (zip files only), and RestoreDatabase overwrites the live database. Each task starts
 * the next one from onPostExecute on the UI thread. Both flows first pass through checkPermission,
 * and onRequestPermissionsResult uses the same request codes.
 */
package com.evtero.listas;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.OpenableColumns;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.Button;
import android.widget.Toast;

import com.evtero.listas.kan.IabBroadcastReceiver;
import com.evtero.listas.kan.IabHelper;
import com.evtero.listas.kan.IabResult;
import com.evtero.listas.kan.KanKeeper;
import com.evtero.listas.kan.License;
import com.evtero.listas.kan.Purchase;
import com.evtero.listas.kan.PurchaseInfoGPlay;
import com.evtero.listas.utils.Unzipper;
import com.evtero.listas.utils.Utils;
import com.evtero.listas.utils.Zipper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.channels.FileChannel;
import java.util.HashMap;

import org.jasypt.util.text.BasicTextEncryptor;

public class BackupActivity extends AppCompatActivity implements ImportFreeAppDatabase.MyImportFreeDbCallback {

    private static final String LOG_TAG = "BackupActivity";
    /**
     * Tag for the purchase and license log lines, which are kept apart from the LOG_TAG backup
     * messages.
     */
    public static final String KAN_TAG = "KanBackup";
    /**
     * Built once, when the class loads, from the external storage root. Export writes both the
     * copied database and the zip into this one folder.
     */
    public static final String BACKUP_FOLDER_PATH = Environment.getExternalStorageDirectory() + "/nlists_backup_zip";
    /**
     * Holds the downloaded copy of the picked backup and its unzipped contents. RestoreDatabase
     * deletes the whole folder after a successful restore.
     */
    public static final String APP_RESTORE_FOLDER = Environment.getExternalStorageDirectory() + "/nlists_restore";
    /**
     * Ends in a slash, so paths built by appending "/..." get a double separator, which
     * java.io.File tolerates.
     */
    public static final String APP_RESTORE_UNZIP_FOLDER = APP_RESTORE_FOLDER + "/unzipped/";

    /**
     * Request code for the file picker. It is distinct from the 10101 passed to
     * launchPurchaseFlow, because onActivityResult receives both kinds of result.
     */
    private static final int BACKUP_SELECT_CODE = 1;

    // permission request codes
    private static final int PERMISSION_EXPORT_DB = 10;
    /**
     * Three codes serve both as the argument to checkPermission and as the permission request
     * code, so they must stay distinct from each other. Both checkPermission and
     * onRequestPermissionsResult dispatch on them.
     */
    private static final int PERMISSION_IMPORT_DB = 11;
    private static final int PERMISSION_IMPORT_FREE = 12;

    private Button exportButton;
    private Button importButton;
    /**
     * Framework AlertDialog builders, built once in onCreate. The other dialogs use the
     * support-library builder with a custom style.
     */
    private AlertDialog.Builder dialogoNoPuedoImportar;
    private AlertDialog.Builder dialogoImpGratis;
    private HashMap<Integer, Integer> nuevoIdListas;
    /**
     * Either "zip" or "db". It is set in onActivityResult before DownloadBackupFile starts, and
     * that task reads it in both doInBackground and onPostExecute, so it must be assigned first.
     */
    private String mRestoreType;

    // kan purchase tools
    private Context mContext;
    /**
     * Encrypts the purchase payload and is handed to KanKeeper.verifyKan when a purchase finishes.
     */
    private BasicTextEncryptor mKanator; // for encrypting kan
    /**
     * The buy card, shown or hidden by toggleBuyCard according to mLicense.gotLicense().
     */
    private View mBuy_card;
    private License mLicense;
    /**
     * Null when billing setup failed. Each use checks for null: purchase then shows a toast, and
     * onActivityResult handles every result itself.
     */
    private IabHelper mHelper;
    private IabBroadcastReceiver mBroadcastReceiver;
    private final boolean debug = false;
    /**
     * With both flags false, all the purchase logging and the debug toast are skipped.
     */
    private boolean kan_debug = false;

    /**
     * Only MEDIA_MOUNTED counts as available. Export writes files, so read-only media is treated
     * the same as no media.
     */
    public static boolean externalStorageAvailable() {
        boolean mExternalStorageAvailable;
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            // We can read and write the media
            mExternalStorageAvailable = true;
        } else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
            // We can only read the media, which is not enough
            mExternalStorageAvailable = false;
        } else {
            // Something else is wrong. It may be one of many other states, but all we need to know is we can neither read nor write
            mExternalStorageAvailable = false;
        }
        return mExternalStorageAvailable;
    }

    /**
     * Doubles every single quote, so "it's" becomes "it''s". The i++ after the insert skips the
     * quote just added, so the loop never finds it again and repeats forever. A null input gives
     * "".
     */
    public static String addSlashes(String s) {
        if (s == null)
            return "";
        StringBuffer sb = new StringBuffer(s);
        for (int i = 0; i < sb.length(); i++) {
            if (sb.charAt(i) == '\'') {
                sb.insert(i, '\'');
                i++;
            }
        }
        return sb.toString();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before the findViewById calls below; otherwise they return null
        // and toggleBuyCard fails.
        setContentView(R.layout.activity_backup);

        // Create kan objects
        mContext = this;
        mBuy_card = findViewById(R.id.buy_card);
        mLicense = License.getInstance(this);

        // create crypto
        mKanator = new BasicTextEncryptor();
        mKanator.setPassword("YOUR_ENCRYPTOR_PASSWORD");

        /////////////////////////////////
        // CREATE InApp BILLING HELPER //
        /////////////////////////////////
        if (debug || kan_debug) Log.d(KAN_TAG, "Creating IAB helper.");
        mKanator = new BasicTextEncryptor();
        mKanator.setPassword("YOUR_ENCRYPTOR_PASSWORD");
        // Setup finishes asynchronously. Until the callback runs, mHelper is non-null even if
        // billing will later turn out to be unavailable.
        mHelper = new IabHelper(this, "YOUR_BASE64_ENCODED_PUBLIC_KEY");
        mHelper.enableDebugLogging(kan_debug);

        if (debug || kan_debug) Log.d(KAN_TAG, "Starting setup.");
        mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            public void onIabSetupFinished(IabResult result) {
                if (debug || kan_debug) Log.d(KAN_TAG, "Setup finished.");
                // On failure the helper is dropped, so later code falls back to its "billing not
                // available" paths.
                if (!result.isSuccess()) {
                    // Oh noes, there was a problem.
                    if (kan_debug)
                        Log.d(KAN_TAG, "Problem setting up in-app billing: " + result);
                    mHelper = null; // if IAB is not available, unset helper
                    return;
                }
                // Have we been disposed of in the meantime? If so, quit.
                if (mHelper == null) return;

                if (kan_debug) Log.d(KAN_TAG, "Setup successful.");
            }
        });

        // Check kan
        toggleBuyCard();

        ActionBar actionBar = getSupportActionBar();
        // The action bar can be absent depending on the theme, hence the null check. The up button
        // is handled in onOptionsItemSelected.
        if (null != actionBar) actionBar.setDisplayHomeAsUpEnabled(true);

        exportButton = (Button) findViewById(R.id.exportar);
        // The buttons only open confirmation dialogs. The actual work starts after the positive
        // button and the permission check.
        exportButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                showExportDialog();
            }
        });

        importButton = (Button) findViewById(R.id.importar);
        importButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                showImportDialog();
            }
        });

        // diálogo para importar la base de datos de la versión gratis
        final DialogInterface.OnClickListener dialogoOnClickListener = new
                DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            // There is no break, so a positive click runs checkPermission and then
                            // falls into the cancel below, which closes the dialog either way.
                            case DialogInterface.BUTTON_POSITIVE:
                                checkPermission(PERMISSION_IMPORT_FREE);
                            case DialogInterface.BUTTON_NEGATIVE: // Botón Cancelar
                                dialog.cancel();
                                break;
                        }
                    }
                };
        // Confirming this dialog goes through checkPermission with PERMISSION_IMPORT_FREE, which
        // ends in ImportFreeAppDatabase.
        dialogoImpGratis = new AlertDialog.Builder(this);
        dialogoImpGratis.setTitle(R.string.dialogoImpGratisTitulo);
        dialogoImpGratis.setMessage(R.string.dialogoImpGratisMens);
        dialogoImpGratis.setPositiveButton(R.string.dialogoAceptar, dialogoOnClickListener);
        dialogoImpGratis.setNegativeButton(R.string.dialogoCancelar, dialogoOnClickListener);
        dialogoImpGratis.setCancelable(true);


        // aviso de que no se puede importar
        final DialogInterface.OnClickListener dialogoNoPuedoImportarOnClickListener = new
                DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // pass
                    }
                };
        // The listener does nothing; the dialog dismisses itself when its button is pressed.
        dialogoNoPuedoImportar = new AlertDialog.Builder(this);
        dialogoNoPuedoImportar.setMessage(R.string.restaurada_NO_Gratis);
        dialogoNoPuedoImportar.setPositiveButton(R.string.dialogoAceptar,
                dialogoNoPuedoImportarOnClickListener);
        dialogoNoPuedoImportar.setCancelable(true);

    }

    /**
     * kan stuff
     */
    private void toggleBuyCard() {

        // if we got license hide buy params
        if (mLicense.gotLicense()) {
            // Runs at start-up and after every license change, so the card always matches the
            // stored license state.
            mBuy_card.setVisibility(View.GONE);
        } else {
            mBuy_card.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Purchases
     */
    public void purchase(View arg0) {

        if (kan_debug) Log.d(LOG_TAG, "Upgrade button clicked; launching purchase flow for upgrade.");

        // generate the payload string
        String payload = mKanator.encrypt("kanload");
        // A null helper means setup failed or has not produced a helper, so the user gets a toast
        // instead of a purchase flow.
        if (mHelper != null) {
            try {
                // The result comes back through onActivityResult with request code 10101, and is
                // handed to mHelper.handleActivityResult before any backup handling. If another
                // helper operation is still running, the exception is only logged and the user
                // sees nothing.
                mHelper.launchPurchaseFlow(this, "premium_lists", 10101, mPurchaseFinishedListener, payload);
                if (kan_debug)
                    Log.d(KAN_TAG, "Launching purchase flow with payload: " + payload);
            } catch (IabHelper.IabAsyncInProgressException e) {
                if (kan_debug)
                    Log.d(KAN_TAG, "Error launching purchase flow. Another async operation in progress " + e.toString());
            }
        } else {
            Toast.makeText(mContext, R.string.billing_not_available, Toast.LENGTH_SHORT).show();
        }
    }

    // Callback for when a purchase is finished
    IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new
            IabHelper.OnIabPurchaseFinishedListener() {
                // Four outcomes: helper gone (nothing happens), failure (logged only), verified
                // purchase (licensed), and failed verification (license cleared).
                public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
                    if (kan_debug)
                        Log.d(KAN_TAG, "Purchase finished: " + result + ", purchase: " + purchase);

                    // if we were disposed of in the meantime, quit.
                    if (mHelper == null) return;

                    if (result.isFailure()) {
                        if (kan_debug) Log.d(KAN_TAG, "Error purchasing: " + result);
                        return;
                    }

                    // User got premium => load plus App
                    if (KanKeeper.verifyKan(purchase, mKanator)) {
                        // Verification uses the same mKanator that encrypted the payload in
                        // purchase().
                        loadPlusApp(purchase);
                    } else {
                        if (kan_debug)
                            Log.d(KAN_TAG, "Error purchasing. Authenticity verification failed.");
                        loadFreeApp();
                    }
                }
            }; //  onIabPurchaseFinished()

    /**
     * Loads the plus version into the app
     */
    private void loadPlusApp(Purchase purchase) {
        if (debug || kan_debug) Log.d(KAN_TAG, "User is PREMIUM");

        // The stored license flag is set through the static License.setLicense. The purchase
        // details go through the mLicense instance.
        License.setLicense(mContext, true);

        // save the kan confirmation in case need revocation
        if (purchase != null) {
            // The purchase is null when this is called from onActivityResult only to refresh the
            // views. In that case no purchase info is written, and the existing record is kept.
            PurchaseInfoGPlay purchaseInfo = new
                    PurchaseInfoGPlay(purchase.getOrderId(),
                    purchase.getPackageName(), purchase.getSku(), purchase.getPurchaseTime(),
                    purchase.getPurchaseState(), purchase.getDeveloperPayload(),
                    purchase.getToken());
            mLicense.setPurchaseInfo(purchaseInfo);
        }

        if (debug || kan_debug)
            Toast.makeText(mContext, "Plus version loaded", Toast.LENGTH_SHORT).show();

        // update Views (hide kan stuff)
        toggleBuyCard();
    }

    /**
     * Loads the free version into the app
     */
    private void loadFreeApp() {

        if (debug || kan_debug) Log.d(KAN_TAG, "User is NOT PREMIUM");

        // Sets the flag to false and clears the saved purchase info, then hides or shows the card
        // to match.
        License.setLicense(mContext, false);

        // clear the object keeping the kan confirmation
        mLicense.setPurchaseInfo(null);

        toggleBuyCard();
    }

    /**
     * Shows the export data dialog
     */
    private void showExportDialog() {
        final DialogInterface.OnClickListener dialogoOnClickListener = new
                DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {

                            case DialogInterface.BUTTON_POSITIVE:
                                // The storage check comes before the permission check, so an
                                // unmounted card shows the error dialog without ever asking for
                                // permission. Both branches then fall through to the cancel below.
                                if (externalStorageAvailable()) {
                                    // make backup
                                    checkPermission(PERMISSION_EXPORT_DB);
                                } else {
                                    Log.e(LOG_TAG, "No external storage found");
                                    showCantExportDialog();
                                }
                            case DialogInterface.BUTTON_NEGATIVE: // Botón Cancelar
                                dialog.cancel();
                                break;
                        }
                    }
                };

        android.support.v7.app.AlertDialog.Builder dialogoExportar;
        // Uses the support-library dialog with the custom style, unlike the framework builders
        // kept as fields.
        dialogoExportar = new android.support.v7.app.AlertDialog.Builder(BackupActivity.this, R.style.AlertDialogCustom);
        dialogoExportar.setTitle(R.string.dialogoExpTitulo);
        dialogoExportar.setMessage(R.string.dialogoExpMens);
        dialogoExportar.setPositiveButton(R.string.dialogoAceptar, dialogoOnClickListener);
        dialogoExportar.setNegativeButton(R.string.dialogoCancelar, dialogoOnClickListener);
        dialogoExportar.setCancelable(true);

        dialogoExportar.create();
        dialogoExportar.show();
    }

    /**
     * Shows the import data dialog
     */
    private void showImportDialog() {
        final DialogInterface.OnClickListener dialogoOnClickListener = new
                DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // No break, so the dialog is cancelled after checkPermission
                                // starts the picker or the permission request.
                                checkPermission(PERMISSION_IMPORT_DB);
                            case DialogInterface.BUTTON_NEGATIVE: // Botón Cancelar
                                dialog.cancel();
                                break;
                        }
                    }
                };

        android.support.v7.app.AlertDialog.Builder dialogoImportar;
        dialogoImportar = new android.support.v7.app.AlertDialog.Builder(BackupActivity.this, R.style.AlertDialogCustom);
        dialogoImportar.setTitle(R.string.dialogoImpTitulo);
        // The two %s placeholders are filled with the only file names onActivityResult will
        // accept.
        dialogoImportar.setMessage(String.format(getResources().getString(R.string.dialogoImpMens), "nlists_backup.zip", "nlistas.db"));
        dialogoImportar.setCancelable(true);
        dialogoImportar.setPositiveButton(R.string.dialogoAceptar, dialogoOnClickListener);
        dialogoImportar.setNegativeButton(R.string.dialogoCancelar, dialogoOnClickListener);

        dialogoImportar.create();
        dialogoImportar.show();
    }

    /**
     * Shows alert dialog telling user that cannot export data
     */
    private void showCantExportDialog() {
        final DialogInterface.OnClickListener dialogoOnClickListener = new
                DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: // Botón Aceptar
                                dialog.cancel();
                                break;
                        }
                    }
                };

        android.support.v7.app.AlertDialog.Builder dialogoNoPuedoExportar;
        dialogoNoPuedoExportar = new android.support.v7.app.AlertDialog.Builder(BackupActivity.this, R.style.AlertDialogCustom);
        dialogoNoPuedoExportar.setTitle(R.string.backup_error);
        // The message shows the full path of the zip that export would have written.
        dialogoNoPuedoExportar.setMessage(String.format(getResources().getString(R.string.sinBackup), BACKUP_FOLDER_PATH + "/nlists_backup.zip"));
        dialogoNoPuedoExportar.setPositiveButton(R.string.dialogoAceptar, dialogoOnClickListener);
        dialogoNoPuedoExportar.setCancelable(true);

        dialogoNoPuedoExportar.create();
        dialogoNoPuedoExportar.show();
    }

    /**
     * Shows alert dialog telling user that cannot find/import data
     */
    private void showCantImportDialog() {
        final DialogInterface.OnClickListener dialogoOnClickListener = new
                DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // "Try again" reopens the system file picker straight away,
                                // without another permission check.
                                showDialogChooseBackup();
                                break;
                            case DialogInterface.BUTTON_NEGATIVE: // Botón Cancelar
                                dialog.cancel();
                                break;
                        }
                    }
                };

        android.support.v7.app.AlertDialog.Builder dialogoNoEncuentroBackup;
        dialogoNoEncuentroBackup = new android.support.v7.app.AlertDialog.Builder(BackupActivity.this, R.style.AlertDialogCustom);
        dialogoNoEncuentroBackup.setTitle(R.string.backup_error);
        dialogoNoEncuentroBackup.setMessage(String.format(getResources().getString(R.string.backup_no_encuentro), "nlists_backup.zip", "nlistas.db"));
        dialogoNoEncuentroBackup.setPositiveButton(R.string.try_again, dialogoOnClickListener);
        dialogoNoEncuentroBackup.setNegativeButton(R.string.dialogoCancelar, dialogoOnClickListener);
        dialogoNoEncuentroBackup.setCancelable(true);

        dialogoNoEncuentroBackup.create();
        dialogoNoEncuentroBackup.show();
    }

    /**
     * Alert dialog telling user that cannot restore db at this moment
     */
    private void showCantRestoreDialog() {
        final DialogInterface.OnClickListener dialogoOnClickListener = new
                DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Shares the retry path with showCantImportDialog: the user picks
                                // a file again and the whole download, unzip and restore chain
                                // runs again.
                                showDialogChooseBackup();
                                break;
                            case DialogInterface.BUTTON_NEGATIVE: // Botón Cancelar
                                dialog.cancel();
                                break;
                        }
                    }
                };

        android.support.v7.app.AlertDialog.Builder dialogoNoPuedoRestaurar;
        dialogoNoPuedoRestaurar = new android.support.v7.app.AlertDialog.Builder(BackupActivity.this, R.style.AlertDialogCustom);
        dialogoNoPuedoRestaurar.setTitle(R.string.backup_error);
        dialogoNoPuedoRestaurar.setMessage(getResources().getString(R.string.restore_cant_unzip));
        dialogoNoPuedoRestaurar.setPositiveButton(R.string.try_again, dialogoOnClickListener);
        dialogoNoPuedoRestaurar.setNegativeButton(R.string.dialogoCancelar, dialogoOnClickListener);
        dialogoNoPuedoRestaurar.setCancelable(true);

        dialogoNoPuedoRestaurar.create();
        dialogoNoPuedoRestaurar.show();
    }

    /**
     * Alert dialog telling user that backup restore successful
     */
    private void showRestoreSuccessDialog() {
        final DialogInterface.OnClickListener dialogoOnClickListener = new
                DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Only the positive button returns to the main activity, which
                                // then opens the restored database. Cancel leaves the user on this
                                // screen.
                                launchMainActivity();
                                break;
                            case DialogInterface.BUTTON_NEGATIVE: // Botón Cancelar
                                dialog.cancel();
                                break;
                        }
                    }
                };

        android.support.v7.app.AlertDialog.Builder dialogoRestaurada;
        dialogoRestaurada = new android.support.v7.app.AlertDialog.Builder(BackupActivity.this, R.style.AlertDialogCustom);
        dialogoRestaurada.setTitle(R.string.dialogoImpTitulo);
        dialogoRestaurada.setMessage(getResources().getString(R.string.restaurada_OK));
        dialogoRestaurada.setPositiveButton(R.string.dialogoAceptar, dialogoOnClickListener);
        dialogoRestaurada.setNegativeButton(R.string.dialogoCancelar, dialogoOnClickListener);
        dialogoRestaurada.setCancelable(true);

        dialogoRestaurada.create();
        dialogoRestaurada.show();
    }

    /**
     * Launches the main app activity
     */
    private void launchMainActivity() {
        // Finishes this screen first, then starts MainActivity with CLEAR_TOP and NEW_TASK, which
        // removes any activities stacked above an existing MainActivity. Back, up, restore success
        // and free-database import all leave through here.
        finish();
        Intent intent = new Intent(mContext, com.evtero.listas.MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    @Override
    public void onBackPressed() {
        // The super call finishes the activity, and MainActivity is then started explicitly.
        super.onBackPressed();
        launchMainActivity();
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                launchMainActivity();
                break;
        }
        // Returns true for every item, so every menu selection is treated as consumed, not just
        // home.
        return true;
    }

    /**
     * Checks permission
     */
    private void checkPermission(final int permissionConstant) {
        // Only WRITE_EXTERNAL_STORAGE is checked. When it is missing, a rationale dialog comes
        // first. Its positive button requests the permission, and the answer arrives in
        // onRequestPermissionsResult under the same code. Its negative button shows a toast.
        if (ContextCompat.checkSelfPermission(mContext, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            android.support.v7.app.AlertDialog.Builder dialogoRazonPermisoEscribir = new android.support.v7.app.AlertDialog.Builder(mContext, R.style.AlertDialogCustom);
            dialogoRazonPermisoEscribir.setTitle(R.string.dialogoPermisoEscribirTitulo);
            dialogoRazonPermisoEscribir.setMessage(getString(R.string.permisoBackup));

            dialogoRazonPermisoEscribir.setPositiveButton(R.string.dialogoAceptar, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    ActivityCompat.requestPermissions(BackupActivity.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionConstant);
                }
            });
            dialogoRazonPermisoEscribir.setNegativeButton(R.string.dialogoCancelar, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Toast.makeText(mContext, R.string.permisoBackup, Toast.LENGTH_LONG).show();
                    dialog.cancel();
                }
            });
            dialogoRazonPermisoEscribir.setCancelable(true);
            dialogoRazonPermisoEscribir.create().show();
        } else {
            // The permission is already granted, so this does the same dispatch as
            // onRequestPermissionsResult's granted branches. A code not listed here does nothing.
            switch (permissionConstant) {
                case PERMISSION_IMPORT_DB:
                    showDialogChooseBackup();
                    break;
                case PERMISSION_IMPORT_FREE:
                    // The activity itself is passed as the context, and it implements
                    // ImportFreeAppDatabase's callback interface through onFreeDbImportSuccess.
                    new ImportFreeAppDatabase(mContext).execute();
                    break;
                case PERMISSION_EXPORT_DB:
                    new CreateDbBackup().execute();
                    break;
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // An empty grantResults array, from a cancelled request, is treated as a denial, as is any
        // result other than PERMISSION_GRANTED.
        switch (requestCode) {
            case PERMISSION_IMPORT_DB: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    showDialogChooseBackup();
                } else {
                    Toast.makeText(mContext, R.string.permisoBackup, Toast.LENGTH_LONG).show();
                }
                break;
            }
            case PERMISSION_IMPORT_FREE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    new ImportFreeAppDatabase(mContext).execute();
                } else {
                    Toast.makeText(mContext, R.string.permisoBackup, Toast.LENGTH_LONG).show();
                }
                break;
            }
            case PERMISSION_EXPORT_DB: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    new CreateDbBackup().execute();
                } else {
                    Toast.makeText(mContext, R.string.permisoBackup, Toast.LENGTH_LONG).show();
                }
                break;
            }
        }
    }

    /**
     * Shows system dialog for user to choose the backup file to restore
     */
    private void showDialogChooseBackup() {
        // The picker allows any type. onActivityResult filters afterwards by MIME type and display
        // name. CATEGORY_OPENABLE limits the choices to URIs that openInputStream can read.
        Intent selectBackupIntent = new Intent(Intent.ACTION_GET_CONTENT);
        selectBackupIntent.setType("*/*");
        selectBackupIntent.putExtra(Intent.EXTRA_SUBJECT, "nlists_backup.zip");
        selectBackupIntent.addCategory(Intent.CATEGORY_OPENABLE);
        try {
            startActivityForResult(Intent.createChooser(selectBackupIntent, getResources().getString(R.string.txt_sel_backup)), BACKUP_SELECT_CODE);
        } catch (ActivityNotFoundException ex) {
            Toast.makeText(this, String.format(getResources().getString(R.string.backup_no_encuentro), "nlists_backup.zip", "nlistas.db"), Toast.LENGTH_SHORT).show();
            Log.e(LOG_TAG, "User has no intent to select backup files");
        }
    }

    /**
     * First guesses from the extension in the URI string, then falls back to the content resolver.
     * A path ending in nlists_backup.zip gives "zip" and so application/zip. A document URI with
     * no extension yields an empty extension with no MIME match, so the resolver's type is used.
     * The result can still be null.
     */
    public String getMimeType(Uri uri) {
        String mimeType = null;

        // first try to guess the type from the file extension
        String extension = MimeTypeMap.getFileExtensionFromUrl(uri.toString());
        if (extension != null) {
            mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        }

        // otherwise ask the content resolver
        if (mimeType == null) mimeType = getContentResolver().getType(uri);
        return mimeType;
    }

    /**
     * Results are first offered to the billing helper. Only when there is no helper, or it
     * declines, are they treated as a license refresh or a backup selection.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent resultData) {

        // Pass on the activity result to the helper for handling
        if (mHelper == null || !mHelper.handleActivityResult(requestCode, resultCode, resultData)) {

            Uri uri = null;

            super.onActivityResult(requestCode, resultCode, resultData);

            // if we were handling kan purchase and the activity is notified, update views
            if (mLicense.gotLicense()) {
                loadPlusApp(null);
            }

            // now do the backup stuff
            super.onActivityResult(requestCode, resultCode, resultData);

            // if it's backup file to import
            if (requestCode == BACKUP_SELECT_CODE) {
                // Only two exact pairs are accepted: "nlists_backup.zip" with application/zip
                // becomes "zip", and "nlistas.db" with application/octet-stream becomes "db". Any
                // other name, such as "nlists_backup (1).zip", any other type, a null type, or a
                // cancelled picker leads to showCantImportDialog.
                if (resultCode == Activity.RESULT_OK) {

                    // check that is the right backup
                    uri = resultData.getData();
                    // check correct filetype and name
                    String filetype = getMimeType(uri);
                    // The display name comes from the OpenableColumns.DISPLAY_NAME column. The
                    // cursor is moved to its first row before it is read, and it is closed after
                    // the checks.
                    Cursor returnCursor =
                            getContentResolver().query(uri, null, null, null, null);
                    int nameIndex = returnCursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                    returnCursor.moveToFirst();
                    String filename = returnCursor.getString(nameIndex);

                    if (filetype != null) {
                        if ((filetype.equals("application/zip")) && (filename.equals("nlists_backup.zip"))) {
                            mRestoreType = "zip";
                            // mRestoreType is already set at this point, which DownloadBackupFile
                            // relies on.
                            new DownloadBackupFile().execute(uri);
                        } else {
                            if ((filetype.equals("application/octet-stream")) && (filename.equals("nlistas.db"))) {
                                mRestoreType = "db";
                                new DownloadBackupFile().execute(uri);
                            } else {
                                showCantImportDialog();
                            }
                        }
                    } else {
                        showCantImportDialog();
                    }
                    returnCursor.close();
                } else {
                    showCantImportDialog();
                }
            }
        }
    }

    /**
     * Leaves for the main activity once the free-version database has been imported.
     */
    @Override
    public void onFreeDbImportSuccess() {
        launchMainActivity();
    }

    /**
     * Copies the database file to the backup folder and zips it.
     */
    private class CreateDbBackup extends AsyncTask<String, Void, Boolean> {
        /**
         * Created when the task is constructed, shown in onPreExecute, and dismissed in
         * onPostExecute only if it is still showing.
         */
        private final ProgressDialog mProgressDialog =
                new ProgressDialog(BackupActivity.this, getProgressDialogStyle());
        private File mBackupFile;
        private String mZipFile;

        @Override
        protected void onPreExecute() {
            mProgressDialog.setMessage(getString(R.string.copiandoMens));
            mProgressDialog.show();
        }

        /**
         * Copies the database into the backup folder, then zips that folder into nlists_backup.zip
         * inside it. It returns false on an IOException or when Zipper reports failure, and
         * onPostExecute turns that into a toast.
         */
        protected Boolean doInBackground(String... args) {

            // A fixed path under the data directory, built from the package name and the database
            // file name.
            String dbPath = Environment.getDataDirectory() + "/data/com.evtero.listas/databases/nlistas.db";
            File dbFile = new File(dbPath);
            File backupFolder = new File(BACKUP_FOLDER_PATH);
            // The folder is created on demand. If mkdirs fails, createNewFile below throws and the
            // export returns false.
            if (!backupFolder.exists()) backupFolder.mkdirs();
            mBackupFile = new File(backupFolder, dbFile.getName());

            try {
                // createNewFile does nothing if the file exists. The FileOutputStream in copyFile
                // then truncates and overwrites it, so an older copy is replaced.
                mBackupFile.createNewFile();
                copyFile(dbFile, mBackupFile);

            } catch (IOException e) {
                Log.e("Exporting database to " + mBackupFile.getAbsolutePath(), e.toString());
                return false;
            }

            File zipSource = new File(BACKUP_FOLDER_PATH);
            mZipFile = BACKUP_FOLDER_PATH + "/nlists_backup.zip";
            Zipper zipper = new Zipper();
            if (zipper.zipFiles(zipSource.getAbsolutePath(), mZipFile)) {
                return true;
            } else {
                Log.e(LOG_TAG, "Error creating zip " + mZipFile);
                return false;
            }
        }

        /**
         * On success the zip is shared through FileProvider, whose authority must match a provider
         * declared by the app. The read grant flag only applies to URIs in the data or ClipData,
         * so the URI is also set as ClipData besides EXTRA_STREAM.
         */
        protected void onPostExecute(Boolean result) {
            if (mProgressDialog.isShowing()) mProgressDialog.dismiss();
            if (result) {
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
                shareIntent.setType("application/zip");
                shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                shareIntent.putExtra(Intent.EXTRA_SUBJECT, "nlists_backup.zip");

                // grant read access to the backup file to the app chosen by the user
                Uri backupFileUri = FileProvider.getUriForFile(mContext, "com.evtero.listas.backupsprovider", new File(mZipFile));
                shareIntent.putExtra(Intent.EXTRA_STREAM, backupFileUri);
                shareIntent.setClipData(ClipData.newRawUri("", backupFileUri));

                ((Activity) mContext).startActivity(Intent.createChooser(shareIntent, mContext.getString(R.string.enviar_backup)));

            } else {
                Toast.makeText(BackupActivity.this, R.string.copiada_NO, Toast.LENGTH_SHORT).show();
            }
        }

        /**
         * Copies in one transferTo call from position 0 over the source's size. If opening the
         * destination throws, outChannel stays null and only the input channel is closed.
         */
        void copyFile(File src, File dst) throws IOException {
            FileChannel inChannel = new FileInputStream(src).getChannel();
            FileChannel outChannel = null;
            try {
                outChannel = new FileOutputStream(dst).getChannel();
                inChannel.transferTo(0, inChannel.size(), outChannel);
            } finally {
                if (inChannel != null) inChannel.close();
                if (outChannel != null) outChannel.close();
            }
        }

    }

    /**
     * Copies the picked content URI into APP_RESTORE_FOLDER, as nlists_backup.zip or nlistas.db
     * according to mRestoreType. On success onPostExecute starts UnzipRestoreFile for a zip, or
     * passes the file's path straight to RestoreDatabase for a database. On failure the import
     * error dialog is shown.
     */
    private class DownloadBackupFile extends AsyncTask<Uri, Void, Boolean> {
        private final ProgressDialog mProgressDialog =
                new ProgressDialog(BackupActivity.this, getProgressDialogStyle());
        private Uri mBackupFileUri;
        private File mRestoreFile;

        @Override
        protected void onPreExecute() {
            mProgressDialog.setMessage(getString(R.string.restore_downloading_zip));
            mProgressDialog.show();
        }

        protected Boolean doInBackground(Uri... args) {
            mBackupFileUri = args[0];
            if (mRestoreType.equals("zip")) {
                mRestoreFile = new File(APP_RESTORE_FOLDER + "/nlists_backup.zip");
            } else {
                mRestoreFile = new File(APP_RESTORE_FOLDER + "/nlistas.db");
            }

            File restoreFolder = new File(APP_RESTORE_FOLDER);
            // The folder must exist before createRestoreFile opens a FileOutputStream inside it.
            if (!restoreFolder.exists()) restoreFolder.mkdirs();

            try {
                createRestoreFile();
                // The existence check confirms the copy produced a file. An open or read failure
                // comes out as an IOException, which the catch below handles.
                if (mRestoreFile.exists()) {
                    return true;
                } else {
                    Log.e(LOG_TAG, "Error creating restore file: " + mRestoreFile.getAbsolutePath());
                    return false;
                }
            } catch (IOException e) {
                Log.e(LOG_TAG, "Error opening backup file to restore " + e.toString());
                return false;
            }
        }

        /**
         * Streams the content through a 1 KB buffer until read returns 0 or -1. Both streams are
         * closed in finally, so a failed write still releases the input. openInputStream throws
         * FileNotFoundException, which is an IOException, so the caller catches it.
         */
        private void createRestoreFile() throws IOException {
            InputStream is = getContentResolver().openInputStream(mBackupFileUri);
            String restoreFileName = mRestoreFile.getAbsolutePath();
            OutputStream os = null;
            try {
                os = new FileOutputStream(restoreFileName);

                byte[] buffer = new byte[1024];
                int length;
                while ((length = is.read(buffer)) > 0) {
                    os.write(buffer, 0, length);
                }
                os.flush();
            } finally {
                if (os != null) os.close();
                is.close();
            }
        }

        protected void onPostExecute(Boolean result) {
            if (mProgressDialog.isShowing()) mProgressDialog.dismiss();
            if (result) {
                if (mRestoreType.equals("zip")) {
                    String zipPath = mRestoreFile.getAbsolutePath();
                    new UnzipRestoreFile().execute(zipPath);
                } else {// already db file
                    String dbPath = mRestoreFile.getAbsolutePath();
                    new RestoreDatabase().execute(dbPath);
                }
            } else {
                BackupActivity.this.showCantImportDialog();
            }
        }
    }

    /**
     * Unpacks the downloaded zip into APP_RESTORE_UNZIP_FOLDER with Unzipper. On success it passes
     * "" to RestoreDatabase, which means "use the default unzipped path". On failure it shows the
     * cannot-restore dialog.
     */
    private class UnzipRestoreFile extends AsyncTask<String, Void, Boolean> {
        private final ProgressDialog mProgressDialog =
                new ProgressDialog(BackupActivity.this, getProgressDialogStyle());

        @Override
        protected void onPreExecute() {
            mProgressDialog.setMessage(getString(R.string.restore_unzipping));
            mProgressDialog.show();
        }

        protected Boolean doInBackground(String... args) {
            String zipPath = args[0];
            String unzipPath = APP_RESTORE_UNZIP_FOLDER;
            Unzipper unzipper = new Unzipper(zipPath, unzipPath);
            boolean result = unzipper.unzip();

            if (result) {
                return true;
            } else {
                Log.e(LOG_TAG, "Error unzipping to " + unzipPath);
                return false;
            }
        }

        protected void onPostExecute(Boolean result) {
            if (mProgressDialog.isShowing()) mProgressDialog.dismiss();
            if (result) {
                new RestoreDatabase().execute("");
            } else {
                BackupActivity.this.showCantRestoreDialog();
            }
        }
    }

    /**
     * Overwrites the app's live database file with the chosen backup. On success it deletes the
     * restore folder and shows the success dialog. Any missing file or IOException produces the
     * cannot-restore dialog.
     */
    private class RestoreDatabase extends AsyncTask<String, Void, Boolean> {
        private final ProgressDialog mProgressDialog =
                new ProgressDialog(BackupActivity.this, getProgressDialogStyle());

        @Override
        protected void onPreExecute() {
            mProgressDialog.setMessage(getString(R.string.restore_copying));
            mProgressDialog.show();
        }

        protected Boolean doInBackground(String... args) {
            String dbBackupPath;
            // The default assumes the archive unpacks into a nlists_backup_zip folder, which is
            // the last segment of BACKUP_FOLDER_PATH that export zips.
            String defaultDbPath = APP_RESTORE_UNZIP_FOLDER + "/nlists_backup_zip/nlistas.db";
            // An empty argument comes from UnzipRestoreFile. Any other value is the database file
            // path passed by DownloadBackupFile.
            if (args[0].equals("")) {
                dbBackupPath = defaultDbPath;
            } else {
                dbBackupPath = args[0];
            }

            File newDatabase = new File(dbBackupPath);
            if (newDatabase.exists()) {
                try {
                    boolean result = replaceDatabase(newDatabase.getPath());
                    Log.v(LOG_TAG, "replaced: " + result);
                    return result;
                } catch (IOException e) {
                    Log.e(LOG_TAG, "Error restoring database: " + e);
                    return false;
                }
            } else {
                Log.v(LOG_TAG, "newDatabase.exists() is false");
                return false;
            }
        }

        /**
         * Writes through a 1 KB buffer into the fixed database path. FileOutputStream truncates
         * the file first, so a failure part-way leaves a shortened database. It returns true
         * whenever no exception is thrown.
         */
        private boolean replaceDatabase(String dbBackupPath) throws IOException {
            InputStream is = new FileInputStream(dbBackupPath);
            String dbCurrentPath = Environment.getDataDirectory() + "/data/com.evtero.listas/databases/nlistas.db";
            OutputStream os = null;
            try {
                os = new FileOutputStream(dbCurrentPath);

                byte[] buffer = new byte[1024];
                int length;
                while ((length = is.read(buffer)) > 0) {
                    os.write(buffer, 0, length);
                }
                os.flush();
            } finally {
                if (os != null) os.close();
                is.close();
            }
            return true;
        }

        /**
         * The restore folder, with the downloaded file and the unzipped contents, is deleted only
         * on success. After a failure it stays, and the next download overwrites the file in it.
         */
        protected void onPostExecute(Boolean result) {
            if (mProgressDialog.isShowing()) mProgressDialog.dismiss();
            if (result) {
                // delete the files opened for restore
                File restoreFile = new File(APP_RESTORE_FOLDER);
                Utils.deleteRecursive(restoreFile, false, LOG_TAG);
                // show success
                BackupActivity.this.showRestoreSuccessDialog();
            } else {
                BackupActivity.this.showCantRestoreDialog();
            }
        }
    }

    /**
     * Style for progreess dialog while copying
     *
     * @return resources id for progress dialog style
     */
    public int getProgressDialogStyle() {
        // Read in each task's field initializer, so every progress dialog gets the same custom
        // style when the task is constructed.
        return R.style.AlertDialogCustom;
    }

}
