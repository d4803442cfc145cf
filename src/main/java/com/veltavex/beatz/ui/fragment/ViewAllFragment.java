/*
 * Shows a two-column grid of content items for one section and loads more pages from the section's
 * URL as the user scrolls. onCreate seeds the list with the CONTENT argument and reads URL and
 * TITLE. onCreateView builds the grid, the scroll listener and the status layouts, and
 * onActivityCreated attaches a MusicListAdapter over the same items list. When the scroll reaches
 * the end, the listener appends a null placeholder and calls loadItems, which repeats the URL's
 * query with the current offset. showItems then removes the placeholder and appends the page. When
 * offline, the no-network layout is shown, and its retry button reloads from offset 0.
 */
package com.veltavex.beatz.ui.fragment;

import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.veltavex.beatz.R;
import com.veltavex.beatz.net.dto.response.HomeResponse;
import com.veltavex.beatz.ui.adapter.MusicListAdapter;
import com.veltavex.beatz.ui.customview.GridSpacingDecoration;
import com.veltavex.beatz.util.ApiFactory;
import com.veltavex.beatz.util.AppActions;
import com.veltavex.beatz.util.NetworkUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ViewAllFragment extends BaseFragment {

    /**
     * Shared with the adapter. A null entry at the end marks a page being loaded.
     */
    private ArrayList<Object> items = new ArrayList<>();

    private MusicListAdapter adapter;
    private RecyclerView recyclerView;
    private FrameLayout frameLayout;
    private LinearLayout noNetworkLayout;
    private RelativeLayout emptyLayout, progressLayout;
    /**
     * hasMoreItems starts true only when a URL was passed in. isLoading blocks further page
     * requests until showItems clears it.
     */
    private boolean hasMoreItems, isLoading;
    private Button retryButton;
    private long offset;
    /**
     * Refreshed from the layout manager on each onScrolled call and read only there.
     */
    private int visibleItemCount, totalItemCount, firstVisibleItem;
    private String url = "";
    /**
     * Retry restarts paging from scratch. It empties the list, including the items passed in
     * arguments, and sets offset to 0 before loading again.
     */
    private View.OnClickListener retryClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            offset = 0;
            items.clear();
            adapter.notifyDataSetChanged();
            loadItems();
        }
    };

    private void loadItems() {
        try {
            if (!getActivity().isFinishing()) {
                // When offline, checkConnectivity has already swapped in the no-network layout and
                // set up retry, so no request is sent.
                if (!checkConnectivity()) return;
                // Only the first page shows the full-screen progress. Later pages rely on the null
                // placeholder row.
                if (offset == 0)
                    progressLayout.setVisibility(View.VISIBLE);
                retryButton.setEnabled(false);
                // Every query parameter of the section URL is copied into a map, keeping only the
                // first value of a repeated name, and then offset is overwritten. For example, a
                // URL with type=a&offset=0, loaded at offset 20, sends type=a and offset=20.
                Uri uri = Uri.parse(url);
                Set<String> queryParams = uri.getQueryParameterNames();
                Map<String, String> map = new HashMap<>();
                for (String param : queryParams) {
                    map.put(param, uri.getQueryParameter(param));
                }
                map.put("offset", String.valueOf(offset));
                // The response is parsed with HomeFragment2's HomeDeserializer, so this screen
                // reads the same HomeResponse shape as that fragment.
                Gson gson = new GsonBuilder().registerTypeAdapter(HomeResponse.class, new HomeFragment2.HomeDeserializer()).create();
                ApiFactory.createApi(getActivity(), gson).content(map).enqueue(new Callback<HomeResponse>() {
                    @Override
                    public void onResponse(Call<HomeResponse> call, Response<HomeResponse> response) {
                        try {
                            if (getActivity() != null) {
                                HomeResponse homeResponse = response.body();
                                // All error dialogs here go back on dismiss instead of retrying.
                                // This covers a non-success response, a code other than 1 and a
                                // transport failure.
                                if (!response.isSuccessful() || homeResponse == null) {
                                    progressLayout.setVisibility(View.GONE);
                                    showDialog(getString(R.string.message_something_went_wrong), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            getActivity().onBackPressed();
                                        }
                                    });
                                } else if (homeResponse.code == 1) {
                                    // On code 1, only the first section's content list and total
                                    // count are used.
                                    showItems(homeResponse.data.get(0).contentList, homeResponse.data.get(0).totalCount);
                                } else {
                                    progressLayout.setVisibility(View.GONE);
                                    showDialog(homeResponse.responseMsg, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            getActivity().onBackPressed();
                                        }
                                    });
                                }
                                retryButton.setEnabled(true);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onFailure(Call<HomeResponse> call, Throwable t) {
                        try {
                            if (getActivity() != null) {
                                progressLayout.setVisibility(View.GONE);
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
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The parameter is the new page and shadows the field, so this.items is the shared list.
     */
    private void showItems(ArrayList<Object> items, long totalCount) {
        // Connectivity is checked again after the response arrives. If the connection was lost in
        // the meantime, the no-network layout is shown and the page is not added.
        if (!checkConnectivity())
            return;
        // An empty or null page replaces the whole grid with the empty layout. Items, offset and
        // the loading flags stay as they were.
        if (items == null || items.isEmpty()) {
            recyclerView.setVisibility(View.GONE);
            progressLayout.setVisibility(View.GONE);
            emptyLayout.setVisibility(View.VISIBLE);
            return;
        }
        // The trailing null added by the scroll listener is dropped before the page is appended.
        // notifyItemRemoved gets its old index, which after removal equals the new size.
        if(this.items.size() > 0 && this.items.get(this.items.size()-1) == null){
            this.items.remove(this.items.size()-1);
            adapter.notifyItemRemoved(this.items.size());
        }
        this.items.addAll(items);
        // offset advances by the number of items received, for example from 20 to 30 for a page of
        // 10, and more pages follow while the section's total is larger.
        hasMoreItems = totalCount > (offset += items.size());
        this.isLoading = false;
        if (adapter != null)
            adapter.notifyItemRangeInserted(this.items.size() - items.size(), items.size());
        recyclerView.setVisibility(View.VISIBLE);
        progressLayout.setVisibility(View.GONE);
        noNetworkLayout.setVisibility(View.GONE);
        frameLayout.setVisibility(View.VISIBLE);
        emptyLayout.setVisibility(View.GONE);
    }

    /**
     * Returns false when offline, after showing the no-network layout over the grid and pointing
     * retry at retryClickListener.
     */
    private boolean checkConnectivity() {
        if (!NetworkUtils.isConnected(getActivity())) {
            noNetworkLayout.setVisibility(View.VISIBLE);
            frameLayout.setVisibility(View.GONE);
            retryButton.setOnClickListener(retryClickListener);
            return false;
        }
        return true;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setBackEnabled(false);
        // The adapter is built over items, which already holds the CONTENT from onCreate. The
        // first page therefore shows without any request.
        adapter = new MusicListAdapter(getActivity(), items);
        AppActions.setupCarouselClicks(getActivity(), adapter);
        recyclerView.setAdapter(adapter);
        // offset is 0 even though items already holds the seeded content. The scroll listener
        // later sets offset from the layout manager's item count.
        offset = 0;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        if (getArguments() != null) {
            if (getArguments().containsKey("CONTENT")) {
                // The CONTENT argument must hold a Serializable collection, because a null value
                // would make addAll throw.
                items.addAll((Collection<?>) getArguments().getSerializable("CONTENT"));
                url = getArguments().getString("URL");
                // With no URL there is nothing to page from, so scrolling never starts a load.
                hasMoreItems = !TextUtils.isEmpty(url);
            }
            setActionBarTitle(getArguments().getString("TITLE"));
        } else {
            setActionBarTitle(getString(R.string.screen_title_browse));
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        menu.clear();
        inflater.inflate(R.menu.menu_main, menu);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_tiles_list, container, false);
        recyclerView = v.findViewById(R.id.recycler_view_view_all);
        recyclerView.addItemDecoration(new GridSpacingDecoration(2, getResources().getDimensionPixelSize(R.dimen.thumb_recycler_view_spacing), true));
        final GridLayoutManager layoutManager = new GridLayoutManager(getActivity(), 2, GridLayoutManager.VERTICAL, false);
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // view type 0 spans the full row, view type 1 takes one column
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
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setHasFixedSize(true);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(final RecyclerView recyclerView, int dx, int dy) {
                visibleItemCount = layoutManager.getChildCount();
                totalItemCount = layoutManager.getItemCount();
                firstVisibleItem = layoutManager.findFirstVisibleItemPosition();
                // A load starts only when none is running and more items remain. When offline,
                // scrolling shows a message instead.
                if (!isLoading && hasMoreItems) {
                    if (!NetworkUtils.isConnected(getActivity())) {
                        showMessage(getString(R.string.no_internet_connection));
                    } else if ((visibleItemCount + firstVisibleItem) >= totalItemCount) {
                        // The null placeholder is added at once, but the adapter is notified in a
                        // posted runnable. This runs after the scroll callback, because
                        // RecyclerView rejects adapter updates made inside one.
                        items.add(null);
                        recyclerView.post(new Runnable() {
                            @Override
                            public void run() {
                                adapter.notifyItemInserted(items.size());
                            }
                        });
                        isLoading = true;
                        // offset becomes the item count read before the placeholder was added. It
                        // therefore counts every item shown, including the CONTENT seeded from
                        // arguments.
                        offset = totalItemCount;
                        loadItems();
                    }
                }
            }
        });
        frameLayout = v.findViewById(R.id.frame_layout_view_all);
        noNetworkLayout = v.findViewById(R.id.no_network);
        emptyLayout = v.findViewById(R.id.empty_item);
        progressLayout = v.findViewById(R.id.progress);
        // The retry button lives inside the no-network layout, so it is looked up there.
        retryButton = noNetworkLayout.findViewById(R.id.button_retry_connection);
        return v;
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
    }

}
