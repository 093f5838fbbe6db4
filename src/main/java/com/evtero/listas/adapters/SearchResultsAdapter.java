package com.evtero.listas.adapters;

import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evtero.listas.ActivityOneList;
import com.evtero.listas.BaseDatos;
import com.evtero.listas.R;
import com.evtero.listas.SettingsFragment;
import com.evtero.listas.model.NListItem;

import java.util.List;

/**
 * Shows the names of items matching mSearchString. A tap opens the list that holds the item.
 */
public class SearchResultsAdapter extends RecyclerView.Adapter<SearchResultsAdapter.SearchAdapterViewHolder> {

    // Debug
    private final String LOG_TAG = SearchResultsAdapter.class.getSimpleName();
    private boolean debug = false;

    // Database
    private BaseDatos mDb;
    // String to search
    private final String mSearchString;

    // Display
    private Context mContext;
    private List<NListItem> mData; // Data from query

    public SearchResultsAdapter(Context context, BaseDatos db, String searchString) {

        mContext = context;
        mDb = db;
        mSearchString = searchString;

    }


    /* **** SET DATA ***** */

    /**
     * Setting a data into the prepared adapter
     */
    public void setData(List<NListItem> newData) {

        mData = newData;
        notifyDataSetChanged();
    }




    /*.................................................................................THE VIEWS HOLDERS*/




    /* **** ViewHolder Constructor *****/

    /*
    onCreateViewHolder is where we inflate the item layout from xml.
    */
    @NonNull
    @Override
    public SearchAdapterViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // The parent's context replaces the one from the constructor. It is used both for the font
        // preference and for starting the activity.
        mContext = parent.getContext();

        LayoutInflater layoutInflater = LayoutInflater.from(mContext);
        boolean attachToParentImmediately = false;
        View view = layoutInflater.inflate(R.layout.search_result_row, parent, attachToParentImmediately);

        return new SearchAdapterViewHolder(view);

    }




    /*
        THE DATA SET IN THE VIEWS
    */


    //onBindViewHolder is called in each list item
    //
    //Here we change the contents of the view that was passed to us.
    //Note that we're using android support library.
    @Override
    public void onBindViewHolder(@NonNull final SearchAdapterViewHolder holder, final int position) {

        // Get variables from the item
        String listItemName = mData.get(position).getName();


        holder.mListTitle.setText(listItemName);

        // Text Font Size
        holder.mListTitle.setTextAppearance(mContext, R.style.listItem);
        // The size is set after setTextAppearance because the style would otherwise overwrite it.
        holder.mListTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, SettingsFragment.getPrefFontSize(mContext));


        // Click in search result:
        holder.mRowView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {


                // Find the list id and name
                long itemListId = mData.get(position).getListId();

                // The list name is read from the database when the row is tapped, not when it is
                // bound.
                String itemListName = mDb.nombreLista(itemListId);

                // Open the list containing the selected item:
                Intent intent = new Intent(mContext, ActivityOneList.class);
                // Passed as a long, because getListId returns the id that way here.
                intent.putExtra("_id", itemListId);
                intent.putExtra("nombre", itemListName);

                if (debug) {
                    Log.v(LOG_TAG, "Abrir lista id " + itemListId + " nombre " + itemListName);
                }

                mContext.startActivity(intent);

            }
        });

    }




    /*
        GET COUNT (how many rows)
    */
    @Override
    public int getItemCount() {
        // mData is null until setData is called.
        if (mData == null) return 0;
        return mData.size();
    }




    public class SearchAdapterViewHolder extends RecyclerView.ViewHolder {

        private final View mRowView;
        private TextView mListTitle;



        /*
            ViewHolder Constructor
         */
        public SearchAdapterViewHolder(@NonNull View itemView) {
            super(itemView);

            mRowView = itemView;

            mListTitle = (TextView) itemView.findViewById(R.id.titulo_lista);

        }
    }
}
