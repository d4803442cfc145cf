// Stand-in for ExoPlayer r2.x's DataSource.
package com.google.android.exoplayer2.upstream;

import android.net.Uri;

import java.io.IOException;
import java.io.InputStream;

/**
 * Unlike the library, it declares no open, read or close methods.
 */
public interface DataSource {

    /**
     * The stand-in player asks the factory for the bytes of a source before it hands the source to
     * MediaPlayer.
     */
    interface Factory {
        /**
         * Returns the bytes behind uri as the player must hear them (for example decrypted), or
         * null when the factory adds nothing and MediaPlayer can read the Uri itself.
         */
        InputStream openStream(Uri uri) throws IOException;
    }
}
