/*
 * RecyclerView adapter for artist thumbnails with a follow button, where a null entry is a loading
 * row. Tapping a thumbnail opens ArtistDetailsFragment through the hosting BaseActivity and hands
 * it subscriptionListener, so a follow change made there updates the matching item here and
 * redraws it. The follow button toggles the follow state, flips its own selected state and
 * broadcasts the change through the activity.
 */
package com.veltavex.beatz.ui.adapter;

import android.app.Activity;
import android.graphics.Point;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.veltavex.beatz.R;
import com.veltavex.beatz.net.dto.model.Artist;
import com.veltavex.beatz.ui.activity.BaseActivity;
import com.veltavex.beatz.ui.fragment.ArtistDetailsFragment;
import com.veltavex.beatz.ui.listeners.ArtistSelectionListener;
import com.veltavex.beatz.util.AppActions;
import com.veltavex.beatz.util.DisplayUtils;
import com.veltavex.beatz.util.ImageLoader;

import java.util.List;

public class ArtistAdapter extends BaseRecyclerAdapter {


    private final List<Artist> artists;
    private final int layoutRes;

    // Thumbnail size
    private final int itemWidth;
    private final int itemHeight;
    private final Activity activity;

    /**
     * Callback given to each opened details fragment; it matches artists by id, not by reference,
     * because the fragment may hold a different Artist object.
     */
    private ArtistSelectionListener subscriptionListener = new ArtistSelectionListener() {
        @Override
        public void onArtistFollowChanged(Artist artist, boolean isFollowed) {
            if (artists != null && artist != null) {
                // Stays -1 when no non-null item has the id, and then nothing is redrawn.
                int position = -1;
                for (Artist artistItem : artists) {
                    if (artistItem != null && artist.id == artistItem.id) {
                        artistItem.isSubscribed = isFollowed;
                        // indexOf finds the row by equals, so the first equal item decides which
                        // row is redrawn.
                        position = artists.indexOf(artistItem);
                        break;
                    }
                }

                if (position != -1) {
                    notifyItemChanged(position);
                }
            }
        }
    };

    /**
     * Thumbnail size is read once from the screen here and reused for every holder.
     */
    public ArtistAdapter(Activity activity, List<Artist> artists) {
        this.activity = activity;
        this.artists = artists;

        layoutRes = R.layout.recycler_view_all_artist;
        Point thumbSize = DisplayUtils.getThumbSize(activity);
        itemWidth = thumbSize.x;
        itemHeight = thumbSize.y;
    }

    @Override
    public int getItemCount() {
        return artists.size();
    }

    @Override
    public int getItemViewType(int position) {
        int viewType = -1;
        if (artists.get(position) != null) {
            viewType = 1;
        } else if (artists.get(position) == null) {
            viewType = 0;
        }
        return viewType;
    }


    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Loading rows only need their spinner set indeterminate.
        if (holder instanceof ProgressViewHolder) {
            ((ProgressViewHolder) holder).progressBar.setIndeterminate(true);
        } else {

            final Artist artist = artists.get(position);
            final ArtistViewHolder artistViewHolder = (ArtistViewHolder) holder;
            artistViewHolder.title.setText(artist.title);
            ImageLoader.loadResizedThumbnail(activity,
                    artistViewHolder.thumbImage, artist.imageUrl, itemWidth, itemHeight);
            // The activity must be a BaseActivity or this cast throws; the fragment is tagged with
            // the artist's id as a string.
            artistViewHolder.container.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    ((BaseActivity) activity).showFragmentWithTag(
                            ArtistDetailsFragment.newInstanceWithListener(artist, subscriptionListener), true, String.valueOf(artist.id));
                }
            });

            // The button's selected state mirrors isSubscribed on every bind, so reused holders
            // don't keep another artist's state.
            artistViewHolder.followButton.setSelected(artist.isSubscribed);
            artistViewHolder.followButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Order matters: the selected state is flipped after toggleFollow, and the
                    // flipped state is what gets broadcast as the new follow value.
                    AppActions.toggleFollow(ArtistAdapter.this.activity, artist);
                    view.setSelected(!view.isSelected());
                    ((BaseActivity) ArtistAdapter.this.activity).broadcastArtistUpdate(artist, view.isSelected());
                }
            });
            Log.e("Artist",""+artist.followCount);

        }

    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder;
        View v;
        if (viewType == 1) {
            v = LayoutInflater.from(parent.getContext()).inflate(layoutRes, parent, false);
            holder = new ArtistViewHolder(v);
        } else {
            v = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_progress_recycler, parent, false);
            holder = new ProgressViewHolder(v);
        }
        return holder;
    }

    /**
     * Inner so it can size the thumbnail and title from the adapter's itemWidth and itemHeight
     * when the holder is created.
     */
    public class ArtistViewHolder extends RecyclerView.ViewHolder {
        private final TextView title;
        private final ImageButton followButton;
        private final RelativeLayout container;
        final ImageView thumbImage;

        ArtistViewHolder(View v) {
            super(v);
            thumbImage = v.findViewById(R.id.image_view_thumb_image);
            title = v.findViewById(R.id.text_view_title);
            followButton = v.findViewById(R.id.image_button_follow);
            container = v.findViewById(R.id.ralative_layout_thumb_holder);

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
