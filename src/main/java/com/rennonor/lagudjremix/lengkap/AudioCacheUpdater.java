package com.rennonor.lagudjremix.lengkap;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a download that finished for a cache other than the current one: KEY is marked
 * downloaded at PATH in the cache AUDIO_CACHE_FILENAME, which is then saved. The answer carries
 * the request's extras back, autoplay included.
 */
public class AudioCacheUpdater extends IntentService {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(R.id.audio_cache_update_notification, AudioCacheSaver.getForegroundNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.rennonor.lagudjremix.lengkap.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.rennonor.lagudjremix.lengkap.extra.KEY");
        String path = intent.getStringExtra("com.rennonor.lagudjremix.lengkap.extra.PATH");
        String result = "ERROR";
        if (filename != null && filename.length() > 0 && key != null && key.length() > 0
                && path != null && path.length() > 0) {
            try {
                // the registered cache, if any, so a later switch back to it sees the change
                AudioCacheMap cache = AudioCacheService.getCache(filename);
                if (cache == null) {
                    cache = new AudioCacheMap(AudioCacheService.getDefaultCapacity(), null);
                    try {
                        cache.load(this, filename);
                    } catch (FileNotFoundException e) {
                        // never saved yet: the download is its first entry
                    }
                }
                cache.setFilePath(key, path);
                cache.setDownloaded(key, true);
                cache.setState(key, CacheItem.CacheState.DOWNLOADED);
                cache.save(this, filename);
                result = "SAVED";
            } catch (IOException e) {
                // answered with ERROR
            }
        }
        Intent answer = new Intent("com.rennonor.lagudjremix.lengkap.AudioCacheUpdater.broadcast." + result);
        answer.addCategory(Intent.CATEGORY_DEFAULT);
        answer.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(answer);
    }
}
