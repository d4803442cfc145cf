/*
 * Downloads a purchased song from the full-screen player. The song is queued and played through
 * the media controller, and the playback controls open FullScreenPlayerActivity. Its download
 * button opens the purchase page in a WebView, whose answers come from
 * SongDownloadJobsTest.purchasePageAnswers. The result is read from the request that the
 * SystemDownloads shadow, installed through @Config, records on the system DownloadManager. The
 * test checks the request's source link, its destination file, and that the player swaps its
 * download button for a progress view.
 */
package com.veltavex.beatz.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.webkit.WebView;

import com.veltavex.beatz.R;
import com.veltavex.beatz.download.DownloadUtils;
import com.veltavex.beatz.download.SongDownloadJobsTest;
import com.veltavex.beatz.download.SongDownloadManager;
import com.veltavex.beatz.net.dto.model.Song;
import com.veltavex.beatz.player.PlayerTestBase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDownloadManager;

import java.util.ArrayList;

/** Issue 11: the full-screen player's download button for the owned song it plays. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SongDownloadJobsTest.SystemDownloads.class)
public class FullPlayerDownloadTest extends PlayerTestBase {

    @Test
    public void ownedPlayingSongIsDownloadedFromTheFullPlayer() throws Exception {
        MainPlaybackActivity main = startApp().get();
        // The controller is needed before playback so the test can watch for the playing title and
        // state.
        MediaControllerCompat controller = PlaybackJobsTest.waitForController(main);
        // Songs are built from id and title pairs. The first one, id 1001, is the one played and
        // downloaded.
        ArrayList<Object> songs = songs(1001, "Morning Tide", 1002, "Salt Wind");
        final Song song = (Song) songs.get(0);
        // Bought in the store (the test's own call); the app learns it from the purchase page.
        assertTrue(server.markOwned("254700000001", song.resourceCode));
        main.onSongsPositionClicked(songs, 0);
        PlaybackJobsTest.waitForTitle(controller, song.title, PlaybackStateCompat.STATE_PLAYING);
        // Tapping the mini-player controls records a start of FullScreenPlayerActivity. The test
        // builds that activity from the recorded intent, so it gets the same extras.
        main.findViewById(R.id.fragment_playback_controls).performClick();
        final FullScreenPlayerActivity player = Robolectric.buildActivity(FullScreenPlayerActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        PlaybackJobsTest.waitForController(player);

        player.findViewById(R.id.download_song).performClick();
        // Runs the fragment transaction the click queued, so the purchase page's WebView exists
        // inside frame_for_playlist before it is looked up.
        player.getFragmentManager().executePendingTransactions();
        SongDownloadJobsTest.purchasePageAnswers((WebView) player.findViewById(R.id.frame_for_playlist).findViewById(R.id.web_view));
        // The reference id becomes positive only once a DownloadManager request has been queued
        // for this resource code.
        waitFor("the download", () -> SongDownloadManager.getInstance().getDownloadReferenceId(song.resourceCode) > 0);
        long id = SongDownloadManager.getInstance().getDownloadReferenceId(song.resourceCode);
        ShadowDownloadManager.ShadowRequest request = shadowOf(((ShadowDownloadManager) shadowOf(
                app.getSystemService(DownloadManager.class))).getRequest(id));
        // The store's download link carries the token that isTokenValid accepted.
        String uri = request.getUri().toString();
        // The link must start with media/download/ plus the resource code and carry a p query
        // parameter.
        assertTrue(uri, uri.startsWith(server.url() + "media/download/" + song.resourceCode) && uri.contains("?p="));
        // The file name comes from the numeric id and not the resource code, so id 1001 ends in
        // /.audio/1001.bts.
        assertEquals(DownloadUtils.getDownloadFilePath(1001), request.getDestination().getPath());
        assertTrue(request.getDestination().getPath().endsWith("/.audio/1001.bts"));
        // Both view states are checked in one poll because the player updates its views after the
        // download is queued.
        waitFor("the progress", () -> player.findViewById(R.id.download_progress_layout).isShown()
                && !player.findViewById(R.id.download_song).isShown());
    }
}
