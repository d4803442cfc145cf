/*
 * Robolectric tests that drive the app's playback features the way a user would, through the main
 * screen, the mini player, the full-screen player, the notification and deep links. Each test
 * starts the app, waits for the activity's media controller to connect, then acts on views or
 * calls the activity directly and polls until the controller reports the expected title and
 * playback state. The text helpers search the window's view tree depth-first and click the nearest
 * ancestor that owns a click listener. Side effects are checked through the server's recorded
 * events, the app's broadcast intents, toasts, dialogs and the shared PlayQueue singleton. Started
 * activities are only recorded by Robolectric, so each test builds the full-screen player itself
 * from the recorded intent.
 */
package com.veltavex.beatz.ui.activity;

import static com.veltavex.beatz.MusicServiceTest.stateIs;
import static com.veltavex.beatz.MusicServiceTest.title;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.media.MediaDataSource;
import android.media.MediaMetadata;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.content.Intent;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.view.View;
import android.view.ViewGroup;
import android.support.v4.content.ContextCompat;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.veltavex.beatz.R;
import com.veltavex.beatz.download.DownloadController;
import com.veltavex.beatz.download.DownloadUtils;
import com.veltavex.beatz.net.dto.model.SubscriptionDetails;
import com.veltavex.beatz.util.CryptoUtils;
import com.veltavex.beatz.net.dto.model.Song;
import com.veltavex.beatz.ui.fragment.BillingWebFragment;
import com.veltavex.beatz.ui.fragment.RadioFragment;
import com.veltavex.beatz.util.AppPreferences;
import com.veltavex.stubserver.StubServer;
import com.veltavex.beatz.player.PlayQueue;
import com.veltavex.beatz.player.PlayerTestBase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaController;
import org.robolectric.shadows.ShadowToast;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Arrays;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * The playback jobs as a user reaches them, on the main screen and the players.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaybackJobsTest extends PlayerTestBase {

    /** Clicks the nearest clickable view holding the text. */
    static void clickText(View root, String text) {
        // Rows often show their label in a plain TextView inside a clickable container, so after
        // the text is found the loop climbs parents until it reaches the view that owns the
        // listener; some ancestor must have one.
        View view = findText(root, text);
        assertNotNull("no view shows " + text, view);
        while (!view.hasOnClickListeners()) {
            view = (View) view.getParent();
        }
        view.performClick();
    }

    /**
     * The decor view is the root of the whole window, so a search from it covers the toolbar, the
     * drawer and every attached fragment.
     */
    static View root(Activity activity) {
        return activity.getWindow().getDecorView();
    }

    /**
     * Depth-first and pre-order, so the first match in child order wins; only exact, whole-text
     * matches on shown views count, so a hidden subtree never matches even though it is still
     * walked.
     */
    static View findText(View view, String text) {
        if (view instanceof TextView && view.isShown() && text.equals(((TextView) view).getText().toString())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * The controller is attached to the activity only after its browser connection completes, so
     * reading it at once could return null.
     */
    static MediaControllerCompat waitForController(final Activity activity) {
        waitFor("the player connection", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return MediaControllerCompat.getMediaController(activity) != null;
            }
        });
        return MediaControllerCompat.getMediaController(activity);
    }

    /**
     * Both the title and the state must match together, because the title can change before the
     * state does, or the reverse.
     */
    static void waitForTitle(final MediaControllerCompat controller, final String title, final int state) {
        waitFor(title + " in state " + state, new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                return title.equals(title(controller)) && stateIs(controller, state).call();
            }
        });
    }

    /**
     * Reads, through the Robolectric shadow, which drawable resource the play/pause image was
     * created from, so the icon can be compared with the play and pause resources.
     */
    private int playDrawable(View bar) {
        return shadowOf(((ImageView) bar.findViewById(R.id.play_pause)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void homeTilePlaysAndTheMiniPlayerShowsAndControlsIt() {
        // Tapping a home tile queues just that one song, as the size assertion below shows.
        final MainPlaybackActivity main = startApp().get();
        MediaControllerCompat controller = waitForController(main);
        waitFor("the home feed", textShown(main, "Neon Heart"));
        clickText(root(main), "Neon Heart");
        waitForTitle(controller, "Neon Heart", PlaybackStateCompat.STATE_PLAYING);
        assertEquals(1, PlayQueue.getInstance().getQueue().size());
        // reported requires exactly one server event, so this also fails if the play is reported
        // twice by the time the wait ends.
        waitFor("played reported", reported("updateViews"));

        View bar = main.findViewById(R.id.fragment_playback_controls);
        assertTrue(bar.isShown());
        List<String> texts = visibleTexts(bar);
        assertTrue(texts.toString(), texts.contains("Neon Heart") && texts.contains("Lulu Jay"));
        // The seek bar's maximum must equal the duration in milliseconds from the session
        // metadata; the next line requires it to be over a minute.
        assertEquals(controller.getMetadata().getLong("android.media.metadata.DURATION"),
                ((SeekBar) bar.findViewById(R.id.seekBar1)).getMax());
        assertTrue(((SeekBar) bar.findViewById(R.id.seekBar1)).getMax() > 60000);
        assertEquals(R.drawable.uamp_ic_pause_white_48dp, playDrawable(bar));

        bar.findViewById(R.id.play_pause).performClick();
        waitForTitle(controller, "Neon Heart", PlaybackStateCompat.STATE_PAUSED);
        assertEquals(R.drawable.uamp_ic_play_arrow_white_48dp, playDrawable(bar));
        bar.findViewById(R.id.play_pause).performClick();
        waitForTitle(controller, "Neon Heart", PlaybackStateCompat.STATE_PLAYING);

        // A song list plays from the tapped row; next and previous move along it.
        clickText(root(main), "See all");
        waitFor("the New Releases list", textShown(main, "Savannah Drive"));
        clickText(root(main), "Savannah Drive");
        waitForTitle(controller, "Savannah Drive", PlaybackStateCompat.STATE_PLAYING);
        assertTrue(PlayQueue.getInstance().getQueue().size() > 2);
        // Next is expected to land on queue index 2, so the test relies on "Savannah Drive"
        // sitting at index 1 of that list.
        String next = PlayQueue.getInstance().getQueue().get(2).title;
        bar.findViewById(R.id.next).performClick();
        waitForTitle(controller, next, PlaybackStateCompat.STATE_PLAYING);
        assertTrue(visibleTexts(bar).contains(next));
        bar.findViewById(R.id.prev).performClick();
        waitForTitle(controller, "Savannah Drive", PlaybackStateCompat.STATE_PLAYING);

        bar.performClick();
        // Robolectric records the started activity instead of launching it; the intent must carry
        // the current media description as an extra.
        Intent open = shadowOf(main).getNextStartedActivity();
        assertEquals(FullScreenPlayerActivity.class.getName(), open.getComponent().getClassName());
        assertNotNull(open.getParcelableExtra("com.veltavex.beatz.CURRENT_MEDIA_DESCRIPTION"));
    }

    /** Plays the songs from the first on the main screen and opens the full-screen player. */
    private FullScreenPlayerActivity openFullScreenPlayer(MainPlaybackActivity main, ArrayList<Object> songs) {
        // The songs start from index 0 through the activity's own handler rather than through a
        // view tap.
        MediaControllerCompat controller = waitForController(main);
        main.onSongsPositionClicked(songs, 0);
        waitForTitle(controller, ((Song) songs.get(0)).title, PlaybackStateCompat.STATE_PLAYING);
        main.findViewById(R.id.fragment_playback_controls).performClick();
        // The recorded intent from the mini-player click is turned into a real, fully set-up
        // activity here, since nothing launches it otherwise.
        return Robolectric.buildActivity(FullScreenPlayerActivity.class, shadowOf(main).getNextStartedActivity())
                .setup().get();
    }

    private static String dialogTexts() {
        // Returns the visible texts of the most recent dialog as one string, so callers can test
        // for a substring.
        return visibleTexts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).toString();
    }

    @Test
    public void fullScreenPlayerControlsAndSongActions() {
        MainPlaybackActivity main = startApp().get();
        // Three songs are used so next, previous and the wrap-around from first to last can each
        // be told apart.
        final FullScreenPlayerActivity player = openFullScreenPlayer(main,
                songs(1001, "Morning Tide", 1002, "Salt Wind", 1003, "Lantern Dock"));
        final MediaControllerCompat controller = waitForController(player);
        assertTrue(screenTexts(player).contains("Morning Tide"));

        player.findViewById(R.id.play_pause).performClick();
        waitForTitle(controller, "Morning Tide", PlaybackStateCompat.STATE_PAUSED);
        player.findViewById(R.id.play_pause).performClick();
        waitForTitle(controller, "Morning Tide", PlaybackStateCompat.STATE_PLAYING);
        player.findViewById(R.id.next).performClick();
        waitForTitle(controller, "Salt Wind", PlaybackStateCompat.STATE_PLAYING);
        player.findViewById(R.id.prev).performClick();
        waitForTitle(controller, "Morning Tide", PlaybackStateCompat.STATE_PLAYING);
        // Repeat wraps round from the first song back to the last; shuffle picks another song.
        player.findViewById(R.id.repeat).performClick();
        player.findViewById(R.id.prev).performClick();
        waitForTitle(controller, "Lantern Dock", PlaybackStateCompat.STATE_PLAYING);
        // Repeat is clicked a second time before shuffle is turned on, so the next step is taken
        // with shuffle set.
        player.findViewById(R.id.repeat).performClick();
        player.findViewById(R.id.shuffle).performClick();
        player.findViewById(R.id.next).performClick();
        // A shuffled pick is random, so the only check is that playback moved off "Lantern Dock"
        // and is playing.
        waitFor("another song", new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                return !"Lantern Dock".equals(title(controller))
                        && stateIs(controller, PlaybackStateCompat.STATE_PLAYING).call();
            }
        });
        player.findViewById(R.id.shuffle).performClick();

        SeekBar seekBar = (SeekBar) player.findViewById(R.id.seekBar1);
        // setProgress alone does not seek; the listener's onStopTrackingTouch is called directly,
        // as the end of a drag would call it.
        seekBar.setProgress(20000);
        shadowOf(seekBar).getOnSeekBarChangeListener().onStopTrackingTouch(seekBar);
        waitFor("the seek", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Greater-or-equal, because playback keeps advancing after the seek lands at 20000
                // ms.
                return controller.getPlaybackState().getPosition() >= 20000;
            }
        });

        // Like: the server takes it and the queued song is liked.
        player.findViewById(R.id.favourite).performClick();
        // The like must reach the server exactly once before the current song's flag is checked.
        waitFor("the like", reported("like"));
        assertTrue(player.getCurrentSong().isLiked);

        shadowOf(player).clickMenuItem(R.id.share);
        // Sharing opens a chooser intent, and the server then records one share event.
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(player).getNextStartedActivity().getAction());
        waitFor("the share", reported("share"));

        shadowOf(player).clickMenuItem(R.id.set_as_skiza);
        // The menu action asks the server for billing status; the dialog that answers must mention
        // "not subscribed".
        waitFor("the billing answer", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ShadowDialog.getLatestDialog() != null && dialogTexts().contains("not subscribed");
            }
        });

        // A song not bought: the download button opens the purchase page.
        player.findViewById(R.id.download_song).performClick();
        // The purchase page is added by a fragment transaction, so the main looper is run until
        // the fragment is in place.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(player.getFragmentManager().findFragmentById(R.id.frame_for_playlist) instanceof BillingWebFragment);
    }

    @Test
    public void albumAddedToTheQueueAndTheQueueScreenPlaysMarksAndRemoves() {
        final MainPlaybackActivity main = startApp().get();
        MediaControllerCompat controller = waitForController(main);
        // The album tile opens the album page, which lists "Shine On".
        waitFor("the home feed", textShown(main, "Golden Hour"));
        clickText(root(main), "Golden Hour");
        waitFor("the album page", textShown(main, "Shine On"));
        main.findViewById(R.id.button_queue).performClick();
        // The queue was empty, so its first song (a copy of the album's) starts.
        final ArrayList<Song> queue = PlayQueue.getInstance().getQueue();
        assertEquals(2, queue.size());
        assertEquals("2 songs added to the queue", ShadowToast.getTextOfLatestToast());
        waitForTitle(controller, queue.get(0).title, PlaybackStateCompat.STATE_PLAYING);

        main.findViewById(R.id.fragment_playback_controls).performClick();
        FullScreenPlayerActivity player = Robolectric.buildActivity(FullScreenPlayerActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        controller = waitForController(player);
        // The queue screen opens in the full-screen player's playlist frame.
        shadowOf(player).clickMenuItem(R.id.queued_songs);
        final View frame = player.findViewById(R.id.frame_for_playlist);
        waitFor("the queue rows", textShown(player, queue.get(1).title));
        // The current song's row is drawn in the accent red colour and every other row in black.
        assertEquals(ContextCompat.getColor(player, R.color.colorAccentRed),
                ((TextView) findText(frame, queue.get(0).title)).getCurrentTextColor());
        assertEquals(ContextCompat.getColor(player, R.color.black),
                ((TextView) findText(frame, queue.get(1).title)).getCurrentTextColor());

        String second = queue.get(1).title;
        // Tapping a queue row plays that row's song.
        clickText(frame, second);
        waitForTitle(controller, second, PlaybackStateCompat.STATE_PLAYING);

        // Remove from queue, through the row's options.
        final String removed = queue.get(0).title;
        int size = queue.size();
        View row = findText(frame, removed);
        // Climbs from the title text to the row that holds the more-options button, the same way
        // for each row.
        while (row.findViewById(R.id.image_button_row_song_more_option) == null) {
            row = (View) row.getParent();
        }
        row.findViewById(R.id.image_button_row_song_more_option).performClick();
        ListView options = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.listView);
        // Option order matters: index 0 is removal and index 1 is download.
        assertEquals("Remove from Queue", options.getAdapter().getItem(0));
        shadowOf(options).performItemClick(0);
        // The list captured earlier is read again, so this checks the removal changed that same
        // list, not a copy.
        assertEquals(size - 1, queue.size());
        waitFor("the row to go", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return findText(frame, removed) == null;
            }
        });
        // Removing a song that is not playing must leave the current song untouched.
        assertEquals(second, title(controller));

        // Download through a row's options: a song not bought opens the purchase page over the queue.
        row = findText(frame, second);
        while (row.findViewById(R.id.image_button_row_song_more_option) == null) {
            row = (View) row.getParent();
        }
        row.findViewById(R.id.image_button_row_song_more_option).performClick();
        options = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.listView);
        assertEquals("Download", options.getAdapter().getItem(1));
        shadowOf(options).performItemClick(1);
        // The item click only schedules the fragment transaction; executing pending ones makes the
        // purchase page findable now.
        player.getFragmentManager().executePendingTransactions();
        assertTrue(player.getFragmentManager().findFragmentById(R.id.frame_for_playlist) instanceof BillingWebFragment);
    }

    @Test
    public void eachSongPlayedIsReportedOnceAsItselfAndTheFullPlayerComesBackAfterARecreate() throws Exception {
        ActivityController<MainPlaybackActivity> mainScreen = startApp();
        MainPlaybackActivity main = mainScreen.get();
        MediaControllerCompat controller = waitForController(main);
        // Songs with ids 1001 and 1002 let the play count be checked per song id.
        main.onSongsPositionClicked(songs(1001, "Morning Tide", 1002, "Salt Wind"), 0);
        waitForTitle(controller, "Morning Tide", PlaybackStateCompat.STATE_PLAYING);
        // onePlayReported counts the app's play-count broadcasts for that id and wants exactly
        // one.
        waitFor("the play reported", onePlayReported(1001));
        // The session sends no metadata, then the same song's again: no new play.
        MediaMetadataCompat metadata = controller.getMetadata();
        // Null metadata followed by the same song's metadata again must not be counted as a new
        // play.
        sessionSends(controller, null);
        sessionSends(controller, metadata);

        // The full-screen player over the stopped main screen: next reports the new song.
        main.findViewById(R.id.fragment_playback_controls).performClick();
        ActivityController<FullScreenPlayerActivity> playerScreen = Robolectric.buildActivity(FullScreenPlayerActivity.class,
                shadowOf(main).getNextStartedActivity()).setup();
        FullScreenPlayerActivity player = playerScreen.get();
        // The main screen is paused and stopped after the full player is set up, so the skip below
        // goes through the full player while the main screen is stopped.
        mainScreen.pause().stop();
        MediaControllerCompat playerController = waitForController(player);
        player.findViewById(R.id.next).performClick();
        waitForTitle(playerController, "Salt Wind", PlaybackStateCompat.STATE_PLAYING);
        waitFor("the next song's play reported", onePlayReported(1002));
        // Resending the current metadata through the full player's controller must not add a
        // second play either.
        sessionSends(playerController, playerController.getMetadata());
        // The pause gives any late duplicate report time to arrive before the counts are checked.
        idle(1500);
        assertEquals(1, playsReported(1001));
        assertEquals(1, playsReported(1002));

        // Recreated (as on a rotation), the player shows the song the session plays.
        playerScreen.recreate();
        waitFor("the recreated player", textShown(playerScreen.get(), "Salt Wind"));
    }

    private static void sessionSends(MediaControllerCompat controller, MediaMetadataCompat metadata) {
        // The Robolectric shadow of the framework controller delivers metadata to the registered
        // callbacks as if the session had sent it.
        ShadowMediaController session = Shadow.extract(controller.getMediaController());
        // Null is passed through as null, since there is no framework metadata to unwrap.
        session.executeOnMetadataChanged(metadata == null ? null : (MediaMetadata) metadata.getMediaMetadata());
    }

    private Callable<Boolean> onePlayReported(final long id) {
        // Exactly one, so a second report for the same id makes the wait fail once it times out.
        return () -> playsReported(id) == 1;
    }

    /** Plays of the song the server took, as the app broadcasts them to its lists. */
    private int playsReported(long id) {
        int plays = 0;
        // Every broadcast the application has sent is scanned; only those carrying a play count
        // and this song's id count.
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            // The default of -1 means an intent without an id never matches the positive song ids
            // used here.
            if (intent.hasExtra("currentPlayCount") && intent.getLongExtra("currentCountChangedID", -1) == id) {
                plays++;
            }
        }
        return plays;
    }

    private Callable<Boolean> reported(final String event) {
        return new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Exactly one event of that name; a duplicate keeps the condition false.
                return server.events(event).size() == 1;
            }
        };
    }

    static Callable<Boolean> textShown(final Activity activity, final String text) {
        return new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Built as a callable so waitFor can re-run the search as the screen fills in.
                return findText(root(activity), text) != null;
            }
        };
    }

    /** The stand-in server again, its catalogue with stations added up to count. */
    private void serveStations(int count) throws Exception {
        // Reads the server's default catalogue and parses it with Gson so more radio entries can
        // be appended.
        JsonObject catalogue = new JsonParser().parse(new String(Files.readAllBytes(
                Paths.get(StubServer.DEFAULT_CATALOGUE)), "UTF-8")).getAsJsonObject();
        JsonArray radios = catalogue.getAsJsonArray("radios");
        // Stations are cloned from the first radio entry until there are count of them; for
        // example, with 2 radios and a count of 14, i runs from 2 to 13, giving ids 612 to 623 and
        // titles "Station 2" to "Station 13". The catalogue must already hold at least one radio.
        for (int i = radios.size(); i < count; i++) {
            JsonObject station = radios.get(0).getAsJsonObject().deepCopy();
            station.addProperty("id", 610 + i);
            station.addProperty("title", "Station " + i);
            radios.add(station);
        }
        // The extended catalogue is written to a temporary file and a new server is started on it,
        // after the old one is stopped.
        File file = File.createTempFile("catalogue", ".json");
        Files.write(file.toPath(), catalogue.toString().getBytes("UTF-8"));
        server.stop();
        server = new StubServer(file.getPath()).start();
        // The app's preferences are pointed at the new server's URL; the tests call this before
        // startApp.
        AppPreferences.setStringPref(app, "server_url", server.url());
        AppPreferences.setStringPref(app, "header_enrichment_url", server.url() + "header");
    }

    @Test
    public void radioListPagesAStationPlaysAndStoppingTheRadioRestoresTheQueue() throws Exception {
        // Fourteen stations, so the grid shows a first page of 12 and a second page brings it to
        // 14.
        serveStations(14);
        final MainPlaybackActivity main = startApp().get();
        final MediaControllerCompat controller = waitForController(main);
        // Starting at index 1 means the queue restored after the radio stops can be checked by the
        // order of its songs.
        main.onSongsPositionClicked(songs(1001, "Morning Tide", 1002, "Salt Wind"), 1);
        waitForTitle(controller, "Salt Wind", PlaybackStateCompat.STATE_PLAYING);

        ((DrawerLayout) main.findViewById(R.id.drawer_layout)).openDrawer(GravityCompat.START, false);
        // The drawer list is scrolled so the "Radio" entry is laid out and shown before it is
        // searched for.
        main.findViewById(R.id.nav_recycler_view).scrollBy(0, 3000);
        shadowOf(Looper.getMainLooper()).idle();
        clickText(root(main), "Radio");
        waitFor("the stations", textShown(main, "Afro Pop Radio"));
        final RecyclerView grid = (RecyclerView) main.findViewById(R.id.recycler_view_view_all);
        assertEquals(12, grid.getAdapter().getItemCount());
        // Scrolling to the end of the grid triggers loading of the next page.
        grid.scrollBy(0, 5000);
        waitFor("the second page", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return grid.getAdapter().getItemCount() == 14;
            }
        });

        grid.scrollBy(0, -5000);
        waitFor("the first station", textShown(main, "Afro Pop Radio"));
        clickText(root(main), "Afro Pop Radio");
        // The station plays its own list, starting with "Morning Tide", and the queue becomes its
        // 7 songs.
        waitForTitle(controller, "Morning Tide", PlaybackStateCompat.STATE_PLAYING);
        assertEquals(7, PlayQueue.getInstance().getQueue().size());
        // The station's name is kept as the playlist id, which marks radio mode.
        assertEquals("Afro Pop Radio", PlayQueue.getInstance().getPlaylistId());
        // In radio mode nothing can be added to the queue.
        main.onAddAllToQueue(songs(1004, "Night Ferry"));
        assertEquals(main.getString(R.string.cant_add_queue_error), ShadowToast.getTextOfLatestToast());

        // Starting a station opens the full-screen player by itself, so the test waits for that
        // recorded intent.
        waitFor("the full-screen player", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return shadowOf(main).peekNextStartedActivity() != null;
            }
        });
        FullScreenPlayerActivity player = Robolectric.buildActivity(FullScreenPlayerActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        waitForController(player);
        assertTrue(screenTexts(player).contains("Afro Pop Radio"));
        shadowOf(player).clickMenuItem(R.id.stop_radio);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The queue from before the station is restored, paused at its first song rather than at
        // "Salt Wind", which had been playing.
        waitForTitle(controller, "Morning Tide", PlaybackStateCompat.STATE_PAUSED);
        assertEquals(2, PlayQueue.getInstance().getQueue().size());
        assertEquals("Salt Wind", PlayQueue.getInstance().getQueue().get(1).title);
        // The full player closes itself after the radio stops.
        assertTrue(player.isFinishing());
    }

    @Test
    public void aStationOpenedByItsIdPlaysOnceWhileMorePagesLoad() throws Exception {
        serveStations(14);
        MainPlaybackActivity main = startApp().get();
        MediaControllerCompat controller = waitForController(main);
        // A station opened by its id starts playing without a tap.
        main.showFragment(RadioFragment.newInstance("Afro Pop Radio", 601), true);
        waitForTitle(controller, "Morning Tide", PlaybackStateCompat.STATE_PLAYING);
        // The skip moves off the station's first song, so a restart would show up as "Morning
        // Tide" again.
        controller.getTransportControls().skipToNext();
        waitForTitle(controller, "Salt Wind", PlaybackStateCompat.STATE_PLAYING);
        final RecyclerView grid = (RecyclerView) main.getFragmentManager().findFragmentById(R.id.frame_layout_base)
                .getView().findViewById(R.id.recycler_view_view_all);
        grid.scrollBy(0, 5000);
        // Loading the second page must not restart the station; after a further second, "Salt
        // Wind" is still playing.
        waitFor("the second page", () -> grid.getAdapter().getItemCount() == 14);
        idle(1000);
        assertEquals("Salt Wind", title(controller));
    }

    /** The texts under a view that is not on screen. */
    private static String texts(View view) {
        // Unlike the visible-text helper, this ignores whether views are shown, because the
        // notification layout is inflated into a parent that is never on screen; each text is
        // followed by "|".
        StringBuilder texts = new StringBuilder(view instanceof TextView ? ((TextView) view).getText() + "|" : "");
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            texts.append(texts(((ViewGroup) view).getChildAt(i)));
        }
        return texts.toString();
    }

    private void notificationButton(String action) {
        // setPackage keeps the broadcast inside the app, where the notification's button receiver
        // listens for these actions.
        app.sendBroadcast(new Intent("com.veltavex.beats." + action).setPackage(app.getPackageName()));
    }

    @Test
    public void mediaNotificationControlsPlaybackAndItsTapOpensTheFullScreenPlayer() {
        ActivityController<MainPlaybackActivity> activity = startApp();
        MainPlaybackActivity main = activity.get();
        MediaControllerCompat controller = waitForController(main);
        main.onSongsPositionClicked(songs(1001, "Morning Tide", 1002, "Salt Wind"), 0);
        waitForTitle(controller, "Morning Tide", PlaybackStateCompat.STATE_PLAYING);

        // The playing service shows a foreground notification on the "BEATS_CHANNEL_ID" channel,
        // and that channel must be registered with the system.
        Notification notification = shadowOf(musicService).getLastForegroundNotification();
        assertEquals("BEATS_CHANNEL_ID", notification.getChannelId());
        assertNotNull(app.getSystemService(NotificationManager.class).getNotificationChannel("BEATS_CHANNEL_ID"));
        // The notification's remote views are applied into a detached FrameLayout so their texts
        // can be read.
        assertTrue(texts(notification.contentView.apply(app, new FrameLayout(app))).contains("Morning Tide"));

        notificationButton("pause");
        waitForTitle(controller, "Morning Tide", PlaybackStateCompat.STATE_PAUSED);
        notificationButton("play");
        waitForTitle(controller, "Morning Tide", PlaybackStateCompat.STATE_PLAYING);
        notificationButton("next");
        waitForTitle(controller, "Salt Wind", PlaybackStateCompat.STATE_PLAYING);
        notificationButton("prev");
        waitForTitle(controller, "Morning Tide", PlaybackStateCompat.STATE_PLAYING);

        // The tap intent saved in the notification's pending intent opens the main activity.
        Intent tap = shadowOf(shadowOf(musicService).getLastForegroundNotification().contentIntent).getSavedIntent();
        assertEquals(MainPlaybackActivity.class.getName(), tap.getComponent().getClassName());
        // Delivering it as a new intent makes the main activity start the full-screen player.
        activity.newIntent(tap);
        assertEquals(FullScreenPlayerActivity.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        // Stop takes the service out of the foreground and leaves the session stopped.
        notificationButton("stop");
        waitFor("the notification to close", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return shadowOf(musicService).isForegroundStopped();
            }
        });
        assertEquals(PlaybackStateCompat.STATE_STOPPED, controller.getPlaybackState().getState());
    }

    @Test
    public void aPreviewStopsAfterTheConfiguredLengthUntilTheUserSubscribes() {
        ActivityController<MainPlaybackActivity> activity = startApp();
        MainPlaybackActivity main = activity.get();
        MediaControllerCompat controller = waitForController(main);
        // Previews are 30 seconds long with these preferences.
        assertEquals(30, AppPreferences.getIntPref(app, "song_preview_duration"));
        main.onSongsPositionClicked(songs(1001, "Morning Tide", 1002, "Salt Wind"), 0);
        waitForTitle(controller, "Morning Tide", PlaybackStateCompat.STATE_PLAYING);
        // Time is advanced on the main looper: at 29 seconds the song still plays, and 3 seconds
        // more (32 in all) passes the 30-second limit, so it stops.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(29));
        assertEquals(PlaybackStateCompat.STATE_PLAYING, controller.getPlaybackState().getState());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        waitForTitle(controller, "Morning Tide", PlaybackStateCompat.STATE_STOPPED);

        // Paid: the app's own subscription check (on resume, an hour on) lets whole songs play.
        server.markSubscribed("254700000001");
        // Moving the server timestamp two hours ahead makes the resume below run the app's
        // subscription check.
        AppPreferences.setServerTimestamp(app, System.currentTimeMillis() + 2 * 3600 * 1000L);
        // Pausing and resuming triggers the check, which stores the subscribed status in
        // preferences.
        activity.pause().resume();
        waitFor("the paid status", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return AppPreferences.getIntPref(app, "status") == SubscriptionDetails.SUBSCRIBED;
            }
        });
        main.onSongsPositionClicked(songs(1001, "Morning Tide", 1002, "Salt Wind"), 1);
        waitForTitle(controller, "Salt Wind", PlaybackStateCompat.STATE_PLAYING);
        // Sixty seconds is twice the preview length, and a subscribed user's song must still be
        // playing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        assertEquals(PlaybackStateCompat.STATE_PLAYING, controller.getPlaybackState().getState());
    }

    private static Object field(Object owner, String name) throws Exception {
        // getDeclaredField looks only at the object's own runtime class, not its superclasses, so
        // each name must be declared there.
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    @Test
    public void downloadedSongsPlayOfflineFromTheirEncryptedFiles() throws Exception {
        MainPlaybackActivity main = startApp().get();
        MediaControllerCompat controller = waitForController(main);
        ArrayList<Object> songs = songs(1001, "Morning Tide", 1002, "Salt Wind");
        byte[][] audio = {"RIFF-morning-tide-audio".getBytes("UTF-8"), "RIFF-salt-wind-audio".getBytes("UTF-8")};
        try {
            for (int i = 0; i < 2; i++) {
                Song song = (Song) songs.get(i);
                // Bought in the store (the test's own call) before it was downloaded.
                assertTrue(server.markOwned("254700000001", song.resourceCode));
                song.mp3URL = server.url() + "media/download/" + song.resourceCode + ".mp3";
                // The returned id identifies the request in the host DownloadManager.
                long id = DownloadUtils.startSongDownload(main, song);
                // The host's download manager writes the file and reports it done.
                DownloadManager manager = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
                // Robolectric's DownloadManager fetches nothing, so the test writes the audio
                // where the app expects the file and then marks the request successful.
                Files.write(Paths.get(DownloadUtils.getDownloadFilePath(song.id)), audio[i]);
                shadowOf(shadowOf(manager).getRequest(id)).setStatus(DownloadManager.STATUS_SUCCESSFUL);
                // Encryption rewrites the file in place, so its bytes must no longer equal the
                // plain audio.
                CryptoUtils.encryptDownloadedFile(id);
                assertTrue(!Arrays.equals(audio[i], Files.readAllBytes(Paths.get(DownloadUtils.getDownloadFilePath(song.id)))));
            }
            ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
            // With no active network the player must use the downloaded files.
            shadowOf(connectivity).setActiveNetworkInfo(null);

            main.onSongsPositionClicked(songs, 1);
            waitForTitle(controller, "Salt Wind", PlaybackStateCompat.STATE_PLAYING);
            // The metadata's "__SOURCE__" entry must be the local file path of song 1002.
            assertEquals(DownloadUtils.getDownloadFilePath(1002), controller.getMetadata().getString("__SOURCE__"));
            // What the player is fed is the downloaded audio, decrypted.
            Object player = field(field(field(musicService, "playbackController"), "playback"), "exoPlayer");
            MediaDataSource fed = (MediaDataSource) field(player, "streamSource");
            // The size fits in an int here because the test audio is a few bytes long.
            byte[] read = new byte[(int) fed.getSize()];
            fed.readAt(0, read, 0, read.length);
            // Reading the source must give back the original audio, so it decrypts on the fly.
            assertArrayEquals(audio[1], read);
            main.findViewById(R.id.fragment_playback_controls).findViewById(R.id.prev).performClick();
            waitForTitle(controller, "Morning Tide", PlaybackStateCompat.STATE_PLAYING);
        } finally {
            // The downloaded files are deleted and the download database held by the
            // DownloadController singleton is closed, even if an assertion fails.
            for (Object song : songs) {
                new File(DownloadUtils.getDownloadFilePath(((Song) song).id)).delete();
            }
            DownloadController.getInstance().getDatabase().close();
        }
    }

    @Test
    public void trackDeepLinkPlaysItsSongAndMistakesPlayNothing() throws Exception {
        ActivityController<MainPlaybackActivity> activity = startApp();
        final MainPlaybackActivity main = activity.get();
        MediaControllerCompat controller = waitForController(main);

        // Playing an empty list starts nothing, so the queue is empty before the deep links.
        main.onSongsPositionClicked(new ArrayList<Object>(), 0);
        // A track code the server does not know must leave the queue empty and the session without
        // metadata.
        activity.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("beatz://open/TRACK/Nothing/BTZ999999")));
        idle(2000);
        assertTrue(PlayQueue.getInstance().getQueue().isEmpty());
        assertTrue(controller.getMetadata() == null);

        // The encoded title segment decodes to "Shine On"; that song plays alone in the queue and
        // shows in the mini player.
        activity.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("beatz://open/TRACK/Shine%20On/BTZ001026")));
        waitForTitle(controller, "Shine On", PlaybackStateCompat.STATE_PLAYING);
        assertEquals(1, PlayQueue.getInstance().getQueue().size());
        assertTrue(visibleTexts(main.findViewById(R.id.fragment_playback_controls)).contains("Shine On"));

        // Offline, a station tap only says so.
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        main.showFragment(RadioFragment.newInstance(), true);
        waitFor("the stations", textShown(main, "Afro Pop Radio"));
        // The network is dropped only after the stations have loaded, so the list itself comes
        // from the server.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        clickText(root(main), "Afro Pop Radio");
        // Offline, a station tap shows only the no-connection toast.
        assertEquals(main.getString(R.string.no_internet_connection), ShadowToast.getTextOfLatestToast());
        idle(500);
        assertEquals("Shine On", title(controller));
        // The current song keeps playing and no playlist id is set, so radio mode was never
        // entered.
        assertTrue(!PlayQueue.getInstance().hasPlaylistId());
    }
}
