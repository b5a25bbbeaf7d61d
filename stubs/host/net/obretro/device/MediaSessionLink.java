/*
 * Relays between MediaSession and MediaController shadows through two static maps keyed by session
 * token: constructors fill them, release drops a token's entries, and the Resetter clears both
 * between tests. Unlike Android, where transport commands reach the callback on the Handler given
 * to setCallback, send here always posts them to the main looper.
 */
package net.obretro.device;

import android.content.Context;
import android.media.MediaMetadata;
import android.media.session.MediaController;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowMediaController;
import org.robolectric.shadows.ShadowMediaSession;
import org.robolectric.util.ReflectionHelpers;

import static org.robolectric.Shadows.shadowOf;

/**
 * Stand-in for the system's media session service, which Robolectric lacks (part of the TV device
 * stand-in): a session's playback state and metadata reach the controllers made from its token,
 * and their transport controls reach the session's callback, on the main thread as on a device.
 * Registered as shadows in robolectric.properties.
 */
public final class MediaSessionLink {

    private static final Map<MediaSession.Token, Session> SESSIONS = new HashMap<>();
    private static final Map<MediaSession.Token, List<MediaController>> CONTROLLERS = new HashMap<>();

    private MediaSessionLink() {
    }

    @Implements(MediaSession.class)
    public static class Session extends ShadowMediaSession {
        @RealObject
        private MediaSession real;
        private MediaSession.Callback callback;

        @Resetter
        public static void reset() {
            ShadowMediaSession.reset();
            SESSIONS.clear();
            CONTROLLERS.clear();
        }

        @Override
        protected void __constructor__(Context context, String tag) {
            super.__constructor__(context, tag);
            SESSIONS.put(real.getSessionToken(), this);
        }

        /**
         * The handler argument is dropped and only the callback is kept, so a callback meant to
         * run on another thread still runs on the main looper.
         */
        @Implementation
        protected void setCallback(MediaSession.Callback callback, Handler handler) {
            this.callback = callback;
        }

        @Implementation
        protected void setPlaybackState(PlaybackState state) {
            for (MediaController controller : controllers(real.getSessionToken())) {
                shadowOf(controller).executeOnPlaybackStateChanged(state);
            }
        }

        @Implementation
        protected void setMetadata(MediaMetadata metadata) {
            for (MediaController controller : controllers(real.getSessionToken())) {
                shadowOf(controller).executeOnMetadataChanged(metadata);
            }
        }

        @Implementation
        protected void release() {
            SESSIONS.remove(real.getSessionToken());
            CONTROLLERS.remove(real.getSessionToken());
        }
    }

    @Implements(MediaController.class)
    public static class Controller extends ShadowMediaController {
        @RealObject
        private MediaController real;

        @Override
        protected void __constructor__(Context context, MediaSession.Token token) {
            super.__constructor__(context, token);
            controllers(token).add(real);
        }
    }

    @Implements(className = "android.media.session.MediaController$TransportControls")
    public static class Controls {
        @RealObject
        private Object real;

        @Implementation
        protected void play() {
            send(new Command() { public void to(MediaSession.Callback c) { c.onPlay(); } });
        }

        @Implementation
        protected void pause() {
            send(new Command() { public void to(MediaSession.Callback c) { c.onPause(); } });
        }

        @Implementation
        protected void seekTo(final long position) {
            send(new Command() { public void to(MediaSession.Callback c) { c.onSeekTo(position); } });
        }

        @Implementation
        protected void skipToNext() {
            send(new Command() { public void to(MediaSession.Callback c) { c.onSkipToNext(); } });
        }

        @Implementation
        protected void skipToPrevious() {
            send(new Command() { public void to(MediaSession.Callback c) { c.onSkipToPrevious(); } });
        }

        @Implementation
        protected void playFromMediaId(final String mediaId, final Bundle extras) {
            send(new Command() { public void to(MediaSession.Callback c) { c.onPlayFromMediaId(mediaId, extras); } });
        }

        private void send(final Command command) {
            MediaController controller = ReflectionHelpers.getField(real, "this$0");
            final Session session = SESSIONS.get(controller.getSessionToken());
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    if (session != null && session.callback != null) {
                        command.to(session.callback);
                    }
                }
            });
        }
    }

    private interface Command {
        void to(MediaSession.Callback callback);
    }

    private static List<MediaController> controllers(MediaSession.Token token) {
        List<MediaController> list = CONTROLLERS.get(token);
        if (list == null) {
            list = new ArrayList<>();
            CONTROLLERS.put(token, list);
        }
        return list;
    }
}
