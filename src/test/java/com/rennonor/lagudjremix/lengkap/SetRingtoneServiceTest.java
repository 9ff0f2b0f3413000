/*
 * Calls SetRingtoneService's onHandleIntent directly on a Robolectric-built instance, passing the
 * item, the asset folder and the sound type as extras. Each run is checked three ways: the local
 * broadcast it sends, the file copied into public external storage, and the row inserted into
 * MediaStore. setUp mounts external storage, installs MediaProvider under the MediaStore authority
 * and records the suffix of each RINGTONE_SET or ERROR broadcast in arrival order, so a test can
 * compare the whole sequence.
 */
package com.rennonor.lagudjremix.lengkap;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    /**
     * The extra keys and broadcast actions all share this prefix, and the receiver strips it
     * before recording.
     */
    private static final String PREFIX = "com.rennonor.lagudjremix.lengkap.SetRingtoneService.";

    /**
     * Robolectric has no MediaStore provider: this one keeps the inserted rows and answers the
     * MIME type RingtoneManager asks for.
     */
    public static class MediaProvider extends ContentProvider {
        /**
         * Rows are kept in insert order, so a row's id is its list position plus one.
         */
        final List<ContentValues> rows = new ArrayList<>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            rows.add(new ContentValues(values));
            // The id is the row count after adding, so the first insert gets id 1 and the second
            // gets id 2. getType and the tests' expected default URIs rely on this.
            return ContentUris.withAppendedId(uri, rows.size());
        }

        @Override
        public String getType(Uri uri) {
            // Reverses insert: id 1 reads rows.get(0). The MIME type stored with the row is what
            // RingtoneManager receives.
            return rows.get((int) ContentUris.parseId(uri) - 1).getAsString(MediaStore.MediaColumns.MIME_TYPE);
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // The service's results are read from rows directly, so queries return no cursor.
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /**
     * Action suffixes in arrival order, for example RINGTONE_SET and then ERROR.
     */
    private final List<String> broadcasts = new ArrayList<>();
    private Application context;
    private MediaProvider media;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        media = Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);
        IntentFilter filter = new IntentFilter(PREFIX + "RINGTONE_SET");
        filter.addAction(PREFIX + "ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                broadcasts.add(intent.getAction().substring(PREFIX.length()));
            }
        }, filter);
    }

    private void setSound(AudioItem item, String folder, int type) {
        Intent intent = new Intent(context, SetRingtoneService.class);
        intent.putExtra(PREFIX + "AUDIO_ITEM", item);
        intent.putExtra(PREFIX + "AUDIO_FOLDER", folder);
        intent.putExtra(PREFIX + "RINGTONE_TYPE", type);
        // onHandleIntent runs on the test thread. Idling the main looper then delivers the local
        // broadcast the service posted.
        Robolectric.buildIntentService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void assetTrackBecomesTheDefaultOfEachType() throws Exception {
        AudioItem item = new AudioItem("a19_tone_a.wav", "Tone A", "", AudioItem.Type.FILE);
        byte[] asset;
        try (InputStream in = context.getAssets().open("audio/a19_tone_a.wav")) {
            // available() is taken as the whole asset length, and the next assert checks that one
            // read returned exactly that many bytes.
            asset = new byte[in.available()];
            assertEquals(asset.length, in.read(asset));
        }
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        String[] folders = {Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS, Environment.DIRECTORY_ALARMS};
        String[] flags = {MediaStore.Audio.AudioColumns.IS_RINGTONE, MediaStore.Audio.AudioColumns.IS_NOTIFICATION,
                MediaStore.Audio.AudioColumns.IS_ALARM};
        // The i-th call must give the i-th broadcast and the i-th row, so for the third pass the
        // row id and default URI id are both 3.
        for (int i = 0; i < types.length; i++) {
            setSound(item, "audio", types[i]);

            assertEquals("RINGTONE_SET", broadcasts.get(i));
            File file = new File(Environment.getExternalStoragePublicDirectory(folders[i]), "a19_tone_a.wav");
            assertArrayEquals(asset, Files.readAllBytes(file.toPath()));
            ContentValues row = media.rows.get(i);
            assertEquals(file.getAbsolutePath(), row.getAsString(MediaStore.MediaColumns.DATA));
            assertEquals("Tone A", row.getAsString(MediaStore.MediaColumns.TITLE));
            for (int j = 0; j < flags.length; j++) {
                // Only the flag for the type being set is true: on the first pass IS_RINGTONE is
                // true and the other two are false.
                assertEquals(i == j, row.getAsBoolean(flags[j]));
            }
            assertEquals(ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, i + 1),
                    RingtoneManager.getActualDefaultRingtoneUri(context, types[i]));
        }
    }

    @Test
    public void webFileIsFetchedAndSet() throws Exception {
        final byte[] body = "RIFF-web-tone".getBytes("UTF-8");
        // Port 0 takes any free port. The proxy properties then send the service's request for the
        // example.com URL to this server.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/tones/beep.wav", exchange -> {
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
        try {
            AudioItem item = new AudioItem("http://www.example.com/tones/beep.wav", "", "", AudioItem.Type.FILE);
            setSound(item, "audio", RingtoneManager.TYPE_NOTIFICATION);
        } finally {
            // The properties are cleared even when setSound throws, so later tests do not go
            // through a stopped server.
            System.clearProperty("http.proxyHost");
            System.clearProperty("http.proxyPort");
            server.stop(0);
        }

        assertEquals("[RINGTONE_SET]", broadcasts.toString());
        File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_NOTIFICATIONS), "beep.wav");
        assertArrayEquals(body, Files.readAllBytes(file.toPath()));
        assertEquals("beep.wav", media.rows.get(0).getAsString(MediaStore.MediaColumns.TITLE));
        assertEquals(ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, 1),
                RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_NOTIFICATION));
    }

    @Test
    public void missingAssetOrNoStorageGiveError() {
        // The asset does not exist, so no file is written and an ERROR is sent.
        setSound(new AudioItem("missing.wav", "Missing", "", AudioItem.Type.FILE), "audio", RingtoneManager.TYPE_ALARM);
        assertFalse(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_ALARMS), "missing.wav").exists());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        // An existing asset still fails when storage is not mounted, which gives the second ERROR.
        setSound(new AudioItem("a19_tone_a.wav", "Tone A", "", AudioItem.Type.FILE), "audio", RingtoneManager.TYPE_ALARM);

        assertEquals("[ERROR, ERROR]", broadcasts.toString());
        // Neither failure inserts a row or sets the alarm default.
        assertEquals(0, media.rows.size());
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_ALARM));
    }
}
