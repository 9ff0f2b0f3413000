package com.rennonor.lagudjremix.lengkap;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of an audio file on the web in the background.
 */
public class RemoteTrackInfoTask extends MetadataLoader<String, TrackMetadata> {
    private final TrackMetadataListener listener;

    public RemoteTrackInfoTask(TrackMetadataListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackMetadata doInBackground(String... urls) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The headers form is the one that takes a network URL rather than a file path.
            retriever.setDataSource(urls[0], new HashMap<String, String>());
        } catch (RuntimeException e) {
            // The file cannot be reached or is no media
            TrackMetadata.release(retriever);
            return null;
        }
        return TrackMetadata.read(retriever);
    }

    @Override
    protected void onPostExecute(TrackMetadata metadata) {
        listener.onMetadataLoaded(metadata);
    }
}
