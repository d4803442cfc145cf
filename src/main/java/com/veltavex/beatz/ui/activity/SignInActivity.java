/*
 * Shows the sign-in screen on creation and makes the action bar's home button behave like the back
 * button.
 */
package com.veltavex.beatz.ui.activity;

import android.os.Bundle;
import android.view.MenuItem;

import com.veltavex.beatz.R;
import com.veltavex.beatz.ui.fragment.SignInFragment;

/**
 * Hosts the sign-in screens: SignInFragment as the root, and the sign-up and forgot-password
 * screens it opens on the back stack. ChangePasswordFragment starts it after a password change.
 */
public class SignInActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sign_in);
        initViews();
        showFragment(SignInFragment.newInstance(), false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home item is handled as a back press, so the back stack is popped or the activity
        // finishes; other items go to BaseActivity.
        if (item != null && item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
