/*
 * Shows and edits the user's profile: loadUserData fetches the user from the API, fills the form
 * and caches the data in AppPreferences, and saveProfile sends the edited fields back and updates
 * that cache. The image flow runs from the permission check to the source dialog, then to the
 * camera or a picker, then to onActivityResult. There it resolves a source file, points imagePath
 * at a new file of the app's own and starts the crop; the crop result is shown and imagePath is
 * stored. imagePath is the state shared across these steps and is carried through recreation by
 * the saved instance state. Views are bound in onCreateView before onActivityCreated adds
 * listeners and starts both loads, which touch those views.
 */
package com.veltavex.beatz.ui.fragment;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.veltavex.beatz.R;
import com.veltavex.beatz.analytics.AnalyticsTracker;
import com.veltavex.beatz.net.dto.model.UserData;
import com.veltavex.beatz.net.dto.request.SaveProfileRequest;
import com.veltavex.beatz.net.dto.response.BasicResponse;
import com.veltavex.beatz.net.dto.response.UserDataResponse;
import com.veltavex.beatz.ui.activity.BaseActivity;
import com.veltavex.beatz.ui.activity.NavDrawerActivity;
import com.veltavex.beatz.util.ApiFactory;
import com.veltavex.beatz.util.AppActions;
import com.veltavex.beatz.util.AppPreferences;
import com.veltavex.beatz.util.ImageLoader;
import com.veltavex.beatz.util.NetworkUtils;
import com.veltavex.beatz.util.TimeUtils;
import com.theartofdev.edmodo.cropper.CropImage;
import com.theartofdev.edmodo.cropper.CropImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Profile screen. It loads and edits the user's name, profession, date of birth and email, and
 * sets a profile image from the camera, gallery or document picker. The image is cropped into a
 * file in the app's own pictures folder and its path is stored under "user_image_url".
 */
public class ProfileFragment extends BaseFragment
{
    /**
     * Used only for the Log.e lines in onActivityResult.
     */
    private static final String TAG = ProfileFragment.class.getSimpleName();

    /**
     * These codes and the literal 103 of the document picker route results in onActivityResult.
     * They must stay distinct from each other and from the crop library's request code, or a
     * result would reach the wrong branch.
     */
    private final int captureRequestCode = 101;
    private final int galleryRequestCode = 102;

    private ImageView profileImage;
    private TextView personNameText;
    private ImageView backgroundImage;
    private EditText nameInput;
    private EditText professionInput;
    private TextView dobText;
    private EditText emailInput;
    private Button saveButton;
    private LinearLayout noNetworkLayout;
    private ScrollView scrollView;
    private Button unsubscribeButton;
    private Button retryButton;

    /**
     * Starts as "". The camera option points it at the capture file. The gallery and document
     * branches first set it to the picked image's path and then to a fresh crop target.
     */
    private String imagePath = "";

    /**
     * Null until loadUserData succeeds; saveProfile then takes the user id from the stored
     * "user_id" instead.
     */
    private UserData userData;
    /**
     * DOB string in slash format. It is set in the DOB click handler before the picker opens, so
     * the picker's OK handler can compare against it without a null check.
     */
    private String selectedDate;
    /**
     * Created on the first DOB click and then shared with showDatePicker's OK handler, which
     * writes the picked date back into it.
     */
    private Calendar calendar;
    private String placeholder = "";

    /**
     * The framework re-creates fragments through this no-argument constructor, so arguments must
     * not be passed in a constructor.
     */
    public ProfileFragment()
    {

    }

    /**
     * Takes no arguments; each call returns a fresh fragment with empty state.
     */
    public static ProfileFragment newInstance()
    {
        return new ProfileFragment();
    }

    /**
     * Callers must set imagePath to the crop destination before calling. For a camera photo that
     * is the captured file itself, so the crop overwrites it. Passing this to start() sends the
     * result to this fragment rather than only to the activity.
     */
    private void startCrop(Uri imageUri)
    {
        // The crop is written to the file at imagePath, which then names the cropped image. The
        // result comes back to this fragment's onActivityResult with request code 203.
        CropImage.
                activity(imageUri).
                setGuidelines(CropImageView.Guidelines.ON).
                setFixAspectRatio(true).
                setActivityTitle("Profile Picture").
                setMultiTouchEnabled(true)
                .setOutputUri(Uri.fromFile(new File(imagePath)))
                .start(getActivity(),this);
    }

    /**
     * The dialog gets a null date listener and its own OK and Cancel buttons, so the date is read
     * from the DatePicker only when OK is pressed.
     */
    private void showDatePicker(Calendar calendar)
    {
        DatePickerDialog pickerDialog;
        // Only devices below Lollipop get the explicit dark device theme; newer ones use the
        // default dialog theme.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            pickerDialog = new DatePickerDialog(getActivity(),
                    AlertDialog.THEME_DEVICE_DEFAULT_DARK, null,
                    calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DATE));
        } else {
            pickerDialog = new DatePickerDialog(getActivity(),
                    null, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DATE));
        }

        pickerDialog.setCancelable(true);
        pickerDialog.setCanceledOnTouchOutside(true);

        // pickerDialog is assigned in two branches and is not final, so the anonymous listeners
        // need this final copy.
        final DatePickerDialog finalDatePickerDialog = pickerDialog;
        pickerDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.dialog_ok),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // set(year, month, day) keeps the calendar's time of day. DatePicker
                        // months are zero-based like Calendar's, so no shift is needed.
                        ProfileFragment.this.calendar.set(
                                finalDatePickerDialog.getDatePicker().getYear(),
                                finalDatePickerDialog.getDatePicker().getMonth(),
                                finalDatePickerDialog.getDatePicker().getDayOfMonth());
                        // If the picked date formats the same as the current selection, nothing
                        // changes and the dialog just closes. Otherwise the text is updated and
                        // focus moves on to the email field.
                        if (!selectedDate.equalsIgnoreCase(TimeUtils.formatSlashDate(ProfileFragment.this.calendar
                                .getTimeInMillis()))) {
                            selectedDate = TimeUtils.formatSlashDate(ProfileFragment.this.calendar.getTimeInMillis());
                            dobText.setText(selectedDate);
                            emailInput.requestFocus();
                        }
                        finalDatePickerDialog.dismiss();
                    }
                });
        pickerDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.dialog_cancel),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        finalDatePickerDialog.dismiss();
                    }
                });
        pickerDialog.show();
    }

    /**
     * Offers three options by text. The tapped entry is matched against items[0] to items[2] to
     * choose between camera, picker and cancel.
     */
    private void showImageSourceDialog()
    {
        final CharSequence[] items = {
                getString(R.string.option_take_photo), getString(R.string.option_choose_from_gallery),
                getString(R.string.dialog_cancel)};

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.add_photo);
        builder.setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int item) {
                try {
                    if (items[item].equals(items[0])) {
                        Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                        File cameraFile = createImageFile();
                        imagePath = cameraFile.getAbsolutePath();
                        cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, Build.VERSION.SDK_INT < Build.VERSION_CODES.N ? Uri.fromFile
                                (cameraFile) : FileProvider.getUriForFile(getActivity(), getActivity
                                ().getPackageName() + ".fileprovider", cameraFile));
                        startActivityForResult(cameraIntent, captureRequestCode);
                    } else if (items[item].equals(items[1])) {
                        // Below KitKat the result comes back as galleryRequestCode. From KitKat
                        // on, the document picker is used and its result comes back as 103.
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                            Intent intent = new Intent();
                            intent.setType("image/*");
                            intent.setAction(Intent.ACTION_GET_CONTENT);
                            startActivityForResult(intent, galleryRequestCode);
                        } else {
                            Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                            intent.addCategory(Intent.CATEGORY_OPENABLE);
                            intent.setType("image/*");
                            startActivityForResult(intent, 103);
                        }
                    } else if (items[item].equals(items[2])) {
                        dialog.dismiss();
                    }
                } catch (Exception e) {
                    // Covers failures such as an IOException from createImageFile or a missing
                    // camera app; no activity is started then.
                    showSnackbar(getString(R.string.message_something_went_wrong));
                }

            }
        });
        builder.show();
    }

    /**
     * Creates an empty file in the app's external pictures folder. The timestamp uses Locale.US so
     * its digits stay ASCII. createTempFile adds a unique part to the name, so two calls in the
     * same second do not clash.
     */
    private File createImageFile() throws IOException
    {
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
        String imageFileName = "JPEG_" + timeStamp + "_";
        File storageDir = getActivity().getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        return File.createTempFile(imageFileName, ".jpg", storageDir);
    }

    /**
     * Returns true when connected. When offline, it hides the form and the save button, shows the
     * no-network layout and arms the retry button. Only a successful loadUserData switches the
     * layout back.
     */
    private boolean checkConnectivity()
    {
        boolean result = false;
        if (!NetworkUtils.isConnected(getActivity())){
            noNetworkLayout.setVisibility(View.VISIBLE);
            scrollView.setVisibility(View.GONE);
            saveButton.setVisibility(View.GONE);
            retryButton.setOnClickListener(retryClickListener);
        } else {
            result = true;
        }
        return result;
    }

    /**
     * A field initializer, so it exists before any view is bound. A retry runs the full load
     * again, including this connectivity check.
     */
    private View.OnClickListener retryClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            loadUserData();
        }
    };

    /**
     * Chooses the MediaStore table that the document branch queries by id. It is external when
     * storage is mounted and internal otherwise.
     */
    private Uri getMediaUri()
    {
        Uri mediaUri;
        if (!Environment.getExternalStorageState().equalsIgnoreCase(Environment.MEDIA_MOUNTED)) {
            mediaUri = MediaStore.Images.Media.INTERNAL_CONTENT_URI;
        } else {
            mediaUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        }
        return mediaUri;
    }

    /**
     * An empty stored path means no image has been cropped yet, and the placeholders stay. Any
     * exception, such as a failed cast when the host is not a NavDrawerActivity, is only logged.
     */
    private void loadSavedImage()
    {
        try {
            String filepath = AppPreferences.getStringPref(getActivity(), "user_image_url");
            if (!filepath.isEmpty()) {
                Uri internalUri = Uri.fromFile(new File(filepath));
                ImageLoader.loadImage(getActivity(), profileImage, internalUri, R.drawable.thumbnail);
                ImageLoader.loadImage(getActivity(), backgroundImage, internalUri, R.drawable.thumbnail);
                ((NavDrawerActivity) getActivity()).updateMenuItems();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Does nothing when the fragment is detached. When offline, it returns after checkConnectivity
     * swaps the layout. The retry button is disabled while the request runs so taps cannot start a
     * second call, and each callback path re-enables it.
     */
    public void loadUserData()
    {
        if (getActivity() != null && isAdded()) {
            if (!checkConnectivity()) {
                return;
            }
            retryButton.setEnabled(false);
            Call<UserDataResponse> call = ApiFactory.createApi(getActivity()).userData();
            showProgress();
            call.enqueue(new Callback<UserDataResponse>() {
                @Override
                public void onResponse(Call<UserDataResponse> call, Response<UserDataResponse> response) {
                    try {
                        // The response can arrive after the fragment was detached. A null activity
                        // then skips all view work.
                        if (getActivity() !=null) {
                            dismissDialog();
                            UserDataResponse baseResponse = response.body();
                            // Retrofit gives a null body for unsuccessful HTTP responses, so these
                            // show the generic message.
                            if (baseResponse == null) {
                                showMessage(getString(R.string.message_something_went_wrong));
                            } else if (baseResponse.data.result) {
                                userData = baseResponse.data;
                                try {
                                    // A missing or malformed subscriptionEndDate is only logged,
                                    // and the form is still filled.
                                    TimeUtils.dateFormat.parse(userData.subscriptionEndDate).getTime();
                                } catch (ParseException | NullPointerException e) {
                                    e.printStackTrace();
                                }
                                nameInput.setText(userData.firstName);
                                professionInput.setText(userData.profession);
                                dobText.setText(userData.dob);
                                emailInput.setText(userData.emailId);
                                personNameText.setText(String.format(getString(R.string.message_user_welcome),
                                        userData.firstName));
                                // Caching here is what saveProfile later reads back through
                                // getUserData to apply a successful edit.
                                AppPreferences.saveUserData(getActivity(), userData);
                                ((NavDrawerActivity) getActivity()).updateMenuItems();
                                // Reverses the offline layout set by checkConnectivity.
                                noNetworkLayout.setVisibility(View.GONE);
                                scrollView.setVisibility(View.VISIBLE);
                                saveButton.setVisibility(View.VISIBLE);
                            } else {
                                // The server's own error text is shown when it reports result
                                // false.
                                showMessage(baseResponse.data.error);
                            }
                            retryButton.setEnabled(true);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFailure(Call<UserDataResponse> call, Throwable t) {
                    // Network-level failures show the generic message and allow retrying.
                    if (getActivity() != null) {
                        dismissDialog();
                        showMessage(getString(R.string.message_something_went_wrong));
                        retryButton.setEnabled(true);
                    }
                }
            });
        }
    }

    /**
     * Sends the current field texts. Email is optional: "" passes, while a non-empty value such as
     * "abc" must pass isValidEmail or the request is not sent. The DOB is sent as the displayed
     * slash-format string.
     */
    public void saveProfile()
    {
        if (getActivity() !=null && isAdded()) {
            if (!NetworkUtils.isConnected(getActivity())) {
                showSnackbar(getString(R.string.no_internet_connection));
                return;
            }

            final String name = nameInput.getText().toString();
            final String profession = professionInput.getText().toString();
            final String dob = dobText.getText().toString();
            final String email = emailInput.getText().toString();

            if (!TextUtils.isEmpty(email) && !AppActions.isValidEmail(email)) {
                showMessage(getString(R.string.validation_message_enter_valid_email));
                emailInput.requestFocus();
                return;
            }

            // Disabled until a callback runs, which keeps repeated taps from sending duplicate
            // edits.
            saveButton.setEnabled(false);

            SaveProfileRequest saveProfileRequest = new SaveProfileRequest();
            saveProfileRequest.firstName = name;
            saveProfileRequest.profession = profession;
            saveProfileRequest.dob = dob;
            saveProfileRequest.emailId = email;
            // The id is sent as a string: the loaded user's id when present, otherwise the long
            // stored under "user_id".
            saveProfileRequest.userId = userData == null ? String.valueOf(AppPreferences.getLongPref(getActivity(), "user_id"))  : String.valueOf(userData.userId);

            Call<BasicResponse> responseCall = ApiFactory.createApi(getActivity()).editProfile(saveProfileRequest);
            showProgress();
            responseCall.enqueue(new Callback<BasicResponse>() {
                @Override
                public void onResponse(Call<BasicResponse> call, Response<BasicResponse> response) {
                    try {
                        if (getActivity() != null) {
                            dismissDialog();
                            BasicResponse baseResponse = response.body();
                            if (baseResponse == null) {
                                showMessage(getString(R.string.message_something_went_wrong));
                            } else if (baseResponse.data.result) {
                                // On success, the cached user is updated with the values that were
                                // sent, so the cache matches the server without a reload. userId
                                // is taken from the stored "user_id".
                                UserData userData = AppPreferences.getUserData(getActivity());
                                userData.firstName = name;
                                userData.profession = profession;
                                userData.dob = dob;
                                userData.emailId = email;
                                userData.userId = AppPreferences.getLongPref(getActivity(), "user_id");
                                AppPreferences.saveUserData(getActivity(), userData);
                                showMessage(baseResponse.data.success);
                            } else {
                                showMessage(baseResponse.data.error);
                            }
                            // Re-enabled after every parsed response, success or error.
                            saveButton.setEnabled(true);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        showMessage(getString(R.string.message_something_went_wrong));
                    }
                }

                @Override
                public void onFailure(Call<BasicResponse> call, Throwable t) {
                    try {
                        if (getActivity() != null) {
                            // Network failures re-enable saving so the user can try again.
                            saveButton.setEnabled(true);
                            dismissDialog();
                            showMessage(getString(R.string.message_something_went_wrong));
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }
    /**
     * Shows the cached image first, then fetches fresh data and wires the listeners. The views
     * used here were bound in onCreateView, which runs earlier.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        setBackEnabled(false);
        loadSavedImage();
        loadUserData();

        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BaseActivity.hideKeyboard(getActivity());
                saveProfile();
            }
        });

        // Turning off long-click removes the text-selection menu, so the DOB is changed through
        // the picker.
        dobText.setLongClickable(false);
        dobText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The calendar is built once and reused, so later opens start from the last picked
                // date. An empty DOB defaults to 1 January 2000, keeping the current time of
                // day.
                if (calendar == null) {
                    calendar = Calendar.getInstance();
                    // This local shadows the dobText field, so the field is reached through
                    // ProfileFragment.this.
                    String dobText = ProfileFragment.this.dobText.getText().toString();
                    if (TextUtils.isEmpty(dobText)) {
                        calendar.set(Calendar.DAY_OF_MONTH, 1);
                        calendar.set(Calendar.MONTH, Calendar.JANUARY);
                        calendar.set(Calendar.YEAR, 2000);
                        selectedDate = TimeUtils.formatSlashDate(calendar.getTimeInMillis());
                    } else {
                        selectedDate = dobText;
                        // Uses the same slash format that the picker's OK handler writes, so a
                        // date picked earlier round-trips.
                        Date date = TimeUtils.parseSlashDate(selectedDate);
                        calendar.setTime(date);
                    }
                }
                showDatePicker(calendar);
            }
        });

        profileImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The image flow is gated on WRITE_EXTERNAL_STORAGE, which API 33+ no longer grants
                // (nor needs for the app's own pictures folder). On API 23+ the fragment requests it
                // itself, so the result reaches onRequestPermissionsResult below. Below 23 the
                // request goes through the activity.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU || ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE) ==
                        PackageManager
                                .PERMISSION_GRANTED) {
                    showImageSourceDialog();
                } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    // Request code 1001 is matched in onRequestPermissionsResult, which opens the
                    // source dialog once the permission is granted.
                    requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                            1001);
                } else {
                    ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission
                            .WRITE_EXTERNAL_STORAGE}, 1001);
                }
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        try {
            // 203: result of the crop screen, 204: crop error result
            if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {
                // Reads the crop library's result out of the returned intent; it is used for both
                // success and error.
                CropImage.ActivityResult result = CropImage.getActivityResult(data);
                if (resultCode == Activity.RESULT_OK) {
                    Uri resultUri = result.getUri();
                    ImageLoader.loadImage(getActivity(), profileImage, resultUri, R.drawable.thumbnail);
                    ImageLoader.loadImage(getActivity(), backgroundImage, resultUri, R.drawable.thumbnail);
                    Log.e(TAG, resultUri + "");
                    if (getActivity() != null) {
                        // imagePath is stored rather than resultUri. This works because startCrop
                        // always writes its output to the file at imagePath, and loadSavedImage
                        // reads this key on the next visit.
                        AppPreferences.setStringPref(getActivity(), "user_image_url", imagePath);
                        ((NavDrawerActivity) getActivity()).updateMenuItems();
                    }
                } else if (resultCode == CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE) {
                    Exception error = result.getError();
                    Log.e(TAG, error.toString());
                }
            } else if (requestCode == captureRequestCode) {
                if (resultCode == Activity.RESULT_OK) {
                    // imagePath still names the capture file, or has been restored from the saved
                    // state if the fragment was recreated. The crop reads from and writes to this
                    // same file.
                    Uri imageUri = Uri.fromFile(new File(imagePath));
                    startCrop(imageUri);
                }
            } else if (requestCode == galleryRequestCode) {
                // Pre-KitKat picker result: the DATA column gives a file path. If the query
                // returns no cursor, the previous imagePath is used as the source.
                if (data != null && data.getData() != null) {
                    Uri galleryUri = data.getData();
                    String[] filePathColumn = {MediaStore.Images.Media.DATA};
                    Cursor imageCursor = getActivity().getContentResolver().query(galleryUri, filePathColumn, null,
                            null, null);
                    if (imageCursor != null) {
                        imageCursor.moveToFirst();
                        int columnIndex = imageCursor.getColumnIndex(filePathColumn[0]);
                        imagePath = imageCursor.getString(columnIndex);
                        imageCursor.close();
                    }
                    Uri imageUri = Uri.fromFile(new File(imagePath));
                    // The picked photo stays as it is; the crop goes to a new file of the app's own.
                    imagePath = createImageFile().getAbsolutePath();
                    startCrop(imageUri);
                }
            } else if (requestCode == 103) {
                // document picker result
                if (data != null && data.getData() != null) {
                    Uri imageUri = data.getData();
                    // A match on this authority decodes the stream into a Bitmap and writes it as
                    // PNG into a new local file. The crop then works on that file in place. The
                    // quality value 100 has no effect on PNG, which is lossless. A null authority
                    // throws and reaches the outer catch.
                    if (imageUri.getAuthority().equalsIgnoreCase("com.google.android.apps.docs.storage")) {
                        // remote document: copy it into a local file before cropping
                        try {
                            Bitmap bm = BitmapFactory.decodeStream(getActivity().getContentResolver().openInputStream(imageUri));
                            File file = createImageFile();
                            imagePath = file.getAbsolutePath();
                            FileOutputStream fOut = new FileOutputStream(file);
                            bm.compress(Bitmap.CompressFormat.PNG, 100, fOut);
                            Uri fileuri = Uri.fromFile(file);
                            startCrop(fileuri);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        // Only the read and write grant bits of the returned intent are kept.
                        // Taking them as persistable keeps access to the document across restarts.
                        // The document picker is only launched on KitKat or later.
                        int takeFlags = data.getFlags() & (Intent.FLAG_GRANT_READ_URI_PERMISSION
                                | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                            getActivity().getContentResolver().takePersistableUriPermission(imageUri, takeFlags);
                        }
                        String[] proj = {MediaStore.Images.Media.DATA};
                        String wholeId = imageUri.getLastPathSegment();
                        // The last path segment is expected to have the form "type:id", for
                        // example "image:42", which gives the id "42". A segment without a colon
                        // throws here, and the outer catch then shows the image-not-available
                        // message.
                        String id = wholeId.split(":")[1];
                        // The id is looked up by _ID in the table chosen by getMediaUri, and its
                        // DATA column gives the file path used as the crop source.
                        Uri mediaUri = getMediaUri();
                        String sel = MediaStore.Images.Media._ID + "=?";
                        Cursor cursor = getActivity().getContentResolver().query(mediaUri, proj, sel,
                                new String[]{id}, null);
                        if (cursor != null) {
                            cursor.moveToFirst();
                            imagePath = cursor.getString(cursor.getColumnIndex(proj[0]));
                            cursor.close();
                        }
                        Uri imagePermUri = Uri.fromFile(new File(imagePath));
                        // The picked photo stays as it is; the crop goes to a new file of the app's own.
                        imagePath = createImageFile().getAbsolutePath();
                        startCrop(imagePermUri);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Also reached when the crop source path cannot be resolved.
            showMessage(getString(R.string.image_not_available));
        }
    }


    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // setHasOptionsMenu(true) makes onCreateOptionsMenu run for this fragment.
        setActionBarTitle(getString(R.string.screen_title_profile));
        setHasOptionsMenu(true);
        // The camera or crop screen may come back to a new instance after the app was stopped.
        if (savedInstanceState != null) {
            imagePath = savedInstanceState.getString("imagePath", "");
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        outState.putString("imagePath", imagePath);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        super.onCreateOptionsMenu(menu, inflater);
        // Clearing first removes items added by the host or by other fragments, so only the
        // transparent menu shows.
        menu.clear();
        inflater.inflate(R.menu.menu_transparent, menu);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle
            savedInstanceState)
    {
        // Binds every view field. The screen-view analytics event is logged each time the view is
        // created.
        View mainView = inflater.inflate(R.layout.fragment_profile, container, false);
        profileImage = mainView.findViewById(R.id.image_view_profile);
        personNameText = mainView.findViewById(R.id.text_view_person_name);
        backgroundImage = mainView.findViewById(R.id.image_view_profile_background);
        nameInput = mainView.findViewById(R.id.edit_text_name);
        professionInput = mainView.findViewById(R.id.edit_text_profession);
        dobText = mainView.findViewById(R.id.edit_text_dob);
        emailInput = mainView.findViewById(R.id.edit_text_email);
        saveButton = mainView.findViewById(R.id.button_save_profile);
        noNetworkLayout = mainView.findViewById(R.id.no_network);
        scrollView = mainView .findViewById(R.id.scroll_view_profile);
        unsubscribeButton = mainView.findViewById(R.id.button_unSubscribe);
        // The retry button is looked up inside the no-network layout, so that layout must contain
        // it.
        retryButton = noNetworkLayout.findViewById(R.id.button_retry_connection);
        AnalyticsTracker.logGoogleScreen(getActivity(), "ProfileScreen");
        return mainView;
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu)
    {
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults)
    {
        switch (requestCode) {
            case 1001: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    showImageSourceDialog();
                } else {
                    showSnackbar("Allow us to save your profile image");
                }
                break;
            }
        }
    }

    @Override
    public void onStart()
    {
        super.onStart();
    }

}
