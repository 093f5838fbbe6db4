package com.evtero.listas;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.channels.FileChannel;

/**
 * Copies the app database file to external storage (export) or back over the app's copy (import)
 * on a background task.
 */
public class Backup extends Activity {
	public static final String NombreBD = "nlistas.db";
	public static final String DirEnSD = "nlists_backup";
	/**
	 * Appended to Environment.getDataDirectory(), this gives "/data" + RutaBD + NombreBD =
	 * "/data/data/com.evtero.listas/databases/nlistas.db".
	 */
	public static final String RutaBD = "/data/com.evtero.listas/databases/";

	/**
	 * Picks the copy direction. "telSD" exports to external storage and "SDtel" restores from it.
	 */
	private String Direccion = "";
	private static final int AYUDA_ID = Menu.FIRST+1;
	private ImageButton exportarBot;
	private ImageButton importarBot;
	private AlertDialog.Builder dialogoExp;
	private AlertDialog.Builder dialogoImp;
	private Button volverButton;
	private BaseDatos miPorteroBD;	
	private Button botHome;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.backup);
		
		miPorteroBD = new BaseDatos(this);
		miPorteroBD.open();
		
		//Iniciamos el botón Home 
		botHome = (Button) findViewById(R.id.botHome);
		botHome.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});

		// Habilito el botón de la ActionBar
		if(VersionAndroid.isAndroid30()){
			// Get a reference to the action bar
			ActionBar actionBar = getActionBar();
			actionBar.setDisplayHomeAsUpEnabled(true);
			
			// Indico el subtítulo
			actionBar.setSubtitle(getString(R.string.menu_backup));
		}
		
		/**
		 * Botón para exportar al que le añadimos un dialogo que preguntará si se desea
		 * exportar
		 */
		
		// Botón
		exportarBot = (ImageButton) findViewById(R.id.exportar);
		// Dialogo
		DialogInterface.OnClickListener escuchoDialogoExp = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				switch (which){
				case AlertDialog.BUTTON_POSITIVE:
					if (BackupActivity.externalStorageAvailable()) {
						// The database connection is closed before its file is copied.
						miPorteroBD.close();
						Direccion = "telSD";
						new MuevoBaseDatosSD().execute();
					} else {
						Toast.makeText(Backup.this, R.string.sinSD, Toast.LENGTH_SHORT).show();
					}
				case AlertDialog.BUTTON_NEGATIVE:
					dialog.cancel();
					break;
				}
			}
		};

		// Creo el dialogo y le indico el titulo y mensaje
		dialogoExp = new AlertDialog.Builder(this);
		dialogoExp.setTitle(R.string.dialogoExpTitulo);
		dialogoExp.setMessage(R.string.dialogoExpMens);

		// Añado botones y establezco el dialogo volátil
		dialogoExp.setPositiveButton(R.string.dialogoAceptar, escuchoDialogoExp);
		dialogoExp.setNegativeButton(R.string.dialogoCancelar, escuchoDialogoExp);
		// Back or an outside tap dismisses the dialog without copying.
		dialogoExp.setCancelable(true);

		// Le añado el listener al botón
		exportarBot.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				dialogoExp.create().show();
			}

		});

		
		/**
		 * Botón para importar al que le añadimos un dialogo que preguntará si se
		 * desea importar
		 */
		
		importarBot = (ImageButton) findViewById(R.id.importar);
		//Dialogo
		DialogInterface.OnClickListener escuchoDialogoImp = new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {
				switch (which){
				case AlertDialog.BUTTON_POSITIVE:
					if (BackupActivity.externalStorageAvailable()) {
						miPorteroBD.close();
						Direccion = "SDtel";
						new MuevoBaseDatosSD().execute();
					} else {
						Toast.makeText(Backup.this, getString(R.string.sinBackup, Environment.getExternalStorageDirectory() + "/" + DirEnSD + "/" + NombreBD), Toast.LENGTH_SHORT).show();
					}
				case AlertDialog.BUTTON_NEGATIVE:
					dialog.cancel();
					break;
				}
			}

		};

		// Creo el dialogo y le indico el titulo y mensaje
		dialogoImp = new AlertDialog.Builder(this);
		dialogoImp.setTitle(R.string.dialogoImpTitulo);
		dialogoImp.setMessage(getString(R.string.dialogoImpMens, DirEnSD + "/" + NombreBD, NombreBD));

		// Añado botones y establezco el dialogo volátil
		dialogoImp.setPositiveButton(R.string.dialogoAceptar, escuchoDialogoImp);
		dialogoImp.setNegativeButton(R.string.dialogoCancelar, escuchoDialogoImp);
		dialogoImp.setCancelable(true);

		// Le añado el listener al botón
		importarBot.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				dialogoImp.create().show();
			}

		});
		
		/**
		 * Creo el botón para volver hacia atrás
		 */
		volverButton = (Button) findViewById(R.id.botBack);
		volverButton.setOnClickListener(new View.OnClickListener() {

			public void onClick(View view) {
				setResult(RESULT_OK);
				finish();
			}
		});
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		menu.add(0, AYUDA_ID, 1, R.string.menu_ayuda).setIcon(R.drawable.ic_menu_ayuda);	
		return true;
	}
	
	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		switch (item.getItemId()) {
			case AYUDA_ID:
				Intent i = new Intent(this, Ayuda.class);
				startActivity(i);
				return true;
			case android.R.id.home:
				// app icon in action bar clicked; go home
				finish();
				return true;
			default:
				return super.onMenuItemSelected(featureId, item);
		}
	}
	
	/**Duplico las comillas simples para escaparlas*/
	public static String addSlashes(String s) {
		// Doubles each single quote, so "l'aigua" becomes "l''aigua". The i++ steps past the
		// inserted quote so it is not doubled again. Null returns "".
		if (s != null) {
			StringBuffer s2 = new StringBuffer(s);
			for (int i = 0; i < s2.length(); i++) {
				if (s2.charAt(i) == ('\'')) {
					s2.insert(i++, "'");
				}
			}

			return s2.toString();
		} else {
			return "";
		}
	}
	
	/**Compruebo si tengo una tarjeta SD*/	
	public static boolean tengoTarjetaSD() {
		boolean mExternalStorageWriteable = false;
		String state = Environment.getExternalStorageState();

		// Only MEDIA_MOUNTED counts, so read-only media also returns false.
		if(Environment.MEDIA_MOUNTED.equals(state)) {
		    // We can read and write the media
		    mExternalStorageWriteable = true;
		} else if(Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
		    // We can only read the media
		    mExternalStorageWriteable = false;
		} else {
		    // Something else is wrong. It may be one of many other states, 
			//but all we need to know is we can neither read nor write
		    mExternalStorageWriteable = false;
		}

		return mExternalStorageWriteable;
	}
	
	/**
	 * Runs the copy off the UI thread behind a progress dialog. The direction comes from
	 * Direccion, and the result is true on success.
	 */
	public class MuevoBaseDatosSD extends AsyncTask<String, Void, Boolean> {
		private ProgressDialog miDialogo = new ProgressDialog(Backup.this);
		
		@Override
		protected void onPreExecute() {
			miDialogo.setMessage(getString(R.string.copiandoMens));
			miDialogo.show();
		}
		
		@Override
		protected Boolean doInBackground(String... args) {
			File dbFile = new File(Environment.getDataDirectory()
					+ RutaBD + NombreBD);
			File exportDir = new File(
					Environment.getExternalStorageDirectory(), DirEnSD);
			// The same folder holds the backup file for both directions and is created if missing.
			if (!exportDir.exists()) {
				exportDir.mkdirs();
			}
			File file = new File(exportDir, dbFile.getName());

			// Starts true, so a Direccion with neither value reports success.
			boolean copiado = true;
			if (Direccion == "telSD") {
				try {
					file.createNewFile();
					this.copyFile(dbFile, file);
					copiado = true;
				} catch (IOException e) {
					copiado = false;
				}
			} else if (Direccion == "SDtel") {
				// A missing backup file counts as a failed restore instead of raising an
				// exception.
				boolean fileExists = new File(
						Environment.getExternalStorageDirectory()
								+ "/"
								 + DirEnSD + "/" + NombreBD)
						.exists();
				if (!fileExists) {
					copiado = false;
				} else {
					try {
						this.restauroDataBase();
					} catch (IOException e) {
						copiado = false;
					}
				}
			}
			
			return copiado;
		}
		
		@Override
		protected void onPostExecute(Boolean result) {
			// The dialog is dismissed only if it is still showing.
			if(miDialogo.isShowing())
				miDialogo.dismiss();
			
			if (result.booleanValue()) {
				// la copia ha ido bien
				if (Direccion == "telSD") {
					Toast.makeText(Backup.this, R.string.copiada_OK,
							Toast.LENGTH_SHORT).show();
				} else if (Direccion == "SDtel") {
					Toast.makeText(getBaseContext(), R.string.restaurada_OK,
							Toast.LENGTH_SHORT).show();
				}
			} else {
				// Algo ha salido mal
				if (Direccion == "telSD") {
					Toast.makeText(getBaseContext(), R.string.copiada_NO,
							Toast.LENGTH_SHORT).show();
				} else if (Direccion == "SDtel") {
					Toast.makeText(getBaseContext(), R.string.restaurada_NO,
							Toast.LENGTH_SHORT).show();
				}
			}
		}
		
		//Copio la base de datos
		void copyFile(File src, File dst) throws IOException {
			// Transfers from offset 0 for the source's full size. Both channels are closed even
			// when the transfer throws.
			FileChannel inChannel = new FileInputStream(src).getChannel();
			FileChannel outChannel = null;
			try {
				outChannel = new FileOutputStream(dst).getChannel();
				inChannel.transferTo(0, inChannel.size(), outChannel);
			} finally {
				if (inChannel != null)
					inChannel.close();
				if (outChannel != null)
					outChannel.close();
			}
		}


		/**
		 * Overwrites the app database with the backup in 1024-byte chunks, stopping when read
		 * returns -1.
		 */
		private void restauroDataBase() throws IOException {
			//Open your local db as the input stream
			InputStream myInput = new FileInputStream(Environment.getExternalStorageDirectory() + "/" + DirEnSD + "/" + NombreBD);

			// Path to the just created empty db
			String outFileName = Environment.getDataDirectory()
					+ RutaBD + NombreBD;

			//Open the empty db as the output stream
			OutputStream myOutput = null;
			try {
				myOutput = new FileOutputStream(outFileName);

				//transfer bytes from the inputfile to the outputfile
				byte[] buffer = new byte[1024];
				int length;
				while ((length = myInput.read(buffer)) > 0){
					myOutput.write(buffer, 0, length);
				}

				myOutput.flush();
			} finally {
				//Close the streams, on failure too
				if (myOutput != null) myOutput.close();
				myInput.close();
			}
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Closes the database opened in onCreate; after a copy closed it, this does nothing.
		miPorteroBD.close();
	}
}
