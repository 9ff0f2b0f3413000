package com.rennonor.lagudjremix.lengkap;

import android.content.Context;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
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
    // False until shuffle() runs: a playlist given SHUFFLE otherwise is shuffled when first played.
    private boolean shuffled;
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
        shuffled = true;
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
            if (!shuffled) {
                shuffle();
            }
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

    /**
     * Whether the arrays hold an entry that expanding replaces with the tracks it lists.
     */
    public static boolean isExpandable(Context context, int typesRes, int filesRes) {
        String[] types = context.getResources().getStringArray(typesRes);
        String[] files = context.getResources().getStringArray(filesRes);
        for (int i = 0; i < files.length; i++) {
            if (isRemotePlaylist(new AudioItem(files[i], "", "", AudioItem.Type.fromWord(types[i])))) {
                return true;
            }
        }
        return false;
    }

    // An .m3u playlist on the web: its tracks can only be had over the network.
    private static boolean isRemotePlaylist(AudioItem item) {
        return item.type == AudioItem.Type.PLAYLIST && item.isWebLink();
    }

    /**
     * A playlist saved as one JSON file in the app's files dir. The managers load and save on
     * their worker thread and may set abortMode from the main thread to stop early.
     */
    public static class PlaylistFile {
        public enum AbortMode {
            NONE,
            ABORT
        }

        private enum State {
            IDLE,
            LOADING,
            SAVING,
            DONE,
            FAILED,
            CANCELLED
        }

        /**
         * When the file was saved, in ms since the epoch.
         */
        public long timestamp;
        public volatile AbortMode abortMode = AbortMode.NONE;
        private volatile State state = State.IDLE;
        private Playlist playlist;

        public PlaylistFile() {
        }

        public PlaylistFile(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean hasFailed() {
            return state == State.FAILED;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        public boolean isLoading() {
            return state == State.LOADING;
        }

        public boolean isSaving() {
            return state == State.SAVING;
        }

        /**
         * Reads the file; toPlaylist then gives its playlist.
         *
         * @throws java.io.FileNotFoundException when there is no such file.
         * @throws IOException when it cannot be read or is not a saved playlist.
         */
        public void load(Context context, String filename) throws IOException {
            state = State.LOADING;
            try {
                StringBuilder text = new StringBuilder();
                try (Reader reader = new InputStreamReader(context.openFileInput(filename), StandardCharsets.UTF_8)) {
                    char[] buffer = new char[8192];
                    for (int count; (count = reader.read(buffer)) != -1; ) {
                        if (aborted()) {
                            return;
                        }
                        text.append(buffer, 0, count);
                    }
                }
                JSONObject json = new JSONObject(text.toString());
                timestamp = json.getLong("timestamp");
                Playlist loaded = fromJson(json);
                if (loaded != null) {
                    playlist = loaded;
                    state = State.DONE;
                }
            } catch (IOException e) {
                state = State.FAILED;
                throw e;
            } catch (JSONException | IllegalArgumentException e) {
                state = State.FAILED;
                throw new IOException("Not a saved playlist: " + filename, e);
            }
        }

        /**
         * The loaded playlist, or null when the load did not finish.
         */
        public Playlist toPlaylist(Context context) {
            return state == State.DONE ? playlist : null;
        }

        /**
         * Writes the playlist, stamped with the time now. It goes to a temporary file first, so
         * an aborted or failed save leaves the previous file whole.
         */
        public void save(Context context, String filename) throws IOException {
            state = State.SAVING;
            File temp = context.getFileStreamPath(filename + ".tmp");
            try {
                timestamp = System.currentTimeMillis();
                JSONObject json = toJson();
                if (json == null) {
                    return;
                }
                try (Writer writer = new OutputStreamWriter(context.openFileOutput(temp.getName(), Context.MODE_PRIVATE), StandardCharsets.UTF_8)) {
                    writer.write(json.toString());
                }
                if (aborted()) {
                    temp.delete();
                    return;
                }
                if (!temp.renameTo(context.getFileStreamPath(filename))) {
                    throw new IOException("Cannot write " + filename);
                }
                state = State.DONE;
            } catch (IOException e) {
                state = State.FAILED;
                temp.delete();
                throw e;
            } catch (JSONException e) {
                state = State.FAILED;
                throw new IOException("Cannot write " + filename, e);
            }
        }

        private boolean aborted() {
            if (abortMode == AbortMode.ABORT) {
                state = State.CANCELLED;
                return true;
            }
            return false;
        }

        // Null when aborted.
        private JSONObject toJson() throws JSONException {
            JSONObject json = new JSONObject();
            json.put("timestamp", timestamp);
            json.put("id", playlist.id);
            json.put("title", playlist.title);
            json.put("description", playlist.description);
            json.put("genre", playlist.genre);
            json.put("author", playlist.author);
            json.put("imageUrl", playlist.imageUrl);
            json.put("album", playlist.album);
            json.put("sourceDir", playlist.sourceDir);
            json.put("cacheDir", playlist.cacheDir);
            json.put("extension", playlist.extension);
            json.put("mode", playlist.mode);
            json.put("audioFolder", playlist.audioFolder);
            json.put("repeatMode", playlist.repeatMode.name());
            json.put("shuffleMode", playlist.shuffleMode.name());
            json.put("playerState", playlist.playerState.name());
            json.put("currentIndex", playlist.getCurrentIndex());
            JSONArray items = new JSONArray();
            for (AudioItem item : playlist.items) {
                if (aborted()) {
                    return null;
                }
                JSONObject entry = new JSONObject();
                entry.put("title", item.title);
                entry.put("artist", item.artist);
                entry.put("album", item.album);
                entry.put("year", item.year);
                entry.put("description", item.description);
                entry.put("url", item.url);
                entry.put("type", item.type.name());
                items.put(entry);
            }
            json.put("items", items);
            return json;
        }

        // Null when aborted.
        private Playlist fromJson(JSONObject json) throws JSONException {
            Playlist loaded = new Playlist();
            loaded.id = json.optString("id");
            loaded.title = json.optString("title");
            loaded.description = json.optString("description");
            loaded.genre = json.optString("genre");
            loaded.author = json.optString("author");
            loaded.imageUrl = json.optString("imageUrl");
            loaded.album = json.optString("album");
            loaded.sourceDir = json.optString("sourceDir");
            loaded.cacheDir = json.optString("cacheDir");
            loaded.extension = json.optString("extension");
            loaded.mode = json.optString("mode");
            loaded.audioFolder = json.optString("audioFolder");
            loaded.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
            loaded.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
            loaded.playerState = AudioService.PlaybackState.valueOf(json.getString("playerState"));
            JSONArray items = json.getJSONArray("items");
            for (int i = 0; i < items.length(); i++) {
                if (aborted()) {
                    return null;
                }
                JSONObject entry = items.getJSONObject(i);
                AudioItem item = new AudioItem(entry.getString("url"), entry.optString("title"),
                        entry.optString("description"), AudioItem.Type.valueOf(entry.getString("type")));
                item.artist = entry.optString("artist");
                item.album = entry.optString("album");
                item.year = entry.optString("year");
                loaded.add(item);
            }
            loaded.setCurrentIndex(json.optInt("currentIndex", -1));
            return loaded;
        }
    }

    /**
     * Builds a playlist from a screen's four track arrays, with the fields and modes set here.
     * fromResources only builds; expand, run on a manager's worker thread, also replaces each
     * remote playlist entry with the tracks it lists, and cancel() may stop it from another thread.
     */
    public static class PlaylistExpander {
        private static final int TIMEOUT_MILLISECS = 15000;

        private enum State {
            PENDING,
            RUNNING,
            DONE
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
        public PlaylistLoadType loadType = PlaylistLoadType.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String ownerClassName = "";

        private final List<AudioItem> items = new ArrayList<>();
        private volatile State state = State.PENDING;
        private volatile boolean cancelled;
        private volatile boolean failed;
        private volatile HttpURLConnection connection;

        public PlaylistExpander(String id, String title) {
            this.id = id;
            this.title = title;
        }

        /**
         * A screen's expander; its arrays are read through the context given to fromResources.
         */
        public PlaylistExpander(Context context) {
        }

        public boolean isPending() {
            return state == State.PENDING;
        }

        public boolean isRunning() {
            return state == State.RUNNING;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        public void cancel() {
            cancelled = true;
            HttpURLConnection running = connection;
            if (running != null) {
                // Closes the socket, so a blocked read ends now.
                running.disconnect();
            }
        }

        /**
         * Adds the arrays' entries as they are, without fetching: it runs on the main thread.
         */
        public PlaylistExpander fromResources(Context context, int files, int titles, int descriptions, int types) {
            String[] fileStrings = context.getResources().getStringArray(files);
            String[] titleStrings = context.getResources().getStringArray(titles);
            String[] descriptionStrings = context.getResources().getStringArray(descriptions);
            String[] typeStrings = context.getResources().getStringArray(types);
            for (int i = 0; i < fileStrings.length; i++) {
                items.add(new AudioItem(fileStrings[i], titleStrings[i], descriptionStrings[i],
                        AudioItem.Type.fromWord(typeStrings[i])));
            }
            return this;
        }

        /**
         * Adds the arrays' entries, each remote playlist replaced by its tracks. An entry that
         * cannot be fetched fails the expansion: build() then gives null.
         */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
            state = State.RUNNING;
            for (int i = 0; i < files.length && !cancelled; i++) {
                AudioItem item = new AudioItem(files[i], titles[i], descriptions[i], AudioItem.Type.fromWord(types[i]));
                if (!isRemotePlaylist(item)) {
                    items.add(item);
                    continue;
                }
                try {
                    items.addAll(fetch(item));
                } catch (IOException e) {
                    Log.w(TAG, "Cannot expand " + item.url, e);
                    failed = true;
                }
            }
            state = State.DONE;
            return this;
        }

        public Playlist build() {
            if (failed) {
                return null;
            }
            Playlist playlist = new Playlist();
            playlist.id = id;
            playlist.title = title;
            playlist.description = description;
            playlist.genre = genre;
            playlist.author = author;
            playlist.imageUrl = imageUrl;
            playlist.album = album;
            playlist.sourceDir = sourceDir;
            playlist.cacheDir = cacheDir;
            playlist.extension = extension;
            playlist.mode = mode;
            playlist.repeatMode = repeatMode;
            playlist.shuffleMode = shuffleMode;
            for (AudioItem item : items) {
                playlist.add(item);
            }
            return playlist;
        }

        private List<AudioItem> fetch(AudioItem entry) throws IOException {
            URL url = new URL(entry.url);
            HttpURLConnection fetching = (HttpURLConnection) url.openConnection();
            connection = fetching;
            try {
                // A cancel that came before the connection was visible to it.
                if (cancelled) {
                    return new ArrayList<>();
                }
                fetching.setConnectTimeout(TIMEOUT_MILLISECS);
                fetching.setReadTimeout(TIMEOUT_MILLISECS);
                if (fetching.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + fetching.getResponseCode() + " for " + entry.url);
                }
                try (BufferedReader reader = new BufferedReader(new InputStreamReader(fetching.getInputStream(), StandardCharsets.UTF_8))) {
                    return read(url, reader, entry);
                }
            } catch (IOException | RuntimeException e) {
                // cancel()'s disconnect makes the blocked call fail with either kind.
                if (cancelled) {
                    return new ArrayList<>();
                }
                throw e;
            } finally {
                connection = null;
                fetching.disconnect();
            }
        }

        /**
         * The tracks of an .m3u playlist, with URLs resolved against its own. Each takes the
         * entry's description, and its title unless the playlist gives one; a length of -1 marks
         * a live stream.
         */
        private static List<AudioItem> read(URL base, BufferedReader reader, AudioItem entry) throws IOException {
            List<AudioItem> tracks = new ArrayList<>();
            String info = null;
            for (String line; (line = reader.readLine()) != null; ) {
                line = line.trim();
                if (line.isEmpty()) {
                    continue;
                }
                if (line.startsWith("#EXTINF:")) {
                    info = line.substring("#EXTINF:".length());
                } else if (!line.startsWith("#")) {
                    AudioItem track = new AudioItem(new URL(base, line).toString(), entry.title, entry.description, AudioItem.Type.FILE);
                    // #EXTINF:<seconds>,<title>
                    if (info != null) {
                        int comma = info.indexOf(',');
                        if (comma >= 0 && !info.substring(comma + 1).trim().isEmpty()) {
                            track.title = info.substring(comma + 1).trim();
                        }
                        if (info.startsWith("-1")) {
                            track.type = AudioItem.Type.LIVE_STREAM;
                        }
                        info = null;
                    }
                    tracks.add(track);
                }
            }
            return tracks;
        }
    }
}
