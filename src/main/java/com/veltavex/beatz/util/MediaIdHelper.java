/*
 * Cuts a queue media id at its first '|' and keeps the part after it, which is the key the music
 * provider uses for a track.
 */
package com.veltavex.beatz.util;

/**
 * Queue media ids look like "1/null|ab12c": a source path, then '|' and the value the music
 * provider keys its tracks by.
 */
public class MediaIdHelper {

    private static final char LEAF_SEPARATOR = '|';

    /**
     * Returns the part after '|', or the id unchanged when it has none.
     */
    public static String getMediaIdValue(String mediaId) {
        int index = mediaId.indexOf(LEAF_SEPARATOR);
        // indexOf finds the first '|', so "1/null|ab|c" gives "ab|c"; a null id throws
        // NullPointerException.
        return index < 0 ? mediaId : mediaId.substring(index + 1);
    }
}
