/*
 * Keeps the download_songs table in step with the system DownloadManager. downloadSong enqueues a
 * song into the app's .audio directory and stores a row describing it. The load methods read rows
 * back, refresh each Song's status from DownloadManager and filter them into lists. Row,
 * DownloadManager entry and <id>.bts file are tied together by content id and reference id. Every
 * reader except the in-progress one refills the same songs list, so each load replaces what an
 * earlier call returned. The instance takes its DownloadManager from DownloadController, which
 * must be initialized first.
 */
package com.veltavex.beatz.download;

import android.app.DownloadManager;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.widget.Toast;

import com.veltavex.db.CursorCallback;
import com.veltavex.db.DbManager;
import com.veltavex.db.DeleteQuery;
import com.veltavex.db.InsertQuery;
import com.veltavex.db.UpdateQuery;
import com.veltavex.beatz.BeatzApplication;
import com.veltavex.beatz.LibraryManager;
import com.veltavex.beatz.R;
import com.veltavex.beatz.net.dto.model.Song;
import com.veltavex.beatz.util.TimeUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

public class SongDownloadManager {
    private final String TABLE_NAME = "download_songs";
    /**
     * This is the shared result list: every reader except InProgressSongsReader clears and refills
     * it, and the load methods return this same object.
     */
    private ArrayList<Song> songs = new ArrayList<>( );
    /**
     * Filled only by InProgressSongsReader, so the other loads leave it unchanged.
     */
    private ArrayList<Song> inProgressSongs = new ArrayList<>( );
    private DownloadManager downloadManager;
    private static SongDownloadManager instance;
    /**
     * The leading and trailing separators let this be appended straight to the files directory and
     * also passed as the subdirectory argument of setDestinationInExternalFilesDir.
     */
    static final String AUDIO_DIR_PATH = File.separator + ".audio" + File.separator;

    private SongDownloadManager( ) {
        // The manager is captured once here, so the first getInstance call throws if
        // DownloadController.init has not run.
        downloadManager = DownloadController.getInstance( ).getDownloadManager( );
    }

    public static SongDownloadManager getInstance( ) {
        // The instance is created lazily on first use; later calls reuse it together with its
        // lists.
        if ( instance == null ) {
            instance = new SongDownloadManager( );
        }

        return instance;
    }

    /**
     * Children are deleted before their directory because File.delete only removes empty
     * directories.
     */
    private void deleteRecursively( File f ) {
        if ( f.isDirectory( ) ) {
            File[] files = f.listFiles( );
            for ( File c : files ) {
                deleteRecursively( c );
            }
        }
        f.delete( );
    }

    private void deleteSong( Song song ) {
        deleteSongById( song.id );
    }

    private void insertSongRecord( Song song ) {

        // Most fields are stored as text through String.valueOf, so null becomes "null" and
        // booleans become "true" or "false"; array fields use the Arrays.toString form, for
        // example "[1, 2]".
        InsertQuery insertQuery = new InsertQuery( TABLE_NAME );
        insertQuery.put( "contentId" , String.valueOf( song.id ) );
        insertQuery.put( "playCount" , String.valueOf( song.playCount ) );
        insertQuery.put( "isSubscribed" , String.valueOf( song.isSubscribed ) );
        insertQuery.put( "isLiked" , String.valueOf( song.isLiked ) );
        insertQuery.put( "title" , String.valueOf( song.title ) );
        insertQuery.put( "likeCount" , String.valueOf( song.likeCount ) );
        insertQuery.put( "skizaId" , String.valueOf( song.skizaId ) );
        insertQuery.put( "hlsURL" , String.valueOf( song.hlsURL ) );
        insertQuery.put( "m3u8URL" , String.valueOf( song.m3u8URL ) );
        insertQuery.put( "mp3URL" , String.valueOf( song.mp3URL ) );
        insertQuery.put( "imageUrl" , String.valueOf( song.imageUrl ) );
        insertQuery.put( "kind" , String.valueOf( song.kind ) );
        insertQuery.put( "shareUrl" , String.valueOf( song.shareUrl ) );
        insertQuery.put( "shareCount" , String.valueOf( song.shareCount ) );
        insertQuery.put( "duration" , String.valueOf( song.duration ) );
        insertQuery.put( "carouselImageUrl" , String.valueOf( song.carouselImageUrl ) );
        insertQuery.put( "description" , String.valueOf( song.description ) );
        insertQuery.put( "artistIdList" , Arrays.toString( song.artistIdList ) );
        insertQuery.put( "albumIdList" , Arrays.toString( song.albumIdList ) );
        insertQuery.put( "albums" , Arrays.toString( song.albums ) );
        insertQuery.put( "artists" , Arrays.toString( song.artists ) );
        insertQuery.put( "shouldShowCount" , String.valueOf( song.shouldShowCount ) );
        insertQuery.put( "isSkizaList" , String.valueOf( song.isSkizaList ) );
        // The stored reference id later ties this row to DownloadManager queries and to
        // updateDownloadStatus.
        insertQuery.put( "downloadReferenceId" , String.valueOf( song.downloadReferenceId ) );
        insertQuery.put( "filePath" , String.valueOf( song.filePath ) );
        insertQuery.put( "downloadStatus" , song.downloadStatus );
        insertQuery.put( "artistDescription" , song.artistDescription );
        insertQuery.put( "resourceCode" , song.resourceCode );
        insertQuery.put( "downloadDate" , song.downloadDate );
        insertQuery.put( "downloadTime" , song.downloadTime );
        insertQuery.put( "sourceUrl" , song.sourceUrl );
        insertQuery.put( "sourceOfStream" , song.sourceOfStream );

        DownloadController.getInstance( ).getDatabase( ).insert( insertQuery );
    }

    /*
    * Return download ReferenceId for download manager. Attempt to delete and start new download if file doesn't exists,
    * otherwise return 0 because the file already exists.
    * */
    long downloadSong( Song song ) {

        // The existence check uses the same <id>.bts path the request below writes to, so a file
        // already present is not fetched again.
        String filePath = DownloadUtils.getDownloadFilePath( song.id );
        File file = new File( filePath );

        if ( file.exists( ) ) {
            // 0 signals an existing file, and callers treat only positive values as a new
            // download.
            return 0;
        }

        // Earlier rows for this content id, for example from a failed attempt, are dropped before
        // the fresh row is inserted.
        deleteSong( song );

        // Start new Download Request
        DownloadManager.Request request;
        try {
            // The Request constructor rejects URIs whose scheme is not http or https; that case
            // becomes a toast and a return of -1.
            request = new DownloadManager.Request( Uri.parse( song.mp3URL ) );
        } catch ( IllegalArgumentException e ) {
            Toast.makeText( BeatzApplication.getAppContext( ) , R.string.message_wrong_url , Toast.LENGTH_LONG )
                    .show( );
            return -1; // Just be sure to check the reference for values below 0
        }
        request.setNotificationVisibility( DownloadManager.Request.VISIBILITY_VISIBLE );
        request.setTitle( song.title );
        request.setVisibleInDownloadsUi( false );
        // The destination name comes from the same getFileNameFromUrl call as getDownloadFilePath,
        // so filePath below matches the place DownloadManager writes to.
        request.setDestinationInExternalFilesDir( BeatzApplication.getAppContext( ) , AUDIO_DIR_PATH , DownloadUtils
                .getFileNameFromUrl( String.valueOf( song.id ) , ".bts" ) );

        long refId = downloadManager.enqueue( request );

        // update path in song
        song.downloadReferenceId = refId;
        song.filePath = filePath;
        // The status is queried right after enqueue, so the row stores the state at that moment,
        // not a finished one; the stored column changes only through updateDownloadStatus.
        song.downloadStatus = DownloadUtils.getDownloadStatus( refId );
        song.downloadDate = TimeUtils.formatCompactDate( System.currentTimeMillis( ) );
        song.downloadTime = TimeUtils.formatClockTime( System.currentTimeMillis( ) );


        // The caller's value is saved so the row is stored with false, while the caller's Song
        // gets its own value back afterwards.
        boolean shouldShowCount = song.shouldShowCount;

        // Skip showing count while downloading a single song
        song.shouldShowCount = false;
        insertSongRecord( song );

        // Reset shouldShowCount
        song.shouldShowCount = shouldShowCount;

        return refId;
    }

    public long getDownloadReferenceId( String resourceCode ) {

        // A one-element array lets the anonymous callback write the result; it stays 0 when the
        // cursor is null or no row matches.
        final long[] downloadReferenceId = { 0 };

        // sqlEscapeString wraps the code in single quotes and doubles any embedded quotes. A null
        // code produces "resourceCode = NULL", which SQL never treats as true, so the result is 0.
        String resourceCodeValue = resourceCode == null ? "NULL" : DatabaseUtils.sqlEscapeString( resourceCode );

        // Ordering by id descending with a limit of one picks the most recently inserted row for
        // this code.
        DownloadController.getInstance( ).getDatabase( ).query( "select * from " + TABLE_NAME + " where resourceCode " +
                "= " + resourceCodeValue + " order by id DESC LIMIT+ " + 1 , new CursorCallback( ) {
            @Override public void onCursor( Cursor cursor ) {
                if ( cursor != null && cursor.moveToFirst( ) ) {
                    Song song = new Song( cursor );
                    downloadReferenceId[0] = song.downloadReferenceId;
                }
            }
        } );

        return downloadReferenceId[0];
    }

    public void loadSongsByStatus( int status ) {
        DbManager dbManager = DownloadController.getInstance( ).getDatabase( );
        // status is an int, so the SQL text only ever gains digits and a sign. The filter uses the
        // stored column, and AllSongsReader then replaces each Song's in-memory status with the
        // live one.
        dbManager.query( "select * from " + TABLE_NAME + " where downloadStatus = " + status + " order by id DESC" ,
                new AllSongsReader( ) );
    }

    public void loadSongsByStatusWithLimit( int status , int limit ) {
        DbManager dbManager = DownloadController.getInstance( ).getDatabase( );
        // At most limit of the newest rows with this stored status are read. CompletedSongsReader
        // then keeps only those whose file exists and whose live status is successful, so fewer
        // than limit can come back.
        dbManager.query( "select * from " + TABLE_NAME + " where downloadStatus = " + status + " order by id DESC " +
                "LIMIT+ " + limit , new CompletedSongsReader( ) );
    }

    public void updateDownloadStatus( String referenceId , int status ) {
        // Rows are matched by downloadReferenceId, and every row sharing that id gets the new
        // status.
        UpdateQuery query = new UpdateQuery( TABLE_NAME , "downloadReferenceId =" + DatabaseUtils.sqlEscapeString(
                String.valueOf( referenceId ) ) );

        query.put( "downloadStatus" , status );
        DownloadController.getInstance( ).getDatabase( ).update( query );
    }

    public void setLiked( String contentId , boolean isLiked ) {
        // Updates every row for the content id, storing isLiked as the text "true" or "false", the
        // same way insertSongRecord does.
        UpdateQuery query = new UpdateQuery( TABLE_NAME , "contentId =" + DatabaseUtils.sqlEscapeString( String
                .valueOf( contentId ) ) );
        query.put( "isLiked" , String.valueOf( isLiked ) );
        DownloadController.getInstance( ).getDatabase( ).update( query );
    }

    public boolean deleteSongById( long songId ) {
        // contentId is quoted as text to match how insertSongRecord stores it through
        // String.valueOf.
        DeleteQuery deleteQuery = new DeleteQuery( TABLE_NAME , "contentId =\"" + songId + "\"" );
        // The file is removed only when the delete call returns a value above -1. The method
        // returns true only when a file existed and was deleted, so false can still mean the rows
        // are gone.
        if ( DownloadController.getInstance( ).getDatabase( ).delete( deleteQuery ) > -1 ) {
            String filePath = DownloadUtils.getDownloadFilePath( songId );
            File f = new File( filePath );
            if ( f.exists( ) ) {
                return f.delete( );
            }
        }
        return false;
    }

    public void clearDownloads( ) {
        // The library is cleared on the calling thread, but the table wipe and directory removal
        // run on a new thread and may still be in progress when this returns.
        LibraryManager.getInstance( ).clear( );
        new Thread( new Runnable( ) {
            @Override public void run( ) {
                DeleteQuery deleteQuery = new DeleteQuery( TABLE_NAME , null );
                DownloadController.getInstance( ).getDatabase( ).delete( deleteQuery );
                String downloadPath = DownloadUtils.getDownloadDirectory( );
                // Removes the .audio directory itself together with every downloaded file inside
                // it.
                deleteRecursively( new File( downloadPath ) );

            }
        } ).start( );
    }

    public boolean deleteSongFile( long id ) {
        final String filePath = DownloadUtils.getDownloadFilePath( id );
        File f = new File( filePath );

        // Returns false both when no file exists and when deletion fails, and leaves the database
        // rows untouched.
        return f.exists( ) && f.delete( );
    }

    boolean isSongDownloaded( Song song ) {
        String filePath = DownloadUtils.getDownloadFilePath( song.id );
        File file = new File( filePath );
        // Checks only the file on disk, not the table or DownloadManager.
        return file.exists( );
    }

    public ArrayList<Song> getSongs( ) {
        return songs;
    }

    public ArrayList<Song> loadCompletedSongs( ) {
        // All rows are read without ordering, and the returned object is the shared songs list
        // that CompletedSongsReader has just refilled.
        DownloadController.getInstance( ).getDatabase( ).query( "select * from " + TABLE_NAME , new CompletedSongsReader( ) );
        return songs;
    }

    public void unlikeAllSongs( ) {
        // The always-true condition applies the update to every row.
        UpdateQuery query = new UpdateQuery( TABLE_NAME , "1=1" );
        query.put( "isLiked" , String.valueOf( false ) );
        DownloadController.getInstance( ).getDatabase( ).update( query );
    }

    public ArrayList<Song> loadAllSongs( ) {

        DownloadController.getInstance( ).getDatabase( ).query( "select * from " + TABLE_NAME + " order by id DESC" ,
                new AllSongsReader( ) );

        return songs;
    }

    public ArrayList<Song> loadInProgressSongs( ) {

        // All rows are read, and InProgressSongsReader keeps those DownloadManager still reports
        // as running, pending or paused.
        DownloadController.getInstance( ).getDatabase( ).query( "select * from " + TABLE_NAME + " order by id DESC" ,
                new InProgressSongsReader( ) );

        return inProgressSongs;
    }

    public ArrayList<Song> loadFailedOrCompletedSongs( ) {

        DownloadController.getInstance( ).getDatabase( ).query( "select * from " + TABLE_NAME + " order by id DESC" ,
                new FailedOrCompletedSongsReader( ) );

        return songs;
    }

    private class InProgressSongsReader implements CursorCallback {

        @Override public void onCursor( Cursor cursor ) {
            inProgressSongs.clear( );
            if ( cursor != null && cursor.moveToFirst( ) ) {
                do {
                    Song song = new Song( cursor );

                    // update status
                    song.downloadStatus = DownloadUtils.getDownloadStatus( song.downloadReferenceId );

                    if ( song.downloadStatus == DownloadManager.STATUS_RUNNING || song.downloadStatus ==
                            DownloadManager.STATUS_PENDING || song.downloadStatus == DownloadManager.STATUS_PAUSED ) {
                        inProgressSongs.add( song );
                    }
                } while ( cursor.moveToNext( ) );
                cursor.close( );
            }
        }
    }

    private class CompletedSongsReader implements CursorCallback {

        @Override public void onCursor( Cursor cursor ) {
            songs.clear( );
            if ( cursor != null && cursor.moveToFirst( ) ) {
                do {
                    Song song = new Song( cursor );

                    // update status
                    song.downloadStatus = DownloadUtils.getDownloadStatus( song.downloadReferenceId );

                    // A Song needs both its file on disk and a successful live status; a row whose
                    // DownloadManager entry was removed gets -1 and is left out even when its file
                    // exists.
                    if ( isSongDownloaded( song ) ) {

                        if ( song.downloadStatus == DownloadManager.STATUS_SUCCESSFUL ) {

                            songs.add( song );
                        }
                    }
                } while ( cursor.moveToNext( ) );
                cursor.close( );
            }
        }
    }

    private class AllSongsReader implements CursorCallback {

        @Override public void onCursor( Cursor cursor ) {
            // Every row is kept. Its in-memory status is replaced by the live one, but the stored
            // column is not updated.
            songs.clear( );
            if ( cursor != null && cursor.moveToFirst( ) ) {
                do {
                    Song song = new Song( cursor );
                    // update status
                    song.downloadStatus = DownloadUtils.getDownloadStatus( song.downloadReferenceId );
                    songs.add( song );
                } while ( cursor.moveToNext( ) );
                cursor.close( );
            }
        }
    }

    private class FailedOrCompletedSongsReader implements CursorCallback {

        @Override public void onCursor( Cursor cursor ) {
            songs.clear( );
            if ( cursor != null && cursor.moveToFirst( ) ) {
                do {
                    Song song = new Song( cursor );

                    // update status
                    song.downloadStatus = DownloadUtils.getDownloadStatus( song.downloadReferenceId );

                    // -1 means the download manager no longer knows this download
                    if ( song.downloadStatus == DownloadManager.STATUS_SUCCESSFUL || song.downloadStatus ==
                            DownloadManager.STATUS_FAILED || song.downloadStatus == -1 ) {
                        songs.add( song );
                    }
                } while ( cursor.moveToNext( ) );
                cursor.close( );
            }
        }
    }
}
