/*
 * Robolectric tests run the same LOAD, SAVE, EXPAND and CANCEL scenarios against four playlist
 * managers, each described by a Manager record. For each manager, intent() builds an explicit
 * action intent, and listen() registers one receiver for the five result broadcasts under that
 * manager's prefix. handle() then calls onHandleIntent directly on the test thread and idles the
 * main looper so LocalBroadcastManager delivers into the shared sent list. serve() answers the
 * remote M3U through a local proxy, and two latches let the cancel test hold the response until
 * CANCEL has been sent. tearDown unregisters the receiver, frees any held response and stops the
 * server.
 */
package com.rennonor.lagudjremix.lengkap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.IntentServiceController;
import org.robolectric.android.controller.ServiceController;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagersTest {
    /**
     * Extra keys use this one prefix for all four managers, while actions and broadcasts use each
     * manager's own prefix.
     */
    private static final String EXTRA = "com.rennonor.lagudjremix.lengkap.PlaylistManager.extra.";
    private static final String FILENAME = "Audio620622_playlist.json";
    private static final String REMOTE_PLAYLIST = "/remix/playlist.m3u";

    // What differs between the four managers: their prefix, status reader and static playlist.
    private static final class Manager {
        final Class<? extends IntentService> type;
        final String prefix;
        /**
         * Runs onHandleIntent on a given service instance, so the work happens on the calling
         * thread instead of an IntentService worker.
         */
        final BiConsumer<IntentService, Intent> handle;
        /**
         * Reads the manager's last reported status through a context; each test compares it with
         * the status its broadcasts carry.
         */
        final Function<ContextWrapper, PlaylistStatus> status;
        /**
         * Static setter and getter: the playlist outlives each service instance, so each scenario
         * sets it before handling and reads it after.
         */
        final Consumer<Playlist> setPlaylist;
        final Supplier<Playlist> playlist;

        Manager(Class<? extends IntentService> type, String prefix, BiConsumer<IntentService, Intent> handle,
                Function<ContextWrapper, PlaylistStatus> status, Consumer<Playlist> setPlaylist, Supplier<Playlist> playlist) {
            this.type = type;
            this.prefix = prefix;
            this.handle = handle;
            this.status = status;
            this.setPlaylist = setPlaylist;
            this.playlist = playlist;
        }
    }

    /**
     * Only the Audio620622 prefix is written out; the other three are read from their manager
     * classes.
     */
    private static final Manager[] MANAGERS = {
        new Manager(PlaylistManager.class, PlaylistManager.getPrefix(),
                (s, i) -> ((PlaylistManager) s).onHandleIntent(i), PlaylistManager::getStatus,
                PlaylistManager::setCurrentPlaylist, PlaylistManager::getCurrentPlaylist),
        new Manager(Audio620619_PlaylistManager.class, Audio620619_PlaylistManager.getActionPrefix(),
                (s, i) -> ((Audio620619_PlaylistManager) s).onHandleIntent(i), Audio620619_PlaylistManager::readStatus,
                Audio620619_PlaylistManager::setCurrentPlaylist, Audio620619_PlaylistManager::getCurrentPlaylist),
        new Manager(Audio620622_PlaylistManager.class, "com.rennonor.lagudjremix.lengkap.Audio620622.PlaylistManager.",
                (s, i) -> ((Audio620622_PlaylistManager) s).onHandleIntent(i), Audio620622_PlaylistManager::readStatus,
                Audio620622_PlaylistManager::setLoadedPlaylist, Audio620622_PlaylistManager::getLoadedPlaylist),
        new Manager(Audioplayer_1589094865_f1cb5ad07b_PlaylistManager.class,
                Audioplayer_1589094865_f1cb5ad07b_PlaylistManager.getActionPrefix(),
                (s, i) -> ((Audioplayer_1589094865_f1cb5ad07b_PlaylistManager) s).onHandleIntent(i),
                Audioplayer_1589094865_f1cb5ad07b_PlaylistManager::readStatus,
                Audioplayer_1589094865_f1cb5ad07b_PlaylistManager::setCurrentPlaylist,
                Audioplayer_1589094865_f1cb5ad07b_PlaylistManager::getCurrentPlaylist),
    };

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Filled on the main looper by receiver, cleared by listen, so it only ever holds one
     * scenario's broadcasts.
     */
    private final List<Intent> sent = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            sent.add(intent);
        }
    };
    private HttpServer server;
    /**
     * Counted down by the server thread when the playlist request arrives, and replaced per
     * manager in the cancel test since a latch cannot be reset. It is volatile because server
     * threads read it.
     */
    private volatile CountDownLatch requested = new CountDownLatch(1);
    /**
     * Starts at zero, so outside the cancel test the server answers at once; the cancel test
     * replaces it with a count of one to hold the response.
     */
    private volatile CountDownLatch release = new CountDownLatch(0);

    @After
    public void tearDown() {
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        // Frees a server thread still held in release.await, so it does not wait out its 10 s
        // timeout after the test ends.
        release.countDown();
        if (server != null) {
            server.stop(0);
            System.clearProperty("http.proxyHost");
            System.clearProperty("http.proxyPort");
        }
    }

    @Test
    public void loadReportsFreshStaleAndNotFound() throws Exception {
        for (Manager m : MANAGERS) {
            // The maximum age of 86400000 ms is one day, which a file saved moments before easily
            // meets.
            Intent load = intent(m, "LOAD").putExtra(EXTRA + "FILENAME", FILENAME)
                    .putExtra(EXTRA + "MAX_AGE_MILLISECS", 86400000L);
            Intent notFound = only(handle(m, load), m.prefix + "broadcast.PLAYLIST_NOT_LOADED");
            assertEquals("NOT_FOUND", notFound.getStringExtra(EXTRA + "STATUS"));

            new Playlist.PlaylistFile(tones()).save(app, FILENAME);
            Intent loaded = only(handle(m, load), m.prefix + "broadcast.PLAYLIST_LOADED");
            assertEquals(FILENAME, loaded.getStringExtra(EXTRA + "FILENAME"));
            assertEquals("tones", loaded.getStringExtra(EXTRA + "PLAYLIST_ID"));
            assertEquals(PlaylistStatus.FRESH, m.status.apply(app));
            assertEquals("Tone C", m.playlist.get().getItem(1).title);

            // The file is now at least 10 ms old against a 5 ms limit, so the same LOAD intent,
            // with its age extra overwritten, must report STALE.
            Thread.sleep(10);
            load.putExtra(EXTRA + "MAX_AGE_MILLISECS", 5L);
            Intent stale = only(handle(m, load), m.prefix + "broadcast.PLAYLIST_NOT_LOADED");
            assertEquals("STALE", stale.getStringExtra(EXTRA + "STATUS"));
            assertEquals(PlaylistStatus.STALE, m.status.apply(app));
            app.deleteFile(FILENAME);
        }
    }

    @Test
    public void expandFetchesTheRemotePlaylistThenSaves() throws Exception {
        serve();
        // One AudioService is shared by all four managers and destroyed after the loop.
        ServiceController<AudioService> audio = Robolectric.buildService(AudioService.class).create();
        for (Manager m : MANAGERS) {
            // An empty playlist with only an id; the EXPANDED broadcast is expected to carry that
            // id.
            m.setPlaylist.accept(screenPlaylist());
            // The service plays the list as it stands before expanding.
            audio.get().setPlaylist(new Playlist.PlaylistExpander("Audio620622/playlist_0", "Remix").fromResources(app,
                    R.array.Audio620622_track_files, R.array.Audio620622_track_titles,
                    R.array.Audio620622_track_descriptions, R.array.Audio620622_track_types).build());
            // SAVE_AFTER_EXPANDING is set, so exactly two broadcasts are expected: EXPANDED first,
            // then SAVED.
            List<Intent> broadcasts = handle(m, expandIntent(m));
            assertEquals(2, broadcasts.size());
            assertEquals(m.prefix + "broadcast.PLAYLIST_EXPANDED", broadcasts.get(0).getAction());
            assertEquals("Audio620622/playlist_0", broadcasts.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
            assertEquals(m.prefix + "broadcast.PLAYLIST_SAVED", broadcasts.get(1).getAction());
            assertEquals(PlaylistStatus.SAVED, m.status.apply(app));

            // The two tones, then the remote playlist's track in place of its entry.
            Playlist expanded = m.playlist.get();
            // Two tones plus the one remote track that took the playlist entry's place, giving
            // three items.
            assertEquals(3, expanded.size());
            assertEquals("Tone G", expanded.getItem(1).title);
            assertEquals("http://www.example.com/remix/night.mp3", expanded.getUrl(2));
            assertEquals("Night Mix", expanded.getItem(2).title);
            // The running service's playlist is expected to hold the expanded track too.
            assertEquals("Night Mix", audio.get().getPlaylist().getItem(2).title);
            Playlist.PlaylistFile saved = new Playlist.PlaylistFile();
            saved.load(app, FILENAME);
            assertTrue(expanded.hasSameOrderAs(saved.toPlaylist(app)));
            app.deleteFile(FILENAME);
        }
        audio.destroy();
    }

    @Test
    public void saveWritesTheCurrentPlaylist() throws Exception {
        for (Manager m : MANAGERS) {
            m.setPlaylist.accept(tones());
            Intent saved = only(handle(m, intent(m, "SAVE").putExtra(EXTRA + "FILENAME", FILENAME)),
                    m.prefix + "broadcast.PLAYLIST_SAVED");
            assertEquals(FILENAME, saved.getStringExtra(EXTRA + "FILENAME"));
            assertEquals(PlaylistStatus.SAVED, m.status.apply(app));
            Playlist.PlaylistFile file = new Playlist.PlaylistFile();
            file.load(app, FILENAME);
            assertEquals(3, file.toPlaylist(app).size());
            app.deleteFile(FILENAME);
        }
    }

    @Test
    public void cancelStopsARunningExpansion() throws Exception {
        serve();
        for (Manager m : MANAGERS) {
            // Fresh latches for each manager: requested waits for this manager's request, and
            // release holds its response.
            requested = new CountDownLatch(1);
            release = new CountDownLatch(1);
            Playlist before = screenPlaylist();
            m.setPlaylist.accept(before);
            // Needed here because handle() is not used, and the receiver must be registered before
            // the worker can broadcast.
            listen(m);
            Intent expand = expandIntent(m);
            // A created service gives the worker and onStartCommand the same instance.
            IntentServiceController<? extends IntentService> controller = Robolectric.buildIntentService(m.type, expand).create();
            // Runs the handler on its own thread, standing in for the IntentService worker, so the
            // test thread stays free to send CANCEL.
            Thread worker = new Thread(() -> m.handle.accept(controller.get(), expand));
            worker.start();
            // Ensures the expansion is already waiting on the network before CANCEL is sent.
            assertTrue(requested.await(10, TimeUnit.SECONDS));

            // CANCEL goes through onStartCommand, as a further start request with start id 2, not
            // through onHandleIntent.
            controller.get().onStartCommand(intent(m, "CANCEL"), 0, 2);
            // Ends while the server still holds back the playlist.
            worker.join(5000);
            // The worker is expected to end while release is still held, so the expansion stops
            // without its response.
            assertFalse(worker.isAlive());
            // Releases the held server thread, then idles the main looper so the queued ERROR
            // broadcast reaches sent.
            release.countDown();
            shadowOf(Looper.getMainLooper()).idle();

            Intent error = only(sent, m.prefix + "broadcast.ERROR");
            assertEquals("CANCELLED_EXPANDING", error.getStringExtra(EXTRA + "STATUS"));
            assertEquals("Audio620622/playlist_0", error.getStringExtra(EXTRA + "PLAYLIST_ID"));
            assertEquals(PlaylistStatus.CANCELLED_EXPANDING, m.status.apply(app));
            // The exact playlist set before is expected to remain, and no file is expected to be
            // saved.
            assertSame(before, m.playlist.get());
            assertFalse(app.getFileStreamPath(FILENAME).exists());
        }
    }

    private static Intent intent(Manager m, String action) {
        // An explicit intent: the action is the manager's prefix plus "action." and the name, and
        // the component is the manager class.
        return new Intent(m.prefix + "action." + action, null, RuntimeEnvironment.getApplication(), m.type);
    }

    // As Audio620622 asks for it.
    private static Intent expandIntent(Manager m) {
        // Resource ids of the four Audio620622 arrays, the file to save to, and the flag asking
        // for a save after expanding.
        return intent(m, "EXPAND")
                .putExtra(EXTRA + "FILES_RES_ID", R.array.Audio620622_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio620622_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio620622_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio620622_track_types)
                .putExtra(EXTRA + "FILENAME", FILENAME)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
    }

    // The empty playlist a screen hands its manager before EXPAND.
    private Playlist screenPlaylist() {
        // The id is set after construction so build gives an empty playlist carrying only that id.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(app);
        expander.id = "Audio620622/playlist_0";
        return expander.build();
    }

    private Playlist tones() {
        return new Playlist.PlaylistExpander("tones", "Tones").fromResources(app, R.array.Audio620619_track_files,
                R.array.Audio620619_track_titles, R.array.Audio620619_track_descriptions,
                R.array.Audio620619_track_types).build();
    }

    // Hands the intent to a new manager as its worker thread would, and returns its broadcasts.
    private List<Intent> handle(Manager m, Intent intent) {
        // Resets sent and the receiver's filter for this manager, so the returned list holds only
        // this call's broadcasts.
        listen(m);
        m.handle.accept(Robolectric.buildIntentService(m.type, intent).create().get(), intent);
        // Broadcasts from LocalBroadcastManager wait on the main looper; idling delivers them
        // before sent is copied.
        shadowOf(Looper.getMainLooper()).idle();
        // Returned as a copy so a later listen, which clears sent, does not empty a list the test
        // still holds.
        return new ArrayList<>(sent);
    }

    private void listen(Manager m) {
        LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(app);
        // Unregistered first so the receiver is registered at most once, with only the current
        // manager's filter.
        broadcastManager.unregisterReceiver(receiver);
        sent.clear();
        IntentFilter filter = new IntentFilter();
        // A filter matches only if it holds every category the intent carries, so this lets
        // broadcasts with CATEGORY_DEFAULT through.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(m.prefix + "broadcast." + name);
        }
        broadcastManager.registerReceiver(receiver, filter);
    }

    /**
     * Asserts exactly one broadcast with the given action and returns it.
     */
    private static Intent only(List<Intent> broadcasts, String action) {
        assertEquals(1, broadcasts.size());
        assertEquals(action, broadcasts.get(0).getAction());
        return broadcasts.get(0);
    }

    // Serves Audio620622's remote playlist, once release allows, to URLs under www.example.com.
    private void serve() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext(REMOTE_PLAYLIST, exchange -> {
            // Counted down before waiting, so the test learns of the request while the response is
            // still held.
            requested.countDown();
            try {
                // Bounded to 10 s, so a response is always sent even if release is never counted
                // down.
                release.await(10, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                // Restores the interrupt flag the wait cleared, then still sends the response.
                Thread.currentThread().interrupt();
            }
            // One relative entry, night.mp3, with the #EXTINF title "Night Mix" that the expanded
            // playlist is expected to show.
            byte[] body = "#EXTM3U\n#EXTINF:245,Night Mix\nnight.mp3\n".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
    }
}
