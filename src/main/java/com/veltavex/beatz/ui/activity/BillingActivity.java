/*
 * Shows the subscription plans page in a BillingWebFragment under a fixed title. It also sets the
 * showed_plans preference, which MainPlaybackActivity checks after a subscription response. Back
 * always switches to MainPlaybackActivity instead of popping.
 */
package com.veltavex.beatz.ui.activity;

import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.veltavex.beatz.R;
import com.veltavex.beatz.ui.fragment.BillingWebFragment;
import com.veltavex.beatz.util.AppActions;
import com.veltavex.beatz.util.AppPreferences;

public class BillingActivity extends BaseActivity {

    private Toolbar billingToolbar;
    private TextView billingTitleView;

    /**
     * The launch intent's data and extras are copied so MainPlaybackActivity handles the same
     * input. CLEAR_TOP with SINGLE_TOP reuses an existing instance, which then receives the intent
     * in onNewIntent.
     */
    private void openMainPlayback() {
        Intent intent = new Intent(BillingActivity.this, MainPlaybackActivity.class);
        if (getIntent().getData() != null) {
            intent.setData(getIntent().getData());
        }
        if (getIntent().getExtras() != null) {
            intent.putExtras(getIntent().getExtras());
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
        finish();
    }


    /**
     * Binds its own toolbar and title fields and leaves the inherited toolbar and titleView null,
     * so base helpers such as setTitleText do nothing here.
     */
    protected void setupViews() {
        billingToolbar = findViewById(R.id.toolbar);
        billingTitleView = findViewById(R.id.text_view_title);
        toolbarIcon = findViewById(R.id.toolbar_icon);
        toolbarIcon.setVisibility(View.GONE);

        setSupportActionBar(billingToolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayShowTitleEnabled(false);
        }
    }

    @Override
    public void onBackPressed() {
        openMainPlayback();
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        // Must come before super.onCreate so the theme applies to the base setup and the inflated
        // layout.
        setTheme(R.style.BlazeTheme);
        super.onCreate(savedInstanceState);

        AppPreferences.setBooleanPref(getApplicationContext(), "showed_plans", true);

        setContentView(R.layout.activity_billing);

        setupViews();

        FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
        fragmentTransaction.add(R.id.fragment_view, BillingWebFragment.newInstance(AppActions.
                getSubscriptionUrl(), "Subscription Plans"));
        fragmentTransaction.commit();

        billingTitleView.setText("Subscription Plans");

    }
}
