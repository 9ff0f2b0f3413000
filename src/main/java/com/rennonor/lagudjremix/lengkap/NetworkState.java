package com.rennonor.lagudjremix.lengkap;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;

import java.io.File;

/**
 * The device's network and cache-storage state. Callers pass no Context, so AudioCacheService
 * hands over the application context when it is created; before that every answer is false.
 */
public class NetworkState {
    private static volatile Context appContext;

    static void setContext(Context context) {
        appContext = context.getApplicationContext();
    }

    public static boolean isAvailable() {
        NetworkInfo info = getActiveNetworkInfo();
        return info != null && info.isAvailable();
    }

    public static boolean isConnected() {
        NetworkInfo info = getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static boolean isCacheAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) && getCacheDir() != null;
    }

    /**
     * The folder downloaded tracks are kept in, on the app's external storage; null while that
     * storage is missing.
     */
    static File getCacheDir() {
        Context context = appContext;
        return context != null ? context.getExternalFilesDir("audio_cache") : null;
    }

    private static NetworkInfo getActiveNetworkInfo() {
        Context context = appContext;
        if (context == null) return null;
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return manager != null ? manager.getActiveNetworkInfo() : null;
    }
}
