/*
 * Robolectric tests for the metadata loader tasks, each of which hands its result to a callback
 * that adds it to the shared results list. A local HTTP server is set as the JVM's HTTP proxy, so
 * requests to made-up hosts reach it, and the host in each request picks the reply. Each task is
 * started with execute and then polled until AsyncTask reports it finished. Two latches pause the
 * slow host's reply so a task can be cancelled while its request is in flight.
 */
package com.rennonor.lagudjremix.lengkap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTasksTest {
    /**
     * Counted down once the slow host's request has reached the server.
     */
    private final CountDownLatch requested = new CountDownLatch(1);
    /**
     * Holds the slow host's reply until the test, or stopServer, counts it down.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    private final List<String> paths = new ArrayList<>();
    private final List<Object> results = new ArrayList<>();
    private HttpServer server;

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system pick a free port, and backlog 0 takes the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // The host names the case: a status page, a page that is not one, a slow server, none.
        server.createContext("/", exchange -> {
            // Through a proxy the request line carries the full URL, so the URI here has the
            // requested host.
            String host = exchange.getRequestURI().getHost();
            paths.add(exchange.getRequestURI().toString());
            String body = null;
            if (host.equals("stream.example.com")) {
                body = "<HTML><meta http-equiv=\"Pragma\" content=\"no-cache\"></head><body>"
                        + "12,1,40,100,9,128,DJ Mix &amp; More, Part 2</body></html>";
            } else if (host.equals("bad.example.com")) {
                body = "<html><body>Not found</body></html>";
            } else if (host.equals("slow.example.com")) {
                requested.countDown();
                try {
                    release.await(5, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                body = "1,1,1,1,1,1,x";
            }
            // Unknown hosts, such as none.example.com, get a 404 with no body (length -1); the
            // others get a 200 with the exact byte count.
            byte[] bytes = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        // Handlers run on pool threads, so a request held in the slow case does not stall the
        // server's own thread.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
    }

    @After
    public void stopServer() {
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        // Releases any handler still waiting in the slow case before the server is stopped.
        release.countDown();
        server.stop(0);
    }

    private ShoutcastMetadata streamInfo(String url) throws Exception {
        results.clear();
        run(new LiveStreamInfoTask(results::add), url);
        // Exactly one callback must have come from the task.
        assertEquals(1, results.size());
        return (ShoutcastMetadata) results.get(0);
    }

    @SafeVarargs
    private static <P> void run(MetadataLoader<P, ?> task, P... params) throws InterruptedException {
        task.execute(params);
        awaitFinished(task);
    }

    private static void awaitFinished(MetadataLoader<?, ?> task) throws InterruptedException {
        // At most 500 rounds of 10 ms, about 5 s; idling the main looper runs the task's queued
        // main-thread callbacks.
        for (int i = 0; i < 500 && task.getStatus() != AsyncTask.Status.FINISHED; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(AsyncTask.Status.FINISHED, task.getStatus());
    }

    @Test
    public void streamStatisticsComeFromTheServersStatusPage() throws Exception {
        ShoutcastMetadata metadata = streamInfo("http://stream.example.com:8000/live");
        // The task swaps the stream's path for /7.html on the same host and port.
        assertEquals("http://stream.example.com:8000/7.html", paths.get(0));
        // The comma fields are read in order: 12 current, 1 status, 40 peak, 100 max, 9 unique,
        // 128 bitrate.
        assertEquals(12, metadata.currentListeners);
        assertEquals(1, metadata.status);
        assertEquals(40, metadata.peakListeners);
        assertEquals(100, metadata.maxListeners);
        assertEquals(9, metadata.uniqueListeners);
        assertEquals(128, metadata.bitrate);
        // Everything after the sixth comma is the title, its own comma included, with &amp;
        // decoded.
        assertEquals("DJ Mix & More, Part 2", metadata.getSongTitle());
    }

    @Test
    public void noPageOrAnUnreadableOneGivesTheSharedEmptyInstance() throws Exception {
        // A 404 and a page with no comma list both give the very same empty instance.
        assertSame(ShoutcastMetadata.empty(), streamInfo("http://none.example.com:8000/live"));
        assertSame(ShoutcastMetadata.empty(), streamInfo("http://bad.example.com:8000/live"));
    }

    @Test
    public void fileTagsComeFromTheAssetOrTheRemoteFile() throws Exception {
        AssetFileDescriptor asset = RuntimeEnvironment.getApplication().getAssets().openFd("audio/a19_tone_a.wav");
        // The shadow finds metadata by this descriptor, offset and length, so it must match the
        // source the task opens.
        DataSource source = DataSource.toDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "DJ A");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2020");
        String url = "http://www.example.com/remix/track.mp3";
        ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Remixes");
        String badUrl = "http://www.example.com/remix/missing.mp3";
        // A failing remote source should make the task report null.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(badUrl), new IllegalArgumentException());

        // Each run waits until its task finishes, so results keep this order: asset, good URL, bad
        // URL.
        run(new AssetMetadataTask(results::add), asset);
        run(new RemoteTrackInfoTask(results::add), url);
        run(new RemoteTrackInfoTask(results::add), badUrl);

        TrackMetadata fromAsset = (TrackMetadata) results.get(0);
        assertEquals("DJ A", fromAsset.getArtist());
        // No album was registered for the asset.
        assertNull(fromAsset.getAlbum());
        assertEquals("2020", fromAsset.getYear());
        assertEquals("Remixes", ((TrackMetadata) results.get(1)).getAlbum());
        assertNull(results.get(2));
    }

    @Test
    public void aCancelledTaskCallsNothing() throws Exception {
        MetadataLoader<String, ?> task = new LiveStreamInfoTask(results::add);
        task.execute("http://slow.example.com:8000/live");
        // Waits until the request is in flight, so the cancel lands during the fetch.
        assertTrue(requested.await(5, TimeUnit.SECONDS));
        task.cancel(true);
        release.countDown();
        awaitFinished(task);
        // Neither a result nor anything else reached the callback after the cancel.
        assertTrue(results.isEmpty());
    }
}
