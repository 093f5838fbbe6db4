package com.evtero.listas.utils;

import com.evtero.listas.adapters.ListItemAdapter;

/**
 * Up/down drags of the items of one list, from the row's handle.
 */
public class ListItemMoveCallback extends RowMoveCallback<ListItemAdapter.ListItemAdapterViewHolder> {

    public ListItemMoveCallback(ItemTouchHelperContract adapter) {
        super(adapter, ListItemAdapter.ListItemAdapterViewHolder.class);
    }

    public interface ItemTouchHelperContract extends Contract<ListItemAdapter.ListItemAdapterViewHolder> {
    }
}
