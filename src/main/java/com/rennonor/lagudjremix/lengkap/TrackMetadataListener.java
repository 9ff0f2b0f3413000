package com.rennonor.lagudjremix.lengkap;

public interface TrackMetadataListener {
    /**
     * @param metadata The file's tags, or null when none could be read.
     */
    void onMetadataLoaded(TrackMetadata metadata);
}
