/*
 * Drives LocalPlayback through a two-song queue and checks the states it reports to its listener
 * together with getState(). Each test plays the queue item at index 1, then advances the main
 * looper's clock so preparation, progress and completion can happen, and checks positions in
 * milliseconds. The listener writes state changes and completion or error events into lists. The
 * stateIs condition reads those lists, so a state counts only when the playback and its latest
 * reported change agree.
 */
package com.veltavex.beatz.player.playback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.AudioManager;
import android.os.Looper;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;

import com.veltavex.beatz.player.PlayQueue;
import com.veltavex.beatz.player.PlaybackController;
import com.veltavex.beatz.player.PlayerTestBase;
import com.veltavex.beatz.player.provider.MusicProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * LocalPlayback on the ExoPlayer stand-in: the states it reports as Robolectric's MediaPlayer
 * prepares, plays, pauses and ends, and how it answers audio focus.
 */
@RunWith(RobolectricTestRunner.class)
public class LocalPlaybackTest extends PlayerTestBase {

    /**
     * Records every state passed to onStateChanged, in order; stateIs reads the last entry.
     */
    private final List<Integer> states = new ArrayList<>();
    /**
     * Holds "complete" for each onComplete and the raw text of each onError, so one list shows
     * both kinds of event and their order.
     */
    private final List<String> events = new ArrayList<>();
    private LocalPlayback playback;

    private void startPlayback() {
        // The queue is set before LocalPlayback is built and before the queue items are read.
        PlayQueue.getInstance().setQueue(songs(1001, "Morning Tide", 1002, "Salt Wind"));
        playback = new LocalPlayback(app, MusicProvider.getInstance());
        playback.setListener(new PlaybackController.PlaybackListener() {
            @Override
            public void onComplete() {
                events.add("complete");
            }

            @Override
            public void onStateChanged(int state) {
                states.add(state);
            }

            @Override
            public void onError(String error) {
                events.add(error);
            }
        });
        // Index 1 is the second queue item, which the media-id check in the first test compares
        // against.
        MediaSessionCompat.QueueItem item = MusicProvider.getInstance().getQueueItems().get(1);
        playback.play(item);
    }

    private Callable<Boolean> stateIs(final int state) {
        return new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Both parts must hold: getState() alone could match before the listener is told,
                // and the list alone could hold a stale value. While no state has been reported
                // yet, states.get(-1) throws IndexOutOfBoundsException.
                return playback.getState() == state && states.get(states.size() - 1) == state;
            }
        };
    }

    @Test
    public void preparesPlaysPausesAndCompletes() {
        startPlayback();
        waitFor("playing", stateIs(PlaybackStateCompat.STATE_PLAYING));
        // BUFFERING must have been reported on the way to PLAYING, even though it is no longer the
        // latest state.
        assertTrue(states.contains(PlaybackStateCompat.STATE_BUFFERING));
        // The expected id is the literal prefix "1/null|" followed by the random media id of the
        // second queued Song.
        assertEquals("1/null|" + ((com.veltavex.beatz.net.dto.model.Song) PlayQueue.getInstance().getQueue().get(1))
                .getRandomMediaId(), playback.getCurrentMediaId());

        // Ten seconds of looper time must move the position to at least 9000 ms, which leaves one
        // second of slack for preparation.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertTrue(playback.getCurrentPosition() >= 9000);
        playback.pause();
        waitFor("paused", stateIs(PlaybackStateCompat.STATE_PAUSED));
        int pausedAt = playback.getCurrentPosition();
        // While paused, another ten seconds of looper time must leave the position exactly where
        // it was.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertEquals(pausedAt, playback.getCurrentPosition());

        // Play again on the same item resumes where it was paused.
        playback.play(MusicProvider.getInstance().getQueueItems().get(1));
        waitFor("playing again", stateIs(PlaybackStateCompat.STATE_PLAYING));
        assertTrue(playback.getCurrentPosition() >= pausedAt);

        // From 170000 ms, eleven seconds of looper time must reach the end of the track, after
        // which the events list holds exactly one completion and no error text.
        playback.seekTo(170000);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        assertEquals("[complete]", events.toString());
    }

    @Test
    public void focusLossPausesAndDuckingKeepsPlaying() {
        startPlayback();
        waitFor("playing", stateIs(PlaybackStateCompat.STATE_PLAYING));
        // Ducking alone must not pause: after the looper runs, the state is still PLAYING.
        playback.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(PlaybackStateCompat.STATE_PLAYING, playback.getState());

        // A transient loss pauses playback, and the later focus gain resumes it without a new
        // play() call.
        playback.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        waitFor("paused on focus loss", stateIs(PlaybackStateCompat.STATE_PAUSED));
        playback.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        waitFor("playing on focus gain", stateIs(PlaybackStateCompat.STATE_PLAYING));
    }

    @Test
    public void pauseWhileBufferingStaysPausedAndDuckingWithoutAPlayerIsIgnored() {
        startPlayback();
        // pause() arrives while the track is still preparing. Five seconds later the state is
        // still PAUSED at position 0, so finishing preparation did not start playback on its own.
        playback.pause();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(PlaybackStateCompat.STATE_PAUSED, playback.getState());
        assertEquals(0, playback.getCurrentPosition());

        // After a stop, an unknown track takes the focus but makes no player.
        playback.stop(true);
        playback.play(new MediaSessionCompat.QueueItem(
                new MediaDescriptionCompat.Builder().setMediaId("1/null|gone").build(), 5));
        // With no player, a duck has nothing to lower: getState() stays STATE_STOPPED, and no
        // looper idle is needed before the check.
        playback.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK);
        assertEquals(PlaybackStateCompat.STATE_STOPPED, playback.getState());
    }
}
