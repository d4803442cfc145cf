/*
 * Shows a paged, endlessly scrolling list of songs for a title, genre, artist, album or
 * caller-tune list. The factory methods put the ids in the arguments, and onActivityCreated reads
 * them back, binds a SongsListAdapter to the shared items list and loads the first page. loadSongs
 * asks the server for 12 songs from the current offset, and showSongs appends them, advances
 * offset and recomputes hasMore. The scroll listener appends a null loading row and requests the
 * next page when the last item comes into view, using isLoading so that only one page is in flight
 * at a time. Taps are routed to the host activity's MediaItemListener, song options or a purchase
 * page.
 */
package com.veltavex.beatz.ui.fragment;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.veltavex.beatz.R;
import com.veltavex.beatz.analytics.AnalyticsTracker;
import com.veltavex.beatz.net.dto.model.Song;
import com.veltavex.beatz.net.dto.request.SongListRequest;
import com.veltavex.beatz.net.dto.response.SongListResponse;
import com.veltavex.beatz.ui.activity.FullScreenPlayerActivity;
import com.veltavex.beatz.ui.activity.MainPlaybackActivity;
import com.veltavex.beatz.ui.adapter.SongsListAdapter;
import com.veltavex.beatz.ui.listeners.MediaItemListener;
import com.veltavex.beatz.ui.listeners.SongActionListener;
import com.veltavex.beatz.ui.listeners.SongClickListener;
import com.veltavex.beatz.util.ApiFactory;
import com.veltavex.beatz.util.AppActions;
import com.veltavex.beatz.util.AppPreferences;
import com.veltavex.beatz.util.NetworkUtils;

import java.util.ArrayList;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class SongListFragment2 extends BaseFragment implements SongClickListener, SongActionListener {

    /**
     * Compared case-insensitively with the title argument only to choose the analytics screen
     * name.
     */
    final String defaultTitle = "New Releases";
    private long genreId;
    private long albumId;
    private long artistId;

    public SongsListAdapter adapter;
    private String title;
    /**
     * Shared by reference with the adapter, so every change here must be followed by an adapter
     * notify call; a trailing null is the loading row for the next page.
     */
    protected ArrayList<Object> items = new ArrayList<>();
    protected RecyclerView recyclerView;

    /**
     * Set when a scroll starts a page request and cleared only in showSongs when a page with songs
     * arrives.
     */
    private boolean isLoading;
    private int firstVisibleItem, visibleItemCount, totalItemCount;

    /**
     * offset counts the songs loaded so far and is also the offset of the next request; totalCount
     * is the server's total for the list.
     */
    private long totalCount, offset;
    protected RelativeLayout emptyLayout, progressLayout;
    protected FrameLayout viewAllFrame;
    private Button retryButton;
    protected LinearLayout noNetworkLayout;
    /**
     * False until the first page arrives, so scrolling cannot trigger paging before the first load
     * finishes.
     */
    protected boolean hasMore;

    private boolean isCallerTuneList;
    private MediaItemListener playlistListener;


    public SongListFragment2() {

    }

    public static SongListFragment2 newInstanceForTitle(String title) {
        return createInstance(title, 0, 0, 0, false);
    }

    public static SongListFragment2 newInstanceForGenre(String title, long genreId) {
        return createInstance(title, 0, 0, genreId, false);
    }

    public static SongListFragment2 newInstanceForArtist(String title, long artistId) {
        return createInstance(title, artistId, 0, 0, false);
    }

    public static SongListFragment2 newInstanceForAlbum(String title, long albumId) {
        return createInstance(title, 0, albumId, 0, false);
    }

    /**
     * Exactly one of the three ids is non-zero for each factory method; the keys mix camel and
     * snake case and must match the ones read back in onActivityCreated.
     */
    private static SongListFragment2 createInstance(String title, long artistId, long albumId,
                                                    long genreId, boolean isCallerTuneList) {

        SongListFragment2 fragment = new SongListFragment2();
        Bundle args = new Bundle();
        args.putString("title", title);
        args.putLong("artistId", artistId);
        args.putLong("album_id", albumId);
        args.putLong("genre_id", genreId);
        args.putBoolean("isCallerTuneList", isCallerTuneList);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // The menu is cleared before inflating, so menu_main replaces any items the host added
        // instead of being appended to them.
        menu.clear();

        inflater.inflate(R.menu.menu_main, menu);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-read on every resume; a host that is not a MediaItemListener leaves it null, and song
        // taps then play nothing.
        if (getActivity() instanceof MediaItemListener) {
            playlistListener = (MediaItemListener) getActivity();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_songs_list, container, false);
        recyclerView = view.findViewById(R.id.recycler_view_view_all_songs);
        final LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);

        recyclerView.setHasFixedSize(true);

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                visibleItemCount = layoutManager.getChildCount();
                totalItemCount = layoutManager.getItemCount();
                firstVisibleItem = layoutManager.findFirstVisibleItemPosition();

                //check if can page more
                // fetch next page
                if (!isLoading && hasMore) {

                    if (!NetworkUtils.isConnected(getActivity())) {
                        showMessage(getString(R.string.no_internet_connection));
                    } else if ((visibleItemCount + firstVisibleItem) >= totalItemCount) {
                        items.add(null);
                        // The insert notification is posted to run after the current scroll
                        // callback, because RecyclerView does not accept adapter changes while it
                        // is scrolling.
                        recyclerView.post(new Runnable() {
                            @Override
                            public void run() {
                                adapter.notifyItemInserted(items.size() - 1);
                            }
                        });

                        isLoading = true;
                        // totalItemCount was read before the null row was added, so it equals the
                        // number of songs loaded so far.
                        offset = totalItemCount;
                        loadSongs();
                    }

                }
            }
        });

        viewAllFrame = view.findViewById(R.id.frame_layout_view_all);
        noNetworkLayout = view.findViewById(R.id.no_network);
        emptyLayout = view.findViewById(R.id.empty_item);
        progressLayout = view.findViewById(R.id.progress);
        retryButton = noNetworkLayout.findViewById(R.id.button_retry_connection);

        AnalyticsTracker.logScreen(getActivity(), "LinkSocialAccountsScreen");

        Bundle args = getArguments();
        if (args != null) {
            // The first match decides the screen name, checked in this order: artist, genre,
            // caller tunes, then a title equal to defaultTitle.
            if (args.getLong("artistId") > 0) {
                AnalyticsTracker.logScreen(getActivity(), "ArtistSongsListScreen");
            } else if (args.getLong("genre_id") > 0) {
                AnalyticsTracker.logScreen(getActivity(), "GenreSongsListScreen");
            } else if (args.getBoolean("isCallerTuneList")) {
                AnalyticsTracker.logScreen(getActivity(), "CallerTunesScreen");
            } else if (args.getString("title").equalsIgnoreCase(defaultTitle)) {
                AnalyticsTracker.logScreen(getActivity(), "NewReleasesScreen");
            } else {
                AnalyticsTracker.logScreen(getActivity(), "SongsListScreen");
            }
        }

        return view;
    }

    /**
     * Only switches to the no-network view; on success it hides nothing, which leaves showSongs to
     * hide the no-network layout.
     */
    private boolean checkConnectivity() {
        boolean isConnected = true;
        if (!NetworkUtils.isConnected(getActivity())) {
            isConnected = false;
            noNetworkLayout.setVisibility(View.VISIBLE);
            viewAllFrame.setVisibility(View.GONE);
            retryButton.setOnClickListener(retryClickListener);
        }
        return isConnected;
    }

    protected void loadSongs() {
        if (!getActivity().isFinishing()) {
            if (checkConnectivity()) {
                // Only the first page shows the full-screen progress; later pages rely on the null
                // loading row in the list.
                if (offset == 0) {
                    progressLayout.setVisibility(View.VISIBLE);
                }
                // Disabled while a request is in flight and enabled again in both callbacks, so
                // Retry cannot start a second load.
                retryButton.setEnabled(false);
                SongListRequest request = new SongListRequest();
                // Page size: each request asks for at most 12 songs starting at offset.
                request.max = 12L;
                request.offset = offset;
                // Only positive ids are sent, so a list opened by title alone sends no filter.
                if (artistId > 0) {
                    request.artistId = artistId;
                }
                if (albumId > 0) {
                    request.playlistId = albumId;
                }
                if (genreId > 0) {
                    request.genreId = genreId;
                }
                Call<SongListResponse> call;
                if (isCallerTuneList) {
                    call = ApiFactory.createApi(getActivity()).callerTuneList(request);
                } else {
                    call = ApiFactory.createApi(getActivity()).songsList(request);
                }

                call.enqueue(new Callback<SongListResponse>() {
                    @Override
                    public void onResponse(Call<SongListResponse> call, Response<SongListResponse> response) {
                        try {
                            // A response that arrives after the fragment has left its activity is
                            // dropped, since every step below needs the activity.
                            if (getActivity() == null) {
                                return;
                            }
                            SongListResponse songListResponse = response.body();
                            if (response.isSuccessful() && songListResponse != null) {
                                // code 1 is the only success; any other code shows data.error and
                                // the empty layout.
                                if (songListResponse.code == 1) {
                                    showSongs(songListResponse.data);
                                    AppPreferences.setServerTimestamp(getActivity()
                                            .getApplicationContext(), songListResponse.timestamp);
                                } else
                                {
                                    showMessage(songListResponse.data.error);
                                    progressLayout.setVisibility(View.GONE);
                                    emptyLayout.setVisibility(View.VISIBLE);
                                }
                            } else {
                                progressLayout.setVisibility(View.GONE);
                                showDialog(getString(R.string.message_something_went_wrong),
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                // Confirming the error dialog leaves the screen
                                                // through the activity's back handling.
                                                getActivity().onBackPressed();
                                            }
                                        });
                            }
                            retryButton.setEnabled(true);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    }

                    @Override
                    public void onFailure(Call<SongListResponse> call, Throwable t) {
                        try {
                            if (getActivity() == null) {
                                return;
                            }
                            progressLayout.setVisibility(View.GONE);
                            retryButton.setEnabled(true);
                            showDialog(getString(R.string.message_something_went_wrong),
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            getActivity().onBackPressed();
                                        }
                                    });
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
        }
    }

    /**
     * Assigned as the click handler only by checkConnectivity, when it finds no network.
     */
    private View.OnClickListener retryClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Retry starts again from the first page, in place of the items already loaded.
            offset = 0;
            items.clear();
            adapter.notifyDataSetChanged();
            loadSongs();
        }
    };

    ///////// ADAPTER AND LISTENERS /////////

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        setBackEnabled(false);

        Bundle args = getArguments();
        if (args != null) {
            title = args.getString("title");
            artistId = args.getLong("artistId");
            albumId = args.getLong("album_id");
            genreId = args.getLong("genre_id");
            isCallerTuneList = args.getBoolean("isCallerTuneList");
            setActionBarTitle(title);
        }

        adapter = new SongsListAdapter(getActivity(), items);
        adapter.setListener(this);
        adapter.setDownloadListener(this);
        // The receiver registered here is released in onDestroyView.
        adapter.registerReceiver();
        recyclerView.setAdapter(adapter);

        // Every time the fragment's activity is created the list starts again at the first page.
        offset = 0;
        loadSongs();
    }

    @Override
    public void onSongPlay(int position, Song song) {
        try {
            // Caller-tune lists open the song options instead of starting playback.
            if (isCallerTuneList) {
                AppActions.showSongOptions(getActivity(), song, false, false);
            } else {
                if (playlistListener != null) {
                    // Playback receives a window of at most 25 items; lists of up to 25 go over
                    // whole, with the tapped position unchanged.
                    if (items.size() <= 25) {
                        playlistListener.onSongsPositionClicked(items, position);
                    } else if ((position + 25 - 1) < items.size()) {
                        ArrayList<Object> songArrayList = new ArrayList<>();
                        songArrayList.addAll(items.subList(position, position + 25));
                        playlistListener.onSongsPositionClicked(songArrayList, 0);

                    } else {
                        ArrayList<Object> songArrayList = new ArrayList<>();
                        songArrayList.addAll(items.subList(position, items.size()));
                        ArrayList<Object> earlierSongs = new ArrayList<>();
                        earlierSongs.addAll(items.subList(position - (25 - songArrayList.size()), position));
                        int currentPlayingPosition = earlierSongs.size();
                        songArrayList.addAll(0, earlierSongs);
                        playlistListener.onSongsPositionClicked(songArrayList, currentPlayingPosition);
                    }
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    protected void showSongs(SongListResponse.SongData music) {
        if (checkConnectivity()) {
            // An empty or missing page hides the list and shows the empty layout; isLoading and
            // hasMore keep their values.
            if (music != null && music.contentList != null && music.contentList.size() != 0) {
                //remove null and update after some items loaded
                if (items.size() > 0 && items.get(items.size() - 1) == null) {
                    items.remove(items.size() - 1);
                    adapter.notifyItemRemoved(items.size());
                }
                for (Song song : music.contentList) {
                    if (isCallerTuneList) {
                        song.isSkizaList = true;
                        song.shouldShowCount = false;
                    }
                    // Each song is tagged with the list title as its stream source before it is
                    // added.
                    AppActions.setStreamSource(song, title);
                    items.add(song);
                }
                totalCount = music.totalCount;
                // For example, with totalCount 30, two pages bring offset to 24, so hasMore is
                // true; a third page of 6 brings it to 30 and paging stops.
                offset += music.contentList.size();
                hasMore = totalCount > offset;
                isLoading = false;
                if (adapter != null) {
                    // The new songs sit at the end, so the range starts at the size minus the page
                    // length.
                    adapter.notifyItemRangeInserted(items.size() - music.contentList.size(), music.contentList.size());
                }
                recyclerView.setVisibility(View.VISIBLE);
                progressLayout.setVisibility(View.GONE);
                noNetworkLayout.setVisibility(View.GONE);
                viewAllFrame.setVisibility(View.VISIBLE);
                emptyLayout.setVisibility(View.GONE);
            } else {
                recyclerView.setVisibility(View.GONE);
                progressLayout.setVisibility(View.GONE);
                emptyLayout.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Pairs with registerReceiver in onActivityCreated.
        adapter.unregisterReceiver();
    }

    @Override
    public void onSongClicked(Song song) {

        if (getActivity() != null) {
            if (getActivity() instanceof MainPlaybackActivity) {
                // The purchase page goes into the container of whichever host is shown. Under
                // FullScreenPlayerActivity that frame is also made visible and isFrameVisible is set.
                // Other hosts open nothing.
                showFragmentAt(BillingWebFragment.newInstanceWithSong(AppActions.getSubscriptionUrl()
                        , "Purchase Song", song, this), true, R.id.frame_layout_base);
            } else if (getActivity() instanceof FullScreenPlayerActivity) {
                // The purchase page goes into the playlist frame, which may be hidden, so it is
                // made visible.
                showFragmentAt(BillingWebFragment.newInstanceWithSong(AppActions.getSubscriptionUrl()
                        , "Purchase Song", song, this), true, R.id.frame_for_playlist);
                getActivity().findViewById(R.id.frame_for_playlist).setVisibility(View.VISIBLE);
                ((FullScreenPlayerActivity) getActivity()).isFrameVisible = true;
            }
        }

    }

    @Override
    public void onSongLikeClicked(int position, Song song) {
        // Toggles the like state through AppActions, passing null as the third argument.
        AppActions.toggleLike(getActivity(), song, null);
    }

    @Override
    public void onSongMoreClicked(int position, Song song) {
        AppActions.showSongOptions(getActivity(), song, true, false);
    }

    @Override
    public void onSongDeleted(int position, Song song) {

    }
}
