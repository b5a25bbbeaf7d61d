/*
 * Posts up to four recommendation cards as notifications. Each start fetches a digest on a
 * background thread. The callback turns the digest's recommended videos into notifications and
 * then stops the service. The service stops whether the fetch succeeds or fails. Each card's image
 * is loaded off the main thread, and its notification is posted only after that load succeeds.
 * Each card opens VideoDetailsActivity with a back stack.
 */
package net.obretro.tv.recommendation;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.app.TaskStackBuilder;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.IBinder;
import android.os.Parcelable;
import android.text.TextUtils;

import com.squareup.picasso.Picasso;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.obretro.api.DataType;
import net.obretro.api.RequestCallback;
import net.obretro.api.RequestManager;
import net.obretro.model.Digest;
import net.obretro.model.Video;
import net.obretro.model.VideoDetails;
import net.obretro.tv.R;
import net.obretro.tv.activities.VideoDetailsActivity;
import net.obretro.utils.Ln;

public class RecommendationService extends Service {

    private final static String TAG = RecommendationService.class.getSimpleName();
    /**
     * Caps how many cards are posted. It also sets the priority range: priorities run from 3 down
     * to 0.
     */
    private static final int MAX_RECOMMENDATIONS_COUNT = 4;
    /**
     * Created lazily on the first update and reused on later updates within the same service
     * instance.
     */
    private NotificationManager notificationManager;

    /**
     * Service's implementation
     */
    @Override
    public IBinder onBind(Intent intent) {
        // Returns null, so the service cannot be bound. It runs only when started, for example by
        // the boot alarm.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Ln.d(TAG, "Updating recommendation cards");
        RequestCallback callback = new RequestCallback(new Handler()) {
            @Override
            public void onReceive(DataType dataType, Parcelable data) {
                // Any successful response is treated as a Digest. Its recommended list drives the
                // cards.
                Digest digest = dataType.cast(data);
                updateRecommendations(digest.getRecommended());
                // The service stops right after the image tasks are queued. Those tasks keep
                // running on their own executors.
                stopSelf();
            }

            @Override
            public void onError(DataType dataType, int errorCode, String errorMessage) {
                Ln.e(TAG, "Could not obtain recommendations. [code=%s, message=%s]", errorCode, errorMessage);
                stopSelf();
            }
        };
        final RequestManager manager = RequestManager.create(this, callback);

        // Runs the digest request off the calling thread. The callback is built with a Handler
        // created here.
        Executors.newSingleThreadExecutor().execute(new Runnable() {
            @Override
            public void run() {
                manager.getDigest();
            }
        });

        // If the process is killed, the service is not restarted. The repeating alarm starts it
        // again later.
        return START_NOT_STICKY;
    }

    private void updateRecommendations(List<Video> videos) {
        if (notificationManager == null) {
            notificationManager = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
        }
        // The loop stops at the shorter of the list and the cap. For example, a list of 7 videos
        // gives cards at indexes 0 to 3.
        for (int ix = 0; ix < videos.size() && ix < MAX_RECOMMENDATIONS_COUNT; ix++) {
            // The index is copied into a final local so the image task can use it.
            final int notificationId = ix;
            Video video = videos.get(ix);
            final VideoDetails details = video.getDetails();
            final RecommendationBuilder builder = new RecommendationBuilder()
                    .setContext(getApplicationContext())
                    .setSmallIcon(R.drawable.ic_notify);
            final RecommendationBuilder notificationBuilder = builder
                    .setBackground(details.getImage().getBigImageUrl())
                    .setId(ix + 1)
                    .setPriority(MAX_RECOMMENDATIONS_COUNT - ix - 1)
                    .setTitle(details.getTitle())
                    .setDescription(TextUtils.join(", ", Arrays.asList(details.getCountry(), details.getYear())))
                    .setIntent(buildPendingIntent(video, ix + 1));
            // Picasso's get() loads synchronously and must not run on the main thread. A card is
            // posted only after its image loads; on IOException that card is skipped. The
            // executor is shut down once its one task has run.
            ExecutorService executor = Executors.newSingleThreadExecutor();
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        Bitmap bitmap = Picasso.with(getApplicationContext()).load(details.getImage().getBigImageUrl())
                                .resizeDimen(R.dimen.video_item_width, R.dimen.video_item_height).get();
                        builder.setBitmap(bitmap);
                        // The id is notificationId + 1, which is the same value passed to setId
                        // and buildPendingIntent.
                        notificationManager.notify(notificationId + 1, notificationBuilder.build());
                    } catch (IOException e) {
                        Ln.e(TAG, "", e);
                    }
                }
            });
            executor.shutdown();
        }
    }

    private PendingIntent buildPendingIntent(Video video, int notificationId) {
        Intent detailsIntent = new Intent(this, VideoDetailsActivity.class);
        // The extras carry the video and its card id to VideoDetailsActivity.
        detailsIntent.putExtra("video", video);
        detailsIntent.putExtra("notification_id", notificationId);
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
        // Adds the back stack
        stackBuilder.addParentStack(VideoDetailsActivity.class);
        // Adds the Intent to the top of the stack
        stackBuilder.addNextIntent(detailsIntent);
        // The action is set to the video id so each card's intent differs under
        // Intent.filterEquals, which ignores extras. Without this, request code 0 plus
        // FLAG_UPDATE_CURRENT would make every card share one PendingIntent and open the last
        // video. The action still applies here because the same intent object was added to the
        // stack.
        detailsIntent.setAction(String.valueOf(video.getId()));
        // PendingIntent containing the entire back stack
        return stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
    }
}
