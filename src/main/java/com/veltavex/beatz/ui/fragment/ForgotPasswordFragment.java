/*
 * Collects a mobile number and asks the server to start a password reset for it. On success it
 * stores the returned user id and opens OTPActivity, telling it to continue with
 * ChangePasswordFragment. The views are bound in onCreateView, the continue button is wired to
 * forgotPassword in onActivityCreated, and onStart clears the field whenever the fragment starts.
 * Validation and error text go through BaseFragment's showMessage and showError.
 */
package com.veltavex.beatz.ui.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.veltavex.beatz.R;
import com.veltavex.beatz.analytics.AnalyticsTracker;
import com.veltavex.beatz.net.dto.request.ForgotPasswordRequest;
import com.veltavex.beatz.net.dto.response.ForgotPasswordResponse;
import com.veltavex.beatz.ui.activity.OTPActivity;
import com.veltavex.beatz.util.ApiFactory;
import com.veltavex.beatz.util.AppPreferences;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ForgotPasswordFragment extends BaseFragment {

    private EditText mobileNumberInput;
    private Button continueButton;

    /**
     * Takes no arguments, because all input comes from the text field.
     */
    public static ForgotPasswordFragment newInstance() {
        ForgotPasswordFragment fragment = new ForgotPasswordFragment();

        return fragment;
    }

    /**
     * Validates the number before the request. An empty input, or one shorter than 10 characters,
     * shows a message and refocuses the field.
     */
    public void forgotPassword() {
        final String mobileNumber = mobileNumberInput.getText().toString();

        if (TextUtils.isEmpty(mobileNumber)) {
            showMessage(getString(R.string.validation_message_enter_mobile));
            mobileNumberInput.requestFocus();
        } else if (mobileNumber.length() < 10) {
            showMessage(getString(R.string.validation_message_mobile_length));
            mobileNumberInput.requestFocus();
        } else {
            final ForgotPasswordRequest forgotPasswordRequest = new ForgotPasswordRequest();
            forgotPasswordRequest.mobileNumber = mobileNumberInput.getText().toString();

            Call<ForgotPasswordResponse> forgotPasswordResponseCall = ApiFactory.createApi(getActivity()).forgotPassword(forgotPasswordRequest);
            // showProgress runs before the request is queued; both callbacks call dismissDialog.
            showProgress();
            forgotPasswordResponseCall.enqueue(new Callback<ForgotPasswordResponse>() {
                @Override
                public void onResponse(Call<ForgotPasswordResponse> call, Response<ForgotPasswordResponse> response) {
                    dismissDialog();
                    // The user may have left the screen while the request ran.
                    if (getActivity() == null) return;
                    ForgotPasswordResponse forgotPasswordResponse = response.body();

                    // A non-success status and an empty body both lead to the generic message.
                    // Only a successful body is inspected for its result flag.
                    if (response.isSuccessful() && forgotPasswordResponse != null) {
                        ForgotPasswordResponse.ForgotPasswordData data = forgotPasswordResponse.data;
                        // The result flag chooses between the reset path and showing the server's
                        // error text.
                        if (data.result) {
                            // The user id is saved under the key user_id before the OTP screen is
                            // opened.
                            AppPreferences.setLongPref(getActivity(), "user_id", data.userId);
                            Intent intent = new Intent(getActivity(), OTPActivity.class);
                            // The extras name the fragment class to show after the OTP step and
                            // carry the number that was submitted.
                            intent.putExtra("className", ChangePasswordFragment.class.getName());
                            intent.putExtra("mobileNumber", forgotPasswordRequest.mobileNumber);
                            startActivity(intent);
                        } else {
                            showMessage(data.error);
                        }
                    } else {
                        showMessage(getString(R.string.message_something_went_wrong));
                    }
                }

                @Override
                public void onFailure(Call<ForgotPasswordResponse> call, Throwable t) {
                    // A transport failure also closes the progress dialog before showError reports
                    // the throwable.
                    dismissDialog();
                    showError(t);
                }
            });
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        continueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                forgotPassword();
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setActionBarTitle(getString(R.string.screen_title_forgot_password));
        updateHomeUp(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_forget_password, container, false);

        mobileNumberInput = v.findViewById(R.id.edit_text_forget_password_mobile_number);
        continueButton = v.findViewById(R.id.button_continue);
        AnalyticsTracker.logScreen(getActivity(), "ForgotPasswordScreen");
        return v;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Because the field is cleared on every start, coming back from the OTP screen shows an
        // empty input.
        mobileNumberInput.setText("");
    }
}
