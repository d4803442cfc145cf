/*
 * Binds a list of artists to the shared album row layout, reading each row's title and image
 * address from the artist at that position.
 */
package com.veltavex.beatz.ui.adapter;

import android.app.Activity;

import com.veltavex.beatz.R;
import com.veltavex.beatz.net.dto.model.Artist;

import java.util.List;

public class ArtistListAdapter extends MediaAdapter {

    public ArtistListAdapter(Activity activity, List<?> items) {
        super(activity, R.layout.recycler_view_all_album, items);
    }

    @Override
    public String getTitle(int position) {
        // Any item that is not an Artist makes this cast throw a ClassCastException.
        return ((Artist) items.get(position)).title;
    }

    @Override
    public String getImageUrl(int position) {
        return ((Artist) items.get(position)).imageUrl;
    }
}
