package com.rennonor.lagudjremix.lengkap;

/**
 * One track's entry in an AudioCacheMap. The cached flag says the downloaded file is present;
 * state is what happens to the track now and changes on its own.
 */
public class CacheItem {

    public enum CacheState {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
    }

    public CacheState state = CacheState.NONE;
    public boolean cached;
    public String fileName = "";
    // playback position in ms, kept for resuming the track
    public int progress;
    // time of the last change, so a merge keeps the newer of two entries
    public long timestamp;

    public static CacheItem empty() {
        return new CacheItem();
    }

    CacheItem copy() {
        CacheItem item = new CacheItem();
        item.state = state;
        item.cached = cached;
        item.fileName = fileName;
        item.progress = progress;
        item.timestamp = timestamp;
        return item;
    }
}
