package com.rennonor.lagudjremix.lengkap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Audio620619Test {
    private ScreenHarness harness;

    @Before
    public void setUp() throws Exception {
        harness = new ScreenHarness();
    }

    @After
    public void tearDown() {
        harness.close();
    }

    @Test
    public void opensWithItsTracksAndControls() {
        Audio620619 screen = harness.launch(Audio620619.class);
        assertEquals("DJ Remix", screen.getSupportActionBar().getTitle().toString());
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        assertEquals(3, list.getAdapter().getItemCount());
        View row = list.getLayoutManager().findViewByPosition(2);
        assertEquals("Live Remix Radio", ((TextView) row.findViewById(R.id.title_text)).getText().toString());
        assertTrue(screen.findViewById(R.id.play).isShown());
        // The controls take their colour from the toolbar theme: light on its dark background.
        assertEquals(0xDFFFFFFF, ((TextView) screen.findViewById(R.id.time_total)).getCurrentTextColor());
    }
}
