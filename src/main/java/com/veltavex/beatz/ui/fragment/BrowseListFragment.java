/*
 * Shows a list of Browse items in a two-column grid, taking the list and an optional screen title
 * from its arguments. onCreateView builds the RecyclerView with its grid layout and spacing.
 * onActivityCreated later fills it with a MixedContentAdapter and wires item clicks through
 * AppActions.setupCarouselClicks. An empty or missing title falls back to the default browse
 * title.
 */
package com.veltavex.beatz.ui.fragment;

import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;

import com.veltavex.beatz.R;
import com.veltavex.beatz.analytics.AnalyticsTracker;
import com.veltavex.beatz.net.dto.model.Browse;
import com.veltavex.beatz.ui.adapter.MixedContentAdapter;
import com.veltavex.beatz.ui.customview.GridSpacingDecoration;
import com.veltavex.beatz.util.AppActions;

import java.util.ArrayList;

public class BrowseListFragment extends BaseFragment {

    /**
     * Starts empty so the adapter still gets a list when there are no arguments; the parcelled
     * list from the arguments replaces it.
     */
    private ArrayList<Browse> browseList = new ArrayList<>();
    private MixedContentAdapter adapter;
    private RecyclerView recyclerView;
    private String title = "";

    /**
     * The list is stored with putParcelableArrayList, so Browse has to be Parcelable.
     */
    public static BrowseListFragment newInstance(ArrayList<Browse> browseList, String title) {
        final BrowseListFragment frag = new BrowseListFragment();
        final Bundle bundle = new Bundle();
        bundle.putParcelableArrayList("browse", browseList);
        bundle.putString("title", title);
        frag.setArguments(bundle);
        return frag;
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setBackEnabled(false);
        final Bundle args = getArguments();
        if (args != null) {
            browseList = args.getParcelableArrayList("browse");
        }
        // The adapter is created only here, after onCreateView, so the span lookup set up there
        // can be asked only once this has run.
        adapter = new MixedContentAdapter(getActivity(), browseList);
        recyclerView.setAdapter(adapter);
        AppActions.setupCarouselClicks(getActivity(), adapter);
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null && getArguments().containsKey("title"))
            title = getArguments().getString("title");
        setActionBarTitle(TextUtils.isEmpty(title) ? getString(R.string.screen_title_browse) : title);
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        menu.clear();
        inflater.inflate(R.menu.menu_main, menu);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        final View rootView = inflater.inflate(R.layout.fragment_tiles_list, container, false);
        recyclerView = rootView.findViewById(R.id.recycler_view_view_all);
        // The 2 given to the decoration matches the span count of the GridLayoutManager below, so
        // spacing lines up with the columns.
        recyclerView.addItemDecoration(new GridSpacingDecoration(2, getResources()
                .getDimensionPixelSize(R.dimen.thumb_recycler_view_spacing), true));
        final GridLayoutManager layoutManager = new GridLayoutManager(getActivity(), 2, GridLayoutManager.VERTICAL, false);
        // The lookup reads the adapter field on each call, not at creation, so the grid must not
        // lay out items before onActivityCreated assigns the adapter.
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(final int position) {
                // view type 0 spans the full row, view type 1 a single column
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
        // Tells RecyclerView that adapter changes do not alter its own size, so it can skip
        // relayouts of its parent.
        recyclerView.setHasFixedSize(true);
        AnalyticsTracker.logGoogleScreen(getActivity(), "BrowseScreen");
        return rootView;
    }

    @Override
    public void onPrepareOptionsMenu(final Menu menu) {
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onResume() {
        super.onResume();
    }
}
