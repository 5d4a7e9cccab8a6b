/*
 * Robolectric tests of the main screen: after sign-in it shows four labelled buttons and holds an
 * AlarmFragment, and each button starts its own screen. A cancelled sign-in finishes the activity.
 * A result code of 5 from the settings screen signs the user out until they sign in again. Each
 * test reads the intents the activity started through its shadow.
 */
package za.co.galdedex.bloodpressurelogger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import androidx.fragment.app.Fragment;

import com.google.firebase.auth.FirebaseAuth;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.List;

public class MainActivityTest extends AppTestBase {

    @Test
    public void startAndSignIn() throws Exception {
        MainActivity main = launchAndSignIn().get();

        assertEquals(UID, FirebaseAuth.getInstance().getUid());
        assertEquals(List.of("Capture a reading", "View readings", "Alarms", "Settings"),
                visibleTexts(main.findViewById(android.R.id.content)));
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.main_alarms_holder) instanceof AlarmFragment);
        int[] buttons = {R.id.main_button_capture, R.id.main_button_readings, R.id.main_button_alarms, R.id.main_button_settings};
        Class<?>[] screens = {PressureCaptureActivity.class, ViewBPReadingsActivity.class, AlarmsActivityNew.class, PreferencesActivityNew2.class};
        // buttons and screens are parallel arrays, so index i pairs a button with the activity
        // class it must start; each click queues one intent, which getNextStartedActivity takes
        // off in order.
        for (int i = 0; i < buttons.length; i++) {
            main.findViewById(buttons[i]).performClick();
            assertEquals(screens[i].getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        }
    }

    @Test
    public void cancelledSignInLeavesTheApp() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Sign-in is started for a result, so the test answers that same intent with
        // RESULT_CANCELED.
        Intent signIn = shadowOf(main).getNextStartedActivityForResult().intent;
        shadowOf(main).receiveResult(signIn, android.app.Activity.RESULT_CANCELED, null);
        assertTrue(main.isFinishing());
    }

    @Test
    public void logoutFromSettingsSignsOutAndAsksToSignInAgain() throws Exception {
        MainActivity main = launchAndSignIn().get();
        Fragment overview = main.getSupportFragmentManager().findFragmentById(R.id.main_alarms_holder);
        main.findViewById(R.id.main_button_settings).performClick();
        Intent settings = shadowOf(main).getNextStartedActivityForResult().intent;

        // Settings was started for a result; answering it with code 5 must clear the signed-in
        // user.
        shadowOf(main).receiveResult(settings, 5, null);
        assertNull(FirebaseAuth.getInstance().getUid());

        signInOnScreen(main);
        assertEquals(UID, FirebaseAuth.getInstance().getUid());
        // Signing in again must put a new fragment in the alarms holder, not the instance captured
        // before logout.
        assertNotSame(overview, main.getSupportFragmentManager().findFragmentById(R.id.main_alarms_holder));
    }
}
