/*
 * Loads, expands and saves a playlist on the IntentService worker thread and reports each outcome
 * through local broadcasts. Each request reaches onHandleIntent, which sets a PlaylistStatus, then
 * calls loadPlaylist or savePlaylist or builds an expanded playlist from string-array resources,
 * and finally sends a loaded, not-loaded, expanded, saved or error broadcast. The status is kept
 * both in a volatile field and in private SharedPreferences, so the static readStatus helpers can
 * report it to other components. The last loaded or expanded playlist sits in a static field that
 * expand and save requests read as their input. Cancel requests act in onStartCommand on the main
 * thread, setting flags that the worker checks after loading or expanding.
 */
package com.rennonor.lagudjremix.lengkap;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */

public class Audio620622_PlaylistManager extends IntentService {
    /**
     * Request actions; LOAD, EXPAND and SAVE do their work in onHandleIntent, while CANCEL takes
     * effect in onStartCommand.
     */
    public static final String ACTION_LOAD = "com.rennonor.lagudjremix.lengkap.Audio620622.PlaylistManager.action.LOAD";
    public static final String ACTION_EXPAND = "com.rennonor.lagudjremix.lengkap.Audio620622.PlaylistManager.action.EXPAND";
    public static final String ACTION_CANCEL = "com.rennonor.lagudjremix.lengkap.Audio620622.PlaylistManager.action.CANCEL";
    public static final String ACTION_SAVE = "com.rennonor.lagudjremix.lengkap.Audio620622.PlaylistManager.action.SAVE";

    public static final String BROADCAST_PLAYLIST_LOADED = "com.rennonor.lagudjremix.lengkap.Audio620622.PlaylistManager.broadcast.PLAYLIST_LOADED";
    /**
     * Sent when a load returns no playlist without being cancelled, for example a stale or missing
     * file; the EXTRA_STATUS value tells which.
     */
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.rennonor.lagudjremix.lengkap.Audio620622.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = "com.rennonor.lagudjremix.lengkap.Audio620622.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_ERROR = "com.rennonor.lagudjremix.lengkap.Audio620622.PlaylistManager.broadcast.ERROR";

    // Broadcasts sent annotated with filename
    public static final String BROADCAST_PLAYLIST_SAVED = "com.rennonor.lagudjremix.lengkap.Audio620622.PlaylistManager.broadcast.PLAYLIST_SAVED";

    public static final String EXTRA_FILENAME = "com.rennonor.lagudjremix.lengkap.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_PLAYLIST_ID = "com.rennonor.lagudjremix.lengkap.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * Private, so only createLoadIntent sets it (to 0); an intent built without it gets
     * MAX_AGE_DEFAULT in onHandleIntent.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.rennonor.lagudjremix.lengkap.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_FILES_RES_ID = "com.rennonor.lagudjremix.lengkap.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.rennonor.lagudjremix.lengkap.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.rennonor.lagudjremix.lengkap.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.rennonor.lagudjremix.lengkap.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Carries PlaylistStatus.name() of the status at broadcast time.
     */
    public static final String EXTRA_STATUS = "com.rennonor.lagudjremix.lengkap.PlaylistManager.extra.STATUS";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.rennonor.lagudjremix.lengkap.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String PREFS_NAME = "com.rennonor.lagudjremix.lengkap.Audio620622.PlaylistManager";
    public static final String PREFS_STATUS = "STATUS";

    // 1 Day
    private static final long MAX_AGE_DEFAULT = 24 * (1000 * (60 * 60));

    /**
     * Replaced on every load and save; volatile because onStartCommand and onDestroy read it on
     * the main thread while the worker writes it.
     */
    private volatile Playlist.PlaylistFile store;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Mirrors the value written to preferences by setStatus; the broadcast methods read it to fill
     * EXTRA_STATUS.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile boolean cancelled;
    /**
     * Static, so it outlives this service instance; set by the loaded and expanded broadcasts and
     * by setLoadedPlaylist, and read as the source for expand and save.
     */
    private static Playlist loadedPlaylist = null;

    private LocalBroadcastManager broadcastManager;

    public Audio620622_PlaylistManager() {
        super("Audio620622_PlaylistManager");
    }

    /**
     * Builds an explicit intent for this service; callers still pass it to startService
     * themselves.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio620622_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A maximum age of 0 disables the age check
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    /**
     * A missing key gives UNKNOWN; a stored string that is not a PlaylistStatus name makes valueOf
     * throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status;
        SharedPreferences prefs =
                context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREFS_STATUS))
            status = PlaylistStatus.valueOf(prefs.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));
        else
            status = PlaylistStatus.UNKNOWN;
        return status;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status;
        status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status;
        status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns PREFS_NAME with a trailing dot, so the result differs from the name passed to
     * getSharedPreferences in this class.
     */
    public static String getPrefsName() {
        return PREFS_NAME + ".";
    }

    /**
     * commit() writes synchronously, so a readStatus call from another component sees the new
     * status once this returns.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus(PREFS_STATUS, status);
    }

    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs =
                getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Returns null on a stale, failed, cancelled or missing file. Example: maxAge 86,400,000 (one
     * day) and a timestamp 100,000,000 ms before now gives an age above maxAge, so status becomes
     * STALE. A timestamp in the future gives a negative age and is also stale, and maxAge 0 skips
     * the check.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;
        store = new Playlist.PlaylistFile();
        if (store != null) {
            PlaylistStatus errorStatus;
            long ageMilliSecs = 0;
            long now;

            try {
                // Taken before load, so time spent reading the file does not count toward the age.
                now = System.currentTimeMillis();
                store.load(this, filename);
                // Only load if the file was neither cancelled nor failed
                if (!store.isCancelled() && !store.hasFailed()) {
                    ageMilliSecs = now - store.timestamp;
                    if (maxAge > 0 && (ageMilliSecs < 0 || ageMilliSecs > maxAge)) {
                        setStatus(PlaylistStatus.STALE);
                        return playlist;
                    }
                    playlist = store.toPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // Notifies AudioService before loadedPlaylist is set, which happens later in
                    // broadcastPlaylistLoaded.
                    AudioService.onPlaylistLoaded(playlist);
                }
            } catch (FileNotFoundException e) {
                // onHandleIntent then sends the not-loaded broadcast carrying NOT_FOUND.
                errorStatus = PlaylistStatus.NOT_FOUND;
                setStatus(errorStatus);
            } catch (IOException e) {
                e.printStackTrace();
                errorStatus = PlaylistStatus.ERROR_LOADING;
                setStatus(errorStatus);
            }
        }
        return playlist;
    }

    /**
     * Any path that does not reach the successful return ends with ERROR_SAVING and an error
     * broadcast; a null filename is left out of that broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        PlaylistStatus errorStatus = PlaylistStatus.ERROR_SAVING;
        // Only save when a playlist and a filename are given
        if (playlist != null &&
                filename != null &&
                !"".equals(filename)) {
            // Set before the store is created so that onDestroy, which skips aborting while
            // SAVING, lets a running save finish.
            setStatus(PlaylistStatus.SAVING);
            store = new Playlist.PlaylistFile(playlist);
            if (store != null) {
                try {
                    store.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    // Saving was successful
                    broadcastPlaylistSaved(filename);
                    // Returning here keeps the success path from falling through to the error
                    // status below.
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        setStatus(errorStatus);
        broadcastError(filename, null);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Used by every broadcast method, so it must exist before onHandleIntent runs, which
        // onCreate ensures.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Clean up activities
        if (status != PlaylistStatus.SAVING &&
                store != null && (store.isLoading() || store.isSaving())) {
            store.abortMode = Playlist.PlaylistFile.AbortMode.ABORT;
        }

        // Cancels an expansion that has not finished, so it does not keep running after the
        // service is gone.
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                String filename;
                long maxAgeMilliSecs;
                Playlist playlist = null;
                // LOADING is written first, so isLoadingOrExpanding is true even while the
                // filename is being checked.
                setStatus(PlaylistStatus.LOADING);
                filename = intent.getStringExtra(EXTRA_FILENAME);
                maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MAX_AGE_DEFAULT);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                // Status after this is STALE, FRESH, NOT_FOUND or ERROR_LOADING, or still LOADING
                // if the store failed or was cancelled.
                playlist = loadPlaylist(filename, maxAgeMilliSecs);
                // If loading was cancelled
                if (cancelled ||
                        (store != null && store.isCancelled()) ||
                        (expander != null && expander.isCancelled())) {
                    // Cancellation wins over a result: even after AudioService has been notified,
                    // no loaded broadcast is sent and loadedPlaylist keeps its old value.
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                // The not-loaded broadcast carries whatever status loadPlaylist left.
                if (playlist != null) {
                    broadcastPlaylistLoaded(playlist, filename);
                } else
                    broadcastPlaylistNotLoaded(filename);
            } else if (ACTION_EXPAND.equals(action)) {
                String filename;
                String playlistId;
                boolean saveAfterExpanding;
                int filesResId, titlesResId, descriptionsResId, trackTypesResId;
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion works only from a playlist already held in loadedPlaylist; without one
                // the request ends with ERROR_EXPANDING and an error carrying no ids.
                Playlist fromPlaylist = getLoadedPlaylist();
                Playlist toPlaylist = null;
                if (fromPlaylist != null) {
                    Resources res = null;

                    playlistId = fromPlaylist.id;

                    // Missing resource ids default to 0, which getStringArray rejects with
                    // Resources.NotFoundException.
                    filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    filename = intent.getStringExtra(EXTRA_FILENAME);

                    // A null filename still passes this test because "".equals(null) is false;
                    // savePlaylist then reports ERROR_SAVING.
                    saveAfterExpanding =
                            !"".equals(filename) &&
                                    intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // Checked before any resources are read, so a cancel that arrived earlier
                    // skips the expansion work.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, fromPlaylist.id);
                        return;
                    } else if (fromPlaylist != null &&
                            ((res = getResources()) != null)) {
                        // The expander starts from the source playlist's id and title, then gets
                        // its description, image URL, author and genre, so the result keeps that
                        // metadata.
                        this.expander = new Playlist.PlaylistExpander(fromPlaylist.id, fromPlaylist.title);
                        if (this.expander != null) {
                            String[] files = res.getStringArray(filesResId);
                            String[] titles = res.getStringArray(titlesResId);
                            String[] descriptions = res.getStringArray(descriptionsResId);
                            String[] trackTypes = res.getStringArray(trackTypesResId);
                            this.expander.description = fromPlaylist.description;
                            this.expander.imageUrl = fromPlaylist.imageUrl;
                            this.expander.author = fromPlaylist.author;
                            this.expander.genre = fromPlaylist.genre;
                            // expand receives the four arrays in the order files, titles,
                            // descriptions, track types.
                            toPlaylist = this.expander.expand(files, titles, descriptions, trackTypes).build();
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                // If expanding was cancelled
                if (this.expander != null && this.expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else
                if (toPlaylist != null) {
                    // Order matters: AudioService is told first, the broadcast then replaces
                    // loadedPlaylist, and only then does the optional save move the status to
                    // SAVING and then SAVED or ERROR_SAVING.
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(toPlaylist);
                    broadcastPlaylistExpanded(toPlaylist);
                    if (saveAfterExpanding) {
                        savePlaylist(toPlaylist, filename);
                    }
                } else {
                    // Reached when getResources returned null or the expander built no playlist.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                String filename;
                Playlist playlist;
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever loadedPlaylist holds; when it is null, savePlaylist reports
                // ERROR_SAVING.
                playlist = getLoadedPlaylist();
                filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Stores the playlist statically before sending, so a receiver can call getLoadedPlaylist as
     * soon as the broadcast arrives.
     */
    private void broadcastPlaylistLoaded(Playlist playlist, String filename) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_LOADED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            setLoadedPlaylist(playlist);
            intent.putExtra(EXTRA_FILENAME, filename);
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }

    /**
     * Unlike the error broadcast, this always puts the filename extra, even when it is null.
     */
    private void broadcastPlaylistNotLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistExpanded(Playlist playlist) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            setLoadedPlaylist(playlist);
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }

    /**
     * The status extra is always present; filename and playlist id appear only when they are
     * non-null, so receivers must allow for both being absent.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            intent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent only after store.save returns without an IOException.
     */
    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Runs on the main thread before the intent is queued, so a cancel acts at once instead of
     * waiting behind the running request.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // Never reset, so every later load or expand handled by this service instance is
                // treated as cancelled.
                cancelled = true;
                if (store != null) {
                    store.abortMode = Playlist.PlaylistFile.AbortMode.ABORT;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Stopping leads to onDestroy, which also aborts or cancels any store or expander
                // that is still active.
                stopSelf();
            }
        }
        // The cancel intent is still queued by super, and onHandleIntent does nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }
}
