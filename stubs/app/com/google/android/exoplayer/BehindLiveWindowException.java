package com.google.android.exoplayer;

import java.io.IOException;

/**
 * Stand-in for ExoPlayer 1.x's error of a live stream read behind its window.
 */
public final class BehindLiveWindowException extends IOException {
}
