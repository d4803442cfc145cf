/*
 * Shows and edits the signed-in user's streaming quality, and links to the legal pages and social
 * profiles. onActivityCreated reads the cached user data from preferences. With a positive userId
 * it fetches settings at once; otherwise loadUserData fetches the user first and then calls
 * loadUserSettings. applyStreamingQuality turns the server's value into the highlight state of
 * three quality options and an automatic-quality switch. Each option click, or turning the switch
 * on, sends one request through updateUserSettings. The shared userData field supplies the userId
 * for every request, and "stream_quality" in preferences mirrors the last value loaded or
 * accepted.
 */
package com.veltavex.beatz.ui.fragment;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.veltavex.beatz.R;
import com.veltavex.beatz.analytics.AnalyticsTracker;
import com.veltavex.beatz.net.dto.model.UserData;
import com.veltavex.beatz.net.dto.request.UserSettingsRequest;
import com.veltavex.beatz.net.dto.response.BasicResponse;
import com.veltavex.beatz.net.dto.response.UserDataResponse;
import com.veltavex.beatz.net.dto.response.UserSettingsResponse;
import com.veltavex.beatz.util.ApiFactory;
import com.veltavex.beatz.util.AppActions;
import com.veltavex.beatz.util.AppPreferences;

import java.util.ArrayList;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class SettingsFragment extends BaseFragment {
    private TextView privacyPolicyText;
    private TextView termsOfUseText;

    private TextView qualityLowText;
    private TextView qualityMediumText;
    private TextView qualityHighText;
    private ImageView facebookIcon;
    private ImageView twitterIcon;
    private ImageView instagramIcon;
    /**
     * Holds the three manual quality options; it is hidden while the automatic switch is on and
     * shown again when the switch is turned off.
     */
    private LinearLayout audioQualityLayout;
    private SwitchCompat audioQualitySwitch;

    private ArrayList<String> languages;
    /**
     * Filled from preferences in onActivityCreated, or by loadUserData when the server returns
     * result true; every update request takes its userId from this field.
     */
    UserData userData;

    public static SettingsFragment newInstance() {
        SettingsFragment settingsFragment = new SettingsFragment();
        return settingsFragment;
    }

    // The tag records whether the option is currently highlighted
    private void setQualityButtonState(TextView textView, boolean clear) {
        // false paints the option as chosen (red, tag true) and true paints it as not chosen (tag
        // false). Callers pass true to clear the other two options.
        if (!clear) {
            textView.setTag(true);
            textView.setBackgroundColor(getResources().getColor(R.color.button_red));
            textView.setTextColor(getResources().getColor(R.color.white));
        } else {
            textView.setTag(false);
            textView.setBackgroundColor(getResources().getColor(R.color.selected_background));
            textView.setTextColor(getResources().getColor(R.color.black));
        }
    }

    /**
     * Sends one quality change. Only code 1 counts as success. Then the event is logged, the
     * server's success text is shown and "stream_quality" is stored, so the cached value is
     * written only after the server accepts it. Any other code shows the server's error text
     * instead. The value is stored even when the user has left the screen by then.
     */
    private void updateUserSettings(final UserSettingsRequest userSettingsRequest, boolean doNotNotifyOnSuccess) {
        // The application context is taken before the call is queued, so the callback can still
        // log the event and write the preference after the fragment has lost its activity and
        // getActivity returns null.
        final Context context = getActivity().getApplicationContext();
        Call<BasicResponse> call = ApiFactory.createApi(getActivity()).updateUserSetting(userSettingsRequest);
        call.enqueue(new Callback<BasicResponse>() {
            @Override
            public void onFailure(Call<BasicResponse> call, Throwable t) {
                // The check is needed because getString reads the fragment's resources and throws
                // once the fragment is detached.
                if (getActivity() != null) {
                    showMessage(getString(R.string.message_something_went_wrong));
                }
            }

            @Override
            public void onResponse(Call<BasicResponse> call, Response<BasicResponse> response) {
                try {
                    BasicResponse basicResponse = response.body();

                    // Retrofit gives a null body for a non-2xx status or an empty payload, so both
                    // cases end here with the generic message.
                    if (basicResponse == null) {
                        showMessage(getString(R.string.message_something_went_wrong));
                        return;
                    }

                    if (basicResponse.code == 1) {
                        AnalyticsTracker.logEvent(context, "Settings", "AudioQuality", userSettingsRequest.streamingQuality);
                        showSnackbar(basicResponse.data.success);
                        AppPreferences.setStringPref(context, "stream_quality", userSettingsRequest.streamingQuality);
                    }
                    else {
                        showMessage(basicResponse.data.error);
                    }
                } catch (Exception exception) {
                    // Anything thrown while reading the reply is printed and swallowed, so the
                    // screen shows no message in that case.
                    exception.printStackTrace();
                }
            }
        });
    }

    /**
     * Highlights exactly one of LOW, MEDIUM and HIGH and leaves the switch off, or for AUTO clears
     * all three and turns the switch on. A null value changes nothing. Any other string matches no
     * case and leaves the screen as it was, yet it is still stored under "stream_quality".
     */
    private void applyStreamingQuality(UserSettingsResponse.SettingsData settings) {
        if (settings.streamingQuality != null) {
            switch (settings.streamingQuality) {
                case "LOW":
                    setQualityButtonState(qualityLowText, false);
                    setQualityButtonState(qualityMediumText, true);
                    setQualityButtonState(qualityHighText, true);

                    audioQualitySwitch.setChecked(false);
                    break;

                case "MEDIUM":
                    setQualityButtonState(qualityLowText, true);
                    setQualityButtonState(qualityMediumText, false);
                    setQualityButtonState(qualityHighText, true);

                    audioQualitySwitch.setChecked(false);
                    break;

                case "HIGH":
                    setQualityButtonState(qualityLowText, true);
                    setQualityButtonState(qualityMediumText, true);
                    setQualityButtonState(qualityHighText, false);

                    audioQualitySwitch.setChecked(false);
                    break;

                case "AUTO":
                    setQualityButtonState(qualityLowText, true);
                    setQualityButtonState(qualityMediumText, true);
                    setQualityButtonState(qualityHighText, true);

                    // setChecked fires the switch listener only when the checked state actually
                    // changes. So loading AUTO while the switch is off also hides the manual
                    // options and sends an AUTO update back to the server. The false cases above
                    // fire the listener only if the switch was on, and then they show the options
                    // again.
                    audioQualitySwitch.setChecked(true);
                    break;
            }

            // getActivity is non-null here because the only caller runs inside a check that the
            // activity is still attached.
            AppPreferences.setStringPref(getActivity(), "stream_quality", settings.streamingQuality);
        }
    }

    /**
     * Fetches the settings under a progress dialog and applies them on code 1; each callback
     * dismisses the dialog only while the fragment still has its activity.
     */
    private void loadUserSettings() {
        showProgress();

        Call<UserSettingsResponse> call = ApiFactory.createApi(getActivity()).userSetting();
        call.enqueue(new Callback<UserSettingsResponse>() {
            @Override
            public void onFailure(Call<UserSettingsResponse> call, Throwable t) {
                try {
                    if (getActivity() != null) {
                        dismissDialog();
                        showMessage(getString(R.string.message_something_went_wrong));

                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

            @Override
            public void onResponse(Call<UserSettingsResponse> call, Response<UserSettingsResponse> response) {
                try {
                    if (getActivity() != null) {
                        dismissDialog();
                        UserSettingsResponse userSettingsResponse = response.body();
                        // The null checks come first so that the code test and the error branch
                        // can read data. A reply with any code other than 1 shows the server's
                        // error text from data.
                        if (userSettingsResponse == null || userSettingsResponse.data == null) {
                            showMessage(getString(R.string.message_something_went_wrong));
                        } else if (userSettingsResponse.code == 1) {
                            applyStreamingQuality(userSettingsResponse.data);
                        }
                        else {
                            showMessage(userSettingsResponse.data.error);

                        }
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });
    }

    /**
     * Fetches the user record when no cached user with a positive id exists, then chains into
     * loadUserSettings.
     */
    public void loadUserData() {
        Call<UserDataResponse> call = ApiFactory.createApi(getActivity()).userData();
        call.enqueue(new Callback<UserDataResponse>() {
            @Override
            public void onFailure(Call<UserDataResponse> call, Throwable t) {
                try {
                    if (getActivity() != null) {
                        dismissDialog();
                        showMessage(getString(R.string.message_something_went_wrong));

                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

            @Override
            public void onResponse(Call<UserDataResponse> call, Response<UserDataResponse> response) {
                try {
                    if (getActivity() != null) {
                        UserDataResponse userDataResponse = response.body();
                        if (userDataResponse != null) {
                            // The id is joined to an empty string so that the event value is
                            // passed as a string.
                            AppActions.logEvent("userdata", "" + userDataResponse.data.userId);
                            // Only a record with result true replaces userData and its cached
                            // copy. loadUserSettings runs either way, so settings are fetched even
                            // when userData stays as it was.
                            if (userDataResponse.data.result) {
                                userData = userDataResponse.data;
                                AppPreferences.saveUserData(getActivity(), userData);
                            }
                            loadUserSettings();
                        }
                        else {
                            showMessage(getString(R.string.message_something_went_wrong));

                        }
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setBackEnabled(false);
        // Example: a cached user with userId 42 goes straight to loadUserSettings, while a missing
        // record or a userId of 0 first calls loadUserData, which then loads the settings.
        userData = AppPreferences.getUserData(getActivity().getApplicationContext());
        if(userData !=null && userData.userId >0){
            loadUserSettings();
        }else
            loadUserData();

        termsOfUseText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showFragment(WebViewFragment.newInstance("http://docs.example/app/terms", getString(R.string.screen_title_terms_of_use)), true);
            }
        });

        privacyPolicyText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showFragment(WebViewFragment.newInstance("http://docs.example/app/privacy", getString(R.string.screen_title_privacy_policy)), true);
            }
        });

        // Turning the switch on hides the manual options and sends AUTO at once. Turning it off
        // only shows the options again and sends nothing, so the stored quality stays AUTO until
        // an option is clicked. The analytics event is logged in both directions.
        audioQualitySwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                try {
                    if (isChecked) {
                        audioQualityLayout.setVisibility(View.GONE);

                        UserSettingsRequest userSettingsRequest = new UserSettingsRequest();
                        userSettingsRequest.userId = userData.userId;
                        userSettingsRequest.streamingQuality = "AUTO";
                        updateUserSettings(userSettingsRequest, false);
                    } else {
                        audioQualityLayout.setVisibility(View.VISIBLE);
                    }
                    AnalyticsTracker.logEvent(getActivity(), "Settings", "AudioQuality", isChecked ? "On" : "Off");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        // The tag must hold a Boolean before the first click, because the handler below casts
        // getTag to boolean. Reply callbacks are posted to the main thread, so these assignments
        // happen before applyStreamingQuality can set the tags.
        qualityLowText.setTag(false);
        qualityLowText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // The current tag is passed as the clear flag: an unhighlighted option (tag
                    // false) becomes highlighted, and one already highlighted (tag true) is
                    // cleared. The other two options are always cleared, and LOW is sent in either
                    // case.
                    setQualityButtonState(qualityLowText, (boolean) qualityLowText.getTag());
                    setQualityButtonState(qualityMediumText, true);
                    setQualityButtonState(qualityHighText, true);

                    UserSettingsRequest userSettingsRequest = new UserSettingsRequest();
                    userSettingsRequest.userId = userData.userId;
                    userSettingsRequest.streamingQuality = "LOW";
                    updateUserSettings(userSettingsRequest, false);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        qualityMediumText.setTag(false);
        qualityMediumText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // Same toggle as the low option, with the other two cleared and MEDIUM sent.
                    setQualityButtonState(qualityMediumText, (boolean) qualityMediumText.getTag());
                    setQualityButtonState(qualityLowText, true);
                    setQualityButtonState(qualityHighText, true);

                    UserSettingsRequest userSettingsRequest = new UserSettingsRequest();
                    userSettingsRequest.userId = userData.userId;

                    userSettingsRequest.streamingQuality = "MEDIUM";
                    updateUserSettings(userSettingsRequest, false);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        qualityHighText.setTag(false);
        qualityHighText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // Same toggle again, sending HIGH. Here the quality is set before userId,
                    // which makes no difference to the request.
                    setQualityButtonState(qualityHighText, (boolean) qualityHighText.getTag());
                    setQualityButtonState(qualityMediumText, true);
                    setQualityButtonState(qualityLowText, true);

                    UserSettingsRequest userSettingsRequest = new UserSettingsRequest();
                    userSettingsRequest.streamingQuality = "HIGH";
                    userSettingsRequest.userId = userData.userId;
                    updateUserSettings(userSettingsRequest, false);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        facebookIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each social icon opens its profile page through an ACTION_VIEW intent, which the
                // system hands to a browser or a matching app. startActivity throws
                // ActivityNotFoundException if nothing can handle it.
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.facebook.com/examplebrand/"));
                startActivity(browserIntent);
            }
        });
        twitterIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://twitter.com/examplebrand"));
                startActivity(browserIntent);
            }
        });
        instagramIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.instagram.com/examplebrand/"));
                startActivity(browserIntent);
            }
        });

    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setActionBarTitle(getString(R.string.screen_title_settings));
        // Without this call the host never calls onCreateOptionsMenu below for this fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        // Clearing first drops the items that the activity or earlier fragments put in the menu,
        // so only this fragment's menu is shown.
        menu.clear();

        inflater.inflate(R.menu.menu_transparent, menu);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment

        View view = inflater.inflate(R.layout.fragment_settings, container, false);

        // The view fields are assigned here, and onActivityCreated, which the framework calls
        // after onCreateView, needs them set before it attaches its listeners.
        facebookIcon = view.findViewById(R.id.ic_fb);
        twitterIcon = view.findViewById(R.id.ic_twitter);
        instagramIcon = view.findViewById(R.id.ic_instagram);

        privacyPolicyText = view.findViewById(R.id.text_view_privacy_policy);
        termsOfUseText = view.findViewById(R.id.text_view_tearms_of_use);

        qualityLowText = view.findViewById(R.id.text_view_quality_low);
        qualityMediumText = view.findViewById(R.id.text_view_quality_medium);
        qualityHighText = view.findViewById(R.id.text_view_quality_high);

        audioQualityLayout = view.findViewById(R.id.linear_layout_audio_quality);
        audioQualitySwitch = view.findViewById(R.id.switch_audio_quality);

        languages = new ArrayList<>();
        languages.add("ENGLISH");
        AnalyticsTracker.logGoogleScreen(getActivity(), "SettingsScreen");
        return view;
    }
}
