package com.rennonor.lagudjremix.lengkap;

/**
 * Implemented by AudioCacheService; the screens keep the bound cache service as one.
 */
public interface AdHelper {

    interface StatusCallback {
        void onStatusChanged(String fileName, CacheItem.CacheState status);
    }
}
