/*
 * Binds a list of albums to the radio row layout, taking each row's title and image address from
 * the album at that position.
 */
package com.veltavex.beatz.ui.adapter;

import android.app.Activity;

import com.veltavex.beatz.R;
import com.veltavex.beatz.net.dto.model.Album;

import java.util.List;

public class RadioListAdapter extends MediaAdapter {

    public RadioListAdapter(Activity activity, List<?> items) {
        super(activity, R.layout.recycler_view_all_radio, items);
    }

    @Override
    public String getTitle(int position) {
        // Any item that is not an Album makes this cast throw.
        return ((Album) items.get(position)).title;
    }

    @Override
    public String getImageUrl(int position) {
        return ((Album) items.get(position)).imageUrl;
    }
}
