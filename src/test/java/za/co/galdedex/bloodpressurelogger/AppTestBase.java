package za.co.galdedex.bloodpressurelogger;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import za.co.galdedex.bloodpressurelogger.DataObjects.MyConstants;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * Shared steps of the tests: a fresh database and signed-out account for each test, the main
 * Looper idled for callbacks, and the launcher's sign-in as a user goes through it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    static final String UID = "local-user";

    @Before
    public void freshStandIns() throws Exception {
        // The stand-ins keep their state in statics, which outlive a test in Robolectric.
        Class<?> store = Class.forName("com.google.firebase.database.MemoryStore");
        setStatic(store, "root", null);
        ((Collection<?>) getStatic(store, "registrations")).clear();
        Field listeners = FirebaseAuth.class.getDeclaredField("mListeners");
        listeners.setAccessible(true);
        ((Collection<?>) listeners.get(FirebaseAuth.getInstance())).clear();
        FirebaseAuth.getInstance().signOut();
    }

    private static Object getStatic(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(null);
    }

    private static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    static void signIn() {
        FirebaseAuth.getInstance().signInLocalAccount();
        idle();
    }

    static void put(String path, Object value) {
        FirebaseDatabase.getInstance().getReference(path).setValue(value);
        idle();
    }

    /** The value stored at path as the given type, or null. */
    static <T> T value(String path, Class<T> type) {
        final List<T> found = new ArrayList<>();
        FirebaseDatabase.getInstance().getReference(path).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                found.add(dataSnapshot.getValue(type));
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
        });
        idle();
        return found.get(0);
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> children(String path) {
        Map<String, Object> map = value(path, Map.class);
        return map == null ? Map.of() : map;
    }

    /** Builds and starts the screen that intent names, as Android would start it. */
    @SuppressWarnings("unchecked")
    static <T extends Activity> ActivityController<T> start(Intent intent) throws Exception {
        ActivityController<T> screen = Robolectric.buildActivity(
                (Class<T>) Class.forName(intent.getComponent().getClassName()), intent).setup();
        idle();
        return screen;
    }

    /** Plays another app on the device that handles intent (a browser, an e-mail app). */
    static void registerApp(Context context, Intent intent) {
        ResolveInfo app = new ResolveInfo();
        app.activityInfo = new ActivityInfo();
        app.activityInfo.packageName = "com.example.other";
        app.activityInfo.name = "com.example.other.Main";
        shadowOf(context.getPackageManager()).addResolveInfoForIntent(intent, app);
    }

    /** The help image starts nothing without a browser, and opens the help page with one. */
    static void helpOpensTheHelpPage(Activity screen, int helpId) {
        View help = screen.findViewById(helpId);
        help.performClick();
        assertNull(shadowOf(screen).getNextStartedActivity());
        Intent page = new Intent(Intent.ACTION_VIEW, Uri.parse(MyConstants.HELP_URL));
        registerApp(screen, page);
        help.performClick();
        assertTrue(page.filterEquals(shadowOf(screen).getNextStartedActivity()));
    }

    /**
     * Starts the app from the manifest's launcher entry and signs in on the sign-in stand-in's
     * screen, as a user would.
     */
    static ActivityController<MainActivity> launchAndSignIn() throws Exception {
        Activity app = Robolectric.setupActivity(Activity.class);
        ActivityController<MainActivity> main = start(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        signInOnScreen(main.get());
        return main;
    }

    /** Plays the user on the sign-in screen that activity asked for, and hands back its result. */
    @SuppressWarnings("unchecked")
    static void signInOnScreen(Activity activity) throws Exception {
        ShadowActivity.IntentForResult signInRequest = shadowOf(activity).getNextStartedActivityForResult();
        String screen = activity.getPackageManager().resolveActivity(signInRequest.intent, 0).activityInfo.name;
        Activity signIn = Robolectric.buildActivity(
                (Class<Activity>) Class.forName(screen), new Intent(signInRequest.intent)).setup().get();
        ((ViewGroup) signIn.findViewById(android.R.id.content)).getChildAt(0).performClick();
        shadowOf(activity).receiveResult(signInRequest.intent, shadowOf(signIn).getResultCode(),
                shadowOf(signIn).getResultIntent());
        idle();
    }

    /** The texts of the visible text views under view, in layout order. */
    static List<String> visibleTexts(View view) {
        List<String> texts = new ArrayList<>();
        if (view.getVisibility() != View.VISIBLE) {
            return texts;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.addAll(visibleTexts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts;
    }
}
