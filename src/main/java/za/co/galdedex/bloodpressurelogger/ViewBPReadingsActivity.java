/*
 * Shows the signed-in user's blood pressure readings as a list and a line chart, and can export
 * them to a CSV file attached to an email. Sign-in state drives loading: setUpAuth registers an
 * auth listener, and when a user is present that listener builds the per-user references under
 * events/ and patients/ and attaches a child listener that appends each reading and redraws the
 * chart. The list, the chart and the export all read the bloodPressureMeassurements list the
 * adaptor was built over, and chart x values are list indexes, which is how a tapped point scrolls
 * the list. Listeners are removed in goBackToParent or in onDestroy, whichever runs first.
 */
package za.co.galdedex.bloodpressurelogger;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;

import com.firebase.ui.auth.AuthUI;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.opencsv.CSVWriter;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import za.co.galdedex.bloodpressurelogger.DataObjects.BloodPressureMeassurement;
import za.co.galdedex.bloodpressurelogger.DataObjects.MyConstants;
import za.co.galdedex.bloodpressurelogger.DataObjects.Patient;
import za.co.galdedex.bloodpressurelogger.DataObjects.PressureEventListAdaptor;

public class ViewBPReadingsActivity extends AppCompatActivity {

    /**
     * Backing list for the adaptor; makeChart and exportReadings walk it by index, so rows, chart
     * points and CSV lines share the order in which readings reached the child listener.
     */
    private ArrayList<BloodPressureMeassurement> bloodPressureMeassurements;
    private PressureEventListAdaptor listAdaptor;
    private ListView bloodPressureListView;
    private FirebaseDatabase mDatabase;
    private DatabaseReference mEventReference;
    private FirebaseAuth mFirebaseAuth;
    /**
     * Set from the auth uid; both database paths end in it, so it must be set before setupDatabase
     * runs.
     */
    private String mUserID;
    private ChildEventListener bloodPressureEventListener;
    Boolean patientExists = false;
    private String patientName;
    private String patientSurname;

    /**
     * Listens to patients/<uid>; besides the check for a patient record, it fills the name and
     * surname that sendCSV later puts in the email subject.
     */
    ValueEventListener mValueEventListener = new ValueEventListener() {
        @Override
        public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
            // Without a patient record there is nothing to show
            patientExists = dataSnapshot.exists();
            Patient patient = dataSnapshot.getValue(Patient.class);
            if (patient==null){
                finish();
            } else {
                // Kept in fields because the export email is built later, outside this callback.
                patientName = patient.getName();
                patientSurname = patient.getSurname();
            }

        }

        @Override
        public void onCancelled(@NonNull DatabaseError databaseError) {
        }
    };
    private int RC_SIGN_IN =0;

    /**
     * Firebase calls this once when it is registered and again on each sign-in or sign-out, so it
     * loads data both for a user already signed in and after the sign-in screen completes.
     */
    FirebaseAuth.AuthStateListener mAuthstateListener = new FirebaseAuth.AuthStateListener() {

        @Override
        public void onAuthStateChanged(@NonNull FirebaseAuth auth){
            FirebaseUser user = auth.getCurrentUser();
            if (user != null){

                // Order matters: setupDatabase builds its paths from mUserID, and
                // attachDatabaseReadListener uses the mEventReference that setupDatabase creates.
                mUserID = auth.getUid();
                setupDatabase();
                attachDatabaseReadListener();
                bloodPressureListView.setAdapter(listAdaptor);
                listAdaptor.notifyDataSetChanged();
            } else {
                // On sign-out the readings already shown are dropped from the list.
                listAdaptor.clear();
            }


        }


    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_view_bp_readings);

        ImageView helpImageView = findViewById(R.id.bloodpressure_view_activity_help_image);
        helpImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(MyConstants.HELP_URL));
                if (intent.resolveActivity(getPackageManager()) != null) {
                    startActivity(intent);
                }
            }
        });

        Button exportButton = findViewById(R.id.bloodpressure_view_activity_export_button);
        exportButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                exportReadings();
            }
        });

        ImageView goBackImageView = findViewById(R.id.bloodpressure_view_activity_back_image);
        goBackImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                goBackToParent();
            }
        });

        bloodPressureMeassurements = new ArrayList<BloodPressureMeassurement>();

        // The adaptor is built over the same list that makeChart and exportReadings read.
        listAdaptor = new PressureEventListAdaptor(this, R.layout.list_view_blood_pressure_event, bloodPressureMeassurements);

        bloodPressureListView = findViewById(R.id.listview_events);
        // Persistence can only be switched on before the database instance is first used; if the
        // instance was already used in this process, the call throws, and the exception is printed
        // and the screen carries on.
        if (mDatabase ==null)
            try{
                FirebaseDatabase.getInstance().setPersistenceEnabled(true);
            } catch (Exception e){
                e.printStackTrace();
            }

        // Called last so the list view and adaptor exist before the auth listener, which uses
        // both, can fire.
        setUpAuth();

    }

    /**
     * Points mEventReference at events/<uid> for readings and starts listening to patients/<uid>
     * for the patient record.
     */
    private void setupDatabase(){
        mDatabase = FirebaseDatabase.getInstance();
        mEventReference = mDatabase.getReference("events/" + mUserID);
        mDatabase.getReference("patients/" + mUserID).addValueEventListener(mValueEventListener);

    }

    private void setUpAuth(){

        mFirebaseAuth = FirebaseAuth.getInstance();
        mFirebaseAuth.addAuthStateListener(mAuthstateListener);

        // When already signed in, the listener registered above loads the data. Otherwise the
        // Google-only sign-in screen starts; its result isn't read here, because a successful
        // sign-in reaches the auth listener instead.
        if(mFirebaseAuth.getCurrentUser() != null) {
            mUserID = mFirebaseAuth.getUid();
        } else {
            startActivityForResult(AuthUI.getInstance()
                    .createSignInIntentBuilder()
                    .setAvailableProviders(Arrays.asList(new AuthUI.IdpConfig.GoogleBuilder().build()))
                            .build(),
                    RC_SIGN_IN);

        }
    }
    /**
     * Creates the child listener only on the first call and keeps it in a field so it can be
     * removed later by goBackToParent and onDestroy.
     */
    private void attachDatabaseReadListener(){

        if (bloodPressureEventListener ==null ) {       // create the listener once, re-register it on later calls

            bloodPressureEventListener = new ChildEventListener() {
                @Override
                public void onChildAdded(@NonNull DataSnapshot dataSnapshot, String s) {
                    // Readings are only taken while a user id is known.
                    if (mUserID != null) {
                        BloodPressureMeassurement reading = dataSnapshot.getValue(BloodPressureMeassurement.class);
                        listAdaptor.add(reading);
                        listAdaptor.notifyDataSetChanged();
                        // The whole chart is rebuilt on each added reading, so loading n existing
                        // readings redraws it n times.
                        makeChart();
                    }
                }

                @Override
                public void onChildChanged(@NonNull DataSnapshot dataSnapshot, String s) {

                }

                @Override
                public void onChildRemoved(@NonNull DataSnapshot dataSnapshot) {

                }

                @Override
                public void onChildMoved(@NonNull DataSnapshot dataSnapshot, String s) {

                }

                @Override
                public void onCancelled(@NonNull DatabaseError databaseError) {

                }
            };

            mEventReference.addChildEventListener(bloodPressureEventListener);
        }
        else {

            // Removing before adding again leaves a single registration of the same listener when
            // the auth listener fires more than once.
            mEventReference.removeEventListener(bloodPressureEventListener);
            mEventReference.addChildEventListener(bloodPressureEventListener);

        }

    }


    /**
     * Builds a systolic and a diastolic series from the list, scrolls the view to the newest
     * readings and links point taps to the list.
     */
    void makeChart(){
        LineChart chart = findViewById(R.id.linechart);
        chart.getXAxis().setTextColor(Color.WHITE);
        chart.getAxisRight().setTextColor(Color.WHITE);
        chart.getAxisLeft().setTextColor(Color.WHITE);
        chart.getLegend().setTextColor(Color.WHITE);
        Description description = new Description();
        description.setText("");
        chart.setDescription(description);
        List<Entry> entryListSistolic = new ArrayList<>();
        List<Entry> entryListDiastolic = new ArrayList<>();

        // x is the list index, not the date: the third reading gets x = 2 in both series.
        for (int index = 0; index < bloodPressureMeassurements.size(); index++){
            entryListSistolic.add(new Entry(index, bloodPressureMeassurements.get(index).getSistolic()));
            entryListDiastolic.add(new Entry(index, bloodPressureMeassurements.get(index).getDiastolic()));

        }

        LineDataSet lineDataSetSistolic = new LineDataSet(entryListSistolic, getString(R.string.Systolic));
        lineDataSetSistolic.setColor(Color.RED);
        lineDataSetSistolic.setValueTextColor(Color.WHITE);
        lineDataSetSistolic.setHighLightColor(Color.WHITE);
        LineDataSet lineDataSetDiastolic = new LineDataSet(entryListDiastolic, getString(R.string.Diastolic));
        lineDataSetDiastolic.setColor(Color.GREEN);
        lineDataSetDiastolic.setValueTextColor(Color.YELLOW);
        lineDataSetSistolic.setLineWidth(3);
        lineDataSetDiastolic.setLineWidth(3);
        LineData lineData = new LineData(lineDataSetSistolic, lineDataSetDiastolic);
        chart.setData(lineData);
        // The visible range is worked out from the x range of the data, so it is set after it.
        chart.setVisibleXRangeMaximum(MyConstants.MAX_READINGS_ON_CHART);
        // With 25 readings the last x is 24, so the view starts at 24 minus the chart limit and
        // the newest readings sit at the right edge.
        chart.moveViewToX(lineDataSetSistolic.getXMax()-MyConstants.MAX_READINGS_ON_CHART);
        // Axis labels are hidden because x values are only list positions.
        chart.getXAxis().setDrawLabels(false);


        chart.setOnChartValueSelectedListener(new OnChartValueSelectedListener() {
            @Override
            public void onValueSelected(Entry e, Highlight h) {
                // Entry x is a float copy of the list index, so rounding gives back the row to
                // scroll to.
                int position = Math.round(e.getX());
                bloodPressureListView.smoothScrollToPosition(position);

            }

            @Override
            public void onNothingSelected() {

            }

        });

        chart.invalidate();

    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        View decorView = getWindow().getDecorView();
        // The fullscreen flag is set again on every resume, so the status bar is hidden each time
        // the screen comes back.
        int uiOptions = View.SYSTEM_UI_FLAG_FULLSCREEN;
        decorView.setSystemUiVisibility(uiOptions);
    }

    /**
     * Writes every reading as one CSV row under a header row, then hands the file to sendCSV.
     */
    void exportReadings(){
        String FILENAME = "BPLog.csv";
        // The same file in the app's private files directory, as a path for the writer and as a
        // File for the share URI; each export overwrites it.
        String tmpFileName = getBaseContext().getFilesDir() + "/" + FILENAME;
        File tmpFile = new File(getBaseContext().getFilesDir(), FILENAME);
        CSVWriter csvWriter = null;
        try {
            // If the file can't be opened, nothing is written or sent.
            csvWriter = new CSVWriter(new FileWriter(tmpFileName));
        } catch (IOException e) {
            e.printStackTrace();
            return;
        }

        List<String[]> content = new ArrayList<>();
        content.add(new String[]{"Date", "Sistolic", "Diastolic", "Heart Rate", "Taking Medication \\/n 1 = yes 0 = no", "Notes"});
        for (int index = 0; index < bloodPressureMeassurements.size(); index ++){
            String cell0 = bloodPressureMeassurements.get(index).getDate();
            // Commas are replaced with spaces in each text cell, so notes written as "tired,
            // dizzy" become "tired  dizzy".
            cell0 = cell0.replaceAll(",", " ");
            String cell1 = String.valueOf(bloodPressureMeassurements.get(index).getSistolic());
            cell1 = cell1.replaceAll(",", " ");
            String cell2 = String.valueOf(bloodPressureMeassurements.get(index).getDiastolic());
            cell2 = cell2.replaceAll(",", " ");
            String cell3= String.valueOf(bloodPressureMeassurements.get(index).getHeartRate());
            cell3 = cell3.replaceAll(",", " ");
            String cell5 = bloodPressureMeassurements.get(index).getEventNotes();
            cell5 = cell5.replaceAll(",", " ");

            // A medication value of 0 is written as No and any other value as Yes, so 1 and 2 both
            // give Yes.
            content.add(new String[]{cell0, cell1, cell2, cell3, bloodPressureMeassurements.get(index).getMedicationTaken()==0?"No":"Yes", cell5});
        }
        csvWriter.writeAll(content);

        try {
            // Closing flushes the buffered rows to the file before it is shared.
            csvWriter.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        sendCSV(tmpFile);

    }

    /**
     * Shares the CSV file by email to the doctor address saved for the current user.
     */
    void sendCSV(File destinationFile){
        String destinationAddress = "";
        String uid = FirebaseAuth.getInstance().getUid();
        SharedPreferences settings = getSharedPreferences(getString(R.string.gen_preferences), Context.MODE_PRIVATE);
        // The address is stored per user under DOCTOR_EMAIL_ followed by the uid; with no entry
        // the recipient is an empty string.
        destinationAddress = settings.getString("DOCTOR_EMAIL_" + uid , "");

        // The authority has to match the file provider declared for the app, and the file has to
        // lie in a directory that provider exposes, or no URI is returned.
        Uri fileUri = FileProvider.getUriForFile(this, "za.co.galdedex.bloodpressurelogger.fileprovider",destinationFile);

        Intent emailIntent = new Intent(Intent.ACTION_SEND);

        emailIntent.setType("*/*");
        emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[] {destinationAddress});
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Bloodpressure test results for " + patientName + " " + patientSurname);
        emailIntent.putExtra(Intent.EXTRA_STREAM, fileUri);
        // The email is started only when some app can handle it; otherwise the export ends
        // silently.
        if (emailIntent.resolveActivity(getPackageManager()) != null) startActivity(emailIntent);
    }

    /**
     * Removes the database and auth listeners and closes the screen.
     */
    void  goBackToParent(){
        if (mEventReference!=null){
            if (mValueEventListener !=null){
                // the value listener is registered on the patient reference
                mDatabase.getReference("patients/" + mUserID).removeEventListener(mValueEventListener);
            }
            if (bloodPressureEventListener !=null){
                mEventReference.removeEventListener(bloodPressureEventListener);
            }

        }

        if (mAuthstateListener!=null && mFirebaseAuth !=null){
            mFirebaseAuth.removeAuthStateListener(mAuthstateListener);

        }

        // Nulling the fields makes onDestroy skip its own removals for these listeners.
        mAuthstateListener = null;
        bloodPressureEventListener = null;
        mValueEventListener = null;
        finish();
    }
    @Override
    protected void onDestroy() {
        // However the screen ends, its listeners are removed. After goBackToParent they are
        // already removed and null.
        if (mEventReference != null && bloodPressureEventListener != null) {
            mDatabase.getReference("patients/" + mUserID).removeEventListener(mValueEventListener);
            mEventReference.removeEventListener(bloodPressureEventListener);
        }
        if (mAuthstateListener != null) {
            mFirebaseAuth.removeAuthStateListener(mAuthstateListener);
        }
        super.onDestroy();
    }

    /**
     * Runs the same cleanup as the back image before the normal back handling.
     */
    public void onBackPressed() {
        goBackToParent();
        super.onBackPressed();
    }
}
