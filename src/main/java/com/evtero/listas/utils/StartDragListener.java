package com.evtero.listas.utils;

import android.support.v7.widget.RecyclerView;

/**
 * Implemented by the activity that owns the ItemTouchHelper; adapters call it when a row's drag
 * handle is touched.
 */
public interface StartDragListener {
    void requestDrag(RecyclerView.ViewHolder viewHolder);
}
