/*
 * Routes calls between one media session and its controllers for Robolectric tests. The Session
 * shadow records the callback and pushes metadata and extras to every registered controller. The
 * Controller shadow seeds each new controller with the latest metadata and extras and registers
 * it. The Controls shadow turns each transport call into a Runnable that is posted to the main
 * looper and invokes the recorded callback. All state is static and shared across instances, so
 * reset() must run between tests, and a command reaches the callback only after the main looper is
 * idled.
 */
package com.veltavex.beatz.player;

import android.content.Context;
import android.media.MediaMetadata;
import android.media.session.MediaController;
import android.media.session.MediaSession;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowMediaController;
import org.robolectric.shadows.ShadowMediaSession;

import java.util.ArrayList;
import java.util.List;

/**
 * The host's part that Robolectric leaves out: the system routes a controller's transport
 * controls to the session's callback, and the session's metadata and extras to its controllers.
 * One session (MusicService's) is routed; use with @Config(shadows = {Session, Controller, Controls}).
 */
public final class SessionRouting {

    /**
     * Commands are posted here instead of run inline, so a transport call returns before the
     * callback sees it. Tests must idle the main looper to deliver it, and posts run in FIFO
     * order.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    /**
     * Holds every controller constructed since the last reset, in construction order; entries
     * leave the list only through reset().
     */
    private static final List<MediaController> controllers = new ArrayList<>();
    /**
     * Holds the last callback set on any MediaSession; a second session's setCallback would
     * replace the first's.
     */
    private static MediaSession.Callback callback;
    private static MediaMetadata metadata;
    private static Bundle extras;

    /**
     * After this, controllers from an earlier test stop receiving metadata. A command posted
     * earlier but delivered later finds no callback and is dropped.
     */
    public static void reset() {
        controllers.clear();
        callback = null;
        metadata = null;
        extras = null;
    }

    private interface Command {
        void run(MediaSession.Callback callback);
    }

    /**
     * The callback is read when the Runnable runs, not when the command is posted. A command sent
     * before setCallback is still delivered if the callback is set before the looper idles, and is
     * dropped if the callback is still null at that point.
     */
    private static void send(final Command command) {
        MAIN.post(new Runnable() {
            @Override
            public void run() {
                if (callback != null) {
                    command.run(callback);
                }
            }
        });
    }

    @Implements(MediaSession.class)
    public static class Session extends ShadowMediaSession {
        /**
         * The handler argument is ignored, so delivery always happens on the main looper through
         * MAIN.
         */
        @Implementation
        protected void setCallback(MediaSession.Callback cb, Handler handler) {
            callback = cb;
        }

        @Implementation
        protected void setMetadata(MediaMetadata data) {
            metadata = data;
            // The loop iterates over a copy, so a metadata listener that constructs a new
            // MediaController, and thereby adds to controllers, does not disturb the loop.
            for (MediaController controller : new ArrayList<>(controllers)) {
                ShadowMediaController shadow = Shadow.extract(controller);
                // The value is stored before onMetadataChanged fires, so a listener that calls
                // getMetadata() inside the callback already sees the new data.
                shadow.setMetadata(data);
                shadow.executeOnMetadataChanged(data);
            }
        }

        @Implementation
        protected void setExtras(Bundle data) {
            // Extras are only stored and copied to each controller; unlike metadata, no change
            // callback fires.
            extras = data;
            for (MediaController controller : controllers) {
                ((ShadowMediaController) Shadow.extract(controller)).setExtras(data);
            }
        }
    }

    @Implements(MediaController.class)
    public static class Controller extends ShadowMediaController {
        @RealObject
        private MediaController real;

        @Override
        @Implementation
        protected void __constructor__(Context context, MediaSession.Token token) {
            // After the parent shadow's setup, the controller is seeded with the session's current
            // metadata and extras. A controller made after the session has already published data
            // therefore sees it at once. Both values are null after reset().
            super.__constructor__(context, token);
            setMetadata(metadata);
            setExtras(extras);
            // real is the MediaController this shadow backs; registering it is what lets later
            // setMetadata and setExtras calls reach it.
            controllers.add(real);
        }
    }

    @Implements(MediaController.TransportControls.class)
    public static class Controls {
        @Implementation
        protected void play() {
            send(new Command() {
                public void run(MediaSession.Callback cb) {
                    cb.onPlay();
                }
            });
        }

        @Implementation
        protected void pause() {
            send(new Command() {
                public void run(MediaSession.Callback cb) {
                    cb.onPause();
                }
            });
        }

        @Implementation
        protected void stop() {
            send(new Command() {
                public void run(MediaSession.Callback cb) {
                    cb.onStop();
                }
            });
        }

        @Implementation
        protected void skipToNext() {
            send(new Command() {
                public void run(MediaSession.Callback cb) {
                    cb.onSkipToNext();
                }
            });
        }

        @Implementation
        protected void skipToPrevious() {
            send(new Command() {
                public void run(MediaSession.Callback cb) {
                    cb.onSkipToPrevious();
                }
            });
        }

        @Implementation
        protected void seekTo(final long position) {
            send(new Command() {
                public void run(MediaSession.Callback cb) {
                    // position is captured when seekTo is called, so two quick seeks deliver both
                    // values in call order.
                    cb.onSeekTo(position);
                }
            });
        }

        @Implementation
        protected void playFromMediaId(final String mediaId, final Bundle extras) {
            send(new Command() {
                public void run(MediaSession.Callback cb) {
                    cb.onPlayFromMediaId(mediaId, extras);
                }
            });
        }

        @Implementation
        protected void prepareFromMediaId(final String mediaId, final Bundle extras) {
            send(new Command() {
                public void run(MediaSession.Callback cb) {
                    cb.onPrepareFromMediaId(mediaId, extras);
                }
            });
        }
    }
}
