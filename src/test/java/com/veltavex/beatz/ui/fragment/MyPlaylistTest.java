/*
 * Tests of the user's liked songs. Likes are made server-side through post, as another device of
 * the user would, and the screens must reflect them. The tests cover the paged liked list and
 * dislike-all through the menu and its dialog. They also cover the offline-mode switch between
 * liked and downloaded songs, and liking and unliking from list rows with a connection check. The
 * last test defers the downloads' AsyncTask work so that rapid switch flips cannot list wrong
 * items.
 */
package com.veltavex.beatz.ui.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v7.widget.RecyclerView;

import com.veltavex.beatz.R;
import com.veltavex.beatz.download.Downloads;
import com.veltavex.beatz.net.dto.model.Song;
import com.veltavex.beatz.util.ApiFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.List;

/** Issue 8, jobs 6 and 7: liked songs, downloads switch, dislike all; liking from a list row. */
@RunWith(RobolectricTestRunner.class)
public class MyPlaylistTest extends ContentTestBase {

    private void like(long... songIds) throws Exception {
        for (long id : songIds) {
            // One request per id; for example 1001 sends {"id":1001,"type":"audio","q":"add"}.
            post("like", "{\"id\":" + id + ",\"type\":\"audio\",\"q\":\"add\"}");
        }
    }

    @Test
    public void likedSongsPageAndDislikeAllEmptiesThemAndTheirHomeSection() throws Exception {
        // Fourteen likes are more than one page, so a count of 14 shows the second page loaded
        // too.
        like(1001, 1002, 1003, 1004, 1005, 1006, 1007, 1008, 1009, 1010, 1011, 1012, 1013, 1014);
        main.onItemSelected(main.getString(R.string.menu_home));
        waitForText("Your Liked Songs");
        inRowTap("Your Liked Songs", R.id.text_view_see_all);
        SongListFragment liked = waitForScreen(SongListFragment.class);
        final RecyclerView songs = (RecyclerView) liked.getView().findViewById(R.id.recycler_view_view_all_songs);
        waitFor("all 14 liked songs, in pages of 12", () -> songs.getAdapter().getItemCount() == 14);
        shadowOf(main).clickMenuItem(R.id.dislikeAll);
        // The confirm button is found by its text in the latest dialog's own window, which is
        // outside the activity's view tree.
        tapView(withText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), main.getString(R.string.dialog_yes)).get(0));
        waitForText(main.getString(R.string.no_fav_songs_available));
        // The server's liked list must no longer hold one of the songs liked above.
        assertFalse(post("likedAudios", "{}").contains("Morning Tide"));
        main.onBackPressed();
        waitForScreen(HomeFragment2.class);
        // With no liked songs, the home section is gone.
        assertFalse(shows("Your Liked Songs"));
    }

    @Test
    public void downloadsSwitchTogglesTheListAndDislikeAllOfNothingIsRefused() throws Exception {
        main.onItemSelected(main.getString(R.string.menu_playlist));
        waitForScreen(SongListFragment.class);
        waitForText(main.getString(R.string.no_fav_songs_available));
        shadowOf(main).clickMenuItem(R.id.dislikeAll);
        // With nothing to dislike, a snackbar answers instead of a dialog.
        waitForSnackbar(main.getString(R.string.no_fav_songs_available));
        like(1013);
        // Reselected so the list reloads and shows the like just made on the server.
        main.onItemSelected(main.getString(R.string.menu_playlist));
        waitForText("Rain Dance");
        screen().findViewById(R.id.switch_offline_mode).performClick();
        waitForText(main.getString(R.string.no_downloaded_songs));
        // The downloads view hides the liked song, as nothing is downloaded.
        assertFalse(shows("Rain Dance"));
        screen().findViewById(R.id.switch_offline_mode).performClick();
        waitForText("Rain Dance");
    }

    @Test
    public void aSongLikedFromAListRowIsInLikedSongsUntilUnliked() throws Exception {
        main.onItemSelected(main.getString(R.string.menu_songs));
        waitForScreen(SongListFragment2.class);
        // A page that arrives while offline is dropped, so the list has loaded before the device goes offline.
        waitForText("Root Down");
        setOnline(false);
        inRow("Root Down", R.id.image_button_row_song_favourite).performClick();
        waitForSnackbar(main.getString(R.string.no_internet_connection));
        setOnline(true);
        inRow("Root Down", R.id.image_button_row_song_favourite).performClick();
        waitFor("the like to reach the server", () -> post("likedAudios", "{}").contains("Root Down"));
        main.onItemSelected(main.getString(R.string.menu_playlist));
        waitForScreen(SongListFragment.class);
        inRow("Root Down", R.id.image_button_row_song_favourite).performClick();
        waitFor("the row to go once unliked", () -> !shows("Root Down"));
        assertFalse(post("likedAudios", "{}").contains("Root Down"));
    }

    @Test
    public void theSwitchFlippedQuicklyListsTheLikedSongOnceAndNoDownload() throws Exception {
        Song download = ApiFactory.createApi(main).songInfo("BTZ001005").execute().body().data;
        download.mp3URL = server.url() + "media/download/BTZ001005.wav";
        Downloads.completed(download);
        like(1013);
        main.onItemSelected(main.getString(R.string.menu_playlist));
        SongListFragment liked = waitForScreen(SongListFragment.class);
        waitForText("Rain Dance");
        // The downloads load when the test says, after the switch is back off.
        List<Runnable> loads = new ArrayList<>();
        // AsyncTasks started from here on store their work in loads instead of running it, so all
        // flips finish before any download list loads.
        ShadowPausedAsyncTask.overrideExecutor(loads::add);
        // Four flips leave the switch where it started, showing liked songs.
        for (int i = 0; i < 4; i++) {
            screen().findViewById(R.id.switch_offline_mode).performClick();
        }
        while (!loads.isEmpty()) {
            // Runs the stored work in the order it was started.
            loads.remove(0).run();
        }
        // Wall-clock time, so this waits two real seconds for the liked-songs answers.
        final long answered = System.currentTimeMillis() + 2000;
        waitFor("the liked songs' answers", () -> System.currentTimeMillis() > answered);
        RecyclerView songs = (RecyclerView) liked.getView().findViewById(R.id.recycler_view_view_all_songs);
        // One item: the liked song once, with the download not listed.
        assertEquals(1, songs.getAdapter().getItemCount());
        assertTrue(shows("Rain Dance"));
    }
}
