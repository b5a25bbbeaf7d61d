/*
 * Loads a VideoStream for a stream id or playback config, answering test ids from
 * FakeObretroObjectHelper and forwarding the rest to a single delegate. With a null listener
 * nothing happens at all, not even creating a delegate. The secure type setter does nothing, so no
 * DRM choice reaches the delegate. clean() releases the delegate and drops the context.
 */
package net.obretro.player.fake;

import android.content.Context;

import net.obretro.model.VideoStream;
import net.obretro.player.PlaybackConfig;
import net.obretro.player.SecureType;
import net.obretro.player.loader.DefaultStreamLoader;
import net.obretro.player.loader.StreamLoader;
import net.obretro.player.tv.fake.FakeObretroObjectHelper;

/**
 * Fake ids recognised by FakeObretroObjectHelper are answered synchronously. Any other id goes to a
 * new DefaultStreamLoader.
 */
public class FakeStreamLoader implements StreamLoader {

    /**
     * Holds only the delegate from the most recent non-fake load; null until one happens and again
     * after clean().
     */
    private StreamLoader mStreamLoader;
    private Context mContext;

    public FakeStreamLoader(Context context){
        mContext = context;
    }

    @Override
    public void setSecureType(SecureType secureType) {
    }

    @Override
    public void load(int id, StreamLoaderEventListener listener) {
        if (listener != null) {
            if (FakeObretroObjectHelper.isFakeVideoObjectStreamRequest(id)) {
                VideoStream stream = FakeObretroObjectHelper.getFakeVideoObjectStream(id);
                listener.onStreamLoaded(stream);
            } else {
                // Each call cleans and replaces the earlier delegate, so a newer load supersedes it
                // and clean() reaches the one left.
                if (mStreamLoader != null) mStreamLoader.clean();
                mStreamLoader = new DefaultStreamLoader(mContext);
                mStreamLoader.load(id, listener);
            }
        }
    }

    @Override
    public void load(PlaybackConfig config, StreamLoaderEventListener listener) {
        if (listener != null) {
            // Only the config's id decides the route; a non-fake config is forwarded whole.
            int id = config.getId();

            if (FakeObretroObjectHelper.isFakeVideoObjectStreamRequest(id)) {
                VideoStream stream = FakeObretroObjectHelper.getFakeVideoObjectStream(id);
                listener.onStreamLoaded(stream);
            } else {
                if (mStreamLoader != null) mStreamLoader.clean();
                mStreamLoader = new DefaultStreamLoader(mContext);
                mStreamLoader.load(config, listener);
            }
        }
    }

    @Override
    public void clean() {
        if (mStreamLoader != null) {
            mStreamLoader.clean();
            mStreamLoader = null;
        }
        // With the context dropped, any later non-fake load would construct its delegate with a
        // null context.
        mContext = null;
    }

    /**
     * Lets callers obtain this loader through the StreamLoaderFactory interface; each create call
     * builds a fresh instance for the given context.
     */
    public static class Factory implements StreamLoaderFactory {
        @Override
        public StreamLoader create(Context context) {
            return new FakeStreamLoader(context);
        }
    }
}
