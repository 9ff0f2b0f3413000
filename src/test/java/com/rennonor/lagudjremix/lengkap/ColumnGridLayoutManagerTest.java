package com.rennonor.lagudjremix.lengkap;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ColumnGridLayoutManagerTest {

    @Test
    public void spanCountFollowsTheLaidOutWidth() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        RecyclerView recyclerView = new RecyclerView(activity);
        ColumnGridLayoutManager manager = new ColumnGridLayoutManager(activity, 1);
        recyclerView.setLayoutManager(manager);

        // Unattached, the input comes back unchanged.
        assertEquals(4, manager.calculateSpanCount(4));

        // Attached before layout, the width is 0 and the count waits for the layout; 1080 px
        // against a 180 px target (180dp at mdpi) then gives 6 columns of 180.
        activity.setContentView(recyclerView, new ViewGroup.LayoutParams(1080, 500));
        assertEquals(1, manager.getSpanCount());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1080, recyclerView.getWidth());
        assertEquals(6, manager.getSpanCount());

        // Detached and attached again, as a page coming back does: the same count.
        ViewGroup parent = (ViewGroup) recyclerView.getParent();
        parent.removeView(recyclerView);
        parent.addView(recyclerView, new ViewGroup.LayoutParams(1080, 500));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(6, manager.getSpanCount());
    }
}
