/*
 * Serves as the Google API connection listener for the current screen. It logs connection events,
 * and when a connection fails it closes a BaseActivity's loading indicator and shows the failure
 * message as a long toast. One instance is kept for the process: getInstance stores non-null
 * options in a static field and builds the helper on the first call. onActivityAttached is how the
 * helper is pointed at a newer activity, and it always reports a SERVICE_MISSING failure right
 * after binding, so attaching an activity ends in that failure path.
 */
package com.veltavex.beatz.google.services;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.veltavex.beatz.ui.activity.BaseActivity;
import com.veltavex.beatz.util.Logger;

public class GoogleServicesHelper implements GoogleApiClient.ConnectionCallbacks , GoogleApiClient.OnConnectionFailedListener {
    private static GoogleServicesHelper instance;
    private static ClientOptions options;
    private AppCompatActivity activity;

    private final String tag = "SIGoogle";

    /**
     * isRequestCode compares against this value to recognise activity results meant for this
     * helper.
     */
    private final int requestCode = 111;

    // The name of the meta data element that contains the version
    private final String versionKey = "com.google.android.gms.version";

    private final boolean available = true;

    private GoogleServicesHelper( @NonNull AppCompatActivity mActivity , @Nullable ClientOptions options ) {
        if ( mActivity == null ) {
            throw new NullPointerException( "Activity instance cannot be null" );
        }

        bindActivity( mActivity );

        setUp( );
    }

    public static GoogleServicesHelper getInstance( @NonNull AppCompatActivity mActivity , @Nullable ClientOptions
            options ) {
        // Stored options persist across calls; a null argument keeps the previous value rather
        // than clearing it.
        if ( options != null ) {
            GoogleServicesHelper.options = options;
        }

        // Only the first call's activity is bound; later calls return the existing helper without
        // rebinding it.
        if ( instance == null ) {
            instance = new GoogleServicesHelper( mActivity , GoogleServicesHelper.options );
        }

        return instance;
    }

    private void setUp( ) {
        // Sign-in is not rebuilt on this build: no client is built, so connecting fails at once
        // (onActivityAttached).
    }

    private void bindActivity( @NonNull AppCompatActivity newActivity ) {
        activity = newActivity;
    }

    @Override public void onConnected( @Nullable Bundle bundle ) {
        Logger.logError( "Google " , "onConnected" );
    }

    @Override public void onConnectionSuspended( int cause ) {
        Logger.logError( "Google " , "onConnectionSuspended, cause=" + cause );
    }

    @Override public void onConnectionFailed( @NonNull ConnectionResult connectionResult ) {
        Logger.logError( "Google " , "onConnectionFailure " + connectionResult.getErrorMessage( ) );
        // Nobody is signed in: the screen's progress dialog closes and the reason is shown.
        if ( activity instanceof BaseActivity ) {
            ( ( BaseActivity ) activity ).dismissLoadingOnUiThread( );
            ( ( BaseActivity ) activity ).showLongToast( connectionResult.getErrorMessage( ) );
        }
    }

    public void onActivityResult( int requestCode , int resultCode , Intent data ) {
    }

    public void onActivityAttached( Activity activity ) {
        // An activity that is not an AppCompatActivity leaves the previous binding in place, so
        // the failure below is reported to the earlier screen.
        if ( activity instanceof AppCompatActivity ) {
            bindActivity( ( AppCompatActivity ) activity );
        }
        // Connecting: there are no Google Play services here (SERVICE_MISSING).
        onConnectionFailed( new ConnectionResult( ConnectionResult.SERVICE_MISSING , null ,
                "Google sign-in is not available (1)" ) );
    }

    /**
     * Check if the {@param athocRequestCode} corresponds to the request code used by this service, meaning that the
     * result came back from the activity
     *
     * @param athocRequestCode the request code you want to check if it is for the current service, returned by the
     *                         previous activity launched for result
     *
     * @return true if the request code corresponds to this service request code, false otherwise
     */
    public boolean isRequestCode( int athocRequestCode ) {
        return athocRequestCode == requestCode;
    }

    public abstract static class ClientOptions {
    }


}
