/*
 * Verifies stored purchase transactions for the current user and for the video of the hosting
 * PurchaseActivity, showing only a progress view. onCreate fetches the pending list from
 * VerificationManager and starts processPendingTransactions, which sends one verification request
 * at a time. VerificationApiCallback removes each verified transaction, shows a toast and starts
 * the next request; after the last one it reports to the activity and pops the fragment off the
 * back stack. The index field links the request in flight to the callback that answers it.
 */
package net.obretro.tv.purchase.verification;

import android.app.Fragment;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

import net.obretro.api.DataType;
import net.obretro.api.RequestCallback;
import net.obretro.api.RequestManager;
import net.obretro.model.Pair;
import net.obretro.tv.R;
import net.obretro.tv.UserSession;
import net.obretro.tv.purchase.PurchaseActivity;
import net.obretro.tv.purchase.utils.PurchaseToasts;
import net.obretro.utils.Ln;

public class VerificationFragment extends Fragment {
    public static final String TAG = VerificationFragment.class.getName();
    private VerificationApiCallback callback;
    private VerificationManager verificationManager;
    private List<Transaction> transactions;
    /**
     * Position of the transaction whose request is in flight; -1 means none has started, and
     * processPendingTransactions increments it before reading.
     */
    private int index = -1;

    public VerificationFragment() {
        Ln.setLogLevelFor(Log.DEBUG, TAG);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retaining the instance keeps the list, the index and the callback across configuration
        // changes while a request runs.
        setRetainInstance(true);
        callback = new VerificationApiCallback();
        verificationManager = VerificationManager.get();

        transactions = verificationManager.getPendingTransactionsFor(
                UserSession.getUser(),
                controller().product().getVideoId()
        );
        Ln.d(TAG, "Transaction found " + transactions.size());

        // When nothing is stored for this user and video, the activity is told about success right
        // away.
        if (transactions.size() > 0) {
            Ln.d(TAG, "Start process " + transactions.size() + " pending transactions...");
            processPendingTransactions();
        } else {
            Log.w(TAG, "Could not find transactions to verify");
            controller().onSuccess();
        }
    }

    private PurchaseActivity controller() {
        return (PurchaseActivity) getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.progress, container, false);
    }

    private void processPendingTransactions() {
        if (hasPendingTransactions()) {
            index++;
            Transaction t = transactions.get(index);
            Ln.d(TAG, "\tProcess transaction: " + t + ", ix: " + index);
            // A subscription keeps the 0 that create() seeds.
            int videoId = t.getInt("videoId", 0);
            String tariffId = t.getString("tariffId");
            String receipt = t.getString("receipt");
            Transaction.Type type = Transaction.Type.valueOf(t.getString("type"));

            // Both requests ask RequestManager to invalidate BOUGHT data and the VIDEO entry with
            // this id. The two Samsung types send no request, so no callback method runs for them.
            if (Transaction.Type.GooglePurchase.equals(type)) {
                RequestManager.create(getActivity(), callback)
                        .invalidateByTypeAfter(DataType.BOUGHT)
                        .invalidateByValueAfter(DataType.VIDEO, new Pair("id", String.valueOf(videoId)))
                        .verifyVideoPayment(videoId, tariffId, receipt);

            } else if (Transaction.Type.GoogleSubscription.equals(type)) {
                RequestManager.create(getActivity(), callback)
                        .invalidateByTypeAfter(DataType.BOUGHT)
                        .invalidateByValueAfter(DataType.VIDEO, new Pair("id", String.valueOf(videoId)))
                        .verifySubscriptionPayment(tariffId, receipt);
            }
        }
    }

    private boolean hasPendingTransactions() {
        // True when an element exists after index: with 2 transactions, index -1 and index 0 give
        // true, and index 1 gives false.
        return index + 1 <= transactions.size() - 1;
    }

    private final class VerificationApiCallback extends RequestCallback {

        @Override
        public void onReceive(DataType dataType, Parcelable data) {
            // Results that arrive after the fragment is detached are ignored, and the transaction
            // stays stored.
            if (isAdded()) {
                Ln.d(TAG, "Result received: [dataType: " + dataType + "]");
                Ln.d(TAG, "Verification completed successfully");
                Transaction t = transactions.get(index);
                verificationManager.remove(t);
                Transaction.Type type = Transaction.Type.valueOf(t.getString("type"));
                switch (type) {
                    case GooglePurchase:
                        controller().onSuccess();
                        int lengthInDays = t.getInt("period", 0);
                        // Only a period of exactly Integer.MAX_VALUE selects the DTO toast; any
                        // other value, including the default 0, shows the TVOD toast with that day
                        // count.
                        if (lengthInDays >= Integer.MAX_VALUE) {
                            PurchaseToasts.showDto(getActivity());
                        } else
                            PurchaseToasts.showTvod(getActivity(), lengthInDays);
                        break;
                    case GoogleSubscription:
                        PurchaseToasts.showSubscription(getActivity(), t.getString("title", ""));
                        break;
                }

                if (hasPendingTransactions()) {
                    processPendingTransactions();
                } else {
                    controller().onSuccess();
                    getFragmentManager().popBackStack();
                }
            }
        }

        @Override
        public void onError(DataType dataType, int code, String message) {
            Ln.d(TAG, "Error received:");
            Ln.d(TAG, "\t[" + code + "] " + message);
            // Nothing is removed from VerificationManager here, so the transaction stays in its
            // file. The activity sees a failure only when the last transaction errors, even if
            // earlier ones succeeded.
            Log.e(TAG, "This transaction will be skipped and repeated next time.");

            if (hasPendingTransactions()) {
                processPendingTransactions();
            } else {
                controller().onFailed(code, message);
                getFragmentManager().popBackStack();
            }
        }
    }
}
