// Stand-in for Firebase Auth's FirebaseAuth: one local account, signed out at start.
// signInLocalAccount() is the stand-in's own, called by StandInSignInActivity.
package com.google.firebase.auth;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.CopyOnWriteArrayList;

public class FirebaseAuth {
    public interface AuthStateListener {
        void onAuthStateChanged(FirebaseAuth auth);
    }

    private static final FirebaseAuth sInstance = new FirebaseAuth();

    private final CopyOnWriteArrayList<AuthStateListener> mListeners = new CopyOnWriteArrayList<>();
    private FirebaseUser mUser;

    private FirebaseAuth() {
    }

    public static FirebaseAuth getInstance() {
        return sInstance;
    }

    public FirebaseUser getCurrentUser() {
        return mUser;
    }

    public String getUid() {
        return mUser == null ? null : mUser.getUid();
    }

    public void addAuthStateListener(AuthStateListener listener) {
        mListeners.add(listener);
        post(listener);
    }

    public void removeAuthStateListener(AuthStateListener listener) {
        mListeners.remove(listener);
    }

    public void signOut() {
        setUser(null);
    }

    /** The stand-in's own: signs the one local account in. */
    public void signInLocalAccount() {
        setUser(new FirebaseUser("local-user", "Local User"));
    }

    private void setUser(FirebaseUser user) {
        mUser = user;
        for (AuthStateListener listener : mListeners) {
            post(listener);
        }
    }

    // Each call runs later on the main thread, and only if the listener is still registered.
    private void post(AuthStateListener listener) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (mListeners.contains(listener)) {
                listener.onAuthStateChanged(this);
            }
        });
    }
}
