/*
 * Lists search suggestions as single-line text rows, showing each Search entry's title in the
 * platform text1 view of the inflated layout. All rows share one view type, so onCreateViewHolder
 * always inflates the same layout. onBindViewHolder attaches a click handler that passes the bound
 * Search and its position at click time to the registered OnSuggestionClickListener.
 */
package com.veltavex.beatz.ui.adapter;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.veltavex.beatz.R;
import com.veltavex.beatz.net.dto.model.Search;

import java.util.ArrayList;

public class SearchSuggestionsAdapter extends BaseRecyclerAdapter {

    private Activity activity;
    public OnSuggestionClickListener listener;
    private ArrayList<Search> items;
    private int itemLayoutId;

    public SearchSuggestionsAdapter(Activity activity, ArrayList<Search> items) {
        this.activity = activity;
        this.items = items;
        this.itemLayoutId = R.layout.view_search_item;
    }

    public void setListener(OnSuggestionClickListener listener) {
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        TextViewHolder textViewHolder = (TextViewHolder) holder;
        // The entry is read at the holder's adapter position and kept final, so the click handler
        // reports this exact Search object.
        final Search suggestion = items.get(holder.getAdapterPosition());
        textViewHolder.textView.setText(suggestion.title);

        textViewHolder.textView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The position is read again at click time, so it reflects any moves that happened
                // after binding.
                listener.onItemClick(suggestion, holder.getAdapterPosition());
            }
        });
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(itemLayoutId, parent, false);
        return new TextViewHolder(view);
    }

    public interface OnSuggestionClickListener {
        void onItemClick(Search suggestion, int position);
    }

    private class TextViewHolder extends RecyclerView.ViewHolder {

        private TextView textView;

        TextViewHolder(View view) {
            super(view);

            // The inflated layout must contain a view with the platform id android.R.id.text1,
            // because the title is written there.
            textView = view.findViewById(android.R.id.text1);
        }
    }

}
