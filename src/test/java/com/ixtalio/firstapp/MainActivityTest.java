package com.ixtalio.firstapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

@RunWith(AppTestRunner.class)
public class MainActivityTest {

    @Test
    public void homeFeedShowsCards() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        final MainActivity activity = controller.get();
        final RecyclerView list = (RecyclerView) activity.findViewById(R.id.my_recycler_view);
        Wait.until(() -> list.getAdapter() != null && list.getChildCount() > 0);
        TextView title = (TextView) list.getChildAt(0).findViewById(R.id.card_title);
        assertTrue(title.getText().length() > 0);
    }
}
