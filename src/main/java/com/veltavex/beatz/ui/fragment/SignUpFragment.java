/*
 * Registers a new mobile number and sends the user on to OTP verification. signUp checks the
 * number, posts it with isHeaderEnrichment false, stores the returned user id under "user_id" and
 * starts OTPActivity. It passes the number and the name of the fragment to continue with. Server
 * and network errors are shown as messages and leave the user on this screen.
 */
package com.veltavex.beatz.ui.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.veltavex.beatz.R;
import com.veltavex.beatz.analytics.AnalyticsTracker;
import com.veltavex.beatz.net.dto.request.SignUpRequest;
import com.veltavex.beatz.net.dto.response.SignUpResponse;
import com.veltavex.beatz.ui.activity.OTPActivity;
import com.veltavex.beatz.util.ApiFactory;
import com.veltavex.beatz.util.AppPreferences;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class SignUpFragment extends BaseFragment {
    private EditText mobileNumberInput;
    private Button signUpButton;

    public static SignUpFragment newInstance() {
        SignUpFragment signUpFragment = new SignUpFragment();
        return signUpFragment;
    }

    /**
     * Uses the same order as sign-in: an empty number gives the enter-mobile message, and "98765"
     * gives the length message because it has fewer than ten characters. Only a number of ten or
     * more characters is sent.
     */
    public void signUp() {
        String mobileNumber = mobileNumberInput.getText().toString();
        if (TextUtils.isEmpty(mobileNumber)) {
            showMessage(getString(R.string.validation_message_enter_mobile));
            mobileNumberInput.requestFocus();
        } else if (mobileNumber.length() < 10) {
            showMessage(getString(R.string.validation_message_mobile_length));
            mobileNumberInput.requestFocus();
        } else {
            final SignUpRequest signUpRequest = new SignUpRequest();
                // This flag decides the branch taken in the reply below; with false the user goes
                // through OTP entry instead of being logged in directly.
                signUpRequest.isHeaderEnrichment = false;
                signUpRequest.mobileNumber = mobileNumberInput.getText().toString();
                Call<SignUpResponse> call = ApiFactory.createApi(getActivity()).signUp(signUpRequest);
                showProgress();
                call.enqueue(new Callback<SignUpResponse>() {
                    @Override
                    public void onFailure(Call<SignUpResponse> call, Throwable t) {
                        dismissDialog();
                        showError(t);
                    }

                    @Override
                    public void onResponse(Call<SignUpResponse> call, Response<SignUpResponse> response) {
                        dismissDialog();
                        // The user may have left the screen while the request ran.
                        if (getActivity() == null) return;

                        try {
                            SignUpResponse signUpResponse = response.body();

                            // A non-2xx status or an empty body both end here with the generic
                            // message.
                            if (!response.isSuccessful() || signUpResponse == null) {
                                showMessage(getString(R.string.message_something_went_wrong));
                                return;
                            }

                            SignUpResponse.SignUpData data = signUpResponse.data;

                            if (data.result) {
                                // The new id is stored under "user_id" before either branch runs,
                                // so it is in preferences whichever screen comes next.
                                AppPreferences.setLongPref(getActivity(), "user_id", data.userId);
                                if (!signUpRequest.isHeaderEnrichment) {
                                    Intent otpReceive = new Intent(getActivity(), OTPActivity.class);
                                    // OTPActivity receives the name of SocialSignInFragment and
                                    // the entered number as extras. Because the request above
                                    // always sets isHeaderEnrichment to false, this is the branch
                                    // taken.
                                    otpReceive.putExtra("className", SocialSignInFragment.class.getName());
                                    otpReceive.putExtra("mobileNumber", signUpRequest.mobileNumber);
                                    startActivity(otpReceive);
                                } else {
                                    // This branch marks the user as logged in without OTP and
                                    // opens SocialSignInFragment with false.
                                    AppPreferences.setBooleanPref(getActivity(), "user_logged_in", true);
                                    showFragment(SocialSignInFragment.newInstance(false), true);
                                }
                            } else {
                                showMessage(data.error);
                            }
                        } catch (Exception ex) {
                            // Anything thrown while reading the reply is printed and answered with
                            // the generic message.
                            ex.printStackTrace();
                            showMessage(getString(R.string.message_something_went_wrong));
                        }
                    }
                });
        }
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        signUpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                signUp();
            }
        });
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setActionBarTitle(getString(R.string.screen_title_signup));
        updateHomeUp(true);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_signup, container, false);
        mobileNumberInput = view.findViewById(R.id.edit_text_signup_mobile_number);
        signUpButton = view.findViewById(R.id.button_sign_up);

        AnalyticsTracker.logGoogleScreen(getActivity(), "SignUpScreen");
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        // The number field is emptied each time the fragment starts, so returning from the OTP
        // screen shows an empty field.
        mobileNumberInput.setText("");
    }
}
