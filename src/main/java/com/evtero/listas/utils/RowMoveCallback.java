/*
 * Connects ItemTouchHelper to an adapter for vertical reordering of rows, with long-press drag and
 * swipe both turned off. Each move step goes to the adapter's Contract as a pair of from and to
 * positions. The start and the end of a drag go to it with the dragged view holder, but only when
 * that holder is of the class given at construction. The subclasses fix that class, so each
 * adapter receives its own holder type without a cast.
 */
package com.evtero.listas.utils;

import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;

/**
 * Up/down drags of an adapter's rows. Drags start only from the row's handle (through
 * StartDragListener), never on long press; there is no swipe. ListMoveCallback and
 * ListItemMoveCallback give it their adapter's view holder type.
 */
public class RowMoveCallback<VH extends RecyclerView.ViewHolder> extends ItemTouchHelper.Callback {

    private final Contract<VH> mAdapter;
    /**
     * Kept because VH is erased at run time: isInstance and cast need the class to check and
     * narrow the plain ViewHolder that the framework passes in.
     */
    private final Class<VH> mHolderClass;

    RowMoveCallback(Contract<VH> adapter, Class<VH> holderClass) {
        mAdapter = adapter;
        mHolderClass = holderClass;
    }

    @Override
    public boolean isLongPressDragEnabled() {
        // Off, so a long press on a row never starts a drag; drags come from the row's handle
        // instead.
        return false;
    }

    @Override
    public boolean isItemViewSwipeEnabled() {
        return false;
    }

    @Override
    public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        // Up and down for every row; the 0 swipe flags agree with isItemViewSwipeEnabled.
        return makeMovementFlags(ItemTouchHelper.UP | ItemTouchHelper.DOWN, 0);
    }

    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder,
                          RecyclerView.ViewHolder target) {
        // Called once for each row the dragged one passes over, so a single drag can arrive as
        // several steps. Returning true tells ItemTouchHelper the move was made, so it goes on
        // tracking from the new position.
        mAdapter.onRowMoved(viewHolder.getAdapterPosition(), target.getAdapterPosition());
        return true;
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
    }

    @Override
    public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
        // viewHolder is null when the state turns idle, and isInstance(null) is false, so no null
        // reaches the adapter. Swipe and idle states pass on to super without a callback.
        if (actionState == ItemTouchHelper.ACTION_STATE_DRAG && mHolderClass.isInstance(viewHolder)) {
            mAdapter.onRowSelected(mHolderClass.cast(viewHolder));
        }
        super.onSelectedChanged(viewHolder, actionState);
    }

    @Override
    public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        // super resets the row's view first; only then does the adapter hear that the drag is
        // over.
        super.clearView(recyclerView, viewHolder);
        if (mHolderClass.isInstance(viewHolder)) {
            mAdapter.onRowClear(mHolderClass.cast(viewHolder));
        }
    }

    public interface Contract<VH> {
        void onRowMoved(int fromPosition, int toPosition);
        void onRowSelected(VH myViewHolder);
        void onRowClear(VH myViewHolder);
    }
}
