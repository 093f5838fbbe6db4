/*
 * Imports list data from the free app's backup into this app's 'nlistasplus.db'. In the background
 * it copies the backup file from external storage over the local 'nlistas.db'. Then onPostExecute,
 * on the main thread, reads that copy and appends its lists and articles to the plus database.
 * Lists go first so that nuevoIdListas can map each free list _id to the row id it got in the plus
 * database, and the article pass uses that map to attach each article to its new list. Both passes
 * place imported rows after existing ones by starting their order counter at the plus table's row
 * count.
 */
package com.evtero.listas;

import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Environment;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

// Esta clase importa datos de la versión gratuita de la aplicación (en caso de haberlos)
public class ImportFreeAppDatabase extends AsyncTask<String, Void, Boolean> {

    /**
     * Used for resources, dialogs and both databases, and cast to MyImportFreeDbCallback when the
     * import succeeds.
     */
    private final Context mContext;
    private final ProgressDialog miDialogo;
    /**
     * Maps each free list _id to the row id that insert returned in the plus database; it is
     * created only when the free 'mislistas' table has at least one row.
     */
    private HashMap<Integer, Integer> nuevoIdListas;
    private static final String LOG_TAG = "ImpFreeAsync";
    private final boolean debug = false;

    /**
     * Together these name the backup checked for in doInBackground, <external
     * storage>/nlists_backup/nlistas.db; copioFreeDB reads the same path and gives the local copy
     * the same file name.
     */
    public final static String NombreBD_free = "nlistas.db";
    public final static String DirEnSD_free = "nlists_backup";

    public ImportFreeAppDatabase(Context contexto) {
        mContext = contexto;
        // Created once per task; it is shown in onPreExecute and dismissed in onPostExecute, which
        // AsyncTask runs on the main thread.
        miDialogo = new ProgressDialog(mContext);
    }

    @Override
    protected void onPreExecute() {
        miDialogo.setMessage(mContext.getResources().getString(R.string.copiandoMens));
        miDialogo.show();
    }

    @Override
    protected Boolean doInBackground(final String... args) {
        // When the backup is absent this returns false without copying, so onPostExecute shows the
        // not-restored dialog; an IOException during the copy is logged and gives the same result.
        String backup_path = Environment.getExternalStorageDirectory() + "/" + DirEnSD_free + "/" + NombreBD_free;
        File f = new File(backup_path);
        if (f.exists()) {
            try {
                copioFreeDB();
                return true;
            }
            catch (IOException ex) {
                Log.v(LOG_TAG, "IOException " + ex);
                return false;
            }
        }
        else {
            return false;
        }
    }

    private void copioFreeDB() throws IOException{
        // Same file as the path checked in doInBackground, written here with the literal folder
        // and file name.
        File archBackup = new File(Environment.getExternalStorageDirectory() + "/nlists_backup/nlistas.db");
        FileInputStream myInputStream = new FileInputStream(archBackup);

        String outFileName = Environment.getDataDirectory() + "/data/com.evtero.listas/databases/nlistas.db";
        File outFile = new File(outFileName);

        // deleteDatabase removes the existing local 'nlistas.db' through the Context, so the copy
        // starts with no local database in place.
        if (outFile.exists()) {
            mContext.deleteDatabase("nlistas.db");
        }

        OutputStream myOutput = new FileOutputStream(outFileName);

        // transfer bytes from the input file to the output file
        byte[] buffer = new byte[1024];
        int length;
        // read returns -1 at end of stream, which ends the loop; each pass writes only the bytes
        // actually read, so a final partial block of 300 bytes is written as 300 and not 1024.
        while ((length = myInputStream.read(buffer))>0){
            myOutput.write(buffer, 0, length);
        }

        // Close the streams
        myOutput.flush();
        myOutput.close();
        myInputStream.close();
    }

    protected void onPostExecute(final Boolean success) {
        if (miDialogo.isShowing()) {
            miDialogo.dismiss();
        }

        if (success) {
            // Opens by name the copy just written as the source; the plus database is the
            // destination.
            SQLiteDatabase myDB_free = mContext.openOrCreateDatabase("nlistas.db", Context.MODE_PRIVATE, null);
            SQLiteDatabase myDB_plus = mContext.openOrCreateDatabase("nlistasplus.db", Context.MODE_PRIVATE, null);

            // Checks that the copied file holds a 'mislistas' table; when it does not, the else
            // branch closes both databases and shows the not-restored dialog.
            String queryTablaListas = "SELECT name FROM sqlite_master WHERE type='table' AND name='mislistas'";
            Cursor cTablaListas = myDB_free.rawQuery(queryTablaListas, null);
            if (cTablaListas.getCount() > 0) {

                // importamos las listas
                int numListas = 0;
                // Free lists are read in ascending orden, so the new orden values keep their
                // relative order.
                String[] camposListas = {"_id", "nombre", "orden", "fecha", "pmode"};
                Cursor cListasFree = myDB_free.query(
                        "mislistas",
                        camposListas,
                        null,
                        null, null, null,
                        "orden ASC"
                );

                // Nos quedamos con el número de listas en la versión plus para continuar ordenadamente a partir de ahí
                Cursor cListasPlus = myDB_plus.query(
                        "mislistas",
                        new String[]{"nombre", "orden", "fecha", "pmode"},
                        null,
                        null, null, null,
                        null
                );
                // numListas becomes the number of existing plus lists, so with 3 lists there the
                // first imported list gets orden 3, the next 4, and so on.
                if (cListasPlus != null) {
                    numListas = cListasPlus.getCount();
                }
                cListasPlus.close();

                if (cListasFree!= null && cListasFree.getCount() > 0) {
                    cListasFree.moveToFirst();

                    // En caso de que haya había algún otro backup ya restaurado, o la lista creada sea la misma, copiará otra id
                    // a la BD plus. Tengo que relacionar ese nuevo id con los artículos, para que no se pierda la relación
                    // y ese artículo de repente no esté en ninguna lista.
                    nuevoIdListas = new HashMap<Integer, Integer>();

                    // Each imported list keeps its name, date and mode; only orden is replaced,
                    // and the free _id serves only as the key in nuevoIdListas.
                    do  {
                        Integer idList = cListasFree.getInt(cListasFree.getColumnIndexOrThrow("_id"));
                        String nombre = cListasFree.getString(cListasFree.getColumnIndexOrThrow("nombre"));
                        String fecha = cListasFree.getString(cListasFree.getColumnIndexOrThrow("fecha"));
                        String modo = cListasFree.getString(cListasFree.getColumnIndexOrThrow("pmode"));

                        // insert binds the name as a parameter, so it is stored as it was read.
                        ContentValues values = new ContentValues();
                        values.put("nombre", nombre);
                        values.put("orden", numListas);
                        values.put("fecha", fecha);
                        values.put("pmode", modo);

                        numListas++;
                        // insert returns the new row id, or -1 on failure, and that value is
                        // stored as the list's new id; for example, free list 2 inserted as row 7
                        // adds the entry 2 to 7.
                        int nuevoId = (int) myDB_plus.insert("mislistas", null, values);
                        nuevoIdListas.put(idList, nuevoId);
                    }
                    while (cListasFree.moveToNext());
                }

                cListasFree.close();

                // Importamos los artículos...
                int ordenEnSec = 0;

                // prioridad is not read from the free table; every imported article is written
                // with prioridad 1.
                String[] columnas = {"listid", "nombre", "seccion", "orden"};
                Cursor cArticulosFree = myDB_free.query(
                        "articulo",
                        columnas,
                        null,
                        null, null, null,
                        "orden ASC"
                );

                // Número de artículos que ya hay en la versión plus, para continuar el orden a partir de ahí
                Cursor cArticulosPlus = myDB_plus.query(
                        "articulo",
                        new String[]{"listid", "nombre", "seccion", "orden"},
                        null,
                        null, null, null,
                        null
                );
                // ordenEnSec starts at the plus article count and is incremented before each
                // insert, so with 5 existing articles the first imported one gets orden 6, whereas
                // lists start at the count itself.
                if (cArticulosPlus != null) {
                    ordenEnSec = cArticulosPlus.getCount();
                }
                cArticulosPlus.close();

                if (cArticulosFree!= null) {
                    if (cArticulosFree.getCount() > 0) {
                        cArticulosFree.moveToFirst();

                        String arti;
                        String artiSeccion;
                        int idListaDelArticulo;

                        do {
                            arti = cArticulosFree.getString(cArticulosFree.getColumnIndexOrThrow("nombre"));
                            artiSeccion = cArticulosFree.getString(cArticulosFree.getColumnIndexOrThrow("seccion"));
                            idListaDelArticulo = cArticulosFree.getInt(cArticulosFree.getColumnIndexOrThrow("listid"));

                            // Stays 0 when the article's listid is not a key of nuevoIdListas;
                            // keys are unique, so at most one entry matches.
                            int idListaReal = 0;
                            // Tengo que mirar de todos los Ids de listas nuevas para cuál es el artículo de la nueva lista que se quedó huérfano
                            for (Map.Entry<Integer,Integer> entry : nuevoIdListas.entrySet()) {
                                if (entry.getKey().equals(idListaDelArticulo)) {
                                    idListaReal = entry.getValue();
                                }
                            }

                            // Quotes are doubled because these values are placed inside quoted
                            // literals of the SQL text built below; a null name or section becomes
                            // an empty string.
                            arti = addSlashes(arti);
                            artiSeccion = addSlashes(artiSeccion);

                            ordenEnSec++;

                            // Every value, numbers included, is written as a quoted literal, for
                            // example VALUES ('7','it''s','Fruta','1','6').
                            myDB_plus.execSQL("INSERT INTO articulo " + "(listid, nombre,seccion,prioridad,orden)" +
                                    " VALUES ('" + idListaReal + "','" + arti + "','" + artiSeccion + "','1'" + ",'" + ordenEnSec + "');");

                        } while (cArticulosFree.moveToNext());
                    }

                }

                // Cursors and both databases are closed before the toast and the callback run.
                cArticulosFree.close();
                cTablaListas.close();
                myDB_free.close();
                myDB_plus.close();

                // Avisamos a la actividad de que la importación ha terminado
                Toast.makeText(mContext, mContext.getResources().getString(R.string.restaurada_OK_Gratis), Toast.LENGTH_SHORT).show();

                // Throws ClassCastException if the context does not implement
                // MyImportFreeDbCallback; the callback is reached only on this branch, not when
                // the table is missing or the copy failed.
                MyImportFreeDbCallback activity = (MyImportFreeDbCallback) mContext;
                activity.onFreeDbImportSuccess();
            }
            else {
                // No existe la tabla en la base de datos de la versión Free
                cTablaListas.close();
                myDB_free.close();
                myDB_plus.close();
                // The positive button only dismisses the dialog; because the dialog is cancelable,
                // back also closes it.
                DialogInterface.OnClickListener listenerNoGratis = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (which == DialogInterface.BUTTON_POSITIVE) {
                            dialog.dismiss();
                        }
                    }
                };

                AlertDialog.Builder builder_importar = new AlertDialog.Builder(mContext, R.style.AlertDialogCustom);
                String titulo = mContext.getResources().getString(R.string.importar_gratis);
                builder_importar.setTitle(titulo);
                String msg = mContext.getResources().getString(R.string.restaurada_NO_Gratis);
                builder_importar.setMessage(msg);
                builder_importar.setPositiveButton(R.string.dialogoAceptar, listenerNoGratis);
                builder_importar.setCancelable(true);
                builder_importar.create();
                builder_importar.show();

            }
        }
        else {
            // Algún error
            DialogInterface.OnClickListener listenerNoGratis = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (which == DialogInterface.BUTTON_POSITIVE) {
                        dialog.dismiss();
                    }
                }
            };

            // Same dialog as in the missing-table case, reached here when the backup is absent or
            // the copy threw.
            AlertDialog.Builder builder_importar = new AlertDialog.Builder(mContext, R.style.AlertDialogCustom);
            String titulo = mContext.getResources().getString(R.string.importar_gratis);
            builder_importar.setTitle(titulo);

            String msg = mContext.getResources().getString(R.string.restaurada_NO_Gratis);
            builder_importar.setMessage(msg);
            builder_importar.setPositiveButton(R.string.dialogoAceptar, listenerNoGratis);
            builder_importar.setCancelable(true);
            builder_importar.create();
            builder_importar.show();
        }
    }

    /**
     * Returns the text with every single quote doubled, or an empty string for null. For "it's"
     * the quote is found at i = 2 and a second quote is inserted before it; the extra i++ plus the
     * loop's own step move i to 4, past both quotes. Without that skip, the loop would keep
     * meeting the quote it had just shifted and never end.
     */
    public static String addSlashes(String slasheame) {
        // Duplica las comillas simples para poder usar el texto en SQL
        if (slasheame == null) return "";
        StringBuffer str = new StringBuffer(slasheame);
        for (int i = 0; i < str.length(); i++) {
            char c = str.charAt(i);
            if (c == '\'') {
                str.insert(i, "'");
                i++;
            }
        }

        return str.toString();
    }

    /**
     * Must be implemented by the Context passed to the constructor; onFreeDbImportSuccess is
     * called after the lists and articles have been written to the plus database and the success
     * toast has been shown.
     */
    public interface MyImportFreeDbCallback {
        public void onFreeDbImportSuccess();
    }
}
