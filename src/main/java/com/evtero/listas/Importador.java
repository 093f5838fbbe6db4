/*
 * Imports either one text file or every .txt file directly inside a folder, after the user
 * confirms a dialog that names what will be read. dialogoConfirmoImportacion fills archImp and
 * stores the calling context, and its positive button starts importarArchivos, which reads both
 * fields; that method must therefore run before the task is created. The task passes each file in
 * turn to Lista.importarLista on a background thread while a non-cancelable progress dialog is
 * shown.
 */
package com.evtero.listas;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;

public class Importador {

	private final Context miContexto;
	private String quienImportar;
	private ArrayList<File> archImp;
	private File raizImp;
	private Context contextoQuienLlama;

	public Importador(Context contexto) {
		this.miContexto = contexto;
        // Each confirmation dialog starts it anew, so a file is imported once per accepted dialog.
        archImp = new ArrayList<>();
	}
	
	public Context getMiContexto() {
		return miContexto;
	}

	public void dialogoConfirmoImportacion(Context contextoClaseQueLlama, String rutaImportar) {
		
		contextoQuienLlama = contextoClaseQueLlama;
		quienImportar = rutaImportar;
		archImp.clear();
		
		AlertDialog.Builder builderImportar = new AlertDialog.Builder(contextoQuienLlama);
		builderImportar.setTitle(R.string.imp_tit);
		String mensa;
		
		// Un archivo suelto o todos los .txt de una carpeta
		raizImp = new File(quienImportar);
		String nombreArchImp = raizImp.getName(); 
		// A path that is neither a file nor a folder gets no message and leaves archImp empty, so
		// accepting imports nothing.
		if (raizImp.isFile()) {
			archImp.add(raizImp);
			mensa = contextoQuienLlama.getString(R.string.imp_untxt) + ": " + nombreArchImp;
			builderImportar.setMessage(mensa);
		}
		else if (raizImp.isDirectory()) {
			// For a folder holding a.txt and b.txt, the message becomes the imp_carpeta text, the
			// folder name and a newline, followed by "\na.txt\nb.txt\n"; subfolders are not
			// searched.
			mensa = "\n";
			File[] files = raizImp.listFiles();
			if (files != null) {
				for (File file : files) {
					if ((file.isFile()) && (file.getName().endsWith(".txt"))) {
						archImp.add(file);
						mensa = mensa + file.getName() + "\n";
					}
				}
			}
			mensa = contextoQuienLlama.getString(R.string.imp_carpeta) + " " + nombreArchImp + "\n" + mensa;
			builderImportar.setMessage(mensa);
		}
		
		builderImportar.setPositiveButton(R.string.dialogoAceptar, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogo, int res) {	
				new importarArchivos().execute();
			}
		});
		builderImportar.setNegativeButton(R.string.txt_cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dlg, int res) {
				archImp.clear();
				dlg.cancel();
			}
		});
		builderImportar.create();
		builderImportar.show();
	}
	
	public class importarArchivos extends AsyncTask<String, Void, Boolean> {
		
		/**
		 * Built with the caller's context when the task object is created, so contextoQuienLlama
		 * must already be set.
		 */
		private ProgressDialog miDialogo = new ProgressDialog(contextoQuienLlama);
		
		protected void onPreExecute() {
			miDialogo.setMessage(contextoQuienLlama.getString(R.string.importando));
			miDialogo.setCancelable(false);
			miDialogo.show();
		}

		@Override
		protected Boolean doInBackground(String... args) {
			
			Lista miLista = new Lista(contextoQuienLlama);
			
			for (File archivo : archImp) {
					// Añade el contenido del archivo a la BD de las listas
					miLista.importarLista(archivo, contextoQuienLlama);
			}
			// Returns true once every file has been handed to importarLista.
			return true;
		}
		
		protected void onPostExecute(final Boolean success) {		
			if (miDialogo.isShowing())
				miDialogo.dismiss();
	
			if (success) {
				Toast.makeText(contextoQuienLlama,R.string.imp_ok, Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(contextoQuienLlama, R.string.imp_no_ok, Toast.LENGTH_SHORT).show();
            }
		}
	}
}
