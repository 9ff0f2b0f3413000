package com.rennonor.lagudjremix.lengkap;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: its descriptive fields, its URL (an asset path, or a web address)
 * and its kind, from the screen's track_types array.
 */
public class AudioItem implements Parcelable {

    /**
     * The kinds of track, one word each in the track_types arrays.
     */
    public enum Type {
        FILE("file"),
        LIVE_STREAM("stream"),
        PLAYLIST("playlist");

        public final String word;

        Type(String word) {
            this.word = word;
        }

        public boolean isLiveStream() {
            return this == LIVE_STREAM;
        }

        /**
         * An unknown or missing word is a plain file.
         */
        public static Type fromWord(String word) {
            for (Type type : values()) {
                if (type.word.equalsIgnoreCase(word == null ? "" : word.trim())) {
                    return type;
                }
            }
            return FILE;
        }
    }

    public String title = "";
    public String artist = "";
    public String album = "";
    public String year = "";
    public String description = "";
    public String url = "";
    public Type type = Type.FILE;

    public AudioItem() {
    }

    public AudioItem(String url, String title, String description, Type type) {
        this.url = url;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    public static AudioItem empty() {
        return new AudioItem();
    }

    public static boolean areSame(AudioItem a, AudioItem b) {
        return a == null ? b == null : a.isSameAs(b);
    }

    /**
     * The same track: the same address and title.
     */
    public boolean isSameAs(AudioItem other) {
        return other != null && url.equals(other.url) && title.equals(other.title);
    }

    /**
     * A track bundled in the app's assets has no scheme in its URL.
     */
    public boolean isAsset() {
        return url.length() > 0 && !url.contains("://");
    }

    public boolean isWebLink() {
        return url.startsWith("http://") || url.startsWith("https://");
    }

    /**
     * Only a web file can be downloaded into the cache; a live stream never ends.
     */
    public boolean isDownloadable() {
        return isWebLink() && type == Type.FILE;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(title);
        dest.writeString(artist);
        dest.writeString(album);
        dest.writeString(year);
        dest.writeString(description);
        dest.writeString(url);
        dest.writeString(type.name());
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            AudioItem item = new AudioItem();
            item.title = in.readString();
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            item.description = in.readString();
            item.url = in.readString();
            item.type = Type.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
