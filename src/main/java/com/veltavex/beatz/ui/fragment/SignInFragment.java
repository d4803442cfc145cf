/*
 * Signs a user in with a mobile number and password and, on success, opens the main playback
 * screen. signIn checks the input and posts the credentials. An accepted reply stores the login
 * flag and ids in preferences and calls loadUserData. An accepted user-data reply caches the user
 * record, subscribes to topics, tags the analytics tracker and replaces the sign-in activity with
 * MainPlaybackActivity. Both requests run under a progress dialog that each callback dismisses
 * first.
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
import android.widget.TextView;

import com.veltavex.beatz.BeatzApplication;
import com.veltavex.beatz.R;
import com.veltavex.beatz.analytics.AnalyticsTracker;
import com.veltavex.beatz.download.SongDownloadManager;
import com.veltavex.beatz.firebase.FirebaseHelper;
import com.veltavex.beatz.net.dto.model.UserData;
import com.veltavex.beatz.net.dto.request.SignInRequest;
import com.veltavex.beatz.net.dto.response.SignInResponse;
import com.veltavex.beatz.net.dto.response.UserDataResponse;
import com.veltavex.beatz.ui.activity.MainPlaybackActivity;
import com.veltavex.beatz.util.ApiFactory;
import com.veltavex.beatz.util.AppPreferences;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class SignInFragment extends BaseFragment {
    private EditText mobileNumberInput;
    private EditText passwordInput;
    private Button signInButton;
    private TextView goToSignUpText;
    private TextView goToForgotPasswordText;

    public static SignInFragment newInstance() {
        SignInFragment signInFragment = new SignInFragment();
        return signInFragment;
    }

    /**
     * The checks run in a fixed order, and the first failure shows its message, focuses the
     * offending field and sends nothing. Example: an empty number gives the enter-mobile message,
     * and "12345" gives the length message because it has five characters. A ten-digit number with
     * an empty password gives the enter-password message.
     */
    public void signIn() {
        String mobileNumber = mobileNumberInput.getText().toString();
        String password = passwordInput.getText().toString();

        if (TextUtils.isEmpty(mobileNumber)) {
            showMessage(getString(R.string.validation_message_enter_mobile));
            mobileNumberInput.requestFocus();
        } else if (mobileNumber.length() < 10) {
            showMessage(getString(R.string.validation_message_mobile_length));
            mobileNumberInput.requestFocus();
        } else if (TextUtils.isEmpty(password)) {
            showMessage(getString(R.string.validation_message_enter_password));
            passwordInput.requestFocus();
        } else {
            SignInRequest signInRequest = new SignInRequest();
            signInRequest.mobileNumber = mobileNumber;
            signInRequest.password = password;

            Call<SignInResponse> call = ApiFactory.createApi(getActivity()).signIn(signInRequest);
            showProgress();
            call.enqueue(new Callback<SignInResponse>() {
                @Override
                public void onFailure(Call<SignInResponse> call, Throwable t) {
                    // Transport failures, such as no connection, go to showError with the
                    // throwable instead of a fixed message.
                    dismissDialog();
                    showError(t);
                }

                @Override
                public void onResponse(Call<SignInResponse> call, Response<SignInResponse> response) {
                    dismissDialog();
                    // The user may have left the screen while the request ran.
                    if (getActivity() == null) return;

                    final SignInResponse signInResponse = response.body();

                    // A non-2xx status or an empty body both end here with the generic message, so
                    // only a parsed body reaches the result check.
                    if (!response.isSuccessful() || signInResponse == null) {
                        showMessage(getString(R.string.message_something_went_wrong));
                        return;
                    }

                    if (signInResponse.data.result) {
                        // Downloads of a different user who signed in before are cleared
                        long oldUserId = AppPreferences.getLongPref(getActivity(), "old_user_id");
                        // An absent old_user_id (read as -1) means no earlier user. The comparison
                        // must run before old_user_id is overwritten below, or a different user's
                        // downloads would survive.
                        if (oldUserId > 0 && oldUserId != signInResponse.data.userId) {
                            SongDownloadManager.getInstance().clearDownloads();
                        }

                        AppPreferences.setBooleanPref(getActivity(), "user_logged_in", true);
                        // loadUserData reads "user_id" back to tag the tracker, so the id has to
                        // be stored before that call.
                        AppPreferences.setLongPref(getActivity(), "user_id", signInResponse.data.userId);
                        AppPreferences.setLongPref(getActivity(), "old_user_id", signInResponse.data.userId);
                        loadUserData();
                    }
                    else {
                        showMessage(signInResponse.data.error);
                    }
                }
            });
        }
    }

    /**
     * Fetches the signed-in user's record; it relies on the login flag and "user_id" that signIn
     * saved before calling it.
     */
    public void loadUserData() {
        Call<UserDataResponse> call = ApiFactory.createApi(getActivity()).userData();
        showProgress();
        call.enqueue(new Callback<UserDataResponse>() {
            @Override
            public void onFailure(Call<UserDataResponse> call, Throwable t) {
                dismissDialog();
                showError(t);
            }

            @Override
            public void onResponse(Call<UserDataResponse> call, Response<UserDataResponse> response) {
                dismissDialog();
                try {
                    UserDataResponse userDataResponse = response.body();

                    if (!response.isSuccessful() || userDataResponse == null) {
                        showMessage(getString(R.string.message_something_went_wrong));
                        return;
                    }

                    // A reply with result false shows the server's error text and stays on this
                    // screen.
                    if (userDataResponse.data.result) {
                        UserData userData = userDataResponse.data;
                        FirebaseHelper.subscribeToTopics();
                        AppPreferences.saveUserData(getActivity(), userData);

                        ((BeatzApplication) getActivity().getApplication())
                                .getTracker()
                                .set("&uid", String.valueOf(AppPreferences.getLongPref(getActivity(), "user_id")));

                        // The sign-in activity is finished before the main activity is started.
                        // FLAG_ACTIVITY_CLEAR_TOP brings an existing MainPlaybackActivity in the
                        // task to the top and closes the activities above it, instead of stacking
                        // a second one.
                        getActivity().finish();

                        Intent intent = new Intent();
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.setClass(getActivity(), MainPlaybackActivity.class);
                        startActivity(intent);


                    }
                    else {
                        showMessage(userDataResponse.data.error);
                    }
                } catch (Exception ex) {
                    // An exception while handling the reply, for example when getActivity returns
                    // null after the user has left, is printed. The generic message is shown only
                    // if the fragment is still attached.
                    ex.printStackTrace();
                    if (getActivity() != null) {
                        showMessage(getString(R.string.message_something_went_wrong));
                    }
                }
            }
        });
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        signInButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                signIn();
            }
        });

        goToSignUpText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showFragmentWithViews(SignUpFragment.newInstance(), true, new View[]{signInButton, goToSignUpText}, new String[]{getString(R.string.transition_login_button), getString(R.string.transition_login_bottom_text)});
            }
        });

        goToForgotPasswordText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showFragment(ForgotPasswordFragment.newInstance(), true);
            }
        });
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_signin, container, false);
        mobileNumberInput = view.findViewById(R.id.edit_text_login_mobile_number);
        passwordInput = view.findViewById(R.id.edit_text_login_password);
        signInButton = view.findViewById(R.id.button_sign_in);
        goToSignUpText = view.findViewById(R.id.text_view_go_to_signup);
        goToForgotPasswordText = view.findViewById(R.id.text_view_go_to_forget_password);
        AnalyticsTracker.logGoogleScreen(getActivity(), "SignInScreen");
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Both fields are emptied each time the fragment starts, including on return from sign-up
        // or forgot-password, so earlier input is not left on screen.
        setActionBarTitle("");
        mobileNumberInput.setText("");
        passwordInput.setText("");
    }
}
