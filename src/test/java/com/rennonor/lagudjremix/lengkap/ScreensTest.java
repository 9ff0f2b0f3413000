package com.rennonor.lagudjremix.lengkap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.Arrays;
import java.util.Collection;

/**
 * The jobs both player screens do, each screen through its own code, started as Android starts it.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ScreensTest {
    private final Class<? extends AppCompatActivity> screenClass;
    private ScreenHarness harness;
    private AppCompatActivity screen;

    public ScreensTest(Class<? extends AppCompatActivity> screenClass) {
        this.screenClass = screenClass;
    }

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> screens() {
        return Arrays.asList(new Object[][]{{Audio620619.class}, {Audio620622.class}});
    }

    @Before
    public void start() throws Exception {
        harness = new ScreenHarness();
        harness.serve("/remix/playlist.m3u", "audio/x-mpegurl",
                exchange -> ScreenHarness.answer(exchange, "#EXTM3U\n#EXTINF:123,Night Mix\nnight.mp3\n"));
        screen = harness.launch(screenClass);
    }

    @After
    public void tearDown() {
        harness.close();
    }

    private View view(int id) {
        return screen.findViewById(id);
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    private void tapRow(int position) {
        RecyclerView list = (RecyclerView) view(R.id.recycler);
        list.getLayoutManager().findViewByPosition(position).performClick();
        harness.runServices();
    }

    private void click(int id) {
        view(id).performClick();
        harness.runServices();
    }

    private String firstTitle() {
        return ((AudioItem) ((PlaylistAdapter) ((RecyclerView) view(R.id.recycler)).getAdapter()).getItem(0)).title;
    }

    @Test
    public void aTappedRowPlaysAndTheControlsFollowTheService() {
        AudioService service = harness.audio.get();
        tapRow(0);
        assertTrue(service.isPlaying());
        assertEquals(firstTitle(), service.getCurrentItem().title);
        assertEquals(firstTitle(), text(R.id.track_title));
        assertEquals("0:01", text(R.id.time_total));
        assertTrue(view(R.id.pause).isShown());
        assertFalse(view(R.id.play).isShown());
        assertTrue(((RecyclerView) view(R.id.recycler)).getLayoutManager().findViewByPosition(0).isActivated());

        // Paused, the current time blinks.
        click(R.id.pause);
        assertTrue(service.isPaused());
        assertTrue(view(R.id.play).isShown());
        int before = view(R.id.time_current).getVisibility();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(BlinkTimer.INTERVAL_MILLISECS));
        assertFalse(before == view(R.id.time_current).getVisibility());

        click(R.id.play);
        assertTrue(service.isPlaying());
        assertEquals(View.VISIBLE, view(R.id.time_current).getVisibility());
    }

    @Test
    public void theButtonsTheSeekBarAndStopDriveTheService() {
        AudioService service = harness.audio.get();
        tapRow(0);
        click(R.id.next);
        assertEquals(1, service.getPlaylist().getCurrentIndex());
        click(R.id.prev);
        assertEquals(0, service.getPlaylist().getCurrentIndex());

        SeekBar seekBar = (SeekBar) view(R.id.seekbar);
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 500, true);
        harness.idle();
        assertEquals(5, service.getCurrentPosition() / 100);
        assertEquals("0:00", text(R.id.time_current));

        shadowOf(screen).clickMenuItem(R.id.stop);
        harness.runServices();
        assertTrue(service.isStopped());
        assertTrue(view(R.id.play).isShown());
    }

    @Test
    public void shuffleAndRepeatAreKeptAcrossARestart() throws Exception {
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_repeat);
        assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_all);
        harness.runServices();

        // A new process: a new screen and a new service.
        harness.close();
        start();
        Playlist playlist = ReflectionHelpers.getField(screen, "playlist");
        assertEquals(Playlist.ShuffleMode.SHUFFLE, playlist.shuffleMode);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, playlist.repeatMode);
    }

    @Test
    public void goToCurrentTrackSaysWhenThereIsNone() {
        shadowOf(screen).clickMenuItem(R.id.goto_current_track);
        assertEquals("There is no current track", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theBoundCacheServiceIsSyncedWithThePlaylist() throws InterruptedException {
        AudioCacheService cache = harness.cache.get();
        tapRow(0);
        RecyclerView list = (RecyclerView) view(R.id.recycler);
        String playing = ((AudioItem) ((PlaylistAdapter) list.getAdapter()).getItem(0)).url;
        String stale = ((AudioItem) ((PlaylistAdapter) list.getAdapter()).getItem(1)).url;
        // An entry marked downloaded whose file is not there.
        cache.setDownloaded(stale, true);

        screen = harness.recreate(screen);
        for (int i = 0; i < 500 && cache.getItem(stale).cached; i++) {
            Thread.sleep(10);
            harness.idle();
        }
        assertFalse(cache.getItem(stale).cached);
        assertEquals(CacheItem.CacheState.PLAYING, cache.getItem(playing).state);
    }
}
