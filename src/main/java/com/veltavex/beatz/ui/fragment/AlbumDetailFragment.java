/*
 * Shows one album's header counters and a paged list of songs taken from the "LATEST RELEASE"
 * section of the album-details API. onCreateView binds the views and installs a scroll listener.
 * onActivityCreated reads the serialized album argument, builds the adapter over the shared
 * contentList and requests the first page. loadAlbumDetails asks for 12 items starting at offset,
 * and showAlbumDetails appends the songs, advances offset and recomputes hasMore. When the last
 * row becomes visible, the scroll listener appends a null footer row and requests the next page.
 * The play-all and queue buttons hand contentList to the hosting activity's MediaItemListener,
 * which is picked up in onResume.
 */
package com.veltavex.beatz.ui.fragment;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.design.widget.CoordinatorLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.veltavex.beatz.R;
import com.veltavex.beatz.analytics.AnalyticsTracker;
import com.veltavex.beatz.net.dto.model.Album;
import com.veltavex.beatz.net.dto.model.Song;
import com.veltavex.beatz.net.dto.request.AlbumRequest;
import com.veltavex.beatz.net.dto.response.AlbumDetailResponse;
import com.veltavex.beatz.ui.activity.BaseActivity;
import com.veltavex.beatz.ui.adapter.SongsListAdapter;
import com.veltavex.beatz.ui.listeners.MediaItemListener;
import com.veltavex.beatz.ui.listeners.SongActionListener;
import com.veltavex.beatz.ui.listeners.SongClickListener;
import com.veltavex.beatz.util.ApiFactory;
import com.veltavex.beatz.util.AppActions;
import com.veltavex.beatz.util.ImageLoader;
import com.veltavex.beatz.util.Logger;
import com.veltavex.beatz.util.NetworkUtils;

import java.util.ArrayList;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * An album details fragment class. Displays album details what are provided in fragment.
 */
public class AlbumDetailFragment extends BaseFragment implements
        SongClickListener, SongActionListener {

    static final String TAG = Logger.getTag(AlbumDetailFragment.class);

    /**
     * Only a response item whose title equals this text exactly (case-sensitive) is read; all
     * other sections are skipped.
     */
    private final String sectionTitle = "LATEST RELEASE";
    private Song playlistSong;
    private ArrayList<AlbumDetailResponse.AlbumItems> albumItems;
    /**
     * Backing list shared with the adapter. While a further page is being fetched, its last
     * element is a null placeholder row.
     */
    private ArrayList<Object> contentList = new ArrayList<>();
    private Album album;
    private RecyclerView recyclerView;
    private SongsListAdapter adapter;
    /**
     * offset counts the songs received so far and is sent as the request offset. albumTotalCount
     * is the section size reported by the server.
     */
    private long offset, albumTotalCount;
    /**
     * loading is set before a page request and cleared only when a page is appended, so it blocks
     * repeated scroll-triggered requests. hasMore stops paging once offset reaches the total.
     */
    private boolean loading, hasMore;
    private int visibleCount, totalCount, firstVisiblePosition;
    private RelativeLayout progressLayout, emptyLayout;
    private CoordinatorLayout mainContent;
    private FrameLayout viewAllFrame;
    private ImageView artistImage;
    private TextView artistNameView, shareCountView, likeCountView, playCountView;
    private LinearLayout noNetworkLayout;
    private Button retryButton;
    /**
     * Stays null unless the activity implements MediaItemListener, and then the play and queue
     * actions do nothing.
     */
    private MediaItemListener playerCallback;

    /**
     * Returns a new instance of this fragment for the given album.
     */
    public static AlbumDetailFragment newInstance(Album album) {
        AlbumDetailFragment fragment = new AlbumDetailFragment();
        Bundle bundle = new Bundle();
        // Stored under the key "album" that onActivityCreated reads back, so Album must be
        // Serializable.
        bundle.putSerializable("album", album);
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Listener to the retry button when there is no network in the device. Once clicks the retry button status
     * will be checked here, if it is available, it will hits the api.
     */
    private View.OnClickListener retryListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Re-sends the request with the current offset, so a retry after a failed later page
            // continues from where paging stopped.
            loadAlbumDetails();
        }
    };

    /**
     * Get the album details using album ID. Call the album details api to get details of the particular album.
     */
    private void loadAlbumDetails() {

        // Only the first page replaces the content with the full-screen progress; later pages show
        // the footer row instead.
        if (offset == 0) {
            mainContent.setVisibility(View.GONE);
            progressLayout.setVisibility(View.VISIBLE);
        }

        // When offline, checkNetwork shows the no-network layout and wires the retry button,
        // and no request is sent.
        if (getActivity().isFinishing() || !checkNetwork()) return;

        // Disabled while the request is in flight. Both callbacks re-enable it, but only if the
        // fragment is still attached.
        retryButton.setEnabled(false);

        AlbumRequest albumRequest = new AlbumRequest();
        albumRequest.playlistId = album.id;
        // Page size. For example, the first call sends offset 0 and max 12; after 12 songs arrive,
        // the next call sends offset 12.
        albumRequest.max = 12;
        albumRequest.offset = offset;

        ApiFactory.createApi(getActivity()).albumDetails(albumRequest).enqueue(new Callback<AlbumDetailResponse>() {
            @Override
            public void onResponse(Call<AlbumDetailResponse> call, Response<AlbumDetailResponse> response) {
                try {
                    // The response can arrive after the fragment has been detached; then
                    // getActivity() is null and the UI is left untouched.
                    if (getActivity() != null) {

                        AlbumDetailResponse albumDetailResponse = response.body();

                        if (response.isSuccessful() && albumDetailResponse != null) {

                            // Only code 1 is treated as data. Any other code shows the server's
                            // message, and confirming the dialog leaves the screen via back.
                            if (albumDetailResponse.code == 1)
                                showAlbumDetails(albumDetailResponse.data);
                            else {
                                progressLayout.setVisibility(View.GONE);
                                showDialog(albumDetailResponse.responseMsg,
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                getActivity().onBackPressed();
                                            }
                                        });
                            }

                        } else {
                            // Reached on an HTTP error status or an empty body.
                            progressLayout.setVisibility(View.GONE);
                            showDialog(getString(R.string.message_something_went_wrong),
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            getActivity().onBackPressed();
                                        }
                                    });
                        }
                        retryButton.setEnabled(true);
                    }
                } catch (Exception e) {
                    // Exceptions from updating the views are printed and dropped, so they do not
                    // propagate out of the callback.
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Call<AlbumDetailResponse> call, Throwable t) {
                try {
                    if (getActivity() != null) {
                        // Covers network errors and body-conversion failures reported by Retrofit.
                        retryButton.setEnabled(true);
                        progressLayout.setVisibility(View.GONE);
                        showDialog(getString(R.string.message_something_went_wrong),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        getActivity().onBackPressed();
                                    }
                                });
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        });
    }

    /**
     * Setting the album details on the view which contains the album title, its counters
     * and the songs list of the latest release section.
     */
    private void showAlbumDetails(AlbumDetailResponse.AlbumData detailsResponse) {

        // The network is checked again here. If it is offline now, the page is dropped, the
        // no-network panel is shown and loading stays set.
        if (!checkNetwork() || detailsResponse == null) return;

        playlistSong = detailsResponse.playlist;
        albumItems = detailsResponse.items;

        try {
            // The header prefers the playlist object from the response and falls back to the album
            // passed as the argument.
            if (playlistSong != null) {
                artistNameView.setText(playlistSong.title);
                setActionBarTitle(playlistSong.title);
                shareCountView.setText(AppActions.formatCount(playlistSong.shareCount));
                likeCountView.setText(AppActions.formatCount(playlistSong.likeCount));
                playCountView.setText(AppActions.formatCount(playlistSong.playCount));
            } else {
                artistNameView.setText(album.title);
                setActionBarTitle(album.title);
                shareCountView.setText(AppActions.formatCount(album.shareCount));
                likeCountView.setText(AppActions.formatCount(album.likeCount));
                playCountView.setText(AppActions.formatCount(album.playCount));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Removes the null footer added by the scroll listener before new rows are appended. For
        // example, with 13 entries and the footer at index 12, removal leaves size 12 and notifies
        // position 12.
        if (contentList.size() > 0 && contentList.get(contentList.size() - 1) == null) {
            contentList.remove(contentList.size() - 1);
            adapter.notifyItemRemoved(contentList.size());
        }

        for (AlbumDetailResponse.AlbumItems albumItem : albumItems) {
            if (!albumItem.title.equals(sectionTitle))
                continue;

            // A missing list counts as empty, so offset does not advance and hasMore is computed
            // from the unchanged offset.
            if (albumItem.contentList == null)
                albumItem.contentList = new ArrayList<>();

            for (Song song : albumItem.contentList) {

                // Per-song display flags and the stream source are set before the song joins the
                // shared list.
                song.isSkizaList = false;
                song.shouldShowCount = false;
                AppActions.setStreamSource(song, album);
                contentList.add(song);
            }

            adapter.notifyDataSetChanged();

            albumTotalCount = albumItem.totalCount;
            offset += albumItem.contentList.size();
            // For example, with a total of 30, offset goes 12, then 24 (hasMore true), then 30,
            // where hasMore becomes false and paging ends.
            hasMore = albumTotalCount > offset;
            loading = false;

            break;
        }

        noNetworkLayout.setVisibility(View.GONE);
        viewAllFrame.setVisibility(View.VISIBLE);
        mainContent.setVisibility(View.VISIBLE);
        progressLayout.setVisibility(View.GONE);

        // The empty panel replaces the content only when the section yielded no songs at all.
        if (contentList.size() == 0) {
            mainContent.setVisibility(View.GONE);
            emptyLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Shows the networks are available or not on the device.if not showing the no network layout.
     */
    private boolean checkNetwork() {
        // Besides returning the state, an offline result shows the no-network panel, hides the
        // content frame and attaches the retry listener.
        boolean connected = true;
        if (!NetworkUtils.isConnected(getActivity())) {
            noNetworkLayout.setVisibility(View.VISIBLE);
            viewAllFrame.setVisibility(View.GONE);
            retryButton.setOnClickListener(retryListener);
            connected = false;
        }
        return connected;
    }

    void playSongAt(int position) {
        // Passes the whole contentList with the tapped index, so the player receives the entire
        // loaded list rather than a single song.
        if (playerCallback != null)
            playerCallback.onSongsPositionClicked(contentList, position);
    }

    @Override
    public void onSongPlay(int position, Song song) {
        playSongAt(position);
    }

    @Override
    public void onSongLikeClicked(int position, Song song) {
        AppActions.toggleLike(getActivity(), song, null);
    }

    @Override
    public void onSongMoreClicked(int position, Song song) {
        AppActions.showSongOptions(getActivity(), song, true, false);

    }

    /**
     * Deleting is not supported on this screen, so the callback is left empty.
     */
    @Override
    public void onSongDeleted(int position, Song song) {

    }

    @Override
    public void onSongClicked(Song song) {
        // Opens the subscription page for this song inside the billing web fragment, passing this
        // fragment along.
        if (getActivity() != null)
            showFragment(BillingWebFragment.newInstanceWithSong(
                    AppActions.getSubscriptionUrl(),
                    "Purchase Song",
                    song, this), true);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        setBackEnabled(false);

        Bundle bundle = getArguments();
        if (bundle != null) {
            // The same key that newInstance used to store the album.
            album = (Album) bundle.getSerializable("album");
            if (album != null) {
                setActionBarTitle(album.title);
                AnalyticsTracker.logEvent(getActivity(), "Album", "View", album.title + "__" + album.id);
            }
        }

        // The adapter works directly on contentList, which is why later changes only need notify
        // calls. registerReceiver is paired with unregisterReceiver in onDestroyView.
        adapter = new SongsListAdapter(getActivity(), contentList);
        adapter.setDownloadListener(this);
        adapter.setListener(this);
        adapter.registerReceiver();

        recyclerView.setAdapter(adapter);

        ImageLoader.loadDefaultThumbnail(getActivity(), artistImage,
                album.imageUrl);

        // First request, sent with offset still 0.
        loadAlbumDetails();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Clears items contributed by the activity or other fragments so only the transparent menu
        // is shown.
        menu.clear();
        inflater.inflate(R.menu.menu_transparent, menu);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_album_details,
                container, false);

        viewAllFrame = rootView.findViewById(R.id.frame_layout_view_all);
        artistImage = rootView.findViewById(R.id.image_view_artist);
        recyclerView = rootView.findViewById(R.id.rv_latest);

        artistNameView = rootView.findViewById(R.id.text_view_artist_name);
        shareCountView = rootView.findViewById(R.id.text_view_share_count);
        likeCountView = rootView.findViewById(R.id.text_view_like_count);
        playCountView = rootView.findViewById(R.id.text_view_play_count);

        emptyLayout = rootView.findViewById(R.id.empty_item);
        noNetworkLayout = rootView.findViewById(R.id.no_network);

        final LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setHasFixedSize(true);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                visibleCount = layoutManager.getChildCount();
                totalCount = layoutManager.getItemCount();
                firstVisiblePosition = layoutManager.findFirstVisibleItemPosition();
                // Paging is considered only when no page is pending and the server reported more
                // items. When offline, a message is shown instead of a request.
                if (!loading && hasMore) {
                    if (!NetworkUtils.isConnected(getActivity()))
                        showMessage(getString(R.string.no_internet_connection));
                    else if ((visibleCount + firstVisiblePosition) >= totalCount) {
                        contentList.add(null);
                        // The insert notification is posted to run after the scroll callback,
                        // because RecyclerView rejects adapter change notifications made inside
                        // one.
                        recyclerView.post(new Runnable() {
                            @Override
                            public void run() {
                                adapter.notifyItemInserted(contentList.size() - 1);
                            }
                        });
                        loading = true;
                        // totalCount was read before the footer was added, so it equals the number
                        // of songs already loaded (e.g., 12).
                        offset = totalCount;
                        loadAlbumDetails();
                    }
                }
            }
        });

        mainContent = rootView.findViewById(R.id.main_content);
        progressLayout = rootView.findViewById(R.id.progress);
        // The retry button lives inside the no-network panel.
        retryButton = noNetworkLayout.findViewById(R.id.button_retry_connection);

        rootView.findViewById(R.id.button_play_all).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Play-all starts playback of the whole list at index 0.
                        if (contentList.size() > 0) {
                            playSongAt(0);
                            AnalyticsTracker.logEvent(getActivity(), "Album", "PlayAll", album.title + "__" + album.id);
                        } else {
                            ((BaseActivity) getActivity()).showShortToast(getString(R.string.error_no_songs));
                        }
                    }
                });

        rootView.findViewById(R.id.button_queue)
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (contentList.size() > 0) {
                            if (playerCallback != null)
                                playerCallback.onAddAllToQueue(contentList);
                            AnalyticsTracker.logEvent(getActivity(), "Album", "AddToQueue", album.title + "__" + album.id);
                        } else {
                            ((BaseActivity) getActivity()).showShortToast(getString(R.string.error_no_songs));
                        }
                    }
                });

        AnalyticsTracker.logScreen(getActivity(), "AlbumDetailsScreen");


        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Pairs with registerReceiver from onActivityCreated.
        adapter.unregisterReceiver();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refreshed on every resume, so the callback always refers to the current host activity.
        if (getActivity() instanceof MediaItemListener)
            playerCallback = (MediaItemListener) getActivity();
    }

    @Override
    public void onStart() {
        super.onStart();
        //Checking of network status here
        checkNetwork();
    }
}
