package com.rennonor.lagudjremix.lengkap;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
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
import java.lang.reflect.Method;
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
    final ServiceController<AudioCacheService> cache = Robolectric.buildService(AudioCacheService.class).create();
    private final List<ActivityController<?>> screens = new ArrayList<>();
    private int startId;
    private HttpServer server;

    ScreenHarness() throws IOException {
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.rennonor.lagudjremix.lengkap.audio.action.START", null, app, AudioService.class),
                new ComponentName(app, AudioService.class), audio.get().onBind(null));
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, AudioCacheService.class),
                new ComponentName(app, AudioCacheService.class), cache.get().onBind(null));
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
        return launch(screen, new Intent());
    }

    /** Started from its launcher intent with the given extras. */
    <T extends Activity> T launch(Class<T> screen, Intent extras) {
        T activity = launchOnly(screen, extras);
        runServices();
        return activity;
    }

    /** The screen started, the intents it sent not yet handled. */
    <T extends Activity> T launchOnly(Class<T> screen) {
        return launchOnly(screen, new Intent());
    }

    private <T extends Activity> T launchOnly(Class<T> screen, Intent extras) {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, screen)
                .putExtras(extras);
        ActivityController<T> controller = Robolectric.buildActivity(screen, launcher).setup();
        screens.add(controller);
        return controller.get();
    }

    /** The screen destroyed and built again with its saved state, as a rotation does. */
    <T extends Activity> T recreate(T screen) {
        ActivityController<T> controller = controller(screen);
        controller.recreate();
        runServices();
        return controller.get();
    }

    /** The screen's controller, to take it through its lifecycle. */
    @SuppressWarnings("unchecked")
    <T extends Activity> ActivityController<T> controller(T screen) {
        for (ActivityController<?> controller : screens) {
            if (controller.get() == screen) {
                return (ActivityController<T>) controller;
            }
        }
        throw new IllegalArgumentException("not launched here");
    }

    /** The intents the screens and services sent, each handled by its service, until none is left. */
    void runServices() {
        idle();
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; idle()) {
            String service = intent.getComponent().getClassName();
            String action = String.valueOf(intent.getAction());
            if (action.endsWith(".audio.action.START")
                    || action.equals("null") && service.equals(AudioCacheService.class.getName())) {
                // Robolectric lists the screens' bind intents too; a bind starts nothing.
                continue;
            } else if (service.equals(AudioService.class.getName())) {
                audio.withIntent(intent).startCommand(0, ++startId);
            } else if (service.equals(AudioCacheService.class.getName())) {
                cache.withIntent(intent).startCommand(0, ++startId);
            } else {
                runIntentService(service, intent);
            }
        }
    }

    // The playlist managers, the cache's loader, saver and updater, and SetRingtoneService.
    private void runIntentService(String service, Intent intent) {
        try {
            Class<? extends IntentService> type = Class.forName(service).asSubclass(IntentService.class);
            Method onHandleIntent = type.getDeclaredMethod("onHandleIntent", Intent.class);
            onHandleIntent.setAccessible(true);
            onHandleIntent.invoke(Robolectric.buildIntentService(type, intent).create().get(), intent);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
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
        cache.destroy();
        DataSource.reset();
        if (server != null) {
            server.stop(0);
            System.clearProperty("http.proxyHost");
            System.clearProperty("http.proxyPort");
        }
    }
}
