/*
 * Shows a paged two-column grid of albums, playlists, concerts or charts, optionally limited to
 * one artist. onActivityCreated reads the arguments into fields, builds the adapter over the
 * shared mAlbums list and calls loadAlbums for the first page. Each reply goes through showAlbums,
 * which appends the page and advances offset, totalCount and hasMore. The scroll listener asks for
 * the next page once the last item is in view, marking it with a null loading row and the loading
 * flag so only one page request runs at a time. Without a network, checkConnectivity shows the
 * no-network view, whose retry button clears the list and restarts from offset zero.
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
import com.veltavex.beatz.net.dto.model.Album;
import com.veltavex.beatz.net.dto.request.AlbumListRequest;
import com.veltavex.beatz.net.dto.response.AlbumListResponse;
import com.veltavex.beatz.ui.adapter.AlbumAdapter;
import com.veltavex.beatz.ui.adapter.MediaAdapter;
import com.veltavex.beatz.ui.customview.GridSpacingDecoration;
import com.veltavex.beatz.util.ApiFactory;
import com.veltavex.beatz.util.AppPreferences;
import com.veltavex.beatz.util.NetworkUtils;

import java.util.ArrayList;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class AlbumListFragment extends BaseFragment implements MediaAdapter.OnItemClickListener {

    /**
     * Chooses the endpoint in loadAlbums and the screen opened in onItemClick; both switches
     * compare it exactly against upper-case names such as "ALBUMS".
     */
    private String kind;

    private Button mRetryButton;
    private RelativeLayout mProgressLayout;
    private LinearLayout mNoNetworkLayout;
    private FrameLayout mFrameLayout;
    private RecyclerView mRecyclerView;
    private RelativeLayout mEmptyLayout;
    /**
     * Backing list shared with AlbumAdapter; besides albums it can hold one trailing null while a
     * further page is being fetched.
     */
    private ArrayList<Album> mAlbums = new ArrayList<>();
    /**
     * Stays -1 when no artist is given; loadAlbums sets the request's artist filter only when this
     * is above zero.
     */
    private long artistId = -1;
    /**
     * offset counts the albums already received and is sent as the request offset; totalCount is
     * the server's total, and hasMore stays true while it exceeds offset.
     */
    private long offset, totalCount;

    /**
     * Refreshed from the layout manager on every scroll event to decide whether the end of the
     * list is in view.
     */
    private int  visibleItemCount, totalItemCount, firstVisibleItem;
    /**
     * Set when a page request starts from scrolling and cleared in showAlbums, so the scroll
     * listener cannot start a second request meanwhile.
     */
    private boolean loading;
    private boolean hasMore;
    private AlbumAdapter adapter;

    /**
     * Stores the artist id, kind and title as arguments so they survive re-creation; onCreateView
     * and onActivityCreated read them back.
     */
    public static AlbumListFragment newInstance(long artistId, String title, String kind) {
        AlbumListFragment fragment = new AlbumListFragment();
        Bundle args = new Bundle();
        args.putLong("artistId", artistId);
        args.putString("kind", kind);
        args.putString("title", title);
        fragment.setArguments(args);
        return fragment;
    }

    public static AlbumListFragment newInstance(String title, String kind) {
        // Passes -1 as artist id, which onCreateView and loadAlbums treat as no artist.
        return newInstance(-1, title, kind);
    }

    public AlbumListFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed so onCreateOptionsMenu is called and menu_main is inflated.
        setHasOptionsMenu(true);
    }

    /**
     * Builds a request for 12 items starting at offset, picks the endpoint by kind and enqueues
     * it; the reply arrives asynchronously, so the callbacks touch views only while an activity is
     * still attached.
     */
    private void loadAlbums() {
        if (!getActivity().isFinishing()) {
            if (checkConnectivity()) {
                // Only the first page shows the full-screen progress; later pages rely on the null
                // loading row instead.
                if (offset == 0) {
                    mProgressLayout.setVisibility(View.VISIBLE);
                }
                // Disabled while a request is in flight and re-enabled in the callbacks.
                mRetryButton.setEnabled(false);

                AlbumListRequest request = new AlbumListRequest();
                if (artistId > 0) {
                    request.artistId = artistId;
                }
                request.max = 12;
                request.offset = offset;
                //hit api to get album list
                Call<AlbumListResponse> call = null;
                // A String switch matches exactly, so a kind such as "GENRES" or any other value
                // reaches the default branch and leaves call null.
                switch (kind) {
                    case "ALBUMS":
                        call = ApiFactory.createApi(getActivity()).albumList(request);
                        break;
                    case "PLAYLISTS":
                        call = ApiFactory.createApi(getActivity()).playlistList(request);
                        break;
                    case "CONCERTS":
                        call = ApiFactory.createApi(getActivity()).concertList(request);
                        break;
                    case "CHARTS":
                        call = ApiFactory.createApi(getActivity()).chartList(request);
                        break;
                    default:
                        break;
                }
                // No endpoint for this kind: hides progress and shows an error dialog whose button
                // leaves the screen.
                if (call == null) {
                    mProgressLayout.setVisibility(View.GONE);
                    showDialog(getString(R.string.message_something_went_wrong), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            getActivity().onBackPressed();
                        }
                    });
                } else
                    call.enqueue(new Callback<AlbumListResponse>() {
                        @Override
                        public void onFailure(Call<AlbumListResponse> call, Throwable t) {
                            try {
                                // The callback can arrive after the fragment is detached;
                                // getActivity is then null and nothing is touched. Any exception
                                // thrown inside is only printed.
                                if (getActivity() != null) {
                                    mProgressLayout.setVisibility(View.GONE);
                                    mRetryButton.setEnabled(true);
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
                        public void onResponse(Call<AlbumListResponse> call, Response<AlbumListResponse> response) {

                            try {
                                if (getActivity() != null) {
                                    AlbumListResponse res = response.body();
                                    if (response.isSuccessful() && res != null) {
                                        // Only code 1 counts as success: the page is shown and the
                                        // reply's server timestamp is stored in preferences.
                                        if (res.code == 1) {
                                            showAlbums(res.data);
                                            AppPreferences.setServerTimestamp(getActivity().getApplicationContext(), res.timestamp);
                                        } else {
                                            // Other codes carry an error text in data, shown in a
                                            // dialog that goes back when confirmed.
                                            showDialog(res.data.error, new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    getActivity().onBackPressed();
                                                }
                                            });
                                            mProgressLayout.setVisibility(View.GONE);
                                        }
                                    } else {
                                        mProgressLayout.setVisibility(View.GONE);
                                        showDialog(getString(R.string.message_something_went_wrong), new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                getActivity().onBackPressed();
                                            }
                                        });

                                    }
                                    mRetryButton.setEnabled(true);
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
     * Appends one page to mAlbums and notifies the adapter of the inserted range. Example: 12
     * albums plus a null loading row, totalCount 30, offset already 12; a page of 12 drops the
     * null, grows the list to 24, moves offset to 24 and keeps hasMore true; a following page of 6
     * makes offset 30 and hasMore false.
     */
    private void showAlbums(AlbumListResponse.AlbumData data) {
        if (checkConnectivity()) {
            // An empty or missing page hides the grid and shows the empty view, even if earlier
            // pages were on screen.
            if (data != null && data.contentList != null && data.contentList.size() != 0) {

                // drop the trailing null that marks the loading row
                if (mAlbums.size() > 0 && mAlbums.get(mAlbums.size() - 1) == null) {
                    mAlbums.remove(mAlbums.size() - 1);
                    adapter.notifyItemRemoved(mAlbums.size());
                }


                mAlbums.addAll(data.contentList);
                totalCount = data.totalCount;
                offset += data.contentList.size();
                hasMore = (totalCount > offset);
                loading = false;


                if (adapter != null) {
                    // The range starts at the first new index: a page of 12 appended to 12 albums
                    // inserts positions 12 through 23.
                    adapter.notifyItemRangeInserted(mAlbums.size() - data.contentList.size(), data.contentList.size());
                }
                mRecyclerView.setVisibility(View.VISIBLE);
                mProgressLayout.setVisibility(View.GONE);
                mNoNetworkLayout.setVisibility(View.GONE);
                mFrameLayout.setVisibility(View.VISIBLE);
                mEmptyLayout.setVisibility(View.GONE);
            } else {
                mRecyclerView.setVisibility(View.GONE);
                mProgressLayout.setVisibility(View.GONE);
                mEmptyLayout.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Returns false after showing the no-network view and wiring the retry button; loadAlbums and
     * showAlbums then skip their work.
     */
    private boolean checkConnectivity() {
        if (!NetworkUtils.isConnected(getActivity())) {
            mNoNetworkLayout.setVisibility(View.VISIBLE);
            mFrameLayout.setVisibility(View.GONE);

            mRetryButton.setOnClickListener(retryListener);
            return false;
        }
        return true;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_tiles_list, container, false);
        mRecyclerView = view.findViewById(R.id.recycler_view_view_all);
        // Spacing decoration for a grid of 2 columns, matching the layout manager's span count.
        mRecyclerView.addItemDecoration(new GridSpacingDecoration(2, getResources().getDimensionPixelSize(R.dimen.thumb_recycler_view_spacing), true));
        final GridLayoutManager layoutManager = new GridLayoutManager(getActivity(), 2, GridLayoutManager.VERTICAL, false);
        // View type 0 spans both columns and type 1 takes one. The lookup reads adapter, which is
        // created only in onActivityCreated.
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                switch (adapter.getItemViewType(position)) {
                    case 0:
                        return 2;
                    case 1:
                        return 1;
                    default:
                        return -1;
                }
            }
        });
        mRecyclerView.setLayoutManager(layoutManager);
        mRecyclerView.setHasFixedSize(true);

        // Requests the next page when the last item is visible. Example: 12 items, first visible 8
        // and 4 children gives 8 + 4 >= 12, so a null loading row is added, offset becomes 12 and
        // loadAlbums runs.
        mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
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
                        mAlbums.add(null);
                        // The insert notification is posted to run after the current scroll
                        // callback instead of during it.
                        recyclerView.post(new Runnable() {
                            @Override
                            public void run() {
                                adapter.notifyItemInserted(mAlbums.size());
                            }
                        });
                        // Set before the request so further scroll events do not start another
                        // one.
                        loading = true;
                        // totalItemCount was read before the null row was added, so it equals the
                        // number of items already loaded.
                        offset = totalItemCount;
                        loadAlbums();
                    }
                }
            }
        });

        mFrameLayout = view.findViewById(R.id.frame_layout_view_all);
        mNoNetworkLayout = view.findViewById(R.id.no_network);
        mEmptyLayout = view.findViewById(R.id.empty_item);
        mProgressLayout = view.findViewById(R.id.progress);
        mRetryButton = mNoNetworkLayout.findViewById(R.id.button_retry_connection);
        // Logs one analytics screen name; an artist id above zero wins over kind, and kind is
        // matched ignoring case here.
        if (getArguments().getLong("artistId") > 0) {
            AnalyticsTracker.logScreen(getActivity(), "ArtistsAlbumListScreen");
        } else if (getArguments().getString("kind").equalsIgnoreCase("CHARTS")) {
            AnalyticsTracker.logScreen(getActivity(), "ChartsScreen");
        } else if (getArguments().getString("kind").equalsIgnoreCase("ALBUMS")) {
            AnalyticsTracker.logScreen(getActivity(), "AlbumsListScreen");
        } else if (getArguments().getString("kind").equalsIgnoreCase("CONCERTS")) {
            AnalyticsTracker.logScreen(getActivity(), "ConcertsScreen");
        } else if (getArguments().getString("kind").equalsIgnoreCase("PLAYLISTS")) {
            AnalyticsTracker.logScreen(getActivity(), "TracksScreen");
        }
        return view;
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Runs after onCreateView, whose views it needs; arguments become fields before the
        // adapter is built and the first page is requested.
        setBackEnabled(false);
        Bundle bundle = getArguments();
        if (bundle != null) {
            artistId = bundle.getLong("artistId");
            kind = bundle.getString("kind");
            setActionBarTitle(bundle.getString("title"));
        }

        adapter = new AlbumAdapter(getActivity(), mAlbums);
        mRecyclerView.setAdapter(adapter);
        adapter.setListener(this);
        offset = 0;
        loadAlbums();
    }

    /**
     * Restarts from scratch with offset zero and an empty list, so showAlbums rebuilds the grid
     * from the first page.
     */
    private View.OnClickListener retryListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            offset = 0;
            mAlbums.clear();
            adapter.notifyDataSetChanged();
            loadAlbums();
        }
    };

    /**
     * Looks the album up by position in mAlbums, ignoring item and items; ALBUMS opens album
     * details, GENRES a genre song list, and the other three kinds an album song list, while any
     * other kind does nothing.
     */
    @Override
    public void onItemClick(int position, Object item, ArrayList items) {
        Album album = mAlbums.get(position);
        switch (kind) {
            case "ALBUMS":
                showFragment(AlbumDetailFragment.newInstance(album), true);
                break;
            case "GENRES":
                showFragment(SongListFragment2.newInstanceForGenre(album.title, album.id), true);
                break;
            case "PLAYLISTS":
            case "CHARTS":
            case "CONCERTS":
                showFragment(SongListFragment2.newInstanceForAlbum(album.title, album.id), true);
                break;
        }
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Clears entries added by others before inflating menu_main, so only its items show.
        menu.clear();
        inflater.inflate(R.menu.menu_main, menu);
    }
}
