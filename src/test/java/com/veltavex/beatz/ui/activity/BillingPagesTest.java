/*
 * Checks the subscription plans page in BillingActivity from end to end. It checks the URL its
 * WebView loads, the page the test server returns for that URL, and the AndroidFunction JavaScript
 * bridge the page reports back through. The test fetches the user's billing record over HTTP
 * itself and passes it to the bridge's subscriptionResponse, as the page would. It then calls
 * skipSubscription and expects the activity to finish and start MainPlaybackActivity. The
 * preferences showed_plans and status show what each step did.
 */
package com.veltavex.beatz.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.veltavex.beatz.AppTestBase;
import com.veltavex.beatz.R;
import com.veltavex.beatz.util.AppActions;
import com.veltavex.beatz.util.AppPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Scanner;

@RunWith(RobolectricTestRunner.class)
public class BillingPagesTest extends AppTestBase {

    @Test
    public void plansPageLoadsWithItsParametersAndItsAnswersKeepTheUserUnpaidThenSkipGoesOn() throws Exception {
        startApp();
        long userId = AppPreferences.getLongPref(app, "user_id");
        // setup() runs create, start and resume, so the WebView has already been told to load its
        // URL when it is read below.
        BillingActivity billing = Robolectric.buildActivity(BillingActivity.class).setup().get();
        WebView web = (WebView) billing.findViewById(R.id.web_view);
        String url = shadowOf(web).getLastLoadedUrl();
        // This is an exact match, so the order and spelling of every parameter count. blazeUser
        // repeats the stored is_blaze_subscriber string unchanged.
        assertEquals(server.url() + "get-premium?msisdn=254700000001&platform=app&download_option=subscription&userid="
                + userId + "&os=android&blazeUser=" + AppPreferences.getStringPref(app, "is_blaze_subscriber"), url);
        // Opening the plans page sets showed_plans. Applying the answer clears it, and skipping
        // sets it again.
        assertTrue(AppPreferences.getBooleanPref(app, "showed_plans"));
        // The same URL is fetched from the test server to show that the page offers the skip call
        // the bridge handles.
        String page = read(new URL(url).openStream());
        assertTrue(page, page.contains("AndroidFunction.skipSubscription()"));

        // The page hands on the billing server's answer for this user: not subscribed (status 6).
        HttpURLConnection info = (HttpURLConnection) new URL(server.url() + "MobileBilling/getUserInfo").openConnection();
        // Enabling output turns the request into a POST that carries the JSON body.
        info.setDoOutput(true);
        info.setRequestProperty("Content-Type", "application/json");
        try (OutputStream out = info.getOutputStream()) {
            out.write("{\"msisdn\":\"254700000001\"}".getBytes("UTF-8"));
        }
        // Only the answer's data object is passed on, as URL-encoded JSON text.
        JsonObject details = new JsonParser().parse(read(info.getInputStream())).getAsJsonObject().getAsJsonObject("data");
        Object bridge = shadowOf(web).getJavascriptInterface("AndroidFunction");
        call(bridge, "subscriptionResponse", URLEncoder.encode(details.toString(), "UTF-8"));
        // The answer is applied asynchronously, so the test polls for showed_plans to turn false
        // instead of asserting at once.
        waitFor("the answer to be applied", () -> !AppPreferences.getBooleanPref(app, "showed_plans"));
        assertEquals(6, AppPreferences.getIntPref(app, "status"));
        assertFalse(AppActions.isSubscribed(app));

        // Earlier starts are cleared so that getNextStartedActivity returns the one caused by the
        // skip.
        shadowOf(app).clearNextStartedActivities();
        call(bridge, "skipSubscription");
        waitFor("the main screen", billing::isFinishing);
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(MainPlaybackActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(AppPreferences.getBooleanPref(app, "showed_plans"));
    }

    /**
     * Finds the bridge method by name through reflection, with every parameter typed String. The
     * argument count picks the overload: two arguments look up method(String, String).
     * setAccessible also reaches a method that is not public.
     */
    static void call(Object bridge, String method, String... args) throws Exception {
        Class<?>[] types = new Class<?>[args.length];
        java.util.Arrays.fill(types, String.class);
        java.lang.reflect.Method m = bridge.getClass().getDeclaredMethod(method, types);
        m.setAccessible(true);
        m.invoke(bridge, (Object[]) args);
    }

    static String read(InputStream in) {
        // The \A delimiter matches only at the start of input, so the whole stream becomes one
        // token. An empty stream has no token and gives "".
        try (Scanner scanner = new Scanner(in, "UTF-8").useDelimiter("\\A")) {
            return scanner.hasNext() ? scanner.next() : "";
        }
    }
}
