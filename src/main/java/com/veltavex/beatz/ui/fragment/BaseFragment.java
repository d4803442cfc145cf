/*
 * Base class for screens hosted by a BaseActivity. It forwards fragment navigation, dialogs,
 * toasts, messages and loading indicators to the activity, most of them skipped when the activity
 * is missing or finishing. While started, a fragment with an action-bar title also takes over the
 * activity's toolbar. onStart saves the activity's title, toolbar-icon state and action-button
 * state, then applies the fragment's own title, backEnabled and searchEnabled, and onStop puts the
 * saved values back. Title and flags must therefore be set before onStart to take effect.
 */
package com.veltavex.beatz.ui.fragment;

import android.app.Fragment;
import android.content.DialogInterface;
import android.support.v7.app.ActionBar;
import android.text.TextUtils;
import android.view.View;

import com.veltavex.beatz.R;
import com.veltavex.beatz.ui.activity.BaseActivity;

public class BaseFragment extends Fragment {

    /**
     * Title the activity showed before onStart replaced it. It is non-null only after onStart ran
     * with a title, or after setSavedTitle, and onStop checks exactly that.
     */
    private String savedTitle;
    /**
     * Title this fragment puts on the activity; while it is null, onStart leaves the toolbar
     * alone.
     */
    private String actionBarTitle;
    /**
     * In onStart, searchEnabled decides the action button's visibility and backEnabled chooses
     * image background over colour reset.
     */
    private boolean searchEnabled;
    private boolean backEnabled;
    /**
     * savedToolbarIconVisible and savedActionButtonVisible snapshot the activity's toolbar icon and
     * action-button state in onStart. onStop restores them.
     */
    private boolean savedToolbarIconVisible;
    private boolean savedActionButtonVisible;

    private void setSavedToolbarIconVisible(boolean savedToolbarIconVisible) {
        this.savedToolbarIconVisible = savedToolbarIconVisible;
    }

    private boolean isSavedToolbarIconVisible() {
        return savedToolbarIconVisible;
    }

    private void setSavedActionButtonVisible(boolean savedActionButtonVisible) {
        this.savedActionButtonVisible = savedActionButtonVisible;
    }

    /**
     * Casts without an instanceof check, so the activity must be a BaseActivity; onStart and
     * onStop call this only after checking.
     */
    private void setActionButtonVisible(boolean visible) {
        if (visible) {
            ((BaseActivity)getActivity()).showActionButton();
        } else {
            ((BaseActivity)getActivity()).hideActionButton();
        }
    }

    private boolean isSavedActionButtonVisible() {
        return savedActionButtonVisible;
    }

    /**
     * Shows the given fragment through the hosting activity
     *
     * @param fragment       {@link Fragment}
     * @param addToBackStack boolean value
     */
    public void showFragment(Fragment fragment, boolean addToBackStack) {
        // Navigation is dropped silently when the fragment is detached or its activity is
        // finishing.
        if (getActivity() == null || getActivity().isFinishing()) return;

        ((BaseActivity) getActivity()).showFragment(fragment, addToBackStack);
    }

    public void showFragmentAt(Fragment fragment, boolean addToBackStack, int containerId) {
        if (getActivity() == null || getActivity().isFinishing()) return;

        ((BaseActivity) getActivity()).showFragmentInContainer(fragment, addToBackStack, containerId);
    }

    /**
     * Exceptions from the shared-element transition are caught and printed instead of reaching the
     * caller.
     */
    public void showFragmentWithViews(Fragment fragment, boolean addToBackStack, View[] views, String[] titles) {
        if (getActivity() == null || getActivity().isFinishing()) return;

        try {
            ((BaseActivity) getActivity()).showFragmentWithSharedElements(fragment, addToBackStack, views, titles);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public void setSavedTitle(String savedTitle) {
        this.savedTitle = savedTitle;
    }

    /**
     * Closes any dialog the activity is showing before opening the confirm dialog. Passing null as
     * the negative listener is the only difference from showDialogWithCancel.
     */
    public void showDialog(String message, DialogInterface.OnClickListener listener) {
        if (getActivity() == null || getActivity().isFinishing()) return;

        ((BaseActivity) getActivity()).dismissDialog();
        ((BaseActivity) getActivity()).showConfirmDialog(message, listener, null);
    }

    public void showDialogWithCancel(String message, DialogInterface.OnClickListener positive, DialogInterface.OnClickListener negative) {
        if (getActivity() == null || getActivity().isFinishing()) return;

        ((BaseActivity) getActivity()).dismissDialog();
        ((BaseActivity) getActivity()).showConfirmDialog(message, positive, negative);
    }

    /**
     * A null error, or one with an empty message, falls back to the generic something-went-wrong
     * string; otherwise the error's own message is shown.
     */
    public void showError(Throwable error) {
        if (error == null || TextUtils.isEmpty(error.getMessage())) {
            if (getActivity() == null || getActivity().isFinishing()) return;

            ((BaseActivity) getActivity()).dismissDialog();
            ((BaseActivity) getActivity()).showMessage(getString(R.string.message_something_went_wrong));
        } else {
            if (getActivity() == null || getActivity().isFinishing()) return;

            ((BaseActivity) getActivity()).dismissDialog();
            ((BaseActivity) getActivity()).showMessage(error.getMessage());
        }
    }

    public String getSavedTitle() {
        return savedTitle;
    }

    public void setActionBarTitle(String actionBarTitle) {
        this.actionBarTitle = actionBarTitle;
    }

    public void showInfo(String title, String message) {
        if (getActivity() != null && !getActivity().isFinishing()) {
            ((BaseActivity) getActivity()).dismissDialog();
            ((BaseActivity)getActivity()).showMessageDialog(title, message);
        }
    }

    public void setBackEnabled(boolean backEnabled) {
        this.backEnabled = backEnabled;
    }

    public String getActionBarTitle() {
        return actionBarTitle;
    }

    public void showMessage(String message) {
        if (getActivity() == null || getActivity().isFinishing()) return;

        ((BaseActivity) getActivity()).dismissDialog();
        ((BaseActivity) getActivity()).showMessage(message);
    }

    /**
     * true sets the toolbar image background and false resets the toolbar colour. onStart passes
     * the back flag and onStop passes the saved toolbar-icon state.
     */
    public void setToolbarImageBackground(boolean imageBackground) {
        // Unguarded cast, so an attached BaseActivity is required.
        if (imageBackground) {
            ((BaseActivity) getActivity()).setToolbarImageBackground();
        } else {
            ((BaseActivity) getActivity()).resetToolbarColor();
        }
    }

    /**
     * Dismisses the current loading indicator before asking the activity to show one.
     */
    public void showProgress() {
        if (getActivity() != null && !getActivity().isFinishing()) {
            ((BaseActivity) getActivity()).dismissLoadingOnUiThread();
            ((BaseActivity) getActivity()).showLoading();
        }
    }

    public void showSnackbar(String message) {
        if (getActivity() == null || getActivity().isFinishing()) return;

        ((BaseActivity) getActivity()).showErrorSnackbar(message);
    }

    /**
     * Has no null or type check on the activity, so it needs an attached BaseActivity. The home
     * icon is always enabled; only the up arrow follows setVisible.
     */
    protected void updateHomeUp(boolean setVisible) {
        ActionBar supportActionBar = ((BaseActivity) getActivity()).getSupportActionBar();
        if (supportActionBar != null) {
            supportActionBar.setDisplayHomeAsUpEnabled(setVisible);
            supportActionBar.setDisplayShowHomeEnabled(true);
        }
    }

    /**
     * Closes the activity's loading indicator through dismissLoadingOnUiThread, not the activity
     * dismissDialog that the dialog helpers call.
     */
    public void dismissDialog() {
        if (getActivity() == null || getActivity().isFinishing()) return;

        ((BaseActivity) getActivity()).dismissLoadingOnUiThread();
    }

    /**
     * The message is shown as a short toast; showLongToast uses a long toast.
     */
    public void showShortToast(String message) {
        if (getActivity() == null || getActivity().isFinishing()) return;

        ((BaseActivity) getActivity()).showShortToast(message);
    }

    public void showLongToast(String message) {
        if (getActivity() == null || getActivity().isFinishing()) return;

        ((BaseActivity) getActivity()).showLongToast(message);
    }

    public boolean isSearchEnabled() {
        return searchEnabled;
    }

    public boolean isBackEnabled() {
        return backEnabled;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Each current value is saved before it is replaced, so onStop can restore what the
        // activity showed; nothing is taken over unless this fragment has a title.
        if (getActivity() instanceof BaseActivity && getActionBarTitle() != null) {
            setSavedTitle(((BaseActivity) getActivity()).getTitleText());
            ((BaseActivity) getActivity()).setTitleText(getActionBarTitle());
            setSavedToolbarIconVisible(((BaseActivity) getActivity()).isToolbarIconVisible());
            // backEnabled true gives the image background, false resets the toolbar colour.
            setToolbarImageBackground(isBackEnabled());
            setSavedActionButtonVisible(((BaseActivity) getActivity()).isActionButtonVisible());
            setActionButtonVisible(isSearchEnabled());
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Only what onStart saved is put back; a fragment whose onStart took nothing over leaves
        // the toolbar alone.
        if (getActivity() instanceof BaseActivity && getSavedTitle() != null) {
            ((BaseActivity) getActivity()).setTitleText(getSavedTitle());
            // The saved toolbar-icon visibility picks the restored look: visible restores the
            // image background, hidden resets the colour.
            setToolbarImageBackground(isSavedToolbarIconVisible());
            setActionButtonVisible(isSavedActionButtonVisible());
        }
    }
}
