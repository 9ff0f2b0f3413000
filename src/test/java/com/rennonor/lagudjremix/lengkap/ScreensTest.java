/*
 * Runs the same Robolectric tests once for each of the two player screens, each launched by
 * ScreenHarness from its launcher intent while a local HTTP server answers the remote playlist and
 * stream-status requests. Every test gets a fresh harness and screen from start() and is closed by
 * tearDown(). Tests that need a new process or different extras close the harness and call start
 * again. Interactions go through small helpers that perform a tap and then run the harness's
 * services, so the intents the screen sent reach AudioService, AudioCacheService and the intent
 * services before anything is asserted.
 */
package com.rennonor.lagudjremix.lengkap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.Arrays;
import java.util.Collection;
import java.util.function.BooleanSupplier;

/**
 * What both player screens do, each screen through its own code, started as Android starts it:
 * the controls, the row menu and the options menu.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ScreensTest {
    /**
     * Set by the runner from one row of screens(), so every test body runs once per screen class.
     */
    private final Class<? extends AppCompatActivity> screenClass;
    private ScreenHarness harness;
    private AppCompatActivity screen;

    public ScreensTest(Class<? extends AppCompatActivity> screenClass) {
        this.screenClass = screenClass;
    }

    /**
     * The {0} pattern puts the screen class into each test's display name, which tells the two
     * runs apart in reports.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> screens() {
        // Two rows, one per screen, each wrapped in its own Object array as the parameterized
        // runner expects.
        return Arrays.asList(new Object[][]{{Audio620619.class}, {Audio620622.class}});
    }

    @Before
    public void start() throws Exception {
        // Empty extras, so the screen opens with nothing requested. A test that wants
        // AutoPlayTrack closes this harness and calls the private overload itself.
        start(new Intent());
    }

    private void start(Intent extras) throws Exception {
        // A new harness builds new AudioService and AudioCacheService controllers, so after a
        // restart the test sees new service instances and the older ones are left destroyed.
        harness = new ScreenHarness();
        // Audio620622's remote playlist holds a live stream; Audio620619 has one of its own.
        harness.serve("/remix/playlist.m3u", "audio/x-mpegurl",
                exchange -> ScreenHarness.answer(exchange, "#EXTM3U\n#EXTINF:-1,Night Mix\nnight.mp3\n"));
        // The harness makes its server the JVM's HTTP proxy, so these paths answer whatever host
        // the screens' URLs name. This page supplies the stream figures checked in
        // trackInfoOfALiveStreamShowsItsStatistics.
        harness.serve("/7.html", "text/html",
                exchange -> ScreenHarness.answer(exchange, "<html><body>5,1,9,100,4,128,Remix Hour</body></html>"));
        // launch also runs the services, so the intents the screen sent while starting are handled
        // before the test body runs. The opening test relies on this when it finds the three rows
        // already there.
        screen = harness.launch(screenClass, extras);
    }

    @After
    public void tearDown() {
        // Always closes the current harness, which is the restarted one in tests that called start
        // again, so its screens, services and proxy properties end with the test.
        harness.close();
    }

    private View view(int id) {
        return screen.findViewById(id);
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    /**
     * findViewByPosition gives null for a row that is not laid out, so callers pass only positions
     * of the three rows on screen.
     */
    private void tapRow(int position) {
        RecyclerView list = (RecyclerView) view(R.id.recycler);
        list.getLayoutManager().findViewByPosition(position).performClick();
        // Handles the play intent the tap sent, so AudioService is already playing when the caller
        // asserts.
        harness.runServices();
    }

    private void click(int id) {
        view(id).performClick();
        // Without this, service-side assertions would see the state from before the command.
        harness.runServices();
    }

    @Test
    public void opensWithItsTracksControlsAndThemeColours() {
        // The action bar takes its title from the activity, and the expected string depends on
        // which screen class this run uses.
        assertEquals(screen.getTitle().toString(), screen.getSupportActionBar().getTitle().toString());
        assertEquals(screen.getString(screenClass == Audio620619.class ? R.string.Audio620619_activity_title
                : R.string.Audio620622_activity_title), screen.getTitle().toString());
        RecyclerView list = (RecyclerView) view(R.id.recycler);
        // Three rows come from the playlist. Row 2 is the one the later tests treat as a live
        // stream.
        assertEquals(3, list.getAdapter().getItemCount());
        View row = list.getLayoutManager().findViewByPosition(2);
        assertEquals(title(2), ((TextView) row.findViewById(R.id.title_text)).getText().toString());
        assertTrue(view(R.id.play).isShown());
        // The controls take their colour from the toolbar theme: light on its dark background.
        assertEquals(0xDFFFFFFF, ((TextView) view(R.id.time_total)).getCurrentTextColor());
    }

    @Test
    public void aTappedRowPlaysAndTheControlsFollowTheService() {
        AudioService service = harness.audio.get();
        // The tapped row sends a play intent that tapRow then delivers to AudioService as a start
        // command.
        tapRow(0);
        assertTrue(service.isPlaying());
        assertEquals(title(0), service.getCurrentItem().title);
        assertEquals(title(0), text(R.id.track_title));
        // The total reads 0:01 because the harness registers every bundled track with the media
        // player as 1000 ms long.
        assertEquals("0:01", text(R.id.time_total));
        assertTrue(view(R.id.pause).isShown());
        assertFalse(view(R.id.play).isShown());
        // The playing row is marked by its activated state, not by a separate view.
        assertTrue(((RecyclerView) view(R.id.recycler)).getLayoutManager().findViewByPosition(0).isActivated());

        // Paused, the current time blinks.
        click(R.id.pause);
        assertTrue(service.isPaused());
        assertTrue(view(R.id.play).isShown());
        // The visibility is captured before one blink interval, so the check proves a change
        // whichever phase the blink started in.
        int before = view(R.id.time_current).getVisibility();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(BlinkTimer.INTERVAL_MILLISECS));
        assertFalse(before == view(R.id.time_current).getVisibility());

        // Stopped, the screen stops blinking; started again, it blinks again.
        harness.controller(screen).pause().stop();
        // Two ticks, because a single unchanged tick could be chance. While stopped, every tick
        // must leave the time visible.
        for (int tick = 0; tick < 2; tick++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(BlinkTimer.INTERVAL_MILLISECS));
            assertEquals(View.VISIBLE, view(R.id.time_current).getVisibility());
        }
        harness.controller(screen).restart().resume();
        // Runs the main-looper work posted while resuming before the blink ticks are counted.
        harness.idle();
        boolean hidden = false;
        // Any INVISIBLE within two intervals counts, since the phase the blink resumes in is not
        // fixed.
        for (int tick = 0; tick < 2; tick++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(BlinkTimer.INTERVAL_MILLISECS));
            hidden |= view(R.id.time_current).getVisibility() == View.INVISIBLE;
        }
        assertTrue(hidden);

        click(R.id.play);
        assertTrue(service.isPlaying());
        // Once playing again, the blinking stops with the time left visible.
        assertEquals(View.VISIBLE, view(R.id.time_current).getVisibility());
    }

    @Test
    public void theButtonsTheSeekBarAndStopDriveTheService() {
        AudioService service = harness.audio.get();
        tapRow(0);
        click(R.id.next);
        // next and prev move the service's own playlist index, 0 to 1 and back to 0.
        assertEquals(1, service.getPlaylist().getCurrentIndex());
        click(R.id.prev);
        assertEquals(0, service.getPlaylist().getCurrentIndex());

        SeekBar seekBar = (SeekBar) view(R.id.seekbar);
        // The listener is called directly with fromUser true, as a drag would call it. The check
        // then requires a position from 500 to 599 ms, so position/100 is 5, which still shows as
        // 0:00 within the one-second track.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 500, true);
        harness.idle();
        assertEquals(5, service.getCurrentPosition() / 100);
        assertEquals("0:00", text(R.id.time_current));

        // Stop is reached only through the options menu, so it is clicked as a menu item and the
        // services are run by hand.
        shadowOf(screen).clickMenuItem(R.id.stop);
        harness.runServices();
        assertTrue(service.isStopped());
        assertTrue(view(R.id.play).isShown());
    }

    @Test
    public void shuffleAndRepeatAreKeptAcrossARestart() throws Exception {
        // Each indicator answers with a toast, and its text is checked as soon as that toast
        // appears.
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_repeat);
        assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
        // After repeat-one is set by the indicator, the options menu changes it to repeat-all,
        // which is the state expected after the restart.
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_all);
        harness.runServices();

        // A new process: a new screen and a new service.
        harness.close();
        // start() builds new services and a new screen, so only settings the app stored can carry
        // shuffle and repeat across.
        start();
        // The playlist is a private field of the screen, so it is read by reflection.
        Playlist playlist = ReflectionHelpers.getField(screen, "playlist");
        assertEquals(Playlist.ShuffleMode.SHUFFLE, playlist.shuffleMode);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, playlist.repeatMode);
    }

    @Test
    public void aRequestedTrackPlaysOnceAndNotAgainAfterARotation() throws Exception {
        harness.close();
        // AutoPlayTrack names row 1, and launch runs the services, so the track is already playing
        // when the next line checks.
        start(new Intent().putExtra("AutoPlayTrack", 1));
        AudioService service = harness.audio.get();
        assertTrue(service.isPlaying());
        assertEquals(title(1), service.getCurrentItem().title);

        shadowOf(screen).clickMenuItem(R.id.stop);
        harness.runServices();
        // The rebuilt screen gets the same launcher extras back. Only its saved state keeps it
        // from asking for track 1 again, so the service must stay stopped.
        screen = harness.recreate(screen);
        assertTrue(service.isStopped());
    }

    @Test
    public void goToCurrentTrackSaysWhenThereIsNone() {
        // Nothing has been played in this test, so the screen has no current track to scroll to.
        shadowOf(screen).clickMenuItem(R.id.goto_current_track);
        assertEquals("There is no current track", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theBoundCacheServiceIsSyncedWithThePlaylist() throws InterruptedException {
        AudioCacheService cache = harness.cache.get();
        tapRow(0);
        RecyclerView list = (RecyclerView) view(R.id.recycler);
        // The URLs key the cache service's entries: row 0 is playing and row 1 is set up to be
        // stale.
        String playing = ((AudioItem) ((PlaylistAdapter) list.getAdapter()).getItem(0)).url;
        String stale = ((AudioItem) ((PlaylistAdapter) list.getAdapter()).getItem(1)).url;
        // An entry marked downloaded whose file is not there.
        cache.setDownloaded(stale, true);

        screen = harness.recreate(screen);
        // The sync finishes off the main thread, so waitFor polls. It ends once the stale entry
        // has lost its cached flag.
        waitFor(() -> !cache.getItem(stale).cached);
        // The playing track's cache entry follows the playlist and is marked PLAYING.
        assertEquals(CacheItem.CacheState.PLAYING, cache.getItem(playing).state);
    }

    // The row's context menu, built as a long press builds it, and the item with that title.
    private void selectRowItem(int position, int titleRes) {
        // createContextMenu calls the row's context-menu listener as a long press would. A
        // matching title picks the item, so if two items match, the last one wins. When nothing
        // matches, the test fails with the wanted title as the message.
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        list.getLayoutManager().findViewByPosition(position).createContextMenu(menu);
        MenuItem item = null;
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getTitle().toString().equals(screen.getString(titleRes))) {
                item = menu.getItem(i);
            }
        }
        assertNotNull(screen.getString(titleRes), item);
        // Routed through the activity, as the framework routes a chosen context item, and then the
        // services run the intent it sent.
        screen.onContextItemSelected(item);
        harness.runServices();
    }

    /**
     * Polls up to 500 times with 10 ms sleeps, about five seconds, idling the main looper each
     * round so posted results are delivered. The final assert fails when the condition never held.
     */
    private void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            harness.idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    private String dialogText(int id) {
        // Reads from the most recently created dialog, so it must be called only after the wanted
        // dialog is showing.
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(id)).getText().toString();
    }

    private String title(int position) {
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        return ((AudioItem) ((PlaylistAdapter) list.getAdapter()).getItem(position)).title;
    }

    @Test
    public void sharesARowAndThePlayingTrack() {
        selectRowItem(0, R.string.audio_context_menu_share);
        Intent send = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // The share from a row only has to begin with the title, because text may follow it.
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT), send.getStringExtra(Intent.EXTRA_TEXT)
                .startsWith("Listening to " + title(0)));

        ((RecyclerView) screen.findViewById(R.id.recycler)).getLayoutManager().findViewByPosition(1).performClick();
        harness.runServices();
        // Sharing from the options menu names the playing track, row 1 after the tap above, and
        // the whole text is checked exactly.
        shadowOf(screen).clickMenuItem(R.id.share);
        send = shadowOf(screen).getNextStartedActivity();
        assertEquals("Listening to " + title(1), send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void trackInfoOfAFileIsKeptAcrossRecreation() throws Exception {
        selectRowItem(0, R.string.audio_context_menu_track_info);
        // Waits for the AlertDialog itself rather than the progress dialog shown while the track
        // info loads.
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        assertEquals(title(0), dialogText(R.id.title_text));
        String description = dialogText(R.id.description_text);

        screen = harness.recreate(screen);
        // After recreate, the latest dialog is the one the rebuilt screen restored from its saved
        // state.
        Dialog restored = ShadowDialog.getLatestDialog();
        assertTrue(restored.isShowing());
        assertEquals(title(0), dialogText(R.id.title_text));
        assertEquals(description, dialogText(R.id.description_text));
    }

    @Test
    public void trackInfoStillLoadingWhenTheScreenIsRecreatedIsShown() throws Exception {
        // The paused executor holds every AsyncTask until runAll, so the track-info load cannot
        // finish before the screen is recreated.
        PausedExecutorService tasks = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(tasks);
        selectRowItem(0, R.string.audio_context_menu_track_info);
        ActivityController<AppCompatActivity> controller = harness.controller(screen);
        screen = controller.recreate().get();
        // Android brings the progress dialog back as the screen restores its state, before the
        // playlist manager has answered; Robolectric's showDialog keeps no such state.
        Dialog progress = ReflectionHelpers.callInstanceMethod(Activity.class, screen, "onCreateDialog",
                ReflectionHelpers.ClassParameter.from(int.class, 3));
        // The same id and the dialog just created are passed on, as Activity does when it restores
        // a managed dialog, so the progress dialog is live on the new screen.
        ReflectionHelpers.callInstanceMethod(Activity.class, screen, "onPrepareDialog",
                ReflectionHelpers.ClassParameter.from(int.class, 3), ReflectionHelpers.ClassParameter.from(Dialog.class, progress));
        // The playlist manager's reply is handled first, and only then are the held tasks
        // released.
        harness.runServices();
        tasks.runAll();
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        assertEquals(title(0), dialogText(R.id.title_text));
    }

    @Test
    public void trackInfoOfALiveStreamShowsItsStatistics() throws Exception {
        selectRowItem(2, R.string.audio_context_menu_track_info);
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        // The dialog title joins the row title and the stream name from the served page with a
        // blank line between them.
        assertEquals(title(2) + "\n\nRemix Hour", dialogText(R.id.title_text));
        // The served figures 5, 9, 100, 4 and 128 appear as listeners, peak, maximum, unique
        // listeners and bitrate. Only the start of the text is checked.
        assertTrue(dialogText(R.id.shoutcast_text), dialogText(R.id.shoutcast_text).startsWith(
                "Stream is online\nListeners: 5 (4 unique)\nPeak listeners: 9\nMax listeners: 100\nBitrate: 128 kbps"));
    }

    /**
     * Sets the write-settings app op for this app's uid and package, which is what the screen
     * checks before writing system sounds.
     */
    private void writeSettings(int mode) {
        shadowOf((AppOpsManager) screen.getSystemService(Context.APP_OPS_SERVICE)).setMode(
                AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), screen.getPackageName(), mode);
    }

    @Test
    public void soundsAreSetAfterThePermissionSteps() {
        // Registers the MediaProvider from SetRingtoneServiceTest under the MediaStore authority,
        // so the service's inserts and RingtoneManager's type lookups succeed.
        Robolectric.setupContentProvider(SetRingtoneServiceTest.MediaProvider.class, MediaStore.AUTHORITY);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);

        // Write-settings first: the screen asks, then sends the user to the system screen.
        writeSettings(AppOpsManager.MODE_ERRORED);
        selectRowItem(0, R.string.audio_context_menu_ringtone);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        harness.idle();
        // Peeks without consuming, and the same intent is later passed back to receiveResult to
        // match the request.
        Intent settings = shadowOf(screen).peekNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        writeSettings(AppOpsManager.MODE_ALLOWED);
        // The op is allowed before the result arrives, so the screen's check on return passes.
        shadowOf(screen).receiveResult(settings, AppCompatActivity.RESULT_OK, null);

        // Then the storage permission, granted by the user.
        shadowOf(harness.app).grantPermissions("android.permission.WRITE_EXTERNAL_STORAGE");
        // The grant is recorded first and then the result is delivered directly, as the system
        // dialog would deliver it. runServices then runs SetRingtoneService.
        screen.onRequestPermissionsResult(1, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                new int[]{PackageManager.PERMISSION_GRANTED});
        harness.runServices();
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_RINGTONE));

        // Once both permissions are in place, later selections set their sound without any dialog
        // being answered here.
        selectRowItem(1, R.string.audio_context_menu_notification_sound);
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_NOTIFICATION));
        selectRowItem(1, R.string.audio_context_menu_alarm_sound);
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_ALARM));

        // Row 2 is the live stream. It is refused on the screen with a toast before any service is
        // asked.
        selectRowItem(2, R.string.audio_context_menu_alarm_sound);
        assertEquals("A live stream cannot be set as alarm sound", ShadowToast.getTextOfLatestToast());
    }
}
