/*
 * Shows the screen where the user links Facebook and Google accounts, with an optional skip link
 * that goes straight to the main screen. newInstance stores the isFromProfile flag in the
 * arguments, onCreateView finds the views and logs the screen, and onActivityCreated reads the
 * flag, wires the three click handlers and disables each button whose account the saved user data
 * marks as already linked. Skip fetches fresh user data, saves it and restarts into
 * MainPlaybackActivity on a new task. The Facebook button posts a sign-in request and shows the
 * server's message, while the Google button builds a GoogleServicesHelper that later receives
 * matching activity results through onActivityResult.
 */
package com.veltavex.beatz.ui.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.veltavex.beatz.R;
import com.veltavex.beatz.analytics.AnalyticsTracker;
import com.veltavex.beatz.google.services.GoogleServicesHelper;
import com.veltavex.beatz.net.dto.model.UserData;
import com.veltavex.beatz.net.dto.request.SocialSignInRequest;
import com.veltavex.beatz.net.dto.response.BasicResponse;
import com.veltavex.beatz.net.dto.response.UserDataResponse;
import com.veltavex.beatz.ui.activity.MainPlaybackActivity;
import com.veltavex.beatz.util.ApiFactory;
import com.veltavex.beatz.util.AppPreferences;

import java.util.ArrayList;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class SocialSignInFragment extends BaseFragment {

    private TextView skipTextView;
    private ImageButton facebookButton, googleButton;
    private ImageView facebookTick, googleTick;

    /**
     * Read from the arguments only in onActivityCreated, so it is false before that point; true
     * hides the skip link.
     */
    private boolean isFromProfile;

    /**
     * The flag travels in the arguments bundle rather than a field, so it is still there when the
     * framework re-creates the fragment from its arguments.
     */
    public static SocialSignInFragment newInstance(boolean isFromProfile) {
        SocialSignInFragment socialSignInFragment = new SocialSignInFragment();

        Bundle args = new Bundle();
        args.putBoolean("isFromProfile", isFromProfile);
        socialSignInFragment.setArguments(args);

        return socialSignInFragment;
    }

    /**
     * Stays null until the Google button is pressed; onActivityResult checks for null, so results
     * that arrive earlier are ignored.
     */
    private GoogleServicesHelper socialAuthHelper;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setActionBarTitle("");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflate the layout for this fragment.
        View view = inflater.inflate(R.layout.fragment_signin_social, container, false);

        facebookButton = view.findViewById(R.id.button_sign_in_facebook);
        googleButton = view.findViewById(R.id.button_sign_in_google);
        facebookTick = view.findViewById(R.id.image_view_facebook_tick);
        googleTick = view.findViewById(R.id.image_view_google_tick);

        skipTextView = view.findViewById(R.id.text_view_skip);
        // Html.fromHtml turns the markup in the string resource into styled text for the skip
        // link.
        skipTextView.setText(Html.fromHtml(getString(R.string.skip_and_explore)));

        AnalyticsTracker.logScreen(getActivity(), "LinkSocialAccountsScreen");

        return view;
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        Bundle args = getArguments();
        if (args != null) {
            isFromProfile = args.getBoolean("isFromProfile");
        }

        skipTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadUserData();
            }
        });

        // Opened from the profile, the user is already past onboarding, so the skip link, which
        // jumps to the main screen, is hidden.
        if (isFromProfile) {
            skipTextView.setVisibility(View.GONE);
        }

        facebookButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loginWithFacebook();
            }
        });

        googleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loginWithGoogle();
            }
        });

        // The locally saved user data decides which accounts already count as linked; with no
        // saved data both buttons stay enabled and no tick is shown.
        UserData userData = AppPreferences.getUserData(getActivity());

        if (userData != null) {
            if (userData.facebookConnect) {
                facebookButton.setEnabled(false);
                facebookTick.setVisibility(View.VISIBLE);
            }
            if (userData.googleConnect) {
                googleButton.setEnabled(false);
                googleTick.setVisibility(View.VISIBLE);
            }
        }

    }

    public void loadUserData() {

        Call<UserDataResponse> call = ApiFactory.createApi(getActivity()).userData();
        // The progress dialog is shown only after the call is built, and each of the two callbacks
        // dismisses it first.
        showProgress();
        call.enqueue(new Callback<UserDataResponse>() {

            @Override
            public void onResponse(Call<UserDataResponse> call, Response<UserDataResponse> response) {
                dismissDialog();
                try {
                    UserDataResponse userDataResponse = response.body();

                    if (response.isSuccessful() && userDataResponse != null) {
                        // A successful HTTP response can still carry result false, in which case
                        // the server's error text is shown and the user stays on this screen.
                        if (userDataResponse.data.result) {
                            UserData userData = userDataResponse.data;
                            // The fresh user data is saved before the main screen starts, so the
                            // next screen reads the current account state.
                            AppPreferences.saveUserData(getActivity(), userData);
                            Intent intent = new Intent(getActivity(), MainPlaybackActivity.class);
                            // CLEAR_TASK together with NEW_TASK empties the back stack, so Back
                            // from the main screen cannot return to sign-in.
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                                    | Intent.FLAG_ACTIVITY_NEW_TASK
                                    | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            startActivity(intent);
                            getActivity().finish();
                        } else {
                            showMessage(userDataResponse.data.error);
                        }
                    } else {
                        showMessage(getString(R.string.message_something_went_wrong));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Call<UserDataResponse> call, Throwable t) {
                dismissDialog();
                showError(t);
            }
        });

    }

    public void loginWithFacebook() {
        showProgress();
        ArrayList<String> permissions = new ArrayList<>();
        permissions.add("public_profile");
        permissions.add("email");
        // The Facebook SDK is not on this build, so there is no access token to hand on: the server
        // is asked without one, and its stand-in signs nobody in.
        ApiFactory.createApi(getActivity()).fbLogin(new SocialSignInRequest()).enqueue(new Callback<BasicResponse>() {
            @Override
            public void onResponse(Call<BasicResponse> call, Response<BasicResponse> response) {
                dismissDialog();
                BasicResponse basicResponse = response.body();
                // All three checks must pass before data is read; result then selects between the
                // server's success text and its error text.
                if (response.isSuccessful() && basicResponse != null && basicResponse.data != null) {
                    showMessage(basicResponse.data.result ? basicResponse.data.success : basicResponse.data.error);
                } else {
                    showMessage(getString(R.string.message_something_went_wrong));
                }
            }

            @Override
            public void onFailure(Call<BasicResponse> call, Throwable t) {
                dismissDialog();
                showError(t);
            }
        });
    }

    public void loginWithGoogle() {
        showProgress();
        socialAuthHelper = GoogleServicesHelper.getInstance((AppCompatActivity) getActivity(), new GoogleServicesHelper.ClientOptions() {

        });

        socialAuthHelper.onActivityAttached(getActivity());

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Only results whose request code the helper recognises are forwarded, so results for
        // other requests of this fragment are left alone.
        if (socialAuthHelper != null && socialAuthHelper.isRequestCode(requestCode)) {
            socialAuthHelper.onActivityResult(requestCode, resultCode, data);
        }
    }
}
