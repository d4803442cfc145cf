/*
 * Checks the Browse list's Genres path down to one genre's songs, and the View all list reached
 * from a home row, which pages as it is scrolled and recovers after a page is lost offline.
 * Screens are reached by tapping rows on the ContentTestBase main screen and checked by the texts
 * they show, the adapter's items and what gets queued.
 */
package com.veltavex.beatz.ui.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.RecyclerView;

import com.veltavex.beatz.R;
import com.veltavex.beatz.net.dto.model.Song;
import com.veltavex.beatz.ui.adapter.MediaAdapter;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Issue 8, job 4: genres, the Browse list and View all. */
@RunWith(RobolectricTestRunner.class)
public class BrowseListsTest extends ContentTestBase {

    @Test
    public void browseListOpensGenresAndAGenreOpensItsSongs() {
        inRowTap("Browse", R.id.text_view_see_all);
        waitForScreen(BrowseListFragment.class);
        tap("Genres");
        waitForScreen(GenreListFragment.class);
        waitForText("Reggae");
        tap("Hip Hop");
        waitForScreen(SongListFragment2.class);
        waitForText("Cold Pavement");
        // The Hip Hop list must hold these songs and not Neon Heart.
        for (String song : new String[]{"Echo Chamber", "Ledger Lines", "Corner Talk", "Flow State", "Pressure"}) {
            assertTrue(song, shows(song));
        }
        assertFalse(shows("Neon Heart"));
    }

    @Test
    @Config(qualifiers = "w400dp-h700dp")
    public void viewAllLoadsTheRowsNextPagesAsItIsScrolled() {
        inRowTap("New Releases", R.id.text_view_see_all);
        ViewAllFragment viewAll = waitForScreen(ViewAllFragment.class);
        final RecyclerView list = (RecyclerView) viewAll.getView().findViewById(R.id.recycler_view_view_all);
        // Going offline before the scroll means the next page fails: a snackbar appears and the
        // count stays at 20.
        setOnline(false);
        list.scrollBy(0, 5000);
        waitForSnackbar(main.getString(R.string.no_internet_connection));
        assertEquals(20, list.getAdapter().getItemCount());
        setOnline(true);
        // Each poll scrolls up a little and back down so the list reaches its end again and asks
        // for more; it ends at 30 items with the item at index 29 not null.
        waitFor("the row's 30 songs, in pages of 5", () -> {
            list.scrollBy(0, -50);
            list.scrollBy(0, 5000);
            return list.getAdapter().getItemCount() == 30 && ((MediaAdapter) list.getAdapter()).items.get(29) != null;
        });
        // 30 distinct titles across 30 items means no page was added twice.
        Set<String> titles = new HashSet<>();
        for (Object song : ((MediaAdapter) list.getAdapter()).items) {
            titles.add(((Song) song).title);
        }
        assertEquals(30, titles.size());
        // Tapping the last item must queue that same song.
        tapItem(list, 29);
        waitForQueued(((Song) ((MediaAdapter) list.getAdapter()).items.get(29)).title);
    }

    @Test
    @Config(qualifiers = "w400dp-h700dp")
    public void viewAllPageLostOfflineRetriesFromTheFirstPage() {
        inRowTap("New Releases", R.id.text_view_see_all);
        ViewAllFragment viewAll = waitForScreen(ViewAllFragment.class);
        // The View all list is handed over with the full count of 30 that the row must reach after
        // the lost page.
        assertPageLostOfflineRetries((RecyclerView) viewAll.getView().findViewById(R.id.recycler_view_view_all), 30);
    }
}
