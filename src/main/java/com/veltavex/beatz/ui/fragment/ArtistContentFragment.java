/*
 * Shows an artist's songs in a vertical list with a latest and a more section, each headed by its
 * title, starting from sections passed in at creation. onActivityCreated flattens them through
 * addSections into the shared items list that SongsListAdapter displays, and derives hasMore from
 * the more section's total. Scrolling to the end adds a null loading row and calls loadSongs with
 * offset set to the more section's size; showArtistData then appends the new songs to both
 * moreRecords and items. Song taps become a play list handed to the host activity, which onResume
 * picks up when it implements MediaItemListener.
 */
package com.veltavex.beatz.ui.fragment;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.veltavex.beatz.R;
import com.veltavex.beatz.net.dto.model.Artist;
import com.veltavex.beatz.net.dto.model.Song;
import com.veltavex.beatz.net.dto.request.ArtistRequest;
import com.veltavex.beatz.net.dto.response.ArtistDetailsResponse;
import com.veltavex.beatz.ui.adapter.SongsListAdapter;
import com.veltavex.beatz.ui.listeners.MediaItemListener;
import com.veltavex.beatz.ui.listeners.SongActionListener;
import com.veltavex.beatz.ui.listeners.SongClickListener;
import com.veltavex.beatz.util.ApiFactory;
import com.veltavex.beatz.util.AppActions;
import com.veltavex.beatz.util.NetworkUtils;

import java.util.ArrayList;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ArtistContentFragment extends BaseFragment implements SongClickListener, SongActionListener {

    /**
     * The two sections; moreRecords also gathers every page fetched later, so its list size is the
     * paging offset.
     */
    private ArtistDetailsResponse.ArtistSongs latestRecords;
    private ArtistDetailsResponse.ArtistSongs moreRecords;
    private Artist artist;
    private Button retryButton;

    private LinearLayout noNetworkView;
    private FrameLayout frameLayout;
    private RecyclerView recyclerView;
    private RelativeLayout emptyView,progressView;
    /**
     * Mixed list of section titles, Song objects and at most one trailing null loading row.
     */
    private ArrayList<Object> items = new ArrayList<>();
    private long offset;

    /**
     * Refreshed on every scroll event to tell whether the end of the list is in view.
     */
    private int visibleItemCount, totalItemCount, firstVisibleItem;
    /**
     * Set when a page request starts from scrolling and cleared in showArtistData, so only one
     * request runs at a time.
     */
    private boolean loading;
    private boolean hasMore;
    private SongsListAdapter adapter;
    /**
     * Host activity, set in onResume; stays null if the host does not implement MediaItemListener,
     * and song taps then do nothing.
     */
    private MediaItemListener callback;

    /**
     * Stores both sections and the artist as serializable arguments; onActivityCreated reads them
     * back.
     */
    public static ArtistContentFragment newInstance(ArtistDetailsResponse.ArtistSongs latestRecords, ArtistDetailsResponse.ArtistSongs moreRecords, Artist artist) {
        ArtistContentFragment fragment = new ArtistContentFragment();
        Bundle args = new Bundle();
        args.putSerializable("latestRecords", latestRecords);
        args.putSerializable("moreRecords", moreRecords);
        args.putSerializable("artist", artist);
        fragment.setArguments(args);
        return fragment;
    }

    public ArtistContentFragment() {
    }

    /**
     * Reached through the retry button and the loading row. It asks for the artist's page at
     * offset, and any failure either shows a dialog or leaves the screen.
     */
    private void loadSongs() {
        if (!getActivity().isFinishing()) {
            if (checkConnectivity()) {
                if (offset == 0) {
                    progressView.setVisibility(View.VISIBLE);
                }
                retryButton.setEnabled(false);

                final ArtistRequest request = new ArtistRequest();
                request.artistId = artist.id;
                // Pages of 40 songs for the artist passed in at creation.
                request.max = 40L;
                request.offset = offset;

                Call<ArtistDetailsResponse> call = ApiFactory.createApi(getActivity()).artistDetails(request);
                call.enqueue(new Callback<ArtistDetailsResponse>() {
                    @Override
                    public void onFailure(Call<ArtistDetailsResponse> call, Throwable t) {
                        try {
                            if (getActivity() != null) {
                                progressView.setVisibility(View.GONE);
                                retryButton.setEnabled(true);
                                showDialog(getString(R.string.message_something_went_wrong), new DialogInterface.OnClickListener() {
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

                    @Override
                    public void onResponse(Call<ArtistDetailsResponse> call, Response<ArtistDetailsResponse> response) {
                        try {
                            if (getActivity() != null) {
                                ArtistDetailsResponse res = response.body();
                                if (response.isSuccessful() && res != null) {
                                    // Code 1 shows the data; other codes and unsuccessful replies
                                    // show a message, hide progress and leave the screen.
                                    if (res.code == 1) {
                                        showArtistData(res.data);
                                    } else {
                                        showMessage(res.data.error);
                                        progressView.setVisibility(View.GONE);
                                        getActivity().onBackPressed();
                                    }
                                } else {
                                    progressView.setVisibility(View.GONE);
                                    showSnackbar(getString(R.string.message_something_went_wrong));
                                    getActivity().onBackPressed();
                                }
                                retryButton.setEnabled(true);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
        }
    }

    /**
     * Drops the loading row, then either rebuilds both sections when items is empty (after a
     * retry) or appends only the more section's new songs. Example: 40 of 100 more songs shown; a
     * page of 40 grows that list to 80, adds 40 rows at start, and hasMore stays true since 100 >
     * 80.
     */
    private void showArtistData(ArtistDetailsResponse.ArtistData data) {
        if (items.size() > 0 && items.get(items.size() - 1) == null) {
            items.remove(items.size() - 1);
            adapter.notifyItemRemoved(items.size());
        }
        // Taken after the loading row is removed, so the notified range covers only the added
        // rows.
        int start = items.size();
        if (items.isEmpty()) {
            // After a retry both sections are listed again from the reply.
            latestRecords = data.latestRecords;
            moreRecords = data.moreRecords;
            addSections();
        } else if (data.moreRecords != null && data.moreRecords.contentList != null) {
            for (Song song : data.moreRecords.contentList) {
                song.shouldShowCount = true;
                AppActions.setStreamSource(song, artist);
            }
            moreRecords.contentList.addAll(data.moreRecords.contentList);
            items.addAll(data.moreRecords.contentList);
        }
        // Compares the server total with the gathered more list, not with items, which also holds
        // titles and latest songs.
        hasMore = moreRecords != null && moreRecords.contentList != null
                && moreRecords.totalCount > moreRecords.contentList.size();
        loading = false;
        if (adapter != null) {
            adapter.notifyItemRangeInserted(start, items.size() - start);
        }
        recyclerView.setVisibility(View.VISIBLE);
        progressView.setVisibility(View.GONE);
        noNetworkView.setVisibility(View.GONE);
        frameLayout.setVisibility(View.VISIBLE);
        emptyView.setVisibility(View.GONE);

    }

    private boolean checkConnectivity() {
        if (!NetworkUtils.isConnected(getActivity())) {
            noNetworkView.setVisibility(View.VISIBLE);
            frameLayout.setVisibility(View.GONE);

            retryButton.setOnClickListener(retryListener);
            return false;
        }
        return true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_artist_content_list, container, false);
        recyclerView = view.findViewById(R.id.recycler_view_view_artist_content);
        final LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setHasFixedSize(true);

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(final RecyclerView recyclerView, int dx, int dy) {
                visibleItemCount = layoutManager.getChildCount();
                totalItemCount = layoutManager.getItemCount();
                firstVisibleItem = layoutManager.findFirstVisibleItemPosition();

                if (!loading && hasMore) {
                    // Offline while paging only shows a message; loading stays false, so a later
                    // scroll checks again.
                    if (!NetworkUtils.isConnected(getActivity())) {
                        showMessage(getString(R.string.no_internet_connection));
                    } else if ((visibleItemCount + firstVisibleItem) >= totalItemCount) {
                        // a null entry is shown as the loading row
                        items.add(null);
                        // Position of the null row just added.
                        adapter.notifyItemInserted(items.size() - 1);

                        // Set before the request so further scroll events do not start another
                        // one.
                        loading = true;
                        // The next page of the more section, the last one listed.
                        offset = moreRecords.contentList.size();
                        loadSongs();
                    }
                }
            }
        });
        frameLayout = view.findViewById(R.id.frame_layout_view_all);
        noNetworkView = view.findViewById(R.id.no_network);
        emptyView = view.findViewById(R.id.empty_item);
        progressView = view.findViewById(R.id.progress);
        retryButton = noNetworkView.findViewById(R.id.button_retry_connection);

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        setBackEnabled(false);
        Bundle bundle = getArguments();
        if (bundle != null) {
            latestRecords = (ArtistDetailsResponse.ArtistSongs) bundle.getSerializable("latestRecords");
            moreRecords = (ArtistDetailsResponse.ArtistSongs) bundle.getSerializable("moreRecords");
            artist = (Artist) bundle.getSerializable("artist");

        }

        // Builds the list from the arguments before the adapter exists, so the first screen needs
        // no request.
        addSections();
        hasMore = moreRecords != null && moreRecords.contentList != null
                && moreRecords.totalCount > moreRecords.contentList.size();

        adapter = new SongsListAdapter(getActivity(), items);
        adapter.setListener(this);
        adapter.setDownloadListener(this);

        // Paired with unregisterReceiver in onDestroyView.
        adapter.registerReceiver();
        recyclerView.setAdapter(adapter);
        registerForContextMenu(recyclerView);
        offset = 0;

        // Neither section had songs: the empty view is shown instead of the list.
        if (items.size() == 0) {
            recyclerView.setVisibility(View.GONE);
            progressView.setVisibility(View.GONE);
            emptyView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Lists the latest and the more sections, each under its title.
     */
    private void addSections() {
        // A null or empty section is skipped together with its title. Latest songs only get their
        // stream source; more songs also get shouldShowCount, and null entries there are passed
        // over.
        if (latestRecords != null && latestRecords.contentList != null && latestRecords.contentList.size() > 0) {
            items.add(latestRecords.title);

            for (Song song : latestRecords.contentList) {
                AppActions.setStreamSource(song, artist);
            }
            items.addAll(latestRecords.contentList);
        }

        if (moreRecords != null && moreRecords.contentList != null && moreRecords.contentList.size() > 0) {

            items.add(moreRecords.title);

            for (Song song : moreRecords.contentList) {
                if (song != null) {
                    song.shouldShowCount = true;
                    AppActions.setStreamSource(song, artist);
                }
            }

            items.addAll(moreRecords.contentList);
        }
    }

    /**
     * Clears items so showArtistData takes its rebuild branch and lists both sections again from
     * the reply.
     */
    private View.OnClickListener retryListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            offset = 0;
            items.clear();
            adapter.notifyDataSetChanged();
            loadSongs();
        }
    };

    /**
     * Collects only Song entries, skipping titles and the loading row, and finds the tapped song
     * by id. Example: items [title, A, B, title, C]; tapping C gives [A, B, C] with index 2. A
     * song not found gives index 0; a repeated id takes the last match.
     */
    @Override
    public void onSongPlay(int position, Song song) {
        if (callback != null) {
            ArrayList<Object> songs = new ArrayList<>();

            int songIndex = 0;
            int index = 0;
            for (Object item : items) {
                if (item instanceof Song) {
                    songs.add(item);
                    if (((Song) item).id == song.id) {
                        index = songIndex;
                    }
                    songIndex++;
                }
            }
            callback.onSongsPositionClicked(songs, index);
        }
    }

    @Override
    public void onSongLikeClicked(int position, Song model) {
        // Passes the song with no further listener to AppActions, which toggles its like state.
        AppActions.toggleLike(getActivity(), model, null);
    }

    @Override
    public void onSongMoreClicked(int position, Song model) {
        // Opens the options for this song through AppActions with the two flags true and false.
        AppActions.showSongOptions(getActivity(), model, true, false);
    }

    @Override
    public void onSongDeleted(int position, Song model) {

    }


    /**
     * Opens the billing web page at the subscription URL for this song, passing this fragment
     * along; nothing happens once detached.
     */
    @Override
    public void onSongClicked(final Song model) {
        if(getActivity()!=null) {
            showFragment(BillingWebFragment.newInstanceWithSong(AppActions.getSubscriptionUrl(), "Purchase Song", model, this), true);

        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-read on every resume, so a host implementing MediaItemListener is picked up before
        // songs are played.
        if (getActivity() instanceof MediaItemListener) {
            callback = (MediaItemListener) getActivity();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Undoes registerReceiver from onActivityCreated when the view goes away.
        adapter.unregisterReceiver();
    }

    @Override
    public void onPause() {
        super.onPause();
    }
}
