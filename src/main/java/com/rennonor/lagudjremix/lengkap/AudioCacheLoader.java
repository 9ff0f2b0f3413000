package com.rennonor.lagudjremix.lengkap;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads a saved cache file into a new AudioCacheMap and registers it with AudioCacheService under
 * the file's name before announcing it. Requests are handled one at a time, in the order sent.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.rennonor.lagudjremix.lengkap.extra.FILENAME");
        boolean mergeAndDelete = intent.getBooleanExtra("com.rennonor.lagudjremix.lengkap.extra.MERGE_AND_DELETE", false);
        String result = "ERROR";
        if (filename != null && filename.length() > 0) {
            try {
                AudioCacheMap cache = new AudioCacheMap(AudioCacheService.getDefaultCapacity(), null);
                cache.load(this, filename);
                AudioCacheService.putCache(filename, cache);
                result = "LOADED";
            } catch (FileNotFoundException e) {
                result = "FILE_NOT_FOUND";
            } catch (IOException e) {
                // answered with ERROR
            }
        }
        Intent answer = new Intent("com.rennonor.lagudjremix.lengkap.AudioCacheLoader.broadcast." + result);
        answer.addCategory(Intent.CATEGORY_DEFAULT);
        answer.putExtra("com.rennonor.lagudjremix.lengkap.extra.FILENAME", filename);
        answer.putExtra("com.rennonor.lagudjremix.lengkap.extra.MERGE_AND_DELETE", mergeAndDelete);
        LocalBroadcastManager.getInstance(this).sendBroadcast(answer);
    }
}
