/*
 * Runs a subclass's build() on a new thread and reports its renderers or its failure to the player
 * on the main thread. A fresh token marks each request, and the result is delivered only while
 * mBuild still holds that token, so a later buildRenderers or a cancel makes earlier results be
 * dropped. Subclasses use fetch for HTTP GETs and videoTracks to put an adaptive choice ahead of
 * the variants.
 */
package net.obretro.player.exo;

import android.os.Handler;
import android.os.Looper;

import com.github.kevinsawicki.http.HttpRequest;
import com.google.android.exoplayer.MediaFormat;
import com.google.android.exoplayer.TrackRenderer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Builds the renderers on a background thread, from the playlists or manifest it fetches, and
 * hands them to the player on the main thread unless cancelled meanwhile.
 */
abstract class AsyncRendererBuilder implements VideoPlayer.RendererBuilder {

    private final String mUserAgent;
    /**
     * Bound to the main looper, so onRenderers and onRenderersError run on the main thread.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * Token of the request whose result is still wanted, or null when none is.
     */
    private Object mBuild;

    AsyncRendererBuilder(String userAgent) {
        mUserAgent = userAgent;
    }

    /** The renderers by track type: video, audio, text. */
    abstract TrackRenderer[] build() throws IOException;

    @Override
    public void buildRenderers(final VideoPlayer player) {
        // A new object per call, compared by identity, so the result of a superseded build is
        // recognised.
        final Object build = new Object();
        mBuild = build;
        new Thread(new Runnable() {
            @Override
            public void run() {
                TrackRenderer[] renderers = null;
                Exception error = null;
                try {
                    renderers = build();
                } catch (IOException | RuntimeException e) {
                    error = e;
                }
                final TrackRenderer[] result = renderers;
                final Exception failure = error;
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Checked on the main thread after the build: if cancel or a newer
                        // buildRenderers replaced the token, the result is discarded and the
                        // player hears nothing.
                        if (mBuild == build) {
                            mBuild = null;
                            if (failure != null) {
                                player.onRenderersError(failure);
                            } else {
                                player.onRenderers(result);
                            }
                        }
                    }
                });
            }
        }, "RendererBuilder").start();
    }

    @Override
    public void cancel() {
        mBuild = null;
    }

    String fetch(String url) throws IOException {
        try {
            HttpRequest request = HttpRequest.get(url).userAgent(mUserAgent);
            // Anything but a 200 answer fails, with the code and URL in the message.
            if (!request.ok()) {
                throw new IOException("HTTP " + request.code() + " for " + url);
            }
            return request.body();
        } catch (HttpRequest.HttpRequestException e) {
            // HttpRequestException wraps an IOException, and its cause is rethrown as that checked
            // type.
            throw e.getCause();
        }
    }

    /** Video formats, led by the adaptive one when there is a choice. */
    static MediaFormat[] videoTracks(List<MediaFormat> variants) {
        List<MediaFormat> tracks = new ArrayList<>();
        // With one variant there is nothing to adapt between, so no adaptive entry is added.
        if (variants.size() > 1) {
            MediaFormat top = variants.get(0);
            for (MediaFormat variant : variants) {
                // Keeps the highest bitrate, ties keeping the earlier one. Example: bitrates 800k,
                // 2.5M and 1.2M pick the 2.5M format, copied as adaptive "auto" and put first, so
                // four formats are returned.
                top = variant.bitrate > top.bitrate ? variant : top;
            }
            tracks.add(top.copyAsAdaptive("auto"));
        }
        tracks.addAll(variants);
        return tracks.toArray(new MediaFormat[tracks.size()]);
    }
}
