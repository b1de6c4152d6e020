/*
 * Stand-in for the material drawer library's DrawerItem (that library is not served).
 * It does only what the app calls: an icon, a text and an id, chained setters, a click listener type.
 */
package com.heinrichreimersoftware.materialdrawer.structure;

import android.graphics.drawable.Drawable;

public class DrawerItem {

    public interface OnItemClickListener {
        void onClick(DrawerItem item, long id, int position);
    }

    private Drawable image;
    private String textPrimary;
    private long id = -1;

    public DrawerItem setImage(Drawable image) {
        this.image = image;
        return this;
    }

    public DrawerItem setTextPrimary(String textPrimary) {
        this.textPrimary = textPrimary;
        return this;
    }

    public DrawerItem setId(long id) {
        this.id = id;
        return this;
    }

    public Drawable getImage() {
        return image;
    }

    public String getTextPrimary() {
        return textPrimary;
    }

    public long getId() {
        return id;
    }
}
