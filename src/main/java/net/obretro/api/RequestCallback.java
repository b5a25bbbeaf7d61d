package net.obretro.api;

import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.os.ResultReceiver;

import java.util.ArrayList;
import java.util.List;

/**
 * Receives packed Response bundles through Android's ResultReceiver and dispatches each one to an
 * onReceive or onError hook by its result code. While detached, incoming responses are queued;
 * once attached again, the queue is delivered in arrival order and then emptied. Subclasses
 * override whichever hook overloads they need, since all four default to doing nothing.
 */
public class RequestCallback extends ResultReceiver {
    /**
     * Starts attached, so responses are delivered at once until detach is called.
     */
    private boolean attached = true;
    private final List<Response> pendingResponses = new ArrayList<Response>();

    public RequestCallback(Handler handler) {
        super(handler);
    }

    /**
     * The Handler binds to the calling thread's looper, so this constructor must run on a thread
     * that has one; results are then posted to that thread.
     */
    public RequestCallback() {
        this(new Handler());
    }

    public void onReceive(DataType dataType, Parcelable data) {
    }

    public void onError(DataType dataType, int errorId, String message) {
    }

    public void onReceive(DataType dataType, Parcelable data, Bundle extras) {
    }

    public void onError(DataType dataType, int errorId, String message, Bundle extras) {
    }

    /**
     * Setting true flushes queued responses immediately; setting false only starts queueing.
     */
    public void attached(boolean attached) {
        this.attached = attached;

        if (this.attached) {
            processPendingResponses();
        }
    }

    public void detach() {
        attached(false);
    }

    @Override
    protected void onReceiveResult(int resultCode, Bundle resultData) {
        Response resp = Response.unpack(resultData);

        if (attached) {
            deliver(resp);
        } else {
            pendingResponses.add(resp);
        }
    }

    private void deliver(Response resp) {
        // dataType may be null if the response's action string matches no constant.
        DataType dataType = DataType.fromAction(resp.dataType());

        // Both overloads are called in turn, the short one first, so a subclass that overrides
        // both sees each result twice.
        if (resp.resultCode() == Error.NO) {
            onReceive(dataType, resp.data());
            onReceive(dataType, resp.data(), resp.extras());
        } else {
            onError(dataType, resp.resultCode(), resp.message());
            onError(dataType, resp.resultCode(), resp.message(), resp.extras());
        }
    }

    private void processPendingResponses() {
        for (Response resp : pendingResponses) {
            deliver(resp);
        }

        // Cleared only after every queued response is delivered.
        pendingResponses.clear();
    }

}
