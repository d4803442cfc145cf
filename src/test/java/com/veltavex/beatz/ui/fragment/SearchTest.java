/*
 * Tests of toolbar search. The SearchView is found in the whole window because it is not in the
 * shown fragment's views. The first test types queries to get suggestions, submits, checks grouped
 * results and the saved history, and opens an album, a song and an artist from them. The second
 * stops the server and checks that failed suggestions and a failed search both hide the progress
 * view.
 */
package com.veltavex.beatz.ui.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v7.widget.SearchView;
import android.view.View;
import android.view.ViewGroup;

import com.veltavex.beatz.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.Collections;

/** Issue 8, job 8: search from the toolbar. */
@RunWith(RobolectricTestRunner.class)
public class SearchTest extends ContentTestBase {

    /**
     * Depth-first search for the first SearchView under view; null if there is none.
     */
    private static SearchView searchView(View view) {
        if (view instanceof SearchView) return (SearchView) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                SearchView found = searchView(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    @Test
    public void suggestionsWhileTypingThenGroupedResultsThatOpenWhatTheyShow() {
        shadowOf(main).clickMenuItem(R.id.action_search);
        waitForScreen(SearchFragment.class);
        SearchView search = searchView(main.getWindow().getDecorView());
        // Typed without submitting, so only suggestions are asked for.
        search.setQuery("go", false);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // After a second of looper time, "go" still shows no suggestion of this title.
        assertFalse(shows("Golden Hour"));
        search.setQuery("gol", false);
        waitForText("Imani Gold");
        tap("Golden Hour");
        waitForText("Albums");
        assertTrue(shows("Songs"));
        // After the tap the title shows twice; in layout order the first queues the song and the
        // second opens the album.
        assertEquals(2, withText(screen(), "Golden Hour").size());
        // The tapped suggestion becomes the user's only history entry on the server.
        waitFor("the search saved", () -> server.searchHistory(msisdn).equals(Collections.singletonList("Golden Hour")));
        tapView(withText(screen(), "Golden Hour").get(1));
        waitForScreen(AlbumDetailFragment.class);
        waitForText("Shine On");
        main.onBackPressed();
        waitForScreen(SearchFragment.class);
        tap("Golden Hour");
        waitForQueued("Golden Hour");
        // Looked up again after coming back, since the search view may have been created anew.
        search = searchView(main.getWindow().getDecorView());
        search.setQuery("kito", true);
        waitForText("Kito Blue");
        tap("Kito Blue");
        waitForScreen(ArtistDetailsFragment.class);
    }

    @Test
    public void suggestionsOrASearchThatFailEndTheirProgress() {
        shadowOf(main).clickMenuItem(R.id.action_search);
        waitForScreen(SearchFragment.class);
        final View progress = screen().findViewById(R.id.progress);
        SearchView search = searchView(main.getWindow().getDecorView());
        // Stopped before typing, so both the suggestion and the search requests fail.
        server.stop();
        search.setQuery("gol", false);
        waitFor("the failed suggestions to end", () -> !progress.isShown());
        search.setQuery("gold", true);
        waitForSnackbar(main.getString(R.string.message_something_went_wrong));
        // Checked after the snackbar, so the failed search has finished too.
        assertFalse(progress.isShown());
    }
}
