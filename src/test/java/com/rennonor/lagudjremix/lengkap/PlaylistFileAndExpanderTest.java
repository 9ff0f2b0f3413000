package com.rennonor.lagudjremix.lengkap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class PlaylistFileAndExpanderTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Stays null except in the expansion test, which is the only test here that starts a server.
     */
    private HttpServer server;

    @After
    public void tearDown() {
        if (server != null) {
            server.stop(0);
            // These are JVM-wide system properties; left set, HTTP requests in later tests would
            // still go to the stopped server.
            System.clearProperty("http.proxyHost");
            System.clearProperty("http.proxyPort");
        }
    }

    @Test
    public void playlistFileKeepsFieldsModesIndexStateAndItems() throws Exception {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("Audio620619/playlist_0", "Tones");
        expander.genre = "Remix";
        expander.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        expander.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        Playlist playlist = expander.fromResources(app, R.array.Audio620619_track_files, R.array.Audio620619_track_titles,
                R.array.Audio620619_track_descriptions, R.array.Audio620619_track_types).build();
        playlist.audioFolder = "audio";
        playlist.setCurrentIndex(2);
        playlist.playerState = AudioService.PlaybackState.Paused;
        playlist.getItem(0).artist = "Tone Band";

        // Taken before save so that the saved timestamp must fall between this value and the time
        // just after loading.
        long before = System.currentTimeMillis();
        new Playlist.PlaylistFile(playlist).save(app, "a19.json");
        Playlist.PlaylistFile file = new Playlist.PlaylistFile();
        file.load(app, "a19.json");
        Playlist loaded = file.toPlaylist(app);

        assertTrue(file.timestamp >= before && file.timestamp <= System.currentTimeMillis());
        assertEquals("Audio620619/playlist_0", loaded.id);
        assertEquals("Tones", loaded.title);
        assertEquals("Remix", loaded.genre);
        assertEquals("audio", loaded.audioFolder);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, loaded.repeatMode);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, loaded.shuffleMode);
        assertEquals(AudioService.PlaybackState.Paused, loaded.playerState);
        assertEquals(2, loaded.getCurrentIndex());
        assertEquals("Tone Band", loaded.getItem(0).artist);
        assertEquals(AudioItem.Type.LIVE_STREAM, loaded.getCurrentItem().type);
        assertTrue(playlist.hasSameOrderAs(loaded));
    }

    @Test
    public void playlistFileReportsMissingBadAndAbortedFiles() throws Exception {
        Playlist.PlaylistFile missing = new Playlist.PlaylistFile();
        try {
            missing.load(app, "none.json");
            fail();
        } catch (FileNotFoundException expected) {
            assertTrue(missing.hasFailed());
        }

        // A well-formed JSON object whose "items" is a number rather than a list of tracks.
        try (FileOutputStream out = app.openFileOutput("bad.json", 0)) {
            out.write("{\"timestamp\": 1, \"items\": 2}".getBytes(StandardCharsets.UTF_8));
        }
        Playlist.PlaylistFile bad = new Playlist.PlaylistFile();
        try {
            bad.load(app, "bad.json");
            fail();
        } catch (FileNotFoundException e) {
            fail();
        } catch (IOException expected) {
            assertTrue(bad.hasFailed());
            assertNull(bad.toPlaylist(app));
        }

        Playlist playlist = new Playlist.PlaylistExpander("p", "P").fromResources(app, R.array.Audio620619_track_files,
                R.array.Audio620619_track_titles, R.array.Audio620619_track_descriptions,
                R.array.Audio620619_track_types).build();
        Playlist.PlaylistFile saving = new Playlist.PlaylistFile(playlist);
        // With ABORT set before save, the test expects save to return normally, mark the file
        // cancelled and leave nothing on disk.
        saving.abortMode = Playlist.PlaylistFile.AbortMode.ABORT;
        saving.save(app, "p.json");
        assertTrue(saving.isCancelled());
        assertFalse(app.getFileStreamPath("p.json").exists());

        // Writes a real file so the aborted load below is tested against a file that exists.
        new Playlist.PlaylistFile(playlist).save(app, "p.json");
        Playlist.PlaylistFile loading = new Playlist.PlaylistFile();
        loading.abortMode = Playlist.PlaylistFile.AbortMode.ABORT;
        loading.load(app, "p.json");
        assertTrue(loading.isCancelled());
        assertNull(loading.toPlaylist(app));
    }

    @Test
    public void expandReadsM3uAndFailsOnAnEntryThatCannotBeFetched() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // One context at "/" answers every path: only /a.m3u gets a body, and any other path, such
        // as gone.m3u, gets 404 with length -1, which means no body is sent.
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            String body = path.equals("/a.m3u") ? "#EXTM3U\n#EXTINF:-1,Live One\nhttp://radio.example.com/live\n\nmix/b.mp3\n"
                    : null;
            byte[] bytes = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
        // Through the proxy the request line carries the full URL, and getPath still yields
        // "/a.m3u" for the handler.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));

        // The four arrays are parallel, one entry per index: the "file" entry is kept as is and
        // the "playlist" entry is fetched and replaced.
        Playlist playlist = new Playlist.PlaylistExpander("id", "Mix").expand(
                new String[] {"audio/a22_tone_e.wav", "http://www.example.com/a.m3u"},
                new String[] {"Tone E", "A"},
                new String[] {"E", "From A"},
                new String[] {"file", "playlist"}).build();

        String[][] expected = {
                {"audio/a22_tone_e.wav", "Tone E", "E", "FILE"},
                {"http://radio.example.com/live", "Live One", "From A", "LIVE_STREAM"},
                {"http://www.example.com/mix/b.mp3", "A", "From A", "FILE"}};
        assertEquals(expected.length, playlist.size());
        for (int i = 0; i < expected.length; i++) {
            AudioItem item = playlist.getItem(i);
            assertEquals(expected[i][0], item.url);
            assertEquals(expected[i][1], item.title);
            assertEquals(expected[i][2], item.description);
            assertEquals(expected[i][3], item.type.name());
        }

        // An entry that can't be fetched fails the whole expansion.
        assertNull(new Playlist.PlaylistExpander("id", "Mix").expand(
                new String[] {"audio/a22_tone_e.wav", "http://www.example.com/a.m3u", "http://www.example.com/gone.m3u"},
                new String[] {"Tone E", "A", "Gone"},
                new String[] {"E", "From A", "From gone"},
                new String[] {"file", "playlist", "playlist"}).build());
    }

    @Test
    public void onlyARemotePlaylistEntryIsExpandable() {
        // The test expects Audio620622's arrays to contain a remote playlist entry and
        // Audio620619's not to.
        assertTrue(Playlist.isExpandable(app, R.array.Audio620622_track_types, R.array.Audio620622_track_files));
        assertFalse(Playlist.isExpandable(app, R.array.Audio620619_track_types, R.array.Audio620619_track_files));
        // fromResources, run on the main thread, leaves the entry as it is.
        Playlist playlist = new Playlist.PlaylistExpander(app).fromResources(app, R.array.Audio620622_track_files,
                R.array.Audio620622_track_titles, R.array.Audio620622_track_descriptions,
                R.array.Audio620622_track_types).build();
        // Entry 2 is still of type PLAYLIST, so no fetch replaced it.
        assertEquals(AudioItem.Type.PLAYLIST, playlist.getItem(2).type);
    }
}
