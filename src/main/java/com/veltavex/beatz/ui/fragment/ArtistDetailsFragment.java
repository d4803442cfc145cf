/*
 * Shows one artist's profile. It fetches the artist's details, then fills the header views, the
 * follow button and a two-page pager of songs and similar artists from the reply. The artist in
 * the arguments supplies the id for that request, and onActivityCreated starts the request once
 * onCreateView has bound the views. showArtistDetails stores the reply's songs, similar artists
 * and artist in fields before it builds ArtistPagerAdapter, whose constructor reads them. While
 * offline, the no-network layout is shown and its retry button reloads. A follow click changes the
 * shared artist object and notifies the listener, the activity and AppActions.
 */
package com.veltavex.beatz.ui.fragment;

import android.app.Fragment;
import android.app.FragmentManager;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.TabLayout;
import android.support.v13.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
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
import com.veltavex.beatz.net.dto.model.Artist;
import com.veltavex.beatz.net.dto.request.ArtistRequest;
import com.veltavex.beatz.net.dto.response.ArtistDetailsResponse;
import com.veltavex.beatz.ui.activity.BaseActivity;
import com.veltavex.beatz.ui.listeners.ArtistSelectionListener;
import com.veltavex.beatz.util.ApiFactory;
import com.veltavex.beatz.util.AppActions;
import com.veltavex.beatz.util.ImageLoader;
import com.veltavex.beatz.util.NetworkUtils;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Fragment for Artist details details and displaying logic.
 * Fragment is created with Artist.
 */

public class ArtistDetailsFragment extends BaseFragment {

    /**
     * Tabs and pager are linked in two ways: setupWithViewPager in showArtistDetails, and the tab
     * listener added in onCreateView, which moves the pager to the selected tab's position.
     */
    private TabLayout tabLayout;
    private ViewPager viewPager;

    /**
     * Hidden, with the progress layout shown, while a details request runs; it is shown again only
     * after a reply with code 1.
     */
    private CoordinatorLayout mainContent;
    private ImageView artistImage;
    private TextView artistNameView;
    private TextView followCountView;
    private TextView shareCountView;
    private TextView likeCountView;
    private TextView playCountView;
    /**
     * Swapped with noNetworkLayout: checkConnectivity hides it when offline, and showArtistDetails
     * shows it again.
     */
    private FrameLayout viewAllLayout;
    private Button followButton;
    private ImageView verifiedIcon;

    // Views to show network or empty info.
    private LinearLayout noNetworkLayout;
    /**
     * Lives inside noNetworkLayout. It is disabled while a details request is in flight, and only
     * checkConnectivity gives it retryClickListener.
     */
    private Button retryButton;
    private RelativeLayout progressLayout;

    // Listeners
    private ArtistSelectionListener subscriptionListener;

    /**
     * Filled from the reply by showArtistDetails and handed to the pager's page fragments; null
     * until a reply with code 1 has been shown.
     */
    private ArtistDetailsResponse.ArtistSongs latestSongs;
    private ArtistDetailsResponse.ArtistSongs moreSongs;
    private ArtistDetailsResponse.ArtistSimilarArtist similarArtists;
    /**
     * Starts as the artist from the arguments and is then replaced by the reply's artist; the
     * follow click changes this object's follow count in place.
     */
    private Artist artist;

    /**
     * Fragment is created with artist.
     */
    public static ArtistDetailsFragment newInstance(Artist artist) {
        // The artist travels as a Serializable argument under the key "artist", which
        // onActivityCreated reads back, so it is still there when the platform recreates the
        // fragment from its arguments.
        ArtistDetailsFragment artistDetailsFragment = new ArtistDetailsFragment();

        Bundle arguments = new Bundle();
        arguments.putSerializable("artist", artist);
        artistDetailsFragment.setArguments(arguments);

        return artistDetailsFragment;
    }

    /**
     * Used when a caller must hear about follow changes through onArtistFollowChanged; apart from
     * the listener, the arguments match newInstance.
     */
    public static ArtistDetailsFragment newInstanceWithListener(Artist artist, ArtistSelectionListener listener) {
        ArtistDetailsFragment artistDetailsFragment = new ArtistDetailsFragment();

        Bundle arguments = new Bundle();
        arguments.putSerializable("artist", artist);
        artistDetailsFragment.setArguments(arguments);

        // The listener belongs to this instance only; newInstance gives none.
        artistDetailsFragment.subscriptionListener = listener;

        return artistDetailsFragment;
    }

    /**
     * Returns early, leaving the views untouched, when offline or when the reply lacks data or an
     * artist; if offline, checkConnectivity has already shown the no-network layout. The field
     * assignments must come before the adapter is built, since its constructor reads them.
     */
    private void showArtistDetails(final ArtistDetailsResponse.ArtistData data) {
        if (!checkConnectivity() || data == null || data.artist == null) {
            return;
        }

        similarArtists = data.similarArtist;
        latestSongs = data.latestRecords;
        moreSongs = data.moreRecords;
        artist = data.artist;

        // The event label joins title and id with two underscores, e.g. title "Nova" and id 42
        // give "Nova__42".
        AnalyticsTracker.logEvent(getActivity(), "Artist", "View", artist.title + "__" + String.valueOf(artist.id));

        // Set follow button UI according to artist
        if (artist.isSubscribed) {
            followButton.setBackgroundColor(getResources().getColor(R.color.colorAccentRed));
        } else {
            followButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.white_border));
        }

        // Create a new pager adapter with the latest content fragments
        ArtistPagerAdapter artistPagerAdapter;
        // The framework Fragment has getChildFragmentManager only from API 17 (JELLY_BEAN_MR1);
        // older devices fall back to the fragment's own manager.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            artistPagerAdapter = new ArtistPagerAdapter(getChildFragmentManager());
        } else {
            artistPagerAdapter = new ArtistPagerAdapter(getFragmentManager());
        }
        // Each reply builds a new adapter that replaces both pages, and setupWithViewPager then
        // rebuilds the tabs from its page titles.
        viewPager.setAdapter(artistPagerAdapter);
        tabLayout.setupWithViewPager(viewPager);

        ImageLoader.loadDefaultThumbnail(getActivity(), artistImage, data.artist.imageUrl);

        if (artist.isVerified) {
            verifiedIcon.setVisibility(View.VISIBLE);
        } else {
            verifiedIcon.setVisibility(View.GONE);
        }

        artistNameView.setText(data.artist.title);
        // The text is the formatted count, a space, then the followers string.
        followCountView.setText(AppActions.formatCount(data.artist.followCount).concat(" ").concat(getString(R.string.followers)));
        shareCountView.setText(AppActions.formatCount(data.artist.shareCount));
        likeCountView.setText(AppActions.formatCount(data.artist.likeCount));
        playCountView.setText(AppActions.formatCount(data.artist.playCount));

        // Update following button UI and perform following action.
        followButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // When offline, a click only shows a snackbar; the artist, the button and the
                // count stay as they were.
                if (artist != null) {
                    if (!NetworkUtils.isConnected(getActivity())) {
                        showSnackbar(getString(R.string.no_internet_connection));
                        return;
                    }

                    // Update button UI
                    if (!artist.isSubscribed) {
                        followButton.setBackgroundColor(getResources().getColor(R.color.colorAccentRed));
                    } else {
                        followButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.white_border));
                    }

                    // isSubscribed is not changed in this method, so !artist.isSubscribed is the
                    // state the click moves to; the button colour, the listener, the count and the
                    // broadcast all follow it.
                    if (subscriptionListener != null) {
                        subscriptionListener.onArtistFollowChanged(artist, !artist.isSubscribed);
                    }

                    // A follow adds one to the shown count and an unfollow takes one off. data.artist
                    // is the same object as artist, so the view reads the changed value, e.g. 999
                    // becomes 1000 before formatting.
                    artist.followCount = artist.followCount + (artist.isSubscribed ? -1 : 1);
                    followCountView.setText(AppActions.formatCount(data.artist.followCount).concat(" ").concat(getString(R.string.followers)));

                    ((BaseActivity) getActivity()).broadcastArtistUpdate(artist, !artist.isSubscribed);
                    // Runs last, after the UI, the listener and the broadcast have used the
                    // pre-click isSubscribed value.
                    AppActions.toggleFollow(getActivity(), artist);
                }
            }
        });

        // Update view according to network status.
        noNetworkLayout.setVisibility(View.GONE);
        // Reached only with a connection, since the method returned earlier otherwise.
        viewAllLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Hides the content behind the progress layout, then returns early if the activity is
     * finishing or there is no connection; in the offline case checkConnectivity wires the retry
     * button to call this method again.
     */
    private void loadArtistDetails() {
        mainContent.setVisibility(View.GONE);
        progressLayout.setVisibility(View.VISIBLE);

        if (getActivity().isFinishing() || !checkConnectivity()) {
            return;
        }

        // Stays disabled until a reply or a failure arrives, so retry cannot start a second
        // request meanwhile.
        retryButton.setEnabled(false);

        // Make request for artist details
        ArtistRequest artistRequest = new ArtistRequest();
        // Asks for the first page, offset 0, with max 40.
        artistRequest.artistId = artist.id;
        artistRequest.max = 40L;
        artistRequest.offset = 0L;
        ApiFactory.createApi(getActivity()).artistDetails(artistRequest).enqueue(new Callback<ArtistDetailsResponse>() {
            @Override
            public void onResponse(Call<ArtistDetailsResponse> call, Response<ArtistDetailsResponse> response) {
                try {
                    // The reply can arrive after the fragment has left its activity; getActivity()
                    // is null then, and no views are touched.
                    if (getActivity() == null) {
                        return;
                    }

                    ArtistDetailsResponse artistDetailsResponse = response.body();
                    if (artistDetailsResponse != null) {
                        // Code 1 marks success. Any other code shows the server's error text in a
                        // dialog whose button leaves the screen through onBackPressed.
                        if (artistDetailsResponse.code == 1) {
                            showArtistDetails(artistDetailsResponse.data);
                            mainContent.setVisibility(View.VISIBLE);

                            progressLayout.setVisibility(View.GONE);
                        } else {
                            progressLayout.setVisibility(View.GONE);
                            showDialog(artistDetailsResponse.data.error, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    getActivity().onBackPressed();
                                }
                            });
                        }
                    } else {
                        // A null body gets the generic message and the same dialog that goes back.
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
                    // Any exception while binding the reply, such as a null field in the data,
                    // ends in the generic dialog instead of escaping the callback.
                    e.printStackTrace();
                    progressLayout.setVisibility(View.GONE);
                    showDialog(getString(R.string.message_something_went_wrong), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            getActivity().onBackPressed();
                        }
                    });
                }
            }

            @Override
            public void onFailure(Call<ArtistDetailsResponse> call, Throwable t) {
                try {
                    if (getActivity() == null) {
                        return;
                    }

                    // Show dialog in case of network error and close screen on positive button click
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
     * Returns whether the device is online. When it is not, it also swaps the content frame for
     * the no-network layout and attaches the retry listener, so callers only need to return.
     */
    private boolean checkConnectivity() {
        if (!NetworkUtils.isConnected(getActivity())) {
            noNetworkLayout.setVisibility(View.VISIBLE);
            viewAllLayout.setVisibility(View.GONE);
            retryButton.setOnClickListener(retryClickListener);
            return false;
        }

        return true;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setBackEnabled(false);

        Bundle arguments = getArguments();

        // By this point onCreateView has bound every view that loadArtistDetails touches.
        if (arguments != null) {
            // loadArtistDetails below reads artist.id, so the arguments must carry a non-null
            // artist. Both factories always set them.
            artist = (Artist) arguments.getSerializable("artist");
            setActionBarTitle(artist != null ? artist.title : "");
        }

        // Load data
        loadArtistDetails();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this, the fragment's onCreateOptionsMenu and onOptionsItemSelected are not
        // called.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Clearing first drops items added by the activity or other fragments, so only
        // menu_artist's items remain.
        menu.clear();
        inflater.inflate(R.menu.menu_artist, menu);
        MenuItem aboutMenu = menu.findItem(R.id.about_artist);
        // Show menu if description is not null
        if (aboutMenu != null && artist != null && artist.description != null) {
            aboutMenu.setVisible(!artist.description.isEmpty());
        }
    }

    /**
     * Inflate the layout for this fragment
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View rootView = inflater.inflate(R.layout.fragment_artist_details, container, false);

        tabLayout = rootView.findViewById(R.id.tab_layout);
        viewPager = rootView.findViewById(R.id.view_pager);

        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                viewPager.setCurrentItem(tab.getPosition());
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });

        artistImage = rootView.findViewById(R.id.image_view_artist);
        artistNameView = rootView.findViewById(R.id.text_view_artist_name);
        followButton = rootView.findViewById(R.id.button_follow);
        followCountView = rootView.findViewById(R.id.text_view_follow_count);
        shareCountView = rootView.findViewById(R.id.text_view_share_count);
        likeCountView = rootView.findViewById(R.id.text_view_like_count);
        playCountView = rootView.findViewById(R.id.text_view_play_count);
        noNetworkLayout = rootView.findViewById(R.id.no_network);
        verifiedIcon = rootView.findViewById(R.id.image_view_tick);

        // The retry button is looked up inside the no-network layout, not the root.
        retryButton = noNetworkLayout.findViewById(R.id.button_retry_connection);

        viewAllLayout = rootView.findViewById(R.id.frame_layout_view_all);
        mainContent = rootView.findViewById(R.id.main_content);
        progressLayout = rootView.findViewById(R.id.progress);

        // onCreateView runs again when the fragment comes back from the back stack, so the screen
        // is logged once per view creation.
        AnalyticsTracker.logScreen(getActivity(), "ArtistDetailsScreen");

        return rootView;
    }

    /**
     * Pager adapter with the artist content page and the similar artists page.
     */
    private class ArtistPagerAdapter extends FragmentPagerAdapter {

        /**
         * Parallel lists filled in the constructor: index 0 is the content page and index 1 the
         * similar-artists page, each with its title at the same index.
         */
        private final List<Fragment> pages = new ArrayList<>();
        private final List<String> pageTitles = new ArrayList<>();

        ArtistPagerAdapter(FragmentManager fm) {
            super(fm);

            // Both page fragments are built from the outer fields at this moment, so later changes
            // to those fields do not reach them; artist must be non-null here.
            ArtistContentFragment artistContentFragment = ArtistContentFragment.newInstance(latestSongs, moreSongs, artist);
            ArtistSimilarFragment artistSimilarFragment = ArtistSimilarFragment.newInstance(similarArtists, artist.id);

            pages.add(artistContentFragment);
            pages.add(artistSimilarFragment);

            pageTitles.add(getString(R.string.pager_title_artist_content));
            pageTitles.add(getString(R.string.pager_title_artist_similar));
        }

        @Override
        public Fragment getItem(int position) {
            return pages.get(position);
        }

        @Override
        public int getItemPosition(Object object) {
            // Pages are recreated whenever the data set changes
            return POSITION_NONE;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return pageTitles.get(position);
        }

        @Override
        public int getCount() {
            // Two once constructed, matching the two titles.
            return pages.size();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The about item checks artist for null; the albums and singles items read artist.id and
        // artist.title directly. Every branch still falls through to super, whose result is
        // returned.
        if (item.getItemId() == R.id.about_artist && artist != null) {
            showInfo(artistNameView.getText().toString(), artist.description);
        } else if (item.getItemId() == R.id.artist_albums) {
            showFragment(AlbumListFragment.newInstance(artist.id, artist.title, "ALBUMS"), true);
        } else if (item.getItemId() == R.id.artist_singles) {
            showFragment(SongListFragment2.newInstanceForArtist(getString(R.string.screen_title_singles), artist.id), true);
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Rechecks connectivity each time the fragment starts; the boolean is ignored and only the
        // layout swap matters.
        checkConnectivity();
    }

    // Click listener to retry network connection
    private View.OnClickListener retryClickListener = new View.OnClickListener() {
        // Set on the retry button only by checkConnectivity; a click reruns the whole details
        // load, including the progress layout.
        @Override
        public void onClick(View view) {
            // Retry network connection
            loadArtistDetails();
        }
    };
}
