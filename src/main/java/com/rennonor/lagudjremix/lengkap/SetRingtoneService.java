/*
 * Runs each request on the IntentService worker thread, one at a time. It copies the track from
 * the web or from the app's assets into the public folder for the chosen type. Any MediaStore row
 * for that path is replaced with one flagged for the type, and the new row's URI becomes the
 * system default. Any IOException or RuntimeException along the way turns the reply from
 * RINGTONE_SET into ERROR, sent through LocalBroadcastManager to this process's receivers only.
 */
package com.rennonor.lagudjremix.lengkap;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Copies a track into the public Ringtones, Notifications or Alarms folder, adds it to the
 * MediaStore and makes it the default sound of that type. Answers each request with one
 * RINGTONE_SET or ERROR broadcast.
 */
public class SetRingtoneService extends IntentService {
    private static final String PREFIX = "com.rennonor.lagudjremix.lengkap.SetRingtoneService.";
    private static final String AUDIO_ITEM = PREFIX + "AUDIO_ITEM";
    private static final String AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";
    private static final String RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";
    private static final String RINGTONE_SET = PREFIX + "RINGTONE_SET";
    private static final String ERROR = PREFIX + "ERROR";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Success is assumed and replaced only in the catch, so every intent gets exactly one
        // broadcast.
        String action = RINGTONE_SET;
        try {
            // A missing item gives null, and setSound then throws a NullPointerException, which
            // ends in ERROR.
            AudioItem audioItem = intent.getParcelableExtra(AUDIO_ITEM);
            setSound(audioItem, intent.getStringExtra(AUDIO_FOLDER), intent.getIntExtra(RINGTONE_TYPE, 0));
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            action = ERROR;
        }
        Intent broadcast = new Intent(action);
        // Every category on an intent must be in a filter for it to match, so receivers need
        // CATEGORY_DEFAULT in their filters.
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    /**
     * type is one of RingtoneManager's TYPE_RINGTONE (1), TYPE_NOTIFICATION (2), TYPE_ALARM (4).
     */
    private void setSound(AudioItem audioItem, String audioFolder, int type) throws IOException {
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            throw new IOException("No external storage");
        }
        String directory;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                directory = Environment.DIRECTORY_RINGTONES;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                directory = Environment.DIRECTORY_NOTIFICATIONS;
                break;
            default:
                // RingtoneManager.TYPE_ALARM: the screens pass no other type.
                directory = Environment.DIRECTORY_ALARMS;
        }
        File folder = Environment.getExternalStoragePublicDirectory(directory);
        // The result is ignored. If the folder still does not exist, opening the output file in
        // copy throws, and the request ends in ERROR.
        folder.mkdirs();

        InputStream in;
        String fileName;
        if (audioItem.isWebLink()) {
            // Takes the last path segment without the query, e.g. "/music/song.mp3?x=1" gives
            // "song.mp3".
            fileName = Uri.parse(audioItem.url).getLastPathSegment();
            in = new URL(audioItem.url).openStream();
        } else {
            // As the screens do, an asset's path is relative to the playlist's folder when set.
            String assetPath = audioItem.url;
            if (audioFolder != null && !"".equals(audioFolder)) {
                // E.g. folder "audio" and url "a.mp3" open asset "audio/a.mp3", and the copy is
                // named "a.mp3".
                assetPath = audioFolder + "/" + assetPath;
            }
            fileName = new File(assetPath).getName();
            in = getAssets().open(assetPath);
        }
        // A file copied earlier under the same name is overwritten, since FileOutputStream
        // truncates it.
        File file = new File(folder, fileName);
        try {
            copy(in, file);
        } catch (IOException e) {
            // Removes the partial copy so that no truncated file stays in the public folder.
            file.delete();
            throw e;
        }

        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
        // An item with an empty title is listed under its file name.
        values.put(MediaStore.MediaColumns.TITLE, "".equals(audioItem.title) ? fileName : audioItem.title);
        values.put(MediaStore.MediaColumns.MIME_TYPE, URLConnection.guessContentTypeFromName(fileName));
        // Only the flag for the requested type is true, so the track appears in that one picker.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);

        // A track set before has a row for the same path already; the new one replaces it.
        Uri contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        getContentResolver().delete(contentUri, MediaStore.MediaColumns.DATA + "=?",
                new String[]{file.getAbsolutePath()});
        Uri uri = getContentResolver().insert(contentUri, values);
        if (uri == null) {
            throw new IOException("Not added to the MediaStore: " + file);
        }
        // A SecurityException here, when the app may not change system settings, is a
        // RuntimeException and so is reported as ERROR.
        RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
    }

    private static void copy(InputStream in, File file) throws IOException {
        // The input opened in setSound is closed here together with the output, also when a read
        // or write fails.
        try (InputStream input = in; OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = input.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
        }
    }
}
