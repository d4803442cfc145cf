/*
 * Follows the current item of MusicProvider's queue by its media id rather than by position, so
 * each lookup rescans the queue and still finds the item after a rebuild moves it. The constructor
 * registers with MusicProvider, which calls onQueueUpdated when a flagged rebuild finishes, and
 * every change is then reported to the listener. The current item must be set, by
 * setQueueFromMusic or setCurrentIndex, before updateMetadata can report anything other than no
 * metadata.
 */
package com.veltavex.beatz.player;

import android.content.res.Resources;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.text.TextUtils;

import com.veltavex.beatz.player.provider.MusicProvider;
import com.veltavex.beatz.util.MediaIdHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * The session's queue: MusicProvider's queue items and the one being played, tracked by its
 * media id so that it survives queue updates.
 */
public class MetadataProvider {

    private final MusicProvider musicProvider;
    private final MetadataListener listener;
    private final Random random = new Random();
    /**
     * Null until setQueueFromMusic or setCurrentIndex runs.
     */
    private String currentMediaId;

    public MetadataProvider(MusicProvider musicProvider, Resources resources, MetadataListener listener) {
        this.musicProvider = musicProvider;
        this.listener = listener;
        musicProvider.setMetadataProvider(this);
    }

    /**
     * A linear scan that returns the first match, or -1 when the current id is no longer in the
     * queue, for example after a rebuild left the song out.
     */
    private int getCurrentIndex() {
        List<MediaSessionCompat.QueueItem> queue = musicProvider.getQueueItems();
        for (int i = 0; i < queue.size(); i++) {
            if (TextUtils.equals(queue.get(i).getDescription().getMediaId(), currentMediaId)) {
                return i;
            }
        }
        return -1;
    }

    public MediaSessionCompat.QueueItem getCurrentMusic() {
        int index = getCurrentIndex();
        return index < 0 ? null : musicProvider.getQueueItems().get(index);
    }

    /**
     * Makes mediaId ("1/null|ab12c") the current item and hands the queue to the session.
     */
    public void setQueueFromMusic(String mediaId) {
        currentMediaId = mediaId;
        onQueueUpdated();
    }

    public void onQueueUpdated() {
        // A copy, because the session keeps the list it is given.
        listener.onQueueChanged(PlayQueue.getInstance().getPlaylistId(),
                new ArrayList<>(musicProvider.getQueueItems()));
    }

    /**
     * Returns the index amount items on, or a random other item with shuffle on. Past either end
     * the queue wraps round with repeat on; otherwise a step back stops at the first item and a
     * step forward gives -1, as does an empty queue.
     */
    public int getSkipIndex(int amount) {
        int size = musicProvider.getQueueItems().size();
        int index = getCurrentIndex();
        if (index < 0) {
            return -1;
        }
        if (musicProvider.isShuffleEnabled() && size > 1) {
            // Picks one of the size - 1 other items uniformly: with size 4 and index 2, next is 0,
            // 1 or 2 and maps to 0, 1 or 3, so the current item is never picked.
            int next = random.nextInt(size - 1);
            return next < index ? next : next + 1;
        }
        index += amount;
        if (musicProvider.isRepeatEnabled()) {
            // Adding size keeps a step back from 0 non-negative: with size 4, -1 becomes 3 and 4
            // becomes 0.
            return (index + size) % size;
        }
        // Without repeat and with size 4, -1 from the first item is clamped to 0, while 4 from the
        // last gives -1 so the caller knows the queue has ended.
        return index < 0 ? 0 : index >= size ? -1 : index;
    }

    /**
     * Makes the item at index current; the listener then plays it.
     */
    public void setCurrentIndex(int index) {
        // index must lie within the queue; only the item's id is kept, not the index.
        currentMediaId = musicProvider.getQueueItems().get(index).getDescription().getMediaId();
        listener.onQueueIndexChanged(index);
    }

    public void updateMetadata() {
        MediaSessionCompat.QueueItem currentMusic = getCurrentMusic();
        if (currentMusic == null) {
            listener.onNoMetadata();
            return;
        }
        // The metadata map is keyed by the value part of the queue item's full id, so the prefix
        // is stripped first.
        MediaMetadataCompat metadata = musicProvider.getMusicById(
                MediaIdHelper.getMediaIdValue(currentMusic.getDescription().getMediaId()));
        // With no metadata for the id, the listener is not told anything.
        if (metadata != null) {
            listener.onMetadataChanged(metadata);
        }
    }

    public interface MetadataListener {
        void onNoMetadata();

        /**
         * The current queue index changed to the given one, so it must be played.
         */
        void onQueueIndexChanged(int index);

        void onMetadataChanged(MediaMetadataCompat metadata);

        void onQueueChanged(String title, List<MediaSessionCompat.QueueItem> items);
    }
}
