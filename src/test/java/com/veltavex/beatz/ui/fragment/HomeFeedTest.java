package com.veltavex.beatz.ui.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.veltavex.beatz.AutoScrollPager;
import com.veltavex.beatz.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Issue 8, job 1: the home feed as the app shows it at start. */
@RunWith(RobolectricTestRunner.class)
public class HomeFeedTest extends ContentTestBase {

    @Test
    public void feedShowsItsSectionsAndEachTapOpensWhatItShows() {
        for (String title : new String[]{"New Releases", "Top Albums", "Popular Artists", "Playlists", "Radio Stations", "Browse"}) {
            assertTrue(title, shows(title));
        }
        final AutoScrollPager carousel = (AutoScrollPager) main.findViewById(R.id.view_pager_carousel_home);
        final int page = carousel.getCurrentItem();
        waitFor("the carousel to flip", () -> carousel.getCurrentItem() == page + 1);

        tap("Neon Heart");
        waitForQueued("Neon Heart");
        tap("Kito Blue");
        waitForScreen(ArtistDetailsFragment.class);
        main.onBackPressed();
        tap("Afro Pop Radio");
        waitForQueued("Morning Tide");
        assertEquals("Afro Pop Radio", com.veltavex.beatz.player.PlayQueue.getInstance().getPlaylistId());
        tap("Road Trip");
        waitForScreen(AlbumDetailFragment.class);
        waitForText("Road Trip");
        main.onBackPressed();
        tap("Albums");
        waitForScreen(AlbumListFragment.class);
        waitForText("Flow State");
    }
}
