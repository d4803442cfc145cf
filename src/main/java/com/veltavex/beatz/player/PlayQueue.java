/*
 * Holds the current play queue of Song objects as a lazily created singleton, plus a saved queue
 * for going back. Every change to the queue is pushed to MusicProvider through updateQueue.
 * Per-song updates such as download status, like state and counts are mirrored to PlaybackManager.
 * While a playlist id is set, replaceQueue stashes the current queue so that restorePreviousQueue
 * can bring it back, clearing the id. Songs are matched by numeric id in some methods and by
 * case-insensitive resourceCode in others.
 */
package com.veltavex.beatz.player;

import android.text.TextUtils;

import com.veltavex.beatz.PlaybackManager;
import com.veltavex.beatz.download.DownloadUtils;
import com.veltavex.beatz.net.dto.model.Song;
import com.veltavex.beatz.player.provider.MusicProvider;

import java.util.ArrayList;

public class PlayQueue {
    /**
     * Filled by replaceQueue only while a playlist id is set, and emptied once restored.
     */
    private ArrayList<Song> savedQueue;
    private ArrayList<Song> queue;
    private String playlistId;

    private static PlayQueue instance = null;

    private PlayQueue() {
        savedQueue = new ArrayList<>();
        queue = new ArrayList<>();

        playlistId = null;
    }

    /**
     * The instance is created on the first call and reused afterwards.
     */
    public static PlayQueue getInstance() {
        if (instance == null) {
            instance = new PlayQueue();
        }
        return instance;
    }

    /**
     * Download callback - notify queue of file-download status change.
     */
    public void onDownloadComplete(long refId) {
        // Only the first song with the reference is updated; MusicProvider is notified even if
        // none matched.
        for (Song queued : queue) {
            if (queued.downloadReferenceId == refId) {

                // UPDATE DOWNLOAD STATUS
                queued.downloadStatus = DownloadUtils.getDownloadStatus(refId);

                // UPDATE PLAYBACKmanager QUEUE
                PlaybackManager.getInstance().updateSong(queued);
                break;
            }
        }

        MusicProvider.getInstance().notifyQueueChanged(true);
        MusicProvider.getInstance().updateQueue(queue);
    }

    /**
     * Replaces the queue without touching savedQueue, and gives the passed song itself a new
     * random media id.
     */
    public void setSingleSong(Song song) {
        queue.clear();
        song.resetRandomMediaId();
        queue.add(song);
        MusicProvider.getInstance().updateQueue(queue);
    }

    /**
     * onLike/onUnlike callback - notify queue of like-state change.
     */
    public void updateLikeState(Song song, boolean isLiked) {
        // Matches by numeric id; MusicProvider gets the caller's media id even when no queued song
        // matched.
        for (Song queued : queue) {
            if (queued.id == song.id) {
                queued.isLiked = isLiked;

                // UPDATE PLAYBACKmanager QUEUE
                PlaybackManager.getInstance().updateSong(queued);
                break;
            }
        }

        MusicProvider.getInstance().updateLikedState(song.getMediaId(), isLiked);
    }

    public void setPlaylistId(String playlistId) {
        this.playlistId = playlistId;
    }

    /**
     * A null list clears both the queue and the saved queue; otherwise null items are skipped,
     * each item must be a Song for the cast, and the same objects get new random media ids.
     */
    public void setQueue(ArrayList<Object> songs) {
        if (songs != null) {
            ArrayList<Song> songQueue = new ArrayList<>();
            for (Object item : songs) {
                if (item != null) {
                    ((Song) item).resetRandomMediaId();
                    songQueue.add((Song) item);
                }
            }

            this.replaceQueue(songQueue);
        } else {
            savedQueue.clear();
            queue.clear();
            MusicProvider.getInstance().updateQueue(queue);
        }
    }

    public ArrayList<Song> getQueue() {
        return queue;
    }

    /**
     * Example: with playlist id "p1" and queue [A, B], replacing with [C] leaves savedQueue [A, B]
     * and queue [C]; with no playlist id savedQueue becomes empty.
     */
    public void replaceQueue(ArrayList<Song> songs) {
        // IF A PLAYLISTID EXISTS, SAVE QUEUE
        if (!TextUtils.isEmpty(playlistId)) {
            savedQueue.clear();
            savedQueue.addAll(queue);
        } else {
            savedQueue.clear();
        }

        queue.clear();
        queue.addAll(songs);
        MusicProvider.getInstance().updateQueue(queue);
    }

    public String getPlaylistId() {
        return playlistId;
    }

    // ADD SPECIFIC SONGS TO QUEUE
    public void addAllToQueue(ArrayList<Object> songs) {

        ArrayList<Song> songQueue = new ArrayList<>();
        for (Object item : songs) {

            // Only the existing queue is checked, so a song repeated inside the passed list is
            // added once per occurrence.
            if (!containsSong((Song) item)) {
                // Copies get their own random media id, keeping queue entries distinct from the
                // caller's objects.
                Song copy = new Song();
                copy.setSong((Song) item);
                copy.resetRandomMediaId();
                songQueue.add(copy);
            }
        }

        // APPEND SONGS TO EXISTING QUEUE
        queue.addAll(songQueue);

        MusicProvider.getInstance().notifyQueueChanged(true);
        MusicProvider.getInstance().updateQueue(queue);

    }

    /**
     * No duplicate check here, so the same song can be queued twice under different random media
     * ids.
     */
    public void addToQueue(Song song) {
        Song copy = new Song();
        copy.setSong(song);
        copy.resetRandomMediaId();
        queue.add(copy);

        MusicProvider.getInstance().notifyQueueChanged(true);
        MusicProvider.getInstance().updateQueue(queue);
    }

    public Song findByRandomMediaId(String mediaId) {
        for (Song queued : queue) {
            if (queued.getRandomMediaId().equalsIgnoreCase(mediaId)) {
                return queued;
            }
        }

        // Null when no queued song has the given random media id.
        return null;
    }

    public boolean removeFromQueue(Song song) {
        boolean removed = false;
        for (int i = 0; i < queue.size(); i++) {
            // Removes only the first song with a matching resourceCode, and notifies MusicProvider
            // only if one was removed.
            if (queue.get(i).resourceCode.equalsIgnoreCase(song.resourceCode)) {
                queue.remove(i);

                removed = true;
                break;
            }
        }

        if (removed) {
            MusicProvider.getInstance().notifyQueueChanged(true);
            MusicProvider.getInstance().updateQueue(queue);
        }
        return removed;
    }

    /**
     * Copies counts onto the first song with the same id; only PlaybackManager is updated, not
     * MusicProvider.
     */
    public void updateSongCounts(Song song) {
        for (Song queued : queue) {
            if (queued.id == song.id) {
                queued.shareCount = song.shareCount;
                queued.likeCount = song.likeCount;
                queued.playCount = song.playCount;

                // UPDATE PLAYBACKmanager QUEUE
                PlaybackManager.getInstance().updateSong(queued);
                break;
            }
        }
    }

    public boolean hasPlaylistId() {
        return !TextUtils.isEmpty(playlistId);
    }

    /**
     * Clears the playlist id first; returns true after moving the saved queue back into the queue,
     * otherwise empties the queue and returns false.
     */
    public boolean restorePreviousQueue() {
        setPlaylistId(null);

        if (savedQueue != null && savedQueue.size() > 0) {

            queue.clear();
            queue.addAll(savedQueue);

            MusicProvider.getInstance().updateQueue(savedQueue);

            savedQueue.clear();

            return true;
        } else {

            queue.clear();
            MusicProvider.getInstance().updateQueue(queue);
        }

        return false;
    }

    /**
     * False for a null song; the match is by case-insensitive resourceCode.
     */
    public boolean containsSong(Song song) {
        if (queue != null && song != null) {
            for (Song queued : queue) {
                if (queued.resourceCode.equalsIgnoreCase(song.resourceCode)) {
                    return true;
                }
            }
        }

        return false;
    }
}
