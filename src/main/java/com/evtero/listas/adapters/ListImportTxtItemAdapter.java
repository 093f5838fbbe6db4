package com.evtero.listas.adapters;

import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evtero.listas.R;

/**
 * ActivityImportList's preview: one row per line of the text to import.
 */
public class ListImportTxtItemAdapter extends RecyclerView.Adapter<ListImportTxtItemAdapter.ImportItemViewHolder> {

    private String[] mData; // Lines of the file

    /**
     * Setting a data into the prepared adapter
     */
    public void setData(String[] newData) {
        mData = newData;
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public ImportItemViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.celda_articulo_importar, parent, false);
        return new ImportItemViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ImportItemViewHolder holder, int position) {
        holder.mLine.setText(mData[position]);
    }

    @Override
    public int getItemCount() {
        // mData is null until setData is called.
        if (mData == null) return 0;
        return mData.length;
    }

    public class ImportItemViewHolder extends RecyclerView.ViewHolder {

        private final TextView mLine;

        public ImportItemViewHolder(@NonNull View itemView) {
            super(itemView);
            // The row layout is a TextView alone.
            mLine = (TextView) itemView;
        }
    }
}
