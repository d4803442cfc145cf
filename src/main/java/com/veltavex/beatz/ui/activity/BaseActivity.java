/*
 * Shared base for the app's activities. It handles dialogs, snackbars, toasts, toolbar state and
 * fragment navigation into the frame_layout_base container. A DialogHelper is created in onCreate
 * and cleared in onDestroy, and each dialog method does nothing once it is null. Several dialog
 * entry points check connectivity first and show a red no-connection snackbar instead when
 * offline. A ContentUpdateReceiver is registered in onStart and unregistered in onStop, while
 * broadcastArtistUpdate and broadcastSongUpdate send ACTION_CONTENT_UPDATE intents.
 */
package com.veltavex.beatz.ui.activity;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Toast;

import com.veltavex.beatz.ContentUpdateReceiver;
import com.veltavex.beatz.R;
import com.veltavex.beatz.firebase.FirebaseHelper;
import com.veltavex.beatz.net.dto.model.Artist;
import com.veltavex.beatz.net.dto.model.Song;
import com.veltavex.beatz.ui.customview.CustomTextView;
import com.veltavex.beatz.ui.fragment.SocialSignInFragment;
import com.veltavex.beatz.util.DialogHelper;
import com.veltavex.beatz.util.NetworkUtils;
import com.veltavex.beatz.util.ThemeUtils;

import java.util.ArrayList;

public class BaseActivity extends AppCompatActivity {

    /**
     * Bound by initViews, or in BillingActivity partly by setupViews; until then they are null and
     * the toolbar helpers below skip them.
     */
    protected Toolbar toolbar;
    protected CustomTextView titleView;
    protected ImageView toolbarIcon;
    protected ImageButton actionButton;

    /**
     * Public and written by MainPlaybackActivity.onCreate; nothing in this class reads it.
     */
    public boolean offlineMode = false;
    /**
     * Set to null in onDestroy, so dialog calls that arrive after destruction fall through the
     * null checks and do nothing.
     */
    private DialogHelper dialogs;
    private ContentUpdateReceiver contentUpdateReceiver;

    /**
     * Does nothing for a null activity or when no view has focus, because the window token is
     * taken from the focused view.
     */
    public static void hideKeyboard(Activity activity) {
        if (activity != null) {
            InputMethodManager inputManager = (InputMethodManager) activity
                    .getSystemService(Context.INPUT_METHOD_SERVICE);
            View v = activity.getCurrentFocus();
            if (inputManager != null && v != null) {
                inputManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
            }
        }
    }

    /**
     * Unlike showErrorSnackbar and showIndefiniteSnackbar, it returns the snackbar unshown so the
     * caller can add an action before calling show().
     */
    public Snackbar makeSnackbar(String message, boolean applyIndefinite) {
        Snackbar snackbar = Snackbar.make(findViewById(android.R.id.content), message,
                applyIndefinite ? Snackbar.LENGTH_INDEFINITE : Snackbar
                        .LENGTH_LONG);
        View snackBarView = snackbar.getView();
        snackBarView.setBackgroundResource(com.veltavex.beatz.R.color.colorAccentRed);
        return snackbar;
    }

    /**
     * Returns null when the activity is finishing or the helper is gone, so callers must check the
     * result. An empty title becomes the generic error text, and there is no connectivity check
     * here.
     */
    public AlertDialog showAlertDialog(String message, String title,
                                       String positiveText,
                                       DialogInterface.OnClickListener positiveListener,
                                       String negativeText,
                                       DialogInterface.OnClickListener negativeListener) {
        AlertDialog alertDialog = null;

        if (!isFinishing() && dialogs != null) {
            if (TextUtils.isEmpty(title)) {
                title = getString(R.string.message_something_went_wrong);
            }
            alertDialog = dialogs.showAlertWithButtons(this, message,
                    title, positiveText, positiveListener, negativeText,
                    negativeListener);
        }

        return alertDialog;
    }

    /**
     * With addToBackStack, the fragment's simple class name is both its tag and its back-stack
     * name, and any earlier entry of that name is popped together with everything above it.
     * Example: home, then Artists, then Albums, then Artists again pops back to home before adding
     * Artists, leaving one copy. Without it, the whole back stack is popped and the container is
     * replaced, so the fragment becomes the new root.
     */
    public void showFragment(Fragment fragment, boolean addToBackStack) {
        FragmentManager manager = getFragmentManager();
        FragmentTransaction fragmentTransaction = manager.beginTransaction();
        String name = fragment.getClass().getSimpleName();
        if (addToBackStack) {
            manager.popBackStack(name, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            fragmentTransaction.add(R.id.frame_layout_base, fragment,
                    name)
                    .addToBackStack(name)
                    .commit();
        } else {
            manager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            fragmentTransaction.replace(R.id.frame_layout_base, fragment)
                    .commit();
        }
    }

    /**
     * Same rules as showFragment but for the given container. The pop by name still searches the
     * activity's single back stack, so an entry of the same class in another container is removed
     * too.
     */
    public void showFragmentInContainer(Fragment fragment, boolean addToBackStack, int container) {
        FragmentManager manager = getFragmentManager();
        FragmentTransaction fragmentTransaction = manager.beginTransaction();
        String name = fragment.getClass().getSimpleName();
        if (addToBackStack) {
            manager.popBackStack(name, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            fragmentTransaction.add(container, fragment,
                    name)
                    .addToBackStack(name)
                    .commit();
        } else {
            manager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            fragmentTransaction.replace(container, fragment)
                    .commit();
        }
    }


    /**
     * Like showFragment, but the caller's tag replaces the class name. Several instances of one
     * class can therefore stay stacked under different tags, while a repeated tag pops the earlier
     * one.
     */
    public void showFragmentWithTag(Fragment fragment, boolean addToBackStack, String tag) {
        FragmentManager manager = getFragmentManager();
        FragmentTransaction fragmentTransaction = manager.beginTransaction();
        if (addToBackStack) {
            manager.popBackStack(tag, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            fragmentTransaction.add(R.id.frame_layout_base, fragment,
                    tag)
                    .addToBackStack(tag)
                    .commit();
        } else {
            manager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            fragmentTransaction.replace(R.id.frame_layout_base, fragment)
                    .commit();
        }
    }


    /**
     * Pops nothing first, so repeated calls can stack duplicate entries. The arrays pair by index,
     * with view i getting name i, and a length mismatch throws before the transaction is
     * committed. Below Lollipop the arrays are not read.
     */
    public void showFragmentWithSharedElements(Fragment fragment, boolean addToBackStack,
                                               View[] sharedElements, String[] transactionName) throws Exception {

        FragmentManager manager = getFragmentManager();
        FragmentTransaction fragmentTransaction = manager.beginTransaction();
        String name = fragment.getClass().getSimpleName();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (sharedElements.length == transactionName.length) {
                for (int i = 0; i < sharedElements.length; i++) {
                    View view = sharedElements[i];
                    fragmentTransaction.addSharedElement(view, transactionName[i]);
                }
            } else {
                throw new Exception("Size of SharedElement must be equal to Size of transactionName");
            }
        }

        if (addToBackStack) {
            fragmentTransaction.add(R.id.frame_layout_base, fragment,
                    name)
                    .addToBackStack(name)
                    .commit();
        } else {
            fragmentTransaction.replace(R.id.frame_layout_base, fragment)
                    .commit();
        }
    }

    /**
     * Null artists are ignored. The EXTRA_ADD_REMOVE extra carries the add flag beside the artist.
     */
    public void broadcastArtistUpdate(Artist artist, boolean add) {
        if (artist != null) {
            Intent intent = new Intent("ACTION_CONTENT_UPDATE");
            intent.putExtra("EXTRA", artist);
            intent.putExtra("EXTRA_ADD_REMOVE", add);
            sendBroadcast(intent);
        }
    }

    /**
     * Same intent shape as broadcastArtistUpdate, so a receiver can only tell songs from artists
     * by the type of the EXTRA value.
     */
    public void broadcastSongUpdate(Song song, boolean add) {
        if (song != null) {
            Intent intent = new Intent("ACTION_CONTENT_UPDATE");
            intent.putExtra("EXTRA", song);
            intent.putExtra("EXTRA_ADD_REMOVE", add);
            sendBroadcast(intent);
        }
    }

    /**
     * Offline, only the no-connection snackbar appears and neither listener ever runs. Otherwise
     * an empty message falls back to the generic error text. showMessage reuses this path with
     * null listeners.
     */
    public void showConfirmDialog(String message,
                                  DialogInterface.OnClickListener yesListener, DialogInterface.OnClickListener noListener) {
        if (!NetworkUtils.isConnected(this)) {
            showErrorSnackbar(getString(R.string.no_internet_connection));
        } else if (!isFinishing() && dialogs != null) {
            if (TextUtils.isEmpty(message)) {
                message = getString(R.string.message_something_went_wrong);
            }
            dialogs.showYesNoDialog(this, message, yesListener, noListener);
        }
    }

    public void showMessageDialog(String title, String message) {
        if (!NetworkUtils.isConnected(this)) {
            showErrorSnackbar(getString(R.string.no_internet_connection));
        } else if (dialogs != null) {
            dialogs.showMessageDialog(this, title, message);
        }
    }

    /**
     * The positive label is not passed, so it is left to DialogHelper.showAlertWithActions.
     * Offline handling and the empty-message fallback match showConfirmDialog.
     */
    public void showDualChoiceDialog(String message, String title,
                                     DialogInterface.OnClickListener positiveListener, String negativeText,
                                     DialogInterface.OnClickListener negativeListener) {
        if (!NetworkUtils.isConnected(this)) {
            showErrorSnackbar(getString(R.string.no_internet_connection));
        } else if (!isFinishing() && dialogs != null) {
            if (TextUtils.isEmpty(message)) {
                message = getString(R.string.message_something_went_wrong);
            }
            dialogs.showAlertWithActions(this, message, title, positiveListener, negativeText,
                    negativeListener);
        }
    }

    public void showListDialog(ArrayList<String> listItems, AdapterView.OnItemClickListener listener) {
        if (dialogs != null) {
            dialogs.showOptionsDialog(this, listItems, listener);
        }
    }

    /**
     * throwable must be non-null. Offline gives the snackbar, a null or empty message gives the
     * generic error text, and any other message is shown as-is through showMessage.
     */
    public void showError(Throwable throwable) {
        if (!NetworkUtils.isConnected(this)) {
            showErrorSnackbar(getString(R.string.no_internet_connection));
        } else if (TextUtils.isEmpty(throwable.getMessage())) {
            showMessage(getString(R.string.message_something_went_wrong));
        } else {
            showMessage(throwable.getMessage());
        }
    }

    /**
     * Hides the helper's current progress dialog before showing a new one, as the no-argument
     * showLoading does.
     */
    public void showLoading(boolean cancellable) {
        if (dialogs != null) {
            dialogs.hideProgressDialog();
            dialogs.showCancellableProgressDialog(this, cancellable);
        }
    }

    public void showMessage(String message) {
        showConfirmDialog(message, null, null);
    }

    /**
     * Null or empty titles clear the text. Non-empty ones also mark the view selected, as
     * initViews does.
     */
    public void setTitleText(String title) {
        if (titleView != null) {
            if (TextUtils.isEmpty(title)) {
                titleView.setText("");
            } else {
                titleView.setText(title);
                titleView.setSelected(true);
            }
        }
    }

    public void showLoading() {
        if (dialogs != null) {
            dialogs.hideProgressDialog();
            dialogs.showProgressDialog(this);
        }
    }

    public void showShortToast(String message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    /**
     * Can be called from a worker thread, because the hide is posted with runOnUiThread, which
     * runs it at once when already on the UI thread.
     */
    public void dismissLoadingOnUiThread() {
        if (dialogs != null) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    dialogs.hideProgressDialog();
                }
            });
        }
    }

    public void showLongToast(String message) {
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }

    public void dismissDialog() {
        if (dialogs != null) {
            dialogs.hideAlertDialog();
        }
    }

    public void showErrorSnackbar(String message) {
        Snackbar snackbar = Snackbar.make(findViewById(android.R.id.content), message,
                Snackbar.LENGTH_LONG);
        View snackBarView = snackbar.getView();
        snackBarView.setBackgroundResource(R.color.colorAccentRed);
        snackbar.show();
    }

    public void resetToolbarColor() {
        if (toolbar != null) {
            toolbar.setBackgroundResource(R.color.colorPrimaryRed);
        }
        if (toolbarIcon != null) {
            toolbarIcon.setVisibility(View.GONE);
        }
    }

    public void showIndefiniteSnackbar(String message) {
        Snackbar snackbar = Snackbar.make(findViewById(android.R.id.content), message,
                Snackbar.LENGTH_INDEFINITE);
        View snackBarView = snackbar.getView();
        snackBarView.setBackgroundResource(R.color.colorAccentRed);
        snackbar.show();
    }

    public void setToolbarImageBackground() {
        if (toolbar != null) {
            toolbar.setBackgroundResource(R.drawable.toolbar_background_red);
        }
        if (toolbarIcon != null) {
            toolbarIcon.setVisibility(View.VISIBLE);
        }
    }

    public boolean isToolbarIconVisible() {
        return toolbarIcon != null && toolbarIcon.getVisibility() == View.VISIBLE;
    }

    public boolean isActionButtonVisible() {
        return actionButton != null && actionButton.getVisibility() == View.VISIBLE;
    }

    public void showActionButton() {
        if (actionButton != null) {
            actionButton.setVisibility(View.VISIBLE);
        }
    }


    public void hideActionButton() {
        if (actionButton != null) {
            actionButton.setVisibility(View.GONE);
        }
    }


    public String getTitleText() {
        return titleView != null ? titleView.getText().toString() : "";
    }


    /**
     * The layout must contain text_view_title, since titleView is used without a null check. The
     * built-in action bar title and up arrow are turned off so only the custom title view shows.
     */
    protected void initViews() {
        // Set a Toolbar to replace the ActionBar.
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        titleView = findViewById(R.id.text_view_title);
        toolbarIcon = findViewById(R.id.toolbar_icon);
        titleView.setText(null);
        titleView.setSelected(true);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayShowTitleEnabled(false);
            getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        }

    }

    /**
     * Results reach SocialSignInFragment only if it was added under its simple class name, which
     * is the tag showFragment uses with addToBackStack true. A fragment shown by replace has no
     * tag and is not found.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        SocialSignInFragment socialSignInFragment = (SocialSignInFragment) getFragmentManager().findFragmentByTag(SocialSignInFragment.class.getSimpleName());
        if (socialSignInFragment != null) {
            socialSignInFragment.onActivityResult(requestCode, resultCode, data);
        }

    }

    /**
     * Subclasses that change theme call setTheme before this super call. On Lollipop and later,
     * the recents entry gets the activity title, the notification icon and the theme's
     * colorPrimary, with darker_gray passed as fallback.
     */
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (dialogs == null) {
            dialogs = new DialogHelper();
        }

        if (contentUpdateReceiver == null) {
            contentUpdateReceiver = new ContentUpdateReceiver();
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            setTaskDescription(new ActivityManager.TaskDescription(
                    getTitle().toString(),
                    BitmapFactory.decodeResource(getResources(),
                            R.drawable.ic_notification),
                    ThemeUtils.getThemeColor(this, R.attr.colorPrimary,
                            android.R.color.darker_gray)));
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        dialogs = null;
        FirebaseHelper.subscribeToTopics();
    }

    /**
     * Paired with onStop, so the receiver only gets broadcasts while the activity is started. From
     * Android 13 the export flag is passed explicitly, and RECEIVER_NOT_EXPORTED keeps broadcasts
     * from other apps out.
     */
    @Override
    protected void onStart() {
        super.onStart();

        if (contentUpdateReceiver != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(contentUpdateReceiver, ContentUpdateReceiver.INTENT_FILTER, Context.RECEIVER_NOT_EXPORTED);
        } else if (contentUpdateReceiver != null) {
            registerReceiver(contentUpdateReceiver, ContentUpdateReceiver.INTENT_FILTER);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        if (contentUpdateReceiver != null) {
            unregisterReceiver(contentUpdateReceiver);
        }
    }
}
