/*
 * Callback through which loaded Shoutcast stream statistics reach a listener.
 */
package com.rennonor.lagudjremix.lengkap;

public interface ShoutcastMetadataCallback {
    void onMetadataLoaded(ShoutcastMetadata metadata);
}
