/*
 * Feeds push messages to MyFirebaseMessagingService as service start intents and checks the
 * notifications it posts: channel, text, picture and the intent each carries. That intent is
 * replayed through SplashScreenActivity, whose started activity is then built as
 * MainPlaybackActivity to reach the screen the message names. One test keeps a single service
 * instance for two messages to check that the second carries no picture from the first. Another
 * follows topic subscriptions: the defaults after start, user_paid after a billing answer is given
 * to the page bridge, and none left once the drawer's notification switch is turned off.
 */
package com.veltavex.beatz.firebase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CompoundButton;

import com.google.firebase.messaging.FirebaseMessaging;
import com.google.gson.JsonParser;
import com.veltavex.beatz.AppTestBase;
import com.veltavex.beatz.R;
import com.veltavex.beatz.ui.activity.MainPlaybackActivity;
import com.veltavex.beatz.ui.activity.SplashScreenActivity;
import com.veltavex.beatz.ui.fragment.AlbumListFragment;
import com.veltavex.beatz.ui.fragment.BillingWebFragment;
import com.veltavex.beatz.util.AppActions;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;

import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Scanner;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1400dp")
public class PushJobsTest extends AppTestBase {

    @Test
    public void pushShowsANotificationThatOpensItsScreen() throws Exception {
        NotificationManager notifications = (NotificationManager) app.getSystemService(app.NOTIFICATION_SERVICE);
        // A picture that is not there: the placeholder picture instead.
        push(new Intent().putExtra("screen", "HOME").putExtra("title", "Home").putExtra("message", "Hello again")
                .putExtra("imageUrl", server.url() + "nothing.png"));
        // Polled, since the notification may be posted after startCommand returns.
        waitFor("the first notification", () -> shadowOf(notifications).getAllNotifications().size() == 1);
        push(new Intent().putExtra("from", "/topics/all").putExtra("screen", "ALBUMS").putExtra("title", "Albums")
                .putExtra("message", "New albums this week").putExtra("imageUrl", server.url() + "img/album/201.png"));
        waitFor("two notifications", () -> shadowOf(notifications).getAllNotifications().size() == 2);
        // find matches on the notification title, which here is the message text, not the pushed
        // title extra.
        Notification first = find(shadowOf(notifications).getAllNotifications(), "New albums this week");
        Notification second = find(shadowOf(notifications).getAllNotifications(), "Hello again");
        assertEquals("BEATS_CHANNEL_ID", first.getChannelId());
        assertEquals("New albums this week", first.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // Both carry a picture: the album image for this one, the placeholder for the missing
        // image on the other.
        assertNotNull(first.extras.get(Notification.EXTRA_PICTURE));
        assertNotNull(second.extras.get(Notification.EXTRA_PICTURE));

        // Each notification keeps its own message's screen.
        assertEquals("HOME", shadowOf(second.contentIntent).getSavedIntent().getStringExtra("screen"));
        Intent tap = shadowOf(first.contentIntent).getSavedIntent();
        assertEquals(SplashScreenActivity.class.getName(), tap.getComponent().getClassName());
        musicService = bindMusicService();
        // The splash screen's startActivity is only recorded by Robolectric. The recorded intent
        // is then built into MainPlaybackActivity by hand.
        Robolectric.buildActivity(SplashScreenActivity.class, tap).setup();
        waitFor("the main screen", () -> shadowOf(app).peekNextStartedActivity() != null);
        final MainPlaybackActivity main = Robolectric.buildActivity(MainPlaybackActivity.class,
                shadowOf(app).getNextStartedActivity()).setup().get();
        waitFor("the albums screen", () -> main.getFragmentManager().findFragmentById(R.id.frame_layout_base)
                instanceof AlbumListFragment);
    }

    @Test
    public void aSecondMessageShowsNoPictureLeftFromTheFirst() {
        NotificationManager notifications = (NotificationManager) app.getSystemService(app.NOTIFICATION_SERVICE);
        // One controller is kept, so the same service instance handles both messages, with start
        // ids 1 and 2.
        ServiceController<MyFirebaseMessagingService> service = Robolectric.buildService(MyFirebaseMessagingService.class,
                new Intent().putExtra("screen", "ALBUMS").putExtra("message", "New albums this week")
                        .putExtra("imageUrl", server.url() + "img/album/201.png")).create();
        service.startCommand(0, 1);
        waitFor("the first notification", () -> shadowOf(notifications).getAllNotifications().size() == 1);
        // withIntent replaces the intent. The second message has no imageUrl, so any picture would
        // have come from the first.
        service.withIntent(new Intent().putExtra("screen", "HOME").putExtra("message", "Hello again")).startCommand(0, 2);
        waitFor("two notifications", () -> shadowOf(notifications).getAllNotifications().size() == 2);
        Notification second = find(shadowOf(notifications).getAllNotifications(), "Hello again");
        assertNull(second.extras.get(Notification.EXTRA_PICTURE));
        assertEquals("Hello again", second.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());
    }

    @Test
    public void topicsFollowTheSubscriptionAndTheNotificationSwitch() throws Exception {
        final MainPlaybackActivity main = startApp().get();
        // The topics subscribed right after start, for an unpaid, unregistered Android phone.
        assertEquals(new HashSet<>(Arrays.asList("all", "user_unpaid", "user_unregistered", "device_android_phone")),
                FirebaseMessaging.getInstance().getSubscribedTopics());
        // A test's own call makes the user a subscriber; the plans page hands on the billing answer.
        assertTrue(server.markSubscribed("254700000001"));
        ((DrawerLayout) main.findViewById(R.id.drawer_layout)).openDrawer(Gravity.START);
        // Each poll clicks subscribe once the button exists and succeeds only when the billing
        // fragment is shown.
        waitFor("the plans page", () -> main.findViewById(R.id.button_subscribe) != null
                && main.findViewById(R.id.button_subscribe).performClick()
                && main.getFragmentManager().findFragmentById(R.id.frame_layout_base) instanceof BillingWebFragment);
        Object bridge = shadowOf((WebView) main.findViewById(R.id.web_view)).getJavascriptInterface("AndroidFunction");
        // Asks the test server for the user's info as the page would, posting the number as JSON.
        HttpURLConnection info = (HttpURLConnection) new URL(server.url() + "MobileBilling/getUserInfo").openConnection();
        info.setDoOutput(true);
        info.setRequestProperty("Content-Type", "application/json");
        try (OutputStream out = info.getOutputStream()) {
            out.write("{\"msisdn\":\"254700000001\"}".getBytes("UTF-8"));
        }
        String answer = new Scanner(info.getInputStream(), "UTF-8").useDelimiter("\\A").next();
        Method result = bridge.getClass().getDeclaredMethod("subscriptionResponse", String.class);
        result.setAccessible(true);
        // The answer's data object, written back as JSON and URL-encoded, is what the bridge
        // receives.
        result.invoke(bridge, URLEncoder.encode(new JsonParser().parse(answer).getAsJsonObject().get("data").toString(), "UTF-8"));
        waitFor("the paid topic", () -> FirebaseMessaging.getInstance().getSubscribedTopics().contains("user_paid"));
        assertFalse(FirebaseMessaging.getInstance().getSubscribedTopics().contains("user_unpaid"));

        ((DrawerLayout) main.findViewById(R.id.drawer_layout)).openDrawer(Gravity.START);
        // Clicks the first switch found in the navigation list, polling until the drawer has laid
        // one out.
        waitFor("the notification switch", () -> clickSwitch(main.findViewById(R.id.nav_recycler_view)));
        waitFor("the topics to be left", () -> FirebaseMessaging.getInstance().getSubscribedTopics().isEmpty());
        assertFalse(AppActions.isNotificationEnabled());
    }

    void push(Intent message) {
        // A new service instance for each message, always with start id 1.
        Robolectric.buildService(MyFirebaseMessagingService.class, message).create().startCommand(0, 1);
    }

    static Notification find(List<Notification> list, String text) {
        for (Notification n : list) {
            // String.valueOf turns a missing title into "null", so a notification without a title
            // is skipped.
            if (text.equals(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE)))) {
                return n;
            }
        }
        // No match fails the test with the searched text as the message.
        throw new AssertionError(text);
    }

    static boolean clickSwitch(View view) {
        // Depth-first search that clicks the first CompoundButton and stops there.
        if (view instanceof CompoundButton) {
            view.performClick();
            return true;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (clickSwitch(((ViewGroup) view).getChildAt(i))) {
                    return true;
                }
            }
        }
        return false;
    }
}
