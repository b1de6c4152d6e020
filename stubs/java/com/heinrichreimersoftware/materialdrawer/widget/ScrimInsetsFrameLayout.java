/*
 * Stand-in for the material drawer library's ScrimInsetsFrameLayout (that library is not served).
 * It does only what the app calls: a FrameLayout that reports window insets to a callback.
 */
package com.heinrichreimersoftware.materialdrawer.widget;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.WindowInsets;
import android.widget.FrameLayout;

public class ScrimInsetsFrameLayout extends FrameLayout {

    public interface OnInsetsCallback {
        void onInsetsChanged(Rect insets);
    }

    private OnInsetsCallback onInsetsCallback;

    public ScrimInsetsFrameLayout(Context context) {
        super(context);
    }

    public ScrimInsetsFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ScrimInsetsFrameLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setOnInsetsCallback(OnInsetsCallback onInsetsCallback) {
        this.onInsetsCallback = onInsetsCallback;
    }

    /** Called each time the window dispatches its insets to this view; the default handling is kept. */
    @Override
    public WindowInsets onApplyWindowInsets(WindowInsets insets) {
        if (onInsetsCallback != null) {
            onInsetsCallback.onInsetsChanged(new Rect(insets.getSystemWindowInsetLeft(),
                    insets.getSystemWindowInsetTop(), insets.getSystemWindowInsetRight(),
                    insets.getSystemWindowInsetBottom()));
        }
        return super.onApplyWindowInsets(insets);
    }
}
