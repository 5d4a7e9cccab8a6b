/*
 * Robolectric tests of capturing blood-pressure readings and of the readings screen. Each test
 * starts from a signed-in main screen and opens the capture or readings activity by clicking a
 * main-screen button, then starting the intent that click queued. The tests then check what is
 * stored under events/<uid>, the list rows, the lines the chart draws, a tap on the chart, and the
 * CSV export with its send intent. The readings helper seeds a patient, captures each pair through
 * capture and then opens the readings screen, so the list and chart show exactly those readings.
 */
package za.co.galdedex.bloodpressurelogger;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ToggleButton;

import com.github.mikephil.charting.charts.LineChart;
import com.opencsv.CSVReader;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import za.co.galdedex.bloodpressurelogger.DataObjects.BloodPressureMeassurement;
import za.co.galdedex.bloodpressurelogger.DataObjects.MyConstants;
import za.co.galdedex.bloodpressurelogger.DataObjects.Patient;

public class ReadingsTest extends AppTestBase {

    /**
     * Signed-in main screen that every helper clicks through; start sets a fresh one before each
     * test.
     */
    private MainActivity main;

    @Before
    public void start() throws Exception {
        main = launchAndSignIn().get();
        // Clearing the intents queued during launch makes the next getNextStartedActivity return
        // the screen that the test's own click starts.
        shadowOf(main).clearNextStartedActivities();
    }

    /**
     * The caller picks T, so a wrong screen type fails with a ClassCastException at the caller's
     * assignment.
     */
    private <T extends Activity> T open(int button) throws Exception {
        main.findViewById(button).performClick();
        return AppTestBase.<T>start(shadowOf(main).getNextStartedActivity()).get();
    }

    /**
     * Fills all five capture inputs from the arguments and presses the given button (save, cancel
     * or back), then calls idle before returning the screen, so the caller can check its result
     * code and finishing state and then read stored().
     */
    private PressureCaptureActivity capture(String sys, String dia, String hr, String notes, boolean med, int button)
            throws Exception {
        PressureCaptureActivity screen = open(R.id.main_button_capture);
        ((EditText) screen.findViewById(R.id.event_capture_edit_systolic)).setText(sys);
        ((EditText) screen.findViewById(R.id.event_capture_edit_diastolic)).setText(dia);
        ((EditText) screen.findViewById(R.id.event_capture_edit_heartrate)).setText(hr);
        ((EditText) screen.findViewById(R.id.event_capture_edit_notes)).setText(notes);
        ((ToggleButton) screen.findViewById(R.id.event_capture_toggle_medication)).setChecked(med);
        screen.findViewById(button).performClick();
        idle();
        return screen;
    }

    /**
     * Turns every child key under events/<uid> into a BloodPressureMeassurement read from its own
     * path; the tests index the result in the order the readings were captured.
     */
    private BloodPressureMeassurement[] stored() {
        return children("events/" + UID).keySet().stream()
                .map(k -> value("events/" + UID + "/" + k, BloodPressureMeassurement.class))
                .toArray(BloodPressureMeassurement[]::new);
    }

    /**
     * Takes flat systolic/diastolic pairs, so readings(135, 85, 128, 82) captures two readings:
     * pair 0 gets heart rate "70", note "note, 0" and medication on, and pair 1 gets "71", "note,
     * 1" and medication off, as only i == 0 is true. The count must be even, since each step reads
     * sysDia[i + 1].
     */
    private ViewBPReadingsActivity readings(int... sysDia) throws Exception {
        put("patients/" + UID, new Patient("Thandi", "Nkosi", "0821234567", "t@example.com", "", "", "", ""));
        for (int i = 0; i < sysDia.length; i += 2) {
            capture("" + sysDia[i], "" + sysDia[i + 1], "7" + i / 2, "note, " + i / 2, i == 0, R.id.event_capture_button_save);
        }
        return open(R.id.main_button_readings);
    }

    @Test
    public void captureAReading() throws Exception {
        PressureCaptureActivity screen = capture("135", "85", "72", "after walk", true, R.id.event_capture_button_save);
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertTrue(screen.isFinishing());
        BloodPressureMeassurement[] saved = stored();
        assertEquals(1, saved.length);
        assertEquals(135, saved[0].getSistolic());
        assertEquals(85, saved[0].getDiastolic());
        assertEquals(72, saved[0].getHeartRate());
        assertEquals("after walk", saved[0].getEventNotes());
        assertEquals(BloodPressureMeassurement.PATIENT_TAKING_MEDICATION, saved[0].getMedicationTaken());
        // Cancel and the back control must both finish with RESULT_CANCELED, and the count of one
        // afterwards shows that neither stored its reading.
        for (int button : new int[] {R.id.event_capture_button_cancel, R.id.event_capture_back}) {
            screen = capture("120", "80", "60", "", false, button);
            assertEquals(Activity.RESULT_CANCELED, shadowOf(screen).getResultCode());
            assertTrue(screen.isFinishing());
        }
        assertEquals(1, stored().length);
    }

    @Test
    public void captureRules() throws Exception {
        int fault = main.getColor(R.color.edit_box_background_fault);
        // Each pair breaks one rule: an empty systolic, a negative diastolic, a non-numeric
        // systolic. Only the pair whose systolic is "120" has its fault in the diastolic box,
        // which is how the box to check is chosen.
        String[][] bad = {{"", "80"}, {"120", "-5"}, {"abc", "80"}};
        for (String[] pair : bad) {
            PressureCaptureActivity screen = capture(pair[0], pair[1], "70", "", false, R.id.event_capture_button_save);
            int box = pair[0].equals("120") ? R.id.event_capture_edit_diastolic : R.id.event_capture_edit_systolic;
            assertEquals(fault, ((ColorDrawable) screen.findViewById(box).getBackground()).getColor());
            assertFalse(screen.isFinishing());
            assertEquals(main.getString(R.string.please_check), ShadowToast.getTextOfLatestToast());
            // Resetting makes the next round's latest-toast check see only its own toast.
            ShadowToast.reset();
        }
        assertEquals(0, stored().length);
        // A blank heart rate is still accepted and stored as 0.
        capture("120", "80", "", "", false, R.id.event_capture_button_save);
        assertEquals(0, stored()[0].getHeartRate());
    }

    @Test
    public void viewReadings() throws Exception {
        // Two readings give two rows; row i shows the stored date, the tagged systolic and
        // diastolic, heart rate "7" plus i, the medication answer (yes only for the first) and its
        // note.
        ViewBPReadingsActivity screen = readings(135, 85, 128, 82);
        ListView list = screen.findViewById(R.id.listview_events);
        assertEquals(2, list.getAdapter().getCount());
        for (int i = 0; i < 2; i++) {
            assertEquals(Arrays.asList(
                    stored()[i].getDate(),
                    screen.getString(R.string.sistolic_tag) + (i == 0 ? 135 : 128),
                    screen.getString(R.string.diastolic_tag) + (i == 0 ? 85 : 82),
                    screen.getString(R.string.heartrate_tag) + "7" + i,
                    screen.getString(R.string.taking_medication_listview) + screen.getString(i == 0 ? R.string.yes : R.string.no),
                    "note, " + i), visibleTexts(list.getAdapter().getView(i, null, list)));
        }
        LineChart chart = screen.findViewById(R.id.linechart);
        // One line a data set: systolic red, diastolic green.
        List<Integer> lines = new ArrayList<>();
        // Draws onto a bitmap the size of the laid-out chart, with drawPath recording each paint
        // colour instead of painting.
        chart.draw(new Canvas(Bitmap.createBitmap(chart.getWidth(), chart.getHeight(), Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawPath(Path path, Paint paint) {
                lines.add(paint.getColor());
            }
        });
        assertEquals(Arrays.asList(Color.RED, Color.GREEN), lines);

        helpOpensTheHelpPage(screen, R.id.bloodpressure_view_activity_help_image);
        // The back image must finish the readings screen.
        screen.findViewById(R.id.bloodpressure_view_activity_back_image).performClick();
        assertTrue(screen.isFinishing());
    }

    @Test
    public void chartTapScrollsTheList() throws Exception {
        // Three readings whose middle systolic, 160, is the highest value on the chart.
        ViewBPReadingsActivity screen = readings(120, 80, 160, 100, 130, 85);
        LineChart chart = screen.findViewById(R.id.linechart);
        assertTrue(chart.getWidth() > 0 && chart.getHeight() > 0);
        // The middle reading's systolic is the top point, at x 1 of the chart's x range.
        float x = chart.getWidth() / (float) MyConstants.MAX_READINGS_ON_CHART;
        // 5% of the height from the top lands near the highest point.
        float y = chart.getHeight() * 0.05f;
        // A down and an up at the same spot, 10 ms apart, make a tap; selecting that point must
        // smooth-scroll the list to row 1, the middle reading.
        chart.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        chart.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, x, y, 0));
        assertEquals(1, shadowOf((ListView) screen.findViewById(R.id.listview_events)).getSmoothScrolledPosition());
    }

    @Test
    public void exportReadings() throws Exception {
        ViewBPReadingsActivity screen = readings(135, 85, 128, 82);
        // The doctor's address is kept per user, under DOCTOR_EMAIL_ plus the uid, and must come
        // back as the send intent's EXTRA_EMAIL.
        screen.getSharedPreferences(screen.getString(R.string.gen_preferences), Activity.MODE_PRIVATE).edit()
                .putString("DOCTOR_EMAIL_" + UID, "dr@example.com").commit();
        // A target for ACTION_SEND with any type is registered before the click, as the export
        // sends the file with that action.
        registerApp(screen, new Intent(Intent.ACTION_SEND).setType("*/*"));
        screen.findViewById(R.id.bloodpressure_view_activity_export_button).performClick();

        // The export writes BPLog.csv in the app's files directory: one header row plus one row
        // per reading, so two readings give three rows.
        List<String[]> rows = new CSVReader(new FileReader(new File(screen.getFilesDir(), "BPLog.csv"))).readAll();
        assertEquals(3, rows.size());
        assertEquals(Arrays.asList("Date", "Sistolic", "Diastolic", "Heart Rate"), Arrays.asList(rows.get(0)).subList(0, 4));
        // Columns 1 to 5 hold systolic, diastolic, heart rate, Yes/No and the note; "note, 0" is
        // read back as "note  0", so the comma in a note does not reach the file.
        assertEquals(Arrays.asList("135", "85", "70", "Yes", "note  0"), Arrays.asList(rows.get(1)).subList(1, 6));
        assertEquals(Arrays.asList("128", "82", "71", "No", "note  1"), Arrays.asList(rows.get(2)).subList(1, 6));

        Intent mail = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        // The file reaches the mail app as a content URI from the app's file provider, not as a
        // file path.
        assertEquals(Uri.parse("content://za.co.galdedex.bloodpressurelogger.fileprovider/files/BPLog.csv"),
                mail.getParcelableExtra(Intent.EXTRA_STREAM));
        assertArrayEquals(new String[] {"dr@example.com"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        // The subject ends with the first name and surname seeded under patients/<uid>.
        assertTrue(mail.getStringExtra(Intent.EXTRA_SUBJECT).endsWith("Thandi Nkosi"));
    }

    @Test
    public void readingsScreenClosesWithoutPatient() throws Exception {
        // With no record under patients/<uid>, the readings screen finishes itself at once.
        assertTrue(open(R.id.main_button_readings).isFinishing());
    }
}
