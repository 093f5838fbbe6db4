/*
 * Lets the user browse device storage for .txt files to import; in each folder it shows only the
 * .txt files and the subfolders that hold a .txt somewhere beneath them. onCreate sets the root
 * (external storage when FileUtils reports a card, else the system root directory), the start
 * folder (the saved one, or else the root) and the RecyclerView with ImportFileAdapter. It then
 * calls checkPermission, which fills the list at once if read permission is already held, or else
 * asks for it and leaves the filling to onRequestPermissionsResult. fill builds the ExploradorItem
 * list for one folder and hands it to the adapter, recording the folder in mCurrentDirectoryPath
 * so that onSaveInstanceState can keep it across recreation.
 */
package com.evtero.listas;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.evtero.listas.adapters.ImportFileAdapter;
import com.evtero.listas.utils.FileUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ImportTxtActivity extends AppCompatActivity  {

    private Context mContext;
    private boolean debug = false;

    /**
     * Bundle keys for the root and current folder paths.
     */
    private static final String RAIZ_DIR = "nombreRaiz";
    private static final String CURRENT_DIR = "mCurrentDirectoryPath";

    private final String LOG_TAG = "TxtExplorer";
    /**
     * fill offers no parent entry at this path, so the user cannot browse above it.
     */
    private String mRootDirectoryPath;  // Root dir
    /**
     * Null until it is restored from a Bundle or set by fill; onSaveInstanceState writes it out.
     */
    private String mCurrentDirectoryPath; // Current dir

    private LinearLayout mEmptyView;
    private TextView mDirectoryNameTextView;
    private TextView mFileTypeTextView;
    private RecyclerView mListView;
    /**
     * The folder that is passed to fill once permission is held; it is set only in onCreate and
     * fill does not update it.
     */
    private File currentDir;
    private ImportFileAdapter adapter;

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        setContentView(R.layout.activity_import_txt);

        mContext = this;

        ActionBar miActionBar = getSupportActionBar();
        if (miActionBar != null) {
            miActionBar.setDisplayHomeAsUpEnabled(true);
        }

        if (FileUtils.tengoTarjetaSD()) {
            // With a card, the root is the external storage directory; otherwise it is the system
            // root directory given by Environment.
            mRootDirectoryPath = new File(Environment.getExternalStorageDirectory(), "").getPath();
        }
        else {
            mRootDirectoryPath = new File(Environment.getRootDirectory(), "/").getPath();
        }

        // After recreation, browsing resumes in the saved folder; on a fresh start this is null
        // and the root is used below.
        mCurrentDirectoryPath = (icicle == null) ? null : (String) icicle
                .getSerializable(CURRENT_DIR);

        if (debug)
            Log.v(LOG_TAG, "onCreate mCurrentDirectoryPath "
                + mCurrentDirectoryPath + " mRootDirectoryPath "
                + mRootDirectoryPath);

        mDirectoryNameTextView = (TextView) findViewById(R.id.tituloDirectorio);
        mFileTypeTextView = (TextView) findViewById(R.id.tipoArchivos);
        mEmptyView = (LinearLayout) findViewById(R.id.empty_view);
        mListView = (RecyclerView) findViewById(R.id.file_list);

        LinearLayoutManager llm = new LinearLayoutManager(this);
        llm.setOrientation(LinearLayoutManager.VERTICAL);
        mListView.setLayoutManager(llm);

        mListView.setHasFixedSize(true);

        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(mListView.getContext(),
                llm.getOrientation());
        Drawable drawable = getDrawable(R.drawable.list_divider);
        dividerItemDecoration.setDrawable(drawable);
        mListView.addItemDecoration(dividerItemDecoration);

        // The adapter gets data only through fill's setData, so the list stays empty until
        // permission is confirmed.
        adapter = new ImportFileAdapter(mContext);
        mListView.setAdapter(adapter);

        if (mCurrentDirectoryPath != null) {
            currentDir = new File(mCurrentDirectoryPath);
        }
        else {
            currentDir = new File(mRootDirectoryPath);
        }

        // Lista.IMPORTAR_TXT also serves as the request code that onRequestPermissionsResult
        // matches.
        checkPermission(Lista.IMPORTAR_TXT);
    }

    // Rellena la lista con los .txt y las carpetas que contienen alguno
    public void fill(File f) {
        if (debug) Log.v(LOG_TAG, "fill()" + f.getPath());

        // Recorded first so the saved state follows the folder on screen.
        mCurrentDirectoryPath = f.getPath();
        // listFiles returns null when f cannot be listed; the loop below then throws inside the
        // try, and the screen shows only the parent entry if one applies.
        File[] dirs = f.listFiles();

        mFileTypeTextView.setText(R.string.tipo_archivo);

        String parentDir = f.getName();
        // getName is empty for the filesystem root "/", which is then labelled with the
        // root-directory string.
        if (parentDir.equals("")) {
            mDirectoryNameTextView.setText(getString(R.string.directorio_actual) + " " + getString(R.string.directorio_raiz));
        }
        else {
            mDirectoryNameTextView.setText(getString(R.string.directorio_actual) + " " + parentDir);
        }

        List<ExploradorItem> dir = new ArrayList<ExploradorItem>();
        List<ExploradorItem> fls = new ArrayList<ExploradorItem>();
        List<ExploradorItem> fin = new ArrayList<ExploradorItem>();

        try {
            for (File ff : dirs) {
                if (ff.isDirectory()) {
                    // Tengo que saber si en ese directorio hay algún txt para mostrarlo o no,
                    // si no va a guiarlo al usuario ya que al entrar no verá no hay nada.
                    Boolean aDirTxt = false;

                    // A folder is listed only if one of its direct children is a .txt file or a
                    // folder under which tengoTxt finds a .txt; the break stops at the first hit.
                    File[] files = ff.listFiles();
                    if (files != null) {
                        for(File file1 : files) {
                            aDirTxt = tengoTxt(file1);
                            if (aDirTxt) break;
                        }
                    }

                    if (aDirTxt) {
                        ExploradorItem file = new ExploradorItem ( ff.getName() , "Folder", ff.getAbsolutePath());
                        dir.add(file);
                    }
                }
                else if ( ff.getName().endsWith(".txt")) {
                    // Files count only when the name ends in lowercase ".txt", so NOTES.TXT is not
                    // listed; the subtitle shows the size in bytes.
                    ExploradorItem file = new ExploradorItem(ff.getName(), getString(R.string.tamanyo_archivo) + " " + ff.length() + " bytes", ff.getAbsolutePath());
                    fls.add(file);
                }
            }
        }
        catch(Exception e) {

        }

        // The final order comes from sorting fin with ExploradorItem's ordering; because
        // Collections.sort is stable, items that compare equal keep the files-then-folders order
        // set by the two addAll calls.
        Collections.sort(dir);
        Collections.sort(fls);
        fin.addAll(fls);
        fin.addAll(dir);

        // Junto ficheros y directorios y los ordeno todos juntos
        Collections.sort(fin);

        // Added after sorting so the back entry always stays at index 0; it carries the parent's
        // path, so choosing it moves up one level.
        if (!f.getPath().equals(mRootDirectoryPath) && f.getParent() != null) {
            // añado la opción de retroceder a la carpeta padre
            ExploradorItem file = new ExploradorItem(getString(R.string.volver_filemanager), "Parent Directory", f.getParent());
            fin.add(0, file);
        }

        // The parent entry counts here, so below the root the list is shown even when a folder
        // holds nothing to import; the empty view appears only at the root, or at a folder with no
        // parent, when nothing qualifies.
        if (fin.size() > 0) {
            // Si existen items en la lista, le digo que esconda el mensaje de vacío y a la vez que muestre la lista.
            mEmptyView.setVisibility(View.GONE);
            mListView.setVisibility(View.VISIBLE);
        }
        else {
            // Le digo que me muestre el mensaje en pantalla y a la vez que esconda la lista de archivos y directorios.
            mEmptyView.setVisibility(View.VISIBLE);
            mListView.setVisibility(View.GONE);
        }

        adapter.setData(fin);
    }

    /**
     * Returns true for a file whose name ends in ".txt", or for a folder with such a file at any
     * depth. The search is depth-first and stops at the first match, and a folder whose listFiles
     * is null counts as having none.
     */
    private boolean tengoTxt(File ff) {
        Boolean vuelta = false;

        if (ff.isDirectory()) {
            File[] files = ff.listFiles();
            if (files != null) {
                for(File file1 : files) {
                    if (file1.isDirectory()) {
                        if (tengoTxt(file1)) {
                            vuelta = true;
                            break;
                        }
                    }
                    else {
                        if (file1.getName().endsWith(".txt")) {
                            vuelta = true;
                            break;
                        }
                    }
                }
            }
        }
        else {
            if ( ff.getName().endsWith(".txt")) {
                vuelta = true;
            }
        }

        return vuelta;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState){
        super.onSaveInstanceState(outState);
        // Both paths are kept so onRestoreInstanceState can restore the same root and folder.
        outState.putSerializable(CURRENT_DIR, mCurrentDirectoryPath);
        outState.putSerializable(RAIZ_DIR, mRootDirectoryPath);
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Runs after onCreate, so these values overwrite the root computed there; currentDir was
        // already set in onCreate from the same saved folder.
        mCurrentDirectoryPath = (String) savedInstanceState.getSerializable(CURRENT_DIR);
        mRootDirectoryPath = (String) savedInstanceState.getSerializable(RAIZ_DIR);
    }

    private void checkPermission (final int permissionConstant) {
        // Without READ_EXTERNAL_STORAGE the list is not filled; the dialog explains why, and only
        // its positive button asks the system, using permissionConstant as the request code.
        if (ContextCompat.checkSelfPermission(mContext, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            AlertDialog.Builder builderPermiso = new AlertDialog.Builder(mContext, R.style.AlertDialogCustom);
            String mensa = getString(R.string.permisoTxt);
            builderPermiso.setTitle(R.string.dialogoPermisoEscribirTitulo);
            builderPermiso.setMessage(mensa);
            builderPermiso.setPositiveButton(R.string.dialogoAceptar, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    String[] permissions = { "android.permission.READ_EXTERNAL_STORAGE" };
                    ActivityCompat.requestPermissions(ImportTxtActivity.this, permissions, permissionConstant);
                }
            });
            builderPermiso.setNegativeButton(R.string.dialogoCancelar, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    String mensa = getString(R.string.permisoTxt);
                    // Declining shows the explanation again as a toast and leaves the list empty.
                    Toast.makeText(mContext, mensa, Toast.LENGTH_LONG).show();
                    dialog.cancel();
                }
            });
            builderPermiso.setCancelable(true);
            builderPermiso.create();
            builderPermiso.show();
        }
        else {
            // Only Lista.IMPORTAR_TXT triggers a fill; other constants do nothing here.
            switch (permissionConstant) {
                case Lista.IMPORTAR_TXT:
                    fill(currentDir);
                    break;
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        switch (requestCode) {
            case Lista.IMPORTAR_TXT: {
                 // An empty grantResults array, which the system gives when the request is
                 // interrupted, is handled the same as a denial.
                 if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                     fill(currentDir);
                 }
                else {
                     String mensa = getString(R.string.permisoTxt);
                     Toast.makeText(mContext, mensa, Toast.LENGTH_LONG).show();
                 }
            }
        }
    }
}
