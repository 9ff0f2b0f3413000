package com.rennonor.lagudjremix.lengkap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.Collection;
import java.util.function.BooleanSupplier;

/**
 * The row menu and the options menu of both player screens: share, track info, the sounds.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ScreenMenusTest {
    private final Class<? extends AppCompatActivity> screenClass;
    private ScreenHarness harness;
    private AppCompatActivity screen;

    public ScreenMenusTest(Class<? extends AppCompatActivity> screenClass) {
        this.screenClass = screenClass;
    }

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> screens() {
        return Arrays.asList(new Object[][]{{Audio620619.class}, {Audio620622.class}});
    }

    @Before
    public void start() throws Exception {
        harness = new ScreenHarness();
        // Audio620622's remote playlist holds a live stream; Audio620619 has one of its own.
        harness.serve("/remix/playlist.m3u", "audio/x-mpegurl",
                exchange -> ScreenHarness.answer(exchange, "#EXTM3U\n#EXTINF:-1,Night Mix\nnight.mp3\n"));
        harness.serve("/7.html", "text/html",
                exchange -> ScreenHarness.answer(exchange, "<html><body>5,1,9,100,4,128,Remix Hour</body></html>"));
        screen = harness.launch(screenClass);
    }

    @After
    public void tearDown() {
        harness.close();
    }

    // The row's context menu, built as a long press builds it, and the item with that title.
    private void selectRowItem(int position, int titleRes) {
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
        screen.onContextItemSelected(item);
        harness.runServices();
    }

    private void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            harness.idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    private String dialogText(int id) {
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
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT), send.getStringExtra(Intent.EXTRA_TEXT)
                .startsWith("Listening to " + title(0)));

        ((RecyclerView) screen.findViewById(R.id.recycler)).getLayoutManager().findViewByPosition(1).performClick();
        harness.runServices();
        shadowOf(screen).clickMenuItem(R.id.share);
        send = shadowOf(screen).getNextStartedActivity();
        assertEquals("Listening to " + title(1), send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void trackInfoOfAFileIsKeptAcrossRecreation() throws Exception {
        selectRowItem(0, R.string.audio_context_menu_track_info);
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        assertEquals(title(0), dialogText(R.id.title_text));
        String description = dialogText(R.id.description_text);

        screen = harness.recreate(screen);
        Dialog restored = ShadowDialog.getLatestDialog();
        assertTrue(restored.isShowing());
        assertEquals(title(0), dialogText(R.id.title_text));
        assertEquals(description, dialogText(R.id.description_text));
    }

    @Test
    public void trackInfoOfALiveStreamShowsItsStatistics() throws Exception {
        selectRowItem(2, R.string.audio_context_menu_track_info);
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        assertEquals(title(2) + "\n\nRemix Hour", dialogText(R.id.title_text));
        assertTrue(dialogText(R.id.shoutcast_text), dialogText(R.id.shoutcast_text).startsWith(
                "Stream is online\nListeners: 5 (4 unique)\nPeak listeners: 9\nMax listeners: 100\nBitrate: 128 kbps"));
    }

    private void writeSettings(int mode) {
        shadowOf((AppOpsManager) screen.getSystemService(Context.APP_OPS_SERVICE)).setMode(
                AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), screen.getPackageName(), mode);
    }

    @Test
    public void soundsAreSetAfterThePermissionSteps() {
        Robolectric.setupContentProvider(SetRingtoneServiceTest.MediaProvider.class, MediaStore.AUTHORITY);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);

        // Write-settings first: the screen asks, then sends the user to the system screen.
        writeSettings(AppOpsManager.MODE_ERRORED);
        selectRowItem(0, R.string.audio_context_menu_ringtone);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        harness.idle();
        Intent settings = shadowOf(screen).peekNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        writeSettings(AppOpsManager.MODE_ALLOWED);
        shadowOf(screen).receiveResult(settings, AppCompatActivity.RESULT_OK, null);

        // Then the storage permission, granted by the user.
        shadowOf(harness.app).grantPermissions("android.permission.WRITE_EXTERNAL_STORAGE");
        screen.onRequestPermissionsResult(1, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                new int[]{PackageManager.PERMISSION_GRANTED});
        harness.runServices();
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_RINGTONE));

        selectRowItem(1, R.string.audio_context_menu_notification_sound);
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_NOTIFICATION));
        selectRowItem(1, R.string.audio_context_menu_alarm_sound);
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_ALARM));

        selectRowItem(2, R.string.audio_context_menu_alarm_sound);
        assertEquals("A live stream cannot be set as alarm sound", ShadowToast.getTextOfLatestToast());
    }
}
