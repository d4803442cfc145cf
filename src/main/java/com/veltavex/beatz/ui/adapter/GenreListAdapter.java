/*
 * Feeds a list of Genre objects to MediaAdapter's title and image hooks, using the album-grid row
 * layout. Each lookup casts the item to Genre, so any other element type throws.
 */
package com.veltavex.beatz.ui.adapter;

import android.app.Activity;

import com.veltavex.beatz.R;
import com.veltavex.beatz.net.dto.model.Genre;

import java.util.List;

public class GenreListAdapter extends MediaAdapter {
    public GenreListAdapter(Activity activity, List<?> items) {
        super(activity, R.layout.recycler_view_all_album, items);
    }

    @Override
    public String getTitle(int position) {
        return ((Genre) items.get(position)).title;
    }

    @Override
    public String getImageUrl(int position) {
        return ((Genre) items.get(position)).imageUrl;
    }
}
