/*
 * Stand-in for the material drawer library's DrawerProfile (that library is not served).
 * It does only what the app calls: background, name and description, chained setters. A change
 * made after the profile was added to a DrawerView is reported to the view through the listener.
 */
package com.heinrichreimersoftware.materialdrawer.structure;

import android.graphics.drawable.Drawable;

public class DrawerProfile {

    private Drawable background;
    private String name;
    private String description;
    private Runnable onChangeListener;

    public DrawerProfile setBackground(Drawable background) {
        this.background = background;
        changed();
        return this;
    }

    public DrawerProfile setName(String name) {
        this.name = name;
        changed();
        return this;
    }

    public DrawerProfile setDescription(String description) {
        this.description = description;
        changed();
        return this;
    }

    public Drawable getBackground() {
        return background;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    /** Set by the DrawerView the profile was added to; run after each change. */
    public void setOnChangeListener(Runnable onChangeListener) {
        this.onChangeListener = onChangeListener;
    }

    private void changed() {
        if (onChangeListener != null) {
            onChangeListener.run();
        }
    }
}
