package com.rennonor.lagudjremix.lengkap;

import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * The tags read from an audio file; a tag the file lacks is null.
 */
public class TrackMetadata {
    private final String artist;
    private final String album;
    private final String year;

    TrackMetadata(String artist, String album, String year) {
        this.artist = artist;
        this.album = album;
        this.year = year;
    }

    public String getArtist() {
        return artist;
    }

    public String getAlbum() {
        return album;
    }

    public String getYear() {
        return year;
    }

    /**
     * Reads the tags of the retriever's source and releases the retriever.
     *
     * @return null when the source has none of the tags, so callers fall back to their own fields.
     */
    static TrackMetadata read(MediaMetadataRetriever retriever) {
        try {
            String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
            String album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
            String year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
            if (artist == null && album == null && year == null) {
                return null;
            }
            return new TrackMetadata(artist, album, year);
        } finally {
            release(retriever);
        }
    }

    static void release(MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        } catch (IOException e) {
            // Nothing is left to free
        }
    }
}
