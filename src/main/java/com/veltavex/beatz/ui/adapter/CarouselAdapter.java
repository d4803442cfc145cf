/*
 * Builds the pages of a looping banner pager from a list of songs, artists or albums. Each page is
 * inflated on demand, filled with a name, a description and a carousel image chosen by item type,
 * then added to the pager's container; destroyItem removes it again. Page positions wrap onto the
 * items by modulo, so a fixed large page count lets the pager run through the items repeatedly. A
 * click on a page reports the item, its page position and the whole list to the listener given
 * through setListener. setButtonText decides whether a banner button shows.
 */
package com.veltavex.beatz.ui.adapter;

import android.app.Activity;
import android.support.annotation.NonNull;
import android.support.v4.view.PagerAdapter;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.veltavex.beatz.R;
import com.veltavex.beatz.net.dto.model.Album;
import com.veltavex.beatz.net.dto.model.Artist;
import com.veltavex.beatz.net.dto.model.Song;
import com.veltavex.beatz.ui.listeners.ItemSelectionListener;
import com.veltavex.beatz.util.AppActions;
import com.veltavex.beatz.util.ImageLoader;

import java.util.ArrayList;

public class CarouselAdapter extends PagerAdapter {
    private LayoutInflater inflater;
    private ArrayList items = new ArrayList<>();
    private final Activity activity;
    private final View parentView;
    private ItemSelectionListener listener;
    /**
     * Empty by default, which hides the banner button on each page until setButtonText supplies
     * text.
     */
    private String buttonText = "";
    /**
     * Target size handed to the image loader for every page's picture.
     */
    private final int imageWidth, imageHeight;

    public CarouselAdapter(Activity activity, View parentView, ArrayList items, int imageWidth, int imageHeight) {
        this.activity = activity;
        this.parentView = parentView;
        this.items = items;
        this.imageWidth = imageWidth;
        this.imageHeight = imageHeight;
        inflater = LayoutInflater.from(this.activity);
    }

    public int getDataSize() {
        return items.size();
    }

    @NonNull
    public View createPageView(@NonNull final ViewGroup collection, final int position) {

        final View itemView = inflater.inflate(R.layout.view_pager_row, collection, false);
        Button bannerButton = itemView.findViewById(R.id.banner_title);
        ImageView imageView = itemView.findViewById(R.id.image_view_pager_item_image);
        TextView nameView = itemView.findViewById(R.id.text_view_pager_item_name);
        TextView descView = itemView.findViewById(R.id.text_view_pager_item_desc);

        String name = "";
        String desc = "";
        String imageUrl = "";

        // Wraps the page position onto the items: with 3 items, page 7 shows item 7 % 3 = 1.
        // Through the pager this never divides by zero, because getCount reports no pages for an
        // empty list.
        final Object item = items.get(position % getDataSize());

        if (item instanceof Song) {
            Song song = (Song) item;
            name = song.title;

            // The first listed artist is preferred; artistDescription is used only when the
            // artists array is empty.
            if (song.artists.length > 0)
                desc = song.artists[0];
            else
                desc = song.artistDescription;

            imageUrl = song.carouselImageUrl;
        } else if (item instanceof Artist) {
            Artist artist = (Artist) item;
            name = artist.title;
            desc = artist.kind;
            imageUrl = artist.carouselImageUrl;
        } else if (item instanceof Album) {
            Album album = (Album) item;
            name = album.title;
            desc = album.kind;
            imageUrl = album.carouselImageUrl;
        }

        // buttonText is read each time a page is built, so a later change applies only to pages
        // created afterwards.
        if (TextUtils.isEmpty(buttonText)) {
            bannerButton.setVisibility(View.GONE);
        } else {
            bannerButton.setText(buttonText);
            bannerButton.setVisibility(View.VISIBLE);
        }

        ImageLoader.loadThumbnail(activity, imageView, imageUrl, imageWidth, imageHeight);

        // Null fields are left uncapitalized. Both strings stay empty when the item is none of the
        // three types.
        if (name != null)
            name = AppActions.capitalize(name);
        if (desc != null)
            desc = AppActions.capitalize(desc);

        nameView.setText(name);
        descView.setText(desc);

        // The view itself is the page key: it is added to the container here and returned,
        // isViewFromObject matches it by identity, and destroyItem removes the same view.
        collection.addView(itemView);

        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The listener is read at click time, so one set after the page was built still
                // receives the click.
                if (listener != null) {
                    // Passes the raw pager position, which can exceed the item count, rather than
                    // the wrapped index.
                    listener.onItemSelected(item, position, items);
                }
            }
        });

        return itemView;
    }

    public void setListener(ItemSelectionListener listener) {
        this.listener = listener;
    }

    public void setButtonText(String buttonText) {
        this.buttonText = buttonText;
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        container.removeView((View) object);
    }

    // Large fixed page count; pages wrap around the items by position modulo their count. No
    // pages while there are no items, so none is built before they arrive.
    @Override
    public int getCount() {
        return items.isEmpty() ? 0 : 1000;
    }

    @Override
    @NonNull
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        return createPageView(container, position);
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
        return view == object;
    }
}
