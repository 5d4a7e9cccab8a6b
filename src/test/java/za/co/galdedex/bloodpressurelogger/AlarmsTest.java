/*
 * Robolectric tests of the alarm feature, driven through the screens as a user would. Alarms are
 * stored under alarms/<uid> in the Firebase database and shown on the alarms screen and on the
 * main overview. They are copied into SharedPreferences for rescheduling after a reboot and
 * scheduled daily in AlarmManager. Each test starts from AppTestBase's empty database and
 * signed-out account, and tone makes one ringtone playable. Helpers read back the stored alarms,
 * the alarms AlarmManager holds and the texts on screen; the ringing tests build AlarmReceiver
 * straight from the intent ring makes.
 */
package za.co.galdedex.bloodpressurelogger;

import static android.media.AudioManager.STREAM_ALARM;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TimePicker;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import za.co.galdedex.bloodpressurelogger.DataObjects.Alarms;

public class AlarmsTest extends AppTestBase {

    private final Context context = RuntimeEnvironment.getApplication();
    private final AudioManager audio = context.getSystemService(AudioManager.class);
    /**
     * The only tone the tests play; ring puts it in every ringing intent and alarmTone picks it
     * for one alarm.
     */
    private static final Uri TONE = Uri.parse("content://media/internal/audio/media/7");

    /** The device's one playable tone. */
    @Before
    public void tone() {
        // Registers TONE with a 60000 ms length and no preparation delay, so the shadow player can
        // prepare and play it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(context, TONE), new ShadowMediaPlayer.MediaInfo(60000, 0));
    }

    @Test
    public void alarmsScreen() throws Exception {
        put("alarms/" + UID + "/a1", alarm("a1", 0, 7, 5, "Pills"));
        put("alarms/" + UID + "/a2", alarm("a2", 1, 21, 30, "Walk"));
        AlarmsActivityNew screen = openAlarms().get();
        // Each row shows a two-digit hour and minute, then the title, so two alarms give four
        // texts.
        assertEquals(List.of("07:05", "Pills", "21:30", "Walk"), visibleTexts(list(screen)));

        // The add button opens an empty form; going back returns to the list before a row is
        // tapped.
        click(screen, R.id.alarms_activity_new_fab);
        assertEquals("", titleEdit(screen).getText().toString());
        screen.onBackPressed();
        // Tapping the second row opens its form filled with that alarm's title and time.
        tapRow(screen, 1);
        TimePicker time = screen.findViewById(R.id.timePicker2);
        assertEquals("Walk 21:30", titleEdit(screen).getText() + " " + time.getHour() + ":" + time.getMinute());
        screen.onBackPressed();
        idle();

        helpOpensTheHelpPage(screen, R.id.alarms_activity_help_image);

        // The back button finishes the screen instead of moving to another one.
        screen.findViewById(R.id.alarms_back_button).performClick();
        assertTrue(screen.isFinishing());
    }

    @Test
    public void addChangeDeleteAnAlarm() throws Exception {
        ActivityController<AlarmsActivityNew> controller = openAlarms();
        AlarmsActivityNew screen = controller.get();
        addAlarm(screen, 7, 5, "Pills");
        addAlarm(screen, 21, 30, "Walk");
        // storedTexts pads only the minutes, so the stored alarm reads 7:05 while scheduled shows
        // 07:05.
        assertEquals(List.of("Pills 7:05 Local User", "Walk 21:30 Local User"), storedTexts());
        assertEquals(Set.of("Pills 07:05 Local User", "Walk 21:30 Local User"), scheduled());

        // The preferences and boot receiver are checked after pausing, then the screen resumes for
        // the edits below.
        controller.pause();
        SharedPreferences prefs = alarmPreferences();
        assertEquals("Pills", prefs.getString("ALARM_0_" + UID + "_TITLE", null));
        assertEquals(21, prefs.getInt("ALARM_1_" + UID + "_HOUR", -1));
        // The request code saved in the database matches the one kept in preferences for the same
        // index.
        assertEquals(stored().get(1).getRequestCode().intValue(), prefs.getInt("ALARM_1_" + UID + "_REQUEST_CODE", -1));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, bootReceiverState());
        controller.resume();

        // Saving an edited row replaces that alarm in place: same position, and the old schedule
        // is gone.
        tapRow(screen, 0);
        addAlarm(screen, 12, 5, "Pills at noon");
        assertEquals(List.of("Pills at noon 12:05 Local User", "Walk 21:30 Local User"), storedTexts());
        assertEquals(Set.of("Pills at noon 12:05 Local User", "Walk 21:30 Local User"), scheduled());

        tapRow(screen, 0);
        click(screen, R.id.alarm_detail_button_delete);
        assertEquals(List.of("Walk 21:30 Local User"), storedTexts());
        assertEquals(Set.of("Walk 21:30 Local User"), scheduled());
        // After the last alarm is deleted, pausing clears every alarm preference and disables the
        // boot receiver.
        tapRow(screen, 0);
        click(screen, R.id.alarm_detail_button_delete);
        controller.pause();
        assertEquals(List.of(), storedTexts());
        assertEquals(Set.of(), scheduled());
        assertTrue(prefs.getAll().isEmpty());
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, bootReceiverState());
    }

    @Test
    public void alarmTone() throws Exception {
        AlarmsActivityNew screen = openAlarms().get();
        // The first alarm keeps the picked tone; for the second the picker returns no URI, which
        // is stored as an empty string.
        pickTone(screen, TONE);
        addAlarm(screen, 7, 5, "Pills");
        pickTone(screen, null);
        addAlarm(screen, 21, 30, "Walk");
        List<Alarms> stored = stored();
        assertEquals(TONE.toString(), stored.get(0).getAlarmToneUri());
        assertEquals("", stored.get(1).getAlarmToneUri());
    }

    @Test
    public void alarmRings() {
        // A starting volume of 2 lets the test see it raised to maximum while ringing and put back
        // to 2 afterwards.
        audio.setStreamVolume(STREAM_ALARM, 2, 0);
        AlarmReceiver ringing = Robolectric.buildActivity(AlarmReceiver.class, ring("Pills", "Local User")).setup().get();
        assertEquals(List.of("Pills", "Alarm for\nLocal User"), visibleTexts(ringing.findViewById(android.R.id.content)));
        assertEquals(audio.getStreamMaxVolume(STREAM_ALARM), audio.getStreamVolume(STREAM_ALARM));
        assertEquals(STREAM_ALARM, ringing.ringtoneAlarm.getStreamType());
        assertTrue(ringing.ringtoneAlarm.isPlaying());

        ringing.findViewById(R.id.alarm_receiver_got_it).performClick();
        assertTrue(ringing.isFinishing());
        assertFalse(ringing.ringtoneAlarm.isPlaying());
        assertEquals(2, audio.getStreamVolume(STREAM_ALARM));
        // Dismissing abandons the same audio focus listener that ringing requested.
        assertEquals(shadowOf(audio).getLastAudioFocusRequest().listener, shadowOf(audio).getLastAbandonedAudioFocusListener());
    }

    @Test
    public void rebootReschedules() {
        signIn();
        // Preferences for the signed-in user, with request codes 14 and 15.
        MyUtilities.writeAlarmsToPreferences(context, new ArrayList<>(List.of(alarm("a1", 14, 7, 5, "Pills"), alarm("a2", 15, 21, 30, "Walk"))));
        // a second user's alarms, as the app stored them while that user was signed in
        SharedPreferences.Editor other = alarmPreferences().edit();
        Object[][] otherAlarms = {{"Drops", 9, 0}, {"Run", 18, 45}};
        for (int i = 0; i < 2; i++) {
            // Keys take the form ALARM_<index>_<uid>_<field>, the same form the signed-in user's
            // alarms are read under above.
            String key = "ALARM_" + i + "_other-user_";
            other.putString(key + "REFERENCE", "b" + i).putString(key + "TITLE", (String) otherAlarms[i][0])
                    .putInt(key + "HOUR", (int) otherAlarms[i][1]).putInt(key + "MINUTE", (int) otherAlarms[i][2])
                    .putInt(key + "REQUEST_CODE", i).putString(key + "USER_NAME", "Other User");
        }
        other.commit();
        // Lists other-user in pref_users, so the boot receiver reschedules that user's alarms too,
        // as the assertion below checks.
        context.getSharedPreferences("pref_users", Context.MODE_PRIVATE).edit().putString("UID_1", "other-user").commit();

        // A reboot is played by calling the receiver directly with the boot action.
        new AlarmBootReceiver().onReceive(context, new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertEquals(Set.of("Pills 07:05 Local User", "Walk 21:30 Local User", "Drops 09:00 Other User", "Run 18:45 Other User"), scheduled());
    }

    @Test
    public void alarmsOverview() throws Exception {
        put("alarms/" + UID + "/a1", alarm("a1", 0, 7, 5, "Pills"));
        // The second alarm sits under the old patients/<uid>/alarms path and has no reference.
        put("patients/" + UID + "/alarms/old", alarm(null, 1, 21, 30, "Walk"));
        MainActivity main = launchAndSignIn().get();
        // Added after the overview is up, to check that the overview follows later changes.
        put("alarms/" + UID + "/a3", alarm("a3", 2, 12, 0, "Lunch"));

        // Signing in moved the old alarm under alarms/<uid> and emptied the old path; Walk comes
        // first because its new key sorts before a1 and a3.
        assertTrue(children("patients/" + UID + "/alarms").isEmpty());
        assertEquals(List.of("Walk 21:30 Local User", "Pills 7:05 Local User", "Lunch 12:00 Local User"), storedTexts());
        RecyclerView list = overview(main);
        // The overview shows Pills, Walk, Lunch, which is not the key order storedTexts gives
        // above.
        assertEquals(List.of("07:05", "Pills", "21:30", "Walk", "12:00", "Lunch"), visibleTexts(list));

        // Tapping the second row opens the alarms screen.
        list.getChildAt(1).performClick();
        assertEquals(AlarmsActivityNew.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void overviewFollowsAlarmsStoredWithoutReferenceOnce() throws Exception {
        // Alarms whose stored reference is null, so only their keys k1 to k3 tell them apart.
        put("alarms/" + UID + "/k1", alarm(null, 0, 7, 5, "Pills"));
        put("alarms/" + UID + "/k2", alarm(null, 1, 21, 30, "Walk"));
        put("alarms/" + UID + "/k3", alarm(null, 2, 12, 0, "Lunch"));
        ActivityController<MainActivity> main = launchAndSignIn();
        // k3 changes and k2 is removed after launch: the overview updates the changed row and
        // drops the removed one, leaving Pills and Tea.
        put("alarms/" + UID + "/k3", alarm(null, 2, 16, 0, "Tea"));
        put("alarms/" + UID + "/k2", null);
        assertEquals(List.of("07:05", "Pills", "16:00", "Tea"), visibleTexts(overview(main.get())));

        // the main screen made again, as on turning the device: an old alarm still moves once
        main.recreate();
        // The old-path alarm written after recreation moves exactly once: alarms/<uid> ends with
        // k1, k3 and one new key, three in all.
        put("patients/" + UID + "/alarms/old", alarm(null, 3, 21, 30, "Walk"));
        assertEquals(3, children("alarms/" + UID).size());
    }

    @Test
    public void alarmsScreenFollowsAlarmsStoredWithoutReferenceOnce() throws Exception {
        put("alarms/" + UID + "/k1", alarm(null, 0, 7, 5, "Pills"));
        put("alarms/" + UID + "/k2", alarm(null, 1, 21, 30, "Walk"));
        ActivityController<AlarmsActivityNew> controller = openAlarms();
        // k2 changes and k1 is removed while the screen is open, leaving only Lunch.
        put("alarms/" + UID + "/k2", alarm(null, 1, 12, 0, "Lunch"));
        put("alarms/" + UID + "/k1", null);
        assertEquals(List.of("12:00", "Lunch"), visibleTexts(list(controller.get())));

        controller.recreate();
        idle();
        // After recreation, a new alarm is added after the existing row and no earlier row is
        // repeated.
        addAlarm(controller.get(), 9, 0, "Drops");
        assertEquals(List.of("12:00", "Lunch", "09:00", "Drops"), visibleTexts(list(controller.get())));
    }

    @Test
    public void alarmRules() {
        signIn();
        Alarms second = alarm("a2", 14, 21, 30, "Walk");
        ArrayList<Alarms> both = new ArrayList<>(List.of(alarm("a1", 15, 7, 5, "Pills"), second));
        // Both alarms are written for the signed-in user before the request code is asked for.
        MyUtilities.writeAlarmsToPreferences(context, both);
        // 14 entries, and 15 and 14 are taken
        assertEquals(16, MyUtilities.makeRequestCode(context, both));

        // Writing a shorter list removes the leftover entries: index 0 now holds Walk and only its
        // seven keys remain.
        MyUtilities.writeAlarmsToPreferences(context, new ArrayList<>(List.of(second)));
        assertEquals("Walk", alarmPreferences().getString("ALARM_0_" + UID + "_TITLE", null));
        assertEquals(7, alarmPreferences().getAll().size());

        // The boot receiver is enabled for a non-empty list and disabled for an empty one.
        MyUtilities.checkBootlistener(context, "test", both);
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, bootReceiverState());
        MyUtilities.checkBootlistener(context, "test", new ArrayList<>());
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, bootReceiverState());
    }

    @Test
    public void alarmThatComesWhileOneRingsWaitsItsTurn() {
        audio.setStreamVolume(STREAM_ALARM, 2, 0);
        ActivityController<AlarmReceiver> controller = Robolectric.buildActivity(AlarmReceiver.class, ring("Pills", "Local User")).setup();
        AlarmReceiver ringing = controller.get();
        // A second alarm arrives through onNewIntent while the first still rings.
        controller.newIntent(ring("Drops", "Other User"));
        View screen = ringing.findViewById(android.R.id.content);
        assertEquals(List.of("Pills", "Alarm for\nLocal User"), visibleTexts(screen));

        ringing.findViewById(R.id.alarm_receiver_got_it).performClick();
        // Dismissing the first shows the waiting one without finishing, and the volume stays at
        // maximum.
        assertFalse(ringing.isFinishing());
        assertEquals(List.of("Drops", "Alarm for\nOther User"), visibleTexts(screen));
        assertEquals(audio.getStreamMaxVolume(STREAM_ALARM), audio.getStreamVolume(STREAM_ALARM));

        // Back finishes the screen and puts the volume back to 2.
        ringing.onBackPressed();
        assertTrue(ringing.isFinishing());
        assertEquals(2, audio.getStreamVolume(STREAM_ALARM));
    }

    /**
     * Every test alarm belongs to Local User and has an empty tone URI; reference may be null.
     */
    private static Alarms alarm(String reference, int requestCode, int hour, int minute, String title) {
        Alarms alarm = new Alarms();
        alarm.setReference(reference);
        alarm.setRequestCode(requestCode);
        alarm.setTime_hour(hour);
        alarm.setTime_minute(minute);
        alarm.setAlarmString(title);
        alarm.setUserName("Local User");
        alarm.setAlarmToneUri("");
        return alarm;
    }

    private static List<String> storedTexts() {
        List<String> texts = new ArrayList<>();
        for (Alarms alarm : stored()) {
            // Hour unpadded, minute two digits: hour 7 and minute 5 give Pills 7:05 Local User.
            texts.add(String.format("%s %d:%02d %s", alarm.getAlarmString(), alarm.getTime_hour(), alarm.getTime_minute(), alarm.getUserName()));
        }
        return texts;
    }

    /** The user's stored alarms in key order, each checked to carry its key as reference. */
    private static List<Alarms> stored() {
        List<Alarms> alarms = new ArrayList<>();
        // TreeSet sorts the keys, so the order does not depend on the map returned by children.
        for (String key : new TreeSet<>(children("alarms/" + UID).keySet())) {
            Alarms alarm = value("alarms/" + UID + "/" + key, Alarms.class);
            assertEquals(key, alarm.getReference());
            alarms.add(alarm);
        }
        return alarms;
    }

    private static ActivityController<AlarmsActivityNew> openAlarms() throws Exception {
        MainActivity main = launchAndSignIn().get();
        main.findViewById(R.id.main_button_alarms).performClick();
        // Clearing the queue means later checks on main see only activities started after this
        // point.
        ActivityController<AlarmsActivityNew> controller = start(shadowOf(main).getNextStartedActivity());
        shadowOf(main).clearNextStartedActivities();
        return controller;
    }

    private static void addAlarm(AlarmsActivityNew screen, int hour, int minute, String title) {
        // The add button is clicked only when no form is open, so the same helper also saves edits
        // to a tapped row.
        if (screen.findViewById(R.id.timePicker2) == null) {
            click(screen, R.id.alarms_activity_new_fab);
        }
        TimePicker time = screen.findViewById(R.id.timePicker2);
        time.setHour(hour);
        time.setMinute(minute);
        titleEdit(screen).setText(title);
        click(screen, R.id.alarm_detail_button_save);
    }

    private static void click(Activity screen, int id) {
        screen.findViewById(id).performClick();
        idle();
    }

    /** Opens a new alarm and plays the ringtone picker's part, picking tone. */
    private static void pickTone(AlarmsActivityNew screen, Uri tone) {
        click(screen, R.id.alarms_activity_new_fab);
        click(screen, R.id.alarm_detail_choose_tone);
        var picker = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(RingtoneManager.ACTION_RINGTONE_PICKER, picker.intent.getAction());
        // Hands the picker's result back to the screen as if the user had chosen tone, which may
        // be null.
        shadowOf(screen).receiveResult(picker.intent, Activity.RESULT_OK,
                new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, tone));
    }

    private static EditText titleEdit(Activity screen) {
        return screen.findViewById(R.id.alarm_detail_edit_alarmstring);
    }

    private static void layout(View view) {
        // A fixed 480 by 800 layout makes the list create its row views, so getChildAt and
        // visibleTexts find rows.
        view.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 480, 800);
    }

    private static RecyclerView overview(MainActivity main) {
        RecyclerView list = (RecyclerView) main.getSupportFragmentManager().findFragmentById(R.id.main_alarms_holder).getView();
        layout(list);
        return list;
    }

    private static ListView list(Activity screen) {
        idle();
        ListView list = screen.findViewById(R.id.alarms_listview);
        layout(list);
        return list;
    }

    private static void tapRow(Activity screen, int position) {
        ListView list = list(screen);
        // performItemClick needs the row view, which exists only after list has laid the list out.
        list.performItemClick(list.getChildAt(position), position, list.getItemIdAtPosition(position));
        idle();
    }

    private Intent ring(String title, String user) {
        return new Intent(context, AlarmReceiver.class).putExtra("ALARM_TITLE", title)
                .putExtra("ALARM_TONE_URI", TONE.toString()).putExtra("ALARM_USER_NAME", user);
    }

    private SharedPreferences alarmPreferences() {
        return context.getSharedPreferences(context.getString(R.string.ALARM_PREFERENCES), Context.MODE_PRIVATE);
    }

    private int bootReceiverState() {
        return context.getPackageManager().getComponentEnabledSetting(new ComponentName(context, AlarmBootReceiver.class));
    }

    /** AlarmManager's daily alarms, as title, time and user of the AlarmReceiver screen each starts. */
    private Set<String> scheduled() {
        Set<String> alarms = new TreeSet<>();
        // Every scheduled alarm must target AlarmReceiver and repeat daily, or the test fails.
        for (var alarm : shadowOf(context.getSystemService(AlarmManager.class)).getScheduledAlarms()) {
            Intent intent = shadowOf(alarm.operation).getSavedIntent();
            assertEquals(AlarmReceiver.class.getName(), intent.getComponent().getClassName());
            assertEquals(AlarmManager.INTERVAL_DAY, alarm.interval);
            Calendar at = Calendar.getInstance();
            at.setTimeInMillis(alarm.triggerAtTime);
            // Hour and minute are both padded here, unlike in storedTexts.
            alarms.add(String.format("%s %02d:%02d %s", intent.getStringExtra("ALARM_TITLE"), at.get(Calendar.HOUR_OF_DAY),
                    at.get(Calendar.MINUTE), intent.getStringExtra("ALARM_USER_NAME")));
        }
        return alarms;
    }
}
