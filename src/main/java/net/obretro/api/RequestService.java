/*
 * A background IntentService that runs the Requests sent by RequestManager. onCreate builds a
 * RequestExecutor from the base_url string resource and the API key of the application's
 * DeviceInfo. onHandleIntent then executes each request, caches successful cacheable responses and
 * sends the packed response to every receiver in the intent.
 */
package net.obretro.api;

import android.app.Application;
import android.app.IntentService;
import android.content.Intent;
import android.os.ResultReceiver;

import java.util.List;

import net.obretro.utils.DeviceInfoProvider;
import net.obretro.utils.LangUtils;
import net.obretro.vendor.ApiKey;

public class RequestService extends IntentService {

    private static final String TAG = "RequestService";
    private RequestExecutor executor;

    public RequestService() {
        super("RequestService");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        final Application app = getApplication();
        // The executor needs the API key from DeviceInfoProvider, so the service fails at creation
        // rather than on the first request.
        if (!(app instanceof DeviceInfoProvider)) {
            throw new IllegalStateException("Application class must implement DeviceInfoProvider interface.");
        }

        String baseUrl = getString(R.string.base_url);
        ApiKey apiKey = ((DeviceInfoProvider) app).getDeviceInfo().apiKey();
        RequestConfig config = RequestConfig.create(this, baseUrl, apiKey);
        executor = new RequestExecutor(this, config);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent is ignored.
        if (intent == null) return;

        if (Request.REQUEST_ACTION.equals(intent.getAction())) {
            Request req = intent.getParcelableExtra(Request.REQUEST_DATA);

            Response resp = executor.execute(req);
            // Uses the same useCache and skipMemoryCache test as the cache read in RequestManager,
            // and stores only results whose code is Error.NO, so a failed call is retried next
            // time instead of being served from cache.
            if (req.isUseCache() && !req.isSkipMemoryCache() && resp.resultCode() == Error.NO) {
                RequestCache.put(req, resp);
            }

            List<ResultReceiver> receivers = intent.getParcelableArrayListExtra(Request.REQUEST_RECEIVERS);
            if (LangUtils.isNotEmpty(receivers)) {
                for (ResultReceiver callback : receivers) {
                    callback.send(resp.resultCode(), resp.pack());
                }
            }
        }
    }
}
