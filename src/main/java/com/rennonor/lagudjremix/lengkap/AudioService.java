/*
 * Drives one MediaPlayer through the states in PlaybackState. onStartCommand turns each action
 * into a play, pause, stop or playlist step, and playCurrent releases the old player and prepares
 * a new one asynchronously. From there, onPrepared, onCompletion and onError carry playback on. A
 * play request for another playlist sends the request's load PendingIntent and parks its id and
 * index in the pending fields. The managers' static callbacks hop to the main thread and hand the
 * loaded playlist to updatePlaylist, which starts the parked request or swaps in a fresh copy.
 * setState records each state in the playlist, announces it and moves the service into or out of
 * the foreground.
 */
package com.rennonor.lagudjremix.lengkap;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays a playlist's tracks in the background. The screens bind it to hand over their playlist
 * and read its state, and start it with the play, pause, stop, previous and next actions; every
 * change goes out as a local broadcast.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnSeekCompleteListener {

    /**
     * Stopped is the starting state; only Preparing and Playing keep the service in the
     * foreground, as setState decides.
     */
    public enum PlaybackState {
        Preparing,
        Playing,
        Paused,
        Stopped
    }

    /**
     * The screens read these action strings through the getters below and send them back in start
     * intents, where onStartCommand matches them with equals.
     */
    private static final String ACTION_PREFIX = "com.rennonor.lagudjremix.lengkap.audio.action.";
    private static final String ACTION_PLAY = ACTION_PREFIX + "PLAY";
    private static final String ACTION_PAUSE = ACTION_PREFIX + "PAUSE";
    private static final String ACTION_STOP = ACTION_PREFIX + "STOP";
    private static final String ACTION_PREVIOUS = ACTION_PREFIX + "PREVIOUS";
    private static final String ACTION_NEXT = ACTION_PREFIX + "NEXT";
    private static final String EXTRA_PREFIX = "com.rennonor.lagudjremix.lengkap.extra.";
    private static final String EXTRA_TRACK_INDEX = EXTRA_PREFIX + "TRACK_INDEX";
    private static final String EXTRA_PLAYER_TYPE = EXTRA_PREFIX + "PLAYER_TYPE";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    private static final String EXTRA_TITLE = EXTRA_PREFIX + "TITLE";
    /**
     * A PendingIntent that play sends when the requested playlist is not the one held; a request
     * without it is dropped.
     */
    private static final String EXTRA_PLAYLIST_LOAD_INTENT = EXTRA_PREFIX + "PLAYLIST_LOAD_INTENT";
    private static final String EXTRA_STATE = EXTRA_PREFIX + "STATE";
    private static final String EXTRA_SEEK_POSITION = EXTRA_PREFIX + "SEEK_POSITION";
    private static final String EXTRA_NOW_PLAYING_TEXT = EXTRA_PREFIX + "NOW_PLAYING_TEXT";
    private static final String EXTRA_ERROR_MESSAGE = EXTRA_PREFIX + "ERROR_MESSAGE";
    private static final String BROADCAST_PREFIX = "com.rennonor.lagudjremix.lengkap.broadcast.";
    private static final String BROADCAST_STATE_CHANGED = BROADCAST_PREFIX + "STATE_CHANGED";
    private static final String BROADCAST_POSITION_CHANGED = BROADCAST_PREFIX + "POSITION_CHANGED";
    private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = BROADCAST_PREFIX + "NOW_PLAYING_TEXT_CHANGED";
    private static final String BROADCAST_TRACK_CHANGED = BROADCAST_PREFIX + "TRACK_CHANGED";
    private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
    private static final String CHANNEL_ID = "audio_playback";
    /**
     * The only id passed to startForeground, so each new state replaces the same notification.
     */
    private static final int NOTIFICATION_ID = 1;

    // The running service, for the managers' static calls; touched on the main thread only.
    private static AudioService instance;

    /**
     * Consecutive tracks that failed to play. After an error the service moves on only while
     * fewer tracks than the playlist holds have failed in a row, so a playlist of bad tracks
     * ends in Stopped. A track that plays, and each new command from a screen, sets it back to 0.
     */
    public int retryCount = 0;

    private Playlist playlist;
    private MediaPlayer player;
    /**
     * True only between onPrepared and the next releasePlayer; seekTo, position and duration go
     * through isPrepared, so they never touch a player that is still preparing.
     */
    private boolean prepared = false;
    private PlaybackState state = PlaybackState.Stopped;
    private AudioItem currentItem;
    private String nowPlayingText = "";
    private int playerType = 0;
    // A play request for a playlist the service does not hold waits here until it is loaded.
    private boolean playlistModified = false;
    private String pendingPlaylistId;
    /**
     * Stays -1 when the request named no track, which playIndex reads as the current track, or
     * else the first.
     */
    private int pendingTrackIndex = -1;

    /**
     * Called by the playlist managers' worker threads when a playlist has been loaded. It answers
     * a play request waiting for that playlist, or replaces the same playlist in the service.
     */
    public static void onPlaylistLoaded(final Playlist playlist) {
        // Posted to the main looper because instance and the playlist fields are only touched
        // there; if the service is gone by the time it runs, the playlist is dropped.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (instance != null) {
                    instance.updatePlaylist(playlist, true);
                }
            }
        });
    }

    /**
     * Called by the playlist managers' worker threads with the playlist they have just expanded.
     */
    public static void onPlaylistExpanded(final Playlist playlist) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (instance != null) {
                    // isLoad is false, so an expanded playlist never answers a waiting play
                    // request; it can only replace the held copy of the same playlist.
                    instance.updatePlaylist(playlist, false);
                }
            }
        });
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set before any command arrives, so the static callbacks reach this service.
        instance = this;
        // From Android O a notification needs a channel; the channel is low importance, so the
        // playback notification makes no sound.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    getApplicationInfo().loadLabel(getPackageManager()), NotificationManager.IMPORTANCE_LOW);
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        // A start intent without EXTRA_PLAYER_TYPE keeps the last type, which every state
        // broadcast carries.
        playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
        if (ACTION_PLAY.equals(action)) {
            play(intent);
        } else if (ACTION_PAUSE.equals(action)) {
            // A pause while Paused or Stopped changes nothing.
            if (state == PlaybackState.Playing) {
                player.pause();
                setState(PlaybackState.Paused);
            } else if (state == PlaybackState.Preparing) {
                // onPrepared starts only a player that is still Preparing.
                setState(PlaybackState.Paused);
            }
        } else if (ACTION_STOP.equals(action)) {
            // Clearing the flag first drops any play request still waiting for a playlist, so a
            // load that finishes after the stop cannot start playback.
            playlistModified = false;
            stopPlayback();
        } else if (ACTION_PREVIOUS.equals(action)) {
            // When the playlist reports no step, the current track and state are left as they are.
            if (playlist != null && playlist.previous()) {
                playCurrent();
            }
        } else if (ACTION_NEXT.equals(action)) {
            if (playlist != null && playlist.next(Playlist.AdvanceType.MANUAL)) {
                playCurrent();
            }
        }
        // If the system kills the service, it is not restarted until a screen sends another
        // command.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        // Cleared only while it still points here, so a late onDestroy cannot unset a newer
        // instance.
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // Set even when the state is no longer Preparing: after a pause during preparation,
        // playIndex can later resume with player.start instead of preparing again.
        prepared = true;
        if (state == PlaybackState.Preparing) {
            retryCount = 0;
            mp.start();
            setState(PlaybackState.Playing);
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // A finished track moves on as an automatic step; when the playlist gives none, playback
        // stops and the service ends itself.
        if (playlist != null && playlist.next(Playlist.AdvanceType.AUTOMATIC)) {
            playCurrent();
        } else {
            stopPlayback();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // nowPlayingText still names the failed track here, because playCurrent has not replaced
        // it yet.
        releasePlayer();
        Intent error = new Intent(BROADCAST_ERROR).putExtra(EXTRA_ERROR_MESSAGE, "Unable to play " + nowPlayingText);
        retryCount++;
        // With a 3-track playlist where every track fails: failures 1 and 2 move on, and failure 3
        // makes retryCount 3, which is not below 3, so playback stops.
        if (playlist != null && retryCount < playlist.size() && playlist.next(Playlist.AdvanceType.AUTOMATIC)) {
            broadcast(error);
            playCurrent();
        } else {
            // After the Stopped state, so the screens keep the message in the title.
            stopPlayback();
            broadcast(error);
        }
        // Returning true marks the error as handled, so MediaPlayer does not go on to call
        // onCompletion.
        return true;
    }

    @Override
    public void onSeekComplete(MediaPlayer mp) {
        // Sent only once a seek has finished, with the position the player reports then.
        broadcast(new Intent(BROADCAST_POSITION_CHANGED).putExtra(EXTRA_SEEK_POSITION, mp.getCurrentPosition()));
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public PlaybackState getPlaybackState() {
        return state;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /**
     * The track that is playing stays on; the new playlist decides what comes after it.
     */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    /**
     * Clearing it drops a play request that waits for a playlist to load, so a late load does
     * not override what the user chose since; the screens clear it with each command.
     */
    public void setPlaylistModified(boolean playlistModified) {
        this.playlistModified = playlistModified;
    }

    public Playlist.RepeatMode getRepeatMode() {
        // With no playlist, OFF is reported and setRepeatMode has nothing to store it in.
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    /**
     * A seek before preparation is dropped, not queued.
     */
    public void seekTo(int position) {
        if (isPrepared()) {
            player.seekTo(position);
        }
    }

    public boolean isPrepared() {
        return player != null && prepared;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    /**
     * Playing from the network rather than from the app's assets.
     */
    public boolean isStreaming() {
        // Any URL with a scheme counts, web links and other schemes alike.
        return currentItem != null && !currentItem.isAsset();
    }

    public String getNowPlayingText() {
        return nowPlayingText;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public int getCurrentPosition() {
        // -1 stands for no prepared player, as in getDuration.
        return isPrepared() ? player.getCurrentPosition() : -1;
    }

    public int getDuration() {
        return isPrepared() ? player.getDuration() : -1;
    }

    private void play(Intent intent) {
        int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
        String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
        // A request without a playlist id, or with the held playlist's id, goes straight to
        // playIndex.
        if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
            PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
            if (loadIntent != null) {
                playlistModified = true;
                pendingPlaylistId = playlistId;
                pendingTrackIndex = index;
                String title = intent.getStringExtra(EXTRA_TITLE);
                if (title != null) {
                    // The title shows at once, before the playlist has loaded.
                    setNowPlayingText(title);
                }
                try {
                    loadIntent.send();
                } catch (PendingIntent.CanceledException e) {
                    // pendingPlaylistId stays set, but updatePlaylist only reads it while
                    // playlistModified is true.
                    playlistModified = false;
                }
            }
            return;
        }
        playIndex(index);
    }

    /**
     * Plays the playlist's track at index (-1: its current track, else the first). A paused track
     * resumes, and a track already playing or preparing goes on.
     */
    private void playIndex(int index) {
        if (playlist == null || playlist.size() == 0) {
            return;
        }
        // For example, index -1 in a 6-track playlist whose current index is 4 plays track 4; if
        // the current index is also invalid, track 0 plays.
        if (!playlist.isValidIndex(index)) {
            index = playlist.isValidIndex(playlist.getCurrentIndex()) ? playlist.getCurrentIndex() : 0;
        }
        playlist.setCurrentIndex(index);
        // areSame compares URL and title, so a matching track still counts as the one playing;
        // from Stopped, the track always starts over.
        if (state != PlaybackState.Stopped && AudioItem.areSame(currentItem, playlist.getItem(index))) {
            if (state == PlaybackState.Paused) {
                if (prepared) {
                    player.start();
                    setState(PlaybackState.Playing);
                } else {
                    // Paused but not yet prepared: going back to Preparing lets onPrepared start
                    // the player when it is ready.
                    setState(PlaybackState.Preparing);
                }
            }
            return;
        }
        playCurrent();
    }

    private void playCurrent() {
        // Only one player exists at a time; the old one goes before the next track is read.
        releasePlayer();
        currentItem = playlist.getCurrentItem();
        if (currentItem == null) {
            stopPlayback();
            return;
        }
        broadcast(new Intent(BROADCAST_TRACK_CHANGED));
        // A track with no title is shown by its URL.
        setNowPlayingText(currentItem.title.length() > 0 ? currentItem.title : currentItem.url);
        // Preparing is set before the player exists, so onPrepared and a pause arriving meanwhile
        // both see it.
        setState(PlaybackState.Preparing);
        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        player.setOnSeekCompleteListener(this);
        try {
            if (currentItem.isAsset()) {
                String folder = playlist.audioFolder;
                // Asset tracks are looked up under the playlist's audio folder: folder "music" and
                // url "a.mp3" open "music/a.mp3".
                AssetFileDescriptor fd = getAssets().openFd(folder != null && folder.length() > 0
                        ? folder + "/" + currentItem.url : currentItem.url);
                player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                // Closed as soon as the player has its data source.
                fd.close();
            } else {
                player.setDataSource(currentItem.url);
            }
            // Preparing asynchronously keeps network sources off the main thread; onPrepared or
            // onError follows.
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            // A source that cannot be set takes the same path as a playback error, so it counts
            // toward retryCount and moves on.
            onError(player, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        }
    }

    private void stopPlayback() {
        releasePlayer();
        setState(PlaybackState.Stopped);
        // The service ends itself once stopped; a screen still bound keeps it alive until it
        // unbinds.
        stopSelf();
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
        // Cleared even when there was no player, so isPrepared stays false until the next
        // onPrepared.
        prepared = false;
    }

    private void updatePlaylist(Playlist loaded, boolean isLoad) {
        if (loaded == null) {
            return;
        }
        // Only a load, not an expansion, of the very playlist a request waits for starts playback,
        // with the request's index applied to the new copy.
        if (isLoad && playlistModified && loaded.id.equals(pendingPlaylistId)) {
            playlistModified = false;
            pendingPlaylistId = null;
            playlist = loaded;
            playIndex(pendingTrackIndex);
        } else if (loaded.size() > 0 && loaded.isSamePlaylist(playlist) && !loaded.isIdenticalTo(playlist)) {
            // The new copy takes over the playing track's place and the chosen modes. An empty
            // copy (a playlist before expanding) has nothing to take over.
            int index = currentItem != null ? loaded.indexOf(currentItem) : -1;
            // Matching by item first and then by URL alone finds the playing track even if its
            // title differs in the new copy.
            if (index == -1 && currentItem != null) {
                index = loaded.indexOfUrl(currentItem.url);
            }
            // When neither lookup matches, the new copy keeps its own current index.
            if (loaded.isValidIndex(index)) {
                loaded.setCurrentIndex(index);
            }
            loaded.repeatMode = playlist.repeatMode;
            loaded.shuffleMode = playlist.shuffleMode;
            if (loaded.shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                loaded.shuffle();
            }
            // The copy takes the state directly, with no broadcast, because playback itself has
            // not changed.
            loaded.playerState = state;
            playlist = loaded;
        }
    }

    private void setNowPlayingText(String text) {
        nowPlayingText = text;
        broadcast(new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED).putExtra(EXTRA_NOW_PLAYING_TEXT, text));
    }

    private void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null) {
            playlist.playerState = newState;
        }
        broadcast(new Intent(BROADCAST_STATE_CHANGED)
                .putExtra(EXTRA_STATE, newState.name())
                .putExtra(EXTRA_PLAYER_TYPE, playerType));
        if (newState == PlaybackState.Preparing || newState == PlaybackState.Playing) {
            startForeground(NOTIFICATION_ID, buildNotification());
        } else {
            // Paused keeps the notification but leaves the foreground; Stopped also removes the
            // notification.
            stopForeground(newState == PlaybackState.Stopped);
        }
    }

    private Notification buildNotification() {
        return new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_play)
                .setContentTitle(nowPlayingText)
                .setContentText(playlist != null ? playlist.title : "")
                .setOngoing(true)
                .build();
    }

    private void broadcast(Intent intent) {
        // Every broadcast gets CATEGORY_DEFAULT and stays inside the app through
        // LocalBroadcastManager.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
