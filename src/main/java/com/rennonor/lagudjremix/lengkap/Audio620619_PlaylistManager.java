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
 * Audio620619_PlaylistManager loads, expands and saves playlist data in the background
 * and reports its status via a persistent preference and broadcasts.
 */
public class Audio620619_PlaylistManager extends IntentService
{
    /**
     * Constants
     */

    /* Shared preferences name */
    private static final String PREFS_NAME = "com.rennonor.lagudjremix.lengkap.Audio620619.PlaylistManager";

    /* Intent actions and extras */
    private static final String ACTION_PREFIX = "com.rennonor.lagudjremix.lengkap.Audio620619.PlaylistManager.";
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    private static final String EXTRA_PLAYLIST_ID = "com.rennonor.lagudjremix.lengkap.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILENAME = "com.rennonor.lagudjremix.lengkap.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.rennonor.lagudjremix.lengkap.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = "com.rennonor.lagudjremix.lengkap.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.rennonor.lagudjremix.lengkap.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.rennonor.lagudjremix.lengkap.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.rennonor.lagudjremix.lengkap.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.rennonor.lagudjremix.lengkap.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * Package visible so receivers can read the status name from PLAYLIST_NOT_LOADED and ERROR
     * broadcasts.
     */
    static final String EXTRA_STATUS = "com.rennonor.lagudjremix.lengkap.PlaylistManager.extra.STATUS";

    /* Broadcast actions */
    private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

    /* Preference key names */
    private static final String PREF_STATUS = "STATUS";

    /**
     * Members
     */

    /* Current playlist */
    private static Playlist currentPlaylist;

    /* Status of current playlist */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /* PlaylistFile to perform load/save */
    private volatile Playlist.PlaylistFile fileHandler;

    /* PlaylistExpander */
    private volatile Playlist.PlaylistExpander expander;

    /* Cancel Flag */
    private volatile boolean cancelled;

    /* Broadcast manager */
    private LocalBroadcastManager broadcastManager;

    /* Constructors */

    public Audio620619_PlaylistManager()
    {
        // The name is used for the worker thread that runs onHandleIntent.
        super("Audio620619_PlaylistManager");
    }

    /* Load playlist */

    static Intent createLoadIntent(Context context, String filename)
    {
        // Create Load Intent
        final Intent intent = new Intent(ACTION_LOAD, null, context, Audio620619_PlaylistManager.class);
        // create EXTRA_FILENAME
        intent.putExtra(EXTRA_FILENAME, filename);
        // create EXTRA_MAX_AGE_MILLISECS
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        // The returned intent requests a load with the age check disabled.
        return intent;
    }

    private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
    {
        Playlist p = null;
        try
        {
            // Create a new playlist file handler
            fileHandler = new Playlist.PlaylistFile();
            if (fileHandler == null) return null;
            final long nowMillisecs = System.currentTimeMillis();
            // Load the playlist file
            fileHandler.load(this, filename);
            // If neither cancelled nor done then read from the file
            if (!fileHandler.isCancelled() && !fileHandler.hasFailed())
            {
                // Check if modified time is stale
                final long deltaMillisecs = nowMillisecs - fileHandler.timestamp;
                // A maxAgeMillisecs of 0 or less turns the age check off. A negative delta means
                // the file's modified time is later than now, and that also counts as stale. For
                // example, with a limit of 86400000 and a file last modified 90000000 ms ago, the
                // delta exceeds the limit and the file is reported STALE.
                if ((maxAgeMillisecs > 0) && ((deltaMillisecs < 0) || (deltaMillisecs > maxAgeMillisecs)))
                {
                    // File is stale, set stale status
                    setStatus(PlaylistStatus.STALE);
                    // A stale file is never read. The caller gets null and sends
                    // PLAYLIST_NOT_LOADED carrying STALE.
                    return null;
                }
                // Read playlist from file
                p = fileHandler.toPlaylist(this);
                // set fresh status
                setStatus(PlaylistStatus.FRESH);
                AudioService.onPlaylistLoaded(p);
            }
        }
        catch (FileNotFoundException e)
        {
            // Playlist file not found
            // Set not-found status and return
            setStatus(PlaylistStatus.NOT_FOUND);
        }
        catch (IOException e)
        {
            // Error parsing or reading playlist file
            // set error status and print stack trace
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        // Returns null when the file is stale, missing, unreadable, cancelled or already done. The
        // status set here tells these cases apart.
        return p;
    }

    /* Get Status */

    static PlaylistStatus readStatus(ContextWrapper context)
    {
        // Get default return value STATUS_UNKNOWN
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // Get shared preferences of persistent storage of current status
        final SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // If shared preferences exist and PREF_STATUS exists then get its value
        if (prefs != null && prefs.contains(PREF_STATUS))
        {
            // Get PREF_STATUS string value
            status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    public static String getActionPrefix()
    {
        return ACTION_PREFIX;
    }

    static void setCurrentPlaylist(Playlist playlist)
    {
        // The playlist is static, so it outlives this service instance and is shared with every
        // later one.
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    /* Save playlist */

    private void savePlaylist(Playlist playlist, String filename)
    {
        // If there is no playlist or filename to save to
        // set error status and broadcast error
        if (playlist == null || filename == null || "".equals(filename))
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        // else save the playlist
        // set saving status
        setStatus(PlaylistStatus.SAVING);
        // Create a new playlist file handler
        fileHandler = new Playlist.PlaylistFile(playlist);
        if (fileHandler == null) return;
        // Save playlist to file
        try
        {
            fileHandler.save(this, filename);
            // On success set status to Saved
            setStatus(PlaylistStatus.SAVED);
            // Broadcast ACTION_PLAYLIST_SAVED broadcast
            broadcastPlaylistSaved(filename);
        }
        catch (IOException e)
        {
            e.printStackTrace();
            // Set error status and broadcast error
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /* Broadcasts */

    private void broadcastPlaylistSaved(String filename)
    {
        Intent data = new Intent();
        data.setAction(BROADCAST_PLAYLIST_SAVED);
        data.addCategory(Intent.CATEGORY_DEFAULT);
        data.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(data);
    }

    private void broadcastError(String filename, String playlistId)
    {
        Intent data = new Intent();
        data.setAction(BROADCAST_ERROR);
        data.addCategory(Intent.CATEGORY_DEFAULT);
        // The status field is read here, so every caller must call setStatus before broadcastError
        // for the broadcast to carry the matching status.
        data.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) data.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null) data.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(data);
    }

    /* Set Status */

    private void setStatus(PlaylistStatus status)
    {
        this.status = status;
        // The status is kept both in this instance and in shared preferences. The static
        // isLoading/isSaving/isExpanding helpers read only the preference copy.
        persistStatus(PREF_STATUS, status);
    }

    /* Persist status preferences */

    private void persistStatus(String key, PlaylistStatus status)
    {
        // Get shared preferences of persistent storage of current status
        final SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // If shared preferences exist
        if (prefs != null)
        {
            // Prepare to set the key name to the current status name
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                // Overwrite or set the key name to the current status name
                editor.putString(key, status.name());
                // Commit changes
                editor.commit();
            }
        }
    }

    /* Static Methods */

    static boolean isExpanding(ContextWrapper context)
    {
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus s = readStatus(context);
        return ((s == PlaylistStatus.LOADING) || (s == PlaylistStatus.EXPANDING));
    }

    static boolean isSavingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus s = readStatus(context);
        return ((s == PlaylistStatus.SAVING) || (s == PlaylistStatus.EXPANDING));
    }

    /* IntentService Overrides */

    @Override
    public void onCreate()
    {
        super.onCreate();

        // Initialize Local Broadcast Manager
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // If saving in progress then don't allow abort
        if (status != PlaylistStatus.SAVING)
        {
            // If load/save in progress then abort
            if (fileHandler != null && (fileHandler.isLoading() || fileHandler.isSaving()))
                fileHandler.abortMode = Playlist.PlaylistFile.AbortMode.ABORT;
        }
        if (expander != null)
        {
            // If expansion in progress then cancel
            if ((expander.isRunning() || expander.isPending()))
                expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent == null) return;
        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action))
        {
            // LOADING is persisted before the filename is checked, so isLoadingOrExpanding reports
            // true for the whole load.
            setStatus(PlaylistStatus.LOADING);
            // Get filename extra
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Get max age millisecs extra
            final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

            if (filename == null || "".equals(filename))
            {
                // Set error status
                setStatus(PlaylistStatus.ERROR_LOADING);
                // Send error broadcast
                broadcastError(filename, null);
                return;
            }

            // Load playlist from storage
            Playlist p = loadPlaylist(filename, maxAgeMillisecs);
            // A playlist that loaded successfully is still dropped if a cancel arrived meanwhile.
            // It is reported as CANCELLED_LOADING instead of being stored as current.
            if (cancelled || (fileHandler != null && fileHandler.isCancelled()) || (expander != null && expander.isCancelled()))
            {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }
            if (p != null)
            {
                // If playlist was loaded from file
                // Broadcast playlist loaded
                Intent data = new Intent();
                data.setAction(BROADCAST_PLAYLIST_LOADED);
                data.addCategory(Intent.CATEGORY_DEFAULT);
                // Set current playlist
                currentPlaylist = p;
                data.putExtra(EXTRA_FILENAME, filename);
                data.putExtra(EXTRA_PLAYLIST_ID, p.id);
                broadcastManager.sendBroadcast(data);
                return;
            }
            // Playlist was not loaded from file
            // Send playlist not loaded broadcast
            Intent data = new Intent();
            data.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
            data.addCategory(Intent.CATEGORY_DEFAULT);
            // The status lets receivers distinguish STALE, NOT_FOUND and ERROR_LOADING. If the
            // handler was done without an exception, the status is still LOADING.
            data.putExtra(EXTRA_STATUS, status.name());
            data.putExtra(EXTRA_FILENAME, filename);
            broadcastManager.sendBroadcast(data);
        }
        else if (ACTION_EXPAND.equals(action))
        {
            setStatus(PlaylistStatus.EXPANDING);
            // Get current playlist
            final Playlist p = currentPlaylist;
            if (p == null)
            {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            // Get playlist id
            final String playlist_id = p.id;
            // Get resource ids and filename extras
            final int files_res_id = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            final int titles_res_id = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            final int descriptions_res_id = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            final int types_res_id = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);

            // Get default and set save after expanding option
            final boolean save = ("".equals(filename) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

            Playlist expanded = null;

            // Detect if cancelled
            if (cancelled)
            {
                // When cancelled beforehand, no expander is created and nothing is expanded.
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, p.id);
                return;
            }
            else
            {
                // Get resources handle
                final Resources resources = getResources();
                if (resources != null)
                {
                    // Create the PlaylistExpander
                    expander = new Playlist.PlaylistExpander(p.id, p.title);

                    // Set its resources
                    if (expander != null)
                    {
                        // All four resource ids must be supplied. The default 0 is not a valid
                        // resource id, and getStringArray throws Resources.NotFoundException for
                        // it.
                        String files[] = resources.getStringArray(files_res_id);
                        String titles[] = resources.getStringArray(titles_res_id);
                        String descriptions[] = resources.getStringArray(descriptions_res_id);
                        String types[] = resources.getStringArray(types_res_id);

                        // Set its properties to match the current playlist
                        expander.sourceDir = p.sourceDir;
                        expander.cacheDir = p.cacheDir;
                        expander.extension = p.extension;
                        expander.mode = p.mode;

                        // Set its files, titles, descriptions and types
                        expanded = expander.expand(files, titles, descriptions, types).build();
                    }
                }
            }

            // Check if cancelled - if so broadcast failure
            if (expander != null && expander.isCancelled())
            {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlist_id);
                return;
            }

            // Check if built - if so broadcast success
            if (expanded != null)
            {
                setStatus(PlaylistStatus.EXPANDED);
                AudioService.onPlaylistExpanded(expanded);

                // Broadcast playlist expanded
                Intent data = new Intent();
                data.setAction(BROADCAST_PLAYLIST_EXPANDED);
                data.addCategory(Intent.CATEGORY_DEFAULT);
                // The expanded playlist replaces the current one before the broadcast, so
                // receivers that look up the current playlist get the expanded one.
                currentPlaylist = expanded;
                data.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
                broadcastManager.sendBroadcast(data);

                // Save if requested
                if (save)
                    savePlaylist(expanded, filename);
            }
            else
            {
                // Store error status
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlist_id);
            }
        }
        else if (ACTION_SAVE.equals(action))
        {
            // If currentPlaylist is null or the filename is empty, savePlaylist overwrites this
            // with ERROR_SAVING.
            setStatus(PlaylistStatus.SAVING);
            // Get filename extra
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            savePlaylist(currentPlaylist, filename);
            return;
        }
        else if (ACTION_CANCEL.equals(action))
        {
            // See onStartCommand
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null)
        {
            final String action = intent.getAction();
            // onStartCommand runs on the main thread before the intent is queued. This lets a
            // cancel reach a load or expansion already running in onHandleIntent on the worker
            // thread. The cancel intent is still queued afterwards and does nothing there.
            if (ACTION_CANCEL.equals(action))
            {
                // If load/save in progress then abort
                cancelled = true;
                if (fileHandler != null)
                    fileHandler.abortMode = Playlist.PlaylistFile.AbortMode.ABORT;
                if (expander != null)
                    expander.cancel();
                // stopSelf leads to onDestroy, which aborts the file handler only when no save is
                // in progress.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
