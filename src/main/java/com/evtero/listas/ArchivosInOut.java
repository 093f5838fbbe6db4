/*
 * Static helpers for reading and writing plain-text files in a character encoding the caller
 * chooses, plus a dialog to report the outcome. Importar reads a whole file into one string, line
 * by line; Exportar writes a string to a .txt file inside a folder under external storage,
 * creating that folder when needed, and returns the file's full path. Neither method throws:
 * failures are logged and turn into an empty string or null. avisoExportado shows a message in a
 * dialog with a single OK button.
 */
package com.evtero.listas;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Environment;
import android.util.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;

public class ArchivosInOut {

    /**
     * Lee un archivo de texto con la codificación indicada.
     * @param file     /storage/emulated/0/listado_compra.txt
     */
    public static String Importar(final File file, final String enconding) {

        String fileContent = "";
        try {
            FileInputStream fIn = new FileInputStream(file);
            InputStreamReader isr = new InputStreamReader(fIn, enconding);
            BufferedReader bufferedReader = new BufferedReader(isr);
            StringBuilder sb = new StringBuilder();
            String line;
            // Each line gets '\n' appended, so line endings become '\n' and the result ends with
            // one even if the file did not, e.g. "a\r\nb" gives "a\nb\n".
            while ((line = bufferedReader.readLine()) != null) {
                sb.append(line).append('\n');
            }
            // The content is assigned only after the whole file is read, so any failure returns an
            // empty string rather than partial text.
            fileContent = new String(sb);
            bufferedReader.close();
        } catch (FileNotFoundException e) {
            Log.e("IO", "FileNotFoundException catch error al importar txt: " + e.toString());
        } catch (IOException e) {
            Log.e("IO", "IOException catch error al importar txt: " + e.toString());
        }
        return fileContent;
    }

    /**
     * Exporta las listas en txt
     * @param encondingFile La codificación del archivo, p. ej. "Cp1252"
     * @param contenido El texto a exportar
     * @param nameExpor El nombre de la lista para nombrar el archivo a exportar
     */
    public static String Exportar(final String nameExpor, final String contenido,
                                  final String encondingFile, final String localPath) {
        // localPath is taken relative to the external storage root.
        File localDir = new File(Environment.getExternalStorageDirectory(), localPath);

        if (!localDir.exists()) {
            if (!localDir.mkdirs()) {
                Log.v("IO Export", "Error! No he creado dir: " + localDir.getPath());
                // Returns null when the folder cannot be created.
                return null;
            } else {
                Log.v("IO Export", "He creado dir: " + localDir.getPath());
            }
        }
        // Spaces and slashes become underscores and the name is lowercased, e.g. "Lista Compra/2"
        // gives "/lista_compra_2.txt"; the leading slash joins it to the folder path.
        final String exportName = '/' + nameExpor.replace(" ", "_").replace("/", "_").toLowerCase() + ".txt";
        try {
            // An existing file with the same name is overwritten.
            FileOutputStream fOut = new FileOutputStream(localDir + exportName);
            OutputStreamWriter outputStreamWriter = new OutputStreamWriter(fOut, encondingFile);
            BufferedWriter bufferedWriter = new BufferedWriter(outputStreamWriter);
            bufferedWriter.write(contenido);
            bufferedWriter.flush();
            bufferedWriter.close();
            return localDir + exportName;
        } catch (IOException e) {
            Log.v("IO Export", "IOException catch error al exportar txt: " + e.toString());
            return null;
        }
    }

    public static void avisoExportado(String mensaje, Context context) {
        AlertDialog.Builder exportarBuilder = new AlertDialog.Builder(context);
        // The dialog cannot be dismissed by back or outside touches, only by the OK button.
        exportarBuilder.setMessage(mensaje).setCancelable(false)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
        AlertDialog alert = exportarBuilder.create();
        alert.show();
    }
}
