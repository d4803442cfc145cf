/*
 * MediaAdapter subclass that fills the album grid layout from a list of Album, Artist or Song
 * items, choosing title and image by runtime type.
 */
package com.veltavex.beatz.ui.adapter;

import android.app.Activity;

import com.veltavex.beatz.R;
import com.veltavex.beatz.net.dto.model.Album;
import com.veltavex.beatz.net.dto.model.Artist;
import com.veltavex.beatz.net.dto.model.Song;

import java.util.List;

public class MusicListAdapter extends MediaAdapter {

    public MusicListAdapter(Activity activity, List<?> items) {
        super(activity, R.layout.recycler_view_all_album, items);
    }

    @Override

    public String getTitle(int position) {
        // Checks Album, then Artist, then Song; a null or other item, such as a Browse entry, gets
        // an empty title.
        return items.get(position) instanceof Album ?
                ((Album) items.get(position)).title : items.get(position) instanceof Artist ?
                ((Artist) items.get(position)).title : items.get(position) instanceof Song ?
                ((Song) items.get(position)).title : "";
    }

    @Override
    public String getImageUrl(int position) {
        // Same order as getTitle; unknown or null items give an empty URL, so image and title
        // always fall back together.
        return items.get(position) instanceof Album ?
                ((Album) items.get(position)).imageUrl : items.get(position) instanceof Artist ?
                ((Artist) items.get(position)).imageUrl : items.get(position) instanceof Song ?
                ((Song) items.get(position)).imageUrl : "";
    }

}
