/*
 * Exercises the account flows end to end through real activities and fragments under Robolectric,
 * against the HTTP server supplied by the base class. Tests set up accounts and server state
 * directly over HTTP with post() and account(). They then drive the screens by typing into views,
 * clicking and idling the main looper. Results are checked through the dialogs the app shows, the
 * activities it starts, the stored preferences and the server's own answers. Anything that needs a
 * server reply is checked inside a waitFor condition, while purely local validation messages are
 * asserted as soon as click() has idled the looper.
 */
package com.veltavex.beatz.ui.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.theartofdev.edmodo.cropper.CropImageActivity;
import com.veltavex.beatz.AppTestBase;
import com.veltavex.beatz.R;
import com.veltavex.beatz.download.SongDownloadManager;
import com.veltavex.beatz.net.dto.model.Song;
import com.veltavex.beatz.net.dto.model.SubscriptionDetails;
import com.veltavex.beatz.sms.SmsReceiverManager;
import com.veltavex.beatz.ui.fragment.ChangePasswordFragment;
import com.veltavex.beatz.ui.fragment.ProfileFragment;
import com.veltavex.beatz.ui.fragment.SettingsFragment;
import com.veltavex.beatz.ui.fragment.SignInFragment;
import com.veltavex.beatz.ui.fragment.SocialSignInFragment;
import com.veltavex.beatz.ui.fragment.WebViewFragment;
import com.veltavex.beatz.util.AppActions;
import com.veltavex.beatz.util.AppPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.concurrent.Callable;

import javax.imageio.ImageIO;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * The account jobs (issue 9): sign-in, sign-up with OTP, forgot / change password, social sign-in,
 * profile, settings and unsubscribe, through the app's own screens on the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountTest extends AppTestBase {

    /**
     * Two accounts exist so the test can show a wrong password with a real number, and a second
     * user's sign-in on the same device.
     */
    @Test
    public void signInOpensTheMainScreen() throws Exception {
        long first = account("0711000001", "secret1");
        account("0711000002", "secret2");
        // The four list fields share one empty array instead of being left null, and mp3URL points
        // at the test server's URL.
        Song song = new Song();
        song.id = 42;
        song.resourceCode = "RC-42";
        song.mp3URL = server.url() + "audio/42.mp3";
        song.artists = song.artistIdList = song.albums = song.albumIdList = new String[0];
        // A song downloaded before anyone signed in (the download screens' own call, package-private).
        Method download = SongDownloadManager.class.getDeclaredMethod("downloadSong", Song.class);
        download.setAccessible(true);
        download.invoke(SongDownloadManager.getInstance(), song);
        Activity signIn = signInActivity();

        // Each invalid attempt is checked before the next one. A five-digit number fails the
        // length check, an empty password fails next, and a registered number with the other
        // account's password gets as far as the server.
        signIn(signIn, "12345", "secret1");
        assertEquals(signIn.getString(R.string.validation_message_mobile_length), message());
        signIn(signIn, "0711000001", "");
        assertEquals(signIn.getString(R.string.validation_message_enter_password), message());
        signIn(signIn, "0711000001", "secret2");
        // Only the server's refusal needs waiting; the two local checks above were asserted
        // straight after click().
        waitForMessage("Wrong mobile number or password");

        signIn(signIn, "0711000001", "secret1");
        assertMainOpened(signIn);
        assertTrue(AppPreferences.getBooleanPref(app, "user_logged_in"));
        assertEquals(first, AppPreferences.getLongPref(app, "user_id"));
        assertEquals("0711000001", AppPreferences.getUserData(app).mobileNumber);
        // The first sign-in on the device keeps the downloads; another user's sign-in clears them.
        assertEquals(1, SongDownloadManager.getInstance().loadAllSongs().size());
        // A new SignInActivity is built because the first one finished when the main screen
        // opened.
        signIn(signInActivity(), "0711000002", "secret2");
        // The clearing is not immediate, so the empty list is awaited instead of asserted.
        waitFor("the downloads to be cleared", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return SongDownloadManager.getInstance().loadAllSongs().isEmpty();
            }
        });
    }

    @Test
    public void signUpVerifiesTheCodeFromAnSmsThenSkipOpensTheMainScreen() throws Exception {
        account("0712000009", "secret9");
        Activity signIn = signInActivity();
        // The too-short number is refused locally, while the already registered one is refused
        // only by the server, which is why that message is awaited.
        click(signIn, R.id.text_view_go_to_signup);
        type(signIn, R.id.edit_text_signup_mobile_number, "07120");
        click(signIn, R.id.button_sign_up);
        assertEquals(signIn.getString(R.string.validation_message_mobile_length), message());
        type(signIn, R.id.edit_text_signup_mobile_number, "0712000009");
        click(signIn, R.id.button_sign_up);
        waitForMessage("This number is already registered. Please sign in.");
        type(signIn, R.id.edit_text_signup_mobile_number, "0712000001");
        click(signIn, R.id.button_sign_up);
        // The OTP screen is started with the fragment to show after verification named in its
        // className extra.
        Intent otpIntent = waitForStart(OTPActivity.class);
        assertEquals(SocialSignInFragment.class.getName(), otpIntent.getStringExtra("className"));

        // The recorded intent is replayed into a real OTPActivity, because Robolectric only
        // records an activity start and does not launch the activity.
        OTPActivity otp = Robolectric.buildActivity(OTPActivity.class, otpIntent).setup().get();
        assertTrue(screenTexts(otp).contains("Enter the code sent to 0712000001"));
        // The SMS permissions are asked for; once granted the receiver listens.
        String[] sms = {Manifest.permission.RECEIVE_SMS, Manifest.permission.READ_SMS};
        // OTPActivity must have asked for the SMS permissions with request code 12. The grant is
        // fed back by hand because Robolectric shows no permission dialog.
        assertEquals(12, shadowOf(otp).getLastRequestedPermission().requestCode);
        shadowOf(app).grantPermissions(sms);
        otp.onRequestPermissionsResult(12, sms, new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});

        final Button resend = (Button) otp.findViewById(R.id.button_resend_otp);
        TextView timer = (TextView) otp.findViewById(R.id.message_otp);
        // Twenty seconds of looper time leaves "39 seconds" on the label with resend still
        // disabled. Forty-one more seconds, 61 in all, ends the countdown and resets the label.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
        assertEquals("Resend code in 39 seconds", timer.getText().toString());
        assertFalse(resend.isEnabled());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(41));
        assertEquals(otp.getString(R.string.otp_text_0), timer.getText().toString());
        click(otp, R.id.button_resend_otp);
        // After a resend, the button is disabled again while a new countdown runs.
        waitFor("the resend to be done", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !resend.isEnabled();
            }
        });

        // An empty code is refused locally, before any request is made.
        click(otp, R.id.button_verify);
        assertEquals(otp.getString(R.string.validation_message_enter_otp), message());
        // The real code comes from the server. The wrong code is whichever of 1111 and 2222
        // differs from it, so the test can never type the right code by chance.
        String code = server.otpFor("0712000001");
        type(otp, R.id.edit_text_otp, code.equals("1111") ? "2222" : "1111");
        click(otp, R.id.button_verify);
        waitForMessage("The code is wrong");

        // The text holds both the code and another number. The field must end up holding only the
        // code, so the receiver has to pick the code out of the text.
        otp.sendBroadcast(new Intent("android.provider.Telephony.SMS_RECEIVED")
                .putExtra("pdus", new Object[]{smsPdu("40404", "Your code is " + code + ". Ref 99887")}));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(code, ((TextView) otp.findViewById(R.id.edit_text_otp)).getText().toString());
        // A listener stopped twice unregisters once.
        SmsReceiverManager listener = new SmsReceiverManager(otp, null);
        listener.start();
        listener.stop();
        listener.stop();
        click(otp, R.id.button_verify);
        // Verifying with the right code moves the OTP screen to SocialSignInFragment, and the user
        // is already marked signed in before any social step.
        waitForFragment(otp, SocialSignInFragment.class);
        assertTrue(AppPreferences.getBooleanPref(app, "user_logged_in"));

        // Skipping opens the main screen, and the stored user id must be the one the server gave
        // the new number.
        click(otp, R.id.text_view_skip);
        assertMainOpened(otp);
        assertEquals(server.userIdFor("0712000001"), AppPreferences.getUserData(app).userId);
    }

    @Test
    public void forgotPasswordSetsANewOneThroughTheCodeAndReturnsToSignIn() throws Exception {
        long id = account("0713000001", "secret1");
        Activity signIn = signInActivity();
        click(signIn, R.id.text_view_go_to_forget_password);
        // A number with no account is refused by the server before the registered number is tried.
        type(signIn, R.id.edit_text_forget_password_mobile_number, "0713000009");
        click(signIn, R.id.button_continue);
        waitForMessage("No account for this number");
        type(signIn, R.id.edit_text_forget_password_mobile_number, "0713000001");
        click(signIn, R.id.button_continue);
        Intent otpIntent = waitForStart(OTPActivity.class);
        assertEquals(ChangePasswordFragment.class.getName(), otpIntent.getStringExtra("className"));
        // The user id is stored as soon as the reset request succeeds, before any code is
        // verified.
        assertEquals(id, AppPreferences.getLongPref(app, "user_id"));

        OTPActivity otp = Robolectric.buildActivity(OTPActivity.class, otpIntent).setup().get();
        type(otp, R.id.edit_text_otp, server.otpFor("0713000001"));
        click(otp, R.id.button_verify);
        waitForFragment(otp, ChangePasswordFragment.class);
        // In this mode, reached through a verified code, the current-password field is hidden.
        assertFalse(otp.findViewById(R.id.edit_text_current_password).isShown());
        // The local checks run in order: a three-character password fails the length rule, then
        // two different entries fail the match rule.
        changePassword(otp, "abc", "abc");
        assertEquals(otp.getString(R.string.validation_message_password_length), message());
        changePassword(otp, "newpass1", "newpass2");
        assertEquals(otp.getString(R.string.validation_message_password_not_match), message());
        changePassword(otp, "newpass1", "newpass1");
        // On success the app returns to sign-in with FLAG_ACTIVITY_CLEAR_TOP and a className
        // naming SignInFragment, finishes the OTP screen and shows a toast.
        Intent back = waitForStart(SignInActivity.class);
        assertEquals(SignInFragment.class.getName(), back.getStringExtra("className"));
        assertTrue((back.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertTrue(otp.isFinishing());
        assertEquals("Your password was changed", ShadowToast.getTextOfLatestToast());

        // The returned intent is replayed into a new SignInActivity so the new password is proven
        // by a real sign-in.
        Activity again = Robolectric.buildActivity(SignInActivity.class, back).setup().get();
        signIn(again, "0713000001", "newpass1");
        assertMainOpened(again);
    }

    @Test
    public void signedInUserChangesThePassword() throws Exception {
        long id = account("0714000001", "secret1");
        Activity signIn = signInActivity();
        signIn(signIn, "0714000001", "secret1");
        assertMainOpened(signIn);
        // No screen offers this mode yet; it is shown as the code's no-OTP mode expects.
        BaseActivity host = signInActivity();
        host.showFragment(ChangePasswordFragment.newInstance(0), true);
        shadowOf(Looper.getMainLooper()).idle();
        type(host, R.id.edit_text_current_password, "wrong12");
        changePassword(host, "newpass1", "newpass1");
        // The wrong current password gets past the local checks and is refused by the server; only
        // the current field is retyped for the second try.
        waitForMessage("The current password is wrong");
        type(host, R.id.edit_text_current_password, "secret1");
        changePassword(host, "newpass1", "newpass1");
        assertMainOpened(host);
        assertEquals(id, AppPreferences.getUserData(app).userId);
        // The new password is confirmed directly with the server's login call, not through the UI.
        assertTrue(post("login", "{\"mobileNumber\":\"0714000001\",\"password\":\"newpass1\"}")
                .getAsJsonObject("data").get("result").getAsBoolean());
    }

    @Test
    public void socialSignInReachesTheStandInsAndClosesTheProgress() throws Exception {
        // Shown as OTPActivity shows it after a sign-up's code (that path: the sign-up test).
        Intent intent = new Intent(app, OTPActivity.class).putExtra("className", SocialSignInFragment.class.getName());
        // The mobileNumber extra is set as OTPActivity expects it at start; the verify path itself
        // is not used here.
        OTPActivity otp = Robolectric.buildActivity(OTPActivity.class, intent.putExtra("mobileNumber", "0715000001")).setup().get();
        // Idling after showFragment lets the transaction commit, so the buttons exist before they
        // are clicked.
        otp.showFragment(SocialSignInFragment.newInstance(false), true);
        shadowOf(Looper.getMainLooper()).idle();

        // The two failures are reported differently: Facebook through a message dialog, Google
        // through a toast with a code in brackets.
        click(otp, R.id.button_sign_in_facebook);
        waitForMessage("Social sign-in is not available");
        click(otp, R.id.button_sign_in_google);
        assertEquals("Google sign-in is not available (1)", ShadowToast.getTextOfLatestToast());
        // No ProgressDialog may still be showing after either failure, and the screen itself must
        // not be finishing.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            assertFalse(dialog instanceof ProgressDialog && dialog.isShowing());
        }
        assertFalse(otp.isFinishing());
    }

    @Test
    public void profileShowsTheUserSavesEditsAndTakesACroppedPicture() throws Exception {
        // startApp() leaves a signed-in user, whose stored id is used to seed the profile on the
        // server before the screen is opened.
        MainPlaybackActivity main = startApp().get();
        long id = AppPreferences.getLongPref(app, "user_id");
        post("editProfile", "{\"userId\":" + id + ",\"firstName\":\"Amani\",\"profession\":\"Teacher\","
                + "\"dob\":\"1990/05/17\",\"emailId\":\"amani@example.com\"}");
        click(main, R.id.button_edit_profile);
        waitForFragment(main, ProfileFragment.class);
        final TextView name = (TextView) main.findViewById(R.id.edit_text_name);
        // The profile loads over the network, so the name field is awaited before the other texts
        // are checked.
        waitFor("the user's data", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return name.getText().toString().equals("Amani");
            }
        });
        assertTrue(screenTexts(main).containsAll(Arrays.asList("Welcome, Amani", "Teacher", "1990/05/17", "amani@example.com")));

        type(main, R.id.edit_text_name, "Amani W");
        type(main, R.id.edit_text_profession, "Engineer");
        // An email with nothing after the @ fails the local check, so no request is sent.
        type(main, R.id.edit_text_email, "amani@");
        click(main, R.id.button_save_profile);
        assertEquals(main.getString(R.string.validation_message_enter_valid_email), message());
        type(main, R.id.edit_text_email, "amani.w@example.com");
        click(main, R.id.edit_text_dob);
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months are zero-based, so (1991, 0, 2) is 2 January 1991, which the field
        // shows as 1991/01/02.
        picker.getDatePicker().updateDate(1991, 0, 2);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("1991/01/02", ((TextView) main.findViewById(R.id.edit_text_dob)).getText().toString());
        click(main, R.id.button_save_profile);
        waitForMessage("Your profile was updated");
        // The saved profile is read back from the server, and its four fields are joined with | so
        // one assertion checks them all.
        JsonObject saved = post("userData", "{\"userId\":" + id + "}").getAsJsonObject("data");
        assertEquals("Amani W|Engineer|1991/01/02|amani.w@example.com", saved.get("firstName").getAsString() + "|"
                + saved.get("profession").getAsString() + "|" + saved.get("dob").getAsString() + "|" + saved.get("emailId").getAsString());

        // The picture: from the camera, then from the gallery, each through the crop screen.
        click(main, R.id.image_view_profile);
        // Item 0 of the picture chooser is the camera and item 1 is the gallery.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        ShadowActivity.IntentForResult camera = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        // The app must already have created exactly one file in its pictures folder for the camera
        // to write into. The test fills it with a 40x20 JPEG, as a camera would.
        File[] photos = app.getExternalFilesDir(Environment.DIRECTORY_PICTURES).listFiles();
        assertEquals(1, photos.length);
        ImageIO.write(new BufferedImage(40, 20, BufferedImage.TYPE_INT_RGB), "jpg", photos[0]);
        // The camera result carries no data intent, so the app has to use the file it created
        // before starting the camera.
        shadowOf(main).receiveResult(camera.intent, Activity.RESULT_OK, null);
        crop(main);
        // After a camera crop, the stored image path is the camera file itself, and the drawer
        // header shows the name saved above.
        assertEquals(photos[0].getAbsolutePath(), AppPreferences.getStringPref(app, "user_image_url"));
        assertEquals("Amani W", ((TextView) main.findViewById(R.id.text_view_nav_header_name)).getText().toString());

        // The file is named 7.jpg because the gallery result below points at image 7, and
        // MediaImages maps that to 7.jpg.
        File picked = new File(app.getExternalFilesDir(null), "7.jpg");
        ImageIO.write(new BufferedImage(30, 50, BufferedImage.TYPE_INT_RGB), "jpg", picked);
        // The picked file's bytes are kept to prove afterwards that cropping does not rewrite it.
        byte[] original = Files.readAllBytes(picked.toPath());
        // The provider is registered under the MediaStore authority "media", so the app's lookup
        // of the picked document is answered by MediaImages.
        Robolectric.buildContentProvider(MediaImages.class).create("media");
        click(main, R.id.image_view_profile);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        ShadowActivity.IntentForResult gallery = shadowOf(main).getNextStartedActivityForResult();
        // The gallery is opened through the document picker, and the result is a media documents
        // URI whose document id is image%3A7.
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, gallery.intent.getAction());
        shadowOf(main).receiveResult(gallery.intent, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://com.android.providers.media.documents/document/image%3A7")));
        crop(main);
        // The picked photo is left as it was; the crop is the app's own file.
        assertArrayEquals(original, Files.readAllBytes(picked.toPath()));
        File cropped = new File(AppPreferences.getStringPref(app, "user_image_url"));
        // The gallery crop is written next to the camera photo in the pictures folder, under a
        // different, non-empty file.
        assertEquals(photos[0].getParentFile(), cropped.getParentFile());
        assertTrue(cropped.length() > 0 && !cropped.equals(photos[0]));
    }

    /** The gallery's images as MediaStore lists them: image n is the file n.jpg. */
    public static class MediaImages extends ContentProvider {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            // The cursor always has one row, the file for the first selection argument, whatever
            // column names the projection asks for. args must be non-null with at least one
            // element, or this throws.
            MatrixCursor cursor = new MatrixCursor(projection);
            cursor.addRow(new Object[]{new File(getContext().getExternalFilesDir(null), args[0] + ".jpg").getAbsolutePath()});
            return cursor;
        }

        /**
         * The other ContentProvider operations do nothing; only query is ever used by the app
         * here.
         */
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /** The crop screen the profile started: "Crop", and its result back to the profile. */
    private static void crop(Activity main) {
        // This takes the next intent started for a result, so it must be called right after the
        // picture source's result, before anything else is started for a result.
        ShadowActivity.IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
        CropImageActivity crop = Robolectric.buildActivity(CropImageActivity.class, request.intent).setup().get();
        // The crop button is found by its visible text instead of an id.
        clickText(crop.getWindow().getDecorView(), "Crop");
        assertEquals(Activity.RESULT_OK, shadowOf(crop).getResultCode());
        // The crop screen's result intent is handed back to the profile under the original
        // request, as the system would deliver it, and the looper is idled so the profile handles
        // it.
        shadowOf(main).receiveResult(request.intent, Activity.RESULT_OK, shadowOf(crop).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void settingsLoadAndSaveTheStreamingQuality() throws Exception {
        MainPlaybackActivity main = startApp().get();
        long id = AppPreferences.getLongPref(app, "user_id");
        // The server holds MEDIUM before the screen opens, so the value shown must come from the
        // server and not from a default.
        post("updateUserSetting", "{\"userId\":" + id + ",\"streamingQuality\":\"MEDIUM\"}");
        RecyclerView drawer = (RecyclerView) main.findViewById(R.id.nav_recycler_view);
        // The Settings row is near the end of the drawer. Scrolling there and letting 100 ms pass
        // gets that row into the view tree so clickText can find it.
        drawer.scrollToPosition(drawer.getAdapter().getItemCount() - 1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        clickText(drawer, main.getString(R.string.menu_settings));
        waitForFragment(main, SettingsFragment.class);
        final TextView medium = (TextView) main.findViewById(R.id.text_view_quality_medium);
        // The selected quality is marked by a Boolean.TRUE tag on its row.
        waitFor("the quality from the server", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return Boolean.TRUE.equals(medium.getTag());
            }
        });
        assertEquals("MEDIUM", AppActions.getStreamQuality(app));

        // Each pick must reach both the local preference and the server before the next step.
        click(main, R.id.text_view_quality_high);
        waitForQuality(id, "HIGH");
        // Turning the switch on hides the manual choices and sets AUTO.
        click(main, R.id.switch_audio_quality);
        assertFalse(main.findViewById(R.id.linear_layout_audio_quality).isShown());
        waitForQuality(id, "AUTO");
        // A quality change leaves the notification setting as it was.
        assertTrue(post("userSetting", "{\"userId\":" + id + "}").getAsJsonObject("data").get("notificationEnabled").getAsBoolean());

        // Each legal row opens a WebViewFragment. The end of its last loaded URL tells which page
        // it is, and back returns to settings for the next row.
        for (int row : new int[]{R.id.text_view_tearms_of_use, R.id.text_view_privacy_policy}) {
            click(main, row);
            waitForFragment(main, WebViewFragment.class);
            String page = shadowOf(((WebViewFragment) main.getFragmentManager().findFragmentById(R.id.frame_layout_base)).webView).getLastLoadedUrl();
            assertTrue(page, page.endsWith(row == R.id.text_view_privacy_policy ? "/app/privacy" : "/app/terms"));
            main.onBackPressed();
            shadowOf(Looper.getMainLooper()).idle();
        }
        click(main, R.id.ic_fb);
        // The social icon starts an outside activity whose data is a fixed page address.
        assertEquals("https://www.facebook.com/examplebrand/", shadowOf(app).getNextStartedActivity().getDataString());
    }

    @Test
    public void unsubscribeFromTheDrawerAsksFirstAndShowsTheServersAnswer() throws Exception {
        // A subscriber is registered by MSISDN and marked subscribed on the server, so the drawer
        // button starts out reading UnSubscribe.
        post("userRegistration", "{\"msisdn\":\"254700000001\"}");
        server.markSubscribed("254700000001");
        MainPlaybackActivity main = startApp().get();
        final Button button = (Button) main.findViewById(R.id.button_subscribe);
        assertEquals(main.getString(R.string.UnSubscribe), button.getText().toString());

        // The first prompt is answered with the negative button, which closes it without
        // unsubscribing.
        click(main, R.id.button_subscribe);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Ended elsewhere meanwhile (the billing server's own call): its answer changes nothing.
        post("Unsubscribe", "{\"msisdn\":\"254700000001\"}");
        unsubscribe(main);
        waitForMessage("You are not subscribed");
        // The stored status must still be SUBSCRIBED after the server's "not subscribed" answer.
        assertEquals(SubscriptionDetails.SUBSCRIBED, AppPreferences.getIntPref(app, "status"));

        // Once the server holds the subscriber again, a confirmed unsubscribe succeeds: it stores
        // UNSUBSCRIBED and the button is relabelled Subscribe.
        server.markSubscribed("254700000001");
        unsubscribe(main);
        waitForMessage("You have been unsubscribed");
        assertEquals(SubscriptionDetails.UNSUBSCRIBED, AppPreferences.getIntPref(app, "status"));
        waitFor("the Subscribe button", () -> main.getString(R.string.Subscribe).equals(
                ((Button) main.findViewById(R.id.button_subscribe)).getText().toString()));
    }

    @Test
    public void otpScreenShowsAnErrorWhenTheServerFails() throws Exception {
        // Port 0 lets the OS pick a free port. Every request gets a 500 and, because of the -1
        // length, no body.
        HttpServer failing = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        failing.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                exchange.sendResponseHeaders(500, -1);
                exchange.close();
            }
        });
        failing.start();
        // The app is pointed at the failing server through the stored server_url preference.
        AppPreferences.setStringPref(app, "server_url", "http://127.0.0.1:" + failing.getAddress().getPort() + "/");
        Intent intent = new Intent(app, OTPActivity.class).putExtra("className", SocialSignInFragment.class.getName());
        OTPActivity otp = Robolectric.buildActivity(OTPActivity.class, intent.putExtra("mobileNumber", "0716000001")).setup().get();
        try {
            type(otp, R.id.edit_text_otp, "1234");
            click(otp, R.id.button_verify);
            waitForMessage(otp.getString(R.string.message_something_went_wrong));
            // The first error dialog is dismissed; otherwise a dialog still showing with the same
            // text would satisfy the next wait even if resend raised no error.
            ShadowDialog.getLatestDialog().dismiss();
            // Sixty-one seconds ends the resend countdown, so the resend button can be clicked.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
            click(otp, R.id.button_resend_otp);
            waitForMessage(otp.getString(R.string.message_something_went_wrong));
            assertFalse(otp.isFinishing());
        } finally {
            // The failing server is stopped even when an assertion fails, which frees its port.
            failing.stop(0);
        }
    }

    @Test
    public void screensLeftBeforeTheirRepliesArriveStayQuietAndAQualityChangeIsStillKept() throws Exception {
        account("0717000001", "secret1");
        // Each screen sends its request and is left at once (back ends the sign-in activity).
        ActivityController<SignInActivity> forgot = signInScreen();
        click(forgot.get(), R.id.text_view_go_to_forget_password);
        type(forgot.get(), R.id.edit_text_forget_password_mobile_number, "0717000001");
        sendAndLeave(forgot, R.id.button_continue);
        ActivityController<SignInActivity> signUp = signInScreen();
        click(signUp.get(), R.id.text_view_go_to_signup);
        type(signUp.get(), R.id.edit_text_signup_mobile_number, "0717000002");
        sendAndLeave(signUp, R.id.button_sign_up);
        ActivityController<SignInActivity> signIn = signInScreen();
        type(signIn.get(), R.id.edit_text_login_mobile_number, "0717000001");
        type(signIn.get(), R.id.edit_text_login_password, "secret1");
        sendAndLeave(signIn, R.id.button_sign_in);
        // The sign-up's code appearing on the server shows its request was handled. idle(1000)
        // then gives the other late replies time to reach the destroyed screens.
        waitFor("the sign-up's code", () -> server.otpFor("0717000002") != null);
        idle(1000);
        // None of those replies may start an activity or mark the user signed in.
        assertEquals(null, shadowOf(app).getNextStartedActivity());
        assertFalse(AppPreferences.getBooleanPref(app, "user_logged_in"));

        // Settings: a change the server takes is kept, and one that fails says nothing, once the
        // user has gone home.
        MainPlaybackActivity main = startApp().get();
        long id = AppPreferences.getLongPref(app, "user_id");
        post("updateUserSetting", "{\"userId\":" + id + ",\"streamingQuality\":\"MEDIUM\"}");
        // HIGH is picked and the user goes home at once; the change must still reach both the
        // preference and the server.
        openSettings(main).findViewById(R.id.text_view_quality_high).performClick();
        main.onItemSelected(main.getString(R.string.menu_home));
        main.getFragmentManager().executePendingTransactions();
        waitForQuality(id, "HIGH");
        View settings = openSettings(main);
        // With the server stopped, the LOW request fails after the user has left. The stored
        // quality therefore stays at the last value the server accepted.
        server.stop();
        settings.findViewById(R.id.text_view_quality_low).performClick();
        main.onItemSelected(main.getString(R.string.menu_home));
        main.getFragmentManager().executePendingTransactions();
        idle(1000);
        assertEquals("HIGH", AppActions.getStreamQuality(app));
    }

    // ---- helpers ----

    /** Sends the screen's request and leaves at once, before the reply comes. */
    private static void sendAndLeave(ActivityController<?> screen, int button) {
        // The click sends the request, and back plus the controller's pause, stop and destroy end
        // the activity while the request is still outstanding.
        screen.get().findViewById(button).performClick();
        screen.get().onBackPressed();
        screen.pause().stop().destroy();
    }

    /** The settings screen from the drawer, once it shows the server's quality. */
    private static View openSettings(MainPlaybackActivity main) {
        // The wait accepts MEDIUM or HIGH because this is called both before and after HIGH has
        // been saved.
        RecyclerView drawer = (RecyclerView) main.findViewById(R.id.nav_recycler_view);
        drawer.scrollToPosition(drawer.getAdapter().getItemCount() - 1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        clickText(drawer, main.getString(R.string.menu_settings));
        waitForFragment(main, SettingsFragment.class);
        final View settings = main.getFragmentManager().findFragmentById(R.id.frame_layout_base).getView();
        waitFor("the quality from the server", () -> Boolean.TRUE.equals(settings.findViewById(R.id.text_view_quality_medium).getTag())
                || Boolean.TRUE.equals(settings.findViewById(R.id.text_view_quality_high).getTag()));
        return settings;
    }

    private static void unsubscribe(Activity main) {
        click(main, R.id.button_subscribe);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /** SignInActivity as the launcher opens it from its own entry. */
    private SignInActivity signInActivity() {
        return signInScreen().get();
    }

    private ActivityController<SignInActivity> signInScreen() {
        // Each call builds a new activity from the launcher intent, so an earlier activity that
        // has finished is never reused.
        return Robolectric.buildActivity(SignInActivity.class, launcherIntent(app, SignInActivity.class)).setup();
    }

    private void signIn(Activity activity, String number, String password) {
        type(activity, R.id.edit_text_login_mobile_number, number);
        type(activity, R.id.edit_text_login_password, password);
        click(activity, R.id.button_sign_in);
    }

    /**
     * The signing-in screen finishes when it starts the main screen. Only after that is the next
     * started activity taken. getNextStartedActivity consumes that intent, and it must be
     * MainPlaybackActivity.
     */
    private void assertMainOpened(final Activity from) {
        waitFor("the main screen", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return from.isFinishing();
            }
        });
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(MainPlaybackActivity.class.getName(), next.getComponent().getClassName());
    }

    private static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    /**
     * The click fails at once if the id is not in the current layout. It idles the main looper so
     * handlers posted by the click run before the caller's checks.
     */
    private static void click(Activity activity, int id) {
        View view = activity.findViewById(id);
        assertNotNull(view);
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The app's messages are dialogs (BaseFragment.showMessage). */
    private static String message() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Returns null when no dialog was shown, when the latest one is no longer showing, or when
        // it has no message view, so a dismissed message never matches.
        TextView text = dialog == null || !dialog.isShowing() ? null : (TextView) dialog.findViewById(android.R.id.message);
        return text == null ? null : text.getText().toString();
    }

    private static void waitForMessage(final String text) {
        waitFor("message " + text, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return text.equals(message());
            }
        });
    }

    private static void changePassword(Activity activity, String password, String confirm) {
        type(activity, R.id.edit_text_new_password, password);
        type(activity, R.id.edit_text_confirm_password, confirm);
        click(activity, R.id.button_save_password);
    }

    private Intent waitForStart(final Class<?> activity) {
        // The intent is kept in a one-element array because the anonymous Callable can only
        // capture final locals; it also keeps a match found on an earlier poll.
        final Intent[] started = new Intent[1];
        waitFor(activity.getSimpleName() + " to start", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Each poll consumes one started intent. Intents for other activities are dropped,
                // so the first matching start is the one returned.
                Intent next = shadowOf(app).getNextStartedActivity();
                if (next != null && next.getComponent() != null && next.getComponent().getClassName().equals(activity.getName())) {
                    started[0] = next;
                }
                return started[0] != null;
            }
        });
        return started[0];
    }

    private static void waitForFragment(final Activity activity, final Class<? extends Fragment> type) {
        waitFor(type.getSimpleName(), new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Only the fragment in frame_layout_base is checked, so a fragment shown in
                // another container does not count.
                return type.isInstance(activity.getFragmentManager().findFragmentById(R.id.frame_layout_base));
            }
        });
    }

    /** A GSM SMS-DELIVER PDU with a 7-bit body (letters, digits and spaces are ASCII in GSM 7-bit). */
    private static byte[] smsPdu(String from, String body) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Header bytes come first, then the sender's digit count, which is 5 for 40404.
        out.write(0x00);
        out.write(0x04);
        out.write(from.length());
        out.write(0x81);
        // Digits are packed two per byte, the later digit in the high nibble, with 0xF filling the
        // last high nibble when the count is odd: 40404 becomes 0x04, 0x04, 0xF4. from must
        // contain only digits.
        for (int i = 0; i < from.length(); i += 2) {
            int high = i + 1 < from.length() ? from.charAt(i + 1) - '0' : 0xF;
            out.write(high << 4 | (from.charAt(i) - '0'));
        }
        out.write(0x00);
        out.write(0x00);
        out.write(new byte[]{0x42, 0x21, 0x51, 0x21, 0x00, 0x00, 0x00}, 0, 7);
        // The length byte counts characters, not bytes, and write keeps only the low eight bits,
        // so the body must be at most 255 characters.
        out.write(body.length());
        int bits = 0;
        int acc = 0;
        // Each character's low seven bits go in at the current bit offset, and every whole byte is
        // flushed. For example, "Yo": 0x59 gives 7 bits, then 0x6F<<7 makes acc 0x37D9 at 14 bits;
        // 0xD9 is written, leaving 0x37 at 6 bits.
        for (char c : body.toCharArray()) {
            acc |= (c & 0x7F) << bits;
            bits += 7;
            while (bits >= 8) {
                out.write(acc & 0xFF);
                acc >>= 8;
                bits -= 8;
            }
        }
        // Any leftover bits go out in a final, partly filled byte, such as 0x37 in the example
        // above.
        if (bits > 0) {
            out.write(acc & 0xFF);
        }
        return out.toByteArray();
    }

    private void waitForQuality(final long id, final String quality) {
        waitFor("quality " + quality, new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                // Both the app's preference and the server's stored setting must hold the quality,
                // so a change saved only locally keeps the wait going.
                return quality.equals(AppActions.getStreamQuality(app)) && quality.equals(
                        post("userSetting", "{\"userId\":" + id + "}").getAsJsonObject("data").get("streamingQuality").getAsString());
            }
        });
    }

    /** Clicks the clickable view holding the given text, as a finger on it would. */
    private static void clickText(View root, String text) {
        View view = find(root, text);
        assertNotNull(text, view);
        // The walk climbs from the matching text view to the first ancestor that has a click
        // listener, so the text must sit inside some clickable view.
        while (!view.hasOnClickListeners()) {
            view = (View) view.getParent();
        }
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static View find(View view, String text) {
        // contentEquals compares the characters of any CharSequence, so styled text matches plain
        // text.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            // The search is depth-first with children in order, and the first match wins.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** An account with a password, made over the server's own account calls. */
    private long account(String number, String password) throws IOException {
        // The account is signed up, verified with the server's own code, and then given its
        // password, with the code used as the current password; the new user id is returned.
        long id = post("signup", "{\"mobileNumber\":\"" + number + "\"}").getAsJsonObject("data").get("userId").getAsLong();
        String otp = server.otpFor(number);
        // The code is placed in the JSON unquoted, so it is sent as a number.
        post("verifyOtp", "{\"otp\":" + otp + ",\"userId\":" + id + "}");
        post("changePassword", "{\"userId\":" + id + ",\"currentPassword\":\"" + otp + "\",\"newPassword\":\""
                + password + "\",\"confirmPassword\":\"" + password + "\"}");
        return id;
    }

    private JsonObject post(String path, String json) throws IOException {
        Request request = new Request.Builder().url(server.url() + path)
                .post(RequestBody.create(MediaType.get("application/json"), json)).build();
        // A new OkHttpClient is made for each call, and try-with-resources closes the response.
        // The body must be a JSON object or getAsJsonObject throws.
        try (Response response = new OkHttpClient().newCall(request).execute()) {
            return new JsonParser().parse(response.body().string()).getAsJsonObject();
        }
    }
}
