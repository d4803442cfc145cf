/*
 * Shows a single list that holds either the user's liked songs, fetched page by page from the
 * server, or the downloaded songs, read on a background task, and the offline switch picks which
 * one. showDownloads clears the shared lists and offset, then starts one of the two loads. For
 * liked songs that is loadLikedSongs feeding addLoadedSongs, and for downloads it is
 * LoadOfflineSongsTask; both end by writing into displayList, the list the adapter is bound to.
 * onCreateView turns the arguments into mode flags, and onActivityCreated relies on those flags
 * and views to build the adapter and choose the first list. Adapter callbacks handle play, like,
 * delete, options and purchase, and the menu offers a confirmed dislike-all request.
 */
package com.veltavex.beatz.ui.fragment;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SwitchCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import okhttp3.ResponseBody;

import com.veltavex.beatz.BeatzApplication;
import com.veltavex.beatz.LikeCallback;
import com.veltavex.beatz.R;
import com.veltavex.beatz.analytics.AnalyticsTracker;
import com.veltavex.beatz.download.SongDownloadManager;
import com.veltavex.beatz.net.dto.model.Song;
import com.veltavex.beatz.net.dto.request.SongListRequest;
import com.veltavex.beatz.net.dto.response.DislikeAllResponse;
import com.veltavex.beatz.net.dto.response.SongListResponse;
import com.veltavex.beatz.player.PlayQueue;
import com.veltavex.beatz.player.provider.MusicProvider;
import com.veltavex.beatz.ui.activity.PlayerBaseActivity;
import com.veltavex.beatz.ui.adapter.SongsListAdapter;
import com.veltavex.beatz.ui.listeners.MediaItemListener;
import com.veltavex.beatz.ui.listeners.SongActionListener;
import com.veltavex.beatz.ui.listeners.SongClickListener;
import com.veltavex.beatz.util.ApiFactory;
import com.veltavex.beatz.util.AppActions;
import com.veltavex.beatz.util.AppPreferences;
import com.veltavex.beatz.util.NetworkUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Displays the liked songs or the downloaded songs, with a switch for offline mode.
 */
public class SongListFragment extends BaseFragment implements SongClickListener, SongActionListener {

    private RecyclerView recyclerView;
    private RelativeLayout progressLayout;
    private RelativeLayout downloadLayout;
    private FrameLayout frameLayout;
    private SongsListAdapter adapter;
    /**
     * Liked songs received from the server across all pages, appended in addLoadedSongs even while
     * the switch is on.
     */
    private ArrayList<Song> songs = new ArrayList<>();
    /**
     * Downloaded songs filled by LoadOfflineSongsTask; onSongDeleted removes entries from it by
     * adapter position.
     */
    private ArrayList<Song> offlineSongs = new ArrayList<>();
    /**
     * Backing list of the adapter, created once in onCreate and only mutated in place so the
     * adapter's reference stays valid; a null last entry is the loading-row placeholder added by
     * the scroll listener.
     */
    private ArrayList<Object> displayList;
    private SwitchCompat offlineModeSwitch;
    private TextView emptyView;
    private TextView offlineModeText;
    /**
     * Liked-songs request currently in flight; loadLikedSongs cancels it before starting a new
     * one, so only the latest page request delivers.
     */
    private Call<SongListResponse> songListCall;
    /**
     * Set when the scroll listener starts a page load and cleared in addLoadedSongs, so a second
     * page request is not started while one is pending.
     */
    private boolean loadingMore;
    private int visibleItemCount, totalItemCount, firstVisibleItem;
    /**
     * Number of liked songs received so far, sent as the request offset; showDownloads resets it
     * to 0, and a 0 offset also makes loadLikedSongs show the full-screen spinner.
     */
    private long offset;
    /**
     * Set only by the "offline_mode" argument; it makes the background task load completed
     * downloads only.
     */
    private boolean offlineMode = false;
    private boolean hasMoreSongs;
    /**
     * Total number of liked songs reported by the server, compared with offset to decide whether
     * more pages exist.
     */
    private long totalCount;
    /**
     * Set in onResume when the activity implements MediaItemListener; onSongPlay uses it.
     */
    private MediaItemListener playerCallback;
    private LoadOfflineSongsTask loadTask;
    /**
     * Set in onCreateView from the "MY PLAYLIST" argument; it hides the switch, forces the liked
     * list and enables paging.
     */
    private boolean myPlaylistMode;
    /**
     * Set in onCreateView from the "DOWNLOADS" or "offline_mode" argument; it hides the switch and
     * forces the downloads list.
     */
    private boolean downloadsMode;

    /**
     * The viewAll value is compared case-insensitively in onCreateView against "MY PLAYLIST",
     * "DOWNLOADS" and "offline_mode"; any other value leaves the switch visible with its saved
     * state.
     */
    public static SongListFragment newInstance(String title, String viewAll) {
        SongListFragment fragment = new SongListFragment();
        Bundle args = new Bundle();
        args.putString("viewAll", viewAll);
        args.putString("TITLE", title);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * An empty viewAll sets no mode flag, so the fragment shows the switch and restores the saved
     * offline choice.
     */
    public static SongListFragment newInstanceWithTitle(String title) {
        return newInstance(title, "");
    }

    /**
     * Removes the song from the play queue; if it is the current song, playback moves to a neighbouring one
     * or stops when it is the only one.
     */
    private void skipIfPlaying(Song song) {
        if (getActivity() != null) {
            ArrayList<Song> queue = PlayQueue.getInstance().getQueue();
            MediaControllerCompat controller = MediaControllerCompat.getMediaController(getActivity());
            MediaControllerCompat.TransportControls controls = controller.getTransportControls();
            // Nothing is removed when no song is current or the queue is already empty.
            if (((PlayerBaseActivity) getActivity()).getCurrentSong() == null ||
                    queue.size() == 0) {
                return;
            }
            // Songs are matched by resourceCode ignoring case.
            if (song.resourceCode.equalsIgnoreCase(((PlayerBaseActivity) getActivity())
                    .getCurrentSong().resourceCode)) {
                // With the deleted song as the only entry, playback stops and both the play queue
                // and the provider's queue are emptied.
                if (queue.size() == 1) {
                    controls.stop();
                    PlayQueue.getInstance().getQueue().clear();
                    MusicProvider.getInstance().setQueue(null);
                } else {
                    int index = -1;
                    for (int j = 0; j < queue.size(); j++) {
                        if (queue.get(j).resourceCode.equalsIgnoreCase(song.resourceCode)) {
                            index = j;
                            break;
                        }
                    }
                    // The next entry is played unless the song is last. For example, in a queue of
                    // three, index 2 moves to index 1 and index 0 moves to index 1; the song is
                    // then removed from the queue.
                    if (index == queue.size() - 1) {
                        controls.playFromMediaId(queue.get(index - 1).getMediaId(), null);
                    } else {
                        controls.playFromMediaId(queue.get(index + 1).getMediaId(), null);
                    }
                    PlayQueue.getInstance().removeFromQueue(song);
                    return;
                }
            } else {
                // A song that is not playing is only taken out of the queue.
                PlayQueue.getInstance().removeFromQueue(song);
            }
        }
    }

    /**
     * Appends one page of liked songs and updates the paging state from the server's total.
     */
    private void addLoadedSongs(SongListResponse.SongData songData) {
        if (!isNetworkAvailable())
            return;
        if (displayList.size() == 0) {
            progressLayout.setVisibility(View.GONE);
        }

        // Drops the null placeholder row; after the removal, displayList.size() equals the removed
        // row's old index, which is why it is passed to notifyItemRemoved.
        if (displayList.size() > 0) {
            if (displayList.get(displayList.size() - 1) == null) {
                displayList.remove(displayList.size() - 1);
                adapter.notifyItemRemoved(displayList.size());
            }
        }
        // Songs are only shown while the switch is off, yet they are still counted into songs and
        // offset below.
        if (!offlineModeSwitch.isChecked()) {
            for (Song song : songData.contentList) {
                AppActions.setStreamSource(song, "MY PLAYLIST");
            }
            displayList.addAll(songData.contentList);
        }
        songs.addAll(songData.contentList);
        // For example, with a total of 30, two pages of 12 bring offset to 24 and leave
        // hasMoreSongs true; a last page of 6 gives offset 30 and turns it false.
        totalCount = songData.totalCount;
        offset += songData.contentList.size();
        hasMoreSongs = totalCount > offset;
        loadingMore = false;
        if (adapter != null)
            adapter.notifyDataSetChanged();
        progressLayout.setVisibility(View.GONE);
        // In the liked view an empty list swaps the recycler for the no-liked-songs message.
        if (!offlineModeSwitch.isChecked()) {
            if (displayList.size() == 0) {
                recyclerView.setVisibility(View.GONE);
                emptyView.setText(getActivity().getString(R.string.no_fav_songs_available));
                emptyView.setVisibility(View.VISIBLE);
            } else {
                emptyView.setVisibility(View.GONE);
                recyclerView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Resets every list and the offset so the chosen mode starts fresh, then starts its load. It
     * saves the choice under "myplaylist_mode", which onActivityCreated restores when no mode
     * argument is given, and invalidates the menu so onCreateOptionsMenu swaps menus.
     */
    private void showDownloads(boolean downloads) {
        emptyView.setVisibility(View.GONE);
        displayList.clear();
        offlineSongs.clear();
        songs.clear();
        offset = 0;
        if (downloads) {
            offlineModeText.setText(getString(R.string.offline_mode_turned_on));
            loadOfflineSongs();
            AnalyticsTracker.logScreen(getActivity(), "OfflineDownloadsScreen");
        } else {
            offlineModeText.setText(getString(R.string.offline_mode_turned_off));
            loadLikedSongs();
            AnalyticsTracker.logScreen(getActivity(), "MyPlaylistScreen");
        }
        AppPreferences.setBooleanPref(BeatzApplication.getAppContext(), "myplaylist_mode",
                downloads);
        getActivity().invalidateOptionsMenu();
    }

    /**
     * Sends the user id to the analytics endpoint of the v1 API; both the response and a failure
     * are ignored, and exceptions while building the call are only printed.
     */
    private void reportDislikeAll() {
        try {
            final Map<String, String> params = new HashMap<>();
            params.put("userId", String.valueOf(AppPreferences.getLongPref(getActivity(),
                    "user_id")));
            ApiFactory.createApi(getActivity(), AnalyticsTracker.getApiUrlV1(getActivity())).dislikeAllInAnalytics(params)
                    .enqueue(new Callback<ResponseBody>() {
                        @Override
                        public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {

                        }

                        @Override
                        public void onFailure(Call<ResponseBody> call, Throwable t) {

                        }
                    });
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private boolean isNetworkAvailable() {
        return NetworkUtils.isConnected(getActivity());
    }

    /**
     * Cancels an unfinished earlier task so that only the newest load runs, then starts a new one;
     * AsyncTask requires execute on the main thread.
     */
    private void loadOfflineSongs() {
        if (getActivity() == null || getActivity().isFinishing()) {
            return;
        }
        if (loadTask != null) {
            if (loadTask.getStatus() != AsyncTask.Status.FINISHED) {
                loadTask.cancel(true);
                loadTask = null;
            }
        }
        loadTask = new LoadOfflineSongsTask();
        loadTask.execute();
    }

    private void loadLikedSongs() {
        // Without an activity or a connection no request is made and the current views stay as
        // they are.
        if (getActivity() == null || getActivity().isFinishing() || !isNetworkAvailable()) {
            return;
        }
        if (offset == 0) {
            progressLayout.setVisibility(View.VISIBLE);
        }
        SongListRequest request = new SongListRequest();
        // Each request asks for at most 12 songs starting at offset.
        request.max = 12L;
        request.offset = offset;
        if (songListCall != null && !songListCall.isCanceled()) {
            songListCall.cancel();
            songListCall = null;
        }
        songListCall = ApiFactory.createApi(getActivity())
                .songLikedList(request);
        songListCall.enqueue(new Callback<SongListResponse>() {
            @Override
            public void onResponse(Call<SongListResponse> call, Response<SongListResponse> response) {
                try {
                    // A response arriving after the switch was turned on belongs to the liked view
                    // the user left, so it is dropped.
                    if (getActivity() == null || offlineModeSwitch.isChecked()) {
                        return;
                    }
                    SongListResponse responseData = response.body();
                    if (response.isSuccessful() && responseData != null) {
                        // Code 1 is treated as success; any other code shows the server's error
                        // text and the empty view.
                        if (responseData.code == 1) {
                            addLoadedSongs(responseData.data);
                        } else {
                            showMessage(responseData.data.error);
                            progressLayout.setVisibility(View.GONE);
                            recyclerView.setVisibility(View.GONE);
                            emptyView.setText(myPlaylistMode ?
                                    getActivity().getString(R.string.no_fav_songs_available) :
                                    getActivity().getString(R.string.no_downloaded_songs));
                            emptyView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        // A failed HTTP status or a missing body is reported with a generic
                        // message.
                        showMessage(getString(R.string.message_something_went_wrong));
                        progressLayout.setVisibility(View.GONE);
                        recyclerView.setVisibility(View.GONE);
                        emptyView.setText(myPlaylistMode ?
                                getActivity().getString(R.string.no_fav_songs_available) :
                                getActivity().getString(R.string.no_downloaded_songs));
                        emptyView.setVisibility(View.VISIBLE);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Call<SongListResponse> call, Throwable t) {
                try {
                    // A call cancelled by a newer request fails here too; it shows nothing.
                    if (getActivity() == null || offlineModeSwitch.isChecked() || call.isCanceled()) {
                        return;
                    }
                    showSnackbar(getString(R.string.message_something_went_wrong));
                    progressLayout.setVisibility(View.GONE);
                    recyclerView.setVisibility(View.GONE);
                    emptyView.setText(myPlaylistMode ?
                            getActivity().getString(R.string.no_fav_songs_available) :
                            getActivity().getString(R.string.no_downloaded_songs));
                    emptyView.setVisibility(View.VISIBLE);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

    }

    /**
     * Only when opened with "offline_mode" and with downloads loaded, it hands the downloaded
     * songs to the activity's prepareSongList.
     */
    public void reloadOfflineSongs() {
        Bundle args = getArguments();
        if (args != null) {
            String from = args.getString("viewAll");
            if (!TextUtils.isEmpty(from) && from.equalsIgnoreCase("offline_mode") &&
                    !offlineSongs.isEmpty()) {
                ((PlayerBaseActivity) getActivity()).prepareSongList(offlineSongs);
            }
        }
    }

    @Override
    public void onSongPlay(int position, Song song) {
        // Passes the whole displayList and the tapped position; playerCallback is only set in
        // onResume.
        playerCallback.onSongsPositionClicked(displayList, position);
    }

    @Override
    public void onSongLikeClicked(final int position, final Song song) {
        // Shows progress while the like state is toggled and removes the row once the song is no
        // longer liked.
        AppActions.toggleLike(getActivity(), song, new LikeCallback() {
            @Override
            public void onLikeStarted() {
                showProgress();
            }

            @Override
            public void onLikeFinished(Song likedSong) {
                if (getActivity() == null) {
                    return;
                }
                dismissDialog();
                // In the downloads view outside my-playlist mode the list is left unchanged after
                // the toggle.
                if (offlineModeSwitch.isChecked() && !myPlaylistMode) {
                    return;
                }
                if (!likedSong.isLiked) {
                    // Searches displayList by song id, skipping the null placeholder and any
                    // String entries, and removes the first match.
                    for (int i = 0; i < displayList.size(); i++) {
                        if (displayList.get(i) != null &&
                                !(displayList.get(i) instanceof String) &&
                                song.id == ((Song) displayList.get(i)).id) {
                            songs.remove(i);
                            displayList.remove(i);
                            adapter.notifyItemRemoved(i);
                            if (displayList.size() == 0) {
                                recyclerView.setVisibility(View.GONE);
                                emptyView.setText(getActivity().getString(R.string.no_fav_songs_available));
                                emptyView.setVisibility(View.VISIBLE);
                            }
                            break;
                        }
                    }
                } else {
                    // A song that is still liked after the toggle is reported as an error and its
                    // row is redrawn.
                    adapter.notifyItemChanged(position);
                    showSnackbar(getActivity().getString(R.string.message_something_went_wrong));
                }

            }
        });
    }

    @Override
    public void onSongMoreClicked(int position, Song song) {
        // Song options need a connection; the switch state is passed so the options match the list
        // being shown.
        if (NetworkUtils.isConnected(getActivity())) {
            AppActions.showSongOptions(getActivity(), song, true, offlineModeSwitch.isChecked());
        } else {
            showSnackbar(getString(R.string.no_internet_connection));
        }
    }

    @Override
    public void onSongDeleted(int position, Song song) {
        // Removes the downloaded entry by adapter position, then drops the song from the play
        // queue, moving playback if it was the current song.
        offlineSongs.remove(position);
        skipIfPlaying(song);
    }

    @Override
    public void onSongClicked(Song song) {
        // Opens the purchase page at the subscription URL for this song, passing this fragment
        // along.
        if (getActivity() != null)
            showFragment(BillingWebFragment.newInstanceWithSong(AppActions.getSubscriptionUrl(),
                    "Purchase Song", song, this), true);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setBackEnabled(false);
        // The adapter wraps displayList, which onCreate creates. Its receiver is registered here
        // and unregistered in onDestroyView.
        adapter = new SongsListAdapter(getActivity(), displayList);
        adapter.setListener(this);
        adapter.setDownloadListener(this);
        adapter.registerReceiver();
        recyclerView.setAdapter(adapter);
        progressLayout.setVisibility(View.GONE);
        // The arguments decide the first list: my-playlist forces liked songs and hides the
        // switch, downloads forces downloads and hides it, and otherwise the switch is shown with
        // the saved choice.
        if (myPlaylistMode) {
            downloadLayout.setVisibility(View.GONE);
            offlineModeSwitch.setChecked(false);
            showDownloads(false);
        } else {
            if (downloadsMode) {
                downloadLayout.setVisibility(View.GONE);
                offlineModeSwitch.setChecked(true);
                showDownloads(true);
            } else {
                downloadLayout.setVisibility(View.VISIBLE);
                boolean isOfflineModeActive = AppPreferences.getBooleanPref(BeatzApplication.getAppContext(),
                        "myplaylist_mode");
                offlineModeSwitch.setChecked(isOfflineModeActive);
                showDownloads(isOfflineModeActive);
            }
        }
        // The listener is attached after the initial setChecked, so restoring the state does not
        // run showDownloads a second time.
        offlineModeSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                showDownloads(isChecked);
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // Created here because onCreate runs before onCreateView and onActivityCreated, which both
        // use it.
        displayList = new ArrayList<>();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        menu.clear();
        // Reads the switch, so the menu only matches the list after showDownloads calls
        // invalidateOptionsMenu; the dislike-all menu is offered only in the liked view.
        if (!offlineModeSwitch.isChecked()) {
            inflater.inflate(R.menu.menu_favourites, menu);
        } else {
            inflater.inflate(R.menu.menu_transparent, menu);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_download_songs_list, container, false);
        recyclerView = view.findViewById(R.id.recycler_view_view_all_songs);
        final LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setHasFixedSize(true);
        emptyView = view.findViewById(R.id.no_songs_view);
        frameLayout = view.findViewById(R.id.frame_layout_view_all);
        progressLayout = view.findViewById(R.id.progress);
        downloadLayout = view.findViewById(R.id.relative_layout_download);
        offlineModeText = view.findViewById(R.id.text_view_offline_mode);
        offlineModeSwitch = view.findViewById(R.id.switch_offline_mode);
        Bundle args = getArguments();
        if (args != null) {
            String from = args.getString("viewAll");
            String title = args.getString("TITLE");
            setActionBarTitle(title);
            // "offline_mode" sets both flags: it behaves like the downloads entry but loads only
            // completed downloads.
            if (!TextUtils.isEmpty(from)) {
                if (from.equalsIgnoreCase("MY PLAYLIST")) {
                    myPlaylistMode = true;
                    AnalyticsTracker.logScreen(getActivity(), "MyPlaylistScreen");
                } else if (from.equalsIgnoreCase("DOWNLOADS")) {
                    downloadsMode = true;
                    AnalyticsTracker.logScreen(getActivity(), "OfflineDownloadsScreen");
                } else if (from.equalsIgnoreCase("offline_mode")) {
                    offlineMode = true;
                    downloadsMode = true;
                }
            }
        }
        // Paging is attached only in my-playlist mode; it is skipped while the switch shows
        // downloads.
        if (myPlaylistMode) {
            // Loads the next page of liked songs when the end of the list is reached
            recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                    super.onScrollStateChanged(recyclerView, newState);
                }

                @Override
                public void onScrolled(final RecyclerView recyclerView, int dx, int dy) {
                    if (offlineModeSwitch.isChecked()) {
                        return;
                    }
                    visibleItemCount = layoutManager.getChildCount();
                    totalItemCount = layoutManager.getItemCount();
                    firstVisibleItem = layoutManager.findFirstVisibleItemPosition();
                    if (!loadingMore && hasMoreSongs) {
                        if (!NetworkUtils.isConnected(getActivity())) {
                            showMessage(getString(R.string.no_internet_connection));
                            return;
                        }
                        // Loads when the last item is visible. For example, with 12 items, the
                        // first visible at 5 and 7 visible, 5 + 7 reaches 12 and a load starts.
                        if (visibleItemCount + firstVisibleItem >=
                                totalItemCount) {
                            displayList.add(null);
                            // The insert notification is posted because RecyclerView rejects
                            // adapter changes made during a scroll callback.
                            recyclerView.post(new Runnable() {
                                @Override
                                public void run() {
                                    adapter.notifyItemInserted(displayList.size() - 1);
                                }
                            });
                            loadingMore = true;
                            // totalItemCount was read before the placeholder was added, so it
                            // equals the number of songs already shown.
                            offset = totalItemCount;
                            loadLikedSongs();
                        }
                    }
                }
            });
        }
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Pairs with registerReceiver in onActivityCreated.
        adapter.unregisterReceiver();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.dislikeAll) {
            // Dislike-all needs a non-empty list and a connection, then asks for confirmation
            // before calling the server.
            if (displayList.size() == 0) {
                showSnackbar(getString(R.string.no_fav_songs_available));
                return true;
            }
            if (!NetworkUtils.isConnected(getActivity())) {
                showSnackbar(getString(R.string.no_internet_connection));
                return true;
            }
            showDialogWithCancel(getString(R.string.message_dislike_all),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            showProgress();
                            final Map<String, String> params = new HashMap<>();
                            params.put("userId", String.valueOf(AppPreferences.getLongPref(getActivity(), "user_id")));
                            ApiFactory.createApi(getActivity()).dislikeAll(params)
                                    .enqueue(new Callback<DislikeAllResponse>() {
                                        @Override
                                        public void onResponse(Call<DislikeAllResponse> call, Response<DislikeAllResponse> response) {
                                            try {
                                                dismissDialog();
                                                if (getActivity() != null) {
                                                    DislikeAllResponse dislikeData = response.body();
                                                    // Only a status code of "200" counts as success. On
                                                    // success the list is cleared, analytics are told,
                                                    // downloads are marked unliked and an
                                                    // "ACTION_CONTENT_REMOVE" broadcast for liked audios
                                                    // is sent.
                                                    if (dislikeData != null && dislikeData.responseStatus
                                                            .statusCode.equalsIgnoreCase("200")) {
                                                        displayList.clear();
                                                        recyclerView.setVisibility(View.GONE);
                                                        emptyView.setText(getActivity().getString(R.string.no_fav_songs_available));
                                                        emptyView.setVisibility(View.VISIBLE);
                                                        showSnackbar(dislikeData.responseStatus.statusMessage);
                                                        reportDislikeAll();
                                                        SongDownloadManager.getInstance().unlikeAllSongs();
                                                        Intent removeFav = new Intent("ACTION_CONTENT_REMOVE");
                                                        removeFav.putExtra("EXTRA_CONTENT_TYPE",
                                                                "likedAudios");
                                                        getActivity().sendBroadcast(removeFav);
                                                    } else {
                                                        showSnackbar(getString(R.string.message_something_went_wrong));
                                                    }
                                                }
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                        }

                                        @Override
                                        public void onFailure(Call<DislikeAllResponse> call, Throwable t) {
                                            try {
                                                dismissDialog();
                                                showSnackbar(getString(R.string.message_something_went_wrong));
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    });
                        }
                    }, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on each resume, so the callback follows the hosting activity.
        if (getActivity() instanceof MediaItemListener) {
            playerCallback = (MediaItemListener) getActivity();
        }
    }

    /**
     * Fills offlineSongs off the main thread, then displayList and the views on it. It loads
     * completed downloads in offline mode, and failed or completed ones otherwise.
     */
    private class LoadOfflineSongsTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Runs on the main thread before the background work, hiding the empty message and
            // showing the spinner.
            emptyView.setVisibility(View.GONE);
            progressLayout.setVisibility(View.VISIBLE);
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Runs on a worker thread and writes only offlineSongs; displayList and the views are
            // touched afterwards in onPostExecute on the main thread.
            offlineSongs.clear();
            // offlineMode chooses between completed downloads only and failed-or-completed ones.
            if (offlineMode) {
                offlineSongs.addAll(SongDownloadManager.getInstance().loadCompletedSongs());
            } else {
                offlineSongs.addAll(SongDownloadManager.getInstance().loadFailedOrCompletedSongs());
            }
            for (Song song : offlineSongs) {
                AppActions.setStreamSource(song, "DOWNLOADS");
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // A result arriving after the switch was turned off is dropped, so it cannot overwrite
            // the liked list.
            if (getActivity() == null || !offlineModeSwitch.isChecked()) {
                return;
            }
            displayList.clear();
            displayList.addAll(offlineSongs);
            progressLayout.setVisibility(View.GONE);
            // An empty result, or a missing adapter, shows the no-downloads message instead of the
            // list.
            if (adapter != null && displayList.size() > 0) {
                adapter.notifyDataSetChanged();
                recyclerView.setVisibility(View.VISIBLE);
            } else {
                recyclerView.setVisibility(View.GONE);
                emptyView.setText(getString(R.string.no_downloaded_songs));
                emptyView.setVisibility(View.VISIBLE);
            }
        }
    }
}
