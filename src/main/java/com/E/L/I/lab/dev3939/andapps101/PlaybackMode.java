package com.E.L.I.lab.dev3939.andapps101;

/**
 * How an episode that is not cached is played: streamed, or downloaded first. The names are the
 * values of the DEFAULT_PLAY_MODE preference (R.array.play_mode_values).
 */
public enum PlaybackMode {
    STREAM,
    DOWNLOAD
}
