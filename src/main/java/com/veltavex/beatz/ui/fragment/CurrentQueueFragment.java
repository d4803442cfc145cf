/*
 * Shows the player's current play queue as a song list, reusing SongListFragment2's adapter, list
 * and status layouts. Each loadSongs call rebuilds the items from PlayQueue and marks the song
 * whose media id matches playingMediaId, so a caller sets the id first and then reloads to move
 * the playing mark.
 */
package com.veltavex.beatz.ui.fragment;

import android.os.Bundle;
import android.view.Menu;
import android.view.View;

import com.veltavex.beatz.R;
import com.veltavex.beatz.net.dto.model.Song;
import com.veltavex.beatz.player.PlayQueue;

public class CurrentQueueFragment extends SongListFragment2 {

    /**
     * Compared case-insensitively with each song's media id after converting it to a string.
     */
    private String playingMediaId = "";

    @Override
    protected void loadSongs() {
        items.clear();
        for (Song song : PlayQueue.getInstance().getQueue()) {
            // Each queue entry gets a new Song item, so the display flags below are set on that
            // item and not on the queue's own Song object.
            Song item = new Song();
            item.setSong(song);
            item.isSkizaList = false;
            item.shouldShowCount = true;
            item.isPlaying = playingMediaId.equalsIgnoreCase(String.valueOf(song.getRandomMediaId()));
            items.add(item);
        }
        if (adapter != null)
            adapter.notifyDataSetChanged();
        // No empty state is used, even for an empty queue: the list and view-all frame are always
        // shown and the other layouts hidden.
        recyclerView.setVisibility(View.VISIBLE);
        progressLayout.setVisibility(View.GONE);
        noNetworkLayout.setVisibility(View.GONE);
        viewAllFrame.setVisibility(View.VISIBLE);
        emptyLayout.setVisibility(View.GONE);
    }

    /**
     * Takes effect on the next loadSongs call; it does not refresh the list by itself.
     */
    public void setPlayingMediaId(String playingMediaId) {
        this.playingMediaId = playingMediaId;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setBackEnabled(false);
        setActionBarTitle(getString(R.string.screen_title_current_queue));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
    }
}
