/*
 * Screen that checks a one-time code sent to a mobile number. It shows the number passed in the
 * launching intent and fills the code field from incoming SMS text. It then sends the entered code
 * to the verify API. A 60-second countdown keeps resend from being offered until it finishes, and
 * a successful resend cancels and restarts it. A verified code moves the screen to the fragment
 * named by the intent's className extra. The SMS helper is started in onStart, stopped in onStop
 * and given permission results, so it listens only while the screen is visible.
 */
package com.veltavex.beatz.ui.activity;

import android.app.FragmentManager;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.veltavex.beatz.R;
import com.veltavex.beatz.analytics.AnalyticsTracker;
import com.veltavex.beatz.sms.SmsReceiverManager;
import com.veltavex.beatz.net.dto.request.OTPRequest;
import com.veltavex.beatz.net.dto.response.OTPResponse;
import com.veltavex.beatz.ui.fragment.ChangePasswordFragment;
import com.veltavex.beatz.ui.fragment.SocialSignInFragment;
import com.veltavex.beatz.util.ApiFactory;
import com.veltavex.beatz.util.AppPreferences;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class OTPActivity extends BaseActivity {
    private SmsReceiverManager smsHelper;
    private EditText otpEditText;
    private CountDownTimer resendTimer;
    private Button verifyButton;
    private TextView timerText;
    private TextView mobileMessageText;
    private String mobileNumber;
    private Button resendButton;
    private String targetClassName;

    // Returns the last standalone 4-digit number found in the message
    private String extractOtp(String message) {
        // The \b on both sides rejects longer digit runs: in "Code 1234, ref 567890" only 1234
        // matches. The loop keeps overwriting, so the last match wins. With no match the empty
        // string is returned, which clears the field.
        Pattern pattern = Pattern.compile("\\b\\d{4}\\b");
        Matcher matcher = pattern.matcher(message);
        String otp = "";
        while (matcher.find()) {
            otp = matcher.group(0);

        }
        return otp;
    }

    private void startResendTimer() {
        // 60000 ms in total with 1000 ms ticks; each tick shows the whole seconds left, so 42999
        // ms displays as 42.
        resendTimer = new CountDownTimer(60000, 1000) {
            public void onTick(long millisUntilFinished) {
                // Stops the countdown once the activity is finishing, so no view is touched on a
                // closing screen.
                if (isFinishing()) {
                    this.cancel();
                    return;
                }
                String timerString = String.format(OTPActivity.this.getString(R.string.otp_text), millisUntilFinished / 1000);
                timerText.setText(timerString);

            }

            public void onFinish() {
                if (isFinishing()) {
                    this.cancel();
                    return;
                }
                timerText.setText(getString(R.string.otp_text_0));
                // Resend becomes available only here, after the full countdown has run out.
                resendButton.setEnabled(true);
                resendButton.setBackgroundResource(R.drawable.red_button);

            }
        };
        resendTimer.start();

    }

    public void verifyOtp() {
        String otp = otpEditText.getText().toString();
        // An empty field stops before any network call and puts the cursor back in the input.
        if (TextUtils.isEmpty(otp)) {
            showMessage(getString(R.string.validation_message_enter_otp));
            otpEditText.requestFocus();
            return;
        }
        final OTPRequest request = new OTPRequest();
        // The code is sent as a number, so leading zeros are dropped: "0123" goes out as 123.
        request.otp = Long.parseLong(otp);
        Call<OTPResponse> verifyCall = ApiFactory.createApi(this).verifyOtp(request);
        showLoading();
        verifyCall.enqueue(new Callback<OTPResponse>() {
            @Override
            public void onResponse(Call<OTPResponse> call, Response<OTPResponse> response) {
                dismissLoadingOnUiThread();
                hideKeyboard(OTPActivity.this);
                // A missing body or data payload is reported as a generic failure, not as a
                // rejected code.
                if (response.body() == null || response.body().data == null) {
                    showMessage(getString(R.string.message_something_went_wrong));
                    return;
                }
                if (response.body().data.result) {
                    // Only these two target names lead anywhere; for any other value a verified
                    // code leaves the screen unchanged. The sign-in path also stores the
                    // user_logged_in flag, and the password path hands the verified code to the
                    // next fragment.
                    if (targetClassName.equalsIgnoreCase(SocialSignInFragment.class.getName())) {
                        showFragment(SocialSignInFragment.newInstance(false), true);
                        AppPreferences.setBooleanPref(OTPActivity.this, "user_logged_in", true);
                    } else if (targetClassName.equalsIgnoreCase(ChangePasswordFragment.class.getName())) {
                        showFragment(ChangePasswordFragment.newInstance(request.otp), false);
                    }
                } else {
                    // A rejected code shows the server's own error text.
                    showMessage(response.body().data.error);
                }
            }

            @Override
            public void onFailure(Call<OTPResponse> call, Throwable t) {
                dismissLoadingOnUiThread();
                // Network or conversion failures go to the shared error display instead of a fixed
                // message.
                showError(t);
            }
        });

    }

    public void resendOtp() {
        Call<OTPResponse> otpResendCall = ApiFactory.createApi(this).resendOtp();
        showLoading();
        otpResendCall.enqueue(new Callback<OTPResponse>() {
            @Override
            public void onResponse(Call<OTPResponse> call, Response<OTPResponse> response) {
                dismissLoadingOnUiThread();
                if (response.body() == null || response.body().data == null) {
                    showMessage(getString(R.string.message_something_went_wrong));
                    return;
                }
                // After a successful resend the button is disabled and the countdown restarts. The
                // old timer is cancelled first so that two timers never write to the same text
                // view.
                if (response.body().data.result) {
                    resendButton.setEnabled(false);
                    timerText.setText(getString(R.string.otp_text));
                    if (resendTimer != null) {
                        resendTimer.cancel();
                    }
                    startResendTimer();
                    resendButton.setBackgroundColor(getResources().getColor(R.color.text_login_edittext_background));

                } else {
                    showMessage(response.body().data.error);
                }
            }

            @Override
            public void onFailure(Call<OTPResponse> call, Throwable t) {
                // A failed resend only hides the loading indicator, and the button keeps its
                // current state.
                dismissLoadingOnUiThread();
            }
        });
    }

    @Override
    public void onBackPressed() {
        FragmentManager fm = getFragmentManager();
        int count = fm.getBackStackEntryCount();
        // Popping the last back-stack entry would leave an empty container, so the activity closes
        // instead.
        if (count == 1) {
            finish();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_otp);
        initViews();
        // Views are looked up after initViews, and before anything below uses them.
        timerText = findViewById(R.id.message_otp);
        mobileMessageText = findViewById(R.id.message_otp_1);
        otpEditText = findViewById(R.id.edit_text_otp);
        verifyButton = findViewById(R.id.button_verify);
        resendButton = findViewById(R.id.button_resend_otp);
        Intent intent = getIntent();
        targetClassName = intent.getStringExtra("className");
        mobileNumber = intent.getStringExtra("mobileNumber");
        mobileMessageText.setText(String.format(getString(R.string.otp_text_1), mobileNumber));
        // Every received SMS overwrites the code field with whatever extractOtp finds in it.
        smsHelper = new SmsReceiverManager(this, new SmsReceiverManager.SmsCallback<String>() {
            @Override
            public void onSmsReceived(String message) {
                String otp = extractOtp(message);
                otpEditText.setText(otp);

            }
        }

        );
        verifyButton.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                verifyOtp();
                                            }
                                        }

        );
        resendButton.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                resendOtp();
                                            }
                                        }

        );
        if (resendTimer != null)
            resendTimer.cancel();
        // The countdown starts as soon as the screen is created, so resend has to wait the first
        // 60 seconds.
        startResendTimer();
        AnalyticsTracker.logScreen(this, "OTPScreen");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The action bar's up arrow follows the same back-stack rule as the back key.
        if (item != null && item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Permission results are passed on so that the SMS helper can act on the outcome of its
        // own request.
        smsHelper.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onStart() {
        super.onStart();
        setTitleText(getString(R.string.screen_title_otp));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // SMS listening matches the visible lifetime: it starts here and stops in onStop.
        smsHelper.start();
    }

    @Override
    public void onStop() {
        super.onStop();
        smsHelper.stop();
    }
}
