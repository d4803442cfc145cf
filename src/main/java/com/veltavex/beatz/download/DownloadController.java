/*
 * Holds one process-wide DbManager and the system DownloadManager, both created from a Context by
 * init and then handed out through getInstance. init must run before any getInstance call, and
 * later init calls are ignored, so the first Context wins. SongDownloadManager and DownloadUtils
 * reach the database and the download service only through this instance.
 */
package com.veltavex.beatz.download;

import android.app.DownloadManager;
import android.content.Context;

import com.veltavex.db.DbManager;

public class DownloadController {

    /*
    * Singleton Implementation
    * */
    private static final Object lock = new Object( );
    private static DownloadController instance;
    private static boolean initialized;

    private final DbManager database;
    private DownloadManager downloadManager;

    private DownloadController( Context context ) {
        database = new DbManager( context );
        downloadManager = ( DownloadManager ) context.getSystemService( Context.DOWNLOAD_SERVICE );
    }

    public static DownloadController getInstance( ) {

        // getInstance reads instance and initialized under the same lock that init uses, so a
        // caller never sees initialized as true before instance is assigned.
        synchronized ( lock ) {
            if ( !initialized ) {
                throw new NullPointerException( "DataBaseController needs to be initialized" );
            }
            return instance;
        }
    }

    public static void init( Context context ) {
        synchronized ( lock ) {
            if ( !initialized ) {
                instance = new DownloadController( context );
                initialized = true;
            }
        }
    }

    public DbManager getDatabase( ) {
        return database;
    }

    DownloadManager getDownloadManager( ) {
        return downloadManager;
    }

}
