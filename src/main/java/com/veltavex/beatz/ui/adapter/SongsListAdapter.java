/*
 * Renders a song list that can mix Song rows, String section headers and null entries shown as a
 * loading spinner, and keeps those rows up to date from broadcasts about downloads, playback,
 * deletions and counts. getItemViewType turns Song into 1, String into 2 and null into 0;
 * onCreateViewHolder inflates one layout per type. onBindViewHolder fills each song row and wires
 * its play, like, share, more, download and cancel buttons to the listeners, the host activity and
 * the download helpers. A nested receiver, active between registerReceiver and unregisterReceiver,
 * changes Song objects in the shared items list and notifies the affected positions.
 * firstSongPosition is written when a header is bound and read when later songs are numbered.
 */
package com.veltavex.beatz.ui.adapter;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Point;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.veltavex.beatz.R;
import com.veltavex.beatz.analytics.AnalyticsTracker;
import com.veltavex.beatz.download.DownloadUtils;
import com.veltavex.beatz.net.dto.model.Song;
import com.veltavex.beatz.player.PlayQueue;
import com.veltavex.beatz.ui.activity.BaseActivity;
import com.veltavex.beatz.ui.listeners.SongActionListener;
import com.veltavex.beatz.ui.listeners.SongClickListener;
import com.veltavex.beatz.util.AppActions;
import com.veltavex.beatz.util.DisplayUtils;
import com.veltavex.beatz.util.NetworkUtils;
import com.veltavex.beatz.util.TimeUtils;

import java.util.ArrayList;
import java.util.List;

public class SongsListAdapter extends BaseRecyclerAdapter {

    private final Activity activity;
    private final List<Object> items;
    private final int songLayoutId;
    private final int headerLayoutId;
    private final int thumbWidth;
    private final int thumbHeight;
    private SongActionListener listener;
    private SongClickListener downloadListener;
    /**
     * The same receiver instance is used by registerReceiver and unregisterReceiver, so the two
     * calls pair up.
     */
    private SongsBroadcastReceiver receiver = new SongsBroadcastReceiver();
    /**
     * -1 means no header has been bound yet; otherwise it holds the position just after the last
     * header that was bound.
     */
    private int firstSongPosition = -1;


    public SongsListAdapter(Activity activity, ArrayList<Object> items) {
        this.activity = activity;
        this.items = items;
        this.songLayoutId = R.layout.recycler_view_song_list_item;
        this.headerLayoutId = R.layout.recycler_view_song_header;

        Point thumbSize = DisplayUtils.getThumbSize(activity);
        thumbWidth = thumbSize.x;
        thumbHeight = thumbSize.y;
    }

    /**
     * Should be paired with unregisterReceiver. Until it is called, rows do not react to download,
     * playback, delete or count broadcasts.
     */
    public void registerReceiver() {
        try {
            // From API level 33 the overload that takes flags is used, and RECEIVER_NOT_EXPORTED
            // keeps other apps' broadcasts from reaching this receiver. A registration failure is
            // printed and swallowed.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                activity.registerReceiver(receiver, receiver.getIntentFilter(), Context.RECEIVER_NOT_EXPORTED);
            } else {
                activity.registerReceiver(receiver, receiver.getIntentFilter());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The song is first removed from the shared play queue. Only when that call returns true is
     * the song also removed from this list. List.remove(Object) drops the first entry that is
     * equal to it, and the whole list is then refreshed.
     */
    public void removeSong(Song song) {
        if(PlayQueue.getInstance().removeFromQueue(song) && items != null && items.size() > 0){
            if(song != null){
                    items.remove(song);
                notifyDataSetChanged();
            }
        }
    }

    public void setDownloadListener(SongClickListener downloadListener) {
        this.downloadListener = downloadListener;
    }

    public void setListener(SongActionListener listener) {
        this.listener = listener;
    }

    /**
     * Unregistering a receiver that is not registered makes the platform throw
     * IllegalArgumentException; it is caught and printed here, so calling this twice does no harm.
     */
    public void unregisterReceiver() {
        try {
            activity.unregisterReceiver(receiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        // For example, ["Top songs", song, song, null] gives 2, 1, 1, 0. An entry of any other
        // type gets -1, which onCreateViewHolder also turns into a progress row.
        int viewType = -1;
        if (items.get(position) instanceof Song) {
            viewType = 1;
        } else if (items.get(position) instanceof String) {
            viewType = 2;
        } else if (items.get(position) == null) {
            viewType = 0;
        }

        return viewType;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        if (holder instanceof ProgressViewHolder) {
            ((ProgressViewHolder) holder).progressBar.setIndeterminate(true);
        } else if (holder instanceof SongHeaderViewHolder) {
            ((SongHeaderViewHolder) holder).textView.setText((String) items.get(holder.getAdapterPosition()));
            // Marks the position right after this header as song number one. For a header at 0,
            // the song at position 3 is later numbered 3.
            firstSongPosition = holder.getAdapterPosition() + 1;
        } else {
            final SongViewHolder songViewHolder = (SongViewHolder) holder;
            final Song song = (Song) items.get(holder.getAdapterPosition());
            songViewHolder.titleView.setText(song.title);
            // Both branches set both colours, so a recycled row that last showed the playing song
            // does not keep the accent colour.
            if (song.isPlaying) {
                songViewHolder.titleView.setTextColor(ContextCompat.getColor(activity, R.color.colorAccentRed));
                songViewHolder.durationView.setTextColor(ContextCompat.getColor(activity, R.color.colorAccentRed));
            } else {
                songViewHolder.titleView.setTextColor(ContextCompat.getColor(activity, R.color.black));
                songViewHolder.durationView.setTextColor(ContextCompat.getColor(activity, R.color.black));
            }

            // Uses the first listed artist when there is one, and otherwise falls back to
            // artistDescription. This needs song.artists to be non-null.
            String artistName = song.artists.length > 0 ? song.artists[0] : song.artistDescription;
            songViewHolder.artistView.setText(artistName);
            songViewHolder.shareCountView.setText(AppActions.formatCount(song.shareCount));
            songViewHolder.likeCountView.setText(AppActions.formatCount(song.likeCount));
            songViewHolder.playCountView.setText(AppActions.formatCount(song.playCount));
            songViewHolder.durationView.setText(TimeUtils.formatDuration(song.duration));

            songViewHolder.moreButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (listener != null) listener.onSongMoreClicked(holder.getAdapterPosition(), song);
                }
            });

            // In a counted list, a song that is not playing shows its number and a playing song
            // shows the icon. INVISIBLE keeps the hidden view's space so the columns stay lined
            // up, while GONE for uncounted lists removes both views.
            if (song.shouldShowCount) {
                if (!song.isPlaying) {

                    // Counts from the last bound header when there is one, and from the top of the
                    // list otherwise. With a header at 0, the song at 2 shows 2+1-1 = 2; with no
                    // header, it shows 3.
                    int number = firstSongPosition != -1 ? holder.getAdapterPosition() + 1 - firstSongPosition : holder.getAdapterPosition() + 1;
                    songViewHolder.numberView.setText(String.valueOf(number));
                    songViewHolder.numberView.setVisibility(View.VISIBLE);
                    songViewHolder.playingIcon.setVisibility(View.INVISIBLE);
                } else {
                    songViewHolder.playingIcon.setVisibility(View.VISIBLE);
                    songViewHolder.numberView.setVisibility(View.INVISIBLE);
                }
            } else {
                songViewHolder.playingIcon.setVisibility(View.GONE);
                songViewHolder.numberView.setVisibility(View.GONE);
            }

            // For songs flagged isSkizaList the whole action button row is hidden.
            if (song.isSkizaList) {
                songViewHolder.buttonsLayout.setVisibility(View.GONE);
            } else {
                songViewHolder.buttonsLayout.setVisibility(View.VISIBLE);
            }

            songViewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (listener != null)
                        listener.onSongPlay(songViewHolder.getAdapterPosition(), song);
                }
            });

            songViewHolder.favouriteButton.setSelected(song.isLiked);
            songViewHolder.favouriteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // When there is no connection, only a snackbar is shown; the like state, the
                    // listener and the broadcast are left untouched. The host activity must be a
                    // BaseActivity because of this cast.
                    if (!NetworkUtils.isConnected(activity)) {
                        ((BaseActivity) activity).showErrorSnackbar(activity.getString(R.string.no_internet_connection));
                    } else {
                        if (listener != null)
                            listener.onSongLikeClicked(songViewHolder.getAdapterPosition(), song);
                        // The button is toggled on the spot, without waiting for any result, and
                        // its new state is broadcast through the activity so that other screens
                        // can update.
                        songViewHolder.favouriteButton.setSelected(!songViewHolder.favouriteButton.isSelected());
                        ((BaseActivity) activity).broadcastSongUpdate(song, songViewHolder.favouriteButton.isSelected());
                    }
                }
            });

            songViewHolder.shareButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    AppActions.shareSong(activity, song);
                }
            });

            // The download reference and its status are looked up only while the song has no
            // positive reference, then stored on the Song so later binds skip the lookup. The
            // receiver updates downloadStatus afterwards.
            if (song.downloadReferenceId <= 0) {
                song.downloadReferenceId = DownloadUtils.getDownloadReferenceId(song);
                song.downloadStatus = DownloadUtils.getDownloadStatus(song.downloadReferenceId);
            }

            // Paused, running and pending show the progress bar and the cancel button. A
            // successful download selects the button. A failure shows the error icon. Any other
            // status is handled in the default branch.
            switch (song.downloadStatus) {
                case DownloadManager.STATUS_PAUSED:
                case DownloadManager.STATUS_RUNNING:
                case DownloadManager.STATUS_PENDING:
                    songViewHolder.downloadButton.setImageResource(R.drawable.button_download);
                    songViewHolder.downloadButton.setSelected(false);
                    songViewHolder.downloadProgress.setVisibility(View.VISIBLE);
                    songViewHolder.cancelDownloadButton.setVisibility(View.VISIBLE);
                    break;
                case DownloadManager.STATUS_SUCCESSFUL:
                    songViewHolder.downloadButton.setImageResource(R.drawable.button_download);
                    songViewHolder.downloadButton.setSelected(true);
                    songViewHolder.downloadProgress.setVisibility(View.GONE);
                    songViewHolder.cancelDownloadButton.setVisibility(View.GONE);
                    break;
                case DownloadManager.STATUS_FAILED:
                    songViewHolder.cancelDownloadButton.setVisibility(View.GONE);
                    songViewHolder.downloadProgress.setVisibility(View.GONE);
                    songViewHolder.downloadButton.setSelected(false);
                    songViewHolder.downloadButton.setImageResource(R.drawable.download_error);
                    break;
                default:
                    songViewHolder.cancelDownloadButton.setVisibility(View.GONE);
                    songViewHolder.downloadProgress.setVisibility(View.GONE);
                    // With no active download state, the error icon is shown when
                    // AppActions.containsSong is true but the file is not on the device; otherwise
                    // the plain download icon is shown.
                    if (AppActions.containsSong(song) && !DownloadUtils.isSongDownloaded(song)) {
                        songViewHolder.downloadButton.setImageResource(R.drawable.download_error);
                        songViewHolder.downloadButton.setSelected(false);
                    } else {
                        songViewHolder.downloadButton.setImageResource(R.drawable.button_download);
                        songViewHolder.downloadButton.setSelected(false);
                    }
                    break;
            }

            songViewHolder.downloadButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Checked in order: a file already on the device only brings a snackbar, a
                    // song for which AppActions.containsSong is true is downloaded directly, and
                    // any other song goes to downloadListener. When no downloadListener is set,
                    // the click does nothing.
                    if (DownloadUtils.isSongDownloaded(song)) {
                        ((BaseActivity) activity).showErrorSnackbar(activity.getString(R.string.file_exist_message));
                    } else if (AppActions.containsSong(song)) {
                        DownloadUtils.requestOfflineDownload(activity, song);
                    } else {
                        if (downloadListener != null) {
                            downloadListener.onSongClicked(song);
                        }
                    }
                }
            });

            songViewHolder.cancelDownloadButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The third argument passed to deleteDownload is true. The analytics label
                    // joins title and resourceCode with a double underscore, for example
                    // "Song__ABC".
                    DownloadUtils.deleteDownload(activity, song, true);
                    AnalyticsTracker.logEvent(activity, "Download", "Cancel", song.title + "__" + song.resourceCode);
                }
            });
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder;
        // Type 1 gets the song layout and type 2 the header layout. Both 0 (a null entry) and -1
        // (any other type) fall through to the progress layout.
        if (viewType == 1) {
            View view = LayoutInflater.from(parent.getContext()).inflate(songLayoutId, parent, false);
            holder = new SongViewHolder(view);
        } else if (viewType == 2) {
            View view = LayoutInflater.from(parent.getContext()).inflate(headerLayoutId, parent, false);
            holder = new SongHeaderViewHolder(view);
        } else {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_progress_recycler, parent, false);
            holder = new ProgressViewHolder(view);
        }
        return holder;
    }

    private class SongViewHolder extends RecyclerView.ViewHolder {

        private final ImageView playingIcon;
        private final TextView numberView;
        private final TextView artistView;
        private final TextView titleView;
        private final TextView shareCountView;
        private final TextView likeCountView;
        private final TextView playCountView;
        private final TextView durationView;


        private final ImageButton downloadButton;
        private final ImageButton favouriteButton;
        private final ImageButton shareButton;
        private final ImageButton moreButton;
        private final ImageButton cancelDownloadButton;
        private final ProgressBar downloadProgress;
        private final LinearLayout buttonsLayout;

        SongViewHolder(View itemView) {
            super(itemView);

            playingIcon = itemView.findViewById(R.id.image_button_row_song_playing);
            numberView = itemView.findViewById(R.id.text_view_row_song_number);
            artistView = itemView.findViewById(R.id.text_view_row_song_artist_name);
            titleView = itemView.findViewById(R.id.text_view_row_song_name);
            shareCountView = itemView.findViewById(R.id.text_view_row_song_share_count);
            likeCountView = itemView.findViewById(R.id.text_view_row_song_favourite_count);
            playCountView = itemView.findViewById(R.id.text_view_row_song_play_count);
            durationView = itemView.findViewById(R.id.text_view_row_song_time);

            downloadButton = itemView.findViewById(R.id.image_button_row_song_offline_download);
            favouriteButton = itemView.findViewById(R.id.image_button_row_song_favourite);
            shareButton = itemView.findViewById(R.id.image_button_row_song_share);
            moreButton = itemView.findViewById(R.id.image_button_row_song_more_option);
            cancelDownloadButton = itemView.findViewById(R.id.button_cancel_download);
            downloadProgress = itemView.findViewById(R.id.progress_bar_download);
            buttonsLayout = itemView.findViewById(R.id.layout_row_song_buttons);

        }
    }

    private class SongHeaderViewHolder extends RecyclerView.ViewHolder {

        private final TextView textView;

        SongHeaderViewHolder(View itemView) {
            super(itemView);

            textView = itemView.findViewById(R.id.text_view_row_song_artist_name);
        }
    }

    /**
     * Static because it uses no adapter state; the spinner is set to indeterminate each time it is
     * bound.
     */
    private static class ProgressViewHolder extends RecyclerView.ViewHolder {
        public final ProgressBar progressBar;

        private ProgressViewHolder(View itemView) {
            super(itemView);
            progressBar = itemView.findViewById(R.id.progress_bar);
        }
    }

    /**
     * Listens for one action and picks what to do from the first extra it finds, checked in this
     * order: downloadReferenceId, currentPlayingID, currentDeletedID, currentCountChangedID.
     */
    private class SongsBroadcastReceiver extends BroadcastReceiver {

        public IntentFilter getIntentFilter() {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("com.veltavex.beatz.SongsListRefresh");
            return intentFilter;
        }

        @Override
        public void onReceive(Context context, Intent intent) {

            if (intent.hasExtra("downloadReferenceId")) {

                long downloadReferenceId = intent.getLongExtra("downloadReferenceId", 0);
                boolean delete = intent.getBooleanExtra("DOWNLOAD_DELETED", false);

                // Only the first Song whose downloadReferenceId matches is updated, because the
                // method returns right after handling it.
                for (int position = 0; position < items.size(); position++) {
                    if (items.get(position) == null) continue;
                    if (items.get(position) instanceof Song) {
                        Song song = (Song) items.get(position);

                        if (song.downloadReferenceId == downloadReferenceId) {
                            // A removed download is no longer known to the download manager.
                            song.downloadStatus = delete ? DownloadManager.STATUS_FAILED : DownloadUtils.getDownloadStatus(downloadReferenceId);
                            notifyItemChanged(position);

                            // Toasts are shown for success, for a failure caused by deletion, and
                            // for a running download. A failure the download manager reports
                            // without the deleted flag shows no toast.
                            if (song.downloadStatus == DownloadManager.STATUS_SUCCESSFUL) {
                                Toast.makeText(context, String.format(context.getString(R.string.download_success_message), song.title), Toast.LENGTH_SHORT).show();
                            } else if (song.downloadStatus == DownloadManager.STATUS_FAILED && delete) {
                                Toast.makeText(context, String.format(context.getString(R.string.download_failed_message), song.title), Toast.LENGTH_SHORT).show();
                            } else if (song.downloadStatus == DownloadManager.STATUS_RUNNING) {
                                Toast.makeText(context, String.format(context.getString(R.string.download_running_message), song.title), Toast.LENGTH_SHORT).show();
                            }

                            // Any status other than successful is logged as "Fail", a running
                            // download included.
                            AnalyticsTracker.logEvent(context, "Download", song.downloadStatus == DownloadManager.STATUS_SUCCESSFUL ? "Success" : "Fail", song.title + "__" + song.resourceCode);

                            // The play queue is told about the reference as well, whatever status
                            // was found.
                            PlayQueue.getInstance().onDownloadComplete(downloadReferenceId);

                            return;
                        }
                    }
                }

            } else if (intent.hasExtra("currentPlayingID")) {

                String mediaId = intent.getStringExtra("currentPlayingID");
                // A missing or empty media id leaves every row as it is.
                if (mediaId == null || TextUtils.isEmpty(mediaId))
                    return;

                // Each counted song that is marked playing is first cleared, and then the counted
                // song whose random media id matches is marked. For example, if song A is playing
                // and "42" matches song B, A is cleared and B is set. A matching song that was
                // already playing is cleared and set again, so it is notified twice.
                for (int j = 0; j < items.size(); j++) {
                    if (items.get(j) == null) continue;

                    if (items.get(j) instanceof Song) {
                        Song song = (Song) items.get(j);
                        if (song.isPlaying && song.shouldShowCount) {
                            song.isPlaying = false;
                            notifyItemChanged(j);
                        }

                        if (!song.isPlaying && song.shouldShowCount && String.valueOf(song.getRandomMediaId()).equalsIgnoreCase(mediaId)) {
                            song.isPlaying = true;
                            notifyItemChanged(j);
                        }
                    }
                }

            } else if (intent.hasExtra("currentDeletedID")) {

                // -1 is used as the "not given" value, so the list is only searched when a real id
                // arrives.
                long mediaId = intent.getLongExtra("currentDeletedID", -1);

                if (mediaId != -1) {
                    for (int j = 0; j < items.size(); j++) {
                        if (items.get(j) == null) continue;

                        if (items.get(j) instanceof Song) {
                            Song song = (Song) items.get(j);
                            if (song.id == mediaId) {
                                // The listener is called before the entry is removed, while j
                                // still points at the song. Only the first match is removed, and
                                // notifyItemRemoved lets the rows below slide up.
                                if (listener != null) listener.onSongDeleted(j, song);
                                items.remove(j);
                                notifyItemRemoved(j);
                                return;
                            }
                        }
                    }
                }

            } else if (intent.hasExtra("currentCountChangedID")) {
                long mediaId = intent.getLongExtra("currentCountChangedID", -1);

                for (int j = 0; j < items.size(); j++) {
                    if (items.get(j) == null) continue;
                    if (items.get(j) instanceof Song) {
                        Song song = (Song) items.get(j);
                        if (song.id == mediaId) {
                            // Each count is replaced only when its own extra is present, and the
                            // song's current value is the fallback, so a partial broadcast leaves
                            // the other counts as they were.
                            if (intent.hasExtra("currentShareCount"))
                                song.shareCount = intent.getLongExtra("currentShareCount", song.shareCount);

                            if (intent.hasExtra("currentPlayCount"))
                                song.playCount = intent.getLongExtra("currentPlayCount", song.playCount);

                            if (intent.hasExtra("currentLikeCount"))
                                song.likeCount = intent.getLongExtra("currentLikeCount", song.likeCount);


                            notifyItemChanged(j);
                            // The row is redrawn and the updated song is passed to the play queue;
                            // only the first Song with a matching id is handled.
                            PlayQueue.getInstance().updateSongCounts(song);
                            return;
                        }
                    }
                }
            }
        }
    }
}
