/*
 * Entry screen that requires a Firebase sign-in and routes button taps to the capture, readings,
 * alarms and settings screens. onCreate wires all four buttons to one listener, then either starts
 * sign-in or shows the alarm overview fragment. A sign-in that ends without a user finishes the
 * activity. A settings result of RESULT_LOGOUT signs the user out and starts sign-in again, whose
 * result takes the same path. A tap on an overview alarm opens the full alarms screen.
 */
package za.co.galdedex.bloodpressurelogger;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.firebase.ui.auth.AuthUI;
import com.google.firebase.auth.FirebaseAuth;

import java.util.Arrays;

import za.co.galdedex.bloodpressurelogger.DataObjects.Alarms;

/**
 * The launcher. A signed-out user is asked to sign in first; the screen then offers the app's
 * screens and the alarms overview. Settings that end with RESULT_LOGOUT sign the user out.
 */
public class MainActivity extends AppCompatActivity implements AlarmFragment.OnListFragmentInteractionListener {

    /**
     * Request codes that let onActivityResult tell the sign-in result from the settings result.
     */
    private static final int RC_SIGN_IN = 1;
    private static final int RC_SETTINGS = 2;
    /**
     * Result code from the settings screen that asks for sign-out; any other settings result is
     * ignored.
     */
    private int RESULT_LOGOUT = 5;

    View.OnClickListener buttonListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Views other than the four buttons fall through and start nothing.
            switch (view.getId()) {
                case R.id.main_button_capture:
                    startActivity(new Intent(MainActivity.this, PressureCaptureActivity.class));
                    break;
                case R.id.main_button_readings:
                    startActivity(new Intent(MainActivity.this, ViewBPReadingsActivity.class));
                    break;
                case R.id.main_button_alarms:
                    startActivity(new Intent(MainActivity.this, AlarmsActivityNew.class));
                    break;
                case R.id.main_button_settings:
                    // Only settings is started for a result, because only its result can trigger a
                    // sign-out.
                    startActivityForResult(new Intent(MainActivity.this, PreferencesActivityNew2.class), RC_SETTINGS);
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        findViewById(R.id.main_button_capture).setOnClickListener(buttonListener);
        findViewById(R.id.main_button_readings).setOnClickListener(buttonListener);
        findViewById(R.id.main_button_alarms).setOnClickListener(buttonListener);
        findViewById(R.id.main_button_settings).setOnClickListener(buttonListener);

        // The overview is added only once a user is signed in, either here or from the sign-in
        // result.
        if (FirebaseAuth.getInstance().getCurrentUser() == null) {
            signIn();
        } else {
            showAlarms();
        }
    }

    void signIn(){
        // Google is the only provider offered; the outcome returns to onActivityResult under
        // RC_SIGN_IN.
        startActivityForResult(AuthUI.getInstance()
                        .createSignInIntentBuilder()
                        .setAvailableProviders(Arrays.asList(new AuthUI.IdpConfig.GoogleBuilder().build()))
                        .build(),
                RC_SIGN_IN);
    }

    /**
     * A new overview each time, so it follows the account signed in.
     */
    void showAlarms(){
        // replace rather than add, so calling this again after a new sign-in still leaves a single
        // overview in the holder.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.main_alarms_holder, new AlarmFragment())
                .commit();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == RC_SIGN_IN) {
            // Without a signed-in user there is nothing to show.
            if (FirebaseAuth.getInstance().getCurrentUser() != null) {
                showAlarms();
            } else {
                finish();
            }
        } else if (requestCode == RC_SETTINGS && resultCode == RESULT_LOGOUT) {
            // Signing out before signIn means a cancelled sign-in reaches the RC_SIGN_IN branch
            // with no user and closes this screen.
            FirebaseAuth.getInstance().signOut();
            signIn();
        }
    }

    @Override
    public void onListFragmentInteraction(Alarms item) {
        // The tapped item is not passed on; the alarms screen opens on its full list.
        startActivity(new Intent(this, AlarmsActivityNew.class));
    }
}
