package com.google.android.exoplayer.metadata.id3;

/**
 * Stand-in for ExoPlayer 1.x's ID3 frame of a stream's timed metadata.
 */
public abstract class Id3Frame {
}
