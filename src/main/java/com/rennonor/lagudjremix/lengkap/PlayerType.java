package com.rennonor.lagudjremix.lengkap;

/**
 * How the player gets its tracks; the screens send its ordinal as the PLAYER_TYPE extra.
 */
public enum PlayerType {
    STREAM
}
