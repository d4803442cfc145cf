// Stand-in for ExoPlayer r2.x's SimpleExoPlayer.
// Not the library: it hands the audio to android.media.MediaPlayer and reports to its ExoPlayer.EventListener
// listeners on the main looper: STATE_BUFFERING, STATE_READY, STATE_ENDED, and errors.
package com.google.android.exoplayer2;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaDataSource;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;

import com.google.android.exoplayer2.audio.AudioRendererEventListener;
import com.google.android.exoplayer2.metadata.MetadataRenderer;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.video.VideoRendererEventListener;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class SimpleExoPlayer implements ExoPlayer {

    private final Context context;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<EventListener> listeners = new CopyOnWriteArrayList<>();
    private final Callbacks callbacks = new Callbacks();
    private MediaPlayer mediaPlayer;
    private StreamMediaDataSource streamSource;
    private boolean playWhenReady;
    private int state = STATE_IDLE;
    private boolean prepared;
    private boolean released;
    private long pendingSeekMs = -1;
    private float volume = 1f;

    SimpleExoPlayer(Context context) {
        this.context = context;
    }

    public void addListener(EventListener listener) {
        listeners.add(listener);
    }

    /**
     * This and the next two setters drop their argument, while the library passes audio, video and
     * metadata renderer events to them.
     */
    public void setAudioDebugListener(AudioRendererEventListener audioDebugListener) {
    }

    public void setVideoDebugListener(VideoRendererEventListener videoDebugListener) {
    }

    public void setId3Output(MetadataRenderer.Output output) {
    }

    /**
     * Prepares the source. Its data source factory is asked for the bytes first (a decrypting
     * factory gives them); otherwise MediaPlayer reads the Uri itself.
     */
    public void prepare(MediaSource mediaSource, boolean resetPosition) {
        closeStream();
        if (mediaPlayer == null) {
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setOnPreparedListener(callbacks);
            mediaPlayer.setOnCompletionListener(callbacks);
            mediaPlayer.setOnErrorListener(callbacks);
            mediaPlayer.setOnInfoListener(callbacks);
            mediaPlayer.setOnSeekCompleteListener(callbacks);
            mediaPlayer.setVolume(volume, volume);
        } else {
            mediaPlayer.reset();
        }
        prepared = false;
        if (resetPosition) {
            pendingSeekMs = -1;
        }
        setState(STATE_BUFFERING);
        try {
            InputStream in = mediaSource.getDataSourceFactory().openStream(mediaSource.getUri());
            if (in != null) {
                streamSource = new StreamMediaDataSource(in);
                mediaPlayer.setDataSource(streamSource);
            } else {
                mediaPlayer.setDataSource(context, mediaSource.getUri());
            }
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mediaPlayer.prepareAsync();
        } catch (IOException e) {
            fail(new ExoPlaybackException(ExoPlaybackException.TYPE_SOURCE, e));
        } catch (RuntimeException e) {
            fail(new ExoPlaybackException(ExoPlaybackException.TYPE_UNEXPECTED, e));
        }
    }

    /**
     * Plays or pauses a prepared player and reports the state each time.
     */
    public void setPlayWhenReady(boolean playWhenReady) {
        this.playWhenReady = playWhenReady;
        if (prepared && state != STATE_ENDED) {
            if (playWhenReady) {
                mediaPlayer.start();
            } else if (mediaPlayer.isPlaying()) {
                mediaPlayer.pause();
            }
        }
        // Reports even when nothing changed, while the library notifies listeners only when
        // playWhenReady actually changes.
        report(playWhenReady, state);
    }

    public boolean getPlayWhenReady() {
        return playWhenReady;
    }

    /**
     * Duration in ms, or -1 while it is unknown.
     */
    public long getDuration() {
        return prepared ? mediaPlayer.getDuration() : -1;
    }

    public long getCurrentPosition() {
        if (prepared) {
            return mediaPlayer.getCurrentPosition();
        }
        return Math.max(0, pendingSeekMs);
    }

    public void seekTo(long positionMs) {
        if (prepared) {
            setState(STATE_BUFFERING);
            mediaPlayer.seekTo((int) positionMs);
        } else {
            pendingSeekMs = positionMs;
        }
    }

    /**
     * windowIndex is ignored, unlike the library, which seeks within that window.
     */
    public void seekTo(int windowIndex, long positionMs) {
        seekTo(positionMs);
    }

    /**
     * Always position 0 here, while the library uses the window's default position, which for a
     * live window need not be 0.
     */
    public void seekToDefaultPosition(int windowIndex) {
        seekTo(0);
    }

    public void setVolume(float volume) {
        this.volume = volume;
        if (mediaPlayer != null) {
            mediaPlayer.setVolume(volume, volume);
        }
    }

    public void release() {
        released = true;
        mainHandler.removeCallbacksAndMessages(null);
        listeners.clear();
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
        closeStream();
        prepared = false;
        state = STATE_IDLE;
    }

    /**
     * No timeline is modelled.
     */
    public Timeline getCurrentTimeline() {
        return null;
    }

    /**
     * Fixed at 0, while the library returns the index of the window being played.
     */
    public int getCurrentWindowIndex() {
        return 0;
    }

    private void setState(int newState) {
        state = newState;
        report(playWhenReady, newState);
    }

    private void report(final boolean playWhenReady, final int playbackState) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                for (EventListener listener : listeners) {
                    listener.onPlayerStateChanged(playWhenReady, playbackState);
                }
            }
        });
    }

    private void fail(final ExoPlaybackException error) {
        prepared = false;
        state = STATE_IDLE;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                for (EventListener listener : listeners) {
                    listener.onPlayerError(error);
                }
            }
        });
    }

    private void closeStream() {
        if (streamSource != null) {
            try {
                streamSource.close();
            } catch (IOException ignored) {
                // nothing left to read from it
            }
            streamSource = null;
        }
    }

    private final class Callbacks implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener,
            MediaPlayer.OnErrorListener, MediaPlayer.OnInfoListener, MediaPlayer.OnSeekCompleteListener {

        @Override
        public void onPrepared(MediaPlayer mp) {
            if (released || mp != mediaPlayer) return;
            prepared = true;
            if (pendingSeekMs >= 0) {
                mp.seekTo((int) pendingSeekMs);
                pendingSeekMs = -1;
            }
            if (playWhenReady) {
                mp.start();
            }
            setState(STATE_READY);
        }

        @Override
        public void onCompletion(MediaPlayer mp) {
            if (released || mp != mediaPlayer) return;
            setState(STATE_ENDED);
        }

        @Override
        public boolean onError(MediaPlayer mp, int what, int extra) {
            if (!released && mp == mediaPlayer) {
                fail(new ExoPlaybackException(ExoPlaybackException.TYPE_SOURCE, new IOException("what " + what + ", extra " + extra)));
            }
            return true;
        }

        @Override
        public boolean onInfo(MediaPlayer mp, int what, int extra) {
            if (released || mp != mediaPlayer) return false;
            if (what == MediaPlayer.MEDIA_INFO_BUFFERING_START && state == STATE_READY) {
                setState(STATE_BUFFERING);
            } else if (what == MediaPlayer.MEDIA_INFO_BUFFERING_END && state == STATE_BUFFERING && prepared) {
                setState(STATE_READY);
            }
            return false;
        }

        @Override
        public void onSeekComplete(MediaPlayer mp) {
            if (released || mp != mediaPlayer || !prepared) return;
            if (playWhenReady && !mp.isPlaying()) {
                mp.start();
            }
            setState(STATE_READY);
        }
    }

    /**
     * Feeds MediaPlayer from a stream, keeping what was read so that it can read at any position.
     */
    private static final class StreamMediaDataSource extends MediaDataSource {
        private final InputStream in;
        private byte[] data = new byte[64 * 1024];
        private int length;
        private boolean ended;

        StreamMediaDataSource(InputStream in) {
            this.in = in;
        }

        @Override
        public synchronized int readAt(long position, byte[] buffer, int offset, int size) throws IOException {
            fillTo(position + size);
            if (position >= length) {
                return -1;
            }
            int count = (int) Math.min(size, length - position);
            System.arraycopy(data, (int) position, buffer, offset, count);
            return count;
        }

        @Override
        public synchronized long getSize() throws IOException {
            fillTo(Long.MAX_VALUE);
            return length;
        }

        @Override
        public synchronized void close() throws IOException {
            in.close();
        }

        private void fillTo(long end) throws IOException {
            while (!ended && length < end) {
                if (length == data.length) {
                    data = Arrays.copyOf(data, data.length * 2);
                }
                int read = in.read(data, length, data.length - length);
                if (read < 0) {
                    ended = true;
                } else {
                    length += read;
                }
            }
        }
    }
}
