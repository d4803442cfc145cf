/*
 * Checks AnalyticsTracker end to end from a started app. One song's events must each arrive once
 * at the StubServer under their endpoint, carrying the song's resource code, artist ids, user,
 * device id and content type. The follow event is checked for the artist, and the tracker hits and
 * Firebase logs for the event names and the screen. With no active network, a finished play is
 * then kept in OfflineAnalyticsStore, and the next online event is expected to send it as a batch
 * and empty the store.
 */
package com.veltavex.beatz.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.veltavex.beatz.AppTestBase;
import com.veltavex.beatz.BeatzApplication;
import com.veltavex.beatz.OfflineAnalyticsStore;
import com.veltavex.beatz.net.dto.model.Artist;
import com.veltavex.beatz.net.dto.model.Song;
import com.veltavex.beatz.ui.activity.MainPlaybackActivity;
import com.veltavex.beatz.util.AppActions;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class AnalyticsJobsTest extends AppTestBase {

    @Test
    public void eventsReachTheServerAndTheToolsAndOfflinePlaysAreSentWithTheNextOnlineEvent() throws Exception {
        MainPlaybackActivity main = startApp().get();
        // The server's user id as text, because every server row is a map of strings.
        String userId = String.valueOf(server.userIdFor("254700000001"));
        Song song = new Song();
        song.id = 1015;
        song.title = "Neon Heart";
        song.resourceCode = "BTZ001015";
        song.artistIdList = new String[]{"106", "107"};
        // duration is the track length; estimatedSeconds is the time listened, which PLAY_DONE
        // reports.
        song.duration = 265;
        song.estimatedSeconds = 125;
        AppActions.setStreamSource(song, "Songs");
        Artist artist = new Artist();
        artist.id = 106;
        artist.title = "Lulu Jay";

        // Each pair is a tracker event name and the server endpoint it should reach. PAUSE is left
        // out because it is checked only among the tool hits.
        String[][] sent = {{"PLAY", "updateViews"}, {"LIKE", "like"}, {"UNLIKE", "unLike"}, {"ADD_TO_QUEUE", "addToQueue"},
                {"REMOVE_FROM_QUEUE", "removeFromQueue"}, {"SKIZA", "skiza"}, {"DOWNLOAD", "download"},
                {"SHARE", "share"}, {"PLAY_DONE", "updateVideoEstimatedMinutesWatched"}};
        for (String[] event : sent) {
            AnalyticsTracker.trackEvent(main, song, event[0]);
        }
        AnalyticsTracker.trackEvent(main, artist, "FOLLOW");
        AnalyticsTracker.trackEvent(main, song, "PAUSE");
        for (final String[] event : sent) {
            // Exactly one row per endpoint is expected, so a second send of the same event makes
            // the wait time out.
            waitFor(event[1], () -> server.events(event[1]).size() == 1);
            Map<String, String> row = server.events(event[1]).get(0);
            assertEquals(event[1], "BTZ001015", row.get("resourceCode"));
            assertEquals(event[1], "106,107", row.get("artistId"));
            assertEquals(event[1], userId, row.get("userId"));
            assertEquals(event[1], "a1b2c3d4e5f60718", row.get("deviceId"));
            // The queue endpoints are expected to report PLAYLIST, and every other song event
            // VIDEO.
            assertEquals(event[1], event[1].endsWith("Queue") ? "PLAYLIST" : "VIDEO", row.get("contentType"));
        }
        Map<String, String> played = server.events("updateVideoEstimatedMinutesWatched").get(0);
        // The 125 s listened becomes "2" minutes here, and the later 200 s becomes "3": whole
        // minutes of 125/60 and 200/60.
        assertEquals("2", played.get("estimatedMinutesWatched"));
        // duration carries the seconds listened (125), not the track length (265).
        assertEquals("125", played.get("duration"));
        assertEquals("Stream", played.get("useType"));
        assertEquals("Songs", played.get("sourceOfStream"));
        assertEquals("FreeOfChargeModel", played.get("commercialModelType"));
        waitFor("follow", () -> server.events("follow").size() == 1);
        assertEquals("ARTIST", server.events("follow").get(0).get("contentType"));
        assertEquals("106", server.events("follow").get(0).get("contentId"));

        // The analytics tools get each event, the pause included, and the screens.
        AnalyticsTracker.logScreen(main, "HomeScreen");
        // The application's tracker records its hits as maps keyed by measurement-protocol
        // parameters, such as &ea for the event action and &cd for the screen name.
        List<Map<String, String>> hits = ((BeatzApplication) app).getTracker().getHits();
        assertTrue(hasHit(hits, "&ea", "Pause") && hasHit(hits, "&ea", "Follow") && hasHit(hits, "&ea", "PlayDone"));
        assertTrue(hasHit(hits, "&cd", "HomeScreen"));
        assertEquals("HomeScreen", FirebaseAnalytics.getInstance(app).getCurrentScreen());
        List<FirebaseAnalytics.LoggedEvent> logged = FirebaseAnalytics.getInstance(app).getLoggedEvents();
        // logScreen is expected to add no logged event, so the last one is still the pause, with
        // its action in the Player parameter.
        assertEquals("Pause", logged.get(logged.size() - 1).params.getString("Player"));

        // Offline, a finished play is kept, and the next online event sends it and clears it.
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(app.CONNECTIVITY_SERVICE);
        NetworkInfo online = connectivity.getActiveNetworkInfo();
        // A null active network makes NetworkUtils.isConnected return false.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        song.estimatedSeconds = 200;
        // Only the PLAY_DONE is expected in the store. The LIKE made while offline leaves no
        // record, and the final assertion shows it is never sent later.
        AnalyticsTracker.trackEvent(main, song, "PLAY_DONE");
        AnalyticsTracker.trackEvent(main, song, "LIKE");
        waitFor("the offline record", () -> OfflineAnalyticsStore.getInstance().getRecords().size() == 1);
        // The stored play is marked OfflineStream, while the online one was marked Stream.
        assertEquals("OfflineStream", OfflineAnalyticsStore.getInstance().getRecords().get(0).get("useType"));
        // The saved NetworkInfo is put back, so the next event sees a connection again.
        shadowOf(connectivity).setActiveNetworkInfo(online);
        // This online PLAY is expected to send the stored batch along with it.
        AnalyticsTracker.trackEvent(main, song, "PLAY");
        // Both conditions must hold in one poll: the batch has reached the server and the store is
        // empty.
        waitFor("the offline batch", () -> server.offlineBatches().size() == 1
                && OfflineAnalyticsStore.getInstance().getRecords().isEmpty());
        // The first record of the first batch is the offline PLAY_DONE.
        Map<String, String> offline = server.offlineBatches().get(0).get(0);
        assertEquals("3", offline.get("estimatedMinutesWatched"));
        assertEquals("BTZ001015", offline.get("resourceCode"));
        assertEquals(1, server.events("like").size());
    }

    /**
     * Scans the hits for one whose key has exactly this value; a hit without the key never
     * matches, because equals(null) is false.
     */
    static boolean hasHit(List<Map<String, String>> hits, String key, String value) {
        for (Map<String, String> hit : hits) {
            if (value.equals(hit.get(key))) {
                return true;
            }
        }
        return false;
    }
}
