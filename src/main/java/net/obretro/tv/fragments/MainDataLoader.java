package net.obretro.tv.fragments;

import android.app.Activity;
import android.os.Parcelable;

import java.util.HashMap;
import java.util.Map;

import net.obretro.api.DataType;
import net.obretro.api.RequestCallback;
import net.obretro.api.RequestManager;
import net.obretro.model.Configuration;
import net.obretro.model.User;
import net.obretro.tv.AppConfig;
import net.obretro.tv.UserSession;

/**
 * Loads everything the main screen shows and hands it to the fragment in one map, or the first
 * error of what the screen can't do without. Results that arrive while the fragment is stopped
 * wait until it is attached again.
 */
class MainDataLoader extends RequestCallback {

    private final Activity activity;
    private final Map<DataType, Parcelable> data = new HashMap<>();
    private MainFragment fragment;
    private int pending;
    private int errorCode;
    private String errorMessage;

    MainDataLoader(Activity activity) {
        this.activity = activity;
    }

    void attachFragment(MainFragment fragment) {
        this.fragment = fragment;
        attached(true);
    }

    void detachFragment() {
        fragment = null;
        detach();
    }

    /**
     * Restores the signed-in user first when there is none, since the rows depend on it.
     */
    void loadData() {
        data.clear();
        errorCode = 0;
        errorMessage = null;
        if (UserSession.getUser() == null) {
            pending = 1;
            RequestManager.create(activity, this).getUser();
        } else {
            requestRows();
        }
    }

    private void requestRows() {
        boolean logged = UserSession.getUser() != null;
        pending = logged ? 8 : 7;
        RequestManager manager = RequestManager.create(activity, this)
                .getSubscriptionsInfo()
                .getDigest()
                .getBought()
                .getFavoritesMovies()
                .getTvodVideos()
                .getTvDigest()
                .getSvodVideos();
        if (logged) {
            manager.getRecommendations(20);
        }
    }

    @Override
    public void onReceive(DataType dataType, Parcelable result) {
        if (dataType == DataType.CONFIG) {
            AppConfig.setConfiguration((Configuration) result);
        } else if (dataType == DataType.USER) {
            UserSession.setUser((User) result);
            requestRows();
        } else {
            data.put(dataType, result);
            onAnswered();
        }
    }

    @Override
    public void onError(DataType dataType, int errorId, String message) {
        if (dataType == DataType.USER) {
            // No session: the rows are loaded for a guest.
            requestRows();
        } else if (dataType != DataType.CONFIG) {
            if ((dataType == DataType.DIGEST || dataType == DataType.SUBSCRIPTIONS_INFO) && errorCode == 0) {
                errorCode = errorId;
                errorMessage = message;
            }
            onAnswered();
        }
    }

    private void onAnswered() {
        if (--pending == 0) {
            if (errorCode != 0) {
                fragment.openErrorActivity(errorCode, errorMessage);
            } else {
                fragment.setupData(new HashMap<>(data));
            }
        }
    }
}
