// Stand-in for FirebaseUI's sign-in screen: one button that signs the local account in.
// Back without signing in leaves the result RESULT_CANCELED.
package com.firebase.ui.auth;

import android.app.Activity;
import android.os.Bundle;
import android.widget.Button;

import com.google.firebase.auth.FirebaseAuth;

public class StandInSignInActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Button button = new Button(this);
        button.setText("Sign in with Google");
        button.setOnClickListener(view -> {
            FirebaseAuth.getInstance().signInLocalAccount();
            setResult(RESULT_OK);
            finish();
        });
        setContentView(button);
    }
}
