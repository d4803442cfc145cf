/*
 * Registers an SmsReceiver on an activity for incoming SMS once RECEIVE_SMS and READ_SMS are
 * granted, and removes it again on stop. start either registers at once or asks for the
 * permissions with request code 12. The host must forward its permission result to
 * onRequestPermissionsResult, which registers the receiver when both permissions were granted.
 * Each registration copies the current callback, sender and pattern into the receiver, and the
 * registered flag turns stop into a no-op when nothing is registered.
 */
package com.veltavex.beatz.sms;

import android.Manifest;
import android.app.Activity;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;

public class SmsReceiverManager {

    private Activity activity;
    private SmsCallback<String> callback;
    private SmsReceiver receiver;
    private Fragment fragment;
    private String senderAddress;
    private String bodyPattern;
    private boolean registered;

    public SmsReceiverManager( Activity activity , SmsCallback<String> smsCallback ) {
        this.activity = activity;
        this.callback = smsCallback;
        receiver = new SmsReceiver( );
        receiver.setCallback( callback );
    }

    private static boolean checkOrRequestPermissions( Activity activity , Fragment fragment ) {

        // Before Android M, permissions are granted at install time, so the check is skipped and
        // true is returned.
        boolean hasPermissions = true;
        if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ) {
            // Check for permissions
            if ( ContextCompat.checkSelfPermission( activity , Manifest.permission.RECEIVE_SMS )
                            != PackageManager.PERMISSION_GRANTED
                    || ContextCompat.checkSelfPermission( activity , Manifest.permission.READ_SMS ) != PackageManager
                    .PERMISSION_GRANTED ) {
                // Request permissions
                if ( fragment == null ) {
                    // The request goes through the fragment when one is set, so the result reaches
                    // it; otherwise it goes through the activity. Either way the answer arrives
                    // later, and false is returned now.
                    ActivityCompat.requestPermissions( activity , new String[]{ Manifest.permission.RECEIVE_SMS ,
                            Manifest.permission.READ_SMS } , 12 );
                } else {
                    fragment.requestPermissions( new String[]{ Manifest.permission.RECEIVE_SMS , Manifest.permission
                            .READ_SMS } , 12 );
                }

                hasPermissions = false;
            }
        }

        return hasPermissions;
    }

    private void registerReceiver( ) {
        receiver.setCallback( callback );
        receiver.setSenderAddress( senderAddress );
        receiver.setBodyPattern( bodyPattern );
        IntentFilter intentFilter = new IntentFilter( );
        intentFilter.addAction( "android.provider.Telephony.SMS_RECEIVED" );
        // The receiver is registered on the activity, so stop must unregister it through that same
        // activity.
        activity.registerReceiver( receiver , intentFilter );
        registered = true;
    }

    public void start( ) {
        if ( checkOrRequestPermissions( activity , fragment ) ) {
            registerReceiver( );
        }
    }

    public void onRequestPermissionsResult( int requestCode , @NonNull String[] permissions , @NonNull int[]
            grantResults ) {

        // the results may be empty when the permission request was interrupted
        if ( requestCode == 12 && grantResults.length > 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED
                && grantResults[1] == PackageManager.PERMISSION_GRANTED ) {
            // Indexes 0 and 1 follow the order in which RECEIVE_SMS and READ_SMS were requested,
            // so both permissions must be granted before the receiver is registered.
            registerReceiver( );
        }
    }

    public void stop( ) {
        if ( registered ) {
            // The flag is reset so that a second stop does not try to unregister a receiver that
            // is no longer registered.
            activity.unregisterReceiver( receiver );
            registered = false;
        }
    }

    public interface SmsCallback<T> {
        // this method will be called when your SMS received
        void onSmsReceived( String code );
    }
}
