/*
 * Keeps the shared actions on one shopping list: opening it, sharing it as plain text or as a .txt
 * attachment, exporting it to a file, and importing a .txt file as a new list. Every export path
 * reads the item names through BaseDatos.listarLista and joins them one per line. modoCompartir
 * stores the caller context, the list id and the chosen option in fields, which its dialog
 * callbacks later read. A .txt attachment is written to an "att" subfolder of the export folder,
 * and files there older than a day are deleted first.
 */
package com.evtero.listas;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.content.FileProvider;

import java.io.File;
import java.util.Date;

public class Lista {
	/**
	 * Action codes used across screens; in this class only EXPORTAR_TXT is used, as the code
	 * passed to ActivityOneList.checkPermission.
	 */
	public static final int ABRO_PANTALLA=0;
	public static final int ANADIR_NUEVO=1;
	public static final int CERRAR=2;
	public static final int EDITAR_N=3;
	public static final int BORRAR_TACHADOS=4;
	public static final int BORRAR=5;
	public static final int AYUDA=6;
	public static final int BACKUPS=7;
	public static final int COMPARTIR=8;
	public static final int MOVER=9;
	public static final int PMODE=10;
	public static final int AJUSTES=11;
	public static final int EDITAR_C=12;
	public static final int IMPORTAR_TXT=13;
	public static final int EXPORTAR_TXT=14;
	public static final int ABRIR=15;
	public static final int LEER=16;
	public static final int ENVIAR_ATT=17;
	public static final int SUMA=18;
	public static final int PRIORIDAD=19;

	/**
	 * Screen request codes, a separate range that reuses values of the codes above
	 * (PANTALLA_EDITAR and ANADIR_NUEVO are both 1). Here only PANTALLA_VER_LISTA is used, as the
	 * startActivityForResult request code.
	 */
	public static final int PANTALLA_EDITAR=1;
	public static final int PANTALLA_VER_LISTA=2;
	public static final int PANTALLA_AJUSTES=3;

	/**
	 * Set by modoCompartir and importarLista; the share dialog callbacks read it after
	 * modoCompartir has returned.
	 */
	private Context contextoQuienLlama;
	private Context miContexto;
	/**
	 * State that lives only while the share dialog is open: the list id, the label of the picked
	 * option, and the two option labels.
	 */
	private long idCompartir;
	private String tipoComp;
	private String[] modoComp;

	public Lista(Context contexto) {
		this.miContexto = contexto;
	}

	public Context getMiContexto() {
		return miContexto;
	}

	public void abrirLista(long listaId, String name) {
		// miContexto must be an Activity here, or the cast below throws ClassCastException.
		Intent intent = new Intent(miContexto, ActivityOneList.class);
		intent.putExtra("_id", listaId);
		intent.putExtra("nombre", name);
		((Activity) miContexto).startActivityForResult(intent, PANTALLA_VER_LISTA);
	}

	/**
	 * Replaces the stored context with the caller.
	 */
	public void modoCompartir(long listaId, Context contexto) {
		// From here on compartirLista uses this context, and it casts it to Activity.
		miContexto = contexto;
		this.idCompartir = listaId;
		contextoQuienLlama = contexto;

		AlertDialog.Builder builder = new AlertDialog.Builder(contextoQuienLlama);
		builder.setTitle(contextoQuienLlama.getString(R.string.compartir_como));
		modoComp = new String[2];
		modoComp[0] = contextoQuienLlama.getString(R.string.compartir_texto);
		modoComp[1] = contextoQuienLlama.getString(R.string.compartir_archivo_txt);
		// Starts on the text option so that it matches item 0, which the single-choice list shows
		// preselected; pressing OK without touching the list shares as text.
		tipoComp = modoComp[0];
		builder.setSingleChoiceItems(modoComp, 0, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int item) {
				tipoComp = modoComp[item];
			}
		});
		builder.setPositiveButton(R.string.dialogoAceptar, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				if (tipoComp.equals(contextoQuienLlama.getString(R.string.compartir_texto))) {
					dialog.cancel();
					// Every exit path puts tipoComp back to the text option, so the next share
					// starts from the default.
					tipoComp = modoComp[0];
					compartirLista(idCompartir);
				} else if (tipoComp.equals(contextoQuienLlama.getString(R.string.compartir_archivo_txt))) {
					// From ActivityOneList the file option goes through its permission check with
					// EXPORTAR_TXT; any other caller shares the file from here.
					tipoComp = modoComp[0];
					if (contextoQuienLlama instanceof ActivityOneList)
						((ActivityOneList) contextoQuienLlama).checkPermission(EXPORTAR_TXT, idCompartir);
					else shareListAsTxt(exportarListaAtt(idCompartir, contextoQuienLlama), contextoQuienLlama);
				}
			}
		});
		builder.setNegativeButton(R.string.txt_cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
				tipoComp = modoComp[0];
			}
		});
		builder.create();
		builder.show();
	}

	/**
	 * Share attachment
	 *
	 * @param filepath .txt file
	 * @param context  caller context
	 */
	public void shareListAsTxt(File filepath, Context context) {
		// The authority string must match the FileProvider declared in the manifest, and the file
		// must lie under a path that provider exposes, or getUriForFile throws
		// IllegalArgumentException.
		Uri contentUri = FileProvider.getUriForFile(context, "com.evtero.listas.fileprovider", filepath);    //use FileProvider to share file

		Intent shareIntent = new Intent(Intent.ACTION_SEND);
		shareIntent.setAction(Intent.ACTION_SEND);
		shareIntent.putExtra(Intent.EXTRA_STREAM, contentUri);
		shareIntent.setType("text/plain");
		// Starts the send intent directly, without the chooser that compartirLista uses.
		context.startActivity(shareIntent);
	}

	/**
	 * Sends the list as plain text: the list name becomes the subject and the item names become
	 * the body, one per line. For items "Milk" and "Eggs" the body is "Milk\nEggs\n".
	 */
	public void compartirLista(long listaId) {
		BaseDatos miPorteroBD = new BaseDatos(miContexto);
		miPorteroBD.open();
		Cursor mCursor = miPorteroBD.listarLista(listaId);
		String nombreLista = miPorteroBD.nombreLista(listaId);
		String texto = "";
		mCursor.moveToFirst();
		while (!mCursor.isAfterLast()) {
			texto = texto.concat(mCursor.getString(mCursor.getColumnIndexOrThrow("nombre")) + "\n");
			mCursor.moveToNext();
		}
		mCursor.close();
		Intent i = new Intent(Intent.ACTION_SEND);
		i.setType("text/plain");
		i.putExtra(Intent.EXTRA_SUBJECT, nombreLista);
		i.putExtra(Intent.EXTRA_TEXT, texto);
		// The database is closed once the strings are built, before the chooser starts.
		miPorteroBD.close();
		((Activity) miContexto).startActivity(Intent.createChooser(i, miContexto.getString(R.string.compartiendo)));
	}

	/**
	 * Writes the list to a .txt file in the export folder and shows either the saved path or the
	 * permission message. Database access and message strings use miContexto, while preferences
	 * and the notice use the context passed in.
	 */
	public void exportarLista(long listaId, Context context) {
		BaseDatos miPorteroBD = new BaseDatos(miContexto);
		miPorteroBD.open();
		Cursor mCursor = miPorteroBD.listarLista(listaId);
		String nombreLista = miPorteroBD.nombreLista(listaId);
		String texto = "";
		mCursor.moveToFirst();
		while (!mCursor.isAfterLast()) {
			texto = texto.concat(mCursor.getString(mCursor.getColumnIndexOrThrow("nombre")) + "\n");
			mCursor.moveToNext();
		}
		mCursor.close();
		String rutaExportado = ArchivosInOut.Exportar(nombreLista, texto,
				SettingsFragment.getPrefEncoding(context), SettingsFragment.getPrefExpFolder(context));
		// A null path from ArchivosInOut.Exportar counts as a failed write, and the permission
		// message is shown.
		if (rutaExportado != null) {
			ArchivosInOut.avisoExportado(miContexto.getString(R.string.exportado_a) + "\n" + rutaExportado, context);
		} else {
			ArchivosInOut.avisoExportado(miContexto.getString(R.string.permisoExportTxt), context);
		}
		miPorteroBD.close();
	}

	/**
	 * Builds the same text as compartirLista but writes it to the "att" subfolder for attaching.
	 * It returns the written file, or null when the write fails.
	 */
	public File exportarListaAtt(long listId, Context context) {
		BaseDatos miPorteroBD = new BaseDatos(context);
		miPorteroBD.open();
		Cursor mCursor = miPorteroBD.listarLista(listId);
		String nombreLista = miPorteroBD.nombreLista(listId);
		String texto = "";
		mCursor.moveToFirst();
		while (!mCursor.isAfterLast()) {
			texto = texto.concat(mCursor.getString(mCursor.getColumnIndexOrThrow("nombre")) + "\n");
			mCursor.moveToNext();
		}
		mCursor.close();

		// Cleanup runs before the write, so the file written now is never old enough to be removed
		// by it.
		cleanAttachFiles(context); // to avoid multiple files clutter

		final String att = "/att"; // subfolder for attach files in folder..

		String rutaExportado = ArchivosInOut.Exportar(nombreLista, texto,
				SettingsFragment.getPrefEncoding(context), SettingsFragment.getPrefExpFolder(context) + att);
		miPorteroBD.close();
		if (rutaExportado != null) {
			return new File(rutaExportado);
		} else
			return null;
	}

	/**
	 * Clean share txt files older than 24h
	 *
	 * @param context caller's context
	 */
	private void cleanAttachFiles(Context context) {
		final String att = "/att"; // subfolder for attach files in export folder..
		String ruta = SettingsFragment.getPrefExpFolder(context) + att;
		File[] files = new File(Environment.getExternalStorageDirectory(), ruta).listFiles();
		try {
			for (File f : files) {
				if (f.getName().endsWith(".txt")) {
					Date modificado = new Date(f.lastModified());
					Date ahora = new Date();
					// The cutoff is 1000*60*60*24 = 86,400,000 ms, exactly one day earlier. A file
					// changed 25 hours ago is older than the limit and is deleted; one changed 23
					// hours ago is kept.
					Date limite = new Date(ahora.getTime() - (1000 * 60 * 60 * 24));
					if (modificado.compareTo(limite) < 0)
						f.delete();
				}
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Creates a new list named after the file and adds each non-empty line as an item. When the
	 * automatic memory preference is on, each line is also stored in memory.
	 */
	public void importarLista(File file, Context context) {
		contextoQuienLlama = context;
		String filecontent = ArchivosInOut.Importar(file, SettingsFragment.getPrefEncoding(contextoQuienLlama));
		// Example: "shopping_list.txt" becomes "shopping list", and the next line turns it into
		// "Shopping list".
		String nombre = file.getName().replace(".txt", "").replace(":", "").replace("'", "").replace("_", " ");
		// primera letra en mayusculas
		nombre = (nombre.substring(0, 1).toUpperCase()) + nombre.substring(1);
		BaseDatos miPorteroBD = new BaseDatos(contextoQuienLlama);
		miPorteroBD.open();
		long listaId = miPorteroBD.anadirLista(nombre);

		// The lines are reversed, so the file's last line is added first. Empty lines, including
		// the one after a final newline, are skipped.
		String[] lineas = reverse(filecontent.split("\n"));

		for (int i = 0; i < lineas.length; i++)
			if (lineas[i].length() > 0)
				miPorteroBD.anadoArt(lineas[i], listaId);

		boolean memoriaauto = SettingsFragment.getMemoriaAuto(contextoQuienLlama);
		if (memoriaauto) {
			for (int i = 0; i < lineas.length; i++) {
				if (lineas[i].length() > 0)
					if (miPorteroBD.buscoEnMemoria(lineas[i])) {
					} else
						miPorteroBD.anadoEnMemoria(lineas[i]);
			}
		}
		miPorteroBD.close();
	}

	/**
	 * Returns a new array in reverse order, for example ["a","b","c"] gives ["c","b","a"]. An
	 * empty array gives an empty array.
	 */
	private String[] reverse(String[] b) {
		String[] c = new String[b.length];
		int i = b.length - 1;
		int ix = 0;
		while (i >= 0) {
			c[ix] = b[i];
			i--;
			ix++;
		}
		return c;
	}
}
