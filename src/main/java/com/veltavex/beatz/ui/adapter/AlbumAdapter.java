/*
 * RecyclerView adapter for album thumbnails, where a null entry in the list is shown as a loading
 * row. The constructor fixes the thumbnail size once from the screen and the tag; view holders
 * read that size when created, and binding loads each image at it. Clicking a thumbnail passes the
 * position, the album and the whole list to a MediaAdapter.OnItemClickListener.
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
import com.veltavex.beatz.net.dto.model.Album;
import com.veltavex.beatz.ui.fragment.HomeFragment;
import com.veltavex.beatz.util.DisplayUtils;
import com.veltavex.beatz.util.ImageLoader;

import java.util.ArrayList;
import java.util.List;

public class AlbumAdapter extends BaseRecyclerAdapter {

    private final List<Album> albums;
    // Whether to hide the titles and shrink the thumbnails (used by HomeFragment)
    private boolean hideTitles;
    private final int layoutRes;
    /**
     * Optional; clicks are ignored until it is set.
     */
    private MediaAdapter.OnItemClickListener listener;

    // Thumbnail size
    private final int itemWidth;
    private final int itemHeight;
    private final Activity activity;

    public AlbumAdapter(Activity activity, List<Album> albums) {
        this(activity, albums, "");
    }

    /**
     * Package-private so only callers in this package can pass a tag; only a tag equal to
     * HomeFragment's simple name (case ignored) hides titles, which the public constructor never
     * passes.
     */
    AlbumAdapter(Activity activity, List<Album> albums, String tag) {
        this.activity = activity;
        this.albums = albums;
        hideTitles = tag.equalsIgnoreCase((HomeFragment.class).getSimpleName());
        layoutRes = R.layout.recycler_view_all_album;
        Point thumbSize = DisplayUtils.getThumbSize(activity);
        // With titles hidden each side loses a third, in integer division: a 300x240 thumb becomes
        // 300-100=200 by 240-80=160.
        int scaleFactor = 3;
        if (hideTitles) {
            itemWidth = thumbSize.x - thumbSize.x / scaleFactor;
            itemHeight = thumbSize.y - thumbSize.y / scaleFactor;
        } else {
            itemWidth = thumbSize.x;
            itemHeight = thumbSize.y;
        }
    }

    public void setListener(MediaAdapter.OnItemClickListener listener) {
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        return albums.size();
    }

    @Override
    public int getItemViewType(int position) {
        int viewType = -1;
        if (albums.get(position) != null) {
            viewType = 1;
        } else if (albums.get(position) == null) {
            viewType = 0;
        }
        return viewType;
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
        // Loading rows only need their spinner set indeterminate; they have no data to bind.
        if (holder instanceof ProgressViewHolder) {
            ((ProgressViewHolder) holder).progressBar.setIndeterminate(true);
        } else {
            // Reads the holder's current adapter position rather than the bound position argument.
            final Album album = albums.get(holder.getAdapterPosition());
            final AlbumViewHolder albumViewHolder = (AlbumViewHolder) holder;
            // hideTitles is fixed for the adapter's lifetime, so a title hidden here is never
            // shown again on a reused holder.
            if (hideTitles) {
                albumViewHolder.title.setVisibility(View.GONE);
            } else {
                albumViewHolder.title.setText(album.title);
            }
            ImageLoader.loadResizedThumbnail(activity,
                    albumViewHolder.thumbImage, album.imageUrl, itemWidth, itemHeight);
            // The album is captured at bind time while the position is read at click time; the
            // list must be an ArrayList or the cast throws ClassCastException.
            albumViewHolder.thumbImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (listener != null) {
                        listener.onItemClick(holder.getAdapterPosition(), album, (ArrayList<?>) albums);
                    }
                }
            });

        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder;
        View v;
        if (viewType == 1) {
            v = LayoutInflater.from(parent.getContext()).inflate(layoutRes, parent, false);
            holder = new AlbumViewHolder(v);
        } else {
            v = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_progress_recycler, parent, false);
            holder = new ProgressViewHolder(v);
        }
        return holder;
    }

    /**
     * Inner, not static, so it can read the adapter's itemWidth and itemHeight; the size is set
     * once per holder, not per bind.
     */
    public class AlbumViewHolder extends RecyclerView.ViewHolder {
        private final TextView title;
        final ImageView thumbImage;

        AlbumViewHolder(View v) {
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

}
