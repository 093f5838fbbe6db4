/*
 * Previews the lines of a text file opened through an intent and saves them as a new list in the
 * database. onCreate takes the title from the file name, reads the stream with the preferred
 * encoding, splits it into lines and hands them to the adapter. The save button calls saveData,
 * which needs a title. When there is none, a dialog asks for one and calls saveData again.
 * Non-empty lines are stored in reverse order, optionally copied into memory, and then the main
 * screen opens.
 */
package com.evtero.listas;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.OpenableColumns;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.evtero.listas.adapters.ListImportTxtItemAdapter;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class ActivityImportList extends AppCompatActivity {

	private boolean debug = false;
	/**
	 * Lines of the file in read order, set once in onCreate and read by saveData.
	 */
	private String[] listaItems;
	/**
	 * Null means no title is known yet, which makes saveData open the title dialog instead of
	 * saving.
	 */
	private String titLista;
	private EditText nombreTitInput;
	private final String LOG_TAG = "ImportList";
	@Override
	protected void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		setContentView(R.layout.activity_import_list);

		TextView tit = (TextView) findViewById(R.id.tituloListaImp);

		RecyclerView mRecyclerView = (RecyclerView) findViewById(R.id.main_list);

		LinearLayoutManager llm = new LinearLayoutManager(this);
		llm.setOrientation(LinearLayoutManager.VERTICAL);
		mRecyclerView.setLayoutManager(llm);
		mRecyclerView.setHasFixedSize(true);

		DividerItemDecoration divider = new DividerItemDecoration(
				mRecyclerView.getContext(),
				llm.getOrientation());
		divider.setDrawable(getDrawable(R.drawable.list_divider));
		mRecyclerView.addItemDecoration(divider);

		final ListImportTxtItemAdapter mAdapter = new ListImportTxtItemAdapter();
		mRecyclerView.setAdapter(mAdapter);

		final Button botonGuardar = (Button) findViewById(R.id.guardar);
		botonGuardar.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				saveData();
			}
		});

		final Intent importIntent = getIntent();
		final Uri attachUri = importIntent.getData();

		final ActionBar actionBar = getSupportActionBar();

		if (actionBar != null) {
			actionBar.setLogo(getResources().getDrawable(R.drawable.nlists_top_name));
			actionBar.setDisplayOptions(ActionBar.DISPLAY_USE_LOGO | ActionBar.DISPLAY_SHOW_HOME);
		}

		// For a content URI the display name is used; otherwise, or if the query gives nothing,
		// the last path segment is used.
		final String filename = getFileName(attachUri);

		// The list title comes from the file name, without the extension
		if (filename.endsWith(".txt")) {
			String ourFilename = filename.replace("_"," ");
			// Drops the four characters of ".txt" and capitalises the first letter, so
			// "lista_de_compra.txt" becomes "Lista de compra". The check is case-sensitive, so a
			// name ending in ".TXT" takes the branch with no title.
			titLista = ourFilename.substring(0, ourFilename.length() - 4);
			titLista = titLista.substring(0, 1).toUpperCase() + titLista.substring(1);
			tit.setText(titLista);
		}
		else
		{
			titLista = null;
			tit.setVisibility(View.GONE);
		}

		InputStream attach = null;
		try {
			attach = getContentResolver().openInputStream(attachUri);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			// Nothing to show: the screen closes with a notice.
			Toast.makeText(this, R.string.imp_no_ok, Toast.LENGTH_SHORT).show();
			finish();
			return;
		}

		String data = readAttach(attach).toString();
		// String.split drops trailing empty strings, so the '\n' that readAttach adds after the
		// last line gives no extra item. Blank lines in the middle stay as empty strings, and
		// saveData skips them.
		listaItems = data.split("\n");

		// An empty array only happens when every line is blank, for example content "\n\n". A
		// failed read gives "", which splits to one empty item instead.
		if (listaItems.length<=0) listaItems = new String[] { getString(R.string.bot_listado_vacio) };

		mAdapter.setData(listaItems);
	}

	public String getFileName(Uri uri) {
		String result = null;
		if (uri.getScheme().equals("content")) {
			Cursor cursor = getContentResolver().query(uri, null, null, null, null);
			try {
				if (cursor != null && cursor.getCount() > 0 && cursor.moveToFirst()) {
					result = cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME));
				}
			} finally {
				if (cursor != null) cursor.close();
			}
		}
		if (result == null) {
			result = uri.getPath();
			int cut = result.lastIndexOf('/');
			if (cut != -1) {
				result = result.substring(cut + 1);
			}
		}
		return result;
	}

	private String[] reverse(String[] original) {

		int longitud = original.length;
		String[] invertido = new String[longitud];
		// Two indices move in opposite directions, so {"a","b","c"} becomes {"c","b","a"}.
		for (int f = longitud-1, fv = 0; f >= 0; f--, fv++) {
			invertido[fv] = original[f];
		}
		return invertido;
	}

	private CharSequence readAttach(InputStream iStream) {
		BufferedReader reader = null;
		try {
			// The charset comes from the app settings, so the same bytes can decode differently
			// depending on that preference.
			reader = new BufferedReader(new InputStreamReader(iStream, SettingsFragment.getPrefEncoding(this)));

			String line;
			StringBuilder everything = new StringBuilder();

			while ( (line = reader.readLine()) != null ) {
				// readLine removes the line terminator, so "\r\n" and "\n" endings both come out
				// as a single '\n'.
				everything.append(line).append('\n');
			}
			return everything;
		} catch (IOException e) {
			// On a read error the caller gets an empty text, and the screen shows one blank row
			// instead of closing.
			return "";
		} finally {
			closeStream(reader);
		}

	}

	private void closeStream(Closeable stream) {
		if (null != stream) {
			try {
				stream.close();
			} catch (IOException e) {

			}
		}
	}

	private void abroApp()
	{
		Intent intent = new Intent(this, MainActivity.class);
		startActivity(intent);
	}

	private void saveData() {

		if (titLista==null) {
			abroDialogoPidoTitulo();
			return;
		}

		// With an empty title nothing is stored, but the main screen still opens below.
		if (titLista.length()!=0 && listaItems.length!=0) {

			int posicion=0;

			Boolean memoriaAuto = SettingsFragment.getMemoriaAuto(getBaseContext());
			BaseDatos miBD = new BaseDatos(this);
			miBD.open();

			long mListId = miBD.anadirLista(titLista);

			// Items are stored in reverse order; listaItems stays as read, so a second save
			// keeps the same order
			String[] itemsInversos = reverse(listaItems);

			while (posicion<itemsInversos.length)
			{
				if (itemsInversos[posicion].length() > 0) {
					miBD.anadoArt(itemsInversos[posicion], mListId);

					// The item is added to memory only when automatic memory is on and it is not
					// stored there yet, so repeated items are not duplicated.
					if (memoriaAuto && !miBD.buscoEnMemoria(itemsInversos[posicion])) {
						miBD.anadoEnMemoria(itemsInversos[posicion]);
					}
				}
				posicion++;
			}
			miBD.close();
		}

		// This starts the main activity without finishing this one.
		abroApp();
	}

	private void abroDialogoPidoTitulo()
	{
		LayoutInflater inflater = LayoutInflater.from(this);
		final View dialogLayout = inflater.inflate(R.layout.anadir_lista, null);
		final ImageButton recognizer = (ImageButton) dialogLayout.findViewById(R.id.btn_speak);

		// The shared dialog layout has a speech button that this screen does not use.
		recognizer.setVisibility(View.GONE);

		AlertDialog.Builder titDialog = new AlertDialog.Builder(this);
		titDialog.setTitle(R.string.txt_anadir_lista);
		titDialog.setView(dialogLayout);

		// Kept in a field so the button listener can read the text after the dialog closes.
		nombreTitInput = (EditText) dialogLayout.findViewById(R.id.nombre_lista_nueva);
		nombreTitInput.setHint(R.string.txt_anadir_lista_hint);
		titDialog.setPositiveButton(R.string.txt_guardar, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				titLista = nombreTitInput.getText().toString();

				if (titLista.length() > 0) saveData();
				else {
					Toast noTit = Toast.makeText(ActivityImportList.this, R.string.no_titulo, Toast.LENGTH_SHORT);
					noTit.show();
					// Resetting to null makes the next tap on save open this dialog again, instead
					// of saving an empty title.
					titLista = null;
				}
			}
		});

		titDialog.setNegativeButton(R.string.txt_cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				dialog.cancel();
			}
		});

		titDialog.create();
		titDialog.show();
	}
}
