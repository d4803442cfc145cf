/*
 * Lets the user set a new password, either after a one-time-code reset or while signed in. A
 * positive otp argument hides the current-password field and sends the code in its place;
 * otherwise the logo is hidden and the form is centred. changePassword validates the three fields
 * in order and posts a ChangePasswordRequest. On success an OTP reset returns to sign-in, while a
 * signed-in change refetches the user, saves it and restarts MainPlaybackActivity.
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
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.veltavex.beatz.R;
import com.veltavex.beatz.analytics.AnalyticsTracker;
import com.veltavex.beatz.net.dto.model.UserData;
import com.veltavex.beatz.net.dto.request.ChangePasswordRequest;
import com.veltavex.beatz.net.dto.response.ChangePasswordResponse;
import com.veltavex.beatz.net.dto.response.UserDataResponse;
import com.veltavex.beatz.ui.activity.MainPlaybackActivity;
import com.veltavex.beatz.ui.activity.SignInActivity;
import com.veltavex.beatz.util.ApiFactory;
import com.veltavex.beatz.util.AppPreferences;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ChangePasswordFragment extends BaseFragment {
    private EditText currentPasswordField, newPasswordField, confirmPasswordField;
    private Button saveButton;
    UserData userData;
    /**
     * True only when a positive otp arrived in the arguments. It decides both what is sent as the
     * current password and where success navigates.
     */
    private boolean fromOtp;
    private long otp;
    private ImageView logoView;
    private RelativeLayout container;

    /**
     * An otp of 0 or less opens the signed-in form, and any positive value opens the reset form.
     */
    public static ChangePasswordFragment newInstance(final long otp) {
        final ChangePasswordFragment frag = new ChangePasswordFragment();
        final Bundle bundle = new Bundle();
        bundle.putLong("otp", otp);
        frag.setArguments(bundle);
        return frag;
    }


    /**
     * Opens SignInActivity with SignInFragment's class name as the className extra and clears the
     * activities above it. It then finishes the current activity with a fade transition.
     */
    private void navigateToSignIn() {
        Intent intent = new Intent();
        intent.putExtra("className", SignInFragment.class.getName());
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.setClass(getActivity(), SignInActivity.class);
        startActivity(intent);
        getActivity().finish();
        getActivity().overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // getArguments() is dereferenced here and in onCreateView without a null check, so the
        // fragment must be built through newInstance.
        if(getArguments().getLong("otp")>0) {
            otp = getArguments().getLong("otp");
            currentPasswordField.setVisibility(View.GONE);
            fromOtp = true;
        }else{
            logoView.setVisibility(View.GONE);
            // With the logo gone, the form gets new wrap_content params centred in its parent,
            // replacing the params from its layout.
            final RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            params.addRule(RelativeLayout.CENTER_IN_PARENT);
            container.setLayoutParams(params);

        }

        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                changePassword();
            }
        });
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setActionBarTitle(getString(R.string.screen_title_change_password));
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        final View rootView = inflater.inflate(R.layout.fragment_change_password, container, false);
        logoView = rootView.findViewById(R.id.image_view_login_logo);
        this.container = rootView.findViewById(R.id.relative_layout_change_password);
        newPasswordField = rootView.findViewById(R.id.edit_text_new_password);
        currentPasswordField = rootView.findViewById(R.id.edit_text_current_password);
        confirmPasswordField = rootView.findViewById(R.id.edit_text_confirm_password);
        saveButton = rootView.findViewById(R.id.button_save_password);
        if(getArguments().getLong("otp")>0) {
            AnalyticsTracker.logGoogleScreen(getActivity(), "ForgotChangePasswordScreen");
        }else{
            AnalyticsTracker.logGoogleScreen(getActivity(), "ChangePasswordScreen");

        }
        return rootView;
    }

    /**
     * Checks stop at the first failure and show its message. The current password must be present,
     * the new one present and at least 6 characters, and the confirmation present and equal to it.
     * For example, a new password "abc12" fails the length check even with a matching
     * confirmation, and "abc123" with "abc124" fails the match check and focuses the new-password
     * field.
     */
    public void changePassword() {
        String currentPassword = null;
        if(fromOtp){
            // In OTP mode the code is sent as its digits; for example, otp 482913 becomes
            // "482913", which is never empty.
            currentPassword = String.valueOf(otp);
        }else{
            currentPassword = currentPasswordField.getText().toString();
        }
        final String newPassword = newPasswordField.getText().toString();
        final String confirmPassword = confirmPasswordField.getText().toString();
        if (TextUtils.isEmpty(currentPassword)) {
            showMessage(getString(R.string.validation_message_enter_current_password));
            currentPasswordField.requestFocus();
        } else if (TextUtils.isEmpty(newPassword)) {
            showMessage(getString(R.string.validation_message_enter_new_password));
            newPasswordField.requestFocus();
        } else if (newPassword.length() < 6) {
            showMessage(getString(R.string.validation_message_password_length));
            newPasswordField.requestFocus();
        } else if (TextUtils.isEmpty(confirmPassword)) {
            showMessage(getString(R.string.validation_message_enter_confirm_password));
            confirmPasswordField.requestFocus();
        } else if (!confirmPassword.equals(newPassword)) {
            showMessage(getString(R.string.validation_message_password_not_match));
            newPasswordField.requestFocus();
        } else {
                // userId comes from the stored user data, so a user record must already be saved
                // in preferences.
                userData = AppPreferences.getUserData(getActivity());
                final ChangePasswordRequest request = new ChangePasswordRequest();
                request.currentPassword = currentPassword;
                request.newPassword = newPassword;
                request.confirmPassword = confirmPassword;
                request.userId = userData.userId;
                final Call<ChangePasswordResponse> call = ApiFactory.createApi(getActivity()).changePassword(request);
                showProgress();
                call.enqueue(new Callback<ChangePasswordResponse>() {
                    @Override
                    public void onFailure(final Call<ChangePasswordResponse> call, final Throwable t) {
                        dismissDialog();
                        showError(t);
                    }

                    @Override
                    public void onResponse(final Call<ChangePasswordResponse> call, final Response<ChangePasswordResponse> response) {
                        dismissDialog();
                            // Success needs an HTTP success, a body, and data.result true. The
                            // server's success text is then shown as a long toast, and otherwise
                            // its error text is shown. An exception in this block, such as a null
                            // data field, is printed and not rethrown.
                            try {
                                final ChangePasswordResponse data = response.body();
                                if (response.isSuccessful() && data != null) {
                                    if (data.data.result) {
                                        showLongToast(data.data.success);
                                        if(fromOtp) {
                                            navigateToSignIn();
                                        }else{
                                            loadUserData();
                                        }
                                    } else {
                                        showMessage(data.data.error);
                                    }
                                } else {
                                    showMessage(getString(R.string.message_something_went_wrong));
                                }
                            } catch (final Exception e) {
                                e.printStackTrace();
                            }
                    }
                });
            }

    }

    /**
     * After a signed-in change, fetches the current user again and saves it to preferences. It
     * then restarts MainPlaybackActivity with CLEAR_TOP and finishes this activity; a false result
     * shows the server's error text.
     */
    public void loadUserData() {
        final Call<UserDataResponse> call = ApiFactory.createApi(getActivity()).userData();
        showProgress();
        call.enqueue(new Callback<UserDataResponse>() {
            @Override
            public void onFailure(final Call<UserDataResponse> call, final Throwable t) {

                dismissDialog();
                showError(t);
            }

            @Override
            public void onResponse(final Call<UserDataResponse> call, final Response<UserDataResponse> response) {
                dismissDialog();
                final UserDataResponse data = response.body();
                if (response.isSuccessful() && data != null) {
                    if (data.data.result) {
                        userData = data.data;
                        AppPreferences.saveUserData(getActivity(), userData);
                        final Intent intent = new Intent();
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.setClass(getActivity(), MainPlaybackActivity.class);
                        startActivity(intent);
                        getActivity().overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                        getActivity().finish();
                    } else {
                        showMessage(data.data.error);
                    }
                } else {
                    showMessage(getString(R.string.message_something_went_wrong));
                }

            }
        });
    }

    /**
     * All three fields are emptied on every start, so typed passwords do not survive the fragment
     * being stopped and restarted.
     */
    @Override
    public void onStart() {
        super.onStart();
        currentPasswordField.setText("");
        confirmPasswordField.setText("");
        newPasswordField.setText("");
    }


}
