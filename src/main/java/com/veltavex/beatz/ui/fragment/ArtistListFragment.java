/*
 * Lists artists in a two-column grid, either all artists or only followed ones according to the
 * only_followed argument, 12 per request. offset counts the artists received, and hasMore compares
 * it with the server's totalCount. When the last item is on screen and no load runs, the scroll
 * listener appends a null placeholder, sets isLoadingMore and requests the next page. showArtists
 * drops that placeholder, appends the page and updates offset, hasMore and isLoadingMore. While
 * offline, the no-network layout replaces the grid, and its retry button restarts from offset 0.
 */
package com.veltavex.beatz.ui.fragment;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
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
import com.veltavex.beatz.net.dto.model.Artist;
import com.veltavex.beatz.net.dto.request.ArtistListRequest;
import com.veltavex.beatz.net.dto.response.ArtistListResponse;
import com.veltavex.beatz.ui.adapter.ArtistAdapter;
import com.veltavex.beatz.ui.customview.GridSpacingDecoration;
import com.veltavex.beatz.util.ApiFactory;
import com.veltavex.beatz.util.NetworkUtils;

import java.util.ArrayList;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Fragment for Artist listing logic.
 */

public class ArtistListFragment extends BaseFragment {

    /**
     * The fragment changes this list and then notifies artistAdapter; a trailing null is the
     * loading-more placeholder, not an artist.
     */
    private ArrayList<Artist> artists = new ArrayList<>();
    private int visibleItemCount = 0, totalItemCount = 0, firstVisiblePosition = 0;
    /**
     * The number of artists received so far, used as the next request's offset. E.g. with
     * totalCount 30 it is 12 after the first page, 24 after the second and 30 after the third,
     * when hasMore turns false.
     */
    private long offset;
    private boolean hasMore;
    /**
     * Set by the scroll listener before a next-page request and cleared in showArtists; while it
     * is true, scrolling starts no further request.
     */
    private boolean isLoadingMore;
    /**
     * Chooses followedArtists over artistList in loadArtists; read from the arguments in onCreate.
     */
    private boolean onlyFollowed;

    // Recycler views
    private RecyclerView recyclerView;

    // Adapter
    private ArtistAdapter artistAdapter;

    // Views to show loading, no network or empty info.
    private LinearLayout noNetworkLayout;
    /**
     * Swapped with noNetworkLayout by checkConnectivity and showArtists.
     */
    private FrameLayout containerLayout;
    private RelativeLayout progressLayout;
    private RelativeLayout emptyLayout;
    private Button retryButton;

    /**
     * Show all artists
     */
    public static ArtistListFragment newInstance() {
        return newInstance(false);
    }

    /**
     * Use boolean to either followed artist or all other.
     */
    public static ArtistListFragment newInstance(boolean onlyFollowed) {
        ArtistListFragment artistListFragment = new ArtistListFragment();
        Bundle arguments = new Bundle();
        arguments.putBoolean("only_followed", onlyFollowed);
        artistListFragment.setArguments(arguments);
        return artistListFragment;
    }

    /**
     * Returns without touching the list when offline, after checkConnectivity has shown the
     * no-network layout.
     */
    private void showArtists(ArtistListResponse.ArtistData data) {
        if (!checkConnectivity()) {
            return;
        }

        // An empty or missing page returns before offset, hasMore or isLoadingMore change.
        if (data == null || data.contentList == null || data.contentList.size() == 0) {
            // In case of nothing to show, show empty icon and message
            recyclerView.setVisibility(View.GONE);
            progressLayout.setVisibility(View.GONE);
            emptyLayout.setVisibility(View.VISIBLE);
            return;
        }

        // In case of loading more items, remove last item as it would be null
        if (artists.size() > 0 && artists.get(artists.size() - 1) == null) {
            // After the removal the size equals the removed index: 13 items with null at index 12
            // leave size 12, the position passed to notifyItemRemoved.
            artists.remove(artists.size() - 1);
            artistAdapter.notifyItemRemoved(artists.size());
        }

        artists.addAll(data.contentList);

        // Update adapter data, offset and more indicator
        long totalCount = data.totalCount;
        offset += data.contentList.size();
        hasMore = totalCount > offset;
        isLoadingMore = false;
        if (artistAdapter != null) {
            // The new items start at the old size, e.g. 12 existing plus 12 added give a range
            // starting at 12 with length 12.
            artistAdapter.notifyItemRangeInserted(artists.size() - data.contentList.size(), data.contentList.size());
        }

        // Update view
        recyclerView.setVisibility(View.VISIBLE);
        progressLayout.setVisibility(View.GONE);
        noNetworkLayout.setVisibility(View.GONE);
        containerLayout.setVisibility(View.VISIBLE);
        emptyLayout.setVisibility(View.GONE);
    }

    /**
     * Load data according to whether only followed artists to show or all other.
     */
    private void loadArtists() {
        // Returns early while the activity is finishing or when offline; in the offline case
        // checkConnectivity wires the retry button.
        if (getActivity().isFinishing() || !checkConnectivity()) {
            return;
        }

        // Show progress for the first request.
        if (offset == 0) {
            progressLayout.setVisibility(View.VISIBLE);
        }

        // Disable button to avoid repeated requests.
        retryButton.setEnabled(false);

        ArtistListRequest artistListRequest = new ArtistListRequest();
        // Each request asks for 12 artists starting at the current offset.
        artistListRequest.max = 12L;
        artistListRequest.offset = offset;

        // Make network request according to artist listing type
        Call<ArtistListResponse> call = onlyFollowed ? ApiFactory.createApi(getActivity()).followedArtists(artistListRequest) :
                ApiFactory.createApi(getActivity()).artistList(artistListRequest);

        // Only one of the two endpoints is called, chosen by onlyFollowed, and both replies are
        // handled the same way.
        call.enqueue(new Callback<ArtistListResponse>() {
            @Override
            public void onResponse(Call<ArtistListResponse> call, Response<ArtistListResponse> response) {
                try {
                    // getActivity() is null once the fragment has left its activity, so a late
                    // reply is ignored.
                    if (getActivity() == null) {
                        return;
                    }

                    ArtistListResponse artistListResponse = response.body();
                    // Needs an HTTP success status as well as a body before code is read; code 1
                    // is success, and any other code shows data.error in a dialog that goes back.
                    if (response.isSuccessful() && artistListResponse != null) {
                        if (artistListResponse.code == 1) {
                            showArtists(artistListResponse.data);

                        } else {
                            progressLayout.setVisibility(View.GONE);
                            showDialog(artistListResponse.data.error, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    getActivity().onBackPressed();
                                }
                            });
                        }
                    } else {
                        // An unsuccessful status or a null body gets the generic message, and the
                        // dialog's button leaves through onBackPressed.
                        progressLayout.setVisibility(View.GONE);
                        showDialog(getString(R.string.message_something_went_wrong), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                getActivity().onBackPressed();
                            }
                        });
                    }

                    retryButton.setEnabled(true);

                } catch (Exception e) {
                    // Exceptions while binding are only printed; the views stay as they were.
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Call<ArtistListResponse> call, Throwable t) {
                try {
                    if (getActivity() == null) {
                        return;
                    }

                    // Show dialog in case of failure and close screen on positive button click.
                    progressLayout.setVisibility(View.GONE);
                    retryButton.setEnabled(true);

                    showDialog(getString(R.string.message_something_went_wrong), new DialogInterface.OnClickListener() {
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

    /**
     * Returns false when offline, after replacing the container with the no-network layout and
     * attaching retryClickListener.
     */
    private boolean checkConnectivity() {
        if (!NetworkUtils.isConnected(getActivity())) {
            noNetworkLayout.setVisibility(View.VISIBLE);
            containerLayout.setVisibility(View.GONE);
            retryButton.setOnClickListener(retryClickListener);
            return false;
        }

        return true;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setBackEnabled(false);
        // The span lookup set in onCreateView reads artistAdapter, which exists from here on.
        artistAdapter = new ArtistAdapter(getActivity(), artists);
        recyclerView.setAdapter(artistAdapter);

        // Initiate request for data.
        offset = 0;
        // offset 0 makes loadArtists show the full-screen progress and fetch the first page.
        loadArtists();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        setActionBarTitle(getString(R.string.screen_title_artist));
        Bundle arguments = getArguments();
        if (arguments != null) {
            // Missing arguments leave onlyFollowed false, which lists all artists.
            onlyFollowed = arguments.getBoolean("only_followed");
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Clearing first drops items added by the activity or other fragments, so only menu_main's
        // items remain.
        menu.clear();
        inflater.inflate(R.menu.menu_main, menu);
    }

    /**
     * Inflate the layout for this fragment
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_tiles_list, container, false);

        // Recycler view for numerous display of artists.
        recyclerView = rootView.findViewById(R.id.recycler_view_view_all);
        // The spacing decoration uses two columns, matching the layout manager below and the
        // full-row span of 2 in the lookup.
        recyclerView.addItemDecoration(new GridSpacingDecoration(2, getResources().getDimensionPixelSize(R.dimen.thumb_recycler_view_spacing), true));
        final GridLayoutManager layoutManager = new GridLayoutManager(getActivity(), 2, GridLayoutManager.VERTICAL, false);
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // View type 0 takes the full row, view type 1 a single column
                switch (artistAdapter.getItemViewType(position)) {
                    case 0:
                        return 2;
                    case 1:
                        return 1;
                    default:
                        return -1;
                }
            }
        });

        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setHasFixedSize(true);

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // The counts are read on every scroll event, including ones that start no load.
                visibleItemCount = layoutManager.getChildCount();
                totalItemCount = layoutManager.getItemCount();
                firstVisiblePosition = layoutManager.findFirstVisibleItemPosition();

                if (!isLoadingMore && hasMore) {
                    // While more pages exist and none is loading, each scroll event while offline
                    // shows the message and returns before the end check.
                    if (!NetworkUtils.isConnected(getActivity())) {
                        showMessage(getString(R.string.no_internet_connection));
                        return;
                    }

                    // True once the last item is on screen, e.g. first visible 8 plus 4 visible
                    // reaches 12 of 12 items.
                    if ((visibleItemCount + firstVisiblePosition) >= totalItemCount) {
                        // Add a temporary item to show a progress bar
                        artists.add(null);
                        // The insert notice is posted to run after the scroll callback, because
                        // RecyclerView rejects adapter change notices made inside a scroll
                        // callback.
                        recyclerView.post(new Runnable() {
                            @Override
                            public void run() {
                                artistAdapter.notifyItemInserted(artists.size());
                            }
                        });
                        isLoadingMore = true;

                        // totalItemCount was read before the placeholder was added, so it equals
                        // the number of real artists already shown.
                        offset = totalItemCount;

                        // Get new set of data
                        loadArtists();
                    }
                }
            }
        });

        containerLayout = rootView.findViewById(R.id.frame_layout_view_all);
        noNetworkLayout = rootView.findViewById(R.id.no_network);
        emptyLayout = rootView.findViewById(R.id.empty_item);

        progressLayout = rootView.findViewById(R.id.progress);

        // The retry button is looked up inside the no-network layout, not the root.
        retryButton = noNetworkLayout.findViewById(R.id.button_retry_connection);

        // Reads the arguments without a null check, so only instances made by newInstance, which
        // always sets them, are supported.
        boolean onlyFollowedArtist = getArguments().getBoolean("only_followed");
        // Log the screen based on the current artist list type.
        if (onlyFollowedArtist) {
            AnalyticsTracker.logScreen(getActivity(), "FollowedArtistsListScreen");
        } else {
            AnalyticsTracker.logScreen(getActivity(), "ArtistsListScreen");
        }

        return rootView;
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
    }

    // Click listener to retry network connection
    private View.OnClickListener retryClickListener = new View.OnClickListener() {
        // Retry restarts from scratch: offset 0, an emptied list and a full adapter refresh before
        // the first page is requested again.
        @Override
        public void onClick(View view) {
            // Retry to load data
            offset = 0;
            artists.clear();
            artistAdapter.notifyDataSetChanged();
            loadArtists();
        }
    };
}
