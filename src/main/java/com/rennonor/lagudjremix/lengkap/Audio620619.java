/*
 * Runs a music playlist screen: it lists the tracks in a RecyclerView and offers play, pause,
 * previous, next, shuffle and repeat controls and per-track context actions, while AudioService
 * plays the audio and AudioCacheService handles downloads. onStart binds both services and
 * registers local broadcast receivers; onStop saves an expandable playlist, cancels the cache
 * sync, unbinds and unregisters. The playlist is either built straight from resource arrays in
 * onCreate or comes from Audio620619_PlaylistManager, whose load and expand results arrive as
 * broadcasts that replace the playlist, hand it to the service and refresh the list. Playback
 * state flows back from AudioService broadcasts and a one-second progress poll into the seek bar,
 * the time texts and the title. Track info, ringtone setting with its permission steps, and
 * sharing branch off from the context menu and the options menu.
 */
package com.rennonor.lagudjremix.lengkap;

import android.Manifest;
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
import android.graphics.PorterDuff;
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

public class Audio620619
        extends AndromoActivity
        implements View.OnClickListener,
        PlaylistAdapter.OnItemClickListener,
        PlaylistAdapter.OnItemContextMenuListener
{
    private static boolean playbackEnabled = true;
    /**
     * Shared by every instance; isParentReachable passes this activity and the fixed string
     * "material" to it.
     */
    private static AndromoActivity.ParentHelper parentChecker = new AndromoActivity.ParentHelper();
    /**
     * Toolbar background from onToolbarSwatchReady, also painted behind the music controls.
     */
    private int toolbarColor;
    /**
     * Last text written by setTrackTitle. It survives recreation under the StatusText key, and it
     * is compared with the no_track string to decide whether a title may be replaced or blanked.
     */
    private String statusText;
    /**
     * Set from the binder in onServiceConnected and cleared only in onDestroy, so it stays null
     * until the first connection and callers test it before use.
     */
    private AudioService audioService;
    /**
     * Registered in onStart and unregistered and nulled in onStop; the null test in onStart keeps
     * it from being registered twice.
     */
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * True between the connect and disconnect callbacks of cacheConnection, and cleared in onStop;
     * onStart binds the cache service only while it is false.
     */
    private boolean cacheBound;
    /**
     * Set when the cache service connects. Download, queue and delete actions fall back to a
     * startService intent while it is null.
     */
    private AudioCacheService audioCacheService;
    /**
     * Same register and unregister pairing as audioServiceReceiver, for the ringtone service's
     * result broadcasts.
     */
    private SetRingtoneReceiver setRingtoneReceiver;
    /**
     * Same pairing, for the playlist manager's loaded, not loaded, saved, expanded and error
     * broadcasts.
     */
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Fetched in onCreate; every receiver here is registered with it, so only broadcasts sent
     * through LocalBroadcastManager in this process reach them.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Running cache reconciliation, cancelled and dropped in onStop; startCacheSync replaces it
     * with a new task on each call.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Inflated content of the track info dialog (id 2); onPrepareDialog fills its children and
     * onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * Scroll offset of the description, saved across recreation and reapplied by a posted scrollTo
     * once the dialog has laid out; reset to 0 for each new track.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings are what dialog 2 shows. A null or empty one hides its heading, rule
     * and text, except the title, which falls back to track_has_no_title.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched while the progress dialog (id 3) is up. onPrepareDialog
     * reads it to choose a loader, and it is saved in the bundle so a recreated screen knows a
     * lookup was under way.
     */
    AudioItem pendingItem;
    /**
     * Running metadata task; cancelling the progress dialog or destroying the activity cancels it
     * with interruption.
     */
    MetadataLoader metadataLoader;
    /**
     * URL of the last live stream whose metadata came back empty; hasNewMetadata returns false for
     * that URL, so a later info request for it shows the dialog without a new query. Volatile, so
     * a write on one thread is seen by reads on another.
     */
    volatile String lastMetadataHtml;
    /**
     * True when the track arrays must be expanded by the playlist manager; it steers loading in
     * onCreate and onRestart and saving in onStop.
     */
    private boolean playlistIsExpandable;
    /**
     * When set, track 0 is played once both the service and the playlist are ready; the flag is
     * cleared after that attempt.
     */
    private boolean autoPlayPending;
    /**
     * Raised when a non-configuration instance is handed over and lowered again in onPause.
     */
    private boolean retainingConfig;
    /**
     * onCreate needs the layout to contain R.id.recycler, since this view is used without a null
     * check there and in several handlers.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh item of the options menu, held only while needRefresh is set, so its action view can
     * be expanded as a progress indicator.
     */
    private MenuItem refreshMenuItem;
    /**
     * Set when a refresh started before the menu item existed; onCreateOptionsMenu then expands
     * the item, and the flag survives recreation.
     */
    private boolean refreshAnimating;
    /**
     * Whether the options menu keeps the refresh item; set for expandable playlists.
     */
    private boolean needRefresh;
    /**
     * True while dialog 2 should be showing; both ways of closing the dialog clear it, and
     * onCreate uses it to choose the playlist max age.
     */
    boolean showingTrackInfo;
    /**
     * The list this screen shows. onServiceConnected may swap in the very object the service
     * plays, and the manager broadcasts may replace it entirely.
     */
    private Playlist playlist;
    private AdHelper pendingCacheRequest;
    /**
     * Looked up again on each refreshPlaybackUi and nulled in onStop, which also ends the
     * progressUpdater loop at its null check.
     */
    private SeekBar seekBar;
    /**
     * The time and title views are found on first use by their setters and then cached.
     */
    private TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * Nulled by playTrackAt and onStop; refreshPlaybackUi treats a null here as a reason to
     * rewrite the title from the service.
     */
    private TextView trackTitleView;
    /**
     * Play and pause share one slot in the controls; updatePlayPauseButtons shows exactly one of
     * them.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * -1 marks a label index that has not been read yet.
     */
    int themeIndex = -1;
    /**
     * Request code of a ringtone request waiting for the WRITE_SETTINGS or WRITE_EXTERNAL_STORAGE
     * permission
     */
    private int pendingRequestCode = -1;
    /**
     * Track index of a ringtone request waiting for the WRITE_SETTINGS or WRITE_EXTERNAL_STORAGE
     * permission
     */
    private int pendingTrackIndex = -1;
    /**
     * Read from PodcastPreferences in onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast reused by showToast, so a new message replaces the text of the visible toast
     * rather than queueing another.
     */
    private Toast toast = null;
    /**
     * Color used for the play, pause, prev and next icons and the time and title texts
     */
    private int accentColor = 0xDFFFFFFF;
    /**
     * Color used for the inactive shuffle and repeat icons
     */
    private int iconColor = 0xDFFFFFFF;
    /**
     * True between the playback connection's connect and disconnect callbacks; together with
     * bindPending it prevents a second bind.
     */
    private boolean serviceBound = false;
    /**
     * Set whenever bindService is called and cleared only in onStop, so it stays true after the
     * connection is made.
     */
    private boolean bindPending = false;
    /**
     * The feature switches for the context menu entries and the share icon all start true, and
     * nothing in this class changes them.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuIconEnabled = true;
    /**
     * Toggled every time the current time text is shown or hidden while paused
     */
    private boolean timeBlinkVisible = false;
    /**
     * Created with the activity on the main thread, so metadata callbacks post their dialog work
     * through it.
     */
    private final Handler uiHandler = new Handler();
    /**
     * Rotation read in onCreate; -1 until a display has been found.
     */
    private int displayRotation = -1;
    /**
     * Index requested by the launching intent; -1 when none is requested.
     */
    private int autoPlayTrack = -1;
    /**
     * Each run flips the current time text between visible and invisible, which makes the paused
     * time blink; it does nothing before the time view has been looked up.
     */
    private Runnable blinkTime = new Runnable()
    {
        @Override
        public void run()
        {
            if (currentTimeView != null)
            {
                currentTimeView.setVisibility(timeBlinkVisible ? View.VISIBLE : View.INVISIBLE);
                timeBlinkVisible = !timeBlinkVisible;
            }
        }
    };
    /**
     * Runs blinkTime repeatedly while paused. It is started from onServiceConnected, the Paused
     * state broadcast and a loaded playlist, and stopped by resetBlinkingTime.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(blinkTime);
    /**
     * Binds to AudioService. The connect callback fetches the service, redraws the controls,
     * settles which playlist object both sides use and then runs any pending auto-play, which
     * needs the service to hold the right list.
     */
    private ServiceConnection playbackConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder)
        {
            // The binder carries a reference to its service; the cast requires the bound service
            // to be an AudioService.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;

            refreshPlaybackUi();

            // A session paused on this screen's list restarts the blinking that onStop stopped.
            if (audioService != null && isPlayingCurrentPlaylist()
                    && audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
            {
                if (blinkTimer != null)
                {
                    blinkTimer.start();
                }
            }
            if (playlist != null && audioService != null)
            {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A non-empty service list holds live playback state. It wins when it is the same
                // playlist, so the screen shows the service's current index; a different list is
                // left alone.
                if (servicePlaylist != null && servicePlaylist.size() != 0)
                {
                    // The service is active, use its playlist if it is the same one
                    if (playlist.isSamePlaylist(servicePlaylist))
                    {
                        // Sharing one object keeps the adapter, the shuffle code and the service
                        // on the same order and current index.
                        playlist = servicePlaylist;
                        audioService.retryCount = 0;
                        audioService.setPlaylistModified(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                else
                {
                    // An idle service, with no list or an empty one, takes this screen's playlist.
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    audioService.setPlaylistModified(false);
                }

                // An explicit track request takes precedence over the generic auto-play of track
                // 0, and each is consumed here once.
                if (autoPlayTrack >= 0)
                {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending)
                {
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }

            // The indicators read the saved modes first and fall back to the playlist or the
            // service.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            serviceBound = false;
        }
    };
    /**
     * Binds to AudioCacheService; a connect sets up its cache files and starts a cache sync, and a
     * disconnect drops the pending request.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder)
        {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;

            // Both file calls run before startCacheSync, so the sync task reads cache entries
            // after both have been applied.
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.mergeFile("Audio620619_cache.dat");
            // Nothing starts unless the playlist is present as well; a playlist that arrives later
            // starts its own sync from refreshList.
            startCacheSync();
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            cacheBound = false;
            pendingCacheRequest = null;
        }
    };
    /**
     * Updates the seek bar and the current time text every second while playing
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            // Each run schedules itself again 1000 ms later only while the service reports
            // playing, so a pause or stop ends the loop; refreshPlaybackUi starts it again.
            if (audioService != null)
            {
                // onStop nulls seekBar, so this check also ends the loop once the activity is
                // stopped.
                if (seekBar == null)
                {
                    return;
                }
                int currentTime = audioService.getCurrentPosition();
                // -1 means the service has no position to report; the text then reads 0:00.
                if (currentTime != -1)
                {
                    seekBar.setProgress(currentTime);
                    setCurrentTime(TimeFormatter.format(currentTime));
                }
                else
                {
                    seekBar.setProgress(currentTime);
                    setCurrentTime("0:00");
                }
                if (audioService.isPlaying())
                {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * Builds a "Listening to ..." string for sharing an audio item
     *
     * @param item an audio item
     * @return the text to share
     */
    private String buildNowPlayingText(AudioItem item)
    {
        // Example: title Song with artist Band gives "Song (Band)", and with album Tour as well it
        // gives "Song (Band, Tour)"; a web link then adds a space and its URL. An untitled item
        // falls back to its URL, and a null item or one with neither gives an empty string; the
        // result is always wrapped in the listening_to string.
        String s = "";
        if (item != null)
        {
            String title = item.title;
            if (title != null && title.length() > 0)
            {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // The parenthesis lists the present parts in artist, album, year order, separated
                // by commas; missing parts leave no stray comma.
                if (hasArtist || hasAlbum || hasYear)
                {
                    title += " (";
                    if (hasArtist)
                    {
                        title += artist;
                        if (hasAlbum)
                        {
                            title += ", " + album;
                        }
                        if (hasYear)
                        {
                            title += ", " + year;
                        }
                    }
                    else if (hasAlbum)
                    {
                        title += album;
                        if (hasYear)
                        {
                            title += ", " + year;
                        }
                    }
                    else if (hasYear)
                    {
                        title += year;
                    }
                    title += ")";
                }
                // Only web-link items add their URL to a titled text; for untitled items the URL
                // is the whole text.
                if (item.isWebLink())
                {
                    if (title.length() > 0)
                    {
                        title += " ";
                    }
                    title += item.url;
                }
                s = title;
            }
            else
            {
                String uri = item.url;
                if (uri != null && uri.length() > 0)
                {
                    s = item.url;
                }
            }
        }
        return getString(R.string.listening_to, s);
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio620619_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    /**
     * Returns "audio_event".
     */
    private static String getEventName()
    {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Lookup order is saved preference, then this playlist, then the service, then OFF. Because
     * loadSavedRepeatMode supplies OFF as its default, the later fallbacks apply only when the
     * preferences object is null.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode repeatMode = loadSavedRepeatMode();
        if (repeatMode == null)
        {
            if (playlist != null)
            {
                repeatMode = playlist.repeatMode;
            }
            else if (audioService != null)
            {
                repeatMode = audioService.getRepeatMode();
            }
            else
            {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Same order as getRepeatMode, with SEQUENTIAL as the stored default and the last fallback.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode shuffleMode = loadSavedShuffleMode();
        if (shuffleMode == null)
        {
            if (playlist != null)
            {
                shuffleMode = playlist.shuffleMode;
            }
            else if (audioService != null)
            {
                shuffleMode = audioService.getShuffleMode();
            }
            else
            {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Handle toolbar button clicks
     *
     * @param view the clicked view
     */
    @Override
    public void onClick(View view)
    {
        if (view == null)
        {
            return;
        }
        int id = view.getId();
        if (id == R.id.play)
        {
            // Play first hands the service this screen's playlist, so it plays this list, starting
            // at the playlist's current index, or at 0 without a playlist; player type 0 is sent
            // each time.
            if (audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.retryCount = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null,
                        this, audioService.getClass());
                intent.putExtra("com.rennonor.lagudjremix.lengkap.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.rennonor.lagudjremix.lengkap.extra.PLAYER_TYPE",
                        0);
                startService(intent);
                getEventName();
                getActivityTitleForAnalytics();
            }
        }
        else if (id == R.id.pause)
        {
            // Pause and stop are sent through startService with the service's own action strings
            // and do nothing before the service has connected.
            if (audioService != null)
            {
                Intent intent = new Intent(audioService.getPauseAction(), null,
                        this, audioService.getClass());
                startService(intent);
            }
        }
        else if (id == R.id.stop)
        {
            if (audioService != null)
            {
                Intent intent = new Intent(audioService.getStopAction(), null,
                        this, audioService.getClass());
                startService(intent);
            }
        }
        else if (id == R.id.prev)
        {
            // While the service plays this list, prev and next go to the service; otherwise they
            // only move the playlist's current index and redraw the rows, so the next play starts
            // from there.
            if (isPlayingCurrentPlaylist())
            {
                Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
            }
            else if (playlist != null)
            {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.next)
        {
            if (isPlayingCurrentPlaylist())
            {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            }
            else if (playlist != null)
            {
                playlist.next(Playlist.AdvanceType.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.indicator_shuffle)
        {
            // Shuffle toggles between the two modes and announces the new one in a toast.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
            {
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
            }
            else
            {
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (id == R.id.indicator_repeat)
        {
            // Cycle OFF -> ONE_TRACK -> ALL_TRACKS -> OFF
            Playlist.RepeatMode repeatMode = getRepeatMode();
            switch (repeatMode)
            {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF,
                            getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // The menu item id carries the track position and the group id carries the action, as set
        // up in onItemContextMenu. An id of -1 has no position and goes to the superclass.
        int position = item.getItemId();
        if (position != -1)
        {
            int groupId = item.getGroupId();
            switch (groupId)
            {
                // Track info stores the item and opens the progress dialog; onPrepareDialog for id
                // 3 then starts the lookup.
                case 6:
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null)
                        {
                            pendingItem = audioItem;
                            showDialog(3);
                        }
                    }
                    break;

                // Ringtone, notification and alarm share one path: codes 1, 2 and 3 first pass
                // through the WRITE_SETTINGS step when settings cannot be written, then through
                // the storage permission, and end in setRingtone.
                case 1:
                    if (ringtoneEnabled)
                    {
                        if (canWriteSettings())
                        {
                            requestStoragePermissionThenSet(1, position);
                        }
                        else
                        {
                            requestWriteSettingsThenSet(1, position);
                        }
                    }
                    break;

                case 2:
                    if (notificationEnabled)
                    {
                        if (canWriteSettings())
                        {
                            requestStoragePermissionThenSet(2, position);
                        }
                        else
                        {
                            requestWriteSettingsThenSet(2, position);
                        }
                    }
                    break;

                case 3:
                    if (alarmEnabled)
                    {
                        if (canWriteSettings())
                        {
                            requestStoragePermissionThenSet(3, position);
                        }
                        else
                        {
                            requestWriteSettingsThenSet(3, position);
                        }
                    }
                    break;

                // Share sends the built text as plain text, falling back to the app label when the
                // text is empty; a missing playlist or item only shows a toast.
                case 4:
                    if (shareEnabled)
                    {
                        Intent shareIntent = null;
                        if (playlist != null)
                        {
                            AudioItem audioItem = playlist.getItem(position);
                            if (audioItem != null)
                            {
                                String text = buildNowPlayingText(audioItem);
                                if (text.length() == 0)
                                {
                                    text = getString(R.string.listening_to,
                                            AppLabels.getLabel(this, themeIndex));
                                }
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                            }
                            else
                            {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null)
                        {
                            startActivity(shareIntent);
                        }
                    }
                    break;

                case 11:
                    // Download the track and play it when the download is done
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                        {
                            // Each pending intent gets its own request code. With flags 0,
                            // getService returns an existing PendingIntent that matches by action,
                            // data and component, keeping its earlier extras, so a shared code
                            // could start the wrong track.
                            int requestCode = RequestCodeGenerator.next();
                            Playlist currentPlaylist = playlist;
                            String title = audioItem.title;
                            Intent playIntent = new Intent("com.rennonor.lagudjremix.lengkap.audio.action.PLAY",
                                    null, this, AudioService.class);
                            playIntent.putExtra("com.rennonor.lagudjremix.lengkap.extra.TRACK_INDEX", position);
                            playIntent.putExtra("com.rennonor.lagudjremix.lengkap.extra.PLAYER_TYPE", 0);
                            if (currentPlaylist != null)
                            {
                                playIntent.putExtra("com.rennonor.lagudjremix.lengkap.extra.PLAYLIST_ID",
                                        currentPlaylist.id);
                            }
                            playIntent.putExtra("com.rennonor.lagudjremix.lengkap.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio620619_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty())
                            {
                                playIntent.putExtra("com.rennonor.lagudjremix.lengkap.extra.TITLE", title);
                            }
                            // The playlist load intent travels inside the play intent as a pending
                            // intent, naming the same JSON file that savePlaylist and
                            // loadPlaylistWithMaxAge use.
                            Intent loadIntent = Audio620619_PlaylistManager.createLoadIntent(this,
                                    "Audio620619_playlist.json");
                            playIntent.putExtra("com.rennonor.lagudjremix.lengkap.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, RequestCodeGenerator.next(), loadIntent, 0));
                            PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                            if (autoplayIntent != null)
                            {
                                // A connected cache service takes the download directly; otherwise
                                // a DOWNLOAD intent starts the service with the same URL, the
                                // autoplay flag and the autoplay intent.
                                if (audioCacheService != null)
                                {
                                    audioCacheService.startDownload(audioItem.url, false, true, autoplayIntent);
                                }
                                else
                                {
                                    Intent intent = new Intent("com.rennonor.lagudjremix.lengkap.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.rennonor.lagudjremix.lengkap.extra.FROM_URI", audioItem.url);
                                    intent.putExtra("com.rennonor.lagudjremix.lengkap.extra.AUTOPLAY", true);
                                    intent.putExtra("com.rennonor.lagudjremix.lengkap.extra.AUTOPLAY_INTENT",
                                            autoplayIntent);
                                    startService(intent);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                                break;
                            }
                            // Reached only when no autoplay pending intent could be made; the
                            // break above skips it on success.
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                    break;

                // Download without playing: queued on a connected cache service, or sent as a
                // DOWNLOAD intent with AUTOPLAY false. Live streams and items that are not
                // downloadable are skipped.
                case 12:
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                        {
                            if (audioCacheService == null)
                            {
                                Intent intent = new Intent("com.rennonor.lagudjremix.lengkap.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.rennonor.lagudjremix.lengkap.extra.FROM_URI", audioItem.url);
                                intent.putExtra("com.rennonor.lagudjremix.lengkap.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                            else
                            {
                                audioCacheService.queueDownload(audioItem.url);
                            }
                        }
                    }
                    break;

                // Cancelling needs a connected cache service; without one nothing happens.
                case 13:
                    if (playlist != null && audioCacheService != null)
                    {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null)
                        {
                            audioCacheService.cancelDownload(audioItem.url);
                        }
                    }
                    break;

                // Both ids play the track at this position.
                case 14:
                case 15:
                    playTrackAt(position);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;

                // Pause and stop apply only when the service plays this same list and this row is
                // its current track; otherwise the choice has no effect.
                case 16:
                    if (audioService != null
                            && playlist != null
                            && playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrentIndex(position))
                    {
                        audioService.retryCount = 0;
                        audioService.setPlaylistModified(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null, this,
                                audioService.getClass());
                        startService(intent);
                    }
                    break;

                case 17:
                    if (audioService != null
                            && playlist != null
                            && playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrentIndex(position))
                    {
                        audioService.retryCount = 0;
                        audioService.setPlaylistModified(false);
                        Intent intent = new Intent(audioService.getStopAction(), null, this,
                                audioService.getClass());
                        startService(intent);
                    }
                    break;

                // Restart from the beginning. The current track of the playing list also seeks to
                // 0. Any track's saved cache progress goes back to 0 when the cache service is
                // connected, and the rows are redrawn only if something changed.
                case 18:
                    if (audioService != null && playlist != null)
                    {
                        boolean needsRefresh = false;
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
                        {
                            audioService.retryCount = 0;
                            audioService.setPlaylistModified(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null)
                            {
                                audioCacheService.setProgress(playlist.getUrl(position), 0);
                            }
                            needsRefresh = true;
                        }
                        else if (audioCacheService != null)
                        {
                            audioCacheService.setProgress(playlist.getUrl(position), 0);
                            needsRefresh = true;
                        }
                        if (needsRefresh)
                        {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                            {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                // Deletes the downloaded file through the connected cache service or, without one,
                // through a DELETE intent.
                case 19:
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null)
                        {
                            if (audioCacheService == null)
                            {
                                Intent intent = new Intent("com.rennonor.lagudjremix.lengkap.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.rennonor.lagudjremix.lengkap.extra.FROM_URI", audioItem.url);
                                startService(intent);
                            }
                            else
                            {
                                audioCacheService.deleteDownload(audioItem.url);
                            }
                        }
                    }
                    break;

                // Unknown groups go to the superclass; each handled group returns true.
                default:
                    return super.onContextItemSelected(item);
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * @param savedInstanceState a Bundle with the activity's previous state
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Must exist before onStart registers the receivers with it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio620619_activity_title);

        // The stub is replaced by the music_controls layout; NO_ID keeps the id declared by the
        // layout's root instead of overriding it.
        ViewStub stub = findViewById(R.id.music_controls);
        if (stub != null)
        {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null)
            {
                stub.setVisibility(View.GONE);
            }
        }

        // Play and pause are kept in fields because updatePlayPauseButtons toggles them; the other
        // controls only need this activity as their click listener.
        if (playButton == null)
        {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null)
        {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }

        ImageButton button = findViewById(R.id.prev);
        if (button != null)
        {
            button.setOnClickListener(this);
        }
        button = findViewById(R.id.next);
        if (button != null)
        {
            button.setOnClickListener(this);
        }
        button = findViewById(R.id.indicator_shuffle);
        if (button != null)
        {
            button.setOnClickListener(this);
        }
        button = findViewById(R.id.indicator_repeat);
        if (button != null)
        {
            button.setOnClickListener(this);
        }

        // setHasFixedSize tells RecyclerView that adapter changes do not alter its own size, so it
        // can skip relayout of itself.
        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Read only once; any value other than -1 means a label index is already known.
        if (themeIndex == -1)
        {
            themeIndex = AppLabels.getDefaultIndex(this);
        }

        // Set when a track info lookup was under way before recreation; like an open info dialog,
        // it makes onCreate load the playlist with no max age.
        boolean showingTrackInfoOnCreate = false;
        if (savedInstanceState != null)
        {
            // Keys mirror those written in onSaveInstanceState; a restored status text is put back
            // into the title at once.
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastMetadataHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null)
            {
                showingTrackInfoOnCreate = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
            {
                setTrackTitle(statusText);
            }
            // The refresh flags come back too, so onCreateOptionsMenu can resume the refresh
            // animation after recreation.
            refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistIsExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null && savedInstanceState == null)
        {
            // -1 means no track was requested. refreshList or onServiceConnected consumes a
            // requested track once; a recreated screen has consumed it already.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;

        // While the manager is already loading or expanding, its result broadcast will supply the
        // playlist, so only the flags and the refresh animation are set up here.
        if (!Audio620619_PlaylistManager.isLoadingOrExpanding(this))
        {
            playlistIsExpandable = Playlist.isExpandable(this, R.array.Audio620619_track_types,
                    R.array.Audio620619_track_files);
            if (playlistIsExpandable)
            {
                needRefresh = true;
                // 86400000 ms is 24 hours; a max age of 0 is passed while track info is showing or
                // loading.
                loadPlaylistWithMaxAge(!showingTrackInfo && !showingTrackInfoOnCreate ? 86400000L : 0L);
            }
            else
            {
                // A playlist that cannot be expanded is built directly from the resource arrays,
                // using the same id and owner as expandPlaylist.
                Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                playlistExpander.id = "Audio620619/playlist_0";
                Playlist.PlaylistExpander tracksExpander = playlistExpander.fromResources(this,
                        R.array.Audio620619_track_files, R.array.Audio620619_track_titles,
                        R.array.Audio620619_track_descriptions, R.array.Audio620619_track_types);
                tracksExpander.loadType = Playlist.PlaylistLoadType.AUTOMATIC;
                tracksExpander.shuffleMode = getShuffleMode();
                tracksExpander.repeatMode = getRepeatMode();
                tracksExpander.ownerClassName = getClass().getName();
                playlist = tracksExpander.build();
                refreshList();
            }
        }
        else
        {
            // A recreated screen already has both flags from the bundle.
            if (savedInstanceState == null)
            {
                needRefresh = playlistIsExpandable = Playlist.isExpandable(this,
                        R.array.Audio620619_track_types, R.array.Audio620619_track_files);
            }
            if (Audio620619_PlaylistManager.isExpanding(this))
            {
                startRefreshAnimation();
            }
        }

        // Make the volume keys control the music stream
        setVolumeControlStream(android.media.AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, findViewById(R.id.contentAdLayout));

        // The display rotation is recorded once per creation.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
        {
            displayRotation = display.getRotation();
        }

        // -1 asks applyToolbarTheme to take the colors from the toolbar theme until a swatch
        // arrives.
        applyToolbarTheme(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;
        // Managed dialogs: 2 is the track info dialog and 3 the indeterminate progress shown while
        // metadata loads; onPrepareDialog supplies the content of both.
        switch (id)
        {
            case 2:
                // Kept in trackInfoView so onPrepareDialog and onSaveInstanceState can reach its
                // children.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok,
                                new DialogInterface.OnClickListener()
                                {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which)
                                    {
                                        // Both ways of closing, OK and cancel, clear the flag so
                                        // the dialog is no longer saved as showing.
                                        showingTrackInfo = false;
                                    }
                                }
                        )
                        .setOnCancelListener(new DialogInterface.OnCancelListener()
                         {
                             @Override
                             public void onCancel(DialogInterface dialog)
                             {
                                 showingTrackInfo = false;
                             }
                         }
                        ).create();
                break;

            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling stops the running lookup and removes the dialog, so the next request
                // builds a fresh one; with no loader running, the fields stay as they are.
                progressDialog.setOnCancelListener(
                        new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                // Stop loading the metadata
                                if (metadataLoader != null)
                                {
                                    metadataLoader.cancel(true);
                                    metadataLoader = null;
                                    pendingItem = null;
                                    removeDialog(3);
                                }
                            }
                        });
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        // With the icon enabled, share always sits in the action bar; otherwise the item is
        // removed from the menu.
        if (shareMenuIconEnabled)
        {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null)
            {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        // Keep a reference to the refresh item so its progress can be shown
        if (needRefresh)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            // A refresh that started before the menu existed is shown now.
            if (refreshAnimating)
            {
                startRefreshAnimation();
            }
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy()
    {
        // The metadata task is cancelled, and the item and service references are dropped.
        if (metadataLoader != null)
        {
            metadataLoader.cancel(true);
            metadataLoader = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled;
        switch (item.getItemId())
        {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            // Refresh stores the list position first and then asks the manager to rebuild the
            // playlist; the result arrives as a PLAYLIST_EXPANDED broadcast.
            case R.id.refresh:
                saveListState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            // The repeat menu choices need a playlist; without one they are left to the
            // superclass.
            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;

            case R.id.repeat_mode_off:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;

            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;

            // Share prefers the service's now playing text while a track is prepared, skipping the
            // no_track placeholder and adding the URL of a web-link item. Without a prepared track
            // it builds the text from the playlist's current item, and an empty result becomes the
            // app label.
            case R.id.share:
                String listeningToText = "";
                if (audioService != null && audioService.isPrepared())
                {
                    String titleText = audioService.getNowPlayingText();
                    if (titleText != null && titleText.length() > 0 && !titleText.equals(getString(R.string.no_track)))
                    {
                        listeningToText = getString(R.string.listening_to, titleText);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isWebLink())
                    {
                        if (listeningToText.length() > 0)
                        {
                            listeningToText += " ";
                        }
                        listeningToText += currentItem.url;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                {
                    listeningToText = buildNowPlayingText(playlist.getCurrentItem());
                }

                if (listeningToText.length() == 0)
                {
                    listeningToText = getString(R.string.listening_to,
                            AppLabels.getLabel(this, themeIndex));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, listeningToText);
                startActivity(shareIntent);
                handled = true;
                break;

            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;

            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;

            // Stop is reported as handled even when the service has not connected.
            case R.id.stop:
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;

            default:
                handled = false;
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause()
    {
        // The list position, player state and current track are written on each pause;
        // restoreListScrollPosition reads the position back.
        super.onPause();
        saveListState();
        retainingConfig = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        // Dialog 2 is filled only while showingTrackInfo is set and its view exists.
        if (id == 2)
        {
            if (showingTrackInfo && trackInfoView != null)
            {
                TextView textView;
                View view;

                // The title is always shown, with a placeholder when it is missing.
                textView = trackInfoView.findViewById(R.id.title_text);
                if (textView != null)
                {
                    String titleText = trackInfoTitle;
                    if (titleText == null || titleText.length() == 0)
                    {
                        titleText = getString(R.string.track_has_no_title);
                    }
                    textView.setText(titleText);
                }

                // Artist, album, year, stream statistics and description all follow the same
                // show-or-hide pattern; a view missing from the layout is skipped.
                view = trackInfoView.findViewById(R.id.artist_heading);
                View view2 = trackInfoView.findViewById(R.id.artist_line);
                textView = trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                {
                    if (view != null)
                    {
                        view.setVisibility(View.VISIBLE);
                    }
                    if (view2 != null)
                    {
                        view2.setVisibility(View.VISIBLE);
                    }
                    if (textView != null)
                    {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (view != null)
                    {
                        view.setVisibility(View.GONE);
                    }
                    if (view2 != null)
                    {
                        view2.setVisibility(View.GONE);
                    }
                    if (textView != null)
                    {
                        textView.setVisibility(View.GONE);
                    }
                }

                view = trackInfoView.findViewById(R.id.album_heading);
                view2 = trackInfoView.findViewById(R.id.album_line);
                textView = trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                {
                    if (view != null)
                    {
                        view.setVisibility(View.VISIBLE);
                    }
                    if (view2 != null)
                    {
                        view2.setVisibility(View.VISIBLE);
                    }
                    if (textView != null)
                    {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (view != null)
                    {
                        view.setVisibility(View.GONE);
                    }
                    if (view2 != null)
                    {
                        view2.setVisibility(View.GONE);
                    }
                    if (textView != null)
                    {
                        textView.setVisibility(View.GONE);
                    }
                }

                view = trackInfoView.findViewById(R.id.year_heading);
                view2 = trackInfoView.findViewById(R.id.year_line);
                textView = trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0)
                {
                    if (view != null)
                    {
                        view.setVisibility(View.VISIBLE);
                    }
                    if (view2 != null)
                    {
                        view2.setVisibility(View.VISIBLE);
                    }
                    if (textView != null)
                    {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (view != null)
                    {
                        view.setVisibility(View.GONE);
                    }
                    if (view2 != null)
                    {
                        view2.setVisibility(View.GONE);
                    }
                    if (textView != null)
                    {
                        textView.setVisibility(View.GONE);
                    }
                }

                view = trackInfoView.findViewById(R.id.shoutcast_heading);
                view2 = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                {
                    if (view != null)
                    {
                        view.setVisibility(View.VISIBLE);
                    }
                    if (view2 != null)
                    {
                        view2.setVisibility(View.VISIBLE);
                    }
                    if (textView != null)
                    {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (view != null)
                    {
                        view.setVisibility(View.GONE);
                    }
                    if (view2 != null)
                    {
                        view2.setVisibility(View.GONE);
                    }
                    if (textView != null)
                    {
                        textView.setVisibility(View.GONE);
                    }
                }

                view = trackInfoView.findViewById(R.id.description_heading);
                view2 = trackInfoView.findViewById(R.id.description_line);
                textView = trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                {
                    if (view != null)
                    {
                        view.setVisibility(View.VISIBLE);
                    }
                    if (view2 != null)
                    {
                        view2.setVisibility(View.VISIBLE);
                    }
                    if (textView != null)
                    {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        // Restore the scroll position once the layout is done
                        final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null)
                        {
                            scrollView.post(
                                    new Runnable()
                                    {
                                        @Override
                                        public void run()
                                        {
                                            scrollView.scrollTo(0, trackInfoScrollY);
                                        }
                                    });
                        }
                    }
                }
                else
                {
                    if (view != null)
                    {
                        view.setVisibility(View.GONE);
                    }
                    if (view2 != null)
                    {
                        view2.setVisibility(View.GONE);
                    }
                    if (textView != null)
                    {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == 3)
        {
            // Dialog 3 starts the lookup for pendingItem. Live streams query stream statistics
            // unless this URL already came back empty, assets read their tags through a file
            // descriptor, and other items use a remote task; each branch either starts a task
            // whose callback shows dialog 2, or shows dialog 2 or removes dialog 3 itself.
            final AudioItem requestItem = pendingItem;
            if (requestItem != null)
            {
                // Live streams have no tags, so only stream statistics are fetched.
                if (requestItem.type.isLiveStream())
                {
                    if (hasNewMetadata(requestItem.url))
                    {
                        pendingItem = requestItem;
                        ShoutcastMetadataCallback callback = new ShoutcastMetadataCallback()
                        {
                            @Override
                            public void onMetadataLoaded(ShoutcastMetadata metadata)
                            {
                                showTrackInfo(requestItem, metadata);
                            }
                        };
                        LiveStreamInfoTask task = new LiveStreamInfoTask(callback);
                        metadataLoader = task;
                        task.execute(requestItem.url);
                        return;
                    }
                    // A stream known to have no metadata skips the query and shows the item's own
                    // fields.
                    showTrackInfo(requestItem, ShoutcastMetadata.empty());
                    return;
                }
                pendingItem = requestItem;
                // The callback clears the loader state at once, then posts to the main thread to
                // swap the dialogs. Metadata values replace the item's artist, album and year; a
                // null result keeps the item's own values.
                TrackMetadataListener callback = new TrackMetadataListener()
                {
                    @Override
                    public void onMetadataLoaded(final TrackMetadata metadata)
                    {
                        metadataLoader = null;
                        pendingItem = null;
                        if (uiHandler != null)
                        {
                            uiHandler.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    removeDialog(3);
                                    trackInfoTitle = requestItem.title;
                                    trackInfoArtist = metadata != null ? metadata.getArtist() : requestItem.artist;
                                    trackInfoAlbum = metadata != null ? metadata.getAlbum() : requestItem.album;
                                    trackInfoYear = metadata != null ? metadata.getYear() : requestItem.year;
                                    trackInfoShoutcast = "";
                                    trackInfoDescription = requestItem.description;
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(2);
                                }
                            });
                        }
                    }
                };
                // Assets are read from the APK through getAssets, not by URL.
                if (requestItem.isAsset())
                {
                    AssetMetadataTask task = new AssetMetadataTask(callback);
                    metadataLoader = task;
                    try
                    {
                        // Asset tracks are stored in the playlist's folder
                        String uri = requestItem.url;
                        // Example: folder "music" and uri "a.mp3" open the asset "music/a.mp3"; a
                        // null or empty folder, or a playlist not yet loaded again after
                        // recreation, opens the uri itself.
                        String audioFolder = playlist != null ? playlist.audioFolder : null;
                        String assetFilename = audioFolder != null && !"".equals(audioFolder)
                                ? audioFolder + "/" + uri : uri;
                        // openFd throws an IOException when the asset cannot be opened; the catch
                        // then shows the item's own fields.
                        task.execute(getAssets().openFd(assetFilename));
                        return;
                    }
                    catch (IOException ie)
                    {
                        ie.printStackTrace();
                        metadataLoader = null;
                        pendingItem = null;
                        if (uiHandler != null)
                        {
                            uiHandler.post(
                                    new Runnable()
                                    {
                                        @Override
                                        public void run()
                                        {
                                            showTrackInfo(requestItem, ShoutcastMetadata.empty());
                                        }
                                    });
                        }
                        return;
                    }
                }
                RemoteTrackInfoTask task = new RemoteTrackInfoTask(callback);
                metadataLoader = task;
                task.execute(requestItem.url);
                return;
            }
            // With no item there is nothing to load. The removal is posted because the dialog is
            // still being shown by the current showDialog call.
            if (uiHandler != null)
            {
                uiHandler.post(
                        new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                removeDialog(3);
                            }
                        });
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Each time the menu opens, the submenu entries matching the current modes are checked;
        // repeat modes other than ONE_TRACK and ALL_TRACKS check the off entry.
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null)
        {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null)
            {
                int shuffleModeID = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                item = subMenu.findItem(shuffleModeID);
                if (item != null)
                {
                    item.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null)
        {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null)
            {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int repeatModeID = R.id.repeat_mode_off;
                switch (repeatMode)
                {
                    case ONE_TRACK:
                        repeatModeID = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeatModeID = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                item = subMenu.findItem(repeatModeID);
                if (item != null)
                {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults)
    {
        // Codes 1, 2 and 3 are those sent by requestStoragePermissionThenSet and map to the
        // ringtone, notification and alarm types; the track comes from pendingTrackIndex. An empty
        // result array means the request was cancelled.
        switch (requestCode)
        {
            case 1:
                // If request is cancelled, the result array is empty
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The stored request is cleared whatever the outcome, including codes passed to the
        // superclass.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();

        // Only expandable playlists are refreshed here. The manager's saved status decides between
        // expanding again and loading the saved file with a 24-hour max age.
        if (playlistIsExpandable)
        {
            AdManager.refreshAds();
            PlaylistStatus status = Audio620619_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED)
            {
                loadPlaylistWithMaxAge(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * @param outState a bundle used to persist activity state across re-creation
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // Keys match the reads in onCreate.
        if (pendingItem != null)
        {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastMetadataHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is read from the live dialog only while it shows; otherwise no
        // TrackInfoScrollY is written and onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollview = trackInfoView.findViewById(R.id.scrollview);
            if (scrollview != null)
            {
                trackInfoScrollY = scrollview.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", refreshAnimating);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistIsExpandable);

        outState.putString("StatusText", statusText);
    }

    @Override
    public void onStart()
    {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // bindPending stops a second bind while one is outstanding; the bind intent carries the
        // START action and player type 0.
        if (!serviceBound && !bindPending)
        {
            bindPending = true;
            Intent bindIntent = new Intent("com.rennonor.lagudjremix.lengkap.audio.action.START", null,
                    this, AudioService.class);
            bindIntent.putExtra("com.rennonor.lagudjremix.lengkap.extra.PLAYER_TYPE", 0);
            bindService(bindIntent, playbackConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound on each start that finds it unbound; onStop unbinds it.
        if (!cacheBound)
        {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered only after onStop cleared it, so a start without
        // a matching stop does not register it twice.
        if (audioServiceReceiver == null)
        {
            IntentFilter iFilter = new IntentFilter("com.rennonor.lagudjremix.lengkap.broadcast.STATE_CHANGED");
            iFilter.addAction("com.rennonor.lagudjremix.lengkap.broadcast.NOW_PLAYING_TEXT_CHANGED");
            iFilter.addAction("com.rennonor.lagudjremix.lengkap.broadcast.POSITION_CHANGED");
            iFilter.addAction("com.rennonor.lagudjremix.lengkap.broadcast.TRACK_CHANGED");
            iFilter.addAction("com.rennonor.lagudjremix.lengkap.broadcast.ERROR");
            iFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
            {
                broadcastManager.registerReceiver(audioServiceReceiver, iFilter);
            }
        }

        if (setRingtoneReceiver == null)
        {
            IntentFilter iFilter = new IntentFilter("com.rennonor.lagudjremix.lengkap.SetRingtoneService.RINGTONE_SET");
            iFilter.addAction("com.rennonor.lagudjremix.lengkap.SetRingtoneService.ERROR");
            iFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
            {
                broadcastManager.registerReceiver(setRingtoneReceiver, iFilter);
            }
        }

        if (playlistManagerReceiver == null)
        {
            IntentFilter iFilter = new IntentFilter("com.rennonor.lagudjremix.lengkap.Audio620619.PlaylistManager.broadcast.PLAYLIST_LOADED");
            iFilter.addAction("com.rennonor.lagudjremix.lengkap.Audio620619.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            iFilter.addAction("com.rennonor.lagudjremix.lengkap.Audio620619.PlaylistManager.broadcast.PLAYLIST_SAVED");
            iFilter.addAction("com.rennonor.lagudjremix.lengkap.Audio620619.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            iFilter.addAction("com.rennonor.lagudjremix.lengkap.Audio620619.PlaylistManager.broadcast.ERROR");
            iFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
            {
                broadcastManager.registerReceiver(playlistManagerReceiver, iFilter);
            }
        }

        // Redraws the controls from whatever service state is known; with no service yet, they
        // show the idle state.
        refreshPlaybackUi();
    }

    @Override
    public void onStop()
    {
        super.onStop();

        // An expandable playlist is saved unless the manager is already saving or expanding.
        if (playlistIsExpandable && !Audio620619_PlaylistManager.isSavingOrExpanding(this))
        {
            savePlaylist();
        }

        // Cancelling makes the sync loop stop at its next isCancelled check and keeps
        // onPostExecute from redrawing.
        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // A binding is unbound whether it has completed, is still pending or has lost its
        // service, so the next start binds again.
        if (serviceBound || bindPending)
        {
            // Both flags are cleared so the next onStart binds again.
            unbindService(playbackConnection);
            serviceBound = false;
            bindPending = false;
        }
        unbindService(cacheConnection);
        cacheBound = false;

        if (audioServiceReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null)
        {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null)
        {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // onServiceConnected starts the blinking again after a restart.
        resetBlinkingTime();

        // Nulling these ends progressUpdater and makes the next refreshPlaybackUi look up both
        // views and rewrite the title.
        trackTitleView = null;
        seekBar = null;

        // Collapses the refresh action view and clears refreshAnimating.
        stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int swatchColor)
    {
        // -1 means no background color, so the controls keep their current background; the swatch
        // color is passed on, where -1 again means the theme decides.
        if (backgroundColor != -1)
        {
            toolbarColor = backgroundColor;
            LinearLayout controls = findViewById(R.id.music_controls);
            if (controls != null)
            {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarTheme(swatchColor);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isParentReachable()
    {
        return parentChecker.isParentReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    /**
     * Processes the result of the WRITE_SETTINGS permission screen opened when the
     * user attempted to set a ringtone
     *
     * @param requestCode a value passed to startActivityForResult()
     * @param resultCode  a value returned by the sub-activity
     * @param data        extra data
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // 50 is the code used when opening the WRITE_SETTINGS screen in
        // requestWriteSettingsThenSet. The result code is not used; the permission is checked
        // again instead, and the ringtone request either continues at the storage step or is
        // dropped.
        if (requestCode == 50)
        {
            if (canWriteSettings())
            {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1)
                {
                    requestStoragePermissionThenSet(pendingRequestCode, pendingTrackIndex);
                }
            }
            else
            {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Places the music controls in a toolbar at the top of the content view
     */
    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    /**
     * Asks the ringtone service to set a playlist track as a ringtone, notification or alarm sound
     *
     * @param audioItemIndex an index in the playlist
     * @param type           1 for a ringtone, 2 for a notification sound, 4 for an alarm sound
     */
    private void setRingtone(int audioItemIndex, int type)
    {
        // Checks run in order: mounted external storage, a playlist, a valid index, an item that
        // is not a live stream, and telephony for the ringtone type; each failure ends with a
        // toast.
        if (!hasExternalStorage())
        {
            String message = getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeLabel(type));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            return;
        }
        if (playlist != null)
        {
            AudioItem audioItem = null;
            if (playlist.isValidIndex(audioItemIndex))
            {
                audioItem = playlist.getItem(audioItemIndex);
            }
            if (audioItem != null)
            {
                // Live streams cannot be ringtones
                if (audioItem.type.isLiveStream())
                {
                    String message = getString(R.string.unable_to_set_live_stream,
                            getRingtoneTypeLabel(type));
                    Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    return;
                }
                if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE)
                {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    return;
                }
                // SetRingtoneService does the work with the item, the playlist's audio folder and
                // the type; its result broadcasts reach SetRingtoneReceiver.
                Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("com.rennonor.lagudjremix.lengkap.SetRingtoneService.AUDIO_ITEM", audioItem);
                intent.putExtra("com.rennonor.lagudjremix.lengkap.SetRingtoneService.AUDIO_FOLDER", playlist.audioFolder);
                intent.putExtra("com.rennonor.lagudjremix.lengkap.SetRingtoneService.RINGTONE_TYPE", type);
                startService(intent);
            }
            else
            {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    private void setTotalTime(String text)
    {
        // Found on first use and cached, like the current time and title views.
        if (totalTimeView == null)
        {
            totalTimeView = findViewById(R.id.time_total);
        }
        if (totalTimeView != null)
        {
            totalTimeView.setText(text);
        }
    }

    private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String descriptionText)
    {
        // The local list is reshuffled each time SHUFFLE is chosen; SEQUENTIAL only changes the
        // mode.
        if (playlist != null)
        {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
            {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist;
        if (audioService != null)
        {
            servicePlaylist = audioService.getPlaylist();
        }
        else
        {
            servicePlaylist = null;
        }
        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = shuffleMode;
            // The service's list is reshuffled only when hasSameOrderAs reports no match with the
            // local playlist, so a list shared with the service is not shuffled twice.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE
                    && (playlist == null || !servicePlaylist.hasSameOrderAs(playlist)))
            {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(shuffleMode);
        // Stored with commit, which writes synchronously; getShuffleMode reads it back before
        // anything else.
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        // Menu choices pass null and so show no toast.
        if (descriptionText != null && descriptionText.length() > 0)
        {
            showToast(descriptionText);
        }
    }

    private void setRepeatMode(Playlist.RepeatMode repeatMode, String descriptionText)
    {
        // The service, the playlist and the stored preference are all updated, so every source
        // that getRepeatMode consults agrees.
        if (audioService != null)
        {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null)
        {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (descriptionText != null && descriptionText.length() > 0)
        {
            showToast(descriptionText);
        }
    }

    /**
     * Start the audio service with the given track of the playlist
     *
     * @param audioItemIndex an index in the playlist
     */
    private void playTrackAt(int audioItemIndex)
    {
        if (playlist != null)
        {
            // The index is set even when nothing is sent to the service, so a later play starts
            // from it.
            playlist.setCurrentIndex(audioItemIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        // The item comes from the adapter, so nothing plays before refreshList has installed an
        // adapter for this playlist.
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(audioItemIndex) : null;
        if (item != null && audioService != null)
        {
            // The service gets this screen's playlist before the play intent, so TRACK_INDEX
            // refers to it.
            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
            audioService.setPlaylistModified(false);
            Intent intent = new Intent(audioService.getPlayAction(), null,
                    this, audioService.getClass());
            intent.putExtra("com.rennonor.lagudjremix.lengkap.extra.TRACK_INDEX",
                    audioItemIndex);
            startService(intent);
            // Clearing the title view makes refreshPlaybackUi replace the title with the new
            // track's text.
            trackTitleView = null;
            // Without a live connection the play intent is also used to bind; onServiceConnected
            // then redraws the controls.
            if (!serviceBound)
            {
                bindPending = true;
                bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            refreshPlaybackUi();
        }
    }

    private void setCurrentTime(String text)
    {
        if (currentTimeView == null)
        {
            currentTimeView = findViewById(R.id.time_current);
        }
        if (currentTimeView != null)
        {
            currentTimeView.setText(text);
        }
    }

    private void setTrackTitle(String text)
    {
        // statusText is updated even when the view is missing, so the text is kept until a view
        // exists.
        statusText = text;
        if (trackTitleView == null)
        {
            trackTitleView = findViewById(R.id.track_title);
        }
        if (trackTitleView != null)
        {
            trackTitleView.setText(text);
        }
    }

    // The cache entries are brought in line once both the playlist and the cache service are there.
    private void startCacheSync()
    {
        if (playlist != null && audioCacheService != null)
        {
            // A new task is made on each call, because an AsyncTask runs only once; the activity
            // is set before execute because doInBackground reads it.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = this;
            cacheSyncTask.execute();
        }
    }

    private void refreshList()
    {
        // A sync starts first, since the playlist may have just changed.
        startCacheSync();
        if (recyclerView == null)
        {
            return;
        }
        // The first call creates the adapter with this activity as click and context-menu
        // listener; later calls swap in the playlist.
        if (recyclerView.getAdapter() == null)
        {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
                    playlist, R.layout.audio_list_row_audio620619));
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListScrollPosition();
        if (playlist != null && audioService != null)
        {
            // A requested track plays only when the service is stopped, or paused on a different
            // list; if the service is playing, or paused on this same list, the session goes on
            // and the request is dropped.
            if (autoPlayTrack >= 0)
            {
                boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped()
                        || audioService.isPaused() && !sameList)
                {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else
            {
                // With no request and no pending auto-play, nothing is started.
                if (!autoPlayPending)
                {
                    return;
                }
                boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped()
                        || audioService.isPaused() && !sameList)
                {
                    playTrackAt(0);
                }
            }
            autoPlayPending = false;
        }
    }

    /**
     * Named preference file that holds the shuffle and repeat modes; the list position uses the
     * activity's own preferences instead.
     */
    private SharedPreferences getPrefs()
    {
        return this.getSharedPreferences("com.rennonor.lagudjremix.lengkap.AudioActivity",
                Context.MODE_PRIVATE);
    }

    private Playlist.RepeatMode loadSavedRepeatMode()
    {
        SharedPreferences prefs = getPrefs();
        // valueOf throws IllegalArgumentException if the stored string is not a constant name.
        return prefs != null
                ? Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()))
                : null;
    }

    private Playlist.ShuffleMode loadSavedShuffleMode()
    {
        SharedPreferences prefs = getPrefs();
        // Same pattern for the shuffle mode, defaulting to SEQUENTIAL.
        return prefs != null
                ? Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE",
                        Playlist.ShuffleMode.SEQUENTIAL.name()))
                : null;
    }

    /**
     * Plays the tapped track
     *
     * @param position a row's adapter position
     */
    @Override
    public final void onItemClick(int position)
    {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position < 0)
        {
            return;
        }
        playTrackAt(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Fills the context menu of a long-pressed row
     *
     * @param contextMenu the menu to fill
     * @param position    a row's adapter position
     */
    @Override
    public final void onItemContextMenu(ContextMenu contextMenu, int position)
    {
        // The row position becomes each item's id and the action becomes its group id, which
        // onContextItemSelected reads back; invalid positions add no items.
        if (playlist != null && playlist.isValidIndex(position))
        {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null)
            {
                contextMenu.setHeaderTitle(audioItem.title);
                contextMenu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry is offered only on devices with telephony.
            if (ringtoneEnabled && hasTelephony())
            {
                contextMenu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled)
            {
                contextMenu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled)
            {
                contextMenu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled)
            {
                contextMenu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    private boolean canWriteSettings()
    {
        // Before API 23 (M) writing system settings needs no runtime grant, so the check passes.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * Returns the label of a ringtone type
     *
     * @param type 1 for a ringtone, 2 for a notification sound, 4 for an alarm sound
     * @return the associated localized string
     */
    private String getRingtoneTypeLabel(int type)
    {
        int labelID;
        switch (type)
        {
            case RingtoneManager.TYPE_RINGTONE:
                labelID = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                labelID = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                labelID = R.string.alarm_sound;
                break;
            // Any other type throws; the callers here pass only the three RingtoneManager
            // constants.
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(labelID);
    }

    /**
     * Sets a track as a ringtone once the WRITE_EXTERNAL_STORAGE permission is granted
     *
     * @param requestCode  1 for a ringtone, 2 for a notification sound, 3 for an alarm sound
     * @param itemPosition a track's index in the playlist
     */
    private void requestStoragePermissionThenSet(int requestCode, int itemPosition)
    {
        // The request is stored first, so the dialog and permission callbacks know which track and
        // type to set.
        pendingRequestCode = requestCode;
        pendingTrackIndex = itemPosition;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED)
        {
            // When a rationale should be shown, a confirm dialog comes first; OK requests the
            // permission, and the negative button, any other button or a cancel drops the stored
            // request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface alertDialog, int which)
                            {
                                switch (which)
                                {
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        return;
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The stored code doubles as the permission request code,
                                        // so onRequestPermissionsResult maps it back to a type.
                                        ActivityCompat.requestPermissions(Audio620619.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        return;
                                    default:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        return;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface alertDialog)
                            {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        }
                );
                return;
            }
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    requestCode);
            return;
        }
        // Permission has already been granted
        switch (requestCode)
        {
            // Example: code 3 sets the alarm sound through TYPE_ALARM.
            case 1:
                setRingtone(itemPosition, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setRingtone(itemPosition, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setRingtone(itemPosition, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Asks the user to allow WRITE_SETTINGS before setting a ringtone
     *
     * @param requestCode  1 for a ringtone, 2 for a notification sound, 3 for an alarm sound
     * @param itemPosition a track's index in the playlist
     */
    private void requestWriteSettingsThenSet(int requestCode, int itemPosition)
    {
        pendingRequestCode = requestCode;
        pendingTrackIndex = itemPosition;
        // OK opens the system screen for this package's WRITE_SETTINGS access; its result returns
        // to onActivityResult with code 50, which continues with the stored request, and any other
        // answer drops it.
        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface alertDialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                return;
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                                intent.setData(Uri.parse("package:com.rennonor.lagudjremix.lengkap"));
                                startActivityForResult(intent, 50);
                                return;
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                return;
                        }
                    }
                },
                new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface alertDialog)
                    {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                }
        );
    }

    private void loadPlaylistWithMaxAge(long maxAge)
    {
        // The manager answers with a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and the
        // second one triggers expandPlaylist; the max age is in milliseconds.
        Intent intent = new Intent("com.rennonor.lagudjremix.lengkap.Audio620619.PlaylistManager.action.LOAD",
                null, this, Audio620619_PlaylistManager.class);
        intent.putExtra("com.rennonor.lagudjremix.lengkap.PlaylistManager.extra.FILENAME",
                "Audio620619_playlist.json");
        intent.putExtra("com.rennonor.lagudjremix.lengkap.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener onClickListener,
                                   DialogInterface.OnCancelListener onCancelListener)
    {
        // One listener serves both buttons and tells them apart by its which argument.
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create()
                .show();
    }

    /**
     * Show the pause button while this activity's playlist is playing, the play button otherwise
     *
     * @param playing whether the audio service is playing
     */
    private void updatePlayPauseButtons(boolean playing)
    {
        // Playback of another list counts as not playing here, so the play button is shown.
        boolean isInPlayingList = playing && isPlayingCurrentPlaylist();
        if (playButton == null)
        {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null)
        {
            if (isInPlayingList)
            {
                playButton.setVisibility(View.GONE);
            }
            else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null)
        {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            if (isInPlayingList)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private boolean hasNewMetadata(String url)
    {
        // A null URL never counts as new. Example: after an empty result for URL u,
        // hasNewMetadata(u) is false until another URL is stored.
        return url != null && !url.equals(lastMetadataHtml);
    }

    private boolean cacheFileExists(String fileName)
    {
        // Needs a connected cache service and a non-empty name; the service supplies the full
        // path.
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getCacheFilePath(fileName)).exists();
    }

    private void showTrackInfo(final AudioItem item, final ShoutcastMetadata meta)
    {
        // The loader state is cleared at once, and the dialog work is posted so it runs on the
        // main thread.
        metadataLoader = null;
        pendingItem = null;
        if (uiHandler != null)
        {
            uiHandler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    removeDialog(3);
                    setTrackInfo(item, meta);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    // A stream whose statistics could not be had is not queried again.
                    if (meta == ShoutcastMetadata.empty() && hasNewMetadata(item.url))
                    {
                        lastMetadataHtml = item.url;
                    }
                }
            });
        }
    }

    /**
     * Fills the track info fields from an item and the metadata of its stream
     */
    private void setTrackInfo(AudioItem item, ShoutcastMetadata meta)
    {
        String shoutcast;
        // This compares references, so only the instance returned by empty() counts as no
        // metadata.
        if (meta != null && meta != ShoutcastMetadata.empty())
        {
            String lineBreak = System.getProperty("line.separator");
            // Example: item title Radio with song title Tune gives Radio, two line breaks, then
            // Tune; an empty song title leaves just the item title.
            trackInfoTitle = meta.getSongTitle().length() > 0
                    ? item.title + lineBreak + lineBreak + meta.getSongTitle() : item.title;
            // A status of 0 shows the offline status; any other value shows online.
            shoutcast = getString(meta.status != 0
                    ? R.string.metadata_status_online : R.string.metadata_status_offline)
                    + lineBreak
                    + getString(R.string.metadata_current_listeners, meta.currentListeners, meta.uniqueListeners)
                    + lineBreak
                    + getString(R.string.metadata_peak_listeners, meta.peakListeners)
                    + lineBreak
                    + getString(R.string.metadata_max_listeners, meta.maxListeners)
                    + lineBreak
                    + getString(R.string.metadata_bitrate, meta.bitrate);
        }
        else
        {
            trackInfoTitle = item.title;
            shoutcast = "";
        }
        trackInfoShoutcast = shoutcast;
        // Streams carry no artist, album or year here, so those sections are hidden.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Takes over the current track and playback state of the service playlist
     * when it holds the same tracks as the given playlist
     */
    private void syncWithServicePlaylist(Playlist newPlaylist)
    {
        // Nothing happens unless both a service and a new list are present.
        if (audioService != null && newPlaylist != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                Playlist.isDebug();
                // When the service already holds exactly the current playlist, the index search is
                // skipped and only the playback state and the hand-over follow.
                if (!servicePlaylist.isIdenticalTo(playlist))
                {
                    // A service on a different list is left alone and is not handed the new one.
                    if (!servicePlaylist.isSamePlaylist(newPlaylist))
                    {
                        return;
                    }
                    // The service's own index is trusted only when it points at the service's
                    // current item; otherwise that item is looked up in the new list, first as an
                    // item and then by URL. Example: index 3 holds another item and the current
                    // item sits at 5 in the new list, so the new list's index becomes 5.
                    int currentIndex = servicePlaylist.getCurrentIndex();
                    if (currentIndex == -1
                            || !AudioItem.areSame(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem()))
                    {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null)
                        {
                            currentIndex = newPlaylist.indexOf(currentItem);
                            if (currentIndex == -1)
                            {
                                currentIndex = newPlaylist.indexOfUrl(currentItem.url);
                            }
                        }
                        else
                        {
                            currentIndex = -1;
                        }
                    }
                    // An index of -1 or out of range leaves the new list's index as it was.
                    if (newPlaylist.isValidIndex(currentIndex))
                    {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                // The new list takes over the service's playback state before it is handed to the
                // service.
                newPlaylist.playerState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.retryCount = 0;
        }
    }

    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode)
    {
        ImageButton button = findViewById(R.id.indicator_shuffle);
        if (button != null)
        {
            int color;
            // Shuffle on keeps the current icon, tinted with the accent color; off switches to the
            // plain shuffle icon in the inactive color.
            switch (shuffleMode)
            {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = iconColor;
                    break;
                case SHUFFLE:
                    color = accentColor;
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
    {
        ImageView imageView = findViewById(R.id.indicator_repeat);
        if (imageView != null)
        {
            int color;
            // ONE_TRACK has its own icon; OFF and ALL_TRACKS share an icon and differ by color,
            // and each named case ends with the color filter below.
            switch (repeatMode)
            {
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = iconColor;
                    break;
                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = accentColor;
                    break;
                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    color = accentColor;
                    break;
                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Colors the music controls; -1 takes the color from the toolbar theme
     */
    private void applyToolbarTheme(int color)
    {
        // -1 derives the accent as the foreground color for the toolbar theme's background;
        // without a toolbar theme the accent keeps its previous value.
        if (color == -1)
        {
            int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0)
            {
                accentColor = ThemeUtils.getForegroundColor(ThemeUtils.getBackgroundColor(this, toolbarTheme));
            }
        }
        else
        {
            accentColor = color;
        }
        // Inactive icons start out as the accent and get an inactive variant, computed from the
        // background and the accent, when a toolbar theme exists.
        iconColor = accentColor;
        int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0)
        {
            iconColor = ThemeUtils.getInactiveColor(ThemeUtils.getBackgroundColor(this, toolbarTheme),
                    accentColor);
        }
        // The accent goes on play, pause, prev, next, the title and both times; shuffle and repeat
        // get the inactive color until their indicators are updated.
        ImageView playImageView = findViewById(R.id.play);
        if (playImageView != null)
        {
            playImageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseImageView = findViewById(R.id.pause);
        if (pauseImageView != null)
        {
            pauseImageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = findViewById(R.id.track_title);
        if (titleView != null)
        {
            titleView.setTextColor(accentColor);
        }
        TextView timeCurrentView = findViewById(R.id.time_current);
        if (timeCurrentView != null)
        {
            timeCurrentView.setTextColor(accentColor);
        }
        ImageView prevImageView = findViewById(R.id.prev);
        if (prevImageView != null)
        {
            prevImageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextImageView = findViewById(R.id.next);
        if (nextImageView != null)
        {
            nextImageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleImageView = findViewById(R.id.indicator_shuffle);
        if (shuffleImageView != null)
        {
            shuffleImageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatImageView = findViewById(R.id.indicator_repeat);
        if (repeatImageView != null)
        {
            repeatImageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView timeTotalView = findViewById(R.id.time_total);
        if (timeTotalView != null)
        {
            timeTotalView.setTextColor(accentColor);
        }
    }

    /**
     * Shows the refresh progress, or remembers to do so once the menu item exists
     */
    private void startRefreshAnimation()
    {
        boolean waitForMenuItem;
        if (refreshMenuItem != null)
        {
            MenuItemCompat.expandActionView(refreshMenuItem);
            waitForMenuItem = false;
        }
        else
        {
            waitForMenuItem = true;
        }
        // Example: called from onCreate before the menu exists, so refreshAnimating becomes true
        // and onCreateOptionsMenu expands the item later.
        refreshAnimating = waitForMenuItem;
    }

    private void stopRefreshAnimation()
    {
        if (refreshMenuItem != null)
        {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshAnimating = false;
    }

    private void refreshPlaybackUi()
    {
        // Rebuilds the controls from the service. While it plays this screen's list, the seek bar
        // is enabled and, once a track is prepared, gets its duration, position and times;
        // otherwise everything goes back to the idle state.
        seekBar = findViewById(R.id.seekbar);
        // Without a seek bar in the layout none of this runs.
        if (seekBar != null)
        {
            if (audioService != null && isPlayingCurrentPlaylist())
            {
                seekBar.setEnabled(true);
                if (audioService.isPrepared())
                {
                    seekBar.setMax(audioService.getDuration());
                    // The title is replaced only when the view needs a lookup, nothing has been
                    // shown yet or the placeholder is showing, so an error text set by a broadcast
                    // stays.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
                    {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int currentTime = audioService.getCurrentPosition();
                    String time;
                    if (currentTime != -1)
                    {
                        seekBar.setProgress(currentTime);
                        time = TimeFormatter.format(currentTime);
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        time = "0:00";
                    }
                    setCurrentTime(time);
                    int totalTime = audioService.getDuration();
                    setTotalTime(totalTime != -1 ? TimeFormatter.format(totalTime) : "0:00");
                    // Starts the once-a-second progress loop.
                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else
                {
                    seekBar.setProgress(0);
                }
                // A new listener is set on each refresh; a user drag seeks only on this screen's
                // list but always updates the time text.
                seekBar.setOnSeekBarChangeListener(
                        new SeekBar.OnSeekBarChangeListener()
                        {
                            @Override
                            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                            {
                                if (fromUser && audioService != null)
                                {
                                    // Seek only if the service plays this activity's playlist
                                    if (isPlayingCurrentPlaylist())
                                    {
                                        audioService.seekTo(progress);
                                    }
                                    setCurrentTime(TimeFormatter.format(progress));
                                }
                            }

                            @Override
                            public void onStartTrackingTouch(SeekBar seekBar)
                            {
                            }

                            @Override
                            public void onStopTrackingTouch(SeekBar seekBar)
                            {
                            }
                        });
                updatePlayPauseButtons(audioService.isPlaying());
                return;
            }
            // Idle state: controls reset, blinking stopped and rows redrawn.
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));
            resetBlinkingTime();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Start the playlist manager service to save the playlist
     */
    private void savePlaylist()
    {
        Intent saveIntent = new Intent("com.rennonor.lagudjremix.lengkap.Audio620619.PlaylistManager.action.SAVE",
                null, this, Audio620619_PlaylistManager.class);
        saveIntent.putExtra("com.rennonor.lagudjremix.lengkap.PlaylistManager.extra.FILENAME",
                "Audio620619_playlist.json");
        // The playlist is handed over through the manager's static slot before the SAVE action is
        // sent.
        Audio620619_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    private void resetBlinkingTime()
    {
        // Ends the blink and leaves the time visible, whichever phase the blink stopped in.
        if (blinkTimer != null && currentTimeView != null)
        {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void resetProgress()
    {
        if (seekBar == null)
        {
            seekBar = findViewById(R.id.seekbar);
        }
        if (seekBar != null)
        {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    private boolean isPlayingCurrentPlaylist()
    {
        // AudioServiceReceiver drops every broadcast when this is false, and prev, next and
        // seeking go to the service only when it is true.
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private boolean hasTelephony()
    {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing telephony manager counts as having telephony; only PHONE_TYPE_NONE reports
        // none.
        return telephonyManager == null
                || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean hasExternalStorage()
    {
        // Only the fully mounted state counts; read-only or absent storage fails.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    private void expandPlaylist()
    {
        // The manager gets a playlist shell with the same id, modes and owner as onCreate's direct
        // build, plus the resource arrays to fill it from, and is asked to save to the same file
        // afterwards. The result arrives as PLAYLIST_EXPANDED, or as an ERROR whose
        // ERROR_EXPANDING status stops the animation.
        Intent expandIntent = new Intent("com.rennonor.lagudjremix.lengkap.Audio620619.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio620619_PlaylistManager.class);
        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.id = "Audio620619/playlist_0";
        playlistExpander.loadType = Playlist.PlaylistLoadType.AUTOMATIC;
        playlistExpander.shuffleMode = getShuffleMode();
        playlistExpander.repeatMode = getRepeatMode();
        playlistExpander.ownerClassName = getClass().getName();
        Audio620619_PlaylistManager.setCurrentPlaylist(playlistExpander.build());
        expandIntent.putExtra("com.rennonor.lagudjremix.lengkap.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio620619_track_files);
        expandIntent.putExtra("com.rennonor.lagudjremix.lengkap.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio620619_track_titles);
        expandIntent.putExtra("com.rennonor.lagudjremix.lengkap.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio620619_track_descriptions);
        expandIntent.putExtra("com.rennonor.lagudjremix.lengkap.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio620619_track_types);
        expandIntent.putExtra("com.rennonor.lagudjremix.lengkap.PlaylistManager.extra.FILENAME",
                "Audio620619_playlist.json");
        expandIntent.putExtra("com.rennonor.lagudjremix.lengkap.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
        startService(expandIntent);
        startRefreshAnimation();
    }

    private void restoreListScrollPosition()
    {
        // Reads only the list index saved by saveListState, defaulting to the top.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null)
        {
            int firstIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(firstIndex);
            }
        }
    }

    private void saveListState()
    {
        if (layoutManager != null)
        {
            // Uses the first fully visible row; with none (NO_POSITION) the top, 0, is stored.
            int firstIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstIndex == RecyclerView.NO_POSITION)
            {
                firstIndex = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", firstIndex);
                    if (playlist != null)
                    {
                        // The player state and current index are stored with the position only
                        // when a playlist exists.
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private void showToast(String toastText)
    {
        if (toastText != null && toastText.length() > 0)
        {
            // Empty or null text shows nothing.
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null)
            {
                toast.setText(toastText);
                toast.show();
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.rennonor.lagudjremix.lengkap.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else if ("com.rennonor.lagudjremix.lengkap.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }

    /**
     * LOADED and EXPANDED replace the screen's playlist, NOT_LOADED falls back to expanding, and
     * ERROR stops the refresh animation for a failed expansion.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            boolean updateService = true;
            if ("com.rennonor.lagudjremix.lengkap.Audio620619.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Decided before the playlist is replaced: the service is updated only if it
                // exists and holds no list or one that is the same as the old list. This keeps a
                // service playing another list from being switched and keeps the later setPlaylist
                // from running without a service.
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist))
                {
                    updateService = false;
                }
                // The modes are read before the swap and put on the loaded list, so it takes the
                // saved modes rather than its own.
                Playlist.RepeatMode playlistRepeatMode = getRepeatMode();
                Playlist.ShuffleMode playlistShuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio620619_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = playlistRepeatMode;
                    playlist.shuffleMode = playlistShuffleMode;
                    syncWithServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // The loaded playlist is saved back right away.
                    savePlaylist();
                    if (updateService)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                    refreshPlaybackUi();
                    // A session paused on this list starts the time blinking again.
                    if (audioService != null && isPlayingCurrentPlaylist()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
                    {
                        if (blinkTimer != null)
                        {
                            blinkTimer.start();
                        }
                    }
                }
                return;
            }
            if ("com.rennonor.lagudjremix.lengkap.Audio620619.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // Nothing to load, so the playlist is rebuilt from the resource arrays.
                expandPlaylist();
                return;
            }
            if ("com.rennonor.lagudjremix.lengkap.Audio620619.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist))
                {
                    updateService = false;
                }
                Playlist.RepeatMode playlistRepeatMode = getRepeatMode();
                Playlist.ShuffleMode playlistShuffleMode = getShuffleMode();
                Playlist expandedPlaylist = Audio620619_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null)
                {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = playlistRepeatMode;
                    playlist.shuffleMode = playlistShuffleMode;
                    syncWithServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (updateService)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }
                // The animation stops even when no playlist came back.
                stopRefreshAnimation();
                return;
            }
            if ("com.rennonor.lagudjremix.lengkap.Audio620619.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String error = intent.getStringExtra("com.rennonor.lagudjremix.lengkap.PlaylistManager.extra.STATUS");
                if (error != null)
                {
                    // valueOf throws for a status string that is not a PlaylistStatus name.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(error);
                    switch (playlistStatus)
                    {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Turns AudioService state, position, now-playing text and error broadcasts into control
     * updates.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            // Ignore broadcasts about other playlists
            if (!isPlayingCurrentPlaylist())
            {
                return;
            }
            if ("com.rennonor.lagudjremix.lengkap.broadcast.STATE_CHANGED".equals(action))
            {
                String playerState = intent.getStringExtra("com.rennonor.lagudjremix.lengkap.extra.STATE");
                intent.getIntExtra("com.rennonor.lagudjremix.lengkap.extra.PLAYER_TYPE", 0);
                switch (AudioService.PlaybackState.valueOf(playerState))
                {
                    // Preparing shows the new title and the pause button and zeroes the progress
                    // before the track starts.
                    case Preparing:
                        if (audioService != null)
                        {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        resetBlinkingTime();
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    // Stopped clears the progress and, unless the placeholder is showing, blanks
                    // the title.
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        resetBlinkingTime();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                        {
                            setTrackTitle("");
                        }
                        break;
                    // Playing redraws the whole control area, which also restarts the progress
                    // loop.
                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        resetBlinkingTime();
                        break;
                    // Paused shows the play button and starts the time blinking.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null)
                        {
                            blinkTimer.start();
                        }
                        break;
                    default:
                        break;
                }
                // Update the list to mark the playing track
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            if ("com.rennonor.lagudjremix.lengkap.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null)
                {
                    // Positions are reported in the same unit as the seek bar's maximum, which is
                    // the service's duration.
                    int position = intent.getIntExtra("com.rennonor.lagudjremix.lengkap.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
                return;
            }
            if ("com.rennonor.lagudjremix.lengkap.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String nowPlayingText = intent.getStringExtra("com.rennonor.lagudjremix.lengkap.extra.NOW_PLAYING_TEXT");
                // A stopped service blanks the title rather than taking the new text, unless the
                // placeholder is showing; empty or missing text shows the no_track placeholder.
                if (nowPlayingText != null && nowPlayingText.length() != 0)
                {
                    if (audioService != null
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                            && statusText != null
                            && !statusText.equals(getString(R.string.no_track)))
                    {
                        nowPlayingText = "";
                    }
                }
                else
                {
                    nowPlayingText = getString(R.string.no_track);
                }
                setTrackTitle(nowPlayingText);
                return;
            }
            if ("com.rennonor.lagudjremix.lengkap.broadcast.ERROR".equals(action))
            {
                String errorText = intent.getStringExtra("com.rennonor.lagudjremix.lengkap.extra.ERROR_MESSAGE");
                if (errorText != null)
                {
                    setTrackTitle(errorText);
                }
            }
        }
    }

    /**
     * Brings the cache states of the playlist items in line with the files and the player
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean>
    {
        /**
         * Must be set before execute; the task reads the activity's playlist and services from its
         * background thread.
         */
        Audio620619 activity;

        @Override
        protected Boolean doInBackground(Void... voids)
        {
            Playlist currentPlaylist = activity.playlist;
            boolean cacheChanged = false;
            if (currentPlaylist != null && activity.audioCacheService != null)
            {
                // Network and storage state are read once for the whole pass.
                boolean storageAvailable = NetworkState.isCacheAvailable();
                boolean downloadAllowed = NetworkState.isConnected();
                if (activity.audioService != null)
                {
                    // playlistInSync decides whether any item can be current; the empty item only
                    // fills serviceItem, because each use of itemIsCurrent is paired with
                    // playlistInSync.
                    boolean playlistInSync = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem serviceItem = playlistInSync ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int playlistCount = activity.playlist.size();
                    cacheChanged = false;
                    // The loop stops early once the task is cancelled.
                    for (int i = 0; i < playlistCount && !isCancelled(); i++)
                    {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null)
                        {
                            String uri = item.url;
                            boolean itemIsCurrent = item.isSameAs(serviceItem);
                            if (activity.audioCacheService.isTracked(uri))
                            {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                // First the flags are matched to the files: a cached item whose
                                // file is gone, or whose storage is unavailable, is marked not
                                // downloaded; a DOWNLOADED item not yet marked cached is marked
                                // downloaded if its file exists and is reset to NONE otherwise.
                                if (cacheItem.cached)
                                {
                                    if (!(storageAvailable && activity.cacheFileExists(cacheItem.fileName)))
                                    {
                                        activity.audioCacheService.setDownloaded(uri, false);
                                        cacheChanged = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    if (storageAvailable && activity.cacheFileExists(cacheItem.fileName))
                                    {
                                        activity.audioCacheService.setDownloaded(uri, true);
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
                                    }
                                    cacheChanged = true;
                                }

                                // Then the state: queued downloads are queued again when
                                // connected, and a PLAYING or STREAMING mark on an item that is
                                // not current becomes STOPPED.
                                CacheItem.CacheState cacheState = cacheItem.state;
                                if (downloadAllowed && cacheState == CacheItem.CacheState.QUEUED)
                                {
                                    if (item.isDownloadable() && !item.type.isLiveStream())
                                    {
                                        activity.audioCacheService.queueDownload(item.url);
                                    }
                                }
                                else if ((cacheState == CacheItem.CacheState.PLAYING
                                        || cacheState == CacheItem.CacheState.STREAMING)
                                        && (!playlistInSync || !itemIsCurrent))
                                {
                                    activity.audioCacheService.setState(uri, CacheItem.CacheState.STOPPED);
                                    cacheChanged = true;
                                }
                            }
                            // The current item of the playing list follows the player state
                            if (playlistInSync && itemIsCurrent)
                            {
                                if (activity.audioService.isPlaying())
                                {
                                    // Example: current item streaming gives STREAMING, playing but
                                    // not streaming gives PLAYING, paused gives PAUSED, and a
                                    // stopped player leaves the state unchanged.
                                    if (activity.audioService.isStreaming())
                                    {
                                        activity.audioCacheService.setState(uri, CacheItem.CacheState.STREAMING);
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setState(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    cacheChanged = true;
                                }
                                else if (activity.audioService.isPaused())
                                {
                                    activity.audioCacheService.setState(uri, CacheItem.CacheState.PAUSED);
                                    cacheChanged = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // Without a service only the file checks run; untracked items are skipped.
                    int playlistCount = activity.playlist.size();
                    cacheChanged = false;
                    for (int i = 0; i < playlistCount && !isCancelled(); i++)
                    {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null)
                        {
                            continue;
                        }
                        String uri = item.url;
                        if (!activity.audioCacheService.isTracked(uri))
                        {
                            continue;
                        }
                        CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                        if (cacheItem.cached)
                        {
                            if (storageAvailable && activity.cacheFileExists(cacheItem.fileName))
                            {
                                continue;
                            }
                            activity.audioCacheService.setDownloaded(uri, false);
                        }
                        else
                        {
                            if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                            {
                                continue;
                            }
                            if (storageAvailable && activity.cacheFileExists(cacheItem.fileName))
                            {
                                activity.audioCacheService.setDownloaded(uri, true);
                            }
                            else
                            {
                                activity.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
                            }
                        }
                        cacheChanged = true;
                    }
                }
            }
            // True when any state was changed, which makes onPostExecute redraw the rows.
            return cacheChanged;
        }

        @Override
        protected void onCancelled()
        {
        }

        @Override
        protected void onPostExecute(Boolean cacheChanged)
        {
            // Runs on the main thread; a cancelled task or an unchanged cache leaves the list
            // alone.
            if (!isCancelled() && cacheChanged && activity.recyclerView != null)
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
