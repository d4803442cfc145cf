/*
 * Drives the launcher's splash screen against the test server and checks where each launch ends:
 * registration or a subscription lookup leading to the home screen, Retry and Cancel dialogs when
 * calls fail, the switch message when no number is known, and an offline route into downloaded
 * songs when there is no network. The tests share the server, application and preferences from
 * AppTestBase, plus one downloaded song that the after-hook removes. Three polling helpers at the
 * end wait for a dialog by its message, a started activity by class, or a fragment in the main
 * frame. Each passes a one-element array into waitFor to carry the found value out of the
 * callable.
 */
package com.veltavex.beatz.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v7.app.AlertDialog;
import android.view.MenuItem;

import com.veltavex.beatz.AppTestBase;
import com.veltavex.beatz.R;
import com.veltavex.beatz.download.DownloadUtils;
import com.veltavex.beatz.download.SongDownloadManager;
import com.veltavex.beatz.net.dto.model.Song;
import com.veltavex.beatz.ui.fragment.HomeFragment2;
import com.veltavex.beatz.ui.fragment.SongListFragment;
import com.veltavex.beatz.util.AppPreferences;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.net.ServerSocket;
import java.util.concurrent.Callable;

/** Issue 7, jobs 2 and 3: the launcher's way to the main screen, online and offline. */
@RunWith(RobolectricTestRunner.class)
public class SplashScreenActivityTest extends AppTestBase {

    /**
     * Set only by the offline test. dropDownload deletes it by id, and in every other test it
     * stays null so the delete is skipped.
     */
    private Song download;

    @After
    public void dropDownload() {
        // The downloads database outlives the test's application.
        if (download != null) {
            SongDownloadManager.getInstance().deleteSongById(download.id);
        }
    }

    @Test
    public void newNumberRegistersAndKnownNumberAsksForItsSubscription() {
        // A header number the server has not seen makes this launch register it. The checks are
        // that the stored user id matches the server's id for that number, the number is saved,
        // there is no subscription timestamp and the status is 6.
        server.setHeaderMsisdn("254711000111");
        MainPlaybackActivity main = startApp().get();
        waitForFragment(main, HomeFragment2.class);
        assertEquals(server.userIdFor("254711000111"), AppPreferences.getLongPref(app, "user_id"));
        assertEquals("254711000111", AppPreferences.getStringPref(app, "header_msisdn"));
        assertEquals(0, AppPreferences.getSubTimeStamp(app));
        assertEquals(6, AppPreferences.getIntPref(app, "status"));

        // Next launch: the stored number goes straight to getUserInfo, header enrichment is not asked.
        server.setHeaderMsisdn(null);
        // Marking the number subscribed on the server is what turns the second launch's timestamp
        // positive and its status to 2, against 0 and 6 on the first launch.
        server.markSubscribed("254711000111");
        main = startApp().get();
        waitForFragment(main, HomeFragment2.class);
        assertTrue(AppPreferences.getSubTimeStamp(app) > 0);
        assertEquals(2, AppPreferences.getIntPref(app, "status"));
    }

    @Test
    public void failedCallsOfferRetryAndCancel() throws Exception {
        // Kept so that Retry can later be pointed back at the working server.
        String serverUrl = server.url();
        // Port 0 asks the OS for a free port, and closing the socket right away leaves nothing
        // listening there, so the config call to this URL fails to connect.
        ServerSocket socket = new ServerSocket(0);
        AppPreferences.setStringPref(app, "server_url", "http://127.0.0.1:" + socket.getLocalPort() + "/");
        socket.close();

        // config fails: Retry once the server is back goes on to the main screen.
        ActivityController<SplashScreenActivity> splash = Robolectric.buildActivity(SplashScreenActivity.class).setup();
        AlertDialog dialog = waitForDialog(app.getString(R.string.message_something_went_wrong));
        // The URL is restored before Retry is clicked, so the retried call succeeds, the splash
        // starts MainPlaybackActivity and finishes.
        AppPreferences.setStringPref(app, "server_url", serverUrl);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitForStart(MainPlaybackActivity.class);
        assertTrue(splash.get().isFinishing());

        // The operator does not know the phone: a message, no registration.
        AppPreferences.setStringPref(app, "header_msisdn", "");
        // With no stored number and none from the server, the splash shows the switch message,
        // starts nothing and stays open.
        server.setHeaderMsisdn(null);
        splash = Robolectric.buildActivity(SplashScreenActivity.class).setup();
        waitForDialog(app.getString(R.string.switch_to_safaricom_message));
        // waitForStart above already took the earlier start from the queue, so null here covers
        // only this launch.
        assertNull(shadowOf(app).getNextStartedActivity());
        assertFalse(splash.get().isFinishing());

        // No server at all: Cancel closes the splash.
        server.stop();
        splash = Robolectric.buildActivity(SplashScreenActivity.class).setup();
        dialog = waitForDialog(app.getString(R.string.message_something_went_wrong));
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        final SplashScreenActivity cancelled = splash.get();
        // The close is polled for rather than checked once after the click.
        waitFor("the splash to close", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return cancelled.isFinishing();
            }
        });
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void offlineWithDownloadsOpensThemAndTheToolbarGoesBackOnline() throws Exception {
        // The music service is bound before the offline main screen is built, and that screen's
        // media controller is waited for further down.
        bindMusicService();
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Saved so the network can be restored for the online half of the test.
        NetworkInfo online = connectivity.getActiveNetworkInfo();
        // A null active network is how the app is made to see no connection.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        ActivityController<SplashScreenActivity> splash = Robolectric.buildActivity(SplashScreenActivity.class).setup();

        // No downloads yet: only the snackbar.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // idle() is true on the first check, so this wait ends at once, and the next line confirms
        // no dialog is shown while there are no downloads.
        waitFor("the broadcast", idle());
        assertNull(ShadowDialog.getLatestDialog());

        // A fake song that counts as a finished download. Its request is marked successful both in
        // the shadow DownloadManager and in the app's downloads database, and an empty file is
        // created at its download path.
        download = new Song();
        download.id = 9001;
        download.title = "Offline Tune";
        download.resourceCode = "RC-9001";
        download.mp3URL = server.url() + "media/9001.mp3";
        // ref is the DownloadManager request id that ties the shadow request to the database row.
        long ref = DownloadUtils.startSongDownload(splash.get(), download);
        DownloadManager downloads = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
        shadowOf(shadowOf(downloads).getRequest(ref)).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        SongDownloadManager.getInstance().updateDownloadStatus(String.valueOf(ref), DownloadManager.STATUS_SUCCESSFUL);
        File file = new File(DownloadUtils.getDownloadFilePath(download.id));
        // The parent directory may not exist yet in the test file system; createNewFile must
        // report a new file.
        file.getParentFile().mkdirs();
        assertTrue(file.createNewFile());

        // The same broadcast as before now finds a download, so the offline prompt is shown
        // instead of only the snackbar.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        AlertDialog dialog = waitForDialog(app.getString(R.string.go_offline_mode));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Robolectric records started activities instead of launching them, so the test builds the
        // main activity from this same intent, which carries offline_mode true.
        Intent offline = waitForStart(MainPlaybackActivity.class);
        assertTrue(offline.getBooleanExtra("offline_mode", false));

        final MainPlaybackActivity main = Robolectric.buildActivity(MainPlaybackActivity.class, offline).setup().get();
        waitForFragment(main, SongListFragment.class);
        // The downloads list fills in later, so the song's title is polled for.
        waitFor("the downloads list", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return screenTexts(main).contains("Offline Tune");
            }
        });

        // The toolbar's online button: still offline, a dialog; online, the launcher again.
        MenuItem home = new RoboMenuItem(android.R.id.home);
        // With the network still null, the home button shows the no-internet dialog and the main
        // screen stays open.
        main.onOptionsItemSelected(home);
        waitForDialog(app.getString(R.string.no_internet_connection));
        assertFalse(main.isFinishing());
        shadowOf(connectivity).setActiveNetworkInfo(online);
        // The second tap is made only once a media controller is attached to the activity.
        waitFor("the media controller", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return android.support.v4.media.session.MediaControllerCompat.getMediaController(main) != null;
            }
        });
        // Now online, the same button starts the splash again and finishes the main screen.
        main.onOptionsItemSelected(home);
        waitForStart(SplashScreenActivity.class);
        assertTrue(main.isFinishing());
    }

    @Test
    public void aStartWaitingForTheNetworkRunsOnceAndAHeaderAnswerWithoutTheNumberAsksToSwitch() throws Exception {
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = connectivity.getActiveNetworkInfo();
        // The splash is created with no network, so its start waits; restoring the network and
        // broadcasting lets it run, and with no header number it ends at the switch message.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        server.setHeaderMsisdn(null);
        Robolectric.buildActivity(SplashScreenActivity.class).setup();
        shadowOf(connectivity).setActiveNetworkInfo(online);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        waitForDialog(app.getString(R.string.switch_to_safaricom_message)).dismiss();
        // A later broadcast finds nothing waiting for the network: no second start.
        int shown = ShadowDialog.getShownDialogs().size();
        // The dialog count was taken after dismissing, so after a second broadcast and 1500 ms of
        // idling an unchanged count means the start did not run again.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle(1500);
        assertEquals(shown, ShadowDialog.getShownDialogs().size());

        // Header enrichment answers without the number's element: as without a number.
        server.setHeaderXml("<ns0:Response xmlns:ns0=\"urn:h\"><ns0:ResponseCode>0</ns0:ResponseCode>"
                + "<ns0:ResponseMsg>OK</ns0:ResponseMsg></ns0:Response>");
        // This answer has a response code and message but no number element, and the launch must
        // end at the switch message just as it does with no number.
        Robolectric.buildActivity(SplashScreenActivity.class).setup();
        waitForDialog(app.getString(R.string.switch_to_safaricom_message));
    }

    /**
     * A condition that holds at once, so a wait on it ends on its first check.
     */
    static Callable<Boolean> idle() {
        return new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return true;
            }
        };
    }

    /**
     * Polls until the latest dialog is a showing AlertDialog whose message view holds exactly this
     * text, then returns it. An older dialog that is no longer the latest one never matches.
     */
    static AlertDialog waitForDialog(final String message) {
        final AlertDialog[] found = new AlertDialog[1];
        waitFor("a dialog saying " + message, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                if (ShadowDialog.getLatestDialog() instanceof AlertDialog) {
                    AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
                    // Dialogs without a message view give null here, and the null check keeps them
                    // from matching.
                    android.widget.TextView text = (android.widget.TextView) d.findViewById(android.R.id.message);
                    if (d.isShowing() && text != null && message.equals(text.getText().toString())) {
                        found[0] = d;
                    }
                }
                return found[0] != null;
            }
        });
        return found[0];
    }

    /**
     * Each poll takes one started intent off the queue until one targets the given class. Starts
     * of other activities taken along the way are dropped, so later checks of the queue do not see
     * them.
     */
    Intent waitForStart(final Class<?> activity) {
        final Intent[] found = new Intent[1];
        waitFor("a start of " + activity.getSimpleName(), new Callable<Boolean>() {
            @Override
            public Boolean call() {
                Intent next = shadowOf(app).getNextStartedActivity();
                if (next != null && next.getComponent() != null
                        && next.getComponent().getClassName().equals(activity.getName())) {
                    found[0] = next;
                }
                return found[0] != null;
            }
        });
        return found[0];
    }

    /**
     * Polls the fragment in frame_layout_base until it has the given type, then looks it up again
     * to return it.
     */
    static Fragment waitForFragment(final MainPlaybackActivity main, final Class<? extends Fragment> type) {
        waitFor(type.getSimpleName(), new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return type.isInstance(main.getFragmentManager().findFragmentById(R.id.frame_layout_base));
            }
        });
        return main.getFragmentManager().findFragmentById(R.id.frame_layout_base);
    }
}
