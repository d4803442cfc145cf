/*
 * Shows a compact now-playing bar driven by the activity's MediaControllerCompat. onStart calls
 * onConnected, which copies the current metadata and playback state into the views and registers
 * controllerCallback, and onStop unregisters it. Each playback state picks a play icon, a pause
 * icon or a spinner, and shows the skip buttons only when the state allows them. It also starts or
 * stops a repeating timer whose ticks, posted through handler, move the seek bar from the stored
 * playbackState. Taps send play, pause, skip and seek requests to the transport controls, and
 * tapping the bar opens the full-screen player.
 */
package com.veltavex.beatz.ui.fragment;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.veltavex.beatz.R;
import com.veltavex.beatz.ui.activity.FullScreenPlayerActivity;
import com.veltavex.beatz.util.Logger;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class PlaybackControlsFragment extends BaseFragment {

    private static final String LOG_TAG = Logger.getTag(PlaybackControlsFragment.class);

    private ImageButton playPauseButton;
    private TextView titleView;
    private TextView artistView;
    private TextView extraInfoView;
    private ImageView nextButton;
    private ImageView prevButton;
    private SeekBar seekBar;
    private ProgressBar progressBar;
    /**
     * Both drawables are loaded in onActivityCreated. updatePlaybackState swaps them into
     * playPauseButton.
     */
    private Drawable pauseDrawable;
    private Drawable playDrawable;

    /**
     * Holds the last non-null state passed to updatePlaybackState, and updateProgress extrapolates
     * from it. It stays null until the first state arrives, so ticks before then do nothing.
     */
    private PlaybackStateCompat playbackState;
    /**
     * The single live repeating tick. startPositionUpdates replaces it, and stopPositionUpdates
     * cancels it but keeps the reference, so cancelling again is harmless.
     */
    private ScheduledFuture<?> positionUpdateFuture;

    /**
     * Uses the looper of the thread that constructs the fragment. Ticks are posted here so seek
     * bar updates run on that thread, not the executor's.
     */
    private final Handler handler = new Handler();
    /**
     * Only schedules ticks. It is shut down in onDestroy.
     */
    private final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();


    private final View.OnClickListener playPauseClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            PlaybackStateCompat playbackStateCompat = MediaControllerCompat.getMediaController(getActivity()).getPlaybackState();
            // A missing state is read as STATE_NONE, so a tap then requests play.
            final int state = playbackStateCompat == null ? PlaybackStateCompat.STATE_NONE : playbackStateCompat.getState();
            Logger.logVerbose(LOG_TAG, "Button pressed, in state " + state);
            // The listener is set only on play_pause in onCreateView, so this is the one case
            // handled.
            switch (v.getId()) {
                case R.id.play_pause:
                    Logger.logVerbose(LOG_TAG, "Play button pressed, in state " + state);
                    // Paused, stopped or no state means the tap resumes playback. Ticks start at
                    // once instead of waiting for the PLAYING callback, and that callback's own
                    // startPositionUpdates cancels this schedule first, so ticks never double.
                    if (state == PlaybackStateCompat.STATE_PAUSED || state == PlaybackStateCompat.STATE_STOPPED || state == PlaybackStateCompat.STATE_NONE) {
                        play();
                        startPositionUpdates();
                    } else if (state == PlaybackStateCompat.STATE_PLAYING || state == PlaybackStateCompat.STATE_BUFFERING || state == PlaybackStateCompat.STATE_CONNECTING) {
                        pause();
                        stopPositionUpdates();
                    }

                    break;

            }
        }
    };
    /**
     * Update the state based on a change on the playback progress.
     */
    private void updatePlaybackState(PlaybackStateCompat state) {
        Logger.logTrace(LOG_TAG, "updatePlaybackState ", state);
        // Callbacks can arrive after the fragment is detached. Without an activity the controller
        // lookup below has nothing to use, so the update is dropped.
        if (getActivity() == null) {
            Logger.logWarning(LOG_TAG, "updatePlaybackState called when getActivity null," +
                    "this should not happen if the callback was properly unregistered. Ignoring.");
            return;
        }
        // onConnected passes controller.getPlaybackState() straight in, and that can be null
        // before the session publishes a state.
        if (state == null) {
            return;
        }
        // Stored before the switch so that ticks started below read this state rather than the
        // previous one.
        playbackState = state;
        boolean enablePlay = false;
        boolean enableLoading = false;
        // PLAYING shows pause and runs ticks. PAUSED, STOPPED and NONE show play and stop ticks,
        // and BUFFERING and ERROR show the spinner. Any other state leaves enablePlay false, so
        // the pause icon shows and the timer is left as it was.
        switch (state.getState()) {
            case PlaybackStateCompat.STATE_PLAYING:
                enableLoading = false;
                enablePlay = false;
                startPositionUpdates();
                break;
            case PlaybackStateCompat.STATE_PAUSED:
                enableLoading = false;
                enablePlay = true;
                stopPositionUpdates();
                break;
            case PlaybackStateCompat.STATE_BUFFERING:
                enablePlay = false;
                enableLoading = true;
                stopPositionUpdates();
                break;
            case PlaybackStateCompat.STATE_ERROR:
                Logger.logError(LOG_TAG, "error playbackstate: ", state.getErrorMessage());
                enablePlay = false;
                enableLoading = true;
                stopPositionUpdates();
                break;
            case PlaybackStateCompat.STATE_NONE:
            case PlaybackStateCompat.STATE_STOPPED:
                enableLoading = false;
                enablePlay = true;
                // A stopped or empty session resets the bar to zero.
                seekBar.setProgress(0);
                stopPositionUpdates();
                break;
            default:
                Logger.logTrace(LOG_TAG, "Unhandled state ", state.getState());
                enableLoading = false;
        }

        // Loading takes priority over play, so the spinner replaces the button while buffering or
        // after an error.
        if (enableLoading) {
            playPauseButton.setVisibility(View.GONE);
            progressBar.setVisibility(View.VISIBLE);
        } else if (enablePlay) {
            progressBar.setVisibility(View.GONE);
            playPauseButton.setImageDrawable(playDrawable);
            playPauseButton.setVisibility(View.VISIBLE);
        } else {
            progressBar.setVisibility(View.GONE);
            playPauseButton.setImageDrawable(pauseDrawable);
            playPauseButton.setVisibility(View.VISIBLE);
        }

        MediaControllerCompat mediaController = MediaControllerCompat.getMediaController(getActivity());
        String castInfo = null;
        // When the extras or the cast name are absent, castInfo stays null and the extra info line
        // is hidden.
        if (mediaController != null && mediaController.getExtras() != null) {
            String castName = mediaController.getExtras().getString("com.veltavex.beats.CAST_NAME");
            if (castName != null) {
                castInfo = getResources().getString(R.string.casting_to_device, castName);
            }
        }
        showCastInfo(castInfo);

        // Each skip button is visible only when its action bit is set. For example, actions with
        // ACTION_SKIP_TO_NEXT but not ACTION_SKIP_TO_PREVIOUS show next and hide prev. INVISIBLE
        // keeps the button's layout space, so the other controls do not shift.
        nextButton.setVisibility((state.getActions() & PlaybackStateCompat.ACTION_SKIP_TO_NEXT) == 0 ?
                View.INVISIBLE : View.VISIBLE);

        prevButton.setVisibility((state.getActions() & PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS) == 0 ?
                View.INVISIBLE : View.VISIBLE);
    }

    /**
     * Registered in onConnected and removed in onStop. It forwards controller changes to the
     * update methods.
     */
    private final MediaControllerCompat.Callback controllerCallback =
            new MediaControllerCompat.Callback() {
                @Override
                public void onMetadataChanged(MediaMetadataCompat metadata) {
                    if (metadata != null) {
                        Logger.logTrace(LOG_TAG, "Received metadata state change to mediaId=",
                                metadata.getDescription().getMediaId(),
                                " song=", metadata.getDescription().getTitle());
                        updateMetadata(metadata);
                        // A new track starts the bar at zero. The null check covers a callback
                        // that arrives before onCreateView has set seekBar.
                        if (seekBar != null)
                            seekBar.setProgress(0);
                    }
                }

                @Override
                public void onPlaybackStateChanged(@NonNull PlaybackStateCompat state) {
                    Logger.logTrace(LOG_TAG, "Received playback state change to state ", state.getState());
                    updatePlaybackState(state);
                }
            };

    private void updateMetadata(MediaMetadataCompat metadata) {
        Logger.logTrace(LOG_TAG, "onMetadataChanged ", metadata);
        if (getActivity() == null) {
            Logger.logWarning(LOG_TAG, "onMetadataChanged called when getActivity null," +
                    "this should not happen if the callback was properly unregistered. Ignoring.");
            return;
        }
        if (metadata == null) {
            return;
        }
        // setSelected(true) lets the text scroll when the layout uses marquee ellipsizing, which
        // runs only on selected or focused views.
        titleView.setText(metadata.getDescription().getTitle());
        titleView.setSelected(true);
        artistView.setText(metadata.getDescription().getSubtitle());
        artistView.setSelected(true);
        updateDuration(metadata);
    }

    private void updateDuration(MediaMetadataCompat metadata) {
        if (metadata == null) {
            return;
        }
        Logger.logVerbose(LOG_TAG, "updateDuration called ");
        // Duration is in milliseconds and reads as 0 when the key is absent, so the bar's units
        // are milliseconds. For example, a 215000 ms track gives max 215000, and a missing
        // duration gives max 0.
        final int duration = (int) metadata.getLong(MediaMetadataCompat.METADATA_KEY_DURATION);
        seekBar.setMax(duration);
    }

    private void play() {
        MediaControllerCompat controller = MediaControllerCompat.getMediaController(getActivity());
        // Without a controller the request is ignored.
        if (controller != null) {
            controller.getTransportControls().play();
        }
    }

    private void pause() {
        MediaControllerCompat controller = MediaControllerCompat.getMediaController(getActivity());
        if (controller != null) {
            controller.getTransportControls().pause();
        }

    }

    private final Runnable updatePositionTask = new Runnable() {
        @Override
        public void run() {
            updateProgress();
        }
    };

    private void updateProgress() {
        // No state has arrived yet, so there is nothing to show.
        if (playbackState == null) {
            return;
        }
        long currentPosition = playbackState.getPosition();
        if (playbackState.getState() == PlaybackStateCompat.STATE_PLAYING) {
            // While playing, extrapolate the position from the time elapsed since the
            // last position update and the playback speed.
            long timeDelta = SystemClock.elapsedRealtime() -
                    playbackState.getLastPositionUpdateTime();
            // For example, a stored 30000 ms updated 2500 ms ago at speed 1.5 gives 2500 × 1.5 =
            // 3750, so 33750 is shown. In any other state the stored position is shown unchanged.
            currentPosition += (int) timeDelta * playbackState.getPlaybackSpeed();
        }
        seekBar.setProgress((int) currentPosition);
    }

    private void startPositionUpdates() {
        // Cancelling first keeps at most one repeating tick alive, however often this is called.
        stopPositionUpdates();

        // Scheduling on a shut-down executor throws RejectedExecutionException, so after onDestroy
        // this does nothing.
        if (!executor.isShutdown()) {
            // The first tick comes after 100 ms, then one every 1000 ms. The executor thread only
            // posts to handler, because the views must be touched on their own thread.
            positionUpdateFuture = executor.scheduleAtFixedRate(new Runnable() {
                @Override
                public void run() {
                    handler.post(updatePositionTask);
                }
            }, 100, 1000, TimeUnit.MILLISECONDS);
        }
    }
    private void stopPositionUpdates() {
        if (positionUpdateFuture != null) {
            // cancel(false) does not interrupt a tick in progress, and a task already posted to
            // handler can still run once after this.
            positionUpdateFuture.cancel(false);
        }
    }


    /*PUBLIC METHODS*/
    public void onConnected() {
        // Metadata goes first so the seek bar's max is set before the playback state can start
        // ticks. The callback is registered last, so later changes keep the views current.
        MediaControllerCompat controller = MediaControllerCompat.getMediaController(getActivity());
        Logger.logTrace(LOG_TAG, "onConnected, mediaController==null? ", controller == null);
        if (controller != null) {
            updateMetadata(controller.getMetadata());
            updatePlaybackState(controller.getPlaybackState());
            controller.registerCallback(controllerCallback);
        }
    }

    /*OVERRIDES*/
    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Loaded here because updatePlaybackState, reached from onStart through onConnected, needs
        // them, and onActivityCreated runs before onStart.
        pauseDrawable = ContextCompat.getDrawable(getActivity(), R.drawable.uamp_ic_pause_white_48dp);
        playDrawable = ContextCompat.getDrawable(getActivity(), R.drawable.uamp_ic_play_arrow_white_48dp);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // attachToRoot is false because the fragment manager adds the returned view to the
        // container.
        final View rootView = inflater.inflate(R.layout.fragment_playback_controls, container, false);

        playPauseButton = rootView.findViewById(R.id.play_pause);
        playPauseButton.setEnabled(true);
        playPauseButton.setOnClickListener(playPauseClickListener);

        nextButton = rootView.findViewById(R.id.next);
        prevButton = rootView.findViewById(R.id.prev);

        titleView = rootView.findViewById(R.id.title);
        artistView = rootView.findViewById(R.id.artist);
        extraInfoView = rootView.findViewById(R.id.extra_info);
        progressBar = rootView.findViewById(R.id.progressBar);
        seekBar = rootView.findViewById(R.id.seekBar1);
        seekBar.setPadding(0, 0, 0, 0);

        // Tapping the bar opens the full-screen player with the current track's description.
        // SINGLE_TOP reuses that activity when it is already on top, and with no metadata nothing
        // opens.
        rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), FullScreenPlayerActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

                MediaControllerCompat controller = MediaControllerCompat.getMediaController(getActivity());
                MediaMetadataCompat metadata = controller.getMetadata();
                if (metadata != null) {
                    intent.putExtra("com.veltavex.beatz.CURRENT_MEDIA_DESCRIPTION", metadata.getDescription());
                    startActivity(intent);
                }

            }
        });

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // Stops ticks so they do not overwrite the thumb while it is being moved.
                stopPositionUpdates();
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Progress is in milliseconds because max is the duration, so it goes straight to
                // seekTo. Ticks restart afterwards.
                MediaControllerCompat controller = MediaControllerCompat.getMediaController(getActivity());
                controller.getTransportControls().seekTo(seekBar.getProgress());
                startPositionUpdates();
            }

        });
        // Consuming every touch keeps SeekBar's own touch handling from running, so the user
        // cannot drag it and it serves as a position display. The tracking callbacks above are
        // then never started by touch.
        seekBar.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });

        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MediaControllerCompat controller = MediaControllerCompat.getMediaController(getActivity());
                controller.getTransportControls().skipToNext();
            }
        });

        prevButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MediaControllerCompat controller = MediaControllerCompat.getMediaController(getActivity());
                controller.getTransportControls().skipToPrevious();
            }
        });

        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancels ticks and shuts down the executor, so no new ticks are scheduled once the
        // fragment is destroyed.
        stopPositionUpdates();
        executor.shutdown();
    }

    @Override
    public void onStart() {
        super.onStart();
        Logger.logVerbose(LOG_TAG, "fragment.onStart");
        MediaControllerCompat controller = MediaControllerCompat.getMediaController(getActivity());
        // If no controller is set yet, the views keep their inflated state until onConnected is
        // called.
        if (controller != null) {
            onConnected();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        Logger.logVerbose(LOG_TAG, "fragment.onStop");
        MediaControllerCompat controller = MediaControllerCompat.getMediaController(getActivity());
        if (controller != null) {
            // This pairs with the registration made through onConnected in onStart.
            controller.unregisterCallback(controllerCallback);
        }
    }

    public void showCastInfo(String castInfo) {
        // GONE removes the line from the layout rather than leaving an empty gap.
        if (castInfo == null) {
            extraInfoView.setVisibility(View.GONE);
        } else {
            extraInfoView.setText(castInfo);
            extraInfoView.setVisibility(View.VISIBLE);
        }
    }

}
