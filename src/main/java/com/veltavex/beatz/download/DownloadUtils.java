/*
 * Static helpers that drive song downloads. They build on-disk paths from song ids, query the
 * system DownloadManager for a download's status or local URI, and run the server flow that
 * fetches a fresh MP3 URL, checks its token and then enqueues the download. Record keeping is
 * handed to the SongDownloadManager singleton. List screens learn about starts and deletions
 * through the SongsListRefresh broadcast, which carries the reference id. Everything here assumes
 * DownloadController.init has already run.
 */
package com.veltavex.beatz.download;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import com.veltavex.beatz.BeatzApplication;
import com.veltavex.beatz.R;
import com.veltavex.beatz.analytics.AnalyticsTracker;
import com.veltavex.beatz.net.dto.model.Song;
import com.veltavex.beatz.net.dto.response.OfflineDownloadResponse;
import com.veltavex.beatz.net.dto.response.ResponseStatus;
import com.veltavex.beatz.net.dto.response.TokenValidityResponse;
import com.veltavex.beatz.ui.activity.BaseActivity;
import com.veltavex.beatz.util.ApiFactory;
import com.veltavex.beatz.util.AppPreferences;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class DownloadUtils {
    private static final DecimalFormat decimalFormat = new DecimalFormat( "0.##" );

    /**
     * Start new song download, but first check if it is not already downloaded
     */
    public static long startSongDownload( Activity activity , Song song ) {
        // downloadSong returns 0 when the file already exists and -1 for a URL the Request
        // rejects, so only a positive id means a new download was enqueued and is worth
        // broadcasting and tracking.
        long refId = SongDownloadManager.getInstance( ).downloadSong( song );
        if ( refId > 0 ) {
            Intent intent = new Intent( "com.veltavex.beatz.SongsListRefresh" );
            intent.putExtra( "downloadReferenceId" , refId );
            activity.sendBroadcast( intent );

            // Track download Event
            AnalyticsTracker.trackEvent( activity , song , "DOWNLOAD" );
        }

        // The raw value is returned, so callers must also treat 0 and -1 as meaning no new
        // download.
        return refId;
    }

    /**
     * Returns the local files download path
     */
    public static String getDownloadDirectory( ) {

        // Joins the app-specific external files directory with AUDIO_DIR_PATH, the same
        // subdirectory downloadSong passes to setDestinationInExternalFilesDir, so this is the
        // directory the system downloads into.
        return BeatzApplication.getAppContext( ).getExternalFilesDir( null ) + SongDownloadManager.AUDIO_DIR_PATH;
    }

    /**
     * Returns download file path for given song
     */
    public static String getDownloadFilePath( long id ) {
        // The id goes through getFileNameFromUrl as if it were a URL: for id 42 the last path
        // segment is "42", which gives <files dir>/.audio/42.bts, the same name used when the
        // download is enqueued.
        return DownloadUtils.getDownloadDirectory( ) + getFileNameFromUrl( String.valueOf( id ) , ".bts" );
    }

    /**
     * Returns file name form given url by extracting last segment from it
     */
    static String getFileNameFromUrl( String url , String fileExtension ) {

        // The name stays empty for null or empty input, and in that case no extension is added
        // either.
        String fileName = "";

        if ( !TextUtils.isEmpty( url ) ) {
            Uri uri = Uri.parse( url );
            fileName = uri.getLastPathSegment( ) + fileExtension;
        }

        return fileName;
    }

    /**
     * Delete given song from local directory
     */
    public static void deleteDownload( Context context , Song song , boolean broadcast ) {
        // Order matters here: the system download is removed first, then the row is marked
        // STATUS_FAILED so status-filtered queries drop it, and only then is the local file
        // deleted.
        DownloadController.getInstance( ).getDownloadManager( ).remove( song.downloadReferenceId );
        SongDownloadManager.getInstance( ).updateDownloadStatus( String.valueOf( song.downloadReferenceId ) ,
                DownloadManager.STATUS_FAILED );
        SongDownloadManager.getInstance( ).deleteSongFile( song.id );

        Intent intent = new Intent( "com.veltavex.beatz.SongsListRefresh" );
        intent.putExtra( "downloadReferenceId" , song.downloadReferenceId );
        // The caller's flag travels as the DOWNLOAD_DELETED extra, but the broadcast itself is
        // always sent.
        intent.putExtra( "DOWNLOAD_DELETED" , broadcast );
        context.sendBroadcast( intent );
        // Clearing filePath keeps the caller's in-memory Song consistent with the file that was
        // just deleted.
        song.filePath = null;
    }

    /**
     * Check if the given song is already downloaded
     */
    public static boolean isSongDownloaded( Song song ) {
        return SongDownloadManager.getInstance( ).isSongDownloaded( song );
    }

    /**
     * Get download status for current reference id
     */
    public static int getDownloadStatus( long downloadReference ) {
        DownloadManager.Query query = new DownloadManager.Query( );
        query.setFilterById( downloadReference );

        // status stays -1 when DownloadManager has no row for the id, for example after
        // deleteDownload removed it, and FailedOrCompletedSongsReader relies on that value. The
        // cursor is closed on both branches.
        int status = -1;
        Cursor cursor = DownloadController.getInstance( ).getDownloadManager( ).query( query );
        if ( cursor.moveToFirst( ) ) {

            status = cursor.getInt( cursor.getColumnIndex( DownloadManager.COLUMN_STATUS ) );
            cursor.close( );

        } else {
            cursor.close( );
        }

        return status;
    }

    /**
     * Returns the download id for the current song
     */
    public static long getDownloadReferenceId( Song song ) {
        // Looks up by resourceCode rather than by song id, and yields 0 when no stored row
        // matches.
        return SongDownloadManager.getInstance( ).getDownloadReferenceId( song.resourceCode );
    }

    /**
     * Perform offline download
     */
    public static void requestOfflineDownload( final Activity activity , final Song song ) {

        ( ( BaseActivity ) activity ).showLoading( false );

        // Flow: loading is shown, userId and resourceCode are posted, and on a "200" statusCode
        // song.mp3URL is replaced by the returned URL before its token is validated. Every other
        // outcome dismisses the loading indicator and shows a toast.
        HashMap< String , String > params = new HashMap<>( );
        params.put( "userId" , String.valueOf( AppPreferences.getLongPref( activity , "user_id" ) ) );
        params.put( "resourceCode" , song.resourceCode );

        String url = "https://api.musicstore.example/rest/50001/";

        ApiFactory.createApi( activity , url ).offlineSongDownload( params ).enqueue( new Callback<
                OfflineDownloadResponse >( ) {
            @Override public void onFailure( Call< OfflineDownloadResponse > call , Throwable t ) {
                try {
                    if ( !activity.isFinishing( ) ) {
                        ( ( BaseActivity ) activity ).dismissLoadingOnUiThread( );
                        ( ( BaseActivity ) activity ).showShortToast( activity.getString(R.string
                                        .message_something_went_wrong ) );
                    }
                } catch ( Exception e ) {
                    e.printStackTrace( );
                }
            }

            @Override
            public void onResponse( Call< OfflineDownloadResponse > call , Response< OfflineDownloadResponse >
                    response ) {

                try {
                    // Results that arrive after the activity has begun finishing are dropped
                    // without any UI work.
                    if ( !activity.isFinishing( ) ) {
                        OfflineDownloadResponse offlineDownloadResponse = response.body( );

                        if ( offlineDownloadResponse != null ) {

                            ResponseStatus responseStatus = offlineDownloadResponse.getResponseStatus( );
                            // statusCode is compared as the string "200" from the response body,
                            // not as the HTTP status of the call.
                            if ( responseStatus.statusCode.equals( "200" ) ) {
                                // mp3URL is overwritten before validation because
                                // validateTokenAndDownload reads the token from this URL and
                                // downloadSong later enqueues it.
                                song.mp3URL = offlineDownloadResponse.getData( ).getUrl( );
                                validateTokenAndDownload( activity , song );
                            } else {
                                ( ( BaseActivity ) activity ).dismissLoadingOnUiThread( );
                                ( ( BaseActivity ) activity ).showShortToast( responseStatus.statusMessage );
                            }

                        } else {
                            ( ( BaseActivity ) activity ).dismissLoadingOnUiThread( );
                            ( ( BaseActivity ) activity ).showShortToast( activity.getString(R.string
                                            .message_something_went_wrong ) );
                        }
                    }
                } catch ( Exception e ) {
                    // Exceptions during response handling, such as a null responseStatus, are only
                    // printed, and the loading indicator is left in whatever state it had reached.
                    e.printStackTrace( );
                }
            }
        } );
    }

    /**
     * Check if any completed download is available from the user
     */
    public static boolean hasCompletedDownloads( ) {
        // Filters on the stored downloadStatus column rather than the live status the reader
        // refreshes, so only rows whose column was set to STATUS_SUCCESSFUL count. As a side
        // effect it replaces the contents of the shared songs list.
        SongDownloadManager.getInstance( ).loadSongsByStatus( DownloadManager.STATUS_SUCCESSFUL );
        ArrayList< Song > downloads = SongDownloadManager.getInstance( ).getSongs( );
        return downloads.size( ) > 0;
    }

    /**
     * Returns "" when DownloadManager has no row for the id; otherwise it returns the
     * COLUMN_LOCAL_URI value as stored.
     */
    public static String getLocalUri( long downloadReferenceId ) {
        String localUri = "";
        DownloadManager.Query query = new DownloadManager.Query( );
        query.setFilterById( downloadReferenceId );
        Cursor cursor = DownloadController.getInstance( ).getDownloadManager( ).query( query );
        if ( cursor.moveToFirst( ) ) {
            localUri = cursor.getString( cursor.getColumnIndex( DownloadManager.COLUMN_LOCAL_URI ) );
        }

        cursor.close( );

        return localUri;
    }

    /**
     * Check if token is valid, if true perform offline download otherwise request for new token and then perform
     * download
     */
    private static void validateTokenAndDownload( final Activity activity , final Song song ) {

        String uri = "https://api.musicstore.example/rest/50001/";
        // The token checked is the "p" query parameter of the URL that requestOfflineDownload just
        // stored in song.mp3URL.
        ApiFactory.createApi( activity , uri ).isTokenValid( Uri.parse( song.mp3URL ).getQueryParameter( "p" ) )
                .enqueue( new Callback< TokenValidityResponse >( ) {
            @Override public void onFailure( Call< TokenValidityResponse > call , Throwable t ) {
                try {
                    ( ( BaseActivity ) activity ).dismissLoadingOnUiThread( );
                    ( ( BaseActivity ) activity ).showShortToast( activity.getString(R.string
                                    .message_something_went_wrong ) );
                } catch ( Exception e ) {
                    e.printStackTrace( );
                }
            }

            @Override
            public void onResponse( Call< TokenValidityResponse > call , Response< TokenValidityResponse > response )
            {

                try {
                    ( ( BaseActivity ) activity ).dismissLoadingOnUiThread( );
                    TokenValidityResponse tokenValidityResponse = response.body( );
                    if ( response.isSuccessful( ) && tokenValidityResponse != null ) {

                        // A valid token starts the download. Otherwise the whole flow restarts to
                        // fetch a new URL, and this repeats for as long as the server reports the
                        // token as invalid.
                        if ( tokenValidityResponse.isTokenValidated( ) ) {
                            ( ( BaseActivity ) activity ).showErrorSnackbar( activity.getString(R.string
                                            .download_started ) );
                            ( ( BaseActivity ) activity ).dismissLoadingOnUiThread( );
                            startSongDownload( activity , song );
                        } else {
                            requestOfflineDownload( activity , song );
                        }
                    } else {
                        ( ( BaseActivity ) activity ).showShortToast( activity.getString(R.string
                                        .message_something_went_wrong ) );
                    }

                } catch ( Exception e ) {
                    e.printStackTrace( );
                }
            }
        } );
    }

}
