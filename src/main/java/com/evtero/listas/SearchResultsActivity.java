/*
 * Handles a search intent by querying BaseDatos for matching articles and listing them in a
 * RecyclerView with dividers, under a count line. The database connection is opened in onCreate
 * and closed in onDestroy. It stays open in between because the adapter is given the same
 * connection. Without an ACTION_SEARCH intent no search runs.
 */
package com.evtero.listas;

import android.app.SearchManager;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.widget.TextView;

import com.evtero.listas.adapters.SearchResultsAdapter;
import com.evtero.listas.model.NListItem;

import java.util.ArrayList;

public class SearchResultsActivity extends AppCompatActivity {
    private RecyclerView mListView;
    private String mSearchString;
    private BaseDatos miPorteroBD;

    private boolean debug = false;
    private final String LOG_TAG = "SearchResultsActivity";

    public SearchResultsActivity() {
        super();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_results);
        miPorteroBD = new BaseDatos(this);
        miPorteroBD.open();
        // Stays null unless the intent is a search, and then doSearch is never called.
        mSearchString = null;
        mListView = (RecyclerView) findViewById(R.id.results_list);
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(this);
        mLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        mListView.setLayoutManager(mLayoutManager);
        mListView.setHasFixedSize(true);
        // Add divider between rows
        DividerItemDecoration itemDecoration = new DividerItemDecoration(mListView.getContext(),
                mLayoutManager.getOrientation());
        itemDecoration.setDrawable(getDrawable(R.drawable.list_divider));
        mListView.addItemDecoration(itemDecoration);

        Intent intent = getIntent();
        String action = intent.getAction();
        if (Intent.ACTION_SEARCH.equals(action)) {
            mSearchString = intent.getStringExtra(SearchManager.QUERY);
            doSearch(mSearchString);
        }
    }

    /**
     * Maps each row's _id, listid, nombre and precio into an NListItem, in cursor order. The
     * cursor is closed before returning.
     */
    private ArrayList<NListItem> createListFromCursor(Cursor cursor) {
        ArrayList<NListItem> resultsList = new ArrayList<>();
        cursor.moveToFirst();
        while (cursor.isAfterLast() == false) {
            NListItem item = new NListItem();
            item.setId(cursor.getInt(cursor.getColumnIndex("_id")));
            item.setListId(cursor.getInt(cursor.getColumnIndex("listid")));
            item.setName(cursor.getString(cursor.getColumnIndex("nombre")));
            item.setPrice(cursor.getInt(cursor.getColumnIndex("precio")));
            if (debug) Log.v(LOG_TAG, "Id: " + item.getId() + " ListId: " + item.getListId() +
                    " Name: " + item.getName());
            resultsList.add(item);
            cursor.moveToNext();
        }
        cursor.close();
        return resultsList;
    }

    public ArrayList<NListItem> getListData(String searchString) {
        // Queries with the field mSearchString, which onCreate set to the same query just before
        // calling doSearch.
        Cursor c = miPorteroBD.buscoArticulo(mSearchString);
        ArrayList<NListItem> resultsList = createListFromCursor(c);
        c.close();
        return resultsList;
    }

    private void doSearch(String searchString) {
        ArrayList<NListItem> listData = getListData(searchString);
        int resultados = listData.size();
        TextView resultadoString = findViewById(R.id.resultadoString);
        // With zero results only the "no results" text is shown and no adapter is attached.
        if (resultados == 0) {
            resultadoString.setText(getString(R.string.sin_resultados, searchString));
        } else {
            resultadoString.setText(getResources().
                    getQuantityString(R.plurals.resultados_busqueda, resultados, resultados, searchString));
            SearchResultsAdapter adapter = new SearchResultsAdapter(this, miPorteroBD, searchString);
            mListView.setAdapter(adapter);
            adapter.setData(listData);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        miPorteroBD.close();
    }
}
