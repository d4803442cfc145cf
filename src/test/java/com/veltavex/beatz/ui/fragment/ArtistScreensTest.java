/*
 * Exercises the artist screens against the content fixture: the artist grid paging to 13, an
 * artist page with follow and unfollow, its tabs and menu, artist pages opened from similar
 * artists, the songs tab loading its more section, followed artists under See all, and retry after
 * an offline start or a lost page. Follows are checked on screen and by posting followedArtists to
 * the server and reading the answer. The paging tests at 400x700 dp hand a grid and its full count
 * to assertPageLostOfflineRetries.
 */
package com.veltavex.beatz.ui.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.support.design.widget.TabLayout;
import android.support.v7.widget.RecyclerView;

import com.veltavex.beatz.R;
import com.veltavex.beatz.net.dto.request.ArtistRequest;
import com.veltavex.beatz.net.dto.response.ArtistDetailsResponse;
import com.veltavex.beatz.util.ApiFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** Issue 8, job 3: artists, an artist's page, following. */
@RunWith(RobolectricTestRunner.class)
public class ArtistScreensTest extends ContentTestBase {

    @Test
    public void artistListPagesAndAnArtistPageFollowsAndShowsItsTabsAndMenu() throws Exception {
        main.onItemSelected(main.getString(R.string.menu_artists));
        ArtistListFragment artists = waitForScreen(ArtistListFragment.class);
        final RecyclerView grid = (RecyclerView) artists.getView().findViewById(R.id.recycler_view_view_all);
        // At 12 a page, reaching 13 needs a second page.
        waitFor("all 13 artists, in pages of 12", () -> grid.getAdapter().getItemCount() == 13);
        inRowTap("Amani Wave", R.id.ralative_layout_thumb_holder);
        ArtistDetailsFragment details = waitForScreen(ArtistDetailsFragment.class);
        waitForText("Morning Tide");
        assertTrue(shows("Savannah Drive"));
        assertEquals("0 Followers", text(R.id.text_view_follow_count));
        screen().findViewById(R.id.button_follow).performClick();
        // The count rises to 1 right on the click, before any server answer; the wait that follows
        // checks the server's list and a single follow event.
        assertEquals("1 Followers", text(R.id.text_view_follow_count));
        // The FOLLOW hit is sent from the app's answer handler, so the app has the server's state too.
        waitFor("the follow to reach the server", () -> post("followedArtists", "{}").contains("Amani Wave")
                && server.events("follow").size() == 1);
        screen().findViewById(R.id.button_follow).performClick();
        // A second tap unfollows, and the wait ends only when the server's list no longer has the
        // artist.
        waitFor("the unfollow to reach the server", () -> !post("followedArtists", "{}").contains("Amani Wave"));

        ((TabLayout) screen().findViewById(R.id.tab_layout)).getTabAt(1).select();
        waitForText("Lulu Jay");
        final RecyclerView similar = (RecyclerView) details.getView().findViewById(R.id.recycler_view_view_artist_similar);
        // The similar tab must end with 12 artists, so its load does not stop after the first
        // batch.
        waitFor("all 12 similar artists, 10 and a page more", () -> similar.getAdapter().getItemCount() == 12);

        // The options menu opens an about dialog with the artist's description, an albums list
        // holding only this artist's albums, and a singles list.
        shadowOf(main).clickMenuItem(R.id.about_artist);
        assertTrue(visibleTexts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("Amani Wave makes afro pop music."));
        ShadowDialog.getLatestDialog().dismiss();
        shadowOf(main).clickMenuItem(R.id.artist_albums);
        waitForScreen(AlbumListFragment.class);
        waitForText("Harbour Lights");
        assertTrue(shows("Coastline"));
        assertFalse(shows("Neon Savannah"));
        main.onBackPressed();
        waitForScreen(ArtistDetailsFragment.class);
        shadowOf(main).clickMenuItem(R.id.artist_singles);
        waitForScreen(SongListFragment2.class);
        waitForText("Night Ferry");
        for (String song : new String[]{"Morning Tide", "Salt Wind", "Lantern Dock", "Savannah Drive"}) {
            // The song name is the assert message, so a failure names the missing song.
            assertTrue(song, shows(song));
        }
    }

    @Test
    public void aFollowOnAnArtistPageShowsInTheListItWasOpenedFrom() throws Exception {
        main.onItemSelected(main.getString(R.string.menu_artists));
        waitForScreen(ArtistListFragment.class);
        inRowTap("Amani Wave", R.id.ralative_layout_thumb_holder);
        final Fragment amani = waitForScreen(ArtistDetailsFragment.class);
        waitForText("Morning Tide");
        // An artist page opened from this page's similar artists, and back.
        ((TabLayout) screen().findViewById(R.id.tab_layout)).getTabAt(1).select();
        inRowTap("Lulu Jay", R.id.ralative_layout_thumb_holder);
        // Waits by identity: a different ArtistDetailsFragment must be on top, and Back must bring
        // back the same Amani Wave instance.
        waitFor("Lulu Jay's page", () -> top() != amani && top() instanceof ArtistDetailsFragment);
        main.onBackPressed();
        waitFor("Amani Wave's page", () -> top() == amani);
        screen().findViewById(R.id.button_follow).performClick();
        waitFor("the follow to reach the server", () -> post("followedArtists", "{}").contains("Amani Wave"));
        main.onBackPressed();
        waitForScreen(ArtistListFragment.class);
        // The follow made on the detail page must show as a selected follow button in the list row
        // it was opened from.
        waitFor("the list to show Amani Wave followed", () -> inRow("Amani Wave", R.id.image_button_follow).isSelected());
    }

    @Test
    public void offlineArtistListRetriesAndAnArtistWithoutDescriptionKeepsTheListBehind() {
        setOnline(false);
        main.onItemSelected(main.getString(R.string.menu_artists));
        waitForScreen(ArtistListFragment.class);
        setOnline(true);
        inRowTap("No internet connection", R.id.button_retry_connection);
        // After the retry, an artist whose page shows Five Voices opens, and Back must still land
        // on the artist list.
        inRowTap("Sauti Tano", R.id.ralative_layout_thumb_holder);
        waitForScreen(ArtistDetailsFragment.class);
        waitForText("Five Voices");
        main.onBackPressed();
        waitForScreen(ArtistListFragment.class);
    }

    @Test
    public void artistSongsTabLoadsTheRestOfItsMoreSection() throws Exception {
        // Fetches artist 101 straight from the API with max 2, so the more section holds 2 songs,
        // then opens the songs tab with that data.
        ArtistRequest request = new ArtistRequest();
        request.artistId = 101;
        request.max = 2;
        ArtistDetailsResponse.ArtistData page = ApiFactory.createApi(main).artistDetails(request).execute().body().data;
        assertEquals(2, page.moreRecords.contentList.size());
        main.showFragment(ArtistContentFragment.newInstance(page.latestRecords, page.moreRecords, page.artist), true);
        ArtistContentFragment songs = waitForScreen(ArtistContentFragment.class);
        final RecyclerView list = (RecyclerView) songs.getView().findViewById(R.id.recycler_view_view_artist_content);
        // The tab must load the rest and reach 7 rows, including Night Ferry, with Salt Wind shown
        // only once.
        waitFor("the more section's other 2 songs", () -> list.getAdapter().getItemCount() == 7);
        assertTrue(shows("Night Ferry"));
        assertEquals(1, withText(screen(), "Salt Wind").size());
    }

    @Test
    public void followedArtistsSeeAllPagesThemAll() throws Exception {
        // Follows artists 101 to 113 through the server, 13 in all, so the followed grid needs a
        // second page of 12.
        for (long id = 101; id <= 113; id++) {
            post("subscribe", "{\"artistId\":" + id + ",\"q\":\"add\"}");
        }
        main.onItemSelected(main.getString(R.string.menu_home));
        inRowTap("Artists You Follow", R.id.text_view_see_all);
        ArtistListFragment followed = waitForScreen(ArtistListFragment.class);
        final RecyclerView grid = (RecyclerView) followed.getView().findViewById(R.id.recycler_view_view_all);
        waitFor("the 13 followed artists, in pages of 12", () -> grid.getAdapter().getItemCount() == 13);
    }

    @Test
    @Config(qualifiers = "w400dp-h700dp")
    public void artistListPageLostOfflineRetriesFromTheFirstPage() {
        main.onItemSelected(main.getString(R.string.menu_artists));
        ArtistListFragment artists = waitForScreen(ArtistListFragment.class);
        final RecyclerView grid = (RecyclerView) artists.getView().findViewById(R.id.recycler_view_view_all);
        waitFor("the first page", () -> grid.getAdapter().getItemCount() == 12);
        assertPageLostOfflineRetries(grid, 13);
    }

    @Test
    @Config(qualifiers = "w400dp-h700dp")
    public void similarArtistsPageLostOfflineRetriesFromTheFirstPage() {
        // The similar tab's list is handed over with its full count of 12 once its first artist
        // shows.
        main.onItemSelected(main.getString(R.string.menu_artists));
        inRowTap("Amani Wave", R.id.ralative_layout_thumb_holder);
        ArtistDetailsFragment details = waitForScreen(ArtistDetailsFragment.class);
        waitForText("Morning Tide");
        ((TabLayout) screen().findViewById(R.id.tab_layout)).getTabAt(1).select();
        waitForText("Lulu Jay");
        assertPageLostOfflineRetries((RecyclerView) details.getView().findViewById(R.id.recycler_view_view_artist_similar), 12);
    }
}
