package com.google.android.exoplayer.audio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;

/**
 * Stand-in for ExoPlayer 1.x's receiver of HDMI audio plug broadcasts: while registered it tells
 * its listener when the audio capabilities change.
 */
public final class AudioCapabilitiesReceiver {

    public interface Listener {
        void onAudioCapabilitiesChanged(AudioCapabilities audioCapabilities);
    }

    private final Context mContext;
    private final Listener mListener;
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            AudioCapabilities capabilities = AudioCapabilities.from(intent);
            if (!capabilities.equals(mCapabilities)) {
                mCapabilities = capabilities;
                mListener.onAudioCapabilitiesChanged(capabilities);
            }
        }
    };

    private AudioCapabilities mCapabilities;

    public AudioCapabilitiesReceiver(Context context, Listener listener) {
        mContext = context;
        mListener = listener;
    }

    /** Registers for the broadcasts and returns the capabilities now. */
    public AudioCapabilities register() {
        // Registers at every platform level, whereas ExoPlayer 1.x uses no receiver below API 21
        // and then reports the default stereo PCM.
        Intent sticky = mContext.registerReceiver(mReceiver,
                new IntentFilter(AudioManager.ACTION_HDMI_AUDIO_PLUG));
        mCapabilities = AudioCapabilities.from(sticky);
        return mCapabilities;
    }

    public void unregister() {
        mContext.unregisterReceiver(mReceiver);
    }
}
