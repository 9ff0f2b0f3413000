/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome as a local broadcast. LOAD reads a cached PlaylistFile into the static
 * currentPlaylist. EXPAND builds a new Playlist from currentPlaylist plus four string-array
 * resources and can then save it, while SAVE writes currentPlaylist to a file, so LOAD or
 * setCurrentPlaylist has to come first. Each step records a PlaylistStatus both in the status
 * field and in private SharedPreferences, where the static isLoading-style helpers read it. A
 * CANCEL intent is acted on in onStartCommand by setting flags that the running request checks.
 */
package com.rennonor.lagudjremix.lengkap;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.rennonor.lagudjremix.lengkap.Playlist.PlaylistExpander;
import com.rennonor.lagudjremix.lengkap.Playlist.PlaylistFile;
import com.rennonor.lagudjremix.lengkap.Playlist.PlaylistFile.AbortMode;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Service to load, save and expand Playlists in the background.
 */
public class PlaylistManager extends IntentService {
  /**
   * Static, so it outlives each service instance; LOAD and EXPAND replace it, and EXPAND and SAVE
   * read it.
   */
  private static Playlist currentPlaylist;
  /**
   * Volatile because onStartCommand and onDestroy touch these on the main thread while
   * onHandleIntent runs on the worker thread.
   */
  private volatile PlaylistFile playlistFile;
  private volatile PlaylistExpander expander;
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  /**
   * Set only by a CANCEL intent and never cleared, so it stays true for the rest of this service
   * instance.
   */
  private volatile boolean cancelled;
  /**
   * Assigned in onCreate; every broadcast method depends on it.
   */
  private LocalBroadcastManager broadcastManager;

  /**
   * PREFIX begins every action and broadcast action, while EXTRA_PREFIX begins every extra key;
   * the two strings differ.
   */
  private static final String PREFIX = "com.rennonor.lagudjremix.lengkap.Audioplayer_1584597212_e2cd8b8ecc.PlaylistManager.";
  private static final String EXTRA_PREFIX = "com.rennonor.lagudjremix.lengkap.PlaylistManager.";
  private static final String PREFS_NAME = "com.rennonor.lagudjremix.lengkap.Audioplayer_1584597212_e2cd8b8ecc.PlaylistManager";
  private static final String STATUS_KEY = "STATUS";

  private static final String LOAD = PREFIX + "action.LOAD";
  private static final String EXPAND = PREFIX + "action.EXPAND";
  private static final String SAVE = PREFIX + "action.SAVE";
  private static final String CANCEL = PREFIX + "action.CANCEL";
  private static final String FILENAME = EXTRA_PREFIX + "extra.FILENAME";
  private static final String MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
  private static final String FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
  private static final String TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
  private static final String DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
  private static final String TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
  private static final String SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
  private static final String STATUS = EXTRA_PREFIX + "extra.STATUS";
  private static final String PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";

  private static final String PLAYLIST_LOADED = PREFIX + "broadcast.PLAYLIST_LOADED";
  private static final String PLAYLIST_NOT_LOADED = PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
  private static final String PLAYLIST_EXPANDED = PREFIX + "broadcast.PLAYLIST_EXPANDED";
  private static final String PLAYLIST_SAVED = PREFIX + "broadcast.PLAYLIST_SAVED";
  private static final String ERROR = PREFIX + "broadcast.ERROR";

  public PlaylistManager() {
    super("Audioplayer_1584597212_e2cd8b8ecc_PlaylistManager");
  }

  static Intent createLoadIntent(Context context, String filename) {
    Intent intent = new Intent(LOAD, null, context, PlaylistManager.class);
    intent.putExtra(FILENAME, filename);
    // A max age of 0 makes loadPlaylist skip the age check, unlike the one-day default
    // onHandleIntent uses when this extra is absent.
    intent.putExtra(MAX_AGE_MILLISECS, 0L);
    return intent;
  }

  /* Loads a cached Playlist. */
  private Playlist loadPlaylist(String filename, long maxAgeInMilliseconds) {
    Playlist playlist = null;
    playlistFile = new PlaylistFile();
    if (playlistFile != null) {
      try {
        // The time is taken before reading the file, so the time spent loading does not count
        // toward the age.
        long now = System.currentTimeMillis();
        playlistFile.load(this, filename);
        // On cancellation or failure no status is set here, so it stays LOADING and the caller
        // decides what to report.
        if (!playlistFile.isCancelled() && !playlistFile.hasFailed()) {
          long age = now - playlistFile.timestamp;
          // A max age of 0 or less skips the check. For example, timestamp 1000, now 5000 and max
          // 3000 give age 4000, so the status becomes STALE and null is returned. A negative age,
          // meaning a timestamp after now, is stale as well.
          if (maxAgeInMilliseconds > 0L && (age < 0 || age > maxAgeInMilliseconds)) {
            setStatus(PlaylistStatus.STALE);
            return playlist;
          }
          else {
            playlist = playlistFile.toPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            // AudioService is told before onHandleIntent broadcasts PLAYLIST_LOADED.
            AudioService.onPlaylistLoaded(playlist);
          }
        }
      } catch (FileNotFoundException e) {
        setStatus(PlaylistStatus.NOT_FOUND);
      } catch (IOException e) {
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    return playlist;
  }

  /* Returns the current PlaylistStatus. */
  static PlaylistStatus getStatus(ContextWrapper context) {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
    if (prefs != null && prefs.contains(STATUS_KEY)) {
      // Reads what putStatus stored, so other components see the worker's last step; UNKNOWN is
      // returned when nothing has been stored yet.
      status = PlaylistStatus.valueOf(prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
    }
    return status;
  }

  /* Returns the prefix used by PlaylistManager. */
  public static String getPrefix() {
    return PREFIX;
  }

  /* Sets the currentPlaylist. */
  static void setCurrentPlaylist(Playlist playlist) {
    currentPlaylist = playlist;
  }

  /* Saves a Playlist to a file. */
  private void savePlaylist(Playlist playlist, String filename) {
    // A null playlist or a null or empty filename skips saving and falls through to ERROR_SAVING
    // and an error broadcast with that filename.
    if (playlist != null && filename != null && !"".equals(filename)) {
      setStatus(PlaylistStatus.SAVING);
      playlistFile = new PlaylistFile(playlist);
      if (playlistFile == null) {
        return;
      }
      try {
        playlistFile.save(this, filename);
        setStatus(PlaylistStatus.SAVED);
        broadcastSaved(filename);
        // Returning here keeps a successful save from also reaching the error path below.
        return;
      } catch (IOException e) {
        e.printStackTrace();
      }
    }
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(filename, null);
  }

  /* Sets the current PlaylistStatus. */
  private void setStatus(PlaylistStatus status) {
    this.status = status;
    // The in-memory value feeds the broadcasts, and the persisted copy feeds the static status
    // queries.
    putStatus(STATUS_KEY, status);
  }

  /* Broadcasts that the Playlist has been saved now. */
  private void broadcastSaved(String filename) {
    Intent broadcast = new Intent();
    broadcast.setAction(PLAYLIST_SAVED);
    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    broadcast.putExtra(FILENAME, filename);
    broadcastManager.sendBroadcast(broadcast);
  }

  /* Sets one item in the status shared preferences. */
  private void putStatus(String key, PlaylistStatus status) {
    SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString(key, status.name());
        // commit writes synchronously, so the static queries see the new status as soon as
        // setStatus returns.
        editor.commit();
      }
    }
  }

  /* Broadcasts an error message. */
  private void broadcastError(String filename, String playlistId) {
    Intent broadcast = new Intent();
    broadcast.setAction(ERROR);
    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    // The status name tells receivers which step failed, for example CANCELLED_LOADING or
    // ERROR_EXPANDING.
    broadcast.putExtra(STATUS, status.name());
    if (filename != null) {
      broadcast.putExtra(FILENAME, filename);
    }
    if (playlistId != null) {
      broadcast.putExtra(PLAYLIST_ID, playlistId);
    }
    broadcastManager.sendBroadcast(broadcast);
  }

  /* Returns the currentPlaylist. */
  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }

  /* Returns true if the PlaylistManager is expanding a Playlist. */
  static boolean isExpanding(ContextWrapper context) {
    return (getStatus(context) == PlaylistStatus.EXPANDING);
  }

  /* Returns true if the PlaylistManager is loading or expanding a Playlist. */
  static boolean isLoadingOrExpanding(ContextWrapper context) {
    PlaylistStatus status = getStatus(context);
    return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
  }

  /* Returns true if the PlaylistManager is saving or expanding a Playlist. */
  static boolean isSavingOrExpanding(ContextWrapper context) {
    PlaylistStatus status = getStatus(context);
    return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
  }

  @Override
  public void onCreate() {
    super.onCreate();
    broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy() {
    // While the status is SAVING, the file operation is left to finish; otherwise a load or save
    // still in progress is switched to ABORT.
    if (status != PlaylistStatus.SAVING && playlistFile != null) {
      if (playlistFile.isLoading() || playlistFile.isSaving()) {
        playlistFile.abortMode = AbortMode.ABORT;
      }
    }
    // A pending or running expansion is cancelled so that it stops along with the service.
    if (expander != null) {
      if (expander.isPending() || expander.isRunning()) {
        expander.cancel();
      }
    }
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    // Requests arrive here one at a time in queue order, so a LOAD queued before an EXPAND has
    // already set currentPlaylist by the time the EXPAND runs.
    if (intent != null) {
      final String action = intent.getAction();
      if (LOAD.equals(action)) {
        setStatus(PlaylistStatus.LOADING);
        String filename = intent.getStringExtra(FILENAME);
        // Defaults to 86400000 ms, one day, when the extra is missing.
        long maxAgeInMilliseconds = intent.getLongExtra(MAX_AGE_MILLISECS, 86400000L);
        if (filename != null && !"".equals(filename)) {
          Playlist playlist = loadPlaylist(filename, maxAgeInMilliseconds);
          // Cancellation is checked before the result, so a CANCEL received during the load wins
          // even if a playlist was returned.
          if (cancelled || (playlistFile != null && playlistFile.isCancelled()) || (expander != null && expander.isCancelled())) {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null);
          }
          else if (playlist != null) {
            Intent broadcast = new Intent();
            broadcast.setAction(PLAYLIST_LOADED);
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            // currentPlaylist is replaced only on success, so a failed load leaves the previous
            // playlist in place.
            currentPlaylist = playlist;
            broadcast.putExtra(FILENAME, filename);
            broadcast.putExtra(PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(broadcast);
          }
          else {
            Intent broadcast = new Intent();
            broadcast.setAction(PLAYLIST_NOT_LOADED);
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            // The status here is STALE, NOT_FOUND, ERROR_LOADING, or still LOADING when the file
            // reported a failure.
            broadcast.putExtra(STATUS, status.name());
            broadcast.putExtra(FILENAME, filename);
            broadcastManager.sendBroadcast(broadcast);
          }
        }
        else {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
        }
      }
      else if (EXPAND.equals(action)) {
        setStatus(PlaylistStatus.EXPANDING);
        // Read once into a local so the whole expansion works on one playlist even if
        // currentPlaylist changes meanwhile.
        Playlist playlist = currentPlaylist;
        if (playlist != null) {
          String id = playlist.id;
          Playlist expandedPlaylist = null;
          // All four extras must name string-array resources; any missing extra defaults to 0.
          int filesResId = intent.getIntExtra(FILES_RES_ID, 0);
          int titlesResId = intent.getIntExtra(TITLES_RES_ID, 0);
          int descriptionsResId = intent.getIntExtra(DESCRIPTIONS_RES_ID, 0);
          int trackTypesResId = intent.getIntExtra(TRACK_TYPES_RES_ID, 0);
          String filename = intent.getStringExtra(FILENAME);
          boolean save = false;
          // Saving is allowed only when the filename is not the empty string. With a null filename
          // the flag is still read, and savePlaylist then reports ERROR_SAVING.
          if (!"".equals(filename)) {
            save = intent.getBooleanExtra(SAVE_AFTER_EXPANDING, false);
          }
          // A CANCEL seen before any work starts ends the request without building anything.
          if (cancelled) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlist.id);
            return;
          }
          else if (playlist != null) {
            Resources resources = getResources();
            if (resources != null) {
              // Kept in the field so that onStartCommand or onDestroy can cancel it while expand
              // runs.
              expander = new PlaylistExpander(playlist.id, playlist.title);
              if (expander != null) {
                String[] files = resources.getStringArray(filesResId);
                String[] titles = resources.getStringArray(titlesResId);
                String[] descriptions = resources.getStringArray(descriptionsResId);
                String[] trackTypes = resources.getStringArray(trackTypesResId);
                expander.description = playlist.description;
                expander.genre = playlist.genre;
                expander.author = playlist.author;
                expander.imageUrl = playlist.imageUrl;
                expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
              }
            }
          }
          // Cancellation takes precedence over any built result.
          if (expander != null && expander.isCancelled()) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, id);
          }
          else if (expandedPlaylist != null) {
            setStatus(PlaylistStatus.EXPANDED);
            // AudioService learns of the new playlist before the broadcast, and the optional save
            // runs only after the broadcast is sent.
            AudioService.onPlaylistExpanded(expandedPlaylist);
            Intent broadcast = new Intent();
            broadcast.setAction(PLAYLIST_EXPANDED);
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            currentPlaylist = expandedPlaylist;
            broadcast.putExtra(PLAYLIST_ID, expandedPlaylist.id);
            broadcastManager.sendBroadcast(broadcast);
            if (save) {
              savePlaylist(expandedPlaylist, filename);
            }
          }
          else {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, id);
          }
        }
        else {
          // With no current playlist there is nothing to expand, so the error carries neither a
          // filename nor an id.
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        }
      }
      else if (SAVE.equals(action)) {
        setStatus(PlaylistStatus.SAVING);
        // savePlaylist sets SAVING again and broadcasts success or error itself.
        savePlaylist(currentPlaylist, intent.getStringExtra(FILENAME));
      }
      else if (CANCEL.equals(action)) {
        // Do nothing.
      }
    }
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // CANCEL is handled here on the main thread because onHandleIntent would see it only after the
    // request in progress finishes. The flags set here are what the running LOAD or EXPAND checks.
    if (intent != null && CANCEL.equals(intent.getAction())) {
      cancelled = true;
      if (playlistFile != null) {
        playlistFile.abortMode = AbortMode.ABORT;
      }
      if (expander != null) {
        expander.cancel();
      }
      stopSelf();
    }
    // The CANCEL intent is still passed to super, and onHandleIntent does nothing for it.
    return super.onStartCommand(intent, flags, startId);
  }
}
