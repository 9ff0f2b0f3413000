package com.rennonor.lagudjremix.lengkap;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Starts the screens as Android does, from their launcher intents, and hands every intent they
 * send to the app's real services: AudioService bound and started, the playlist managers run.
 */
class ScreenHarness {
    final Application app = RuntimeEnvironment.getApplication();
    final ServiceController<AudioService> audio = Robolectric.buildService(AudioService.class).create();
    private final List<ActivityController<?>> screens = new ArrayList<>();
    private int startId;
    private HttpServer server;

    ScreenHarness() throws IOException {
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.rennonor.lagudjremix.lengkap.audio.action.START", null, app, AudioService.class),
                new ComponentName(app, AudioService.class), audio.get().onBind(null));
        // The media player knows each bundled track, one second long.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        for (String name : app.getAssets().list("audio")) {
            try (AssetFileDescriptor fd = app.getAssets().openFd("audio/" + name)) {
                ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(fd.getFileDescriptor(), fd.getStartOffset(),
                        fd.getLength()), new ShadowMediaPlayer.MediaInfo(1000, 0));
            }
        }
    }

    /**
     * Serves a path to the app through the JVM's proxy settings, whatever host the URL names.
     */
    void serve(String path, String contentType, HttpHandler handler) throws IOException {
        if (server == null) {
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            server.start();
            System.setProperty("http.proxyHost", "127.0.0.1");
            System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
        }
        server.createContext(path, exchange -> {
            exchange.getResponseHeaders().set("Content-Type", contentType);
            handler.handle(exchange);
            exchange.close();
        });
    }

    static void answer(HttpExchange exchange, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, bytes.length);
        exchange.getResponseBody().write(bytes);
    }

    <T extends Activity> T launch(Class<T> screen) {
        T activity = launchOnly(screen);
        runServices();
        return activity;
    }

    /** The screen started, the intents it sent not yet handled. */
    <T extends Activity> T launchOnly(Class<T> screen) {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, screen);
        ActivityController<T> controller = Robolectric.buildActivity(screen, launcher).setup();
        screens.add(controller);
        return controller.get();
    }

    /** The intents the screens sent, each handled by its service, until none is left. */
    void runServices() {
        idle();
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; idle()) {
            String service = intent.getComponent().getClassName();
            if (service.equals(AudioService.class.getName())) {
                audio.withIntent(intent).startCommand(0, ++startId);
            } else if (service.equals(Audio620619_PlaylistManager.class.getName())) {
                Robolectric.buildIntentService(Audio620619_PlaylistManager.class, intent).create().get()
                        .onHandleIntent(intent);
            } else if (service.equals(Audio620622_PlaylistManager.class.getName())) {
                Robolectric.buildIntentService(Audio620622_PlaylistManager.class, intent).create().get()
                        .onHandleIntent(intent);
            }
        }
    }

    void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Ends the screens and the service, so none of their receivers outlives the test. */
    void close() {
        for (ActivityController<?> controller : screens) {
            controller.pause().stop().destroy();
        }
        audio.destroy();
        DataSource.reset();
        if (server != null) {
            server.stop(0);
            System.clearProperty("http.proxyHost");
            System.clearProperty("http.proxyPort");
        }
    }
}
