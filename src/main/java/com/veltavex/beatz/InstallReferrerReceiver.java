/*
 * Handles the install referrer broadcast. It reports the campaign to Google Analytics, turns the
 * URL-decoded referrer into a parameter map and posts that map to the referral API. When the
 * server answers successfully with a body, the returned campaign id is saved in preferences under
 * install_campaign_id. onReceive fills referrerParams and sendReferral reads it, so the map that
 * is sent comes from the latest broadcast.
 */
package com.veltavex.beatz;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.analytics.HitBuilders;
import com.veltavex.beatz.analytics.AnalyticsTracker;
import com.veltavex.beatz.net.dto.response.ReferralResponse;
import com.veltavex.beatz.util.ApiFactory;
import com.veltavex.beatz.util.AppActions;
import com.veltavex.beatz.util.AppPreferences;
import com.veltavex.beatz.util.Logger;

import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class InstallReferrerReceiver extends BroadcastReceiver {

    private final String referrerKey = "referrer";
    private Map<String, String> referrerParams;

    public InstallReferrerReceiver() {
        this.referrerParams = new HashMap<>();
    }

    private void sendReferral(final Context context) {
        // An empty map sends nothing. The request runs asynchronously, and a network failure is
        // dropped without a retry.
        if (referrerParams.size() != 0) {
            ApiFactory.createApi(context, AnalyticsTracker.getApiUrl(context))
                    .referralRequest(referrerParams)
                    .enqueue(new Callback<ReferralResponse>() {
                        @Override
                        public void onFailure(Call<ReferralResponse> call, Throwable t) {

                        }

                        @Override
                        public void onResponse(Call<ReferralResponse> call, Response<ReferralResponse> response) {
                            try {
                                ReferralResponse model = response.body();
                                // Both checks are needed: a failed status or a missing body leaves
                                // the saved campaign id unchanged.
                                if (response.isSuccessful() && model != null) {
                                    AppPreferences.setStringPref(context, "install_campaign_id", model.campaignId);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
        }
    }

    @Override
    public void onReceive(final Context context, Intent intent) {
        Logger.logError("Install referrer", "" + intent.getExtras());
        final String referrer = intent.getStringExtra(referrerKey);
        if (referrer != null) {
            try {
                ((BeatzApplication) context.getApplicationContext()).getTracker()
                        .send(new HitBuilders.ScreenViewBuilder().setCampaignParamsFromUrl(referrer).build());
                String decodedReferrer = URLDecoder.decode(referrer, "UTF-8");
                // Parsing replaces the whole map, and the full decoded referrer is then added
                // under the referrer key beside the utm entries.
                referrerParams = AppActions.parseUtmParams(decodedReferrer);
                referrerParams.put(referrerKey, decodedReferrer);
                sendReferral(context);
            } catch (Exception e) {
                e.printStackTrace();
                Logger.logError("Parsing exception", "Exception due to parsing of Referrer string");
            }
        }
    }
}
