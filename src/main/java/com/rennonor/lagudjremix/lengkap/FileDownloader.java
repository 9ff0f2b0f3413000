/*
 * Each start request becomes a Download that is added to the shared downloads list and queued on
 * the worker, while a cancel request only marks matching entries in that list. A Download leaves
 * the list only in finish, called by its own run on the worker or by cancel on the main thread for
 * one not yet started. After a cancel and after each terminal broadcast, stopIfIdle stops the
 * service once the list is empty.
 */
package com.rennonor.lagudjremix.lengkap;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Downloads FROM_URI to TO_PATH, one request at a time on a worker thread, so a CANCEL is handled
 * at once on the main thread. Each accepted request gets DOWNLOADING and PROGRESS broadcasts and
 * then exactly one of DOWNLOADED, CANCELLED or ERROR, all carrying the request's extras back.
 */
public class FileDownloader extends Service {
    /**
     * One worker thread, so downloads run one after another in the order they were started.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    // queued and running downloads; guarded by itself
    private final List<Download> downloads = new ArrayList<>();
    /**
     * Volatile since stopIfIdle can run on the worker; stopSelf(lastStartId) does nothing if a
     * newer start command has since arrived.
     */
    private volatile int lastStartId;
    private static final int TIMEOUT_MS = 30000;

    // the file a download is written to until it is complete
    static String getPartialPath(String path) {
        return path + ".part";
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        lastStartId = startId;
        if ("com.rennonor.lagudjremix.lengkap.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            cancel(intent.getStringExtra("com.rennonor.lagudjremix.lengkap.extra.FROM_URI"),
                    intent.getLongExtra("com.rennonor.lagudjremix.lengkap.extra.TIMESTAMP", Long.MAX_VALUE));
            stopIfIdle();
        } else {
            Download download = new Download(intent);
            synchronized (downloads) {
                downloads.add(download);
            }
            executor.execute(download);
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        executor.shutdownNow();
        super.onDestroy();
    }

    // a running download sees the flag after its next read, a queued one is answered now
    private void cancel(String fromUri, long timestamp) {
        // Queued matches are finished after the loop, because finish locks the list, removes from
        // it and broadcasts, which would break the iteration.
        List<Download> queued = new ArrayList<>();
        synchronized (downloads) {
            for (Download download : downloads) {
                // a cancel sent before the request was made is not meant for it
                if (download.fromUri.equals(fromUri) && download.timestamp <= timestamp) {
                    download.cancelled = true;
                    // A started download is left to see the flag in its read loop and finish
                    // itself.
                    if (!download.started) queued.add(download);
                }
            }
        }
        for (Download download : queued) {
            download.finish("CANCELLED", null);
        }
    }

    private void stopIfIdle() {
        synchronized (downloads) {
            if (downloads.isEmpty()) stopSelf(lastStartId);
        }
    }

    private class Download implements Runnable {
        final Intent request;
        final String fromUri;
        final long timestamp;
        /**
         * Set on the main thread by cancel and read by the worker between reads.
         */
        volatile boolean cancelled;
        // both guarded by downloads
        boolean started;
        boolean finished;
        private long lastProgressTime;

        Download(Intent request) {
            this.request = request;
            String uri = request.getStringExtra("com.rennonor.lagudjremix.lengkap.extra.FROM_URI");
            // An empty URI keeps the equals in cancel from failing and makes new URL throw, which
            // ends as an ERROR.
            fromUri = uri != null ? uri : "";
            // A request without a timestamp gets 0, so any cancel for its URI with a timestamp of
            // 0 or more matches it.
            timestamp = request.getLongExtra("com.rennonor.lagudjremix.lengkap.extra.TIMESTAMP", 0);
        }

        @Override
        public void run() {
            synchronized (downloads) {
                // A queued download already answered by a cancel is skipped here.
                if (finished) return;
                started = true;
            }
            String toPath = request.getStringExtra("com.rennonor.lagudjremix.lengkap.extra.TO_PATH");
            // without a cache folder there is no path to write to
            if (toPath == null || toPath.length() == 0) {
                finish("ERROR", "No file to download to");
                return;
            }
            File target = new File(toPath);
            File partial = new File(getPartialPath(toPath));
            HttpURLConnection connection = null;
            try {
                // Without OVERWRITE an existing target is reported as done with no network access.
                if (!request.getBooleanExtra("com.rennonor.lagudjremix.lengkap.extra.OVERWRITE", false) && target.isFile()) {
                    // only a complete download is ever renamed to the target, so it is done already
                    finish("DOWNLOADED", null);
                    return;
                }
                connection = (HttpURLConnection) new URL(fromUri).openConnection();
                // a stalled transfer ends, so a cancel is noticed and the queue moves on
                connection.setConnectTimeout(TIMEOUT_MS);
                connection.setReadTimeout(TIMEOUT_MS);
                String accept = request.getStringExtra("com.rennonor.lagudjremix.lengkap.extra.ACCEPT_HEADER");
                if (accept != null) connection.setRequestProperty("Accept", accept);
                int code = connection.getResponseCode();
                // Any 2xx passes, e.g. 206 / 100 gives 2; a 304 or 404 is thrown and becomes an
                // ERROR.
                if (code / 100 != 2) throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
                String type = connection.getContentType();
                if (isUnacceptable(type)) throw new IOException("Unacceptable content type " + type);
                // getContentLength gives -1 when the length is unknown, so total is then 0.
                long total = Math.max(connection.getContentLength(), 0);
                send("DOWNLOADING", null);
                long bytes = 0;
                InputStream in = connection.getInputStream();
                // Writing to the partial file means an interrupted transfer never leaves a target
                // that the isFile check above would take as complete.
                OutputStream out = new FileOutputStream(partial);
                try {
                    byte[] buffer = new byte[8192];
                    int count;
                    // The flag is checked after each read, so a cancel is seen once the current
                    // read returns or times out.
                    while ((count = in.read(buffer)) > 0 && !cancelled) {
                        out.write(buffer, 0, count);
                        bytes += count;
                        progress(bytes, total, false);
                    }
                } finally {
                    out.close();
                    in.close();
                }
                // A cancel seen in the loop becomes an exception so the catch below deletes the
                // partial file and reports CANCELLED.
                if (cancelled) throw new IOException("Cancelled");
                progress(bytes, total, true);
                if (!partial.renameTo(target)) throw new IOException("Unable to write " + target);
                finish("DOWNLOADED", null);
            } catch (IOException e) {
                partial.delete();
                // Timeouts and HTTP or content-type failures also land here and become ERROR with
                // their message.
                if (cancelled) {
                    finish("CANCELLED", null);
                } else {
                    finish("ERROR", e.getMessage());
                }
            } finally {
                if (connection != null) connection.disconnect();
            }
        }

        private boolean isUnacceptable(String type) {
            List<String> types = request.getStringArrayListExtra("com.rennonor.lagudjremix.lengkap.extra.UNACCEPTABLE_MIME_TYPES");
            if (type == null || types == null) return false;
            // Parameters are dropped, e.g. "Audio/MPEG; charset=x" becomes "audio/mpeg".
            String mimeType = type.split(";")[0].trim().toLowerCase(Locale.US);
            for (String unacceptable : types) {
                if (mimeType.equalsIgnoreCase(unacceptable)) return true;
            }
            return false;
        }

        // at most twice a second, and once at the end
        private void progress(long bytes, long total, boolean last) {
            long now = System.nanoTime() / 1000000;
            // E.g. a call 300 ms after the last broadcast returns early, while the final call
            // always sends.
            if (!last && now - lastProgressTime < 500) return;
            lastProgressTime = now;
            Intent intent = new Intent();
            intent.putExtra("com.rennonor.lagudjremix.lengkap.extra.PROGRESS_BYTES", bytes);
            intent.putExtra("com.rennonor.lagudjremix.lengkap.extra.TOTAL_BYTES", total);
            send("PROGRESS", intent);
        }

        // the terminal broadcast; only the first call per download sends it
        void finish(String result, String errorMessage) {
            synchronized (downloads) {
                if (finished) return;
                finished = true;
                // Removal stops later cancels from matching and lets stopIfIdle see an empty list.
                downloads.remove(this);
            }
            Intent intent = new Intent();
            if (errorMessage != null) {
                intent.putExtra("com.rennonor.lagudjremix.lengkap.extra.ERROR_MESSAGE", errorMessage);
            }
            send(result, intent);
            // Called after the broadcast is sent, so the result goes out before the service may
            // stop.
            stopIfIdle();
        }

        private void send(String result, Intent extras) {
            Intent intent = new Intent("com.rennonor.lagudjremix.lengkap.FileDownloader.broadcast." + result);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // The request's extras are copied first so receivers can match the broadcast to its
            // download, and the added extras go on top of them.
            intent.putExtras(request);
            if (extras != null) intent.putExtras(extras);
            LocalBroadcastManager.getInstance(FileDownloader.this).sendBroadcast(intent);
        }
    }
}
