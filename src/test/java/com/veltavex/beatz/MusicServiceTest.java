/*
 * Drives MusicService along the path a client uses. It binds the service, connects a
 * MediaBrowserCompat, builds a MediaControllerCompat from the session token, then sends transport
 * controls and polls the controller's state and metadata with waitFor. The test walks through
 * play, skip to next, a pause from the becoming-noisy broadcast, resume, pause, and finally a
 * browse request while the provider reports that it is loading.
 */
package com.veltavex.beatz;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.PlaybackStateCompat;

import com.veltavex.beatz.net.dto.model.Song;
import com.veltavex.beatz.player.PlayQueue;
import com.veltavex.beatz.player.PlayerTestBase;
import com.veltavex.beatz.player.provider.MusicProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * MusicService reached as the app reaches it: a MediaBrowserCompat connection, then the session's
 * transport controls.
 */
@RunWith(RobolectricTestRunner.class)
public class MusicServiceTest extends PlayerTestBase {

    /**
     * Returns a condition for waitFor that reads the state again on every call; a controller with
     * no state yet never matches.
     */
    public static Callable<Boolean> stateIs(final MediaControllerCompat controller, final int state) {
        return new Callable<Boolean>() {
            @Override
            public Boolean call() {
                PlaybackStateCompat now = controller.getPlaybackState();
                return now != null && now.getState() == state;
            }
        };
    }

    public static String title(MediaControllerCompat controller) {
        MediaMetadataCompat metadata = controller.getMetadata();
        // Null until the session has published metadata, so comparing it with an expected title
        // fails quietly instead of throwing.
        return metadata == null ? null : metadata.getString(MediaMetadataCompat.METADATA_KEY_TITLE);
    }

    @Test
    public void playsAListSkipsToTheNextSongAndPauses() throws Exception {
        // Bound first, so the browser's connect below reaches this instance through the shadow's
        // bind mapping.
        MusicService service = bindMusicService();
        // The default ConnectionCallback does nothing; the test detects the connection by polling
        // isConnected.
        final MediaBrowserCompat browser = new MediaBrowserCompat(app, new ComponentName(app, MusicService.class),
                new MediaBrowserCompat.ConnectionCallback(), null);
        browser.connect();
        waitFor("the browser to connect", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return browser.isConnected();
            }
        });
        // The session token is only available after connecting, which is why the wait comes before
        // this.
        final MediaControllerCompat controller = new MediaControllerCompat(app, browser.getSessionToken());
        ArrayList<Object> songs = songs(1001, "Morning Tide", 1002, "Salt Wind");
        // The queue singleton is filled directly, not through the browser; songs takes alternating
        // ids and titles.
        PlayQueue.getInstance().setQueue(songs);

        controller.getTransportControls().playFromMediaId(((Song) songs.get(0)).getMediaId(), null);
        waitFor("playing", stateIs(controller, PlaybackStateCompat.STATE_PLAYING));
        assertEquals("Morning Tide", title(controller));
        // The published metadata is expected to carry getRandomMediaId, not the getMediaId that
        // started playback.
        assertEquals(((Song) songs.get(0)).getRandomMediaId(), controller.getMetadata().getDescription().getMediaId());

        controller.getTransportControls().skipToNext();
        // The second title and a PLAYING state must both hold in the same poll.
        waitFor("the next song", new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                return "Salt Wind".equals(title(controller))
                        && stateIs(controller, PlaybackStateCompat.STATE_PLAYING).call();
            }
        });

        // Headphones unplugged: the player asks the service to pause.
        app.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        // The noisy broadcast is handled on the main looper, so the looper is idled before its
        // startService call can be seen.
        shadowOf(Looper.getMainLooper()).idle();
        // Robolectric records startService without delivering it, so the last recorded intent is
        // passed to onStartCommand by hand.
        List<Intent> started = shadowOf(app).getAllStartedServices();
        Intent command = started.get(started.size() - 1);
        // The command is named in the CMD_NAME extra, and a pause is expected.
        assertEquals("CMD_PAUSE", command.getStringExtra("CMD_NAME"));
        // flags 0 and startId 1, as for a first start request.
        service.onStartCommand(command, 0, 1);
        waitFor("paused by the unplug", stateIs(controller, PlaybackStateCompat.STATE_PAUSED));
        // The resume goes through the session's play control, not through a service command.
        controller.getTransportControls().play();
        waitFor("playing again", stateIs(controller, PlaybackStateCompat.STATE_PLAYING));

        controller.getTransportControls().pause();
        waitFor("paused", stateIs(controller, PlaybackStateCompat.STATE_PAUSED));
        assertEquals("Salt Wind", title(controller));

        // Asked while the library is still loading, the service answers with no items.
        MusicProvider.getInstance().setLoading(true);
        // Collects every onChildrenLoaded delivery; only the first one is checked.
        final List<List<MediaBrowserCompat.MediaItem>> children = new ArrayList<>();
        // getRoot is the root id the service returned when the browser connected.
        browser.subscribe(browser.getRoot(), new MediaBrowserCompat.SubscriptionCallback() {
            @Override
            public void onChildrenLoaded(String parentId, List<MediaBrowserCompat.MediaItem> items) {
                children.add(items);
            }
        });
        waitFor("the children", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !children.isEmpty();
            }
        });
        assertEquals(0, children.get(0).size());
        // Ends the browser's connection; the provider is still marked as loading until endProcess
        // clears the singletons.
        browser.disconnect();
    }
}
