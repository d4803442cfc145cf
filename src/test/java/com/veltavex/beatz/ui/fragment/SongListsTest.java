/*
 * Tests of the paged song lists. The all-songs list and a playlist's songs must page through to
 * their totals, and a tapped song must be queued. An offline list must retry, and a song's
 * download button must open its purchase page. On a normal-height screen, a page lost offline and
 * retried must not list any song twice.
 */
package com.veltavex.beatz.ui.fragment;

import static org.junit.Assert.assertEquals;

import android.support.v7.widget.RecyclerView;

import com.veltavex.beatz.R;
import com.veltavex.beatz.net.dto.model.Song;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/** Issue 8, job 5: the paged song lists. */
@RunWith(RobolectricTestRunner.class)
public class SongListsTest extends ContentTestBase {

    @Test
    public void allSongsAndAPlaylistsSongsPageAndPlay() {
        main.onItemSelected(main.getString(R.string.menu_songs));
        SongListFragment2 all = waitForScreen(SongListFragment2.class);
        final RecyclerView songs = (RecyclerView) all.getView().findViewById(R.id.recycler_view_view_all_songs);
        // Thirty songs in pages of 12 take three pages: 12, 12 and 6.
        waitFor("all 30 songs, in pages of 12", () -> songs.getAdapter().getItemCount() == 30);
        tap("Pressure");
        waitForQueued("Pressure");
        main.onBackPressed();
        inRowTap("Browse", R.id.text_view_see_all);
        tap("Playlists");
        waitForScreen(AlbumListFragment.class);
        // The playlist is opened through the thumbnail in its row.
        inRowTap("All Day Mix", R.id.image_view_thumb_image);
        SongListFragment2 mix = waitForScreen(SongListFragment2.class);
        final RecyclerView mixSongs = (RecyclerView) mix.getView().findViewById(R.id.recycler_view_view_all_songs);
        // Fifteen songs need a second page after the first 12.
        waitFor("the playlist's 15 songs", () -> mixSongs.getAdapter().getItemCount() == 15);
    }

    @Test
    public void offlineListRetriesAndASongNotOwnedOpensItsPurchasePage() {
        setOnline(false);
        main.onItemSelected(main.getString(R.string.menu_songs));
        waitForScreen(SongListFragment2.class);
        setOnline(true);
        inRowTap("No internet connection", R.id.button_retry_connection);
        // The download button of a song not owned leads to billing rather than a download.
        inRow("Rain Dance", R.id.image_button_row_song_offline_download).performClick();
        waitForScreen(BillingWebFragment.class);
    }

    @Test
    @Config(qualifiers = "w400dp-h640dp")
    public void retryAfterAPageFailedOfflineShowsEachSongOnce() {
        main.onItemSelected(main.getString(R.string.menu_songs));
        SongListFragment2 all = waitForScreen(SongListFragment2.class);
        final RecyclerView songs = (RecyclerView) all.getView().findViewById(R.id.recycler_view_view_all_songs);
        // The first page of 12 must be in before scrolling, or the end scroll would not reach a
        // next page.
        waitFor("the first page", () -> songs.getAdapter().getItemCount() == 12);
        songs.scrollBy(0, 100000);
        setOnline(false);
        waitForText("No internet connection");
        setOnline(true);
        inRowTap("No internet connection", R.id.button_retry_connection);
        waitFor("the list again", songs::isShown);
        List<String> titles = new ArrayList<>();
        // The fragment's own items are read, with null entries skipped.
        for (Object song : all.items) {
            if (song != null) titles.add(((Song) song).title);
        }
        // Set size equals list size only if no title repeats.
        assertEquals(new HashSet<>(titles).size(), titles.size());
    }
}
