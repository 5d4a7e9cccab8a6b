/*
 * Robolectric tests of the settings screens: the paged PreferencesActivityNew2, the
 * fragment-swapping PrefrencesActivityNew, PreferencesActivity for doctor details, and the
 * AddDoctorActivity picker. Static helpers open settings as the main screen does, tap then idle,
 * type and read fields by id, leave a screen through back and its lifecycle, and seed a patient
 * and two doctor listings. Tests check that details are saved on leaving, both to device
 * preferences and under patients/ and preferences/, that delete-all clears every user node only
 * once confirmed, and that choosing or dropping a doctor updates allowed and leaves messages.
 */
package za.co.galdedex.bloodpressurelogger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.ListView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import za.co.galdedex.bloodpressurelogger.DataObjects.DoctorListing;
import za.co.galdedex.bloodpressurelogger.DataObjects.Patient;

public class SettingsTest extends AppTestBase {

    /**
     * Patient field ids in the order tests type and read them; this matches the ann constructor
     * arguments except that email comes before contact number.
     */
    static final int[] DETAILS = {R.id.edit_patient_name, R.id.edit_patient_surname, R.id.edit_patient_email,
            R.id.edit_patient_contact_number, R.id.edit_patient_emergency_contact_name_1,
            R.id.edit_patient_emergency_contact_number_1, R.id.edit_patient_emergency_contact_name_2,
            R.id.edit_patient_emergency_contact_number_2};
    /**
     * Index-aligned with DOCTOR_KEYS: the value of field i is kept on the device under
     * DOCTOR_KEYS[i] plus the uid.
     */
    static final int[] DOCTOR = {R.id.preferences_edit_doctor_name, R.id.preferences_edit_doctor_office_number,
            R.id.preferences_edit_doctor_emergency_number, R.id.preferences_edit_doctor_email};
    static final String[] DOCTOR_KEYS = {"DOCTOR_NAME_", "DOCTOR_OFFICE_NUMBER_", "DOCTOR_EMERGENCY_NUMBER_", "DOCTOR_EMAIL_"};

    /** The settings screen as the main screen's Settings button opens it. */
    static ActivityController<PreferencesActivityNew2> openSettings() throws Exception {
        // Builds a fresh signed-in MainActivity and starts the activity its Settings click queues;
        // the controller is returned so tests can drive pause, resume and destroy.
        signIn();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.main_button_settings).performClick();
        return start(shadowOf(main).getNextStartedActivity());
    }

    /**
     * The choose-doctor button sits on the preferences page, so that page is selected first.
     */
    static Intent chooseDoctorIntent() throws Exception {
        PreferencesActivityNew2 settings = openSettings().get();
        tap(settings, R.id.preferences_navigation_settings);
        tap(settings, R.id.my_preferences_button_choose_doctor);
        return shadowOf(settings).getNextStartedActivity();
    }

    /**
     * Every click here is followed by idle() before the caller asserts anything.
     */
    static void tap(Activity activity, int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    /** The doctor's details as kept on the device and under preferences/<uid>. */
    static void assertDoctorSaved(List<String> details) {
        // Uses the application context, so it reads the same preferences file the screens write,
        // whichever activity wrote it.
        Context app = RuntimeEnvironment.getApplication();
        SharedPreferences device = app.getSharedPreferences(app.getString(R.string.gen_preferences), Context.MODE_PRIVATE);
        List<String> kept = new ArrayList<>();
        // A missing key adds null, so a field that was never saved fails the comparison instead of
        // matching an empty string.
        for (String key : DOCTOR_KEYS) {
            kept.add(device.getString(key + UID, null));
        }
        assertEquals(details, kept);
        // The database copy must hold the same four values, in the same order, as the device copy.
        PatientAppSettings stored = value("preferences/" + UID, PatientAppSettings.class);
        assertEquals(details, Arrays.asList(stored.getDoctorName(), stored.getDoctorOfficeNumber(),
                stored.getEmergencyNumber(), stored.getDoctorEmail()));
    }

    static List<String> texts(Activity activity, int... ids) {
        List<String> texts = new ArrayList<>();
        for (int id : ids) {
            texts.add(((TextView) activity.findViewById(id)).getText().toString());
        }
        return texts;
    }

    /**
     * ids and texts are paired by index; texts needs at least as many entries as ids.
     */
    static void type(Activity activity, int[] ids, String... texts) {
        for (int i = 0; i < ids.length; i++) {
            ((TextView) activity.findViewById(ids[i])).setText(texts[i]);
        }
    }

    /**
     * Presses back, then takes the screen through pause, stop and destroy and idles, so any save
     * made while leaving has happened before the test reads stored values.
     */
    static void leave(ActivityController<?> screen) {
        tap(screen.get(), R.id.edit_back_button);
        screen.pause().stop().destroy();
        idle();
    }

    /**
     * A complete patient whose allowed field holds the reference of the monitoring doctor.
     */
    static Patient ann(String allowed) {
        Patient p = new Patient("Ann", "Lee", "011", "ann@example.com", "Cy", "012", "Di", "013");
        p.setAllowed(allowed);
        return p;
    }

    /**
     * Two listings keyed by reference, ref1 and ref2, with short references EM1 and BB2; the
     * picker shows them in this order.
     */
    static void doctors() {
        String[][] listings = {{"ref1", "Eve", "Moss", "EM1"}, {"ref2", "Bob", "Brown", "BB2"}};
        for (String[] l : listings) {
            DoctorListing d = new DoctorListing();
            d.setReference(l[0]);
            d.setName(l[1]);
            d.setSurname(l[2]);
            d.setShortReference(l[3]);
            put("doctor_listings/" + l[0], d);
        }
    }

    /**
     * Sets the query, then waits up to 200 rounds of 10 ms, about two seconds, for the list to
     * show the expected count; if it never does the loop just ends and the caller's assertion
     * fails.
     */
    static void search(AddDoctorActivity add, String query, int shown) throws Exception {
        ((TextView) add.findViewById(R.id.mEditText)).setText(query);
        ListView list = add.findViewById(R.id.mlistview);
        // the filter runs on its own thread
        for (int i = 0; i < 200 && list.getAdapter().getCount() != shown; i++) {
            Thread.sleep(10);
            idle();
        }
        idle();
    }

    @Test
    public void settingsPages() throws Exception {
        PreferencesActivityNew2 settings = openSettings().get();
        ViewPager pager = settings.findViewById(R.id.preferences_activity_viewpager);
        BottomNavigationView navigation = settings.findViewById(R.id.navigation);
        int[] items = {R.id.preferences_navigation_my_datails, R.id.preferences_navigation_doctor_details,
                R.id.preferences_navigation_settings};
        Class<?>[] pages = {FragmentMyDetails.class, FragmentMyDoctor.class, FragmentPreferences.class};
        // Taps the items in an order unlike the page order, so each assertion shows that the pager
        // jumps to the tapped index rather than just stepping to the next one.
        for (int i : new int[] {2, 1, 0}) {
            tap(settings, items[i]);
            assertEquals(i, pager.getCurrentItem());
            assertTrue(pages[i].isInstance(pager.getAdapter().instantiateItem(pager, i)));
        }
        // The reverse direction: moving the pager must select the matching navigation item.
        for (int i : new int[] {1, 2, 0}) {
            pager.setCurrentItem(i);
            assertEquals(items[i], navigation.getSelectedItemId());
        }

        helpOpensTheHelpPage(settings, R.id.preferences_activity_help_image);

        // The back button must finish the settings screen.
        tap(settings, R.id.edit_back_button);
        assertTrue(settings.isFinishing());
    }

    @Test
    public void myDetails() throws Exception {
        put("patients/" + UID, ann("ref1"));
        ActivityController<PreferencesActivityNew2> screen = openSettings();
        PreferencesActivityNew2 settings = screen.get();
        // Fields are filled from patients/<uid> in DETAILS order, with email before contact
        // number.
        assertEquals(List.of("Ann", "Lee", "ann@example.com", "011", "Cy", "012", "Di", "013"), texts(settings, DETAILS));

        type(settings, DETAILS, "Anne", "Lane", "anne@example.com", "021", "Cyd", "022", "Dot", "023");
        // Details typed on the first page must still be saved after switching to another page.
        tap(settings, R.id.preferences_navigation_doctor_details);
        leave(screen);

        Patient saved = value("patients/" + UID, Patient.class);
        // Saving the details must keep the allowed reference unchanged.
        assertEquals(List.of("Anne", "Lane", "anne@example.com", "021", "Cyd", "022", "Dot", "023", "ref1"),
                Arrays.asList(saved.getName(), saved.getSurname(), saved.getEmail(), saved.getContactNumber(),
                        saved.getEmergencyContactName1(), saved.getEmergencyContactNumber1(),
                        saved.getGetEmergencyContactName2(), saved.getGetEmergencyContactNumber2(), saved.getAllowed()));
    }

    @Test
    public void myDetailsSavesNothingWithoutANameOrAValidEmail() throws Exception {
        put("patients/" + UID, ann("ref1"));
        ActivityController<PreferencesActivityNew2> screen = openSettings();
        PreferencesActivityNew2 settings = screen.get();

        // An empty name makes the pause show check_fields and write nothing, so the surname stays
        // "Lee".
        type(settings, new int[] {R.id.edit_patient_name, R.id.edit_patient_surname}, "", "Lane");
        screen.pause();
        assertTrue(ShadowToast.showedToast(settings.getString(R.string.check_fields)));
        assertEquals("Lee", value("patients/" + UID + "/surname", String.class));

        // Resuming first makes the next pause a real lifecycle step again.
        screen.resume();
        // An email ending in "@example" is refused with please_check_email; neither the new email
        // nor the earlier surname change is written.
        type(settings, new int[] {R.id.edit_patient_name, R.id.edit_patient_email}, "Ann", "ann@example");
        screen.pause();
        assertTrue(ShadowToast.showedToast(settings.getString(R.string.please_check_email)));
        assertEquals("Lee", value("patients/" + UID + "/surname", String.class));
        assertEquals("ann@example.com", value("patients/" + UID + "/email", String.class));
    }

    @Test
    public void myDoctor() throws Exception {
        ActivityController<PreferencesActivityNew2> screen = openSettings();
        tap(screen.get(), R.id.preferences_navigation_doctor_details);
        type(screen.get(), DOCTOR, "Dr Eve Moss", "0111", "0112", "eve@example.com");
        leave(screen);

        List<String> kept = List.of("Dr Eve Moss", "0111", "0112", "eve@example.com");
        assertDoctorSaved(kept);

        // the device's copy alone fills the page next time
        put("preferences/" + UID, null);
        PreferencesActivityNew2 again = openSettings().get();
        tap(again, R.id.preferences_navigation_doctor_details);
        assertEquals(kept, texts(again, DOCTOR));
    }

    @Test
    public void monitoringDoctorAndDeleteAll() throws Exception {
        doctors();
        put("patients/" + UID, ann("ref2"));
        // Seeds one node under each path that delete-all must clear, plus the listings that let
        // ref2 be shown by name.
        put("preferences/" + UID, new PatientAppSettings("Dr Bob", "0211", "0212", "bob@example.com"));
        put("events/" + UID + "/-e1/sistolic", 120);
        put("alarms/" + UID + "/-a1/title", "Morning");
        String[] nodes = {"patients/", "preferences/", "events/", "alarms/"};
        ActivityController<PreferencesActivityNew2> screen = openSettings();
        PreferencesActivityNew2 settings = screen.get();
        tap(settings, R.id.preferences_navigation_settings);
        // The instructions name the allowed doctor by the name and surname of the listing that
        // patients/<uid>/allowed refers to.
        assertEquals(settings.getString(R.string.You_are_allowing) + "Bob Brown"
                + settings.getString(R.string.doctor_monitoring_readings),
                texts(settings, R.id.my_preferences_instructions_text_view2).get(0));

        tap(settings, R.id.my_preferences_button_choose_doctor);
        Intent choose = shadowOf(settings).getNextStartedActivity();
        assertEquals(AddDoctorActivity.class.getName(), choose.getComponent().getClassName());
        // The picker is told the current doctor's reference.
        assertEquals("ref2", choose.getStringExtra(AddDoctorActivity.CURRENT_DOCTOR_REFERENCE));

        tap(settings, R.id.preferences_button_delete_data);
        // The negative button cancels: the screen stays open and every node still holds data.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertFalse(settings.isFinishing());
        for (String node : nodes) {
            assertTrue(node, value(node + UID, Object.class) != null);
        }

        tap(settings, R.id.preferences_button_delete_data);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(settings.isFinishing());
        // Confirming finishes with result code 5, the code the main screen answers by signing out.
        assertEquals(5, shadowOf(settings).getResultCode());
        // Deletion is checked only after destroy and idle.
        screen.pause().stop().destroy();
        idle();
        for (String node : nodes) {
            assertNull(node, value(node + UID, Object.class));
        }
    }

    @Test
    public void chooseADoctor() throws Exception {
        doctors();
        put("patients/" + UID, ann("ref1"));
        AddDoctorActivity add = SettingsTest.<AddDoctorActivity>start(chooseDoctorIntent()).get();
        ListView list = add.findViewById(R.id.mlistview);
        // Each row shows name, surname and short reference, and both listings show before any
        // search.
        assertEquals(List.of("Eve", "Moss", "EM1", "Bob", "Brown", "BB2"), visibleTexts(list));

        tap(add, R.id.activity_add_doctor_share_app_button);
        Intent chooser = shadowOf(add).getNextStartedActivity();
        // The share button wraps a plain-text ACTION_SEND intent in a chooser.
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("text/plain", share.getType());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).length() > 0);

        // The upper-case query "B BRO" still finds the second listing, so matching ignores case.
        search(add, "B BRO", 1);
        assertEquals(List.of("Bob", "Brown", "BB2"), visibleTexts(list));
        // An empty query brings back both rows, six texts in all.
        search(add, "", 2);
        assertEquals(6, visibleTexts(list).size());
        // "wn" matches only the second listing, so clicking row 0 picks ref2.
        search(add, "wn", 1);
        list.performItemClick(list.getChildAt(0), 0, 0);
        idle();

        assertEquals("ref2", value("patients/" + UID + "/allowed", String.class));
        // The doctor replaced, ref1, gets exactly one message carrying this uid and type 1.
        Map<String, Object> sent = children("messages/ref1");
        assertEquals(1, sent.size());
        Map<?, ?> message = (Map<?, ?>) sent.values().iterator().next();
        assertEquals(List.of(UID, 1), List.of(message.get("uid"), message.get("type")));
        assertTrue(add.isFinishing());
    }

    @Test
    public void noMonitorClearsTheDoctorAndTellsOnlyTheOneBefore() throws Exception {
        doctors();
        put("patients/" + UID, ann("ref1"));
        PreferencesActivityNew2 settings = openSettings().get();
        tap(settings, R.id.preferences_navigation_settings);
        tap(settings, R.id.my_preferences_button_choose_doctor);
        tap(SettingsTest.<AddDoctorActivity>start(shadowOf(settings).getNextStartedActivity()).get(),
                R.id.activity_add_doctor_no_monitor_button);
        // No monitor stores an empty allowed value and sends ref1 one message of type 2.
        assertEquals("", value("patients/" + UID + "/allowed", String.class));
        Map<?, ?> message = (Map<?, ?>) children("messages/ref1").values().iterator().next();
        assertEquals(List.of(UID, 2), List.of(message.get("uid"), message.get("type")));

        // still on the same page, the doctor removed before is not told again
        tap(settings, R.id.my_preferences_button_choose_doctor);
        AddDoctorActivity add = SettingsTest.<AddDoctorActivity>start(shadowOf(settings).getNextStartedActivity()).get();
        ListView list = add.findViewById(R.id.mlistview);
        // Row 1 is the ref2 listing.
        list.performItemClick(list.getChildAt(1), 1, 1);
        idle();
        assertTrue(add.isFinishing());
        assertEquals("ref2", value("patients/" + UID + "/allowed", String.class));
        // Only ref1 has messages, and still just one, so neither the doctor dropped before nor the
        // newly chosen ref2 got another.
        assertEquals(List.of("ref1"), List.copyOf(children("messages").keySet()));
        assertEquals(1, children("messages/ref1").size());
    }

    @Test
    public void otherSettingsScreen() throws Exception {
        put("patients/" + UID, ann("ref1"));
        signIn();
        // This screen swaps fragments in fragmentHolder instead of paging, and it opens on the
        // details tab.
        ActivityController<PrefrencesActivityNew> screen = Robolectric.buildActivity(PrefrencesActivityNew.class).setup();
        idle();
        PrefrencesActivityNew other = screen.get();
        int[] items = {R.id.preferences_navigation_doctor_details, R.id.preferences_navigation_settings,
                R.id.preferences_navigation_my_datails};
        Class<?>[] tabs = {FragmentMyDoctor.class, FragmentPreferences.class, FragmentMyDetails.class};
        assertTrue(other.getSupportFragmentManager().findFragmentById(R.id.fragmentHolder) instanceof FragmentMyDetails);
        // Each tap must show that tab's fragment; the order differs from the starting tab, so
        // every tap changes the fragment.
        for (int i = 0; i < 3; i++) {
            tap(other, items[i]);
            assertTrue(tabs[i].isInstance(other.getSupportFragmentManager().findFragmentById(R.id.fragmentHolder)));
        }

        // With the name emptied, a tap on another tab is refused: the details fragment stays and
        // the name field is back to its stored value.
        type(other, new int[] {R.id.edit_patient_name}, "");
        tap(other, R.id.preferences_navigation_doctor_details);
        assertTrue(other.getSupportFragmentManager().findFragmentById(R.id.fragmentHolder) instanceof FragmentMyDetails);
        assertEquals("Ann", texts(other, R.id.edit_patient_name).get(0));

        // My details shown a second time moves an old alarm once
        put("patients/" + UID + "/alarms/old/alarmString", "Walk");
        // After this write there is exactly one entry under alarms/<uid>.
        assertEquals(1, children("alarms/" + UID).size());

        // a second such screen while this one is open
        PrefrencesActivityNew second = Robolectric.buildActivity(PrefrencesActivityNew.class).setup().get();
        idle();
        // The second screen fills the name from patients/<uid> as well.
        assertEquals(List.of("Ann"), texts(second, R.id.edit_patient_name));

        // the question to delete all outlives the screen being made again, as on turning the device
        tap(other, R.id.preferences_navigation_settings);
        tap(other, R.id.preferences_button_delete_data);
        // recreate rebuilds the activity as a rotation does; the dialog found afterwards must
        // still offer Yes and still delete on click.
        other = screen.recreate().get();
        idle();
        TextView yes = ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE);
        assertEquals(List.of("Yes"), visibleTexts(yes));
        yes.performClick();
        idle();
        assertTrue(other.isFinishing());
        screen.pause().stop().destroy();
        idle();
        assertNull(value("patients/" + UID, Object.class));
    }

    @Test
    public void doctorDetailsScreen() throws Exception {
        signIn();
        Context app = RuntimeEnvironment.getApplication();
        // Device preferences are filled before the screen opens, so its first values can come only
        // from there.
        SharedPreferences.Editor device = app.getSharedPreferences(app.getString(R.string.gen_preferences), Context.MODE_PRIVATE).edit();
        String[] kept = {"Dr Eve Moss", "0111", "0112", "eve@example.com"};
        for (int i = 0; i < 4; i++) {
            device.putString(DOCTOR_KEYS[i] + UID, kept[i]);
        }
        device.commit();
        ActivityController<PreferencesActivity> screen = Robolectric.buildActivity(PreferencesActivity.class).setup();
        PreferencesActivity doctor = screen.get();
        idle();
        assertEquals(List.of(kept), texts(doctor, DOCTOR));

        // A write under preferences/<uid> while the screen is open must update its fields without
        // reopening it.
        put("preferences/" + UID, new PatientAppSettings("Dr Bob", "0211", "0212", "bob@example.com"));
        assertEquals(List.of("Dr Bob", "0211", "0212", "bob@example.com"), texts(doctor, DOCTOR));

        // leaving with Back saves the fields to the device and to the database
        type(doctor, new int[] {DOCTOR[1], DOCTOR[3]}, "0299", "bob@health.example");
        doctor.onBackPressed();
        screen.pause().stop().destroy();
        idle();
        // Untouched fields keep the database values and edited ones take the typed text.
        List<String> saved = List.of("Dr Bob", "0299", "0212", "bob@health.example");
        assertDoctorSaved(saved);
        // A fresh screen must show the saved values.
        PreferencesActivity again = Robolectric.buildActivity(PreferencesActivity.class).setup().get();
        idle();
        assertEquals(saved, texts(again, DOCTOR));
    }
}
