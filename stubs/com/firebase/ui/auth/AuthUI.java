// Stand-in for FirebaseUI's AuthUI: builds the Intent that opens StandInSignInActivity.
package com.firebase.ui.auth;

import android.content.Intent;

import java.util.List;

public class AuthUI {
    public static final String ACTION_SIGN_IN = "com.firebase.ui.auth.SIGN_IN";

    public static AuthUI getInstance() {
        return new AuthUI();
    }

    public SignInIntentBuilder createSignInIntentBuilder() {
        return new SignInIntentBuilder();
    }

    public static class SignInIntentBuilder {
        /**
         * The providers are ignored here, unlike FirebaseUI, which offers them on its sign-in
         * screen.
         */
        public SignInIntentBuilder setAvailableProviders(List<IdpConfig> providers) {
            return this;
        }

        public Intent build() {
            return new Intent(ACTION_SIGN_IN);
        }
    }

    public static class IdpConfig {
        public static class GoogleBuilder {
            public IdpConfig build() {
                return new IdpConfig();
            }
        }
    }
}
