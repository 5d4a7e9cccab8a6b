/*
 * Edit screen for the doctor contact details, which it keeps both in a local preferences file and
 * in a Firebase node for the signed-in user. onCreate finds the edit fields, fills them from keys
 * in the local file ending in the uid, and then attaches a value listener. When the listener
 * fires, the Firebase values overwrite the fields. onPause reads the fields back and saves them to
 * both stores, and onDestroy detaches the listeners attached in setupDB.
 */
package za.co.galdedex.bloodpressurelogger;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.TaskStackBuilder;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

public class PreferencesActivity extends AppCompatActivity {
    int RESULT_LOGOUT = 5;
    EditText editNameDr;
    EditText editNrDr;
    EditText editEmergencyNrDr;
    EditText editEmailDr;
    Button	buttonCancel;
    Button	buttonSave;
    Button 	buttonLogOut;
    String doctorName;
    String patientReference;
    String doctorEmergencyNumber;
    String doctorReferenceNumber;
    String doctorContactNr;
    String doctorEmail;
    FirebaseDatabase mDatabase;
    FirebaseAuth mFirebaseAuth;
    DatabaseReference preferencesReference;
    PatientAppSettings prefs;
    ValueEventListener patientPreferencesListener;
    ChildEventListener prefEventListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_my_doctor);

        patientReference = FirebaseAuth.getInstance().getUid();

        // Must exist before readPreferences, which copies each loaded value into it.
        prefs = new PatientAppSettings();

        this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        // The views must be found before readPreferences writes text into them.
        setupViews();

        readPreferences();
        // Runs after the local read, so once the Firebase node arrives its values replace the
        // locally loaded text.
        setupDB();

    }


    @Override
    protected void onPause() {
        // Like FragmentMyDoctor, the fields are saved when the user leaves the screen.
        writePreferences();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // preferencesReference is assigned in setupDB, which onCreate always calls, so both
        // listeners are attached by this point.
        preferencesReference.removeEventListener(patientPreferencesListener);
        preferencesReference.removeEventListener(prefEventListener);
        super.onDestroy();
    }

    /**
     * doctorReferenceNumber has no edit field, so the value loaded by readPreferences is written
     * back unchanged. setValue replaces the whole Firebase node with the four contact properties
     * of prefs.
     */
    void writePreferences(){

        SharedPreferences sharedPref = getSharedPreferences(getString(R.string.gen_preferences), Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = sharedPref.edit();

        doctorName			=editNameDr.getText().toString();
        doctorContactNr 	=editNrDr.getText().toString();
        doctorEmergencyNumber=editEmergencyNrDr.getText().toString();
        doctorEmail 		=editEmailDr.getText().toString();


        editor.putString("DOCTOR_NAME_"+patientReference, doctorName);
        editor.putString("DOCTOR_OFFICE_NUMBER_"+patientReference, doctorContactNr);
        editor.putString("DOCTOR_EMERGENCY_NUMBER_"+patientReference, doctorEmergencyNumber);
        editor.putString("DOCTOR_REFERENCE_NUMBER_"+patientReference, doctorReferenceNumber);
        editor.putString("DOCTOR_EMAIL_"+patientReference, doctorEmail);

        editor.apply();

        prefs.setDoctorName(doctorName);
        prefs.setDoctorOfficeNumber(doctorContactNr);
        prefs.setEmergencyNumber(doctorEmergencyNumber);
        prefs.setDoctorEmail(doctorEmail);

        preferencesReference.setValue(prefs);


    }
    void readPreferences(){
        SharedPreferences sharedPref = getSharedPreferences(getString(R.string.gen_preferences), Context.MODE_PRIVATE);
        // Missing keys give empty strings, so the fields start blank for a user with no saved
        // details.
        doctorName = sharedPref.getString("DOCTOR_NAME_"+patientReference, "");
        doctorContactNr = sharedPref.getString("DOCTOR_OFFICE_NUMBER_"+patientReference,"");
        doctorEmergencyNumber = sharedPref.getString("DOCTOR_EMERGENCY_NUMBER_"+patientReference,"");
        doctorReferenceNumber = sharedPref.getString("DOCTOR_REFERENCE_NUMBER_"+patientReference,"");
        doctorEmail = sharedPref.getString("DOCTOR_EMAIL_"+patientReference,"");

        editNameDr.setText(doctorName);
        prefs.setDoctorName(doctorName);

        editNrDr.setText(doctorContactNr);
        prefs.setDoctorOfficeNumber(doctorContactNr);

        editEmergencyNrDr.setText(doctorEmergencyNumber);
        prefs.setEmergencyNumber(doctorEmergencyNumber);

        editEmailDr.setText(doctorEmail);
        prefs.setDoctorEmail(doctorEmail);

    }
    private void setupViews(){

        editNameDr			= findViewById(R.id.preferences_edit_doctor_name);
        editNrDr			= findViewById(R.id.preferences_edit_doctor_office_number);
        editEmergencyNrDr	= findViewById(R.id.preferences_edit_doctor_emergency_number);
        editEmailDr			= findViewById(R.id.preferences_edit_doctor_email);
    }

    void goBackToParent(){

        TaskStackBuilder.create(this)
                .addParentStack(this);
        finish();
    }
    //********************************************************************Firebase Related
    void setupDB(){
        mDatabase=FirebaseDatabase.getInstance();
        mFirebaseAuth=FirebaseAuth.getInstance();

        // Path is per signed-in uid: the node FragmentMyDoctor writes and deletePatient removes.
        preferencesReference = mDatabase.getReference(getString(R.string.preferences_path)+mFirebaseAuth.getUid());

        patientPreferencesListener = new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                setPrefsFromFirebase(dataSnapshot);
                Log.v("","");
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        };
        preferencesReference.addValueEventListener(patientPreferencesListener);


        // Every callback of this child listener is empty; only the value listener updates the
        // fields.
        prefEventListener = new ChildEventListener() {
            @Override
            public void onChildAdded(DataSnapshot dataSnapshot, String s) {

            }

            @Override
            public void onChildChanged(DataSnapshot dataSnapshot, String s) {

            }

            @Override
            public void onChildRemoved(DataSnapshot dataSnapshot) {

            }

            @Override
            public void onChildMoved(DataSnapshot dataSnapshot, String s) {

            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        };
        preferencesReference.addChildEventListener(prefEventListener);
    }
    void setPrefsFromFirebase(DataSnapshot dataSnapshot){

        try {

            // When the node does not exist, getValue returns null. The exception thrown by the
            // first getter is caught, and the fields keep their local values.
            PatientAppSettings settings = dataSnapshot.getValue(PatientAppSettings.class);
            editNameDr.setText(settings.getDoctorName());
            editNrDr.setText(settings.getDoctorOfficeNumber());
            editEmergencyNrDr.setText(settings.getEmergencyNumber());
            editEmailDr.setText(settings.getDoctorEmail());
        }catch(Exception e){

            e.printStackTrace();
        }
    }
}
