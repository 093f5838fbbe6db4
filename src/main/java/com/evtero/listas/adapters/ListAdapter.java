package com.evtero.listas.adapters;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.support.annotation.NonNull;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.evtero.listas.BaseDatos;
import com.evtero.listas.Lista;
import com.evtero.listas.MainActivity;
import com.evtero.listas.R;
import com.evtero.listas.SettingsFragment;
import com.evtero.listas.model.NList;
import com.evtero.listas.utils.ListMoveCallback;
import com.evtero.listas.utils.StartDragListener;

import java.util.Collections;
import java.util.List;

/**
 * Adapter for the lists of the main screen: a tap opens the list, the handle drags it to a new
 * place, and the row menu renames, duplicates, shares, exports or deletes it. Its context must be
 * a MainActivity, because several actions cast mContext to it.
 */
public class ListAdapter extends RecyclerView.Adapter<ListAdapter.ListAdapterViewHolder>
        implements ListMoveCallback.ItemTouchHelperContract {

    // Debug
    private final String LOG_TAG = ListAdapter.class.getSimpleName();
    private boolean debug = false;

    private final boolean mPlus;
    private Context mContext;
    private List<NList> mData; // Data from query
    private BaseDatos mDb;

    // Reordenamiento:
    private final StartDragListener mStartDragListener;
    /**
     * Pending reorder, filled while a drag runs and written once the row is released. A value of
     * 0 in mIdMoving means no move is pending.
     */
    private int mIdMoving;
    private int mOldOrder;
    private int mNewOrder;


    public ListAdapter(Context context, BaseDatos db, StartDragListener startDragListener, boolean plus) {
        mContext = context;
        mDb = db;
        mStartDragListener = startDragListener;
        mPlus = plus;
    }


    /*
        Reordenamiento con drag & drop
    */

    @Override
    public void onRowMoved(int fromPosition, int toPosition) {
        // Called once per step of a drag, with the dragged list at fromPosition. Its stored order
        // is not changed by the swaps, so mOldOrder keeps the order from before the drag.
        mIdMoving = mData.get(fromPosition).getId();
        mOldOrder = mData.get(fromPosition).getOrder();
        // The orden space starts on 1
        mNewOrder = toPosition + 1;

        if (fromPosition < toPosition) {
            for (int i = fromPosition; i < toPosition; i++) {
                Collections.swap(mData, i, i + 1);
            }
        } else {
            for (int i = fromPosition; i > toPosition; i--) {
                Collections.swap(mData, i, i - 1);
            }
        }
        notifyItemMoved(fromPosition, toPosition);
    }

    @Override
    public void onRowSelected(ListAdapterViewHolder myViewHolder) {
        myViewHolder.mRowView.setBackgroundColor(mContext.getResources().getColor(R.color.white));
    }

    @Override
    public void onRowClear(ListAdapterViewHolder myViewHolder) {
        myViewHolder.mRowView.setBackgroundColor(mContext.getResources().getColor(R.color.window_background));

        // Written only at drop time, and only if the row ended somewhere new.
        if (mIdMoving > 0 && mOldOrder != mNewOrder) {

            if (debug) {
                Log.v(LOG_TAG, "BD " + "Change order of list id " + mIdMoving + " from " +
                        mOldOrder + " to " + mNewOrder);
            }

            mDb.ordenoLista(mOldOrder, mNewOrder, mIdMoving);
            // reset values
            mIdMoving = 0;
            mOldOrder = 0;
            mNewOrder = 0;

            // Reload the orders the database now holds
            mData = ((MainActivity) mContext).getListData();
            notifyDataSetChanged();
        }
    }


    /* **** SET DATA ***** */

    /**
     * Setting a data into the prepared adapter
     */
    public void setData(List<NList> newData) {
        mData = newData;
        notifyDataSetChanged();
    }


    /*.................................................................................THE VIEWS HOLDERS*/

    @NonNull
    @Override
    public ListAdapterViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
        View view = layoutInflater.inflate(R.layout.row_list_item, parent, false);
        return new ListAdapterViewHolder(view);
    }


    @SuppressLint("ClickableViewAccessibility")
    @Override
    public void onBindViewHolder(@NonNull final ListAdapterViewHolder holder, final int position) {

        final NList list = mData.get(position);

        // ***************** SET DATA INTO LAYOUT *********************

        holder.mListTitle.setText(list.getName());
        // Text Font Size, set after the style, which would overwrite it
        holder.mListTitle.setTextAppearance(mContext, R.style.listItem);
        holder.mListTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, SettingsFragment.getPrefFontSize(mContext));


        /*
            LISTENERS
        */

        // Drag & Drop listener:
        holder.mDragHandle.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    mStartDragListener.requestDrag(holder);
                }
                return false;
            }
        });

        // Open the list
        holder.mRowView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new Lista(mContext).abrirLista(list.getId(), list.getName());
            }
        });

        // List Menu
        holder.mMenuHandle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                final PopupMenu popup = new PopupMenu(mContext, holder.mMenuHandle);

                if (mPlus) {
                    popup.inflate(R.menu.list_context_menu);
                } else {
                    popup.inflate(R.menu.list_free_context_menu);
                }

                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    public boolean onMenuItemClick(MenuItem item) {
                        switch (item.getItemId()) {

                            case R.id.action_rename:
                                ((MainActivity) mContext).openDialogListName(list.getName(), list.getId());
                                return true;

                            case R.id.action_duplicate:
                                mDb.duplicateList(list);
                                ((MainActivity) mContext).populateList();
                                return true;

                            case R.id.action_share:
                                new Lista(mContext).compartirLista(list.getId());
                                return true;

                            case R.id.action_export:
                                ((MainActivity) mContext).checkPermission(MainActivity.PERMISSION_REQUEST_EXPORT_TXT, (long) list.getId());
                                return true;

                            case R.id.action_delete:

                                DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        switch (which) {
                                            case DialogInterface.BUTTON_POSITIVE:
                                                // Deletes the list and its items
                                                mDb.borrarLista(list.getId());
                                                ((MainActivity) mContext).populateList();
                                                break;
                                            case DialogInterface.BUTTON_NEGATIVE:
                                                dialog.cancel();
                                                break;
                                        }
                                    }
                                };

                                AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                                builder.setMessage(mContext.getResources().getString(R.string.borrar_confirmacion) + " '" + list.getName() + "'").setPositiveButton(R.string.borrar_si, dialogClickListener).setNegativeButton(R.string.txt_cancel, dialogClickListener).show();

                                return true;
                            default:
                        }
                        return false;
                    }
                });
                popup.show();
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


    public class ListAdapterViewHolder extends RecyclerView.ViewHolder {

        private final View mRowView;
        private final TextView mListTitle;
        private final ImageView mDragHandle;
        private final ImageView mMenuHandle;

        public ListAdapterViewHolder(@NonNull View itemView) {
            super(itemView);

            mRowView = itemView;

            // A list row shows only its name and the two handles of row_list_item.
            itemView.findViewById(R.id.priority).setVisibility(View.GONE);
            itemView.findViewById(R.id.numero).setVisibility(View.GONE);
            itemView.findViewById(R.id.precio).setVisibility(View.GONE);
            itemView.findViewById(R.id.precio_cantidad).setVisibility(View.GONE);

            mListTitle = (TextView) itemView.findViewById(R.id.titulo_lista);
            mDragHandle = (ImageView) itemView.findViewById(R.id.drag_holder);
            mMenuHandle = (ImageView) itemView.findViewById(R.id.activity_menu);
        }
    }
}
