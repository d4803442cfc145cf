/*
 * Template for two-column paged grids. Subclasses supply the title, an initViews that prepares the
 * adapter, and a loadData that fetches a page; appendItems merges a fetched page and its total
 * into the list. onActivityCreated attaches the adapter and starts the first load through refresh.
 * Once the end of the grid is visible, the scroll listener adds a null placeholder row and calls
 * refresh again. appendItems replaces the placeholder and updates offset, totalCount, hasMore and
 * loading, which the scroll listener reads to decide the next load.
 */
package com.veltavex.beatz.ui.fragment;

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
import com.veltavex.beatz.ui.adapter.MediaAdapter;
import com.veltavex.beatz.ui.customview.GridSpacingDecoration;
import com.veltavex.beatz.util.NetworkUtils;

import java.util.List;

public abstract class TilesListFragment extends BaseFragment {

    protected RecyclerView recyclerView;
    protected FrameLayout contentFrame;
    protected RelativeLayout emptyLayout;
    protected RelativeLayout progressLayout;

    protected LinearLayout noNetworkLayout;
    protected Button retryButton;

    protected MediaAdapter adapter;
    /**
     * List shown by the adapter; a trailing null marks the loading row while a page is pending.
     */
    protected List<Object> items;

    /**
     * loading blocks further scroll-triggered loads until appendItems handles a page. hasMore
     * stays true while totalCount exceeds the number of items loaded.
     */
    protected boolean loading;
    protected boolean hasMore;
    protected long totalCount;
    /**
     * Count of items already loaded; the scroll listener sets it from itemCount before each paged
     * load.
     */
    protected long offset;

    protected int visibleCount;
    protected int itemCount;
    protected int firstVisiblePosition;

    /**
     * Redeclared abstract so every subclass must provide a title; onCreate copies it into
     * BaseFragment so that onStart applies it.
     */
    @Override
    public abstract String getActionBarTitle();
    /**
     * refresh calls loadData after its network and progress handling. initViews runs in
     * onActivityCreated just before adapter is set on the RecyclerView.
     */
    public abstract void loadData();
    public abstract void initViews();

    protected void refresh() {
        // getActivity is dereferenced unchecked, so the fragment must be attached.
        if (getActivity().isFinishing()) return;

        if (!isNetworkAvailable()) return;

        // Only the first page uses the full-screen progress layout; later pages rely on the
        // placeholder row.
        if (offset == 0)
            progressLayout.setVisibility(View.VISIBLE);

        loadData();
    }

    /**
     * When offline, shows the no-network layout, hides the content and attaches retryListener
     * before returning false.
     */
    protected boolean isNetworkAvailable() {
        if (!NetworkUtils.isConnected(getActivity())) {
            noNetworkLayout.setVisibility(View.VISIBLE);
            contentFrame.setVisibility(View.GONE);
            retryButton.setOnClickListener(retryListener);
            return false;
        }
        return true;
    }

    public void showEmptyView() {
        recyclerView.setVisibility(View.GONE);
        progressLayout.setVisibility(View.GONE);
        emptyLayout.setVisibility(View.VISIBLE);
    }

    /**
     * A null list or a total of 0 shows the empty view. Example: 20 items plus the placeholder, a
     * 20-item page and total 50. The placeholder at index 20 goes and the list reaches 40, then
     * range (20, 20) is inserted. offset moves from 20 to 40, and hasMore stays true.
     */
    public void appendItems(List items, long total) {
        if (!isNetworkAvailable()) return;

        if (items == null || total == 0) {
            showEmptyView();
        } else {
            // remove last loading item
            if (this.items.size() > 0 && this.items.get(this.items.size() - 1) == null) {
                this.items.remove(this.items.size() - 1);
                // After removal, the list size equals the placeholder's old index.
                adapter.notifyItemRemoved(this.items.size());
            }

            this.items.addAll(items);
            totalCount = total;
            offset = offset + items.size();
            hasMore = totalCount > offset;
            loading = false;
            if (adapter != null) {
                adapter.notifyItemRangeInserted(this.items.size() - items.size(), items.size());
            }

            // update views
            recyclerView.setVisibility(View.VISIBLE);
            progressLayout.setVisibility(View.GONE);
            noNetworkLayout.setVisibility(View.GONE);
            contentFrame.setVisibility(View.VISIBLE);
            emptyLayout.setVisibility(View.GONE);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set in onCreate so the title is in place before BaseFragment.onStart reads it.
        setActionBarTitle(getActionBarTitle());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_tiles_list, container, false);

        recyclerView = rootView.findViewById(R.id.recycler_view_view_all);
        recyclerView.addItemDecoration(new GridSpacingDecoration(2, getResources().getDimensionPixelSize(R.dimen.thumb_recycler_view_spacing), true));
        final GridLayoutManager layoutManager = new GridLayoutManager(getActivity(), 2,LinearLayoutManager.VERTICAL,false);
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // View type 0 spans both columns and type 1 takes one.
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
            public void onScrolled(RecyclerView recycler, int dx, int dy) {
                visibleCount = layoutManager.getChildCount();
                itemCount = layoutManager.getItemCount();
                firstVisiblePosition = layoutManager.findFirstVisibleItemPosition();

                // No load starts while one is pending or once everything is loaded; when offline,
                // only a message is shown.
                if (!loading && hasMore) {
                    if (!NetworkUtils.isConnected(getActivity())) {
                        showMessage(getString(R.string.no_internet_connection));
                    } else {
                        // last item is visible
                        if ((visibleCount + firstVisiblePosition) >= itemCount) {
                            // show more loading
                            items.add(null);

                            // The insert notification is posted to run after the current scroll
                            // callback instead of inside it.
                            recycler.post(new Runnable() {
                                @Override
                                public void run() {
                                    adapter.notifyItemInserted(items.size());
                                }
                            });

                            // itemCount was read before the null was added, so the offset set next
                            // equals the number of real items.
                            loading = true;
                            // update offset
                            offset = itemCount;
                            // refresh data
                            refresh();
                        }
                    }
                }
            }

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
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

        // initViews runs first because the adapter is read on the next line.
        initViews();

        recyclerView.setAdapter(adapter);
        offset = 0;
        // offset 0 makes refresh show the full-screen progress layout for the first page.
        refresh();
    }

    protected View.OnClickListener retryListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Resetting offset and clearing the list makes refresh start again from the first page
            // with the progress layout.
            offset = 0;
            items.clear();
            adapter.notifyDataSetChanged();

            refresh();
        }
    };
}
