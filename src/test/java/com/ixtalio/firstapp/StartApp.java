/*
 * Launches MainActivity as its launcher does, with FirebaseStandIn and the backend running. It
 * waits until the first card's image has loaded, prints every visible text in the window, and
 * saves a drawing of it as a PNG.
 */
package com.ixtalio.firstapp;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;

import standin.FirebaseStandIn;

/**
 * Starts the app the way its launcher does, against the stand-ins: `mvn test -Dtest=StartApp`.
 * Prints what the home screen shows and saves it to target/home.png.
 */
@RunWith(AppTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        FirebaseStandIn.startOnce();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        final RecyclerView list = (RecyclerView) activity.findViewById(R.id.my_recycler_view);
        // Rows appear before their images load, so waiting only for rows could capture an empty
        // image.
        Wait.until(() -> list.getChildCount() > 0
                && ((ImageView) list.getChildAt(0).findViewById(R.id.card_image)).getDrawable() != null);

        View root = activity.getWindow().getDecorView();
        print(root);
        // NATIVE graphics mode makes draw produce real pixels in this ARGB_8888 bitmap sized to
        // the decor view.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/home.png")) {
            // PNG is lossless, so the quality value 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Saved target/home.png");
    }

    /**
     * Depth-first walk: a hidden view skips its whole subtree, and TextViews with empty text are
     * not printed.
     */
    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
