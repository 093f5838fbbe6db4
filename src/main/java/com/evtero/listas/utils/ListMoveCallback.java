package com.evtero.listas.utils;

import com.evtero.listas.adapters.ListAdapter;

/**
 * Up/down drags of the lists of the main screen, from the row's handle.
 */
public class ListMoveCallback extends RowMoveCallback<ListAdapter.ListAdapterViewHolder> {

    public ListMoveCallback(ItemTouchHelperContract adapter) {
        super(adapter, ListAdapter.ListAdapterViewHolder.class);
    }

    public interface ItemTouchHelperContract extends Contract<ListAdapter.ListAdapterViewHolder> {
    }
}
