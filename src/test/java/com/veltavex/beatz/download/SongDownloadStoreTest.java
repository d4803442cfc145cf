/*
 * Checks two database-backed stores directly, without starting the UI. A song passed to
 * downloadSong is read back with its fields, reference id and derived file path. An offline
 * analytics record is saved, read back and then flushed away. Writes to the analytics store happen
 * on other threads, so waitForRecords polls until the expected count appears.
 */
package com.veltavex.beatz.download;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.veltavex.beatz.OfflineAnalyticsStore;
import com.veltavex.beatz.net.dto.model.Song;

import com.veltavex.beatz.AppTestBase;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class SongDownloadStoreTest {

    @After
    public void closeDatabase() throws Exception {
        // The class does not extend AppTestBase, so its endProcess is called here after each test.
        AppTestBase.endProcess();
    }

    @Test
    public void downloadedSongIsStoredAndReadBack() {
        Song song = new Song();
        song.id = 42;
        song.title = "Night Drive";
        song.resourceCode = "RC-42";
        song.mp3URL = "http://127.0.0.1/audio/42.mp3";
        song.artists = new String[]{"Ana"};
        song.artistIdList = new String[]{"7"};
        song.albums = new String[0];
        song.albumIdList = new String[0];

        // The reference id returned here must match both the stored row and the lookup by resource
        // code.
        long refId = SongDownloadManager.getInstance().downloadSong(song);

        // Newest row first.
        Song stored = SongDownloadManager.getInstance().loadAllSongs().get(0);
        assertEquals(42, stored.id);
        assertEquals("Night Drive", stored.title);
        assertEquals("RC-42", stored.resourceCode);
        assertArrayEquals(new String[]{"Ana"}, stored.artists);
        assertEquals(refId, stored.downloadReferenceId);
        // The stored path is derived from the id alone, the same as DownloadUtils gives for 42.
        assertEquals(DownloadUtils.getDownloadFilePath(42), stored.filePath);
        assertEquals(refId, SongDownloadManager.getInstance().getDownloadReferenceId("RC-42"));
    }

    @Test
    public void offlineAnalyticsRowsAreKeptUntilFlushed() throws InterruptedException {
        Map<String, String> record = new HashMap<>();
        record.put("resourceCode", "RC-42");
        record.put("estimatedMinutesWatched", "3");

        // Rows left from earlier work may exist, so counts are relative and the new row is
        // expected at index before, the end of the list.
        int before = OfflineAnalyticsStore.getInstance().getRecords().size();
        OfflineAnalyticsStore.getInstance().saveRecord(record);
        ArrayList<Map<String, String>> rows = waitForRecords(before + 1);
        assertEquals(before + 1, rows.size());
        Map<String, String> stored = rows.get(before);
        assertEquals("RC-42", stored.get("resourceCode"));
        assertEquals("3", stored.get("estimatedMinutesWatched"));
        // No country was put in the record, so none is stored.
        assertNull(stored.get("country"));

        OfflineAnalyticsStore.getInstance().flushRecords();
        assertEquals(0, waitForRecords(0).size());
    }

    /**
     * saveRecord and flushRecords write on their own threads, so the rows are read until they
     * reach the expected count or twenty seconds have passed.
     */
    private static ArrayList<Map<String, String>> waitForRecords(int count) throws InterruptedException {
        ArrayList<Map<String, String>> rows = OfflineAnalyticsStore.getInstance().getRecords();
        // At most 1000 tries of 20 ms, about twenty seconds. The last read is returned even if the
        // count is never reached, so the caller's assertion reports the real size.
        for (int i = 0; i < 1000 && rows.size() != count; i++) {
            Thread.sleep(20);
            rows = OfflineAnalyticsStore.getInstance().getRecords();
        }
        return rows;
    }
}
