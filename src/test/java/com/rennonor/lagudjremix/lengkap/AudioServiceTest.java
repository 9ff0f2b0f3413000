/*
 * Tests AudioService by giving it playlists through its binder and commands through start intents.
 * ShadowMediaPlayer answers for the asset and web URLs, and every local broadcast the service
 * sends is logged in heard. Every source lasts 1000 ms, so advancing the main looper's clock by a
 * second ends a track. This drives the repeat, shuffle and error paths without real playback. The
 * last test also runs Audio620622_PlaylistManager to show how a PLAY for a playlist the service
 * does not hold waits for the manager's load.
 */
package com.rennonor.lagudjremix.lengkap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    private static final String ACTION = "com.rennonor.lagudjremix.lengkap.audio.action.";
    private static final String EXTRA = "com.rennonor.lagudjremix.lengkap.extra.";
    private static final String BROADCAST = "com.rennonor.lagudjremix.lengkap.broadcast.";
    private static final String ASSET = "audio/a22_tone_e.wav";
    private static final String WEB = "http://www.example.com/b.mp3";
    /**
     * Registered below to throw an IOException when set as a data source.
     */
    private static final String BAD = "http://www.example.com/bad.mp3";

    private final Application app = RuntimeEnvironment.getApplication();
    // What the screens' AudioServiceReceiver would see, as "ACTION" or "ACTION=extra".
    private final List<String> heard = new ArrayList<>();
    private ServiceController<AudioService> controller;
    private AudioService service;

    @Before
    public void setUp() throws IOException {
        IntentFilter filter = new IntentFilter();
        // Only these five broadcasts are heard. Each is logged without its prefix, followed by
        // "=value" for each of the four extras present, in the listed order, for example
        // STATE_CHANGED=Playing.
        for (String action : new String[]{"STATE_CHANGED", "POSITION_CHANGED", "NOW_PLAYING_TEXT_CHANGED",
                "TRACK_CHANGED", "ERROR"}) {
            filter.addAction(BROADCAST + action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction().substring(BROADCAST.length());
                String[] extras = {"STATE", "SEEK_POSITION", "NOW_PLAYING_TEXT", "ERROR_MESSAGE"};
                for (String extra : extras) {
                    if (intent.hasExtra(EXTRA + extra)) {
                        action += "=" + intent.getExtras().get(EXTRA + extra);
                    }
                }
                heard.add(action);
            }
        }, filter);

        // The service opens its own descriptor of the asset, so data sources match by offset.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        // Each source lasts 1000 ms with no preparation delay, so prepare completes within the
        // same idle.
        ShadowMediaPlayer.MediaInfo oneSecond = new ShadowMediaPlayer.MediaInfo(1000, 0);
        try (AssetFileDescriptor fd = app.getAssets().openFd(ASSET)) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(fd.getFileDescriptor(), fd.getStartOffset(),
                    fd.getLength()), oneSecond);
        }
        // The query suffixes make four distinct web sources for the five-track shuffle test.
        for (String url : new String[]{WEB, WEB + "?2", WEB + "?3", WEB + "?4"}) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), oneSecond);
        }
        ShadowMediaPlayer.addException(DataSource.toDataSource(BAD), new IOException("unreachable"));

        // The service is only created here; each command delivers its own start intent.
        controller = Robolectric.buildService(AudioService.class,
                new Intent(ACTION + "START", null, app, AudioService.class)).create();
        service = controller.get();
    }

    @After
    public void tearDown() {
        // Resets the static DataSource state that setUp changed, so it does not reach other tests.
        DataSource.reset();
    }

    private static Playlist playlist(String... urls) {
        // A title is "Track " plus the last path segment, so the asset reads "Track
        // a22_tone_e.wav" and WEB reads "Track b.mp3".
        Playlist playlist = new Playlist();
        playlist.id = "test/playlist_0";
        for (String url : urls) {
            playlist.add(new AudioItem(url, "Track " + url.substring(url.lastIndexOf('/') + 1), "",
                    AudioItem.Type.FILE));
        }
        return playlist;
    }

    // As the screens do: the playlist through the binder, then an intent.
    private void command(String action, Playlist playlist, int trackIndex) {
        if (playlist != null) {
            ((AudioService) ((ServiceBinder) service.onBind(null)).serviceRef.get()).setPlaylist(playlist);
            service.retryCount = 0;
        }
        Intent intent = new Intent(ACTION + action, null, app, AudioService.class);
        // A trackIndex of -1 is passed for a resume, and PLAYER_TYPE is 0 for every command sent
        // here.
        intent.putExtra(EXTRA + "TRACK_INDEX", trackIndex);
        intent.putExtra(EXTRA + "PLAYER_TYPE", 0);
        controller.withIntent(intent).startCommand(0, 1);
        // Idling runs the broadcasts and the zero-delay prepare before the test checks the
        // service.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void playToEnd() {
        heard.clear();
        // Moves the clock by one track length, 1000 ms, so the current track completes and the
        // service acts on its end.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
    }

    @Test
    public void playsAnAssetTrackAndReportsItWithANotification() {
        command("PLAY", playlist(ASSET, WEB), 0);

        assertEquals("[TRACK_CHANGED, NOW_PLAYING_TEXT_CHANGED=Track a22_tone_e.wav, STATE_CHANGED=Preparing, "
                + "STATE_CHANGED=Playing]", heard.toString());
        assertTrue(service.isPlaying());
        assertFalse(service.isStreaming());
        assertEquals("Track a22_tone_e.wav", service.getNowPlayingText());
        assertEquals(1000, service.getDuration());
        assertEquals("Track a22_tone_e.wav", shadowOf(shadowOf(service).getLastForegroundNotification())
                .getContentTitle());

        heard.clear();
        // The seek is reported as POSITION_CHANGED with the new position, 400.
        service.seekTo(400);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[POSITION_CHANGED=400]", heard.toString());
    }

    @Test
    public void pausesResumesAndStops() {
        Playlist playlist = playlist(WEB, ASSET);
        command("PLAY", playlist, 0);
        heard.clear();

        command("PAUSE", null, 0);
        assertTrue(service.isPaused());
        // PLAY on the paused track resumes it, without preparing it again.
        command("PLAY", playlist, -1);
        command("STOP", null, 0);

        assertEquals("[STATE_CHANGED=Paused, STATE_CHANGED=Playing, STATE_CHANGED=Stopped]", heard.toString());
        assertTrue(service.isStopped());
        // After STOP the position reads -1, and the service has stopped itself rather than being
        // stopped from outside.
        assertEquals(-1, service.getCurrentPosition());
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void theEndOfATrackFollowsRepeatAndShuffle() {
        Playlist playlist = playlist(WEB, ASSET);

        // OFF stops after the last track.
        command("PLAY", playlist, 1);
        playToEnd();
        assertTrue(service.isStopped());
        assertEquals(1, playlist.getCurrentIndex());

        // ALL_TRACKS goes on from the last track to the first.
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        command("PLAY", playlist, 1);
        playToEnd();
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());

        // ONE_TRACK plays the same track again.
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        // With ONE_TRACK the track at index 0, WEB, starts over, giving the same four broadcasts
        // as a fresh PLAY.
        playToEnd();
        assertEquals("[TRACK_CHANGED, NOW_PLAYING_TEXT_CHANGED=Track b.mp3, STATE_CHANGED=Preparing, "
                + "STATE_CHANGED=Playing]", heard.toString());

        // SHUFFLE goes on in the playlist's shuffled order.
        Playlist shuffled = playlist(WEB, ASSET, WEB + "?2", WEB + "?3", WEB + "?4");
        shuffled.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        shuffled.setCurrentIndex(2);
        shuffled.shuffle();
        shuffled.next(Playlist.AdvanceType.AUTOMATIC);
        // The expected index is found on the same playlist: from index 2 it is shuffled and
        // advanced once. PLAY then puts it back at 2, so playing to the end lands on that same
        // index only if the shuffled order is kept.
        int expected = shuffled.getCurrentIndex();
        command("PLAY", shuffled, 2);
        playToEnd();
        assertEquals(expected, shuffled.getCurrentIndex());
    }

    @Test
    public void aTrackThatCannotPlayGivesAnErrorAndTheNextOnePlays() {
        command("PLAY", playlist(BAD, WEB), 0);
        // BAD throws when set as the data source, so the service broadcasts the error and moves on
        // to WEB, which plays.
        assertTrue(heard.contains("ERROR=Unable to play Track bad.mp3"));
        assertTrue(service.isPlaying());
        assertEquals(WEB, service.getCurrentItem().url);

        // Once every track has failed in a row, it stops.
        Playlist bad = playlist(BAD);
        bad.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // With ALL_TRACKS, a one-track playlist of BAD would wrap back to itself; the service
        // stops instead.
        command("PLAY", bad, 0);
        assertTrue(service.isStopped());
        // The error comes after the Stopped state, so the screens' title keeps it.
        assertEquals("[STATE_CHANGED=Stopped, ERROR=Unable to play Track bad.mp3]",
                heard.subList(heard.size() - 2, heard.size()).toString());
    }

    // A PLAY for a playlist the service does not hold, as the download-and-play row item sends it,
    // with the screen's PendingIntent that has its playlist manager load the saved file.
    private void playFromPlaylist(String playlistId) {
        Intent play = new Intent(ACTION + "PLAY", null, app, AudioService.class);
        play.putExtra(EXTRA + "TRACK_INDEX", 1);
        play.putExtra(EXTRA + "PLAYLIST_ID", playlistId);
        play.putExtra(EXTRA + "TITLE", "Track b.mp3");
        // The request code is the playlist id's hash, so the two playlists in the test get
        // separate PendingIntents even if their intents differ only in extras.
        play.putExtra(EXTRA + "PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, playlistId.hashCode(),
                Audio620622_PlaylistManager.createLoadIntent(app, playlistId + ".json"), PendingIntent.FLAG_IMMUTABLE));
        controller.withIntent(play).startCommand(0, 2);
    }

    // The manager runs the load intent the service sent on its worker thread.
    private void managerLoads(Playlist saved) throws Exception {
        // The playlist file is written first, so the manager's load finds it.
        new Playlist.PlaylistFile(saved).save(app, saved.id + ".json");
        // The PLAY sent the load PendingIntent, so the next started service must be the manager.
        Intent load = shadowOf(app).getNextStartedService();
        assertEquals(Audio620622_PlaylistManager.class.getName(), load.getComponent().getClassName());
        Audio620622_PlaylistManager manager = Robolectric.buildIntentService(Audio620622_PlaylistManager.class, load)
                .create().get();
        Thread worker = new Thread(() -> manager.onHandleIntent(load));
        worker.start();
        worker.join();
        // Idling applies on the main thread what the load posted there.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void aPlayForAnotherPlaylistLoadsItThenPlays() throws Exception {
        playFromPlaylist("test_playlist_0");
        // While the load is pending, the service is stopped and shows the TITLE extra as its
        // now-playing text.
        assertEquals("Track b.mp3", service.getNowPlayingText());
        assertTrue(service.isStopped());

        Playlist saved = playlist(ASSET, WEB);
        saved.id = "test_playlist_0";
        managerLoads(saved);
        assertEquals("test_playlist_0", service.getPlaylist().id);
        assertTrue(service.isPlaying());
        // TRACK_INDEX 1 of the loaded playlist is WEB.
        assertEquals(WEB, service.getCurrentItem().url);

        // A screen's command in between drops the request: the late load does not take over.
        Playlist playing = service.getPlaylist();
        playFromPlaylist("other");
        service.setPlaylistModified(false);
        Playlist other = playlist(ASSET, WEB);
        other.id = "other";
        managerLoads(other);
        assertSame(playing, service.getPlaylist());
    }
}
