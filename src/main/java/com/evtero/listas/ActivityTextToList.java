/*
 * Turns a block of typed or pasted text into list items: each non-empty line becomes an item saved
 * through BaseDatos, either into a new list named from the title field or into an existing list
 * whose id comes from the saved state or the intent extras. When an id is already known the title
 * field is hidden and no title is required. The save button runs guardarTextoALista, which writes
 * everything and then closes the activity. Both fields use the font size chosen in
 * SettingsFragment.
 */
package com.evtero.listas;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.TypedValue;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

public class ActivityTextToList extends AppCompatActivity {
    private EditText mTextoLista;
    private EditText mTituloText;
    private String cuerpoLista;
    private String[] listaItems;
    private Button botGuardar;

    private Long listaId = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_text_to_list);

        mTituloText = (EditText) findViewById(R.id.tit_lista);
        mTextoLista = (EditText) findViewById(R.id.texto_lista);
        mTituloText.setTextSize(TypedValue.COMPLEX_UNIT_SP, SettingsFragment.getPrefFontSize(this));
        mTextoLista.setTextSize(TypedValue.COMPLEX_UNIT_SP, SettingsFragment.getPrefFontSize(this));

        // An id kept in the saved state takes priority; the intent extras are consulted only when
        // the state has none.
        listaId = (savedInstanceState == null) ? null :
                (Long) savedInstanceState.getSerializable("_id");
        if (listaId == null) {
            Bundle extras = getIntent().getExtras();
            listaId = (extras != null) ? extras.getLong("_id") : null;
        }
        if (listaId != null) mTituloText.setVisibility(View.GONE);

        botGuardar = (Button) findViewById(R.id.guardar);
        botGuardar.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                guardarTextoALista();
            }
        });

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    /**
     * Builds a new array in opposite order and leaves the original untouched, e.g. {"a","b","c"}
     * gives {"c","b","a"}.
     */
    private String[] reverse(String[] original) {
        String[] reversed = new String[original.length];
        for (int i = original.length - 1, j = 0; i >= 0; i--, j++) {
            reversed[j] = original[i];
        }
        return reversed;
    }

    private void guardarTextoALista() {
        String titulo = mTituloText.getText().toString();
        String texto = mTextoLista.getText().toString();

        // A title is only required when a new list has to be created; with a known id an empty
        // title is accepted.
        if (titulo.length() == 0 && listaId == null) {
            mTituloText.setError(getResources().getString(R.string.no_titulo));
        } else if (texto.length() != 0){

            cuerpoLista = texto;
            // Splitting on newlines yields one entry per line, e.g. "pan\n\nleche" gives "pan",
            // "", "leche"; the empty entry is skipped below.
            listaItems = cuerpoLista.split("\n");

            BaseDatos datos = new BaseDatos(this);
            datos.open();

            if (listaId == null) {  //no en editar lista en la que se introduce texto
                // The new list's id is kept in listaId, so every item below is attached to it.
                listaId = datos.anadirLista(titulo);
            }
            Boolean memoriaAuto = false;
            if (SettingsFragment.getMemoriaAuto(getBaseContext())) {
                memoriaAuto = true;
            }

            // Items are inserted last line first.
            listaItems = reverse(listaItems);

            for (int i = 0; i < listaItems.length; i++) {
                if (listaItems[i].length() > 0) {
                    datos.anadoArt(listaItems[i], listaId);
                    // With automatic memory enabled, an item is added to memory only when it is
                    // not already there, so repeated items are not stored twice.
                    if (memoriaAuto) {
                        if (!datos.buscoEnMemoria(listaItems[i])) {
                            datos.anadoEnMemoria(listaItems[i]);
                        }
                    }
                }
            }
            // The database is closed before the activity finishes.
            datos.close();
            finish();

        } else {  //El cuerpo del texto esta vacio;
            // Empty text leaves the activity open with an error on the text field.
            mTextoLista.setError(getResources().getString(R.string.no_texto_articulo));
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The action bar's up arrow behaves exactly like the back button.
            case android.R.id.home:
                this.onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
