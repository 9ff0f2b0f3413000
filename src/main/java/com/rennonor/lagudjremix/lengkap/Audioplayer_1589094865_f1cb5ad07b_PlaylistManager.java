package com.rennonor.lagudjremix.lengkap;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Load and save a playlist on a background thread.
 * <p>
 * Helper methods can be used to perform actions.
 */
public class Audioplayer_1589094865_f1cb5ad07b_PlaylistManager extends IntentService
{
	// IntentService can perform e.g. ACTION_LOAD
	private static final String ACTION_PREFIX = "com.rennonor.lagudjremix.lengkap.Audioplayer_1589094865_f1cb5ad07b.PlaylistManager.";
	/**
	 * Every action, and every broadcast through BROADCAST_PREFIX, starts with ACTION_PREFIX, so
	 * getActionPrefix() covers requests and results alike.
	 */
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	// Extras for the intent
	private static final String EXTRA_PREFIX = "com.rennonor.lagudjremix.lengkap.PlaylistManager.extra.";
	/**
	 * Extras use their own prefix. EXTRA_FILENAME and EXTRA_PLAYLIST_ID appear both in request
	 * intents and in result broadcasts.
	 */
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

	// Broadcasts
	private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
	private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
	private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";

	// Broadcast extras
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";

	// SharedPreferences file
	private static final String SHARED_PREFS_FILE = "com.rennonor.lagudjremix.lengkap.Audioplayer_1589094865_f1cb5ad07b.PlaylistManager";
	/**
	 * String preference name for the current status of the loading/expanding/saving Playlist
	 */
	private static final String PREFS_STATUS = "STATUS";

	/**
	 * We broadcast events to let the UI know about them.
	 */
	@NonNull
	private LocalBroadcastManager broadcastManager;

	/**
	 * The playlist we're loading from a file, or saving to a file.
	 */
	@Nullable
	private volatile Playlist.PlaylistFile playlistLoader;

	/**
	 * The playlist we're expanding from resources like strings and arrays.
	 */
	@Nullable
	private volatile Playlist.PlaylistExpander playlistExpander;

	/**
	 * Is the playlist loading/saving thread aborting?
	 */
	private volatile boolean cancelled;

	/**
	 * Audioplayer_1589094865_f1cb5ad07b doesn't have reference to the Playlist in memory; that stays in the PlaylistManager
	 * service.
	 */
	private static Playlist currentPlaylist;

	/**
	 * The current status of any loading/expanding/saving of the Playlist.
	 */
	@NonNull
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Create the service, using the class name as the name of its worker thread.
	 */
	public Audioplayer_1589094865_f1cb5ad07b_PlaylistManager()
	{
		super(Audioplayer_1589094865_f1cb5ad07b_PlaylistManager.class.getSimpleName());
	}

	/**
	 * Build an intent that loads the playlist from a file, regardless of the file's age.
	 *
	 * @param context  The context used to address this service.
	 * @param fileName The filename of the playlist.
	 * @return The intent to start this service with.
	 */
	static Intent createLoadIntent(Context context, String fileName)
	{
		final Intent intent = new Intent(ACTION_LOAD, null, context,
				Audioplayer_1589094865_f1cb5ad07b_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, fileName);
		// 0 makes loadPlaylist ignore the file's age. Without this extra, onHandleIntent falls
		// back to one day.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * @return The action used to identify broadcasts.
	 */
	@NonNull
	public static String getActionPrefix()
	{
		return ACTION_PREFIX;
	}

	/**
	 * Helper used by Audioplayer_1589094865_f1cb5ad07b to know where we are loading, expanding or saving the currentPlaylist.
	 *
	 * @param cw The context wrapper with which we can access the shared preferences.
	 * @return The status of the currentplaylist.
	 */
	@NonNull
	static PlaylistStatus readStatus(@NonNull final ContextWrapper cw)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		// The stored string must be a PlaylistStatus constant name, as written by saveStatusPref,
		// because valueOf rejects any other name. A missing key gives UNKNOWN.
		SharedPreferences prefs = cw.getSharedPreferences(SHARED_PREFS_FILE, Context.MODE_PRIVATE);
		if (prefs != null)
		{
			String statusStr = prefs.contains(PREFS_STATUS) ?
					prefs.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name()) : null;
			if (statusStr != null)
			{
				// Convert the String name (e.g. EXPANDING) back to a PlaylistStatus type.
				status = PlaylistStatus.valueOf(statusStr);
			}
		}
		return status;
	}

	/**
	 * Helper used by Audioplayer_1589094865_f1cb5ad07b to know whether playlist is expanding.
	 *
	 * @param cw The context wrapper with which we can access the shared preferences.
	 * @return Is the playlist being expanded currently?
	 */
	static boolean isExpanding(@NonNull final ContextWrapper cw)
	{
		return readStatus(cw) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Helper used by Audioplayer_1589094865_f1cb5ad07b to know whether (or not) to update the UI.
	 *
	 * @param cw The context wrapper with which we can access the shared preferences.
	 * @return Is the playlist being loaded currently?
	 */
	static boolean isLoading(@NonNull final ContextWrapper cw)
	{
		final PlaylistStatus status = readStatus(cw);
		// EXPANDING counts as loading here and as saving in isSaving(), since one expand request
		// can end in a save.
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}

	/**
	 * Helper used by Audioplayer_1589094865_f1cb5ad07b to know whether (or not) to update the UI.
	 *
	 * @param cw The context wrapper with which we can access the shared preferences.
	 * @return Is the playlist being saved currently?
	 */
	static boolean isSaving(@NonNull final ContextWrapper cw)
	{
		final PlaylistStatus status = readStatus(cw);
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}

	// Private methods

	/**
	 * @param fileName  The filename for the initial loading of the playlist.
	 * @param maxAgeMs  The maximum age (in milliseconds) of the playlist file; if it's older, or its time-stamp lies
	 *                  in the future, it is not loaded. If 0 or negative, the age is irrelevant and the playlist will
	 *                  be loaded.
	 */
	@Nullable
	private Playlist loadPlaylist(@NonNull final String fileName, final long maxAgeMs)
	{
		// Returns null when the file is missing, stale, unreadable, cancelled or failed. After a
		// cancel or failure inside load() the status stays LOADING.
		Playlist playlist = null;

		playlistLoader = new Playlist.PlaylistFile();
		if (playlistLoader != null)
		{
			// nowMs is taken before load() so the time spent reading does not count toward the
			// file's age. FileNotFoundException is an IOException, so its catch has to come first.
			try
			{
				// Remember the time before loading, so we can compare it to the file's time-stamp
				final long nowMs = System.currentTimeMillis();

				// Load the playlist file from internal storage
				playlistLoader.load(this, fileName);

				// No need to continue if loading was cancelled or failed
				if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed())
				{
					// Load the results into a Playlist object we can use to populate the UI
					final long diffMs = (nowMs - playlistLoader.timestamp); // negative = file is in the future
					// Example: maxAgeMs 86400000 and a file two hours old give diffMs 7200000,
					// which is loaded. A future time-stamp gives a negative diffMs and STALE.
					if ((maxAgeMs <= 0L) || // but always load it if we're ignoring the age of the file
							((diffMs >= 0L) && (diffMs <= maxAgeMs))) // load it if the age is good
					{
						// AudioService is notified before currentPlaylist changes. onHandleIntent
						// assigns it only if nothing was cancelled.
						playlist = playlistLoader.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);

						// Give listeners a chance to update when the new currentPlaylist is set
						AudioService.onPlaylistLoaded(playlist);
					}
					else
					{
						setStatus(PlaylistStatus.STALE); // aka, out of date
					}
				}
			}
			catch (FileNotFoundException ex)
			{
				// We don't save the exception because it has one message we're not going to use anyway
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException ex)
			{
				ex.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	/**
	 * Do the actual work: load, expand or save the playlist in a separate thread.
	 * <p>
	 * Calls into the methods above.
	 *
	 * @param intent Specifies exactly what the service was asked to do.
	 */
	@Override
	protected void onHandleIntent(@Nullable Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action))
			{
				// Written to the preferences first, so readers polling readStatus() see LOADING
				// while the file is read.
				setStatus(PlaylistStatus.LOADING);

				// Load and set out of date limit for playlist from intent extras; one day by default
				final String fileName = intent.getStringExtra(EXTRA_FILENAME);
				// createLoadIntent always sends 0, so this one-day default applies only to intents
				// built elsewhere.
				final long maxAgeMs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
						86400000L);

				// Load the playlist and notify the caller
				if ((fileName != null) && !"".equals(fileName))
				{
					final Playlist loadedPlaylist =
							loadPlaylist(fileName, maxAgeMs);

					// A cancel can arrive through the cancelled flag or the loader's or expander's
					// own state, and any one of them suppresses the result.
					if (!cancelled && ((playlistLoader == null) || !playlistLoader.isCancelled()) &&
							((playlistExpander == null) || !playlistExpander.isCancelled()))
					{
						if (loadedPlaylist != null)
						{
							final Intent resultIntent = new Intent();
							resultIntent.setAction(Audioplayer_1589094865_f1cb5ad07b_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
							resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// currentPlaylist changes only on a successful, uncancelled load.
							currentPlaylist = loadedPlaylist;
							resultIntent.putExtra(Audioplayer_1589094865_f1cb5ad07b_PlaylistManager.EXTRA_FILENAME, fileName);
							resultIntent.putExtra(Audioplayer_1589094865_f1cb5ad07b_PlaylistManager.EXTRA_PLAYLIST_ID, loadedPlaylist.id);
							broadcastManager.sendBroadcast(resultIntent);
						}
						else
						{
							final Intent resultIntent = new Intent();
							resultIntent.setAction(Audioplayer_1589094865_f1cb5ad07b_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
							resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Carries why nothing was loaded: NOT_FOUND, STALE, ERROR_LOADING, or
							// LOADING after a loader cancel or failure.
							resultIntent.putExtra(Audioplayer_1589094865_f1cb5ad07b_PlaylistManager.EXTRA_STATUS, status.name());
							resultIntent.putExtra(Audioplayer_1589094865_f1cb5ad07b_PlaylistManager.EXTRA_FILENAME, fileName);
							broadcastManager.sendBroadcast(resultIntent);
						}
					}
					else
					{
						// setStatus must precede broadcastError, which reads the status field into
						// EXTRA_STATUS.
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName, null); // report loading was cancelled
					}
				}
				else
				{
					// A null or empty filename is reported here. broadcastError then leaves out
					// the filename extra when it is null.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null); // report error
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);

				// Get the playlist from static variable
				final Playlist playlist = currentPlaylist;
				// currentPlaylist is read once into a local, so a setCurrentPlaylist() call
				// elsewhere cannot swap it mid-expansion.
				if (playlist != null)
				{
					final String playlistId = playlist.id;

					// Get xml resources from intent extras
					final int filenamesResId =
							intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId =
							intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId =
							intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId =
							intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

					// Also save the expanded playlist after expansion; this flag can be sent in the
					// intent as well.
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// An empty filename disables the save. A null filename keeps the flag, and
					// savePlaylist then reports ERROR_SAVING.
					final boolean saveAfterExpanding = ("".equals(filename) ? false :
							intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

					// Expand the Playlist and notify the caller
					final Playlist expandedPlaylist;
					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id); // report error
						return;
					}
					else if (playlist != null)
					{
						// Load the string resources into arrays
						final Resources resources = getResources();
						if (resources != null)
						{
							// Each expansion gets a new expander, so a cancel from onStartCommand
							// or onDestroy reaches the one now running.
							playlistExpander = new Playlist.PlaylistExpander(playlist.id,
									playlist.title);
							if (playlistExpander != null)
							{
								final String[] filenameStrings =
										resources.getStringArray(filenamesResId);
								final String[] titleStrings =
										resources.getStringArray(titlesResId);
								final String[] descriptionStrings =
										resources.getStringArray(descriptionsResId);
								final String[] trackTypeStrings =
										resources.getStringArray(trackTypesResId);

								playlistExpander.genre = playlist.genre;
								playlistExpander.author = playlist.author;
								playlistExpander.album = playlist.album;
								playlistExpander.imageUrl = playlist.imageUrl;

								expandedPlaylist =
										playlistExpander.expand(filenameStrings, titleStrings, descriptionStrings,
												trackTypeStrings).build();
							}
							else
							{
								expandedPlaylist = null;
							}
						}
						else
						{
							expandedPlaylist = null;
						}
					}
					else
					{
						expandedPlaylist = null;
					}
					// A cancel during expansion wins over a finished result.
					if ((playlistExpander != null) && playlistExpander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId); // report error
					}
					else if (expandedPlaylist != null)
					{
						setStatus(PlaylistStatus.EXPANDED);

						// Let Audioplayer_1589094865_f1cb5ad07b service know, so it can update its MediaBrowser
						AudioService.onPlaylistExpanded(expandedPlaylist);

						// Now that the Playlist has been read in, let the caller know, so it can update
						// the UI
						final Intent resultIntent = new Intent();
						resultIntent.setAction(Audioplayer_1589094865_f1cb5ad07b_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
						resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Assigned before the broadcast so receivers calling
						// getCurrentPlaylist() get the expanded playlist.
						currentPlaylist = expandedPlaylist;
						resultIntent.putExtra(Audioplayer_1589094865_f1cb5ad07b_PlaylistManager.EXTRA_PLAYLIST_ID,
								expandedPlaylist.id);
						broadcastManager.sendBroadcast(resultIntent);

						if (saveAfterExpanding)
						{
							// The status then moves on from EXPANDED to SAVING and ends at SAVED
							// or ERROR_SAVING.
							savePlaylist(expandedPlaylist, filename);
						}
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId); // report error
					}
				}
				else
				{
					// There is no playlist to expand
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null); // report error
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				setStatus(PlaylistStatus.SAVING);

				// Get playlist from static memory and filename from intent extras
				final Playlist playlist = currentPlaylist;
				final String filename = intent.getStringExtra(EXTRA_FILENAME);

				// A null currentPlaylist or a null or empty filename ends in ERROR_SAVING.
				savePlaylist(playlist, filename);
			}
			else if (ACTION_CANCEL.equals(action))
			{
				// Handled by onStartCommand() below, because intents reach this method only one
				// after the other.
			}
		}
	}

	/**
	 * Static, so the playlist outlives each service instance, which stops once its queue is empty.
	 */
	@Nullable
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}

	/**
	 * Save the playlist to a file in internal storage.
	 *
	 * @param playlistToSave The playlist to save.
	 * @param filename       The filename to save it to.
	 */
	private void savePlaylist(@Nullable Playlist playlistToSave, @Nullable String filename)
	{
		// Save the playlist to the specified filename in internal storage.
		// Catch any IO exceptions that might occur.
		boolean success = false;
		// If the playlist or filename is missing, nothing is written and the code below reports
		// ERROR_SAVING.
		if ((playlistToSave != null) && (filename != null) && !("".equals(filename)))
		{
			setStatus(PlaylistStatus.SAVING);
			// Saves reuse playlistLoader, so a cancel from onStartCommand also aborts a save.
			// onDestroy skips the abort while SAVING.
			playlistLoader = new Playlist.PlaylistFile(playlistToSave);
			if (playlistLoader != null)
			{
				try
				{
					playlistLoader.save(this, filename);
					success = true;
				}
				catch (IOException ex)
				{
					// The error is printed here and reported to the UI below.
					ex.printStackTrace();
				}
			}
			else
			{
				return;
			}
		}

		if (success)
		{
			setStatus(PlaylistStatus.SAVED);
			broadcastPlaylistSaved(filename);
		}
		else
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null); // report error
		}
	}

	/**
	 * Allow logic to be limited to PlaylistManager methods.
	 *
	 * @param status The current status of any loading/expanding/saving of the Playlist.
	 */
	private void setStatus(@NonNull final PlaylistStatus status)
	{
		// The field feeds EXTRA_STATUS in broadcasts. The preference lets static readers outside
		// the service see the status.
		this.status = status;
		saveStatusPref(PREFS_STATUS, status);
	}

	/**
	 * Broadcasts a message when the playlist is saved.
	 */
	private void broadcastPlaylistSaved(final String filename)
	{
		{
			final Intent resultIntent = new Intent();
			resultIntent.setAction(Audioplayer_1589094865_f1cb5ad07b_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
			resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
			resultIntent.putExtra(Audioplayer_1589094865_f1cb5ad07b_PlaylistManager.EXTRA_FILENAME, filename);
			broadcastManager.sendBroadcast(resultIntent);
		}
	}

	/**
	 * Helper method to save preferences after setting the status.
	 *
	 * @param key    The key for the value to save
	 * @param status The status of the playlist that needs to be saved.
	 */
	private void saveStatusPref(@NonNull final String key,
	                            @NonNull final PlaylistStatus status)
	{
		SharedPreferences prefs = getSharedPreferences(SHARED_PREFS_FILE,
				Context.MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				// Save the PlaylistStatus as a String
				editor.putString(key, status.name());
				// commit() writes synchronously on the worker thread, so the preference is current
				// before any broadcast that follows.
				editor.commit();
			}
		}
	}

	/**
	 * Reports that loading, expanding or saving the Playlist failed or was cancelled.
	 *
	 * @param fileName   The filename of the playlist, if any.
	 * @param playlistId The id of the playlist, if any.
	 */
	private void broadcastError(@Nullable String fileName, @Nullable String playlistId)
	{
		// The Playlist could not be loaded, expanded or saved to the specified file.
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (fileName != null)
		{
			intent.putExtra(EXTRA_FILENAME, fileName);
		}
		if (playlistId != null)
		{
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	@Override
	public void onCreate()
	{
		super.onCreate();

		// Broadcasts are sent through a local broadcast manager, so they stay within our own app.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * Perform clean-up as the service exits.
	 */
	@Override
	public void onDestroy()
	{
		// Abort loading, unless the current playlist is being saved; also abort any expansion.
		if ((status != PlaylistStatus.SAVING) && (playlistLoader != null)
				&& (playlistLoader.isLoading() || playlistLoader.isSaving()))
		{
			playlistLoader.abortMode = Playlist.PlaylistFile.AbortMode.ABORT;
		}
		if ((playlistExpander != null) && (playlistExpander.isRunning() || playlistExpander.isPending()))
		{
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * Handle commands (e.g. cancelling/aborting) that onHandleIntent() can't handle in time,
	 * because it receives intents only one after the other on its single worker thread.
	 *
	 * @param intent  The intent describing the command
	 * @param flags   The flags associated with the command
	 * @param startId The ID of the command
	 * @return The result of the IntentService's own onStartCommand().
	 */
	@Override
	public int onStartCommand(@Nullable Intent intent, int flags, int startId)
	{
		// On a request to cancel, abort the playlist operations in the worker thread and stop
		// the service.
		if ((intent != null) && ACTION_CANCEL.equals(intent.getAction()))
		{
			// Set on the main thread and read by the worker, hence volatile. It is never reset
			// within an instance.
			cancelled = true;

			if (playlistLoader != null)
			{
				playlistLoader.abortMode = Playlist.PlaylistFile.AbortMode.ABORT;
			}
			if (playlistExpander != null)
			{
				playlistExpander.cancel();
			}

			stopSelf();
		}
		// The cancel intent is still queued by the superclass. onHandleIntent does nothing for
		// ACTION_CANCEL.
		return super.onStartCommand(intent, flags, startId);
	}
}
