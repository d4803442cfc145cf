/*
 * Tests of the home feed. They check that its sections and carousel show and that taps open the
 * right screens or fill the play queue. Other tests cover a Browse row with fewer tiles than its
 * total, the offline retry row, and likes and follows that reach their home sections. Further
 * cases are song links delivered as intents, the latest downloads row with its see-all list, and a
 * home reload that must not repeat rows or banners. Each starts from the feed that ContentTestBase
 * opened.
 */
package com.veltavex.beatz.ui.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.veltavex.beatz.AutoScrollPager;
import com.veltavex.beatz.R;
import com.veltavex.beatz.download.Downloads;
import com.veltavex.beatz.net.dto.model.Song;
import com.veltavex.beatz.player.PlayQueue;
import com.veltavex.beatz.ui.adapter.CarouselAdapter;
import com.veltavex.beatz.util.ApiFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.Collections;
import java.util.List;

/** Issue 8, job 1: the home feed as the app shows it at start. */
@RunWith(RobolectricTestRunner.class)
public class HomeFeedTest extends ContentTestBase {

    @Test
    public void feedShowsItsSectionsAndEachTapOpensWhatItShows() {
        // The title doubles as the failure message, naming the missing section.
        for (String title : new String[]{"New Releases", "Top Albums", "Popular Artists", "Playlists", "Radio Stations", "Browse"}) {
            assertTrue(title, shows(title));
        }
        final AutoScrollPager carousel = (AutoScrollPager) main.findViewById(R.id.view_pager_carousel_home);
        final int page = carousel.getCurrentItem();
        // Only passes once the carousel moves exactly one page past where it was read.
        waitFor("the carousel to flip", () -> carousel.getCurrentItem() == page + 1);

        tap("Neon Heart");
        waitForQueued("Neon Heart");
        tap("Kito Blue");
        waitForScreen(ArtistDetailsFragment.class);
        main.onBackPressed();
        tap("Afro Pop Radio");
        // The station's first song is queued, and the station name becomes the queue's playlist
        // id.
        waitForQueued("Morning Tide");
        assertEquals("Afro Pop Radio", PlayQueue.getInstance().getPlaylistId());
        tap("Road Trip");
        waitForScreen(AlbumDetailFragment.class);
        waitForText("Road Trip");
        // Back returns to the feed, so the next tap finds its texts on home.
        main.onBackPressed();
        tap("Albums");
        waitForScreen(AlbumListFragment.class);
        waitForText("Flow State");
    }

    @Test
    public void tilesFewerThanTheirTotalAreShownAndATapWhileTheirRowRedrawsIsIgnored() {
        // The server then sends two tiles, and reselecting home reloads the feed with them.
        server.setTilesSent(2);
        main.onItemSelected(main.getString(R.string.menu_home));
        // Albums shown while Charts is not proves only the two sent tiles are listed.
        waitFor("two of the Browse tiles", () -> shows("Albums") && !shows("Charts"));

        View tile = withText(screen(), "Songs").get(0);
        View row = tile;
        // Climbs from the tile to the RecyclerView of its row.
        while (!(row instanceof RecyclerView)) {
            row = (View) row.getParent();
        }
        ((RecyclerView) row).getAdapter().notifyDataSetChanged();
        tapView(tile);
        // Runs all pending main-looper work, so any screen change the tap posted would have
        // happened before the check.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(top() instanceof HomeFragment2);
    }

    @Test
    public void offlineHomeShowsARetryRowThatLoadsOnceOnline() {
        setOnline(false);
        main.onItemSelected(main.getString(R.string.menu_home));
        waitForScreen(HomeFragment2.class);
        inRowTap("No internet connection", R.id.button_retry_connection);
        // A retry while still offline must not load the feed.
        assertFalse(shows("Featured"));
        setOnline(true);
        inRowTap("No internet connection", R.id.button_retry_connection);
        waitForText("Featured");
    }

    @Test
    public void aSongLikedAndAnArtistFollowedElsewhereJoinTheirHomeSections() {
        main.onItemSelected(main.getString(R.string.menu_songs));
        waitForScreen(SongListFragment2.class);
        inRow("Neon Heart", R.id.image_button_row_song_favourite).performClick();
        // The like is done from the song list, and the server must record exactly one like event
        // before leaving.
        waitFor("the like handled", () -> server.events("like").size() == 1);
        main.onBackPressed();
        tap("Kito Blue");
        waitForScreen(ArtistDetailsFragment.class);
        waitForText("Cold Pavement");
        main.findViewById(R.id.button_follow).performClick();
        waitFor("the follow handled", () -> server.events("follow").size() == 1);
        main.onBackPressed();
        waitForScreen(HomeFragment2.class);
        // Each home section lists exactly the one song liked and the one artist followed above.
        assertEquals(Collections.singletonList("Neon Heart"), visibleTexts(inRow(main.getString(R.string.my_fav_songs), R.id.recycler_view)));
        assertEquals(Collections.singletonList("Kito Blue"), visibleTexts(inRow(main.getString(R.string.followed_artists), R.id.recycler_view)));
    }

    @Test
    public void playSongLinkPlaysThatSongAndAnUnknownOneNothing() {
        // newIntent delivers the link to the running activity; the id names the song to play.
        controller.newIntent(new Intent().putExtra("screen", "TRACK").putExtra("message", "Listen")
                .putExtra("title", "Together Now").putExtra("id", "BTZ001020"));
        waitForQueued("Together Now");
        controller.newIntent(new Intent().putExtra("screen", "TRACK").putExtra("message", "Listen")
                .putExtra("title", "Gone").putExtra("id", "BTZ009999"));
        waitForText("Featured");
        // After the unknown id, two seconds of looper time run any delayed work, and the queue
        // must still start with the earlier song.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals("Together Now", PlayQueue.getInstance().getQueue().get(0).title);
    }

    @Test
    public void latestDownloadsShowOnHomeAndSeeAllListsThemAll() throws Exception {
        for (String code : new String[]{"BTZ001005", "BTZ001006", "BTZ001007"}) {
            // The song's data comes from the app's own API, synchronously; its mp3URL is pointed
            // at the test server before it is marked downloaded.
            Song song = ApiFactory.createApi(main).songInfo(code).execute().body().data;
            song.mp3URL = server.url() + "media/download/" + code + ".wav";
            Downloads.completed(song);
        }
        main.onItemSelected(main.getString(R.string.menu_home));
        waitForText(main.getString(R.string.latest_downloads));
        RecyclerView row = (RecyclerView) inRow(main.getString(R.string.latest_downloads), R.id.recycler_view);
        // Three songs were downloaded but the home row holds two.
        assertEquals(2, row.getAdapter().getItemCount());
        tapItem(row, 0);
        // Tapping the row's first item queues the row's songs, two of them.
        waitFor("a download queued", () -> PlayQueue.getInstance().getQueue().size() == 2);
        inRowTap(main.getString(R.string.latest_downloads), R.id.text_view_see_all);
        // See all opens the full list, where all three downloaded songs show.
        waitForScreen(SongListFragment.class);
        waitForText("Sunrise Hymn");
        assertTrue(shows("Cold Pavement") && shows("Echo Chamber"));
    }

    @Test
    public void homeRetriedAfterItLoadedShowsItsRowsAndBannersOnce() {
        // Shows HomeFragment, not HomeFragment2 as in the other tests.
        main.showFragment(new HomeFragment(), true);
        waitForScreen(HomeFragment.class);
        waitForText("Browse");
        final ViewPager carousel = (ViewPager) screen().findViewById(R.id.view_pager_carousel_home);
        int banners = ((CarouselAdapter) carousel.getAdapter()).getDataSize();
        // Texts and banner count are recorded from the first load for comparison after the retry.
        List<String> texts = visibleTexts(screen());
        controller.pause().stop();
        setOnline(false);
        // Restarting while offline puts up the retry row; the retry runs once online.
        controller.restart().resume();
        setOnline(true);
        inRowTap("No internet connection", R.id.button_retry_connection);
        // The view-all frame being shown is taken as the reload having finished.
        waitFor("the home reloaded", () -> screen().findViewById(R.id.frame_layout_view_all).isShown());
        assertEquals(texts, visibleTexts(screen()));
        // Equal texts and banner count mean the reload replaced the rows and banners rather than
        // adding to them.
        assertEquals(banners, ((CarouselAdapter) carousel.getAdapter()).getDataSize());
    }
}
