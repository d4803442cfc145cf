/*
 * Builds and shows the app's dialogs: button alerts, a yes/no prompt, a custom message box, an
 * options list and progress spinners. Each show method stores its dialog in a shared field,
 * alertDialog or progressDialog, replacing the earlier one, and the hide methods dismiss whatever
 * that field holds, so an instance tracks only its latest dialog of each kind. Show calls catch
 * WindowManager.BadTokenException and log it, so showing from a context whose window is gone does
 * not crash. Button wrappers call the caller's listener first and then dismiss the dialog.
 */
package com.veltavex.beatz.util;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.veltavex.beatz.R;

import java.util.ArrayList;

public class DialogHelper {

    /**
     * Holds the alert-style dialog from the latest show call on this instance; hideAlertDialog and
     * the close buttons of the custom dialogs act on whatever it holds at that moment.
     */
    private AlertDialog alertDialog;
    /**
     * Holds the latest spinner from showProgressDialog or showCancellableProgressDialog;
     * hideProgressDialog dismisses only this one.
     */
    private ProgressDialog progressDialog;

    /**
     * Returns the created dialog even when show failed, so a caller can keep it and dismiss it
     * directly.
     */
    public AlertDialog showAlertWithButtons(Context context, String title,
                                            String message, String positiveBtnText,
                                            final DialogInterface.OnClickListener positiveBtnListener,
                                            String negativeBtnText,
                                            final DialogInterface.OnClickListener negativeBtnListener) {

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        // The positive button is always added; with a null positiveBtnListener a click only
        // dismisses.
        builder.setPositiveButton(positiveBtnText, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (positiveBtnListener != null) {
                    positiveBtnListener.onClick(dialog, which);
                }
                dialog.dismiss();

            }
        });

        // Without a negative listener no negative button is added and negativeBtnText is ignored.
        if (negativeBtnListener != null) {
            builder.setNegativeButton(negativeBtnText, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    negativeBtnListener.onClick(dialog, which);
                    dialog.dismiss();

                }
            });
        }
        alertDialog = builder.create();

        if (alertDialog.getWindow() != null) {
            // requestFeature has to run before the dialog's content is installed, which is why it
            // comes right after create and before show.
            alertDialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
            alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.WHITE));
        }

        // A null or empty title leaves the dialog without one.
        if (!TextUtils.isEmpty(title)) {
            alertDialog.setTitle(title);
        }
        alertDialog.setMessage(message);

        // Back presses and outside taps do nothing, so one of the buttons is the only way to close
        // this alert.
        alertDialog.setCancelable(false);
        alertDialog.setCanceledOnTouchOutside(false);
        try {
            alertDialog.show();
        } catch (WindowManager.BadTokenException e) {
            Logger.logError("beatz", "Issue in creating custom alert dialog", e);
        }
        return alertDialog;

    }

    /**
     * A spinner replaced in the field by a later show call can no longer be dismissed through this
     * method.
     */
    public void hideProgressDialog() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }


    public void showProgressDialog(Context context) {
        // A new dialog is made on every call and overwrites the field, even if an earlier spinner
        // is still showing.
        progressDialog = new ProgressDialog(context, R.style.progress_bar_style);

        if (progressDialog.getWindow() != null) {
            progressDialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        }
        try {
            // If show throws, the setup below still runs on the unshown dialog.
            progressDialog.show();
        } catch (WindowManager.BadTokenException e) {
            Logger.logError("beatz", "Issue in creating custom progress dialog", e);
        }
        progressDialog.setCancelable(true);
        progressDialog.setCanceledOnTouchOutside(false);
        // Called after show so the custom layout replaces the content the dialog installs when it
        // is first shown.
        progressDialog.setContentView(R.layout.progress_dialog);

    }

    public void showYesNoDialog(Context context, String message, final DialogInterface.OnClickListener positiveBtnListener,
                                final DialogInterface.OnClickListener negativeBtnListener) {

        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        // With only a positive listener the single button reads as OK; supplying a negative
        // listener switches the labels to yes and no.
        String positiveYesMsg = context.getString(R.string.dialog_ok);
        if (negativeBtnListener != null) {
            positiveYesMsg = context.getString(R.string.dialog_yes);
        }
        builder.setPositiveButton(positiveYesMsg, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (positiveBtnListener != null) {
                    positiveBtnListener.onClick(dialog, which);
                }
                dialog.dismiss();

            }
        });

        if (negativeBtnListener != null) {
            builder.setNegativeButton(context.getString(R.string.dialog_no), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    negativeBtnListener.onClick(dialog, which);
                    dialog.dismiss();
                }
            });
        }

        alertDialog = builder.create();

        if (alertDialog.getWindow() != null) {
            alertDialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
            alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.WHITE));
        }


        alertDialog.setMessage(message);
        // Unlike the other button alerts this one closes on back, which dismisses it without
        // calling either listener.
        alertDialog.setCancelable(true);
        alertDialog.setCanceledOnTouchOutside(false);
        try {
            alertDialog.show();
        } catch (WindowManager.BadTokenException e) {
            Logger.logError("beatz", "Issue in creating custom alert dialog", e);
        }

    }

    public void showMessageDialog(Context context, String title, String message) {

        // The builder gets no title, message or buttons because setContentView below replaces the
        // whole dialog content with the custom layout.
        alertDialog = new AlertDialog.Builder(context).create();
        if (alertDialog.getWindow() != null) {
            alertDialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        }
        try {
            alertDialog.show();
        } catch (WindowManager.BadTokenException e) {
            Logger.logError("beatz", "Issue in creating custom alert dialog", e);
        }
        alertDialog.setCancelable(true);
        alertDialog.setCanceledOnTouchOutside(false);
        LayoutInflater inflater = LayoutInflater.from(context);
        // Inflated with a null parent, so layout parameters on the root of alert_dialog are not
        // applied.
        View dialogView = inflater.inflate(R.layout.alert_dialog, null);
        TextView textViewMessage = dialogView.findViewById(R.id.text_view_message);
        TextView textViewTitle = dialogView.findViewById(R.id.text_view_title);
        ImageButton btnClose = dialogView.findViewById(R.id.button_close);
        textViewMessage.setText(message);
        textViewTitle.setText(title);

        alertDialog.setContentView(dialogView);
        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reads the field at click time, so if another dialog has been shown since, that
                // newer dialog is the one dismissed.
                alertDialog.dismiss();
            }
        });
    }

    /**
     * Same flow as showAlertWithButtons, but without a title and without returning the dialog.
     */
    public void showAlertWithActions(final Context context, String message, String positiveText,
                                     final DialogInterface.OnClickListener positiveClickListener, String negativeBtnText,
                                     final DialogInterface.OnClickListener negativeClickListener) {

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setPositiveButton(positiveText, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (positiveClickListener != null) {
                    positiveClickListener.onClick(dialog, which);
                }
                dialog.dismiss();
            }
        });
        if (negativeClickListener != null) {
            builder.setNegativeButton(negativeBtnText, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    negativeClickListener.onClick(dialog, which);
                    dialog.dismiss();
                }
            });
        }
        alertDialog = builder.create();
        if (alertDialog.getWindow() != null) {
            alertDialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
            alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.WHITE));
        }
        alertDialog.setMessage(message);
        alertDialog.setCancelable(false);
        alertDialog.setCanceledOnTouchOutside(false);
        try {
            alertDialog.show();
        } catch (WindowManager.BadTokenException e) {
            Logger.logError("beatz", "Issue in creating custom alert dialog", e);
        }

    }

    public void showOptionsDialog(Context context, final ArrayList<String> items,
                                  final AdapterView.OnItemClickListener itemClickListener) {
        alertDialog = new AlertDialog.Builder(context).create();
        if (alertDialog.getWindow() != null) {
            // A transparent window background leaves the custom layout as the only visible
            // surface.
            alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        alertDialog.setCancelable(true);
        alertDialog.setCanceledOnTouchOutside(false);
        OptionsAdapter adapter = new OptionsAdapter(context, items);
        LayoutInflater inflater = LayoutInflater.from(context);

        View dialogView = inflater.inflate(R.layout.layout_dialog_options, null);

        ListView listView = dialogView.findViewById(R.id.listView);
        ImageView imageView = dialogView.findViewById(R.id.dismiss_dialog);

        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                alertDialog.dismiss();
            }
        });

        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The caller's listener runs before dismissal; itemClickListener must not be null
                // or every tap throws.
                itemClickListener.onItemClick(parent, view, position, id);
                alertDialog.dismiss();

            }
        });

        // setView places the layout inside the alert frame, unlike setContentView in
        // showMessageDialog, which replaces the content.
        alertDialog.setView(dialogView);
        try {
            alertDialog.show();
        } catch (WindowManager.BadTokenException e) {
            // This path logs through android.util.Log rather than Logger.
            Log.e("beatz", "Issue in creating custom alert dialog", e);
        }

    }

    /**
     * Adapter for the options list; an item equal to "CLOSE" gets the close-row layout with no
     * text, and every other item gets a bordered text row.
     */
    private class OptionsAdapter extends BaseAdapter {
        private ArrayList<String> items;
        private Context context;


        OptionsAdapter(Context context, ArrayList<String> items) {
            this.items = items;
            this.context = context;
        }

        public String getItemText(int position) {
            return items.get(position);
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return getItemText(position);
        }


        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // convertView is never reused; a new row view is inflated on every call.
            View view;

            if (items.get(position).equals("CLOSE")) {
                LayoutInflater inflater = LayoutInflater.from(context);
                view = inflater.inflate(R.layout.layout_dialog_item_close, null);
            } else {
                LayoutInflater inflater = LayoutInflater.from(context);
                view = inflater.inflate(R.layout.layout_dialog_item, null);
                TextView textView = view.findViewById(R.id.text2);
                textView.setBackgroundResource(R.drawable.dialog_item_border_red);
                textView.setText(getItemText(position));
            }

            return view;

        }
    }

    /**
     * Show, setup and setContentView all sit inside the try, so a BadTokenException skips the
     * remaining setup; cancellable controls only the back button, since outside taps never cancel.
     */
    public void showCancellableProgressDialog(Context context, boolean cancellable) {
        try {
            progressDialog = new ProgressDialog(context, R.style.progress_bar_style);
            if (progressDialog.getWindow() != null) {
                progressDialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
            }
            progressDialog.show();
            progressDialog.setCancelable(cancellable);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.setContentView(R.layout.progress_dialog);
        } catch (WindowManager.BadTokenException e) {
            Logger.logError("beatz", "Issue in creating custom progress dialog", e);
        }

    }

    /**
     * Only the alert-style dialog most recently stored in the field is dismissed.
     */
    public void hideAlertDialog() {
        if (alertDialog != null && alertDialog.isShowing()) {
            alertDialog.dismiss();
        }
    }
}
