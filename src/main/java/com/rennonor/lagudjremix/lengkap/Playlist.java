package com.rennonor.lagudjremix.lengkap;

import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * A screen's list of tracks, with its descriptive fields, the current track, and the shuffle and
 * repeat modes that decide which track comes next.
 */
public class Playlist {
    private static final String TAG = "Playlist";

    public enum ShuffleMode {
        SEQUENTIAL,
        SHUFFLE
    }

    public enum RepeatMode {
        OFF,
        ONE_TRACK,
        ALL_TRACKS
    }

    /**
     * MANUAL is a user's previous or next; AUTOMATIC is the end of a track.
     */
    public enum AdvanceType {
        MANUAL,
        AUTOMATIC
    }

    public enum PlaylistLoadType {
        AUTOMATIC
    }

    public String id = "";
    public String title = "";
    public String description = "";
    public String genre = "";
    public String author = "";
    public String imageUrl = "";
    public String album = "";
    public String sourceDir = "";
    public String cacheDir = "";
    public String extension = "";
    public String mode = "";
    public String audioFolder = "";
    public RepeatMode repeatMode = RepeatMode.OFF;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;

    final List<AudioItem> items = new ArrayList<>();
    // The play order: positions in items, in the order shuffle mode plays them.
    private List<Integer> order = new ArrayList<>();
    private int currentIndex = -1;

    public static boolean isDebug() {
        return Log.isLoggable(TAG, Log.DEBUG);
    }

    void add(AudioItem item) {
        order.add(items.size());
        items.add(item);
    }

    public int size() {
        return items.size();
    }

    public boolean isSamePlaylist(Playlist other) {
        return other != null && id.equals(other.id);
    }

    public boolean isIdenticalTo(Object other) {
        return this == other;
    }

    /**
     * The same tracks in the same play order.
     */
    public boolean hasSameOrderAs(Playlist other) {
        if (other == null || other.size() != size()) {
            return false;
        }
        for (int i = 0; i < order.size(); i++) {
            if (!items.get(order.get(i)).isSameAs(other.items.get(other.order.get(i)))) {
                return false;
            }
        }
        return true;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        currentIndex = index;
    }

    public boolean isCurrentIndex(int index) {
        return isValidIndex(index) && index == currentIndex;
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    /**
     * Moves to the track before the current one in play order, from the first to the last.
     *
     * @return false for an empty playlist.
     */
    public boolean previous() {
        if (items.isEmpty()) {
            return false;
        }
        int position = playPosition();
        currentIndex = playOrder().get(position <= 0 ? items.size() - 1 : position - 1);
        return true;
    }

    /**
     * Moves to the track after the current one in play order. At the end of a track, repeating
     * one track stays on it, and after the last track only repeating all tracks starts again; a
     * user's next always goes on, from the last track to the first.
     *
     * @return false when there is no next track to play.
     */
    public boolean next(AdvanceType advanceType) {
        if (items.isEmpty()) {
            return false;
        }
        boolean automatic = advanceType == AdvanceType.AUTOMATIC;
        if (automatic && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            return true;
        }
        int position = playPosition();
        if (position == items.size() - 1) {
            if (automatic && repeatMode == RepeatMode.OFF) {
                return false;
            }
            position = -1;
        }
        currentIndex = playOrder().get(position + 1);
        return true;
    }

    /**
     * A new random play order, which starts with the current track.
     */
    public void shuffle() {
        Collections.shuffle(order, new Random());
        if (isValidIndex(currentIndex)) {
            order.remove(Integer.valueOf(currentIndex));
            order.add(0, currentIndex);
        }
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public String getUrl(int index) {
        return isValidIndex(index) ? items.get(index).url : null;
    }

    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).isSameAs(item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOfUrl(String url) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).url.equals(url)) {
                return i;
            }
        }
        return -1;
    }

    private List<Integer> playOrder() {
        if (shuffleMode == ShuffleMode.SHUFFLE) {
            return order;
        }
        List<Integer> sequential = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            sequential.add(i);
        }
        return sequential;
    }

    // -1 when no track is current.
    private int playPosition() {
        return isValidIndex(currentIndex) ? playOrder().indexOf(currentIndex) : -1;
    }
}
