/*
 * Base for the app's RecyclerView adapters; it keeps a reference to the RecyclerView once the
 * adapter is attached.
 */
package com.veltavex.beatz.ui.adapter;

import android.support.v7.widget.RecyclerView;

public abstract class BaseRecyclerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private RecyclerView recyclerView;

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        this.recyclerView = recyclerView;
    }
}
