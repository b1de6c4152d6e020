/*
 * Holds the seven text fields of one feed product, built from its JSON object and carried between
 * screens as a Parcelable. writeToParcel and the private Parcel constructor must keep the same
 * field order, because a parcel stores values without names.
 */
package com.ixtalio.firstapp;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

/**
 * One product of a feed, handed to DisplayPermalink as a Parcelable extra.
 */
public class ItemData implements Parcelable {

    private String title;
    private String author;
    private String imageUrl;
    private String username;
    private String productID;
    private String content;
    private String userID;

    // Reads the feed's keys; img is an array whose first entry is the image path
    public ItemData(JSONObject product) {
        // optString gives an empty string for a missing key, so a missing key leaves no field
        // null.
        title = product.optString("title");
        author = product.optString("ownerName");
        // A missing img array gives an empty path, and an empty array also gives "" through
        // optString(0).
        imageUrl = product.optJSONArray("img") != null ? product.optJSONArray("img").optString(0) : "";
        username = product.optString("username");
        productID = product.optString("productID");
        content = product.optString("content");
        userID = product.optString("user");
    }

    /**
     * Reads the fields in exactly the order writeToParcel writes them.
     */
    private ItemData(Parcel in) {
        title = in.readString();
        author = in.readString();
        imageUrl = in.readString();
        username = in.readString();
        productID = in.readString();
        content = in.readString();
        userID = in.readString();
    }

    public String getTitle() {
        return title;
    }

    public String getAuthor() {
        return author;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public String getUsername() {
        return username;
    }

    public String getProductID() {
        return productID;
    }

    public String getContent() {
        return content;
    }

    public String getUserID() {
        return userID;
    }

    @Override
    public int describeContents() {
        // None of the fields is a file descriptor, so no content flags are set.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(title);
        dest.writeString(author);
        dest.writeString(imageUrl);
        dest.writeString(username);
        dest.writeString(productID);
        dest.writeString(content);
        dest.writeString(userID);
    }

    /**
     * Parcelable requires this creator; the system uses it to rebuild ItemData from the intent
     * extra.
     */
    public static final Parcelable.Creator<ItemData> CREATOR = new Parcelable.Creator<ItemData>() {
        public ItemData createFromParcel(Parcel in) {
            return new ItemData(in);
        }

        public ItemData[] newArray(int size) {
            return new ItemData[size];
        }
    };
}
