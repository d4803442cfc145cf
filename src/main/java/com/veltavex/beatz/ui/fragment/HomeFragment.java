/*
 * Builds the home screen as a vertical stack of sections: a swipeable banner carousel at the top,
 * then one list row per section the home API returns, with a locally built latest-downloads row
 * inserted among them. After the activity is created, the banner is added, finished downloads are
 * read, the home feed is requested, and a content-update broadcast receiver is registered;
 * onDestroy unregisters it. The nested deserializer turns the feed JSON into typed rows, and
 * loadHome then routes banner rows into the shared carouselItems list and every other row through
 * addHomeRow. Taps play songs through the host activity's MediaItemListener, open artist, album or
 * browse screens, and log an analytics event.
 */
package com.veltavex.beatz.ui.fragment;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;
import com.veltavex.beatz.R;
import com.veltavex.beatz.analytics.AnalyticsTracker;
import com.veltavex.beatz.download.SongDownloadManager;
import com.veltavex.beatz.net.dto.model.Album;
import com.veltavex.beatz.net.dto.model.Artist;
import com.veltavex.beatz.net.dto.model.Browse;
import com.veltavex.beatz.net.dto.model.Genre;
import com.veltavex.beatz.net.dto.model.Playlist;
import com.veltavex.beatz.net.dto.model.Song;
import com.veltavex.beatz.net.dto.request.AlbumRequest;
import com.veltavex.beatz.net.dto.response.AlbumDetailResponse;
import com.veltavex.beatz.net.dto.response.AudioResponse;
import com.veltavex.beatz.net.dto.response.HomeResponse;
import com.veltavex.beatz.ui.adapter.AlbumListAdapter;
import com.veltavex.beatz.ui.adapter.ArtistListAdapter;
import com.veltavex.beatz.ui.adapter.CarouselAdapter;
import com.veltavex.beatz.ui.adapter.MediaAdapter;
import com.veltavex.beatz.ui.adapter.MixedContentAdapter;
import com.veltavex.beatz.ui.adapter.SongListAdapter;
import com.veltavex.beatz.ui.customview.GridSpacingDecoration;
import com.veltavex.beatz.ui.customview.HorizontalSpacingDecoration;
import com.veltavex.beatz.ui.listeners.ItemSelectionListener;
import com.veltavex.beatz.ui.listeners.MediaItemListener;
import com.veltavex.beatz.util.ApiFactory;
import com.veltavex.beatz.util.AppActions;
import com.veltavex.beatz.util.AppPreferences;
import com.veltavex.beatz.util.DisplayUtils;
import com.veltavex.beatz.util.NetworkUtils;

import java.lang.reflect.Type;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Home screen fragment; it depends on onCreate running first, because addHomeRow and addCarousel
 * inflate with the inflater field that onCreate sets.
 */
public class HomeFragment extends BaseFragment {

    /**
     * homeLayout holds the banner at child index 0 and one inflated view per row after it.
     * noNetworkLayout is shown in place of viewAllLayout when there is no connection.
     */
    private LinearLayout homeLayout, noNetworkLayout;
    private FrameLayout viewAllLayout;
    private RelativeLayout progressLayout, emptyItemLayout;
    private LayoutInflater inflater;
    private MixedContentAdapter tilesAdapter;
    private SongListAdapter likedAudiosAdapter;
    private SongListAdapter latestDownloadsAdapter;
    private AlbumListAdapter horizontalTilesAdapter;
    private Button retryButton;
    private MediaItemListener playbackListener;
    private ArtistListAdapter followedArtistsAdapter;
    /**
     * Set by HomeDeserializer.parseHome to a new object on each parse. It is the value that parse
     * returns.
     */
    private HomeResponse homeResponse;
    private CarouselAdapter carouselAdapter;
    /**
     * Banner items shared by three users: loadHome refills it from the "carousel" rows, the
     * CarouselAdapter is built over this same list object, and the banner click listener reads it
     * to build a play queue. Clearing and refilling it in place, rather than replacing it, keeps
     * the adapter's reference valid.
     */
    private ArrayList carouselItems = new ArrayList();
    /**
     * Row built from finished downloads before the feed is requested. The deserializer splices it
     * into the parsed rows, so it has to be set before loadHome runs.
     */
    private HomeResponse.HomeData latestDownloadsData;
    /**
     * Set by the deserializer when it parses a "likedAudios" row and reset right after the
     * downloads row is placed, so it carries over only to that single row.
     */
    private boolean likedAudiosFound;

    /**
     * Shared by the retry button in no-network mode. Each tap re-runs the full network check and
     * feed request.
     */
    private View.OnClickListener retryListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            loadHome();
        }
    };
    /**
     * Ensures the PLAY_SONG argument is acted on at most once. onResume clears it only after a
     * request has actually been made.
     */
    private boolean firstResume = true;
    /**
     * Milliseconds loadSongInfo waits between receiving song info and starting playback.
     */
    private long playDelay = 1000;
    private ContentUpdateReceiver contentUpdateReceiver = new ContentUpdateReceiver();

    /**
     * From API 33 (TIRAMISU) the receiver is registered with RECEIVER_NOT_EXPORTED, so only
     * broadcasts from this app reach it. Older versions use the plain two-argument overload. The
     * matching unregister happens in onDestroy.
     */
    private void registerContentReceiver() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            getActivity().registerReceiver(contentUpdateReceiver, contentUpdateReceiver.filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            getActivity().registerReceiver(contentUpdateReceiver, contentUpdateReceiver.filter);
        }
    }

    /**
     * Broadcast receiver matching the single action "ACTION_CONTENT_UPDATE". The filter is built
     * in the constructor and read by registerContentReceiver.
     */
    private class ContentUpdateReceiver extends BroadcastReceiver {
        IntentFilter filter = new IntentFilter();

        public ContentUpdateReceiver() {
            filter.addAction("ACTION_CONTENT_UPDATE");
        }

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * The adapter must be an ArtistListAdapter, or the cast throws. The artist opened is looked up
     * by position in the artists list passed in, which is the list the row shows, not the item
     * argument. The item is cast to Artist only for the analytics label.
     */
    private void setArtistClickListener(RecyclerView.Adapter adapter, final ArrayList<Artist> artists) {
        ((ArtistListAdapter) adapter).setListener(new MediaAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(int position, Object item, ArrayList list) {
                openArtist(artists.get(position));
                AnalyticsTracker.logEvent(getActivity(), "Home", "FollowedArtists", ((Artist) item).title + "__" + ((Artist) item).id);
            }
        });
    }

    /**
     * Unlike openAlbumPage, this opens no screen. It fetches the album's tracks and hands them
     * straight to the player (see loadAlbumTracks), and the callers use it for items of kind
     * "radio".
     */
    private void openAlbum(Album album) {
        loadAlbumTracks(album);
    }

    private void openArtist(Artist artist) {
        showFragment(ArtistDetailsFragment.newInstance(artist), true);
    }

    /**
     * Does nothing until onResume has found a host activity implementing MediaItemListener.
     */
    private void playSong(Song item) {
        if (playbackListener != null) {
            playbackListener.onSongSelected(item);
        }
    }

    /**
     * Builds one section view from a parsed row and appends it below the existing rows. Rows with
     * no content are skipped entirely. Nothing is built if the fragment has no view. The type
     * string picks layout, adapter and click handling, case-insensitively. An unrecognised type
     * still adds a view with just its title and an unconfigured list.
     */
    private void addHomeRow(final HomeResponse.HomeData homeData) {
        ArrayList list;
        if (homeData.contentList.size() == 0) {
            return;
        }

        // The network callback can arrive after the view is gone. Then getView() is null and the
        // row is dropped instead of being inflated into a detached layout.
        if (getView() != null && getResources() != null) {
            View view = inflater.inflate(R.layout.home_row_recycler, homeLayout, false);
            RelativeLayout relativeLayout = view.findViewById(R.id.relative_layout_holder);
            RecyclerView recyclerView = view.findViewById(R.id.recycler_view);
            TextView textViewTitle = view.findViewById(R.id.text_view_title);
            TextView textViewSeeAll = view.findViewById(R.id.text_view_see_all);
            GridSpacingDecoration itemDecoration;
            GridLayoutManager layoutManager;
            textViewTitle.setText(homeData.title);

            // Followed artists show as a two-column grid capped at four cells. The cap is tested
            // against the server's totalCount, not the list length. For example, totalCount 9
            // shows the first four entries and a "see all" link to the full artist list;
            // totalCount 3 shows all of them with no link.
            if (homeData.type.equalsIgnoreCase("followedArtists")) {
                list = new ArrayList();
                if (homeData.totalCount > 4) {
                    list.addAll(homeData.contentList.subList(0, 4));
                    textViewSeeAll.setVisibility(View.VISIBLE);
                    textViewSeeAll.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            AnalyticsTracker.logEvent(getActivity(), "Home", "FollowedArtists", "SeeAll");
                            showFragment(ArtistListFragment.newInstance(true), true);
                        }
                    });
                } else {
                    textViewSeeAll.setVisibility(View.GONE);
                    list.addAll(homeData.contentList);
                }
                // Same two-column spacing, grid and non-nested scrolling setup as the other grid
                // rows. With nested scrolling off, the grid does not scroll separately inside the
                // home layout.
                itemDecoration = new GridSpacingDecoration(2, getResources().getDimensionPixelSize(R.dimen.thumb_recycler_view_spacing), true);
                layoutManager = new GridLayoutManager(getActivity(), 2, GridLayoutManager.VERTICAL, false);
                recyclerView.addItemDecoration(itemDecoration);
                recyclerView.setLayoutManager(layoutManager);
                recyclerView.setHasFixedSize(true);
                recyclerView.setNestedScrollingEnabled(false);

                followedArtistsAdapter = new ArtistListAdapter(getActivity(), list);
                setArtistClickListener(followedArtistsAdapter, list);
                recyclerView.setAdapter(followedArtistsAdapter);
            } else if (homeData.type.equalsIgnoreCase("likedAudios")) {
                // Liked songs use the same four-item cap on totalCount. "See all" opens a song
                // list in "MY PLAYLIST" mode with the row title.
                list = new ArrayList();
                if (homeData.totalCount > 4) {
                    list.addAll(homeData.contentList.subList(0, 4));
                    textViewSeeAll.setVisibility(View.VISIBLE);
                    textViewSeeAll.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            AnalyticsTracker.logEvent(getActivity(), "Home", "FavouriteSongs", "SeeAll");
                            showFragment(SongListFragment.newInstance(homeData.title, "MY PLAYLIST"), true);
                        }
                    });
                } else {
                    list.addAll(homeData.contentList);
                    textViewSeeAll.setVisibility(View.GONE);
                }

                itemDecoration = new GridSpacingDecoration(2, getResources().getDimensionPixelSize(R.dimen.thumb_recycler_view_spacing), true);
                layoutManager = new GridLayoutManager(getActivity(), 2, GridLayoutManager.VERTICAL, false);
                recyclerView.addItemDecoration(itemDecoration);
                recyclerView.setLayoutManager(layoutManager);
                recyclerView.setHasFixedSize(true);
                recyclerView.setNestedScrollingEnabled(false);

                likedAudiosAdapter = new SongListAdapter(getActivity(), list);
                // The play queue is the row's full contentList, not the four visible cells. For
                // example, with ten liked songs and four shown, tapping the third cell plays index
                // 2 of the ten-song queue.
                likedAudiosAdapter.setListener(new MediaAdapter.OnItemClickListener() {
                    @Override
                    public void onItemClick(int position, Object item, ArrayList list) {
                        if (playbackListener != null) {
                            playSongInList(homeData.contentList, (Song) item);
                            AnalyticsTracker.logEvent(getActivity(), "Home", "FavouriteSongs", ((Song) item).title + "__" + ((Song) item).resourceCode);
                        }
                    }
                });
                recyclerView.setAdapter(likedAudiosAdapter);
            } else if (homeData.type.equalsIgnoreCase("horizontal_tiles")) {
                textViewSeeAll.setVisibility(View.GONE);
                relativeLayout.setBackgroundColor(Color.TRANSPARENT);
                textViewTitle.setTextColor(getActivity().getResources().getColor(R.color.colorPrimaryRed));

                int spacingPx = getResources().getDimensionPixelSize(R.dimen.thumb_recycler_view_spacing);
                HorizontalSpacingDecoration horizontalSpacingDecoration = new HorizontalSpacingDecoration(spacingPx, true);
                recyclerView.addItemDecoration(horizontalSpacingDecoration);

                LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false);
                recyclerView.setLayoutManager(linearLayoutManager);
                recyclerView.setHasFixedSize(true);

                horizontalTilesAdapter = new AlbumListAdapter(getActivity(), homeData.contentList);
                horizontalTilesAdapter.setListener(new MediaAdapter.OnItemClickListener() {
                    @Override
                    public void onItemClick(int position, Object item, ArrayList list) {
                        // For a song, the queue is only the Song items of this row, in order. For
                        // example, in [Album, SongA, Artist, SongB], tapping SongB plays index 1
                        // of [SongA, SongB].
                        if (item instanceof Song) {
                            ArrayList trackList = new ArrayList();
                            for (Object song : homeData.contentList) {
                                if (song instanceof Song) {
                                    trackList.add(song);
                                }
                            }
                            playSongInList(trackList, (Song) item);
                            AnalyticsTracker.logEvent(getActivity(), "Home", "LowerCarousalAudio", ((Song) item).title + "__" + ((Song) item).resourceCode);
                        } else if (item instanceof Artist) {
                            openArtist((Artist) item);
                            AnalyticsTracker.logEvent(getActivity(), "Home", "LowerCarousalArtist", ((Artist) item).title + "__" + ((Artist) item).id);
                        } else if (item instanceof Album) {
                            Album album = (Album) item;
                            if (album.kind.equalsIgnoreCase("radio")) {
                                openAlbum((Album) item);
                                AnalyticsTracker.logEvent(getActivity(), "Home", "LowerCarousalRadio", album.title + "__" + album.id);
                            } else if (album.kind.equalsIgnoreCase("playlist")) {
                                openAlbumPage((Album) item);
                                AnalyticsTracker.logEvent(getActivity(), "Home", "LowerCarousalPlaylist", album.title + "__" + album.id);
                            } else if (album.kind.equalsIgnoreCase("genre")) {
                                openAlbumPage((Album) item);
                                AnalyticsTracker.logEvent(getActivity(), "Home", "LowerCarousalGenre", album.title + "__" + album.id);
                            } else {
                                openAlbumPage((Album) item);
                                AnalyticsTracker.logEvent(getActivity(), "Home", "LowerCarousalAlbum", album.title + "__" + album.id);
                            }
                        }
                    }
                });
                recyclerView.setAdapter(horizontalTilesAdapter);
            } else if (homeData.type.equalsIgnoreCase("tiles")) {
                list = new ArrayList();
                if (homeData.totalCount > 4) {
                    textViewSeeAll.setVisibility(View.VISIBLE);
                    list.addAll(homeData.contentList.subList(0, 4));
                    textViewSeeAll.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            AnalyticsTracker.logEvent(getActivity(), "Home", "Browse", "SeeAll");
                            showFragment(BrowseListFragment.newInstance(homeData.contentList, null), true);
                        }
                    });
                } else {
                    textViewSeeAll.setVisibility(View.GONE);
                    list.addAll(homeData.contentList);
                }
                itemDecoration = new GridSpacingDecoration(2, getResources().getDimensionPixelSize(R.dimen.thumb_recycler_view_spacing), true);
                layoutManager = new GridLayoutManager(getActivity(), 2, GridLayoutManager.VERTICAL, false);
                recyclerView.addItemDecoration(itemDecoration);
                recyclerView.setLayoutManager(layoutManager);
                recyclerView.setHasFixedSize(true);
                recyclerView.setNestedScrollingEnabled(false);

                tilesAdapter = new MixedContentAdapter(getActivity(), list);
                AppActions.setupCarouselClicks(getActivity(), tilesAdapter);
                recyclerView.setAdapter(tilesAdapter);
            } else if (homeData.type.equalsIgnoreCase("latest_downloads")) {
                list = new ArrayList();
                if (homeData.contentList.size() > 2) {
                    textViewSeeAll.setVisibility(View.VISIBLE);
                    list.addAll(homeData.contentList.subList(0, 2));
                    textViewSeeAll.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            AnalyticsTracker.logEvent(getActivity(), "Home", "DownloadedSongs", "SeeAll");
                            showFragment(SongListFragment.newInstance(homeData.title, "DOWNLOADS"), true);
                        }
                    });
                } else {
                    list.addAll(homeData.contentList);
                    textViewSeeAll.setVisibility(View.GONE);
                }

                itemDecoration = new GridSpacingDecoration(2, getResources().getDimensionPixelSize(R.dimen.thumb_recycler_view_spacing), true);
                layoutManager = new GridLayoutManager(getActivity(), 2, GridLayoutManager.VERTICAL, false);
                recyclerView.addItemDecoration(itemDecoration);
                recyclerView.setLayoutManager(layoutManager);
                recyclerView.setHasFixedSize(true);
                recyclerView.setNestedScrollingEnabled(false);

                latestDownloadsAdapter = new SongListAdapter(getActivity(), list);
                latestDownloadsAdapter.setListener(new MediaAdapter.OnItemClickListener() {
                    @Override
                    public void onItemClick(int position, Object item, ArrayList list) {
                        // Like liked songs, playback queues the full downloads list behind the
                        // row, so the index comes from that list.
                        playSongInList(homeData.contentList, (Song) item);
                        AnalyticsTracker.logEvent(getActivity(), "Home", "DownloadedSongs", ((Song) item).title + "__" + ((Song) item).resourceCode);
                    }
                });
                recyclerView.setAdapter(latestDownloadsAdapter);
            }

            // Hiding progress here means the spinner goes away as soon as one row has been built.
            homeLayout.addView(view);
            progressLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Turns a tapped song into a queue position with indexOf, which uses the song's equals. If the
     * song is not in allSongs, -1 is what gets passed on.
     */
    private void playSongInList(ArrayList allSongs, Song song) {
        if (playbackListener != null) {
            playbackListener.onSongsPositionClicked(allSongs, allSongs.indexOf(song));
        }
    }

    /**
     * Fetches the first page of a radio album (offset 0, up to 40 items) and gives its tracks to
     * the player via onAlbumClicked. A progress dialog is shown until either callback dismisses
     * it. Success needs code 1, at least one item, and a non-empty contentList on the first item.
     * Other successful answers close the dialog silently. Exceptions in the callbacks are printed
     * and swallowed.
     */
    private void loadAlbumTracks(final Album album) {
        if (getActivity().isFinishing()) {
            return;
        }
        showProgress();
        AlbumRequest request = new AlbumRequest();
        request.max = 40;
        request.offset = 0;
        request.playlistId = album.id;

        ApiFactory.createApi(getActivity()).radioDetails(request).enqueue(new Callback<AlbumDetailResponse>() {
            @Override
            public void onFailure(Call<AlbumDetailResponse> call, Throwable t) {
                try {
                    if (getActivity() != null) {
                        dismissDialog();
                        showMessage(getString(R.string.message_something_went_wrong));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onResponse(Call<AlbumDetailResponse> call, Response<AlbumDetailResponse> response) {
                try {
                    if (getActivity() != null) {
                        dismissDialog();
                    }
                    AlbumDetailResponse data = response.body();
                    if (!response.isSuccessful() || data == null) {
                        showMessage(getString(R.string.message_something_went_wrong));
                    } else if (data.code == 1 && data.data.items.size() > 0) {
                        AlbumDetailResponse.AlbumItems items = data.data.items.get(0);
                        if (items.contentList != null && items.contentList.size() > 0) {
                            // Copies the tracks into an ArrayList<Object>, the list type the
                            // onAlbumClicked call is given here.
                            ArrayList<Object> songs = new ArrayList<>();
                            songs.addAll(items.contentList);

                            if (playbackListener != null) {
                                playbackListener.onAlbumClicked(album, songs);
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    private void openAlbumPage(Album item) {
        showFragment(AlbumDetailFragment.newInstance(item), true);
    }

    /**
     * Used for the PLAY_SONG launch argument. It looks up one song by resource code and plays it
     * after playDelay. The song plays only when the body reports status code "200" and a non-empty
     * resourceCode. Failed or unsuccessful calls are ignored without any message.
     */
    private void loadSongInfo(String resourceCode) {
        ApiFactory.createApi(getActivity()).songInfo(resourceCode).enqueue(new Callback<AudioResponse>() {
            @Override
            public void onResponse(Call<AudioResponse> call, Response<AudioResponse> response) {
                try {
                    if (!response.isSuccessful() || response.body() == null) {
                        return;
                    }

                    final AudioResponse data = response.body();
                    if (data != null && data.responseStatus.statusCode.equals("200") && !TextUtils.isEmpty(data.data.resourceCode)) {
                        // The Handler is built on the thread running this callback, and the
                        // Runnable keeps a reference to the fetched song until the delay ends.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                playSong(data.data);
                            }
                        }, playDelay);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Call<AudioResponse> call, Throwable t) {

            }
        });
    }

    /**
     * Counterpart of registerContentReceiver, called from onDestroy. It needs the activity the
     * receiver was registered on.
     */
    private void unregisterContentReceiver() {
        getActivity().unregisterReceiver(contentUpdateReceiver);
    }

    /**
     * Adds the banner pager at the top of homeLayout at full screen width, with a height derived
     * from that width by DisplayUtils.getHeightFor16By9. The adapter is built over carouselItems,
     * which is empty at this point and filled later by loadHome. A TabLayout is attached to show
     * page dots. If any step throws, for example when the activity has no support action bar, the
     * trace is printed and no banner is added.
     */
    private void addCarousel() {
        try {
            Point point = DisplayUtils.getScreenSize(getActivity());
            int width = point.x;
            int height = point.y - ((AppCompatActivity) getActivity()).getSupportActionBar().getHeight();
            int carouselHeight = DisplayUtils.getHeightFor16By9(width);

            AbsListView.LayoutParams layoutParams = new AbsListView.LayoutParams(width, carouselHeight);
            FrameLayout view = (FrameLayout) inflater.inflate(R.layout.view_pager_carousel, homeLayout, false);
            view.setLayoutParams(layoutParams);

            ViewPager viewPager = view.findViewById(R.id.view_pager_carousel_home);

            carouselAdapter = new CarouselAdapter(getActivity(), getView(), carouselItems, width, carouselHeight);

            TabLayout tabLayout = view.findViewById(R.id.featured_indicator1);
            viewPager.setAdapter(carouselAdapter);
            tabLayout.setupWithViewPager(viewPager);
            carouselAdapter.setListener(new ItemSelectionListener() {
                @Override
                public void onItemSelected(Object item, int position, ArrayList list) {
                    // Banner songs queue only the Song items in carouselItems. For example, with
                    // banner [Album, SongA, Artist, SongB], tapping SongB plays index 1 of [SongA,
                    // SongB].
                    if (item instanceof Song) {
                        ArrayList trackList = new ArrayList();
                        for (Object song : carouselItems) {
                            if (song instanceof Song) {
                                trackList.add(song);
                            }
                        }
                        playSongInList(trackList, (Song) item);
                        AnalyticsTracker.logEvent(getActivity(), "Home", "BannerAudio", ((Song) item).title + "__" + ((Song) item).resourceCode);
                    } else if (item instanceof Artist) {
                        openArtist((Artist) item);
                        AnalyticsTracker.logEvent(getActivity(), "Home", "BannerArtist", ((Artist) item).title + "__" + ((Artist) item).id);
                    } else if (item instanceof Album) {
                        Album album = (Album) item;
                        if (album.kind.equalsIgnoreCase("radio")) {
                            openAlbum((Album) item);
                            AnalyticsTracker.logEvent(getActivity(), "Home", "BannerRadio", ((Album) item).title + "__" + ((Album) item).id);
                        } else if (album.kind.equalsIgnoreCase("playlist")) {
                            openAlbumPage((Playlist) item);
                            AnalyticsTracker.logEvent(getActivity(), "Home", "BannerPlaylist", ((Album) item).title + "__" + ((Album) item).id);
                        } else if (album.kind.equalsIgnoreCase("genre")) {
                            openAlbumPage((Genre) item);
                            AnalyticsTracker.logEvent(getActivity(), "Home", "BannerGenre", ((Album) item).title + "__" + ((Album) item).id);
                        } else {
                            openAlbumPage((Album) item);
                            AnalyticsTracker.logEvent(getActivity(), "Home", "BannerAlbum", ((Album) item).title + "__" + ((Album) item).id);
                        }
                    }
                }
            });
            // Index 0 keeps the banner above every row. loadHome depends on this when it clears
            // the old rows by removing everything after the first child.
            homeLayout.addView(view, 0);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Requests the home feed and rebuilds the rows from it. It returns at once, with the
     * no-network view shown by checkNetwork, when there is no activity, the activity is finishing,
     * or there is no connection. The retry button is disabled until a callback re-enables it, so a
     * second request cannot start from it meanwhile. The Gson given to the API uses
     * HomeDeserializer for HomeResponse.
     */
    private void loadHome() {
        if (getActivity() == null || getActivity().isFinishing() || !checkNetwork()) {
            return;
        }
        retryButton.setEnabled(false);
        Gson gson = new GsonBuilder()
                .registerTypeAdapter(HomeResponse.class, new HomeFragment.HomeDeserializer())
                .create();

        ApiFactory.createApi(getActivity(), gson).home().enqueue(new Callback<HomeResponse>() {
            @Override
            public void onResponse(Call<HomeResponse> call, Response<HomeResponse> response) {
                // After the fragment detaches the views can no longer be updated, so the response
                // is dropped.
                if (getActivity() == null) {
                    return;
                }
                HomeResponse data = response.body();
                if (response.isSuccessful() && data != null) {
                    // Code 1 means a usable feed. Any other code shows the server's responseMsg in
                    // a dialog, and dismissing it reveals the empty-state layout instead of
                    // retrying.
                    if (data.code == 1) {
                        AppPreferences.setServerTimestamp(getActivity(), data.timestamp);
                        // A reload (retry) replaces what the last load showed: the carousel items
                        // and the rows below the carousel, which addCarousel put at index 0.
                        carouselItems.clear();
                        while (homeLayout.getChildCount() > 1) {
                            homeLayout.removeViewAt(1);
                        }
                        ArrayList<HomeResponse.HomeData> homeDatas = data.data;
                        for (int i = 0; i < homeDatas.size(); i++) {
                            HomeResponse.HomeData homeData = homeDatas.get(i);

                            // Banner rows are not drawn as rows. Their items feed the existing
                            // banner adapter, and the row title becomes the banner's button text.
                            // If addCarousel failed, carouselAdapter is null and the items are
                            // only stored.
                            if (homeData.type.equalsIgnoreCase("carousel")) {
                                carouselItems.addAll(homeData.contentList);
                                if (carouselAdapter != null) {
                                    carouselAdapter.setButtonText(homeData.title);
                                    carouselAdapter.notifyDataSetChanged();
                                }
                            } else {
                                addHomeRow(homeData);
                            }
                        }

                        // Showing viewAllLayout reverses the no-network state that checkNetwork
                        // may have set.
                        noNetworkLayout.setVisibility(View.GONE);
                        viewAllLayout.setVisibility(View.VISIBLE);
                        progressLayout.setVisibility(View.GONE);
                    } else {
                        progressLayout.setVisibility(View.GONE);
                        showDialog(data.responseMsg, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                emptyItemLayout.setVisibility(View.VISIBLE);
                            }
                        });
                    }
                } else {
                    progressLayout.setVisibility(View.GONE);
                    // HTTP errors and null bodies offer a retry. Dismissing the dialog calls
                    // loadHome again and shows the spinner, even if that call returns early
                    // because the network is down.
                    showDialog(getString(R.string.message_something_went_wrong), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            loadHome();
                            progressLayout.setVisibility(View.VISIBLE);
                        }
                    });
                }
                // Reached on every branch of onResponse after the activity check, so the retry
                // button is usable again whatever the outcome.
                retryButton.setEnabled(true);
            }

            @Override
            public void onFailure(Call<HomeResponse> call, Throwable t) {
                if (getActivity() != null) {
                    retryButton.setEnabled(true);
                    progressLayout.setVisibility(View.GONE);

                    showDialog(getString(R.string.message_something_went_wrong), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            loadHome();
                            progressLayout.setVisibility(View.VISIBLE);
                        }
                    });
                }
            }
        });
    }

    /**
     * Builds the local downloads row from download records with STATUS_SUCCESSFUL, asking the
     * download manager for at most 4. totalCount is the number actually read. Only after this does
     * it start loadHome, so the deserializer can place the row during parsing.
     */
    private void addLatestDownloads() {
        ArrayList list = new ArrayList();

        SongDownloadManager.getInstance().loadSongsByStatusWithLimit(DownloadManager.STATUS_SUCCESSFUL, 4);
        list.addAll(SongDownloadManager.getInstance().getSongs());

        latestDownloadsData = new HomeResponse.HomeData();
        latestDownloadsData.type = "latest_downloads";
        latestDownloadsData.totalCount = list.size();
        latestDownloadsData.title = getString(R.string.latest_downloads);
        latestDownloadsData.contentList = new ArrayList<>(list);

        loadHome();
    }

    /**
     * Returns false and switches to the no-network view when disconnected. It never switches back
     * on its own; a successful loadHome does that. onStart also calls it, so returning to a
     * disconnected screen shows the message again.
     */
    private boolean checkNetwork() {
        boolean status = true;
        if (!NetworkUtils.isConnected(getActivity())) {
            noNetworkLayout.setVisibility(View.VISIBLE);
            viewAllLayout.setVisibility(View.GONE);
            retryButton.setOnClickListener(retryListener);
            status = false;
        }
        return status;
    }

    /**
     * Order matters here: the banner is added first so it sits at index 0, then
     * latestDownloadsData is built and the feed requested, then the receiver is registered.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setBackEnabled(true);
        setActionBarTitle("");
        addCarousel();
        addLatestDownloads();
        registerContentReceiver();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        inflater = LayoutInflater.from(getActivity());
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        menu.clear();
        inflater.inflate(R.menu.menu_main, menu);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_home, container, false);

        viewAllLayout = view.findViewById(R.id.frame_layout_view_all);
        noNetworkLayout = view.findViewById(R.id.no_network);
        emptyItemLayout = view.findViewById(R.id.empty_item);
        progressLayout = view.findViewById(R.id.progress);
        homeLayout = view.findViewById(R.id.linear_layout_home);
        retryButton = noNetworkLayout.findViewById(R.id.button_retry_connection);
        retryButton.setOnClickListener(retryListener);
        progressLayout.setVisibility(View.VISIBLE);

        AnalyticsTracker.logScreen(getActivity(), "HomeScreen");
        return view;
    }

    @Override
    public void onDestroy() {
        unregisterContentReceiver();
        super.onDestroy();
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onResume() {
        super.onResume();

        if (getActivity() instanceof MediaItemListener) {
            playbackListener = (MediaItemListener) getActivity();
        }
        if (getArguments() != null && getArguments().containsKey("PLAY_SONG") && firstResume) {
            String resourceCode = getArguments().getString("PLAY_SONG");
            if (resourceCode != null && !resourceCode.isEmpty() && resourceCode.length() >= 9) {
                loadSongInfo(resourceCode);
                firstResume = false;
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        checkNetwork();
    }

    /**
     * Inner class, so it writes the fragment's homeResponse and likedAudiosFound fields and reads
     * latestDownloadsData while Gson parses.
     */
    public class HomeDeserializer implements JsonDeserializer<HomeResponse> {

        @Override
        public HomeResponse deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
            return parseHome(json, typeOfT, context);
        }

        /**
         * Re-parses the element with org.json and builds a typed row for each entry in "data".
         * Rows whose type matches none of the branches are added without a content list being set.
         * Any exception, such as a missing or non-numeric "code" or "timestamp" failing
         * Integer.parseInt or Long.parseLong, is printed. Whatever was filled in up to that point
         * is returned.
         */
        public HomeResponse parseHome(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
            homeResponse = new HomeResponse();
            String newJsonString = json.toString();
            homeResponse.data = new ArrayList<>();
            HomeResponse.HomeData homeData;
            try {
                JSONObject responseObj = new JSONObject(newJsonString);

                homeResponse.code = Integer.parseInt(responseObj.optString("code"));
                JSONArray homeDataArray = responseObj.optJSONArray("data");
                homeResponse.timestamp = Long.parseLong(responseObj.optString("timestamp"));

                for (int i = 0; i < homeDataArray.length(); i++) {
                    homeData = new HomeResponse.HomeData();

                    JSONObject homeObj = homeDataArray.optJSONObject(i);
                    homeData.type = homeObj.optString("type");
                    homeData.totalCount = homeObj.optLong("totalCount");
                    homeData.title = homeObj.optString("title");
                    JSONArray contentArray = homeObj.optJSONArray("contentList");
                    String contentListString = contentArray.toString();

                    // Banner and horizontal rows can mix kinds, so each entry is parsed on its own
                    // by its "kind" field. "audio" becomes a Song tagged with stream source
                    // "home"; "album" and "radio" become Album; "playlist" becomes Playlist;
                    // "genre" becomes Genre; "artist" becomes Artist. Entries of any other kind
                    // are dropped.
                    if (homeData.type.equalsIgnoreCase("carousel")) {
                        homeData.contentList = new ArrayList();
                        for (int j = 0; j < contentArray.length(); j++) {
                            JSONObject contentObj = contentArray.optJSONObject(j);
                            String kind = contentObj.optString("kind");
                            String objString = contentObj.toString();

                            if (kind.equalsIgnoreCase("audio")) {
                                Song song = new Gson().fromJson(objString, Song.class);
                                song.setSong(song);
                                AppActions.setStreamSource(song, "home");
                                homeData.contentList.add(song);
                            } else if (kind.equalsIgnoreCase("album")) {
                                Album album = new Gson().fromJson(objString, Album.class);
                                homeData.contentList.add(album);
                            } else if (kind.equalsIgnoreCase("artist")) {
                                Artist artist = new Gson().fromJson(objString, Artist.class);
                                homeData.contentList.add(artist);
                            } else if (kind.equalsIgnoreCase("radio")) {
                                Album album = new Gson().fromJson(objString, Album.class);
                                homeData.contentList.add(album);
                            } else if (kind.equalsIgnoreCase("playlist")) {
                                Playlist playlist = new Gson().fromJson(objString, Playlist.class);
                                homeData.contentList.add(playlist);
                            } else if (kind.equalsIgnoreCase("genre")) {
                                Genre genre = new Gson().fromJson(objString, Genre.class);
                                homeData.contentList.add(genre);
                            }
                        }
                    } else if (homeData.type.equalsIgnoreCase("horizontal_tiles")) {
                        homeData.contentList = new ArrayList();
                        for (int j = 0; j < contentArray.length(); j++) {
                            JSONObject tileObj = contentArray.optJSONObject(j);
                            String kind = tileObj.optString("kind");
                            String objString = tileObj.toString();

                            if (kind.equalsIgnoreCase("audio")) {
                                Song song = new Gson().fromJson(objString, Song.class);
                                AppActions.setStreamSource(song, "home");
                                homeData.contentList.add(song);
                            } else if (kind.equalsIgnoreCase("album")) {
                                Album album = new Gson().fromJson(objString, Album.class);
                                homeData.contentList.add(album);
                            } else if (kind.equalsIgnoreCase("artist")) {
                                Artist artist = new Gson().fromJson(objString, Artist.class);
                                homeData.contentList.add(artist);
                            } else if (kind.equalsIgnoreCase("radio")) {
                                Album album = new Gson().fromJson(objString, Album.class);
                                homeData.contentList.add(album);
                            } else if (kind.equalsIgnoreCase("playlist")) {
                                Playlist playlist = new Gson().fromJson(objString, Playlist.class);
                                homeData.contentList.add(playlist);
                            } else if (kind.equalsIgnoreCase("genre")) {
                                Genre genre = new Gson().fromJson(objString, Genre.class);
                                homeData.contentList.add(genre);
                            }
                        }
                    } else if (homeData.type.equalsIgnoreCase("tiles")) {
                        Type listType = new TypeToken<ArrayList<Browse>>() {
                        }.getType();
                        homeData.contentList = new Gson().fromJson(contentListString, listType);
                    } else if (homeData.type.equalsIgnoreCase("followedArtists")) {
                        Type listType = new TypeToken<ArrayList<Artist>>() {
                        }.getType();
                        homeData.contentList = new Gson().fromJson(contentListString, listType);
                    } else if (homeData.type.equalsIgnoreCase("likedAudios")) {
                        Type listType = new TypeToken<ArrayList<Song>>() {
                        }.getType();
                        homeData.contentList = new Gson().fromJson(contentListString, listType);
                        for (Object song : homeData.contentList) {
                            if (song instanceof Song) {
                                AppActions.setStreamSource((Song) song, "home");
                            }
                        }
                        likedAudiosFound = true;
                    }
                    homeResponse.data.add(homeData);
                    // the latest downloads row is placed right after the liked audios row
                    if (likedAudiosFound) {
                        if (latestDownloadsData != null) {
                            homeResponse.data.add(latestDownloadsData);
                        }
                        likedAudiosFound = false;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return homeResponse;
        }
    }
}
