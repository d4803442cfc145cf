/*
 * Receives SMS_RECEIVED broadcasts and passes the body of matching messages to a callback. Each
 * PDU in the broadcast is decoded on its own. A message passes when its sender equals
 * senderAddress and its whole body matches the bodyPattern regex; a null value skips that check.
 * SmsReceiverManager calls the setters before it registers the receiver.
 */
package com.veltavex.beatz.sms;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.SmsMessage;

import com.veltavex.beatz.util.Logger;

public class SmsReceiver extends BroadcastReceiver {

    private String senderAddress;
    private String bodyPattern;
    private SmsReceiverManager.SmsCallback<String> callback;

    public void setCallback( SmsReceiverManager.SmsCallback<String> callback ) {
        this.callback = callback;
    }

    public void setSenderAddress( String validSenderAddress ) {
        this.senderAddress = validSenderAddress;
    }

    public void setBodyPattern( String bodyPattern ) {
        this.bodyPattern = bodyPattern;
    }

    @Override public void onReceive( Context context , Intent intent ) {
        Bundle bundle = intent.getExtras( );
        try {
            if ( bundle != null ) {

                // A missing pdus extra leaves pdu null, so reading its length throws, and the
                // catch below only logs that.
                Object[] pdu = ( Object[] ) bundle.get( "pdus" );
                int length = pdu.length;
                for ( int i = 0; i < length; i++ ) {
                    SmsMessage smsMessage = SmsMessage.createFromPdu( ( byte[] ) pdu[i] );
                    String senderAddress = smsMessage.getDisplayOriginatingAddress( );

                    // if the SMS is not from our gateway, ignore the message
                    if ( this.senderAddress != null && !senderAddress.equals( this.senderAddress ) ) {
                        // The method returns instead of continuing, so once one PDU fails a check,
                        // later PDUs in the same broadcast are not examined.
                        return;
                    }

                    // verification code from sms
                    String verificationCode = smsMessage.getDisplayMessageBody( );

                    // String.matches requires the entire body to match; for example, a pattern
                    // \d{6} accepts "123456" but not "Code 123456".
                    if ( bodyPattern != null && !verificationCode.matches( bodyPattern ) ) {
                        return;
                    }

                    if ( callback != null ) {
                        // The full message body is passed, not an extracted code, and each PDU
                        // that passes triggers its own call.
                        callback.onSmsReceived( verificationCode );
                    }

                }
            }


        } catch ( Exception e ) {
            Logger.logError( "SmsReceiver" , "Exception smsReceiver" + e );
        }
    }
}
