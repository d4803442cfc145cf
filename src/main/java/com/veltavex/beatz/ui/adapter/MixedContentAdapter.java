/*
 * MediaAdapter subclass that fills the album grid layout from a list holding Song, Artist, Album
 * or Browse items, choosing the title and image by each item's runtime type.
 */
package com.veltavex.beatz.ui.adapter;

import android.app.Activity;

import com.veltavex.beatz.R;
import com.veltavex.beatz.net.dto.model.Album;
import com.veltavex.beatz.net.dto.model.Artist;
import com.veltavex.beatz.net.dto.model.Browse;
import com.veltavex.beatz.net.dto.model.Song;

import java.util.List;

/**
 * Mixed content adapter to consume Songs, Artists, Albums and Browse items
 */
public class MixedContentAdapter extends MediaAdapter {

    public MixedContentAdapter(Activity activity, List<?> items) {
        super(activity, R.layout.recycler_view_all_album, items);
    }

    @Override
    public String getTitle(int position) {
        // The null check runs before the type checks; an item of any other type also falls through
        // to an empty title.
        Object object = items.get(position);
        if (object == null) return "";
        if (object instanceof Song) {
            return ((Song) object).title;
        } else if (object instanceof Artist) {
            return ((Artist) object).title;
        } else if (object instanceof Album) {
            return ((Album) object).title;
        } else if (object instanceof Browse) {
            return ((Browse) object).title;
        }
        return "";
    }

    @Override
    public String getImageUrl(int position) {
        Object object = items.get(position);
        // Starts empty, so a null item or any other type yields an empty URL to the image loader.
        String imageUrl = "";
        if (object instanceof Song) {
            imageUrl = ((Song) object).imageUrl;
        } else if (object instanceof Artist) {
            imageUrl = ((Artist) object).imageUrl;
        } else if (object instanceof Album) {
            imageUrl = ((Album) object).imageUrl;
        } else if (object instanceof Browse) {
            imageUrl = ((Browse) object).imageUrl;
        }
        return imageUrl;
    }
}
