/*
 * Drives MainPlaybackActivity through its navigation drawer, toolbar search, back handling, launch
 * and new intents, the subscription check it runs on resume, and its web page fragments. It uses a
 * test HTTP server and Robolectric shadows for network state, the package manager and dialogs.
 * Because the activity works asynchronously, each step waits for the expected fragment, dialog or
 * stored preference instead of asserting at once. The shared helpers start the app from the splash
 * screen with a given intent and find drawer rows by title, scrolling them into view. Preferences
 * such as status, notification_enabled and the subscription timestamp show what the app stored.
 */
package com.veltavex.beatz.ui.activity;

import static com.veltavex.beatz.ui.activity.SplashScreenActivityTest.waitForDialog;
import static com.veltavex.beatz.ui.activity.SplashScreenActivityTest.waitForFragment;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.google.firebase.messaging.FirebaseMessaging;
import com.veltavex.beatz.AppTestBase;
import com.veltavex.beatz.R;
import com.veltavex.beatz.net.dto.model.Song;
import com.veltavex.beatz.player.PlayQueue;
import com.veltavex.beatz.ui.fragment.AlbumDetailFragment;
import com.veltavex.beatz.ui.fragment.AlbumListFragment;
import com.veltavex.beatz.ui.fragment.ArtistDetailsFragment;
import com.veltavex.beatz.ui.fragment.ArtistListFragment;
import com.veltavex.beatz.ui.fragment.BillingWebFragment;
import com.veltavex.beatz.ui.fragment.GenreListFragment;
import com.veltavex.beatz.ui.fragment.HomeFragment2;
import com.veltavex.beatz.ui.fragment.ProfileFragment;
import com.veltavex.beatz.ui.fragment.RadioFragment;
import com.veltavex.beatz.ui.fragment.SearchFragment;
import com.veltavex.beatz.ui.fragment.SettingsFragment;
import com.veltavex.beatz.ui.fragment.SongListFragment;
import com.veltavex.beatz.ui.fragment.SongListFragment2;
import com.veltavex.beatz.ui.fragment.WebViewFragment;
import com.veltavex.beatz.util.AppPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.concurrent.Callable;

/** Issue 7, jobs 4 to 7: the main screen's drawer, deep links, subscription refresh and web pages. */
@RunWith(RobolectricTestRunner.class)
public class MainPlaybackActivityTest extends AppTestBase {

    /**
     * The phone number the tests mark as subscribed on the server. BillingPagesTest sees the same
     * number in the plans URL.
     */
    private static final String NUMBER = "254700000001";

    @Test
    public void drawerRowsOpenTheirScreens() {
        MainPlaybackActivity main = startApp().get();
        waitForFragment(main, HomeFragment2.class);

        // Each row pairs a drawer title with the fragment it must show. Home comes last so the
        // loop ends on the home screen.
        Object[][] rows = {{R.string.menu_albums, AlbumListFragment.class}, {R.string.menu_artists, ArtistListFragment.class},
                {R.string.menu_songs, SongListFragment2.class}, {R.string.menu_playlist, SongListFragment.class},
                {R.string.menu_radio, RadioFragment.class}, {R.string.menu_aboutus, WebViewFragment.class},
                {R.string.menu_settings, SettingsFragment.class}, {R.string.menu_home, HomeFragment2.class}};
        for (Object[] row : rows) {
            drawerRow(main, main.getString((Integer) row[0])).performClick();
            waitForFragment(main, (Class<? extends Fragment>) row[1]);
        }
        // After eight drawer choices the back stack is still empty, so drawer navigation adds no
        // back entries.
        assertEquals(0, main.getFragmentManager().getBackStackEntryCount());

        // A null title picks position 0, the profile header, which holds the edit-profile and
        // subscribe buttons.
        drawerRow(main, null).findViewById(R.id.button_edit_profile).performClick();
        waitForFragment(main, ProfileFragment.class);
        TextView subscribe = (TextView) drawerRow(main, null).findViewById(R.id.button_subscribe);
        // An unpaid user sees Subscribe here. After a paid status is stored, the same button reads
        // UnSubscribe.
        assertEquals(main.getString(R.string.Subscribe), subscribe.getText().toString());
        subscribe.performClick();
        waitForFragment(main, BillingWebFragment.class);

        // Upload Music, configured by the server: its message, then the page in a browser.
        String uploadUrl = AppPreferences.getStringPref(app, "upload_music_url");
        // A fake browser registered for this exact upload URL gives the VIEW intent an activity to
        // resolve to. The start can then be recorded and read back.
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "browser";
        browser.activityInfo.name = "Browser";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(uploadUrl)), browser);
        drawerRow(main, main.getString(R.string.menu_upload_music)).performClick();
        // The dialog shows the server-configured message. Only its positive button opens the page.
        waitForDialog(AppPreferences.getStringPref(app, "upload_music_message"))
                .getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("the upload page", idle());
        assertEquals(uploadUrl, shadowOf(app).getNextStartedActivity().getDataString());

        // Search from the toolbar, then back steps down the stack and twice back leaves.
        shadowOf(main).clickMenuItem(R.id.action_search);
        waitForFragment(main, SearchFragment.class);
        // Each back press pops one entry, and idling between presses lets the pop finish before
        // the count is read again.
        while (main.getFragmentManager().getBackStackEntryCount() > 0) {
            main.onBackPressed();
            waitFor("back", idle());
        }
        assertTrue(main.getFragmentManager().findFragmentById(R.id.frame_layout_base) instanceof HomeFragment2);
        // With an empty stack, the first back press leaves the activity running and only the
        // second one finishes it.
        main.onBackPressed();
        assertFalse(main.isFinishing());
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }

    @Test
    public void notificationSwitchSavesOnTheServerAndRefreshesTopics() throws Exception {
        MainPlaybackActivity main = startApp().get();
        waitForFragment(main, HomeFragment2.class);
        // The row view is fetched once and reused for both switch clicks below.
        final View row = drawerRow(main, main.getString(R.string.menu_notification));
        waitFor("topics", idle());
        // Before any change, the unpaid user is subscribed to the user_unpaid topic.
        assertTrue(FirebaseMessaging.getInstance().getSubscribedTopics().contains("user_unpaid"));

        // Turning the switch off is stored only after the server call, and the topics are then
        // cleared.
        row.findViewById(R.id.switch_drawer_menu).performClick();
        waitFor("the setting saved", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !AppPreferences.getBooleanPrefDefaultTrue(app, "notification_enabled");
            }
        });
        assertTrue(FirebaseMessaging.getInstance().getSubscribedTopics().isEmpty());

        // The server is gone: a message, and the setting stays off.
        server.stop();
        // With the server stopped, switching on fails. An error dialog appears, the setting stays
        // false and no topics are added.
        row.findViewById(R.id.switch_drawer_menu).performClick();
        waitForDialog(main.getString(R.string.message_something_went_wrong)).dismiss();
        assertFalse(AppPreferences.getBooleanPrefDefaultTrue(app, "notification_enabled"));
        assertTrue(FirebaseMessaging.getInstance().getSubscribedTopics().isEmpty());

        // The row drawn again (as after a profile change) sends no change the user did not make.
        int shown = ShadowDialog.getShownDialogs().size();
        main.updateMenuItems();
        // A fixed 1.5 seconds of idling, because there is no state change to wait for.
        idle(1500);
        assertEquals(shown, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void deepLinksAndPushExtrasOpenTheirScreens() {
        // A push message's extras, handed on by the launcher.
        ActivityController<MainPlaybackActivity> controller = startApp(new Intent().putExtra("screen", "ALBUM")
                .putExtra("message", "New album").putExtra("title", "Coastline").putExtra("id", "201"));
        MainPlaybackActivity main = controller.get();
        waitForFragment(main, AlbumDetailFragment.class);
        // ALBUM with id 201 opens the album detail on top of home, which leaves exactly one back
        // entry.
        assertEquals(1, main.getFragmentManager().getBackStackEntryCount());

        // newIntent delivers to the running activity, the way a second push arriving would.
        controller.newIntent(new Intent().putExtra("screen", "TRACK").putExtra("message", "m").putExtra("title", "T")
                .putExtra("id", "BTZ001001"));
        waitForFragment(main, HomeFragment2.class);
        // TRACK with a song id loads just that song into the play queue and leaves home on screen.
        waitFor("the linked track in the play queue", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                java.util.List<Song> queue = PlayQueue.getInstance().getQueue();
                return queue.size() == 1 && "Morning Tide".equals(queue.get(0).title);
            }
        });
        // Each entry gives a screen, an id (or null) and the expected fragment. GENRE, ARTIST and
        // RADIO carry an id, while the list screens need none.
        Object[][] links = {
                {"ALBUMS", null, AlbumListFragment.class}, {"ARTISTS", null, ArtistListFragment.class},
                {"GENRES", null, GenreListFragment.class}, {"GENRE", "1", SongListFragment2.class},
                {"ARTIST", "101", ArtistDetailsFragment.class}, {"RADIO", "601", RadioFragment.class},
                {"SUBSCRIBE", null, BillingWebFragment.class},
                {"HOME", null, HomeFragment2.class}};
        for (Object[] link : links) {
            controller.newIntent(new Intent().putExtra("screen", (String) link[0]).putExtra("message", "m")
                    .putExtra("title", "T").putExtra("id", (String) link[1]));
            waitForFragment(main, (Class<? extends Fragment>) link[2]);
        }
        // The app's scheme (screen/title/id) and a web link with a host segment first, with and
        // without an id.
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("beatz://open/ARTIST/Amani%20Wave/101")));
        waitForFragment(main, ArtistDetailsFragment.class);
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("http://share.example/app/ALBUM/Coastline/201?utm_source=sms")));
        waitForFragment(main, AlbumDetailFragment.class);
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("http://share.example/app/ARTISTS/Artists")));
        waitForFragment(main, ArtistListFragment.class);

        // A link that is not one (a word for the id, no message, or no id) and a subscriber's SUBSCRIBE land on home.
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("http://share.example/app/ALBUM/Coastline/Coastline")));
        waitForFragment(main, HomeFragment2.class);
        // This intent has no message, and the next one is ARTIST with no id. Both fall back to
        // home.
        controller.newIntent(new Intent().putExtra("screen", "ALBUMS").putExtra("title", "T"));
        waitForFragment(main, HomeFragment2.class);
        controller.newIntent(new Intent().putExtra("screen", "ARTIST").putExtra("message", "m").putExtra("title", "T"));
        waitForFragment(main, HomeFragment2.class);
        // A subscriber (the test's own call into the stand-in, taken up by the app's resume-time check).
        server.markSubscribed(NUMBER);
        // Sets the stored server time 7,200,000 ms (two hours) ahead of now. The resume that
        // follows queries the billing server, which now stores status 2.
        AppPreferences.setServerTimestamp(app, System.currentTimeMillis() + 2 * 3600 * 1000L);
        controller.pause().resume();
        waitFor("the paid status", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return AppPreferences.getIntPref(app, "status") == 2;
            }
        });
        controller.newIntent(new Intent().putExtra("screen", "SUBSCRIBE").putExtra("message", "m").putExtra("title", "T"));
        waitForFragment(main, HomeFragment2.class);
        // SUBSCRIBE for a subscriber opens no billing page, and the empty back stack shows nothing
        // was pushed.
        assertEquals(0, main.getFragmentManager().getBackStackEntryCount());
    }

    @Test
    public void resumeRefreshesTheSubscriptionFromTheBillingServer() {
        ActivityController<MainPlaybackActivity> controller = startApp();
        final MainPlaybackActivity main = controller.get();
        waitForFragment(main, HomeFragment2.class);
        waitFor("the home feed's server time", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return AppPreferences.getServerTimestamp(app) > 0;
            }
        });
        // Unpaid: the answer is stored and the user stays unsubscribed.
        controller.pause().resume();
        // A positive subscription timestamp marks that getUserInfo answered. Status 6 is the
        // unpaid answer, as in BillingPagesTest.
        waitForSubscriptionCheck();
        assertEquals(6, AppPreferences.getIntPref(app, "status"));

        // Paid, but no network: nothing is asked.
        server.markSubscribed(NUMBER);
        AppPreferences.setServerTimestamp(app, System.currentTimeMillis() + 2 * 3600 * 1000L);
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = connectivity.getActiveNetworkInfo();
        // A null active network means offline. The earlier info is kept so it can be restored
        // below.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        long checked = AppPreferences.getSubTimeStamp(app);
        controller.pause().resume();
        waitFor("a while", idle());
        // An unchanged check timestamp shows no request was sent, so the status stays 6 even
        // though the server now says paid.
        assertEquals(checked, AppPreferences.getSubTimeStamp(app));
        assertEquals(6, AppPreferences.getIntPref(app, "status"));

        // Paid and online: stored, and the drawer offers UnSubscribe with the server's message.
        shadowOf(connectivity).setActiveNetworkInfo(online);
        controller.pause().resume();
        waitFor("the paid status", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return AppPreferences.getIntPref(app, "status") == 2;
            }
        });
        final TextView subscribe = (TextView) drawerRow(main, null).findViewById(R.id.button_subscribe);
        // The label changes only after the status is stored, so it is polled on its own.
        waitFor("the UnSubscribe button", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return main.getString(R.string.UnSubscribe).equals(subscribe.getText().toString());
            }
        });
        subscribe.performClick();
        // For a paid user, the button shows the stored unsub_message instead of opening billing.
        waitForDialog(AppPreferences.getStringPref(app, "unsub_message"));
    }

    @Test
    public void webPagesOpenWithTitleAndRetryWithoutNetwork() {
        MainPlaybackActivity main = startApp().get();
        waitForFragment(main, HomeFragment2.class);
        // Each pair is a drawer title and the URL the WebView must load. The same title must
        // appear in the toolbar's text_view_title.
        String[][] pages = {{main.getString(R.string.menu_contact_us), "http://info.example/app/contactus"},
                {main.getString(R.string.menu_aboutus), "http://info.example/app/about"}};
        for (String[] page : pages) {
            drawerRow(main, page[0]).performClick();
            WebViewFragment web = (WebViewFragment) waitForFragment(main, WebViewFragment.class);
            waitFor("the title", idle());
            assertEquals(page[0], ((TextView) main.findViewById(R.id.text_view_title)).getText().toString());
            assertEquals(page[1], shadowOf(web.webView).getLastLoadedUrl());
            main.onBackPressed();
            waitForFragment(main, HomeFragment2.class);
        }

        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = connectivity.getActiveNetworkInfo();
        // Going offline before opening the FAQ makes the fragment show no_network and hide the
        // WebView without loading anything, so no URL has been loaded.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        drawerRow(main, main.getString(R.string.menu_faq)).performClick();
        WebViewFragment web = (WebViewFragment) waitForFragment(main, WebViewFragment.class);
        View noNetwork = web.getView().findViewById(R.id.no_network);
        assertEquals(View.VISIBLE, noNetwork.getVisibility());
        assertEquals(View.GONE, web.webView.getVisibility());
        assertEquals(null, shadowOf(web.webView).getLastLoadedUrl());

        shadowOf(connectivity).setActiveNetworkInfo(online);
        // Retry works synchronously: visibility and the loaded URL are checked right after the
        // click, with no wait.
        noNetwork.findViewById(R.id.button_retry_connection).performClick();
        assertEquals(View.GONE, noNetwork.getVisibility());
        assertEquals(View.VISIBLE, web.webView.getVisibility());
        assertEquals("http://info.example/app/faqs", shadowOf(web.webView).getLastLoadedUrl());
    }

    /** The launcher with a launch intent (push extras or a link), on to the main screen. */
    private ActivityController<MainPlaybackActivity> startApp(Intent launch) {
        // The music service is bound first. The splash screen is then built with the launch intent
        // retargeted to it, so push extras or link data reach it.
        bindMusicService();
        org.robolectric.Robolectric.buildActivity(SplashScreenActivity.class,
                launch.setClass(app, SplashScreenActivity.class)).setup();
        // A one-element array carries the captured intent out of the anonymous Callable, which can
        // only capture effectively final locals.
        final Intent[] next = new Intent[1];
        waitFor("the main screen", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                next[0] = shadowOf(app).getNextStartedActivity();
                return next[0] != null;
            }
        });
        // The main screen is built from the intent the splash screen started, so it receives the
        // extras or link data passed on.
        return org.robolectric.Robolectric.buildActivity(MainPlaybackActivity.class, next[0]).setup();
    }

    private void waitForSubscriptionCheck() {
        waitFor("getUserInfo", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return AppPreferences.getSubTimeStamp(app) > 0;
            }
        });
    }

    /** The drawer row showing a title (null: the profile header), scrolled into view. */
    private static View drawerRow(MainPlaybackActivity main, String title) {
        final RecyclerView list = (RecyclerView) main.findViewById(R.id.nav_recycler_view);
        int index = 0;
        // Titles are compared with menuItems, whose index is used as the adapter position. A null
        // title stops at 0, the header.
        while (title != null && !title.equals(main.menuItems.get(index).getTitle())) {
            index++;
        }
        final int position = index;
        // RecyclerView binds only rows near the visible area, so the list is scrolled and then
        // polled until a view holder exists at that position.
        list.scrollToPosition(position);
        waitFor("drawer row " + title, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return list.findViewHolderForAdapterPosition(position) != null;
            }
        });
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /**
     * Reuses SplashScreenActivityTest's idle condition, so every test waits in the same way.
     */
    private static Callable<Boolean> idle() {
        return SplashScreenActivityTest.idle();
    }
}
