/*
 * Holds app-wide status in one eagerly created singleton: online or offline with a message,
 * whether a newer server version was reported, the current user id, a push token and the user id
 * tied to that token. Each value sits in an atomic or volatile holder, so threads can read and
 * replace it without locks. The two state getters return new objects rather than the stored ones.
 * setUserId also tags crash reports and saves the id to the app's private shared preferences.
 */
package ru.melsatix.android.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

import ru.melsatix.R;
import ru.melsatix.android.controller.App;

public class AppState {

    /**
     * Built when the class loads, so getInstance needs no synchronization and never returns null.
     */
    private static AppState instance = new AppState();

    /**
     * Whole state objects are swapped rather than mutated, so a reader always sees a flag and
     * message that were set together.
     */
    private AtomicReference<OnlineState> onlineState = new AtomicReference<>(new OnlineState(true, ""));
    private AtomicReference<NewVersionState> newVersionState = new AtomicReference<>(new NewVersionState(false, ""));
    /**
     * -1 stands for no user until setUserId is called; fcmUserId below uses the same starting
     * value.
     */
    private AtomicLong userId = new AtomicLong(-1);
    private volatile String fcmToken;
    private AtomicLong fcmUserId = new AtomicLong(-1);

    public static AppState getInstance() {
        return instance;
    }

    private AppState() {
    }

    public OnlineState getOnlineState() {
        OnlineState state = onlineState.get();
        // Hands out a new object with the same flag and message, so callers never share the stored
        // instance.
        return new OnlineState(state.getState(), state.getMessage());
    }

    public NewVersionState getNewVersionState() {
        NewVersionState state = newVersionState.get();
        return new NewVersionState(state.getState(), state.getMessage());
    }

    public void setOnline() {
        onlineState.set(new OnlineState(true, ""));
    }

    public void setOffline(String message) {
        onlineState.set(new OnlineState(false, message));
    }

    public void setNewVersion(String workNewServerVersion) {
        newVersionState.set(new NewVersionState(true, workNewServerVersion));
    }

    public void setNotNewVersion() {
        newVersionState.set(new NewVersionState(false, ""));
    }

    public long getUserId() {
        return userId.get();
    }

    public void setUserId(long userId) {
        Log.d("AppState", "userId = " + userId);

        try {
            // Only a positive id is sent as its digits; zero or negative ids, including -1, are
            // sent as the text "null". Any exception is swallowed so the id is still stored below.
            FirebaseCrashlytics.getInstance().setUserId(userId > 0 ? "" + userId : "null");
        } catch (Exception e) {
        }

        // The in-memory id is set before persisting, so a failure in the preferences write still
        // leaves it updated here.
        this.userId.set(userId);

        // сохраняем userId в настройках
        try {
            SharedPreferences sharedPref = App.getContext().getSharedPreferences(
                    App.getContext().getString(R.string.preference_file_key), Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPref.edit();
            // Stored under the key "userId" whatever its value, -1 included; apply() writes in the
            // background.
            editor.putLong("userId", userId);
            editor.apply();
        } catch (Exception e) {
        }
    }

    public void setFcmToken(String fcmToken) {
        this.fcmToken = fcmToken;
    }

    public String getFcmToken() {
        return this.fcmToken;
    }

    public long getFcmUserId() {
        return fcmUserId.get();
    }

    public void setFcmUserId(long fcmUserId) {
        Log.d("AppState", "fcmUserId = " + fcmUserId);

        // Unlike setUserId, this value is kept only in memory.
        this.fcmUserId.set(fcmUserId);
    }

    public static class OnlineState extends State {
        public OnlineState(boolean state, String message) {
            super(state, message);
        }
    }

    public static class NewVersionState extends State {
        public NewVersionState(boolean state, String message) {
            super(state, message);
        }
    }

    /**
     * Immutable flag-and-message pair: fields are private and have no setters.
     */
    public static abstract class State {
        private boolean state;
        private String message;

        public State(boolean s, String m) {
            state = s;
            message = m;
        }

        public boolean getState() {
            return state;
        }

        public String getMessage() {
            return message;
        }
    }
}
