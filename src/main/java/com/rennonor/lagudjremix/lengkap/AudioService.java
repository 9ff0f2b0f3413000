package com.rennonor.lagudjremix.lengkap;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Plays a playlist's tracks in the background.
 */
public class AudioService extends Service {

    public enum PlaybackState {
        Preparing,
        Playing,
        Paused,
        Stopped
    }

    /**
     * Called by the playlist managers' worker threads when a playlist has been loaded.
     */
    public static void onPlaylistLoaded(Playlist playlist) {
    }

    /**
     * Called by the playlist managers' worker threads when a playlist has been expanded.
     */
    public static void onPlaylistExpanded(Playlist playlist) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }
}
