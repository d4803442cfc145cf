/*
 * Lays out the home screen as a vertical list of rows, one per entry in a list that mixes server
 * sections, bare Integers and a refresh callback. getItemViewType maps each entry to a number, and
 * onCreateViewHolder inflates the matching holder. onBindViewHolder then builds a fresh inner
 * adapter for the row: a looping pager for carousels, a horizontal list for horizontal tiles, and
 * two-column grids capped at a few items for tiles, downloads, liked audios and followed artists.
 * Larger sections get a see-all link that logs an analytics event and opens a fuller fragment
 * through the hosting BaseActivity. Carousel and horizontal rows save their scroll position when
 * recycled, and it is reapplied on the next bind.
 */
package com.veltavex.beatz.ui.adapter;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.veltavex.beatz.AutoScrollPager;
import com.veltavex.beatz.R;
import com.veltavex.beatz.analytics.AnalyticsTracker;
import com.veltavex.beatz.net.dto.response.HomeResponse;
import com.veltavex.beatz.ui.activity.BaseActivity;
import com.veltavex.beatz.ui.customview.CustomButtonView;
import com.veltavex.beatz.ui.customview.GridSpacingDecoration;
import com.veltavex.beatz.ui.customview.HorizontalSpacingDecoration;
import com.veltavex.beatz.ui.fragment.ArtistListFragment;
import com.veltavex.beatz.ui.fragment.BrowseListFragment;
import com.veltavex.beatz.ui.fragment.HomeFragment2;
import com.veltavex.beatz.ui.fragment.SongListFragment;
import com.veltavex.beatz.ui.fragment.ViewAllFragment;
import com.veltavex.beatz.ui.listeners.ItemSelectionListener;
import com.veltavex.beatz.ui.listeners.RefreshListener;
import com.veltavex.beatz.util.AppActions;
import com.veltavex.beatz.util.DisplayUtils;

import java.util.ArrayList;

public class HomeAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * The constructor stores the caller's list itself without copying it, so the caller's edits
     * show up here once the adapter is notified.
     */
    private ArrayList<Object> items = new ArrayList<>();
    private View parentView;
    private Context context;
    /**
     * Maps a row's adapter position to the page or first visible tile it showed when recycled;
     * rows never recycled read back 0.
     */
    private SparseIntArray scrollPositions = new SparseIntArray();
    /**
     * Handed to every carousel page adapter. The constructor's HomeFragment2 argument is stored
     * here, so that fragment must implement ItemSelectionListener.
     */
    private ItemSelectionListener listener;

    /**
     * The context is later cast to Activity for the inner adapters and to BaseActivity for see-all
     * navigation, so it must be a BaseActivity.
     */
    public HomeAdapter(ArrayList<Object> items, Context context, View parentView, HomeFragment2 listener) {
        this.items = items;
        this.context = context;
        this.parentView = parentView;
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Section types are matched ignoring case: carousel 2, tiles 3, followedArtists 4,
        // likedAudios 5, latest_downloads 6, horizontal_tiles 7. A RefreshListener entry gives 8,
        // the no-network row.
        Object data = items.get(position);
        if (data != null) {
            if (data instanceof HomeResponse.HomeData) {
                if (((HomeResponse.HomeData) data).type.equalsIgnoreCase("carousel")) {
                    return 2;
                } else if (((HomeResponse.HomeData) data).type.equalsIgnoreCase("horizontal_tiles")) {
                    return 7;
                } else if (((HomeResponse.HomeData) data).type.equalsIgnoreCase("followedArtists")) {
                    return 4;
                } else if (((HomeResponse.HomeData) data).type.equalsIgnoreCase("likedAudios")) {
                    return 5;
                } else if (((HomeResponse.HomeData) data).type.equalsIgnoreCase("latest_downloads")) {
                    return 6;
                } else if (((HomeResponse.HomeData) data).type.equalsIgnoreCase("tiles")) {
                    return 3;
                }
            } else if (data instanceof Integer) {
                // An Integer entry is itself the view type, so 0 gives the empty row and 1 the
                // progress row in onCreateViewHolder.
                return (int) data;
            } else if (data instanceof RefreshListener) {
                return 8;
            }
        }
        // The base adapter returns 0, so a null entry, a section of unknown type or any other
        // object gets the empty-items layout. Binding then leaves that row untouched.
        return super.getItemViewType(position);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        // Looks the entry up by the holder's current adapter position. The scroll-position lookups
        // below still key on the passed position.
        final Object data = items.get(viewHolder.getAdapterPosition());
        if (data instanceof HomeResponse.HomeData) {
            // The holder's class, fixed by the view type, picks the branch for the section.
            if (viewHolder instanceof CarouselHolder) {

                CarouselHolder holder = (CarouselHolder) viewHolder;
                // A new pager adapter is built on every bind, sized from the holder's full-width,
                // 16:9 measurements.
                CarouselAdapter adapter = new CarouselAdapter((Activity) context, parentView, ((HomeResponse.HomeData) data).contentList, holder.pagerWidth, holder.pagerHeight);
                holder.pager.setUpWithTabs(adapter, holder.indicator);
                adapter.setButtonText(((HomeResponse.HomeData) data).title);
                adapter.setListener(listener);
                // Rows never recycled start at page 0. The pager is scrolled with animation to the
                // saved page.
                int scrollPos = scrollPositions.get(position, 0);
                if (scrollPos >= 0)
                    holder.pager.setCurrentItem(scrollPos, true);

            } else if (viewHolder instanceof HorizontalTilesHolder) {

                final HorizontalTilesHolder holder = (HorizontalTilesHolder) viewHolder;

                // AlbumListAdapter accepts songs, artists and albums alike, so a horizontal
                // section may mix them.
                MediaAdapter adapter = new AlbumListAdapter((Activity) context, ((HomeResponse.HomeData) data).contentList);
                AppActions.setupCarouselClicks((Activity) context, adapter);
                holder.recyclerView.setAdapter(adapter);
                holder.titleView.setText(((HomeResponse.HomeData) data).title);
                // The link depends on the server's reported total, not the delivered list: a total
                // of 21 shows it even if fewer items arrived.
                if (((HomeResponse.HomeData) data).totalCount > 20) {
                    holder.seeAllView.setVisibility(View.VISIBLE);
                    holder.seeAllView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            AnalyticsTracker.logEvent(context, "Home", "HorizontalTiles", "SeeAll");
                            // ViewAllFragment receives the TITLE, an optional URL and the CONTENT
                            // list as arguments.
                            ViewAllFragment fragment = new ViewAllFragment();
                            Bundle args = new Bundle();
                            args.putString("TITLE", ((HomeResponse.HomeData) data).title);
                            // The next-page address is added only when it is non-empty, so an
                            // empty string never reaches the fragment as URL.
                            if (!TextUtils.isEmpty(((HomeResponse.HomeData) data).nextPageUrl)) {
                                args.putString("URL", ((HomeResponse.HomeData) data).nextPageUrl);
                            }
                            // The whole content list is stored as a Serializable, so its items
                            // must be serializable for the bundle to be saved.
                            args.putSerializable("CONTENT", (((HomeResponse.HomeData) data).contentList));
                            fragment.setArguments(args);
                            ((BaseActivity) context).showFragment(fragment, true);
                        }
                    });
                } else {
                    holder.seeAllView.setVisibility(View.GONE);
                }
                int scrollPos = scrollPositions.get(position, 0);
                // A saved -1, which findFirstVisibleItemPosition gives when nothing was visible,
                // is skipped and no scroll is requested.
                if (scrollPos >= 0)
                    holder.recyclerView.scrollToPosition(scrollPos);

            } else if (viewHolder instanceof TilesHolder) {
                TilesHolder holder = (TilesHolder) viewHolder;
                ArrayList dataList = new ArrayList();
                // Above a total of four, at most the first four tiles delivered are shown.
                if (((HomeResponse.HomeData) data).totalCount > 4) {
                    holder.seeAllView.setVisibility(View.VISIBLE);
                    ArrayList contentList = ((HomeResponse.HomeData) data).contentList;
                    // Math.min covers a section that reports a larger total than it delivered: a
                    // total of 10 with only 3 items yields 3 tiles.
                    dataList.addAll(contentList.subList(0, Math.min(4, contentList.size())));
                    holder.seeAllView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            AnalyticsTracker.logEvent(context, "Home", "Browse", "SeeAll");
                            ((BaseActivity) context).showFragment(BrowseListFragment.newInstance(((HomeResponse.HomeData) data).contentList, ((HomeResponse.HomeData) data).title), true);
                        }
                    });
                } else {
                    holder.seeAllView.setVisibility(View.GONE);
                    dataList.addAll(((HomeResponse.HomeData) data).contentList);
                }

                // Tiles use MixedContentAdapter inside the two-column grid set up by TilesHolder.
                MediaAdapter adapter = new MixedContentAdapter((Activity) context, dataList);
                AppActions.setupCarouselClicks((Activity) context, adapter);
                holder.recyclerView.setAdapter(adapter);
                holder.titleView.setText(((HomeResponse.HomeData) data).title);
            } else if (viewHolder instanceof DownloadsHolder) {
                ArrayList contentList = ((HomeResponse.HomeData) data).contentList;
                final DownloadsHolder holder = (DownloadsHolder) viewHolder;
                ArrayList dataList = new ArrayList();
                // Downloads go by delivered size, not totalCount. Five downloads show the first 2
                // plus the link, and 2 or fewer show all without it.
                if (contentList.size() > 2) {
                    holder.seeAllView.setVisibility(View.VISIBLE);
                    dataList.addAll(contentList.subList(0, 2));
                    holder.seeAllView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            AnalyticsTracker.logEvent(context, "Home", "DownloadedSongs", "SeeAll");
                            ((BaseActivity) context).showFragment(SongListFragment.newInstance(((HomeResponse.HomeData) data).title, "DOWNLOADS"), true);
                        }
                    });
                } else {
                    holder.seeAllView.setVisibility(View.GONE);
                    dataList.addAll(contentList);
                }
                MediaAdapter adapter = new SongListAdapter((Activity) context, dataList);
                AppActions.setupCarouselClicks((Activity) context, adapter);
                holder.recyclerView.setAdapter(adapter);
                holder.titleView.setText(((HomeResponse.HomeData) data).title);
            } else if (viewHolder instanceof LikedAudiosHolder) {
                ArrayList contentList = ((HomeResponse.HomeData) data).contentList;
                final LikedAudiosHolder holder = (LikedAudiosHolder) viewHolder;
                ArrayList dataList = new ArrayList();
                // Liked audios show at most 4 in the grid. A list of 4 or fewer is shown whole
                // with the link hidden.
                if (contentList.size() > 4) {
                    dataList.addAll(contentList.subList(0, 4));
                    holder.seeAllView.setVisibility(View.VISIBLE);
                    holder.seeAllView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            AnalyticsTracker.logEvent(context, "Home", "FavouriteSongs", "SeeAll");
                            ((BaseActivity) context).showFragment(SongListFragment.newInstance(((HomeResponse.HomeData) data).title, "MY PLAYLIST"), true);
                        }
                    });
                } else {
                    dataList.addAll(contentList);
                    holder.seeAllView.setVisibility(View.GONE);
                }
                MediaAdapter adapter = new SongListAdapter((Activity) context, dataList);
                AppActions.setupCarouselClicks((Activity) context, adapter);
                holder.recyclerView.setAdapter(adapter);
                holder.titleView.setText(((HomeResponse.HomeData) data).title);
            } else if (viewHolder instanceof FollowedArtistsHolder) {
                ArrayList contentList = ((HomeResponse.HomeData) data).contentList;
                final FollowedArtistsHolder holder = (FollowedArtistsHolder) viewHolder;
                ArrayList dataList = new ArrayList();
                // Same cap of 4 by delivered size. The see-all link opens the followed-artist
                // list, not this section's content.
                if (contentList.size() > 4) {
                    dataList.addAll(contentList.subList(0, 4));
                    holder.seeAllView.setVisibility(View.VISIBLE);
                    holder.seeAllView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            AnalyticsTracker.logEvent(context, "Home", "FollowedArtists", "SeeAll");
                            ((BaseActivity) context).showFragment(ArtistListFragment.newInstance(true), true);
                        }
                    });
                } else {
                    holder.seeAllView.setVisibility(View.GONE);
                    dataList.addAll(contentList);
                }
                // ArtistListAdapter casts every entry to Artist, so this section must hold only
                // artists.
                MediaAdapter adapter = new ArtistListAdapter((Activity) context, dataList);
                AppActions.setupCarouselClicks((Activity) context, adapter);
                holder.recyclerView.setAdapter(adapter);
                holder.titleView.setText(((HomeResponse.HomeData) data).title);
            }
        } else if (data instanceof RefreshListener) {
            // The retry button calls back into the RefreshListener entry itself, so the row needs
            // no other state.
            if (viewHolder instanceof NoNetworkHolder) {
                ((NoNetworkHolder) viewHolder).retryButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        ((RefreshListener) data).onRefresh();
                    }
                });
            }
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, final int viewType) {
        RecyclerView.ViewHolder holder = null;
        // Types 0 and 1 come from Integer entries, 2 to 7 from section type strings and 8 from a
        // RefreshListener entry. Any other type leaves the holder null.
        if (viewType == 1) {
            View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_progress_new, parent, false);
            holder = new ProgressHolder(itemView);
        } else if (viewType == 0) {
            View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_empty_items_new, parent, false);
            holder = new EmptyHolder(itemView);
        } else if (viewType == 2) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_pager_carousel, parent, false);
            holder = new CarouselHolder(view);
        } else if (viewType == 6) {
            // Types 3 to 7 share the home_row_recycler layout. Only the holder class differs, and
            // each holder sets up its own inner list.
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.home_row_recycler, parent, false);
            holder = new DownloadsHolder(view);
        } else if (viewType == 4) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.home_row_recycler, parent, false);
            holder = new FollowedArtistsHolder(view);
        } else if (viewType == 5) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.home_row_recycler, parent, false);
            holder = new LikedAudiosHolder(view);
        } else if (viewType == 7) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.home_row_recycler, parent, false);
            holder = new HorizontalTilesHolder(view);
        } else if (viewType == 3) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.home_row_recycler, parent, false);
            holder = new TilesHolder(view);
        } else if (viewType == 8) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_no_network_new, parent, false);
            holder = new NoNetworkHolder(view);
        }
        return holder;
    }

    @Override
    public void onViewRecycled(RecyclerView.ViewHolder viewHolder) {
        // Remember where carousel and horizontal rows were scrolled to, restored on rebind
        int position = viewHolder.getAdapterPosition();
        // Saved values are keyed by adapter position, so rows inserted or removed above shift
        // which row a saved value is applied to.
        if (viewHolder instanceof CarouselHolder) {
            CarouselHolder holder = (CarouselHolder) viewHolder;
            scrollPositions.put(position, holder.pager.getCurrentItem());
        } else if (viewHolder instanceof HorizontalTilesHolder) {
            HorizontalTilesHolder holder = (HorizontalTilesHolder) viewHolder;
            // The cast holds because HorizontalTilesHolder always installs a LinearLayoutManager.
            LinearLayoutManager layoutManager = (LinearLayoutManager) holder.recyclerView.getLayoutManager();
            // Gives -1 when no item is visible; bind skips a negative saved value.
            int pos = layoutManager.findFirstVisibleItemPosition();

            scrollPositions.put(position, pos);
        }
        super.onViewRecycled(viewHolder);
    }

    /**
     * Sizes the whole row to full screen width with a 16:9 height. It keeps those numbers so the
     * page adapter loads images at the same size.
     */
    private class CarouselHolder extends RecyclerView.ViewHolder {

        Context context;

        AutoScrollPager pager;
        TabLayout indicator;

        int pagerWidth;
        int pagerHeight;

        CarouselHolder(View view) {
            super(view);

            context = view.getContext();

            pager = view.findViewById(R.id.view_pager_carousel_home);
            indicator = itemView.findViewById(R.id.featured_indicator1);

            pagerWidth = DisplayUtils.getScreenSize(view.getContext()).x;
            pagerHeight = DisplayUtils.getHeightFor16By9(pagerWidth);
            // Replaces the inflated layout params, so these pixel values override the size given
            // in the carousel layout.
            view.setLayoutParams(new ViewGroup.LayoutParams(pagerWidth, pagerHeight));
        }
    }

    /**
     * Two-column vertical grid, with spacing from the thumb dimension and nested scrolling turned
     * off. TilesHolder, FollowedArtistsHolder and LikedAudiosHolder build the same grid.
     */
    private class DownloadsHolder extends RecyclerView.ViewHolder {
        TextView titleView;
        TextView seeAllView;
        RecyclerView recyclerView;
        RelativeLayout holderLayout;
        Context context;

        DownloadsHolder(View view) {
            super(view);
            context = view.getContext();

            holderLayout = view.findViewById(R.id.relative_layout_holder);
            titleView = view.findViewById(R.id.text_view_title);
            seeAllView = view.findViewById(R.id.text_view_see_all);
            recyclerView = view.findViewById(R.id.recycler_view);

            recyclerView.addItemDecoration(new GridSpacingDecoration(2, context.getResources().getDimensionPixelSize(R.dimen.thumb_recycler_view_spacing), true));
            GridLayoutManager layoutManager = new GridLayoutManager(context, 2, GridLayoutManager.VERTICAL,false);
            recyclerView.setLayoutManager(layoutManager);
            // Fixed size tells RecyclerView that changes to the adapter's contents do not change
            // the inner list's own size.
            recyclerView.setHasFixedSize(true);
            recyclerView.setNestedScrollingEnabled(false);
        }
    }

    private class TilesHolder extends RecyclerView.ViewHolder {
        TextView titleView;
        TextView seeAllView;
        RecyclerView recyclerView;
        RelativeLayout holderLayout;
        Context context;

        TilesHolder(View view) {
            super(view);
            context = view.getContext();

            holderLayout = view.findViewById(R.id.relative_layout_holder);
            titleView = view.findViewById(R.id.text_view_title);
            seeAllView = view.findViewById(R.id.text_view_see_all);
            recyclerView = view.findViewById(R.id.recycler_view);

            recyclerView.addItemDecoration(new GridSpacingDecoration(2, context.getResources().getDimensionPixelSize(R.dimen.thumb_recycler_view_spacing), true));
            GridLayoutManager layoutManager = new GridLayoutManager(context, 2, GridLayoutManager.VERTICAL,false);
            recyclerView.setLayoutManager(layoutManager);
            recyclerView.setHasFixedSize(true);
            recyclerView.setNestedScrollingEnabled(false);
        }
    }

    private class FollowedArtistsHolder extends RecyclerView.ViewHolder {
        TextView titleView;
        TextView seeAllView;
        RecyclerView recyclerView;
        RelativeLayout holderLayout;
        Context context;

        FollowedArtistsHolder(View view) {
            super(view);
            context = view.getContext();

            holderLayout = view.findViewById(R.id.relative_layout_holder);
            titleView = view.findViewById(R.id.text_view_title);
            seeAllView = view.findViewById(R.id.text_view_see_all);
            recyclerView = view.findViewById(R.id.recycler_view);

            recyclerView.addItemDecoration(new GridSpacingDecoration(2, context.getResources().getDimensionPixelSize(R.dimen.thumb_recycler_view_spacing), true));
            GridLayoutManager layoutManager = new GridLayoutManager(context, 2, GridLayoutManager.VERTICAL,false);
            recyclerView.setLayoutManager(layoutManager);
            recyclerView.setHasFixedSize(true);
            recyclerView.setNestedScrollingEnabled(false);
        }
    }

    private class LikedAudiosHolder extends RecyclerView.ViewHolder {
        TextView titleView;
        TextView seeAllView;
        RecyclerView recyclerView;
        RelativeLayout holderLayout;
        Context context;

        LikedAudiosHolder(View view) {
            super(view);
            context = view.getContext();

            holderLayout = view.findViewById(R.id.relative_layout_holder);
            titleView = view.findViewById(R.id.text_view_title);
            seeAllView = view.findViewById(R.id.text_view_see_all);
            recyclerView = view.findViewById(R.id.recycler_view);

            recyclerView.addItemDecoration(new GridSpacingDecoration(2, context.getResources().getDimensionPixelSize(R.dimen.thumb_recycler_view_spacing), true));
            GridLayoutManager layoutManager = new GridLayoutManager(context, 2, GridLayoutManager.VERTICAL,false);
            recyclerView.setLayoutManager(layoutManager);
            recyclerView.setHasFixedSize(true);
            recyclerView.setNestedScrollingEnabled(false);
        }
    }

    /**
     * Single horizontal row. See-all starts hidden, and bind shows it only for sections whose
     * total exceeds 20.
     */
    private class HorizontalTilesHolder extends RecyclerView.ViewHolder {
        TextView titleView;
        TextView seeAllView;
        RecyclerView recyclerView;
        RelativeLayout holderLayout;
        Context context;

        HorizontalTilesHolder(View view) {
            super(view);
            context = view.getContext();

            holderLayout = view.findViewById(R.id.relative_layout_holder);
            recyclerView = view.findViewById(R.id.recycler_view);
            seeAllView = view.findViewById(R.id.text_view_see_all);
            seeAllView.setVisibility(View.GONE);
            titleView = view.findViewById(R.id.text_view_title);

            recyclerView.addItemDecoration(new HorizontalSpacingDecoration(context.getResources().getDimensionPixelSize(R.dimen.thumb_recycler_view_spacing), true));

            recyclerView.setHasFixedSize(true);
            recyclerView.setNestedScrollingEnabled(false);

            LinearLayoutManager layoutManager = new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false);

            recyclerView.setLayoutManager(layoutManager);
        }
    }

    /**
     * Holds no views; an entry of this type is shown as the layout was inflated.
     */
    private class EmptyHolder extends RecyclerView.ViewHolder {
        EmptyHolder(View view) {
            super(view);
        }
    }

    private class ProgressHolder extends RecyclerView.ViewHolder {
        ProgressBar progressBar;

        ProgressHolder(View view) {
            super(view);
            progressBar = view.findViewById(R.id.progress_bar);
        }
    }

    /**
     * The retry button gets its click handler in onBindViewHolder, from the RefreshListener entry.
     */
    private class NoNetworkHolder extends RecyclerView.ViewHolder {
        CustomButtonView retryButton;

        NoNetworkHolder(View view) {
            super(view);
            retryButton = view.findViewById(R.id.button_retry_connection);
        }
    }

}
