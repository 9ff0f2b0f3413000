package com.rennonor.lagudjremix.lengkap;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of an audio file bundled in the app's assets in the background.
 */
public class AssetMetadataTask extends MetadataLoader<AssetFileDescriptor, TrackMetadata> {
    private final TrackMetadataListener listener;

    public AssetMetadataTask(TrackMetadataListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackMetadata doInBackground(AssetFileDescriptor... files) {
        AssetFileDescriptor file = files[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
        } catch (RuntimeException e) {
            // The asset is no media
            TrackMetadata.release(retriever);
            return null;
        } finally {
            // The screens hand the descriptor over, and the retriever keeps its own.
            try {
                file.close();
            } catch (IOException e) {
                // Nothing is left to free
            }
        }
        return TrackMetadata.read(retriever);
    }

    @Override
    protected void onPostExecute(TrackMetadata metadata) {
        listener.onMetadataLoaded(metadata);
    }
}
