/*
 * Displays the items of one list in a RecyclerView and turns row gestures into database changes
 * and reloads. Binding reads each NListItem from mData and sets its title, strike-through,
 * optional numbering, prices and a priority colour on the drag handle. Drag reordering runs in two
 * phases: onRowMoved only reorders mData and records the moving item's id and orders, and
 * onRowClear writes the new order to BaseDatos once the drag ends. Taps, menu actions and the
 * list-chooser dialog change the database, then refresh mData through the hosting ActivityOneList.
 * mContext is captured in onCreateViewHolder and cast to that activity, so those callbacks need a
 * view holder to have been created first.
 */
package com.evtero.listas.adapters;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.Paint;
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

import com.evtero.listas.ActivityOneList;
import com.evtero.listas.BaseDatos;
import com.evtero.listas.R;
import com.evtero.listas.SettingsFragment;
import com.evtero.listas.model.NListItem;
import com.evtero.listas.utils.FormatUtils;
import com.evtero.listas.utils.ListItemMoveCallback;
import com.evtero.listas.utils.StartDragListener;

import java.util.Collections;
import java.util.List;

/**
 * Also acts as the ItemTouchHelperContract, so drag callbacks reach the adapter directly.
 */
public class ListItemAdapter extends RecyclerView.Adapter<ListItemAdapter.ListItemAdapterViewHolder>
        implements ListItemMoveCallback.ItemTouchHelperContract {

    // Debug
    private final String LOG_TAG = ListItemAdapter.class.getSimpleName();
    private boolean debug = false;

    /**
     * Chooses which popup menu resource each row's menu inflates.
     */
    private final boolean mPlus;
    /**
     * When true, rows show prices, and ticking an item opens the price dialog.
     */
    private boolean mPriceMode;
    /**
     * Set in onCreateViewHolder, not in the constructor; it is later cast to ActivityOneList.
     */
    private Context mContext;
    /**
     * Replaced wholesale by setData or by the activity's getListData after each change; it may be
     * null until setData runs.
     */
    private List<NListItem> mData; // Data from query
    private BaseDatos mDb;
    /**
     * Cursor position picked in the list-chooser dialog; -1 means nothing is chosen yet.
     */
    private int mDestinationListPosition;

    // Reordenamiento:
    private final StartDragListener mStartDragListener;
    /**
     * Pending-drag state: an id of 0 means no move is waiting to be saved.
     */
    private int mIdMoving;
    private int mOldOrder;
    private int mNewOrder;

    // Presentación
    private boolean numberList;

    /**
     * Narrowed from the long given to the constructor by a plain cast.
     */
    private int mListId;


    /**
     * Takes no Context; mContext stays null until the first view holder is created.
     */
    public ListItemAdapter(StartDragListener startDragListener, BaseDatos db, long listId, boolean priceMode, boolean numberList, boolean plus) {
        mStartDragListener = startDragListener;
        mDb = db;
        mListId = (int) listId;
        mPriceMode = priceMode;
        this.numberList = numberList;
        this.mPlus = plus;
    }



/*....................................................................................REARRANGING ITEMS*/




    /*
        Reordenamiento con drag & drop
    */

    @Override
    public void onRowMoved(int fromPosition, int toPosition) {

        // The stored order comes from the item's own field, which the swaps below never change, so
        // repeated calls during one drag keep the order the item had when the data was loaded.
        mIdMoving = mData.get(fromPosition).getId();
        mOldOrder = mData.get(fromPosition).getOrder();
        // The _order spaces starts on 1
        mNewOrder = toPosition + 1;

        // Adjacent swaps shift every row in between by one instead of exchanging the two ends,
        // e.g. moving from 1 to 3 turns [A,B,C,D] into [A,C,D,B].
        if (fromPosition < toPosition) {
            for (int i = fromPosition; i < toPosition; i++) {
                Collections.swap(mData, i, i + 1);
            }
        } else {
            for (int i = fromPosition; i > toPosition; i--) {
                Collections.swap(mData, i, i - 1);
            }
        }
        // Animates only the moved row; the database is not touched until onRowClear.
        notifyItemMoved(fromPosition, toPosition);
    }


    @Override
    public void onRowSelected(ListItemAdapterViewHolder myViewHolder) {
        // Highlights the row being dragged.
        myViewHolder.mRowView.setBackgroundColor(mContext.getResources().getColor(R.color.white));

    }

    @Override
    public void onRowClear(ListItemAdapterViewHolder myViewHolder) {
        // Restores the normal row background when the drag ends.
        myViewHolder.mRowView.setBackgroundColor(mContext.getResources().getColor(R.color.window_background));

        // Skips the write when nothing was dragged or the row was dropped where it started, e.g.
        // old order 2 and new order 2.
        if (mIdMoving > 0 && mOldOrder != mNewOrder) {

            if (debug) {
                Log.v(LOG_TAG, "BD " + "Change order of item id " + mIdMoving + " from " +
                        mOldOrder + " to " + mNewOrder);
            }

            // Renumbers the stored orders for this list so that the moved item lands at mNewOrder.
            mDb.newOrderListItem(mOldOrder, mNewOrder, mListId, mIdMoving);
            // reset values
            mIdMoving = 0;
            mOldOrder = 0;
            mNewOrder = 0;


            // Update Adapter listData
            mData = ((ActivityOneList) mContext).getListData();
            // Rebinds every row so that numbering and data match the reloaded list.
            notifyDataSetChanged();
        }
    }


    /* **** SET DATA ***** */

    /**
     * Setting a data into the prepared adapter
     */
    public void setData(List<NListItem> newData) {

        // Redraws every row because the whole list is replaced.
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
    public ListItemAdapterViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Later casts to ActivityOneList and all resource lookups rely on this context.
        mContext = parent.getContext();

        LayoutInflater layoutInflater = LayoutInflater.from(mContext);
        boolean attachToParentImmediately = false;
        // Not attached here because RecyclerView attaches the row itself.
        View view = layoutInflater.inflate(R.layout.row_list_item, parent, attachToParentImmediately);

        return new ListItemAdapterViewHolder(view);

    }




    /*
        THE DATA SET IN THE VIEWS
    */


    //onBindViewHolder is called in each list item
    //
    //Here we change the contents of the view that was passed to us.
    //All the data for each row from the item is merged into the view.
    //Note that we're using android support library.
    @SuppressLint("ClickableViewAccessibility")
    @Override
    public void onBindViewHolder(@NonNull final ListItemAdapterViewHolder holder, final int position) {

        // Get variables from the item
        final NListItem listItem = mData.get(position);
        final String listItemName = listItem.getName();
        final int listItemCrossedOut = listItem.getCrossedOut();
        final int listItemPrice = listItem.getPrice();
        final int listItemAmmount = listItem.getAmmount();
        int listItemPriority = listItem.getPriority();

        // ***************** SET DATA INTO LAYOUT *********************

        // Show position:
        if (numberList) {
            // The padding depends on the list size, not the row number: with 50 items every number
            // gets one leading space, with 150 items three, and with 10 or fewer none.
            int number = position + 1;
            if (mData.size() >= 100) { // tripple digits
                holder.mNumberView.setText("   " + number + ".");
            } else if (mData.size() > 10) { // double digits
                holder.mNumberView.setText(" " + number + ".");
            } else {
                holder.mNumberView.setText(number + ".");
            }
        } else {
            holder.mNumberView.setVisibility(View.GONE);
        }



        // Only the text assignment is guarded; the paint and size calls below use the title
        // directly.
        if (holder.mListTitle != null) {
            holder.mListTitle.setText(listItemName);
        }

        // Crossed out?
        if (listItemCrossedOut != 0) {
            // ORing in the flag adds strike-through without touching the other paint flags.
            holder.mListTitle.setPaintFlags(
                    holder.mListTitle.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
        } else {
            // ANDing with the inverted flag clears strike-through, which a recycled row could
            // otherwise keep from an earlier item.
            holder.mListTitle.setPaintFlags(
                    holder.mListTitle.getPaintFlags() & (~Paint.STRIKE_THRU_TEXT_FLAG));
        }

        // ********************** PRICES ****************
        // Price Mode
        if (mPriceMode) {
            // Total price
            holder.mPriceView.setText(FormatUtils.priceFormat(listItemPrice * listItemAmmount));
            // Amount and unit price
            holder.mPriceDetailView.setText(listItemAmmount + " x " + FormatUtils.priceFormat(listItemPrice));
            // Visibility is set in both branches so that a recycled row never keeps a state set
            // for another mode; e.g. price 250 and amount 3 show a total formatted from 750 and
            // the detail "3 x " plus the formatted 250.
            holder.mPriceView.setVisibility(View.VISIBLE);
            holder.mPriceDetailView.setVisibility(View.VISIBLE);
        } else {
            holder.mPriceView.setVisibility(View.GONE);
            holder.mPriceDetailView.setVisibility(View.GONE);
        }





        // Priority color

        if (listItemPriority == 0) {
            // Priorities 0, 1 and 2 map to low, normal and high colours; any other value leaves
            // the handle's current filter as it is.
            holder.mDragHandle.setColorFilter(
                    mContext.getResources().getColor(R.color.priority_low));
        } else if (listItemPriority == 1) {
            holder.mDragHandle.setColorFilter(
                    mContext.getResources().getColor(R.color.priority_normal));
        } else if (listItemPriority == 2) {
            holder.mDragHandle.setColorFilter(
                    mContext.getResources().getColor(R.color.priority_high));

        }

        // Text Font Size
        holder.mListTitle.setTextAppearance(mContext, R.style.listItem);
        // Applied after the text appearance so that the user's font size in sp overrides the
        // style's size.
        holder.mListTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, SettingsFragment.getPrefFontSize(mContext));



        /*
            LISTENERS
        */


        // Drag & Drop listener:
        holder.mDragHandle.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                // Dragging starts as soon as the handle is touched, with no long press needed.
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    mStartDragListener.requestDrag(holder);
                }
                // Returning false leaves the touch event unconsumed.
                return false;
            }
        });


        // Check items as taken
        holder.mRowView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Receive data from the item row:
                NListItem item = mData.get(position);
                int itemId = item.getId();
                int crossed = item.getCrossedOut();
                // Update database (alternate item status taken/nottaken)
                if (crossed == 1) {
                    // Un-ticking reloads the list only in price mode, so that totals are
                    // recomputed.
                    mDb.tacho(itemId, false);
                    // Reload items to recalc total if list has prices
                    if (mPriceMode) {
                        ((ActivityOneList)mContext).populateList();
                    }
                } else {
                    // Ticking in price mode asks for the item's price, starting from the stored
                    // price and amount.
                    mDb.tacho(itemId, true);
                    // Call for setting price if list has prices
                    if (mPriceMode) {
                        // Call away the dialog to set the article price:
                        int[] priceAndAmmount = mDb.articuloGetPrecio(itemId);

                        ((ActivityOneList) mContext).precioDialogo(itemId,
                                priceAndAmmount[0], priceAndAmmount[1]);
                    }
                }

                // Then update adapter data
                mData = ((ActivityOneList)mContext).getListData();
                // Reloads from the activity so that the row shows the new crossed-out state.
                notifyDataSetChanged();
            }
        });


        // Item Menu
        holder.mMenuHandle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Anchored to the row's menu icon.
                final PopupMenu popup = new PopupMenu(mContext, holder.mMenuHandle);
                // Define menu to use:

// Pro user
                if (mPlus) {
                    // The two menus are separate resources; an action missing from the inflated
                    // menu cannot be chosen.
                    popup.inflate(R.menu.list_item_context_menu);
                } else {
// Free user
                    popup.inflate(R.menu.list_item_free_context_menu);
                }

                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    public boolean onMenuItemClick(MenuItem item) {
                        // Handled actions return true; any other id falls through to return false.
                        switch (item.getItemId()) {

                            case R.id.action_copy:
                                // Copy to other list
                                dialogChooseList(listItem, false);
                                return true;

                            case R.id.action_move:
                                // Move to other list
                                dialogChooseList(listItem, true);
                                return true;

                            case R.id.action_edit:
                                ((ActivityOneList) mContext).editListItem(listItem);
                                return true;
                            case R.id.action_delete:

                                // Deletion waits for confirmation; only the positive button
                                // changes the database.
                                DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {

                                        switch (which) {
                                            case DialogInterface.BUTTON_POSITIVE:

                                                // Remove from database:
                                                mDb.borrarArt(listItem.getId(), mListId);
                                                // Reload list data
                                                ((ActivityOneList)mContext).populateList();

                                                break;
                                            case DialogInterface.BUTTON_NEGATIVE:
                                                // Closes the dialog without deleting.
                                                dialog.cancel();
                                                break;
                                        }
                                    }
                                };

                                AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                                String strName = listItem.getName();
                                // The prompt ends with the item name in single quotes.
                                builder.setMessage(mContext.getResources().getString(R.string.borrar_confirmacion_item) + " '" + strName + "'").setPositiveButton(R.string.borrar_si, dialogClickListener).setNegativeButton(R.string.txt_cancel, dialogClickListener).show();

                                return true;

                            case R.id.action_priority:
                                // Priority dialog
                                ((ActivityOneList) mContext).dialogoPrioridad(listItem.getId());
                                return true;
                            default:
                        }
                        // Reports unhandled ids as not consumed.
                        return false;
                    }
                });
                popup.show();
            }
        });

    }





    /**
     * Shows every list from the database in a single-choice dialog, then copies or moves listItem
     * to the chosen one according to move.
     */
    private void dialogChooseList(final NListItem listItem, final boolean move) {
        // Set Up
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        // Cursor to show available lists
        final Cursor lists = mDb.listadoListas();
        // Default selected item position: -1 (none)
        mDestinationListPosition = -1;
        // The dialog reads its labels from the "nombre" column. The cursor has to stay open while
        // the dialog shows, so it is closed in the OK handler, or when the dialog goes otherwise.
        builder.setTitle(R.string.select_list).setSingleChoiceItems(lists, -1, "nombre", 
                new DialogSelectionClickHandler()).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                // Pressing OK without choosing a list changes nothing and just closes the cursor
                // and dialog.
                if (mDestinationListPosition > -1) {
                    // Input position in cursor:
                    lists.moveToPosition(mDestinationListPosition);
                    // Get the list id:
                    int toListId = lists.getInt(lists.getColumnIndex("_id"));
                    // Copy or move item to this list
                    mDb.itemToAnotherList(listItem, toListId, move);
                    // Get the data from the original activity
                    mData = ((ActivityOneList)mContext).getListData();
                    // Needed after a move, since the item leaves this list.
                    notifyDataSetChanged();

                }

                lists.close();
                dialog.cancel();
            }
        });
        // Covers every other way the dialog closes, such as back or tapping outside.
        builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                lists.close();
            }
        });


        // Create & show dialog
        builder.create().show();

    }




    /**
     * Only stores the tapped position; nothing is applied until OK is pressed.
     */
    public class DialogSelectionClickHandler implements DialogInterface.OnClickListener {

        @Override
        public void onClick(DialogInterface dialog, int which) {
            mDestinationListPosition = which;
        }
    }




    /*
        GET COUNT (how many rows)
    */
    @Override
    public int getItemCount() {
        // Before the first setData the list is empty rather than failing.
        if (mData == null) return 0;
        return mData.size();
    }




    /**
     * Looks up the row's child views once, so that binding does not search the layout again for
     * each item.
     */
    public class ListItemAdapterViewHolder extends RecyclerView.ViewHolder {

        private final View mRowView;

        private View mPriorityMarker;
        private TextView mListTitle;
        private TextView mPriceView;
        private TextView mPriceDetailView;
        private TextView mNumberView;
        /**
         * The drag handle both starts drags and shows the priority colour.
         */
        private final ImageView mDragHandle;
        /**
         * Icon that opens the row's popup menu.
         */
        private final ImageView mMenuHandle;



        /*
            ViewHolder Constructor
         */
        public ListItemAdapterViewHolder(@NonNull View itemView) {
            super(itemView);

            mRowView = itemView;

            // Views are found by id in row_list_item; a missing id gives null.
            mPriorityMarker = itemView.findViewById(R.id.priority);
            mListTitle = (TextView) itemView.findViewById(R.id.titulo_lista);
            mPriceView = (TextView) itemView.findViewById(R.id.precio);
            mPriceDetailView = (TextView) itemView.findViewById(R.id.precio_cantidad);
            mNumberView = (TextView) itemView.findViewById(R.id.numero);
            mDragHandle = (ImageView) itemView.findViewById(R.id.drag_holder);
            mMenuHandle = (ImageView) itemView.findViewById(R.id.activity_menu);
        }
    }
}
