/*
 * Searches depth-first for the first visible TextView whose whole text equals the given string. A
 * hidden view hides its whole subtree, and null means no match.
 */
package com.ixtalio.firstapp;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Finds a shown view by its text, as a person finds what to tap.
 */
final class Views {

    static View withText(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        // contentEquals compares the full text across CharSequence types, so styled text matches
        // its plain string.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = withText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private Views() {
    }
}
