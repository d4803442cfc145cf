/*
 * Turns a song list into two parallel views for the media session: a metadata map for the player
 * and numbered queue items for the session queue, rebuilt together on every update. It is a
 * singleton shared with MetadataProvider, which registers itself and reads the queue and the
 * shuffle and repeat flags. A one-shot queueChanged flag, set through notifyQueueChanged before an
 * update, makes that update also push the new queue to the session. onlyCached, set before an
 * update, limits that update to downloaded songs.
 */
package com.veltavex.beatz.player.provider;

import android.app.DownloadManager;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.RatingCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.text.TextUtils;

import com.veltavex.beatz.PlaybackManager;
import com.veltavex.beatz.download.DownloadUtils;
import com.veltavex.beatz.net.dto.model.Song;
import com.veltavex.beatz.player.MetadataProvider;
import com.veltavex.beatz.util.MediaIdHelper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Metadata of the queued songs, keyed by each song's random media id, and the matching queue
 * items, whose media id is the full Song.getMediaId(). PlayQueue pushes every change here.
 */
public class MusicProvider {

    private static MusicProvider instance = null;

    /**
     * Insertion order follows the queue; two songs with the same random media id share one entry,
     * which holds the later song's metadata.
     */
    private final Map<String, MediaMetadataCompat> musicById = new LinkedHashMap<>();
    private final List<MediaSessionCompat.QueueItem> queueItems = new ArrayList<>();
    private MetadataProvider metadataProvider;
    private boolean shuffleEnabled;
    private boolean repeatEnabled;
    private boolean loading;
    private boolean onlyCached;
    /**
     * Set by notifyQueueChanged and cleared by the next updateQueue that finds a MetadataProvider
     * registered.
     */
    private boolean queueChanged;

    private MusicProvider() {
    }

    public static MusicProvider getInstance() {
        if (instance == null) {
            instance = new MusicProvider();
        }
        return instance;
    }

    /**
     * Rebuilds the metadata and the queue items from songs (null empties them). The last queue is
     * also kept by PlaybackManager. After notifyQueueChanged(true) the session queue is refreshed.
     */
    public void updateQueue(ArrayList<Song> songs) {
        musicById.clear();
        queueItems.clear();
        if (songs != null) {
            for (Song song : songs) {
                boolean downloaded = DownloadUtils.isSongDownloaded(song);
                // A skipped song gets neither metadata nor a queue item.
                if (onlyCached && !downloaded) {
                    continue;
                }
                MediaMetadataCompat metadata = buildMetadata(song, downloaded);
                musicById.put(song.getRandomMediaId(), metadata);
                MediaDescriptionCompat description = new MediaDescriptionCompat.Builder()
                        .setMediaId(song.getMediaId())
                        .setTitle(song.title)
                        .setSubtitle(metadata.getString(MediaMetadataCompat.METADATA_KEY_ARTIST))
                        .setIconUri(metadata.getDescription().getIconUri())
                        .build();
                // The queue id is the list size before adding, so ids run 0, 1, 2 over the kept
                // songs: with A, B, C and only A and C downloaded under onlyCached, A gets 0 and C
                // gets 1.
                queueItems.add(new MediaSessionCompat.QueueItem(description, queueItems.size()));
            }
        }
        // The unfiltered list is stored, including songs that onlyCached left out; null empties
        // it.
        PlaybackManager.getInstance().setQueue(songs);
        // The flag is cleared before the callback; with no MetadataProvider yet, it stays set for
        // a later update.
        if (queueChanged && metadataProvider != null) {
            queueChanged = false;
            metadataProvider.onQueueUpdated();
        }
    }

    private MediaMetadataCompat buildMetadata(Song song, boolean downloaded) {
        // Artists are joined with ", ", so ["A", "B"] gives "A, B"; the like state becomes a heart
        // rating, and the download status is STATUS_SUCCESSFUL or -1.
        return new MediaMetadataCompat.Builder()
                .putString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID, song.getRandomMediaId())
                .putString(MediaMetadataCompat.METADATA_KEY_TITLE, song.title)
                .putString(MediaMetadataCompat.METADATA_KEY_ARTIST,
                        song.artists == null ? null : TextUtils.join(", ", song.artists))
                .putString(MediaMetadataCompat.METADATA_KEY_ALBUM_ART_URI, song.imageUrl)
                // Song.duration is in seconds; the players show milliseconds.
                .putLong(MediaMetadataCompat.METADATA_KEY_DURATION, song.duration * 1000L)
                .putRating(MediaMetadataCompat.METADATA_KEY_USER_RATING, RatingCompat.newHeartRating(song.isLiked))
                // A downloaded song plays its local .bts file; any other is streamed by its id.
                .putString("__SOURCE__", downloaded ? DownloadUtils.getDownloadFilePath(song.id) : song.resourceCode)
                .putLong("_DOWNLOAD_STATUS_", downloaded ? DownloadManager.STATUS_SUCCESSFUL : -1)
                .putString("_SONG_ID_", String.valueOf(song.id))
                .build();
    }

    /**
     * Empties the queue when songs is null.
     */
    public void setQueue(ArrayList<Song> songs) {
        updateQueue(songs);
    }

    public void notifyQueueChanged(boolean changed) {
        queueChanged = changed;
    }

    /**
     * mediaId is the full queue id, e.g. "1/null|ab12c".
     */
    public void updateLikedState(String mediaId, boolean liked) {
        // Only the metadata map is rebuilt with the new heart rating; queue items and the session
        // are not updated here, and an unknown id is ignored.
        String musicId = MediaIdHelper.getMediaIdValue(mediaId);
        MediaMetadataCompat metadata = musicById.get(musicId);
        if (metadata != null) {
            musicById.put(musicId, new MediaMetadataCompat.Builder(metadata)
                    .putRating(MediaMetadataCompat.METADATA_KEY_USER_RATING, RatingCompat.newHeartRating(liked))
                    .build());
        }
    }

    public MediaMetadataCompat getMusicById(String musicId) {
        return musicById.get(musicId);
    }

    public List<MediaSessionCompat.QueueItem> getQueueItems() {
        // Returns the live list, so a caller holding it sees later rebuilds; MetadataProvider
        // copies it before giving it to the session.
        return queueItems;
    }

    public List<MediaBrowserCompat.MediaItem> getMediaItems() {
        List<MediaBrowserCompat.MediaItem> items = new ArrayList<>();
        for (MediaSessionCompat.QueueItem item : queueItems) {
            // Each call builds new items over the same descriptions, all marked playable.
            items.add(new MediaBrowserCompat.MediaItem(item.getDescription(),
                    MediaBrowserCompat.MediaItem.FLAG_PLAYABLE));
        }
        return items;
    }

    public void setMetadataProvider(MetadataProvider metadataProvider) {
        this.metadataProvider = metadataProvider;
    }

    public boolean isReady() {
        // Ready whenever loading is false; a new instance starts ready.
        return !loading;
    }

    public void setLoading(boolean loading) {
        this.loading = loading;
    }

    /**
     * When set, later queue updates keep only downloaded songs.
     */
    public void setOnlyCached(boolean onlyCached) {
        this.onlyCached = onlyCached;
    }

    public boolean isShuffleEnabled() {
        // Read by MetadataProvider.getSkipIndex each time it picks the next item.
        return shuffleEnabled;
    }

    public void setShuffleEnabled(boolean shuffleEnabled) {
        this.shuffleEnabled = shuffleEnabled;
    }

    public boolean isRepeatEnabled() {
        return repeatEnabled;
    }

    public void setRepeatEnabled(boolean repeatEnabled) {
        this.repeatEnabled = repeatEnabled;
    }
}
