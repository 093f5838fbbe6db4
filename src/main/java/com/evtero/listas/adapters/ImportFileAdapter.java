package com.evtero.listas.adapters;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evtero.listas.ExploradorItem;
import com.evtero.listas.ImportTxtActivity;
import com.evtero.listas.Importador;
import com.evtero.listas.R;

import java.io.File;
import java.util.List;

/**
 * ImportTxtActivity's browser rows. A tap on a folder or on the parent entry opens it; a tap on a
 * .txt file, or a long press on a folder, asks to import it (a folder: every .txt directly in it).
 * Its context must be an ImportTxtActivity.
 */
public class ImportFileAdapter extends RecyclerView.Adapter<ImportFileAdapter.ImportFileViewHolder> {

    // data values ImportTxtActivity gives folders and the way back
    private static final String FOLDER = "Folder";
    private static final String PARENT_DIRECTORY = "Parent Directory";

    private final Context mContext;
    private List<ExploradorItem> mData;

    public ImportFileAdapter(Context context) {
        mContext = context;
    }

    /**
     * Setting a data into the prepared adapter
     */
    public void setData(List<ExploradorItem> newData) {
        mData = newData;
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public ImportFileViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.row_import_file, parent, false);
        return new ImportFileViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ImportFileViewHolder holder, int position) {
        final ExploradorItem item = mData.get(position);
        final boolean isFolder = FOLDER.equals(item.getData());

        holder.mName.setText(item.getName());
        holder.mData.setText(item.getData());

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isFolder || PARENT_DIRECTORY.equals(item.getData())) {
                    ((ImportTxtActivity) mContext).fill(new File(item.getPath()));
                } else {
                    new Importador(mContext).dialogoConfirmoImportacion(mContext, item.getPath());
                }
            }
        });

        holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (!isFolder) return false;
                new Importador(mContext).dialogoConfirmoImportacion(mContext, item.getPath());
                return true;
            }
        });
    }

    @Override
    public int getItemCount() {
        // mData is null until setData is called.
        if (mData == null) return 0;
        return mData.size();
    }

    public class ImportFileViewHolder extends RecyclerView.ViewHolder {

        private final TextView mName;
        private final TextView mData;

        public ImportFileViewHolder(@NonNull View itemView) {
            super(itemView);
            mName = (TextView) itemView.findViewById(R.id.file_name);
            mData = (TextView) itemView.findViewById(R.id.file_data);
        }
    }
}
