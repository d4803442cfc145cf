/*
 * Shows a mixed search result list in a RecyclerView: String entries become section headers, and
 * Artist, Album or Song entries become rows with a title, description and thumbnail.
 * getItemViewType turns each entry into type 2 for a String and type 1 for anything else.
 * onCreateViewHolder inflates the layout for that type, and onBindViewHolder fills the holder from
 * the entry at the holder's current adapter position. The adapter keeps the caller's list by
 * reference, so both share the same data. A click on a row sends the bound object and its position
 * at click time to the registered listener.
 */
package com.veltavex.beatz.ui.adapter;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.veltavex.beatz.R;
import com.veltavex.beatz.net.dto.model.Album;
import com.veltavex.beatz.net.dto.model.Artist;
import com.veltavex.beatz.net.dto.model.Song;
import com.veltavex.beatz.util.ImageLoader;

import java.util.ArrayList;
import java.util.List;

public class SearchResultsAdapter extends BaseRecyclerAdapter {

    /**
     * Receives the raw list entry that was bound to the row, which can be an Artist, Album or
     * Song, together with the row's adapter position read when the click happens.
     */
    public interface OnItemClickListener {
        void onItemClick(Object item, int position);
    }

    private final Activity activity;
    private final List<Object> items;
    /**
     * Public and also assigned through setListener; the row click handlers read it on each click
     * rather than capturing it at bind time.
     */
    public OnItemClickListener listener;
    private final int itemLayoutId;
    private final int headerLayoutId;

    public SearchResultsAdapter(Activity activity, ArrayList<Object> items) {
        this.activity = activity;
        this.items = items;
        this.itemLayoutId = R.layout.recycler_view_search_list_item;
        this.headerLayoutId = R.layout.recycler_view_search_header;
    }

    public void setListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Any String is a header. Every other entry uses the row layout, including a type that
        // onBindViewHolder does not recognise. For example, ["Artists", artist, "Songs", song]
        // gives types 2, 1, 2, 1.
        if (items.get(position) instanceof String) {
            return 2;
        }

        return 1;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        // The holder's class is enough to tell headers from rows here, because onCreateViewHolder
        // creates a HeaderViewHolder only for type 2.
        if (holder instanceof HeaderViewHolder) {
            ((HeaderViewHolder) holder).titleView.setText((String) items.get(holder.getAdapterPosition()));
        } else {
            ItemViewHolder itemViewHolder = (ItemViewHolder) holder;
            // Declared final so that the click handler below captures the exact object shown in
            // this row.
            final Object item = items.get(holder.getAdapterPosition());

            if (item instanceof Artist) {
                Artist artist = (Artist) item;
                itemViewHolder.titleView.setText(artist.title);
                itemViewHolder.descriptionView.setText(artist.description);
                ImageLoader.loadDefaultThumbnail(activity, itemViewHolder.imageView, artist.imageUrl);
            } else if (item instanceof Album) {
                Album album = (Album) item;
                itemViewHolder.titleView.setText(album.title);
                itemViewHolder.descriptionView.setText(album.description);
                ImageLoader.loadDefaultThumbnail(activity, itemViewHolder.imageView, album.imageUrl);
            } else if (item instanceof Song) {
                Song song = (Song) item;
                itemViewHolder.titleView.setText(song.title);
                // A null or empty artistDescription is shown as an empty string.
                itemViewHolder.descriptionView.setText(TextUtils.isEmpty(song.artistDescription) ? "" : song.artistDescription);
                ImageLoader.loadDefaultThumbnail(activity, itemViewHolder.imageView, song.imageUrl);
            }

            // A new handler replaces the old one on every bind, so a recycled holder never reports
            // the entry it showed before.
            itemViewHolder.holderLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    listener.onItemClick(item,holder.getAdapterPosition());
                }
            });

        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder;
        // Type 2 matches what getItemViewType returns for a String entry; every other value gets
        // the row layout.
        if (viewType == 2) {
            View view = LayoutInflater.from(parent.getContext()).inflate(headerLayoutId, parent, false);
            holder = new HeaderViewHolder(view);
        } else {
            View view = LayoutInflater.from(parent.getContext()).inflate(itemLayoutId, parent, false);
            holder = new ItemViewHolder(view);
        }
        return holder;
    }

    /**
     * Looks up the row's child views once when the row is inflated, so binding only sets their
     * content.
     */
    public class ItemViewHolder extends RecyclerView.ViewHolder {

        private final ImageView imageView;
        private final TextView titleView;
        private final TextView descriptionView;
        private final RelativeLayout holderLayout;

        ItemViewHolder(View view) {
            super(view);

            imageView = view.findViewById(R.id.image_view_item);
            titleView = view.findViewById(R.id.text_view_item_name);
            descriptionView = view.findViewById(R.id.text_view_item_desc);
            holderLayout = view.findViewById(R.id.relative_layout_holder);
        }
    }

    public class HeaderViewHolder extends RecyclerView.ViewHolder {

        private final TextView titleView;

        HeaderViewHolder(View itemView) {
            super(itemView);

            titleView = itemView.findViewById(R.id.text_view_row_name);
        }
    }

}
