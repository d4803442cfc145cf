/*
 * Holds a browse entry with a kind, a title and an image URL; Gson fills these fields from JSON,
 * and Parcelable carries the entry between Android components. writeToParcel and readFromParcel
 * must use the same order (title, kind, imageUrl), which differs from the order the fields are
 * declared in. If either side changes alone, values land in the wrong fields.
 */
package com.veltavex.beatz.net.dto.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

public class Browse implements Parcelable {

    @SerializedName("kind")
    public String kind;
    @SerializedName("title")
    public String title;
    @SerializedName("imageUrl")
    public String imageUrl;

    public static final Creator<Browse> CREATOR = new Creator<Browse>() {
        @Override
        public Browse createFromParcel(Parcel in) {
            return new Browse(in);
        }

        @Override
        public Browse[] newArray(int size) {
            return new Browse[size];
        }
    };

    /**
     * Only CREATOR calls this constructor when it rebuilds an entry from a parcel.
     */
    private Browse(Parcel in) {
        readFromParcel(in);
    }

    private void readFromParcel(Parcel in) {
        title = in.readString();
        kind = in.readString();
        imageUrl = in.readString();
    }

    @Override
    public int describeContents() {
        // Returns 0 because no file descriptors are written into the parcel.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(title);
        dest.writeString(kind);
        dest.writeString(imageUrl);
    }
}
