/*
 * Shared RecyclerView adapter for thumbnail-and-title grids: subclasses supply only the title and
 * image URL for a position, and a null item is shown as a loading row. The constructor sizes
 * thumbnails once from the screen, content holders apply that size on creation, and binding loads
 * the image at it. A click reports the position, the item and the whole list to an optional
 * OnItemClickListener.
 */
package com.veltavex.beatz.ui.adapter;

import android.app.Activity;
import android.graphics.Point;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.veltavex.beatz.R;
import com.veltavex.beatz.util.DisplayUtils;
import com.veltavex.beatz.util.ImageLoader;

import java.util.ArrayList;
import java.util.List;

public abstract class MediaAdapter extends BaseRecyclerAdapter {
    /**
     * Protected so subclasses can change the thumbnail size; holders created afterwards pick up
     * the new value.
     */
    protected int itemWidth;
    protected int itemHeight;

    // Listener for generating callback when clicked on an item.
    private OnItemClickListener listener;

    private final Activity activity;
    private final int layoutRes;
    /**
     * Public and not copied, so changes by the owner show after a notify call; a click casts it to
     * ArrayList, which throws otherwise.
     */
    public List<?> items;

    public MediaAdapter(Activity activity, int layoutRes, List<?> items) {
        this.activity = activity;
        this.items = items;
        this.layoutRes = layoutRes;
        Point thumbSize = DisplayUtils.getThumbSize(activity);
        itemWidth = thumbSize.x;
        itemHeight = thumbSize.y;
    }

    /**
     * Read at click time, so it returns whatever sits at the current position then.
     */
    private Object getItem(int position) {
        return items.get(position);
    }

    /**
     * Called only for non-null items, as null positions become loading rows.
     */
    public abstract String getTitle(int position);

    public abstract String getImageUrl(int position);

    public void setListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        int viewType = -1;
        if (items.get(position) != null) {
            viewType = 1;
        } else if (items.get(position) == null) {
            viewType = 0;
        }
        return viewType;
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
        // Loading rows only need their spinner set indeterminate.
        if (holder instanceof ProgressViewHolder) {
            ((ProgressViewHolder) holder).progressBar.setIndeterminate(true);
        } else {
            ContentViewHolder contentViewHolder = (ContentViewHolder) holder;
            // Title and image use the holder's current adapter position rather than the bound
            // position argument.
            contentViewHolder.title.setText(getTitle(holder.getAdapterPosition()));
            ImageLoader.loadResizedThumbnail(activity,
                    contentViewHolder.thumbImage, getImageUrl(holder.getAdapterPosition()), itemWidth, itemHeight);
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Clicks are ignored until a listener is set, and while the row has no
                    // position (removed, or the list is being updated).
                    if (listener != null && holder.getAdapterPosition() != RecyclerView.NO_POSITION) {
                        listener.onItemClick(holder.getAdapterPosition(), getItem(holder.getAdapterPosition()), (ArrayList<?>) items);
                    }
                }
            });
        }
    }

    /**
     * Any type other than 1 gets the shared progress layout, so null placeholders become spinner
     * rows.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder;
        View v;
        if (viewType == 1) {
            v = LayoutInflater.from(parent.getContext()).inflate(layoutRes, parent, false);
            holder = new ContentViewHolder(v);
        } else {
            v = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_progress_recycler, parent, false);
            holder = new ProgressViewHolder(v);
        }
        return holder;
    }

    /**
     * Inner so it can read itemWidth and itemHeight; the size is set once per holder, not on each
     * bind.
     */
    public class ContentViewHolder extends RecyclerView.ViewHolder {
        final ImageView thumbImage;
        protected final TextView title;

        ContentViewHolder(View v) {
            super(v);
            thumbImage = v.findViewById(R.id.image_view_thumb_image);
            title = v.findViewById(R.id.text_view_title);

            // Set thumbnail image size
            thumbImage.getLayoutParams().width = itemWidth;
            thumbImage.getLayoutParams().height = itemHeight;
            title.getLayoutParams().width = itemWidth;
        }
    }

    public static class ProgressViewHolder extends RecyclerView.ViewHolder {
        public final ProgressBar progressBar;

        ProgressViewHolder(View v) {
            super(v);
            progressBar = v.findViewById(R.id.progress_bar);
        }
    }

    /**
     * The third argument is the adapter's whole list, so a receiver can open the clicked item
     * among its neighbours.
     */
    public interface OnItemClickListener {
        /**
         * Callback to be invoked when an item of RecyclerView is clicked
         *
         * @param position Position of the clicked item
         * @param item     The clicked item
         */
        void onItemClick(int position, Object item, ArrayList<?> items);
    }
}
