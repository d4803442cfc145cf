/*
 * Drives the song download flow end to end under Robolectric. openSongs sets the shared fields
 * main and downloads and must run first in every test. A row's download button is clicked, the
 * purchase page's answer is read from the test server's HTML and handed to the WebView bridge by
 * reflection, and the system's part is played by copying the server's file to the request's
 * destination and broadcasting completion. row, list, rowSong and clickDownload always read the
 * list currently shown, and titles reloads the manager's songs for one status. The tests cover
 * purchase, encryption, cancel and failure, the home feed and downloads list, file removal and
 * clearing.
 */
package com.veltavex.beatz.download;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.app.Fragment;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.veltavex.beatz.AppTestBase;
import com.veltavex.beatz.LibraryManager;
import com.veltavex.beatz.R;
import com.veltavex.beatz.net.dto.model.Song;
import com.veltavex.beatz.ui.activity.MainPlaybackActivity;
import com.veltavex.beatz.ui.fragment.BillingWebFragment;
import com.veltavex.beatz.ui.fragment.HomeFragment2;
import com.veltavex.beatz.util.CryptoUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;

/**
 * The shadows attribute puts SystemDownloads behind every DownloadManager in these tests.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1400dp", shadows = SongDownloadJobsTest.SystemDownloads.class)
public class SongDownloadJobsTest extends AppTestBase {

    /**
     * The system's download manager as the app sees it: a new download is pending, and numbers
     * start at 1 (Robolectric's start at 0, which the app reads as "already downloaded"). The
     * test completes or fails the download itself.
     */
    @Implements(DownloadManager.class)
    public static class SystemDownloads extends ShadowDownloadManager {
        @Implementation
        @Override
        protected long enqueue(DownloadManager.Request request) {
            // If Robolectric hands out 0, that request is removed and the same request enqueued
            // again. For example, the first call returns 0 and the retry returns 1, so the app
            // never gets id 0.
            long id = super.enqueue(request);
            if (id == 0) {
                remove(id);
                id = super.enqueue(request);
            }
            shadowOf(request).setStatus(DownloadManager.STATUS_PENDING);
            return id;
        }
    }

    /**
     * The phone number the purchase URL must carry and under which the test server records songs
     * as owned.
     */
    static final String NUMBER = "254700000001";

    /**
     * Set by openSongs; every helper that reads rows goes through this activity.
     */
    MainPlaybackActivity main;
    /**
     * Taken from DownloadController before the app starts, so system() wraps the same manager the
     * app enqueues on.
     */
    DownloadManager downloads;

    @Test
    public void ownedSongIsDownloadedFromItsRowAndAnotherOpensThePurchasePage() throws Exception {
        openSongs();
        final Song owned = rowSong(0);
        Song notOwned = rowSong(1);
        // The server must accept the mark, or the click below would lead to the purchase page
        // instead of a download.
        assertTrue(server.markOwned(NUMBER, owned.resourceCode));

        clickDownload(0);
        purchasePageAnswers();
        // rowSong returns the adapter's own Song, so the reference id written by the app appears
        // on this object and can be polled.
        waitFor("the download to be enqueued", () -> owned.downloadReferenceId > 0);
        assertTrue(LibraryManager.getInstance().containsSong(owned.resourceCode));
        ShadowDownloadManager.ShadowRequest request = shadowOf(system().getRequest(owned.downloadReferenceId));
        assertEquals(owned.title, request.getTitle());
        assertTrue(request.getUri().toString().startsWith(server.url() + "media/download/" + owned.resourceCode));
        assertEquals(DownloadUtils.getDownloadFilePath(owned.id), request.getDestination().getPath());
        assertEquals(owned.downloadReferenceId, SongDownloadManager.getInstance().getDownloadReferenceId(owned.resourceCode));
        waitFor("the row to show progress", () -> row(0).findViewById(R.id.progress_bar_download).isShown());
        waitFor("the download event", () -> server.events("download").size() == 1);
        assertEquals(owned.resourceCode, server.events("download").get(0).get("resourceCode"));

        // Not owned, so the click opens the billing page. The request count below checks that no
        // second download was enqueued.
        clickDownload(1);
        main.getFragmentManager().executePendingTransactions();
        Fragment page = main.getFragmentManager().findFragmentById(R.id.frame_layout_base);
        assertTrue(page instanceof BillingWebFragment);
        String url = shadowOf((WebView) page.getView().findViewById(R.id.web_view)).getLastLoadedUrl();
        assertTrue(url, url.startsWith(server.url() + "get-premium?msisdn=" + NUMBER + "&platform=app&download_option=alacarte"));
        assertTrue(url, url.contains("&rcode=" + notOwned.resourceCode + "&"));
        assertEquals(1, system().getRequestCount());

        // The page cannot sell: it hands on a refused purchase, then goes back.
        purchasePageAnswers();
        // The bridge is fetched from the page still shown, before GoToBackPage replaces it.
        Object bridge = shadowOf((WebView) page.getView().findViewById(R.id.web_view)).getJavascriptInterface("AndroidFunction");
        waitFor("the failure message", () -> screenTexts(main).contains(main.getString(R.string.download_failed)));
        assertFalse(LibraryManager.getInstance().containsSong(notOwned.resourceCode));
        // getDeclaredMethod plus setAccessible lets the test call the bridge method whatever its
        // access modifier.
        Method back = bridge.getClass().getDeclaredMethod("GoToBackPage");
        back.setAccessible(true);
        back.invoke(bridge);
        waitFor("the songs list again", () -> !(main.getFragmentManager().findFragmentById(R.id.frame_layout_base)
                instanceof BillingWebFragment));
    }

    @Test
    public void completedDownloadIsEncryptedAndShownWhileCancelledAndFailedOnesAreDropped() throws Exception {
        openSongs();
        // Three songs from rows 0 to 2, each bought and enqueued in turn.
        final Song first = download(0), second = download(1), third = download(2);

        // plain holds the file as fetched from the server. The stored file must differ from it and
        // decrypt back to it with the header cipher.
        byte[] plain = complete(first.downloadReferenceId);
        waitFor("the success message", () -> (first.title + " downloaded").equals(ShadowToast.getTextOfLatestToast()));
        byte[] stored = Files.readAllBytes(new File(DownloadUtils.getDownloadFilePath(first.id)).toPath());
        assertFalse(Arrays.equals(plain, stored));
        assertArrayEquals(plain, CryptoUtils.createHeaderCipher(Cipher.DECRYPT_MODE).doFinal(stored));
        waitFor("the row shown downloaded", () -> row(0).findViewById(R.id.image_button_row_song_offline_download).isSelected()
                && !row(0).findViewById(R.id.progress_bar_download).isShown());

        // A cancel is reported with the same "failed" toast, and the system request is removed.
        row(1).findViewById(R.id.button_cancel_download).performClick();
        waitFor("the cancel message", () -> ("Download of " + second.title + " failed").equals(ShadowToast.getTextOfLatestToast()));
        assertNull(system().getRequest(second.downloadReferenceId));
        waitFor("the row without progress", () -> !row(1).findViewById(R.id.progress_bar_download).isShown());

        // The system gives up on the third: its status is stored and nothing is encrypted.
        shadowOf(system().getRequest(third.downloadReferenceId)).setStatus(DownloadManager.STATUS_FAILED);
        // The status is set before the broadcast, as complete does for success, so the app reads
        // FAILED for this id.
        app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, third.downloadReferenceId));
        waitFor("the failure to be stored", () -> titles(DownloadManager.STATUS_FAILED).contains(third.title));
        // Failed titles come newest first: third failed after second was cancelled, and the cancel
        // is stored as a failure too.
        assertEquals(Arrays.asList(third.title, second.title), titles(DownloadManager.STATUS_FAILED));
        assertEquals(Arrays.asList(first.title), titles(DownloadManager.STATUS_SUCCESSFUL));
        assertFalse(DownloadUtils.isSongDownloaded(third));
    }

    @Test
    public void downloadsAreListedOnHomeAndInTheirListUntilTheFileGoesOrAnotherUserComes() throws Exception {
        // Robolectric's FileObserver picks what it watches when it is made, before the app makes the
        // folder; a device's picks it when it starts watching, after. The folder is made first here.
        assertTrue(new File(DownloadUtils.getDownloadDirectory()).mkdirs());
        // The order of these steps matters for the FileObserver note above.
        openSongs();
        final Song first = download(0), second = download(1), third = download(2);
        complete(first.downloadReferenceId);
        complete(second.downloadReferenceId);
        complete(third.downloadReferenceId);
        waitFor("three completed downloads", () -> titles(DownloadManager.STATUS_SUCCESSFUL).size() == 3);

        drawerItem(main.getString(R.string.menu_home));
        // More than three items means the feed has loaded beyond its first rows.
        waitFor("the home feed", () -> home() != null && home().getAdapter() != null && home().getAdapter().getItemCount() > 3);
        final RecyclerView home = home();
        // The latest downloads row is the feed's last item, so it is scrolled into view before its
        // holder is read.
        home.scrollToPosition(home.getAdapter().getItemCount() - 1);
        waitFor("the latest downloads row", () -> screenTexts(main).contains(main.getString(R.string.latest_downloads)));
        View row = home.findViewHolderForAdapterPosition(home.getAdapter().getItemCount() - 1).itemView;
        List<String> shown = visibleTexts(row);
        // The row shows the newest completions, and first, the oldest of the three, is not among
        // its visible texts.
        assertTrue(shown.toString(), shown.contains(third.title) && shown.contains(second.title) && !shown.contains(first.title));

        row.findViewById(R.id.text_view_see_all).performClick();
        waitFor("the downloads list", () -> list() != null && rowSong(2) != null);
        // The list shows downloads newest first: third, second, first.
        assertEquals(Arrays.asList(third.title, second.title, first.title),
                Arrays.asList(rowSong(0).title, rowSong(1).title, rowSong(2).title));

        // The file of one download is deleted from the folder: its record goes.
        assertTrue(new File(DownloadUtils.getDownloadFilePath(second.id)).delete());
        // Deleting the file makes the folder watcher move that record from successful to failed.
        waitFor("the folder watcher", () -> titles(DownloadManager.STATUS_FAILED).contains(second.title));
        assertEquals(Arrays.asList(third.title, first.title), titles(DownloadManager.STATUS_SUCCESSFUL));

        // What SignInFragment does when another user signs in.
        SongDownloadManager.getInstance().clearDownloads();
        // The test polls instead of asserting at once, so the records and the file may go after
        // clearDownloads returns.
        waitFor("the downloads to be cleared", () -> SongDownloadManager.getInstance().loadAllSongs().isEmpty()
                && !new File(DownloadUtils.getDownloadFilePath(first.id)).exists());
        assertFalse(LibraryManager.getInstance().containsSong(first.resourceCode));
    }

    /**
     * Returns null while the frame holds another fragment or its view is not made yet, so waitFor
     * conditions can call it without throwing.
     */
    RecyclerView home() {
        Fragment fragment = main.getFragmentManager().findFragmentById(R.id.frame_layout_base);
        return fragment instanceof HomeFragment2 && fragment.getView() != null
                ? (RecyclerView) fragment.getView().findViewById(R.id.content_view) : null;
    }

    void drawerItem(String title) {
        ((DrawerLayout) main.findViewById(R.id.drawer_layout)).openDrawer(Gravity.START);
        // click returns false until the navigation list holds an item with this title, so waitFor
        // keeps retrying.
        waitFor("the drawer", () -> click(main.findViewById(R.id.nav_recycler_view), title));
    }

    /** The song of a row, owned in the store, its download button clicked, bought through the page and enqueued. */
    Song download(int position) throws Exception {
        final Song song = rowSong(position);
        assertTrue(server.markOwned(NUMBER, song.resourceCode));
        clickDownload(position);
        purchasePageAnswers();
        // Polls the row's own Song until the app stores a reference id above 0.
        waitFor("the download of " + song.title, () -> song.downloadReferenceId > 0);
        return song;
    }

    /** The WebView's part (Robolectric runs no page script): the purchase page's own answer handed to its bridge. */
    void purchasePageAnswers() throws Exception {
        // Pending fragment transactions run first, so the billing fragment is in the frame before
        // it is looked up.
        main.getFragmentManager().executePendingTransactions();
        purchasePageAnswers((WebView) main.getFragmentManager().findFragmentById(R.id.frame_layout_base).getView()
                .findViewById(R.id.web_view));
    }

    /**
     * Static so other test classes can answer a purchase page they hold.
     */
    public static void purchasePageAnswers(WebView web) throws Exception {
        // Fetches the page the WebView last loaded from the test server; the "\A" delimiter reads
        // the whole stream as one token.
        String html = new Scanner(new URL(shadowOf(web).getLastLoadedUrl()).openStream(), "UTF-8").useDelimiter("\\A").next();
        // Captures the single-quoted argument of the first downloadResponse call. For example,
        // downloadResponse('x') yields x.
        Matcher answer = Pattern.compile("AndroidFunction\\.downloadResponse\\('([^']*)'\\)").matcher(html);
        // The page's HTML is the failure message when no call is found.
        assertTrue(html, answer.find());
        Object bridge = shadowOf(web).getJavascriptInterface("AndroidFunction");
        Method result = bridge.getClass().getDeclaredMethod("downloadResponse", String.class);
        result.setAccessible(true);
        result.invoke(bridge, answer.group(1));
    }

    /** The system's part: fetches the download to its destination and reports it complete. */
    byte[] complete(long id) throws Exception {
        ShadowDownloadManager.ShadowRequest request = shadowOf(system().getRequest(id));
        File file = new File(request.getDestination().getPath());
        // Fetches over HTTP from the request's URI and replaces any file already at the
        // destination.
        try (InputStream in = new URL(request.getUri().toString()).openStream()) {
            Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        // The status is set before the broadcast, so the app's handling of this id sees success.
        request.setStatus(DownloadManager.STATUS_SUCCESSFUL);
        app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        return Files.readAllBytes(file.toPath());
    }

    /**
     * loadSongsByStatus fills the manager's shared list, which getSongs then returns. The order is
     * the manager's: newest first, as the assertions expect.
     */
    static List<String> titles(int status) {
        SongDownloadManager.getInstance().loadSongsByStatus(status);
        List<String> titles = new ArrayList<>();
        for (Song song : SongDownloadManager.getInstance().getSongs()) {
            titles.add(song.title);
        }
        return titles;
    }

    ShadowDownloadManager system() {
        return (ShadowDownloadManager) shadowOf(downloads);
    }

    /** Opens Songs from the drawer and waits for its rows. */
    void openSongs() {
        // The manager is taken before startApp, matching the instance the app will use.
        downloads = DownloadController.getInstance().getDownloadManager();
        main = startApp().get();
        drawerItem(main.getString(R.string.menu_songs));
        // The condition needs at least four children and a Song at position 3, so rows 0 to 2 used
        // by the tests are bound.
        waitFor("the song rows", () -> list() != null && list().getChildCount() > 3
                && rowSong(3) != null);
    }

    RecyclerView list() {
        return (RecyclerView) main.findViewById(R.id.recycler_view_view_all_songs);
    }

    View row(int position) {
        // findViewHolderForAdapterPosition returns null for a row not laid out, so callers use
        // only positions already on screen.
        return list().findViewHolderForAdapterPosition(position).itemView;
    }

    void clickDownload(int position) {
        row(position).findViewById(R.id.image_button_row_song_offline_download).performClick();
    }

    /** The song a row shows (the adapter's own item). */
    Song rowSong(int position) throws Exception {
        // Reads the adapter's private items field by reflection and returns the very objects the
        // app updates.
        Field items = list().getAdapter().getClass().getDeclaredField("items");
        items.setAccessible(true);
        List<?> list = (List<?>) items.get(list().getAdapter());
        // Returns null when the list is shorter or the item is not a Song, which the waits treat
        // as not ready.
        return list.size() > position && list.get(position) instanceof Song ? (Song) list.get(position) : null;
    }

    /** Clicks the first clickable view holding a text view with this text. */
    static boolean click(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            // Walks up from the matching text view, itself included, to the first clickable
            // ancestor and clicks that.
            for (View v = view; v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null) {
                if (v.isClickable()) {
                    return v.performClick();
                }
            }
        }
        // Searches the children depth first and stops at the first successful click.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (click(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }
}
