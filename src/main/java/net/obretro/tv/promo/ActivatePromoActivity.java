/*
 * Runs a promo code activation on a screen that shows progress and then the outcome, and turns
 * that outcome into a result code for whoever launched it. Callers start it through either
 * activatePromo overload with a promo in the intent. onCreate builds the request callback, then
 * asks RequestManager to activate the code. The callback's success or error path updates the
 * status text and posts a delayed runnable on the shared Handler, which sets the result and
 * finishes. onDestroy detaches the callback and clears that Handler, so no late response or posted
 * runnable acts on a destroyed screen.
 */
package net.obretro.tv.promo;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.widget.TextView;

import net.obretro.api.DataType;
import net.obretro.api.RequestCallback;
import net.obretro.api.RequestManager;
import net.obretro.model.PaymentResult;
import net.obretro.model.Promo;
import net.obretro.tv.ObretroTvApp;
import net.obretro.tv.R;
import net.obretro.tv.activities.ContainerActivity;
import net.obretro.tv.activities.RequestCode;
import net.obretro.utils.DeviceInfo;

public class ActivatePromoActivity extends ContainerActivity {

    private static final String EXTRA_PROMO_CODE = "extra_promo_code";

    private Promo promo;

    private Handler handler;
    private TextView statusText;

    private RequestCallback callback;

    public static void activatePromo(Activity activity, Promo promo) {
        // launch activation status screen
        Intent intent = new Intent(activity, ActivatePromoActivity.class);
        // The promo must be Parcelable to travel as an extra; onCreate reads it back under the
        // same key.
        intent.putExtra(EXTRA_PROMO_CODE, promo);
        activity.startActivityForResult(intent, RequestCode.ACTIVATE_PROMO);
    }

    public static void activatePromo(Fragment fragment, Promo promo) {
        // launch activation status screen
        Intent intent = new Intent(fragment.getActivity(), ActivatePromoActivity.class);
        intent.putExtra(EXTRA_PROMO_CODE, promo);
        // Starting through the fragment sends the result to the fragment's own onActivityResult,
        // not to the host activity's.
        fragment.startActivityForResult(intent, RequestCode.ACTIVATE_PROMO);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        // onCreate needs this extra, because activatePromoInternal calls getCode on it.
        promo = intent.getParcelableExtra(EXTRA_PROMO_CODE);

        setContentView(R.layout.activity_promo_status);

        statusText = (TextView) findViewById(R.id.status_text);

        statusText.setText(R.string.promo_activation_progress);

        handler = new Handler();

        // The callback must exist before activatePromoInternal, which hands it to
        // RequestManager.create.
        setupCallback();
        activatePromoInternal();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Detaching keeps a response that arrives after destruction from touching the views or
        // posting work.
        callback.detach();

        handler.removeCallbacksAndMessages(null);
    }

    /**
     * Back is ignored, so the screen only closes through the delayed runnables, which always set a
     * result first.
     */
    @Override
    public void onBackPressed() {
        // do nothing
    }

    private void setupCallback() {
        callback = new RequestCallback() {
            @Override
            public void onReceive(DataType dataType, Parcelable data) {
                // The cast assumes this request delivers a PaymentResult.
                PaymentResult result = (PaymentResult) data;
                handlePaymentResult(result);
            }

            @Override
            public void onError(DataType dataType, int errorCode, String message) {
                handleError();
            }
        };
    }

    private void activatePromoInternal() {
        ObretroTvApp app = (ObretroTvApp) getApplication();
        DeviceInfo deviceInfo = app.getDeviceInfo();

        RequestManager requestManager = RequestManager.create(this, callback);
        requestManager.activatePromoCode(promo.getCode(), deviceInfo);
    }

    /**
     * A success shows a fixed string for 2000 ms, and a failure shows the server's message for
     * 4000 ms. The delayed runnable maps the outcome to a code: success gives RESULT_CODE_SUCCESS
     * (1), already activated on the account or the device gives RESULT_CODE_ERROR_ALREADY_CONSUMED
     * (3), and any other failure gives RESULT_CANCELED.
     */
    private void handlePaymentResult(final PaymentResult result) {
        final long messageDelayMillis;
        if (result.isSuccess()) {
            statusText.setText(getString(R.string.promo_activation_success));
            messageDelayMillis = 2000;
        } else {
            statusText.setText(result.getMessage());
            messageDelayMillis = 4000;
        }

        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                int resultCode = Activity.RESULT_CANCELED;

                if (result.isSuccess()) {
                    resultCode = PromoActivity.RESULT_CODE_SUCCESS;

                } else if (result.isAlreadyActivated() || result.isAlreadyActivatedOnDevice()) {
                    resultCode = PromoActivity.RESULT_CODE_ERROR_ALREADY_CONSUMED;
                }

                setResult(resultCode);
                finish();
            }
        }, messageDelayMillis);
    }

    /**
     * A request error always reports RESULT_CODE_ERROR_RETRY after 4000 ms. The launching screens
     * finish only on 1 or 3, so they stay open on this result and the user can try again.
     */
    private void handleError() {
        statusText.setText(R.string.promo_activation_failure_general);

        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                setResult(PromoActivity.RESULT_CODE_ERROR_RETRY);
                finish();
            }
        }, 4000);
    }
}
