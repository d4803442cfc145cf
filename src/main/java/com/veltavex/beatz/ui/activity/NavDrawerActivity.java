/*
 * Hosts the app's left navigation drawer and toolbar for the activities that extend it, and turns
 * drawer taps, toolbar buttons and back presses into fragment changes, dialogs or server calls.
 * onCreate builds the drawer rows and the adapter, the subclass then calls initializeToolbar to
 * attach them to the layout, and onStart throws if that step was skipped. Back stack changes and
 * the inherited offlineMode flag decide through updateActionBarState whether the toolbar shows the
 * drawer toggle or an up arrow. onResume rebuilds the profile and notification rows from stored
 * preferences, using the row positions that onCreate recorded.
 */
package com.veltavex.beatz.ui.activity;

import android.app.Fragment;
import android.app.FragmentManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.veltavex.beatz.R;
import com.veltavex.beatz.analytics.AnalyticsTracker;
import com.veltavex.beatz.firebase.FirebaseHelper;
import com.veltavex.beatz.net.dto.model.UserData;
import com.veltavex.beatz.net.dto.request.UserSettingsRequest;
import com.veltavex.beatz.net.dto.response.BasicResponse;
import com.veltavex.beatz.ui.adapter.DrawerAdapter;
import com.veltavex.beatz.ui.fragment.ArtistListFragment;
import com.veltavex.beatz.ui.fragment.AlbumListFragment;
import com.veltavex.beatz.ui.fragment.BillingWebFragment;
import com.veltavex.beatz.ui.fragment.HomeFragment2;
import com.veltavex.beatz.ui.fragment.ProfileFragment;
import com.veltavex.beatz.ui.fragment.RadioFragment;
import com.veltavex.beatz.ui.fragment.SearchFragment;
import com.veltavex.beatz.ui.fragment.SettingsFragment;
import com.veltavex.beatz.ui.fragment.SongListFragment;
import com.veltavex.beatz.ui.fragment.SongListFragment2;
import com.veltavex.beatz.ui.fragment.WebViewFragment;
import com.veltavex.beatz.util.ApiFactory;
import com.veltavex.beatz.util.AppActions;
import com.veltavex.beatz.util.AppPreferences;
import com.veltavex.beatz.util.Logger;
import com.veltavex.beatz.util.NetworkUtils;

import java.util.ArrayList;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public abstract class NavDrawerActivity extends BaseActivity implements DrawerAdapter.OnDrawerActionListener {

    /**
     * Static, so the value is shared by every instance of every subclass. onCreate sets it to the
     * profile row's position, which is 0 because that row is added first.
     */
    public static int profileItemIndex = 0;
    /**
     * Set in onCreate to the notification row's position. With the rows added there, that is 9:
     * profile 0, account header 1, six entries 2 to 7, settings header 8, notification 9.
     */
    public static int notificationItemIndex = 0;

    /**
     * Used for logging.
     */
    private static final String logTag = Logger.getTag(NavDrawerActivity.class);

    /**
     * The list is passed to the DrawerAdapter constructor, and updateMenuItems calls
     * notifyDataSetChanged after editing it, so the adapter is expected to read this same list.
     */
    ArrayList<DrawerAdapter.DrawerItem> menuItems = new ArrayList<>();

    /**
     * Flags
     */
    private boolean toolbarInitialized;

    /**
     * Stays null when the layout has no drawer_layout view. The other methods check drawerLayout
     * or drawerToggle for null before using the drawer.
     */
    private DrawerLayout drawerLayout;
    private ActionBarDrawerToggle drawerToggle;
    private DrawerAdapter navAdapter;
    /**
     * Set by the first back press on the root screen and cleared 2000 ms later by
     * resetBackPressRunnable. A second press while it is still set leaves the activity.
     */
    private boolean backPressedOnce;
    private Handler handler;
    private Runnable resetBackPressRunnable;

    /**
     * Registered in onCreate and removed in onDestroy, so pushing or popping a fragment updates
     * the home button.
     */
    public final FragmentManager.OnBackStackChangedListener backStackListener = new FragmentManager.OnBackStackChangedListener() {
        // This listener gets called whenever the contents of the back stack change.
        @Override
        public void onBackStackChanged() {
            // Update the ActionBar to show or hide the up arrow for the home button
            updateActionBarState();
        }
    };

    /**
     * Passes each drawer event on to drawerToggle, so the hamburger icon follows the drawer as it
     * moves. drawerToggle is null only when the layout has no drawer, and that is why each
     * callback checks it.
     */
    private final DrawerLayout.DrawerListener drawerListener = new DrawerLayout.DrawerListener() {
        @Override
        public void onDrawerClosed(View drawerView) {
            if (drawerToggle != null) {
                drawerToggle.onDrawerClosed(drawerView);
            }
        }

        @Override
        public void onDrawerOpened(View drawerView) {
            if (drawerToggle != null) {
                drawerToggle.onDrawerOpened(drawerView);
            }
            // Hides the keyboard when the drawer opens, so it does not stay over the menu.
            BaseActivity.hideKeyboard(NavDrawerActivity.this);
        }

        @Override
        public void onDrawerSlide(View drawerView, float slideOffset) {
            if (drawerToggle != null) {
                drawerToggle.onDrawerSlide(drawerView, slideOffset);
            }
        }

        @Override
        public void onDrawerStateChanged(int newState) {
            if (drawerToggle != null) {
                drawerToggle.onDrawerStateChanged(newState);
            }
        }
    };

    /**
     * Sends the new notification setting to the server and saves it locally only after the server
     * accepts it. The method locks on the activity only while it builds and enqueues the request;
     * the callback runs later, outside that lock.
     */
    private synchronized void setNotificationEnabled(final boolean isEnabled) {
        UserSettingsRequest request = new UserSettingsRequest();
        request.notificationEnabled = isEnabled;
        // Sends the user id that was saved in preferences, so this request needs a signed-in user
        // to have been stored first.
        request.userId = AppPreferences.getLongPref(this, "user_id");
        ApiFactory.createApi(this).updateUserSetting(request).enqueue(new Callback<BasicResponse>() {
            @Override
            public void onFailure(Call<BasicResponse> call, Throwable t) {
                showMessage(getString(R.string.message_something_went_wrong));
            }

            @Override
            public void onResponse(Call<BasicResponse> call, Response<BasicResponse> response) {
                try {
                    BasicResponse webResponse = response.body();
                    // A failed HTTP status or an empty body gets the generic error message. A body
                    // is applied only when its code is 1; any other code shows the server's own
                    // error text.
                    if (response.isSuccessful() && webResponse != null) {

                        if (webResponse.code == 1) {
                            // Saves the preference and calls FirebaseHelper.subscribeToTopics only
                            // after the server has agreed, so the local state follows the server.
                            // The drawer row is not redrawn here; it is rebuilt on the next
                            // updateMenuItems call.
                            AppPreferences.setBooleanPref(NavDrawerActivity.this, "notification_enabled", isEnabled);
                            FirebaseHelper.subscribeToTopics();
                            AnalyticsTracker.logEvent(NavDrawerActivity.this, "LeftMenu", "Notification", isEnabled?"On":"Off");
                        } else {
                            showMessage(webResponse.data.error);
                        }
                    } else {
                        showMessage(getString(R.string.message_something_went_wrong));
                    }
                }
                catch(Exception ex) {
                    ex.printStackTrace();
                    showMessage(getString(R.string.message_something_went_wrong));
                }
            }
        });
    }

    /**
     * Replaces the profile and notification rows with fresh data from preferences. It depends on
     * onCreate having filled menuItems and set the two static indexes. onResume always runs after
     * onCreate, so that order holds.
     */
    public void updateMenuItems() {
        int status = AppPreferences.getIntPref(this, "status");
        UserData userData = AppPreferences.getUserData(NavDrawerActivity.this);
        // Takes the image from its own preference key, not from the stored UserData, so an updated
        // profile picture appears without rewriting the whole user record.
        userData.image = AppPreferences.getStringPref(this, "user_image_url");

        // Removing and then inserting at the same index keeps every other row where it was. For
        // example, with notificationItemIndex at 9, rows 10 and later do not move.
        menuItems.remove(profileItemIndex);
        menuItems.add(profileItemIndex, new DrawerAdapter.DrawerItem(userData.firstName, userData.profession, userData.image, status, 1, AppActions.isNotificationEnabled()));

        menuItems.remove(notificationItemIndex);
        menuItems.add(notificationItemIndex, new DrawerAdapter.DrawerItem(getString(R.string.menu_notification), getString(R.string.motification_screen), "", -1, 4, AppActions.isNotificationEnabled()));

        navAdapter.notifyDataSetChanged();
    }

    @Override
    public void onItemSelected(String item) {
        if (item.equalsIgnoreCase("EditProfile")) {
            showFragment(ProfileFragment.newInstance(), true);
            AnalyticsTracker.logEvent(this, "LeftMenu", "ProfileScreen", item);
        } else if (item.equalsIgnoreCase("Subscribe")) {
            showFragment(BillingWebFragment.newInstance(AppActions.getSubscriptionUrl(), getString(R.string.subscription_plans)), true);
            AnalyticsTracker.logEvent(this, "LeftMenu", "Subscribe", item);
        } else if (item.equalsIgnoreCase("UnSubscribe")) {
            // The confirmation text comes from a stored preference. Unsubscribing happens only
            // when the user taps OK.
            showDualChoiceDialog(AppPreferences.getStringPref(this, "unsub_message"), getString(R.string.dialog_ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            AppActions.unsubscribe(NavDrawerActivity.this);
                        }
                    },
                    getString(R.string.dialog_cancel), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    }
            );
        } else if (item.equalsIgnoreCase(getString(R.string.menu_home))) {
            // Home is the only screen shown with false for the back-stack argument. Every other
            // screen from the drawer passes true, so back returns from it.
            showFragment(HomeFragment2.newInstance(), false);
            AnalyticsTracker.logEvent(this, "LeftMenu", "HomeScreen", item);
        } else if (item.equalsIgnoreCase(getString(R.string.menu_albums))) {
            showFragment(AlbumListFragment.newInstance(getString(R.string.screen_title_album), "ALBUMS"), true);
            AnalyticsTracker.logEvent(this, "LeftMenu", "AlbumsListScreen", item);
        } else if (item.equalsIgnoreCase(getString(R.string.menu_artists))) {
            showFragment(ArtistListFragment.newInstance(), true);
            AnalyticsTracker.logEvent(this, "LeftMenu", "ArtistsListScreen", item);
        } else if (item.equalsIgnoreCase(getString(R.string.menu_songs))) {
            showFragment(SongListFragment2.newInstanceForTitle(getString(R.string.screen_title_songs)), true);
            AnalyticsTracker.logEvent(this, "LeftMenu", "SongsListScreen", item);
        } else if (item.equalsIgnoreCase(getString(R.string.menu_playlist))) {
            showFragment(SongListFragment.newInstanceWithTitle(getString(R.string.screen_title_playlist)), true);
            AnalyticsTracker.logEvent(this, "LeftMenu", "MyPlaylistScreen", item);
        } else if (item.equalsIgnoreCase(getString(R.string.menu_radio))) {
            showFragment(RadioFragment.newInstance(), true);
            AnalyticsTracker.logEvent(this, "LeftMenu", "RadiosScreen", item);
        } else if (item.equalsIgnoreCase(getString(R.string.menu_upload_music))) {
            // The stored message holds literal backslash-n pairs, which are turned into real line
            // breaks here before it is shown.
            showAlertDialog(null, AppPreferences.getStringPref(NavDrawerActivity.this, "upload_music_message").replace("\\n", "\n"), getString(R.string.dialog_continue), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            String url = AppPreferences.getStringPref(NavDrawerActivity.this, "upload_music_url");
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                            // Checks that some app can handle the stored URL before opening it. If
                            // none can, a toast is shown in place of an ActivityNotFoundException.
                            if (intent.resolveActivity(getPackageManager()) != null) {
                                startActivity(intent);
                            } else {
                                showLongToast(getString(R.string.invalid_url));
                            }
                        }
                    },
                    getString(R.string.dialog_cancel), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    }
            );
        } else if (item.equalsIgnoreCase(getString(R.string.menu_aboutus))) {
            showFragment(WebViewFragment.newInstance("http://info.example/app/about", getString(R.string.screen_title_about_us)), true);
            AnalyticsTracker.logEvent(this, "LeftMenu", "AboutUsScreen", item);
        } else if (item.equalsIgnoreCase(getString(R.string.menu_contact_us))) {
            showFragment(WebViewFragment.newInstance("http://info.example/app/contactus", getString(R.string.screen_title_contact_us)), true);
            AnalyticsTracker.logEvent(this, "LeftMenu", "ContactUsScreen", item);
        } else if (item.equalsIgnoreCase(getString(R.string.menu_faq))) {
            showFragment(WebViewFragment.newInstance("http://info.example/app/faqs", getString(R.string.screen_title_faq)), true);
            AnalyticsTracker.logEvent(this, "LeftMenu", "FaqScreen", item);
        } else if (item.equalsIgnoreCase(getString(R.string.menu_settings))) {
            showFragment(SettingsFragment.newInstance(), true);
            AnalyticsTracker.logEvent(this, "LeftMenu", "SettingsScreen", item);
        } else if (item.equalsIgnoreCase(getString(R.string.notification_on))) {
            setNotificationEnabled(true);
            return;
        } else if (item.equalsIgnoreCase(getString(R.string.notification_off))) {
            setNotificationEnabled(false);
            return;
        }

        // Reached by every branch except the notification toggles, and also by labels that match
        // no branch, so any other tap closes the drawer.
        drawerLayout.closeDrawers();
    }

    /**
     * Initializes the toolbar with its title and icon views and, where the layout has one, the
     * navigation drawer. Must be called at the end of onCreate.
     */
    protected void initializeToolbar() {
        // These views are stored in fields that are not declared here, so they come from
        // BaseActivity.
        toolbar = findViewById(R.id.toolbar);
        titleView = findViewById(R.id.text_view_title);
        toolbarIcon = findViewById(R.id.toolbar_icon);

        // Clears the title until a screen sets one. setSelected(true) on the title lets a TextView
        // set up for marquee scroll long text.
        titleView.setText(null);
        titleView.setSelected(true);

        // If this activity has a drawer layout, then initialize it.
        drawerLayout = findViewById(R.id.drawer_layout);
        // Only layouts with a drawer get the drawer list and toggle. Without one, the toolbar is
        // just installed as the action bar.
        if (drawerLayout != null) {
            RecyclerView navRecyclerView = findViewById(R.id.nav_recycler_view);
            LinearLayoutManager layoutManager = new LinearLayoutManager(this);
            navRecyclerView.setLayoutManager(layoutManager);
            // navAdapter is created in onCreate of this class, so this method has to run after
            // super.onCreate.
            navRecyclerView.setAdapter(navAdapter);

            drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar, R.string.open_content_drawer, R.string.close_content_drawer);

            drawerLayout.addDrawerListener(drawerListener);
            setSupportActionBar(toolbar);
            // Sets the right indicator (hamburger or up arrow) for the back stack as it stands
            // now, which matters when the activity is rebuilt with fragments already stacked.
            updateActionBarState();
        }
        else {
            setSupportActionBar(toolbar);
        }

        // Subclasses draw their titles in titleView, so the action bar's own title is turned off.
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayShowTitleEnabled(false);
        }

        toolbarInitialized = true;
    }

    /**
     * Picks the toolbar's left button from two values: whether the back stack is empty (home
     * screen) and the inherited offlineMode flag. Online, the home screen shows the hamburger, and
     * any pushed screen shows the up arrow with the hamburger hidden. Offline, the drawer is
     * locked closed, and on the home screen the up button is shown with the ic_online icon;
     * onOptionsItemSelected then handles that button as a return to online mode.
     */
    protected void updateActionBarState() {
        if (drawerToggle != null) {
            boolean isHomeFragment = getFragmentManager().getBackStackEntryCount() == 0;
            if (offlineMode) {
                drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
                // Remove hamburger
                drawerToggle.setDrawerIndicatorEnabled(isHomeFragment ? false : true);
                if (getSupportActionBar() != null) {
                    getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_online);
                    getSupportActionBar().setDisplayShowHomeEnabled(isHomeFragment);
                    getSupportActionBar().setDisplayHomeAsUpEnabled(isHomeFragment);
                    getSupportActionBar().setHomeButtonEnabled(isHomeFragment);
                }
            } else {
                drawerToggle.setDrawerIndicatorEnabled(isHomeFragment);
                if (getSupportActionBar() != null) {
                    getSupportActionBar().setDisplayShowHomeEnabled(!isHomeFragment);
                    getSupportActionBar().setDisplayHomeAsUpEnabled(!isHomeFragment);
                    getSupportActionBar().setHomeButtonEnabled(isHomeFragment ? false : true);
                }

                if (isHomeFragment) {
                    // syncState redraws the hamburger to match whether the drawer is open or
                    // closed after the indicator was switched back on.
                    drawerToggle.syncState();
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        // An open drawer takes the back press before any fragment handling.
        if (drawerLayout != null && drawerLayout.isDrawerOpen(Gravity.START)) {
            drawerLayout.closeDrawers();
        } else {
            FragmentManager manager = getFragmentManager();
            if (manager.getBackStackEntryCount() > 0) {
                Fragment fragment = getFragmentManager().findFragmentByTag(WebViewFragment.class.getSimpleName());
                // Only the contact-us web screen, found by its tag and title, steps back through
                // its own page history. Other web screens, or one with no earlier page, pop the
                // fragment.
                if ((fragment != null) && (fragment instanceof WebViewFragment) && ((WebViewFragment) fragment).title.equals(getString(R.string.screen_title_contact_us)) && ((WebViewFragment) fragment).webView != null && ((WebViewFragment) fragment).webView.canGoBack()) {
                    ((WebViewFragment) fragment).webView.goBack();
                } else {
                    manager.popBackStack();
                }
            } else if (manager.getBackStackEntryCount() == 0) {
                // On the root screen, back must be pressed twice within 2000 ms to leave. The
                // first press shows a snackbar and schedules the reset; a second press in that
                // time cancels the pending reset and calls super.onBackPressed.
                if (!backPressedOnce) {
                    showErrorSnackbar(getString(R.string.message_back_click));
                    backPressedOnce = true;
                    handler.postDelayed(resetBackPressRunnable, 2000L);
                } else {
                    if (handler != null && resetBackPressRunnable != null) {
                        handler.removeCallbacks(resetBackPressRunnable);
                    }

                    super.onBackPressed();
                }
            } else {
                super.onBackPressed();
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        if (drawerToggle != null) {
            // The toggle must hear about configuration changes, such as rotation, so that it can
            // adjust to them.
            drawerToggle.onConfigurationChanged(newConfig);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.logDebug(logTag, "Activity onCreate");

        // The profile row is built from stored user data and status. onResume calls
        // updateMenuItems, which rebuilds that row right away, but this first build fills the slot
        // that updateMenuItems removes.
        UserData userData = AppPreferences.getUserData(this);
        int status = AppPreferences.getIntPref(this, "status");

        menuItems.clear();
        menuItems.add(new DrawerAdapter.DrawerItem(userData.firstName, userData.profession, userData.image, status, 1, AppActions.isNotificationEnabled()));
        // Each index is read as size minus one just after its row is added, so the indexes stay
        // correct if rows before them change.
        profileItemIndex = menuItems.size() - 1;

        menuItems.add(new DrawerAdapter.DrawerItem(getString(R.string.menu_account), 2));
        menuItems.add(new DrawerAdapter.DrawerItem(getString(R.string.menu_home), 3));
        menuItems.add(new DrawerAdapter.DrawerItem(getString(R.string.menu_albums), 3));
        menuItems.add(new DrawerAdapter.DrawerItem(getString(R.string.menu_artists), 3));
        menuItems.add(new DrawerAdapter.DrawerItem(getString(R.string.menu_songs), 3));
        menuItems.add(new DrawerAdapter.DrawerItem(getString(R.string.menu_playlist), 3));
        menuItems.add(new DrawerAdapter.DrawerItem(getString(R.string.menu_radio), 3));

        menuItems.add(new DrawerAdapter.DrawerItem(getString(R.string.menu_header_settings), 2));
        menuItems.add(new DrawerAdapter.DrawerItem(getString(R.string.menu_notification), getString(R.string.motification_screen), "", -1, 4, AppActions.isNotificationEnabled()));
        notificationItemIndex = menuItems.size() - 1;

        menuItems.add(new DrawerAdapter.DrawerItem(getString(R.string.menu_more_options), 2));

        // The upload-music row appears only when an upload URL is stored, and so every row after
        // it sits one place lower when the URL is present.
        if(!AppPreferences.getStringPref(this, "upload_music_url").isEmpty()) {
            menuItems.add(new DrawerAdapter.DrawerItem(getString(R.string.menu_upload_music), 3));
        }

        menuItems.add(new DrawerAdapter.DrawerItem(getString(R.string.menu_aboutus), 3));
        menuItems.add(new DrawerAdapter.DrawerItem(getString(R.string.menu_contact_us), 3));
        menuItems.add(new DrawerAdapter.DrawerItem(getString(R.string.menu_faq), 3));
        menuItems.add(new DrawerAdapter.DrawerItem(getString(R.string.menu_settings), 3));

        navAdapter = new DrawerAdapter(this, menuItems);

        // A Handler built with no arguments uses the looper of the thread that creates it. Here
        // that is the main thread, so the reset runnable runs on the UI thread.
        handler = new Handler();
        resetBackPressRunnable = new Runnable() {
            @Override
            public void run() {
                backPressedOnce = false;
            }
        };

        getFragmentManager().addOnBackStackChangedListener(backStackListener);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.menu_main, menu);

        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removes the listener added in onCreate, so it is no longer called after the activity is
        // destroyed.
        getFragmentManager().removeOnBackStackChangedListener(backStackListener);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;

        // The drawer toggle handles the item first; while the hamburger is showing, it uses the
        // home button to open or close the drawer.
        if (drawerToggle != null) {
            result = drawerToggle.onOptionsItemSelected(item);
        }

        // The home button is handled here only if the toggle did not use it, which happens when
        // the up arrow is showing.
        if (!result && item != null && item.getItemId() == android.R.id.home) {
            if (offlineMode) {
                if (NetworkUtils.isConnected(getApplicationContext())) {
                    // Leaving offline mode stops playback through the media controller, then goes
                    // back to the splash screen. CLEAR_TOP with SINGLE_TOP reuses a splash
                    // instance that is already in the task and clears the activities above it.
                    // This activity then finishes.
                    MediaControllerCompat.getMediaController(this).getTransportControls().stop();
                    Intent intent = new Intent(this, SplashScreenActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                    finish();
                    offlineMode = false;
                } else {
                    showAlertDialog(getString(R.string.no_internet), getString(R.string.no_internet_connection), getString(R.string.dialog_ok), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            },
                            null, null);
                }
            } else {
                // Online, the up arrow does what the back key does, including the web-history step
                // and the double press to leave.
                onBackPressed();
            }

            result = true;

        } else if (!result && item != null && item.getItemId() == R.id.action_search) {
            // Search opens as a new fragment on the back stack.
            showFragment(new SearchFragment(), true);
            result = true;
        }

        if (!result) {
            result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        // Called after the state is restored, so the hamburger matches whether the drawer was left
        // open.
        if (drawerToggle != null) {
            drawerToggle.syncState();
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Update User Info
        updateMenuItems();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // This enforces the rule that initializeToolbar ran during onCreate, so the toolbar and drawer
        // exist before the activity is shown.
        if (!toolbarInitialized) {
            throw new IllegalStateException("You must run super.initializeToolbar at the end of your onCreate method");
        }
    }
}
