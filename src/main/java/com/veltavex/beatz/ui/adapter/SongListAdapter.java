/*
 * Binds songs to the shared album row layout, with each row's title and image address read from
 * the song at that position.
 */
package com.veltavex.beatz.ui.adapter;

import android.app.Activity;

import com.veltavex.beatz.R;
import com.veltavex.beatz.net.dto.model.Song;

import java.util.List;

public class SongListAdapter extends MediaAdapter {

    public SongListAdapter(Activity activity, List<?> items) {
        super(activity, R.layout.recycler_view_all_album, items);
    }

    @Override
    public String getTitle(int position) {
        // Every item must be a Song, or this cast throws.
        return ((Song) items.get(position)).title;
    }

    @Override
    public String getImageUrl(int position) {
        return ((Song) items.get(position)).imageUrl;
    }
}
