/*
 * Shows a mixed list of songs, artists and albums in the shared album row layout. Each cell is two
 * thirds of the display's thumbnail size in both directions, and the title view is hidden on every
 * bound row. Titles and image addresses are read from whichever of the three types the item at a
 * position turns out to be.
 */
package com.veltavex.beatz.ui.adapter;

import android.app.Activity;
import android.graphics.Point;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.veltavex.beatz.R;
import com.veltavex.beatz.net.dto.model.Album;
import com.veltavex.beatz.net.dto.model.Artist;
import com.veltavex.beatz.net.dto.model.Song;
import com.veltavex.beatz.util.DisplayUtils;

import java.util.List;

public class AlbumListAdapter extends MediaAdapter {

    public AlbumListAdapter(Activity activity, List<?> items) {
        super(activity, R.layout.recycler_view_all_album, items);

        Point size = DisplayUtils.getThumbSize(activity);
        // Integer division keeps two thirds of the thumbnail size; a 300-pixel width gives 300 -
        // 100 = 200, and a 301-pixel width gives 301 - 100 = 201.
        itemWidth = size.x - (size.x / 3);
        itemHeight = size.y - (size.y / 3);
    }

    @Override
    public String getTitle(int position) {
        Object item = items.get(position);
        // Checks Song, then Artist, then Album. Any other item, null included, yields an empty
        // string rather than failing a cast.
        return item instanceof Song ? ((Song) item).title :
                item instanceof Artist ? ((Artist) item).title :
                        item instanceof Album ? ((Album) item).title : "";
    }

    @Override
    public String getImageUrl(int position) {
        Object item = items.get(position);
        return item instanceof Song ? ((Song) item).imageUrl :
                item instanceof Artist ? ((Artist) item).imageUrl :
                        item instanceof Album ? ((Album) item).imageUrl : "";
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        // The title is hidden after the base binding runs, so these rows show no title whatever
        // that binding set.
        super.onBindViewHolder(viewHolder, position);
        ((ContentViewHolder) viewHolder).title.setVisibility(View.GONE);
    }
}
