/*
 * Sends install-referrer broadcasts to the app and checks with the StubServer that only decodable
 * referrers are reported and that the campaign id is saved. It then starts the app and expects a
 * later follow event to carry that saved id.
 */
package com.veltavex.beatz;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import com.veltavex.beatz.analytics.AnalyticsTracker;
import com.veltavex.beatz.net.dto.model.Artist;
import com.veltavex.beatz.util.AppPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class InstallReferrerJobTest extends AppTestBase {

    @Test
    public void referrerIsReportedAndItsCampaignGoesWithLaterAnalytics() {
        // A referrer that cannot be decoded is dropped; nothing is sent.
        app.sendBroadcast(referrer("utm_source%3Dradio%26utm_campaign%3D%zz"));
        // Two valid referrers with the same campaign, one of them with an extra gclid; both are
        // expected to be reported, which gives the two installs under CMP1.
        app.sendBroadcast(referrer("utm_source%3Dradio%26utm_medium%3Dspot%26utm_campaign%3Dlaunch%26gclid%3Dx1"));
        app.sendBroadcast(referrer("utm_source%3Dradio%26utm_medium%3Dspot%26utm_campaign%3Dlaunch"));
        waitFor("the campaign id", () -> "CMP1".equals(AppPreferences.getStringPref(app, "install_campaign_id")));
        waitFor("both installs", () -> server.installs("CMP1") == 2);
        // No install is expected under any other campaign id.
        assertEquals(0, server.installs("CMP2"));

        // The app starts after the campaign id has been saved, so analytics sent by the running
        // app are expected to include it.
        startApp();
        Artist artist = new Artist();
        artist.id = 106;
        AnalyticsTracker.trackEvent(app, artist, "FOLLOW");
        waitFor("the follow event", () -> server.events("follow").size() == 1);
        assertEquals("CMP1", server.events("follow").get(0).get("campaignId"));
    }

    static Intent referrer(String value) {
        // setPackage makes the broadcast explicit to this app's receivers; the referrer value is
        // URL-encoded.
        return new Intent("com.android.vending.INSTALL_REFERRER").setPackage("com.veltavex.beatz").putExtra("referrer", value);
    }
}
