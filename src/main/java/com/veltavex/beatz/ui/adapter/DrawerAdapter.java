/*
 * Builds a navigation drawer in a RecyclerView from DrawerItem entries. Each item's int type picks
 * both the row layout in onCreateViewHolder and the branch in onBindViewHolder: 1 is the profile
 * header, 2 a group header, 3 a plain text row and 4 a switch row. Every user action reaches the
 * hosting Activity as one string through OnDrawerActionListener. The header's subscribe button
 * label comes from AppActions.isSubscribed, and its click sends that label back.
 */
package com.veltavex.beatz.ui.adapter;

import android.app.Activity;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SwitchCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.veltavex.beatz.R;
import com.veltavex.beatz.util.AppActions;
import com.veltavex.beatz.util.AppPreferences;
import com.veltavex.beatz.util.ImageLoader;

import java.io.File;
import java.util.ArrayList;

public class DrawerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * The constructor replaces this empty list with the caller's own list reference, not a copy.
     */
    private ArrayList<DrawerItem> items = new ArrayList<>();
    private final OnDrawerActionListener listener;
    private Activity activity;
    public DrawerAdapter(Activity activity , ArrayList<DrawerItem> items ) {
        this.activity = activity;
        this.items = items;
        // The Activity must implement OnDrawerActionListener; any other Activity makes this cast
        // throw ClassCastException and the adapter is never built.
        listener = (OnDrawerActionListener) activity;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        // The value returned here reaches onCreateViewHolder as viewType, so items should use 1 to
        // 4 to get a matching holder.
        return items.get(position).type;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Any exception while binding is caught and printed, so a bad row is left partly bound
        // instead of crashing the list. This includes a holder whose class does not match the
        // item's type.
        try {
            // The item is looked up by the holder's adapter position rather than the position
            // argument. If that position is -1, get throws and the catch below absorbs it.
            final DrawerItem item = items.get(holder.getAdapterPosition());
            if (item != null) {

                switch (item.type) {
                    case 1:
                        ((NavHeaderViewHolder) holder).editProfileButton.setVisibility(View.VISIBLE);
                        // The label follows the current subscription state. The click handler
                        // below sends this same text, so the listener receives either the
                        // Subscribe or the UnSubscribe resource string and can tell which action
                        // was meant.
                        if (AppActions.isSubscribed(activity)) {
                            ((NavHeaderViewHolder) holder).subscribeButton.setText(activity.getString(R.string.UnSubscribe));
                        } else {
                            ((NavHeaderViewHolder) holder).subscribeButton.setText(activity.getString(R.string.Subscribe));
                        }
                        ((NavHeaderViewHolder) holder).nameView.setText(item.getTitle());
                        ((NavHeaderViewHolder) holder).detailsView.setText(item.getDetails());
                        // The stored value is used as a local file path and turned into a file
                        // Uri. When it is null or empty, the image view is left as it was.
                        String profilePic = AppPreferences.getStringPref(activity, "user_image_url");

                        if (!TextUtils.isEmpty(profilePic)) {
                            Uri imageUrl = Uri.fromFile(new File(profilePic));
                            ImageLoader.loadImage(activity, ((NavHeaderViewHolder) holder).profileImage, imageUrl, R.drawable.default_profile);
                        }

                        ((NavHeaderViewHolder) holder).editProfileButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // The edit button reports the literal "EditProfile" rather than a
                                // resource string.
                                listener.onItemSelected("EditProfile");
                            }
                        });
                        ((NavHeaderViewHolder) holder).subscribeButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // The label is read at click time, so the listener gets whatever
                                // text the button shows at that moment.
                                listener.onItemSelected(((NavHeaderViewHolder) holder).subscribeButton.getText().toString());
                            }
                        });
                        break;
                    case 2:
                        ((HeaderViewHolder) holder).titleView.setText(item.getTitle());
                        break;
                    case 3:
                        ((TextViewHolder) holder).titleView.setText(items.get(holder.getAdapterPosition()).getTitle());
                        holder.itemView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Plain rows report their title, so the listener has to match on
                                // titles. Two rows with the same title send the same string.
                                listener.onItemSelected(item.title);
                            }
                        });
                        break;
                    case 4:
                        ((SwitchViewHolder) holder).titleView.setText(item.getTitle());
                        // The previous bind's listener is dropped first, so setChecked sends nothing.
                        ((SwitchViewHolder) holder).switchView.setOnCheckedChangeListener(null);
                        ((SwitchViewHolder) holder).switchView.setChecked(item.isChecked());
                        ((SwitchViewHolder) holder).switchView.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                            @Override
                            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                                // The switch reports the notification_on or notification_off
                                // resource string for its new state, not the row title.
                                if (isChecked) {
                                    listener.onItemSelected(activity.getString(R.string.notification_on));
                                } else {
                                    listener.onItemSelected(activity.getString(R.string.notification_off));
                                }
                            }
                        });
                        // Tapping the row outside the switch reports the title instead, so one row
                        // can send two kinds of string.
                        holder.itemView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                listener.onItemSelected(item.title);
                            }
                        });

                }

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        // The viewType comes from getItemViewType. An unknown type gets the header layout, and
        // onBindViewHolder has no branch for it, so that row is shown without any data bound.
        if (viewType == 1) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.nav_header, parent, false);
            return new NavHeaderViewHolder(v);
        } else if (viewType == 2) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.drawer_group_header_line_item, parent, false);
            return new HeaderViewHolder(v);
        } else if (viewType == 3) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.drawer_single_line_item, parent, false);
            return new TextViewHolder(v);
        } else if (viewType == 4) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.drawer_notification_item, parent, false);
            return new SwitchViewHolder(v);
        } else {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.nav_header, parent, false);
            return new NavHeaderViewHolder(v);
        }
    }

    /**
     * Holder for type 4 rows; the switch id belongs to drawer_notification_item.
     */
    private class SwitchViewHolder extends RecyclerView.ViewHolder {
        TextView titleView;
        SwitchCompat switchView;

        SwitchViewHolder(View itemView) {
            super(itemView);
            titleView = itemView.findViewById(R.id.text_view_title);
            switchView = itemView.findViewById(R.id.switch_drawer_menu);
        }

    }

    /**
     * Holder for type 3 rows. It is shaped like HeaderViewHolder but inflated from the single-line
     * layout.
     */
    private class TextViewHolder extends RecyclerView.ViewHolder {
        TextView titleView;

        TextViewHolder(View itemView) {
            super(itemView);
            titleView = itemView.findViewById(R.id.text_view_title);
        }

    }

    private class HeaderViewHolder extends RecyclerView.ViewHolder {
        TextView titleView;

        HeaderViewHolder(View itemView) {
            super(itemView);
            titleView = itemView.findViewById(R.id.text_view_title);
        }

    }

    /**
     * Holder for type 1. It caches the image, both text views and both buttons, so each bind skips
     * the view lookups.
     */
    private class NavHeaderViewHolder extends RecyclerView.ViewHolder {
        ImageView profileImage;
        TextView nameView;
        TextView detailsView;
        Button editProfileButton;
        Button subscribeButton;

        NavHeaderViewHolder(View itemView) {
            super(itemView);
            profileImage = itemView.findViewById(R.id.image_view_nav_header_profile);
            nameView = itemView.findViewById(R.id.text_view_nav_header_name);
            detailsView = itemView.findViewById(R.id.text_view_nav_header_details);
            editProfileButton = itemView.findViewById(R.id.button_edit_profile);
            subscribeButton = itemView.findViewById(R.id.button_subscribe);
        }

    }

    /**
     * One callback serves the whole drawer. The string is a row title, a notification resource
     * string, a subscribe label or "EditProfile", depending on what was tapped.
     */
    public interface OnDrawerActionListener {
        void onItemSelected(String item);
    }

    /**
     * Data for one drawer row. type selects the row kind handled in onBindViewHolder, and checked
     * is read only for type 4 rows.
     */
    public static class DrawerItem {

        String title;
        String details;
        String subtitle;
        int type;
        int order;
        boolean checked = true;



        /**
         * For rows that need only a title: details and subtitle are null, order stays 0 and
         * checked is true.
         */
        public DrawerItem(String title, int type) {

            this.title = title;
            this.details = null;
            this.subtitle = null;
            this.type = type;
            this.checked = true;
        }

        /**
         * Note the argument order: order comes before type, and both are ints, so swapping them
         * still compiles.
         */
        public DrawerItem(String title, String details, String subtitle, int order, int type, boolean checked) {

            this.title = title;
            this.details = details;
            this.subtitle = subtitle;
            this.type = type;
            this.checked = checked;
            this.order = order;

        }



        public String getTitle() {
            return title;
        }

        public String getDetails() {
            return details;
        }


        boolean isChecked() {
            return checked;
        }


    }
}
