/*
 * Walks the album screens of the content fixture: the all-albums grid paging up to 15, an album
 * page with its counts, Play all, Queue and like, the charts and concerts lists reached through
 * Browse, and retry after an offline start or a lost page. Each test starts on the main screen
 * from ContentTestBase and moves by menu selections, row taps and back presses. Results are
 * checked on screen, in PlayQueue, or by posting to the server and reading its answer.
 */
package com.veltavex.beatz.ui.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.RecyclerView;

import com.veltavex.beatz.R;
import com.veltavex.beatz.player.PlayQueue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Issue 8, job 2: album lists by kind and an album's page. */
@RunWith(RobolectricTestRunner.class)
public class AlbumScreensTest extends ContentTestBase {

    @Test
    public void albumListPagesAndAnAlbumShowsItsCountsSongsAndLikes() throws Exception {
        for (int i = 0; i < 3; i++) {
            // The three plays posted here are what the album page's play count of 3 is checked
            // against.
            post("played", "{\"type\":\"audio\",\"id\":1015}");
        }
        main.onItemSelected(main.getString(R.string.menu_albums));
        AlbumListFragment albums = waitForScreen(AlbumListFragment.class);
        final RecyclerView grid = (RecyclerView) albums.getView().findViewById(R.id.recycler_view_view_all);
        // At 12 a page, the count reaches 15 only after a second page has loaded.
        waitFor("all 15 albums, in pages of 12", () -> grid.getAdapter().getItemCount() == 15);
        inRowTap("Neon Savannah", R.id.image_view_thumb_image);
        waitForScreen(AlbumDetailFragment.class);
        waitForText("Savannah Drive");
        assertEquals("3", text(R.id.text_view_play_count));
        assertEquals("0", text(R.id.text_view_share_count));
        screen().findViewById(R.id.button_play_all).performClick();
        waitForQueued("Savannah Drive");
        // Play all must queue Savannah Drive and put Neon Heart first.
        assertEquals("Neon Heart", PlayQueue.getInstance().getQueue().get(0).title);
        inRow("Savannah Drive", R.id.image_button_row_song_favourite).performClick();
        // Posting likedAudios returns the server's liked list, which is polled until the liked
        // title shows up in it.
        waitFor("the like to reach the server", () -> post("likedAudios", "{}").contains("Savannah Drive"));
    }

    @Test
    public void playlistsChartsAndConcertsListTheirKindAndAPlaylistPagesItsSongs() {
        inRowTap("Browse", R.id.text_view_see_all);
        tap("Charts");
        waitForScreen(AlbumListFragment.class);
        waitForText("Rising Stars");
        assertTrue(shows("Top 10 This Week"));
        inRowTap("Rising Stars", R.id.image_view_thumb_image);
        waitForScreen(SongListFragment2.class);
        waitForText("Pressure");
        // Two backs go from the playlist's songs through the charts list to Browse, and the two
        // after Concerts return to home.
        main.onBackPressed();
        main.onBackPressed();
        tap("Concerts");
        waitForScreen(AlbumListFragment.class);
        waitForText("Gospel Gathering");
        main.onBackPressed();
        main.onBackPressed();
        waitForScreen(HomeFragment2.class);
        // Home rows show pictures only; All Day Mix is the fifth playlist.
        tapItem((RecyclerView) inRow("Playlists", R.id.recycler_view), 4);
        AlbumDetailFragment mix = waitForScreen(AlbumDetailFragment.class);
        final RecyclerView songs = (RecyclerView) mix.getView().findViewById(R.id.rv_latest);
        // Again 15 items at 12 a page, so a second page must load.
        waitFor("its 15 songs, in pages of 12", () -> songs.getAdapter().getItemCount() == 15);
        screen().findViewById(R.id.button_queue).performClick();
        waitFor("the 15 songs queued", () -> PlayQueue.getInstance().getQueue().size() == 15);
    }

    @Test
    public void offlineAlbumListOffersRetry() {
        // The list opens offline, and Retry after reconnecting must bring the albums in.
        setOnline(false);
        main.onItemSelected(main.getString(R.string.menu_albums));
        waitForScreen(AlbumListFragment.class);
        setOnline(true);
        inRowTap("No internet connection", R.id.button_retry_connection);
        waitForText("Neon Savannah");
    }

    @Test
    @Config(qualifiers = "w400dp-h700dp")
    public void albumListPageLostOfflineRetriesFromTheFirstPage() {
        // At 400x700 dp the first page of 12 is awaited before the shared check takes a lost page
        // through to all 15.
        main.onItemSelected(main.getString(R.string.menu_albums));
        AlbumListFragment albums = waitForScreen(AlbumListFragment.class);
        final RecyclerView grid = (RecyclerView) albums.getView().findViewById(R.id.recycler_view_view_all);
        waitFor("the first page", () -> grid.getAdapter().getItemCount() == 12);
        assertPageLostOfflineRetries(grid, 15);
    }
}
