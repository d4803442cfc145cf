/*
 * Displays a two-column grid of artists similar to one artist and loads more of them as the user
 * scrolls. newInstance stores the first page and the artist id as arguments. onActivityCreated
 * seeds the shared artists list and the hasMore flag from them. When the last row comes on screen,
 * the scroll listener from onCreateView appends a null placeholder and calls loadArtists, which
 * requests the next page. showArtists then swaps the placeholder for the results and advances
 * offset, totalCount and hasMore, while the loading flag stops a second request until showArtists
 * clears it.
 */
package com.veltavex.beatz.ui.fragment;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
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
import com.veltavex.beatz.net.dto.request.ArtistListRequest;
import com.veltavex.beatz.net.dto.response.ArtistDetailsResponse;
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
 * Shows similar artists in a two-column grid. The first list comes from the fragment arguments,
 * and loadArtists fetches further pages of 12 similar artists from artistList and appends them.
 */
public class ArtistSimilarFragment extends BaseFragment {

    private RecyclerView recyclerView;
    private FrameLayout contentFrame;
    private RelativeLayout emptyLayout;
    private RelativeLayout progressLayout;

    /**
     * Bundle key shared by newInstance and onActivityCreated for the serialized first page of
     * similar artists.
     */
    private static String argArtist = "similarArtist";
    private ArtistDetailsResponse.ArtistSimilarArtist similarArtist;

    /**
     * Backing list the adapter is notified about after each change. While a page is being fetched,
     * its last entry is a null placeholder, which showArtists removes before appending.
     */
    private ArrayList<Artist> artists = new ArrayList<>();
    private ArtistAdapter adapter;

    /**
     * loading is true from the moment the scroll listener adds the placeholder until showArtists
     * handles a non-empty page, so further scrolling cannot start duplicate requests.
     */
    private boolean loading;
    /**
     * True while totalCount exceeds the number of artists loaded; the scroll listener requests
     * nothing once it is false.
     */
    private boolean hasMore;
    private long totalCount;
    /**
     * Number of real artists already loaded, sent as the request offset; the scroll listener sets
     * it from itemCount right before each paged request.
     */
    private long offset;
    private long artistId;

    /**
     * Layout-manager snapshots taken on every scroll event to decide whether the end of the grid
     * is visible.
     */
    private int childCount;
    private int itemCount;
    private int firstVisiblePosition;
    private LinearLayout noNetworkLayout;
    private Button retryButton;

    /**
     * The arguments bundle is how the first page and the artist id reach the fragment;
     * onActivityCreated reads both back.
     */
    public static ArtistSimilarFragment newInstance(ArtistDetailsResponse.ArtistSimilarArtist similarArtists, long artistId){
        ArtistSimilarFragment fragment = new ArtistSimilarFragment();
        Bundle arguments = new Bundle();
        arguments.putSerializable(argArtist, similarArtists);
        arguments.putLong("artistId", artistId);
        fragment.setArguments(arguments);

        return fragment;
    }

    // fetch artists items
    private void loadArtists() {
        // getActivity is dereferenced without a null check, so this must only run while the
        // fragment is attached.
        if (getActivity().isFinishing()) return;

        // When it returns false, hasNetwork has already switched to the no-network layout and
        // wired the retry button.
        if (!hasNetwork()) return;

        // The full-screen progress layout is only for the first page; later pages show the
        // placeholder row at the end of the grid instead.
        if (offset == 0)progressLayout.setVisibility(View.VISIBLE);
        // Disabled while the request is in flight and re-enabled by whichever callback runs with
        // the fragment still attached, so retry cannot start a second load meanwhile.
        retryButton.setEnabled(false);

        // create params
        ArtistListRequest params = new ArtistListRequest();
        // Each request asks for at most 12 artists starting at the current offset.
        params.max = 12L;
        params.offset = offset;
        // The artist's id asks for the artists similar to it.
        params.artistId = artistId;

        // The callbacks run after the request completes, when the fragment may already be
        // detached, so each one first returns if getActivity is null.
        ApiFactory.createApi(getActivity()).artistList(params).enqueue(new Callback<ArtistListResponse>() {
            @Override
            public void onFailure(Call<ArtistListResponse> call, Throwable t) {
                try {
                    if (getActivity() == null) return;

                    progressLayout.setVisibility(View.GONE);
                    retryButton.setEnabled(true);
                    // Acknowledging the dialog leaves the screen through onBackPressed rather than
                    // retrying the request.
                    showDialog(getString(R.string.message_something_went_wrong), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            getActivity().onBackPressed();
                        }
                    });
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

            @Override
            public void onResponse(Call<ArtistListResponse> call, Response<ArtistListResponse> response) {
                try {
                    if (getActivity() == null) return;

                    ArtistListResponse data = response.body();

                    // Three outcomes: an HTTP success whose body code is 1 is displayed; a success
                    // with any other code shows the server's text from data.data.error; anything
                    // else, including a missing body, shows the generic message.
                    if (response.isSuccessful() && data != null) {
                        if (data.code == 1) {
                            showArtists(data.data);
                        } else {
                            progressLayout.setVisibility(View.GONE);
                            showDialog(data.data.error, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    getActivity().onBackPressed();
                                }
                            });
                        }
                    } else {
                        progressLayout.setVisibility(View.GONE);
                        showDialog(getString(R.string.message_something_went_wrong), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                getActivity().onBackPressed();
                            }
                        });
                    }

                    // Reached after any of the three branches, so retry becomes usable again
                    // whatever the response was.
                    retryButton.setEnabled(true);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Merges a fetched page into the list. Example: 12 artists plus the placeholder and a
     * 12-artist reply. The placeholder at index 12 is removed and the list grows to 24, then
     * notifyItemRangeInserted(12, 12) is sent. offset goes from 12 to 24, and with totalCount 30
     * hasMore stays true.
     */
    private void showArtists(ArtistListResponse.ArtistData data) {
        if (!hasNetwork()) return;

        // An empty or missing page swaps the grid for the empty layout and leaves the list, offset
        // and loading flag as they were.
        if (data == null || data.contentList == null || data.contentList.size() == 0) {
            recyclerView.setVisibility(View.GONE);
            emptyLayout.setVisibility(View.VISIBLE);
        } else {
            // remove last loading item
            if (artists.size() > 0 && artists.get(artists.size() - 1) == null) {
                artists.remove(artists.size() - 1);
                // After removal, artists.size() equals the placeholder's old index, which is the
                // position the adapter has to drop.
                adapter.notifyItemRemoved(artists.size());
            }

            artists.addAll(data.contentList);
            // increase counts
            totalCount = data.totalCount;
            // offset grows by the number of artists received, so hasMore turns false once the
            // loaded count reaches totalCount.
            offset = offset + data.contentList.size();
            hasMore = totalCount > offset;
            loading = false;
            if (adapter != null) {
                adapter.notifyItemRangeInserted(artists.size() - data.contentList.size(), data.contentList.size());
            }

            // update views
            recyclerView.setVisibility(View.VISIBLE);
            progressLayout.setVisibility(View.GONE);
            noNetworkLayout.setVisibility(View.GONE);
            contentFrame.setVisibility(View.VISIBLE);
            emptyLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Returns false when offline and, as a side effect, replaces the content with the no-network
     * layout and attaches retryListener to its button.
     */
    private boolean hasNetwork() {
        if (!NetworkUtils.isConnected(getActivity())) {
            noNetworkLayout.setVisibility(View.VISIBLE);
            contentFrame.setVisibility(View.GONE);
            retryButton.setOnClickListener(retryListener);
            return false;
        }
        return true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_artist_similar_list, container, false);

        recyclerView = rootView.findViewById(R.id.recycler_view_view_artist_similar);
        // Spacing for two columns, matching the span count of 2 given to the GridLayoutManager
        // below.
        recyclerView.addItemDecoration(new GridSpacingDecoration(2, getResources().getDimensionPixelSize(R.dimen.thumb_recycler_view_spacing), true));
        final GridLayoutManager layoutManager = new GridLayoutManager(getActivity(), 2,LinearLayoutManager.VERTICAL,false);
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // View type 0 spans both columns, such as a full-width row, and type 1 takes a
                // single column.
                switch (adapter.getItemViewType(position)) {
                    case 0:
                        return 2;
                    case 1:
                        return 1;
                }

                return -1;
            }
        });
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setHasFixedSize(true);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                childCount = layoutManager.getChildCount();
                itemCount = layoutManager.getItemCount();
                firstVisiblePosition = layoutManager.findFirstVisibleItemPosition();

                // Nothing is requested while a page is pending or once every counted artist is
                // loaded. When offline, only a message is shown and the list is left untouched.
                if (!loading && hasMore) {
                    if (!NetworkUtils.isConnected(getActivity())) {
                        showMessage(getString(R.string.no_internet_connection));
                    } else {
                        // last item is visible
                        if ((childCount + firstVisiblePosition) >= itemCount) {
                            // show more loading
                            artists.add(null);
                            // The null entry shows as the loading row. itemCount was read before
                            // it was added, so it counts only real artists and becomes the next
                            // offset: 12 loaded artists give offset 12.
                            adapter.notifyItemInserted(artists.size() - 1);
                            loading = true;
                            // update offset
                            offset = itemCount;
                            loadArtists();
                        }
                    }
                }
            }
        });

        contentFrame = rootView.findViewById(R.id.frame_layout_view_all);
        noNetworkLayout = rootView.findViewById(R.id.no_network);
        emptyLayout = rootView.findViewById(R.id.empty_item);
        progressLayout = rootView.findViewById(R.id.progress);
        retryButton = noNetworkLayout.findViewById(R.id.button_retry_connection);

        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // backEnabled feeds BaseFragment.setToolbarImageBackground in onStart, so false selects
        // resetToolbarColor.
        setBackEnabled(false);

        Bundle arguments = getArguments();
        if (arguments != null){
            similarArtist = (ArtistDetailsResponse.ArtistSimilarArtist) arguments.getSerializable(argArtist);
            artistId = arguments.getLong("artistId");
        }

        // With no first page in the arguments, hasMore stays false, so scrolling never fetches and
        // only the retry button can start a load.
        if (similarArtist != null){
            artists.addAll(similarArtist.contentList);
            // For example, totalCount 30 with 12 artists in the first page leaves hasMore true.
            hasMore = similarArtist.totalCount > artists.size();
        }

        adapter = new ArtistAdapter(getActivity(), artists);
        recyclerView.setAdapter(adapter);

        // This is not the loaded count; the scroll listener overwrites offset with itemCount
        // before the first paged request.
        offset = 0;

        // No first page means the empty layout is shown straight away, with no request made.
        if (artists.size() == 0) {
            recyclerView.setVisibility(View.VISIBLE);
            progressLayout.setVisibility(View.GONE);
            emptyLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Retry empties the artists list and restarts paging at offset 0.
     */
    private View.OnClickListener retryListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // With offset 0, loadArtists shows the full-screen progress layout. The adapter is
            // told about the clear before new artists are inserted from position 0.
            offset = 0;
            artists.clear();
            adapter.notifyDataSetChanged();
            loadArtists();
        }
    };

    @Override
    public void onResume() {
        super.onResume();
    }
}
