/*
 * Shows a playlist of audio tracks as a scrolling list with player controls and drives playback
 * through a bound AudioService, while a bound AudioCacheService keeps per-track download state.
 * The playlist is built at once from four resource arrays, or, when those arrays make it
 * expandable, it comes from Audio620622_PlaylistManager. That service loads, expands and saves the
 * playlist in the background and reports back through local broadcasts handled by
 * PlaylistManagerReceiver. onStart binds both services and registers three receivers, and onStop
 * saves, unbinds and unregisters them. Before most play, seek and screen updates, the activity's
 * playlist field is checked against the service's playlist with isSamePlaylist. Long-pressing a
 * row can set the track as a ringtone, notification or alarm sound after the needed permissions,
 * share it, or open a track-info dialog filled by background metadata tasks.
 */
package com.rennonor.lagudjremix.lengkap;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own click listener for the control buttons and its own row-click and
 * context-menu listener for the PlaylistAdapter rows, so onClick, onItemClick and
 * onItemContextMenu all arrive here.
 */
public class Audio620622 extends AndromoActivity implements
        View.OnClickListener,
        PlaylistAdapter.OnItemClickListener,
        PlaylistAdapter.OnItemContextMenuListener
{
    private static boolean enabled = true;

    /**
     * One static helper shared by every instance of this screen; here it is only used to answer
     * isParentReachable.
     */
    private static AndromoActivity.ParentHelper activityHelper = new AndromoActivity.ParentHelper();

    /**
     * Set as the id of every playlist this activity builds through a Playlist.PlaylistExpander,
     * both the resource-built list in onCreate and the empty seed list in expandPlaylist.
     */
    private static final String PLAYLIST_ID = "Audio620622/playlist_1";

    /**
     * The one file name passed to the playlist manager for loading, expanding and saving, and to
     * createLoadIntent, so all of these work on the same stored playlist.
     */
    private static final String PLAYLIST_FILENAME = "Audio620622_playlist.json";

    /**
     * Bundle keys written in onSaveInstanceState and read back in onCreate.
     * STATE_KEY_GETTING_TRACK_INFO holds the parcelable item whose info was being fetched, not a
     * boolean.
     */
    private static final String STATE_KEY_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String STATE_KEY_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String STATE_KEY_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String STATE_KEY_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String STATE_KEY_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String STATE_KEY_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String STATE_KEY_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String STATE_KEY_TRACK_INFO_SCROLLY = "TrackInfoScrollY";
    private static final String STATE_KEY_LAST_BAD_HTML = "LastBad7Html";
    private static final String STATE_KEY_SHOWING_TRACK_INFO = "ShowingTrackInfo";

    /**
     * Holds refreshSpinning, so a spinner requested before a rotation is started again once the
     * new options menu exists.
     */
    private static final String STATE_KEY_REFRESH_IN_PROGRESS = "StartProgressWhenActionReady";
    private static final String STATE_KEY_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String STATE_KEY_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";

    private static final String STATE_KEY_STATUS_TEXT = "StatusText";

    /**
     * Preference file that holds the shuffle and repeat modes. The list scroll index, player state
     * and current track go instead to the activity's own getPreferences file, written by
     * saveScrollPosition.
     */
    private static final String PREFS_NAME = "com.rennonor.lagudjremix.lengkap.AudioActivity";
    private static final String PREF_PLAYER_STATE = "playerState";
    private static final String PREF_CURRENT_TRACK = "currentTrack";
    private static final String PREF_LIST_INDEX = "listIndex";
    private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String PREF_REPEAT_MODE = "REPEAT_MODE";

    /**
     * Managed dialog ids for showDialog, onCreateDialog and onPrepareDialog. Showing
     * DIALOG_TRACK_INFO_PROGRESS starts the metadata fetch in onPrepareDialog, and the fetch
     * result then swaps it for DIALOG_TRACK_INFO.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_TRACK_INFO_PROGRESS = 3;

    /**
     * Request code for the system write-settings screen. onActivityResult matches on it, and it
     * differs from the permission request codes 1 to 3 used for the sound types.
     */
    private static final int APP_SETTINGS_CODE = 50;

    private static final int MILLISECS_PER_SEC = 1000;
    private static final int SCREEN_UPDATE_INTERVAL_IN_SECS = 1;
    /**
     * 1 second times 1000 gives 1000 ms, the delay between seek bar refreshes while a track plays.
     */
    private static final int SCREEN_UPDATE_INTERVAL_IN_MILLISECS = SCREEN_UPDATE_INTERVAL_IN_SECS * MILLISECS_PER_SEC;

    private int toolbarColor;
    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing. It is saved
     * across recreation and compared with the no_track string to decide whether the title may be
     * replaced.
     */
    private String statusText;
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * True between the cache service connecting and onStop, when the cache binding is dropped.
     */
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * The running cache sync, kept so onStop can cancel it.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Root of the track-info layout, inflated in onCreateDialog. onPrepareDialog fills it, and
     * onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the info dialog's scroll view. It is saved across recreation and applied
     * after layout when the description section is shown.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched. It is saved in the instance state so that a recreated
     * activity shows the progress dialog again and onPrepareDialog fetches once more.
     */
    AudioItem pendingTrackItem;
    /**
     * The metadata task in flight. Cancelling the progress dialog or destroying the activity
     * cancels it.
     */
    MetadataLoader trackInfoTask;
    /**
     * URL of the last live stream whose Shoutcast data came back empty; hasNewHtml compares
     * against it to skip a second query. It is also saved in the instance state.
     */
    volatile String lastBadHtml;
    /**
     * True when the track resource arrays describe a playlist that needs expanding through the
     * playlist manager. It decides whether onStop saves and whether onRestart reloads.
     */
    private boolean playlistExpandable;
    private boolean startPlaybackPending;
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh action item, or null when the menu is not built yet or has no refresh item; the
     * spinner methods use it.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a spinner request made while refreshMenuItem was null, so onCreateOptionsMenu can
     * start it later.
     */
    private boolean refreshSpinning;
    /**
     * Whether the options menu keeps the refresh item. It is set only for expandable playlists.
     */
    private boolean needRefreshAction;
    /**
     * True while the track-info dialog is up. OK or cancel clears it, and onPrepareDialog fills
     * the dialog only while it is set.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    private AdHelper adHelper;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Stays -1 until onCreate fills it with AppLabels' default index; it then picks the app label
     * used in share text.
     */
    int themeIndex = -1;
    /**
     * The sound-type request code (1 ringtone, 2 notification, 3 alarm) and the row index kept
     * across a permission dialog or a settings round trip. -1 means that no request is pending.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast reused by showToast, so repeated toggles replace the text on screen instead of
     * queueing new toasts.
     */
    private Toast toast = null;
    /**
     * Colours for the enabled and idle state of the controls, replaced by applyColorTheme once the
     * toolbar theme or swatch is known.
     */
    private int activeColor = 0xDFFFFFFF;
    private int inactiveColor = 0xDFFFFFFF;
    /**
     * serviceBound means connected, and serviceBinding means bindService was called. onStart binds
     * only when both are false, and onStop unbinds when either is set.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Switches for the context-menu entries and the toolbar share action. Groups 1 to 4 are
     * checked again in onContextItemSelected.
     */
    private boolean showRingtoneItem = true;
    private boolean showNotificationItem = true;
    private boolean showAlarmItem = true;
    private boolean showShareItem = true;
    private boolean showShareMenu = true;
    /**
     * The visibility the next blink tick applies to the current-time text.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity on the main thread, so posting to it moves metadata callbacks back
     * to the UI thread.
     */
    private final Handler mainHandler = new Handler();
    private int lastRotation = -1;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, or -1 for none.
     * onServiceConnected or refreshPlaylistView consumes it, whichever first runs with both a
     * playlist and a service.
     */
    private int autoPlayTrack = -1;

    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder carries a reference to the service; the value it yields may be null, and
            // each later use checks for that.
            ServiceBinder serviceBinder = (ServiceBinder) binder;
            audioService = (AudioService) serviceBinder.serviceRef.get();
            serviceBound = true;

            // The seek bar, title and buttons are redrawn first from the service's current state,
            // before the playlists are reconciled below.
            updatePlayerUi();

            // Time text blinks when the service is paused on this screen's playlist.
            if (audioService != null && isPlayingPlaylist()
                    && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }

            // Reconciles the two playlists. If the service already holds a non-empty list that is
            // the same playlist, the activity adopts the service's instance, keeping its current
            // index and order, and points the adapter at it. A different playlist in the service
            // is left alone.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();

                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;

                        audioService.retryCount = 0;
                        audioService.setPlaylistModified(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // The service has no playlist or an empty one, so it is given this screen's
                    // list.
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    audioService.setPlaylistModified(false);
                }

                // A pending autoplay runs here when the service connects after the playlist
                // exists. Resetting the fields keeps refreshPlaylistView from starting it a second
                // time.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    startPlaybackPending = false;
                } else if (startPlaybackPending) {
                    playTrack(0);
                    startPlaybackPending = false;
                }
            }

            // Icons follow getShuffleMode and getRepeatMode, which read the saved preference
            // before the playlist or service values.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // Selects audio_cache.dat and then merges this screen's own cache file into it. The
            // sync starts only after both calls, so it sees the merged entries.
            ServiceBinder serviceBinder = (ServiceBinder) binder;
            audioCacheService = (AudioCacheService) serviceBinder.serviceRef.get();
            cacheBound = true;
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.mergeFile("Audio620622_cache.dat");
            startCacheSync();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            adHelper = null;
        }
    };

    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // Each tick flips the time text, so it shows for one tick and hides for the next while
            // the timer runs.
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    private Runnable seekBarUpdater = new Runnable() {
        @Override
        public final void run() {
            // Refreshes the bar and time text from the service position. It reposts itself only
            // while the service reports playing, so after a pause or stop the chain ends on its
            // own.
            if (audioService != null) {
                if (seekBar != null) {
                    int seekPosition = audioService.getCurrentPosition();
                    // A position of -1 means that no position is known; the time text then reads
                    // 0:00.
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);

                        String timeString = TimeFormatter.format(seekPosition);
                        setCurrentTime(timeString);
                    } else {
                        seekBar.setProgress(seekPosition);

                        setCurrentTime("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(seekBarUpdater, SCREEN_UPDATE_INTERVAL_IN_MILLISECS);
                    }
                }
            }
        }
    };

    /**
     * Builds share text for one item. Title "Song" with artist "Band" only gives "Song (Band)".
     * With album "Hits" and artist "Band" it gives "Song (Hits, Band)", and a year follows as
     * another ", " part. A web link adds a space and its URL. An item with no title gives just its
     * URL. Every result, even an empty one, goes through the listening_to format string.
     */
    private String buildListeningText(AudioItem audioItem) {
        String text = "";
        if (audioItem != null) {
            String audioTitle = audioItem.title;
            if (audioTitle != null && audioTitle.length() > 0) {
                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.year;
                // A field counts only when it is non-null and non-empty; an empty string is
                // treated the same as a missing one.
                boolean have_album = (album != null) && (album.length() > 0);
                boolean have_artist = (artist != null) && (artist.length() > 0);
                boolean have_year = (year != null) && (year.length() > 0);
                boolean have_extra = have_album || have_artist || have_year;
                if (have_extra) {
                    text = audioTitle + " (";
                    if (have_album) {
                        text += album;
                        if (have_artist) {
                            text += ", " + artist;
                        }
                        if (have_year) {
                            text += ", " + year;
                        }
                    } else {
                        if (have_artist) {
                            text += artist;
                            if (have_year) {
                                text += ", " + year;
                            }
                        } else if (have_year) {
                            text += year;
                        }
                    }
                    text += ")";
                } else {
                    text = audioTitle;
                }

                if (audioItem.isWebLink()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += audioItem.url;
                }
            } else {
                String linkUrl = audioItem.url;
                if (linkUrl != null && linkUrl.length() > 0) {
                    text = audioItem.url;
                }
            }
        }

        return getString(R.string.listening_to, text);
    }

    /**
     * Sets an item as a ringtone (1), notification (2) or alarm (3) once storage write permission
     * is held. The pending fields are filled first so that onRequestPermissionsResult or the
     * rationale dialog can still find the row index after the asynchronous prompt.
     */
    private void setAsSoundWithPermission(int requestCode, int itemId) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = itemId;
        // Permission already held: the sound is set at once and the pending request is cleared.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") == PackageManager.PERMISSION_GRANTED) {
            switch (requestCode) {
                case 1:
                    startSetSound(itemId, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    startSetSound(itemId, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    startSetSound(itemId, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        } else {
            // When the system suggests a rationale, a confirm dialog explains it first. OK
            // requests the permission with the stored code, while Cancel, another button or
            // dismissing the dialog drops the request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(
                                        Audio620622.this,
                                        new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                                        pendingRequestCode
                                );
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                };
                showConfirmDialog(getString(R.string.file_save_permission_request), listener, cancelListener);
            } else {
                // The result of this request arrives in onRequestPermissionsResult under the same
                // code.
                ActivityCompat.requestPermissions(
                        this,
                        new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                        requestCode
                );
            }
        }
    }

    /**
     * Asks the playlist manager service to load the saved playlist file, passing the allowed age
     * in milliseconds. The answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast
     * to PlaylistManagerReceiver.
     */
    private void schedulePlaylistLoad(long maxAge) {
        Intent intent = new Intent(
                "com.rennonor.lagudjremix.lengkap.Audio620622.PlaylistManager.action.LOAD",
                null,
                this,
                Audio620622_PlaylistManager.class
        );
        intent.putExtra("com.rennonor.lagudjremix.lengkap.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.rennonor.lagudjremix.lengkap.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    // Fills the track info fields from the item and, for live streams, its Shoutcast metadata.
    private void setTrackInfo(AudioItem audioItem, ShoutcastMetadata metadata) {
        String shoutcastText;
        // ShoutcastMetadata.empty() is compared by reference, so only that shared instance, or
        // null, counts as having no stream data.
        if (metadata != null && metadata != ShoutcastMetadata.empty()) {
            String lineSep = System.getProperty("line.separator");
            if (metadata.getSongTitle().length() > 0) {
                // With a song title the result is two lines. For example, item "Radio" and song
                // "Tune" give "Radio", a blank line, then "Tune".
                trackInfoTitle = audioItem.title + lineSep + lineSep + metadata.getSongTitle();
            } else {
                trackInfoTitle = audioItem.title;
            }
            // A non-zero status is shown as online. The remaining lines list current and unique
            // listeners, peak listeners, maximum listeners and bitrate.
            shoutcastText = getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSep +
                    getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + lineSep +
                    getString(R.string.metadata_peak_listeners, metadata.peakListeners) + lineSep +
                    getString(R.string.metadata_max_listeners, metadata.maxListeners) + lineSep +
                    getString(R.string.metadata_bitrate, metadata.bitrate);
        } else {
            trackInfoTitle = audioItem.title;
            shoutcastText = "";
        }
        // Artist, album and year are always blanked here. The file-metadata callback in
        // onPrepareDialog fills them only after this call, so that order must be kept.
        trackInfoShoutcast = shoutcastText;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = audioItem.description;
    }

    /**
     * Called from the live-stream task callback, which may arrive off the main thread. The task
     * and pending item are cleared at once, and the dialog work is posted to mainHandler.
     */
    void showTrackInfo(final AudioItem audioItem, final ShoutcastMetadata metadata) {
        trackInfoTask = null;
        pendingTrackItem = null;
        if (mainHandler != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    // The progress dialog is removed and not just dismissed, so the next
                    // showDialog builds a fresh one and runs onPrepareDialog again.
                    removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                    setTrackInfo(audioItem, metadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    // A stream whose statistics could not be had is not queried again.
                    if (metadata == ShoutcastMetadata.empty() && hasNewHtml(audioItem.url)) {
                        lastBadHtml = audioItem.url;
                    }
                }
            });
        }
    }

    // The next three serve the track-info callbacks: the fields are blanked, filled by the
    // callback, made safe to show, and the dialog starts again at its top.
    void clearTrackInfo() {
        trackInfoTitle = "";
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoShoutcast = "";
        trackInfoDescription = "";
    }

    void updateTrackFields() {
        trackInfoArtist = trackInfoArtist != null ? trackInfoArtist : "";
        trackInfoAlbum = trackInfoAlbum != null ? trackInfoAlbum : "";
        trackInfoYear = trackInfoYear != null ? trackInfoYear : "";
        trackInfoDescription = trackInfoDescription != null ? trackInfoDescription : "";
    }

    void refreshTrackView() {
        trackInfoScrollY = 0;
        if (trackInfoView != null) {
            trackInfoView.scrollTo(0, 0);
        }
    }

    /**
     * SEQUENTIAL and unknown modes reset the icon and use the idle colour. SHUFFLE keeps the
     * current drawable and only takes the active colour.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton button = findViewById(R.id.indicator_shuffle);
        if (button != null) {
            int colorFilter = inactiveColor;
            switch (shuffleMode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    colorFilter = inactiveColor;
                    break;
                case SHUFFLE:
                    colorFilter = activeColor;
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    colorFilter = inactiveColor;
                    break;
            }
            button.setColorFilter(colorFilter, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies a shuffle mode to this screen's playlist and to the service's playlist, redraws the
     * icon, stores the mode and shows an optional toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
        if (playlist != null) {

            playlist.shuffleMode = shuffleMode;

            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        // The service list is shuffled only when its order differs from this screen's list. When
        // onServiceConnected has adopted the service's instance, it is the same list, already
        // shuffled above, and it is not shuffled a second time.
        if (servicePlaylist != null) {

            servicePlaylist.shuffleMode = shuffleMode;

            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                boolean shuffle = true;

                if (playlist != null) {
                    if (servicePlaylist.hasSameOrderAs(playlist)) {
                        shuffle = false;
                    }
                }
                if (shuffle) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIcon(shuffleMode);

        // commit writes at once, so a getShuffleMode call right after this reads the new mode.
        SharedPreferences prefs = getAudioPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_PLAYLIST_MODE, shuffleMode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView view = findViewById(R.id.indicator_repeat);
        if (view != null) {
            int colorFilter = inactiveColor;
            // OFF and ALL_TRACKS share the plain repeat icon and differ only in colour. ONE_TRACK
            // switches to the repeat-one icon.
            switch (repeatMode) {
                case OFF:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    colorFilter = inactiveColor;
                    break;
                case ONE_TRACK:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    colorFilter = activeColor;
                    break;
                case ALL_TRACKS:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    colorFilter = activeColor;
                    break;
                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    colorFilter = inactiveColor;
                    break;
            }
            // The final filter set here decides the colour the icon shows.
            view.setColorFilter(colorFilter, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Pushes the mode straight to the service and to this screen's playlist, then redraws the
     * icon, stores the mode and shows an optional toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIcon(repeatMode);

        SharedPreferences prefs = getAudioPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_REPEAT_MODE, repeatMode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    private void showConfirmDialog(
            String message,
            DialogInterface.OnClickListener onClickListener,
            DialogInterface.OnCancelListener onCancelListener
    ) {
        // Both buttons share one click listener, which tells them apart by the which argument.
        // Back or an outside tap goes to the cancel listener instead.
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create()
                .show();
    }

    private void updatePlayPauseVisibility(boolean isPlaying) {
        boolean isActive = false;
        // Pause shows only while the service is playing this screen's playlist. In every other
        // case play shows, so exactly one of the two buttons is visible when both exist.
        if (isPlaying && isPlayingPlaylist()) {
            isActive = true;
        }

        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isActive) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isActive) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * False when the cache service is not bound or the name is null or empty. Otherwise the
     * service maps the name to a path, and that path is checked on disk.
     */
    private boolean cacheFileExists(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getCacheFilePath(fileName)).exists();
    }

    /**
     * True for any non-null URL other than the last one that gave empty stream data. While
     * lastBadHtml is null, every non-null URL counts as new.
     */
    private boolean hasNewHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Used when the system write-settings permission is missing. After confirmation it opens the
     * settings screen for this package, and onActivityResult with APP_SETTINGS_CODE checks the
     * permission again before going on to the storage step.
     */
    private void setAsSoundWithSettingsPermission(int requestCode, int itemId) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = itemId;
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.rennonor.lagudjremix.lengkap"));
                        startActivityForResult(intent, APP_SETTINGS_CODE);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        };
        showConfirmDialog(getString(R.string.write_settings_permission_request), listener, cancelListener);
    }

    // Moves the service's current track into the new playlist and hands it to the service.
    private void mergePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.isDebug();
                // The service list is compared with the activity's playlist field, which both
                // callers set to the new list before calling here. When the two differ and the new
                // list is not the same playlist as the service's, the service keeps what it has.
                if (!servicePlaylist.isIdenticalTo(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's current index is kept when it still holds the item being
                    // played. For example, index 3 holding the current track makes 3 the new
                    // list's current index.
                    int newTrackIndex = servicePlaylist.getCurrentIndex();
                    // Otherwise the current item is looked up in the new list, first as an item
                    // and then by URL. When neither lookup finds it, the index stays -1 and the
                    // new list's current index is not changed.
                    if (newTrackIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(newTrackIndex), audioService.getCurrentItem())) {
                        AudioItem audioItem = audioService.getCurrentItem();
                        if (audioItem != null) {
                            newTrackIndex = newPlaylist.indexOf(audioItem);
                            if (newTrackIndex == -1) {
                                newTrackIndex = newPlaylist.indexOfUrl(audioItem.url);
                            }
                        } else {
                            newTrackIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(newTrackIndex)) {
                        newPlaylist.setCurrentIndex(newTrackIndex);
                    }
                }
                // The playback state is copied from the service whenever it had a playlist.
                newPlaylist.playerState = audioService.getPlaybackState();
            }
            // Reached even when the service had no playlist, in which case the new list is simply
            // handed over.
            audioService.setPlaylist(newPlaylist);
            audioService.retryCount = 0;
        }
    }

    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            // The toast is created with empty text and then filled, so a single instance can be
            // reused for every message.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private void applyColorTheme(int swatchColor) {
        // -1 means that no swatch colour was given. The active colour is then the foreground
        // colour for the toolbar theme's background; without a toolbar theme, the previous active
        // colour stays.
        if (swatchColor == -1) {
            int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {

                int toolbarColor = ThemeUtils.getBackgroundColor(this, toolbarTheme);
                swatchColor = ThemeUtils.getForegroundColor(toolbarColor);
                activeColor = swatchColor;
            }
        } else {
            activeColor = swatchColor;
        }

        // The idle colour starts equal to the active one and is derived from the toolbar
        // background only when a toolbar theme exists.
        inactiveColor = activeColor;
        int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            int toolbarColor = ThemeUtils.getBackgroundColor(this, toolbarTheme);

            inactiveColor = ThemeUtils.getInactiveColor(toolbarColor, activeColor);
        }

        ImageView imageView = findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
        textView = findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
        imageView = findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        // Shuffle and repeat start in the idle colour; updateShuffleIcon and updateRepeatIcon set
        // their active colour when a mode is on.
        imageView = findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        textView = findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
    }

    /**
     * Hands one track to SetRingtoneService. The checks run in order: external storage mounted,
     * playlist present, index valid, not a live stream, and telephony present for ringtones. Each
     * failed check ends in its own long toast.
     */
    private void startSetSound(int index, int type) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem audioItem = null;
                if (playlist.isValidIndex(index)) {
                    audioItem = playlist.getItem(index);
                }
                if (audioItem != null) {
                    // getSoundTypeName throws for any type other than the three RingtoneManager
                    // constants, so only those may reach this method.
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    } else {
                        // The service receives the item, the playlist's audio folder and the sound
                        // type, and reports back through the RINGTONE_SET and ERROR broadcasts.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.rennonor.lagudjremix.lengkap.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("com.rennonor.lagudjremix.lengkap.SetRingtoneService.AUDIO_FOLDER", playlist.audioFolder);
                        intent.putExtra("com.rennonor.lagudjremix.lengkap.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getSoundTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    private void setTotalTime(String timeString) {
        if (totalTimeView == null) {
            totalTimeView = findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timeString);
        }
    }

    /**
     * Plays the row at index. The item is taken from the adapter, so recyclerView must be set;
     * nothing is sent while the service is unbound.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        // The adapter shows the same playlist the index was just set on, so both point at the same
        // row.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = adapter != null ? (AudioItem) adapter.getItem(index) : null;

        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;

            audioService.setPlaylistModified(false);

            // The play intent targets the service's own class and play action, and carries the
            // chosen index in TRACK_INDEX.
            Intent intent = new Intent(
                    audioService.getPlayAction(),
                    null,
                    Audio620622.this,
                    audioService.getClass()
            );

            intent.putExtra("com.rennonor.lagudjremix.lengkap.extra.TRACK_INDEX", index);

            startService(intent);

            // Clearing the cached view makes updatePlayerUi take the title from the service's
            // now-playing text.
            trackTitleView = null;

            // When the service is not bound yet, it is bound with the same intent, and
            // onServiceConnected redraws the screen. When it is bound, the screen is redrawn here.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlayerUi();
            }
        }
    }

    private void setCurrentTime(String timeString) {
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeString);
        }
    }

    /**
     * Always returns "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    private String getSoundTypeName(int type) {
        int stringResId;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                stringResId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                stringResId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                stringResId = R.string.alarm_sound;
                break;
            default:
                // Any type other than the three RingtoneManager constants is rejected with an
                // exception.
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(stringResId);
    }

    private void setTrackTitle(String title) {
        // statusText is set before the view lookup, so it follows the requested text even while
        // the layout lacks a title view.
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Asks the playlist manager to rebuild the playlist from the four track arrays and save it.
     * The result arrives as a PLAYLIST_EXPANDED or ERROR broadcast, and both of those stop the
     * spinner started here.
     */
    private void expandPlaylist() {
        Intent intent = new Intent(
                "com.rennonor.lagudjremix.lengkap.Audio620622.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Audio620622_PlaylistManager.class
        );

        Playlist.PlaylistExpander audioListExpander = new Playlist.PlaylistExpander(this);
        audioListExpander.id = PLAYLIST_ID;
        audioListExpander.loadType = Playlist.PlaylistLoadType.AUTOMATIC;
        audioListExpander.shuffleMode = getShuffleMode();
        audioListExpander.repeatMode = getRepeatMode();
        audioListExpander.ownerClassName = this.getClass().getName();

        // The manager is first given an empty list carrying this screen's id and current modes,
        // set through its static setter because the intent carries only resource ids and the file
        // name.
        Playlist emptyPlaylist = audioListExpander.build();
        Audio620622_PlaylistManager.setLoadedPlaylist(emptyPlaylist);

        intent.putExtra("com.rennonor.lagudjremix.lengkap.PlaylistManager.extra.FILES_RES_ID", R.array.Audio620622_track_files);
        intent.putExtra("com.rennonor.lagudjremix.lengkap.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio620622_track_titles);
        intent.putExtra("com.rennonor.lagudjremix.lengkap.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio620622_track_descriptions);
        intent.putExtra("com.rennonor.lagudjremix.lengkap.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio620622_track_types);
        intent.putExtra("com.rennonor.lagudjremix.lengkap.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);

        intent.putExtra("com.rennonor.lagudjremix.lengkap.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        startRefreshSpinner();
    }

    /**
     * The adapter is created once and afterwards only swaps playlists. Any pending autoplay
     * request is consumed here.
     */
    // The cache entries are brought in line once both the playlist and the cache service are there.
    private void startCacheSync() {
        // The task reads the activity's playlist and cache service while it runs, so both must
        // exist before it starts.
        if (playlist != null && audioCacheService != null) {
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = this;
            cacheSyncTask.execute();
        }
    }

    private void refreshPlaylistView() {
        startCacheSync();
        if (recyclerView != null) {
            // The first call creates the adapter with this activity as its context and as both row
            // listeners; later calls only hand it the new playlist.
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(
                        this,
                        this,
                        this,
                        playlist,
                        R.layout.audio_list_row_audio620622
                ));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            restoreScrollPosition();

            boolean is_playing_this_playlist = false;

            if (playlist != null && audioService != null) {
                // A requested track plays only when the service is stopped, or paused on another
                // playlist. For example, with autoPlayTrack 4 and the service paused on this
                // playlist, nothing plays and the request is dropped.
                if (autoPlayTrack >= 0) {
                    Playlist servicePlaylist = audioService.getPlaylist();

                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        is_playing_this_playlist = true;
                    }

                    if (audioService.isStopped() || (audioService.isPaused() && !is_playing_this_playlist)) {
                        playTrack(autoPlayTrack);
                    }

                    autoPlayTrack = -1;
                    startPlaybackPending = false;
                } else if (startPlaybackPending) {
                    Playlist servicePlaylist = audioService.getPlaylist();

                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        is_playing_this_playlist = true;
                    }

                    if (audioService.isStopped() || (audioService.isPaused() && !is_playing_this_playlist)) {
                        playTrack(0);
                    }

                    startPlaybackPending = false;
                }
            }
        }
    }

    /**
     * MODE_PRIVATE limits the file to this app.
     */
    private SharedPreferences getAudioPrefs() {
        return getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = getSavedRepeatMode();

        // The saved preference comes first. The playlist, the service and OFF are used only when
        // no preferences object is available.
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();

        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    private Playlist.RepeatMode getSavedRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getAudioPrefs();
        if (prefs != null) {
            // OFF is the default when nothing is saved. valueOf throws IllegalArgumentException
            // for a stored name that is not a RepeatMode constant.
            String mode = prefs.getString(PREF_REPEAT_MODE, Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(mode);
        }
        return repeatMode;
    }

    /**
     * Same lookup as for repeat: SEQUENTIAL when nothing is stored, and an exception for an
     * unknown stored name.
     */
    private Playlist.ShuffleMode getSavedShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getAudioPrefs();
        if (prefs != null) {
            String mode = prefs.getString(PREF_PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(mode);
        }
        return shuffleMode;
    }

    private void restoreScrollPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            // Scrolls to the saved first row, or to 0 when nothing was saved.
            int index = prefs.getInt(PREF_LIST_INDEX, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Stores the first fully visible row together with the playlist's player state and current
     * index; it does nothing while the layout manager is absent.
     */
    private void saveScrollPosition() {
        if (layoutManager != null) {
            // findFirstCompletelyVisibleItemPosition returns NO_POSITION when no row is fully
            // visible, and 0 is stored instead.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(PREF_LIST_INDEX, index);
                    if (playlist != null) {
                        editor.putString(PREF_PLAYER_STATE, playlist.playerState.name());
                        editor.putInt(PREF_CURRENT_TRACK, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Looks up the seek bar only if onStop has cleared it, then shows position 0 and the time
     * 0:00.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * True only when the service exists and holds the same playlist as this screen. Most play,
     * seek, blink and broadcast handling is gated on it.
     */
    private boolean isPlayingPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private boolean canWriteSettings() {

        boolean can_write = true;

        // Before API 23 no runtime write-settings check exists, so this counts as allowed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            can_write = Settings.System.canWrite(this);
        }

        return can_write;
    }

    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // Without a telephony manager the device is treated as a phone; only PHONE_TYPE_NONE means
        // no telephony.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private void startBlinking() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Expands the refresh item's action view when the menu exists. Otherwise only refreshSpinning
     * is set, and onCreateOptionsMenu starts the spinner later.
     */
    private void startRefreshSpinner() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            refreshSpinning = false;
        } else {
            refreshSpinning = true;
        }
    }

    private void stopRefreshSpinner() {

        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        refreshSpinning = false;
    }

    private void updatePlayerUi() {
        // The seek bar is looked up every time because onStop clears the field.
        seekBar = findViewById(R.id.seekbar);
        if (seekBar != null) {
            boolean isPlaying = false;

            if (audioService != null) {
                if (isPlayingPlaylist()) {
                    isPlaying = true;
                }
            }

            if (isPlaying) {
                seekBar.setEnabled(true);
                // Duration, title and position are read only once the service's player is
                // prepared; before that the bar sits at 0.
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());

                    // A null title view means it was reset by playTrack or onStop, so the
                    // now-playing text is applied; otherwise it is applied only over empty or
                    // no_track text.
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    } else {
                        if (statusText == null || statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                    }

                    int seekPosition = audioService.getCurrentPosition();
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        String timeString = TimeFormatter.format(seekPosition);
                        setCurrentTime(timeString);
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    // A duration of -1 means that none is known, and the total reads 0:00.
                    int duration = audioService.getDuration();
                    String durationString;
                    if (duration != -1) {
                        durationString = TimeFormatter.format(duration);
                    } else {
                        durationString = "0:00";
                    }
                    setTotalTime(durationString);

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(seekBarUpdater, SCREEN_UPDATE_INTERVAL_IN_MILLISECS);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // A fresh listener is set on every call. Drags seek the service only while it
                // still plays this playlist, but the time text follows the drag either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(
                            SeekBar seekBar,
                            int progress,
                            boolean fromUser)
                    {
                        if (fromUser) {
                            if (audioService != null) {
                                if (isPlayingPlaylist()) {
                                    audioService.seekTo(progress);
                                }
                                String timeString = TimeFormatter.format(progress);
                                setCurrentTime(timeString);
                            }
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                updatePlayPauseVisibility(audioService.isPlaying());
            } else {
                // Nothing of this playlist is playing: the bar is disabled, both times are zeroed,
                // the title shows no_track, blinking stops and the rows are redrawn.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseVisibility(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();

                RecyclerView.Adapter recyclerViewAdapter = recyclerView.getAdapter();
                if (recyclerViewAdapter != null) {
                    recyclerViewAdapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Asks the playlist manager to save the current playlist to the playlist file.
     */
    private void savePlaylist() {

        Intent intent = new Intent(
                "com.rennonor.lagudjremix.lengkap.Audio620622.PlaylistManager.action.SAVE",
                null,
                this,
                Audio620622_PlaylistManager.class
        );

        intent.putExtra("com.rennonor.lagudjremix.lengkap.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);

        // The list goes to the manager through its static setter before the service starts,
        // because the intent carries only the file name.
        Audio620622_PlaylistManager.setLoadedPlaylist(playlist);

        startService(intent);
    }

    /**
     * Blinking stops only when the time view is known; the view is left visible.
     */
    private void stopBlinking() {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions are ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);

        getEventName();

        getActivityTitleForAnalytics();
    }

    /**
     * Fills the long-press menu for a row. Each group id selects the action in
     * onContextItemSelected, and the item id carries the row position so that handler can recover
     * the index.
     */
    @Override
    public final void onItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);

                menu.add(
                        6,
                        position, 0,
                        R.string.audio_context_menu_track_info
                );
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry is offered only on devices with telephony, which matches the
            // check in startSetSound.
            if (showRingtoneItem && hasTelephony()) {
                menu.add(
                        1,
                        position,
                        0,
                        R.string.audio_context_menu_ringtone
                );
            }

            if (showNotificationItem) {
                menu.add(
                        2,
                        position,
                        0,
                        R.string.audio_context_menu_notification_sound
                );
            }

            if (showAlarmItem) {
                menu.add(
                        3,
                        position,
                        0,
                        R.string.audio_context_menu_alarm_sound
                );
            }

            if (showShareItem) {
                menu.add(
                        4,
                        position,
                        0,
                        R.string.audio_context_menu_share
                );
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio620622_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared helper with the "material" argument.
        return activityHelper.isParentReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Returns from the write-settings screen opened by setAsSoundWithSettingsPermission. If write
     * access is now granted, the pending request goes on to the storage-permission step; otherwise
     * it is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == APP_SETTINGS_CODE) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    setAsSoundWithPermission(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        // Other request codes are passed through to the parent handling unchanged.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        int id = view.getId();
        // Play hands the service this screen's playlist and starts the current index, or 0 when
        // there is no playlist.
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.retryCount = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.rennonor.lagudjremix.lengkap.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.rennonor.lagudjremix.lengkap.extra.PLAYER_TYPE", 0);
                startService(intent);
                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
        } else if (id == R.id.prev) {
            // Previous and next move the service only when it plays this playlist. Otherwise only
            // this screen's playlist cursor moves and the rows redraw.
            if (isPlayingPlaylist()) {
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter recyclerViewAdapter = recyclerView.getAdapter();
                if (recyclerViewAdapter != null) {
                    recyclerViewAdapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (isPlayingPlaylist()) {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            } else if (playlist != null) {
                playlist.next(Playlist.AdvanceType.MANUAL);
                RecyclerView.Adapter recyclerViewAdapter = recyclerView.getAdapter();
                if (recyclerViewAdapter != null) {
                    recyclerViewAdapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            // Shuffle toggles between SEQUENTIAL and SHUFFLE, based on the mode returned by
            // getShuffleMode.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for each
            // step.
            switch (getRepeatMode()) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the row position set in onItemContextMenu; -1 means the item does not
        // belong to a row.
        int index = item.getItemId();
        if (index == -1) {
            return super.onContextItemSelected(item);
        }
        switch (item.getGroupId()) {
            case 1:
                if (showRingtoneItem) {

                    // Write-settings access is checked first and storage permission second. Either
                    // step may open a prompt before startSetSound runs.
                    if (canWriteSettings()) {
                        setAsSoundWithPermission(1, index);
                    } else {
                        setAsSoundWithSettingsPermission(1, index);
                    }
                }
                break;
            case 2:
                if (showNotificationItem) {

                    if (canWriteSettings()) {
                        setAsSoundWithPermission(2, index);
                    } else {
                        setAsSoundWithSettingsPermission(2, index);
                    }
                }
                break;
            case 3:
                if (showAlarmItem) {

                    if (canWriteSettings()) {
                        setAsSoundWithPermission(3, index);
                    } else {
                        setAsSoundWithSettingsPermission(3, index);
                    }
                }
                break;
            case 4:
                if (showShareItem) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            // Share text comes from buildListeningText, with the app label used
                            // instead when that text is empty.
                            String text = buildListeningText(audioItem);

                            if (text.length() == 0) {
                                text = getString(R.string.listening_to,
                                        AppLabels.getLabel(this, themeIndex));
                            }

                            intent = new Intent(android.content.Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(android.content.Intent.EXTRA_TEXT, text);

                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }

                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            case 6:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        // Remembers the item and shows the progress dialog; onPrepareDialog then
                        // starts the fetch that fills the info dialog.
                        pendingTrackItem = audioItem;
                        showDialog(DIALOG_TRACK_INFO_PROGRESS);
                    }
                }
                break;
            case 11:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    // Downloads a track and plays it when the download is done. Live streams and
                    // items that are not downloadable are skipped.
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // PendingIntents are matched without their extras, so each one gets a
                        // fresh request code to avoid picking up an existing intent with other
                        // extras.
                        int requestCode = RequestCodeGenerator.next();

                        String trackTitle = audioItem.title;

                        Intent serviceIntent = new Intent(
                                "com.rennonor.lagudjremix.lengkap.audio.action.PLAY",
                                null,
                                Audio620622.this,
                                AudioService.class
                        );
                        serviceIntent.putExtra("com.rennonor.lagudjremix.lengkap.extra.TRACK_INDEX", index);
                        serviceIntent.putExtra("com.rennonor.lagudjremix.lengkap.extra.PLAYER_TYPE", 0);

                        if (playlist != null) {
                            serviceIntent.putExtra("com.rennonor.lagudjremix.lengkap.extra.PLAYLIST_ID", playlist.id);
                        }

                        serviceIntent.putExtra("com.rennonor.lagudjremix.lengkap.extra.PLAYLIST_MANAGER_PREFIX", Audio620622_PlaylistManager.getPrefsName());

                        if (trackTitle != null && !trackTitle.isEmpty()) {
                            serviceIntent.putExtra("com.rennonor.lagudjremix.lengkap.extra.TITLE", trackTitle);
                        }

                        // A second pending intent, for reloading the playlist file, travels inside
                        // the play intent.
                        Intent loadIntent = Audio620622_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
                        int loadRequestCode = RequestCodeGenerator.next();
                        PendingIntent loadPendingIntent = PendingIntent.getService(
                                this,
                                loadRequestCode,
                                loadIntent,
                                0
                        );
                        serviceIntent.putExtra("com.rennonor.lagudjremix.lengkap.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);

                        PendingIntent pendingIntent = PendingIntent.getService(
                                this,
                                requestCode,
                                serviceIntent,
                                0
                        );
                        if (pendingIntent != null) {
                            // The download goes straight to the bound cache service. Without one,
                            // it is sent as a DOWNLOAD intent carrying the same pending intent to
                            // run when done.
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(
                                        audioItem.url,
                                        false,
                                        true,
                                        pendingIntent);
                            } else {
                                Intent downloadIntent = new Intent(
                                        "com.rennonor.lagudjremix.lengkap.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class
                                );
                                downloadIntent.putExtra("com.rennonor.lagudjremix.lengkap.extra.FROM_URI", audioItem.url);
                                downloadIntent.putExtra("com.rennonor.lagudjremix.lengkap.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.rennonor.lagudjremix.lengkap.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(downloadIntent);
                            }

                            getEventName();

                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            case 12:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // Queues a download without autoplay, through the bound cache service or
                        // through a start intent when the service is not bound.
                        if (audioCacheService == null) {
                            Intent downloadIntent = new Intent(
                                    "com.rennonor.lagudjremix.lengkap.AudioCache.action.DOWNLOAD",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class
                            );
                            downloadIntent.putExtra("com.rennonor.lagudjremix.lengkap.extra.FROM_URI", audioItem.url);
                            downloadIntent.putExtra("com.rennonor.lagudjremix.lengkap.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        } else {
                            audioCacheService.queueDownload(audioItem.url);
                        }
                    }
                }
                break;
            case 13:
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.url);
                    }
                }
                break;
            // Both groups play the row.
            case 14:
            case 15:
                playTrack(index);

                getEventName();

                getActivityTitleForAnalytics();
                break;
            case 16:
                // Pause and stop act only when the row is the current track of the service's copy
                // of this playlist.
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                    audioService.retryCount = 0;

                    audioService.setPlaylistModified(false);

                    Intent serviceIntent = new Intent(
                            audioService.getPauseAction(),
                            null,
                            Audio620622.this,
                            audioService.getClass()
                    );
                    startService(serviceIntent);
                }
                break;
            case 17:
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                    audioService.retryCount = 0;
                    audioService.setPlaylistModified(false);
                    Intent serviceIntent = new Intent(
                            audioService.getStopAction(),
                            null,
                            Audio620622.this,
                            audioService.getClass()
                    );
                    startService(serviceIntent);
                }
                break;
            case 18:
                if (audioService != null && playlist != null) {
                    boolean refresh = false;

                    // Restarting the current track seeks the service to 0 and resets its stored
                    // cache progress; any other row only has its stored progress reset. The rows
                    // redraw only if something was reset.
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.retryCount = 0;
                        audioService.setPlaylistModified(false);
                        final int NO_SEEK_POSITION = 0;
                        audioService.seekTo(NO_SEEK_POSITION);
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUrl(index), NO_SEEK_POSITION);
                        }
                        refresh = true;
                    } else {
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUrl(index), 0);
                            refresh = true;
                        }
                    }

                    if (refresh) {
                        RecyclerView.Adapter recyclerViewAdapter = recyclerView.getAdapter();
                        if (recyclerViewAdapter != null) {
                            recyclerViewAdapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case 19:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        if (audioCacheService == null) {
                            Intent deleteIntent = new Intent(
                                    "com.rennonor.lagudjremix.lengkap.AudioCache.action.DELETE",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class
                            );
                            deleteIntent.putExtra("com.rennonor.lagudjremix.lengkap.extra.FROM_URI", audioItem.url);
                            startService(deleteIntent);
                        } else {
                            audioCacheService.deleteDownload(audioItem.url);
                        }
                    }
                }
                break;
            // Unknown groups go to the parent, which decides the return value.
            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The parent sets the content view; the views looked up below exist only after this call.
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio620622_activity_title);

        // The music-controls stub is inflated before the buttons are looked up, since those
        // buttons live in music_controls.
        ViewStub controlsViewStub = findViewById(R.id.music_controls);
        if (controlsViewStub != null) {
            controlsViewStub.setLayoutResource(R.layout.music_controls);
            // With NO_ID, the inflated layout keeps the id set on its own root.
            controlsViewStub.setInflatedId(View.NO_ID);
            View v = controlsViewStub.inflate();
            if (v == null) {
                controlsViewStub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // The layout must contain R.id.recycler; the calls below do not check for null.
        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeIndex == -1) {
            themeIndex = AppLabels.getDefaultIndex(this);
        }

        boolean gettingTrackInfo;
        // A recreated activity restores the info-dialog text, the pending fetch and the refresh
        // state. A saved pending item counts as a fetch still in progress.
        if (savedInstanceState != null) {
            gettingTrackInfo = savedInstanceState.getBoolean(STATE_KEY_SHOWING_TRACK_INFO);
            showingTrackInfo = gettingTrackInfo;
            lastBadHtml = savedInstanceState.getString(STATE_KEY_LAST_BAD_HTML);

            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable(STATE_KEY_GETTING_TRACK_INFO);
            if (pendingTrackItem != null) {
                gettingTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString(STATE_KEY_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(STATE_KEY_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(STATE_KEY_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(STATE_KEY_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(STATE_KEY_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(STATE_KEY_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(STATE_KEY_TRACK_INFO_SCROLLY, 0);

            statusText = savedInstanceState.getString(STATE_KEY_STATUS_TEXT);
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            refreshSpinning = savedInstanceState.getBoolean(STATE_KEY_REFRESH_IN_PROGRESS);
            needRefreshAction = savedInstanceState.getBoolean(STATE_KEY_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(STATE_KEY_PLAYLIST_IS_EXPANDABLE);
        } else {
            gettingTrackInfo = false;
        }

        // A recreated screen has consumed the requested track already.
        Intent intent = getIntent();
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        // startPlaybackPending starts false, so only an autoPlayTrack value starts playback when
        // the service and playlist are ready.
        startPlaybackPending = false;

        // While the manager is already loading or expanding, no new load is started. Only the
        // refresh flags are set, and its result comes through PlaylistManagerReceiver.
        boolean manager_is_loading_or_expanding = Audio620622_PlaylistManager.isLoadingOrExpanding(this);

        if (!manager_is_loading_or_expanding) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio620622_track_types, R.array.Audio620622_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;

                // 86400000 ms is 24 hours, the allowed age of the saved playlist. While track info
                // is shown or being fetched, 0 is passed instead.
                long maxAgeMillis = 86400000L;
                if (showingTrackInfo || gettingTrackInfo) {
                    maxAgeMillis = 0;
                }

                schedulePlaylistLoad(maxAgeMillis);
            } else {
                // A playlist that needs no expanding is built at once from the four track arrays
                // with the saved modes and shown straight away.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = PLAYLIST_ID;
                expander = expander.fromResources(this, R.array.Audio620622_track_files, R.array.Audio620622_track_titles, R.array.Audio620622_track_descriptions, R.array.Audio620622_track_types);
                expander.loadType = Playlist.PlaylistLoadType.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.ownerClassName = this.getClass().getName();
                playlist = expander.build();

                refreshPlaylistView();
            }
        } else {
            if (savedInstanceState == null) {
                needRefreshAction = Playlist.isExpandable(this, R.array.Audio620622_track_types, R.array.Audio620622_track_files);
                playlistExpandable = needRefreshAction;
            }

            if (Audio620622_PlaylistManager.isExpanding(this)) {
                startRefreshSpinner();
            }
        }

        // The hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // A first colour pass from the toolbar theme; onToolbarSwatchReady later repeats it with
        // the real swatch.
        applyColorTheme(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_TRACK_INFO:
                // The inflated view is kept so that onPrepareDialog and onSaveInstanceState can
                // reach the info fields and the scroll view.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int id) {
                                        showingTrackInfo = false;
                                    }
                                }
                        )
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case DIALOG_TRACK_INFO_PROGRESS:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                // Cancelling the progress dialog stops the fetch and removes the
                                // dialog; if no task has been stored yet, cancelling leaves them
                                // as they are.
                                if (trackInfoTask != null) {
                                    trackInfoTask.cancel(true);
                                    trackInfoTask = null;
                                    pendingTrackItem = null;
                                    removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                                }
                            }
                        }
                );
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // When enabled, share is always shown in the toolbar with its own icon; otherwise it is
        // removed.
        if (showShareMenu) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only for expandable playlists, and a spinner requested before
        // the menu existed is started now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshSpinning) {
                startRefreshSpinner();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;

        // The service reference is dropped here, but the unbinding itself takes place in onStop.
        audioService = null;

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            // Always answers with a no_current_track toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                // The scroll position is saved before the rebuild so the list can return to it
                // when the expanded playlist is shown.
                saveScrollPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            case R.id.share: {
                String text = "";
                // Prefers the service's now-playing text while its player is prepared, appending
                // the current item's URL for web links. Otherwise it uses the current item of this
                // screen's playlist, and the app label when both are empty.
                if (audioService != null && audioService.isPrepared()) {
                    String nowPlayingText = audioService.getNowPlayingText();
                    if (nowPlayingText != null && nowPlayingText.length() > 0
                            && !nowPlayingText.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, nowPlayingText);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isWebLink()) {
                        if (text.length() > 0) {
                            text = text + " ";
                        }
                        text = text + audioItem.url;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    text = buildListeningText(playlist.getCurrentItem());
                }
                if (text.length() == 0) {
                    text = getString(R.string.listening_to, AppLabels.getLabel(this, themeIndex));
                }
                Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(android.content.Intent.EXTRA_TEXT, text);
                startActivity(intent);
                handled = true;
                break;
            }
            // The shuffle items report not handled, so the parent also sees them after the mode is
            // set.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        // The parent runs for every item not handled above.
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        saveScrollPosition();
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            // Fills each of five sections (artist, album, year, stream data, description), hiding
            // its heading, divider line and text when the value is null or empty. The title falls
            // back to track_has_no_title.
            if (showingTrackInfo && trackInfoView != null) {
                String titleText;
                TextView titleView = trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    titleText = getString(R.string.track_has_no_title);
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleText = trackInfoTitle;
                    }
                    titleView.setText(titleText);
                }

                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                TextView textView = trackInfoView.findViewById(R.id.artist_text);
                boolean show = false;
                String artistText = "";
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    show = true;
                    artistText = trackInfoArtist;
                }
                if (show) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(artistText);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                textView = trackInfoView.findViewById(R.id.album_text);
                show = false;
                String albumText = "";
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    show = true;
                    albumText = trackInfoAlbum;
                }
                if (show) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(albumText);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                textView = trackInfoView.findViewById(R.id.year_text);
                show = false;
                String yearText = "";
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    show = true;
                    yearText = trackInfoYear;
                }
                if (show) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(yearText);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = trackInfoView.findViewById(R.id.shoutcast_text);
                show = false;
                String shoutcastText = "";
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    show = true;
                    shoutcastText = trackInfoShoutcast;
                }
                if (show) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(shoutcastText);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                textView = trackInfoView.findViewById(R.id.description_text);
                show = false;
                String descriptionText = "";
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    show = true;
                    descriptionText = trackInfoDescription;
                }
                if (show) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(descriptionText);
                        textView.setVisibility(View.VISIBLE);

                        // The scroll is restored in a post, after the text has been laid out,
                        // because scrolling before layout has no height to move through.
                        final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_TRACK_INFO_PROGRESS) {
            // Picks the fetch for the pending item. A live stream not known to fail uses
            // LiveStreamInfoTask, while a known failing stream opens the dialog at once with empty
            // data. An asset reads its tags with AssetMetadataTask, and any other item uses
            // RemoteTrackInfoTask.
            final AudioItem audioItem = pendingTrackItem;
            if (audioItem != null) {
                if (audioItem.type.isLiveStream()) {
                    if (hasNewHtml(audioItem.url)) {
                        pendingTrackItem = audioItem;
                        LiveStreamInfoTask shoutcastTask = new LiveStreamInfoTask(
                                new ShoutcastMetadataCallback() {
                                    @Override
                                    public void onMetadataLoaded(ShoutcastMetadata metadata) {
                                        showTrackInfo(audioItem, metadata);
                                    }
                                }
                        );
                        trackInfoTask = shoutcastTask;
                        shoutcastTask.execute(audioItem.url);
                        return;
                    }
                    showTrackInfo(audioItem, ShoutcastMetadata.empty());
                    return;
                }
                pendingTrackItem = audioItem;
                TrackMetadataListener metadataListener = new TrackMetadataListener() {
                    @Override
                    public void onMetadataLoaded(final TrackMetadata metadata) {
                        trackInfoTask = null;
                        pendingTrackItem = null;
                        if (mainHandler != null) {
                            mainHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                                    setTrackInfo(audioItem, null);
                                    if (metadata != null) {
                                        trackInfoAlbum = metadata.getAlbum();
                                        trackInfoArtist = metadata.getArtist();
                                        trackInfoYear = metadata.getYear();
                                    }
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(DIALOG_TRACK_INFO);
                                }
                            });
                        }
                    }
                };
                // Assets are opened as file descriptors from the APK. An IOException still opens
                // the info dialog, showing just the item's own title and description.
                if (audioItem.isAsset()) {
                    AssetMetadataTask assetTask = new AssetMetadataTask(metadataListener);
                    trackInfoTask = assetTask;
                    try {
                        String audioItemUrl = audioItem.url;

                        // Asset tracks sit under the playlist's audio folder when one is set.
                        // Example: folder "music" and url "a.mp3" give "music/a.mp3". A playlist not
                        // yet loaded again after recreation gives the url itself.
                        String audioFolder = playlist != null ? playlist.audioFolder : null;
                        if (audioFolder != null && !"".equals(audioFolder)) {
                            audioItemUrl = audioFolder + "/" + audioItemUrl;
                        }

                        AssetFileDescriptor assetFd = getAssets().openFd(audioItemUrl);
                        assetTask.execute(assetFd);
                    } catch (IOException e) {
                        e.printStackTrace();
                        trackInfoTask = null;
                        pendingTrackItem = null;
                        if (mainHandler != null) {
                            mainHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                                    setTrackInfo(audioItem, null);
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(DIALOG_TRACK_INFO);
                                }
                            });
                        }
                    }
                    return;
                }
                RemoteTrackInfoTask remoteTask = new RemoteTrackInfoTask(metadataListener);
                trackInfoTask = remoteTask;

                remoteTask.execute(audioItem.url);
                return;
            }
            // With no pending item, for example after a fetch ended before recreation, the
            // progress dialog is simply removed.
            if (mainHandler != null) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                    }
                });
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu shuffleMenu = shuffleItem.getSubMenu();
            if (shuffleMenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // Checks the submenu entry that matches the current shuffle and repeat modes, so
                // the radio group shows the active choice.
                int checkedId = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off :
                        R.id.shuffle_mode_on;
                MenuItem shuffleMenuItem = shuffleMenu.findItem(checkedId);
                if (shuffleMenuItem != null) {
                    shuffleMenuItem.setChecked(true);
                }
            }
        }

        MenuItem loopItem = menu.findItem(R.id.repeat_mode);
        if (loopItem != null) {
            SubMenu loopSubMenu = loopItem.getSubMenu();
            if (loopSubMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();

                int checkedId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case OFF:
                        checkedId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        checkedId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkedId = R.id.repeat_mode_all;
                        break;
                }

                MenuItem loopSubItem = loopSubMenu.findItem(checkedId);
                if (loopSubItem != null) {
                    loopSubItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // The row index comes from pendingTrackIndex, stored before the request. A denied
                // or empty result sets nothing.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending request is cleared after every result, including codes this screen did not
        // issue.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // When coming back to an expandable playlist, the manager's saved status decides the next
        // step: EXPANDED expands again, SAVED loads the file with a 24-hour age limit, and any
        // other status does nothing.
        if (playlistExpandable) {

            AdManager.refreshAds();

            PlaylistStatus status = Audio620622_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }

            if (status == PlaylistStatus.SAVED) {
                long maxAgeMillis = 86400000L;
                schedulePlaylistLoad(maxAgeMillis);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The scroll offset is read from the live dialog only while it is shown. Otherwise no offset
     * is written, and onCreate falls back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingTrackItem != null) {
            outState.putParcelable(STATE_KEY_GETTING_TRACK_INFO, pendingTrackItem);
        }
        outState.putString(STATE_KEY_LAST_BAD_HTML, lastBadHtml);
        outState.putBoolean(STATE_KEY_SHOWING_TRACK_INFO, showingTrackInfo);
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scrollableView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollableView != null) {
                    trackInfoScrollY = scrollableView.getScrollY();
                    outState.putInt(STATE_KEY_TRACK_INFO_SCROLLY, trackInfoScrollY);
                }
            }
        }
        outState.putString(STATE_KEY_TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(STATE_KEY_TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(STATE_KEY_TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(STATE_KEY_TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(STATE_KEY_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(STATE_KEY_TRACK_INFO_DESCRIPTION, trackInfoDescription);
        outState.putBoolean(STATE_KEY_REFRESH_IN_PROGRESS, refreshSpinning);
        outState.putBoolean(STATE_KEY_NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(STATE_KEY_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        outState.putString(STATE_KEY_STATUS_TEXT, statusText);
    }

    @Override
    public void onStart() {
        super.onStart();

        // The player type is read again from preferences on every start.
        playerType = PodcastPreferences.getPlayerType(this);

        // Binds the playback service with a START intent only when no binding exists or is in
        // progress; the cache service is bound whenever it is not connected.
        if (!serviceBound) {
            if (!serviceBinding) {
                serviceBinding = true;

                Intent intent = new Intent(
                        "com.rennonor.lagudjremix.lengkap.audio.action.START",
                        null,
                        Audio620622.this,
                        AudioService.class
                );

                intent.putExtra("com.rennonor.lagudjremix.lengkap.extra.PLAYER_TYPE", 0);

                bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
            }
        }
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered only if its field is null; onStop unregisters it and clears
        // the field, so every start registers once.
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.rennonor.lagudjremix.lengkap.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.rennonor.lagudjremix.lengkap.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.rennonor.lagudjremix.lengkap.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.rennonor.lagudjremix.lengkap.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.rennonor.lagudjremix.lengkap.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.rennonor.lagudjremix.lengkap.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.rennonor.lagudjremix.lengkap.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.rennonor.lagudjremix.lengkap.Audio620622.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.rennonor.lagudjremix.lengkap.Audio620622.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.rennonor.lagudjremix.lengkap.Audio620622.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.rennonor.lagudjremix.lengkap.Audio620622.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.rennonor.lagudjremix.lengkap.Audio620622.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        // Until the playback service connects, this shows the idle no-track state;
        // onServiceConnected redraws once it is there.
        updatePlayerUi();
    }

    @Override
    public void onStop() {
        super.onStop();

        // An expandable playlist is saved on stop unless the manager is already saving or
        // expanding.
        if (playlistExpandable) {
            if (!Audio620622_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // A binding is unbound whether it has completed, is still pending or has lost its
        // service, so the next start binds again.
        if (serviceBound || serviceBinding) {
            unbindService(playbackConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        // The cache binding is dropped on every stop and made again in onStart.
        unbindService(cacheConnection);
        cacheBound = false;

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // onServiceConnected starts the blinking again after a restart.
        stopBlinking();

        // Cleared view references make the next updatePlayerUi look them up again. A null title
        // view also lets the now-playing text replace the title.
        trackTitleView = null;
        seekBar = null;

        // The spinner view is collapsed and refreshSpinning is cleared, so a restarted screen does
        // not start it again on its own.
        stopRefreshSpinner();
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int swatchColor) {

        // -1 means no background colour, and the controls keep theirs.
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            LinearLayout controlsView = findViewById(R.id.music_controls);
            if (controlsView != null) {
                controlsView.setBackgroundColor(toolbarColor);
            }
        }

        // The controls take the swatch as their active colour, and the idle colour is derived from
        // it.
        applyColorTheme(swatchColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.rennonor.lagudjremix.lengkap.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.rennonor.lagudjremix.lengkap.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Handles the playlist manager broadcasts registered in onStart.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.rennonor.lagudjremix.lengkap.Audio620622.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the playlist field is replaced: true when the service holds no
                // playlist or holds the same playlist as the old one.
                boolean is_playing_this_playlist = false;

                if (audioService != null) {
                    boolean same_or_no_playlist = true;

                    Playlist servicePlaylist = audioService.getPlaylist();

                    if (servicePlaylist != null) {
                        if (!servicePlaylist.isSamePlaylist(playlist)) {
                            same_or_no_playlist = false;
                        }
                    }

                    if (same_or_no_playlist) {
                        is_playing_this_playlist = true;
                    }
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audio620622_PlaylistManager.getLoadedPlaylist();

                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;

                    // The loaded list takes the modes read before the swap, so saved shuffle and
                    // repeat choices override whatever the file held.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // The merge must come before the view refresh so the service's current track
                    // is marked in the new list.
                    mergePlaylist(playlist);

                    refreshPlaylistView();

                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    savePlaylist();

                    // The service gets the new list only when it was playing the old one, or had
                    // none.
                    if (is_playing_this_playlist) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }

                    updatePlayerUi();

                    if (audioService != null && isPlayingPlaylist()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            } else if ("com.rennonor.lagudjremix.lengkap.Audio620622.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Without a saved file, the playlist is built by expanding the resource arrays.
                expandPlaylist();
            } else if ("com.rennonor.lagudjremix.lengkap.Audio620622.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same steps as for a load, except that the list is not saved again here because
                // the expand request already asked the manager to save. The refresh spinner is
                // stopped at the end.
                boolean is_playing_this_playlist = false;

                if (audioService != null) {
                    boolean same_or_no_playlist = true;

                    Playlist servicePlaylist = audioService.getPlaylist();

                    if (servicePlaylist != null) {
                        if (!servicePlaylist.isSamePlaylist(playlist)) {
                            same_or_no_playlist = false;
                        }
                    }

                    if (same_or_no_playlist) {
                        is_playing_this_playlist = true;
                    }
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audio620622_PlaylistManager.getLoadedPlaylist();

                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    mergePlaylist(playlist);

                    refreshPlaylistView();

                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (is_playing_this_playlist) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }

                stopRefreshSpinner();
            } else if ("com.rennonor.lagudjremix.lengkap.Audio620622.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.rennonor.lagudjremix.lengkap.Audio620622.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.rennonor.lagudjremix.lengkap.PlaylistManager.extra.STATUS");

                if (statusString != null) {
                    // valueOf throws for a status name that is not a PlaylistStatus constant. Only
                    // ERROR_EXPANDING has an effect here, which is to stop the spinner.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);

                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshSpinner();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Handles the playback broadcasts from the audio service.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            // Broadcasts for any other playlist are dropped, so a service playing another screen's
            // list never changes this screen.
            if (!isPlayingPlaylist()) return;

            if ("com.rennonor.lagudjremix.lengkap.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.rennonor.lagudjremix.lengkap.extra.STATE");
                intent.getIntExtra("com.rennonor.lagudjremix.lengkap.extra.PLAYER_TYPE", 0);

                // valueOf needs the STATE extra to hold a PlaybackState name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
                switch (state) {
                    case Playing:
                        updatePlayerUi();
                        updatePlayPauseVisibility(true);
                        stopBlinking();
                        break;
                    // Paused keeps the position on screen and makes the time text blink.
                    case Paused:
                        updatePlayPauseVisibility(false);
                        startBlinking();
                        break;
                    // Stopped zeroes the bar and blanks the title, unless the title already reads
                    // no_track.
                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseVisibility(false);
                        stopBlinking();
                        if (statusText != null) {
                            if (!statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                        }
                        break;
                    // Preparing shows the service's now-playing text and the pause button, and
                    // resets the time to 0:00.
                    case Preparing:
                        if (audioService != null) {
                            String nowPlayingText = audioService.getNowPlayingText();
                            setTrackTitle(nowPlayingText);
                        }
                        updatePlayPauseVisibility(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    default:
                        break;
                }

                // Rows redraw after every state change so the playing row's look follows the
                // service.
                RecyclerView.Adapter recyclerViewAdapter = recyclerView.getAdapter();
                if (recyclerViewAdapter != null) {
                    recyclerViewAdapter.notifyDataSetChanged();
                }
            } else if ("com.rennonor.lagudjremix.lengkap.broadcast.POSITION_CHANGED".equals(action)) {
                // The position comes from the broadcast's SEEK_POSITION extra, 0 when missing,
                // instead of being read from the service.
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.rennonor.lagudjremix.lengkap.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    String timeString = TimeFormatter.format(seekPosition);
                    setCurrentTime(timeString);
                }
            } else if ("com.rennonor.lagudjremix.lengkap.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String title = intent.getStringExtra("com.rennonor.lagudjremix.lengkap.extra.NOW_PLAYING_TEXT");
                // An empty title reads no_track. A stopped service with a title other than
                // no_track leaves the title blank instead.
                if (title == null || title.length() == 0) {
                    title = getString(R.string.no_track);
                } else if (audioService != null
                        && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                        && statusText != null
                        && !statusText.equals(getString(R.string.no_track))) {
                    title = "";
                }
                setTrackTitle(title);
            } else if ("com.rennonor.lagudjremix.lengkap.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.rennonor.lagudjremix.lengkap.broadcast.ERROR".equals(action)) {
                // A broadcast error message replaces the title.
                String errorMessage = intent.getStringExtra("com.rennonor.lagudjremix.lengkap.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    // Brings the cache entries of the playlist in line with the files on disk and the player state.
    final class CacheSyncTask extends AsyncTask<Object, Object, Object> {
        /**
         * The activity whose playlist and services the task reads. It must be set before execute,
         * as startCacheSync does.
         */
        Audio620622 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed = false;

            // Runs on a worker thread and reads the activity's fields directly. The first loop
            // also syncs play states against the service; the second, used when no service is
            // bound, only checks the cache files.
            if (activity.playlist != null && activity.audioCacheService != null) {
                // Both flags are read once per run. While cache storage is unavailable, every file
                // counts as missing.
                boolean check_cache_connected = NetworkState.isCacheAvailable();
                boolean check_network_connected = NetworkState.isConnected();
                if (activity.audioService != null) {

                    boolean playing_this_playlist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service plays another playlist, AudioItem.empty() is compared with
                    // each row as the current item.
                    AudioItem servicePlaylistAudioItem = playing_this_playlist ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    final int count = activity.playlist.size();
                    for (int i = 0; i < count; i++) {
                        // Cancellation is checked once per row, so a cancelled task stops after
                        // the row it is on.
                        if (isCancelled()) break;
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String url = audioItem.url;
                            boolean is_service_playlist_item = audioItem.isSameAs(servicePlaylistAudioItem);
                            if (activity.audioCacheService.isTracked(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(url);
                                // A cached entry whose file is gone is marked not downloaded.
                                if (cacheItem.cached) {
                                    boolean cache_file_exists = check_cache_connected && activity.cacheFileExists(cacheItem.fileName);

                                    if (!cache_file_exists) {
                                        activity.audioCacheService.setDownloaded(url, false);
                                        changed = true;
                                    }
                                } else {
                                    // An entry in the DOWNLOADED state but not flagged cached is
                                    // marked cached when its file exists, and reset to NONE when
                                    // it does not.
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean cache_file_exists = check_cache_connected && activity.cacheFileExists(cacheItem.fileName);

                                        if (cache_file_exists) {
                                            activity.audioCacheService.setDownloaded(url, true);
                                        } else {
                                            activity.audioCacheService.setState(url, CacheItem.CacheState.NONE);
                                        }
                                        changed = true;
                                    }
                                }
                                final CacheItem.CacheState cacheState = cacheItem.state;
                                // With a network connection, QUEUED entries of downloadable
                                // non-live tracks are queued again.
                                if (check_network_connected && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable()) {
                                        if (!audioItem.type.isLiveStream()) {
                                            activity.audioCacheService.queueDownload(audioItem.url);
                                        }
                                    }
                                } else {
                                    // Without a connection, a row marked PLAYING or STREAMING is
                                    // set to STOPPED unless it is the service's current track in
                                    // this playlist.
                                    if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)) {
                                        if (!playing_this_playlist || !is_service_playlist_item) {
                                            activity.audioCacheService.setState(url, CacheItem.CacheState.STOPPED);
                                            changed = true;
                                        }
                                    }
                                }
                            }
                            // The service's current row gets STREAMING, PLAYING or PAUSED from the
                            // live player, which overrides the cache flags set above.
                            if (playing_this_playlist && is_service_playlist_item) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setState(url, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setState(url, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setState(url, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {

                    final int count = activity.playlist.size();
                    for (int i = 0; i < count; i++) {
                        if (isCancelled()) break;
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String url = audioItem.url;
                            if (activity.audioCacheService.isTracked(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(url);
                                if (cacheItem.cached) {
                                    boolean cache_file_exists = check_cache_connected && activity.cacheFileExists(cacheItem.fileName);

                                    if (!cache_file_exists) {
                                        activity.audioCacheService.setDownloaded(url, false);
                                        changed = true;
                                    }
                                } else {
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean cache_file_exists = check_cache_connected && activity.cacheFileExists(cacheItem.fileName);

                                        if (cache_file_exists) {
                                            activity.audioCacheService.setDownloaded(url, true);
                                        } else {
                                            activity.audioCacheService.setState(url, CacheItem.CacheState.NONE);
                                        }
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            // Reports whether any entry changed, so onPostExecute can skip the redraw when nothing
            // did.
            return changed;
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            // Rows redraw only for a run that was not cancelled and changed something.
            if (!isCancelled()) {
                if (changed) {
                    if (activity.recyclerView != null) {
                        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }
}
