/*
 * Base for the Robolectric screen tests. Before each test it empties the downloads and the play
 * queue, starts the app through startApp and waits until the home feed shows "Featured". Its
 * helpers all search the view tree of the fragment shown in R.id.frame_layout_base. They find
 * shown TextViews by exact text, tap them or their nearest clickable ancestor, and reach sibling
 * views in the same list row. Every wait goes through waitFor with a label and a condition.
 * setOnline flips the shadow ConnectivityManager, and post speaks to the test server as the user
 * mapped from msisdn.
 */
package com.veltavex.beatz.ui.fragment;

import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.TextView;

import com.veltavex.beatz.AppTestBase;
import com.veltavex.beatz.R;
import com.veltavex.beatz.download.Downloads;
import com.veltavex.beatz.net.dto.model.Song;
import com.veltavex.beatz.player.PlayQueue;
import com.veltavex.beatz.ui.activity.MainPlaybackActivity;

import org.junit.After;
import org.junit.Before;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

/**
 * The browsing screens' tests: the app started on its home feed on a tall screen (so whole lists
 * lay out), and the ways a user reaches things on it: texts to tap, the shown fragment, the network.
 */
@Config(qualifiers = "w400dp-h4000dp")
public abstract class ContentTestBase extends AppTestBase {

    /**
     * Kept so subclasses can drive the lifecycle (pause, stop, restart, newIntent) of the activity
     * held in main.
     */
    protected ActivityController<MainPlaybackActivity> controller;
    protected MainPlaybackActivity main;
    /**
     * The user under test; post and the server's per-user lookups such as searchHistory key on it.
     */
    protected String msisdn = "254700000001";

    @Before
    public void openHome() {
        // The play queue and the downloads are one per process; each test starts with none.
        Downloads.clear();
        // Both the playlist id and the queue are reset, so assertions such as getPlaylistId or
        // getQueue().get(0) only see what this test queued.
        PlayQueue.getInstance().setPlaylistId(null);
        PlayQueue.getInstance().setQueue(null);
        controller = startApp();
        main = controller.get();
        // The test body only starts once the first feed has loaded and bound.
        waitForText("Featured");
    }

    @After
    public void closeDownloads() {
        // Cleared again after the test so downloads completed here cannot appear in the next
        // test's home or playlist screens.
        Downloads.clear();
    }

    protected Fragment top() {
        // Null while no fragment is in the frame; waitForScreen then keeps waiting, because
        // isInstance(null) is false.
        return main.getFragmentManager().findFragmentById(R.id.frame_layout_base);
    }

    protected <T extends Fragment> T waitForScreen(final Class<T> type) {
        // A non-null getView means onCreateView has run, so callers can search the returned
        // fragment's views at once.
        waitFor(type.getSimpleName(), () -> type.isInstance(top()) && top().getView() != null);
        return type.cast(top());
    }

    /** The shown views under root whose text is exactly text. */
    protected static List<TextView> withText(View root, String text) {
        List<TextView> found = new ArrayList<>();
        collect(root, text, found);
        return found;
    }

    private static void collect(View view, String text, List<TextView> found) {
        // isShown is false if this view or any ancestor is not visible, so a hidden subtree is
        // skipped as a whole.
        if (!view.isShown()) return;
        // contentEquals compares the whole character sequence, so "Albums" does not match "Top
        // Albums".
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) found.add((TextView) view);
        if (view instanceof ViewGroup) {
            // Depth-first in child order, so get(0) is the first match in layout order.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), text, found);
        }
    }

    protected View screen() {
        return top().getView();
    }

    protected void waitForText(final String text) {
        waitFor("\"" + text + "\" on screen", () -> shows(text));
    }

    protected boolean shows(String text) {
        return !withText(screen(), text).isEmpty();
    }

    /** Taps the first shown text on the current screen, or the clickable row that holds it. */
    protected void tap(String text) {
        // Waiting first means the list is not empty and get(0) cannot throw.
        waitForText(text);
        tapView(withText(screen(), text).get(0));
    }

    protected static void tapView(View view) {
        View target = view;
        // Climbs until a view has a click listener, for example from a title TextView up to the
        // list row that handles the tap. The loop stops at the root view, whose parent is not a
        // View, and clicks it even if it has no listener.
        while (!target.hasOnClickListeners() && target.getParent() instanceof View) {
            target = (View) target.getParent();
        }
        target.performClick();
    }

    /** The view with the id inside the list row that shows the text. */
    protected View inRow(String text, int id) {
        waitForText(text);
        View view = withText(screen(), text).get(0);
        ViewParent parent = view.getParent();
        while (parent instanceof View) {
            // findViewById searches the ancestor's whole subtree, nearest ancestor first. The id
            // in the same row as the text is found before the same id in other rows, unless the
            // row lacks it.
            View found = ((View) parent).findViewById(id);
            if (found != null) return found;
            parent = parent.getParent();
        }
        // Reached only when no ancestor up to the root holds the id.
        throw new AssertionError("no view " + id + " near " + text);
    }

    /** Taps the list's item at the position, scrolled into view first. */
    protected void tapItem(final RecyclerView list, final int position) {
        // The holder stays null until the scroll has been laid out, hence the wait before tapping
        // its itemView.
        list.scrollToPosition(position);
        waitFor("item " + position, () -> list.findViewHolderForAdapterPosition(position) != null);
        tapView(list.findViewHolderForAdapterPosition(position).itemView);
    }

    protected void waitForSnackbar(final String message) {
        waitFor("the snackbar " + message, () -> {
            // Looked up on every poll, because the snackbar view only exists after one is shown.
            TextView snackbar = (TextView) main.findViewById(R.id.snackbar_text);
            return snackbar != null && message.contentEquals(snackbar.getText());
        });
    }

    protected void inRowTap(String text, int id) {
        inRow(text, id).performClick();
    }

    protected void setOnline(boolean online) {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Online gives a connected Wi-Fi network, and offline gives a null active network, which
        // getActiveNetworkInfo callers treat as no connection.
        shadowOf(cm).setActiveNetworkInfo(online ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
    }

    /** Waits until the tapped song is in the play queue the player is asked to play from. */
    protected void waitForQueued(final String title) {
        waitFor("the play queue to hold " + title, () -> {
            for (Song song : PlayQueue.getInstance().getQueue()) {
                if (title.equals(song.title)) return true;
            }
            return false;
        });
    }

    /** What another device of the same user tells the server: a POST with the user's id, answered as text. */
    protected String post(String endpoint, String json) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(server.url() + endpoint).openConnection();
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/json");
        // The userId header carries the server's id for msisdn, so the request acts on the same
        // account as the app.
        connection.setRequestProperty("userId", String.valueOf(server.userIdFor(msisdn)));
        try (OutputStream out = connection.getOutputStream()) {
            out.write(json.getBytes(StandardCharsets.UTF_8));
        }
        try (Scanner in = new Scanner(connection.getInputStream(), "UTF-8")) {
            // The "\\A" delimiter matches only at the start of input, so next() returns the whole
            // body; an empty body makes next() throw NoSuchElementException.
            return in.useDelimiter("\\A").next();
        }
    }

    /**
     * A list screen's next page is answered while the network is down; retry lists the items again
     * from the first page, and scrolling pages through the rest.
     */
    protected void assertPageLostOfflineRetries(final RecyclerView list, final int all) {
        // Scrolls to the end so the next page is requested, then cuts the network while it is
        // answered.
        list.scrollBy(0, 5000);
        setOnline(false);
        waitForText("No internet connection");
        setOnline(true);
        // The retry button is found in the same row as the offline message.
        inRowTap("No internet connection", R.id.button_retry_connection);
        waitFor("the list again", list::isShown);
        waitFor("all " + all + " items", () -> {
            // Each poll nudges up and back down past the end, so each newly appended page brings
            // the end into view again and requests the next one, until the count reaches all.
            list.scrollBy(0, -50);
            list.scrollBy(0, 5000);
            return list.getAdapter().getItemCount() == all;
        });
    }

    protected String text(int id) {
        // Throws if the id is missing from the screen or is not a TextView.
        return ((TextView) screen().findViewById(id)).getText().toString();
    }
}
