package com.google.android.exoplayer.audio;

import android.content.Intent;
import android.media.AudioFormat;
import android.media.AudioManager;

import java.util.Arrays;

/**
 * Stand-in for ExoPlayer 1.x's audio capabilities: the encodings and channel count an HDMI plug
 * broadcast reports, or plain stereo PCM without one.
 */
public final class AudioCapabilities {

    /**
     * The library also exposes these through supportsEncoding and getMaxChannelCount; this stub
     * has no reader for them and offers only equality.
     */
    private final int[] mEncodings;
    private final int mMaxChannelCount;

    static AudioCapabilities from(Intent intent) {
        if (intent == null || intent.getIntExtra(AudioManager.EXTRA_AUDIO_PLUG_STATE, 0) == 0) {
            return new AudioCapabilities(new int[] {AudioFormat.ENCODING_PCM_16BIT}, 2);
        }
        int[] encodings = intent.getIntArrayExtra(AudioManager.EXTRA_ENCODINGS);
        return new AudioCapabilities(encodings == null ? new int[0] : encodings,
                intent.getIntExtra(AudioManager.EXTRA_MAX_CHANNEL_COUNT, 0));
    }

    private AudioCapabilities(int[] encodings, int maxChannelCount) {
        mEncodings = encodings.clone();
        Arrays.sort(mEncodings);
        mMaxChannelCount = maxChannelCount;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof AudioCapabilities
                && Arrays.equals(mEncodings, ((AudioCapabilities) other).mEncodings)
                && mMaxChannelCount == ((AudioCapabilities) other).mMaxChannelCount;
    }

    @Override
    public int hashCode() {
        return 31 * Arrays.hashCode(mEncodings) + mMaxChannelCount;
    }
}
