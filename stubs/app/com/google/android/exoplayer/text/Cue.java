package com.google.android.exoplayer.text;

/**
 * Stand-in for ExoPlayer 1.x's subtitle cue.
 */
public class Cue {
}
