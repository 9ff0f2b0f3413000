/*
 * Runs as an Android service that tracks the download state of audio URIs in an in-memory
 * AudioCacheMap for the currently selected cache file, and saves and loads those maps by starting
 * the saver and loader services. Downloads go to FileDownloader, and completed downloads tagged
 * with another cache file go to AudioCacheUpdater; every outcome comes back as a local broadcast
 * to one of four inner receivers. The receivers update the map, re-broadcast the service's own
 * events, and end foreground work through onDownloadFinished. State shared between these paths:
 * currentKey and currentCache, the static caches map keyed by cache filename, the in-flight save
 * and load names, the pending URI set and the active download counter. A save that finishes starts
 * any queued load, and the foreground notification stays up until the counter drops back to zero.
 */
package com.rennonor.lagudjremix.lengkap;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Callers either bind to the service or send it action intents, and most public methods simply
 * forward to currentCache after a null check. That check matters because onDestroy sets
 * currentCache to null.
 */
public class AudioCacheService extends Service implements AdHelper {
    /**
     * Name of the saved cache file that currentCache belongs to, and empty when none has been
     * selected. It is the fallback filename for SAVE_CACHE and LOAD_CACHE, and it is attached to
     * download intents as AUDIO_CACHE_FILENAME so returning broadcasts can be matched against it.
     */
    private String currentKey = "";
    private FileDownloaderReceiver _downloaderReceiver;
    /**
     * Filename of the save now in flight, or empty when none is. startSaver refuses to resubmit
     * the same name, and the saver receiver ignores broadcasts whose filename differs from it.
     */
    private String _savingFile;
    private AudioCacheSaverReceiver _saverReceiver;
    /**
     * Filename of the load now in flight, or empty when none is. startLoader refuses to resubmit
     * the same name, and the loader receiver only reports CANCELLED, FILE_NOT_FOUND and ERROR for
     * this name.
     */
    private String _loadingFile;
    private AudioCacheLoaderReceiver _loaderReceiver;

    /**
     * Static, so entries outlive a single service instance. It maps a cache filename to its
     * AudioCacheMap and is created lazily by putCache as a ConcurrentHashMap; it stays null until
     * the first put.
     */
    private static Map<String, AudioCacheMap> caches;

    private AudioCacheUpdaterReceiver _updaterReceiver;
    /**
     * Set in onCreate, and it must be set before any receiver is registered or any broadcast
     * helper runs.
     */
    LocalBroadcastManager broadcastManager;
    /**
     * Wall-clock stamp of the last status change, load or merge. hasChangedSinceSave compares it
     * with lastSaveTime.
     */
    private long lastChangeTime;
    /**
     * Only ever assigned from saveStartTime when a save succeeds, so a change made while that save
     * ran still counts as unsaved.
     */
    private long lastSaveTime;
    private long saveStartTime;
    /**
     * A cache filename to load once the current save ends, whichever way it ends; empty means
     * nothing is waiting. startLoader and the LOADED handler clear it once that name is loaded.
     */
    private String queuedKey = "";
    /**
     * Optional second receiver of status changes; null means only the local broadcast is sent.
     */
    private AdHelper.StatusCallback externalListener;
    private NotificationManager notificationManager;
    /**
     * URIs whose download this service started or saw start, so that their end calls
     * onDownloadFinished. Kept null rather than empty, see removePending.
     */
    private Set<String> pendingDownloads;
    /**
     * How many foreground starts are still open. startForegroundNotification adds one and
     * onDownloadFinished takes one away, never going below zero.
     */
    private int activeDownloads;
    /**
     * Built once and reused, so progress updates change only the content text and the progress
     * bar.
     */
    private NotificationCompat.Builder notificationBuilder;

    // reports the result of deleting a cached file
    private AudioCacheMap.DeleteCallback deleteListener = new AudioCacheMap.DeleteCallback() {
        @Override
        public void onDeleted(String fromUri, String toPath, boolean success) {
            if (success) {
                broadcastDeleted(fromUri, toPath);
            } else {
                broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, toPath));
            }
        }
    };

    /**
     * Field initializers run in textual order, so deleteListener is already assigned here;
     * declared below this line, it would be passed as null. The status callback is attached later,
     * in onCreate.
     */
    private AudioCacheMap currentCache = new AudioCacheMap(getDefaultCapacity(), deleteListener);

    /**
     * Stamps lastChangeTime so that saveIfChanged and ONLY_IF_CHANGED saves see unsaved changes.
     * It then broadcasts the state's enum name with the file and forwards the change to
     * externalListener if one is set.
     */
    private AdHelper.StatusCallback statusListener = new AdHelper.StatusCallback() {
        @Override
        public void onStatusChanged(String fileName, CacheItem.CacheState status) {
            lastChangeTime = System.currentTimeMillis();
            Intent mIntent = new Intent();
            mIntent.setAction("com.rennonor.lagudjremix.lengkap.AudioCache.broadcast.STATUS_CHANGE");
            mIntent.addCategory("android.intent.category.DEFAULT");
            mIntent.putExtra("com.rennonor.lagudjremix.lengkap.extra.STATUS", status.name());
            mIntent.putExtra("com.rennonor.lagudjremix.lengkap.extra.FILE", fileName);
            broadcastManager.sendBroadcast(mIntent);
            if (externalListener != null) externalListener.onStatusChanged(fileName, status);
        }
    };

    public AudioCacheService() {
    }

    /**
     * Dispatches on the intent action. START does nothing beyond keeping the service started, and
     * SET_ITEM is accepted but ignored. Actions not listed fall through to the return.
     */
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (action.equals("com.rennonor.lagudjremix.lengkap.AudioCache.action.START")) {
            // nothing to do, the service is already running
        } else if (action.equals("com.rennonor.lagudjremix.lengkap.AudioCache.action.SAVE_CACHE")) {
            String fileName = intent.getStringExtra("com.rennonor.lagudjremix.lengkap.extra.FILENAME");
            // A request without a filename acts on the current cache. For example, SAVE_CACHE with
            // no FILENAME while currentKey is "a" saves under "a"; when currentKey is also empty,
            // fileName stays empty and the save or load returns early.
            if ((fileName == null || fileName.length() == 0) && currentKey != null && currentKey.length() > 0) {
                fileName = currentKey;
            }
            boolean onlyIfChanged = intent.getBooleanExtra("com.rennonor.lagudjremix.lengkap.extra.ONLY_IF_CHANGED", false);
            // With ONLY_IF_CHANGED false the save always runs. With it true, the save runs only
            // when lastChangeTime is later than lastSaveTime.
            if (!onlyIfChanged || hasChangedSinceSave()) {
                saveCache(fileName);
            }
        } else if (action.equals("com.rennonor.lagudjremix.lengkap.AudioCache.action.LOAD_CACHE")) {
            String fileName = intent.getStringExtra("com.rennonor.lagudjremix.lengkap.extra.FILENAME");
            if ((fileName == null || fileName.length() == 0) && currentKey != null && currentKey.length() > 0) {
                fileName = currentKey;
            }
            startLoader(fileName);
        } else if (action.equals("com.rennonor.lagudjremix.lengkap.AudioCache.action.SET_ITEM")) {
            // not handled here
        } else if (action.equals("com.rennonor.lagudjremix.lengkap.AudioCache.action.DOWNLOAD")) {
            String fromUri = intent.getStringExtra("com.rennonor.lagudjremix.lengkap.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.rennonor.lagudjremix.lengkap.extra.OVERWRITE", false);
            boolean autoPlay = intent.getBooleanExtra("com.rennonor.lagudjremix.lengkap.extra.AUTOPLAY", false);
            PendingIntent autoPlayIntent = intent.getParcelableExtra("com.rennonor.lagudjremix.lengkap.extra.AUTOPLAY_INTENT");
            startDownload(fromUri, overwrite, autoPlay, autoPlayIntent);
        } else if (action.equals("com.rennonor.lagudjremix.lengkap.AudioCache.action.DELETE")) {
            String fromUri = intent.getStringExtra("com.rennonor.lagudjremix.lengkap.extra.FROM_URI");
            deleteDownload(fromUri);
        }

        // START_NOT_STICKY: if the process is killed, the system does not recreate the service
        // unless new start intents arrive.
        return Service.START_NOT_STICKY;
    }

    /**
     * Each call must be balanced by one onDownloadFinished. Every call uses the same notification
     * id, so a second concurrent download replaces the notification instead of adding one, while
     * the counter still rises to 2.
     */
    private void startForegroundNotification(Notification note) {
        activeDownloads += 1;
        startForeground(R.id.audio_download_notification, note);
    }

    /**
     * Hands a completed download that belongs to a cache file other than the current one to
     * AudioCacheUpdater. Any empty argument makes it do nothing. The downloader's extras, such as
     * AUTOPLAY, are copied first so they travel with the request; the three explicit extras are
     * put afterwards so they win over any copied values with the same keys.
     */
    private void startUpdater(String fileName, String fromUri, String path, Intent downloadIntent) {
        if (fileName == null || fileName.isEmpty()) return;
        if (fromUri == null || fromUri.isEmpty()) return;
        if (path == null || path.isEmpty()) return;
        Intent intent = new Intent("com.rennonor.lagudjremix.lengkap.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                getApplicationContext(), AudioCacheUpdater.class);
        if (downloadIntent != null) {
            intent.putExtras(downloadIntent.getExtras());
        }
        intent.putExtra("com.rennonor.lagudjremix.lengkap.extra.AUDIO_CACHE_FILENAME", fileName);
        intent.putExtra("com.rennonor.lagudjremix.lengkap.extra.KEY", fromUri);
        intent.putExtra("com.rennonor.lagudjremix.lengkap.extra.PATH", path);
        ContextCompat.startForegroundService(this, intent);
    }

    /**
     * Accepts a downloader event only when its AUDIO_CACHE_FILENAME is the current key or
     * currentCache already tracks the URI. Events for other cache files only reach startUpdater,
     * on DOWNLOADED.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String fileName = intent.getStringExtra("com.rennonor.lagudjremix.lengkap.extra.AUDIO_CACHE_FILENAME");
            // A null filename gives false, so such events depend only on isTracked.
            boolean isCurrent = fileName != null && fileName.equals(currentKey);

            // DOWNLOADING covers downloads this service did not start itself as well. Adding the
            // URI to the pending set makes its later DOWNLOADED, CANCELLED or ERROR call
            // onDownloadFinished.
            if ("com.rennonor.lagudjremix.lengkap.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.rennonor.lagudjremix.lengkap.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrent || currentCache.isTracked(fromUri)) {
                        String toPath = intent.getStringExtra("com.rennonor.lagudjremix.lengkap.extra.TO_PATH");
                        currentCache.setState(fromUri, CacheItem.CacheState.DOWNLOADING);
                        addPending(fromUri);
                        broadcastDownloading(fromUri, toPath);
                    }
                }
            }
            if ("com.rennonor.lagudjremix.lengkap.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.rennonor.lagudjremix.lengkap.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrent || currentCache.isTracked(fromUri)) {
                        String toPath = intent.getStringExtra("com.rennonor.lagudjremix.lengkap.extra.TO_PATH");
                        // The item gets both the downloaded flag and the DOWNLOADED state before
                        // any listener is told of the completion.
                        currentCache.setDownloaded(fromUri, true);
                        currentCache.setState(fromUri, CacheItem.CacheState.DOWNLOADED);
                        boolean autoPlay = intent.getBooleanExtra("com.rennonor.lagudjremix.lengkap.extra.AUTOPLAY", false);
                        if (autoPlay) {
                            PendingIntent autoPlayIntent = intent.getParcelableExtra("com.rennonor.lagudjremix.lengkap.extra.AUTOPLAY_INTENT");
                            // A cancelled PendingIntent means its owner withdrew it, so the
                            // playback request is dropped silently and the rest of the handling
                            // continues.
                            if (autoPlayIntent != null) try {
                                autoPlayIntent.send();
                            } catch (PendingIntent.CanceledException ignored) {
                            }
                        }
                        // Must be read before removePending, which would make isPending false.
                        // Example: with two downloads running the counter is 2; the first
                        // DOWNLOADED takes it to 1 and the notification stays, the second takes it
                        // to 0.
                        boolean endActive = isCurrent || isPending(fromUri);
                        removePending(fromUri);
                        broadcastDownloaded(fromUri, toPath);
                        if (endActive) onDownloadFinished();
                    }
                    // Runs even when currentCache tracks the URI, so the cache file named in the
                    // event records the download too. A null fileName makes startUpdater return at
                    // once.
                    if (!isCurrent) {
                        String toPath = intent.getStringExtra("com.rennonor.lagudjremix.lengkap.extra.TO_PATH");
                        startUpdater(fileName, fromUri, toPath, intent);
                    }
                }
            } else if ("com.rennonor.lagudjremix.lengkap.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.rennonor.lagudjremix.lengkap.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrent || currentCache.isTracked(fromUri)) {
                        long progressBytes = intent.getLongExtra("com.rennonor.lagudjremix.lengkap.extra.PROGRESS_BYTES", 0);
                        long totalBytes = intent.getLongExtra("com.rennonor.lagudjremix.lengkap.extra.TOTAL_BYTES", 0);
                        String toPath = intent.getStringExtra("com.rennonor.lagudjremix.lengkap.extra.TO_PATH");
                        // Only the last path segment is shown as the notification text.
                        String fileTitle = toPath != null ? getFileName(toPath) : "";
                        // Because the notification manager can only hold one notification for
                        // the id, the following progress messages replace each other as new
                        // ones are sent.
                        Notification note = getNotificationBuilder()
                                .setContentText(fileTitle)
                                .setProgress((int) totalBytes, (int) progressBytes, false)
                                .build();
                        // Uses the same id that startForeground used, so this updates the
                        // foreground notification itself.
                        notificationManager.notify(R.id.audio_download_notification, note);
                    }
                }
            } else if ("com.rennonor.lagudjremix.lengkap.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.rennonor.lagudjremix.lengkap.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrent || currentCache.isTracked(fromUri)) {
                        // The state is recorded for any accepted event, but the counter is only
                        // released for a download that is current or pending, which keeps it
                        // balanced.
                        currentCache.setState(fromUri, CacheItem.CacheState.CANCELLED);
                        if (isCurrent || isPending(fromUri)) {
                            removePending(fromUri);
                            onDownloadFinished();
                        }
                    }
                }
            } else if ("com.rennonor.lagudjremix.lengkap.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.rennonor.lagudjremix.lengkap.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrent || currentCache.isTracked(fromUri)) {
                        currentCache.setState(fromUri, CacheItem.CacheState.ERROR);
                        String errorMessage = intent.getStringExtra("com.rennonor.lagudjremix.lengkap.extra.ERROR_MESSAGE");
                        // A message from the downloader goes out through broadcastToastMessage;
                        // without one, a generic ERROR broadcast is sent.
                        if (errorMessage != null && errorMessage.length() > 0) {
                            broadcastToastMessage(errorMessage);
                        } else {
                            broadcastError();
                        }
                        if (isCurrent || isPending(fromUri)) {
                            removePending(fromUri);
                            onDownloadFinished();
                        }
                    }
                }
            }
        }
    }

    /**
     * Completes downloads that startUpdater routed to another cache file. Every action ends
     * foreground work only for URIs still pending, so a completion already counted by the
     * downloader receiver is not counted twice.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.rennonor.lagudjremix.lengkap.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.rennonor.lagudjremix.lengkap.extra.KEY");
                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra("com.rennonor.lagudjremix.lengkap.extra.PATH");
                    boolean autoPlay = intent.getBooleanExtra("com.rennonor.lagudjremix.lengkap.extra.AUTOPLAY", false);
                    if (autoPlay) {
                        PendingIntent pendingIntent = intent.getParcelableExtra("com.rennonor.lagudjremix.lengkap.extra.AUTOPLAY_INTENT");
                        if (pendingIntent != null) try {
                            pendingIntent.send();
                        } catch (PendingIntent.CanceledException ignored) {
                        }
                    }
                    // DOWNLOADED is broadcast either way; only the pending case also releases the
                    // foreground counter.
                    if (isPending(key)) {
                        removePending(key);
                        broadcastDownloaded(key, path);
                        onDownloadFinished();
                    } else {
                        broadcastDownloaded(key, path);
                    }
                }
            } else if ("com.rennonor.lagudjremix.lengkap.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.rennonor.lagudjremix.lengkap.extra.KEY");
                // Nothing is broadcast for a cancel or an error here; a pending URI only gives
                // back its share of the foreground counter.
                if (key != null && key.length() > 0 && isPending(key)) {
                    removePending(key);
                    onDownloadFinished();
                }
            } else if ("com.rennonor.lagudjremix.lengkap.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.rennonor.lagudjremix.lengkap.extra.KEY");
                if (key != null && key.length() > 0 && isPending(key)) {
                    removePending(key);
                    onDownloadFinished();
                }
            }
        }
    }

    /**
     * Clamping to zero absorbs unbalanced calls. Once the last download ends, unsaved changes are
     * saved and stopForeground(true) removes the notification as well.
     */
    private void onDownloadFinished() {
        activeDownloads -= 1;
        if (activeDownloads <= 0) {
            activeDownloads = 0;
            saveIfChanged();
            stopForeground(true);
        }
    }

    /**
     * "/music/a/song.mp3" gives "song.mp3". When there is no '/', the last '\\' is used, so
     * "x\\y.mp3" gives "y.mp3". A path with neither separator comes back unchanged, and null gives
     * "".
     */
    private static String getFileName(String path) {
        if (path == null) return "";
        int index = path.lastIndexOf('/');
        if (index < 0) index = path.lastIndexOf('\\');
        if (index >= 0) path = path.substring(index + 1);
        return path;
    }

    /**
     * Compares wall-clock stamps. A change at 1000 ms and a save started at 1500 ms give false,
     * and the next change after that gives true.
     */
    private boolean hasChangedSinceSave() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Saves the current map under currentKey; when currentKey is empty, startSaver returns and
     * nothing is saved.
     */
    private void saveIfChanged() {
        if (hasChangedSinceSave()) {
            System.currentTimeMillis();
            startSaver(currentKey, currentCache);
        }
    }

    /**
     * Uses the "audio_cache" channel that onCreate creates on Android O and later. The
     * notification is ongoing and alerts only once, so repeated progress updates neither sound nor
     * can be swiped away.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * A Set, so the second addPending for the same URI, for example from startDownload and then
     * the DOWNLOADING broadcast, is harmless.
     */
    private void addPending(String fromUri) {
        if (pendingDownloads == null) pendingDownloads = new ArraySet<>();
        pendingDownloads.add(fromUri);
    }

    /**
     * The set is dropped when it empties, so a null set means no pending downloads and isPending
     * only needs its null check.
     */
    private void removePending(String fromUri) {
        if (pendingDownloads != null) {
            pendingDownloads.remove(fromUri);
            if (pendingDownloads.isEmpty()) pendingDownloads = null;
        }
    }

    /**
     * Null URIs are never pending.
     */
    final boolean isPending(String fromUri) {
        return pendingDownloads != null && fromUri != null && pendingDownloads.contains(fromUri);
    }

    /**
     * Reacts only to broadcasts for the filename in _savingFile, so a late broadcast about an
     * older save is ignored. All three outcomes free the saver slot and start any queued load;
     * only SAVED moves lastSaveTime, so after a cancel or error the changes still count as unsaved
     * and the next saveIfChanged retries.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.rennonor.lagudjremix.lengkap.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.rennonor.lagudjremix.lengkap.extra.FILENAME");
                if (filename != null && filename.equals(_savingFile)) {
                    // Stamps the time the save started, so a change made while it ran still
                    // counts for hasChangedSinceSave.
                    lastSaveTime = saveStartTime;
                    broadcastSaved(filename);
                    _savingFile = "";
                    if (queuedKey != null && queuedKey.length() > 0) {
                        startLoader(queuedKey);
                        queuedKey = "";
                    }
                }
            } else if ("com.rennonor.lagudjremix.lengkap.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.rennonor.lagudjremix.lengkap.extra.FILENAME");
                if (filename != null && filename.equals(_savingFile)) {
                    broadcastCancelled(filename);
                    _savingFile = "";
                    if (queuedKey != null && queuedKey.length() > 0) {
                        startLoader(queuedKey);
                        queuedKey = "";
                    }
                }
            } else if ("com.rennonor.lagudjremix.lengkap.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.rennonor.lagudjremix.lengkap.extra.FILENAME");
                if (filename != null && filename.equals(_savingFile)) {
                    broadcastError();
                    _savingFile = "";
                    if (queuedKey != null && queuedKey.length() > 0) {
                        startLoader(queuedKey);
                        queuedKey = "";
                    }
                }
            }
        }
    }

    /**
     * The intent carries only the filename; the map itself is placed in the static caches under
     * that name. saveStartTime is taken just before the service starts, and the saver receiver
     * later copies it into lastSaveTime.
     */
    private void startSaver(String filename, AudioCacheMap cache) {
        if (filename == null || filename.length() == 0) return;
        if (cache == null) return;
        // ensure we don't resubmit an already submitted filename
        if (filename.equals(_savingFile)) return;
        Intent mIntent = new Intent(this, AudioCacheSaver.class);
        AudioCacheService.putCache(filename, cache);
        mIntent.putExtra("com.rennonor.lagudjremix.lengkap.extra.FILENAME", filename);
        _savingFile = filename;
        saveStartTime = System.currentTimeMillis();
        // startForegroundService, unlike startService, lets the saver start while the app is in
        // the background on Android O and later.
        ContextCompat.startForegroundService(this, mIntent);
    }

    /**
     * Registers the current map under its key and saves it; selectFile calls it before switching
     * to another key.
     */
    private void saveCurrent() {
        AudioCacheService.putCache(currentKey, currentCache);
        saveCache(currentKey);
    }

    /**
     * LOADED has two modes. A merge load folds the loaded map into the current one and needs no
     * match with _loadingFile. A normal load is applied only if its filename is still currentKey,
     * so a load that finishes after the user moved on is dropped.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.rennonor.lagudjremix.lengkap.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.rennonor.lagudjremix.lengkap.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    boolean mergeAndDelete = intent.getBooleanExtra("com.rennonor.lagudjremix.lengkap.extra.MERGE_AND_DELETE", false);
                    if (mergeAndDelete) {
                        if (mergeCache(filename)) {
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    } else if (filename.equals(currentKey)) {
                        // flush true merges states gathered in the map in use before the load into
                        // the loaded map. _loadingFile is cleared only after this call, so if no
                        // map is registered under filename, the startLoader inside selectCache
                        // sees the same name and does not submit it again.
                        selectCache(filename, true);
                        if (filename.equals(queuedKey)) queuedKey = "";
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                        _loadingFile = "";
                    }
                }
            } else if ("com.rennonor.lagudjremix.lengkap.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.rennonor.lagudjremix.lengkap.extra.FILENAME");
                // A cancel for any other filename, such as a merge load, is ignored.
                if (filename != null && filename.equals(_loadingFile)) {
                    broadcastCancelled(filename);
                    _loadingFile = "";
                }
            } else if ("com.rennonor.lagudjremix.lengkap.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.rennonor.lagudjremix.lengkap.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.rennonor.lagudjremix.lengkap.extra.MERGE_AND_DELETE", false);
                // For a merge load, marking the file as not found makes mergeFile skip it from now
                // on. For the normal load in flight, the user gets an ERROR broadcast and the
                // loader slot is freed.
                if (mergeAndDelete) {
                    // mark as notfound in prefs to avoid any future merge attempts
                    setNotFound(AudioCacheService.this, filename);
                } else if (filename != null && filename.equals(_loadingFile)) {
                    broadcastError();
                    _loadingFile = "";
                }
            } else if ("com.rennonor.lagudjremix.lengkap.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                // inform user of error only if trying to load current cache and there is an error
                String filename = intent.getStringExtra("com.rennonor.lagudjremix.lengkap.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.rennonor.lagudjremix.lengkap.extra.MERGE_AND_DELETE", false);
                if (mergeAndDelete) {
                    // merge errors are ignored
                } else if (filename != null && filename.equals(_loadingFile)) {
                    broadcastError();
                    _loadingFile = "";
                }
            }
        }
    }

    /**
     * Uses startService, not a foreground start. _loadingFile is set before the service starts so
     * that a second request for the same file in the meantime is rejected.
     */
    final void startLoader(String filename) {
        if (filename == null || filename.length() == 0) return;
        // make sure we don't submit an already submitted filename
        if (filename.equals(_loadingFile)) return;
        Intent mIntent = new Intent(this, AudioCacheLoader.class);
        mIntent.putExtra("com.rennonor.lagudjremix.lengkap.extra.FILENAME", filename);
        _loadingFile = filename;
        startService(mIntent);
        // clear queuedKey if current queuedKey is being loaded
        if (filename.equals(queuedKey)) queuedKey = "";
    }

    /**
     * When no map is registered under filename, a new empty one is registered first, so events
     * that arrive during the load update it, and then its saved state is loaded. An existing map
     * gets both callbacks attached again because putCache is public and maps can be registered
     * without them. currentKey is set last, after currentCache already points at the chosen map.
     */
    private void selectCache(String filename, boolean flush) {
        AudioCacheMap mCache = getCache(filename);
        if (mCache == null) {
            // create an empty cache for filename and load its saved state
            currentCache = new AudioCacheMap(getDefaultCapacity(), deleteListener);
            currentCache.statusCallback = statusListener;
            putCache(filename, currentCache);
            startLoader(filename);
        } else {
            mCache.deleteCallback = deleteListener;
            mCache.statusCallback = statusListener;
            if (flush && currentCache != null && mCache != currentCache) {
                // add pending states from previous key before changing currentCache
                mCache.mergeFrom(currentCache);
            }
            // use filename cache as current cache
            currentCache = mCache;
        }
        currentKey = filename;
    }

    /**
     * Keys in this preferences file are "notfound_" plus a cache filename; filename "a" gives
     * "notfound_a".
     */
    private static final String PREFS_NAME = "AudioCacheService";

    /**
     * A null or empty filename is never marked, so it gives false without reading the preferences.
     */
    private static boolean isNotFound(Context context, String filename) {
        boolean isNotFound = false;
        if (filename != null && filename.length() > 0) {
            SharedPreferences mPrefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            if (mPrefs != null) isNotFound = mPrefs.getBoolean("notfound_" + filename, false);
        }
        return isNotFound;
    }

    /**
     * apply() writes to disk in the background, and the value is visible to isNotFound at once in
     * the same process.
     */
    private static void setNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences mPrefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            if (mPrefs != null) {
                SharedPreferences.Editor editor = mPrefs.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Returns false when filename is empty or is the current key, or when no map is registered
     * under filename. Otherwise the loaded map takes over from currentCache with the current
     * states merged in, and it is registered under currentKey. Its entry under filename is
     * removed, the saved file is deleted in the background and the name is marked as not found, so
     * the merge cannot happen twice.
     */
    private boolean mergeCache(String filename) {
        if (filename == null || filename.length() == 0) return false;
        // merging with self is not a good idea
        if (filename.equals(currentKey)) return false;
        AudioCacheMap mCache = getCache(filename);
        if (mCache != null) {
            // use filename cache as current cache
            mCache.deleteCallback = deleteListener;
            mCache.statusCallback = statusListener;
            if (mCache != currentCache && currentCache != null) {
                // add newer states from current cache
                mCache.mergeFrom(currentCache);
            }
            currentCache = mCache;

            putCache(currentKey, currentCache);

            // delete the merged cache file and mark it as notfound to avoid any future merge attempts
            File cacheFile = getFileStreamPath(filename);
            String removePath = cacheFile.getAbsolutePath();
            if (cacheFile.exists())
                new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                    @Override
                    public void onDeleted(boolean success) {
                    }
                }).execute(removePath);
            setNotFound(AudioCacheService.this, filename);
            if (filename != null && filename.length() > 0 && caches != null)
                caches.remove(filename);
            return true;
        }
        return false;
    }

    /**
     * Always saves currentCache, whatever its key. For example, SAVE_CACHE with filename "b" while
     * currentKey is "a" stores the current map under "b".
     */
    private void saveCache(String filename) {
        startSaver(filename, currentCache);
    }

    /**
     * This and the helpers below send only through LocalBroadcastManager, so only receivers in
     * this app process get them. Each adds the DEFAULT category for filters that list it.
     */
    final void broadcastLoaded(String filename) {
        Intent mIntent = new Intent();
        mIntent.setAction("com.rennonor.lagudjremix.lengkap.AudioCache.broadcast.LOADED");
        mIntent.addCategory("android.intent.category.DEFAULT");
        mIntent.putExtra("com.rennonor.lagudjremix.lengkap.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(mIntent);
    }

    final void broadcastSaved(String filename) {
        Intent mIntent = new Intent();
        mIntent.setAction("com.rennonor.lagudjremix.lengkap.AudioCache.broadcast.SAVED");
        mIntent.addCategory("android.intent.category.DEFAULT");
        mIntent.putExtra("com.rennonor.lagudjremix.lengkap.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(mIntent);
    }

    final void broadcastDownloaded(String fromUri, String toPath) {
        Intent mIntent = new Intent();
        mIntent.setAction("com.rennonor.lagudjremix.lengkap.AudioCache.broadcast.DOWNLOADED");
        mIntent.addCategory("android.intent.category.DEFAULT");
        mIntent.putExtra("com.rennonor.lagudjremix.lengkap.extra.FROM_URI", fromUri);
        mIntent.putExtra("com.rennonor.lagudjremix.lengkap.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(mIntent);
    }

    final void broadcastDownloading(String fromUri, String toPath) {
        Intent mIntent = new Intent();
        mIntent.setAction("com.rennonor.lagudjremix.lengkap.AudioCache.broadcast.DOWNLOADING");
        mIntent.addCategory("android.intent.category.DEFAULT");
        mIntent.putExtra("com.rennonor.lagudjremix.lengkap.extra.FROM_URI", fromUri);
        mIntent.putExtra("com.rennonor.lagudjremix.lengkap.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(mIntent);
    }

    /**
     * Sent by startDownload when an existing file makes a new download unnecessary.
     */
    private void broadcastAlreadyInCache(String fromUri, String toPath) {
        Intent mIntent = new Intent();
        mIntent.setAction("com.rennonor.lagudjremix.lengkap.AudioCache.broadcast.ALREADY_IN_CACHE");
        mIntent.addCategory("android.intent.category.DEFAULT");
        mIntent.putExtra("com.rennonor.lagudjremix.lengkap.extra.FROM_URI", fromUri);
        mIntent.putExtra("com.rennonor.lagudjremix.lengkap.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(mIntent);
    }

    /**
     * A plain failure, with an empty FILE extra.
     */
    final void broadcastError() {
        Intent mIntent = new Intent();
        mIntent.setAction("com.rennonor.lagudjremix.lengkap.AudioCache.broadcast.ERROR");
        mIntent.addCategory("android.intent.category.DEFAULT");
        mIntent.putExtra("com.rennonor.lagudjremix.lengkap.extra.FILE", "");
        broadcastManager.sendBroadcast(mIntent);
    }

    final void broadcastDeleted(String fromUri, String toPath) {
        Intent mIntent = new Intent();
        mIntent.setAction("com.rennonor.lagudjremix.lengkap.AudioCache.broadcast.DELETED");
        mIntent.addCategory("android.intent.category.DEFAULT");
        mIntent.putExtra("com.rennonor.lagudjremix.lengkap.extra.FROM_URI", fromUri);
        mIntent.putExtra("com.rennonor.lagudjremix.lengkap.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(mIntent);
    }

    final void broadcastErrorMessage(String filename, String errorMessage) {
        Intent mIntent = new Intent();
        mIntent.setAction("com.rennonor.lagudjremix.lengkap.AudioCache.broadcast.ERROR");
        mIntent.addCategory("android.intent.category.DEFAULT");
        mIntent.putExtra("com.rennonor.lagudjremix.lengkap.extra.ERROR_MESSAGE", errorMessage);
        mIntent.putExtra("com.rennonor.lagudjremix.lengkap.extra.FILE", filename);
        broadcastManager.sendBroadcast(mIntent);
    }

    /**
     * Uses the same ERROR action as broadcastError, with the message text in the FILE extra.
     */
    final void broadcastToastMessage(String message) {
        Intent mIntent = new Intent();
        mIntent.setAction("com.rennonor.lagudjremix.lengkap.AudioCache.broadcast.ERROR");
        mIntent.addCategory("android.intent.category.DEFAULT");
        mIntent.putExtra("com.rennonor.lagudjremix.lengkap.extra.FILE", message);
        broadcastManager.sendBroadcast(mIntent);
    }

    final void broadcastCancelled(String filename) {
        Intent mIntent = new Intent();
        mIntent.setAction("com.rennonor.lagudjremix.lengkap.AudioCache.broadcast.CANCELLED");
        mIntent.addCategory("android.intent.category.DEFAULT");
        mIntent.putExtra("com.rennonor.lagudjremix.lengkap.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(mIntent);
    }

    /**
     * Passing a null cache removes the entry. ConcurrentHashMap rejects null values, so put could
     * not be used for that. An empty filename is ignored.
     */
    public static void putCache(String filename, AudioCacheMap cache) {
        if (filename == null || filename.length() <= 0) return;
        if (caches == null) caches = new ConcurrentHashMap<>();
        if (caches != null) {
            if (cache != null) {
                caches.put(filename, cache);
            } else {
                caches.remove(filename);
            }
        }
    }

    /**
     * Returns null for an empty name, an unknown name, or before the first putCache.
     */
    public static AudioCacheMap getCache(String filename) {
        return filename != null && filename.length() > 0 && caches != null ? caches.get(filename) : null;
    }

    /**
     * Passed as the first constructor argument of every AudioCacheMap created in this class.
     */
    static int getDefaultCapacity() {
        return 1024;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Every bind gets a fresh ServiceBinder that wraps this instance.
        return new ServiceBinder<>(this);
    }

    /**
     * Returning true makes Android call onRebind, not onBind, when a client binds again later.
     */
    public boolean onUnbind(Intent intent) {
        return true;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Must come first: the receivers registered below and every broadcast helper use
        // broadcastManager.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        NetworkState.setContext(this);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Notification channels exist only from Android O on; the channel has to be created before
        // the first startForeground that names it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel(
                    "audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            notificationManager.createNotificationChannel(notificationChannel);
        }

        // The field initializer normally supplies a map here; this covers a map that was cleared
        // or set to the shared EMPTY instance.
        if (currentCache == null || currentCache == AudioCacheMap.EMPTY) {
            currentCache = new AudioCacheMap(getDefaultCapacity(), deleteListener);
        }
        // Attached here, not in the field initializer, so status broadcasts only start once
        // broadcastManager is set.
        currentCache.statusCallback = statusListener;
        if (_downloaderReceiver == null) {
            IntentFilter mFilter = new IntentFilter("com.rennonor.lagudjremix.lengkap.FileDownloader.broadcast.DOWNLOADED");
            mFilter.addAction("com.rennonor.lagudjremix.lengkap.FileDownloader.broadcast.DOWNLOADING");
            mFilter.addAction("com.rennonor.lagudjremix.lengkap.FileDownloader.broadcast.PROGRESS");
            mFilter.addAction("com.rennonor.lagudjremix.lengkap.FileDownloader.broadcast.CANCELLED");
            mFilter.addAction("com.rennonor.lagudjremix.lengkap.FileDownloader.broadcast.ERROR");
            mFilter.addCategory("android.intent.category.DEFAULT");
            _downloaderReceiver = new FileDownloaderReceiver();
            if (_downloaderReceiver != null) {
                broadcastManager.registerReceiver(_downloaderReceiver, mFilter);
            }
        }
        if (_saverReceiver == null) {
            IntentFilter mFilter = new IntentFilter("com.rennonor.lagudjremix.lengkap.AudioCacheSaver.broadcast.SAVED");
            mFilter.addAction("com.rennonor.lagudjremix.lengkap.AudioCacheSaver.broadcast.CANCELLED");
            mFilter.addAction("com.rennonor.lagudjremix.lengkap.AudioCacheSaver.broadcast.ERROR");
            mFilter.addCategory("android.intent.category.DEFAULT");
            _saverReceiver = new AudioCacheSaverReceiver();
            if (_saverReceiver != null) {
                broadcastManager.registerReceiver(_saverReceiver, mFilter);
                // Resets the in-flight save marker along with the registration, so a stale name
                // cannot block the first save.
                _savingFile = "";
            }
        }
        if (_loaderReceiver == null) {
            IntentFilter mFilter = new IntentFilter("com.rennonor.lagudjremix.lengkap.AudioCacheLoader.broadcast.LOADED");
            mFilter.addAction("com.rennonor.lagudjremix.lengkap.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            mFilter.addAction("com.rennonor.lagudjremix.lengkap.AudioCacheLoader.broadcast.CANCELLED");
            mFilter.addAction("com.rennonor.lagudjremix.lengkap.AudioCacheLoader.broadcast.ERROR");
            mFilter.addCategory("android.intent.category.DEFAULT");
            _loaderReceiver = new AudioCacheLoaderReceiver();
            if (_loaderReceiver != null) {
                broadcastManager.registerReceiver(_loaderReceiver, mFilter);
                _loadingFile = "";
            }
        }
        if (_updaterReceiver == null) {
            IntentFilter mFilter = new IntentFilter("com.rennonor.lagudjremix.lengkap.AudioCacheUpdater.broadcast.SAVED");
            mFilter.addAction("com.rennonor.lagudjremix.lengkap.AudioCacheUpdater.broadcast.CANCELLED");
            mFilter.addAction("com.rennonor.lagudjremix.lengkap.AudioCacheUpdater.broadcast.ERROR");
            mFilter.addCategory("android.intent.category.DEFAULT");
            _updaterReceiver = new AudioCacheUpdaterReceiver();
            if (_updaterReceiver != null) {
                broadcastManager.registerReceiver(_updaterReceiver, mFilter);
            }
        }
    }

    /**
     * Receivers are unregistered first, so no callback can change state while the service shuts
     * down. saveIfChanged has to run before currentCache is set to null, because startSaver
     * returns without saving when it gets a null map. The callbacks are detached so the map, which
     * may stay in the static caches, no longer calls into this instance.
     */
    public void onDestroy() {
        if (_downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(_downloaderReceiver);
            _downloaderReceiver = null;
        }
        if (_saverReceiver != null) {
            broadcastManager.unregisterReceiver(_saverReceiver);
            _saverReceiver = null;
            _savingFile = "";
        }
        if (_loaderReceiver != null) {
            broadcastManager.unregisterReceiver(_loaderReceiver);
            _loaderReceiver = null;
            _loadingFile = "";
        }
        if (_updaterReceiver != null) {
            broadcastManager.unregisterReceiver(_updaterReceiver);
            _updaterReceiver = null;
        }
        saveIfChanged();
        if (currentCache != null) {
            currentCache.statusCallback = null;
            currentCache.deleteCallback = null;
        }
        currentCache = null;
        super.onDestroy();
    }

    public void onLowMemory() {
        super.onLowMemory();
    }

    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Gives "" when there is no current cache.
     */
    public String getCachePath() {
        return currentCache != null ? currentCache.getCachePath() : "";
    }

    // the cache's file names are full paths already (AudioCacheMap.newFilePath)
    public String getCacheFilePath(String fileName) {
        return fileName;
    }

    // loads the given saved cache in the background and merges it into the current one
    public void mergeFile(String filename) {
        if (filename.length() > 0 && !isNotFound(this, filename) && !filename.equals(currentKey)) {
            Intent mIntent = new Intent(this, AudioCacheLoader.class);
            mIntent.putExtra("com.rennonor.lagudjremix.lengkap.extra.FILENAME", filename);
            mIntent.putExtra("com.rennonor.lagudjremix.lengkap.extra.MERGE_AND_DELETE", true);
            startService(mIntent);
        }
    }

    /**
     * Selecting the current key does nothing. When no key has been chosen yet, the states gathered
     * so far are merged into the selected map (flush true). Otherwise the current map is saved
     * first and the switch happens without a merge. With currentCache null, it switches directly.
     */
    public void selectFile(String fromUri) {
        if (fromUri.length() > 0) {
            if (currentCache != null) {
                if (fromUri.equals(currentKey)) return;
                if (currentKey == null || currentKey.length() <= 0) {
                    selectCache(fromUri, true);
                    return;
                }
                saveCurrent();
            }
            selectCache(fromUri, false);
        }
    }

    /**
     * Starts a download with no overwrite and no playback request; the return value is that of
     * startDownload.
     */
    public boolean queueDownload(String fromUri) {
        return (startDownload(fromUri, false, false, null));
    }

    /**
     * Only QUEUED or DOWNLOADING items are cancelled. The state does not change here; it becomes
     * CANCELLED when the downloader's CANCELLED broadcast arrives.
     */
    public void cancelDownload(String fromUri) {
        if (currentCache != null && fromUri != null && fromUri.length() > 0) {
            CacheItem.CacheState status = currentCache.getState(fromUri);
            if (status == CacheItem.CacheState.QUEUED || status == CacheItem.CacheState.DOWNLOADING) {
                Intent intent = new Intent("com.rennonor.lagudjremix.lengkap.FileDownloader.action.CANCEL", null,
                        getApplicationContext(), FileDownloader.class);
                intent.putExtra("com.rennonor.lagudjremix.lengkap.extra.FROM_URI", fromUri);
                intent.putExtra("com.rennonor.lagudjremix.lengkap.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra("com.rennonor.lagudjremix.lengkap.extra.AUDIO_CACHE_FILENAME", currentKey);
                startService(intent);
            }
        }
    }

    /**
     * Returns false unless the URI is cached and NetworkState reports a connection. It returns
     * true once those hold, even if no path is stored. An existing file is deleted in the
     * background and the callback resets the item or broadcasts an error; a file already gone
     * resets the item to not downloaded and READY at once.
     */
    public boolean deleteDownload(final String fromUri) {
        if (currentCache != null && fromUri != null && fromUri.length() > 0
                && NetworkState.isAvailable() && currentCache.isCached(fromUri)) {
            final String path = currentCache.getFilePath(fromUri);
            if (path != null && path.length() > 0) {
                File file = new File(path);
                if (file.exists()) {
                    new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                        @Override
                        public void onDeleted(boolean success) {
                            if (success) {
                                currentCache.setDownloaded(fromUri, false);
                                currentCache.setState(fromUri, CacheItem.CacheState.READY);
                                broadcastDeleted(fromUri, path);
                            } else {
                                broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, path));
                            }
                        }
                    }).execute(path);
                } else {
                    currentCache.setDownloaded(fromUri, false);
                    currentCache.setState(fromUri, CacheItem.CacheState.READY);
                }
            }
            return true;
        }
        return false;
    }

    public void setState(String fromUri, CacheItem.CacheState status) {
        if (currentCache != null) {
            currentCache.setState(fromUri, status);
        }
    }

    public void setDownloaded(String fromUri, boolean downloaded) {
        if (currentCache != null) {
            currentCache.setDownloaded(fromUri, downloaded);
        }
    }

    public void setProgress(String fromUri, int progress) {
        if (currentCache != null) {
            currentCache.setProgress(fromUri, progress);
        }
    }

    public void setProgressState(String fromUri, int progress, CacheItem.CacheState status) {
        if (currentCache != null) {
            currentCache.setProgressAndState(fromUri, progress, status);
        }
    }

    /**
     * With no current cache, returns CacheItem.empty() instead of null.
     */
    public CacheItem getItem(String fromUri) {
        if (currentCache != null) {
            return currentCache.getItem(fromUri);
        }
        return CacheItem.empty();
    }

    /**
     * false when there is no current cache.
     */
    public boolean isTracked(String fromUri) {
        boolean ret = false;
        if (currentCache != null) {
            ret = currentCache.isTracked(fromUri);
        }
        return ret;
    }

    /**
     * false when there is no current cache.
     */
    public boolean isCached(String fromUri) {
        boolean ret = false;
        if (currentCache != null) {
            ret = currentCache.isCached(fromUri);
        }
        return ret;
    }

    /**
     * "" when there is no current cache.
     */
    public String getFilePath(String fromUri) {
        String path = "";
        if (currentCache != null) {
            path = currentCache.getFilePath(fromUri);
        }
        return path;
    }

    public String getPartialPath(String fromUri) {
        String path = "";
        if (currentCache != null) {
            path = currentCache.getPartialPath(fromUri);
        }
        return path;
    }

    /**
     * A URI already pending returns true at once, with no new notification. Otherwise the
     * foreground count goes up by one, and each path must give it back exactly once: directly
     * through onDownloadFinished, or later through a pending entry. Example with no network: the
     * count goes 0 to 1, nothing is sent, ret stays false and onDownloadFinished brings it back to
     * 0.
     */
    public boolean startDownload(String fromUri, boolean overwrite, boolean autoPlay, PendingIntent autoPlayIntent) {
        if (isPending(fromUri)) {
            return true;
        }
        // show the download notification right away
        startForegroundNotification(getNotificationBuilder().setContentText("").build());
        boolean ret = false;
        if (currentCache != null && fromUri != null && fromUri.length() > 0) {
            // overwrite only decides whether this check for an existing file is skipped.
            if (!overwrite && currentCache.isCached(fromUri)) {
                String path = currentCache.getFilePath(fromUri);
                File file = new File(path);
                // A cached entry whose file has disappeared falls through and is downloaded again.
                if (file.exists()) {
                    // already downloaded: mark it ready instead of downloading again
                    currentCache.setState(fromUri, CacheItem.CacheState.READY);
                    broadcastAlreadyInCache(fromUri, path);
                    onDownloadFinished();
                    return true;
                }
            }
            if (NetworkState.isAvailable()) {
                // set queued for broadcastDownloading
                currentCache.setState(fromUri, CacheItem.CacheState.QUEUED);
                ret = true;
                // Creates the cache directory if it is missing, so the downloader can write into
                // it.
                File file = new File(currentCache.getCachePath());
                file.mkdirs();
                // A fresh path is recorded in the map before the intent is built, so the TO_PATH
                // below reads it back from the map.
                String filePath = currentCache.newFilePath(fromUri);
                currentCache.setFilePath(fromUri, filePath);

                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.rennonor.lagudjremix.lengkap.extra.FROM_URI", fromUri);
                intent.putExtra("com.rennonor.lagudjremix.lengkap.extra.TO_PATH", currentCache.getFilePath(fromUri));
                intent.putExtra("com.rennonor.lagudjremix.lengkap.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.rennonor.lagudjremix.lengkap.extra.AUTOPLAY", autoPlay);
                // Tags the request with the current key; when the result comes back,
                // FileDownloaderReceiver compares this tag with currentKey to set isCurrent.
                intent.putExtra("com.rennonor.lagudjremix.lengkap.extra.AUDIO_CACHE_FILENAME", currentKey);
                intent.putExtra("com.rennonor.lagudjremix.lengkap.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoPlayIntent != null) {
                    intent.putExtra("com.rennonor.lagudjremix.lengkap.extra.AUTOPLAY_INTENT", autoPlayIntent);
                }
                // The downloader is always told not to overwrite; it writes to the fresh path from
                // newFilePath.
                intent.putExtra("com.rennonor.lagudjremix.lengkap.extra.OVERWRITE", false);
                ArrayList<String> list = new ArrayList<>();
                // reject HTML responses
                list.add("text/html");
                intent.putStringArrayListExtra("com.rennonor.lagudjremix.lengkap.extra.UNACCEPTABLE_MIME_TYPES", list);
                startService(intent);

                // Marking it pending makes its DOWNLOADED, CANCELLED or ERROR broadcast call
                // onDownloadFinished, which releases the count taken above.
                addPending(fromUri);
            }
        }
        if (!ret) {
            // no download request was sent, so release the notification started above
            onDownloadFinished();
        }
        return ret;
    }

}
