/*
 * Drives the Audio620622 screen against a remote M3U playlist answered by ScreenHarness. The tests
 * check three things: the refresh item's action view is expanded while the fetch is answered, the
 * parsed entries reach the RecyclerView's PlaylistAdapter, and the result is written to
 * Audio620622_playlist.json. Each test gets a fresh harness in setUp, which is closed in tearDown.
 */
package com.rennonor.lagudjremix.lengkap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class Audio620622Test {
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
    public void opensByExpandingItsRemotePlaylistWithTheSpinner() throws Exception {
        final List<Boolean> spinning = new ArrayList<>();
        // The handler is built before the screen exists, so the screen goes in a one-element array
        // that the handler reads only when the request arrives. That request comes after
        // launchOnly has returned and runServices runs.
        final Audio620622[] screen = new Audio620622[1];
        harness.serve("/remix/playlist.m3u", "audio/x-mpegurl", exchange -> {
            MenuItem refresh = ReflectionHelpers.getField(screen[0], "refreshMenuItem");
            spinning.add(MenuItemCompat.isActionViewExpanded(refresh));
            ScreenHarness.answer(exchange, "#EXTM3U\n#EXTINF:123,Night Mix\nnight.mp3\n#EXTINF:99,Day Mix\nhttp://www.example.com/day.mp3\n");
        });
        screen[0] = harness.launchOnly(Audio620622.class);
        harness.runServices();

        // No saved playlist: the manager's LOAD finds none, so the list is expanded and saved.
        assertEquals("[true]", spinning.toString());
        MenuItem refresh = ReflectionHelpers.getField(screen[0], "refreshMenuItem");
        assertFalse(MenuItemCompat.isActionViewExpanded(refresh));
        RecyclerView list = (RecyclerView) screen[0].findViewById(R.id.recycler);
        PlaylistAdapter adapter = (PlaylistAdapter) list.getAdapter();
        // Two served entries give four rows here and one entry gives three below, so the first
        // track sits at adapter position 2.
        assertEquals(4, adapter.getItemCount());
        assertEquals("Night Mix", ((AudioItem) adapter.getItem(2)).title);
        assertEquals("http://www.example.com/remix/night.mp3", ((AudioItem) adapter.getItem(2)).url);
        assertTrue(harness.app.getFileStreamPath("Audio620622_playlist.json").exists());
    }

    @Test
    public void refreshExpandsThePlaylistAgainAndSavesItAndKeepsBothWhenItIsGone() throws Exception {
        final List<String> served = new ArrayList<>();
        harness.serve("/remix/playlist.m3u", "audio/x-mpegurl", exchange -> {
            // Each request answers every entry so far plus a new one. The first gives Mix 1 with
            // mix0.mp3, because the path reads the size before add runs. The second gives Mix 1
            // and Mix 2. The third finds two entries and answers 404 with no body.
            if (served.size() == 2) {
                exchange.sendResponseHeaders(404, -1);
                return;
            }
            served.add("#EXTINF:60,Mix " + (served.size() + 1) + "\nmix" + served.size() + ".mp3\n");
            ScreenHarness.answer(exchange, "#EXTM3U\n" + String.join("", served));
        });
        Audio620622 screen = harness.launch(Audio620622.class);
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        assertEquals(3, list.getAdapter().getItemCount());

        shadowOf(screen).clickMenuItem(R.id.refresh);
        MenuItem refresh = ReflectionHelpers.getField(screen, "refreshMenuItem");
        // The item expands as soon as refresh is clicked, before the queued fetch runs.
        assertTrue(MenuItemCompat.isActionViewExpanded(refresh));
        harness.runServices();
        assertFalse(MenuItemCompat.isActionViewExpanded(refresh));
        assertEquals(4, list.getAdapter().getItemCount());
        assertEquals("Mix 2", ((AudioItem) ((PlaylistAdapter) list.getAdapter()).getItem(3)).title);
        Path saved = harness.app.getFileStreamPath("Audio620622_playlist.json").toPath();
        String savedText = new String(Files.readAllBytes(saved), StandardCharsets.UTF_8);
        assertTrue(savedText.contains("Mix 2"));

        // The remote playlist answers 404: the expansion fails, the list and its file stay.
        shadowOf(screen).clickMenuItem(R.id.refresh);
        harness.runServices();
        assertFalse(MenuItemCompat.isActionViewExpanded(refresh));
        assertEquals(4, list.getAdapter().getItemCount());
        // The bytes of the file are compared, so the failed fetch neither rewrote nor deleted it.
        assertEquals(savedText, new String(Files.readAllBytes(saved), StandardCharsets.UTF_8));
    }
}
