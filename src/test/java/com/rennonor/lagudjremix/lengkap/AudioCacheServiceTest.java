/*
 * Runs AudioCacheService under Robolectric against a local HTTP server that answers requests for
 * any web host through the http proxy system properties. Each test starts the service with a START
 * intent. It then runs by hand the helper services the service starts (FileDownloader,
 * AudioCacheLoader, AudioCacheSaver, AudioCacheUpdater), taking their intents from the
 * application's started-service queue with nextStarted. Downloads finish after startCommand
 * returns, so results are awaited by polling while the main looper is idled. The static caches for
 * both file names are cleared after each test.
 */
package com.rennonor.lagudjremix.lengkap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    private static final String ACTION = "com.rennonor.lagudjremix.lengkap.AudioCache.action.";
    private static final String EXTRA = "com.rennonor.lagudjremix.lengkap.extra.";
    /**
     * The body of each answer is 20000 zero bytes, which a finished download's file length must
     * match.
     */
    private static final byte[] AUDIO = new byte[20000];

    private final Application app = RuntimeEnvironment.getApplication();
    private final CountDownLatch release = new CountDownLatch(1);
    private HttpServer server;
    /**
     * The Accept header of the latest request; it is written on the server's thread and read by
     * the test, hence volatile.
     */
    private volatile String accept;
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService service;

    @Before
    public void setUp() throws Exception {
        // Mounted external storage is what makes NetworkState.isCacheAvailable true, as the
        // offline test shows.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            accept = exchange.getRequestHeaders().getFirst("Accept");
            boolean html = path.endsWith(".html");
            exchange.getResponseHeaders().set("Content-Type", html ? "text/html" : "audio/mpeg");
            // A /slow path declares ten bodies' length but sends one at first, so its download
            // stays incomplete while a test watches it.
            exchange.sendResponseHeaders(200, path.startsWith("/slow") ? AUDIO.length * 10 : AUDIO.length);
            OutputStream out = exchange.getResponseBody();
            out.write(AUDIO);
            out.flush();
            // Up to nine more bodies follow, one every 100 ms, stopping early once tearDown counts
            // the latch down. Write errors after the client hangs up are ignored.
            try {
                // the slow track trickles on until the test ends
                for (int i = 1; i < 10 && path.startsWith("/slow") && !release.await(100, TimeUnit.MILLISECONDS); i++) {
                    out.write(AUDIO);
                    out.flush();
                }
            } catch (InterruptedException | IOException ignored) {
            }
            exchange.close();
        });
        server.start();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
        // This first command uses startId 1; later commands to the same instance use 2 and 3.
        controller = Robolectric.buildService(AudioCacheService.class, new Intent(ACTION + "START")).create().startCommand(0, 1);
        service = controller.get();
    }

    @After
    public void tearDown() {
        // LocalBroadcastManager outlives the test, so the service's receivers must go
        controller.destroy();
        release.countDown();
        server.stop(0);
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        // Clearing the static cache entries for both file names keeps a map loaded in one test out
        // of the next.
        AudioCacheService.putCache("audio_cache.dat", null);
        AudioCacheService.putCache("Audio620622_cache.dat", null);
    }

    @Test
    public void downloadEndsDownloadedAndPlays() {
        String url = "http://www.example.com/track.mp3";
        Intent play = new Intent("com.rennonor.lagudjremix.lengkap.audio.action.PLAY").setPackage(app.getPackageName());
        PendingIntent autoplay = PendingIntent.getService(app, 0, play, PendingIntent.FLAG_IMMUTABLE);
        // The PLAY PendingIntent travels as AUTOPLAY_INTENT; the last assertion finds it started
        // once the download has ended.
        download(url, autoplay);

        assertTrue(service.isCached(url));
        File file = new File(service.getFilePath(url));
        assertEquals(AUDIO.length, file.length());
        assertEquals(new File(service.getCachePath(), "track.mp3"), file);
        assertEquals("audio/*", accept);
        assertEquals(play.getAction(), nextStarted(null).getAction());
    }

    @Test
    public void downloadForACacheSwitchedAwayIsRecordedThere() throws Exception {
        String url = "http://www.example.com/track.mp3";
        service.selectFile("Audio620622_cache.dat");
        // Selecting a file starts an AudioCacheLoader. It runs before the download is queued, so
        // the download is queued while Audio620622_cache.dat is selected.
        handle(nextStarted(AudioCacheLoader.class));
        assertTrue(service.queueDownload(url));
        service.selectFile("audio_cache.dat");
        // Switching back starts another loader, which nextStarted skips on its way to the
        // FileDownloader intent.
        Robolectric.buildService(FileDownloader.class, nextStarted(FileDownloader.class)).create().startCommand(0, 1);
        Intent[] update = new Intent[1];
        // The updater is started only after the download ends on another thread, so this polls
        // until its intent appears. Each poll drops intents of other classes.
        await(() -> (update[0] = nextStarted(AudioCacheUpdater.class)) != null);
        Robolectric.buildIntentService(AudioCacheUpdater.class, update[0]).create().handleIntent();

        // A fresh map read from disk shows the result went to the file selected when the download
        // was queued, not to the one now in use.
        AudioCacheMap saved = new AudioCacheMap(10, null);
        saved.load(app, "Audio620622_cache.dat");
        assertTrue(saved.isCached(url));
        assertTrue(new File(saved.getFilePath(url)).exists());
        assertFalse(service.isTracked(url));
    }

    @Test
    public void htmlAnswerEndsError() {
        String url = "http://www.example.com/page.html";
        // The server answers text/html for this path, which ends the download in ERROR with
        // neither a partial nor a final file.
        startDownloader(url);
        await(() -> service.getItem(url).state == CacheItem.CacheState.ERROR);
        assertFalse(service.isCached(url));
        assertFalse(new File(service.getFilePath(url)).exists());
        assertFalse(new File(service.getPartialPath(url)).exists());
    }

    @Test
    public void cancelStopsTheRunningDownload() {
        String url = "http://www.example.com/slow.mp3";
        ServiceController<FileDownloader> downloader = startDownloader(url);
        File partial = new File(service.getPartialPath(url));
        // Waiting for both DOWNLOADING and the partial file makes the cancel hit a download under
        // way; the slow server keeps it from finishing first.
        await(() -> service.getItem(url).state == CacheItem.CacheState.DOWNLOADING && partial.exists());

        service.cancelDownload(url);
        // The cancel reaches the downloader as a newly started intent, delivered to the same
        // FileDownloader instance as its second command.
        downloader.withIntent(nextStarted(FileDownloader.class)).startCommand(0, 2);
        await(() -> service.getItem(url).state == CacheItem.CacheState.CANCELLED);
        assertFalse(partial.exists());
        assertFalse(new File(service.getFilePath(url)).exists());
    }

    @Test
    public void deleteRemovesTheDownloadedTrack() {
        String url = "http://www.example.com/track.mp3";
        download(url, null);
        File file = new File(service.getFilePath(url));

        controller.withIntent(new Intent(ACTION + "DELETE").putExtra(EXTRA + "FROM_URI", url)).startCommand(0, 2);
        // Deletion completes asynchronously. The file goes, and the entry drops back to READY
        // rather than leaving the map.
        await(() -> !file.exists() && service.getItem(url).state == CacheItem.CacheState.READY);
        assertFalse(service.isCached(url));
    }

    @Test
    public void savedCacheComesBackInANewInstance() throws InterruptedException {
        String url = "http://www.example.com/track.mp3";
        service.selectFile("audio_cache.dat");
        handle(nextStarted(AudioCacheLoader.class));
        service.setDownloaded(url, true);
        Intent save = new Intent(ACTION + "SAVE_CACHE").putExtra(EXTRA + "FILENAME", "audio_cache.dat");
        controller.withIntent(save).startCommand(0, 2);
        // The saver intent is taken before the change below, so the change comes after the save
        // was requested.
        Intent saver = nextStarted(AudioCacheSaver.class);
        // A change made while the save is under way still counts as one.
        Thread.sleep(5);
        service.setProgressState(url, 1500, CacheItem.CacheState.PAUSED);
        Robolectric.buildIntentService(AudioCacheSaver.class, saver).create().handleIntent();
        shadowOf(Looper.getMainLooper()).idle();
        controller.withIntent(save.putExtra(EXTRA + "ONLY_IF_CHANGED", true)).startCommand(0, 3);
        assertNotNull(nextStarted(AudioCacheSaver.class));
        controller.destroy();
        // a new process: nothing is left in memory
        AudioCacheService.putCache("audio_cache.dat", null);

        controller = Robolectric.buildService(AudioCacheService.class, new Intent(ACTION + "START")).create().startCommand(0, 1);
        service = controller.get();
        service.selectFile("audio_cache.dat");
        // The new instance reads the selected file only when its loader runs. The URL is untracked
        // until then, and afterwards the saved entry comes back cached, PAUSED at 1500.
        assertFalse(service.isTracked(url));
        handle(nextStarted(AudioCacheLoader.class));
        CacheItem item = service.getItem(url);
        assertTrue(item.cached);
        assertEquals(CacheItem.CacheState.PAUSED, item.state);
        assertEquals(1500, item.progress);
    }

    @Test
    public void mergingAnOldCacheFileDeletesIt() throws Exception {
        String url = "http://www.example.com/old.mp3";
        // The old file is written with the same capacity the service uses by default.
        AudioCacheMap old = new AudioCacheMap(AudioCacheService.getDefaultCapacity(), null);
        old.setState(url, CacheItem.CacheState.STOPPED);
        old.save(app, "Audio620622_cache.dat");
        File oldFile = app.getFileStreamPath("Audio620622_cache.dat");

        service.selectFile("audio_cache.dat");
        handle(nextStarted(AudioCacheLoader.class));
        // Merging starts a second loader. After it runs, the old file is deleted in the
        // background, and its STOPPED entry is in the shared cache for audio_cache.dat.
        service.mergeFile("Audio620622_cache.dat");
        handle(nextStarted(AudioCacheLoader.class));
        await(() -> !oldFile.exists());
        assertEquals(CacheItem.CacheState.STOPPED, service.getItem(url).state);
        assertTrue(AudioCacheService.getCache("audio_cache.dat").isTracked(url));
    }

    @Test
    public void noDownloadWhileOffline() {
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        assertTrue(NetworkState.isConnected());
        // With no active network both checks turn false, so queueDownload refuses and starts no
        // service.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        assertFalse(NetworkState.isAvailable());
        assertFalse(NetworkState.isConnected());

        assertFalse(service.queueDownload("http://www.example.com/track.mp3"));
        assertEquals(null, shadowOf(app).getNextStartedService());

        assertTrue(NetworkState.isCacheAvailable());
        // Unmounting external storage turns isCacheAvailable false again.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        assertFalse(NetworkState.isCacheAvailable());
    }

    /**
     * Sends DOWNLOAD to the running service, runs the FileDownloader it starts, and waits for
     * DOWNLOADED. A null autoplay sends AUTOPLAY false.
     */
    private void download(String url, PendingIntent autoplay) {
        controller.withIntent(new Intent(ACTION + "DOWNLOAD").putExtra(EXTRA + "FROM_URI", url)
                .putExtra(EXTRA + "AUTOPLAY", autoplay != null).putExtra(EXTRA + "AUTOPLAY_INTENT", autoplay))
                .startCommand(0, 2);
        Robolectric.buildService(FileDownloader.class, nextStarted(FileDownloader.class)).create().startCommand(0, 1);
        await(() -> service.getItem(url).state == CacheItem.CacheState.DOWNLOADED);
    }

    /**
     * Queues a download, which must be accepted, and starts its FileDownloader. It returns the
     * controller so a test can deliver later intents to that same instance.
     */
    private ServiceController<FileDownloader> startDownloader(String url) {
        assertTrue(service.queueDownload(url));
        return Robolectric.buildService(FileDownloader.class, nextStarted(FileDownloader.class)).create().startCommand(0, 1);
    }

    /**
     * Runs an AudioCacheLoader synchronously, then idles the main looper so what it posted there
     * is applied before the test reads the service.
     */
    private void handle(Intent intent) {
        Robolectric.buildIntentService(AudioCacheLoader.class, intent).create().handleIntent();
        shadowOf(Looper.getMainLooper()).idle();
    }

    // the next intent started for the class (any class when null), skipping the others
    private Intent nextStarted(Class<?> serviceClass) {
        Intent intent;
        // Each call consumes intents from the queue, so a skipped intent is not seen again; null
        // means the queue ran dry.
        do {
            intent = shadowOf(app).getNextStartedService();
        } while (intent != null && serviceClass != null
                && !serviceClass.getName().equals(intent.getComponent().getClassName()));
        return intent;
    }

    /**
     * Polls every 10 ms for up to 10 seconds. The main looper is idled before each check, so posts
     * from download threads run first, and the test fails with "timed out" past the deadline.
     */
    private static void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            assertTrue("timed out", System.currentTimeMillis() < end);
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
