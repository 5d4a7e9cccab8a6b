/*
 * Edits the doctor's name, office number, emergency number and email for the signed-in patient.
 * The values are kept in two places: in local SharedPreferences under keys suffixed with the user
 * id, and in Firebase at "preferences/<uid>". onCreateView binds the views, then readPreferences
 * fills the fields and the prefs object from local storage. After that setupDB attaches a value
 * listener whose snapshots overwrite the fields. On pause writePreferences copies the field text
 * to local storage and writes prefs to Firebase, which fires the value listener again with the
 * same values.
 */
package za.co.galdedex.bloodpressurelogger;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import androidx.fragment.app.Fragment;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

/**
 * Fragment to edit the details of the patient's doctor.
 */
public class FragmentMyDoctor extends Fragment {
    EditText editNameDr, editNrDr, editEmergencyNrDr, editEmailDr;
    Button buttonSave, buttonCancel, buttonLogOut;
    /**
     * doctorReferenceNumber is read from and written back to local storage but no field shows it,
     * so it passes through unchanged.
     */
    String doctorName, doctorContactNr, doctorEmergencyNumber, doctorReferenceNumber, doctorEmail;
    String patientReference;
    DatabaseReference preferencesReference ;
    FirebaseDatabase mDatabase;
    FirebaseAuth mFirebaseAuth;
    // The view's listeners, removed again in onDestroyView.
    ValueEventListener preferencesValueEventListener;
    ChildEventListener childListener;
    /**
     * Object holding the four values, written as a whole to preferences/<uid>.
     */
    PatientAppSettings prefs = new PatientAppSettings ( );
    int RESULT_LOGOUT = 5;
    private OnFragmentInteractionListener mListener;

    public FragmentMyDoctor() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_my_doctor, container, false) ;
        setupViews ( view ) ;
        readPreferences();
        setupDB();
        return view;
    }

    /**
     * Forwards the uri to the host only while the fragment is attached.
     */
    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    private void setupViews(View view) {
        // Set up the views on screen.
        editNameDr = view.findViewById(R.id.preferences_edit_doctor_name);
        editNrDr = view.findViewById(R.id.preferences_edit_doctor_office_number);
        editEmergencyNrDr = view.findViewById(R.id.preferences_edit_doctor_emergency_number);
        editEmailDr = view.findViewById(R.id.preferences_edit_doctor_email);
        buttonSave = view.findViewById(R.id.preferences_button_save);
        buttonCancel = view.findViewById(R.id.preferences_button_cancel);
        buttonLogOut = view.findViewById(R.id.preferences_button_logout);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Both listeners were added to preferencesReference in setupDB during onCreateView, so
        // each removal pairs with one add.
        preferencesReference.removeEventListener(preferencesValueEventListener);
        preferencesReference.removeEventListener(childListener);
    }

    @Override
    public void onPause() {
        writePreferences ( ) ;
        super.onPause();
    }

    void writePreferences() {
        // Same preferences file and keys as readPreferences, so what is written here is what the
        // next onCreateView shows.
        SharedPreferences.Editor editor = getContext().getSharedPreferences(getString(R.string.gen_preferences), Context.MODE_PRIVATE ).edit();
        doctorName = editNameDr.getText().toString();
        doctorContactNr = editNrDr.getText().toString();
        doctorEmergencyNumber = editEmergencyNrDr.getText().toString();
        doctorEmail = editEmailDr.getText().toString();
        // The user id in each key keeps the values of different users apart on one device; for uid
        // "abc" the name is stored under "DOCTOR_NAME_abc".
        editor.putString("DOCTOR_NAME_" + patientReference, doctorName);
        editor.putString("DOCTOR_OFFICE_NUMBER_" + patientReference, doctorContactNr);
        editor.putString("DOCTOR_EMERGENCY_NUMBER_" + patientReference, doctorEmergencyNumber);
        editor.putString("DOCTOR_REFERENCE_NUMBER_" + patientReference, doctorReferenceNumber);
        editor.putString("DOCTOR_EMAIL_" + patientReference, doctorEmail);
        // apply saves asynchronously, so the Firebase write below does not wait for local storage.
        editor.apply();
        prefs.setDoctorName(doctorName);
        prefs.setDoctorOfficeNumber(doctorContactNr);
        prefs.setEmergencyNumber(doctorEmergencyNumber);
        prefs.setDoctorEmail(doctorEmail);
        // setValue replaces the whole preferences node with these four values; the value listener
        // then fires and sets the fields to the values just written.
        preferencesReference.setValue ( prefs ) ;
    }


    void readPreferences() {
        // Keys are per patient, so the user id is needed before reading
        patientReference = FirebaseAuth.getInstance().getUid();
        SharedPreferences sharedPref = getContext().getSharedPreferences(getString(R.string.gen_preferences), Context.MODE_PRIVATE);
        doctorName = sharedPref.getString("DOCTOR_NAME_" + patientReference, "");
        doctorContactNr = sharedPref.getString("DOCTOR_OFFICE_NUMBER_" + patientReference, "");
        doctorEmergencyNumber = sharedPref.getString("DOCTOR_EMERGENCY_NUMBER_" + patientReference, "");
        doctorReferenceNumber = sharedPref.getString("DOCTOR_REFERENCE_NUMBER_" + patientReference, "");
        doctorEmail = sharedPref.getString("DOCTOR_EMAIL_" + patientReference, "");
        // Each value goes both into its field and into prefs, so prefs matches local storage
        // before Firebase answers.
        editNameDr.setText(doctorName);
        prefs.setDoctorName ( doctorName ) ;
        editNrDr.setText(doctorContactNr);
        prefs.setDoctorOfficeNumber ( doctorContactNr ) ;
        editEmergencyNrDr.setText(doctorEmergencyNumber);
        prefs.setEmergencyNumber ( doctorEmergencyNumber );
        editEmailDr.setText(doctorEmail);
        prefs.setDoctorEmail ( doctorEmail ) ;
    }

    void setupDB() {
        mDatabase = FirebaseDatabase.getInstance();
        mFirebaseAuth = FirebaseAuth.getInstance();
        patientReference = mFirebaseAuth.getUid();
        preferencesReference = mDatabase.getReference ( "preferences/" + mFirebaseAuth.getUid());
        // Remote values overwrite the fields, but prefs is not updated here; the next write takes
        // the field text anyway.
        preferencesValueEventListener = new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                setPrefsFromFirebase(dataSnapshot);
                Log.v("", "");
                //don't setValue here, or will loop
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                //don't setValue here, or will loop
            }
        };
        preferencesReference.addValueEventListener(
                preferencesValueEventListener);
        // All of its callbacks are empty; it is attached and detached alongside the value
        // listener.
        childListener = new ChildEventListener() {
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
        preferencesReference.addChildEventListener ( childListener ) ;
    }

    /**
     * When the node does not exist, getValue returns null and the first getter throws; the catch
     * then leaves the fields at the values read from local storage.
     */
    void setPrefsFromFirebase(DataSnapshot dataSnapshot) {
        try {
            PatientAppSettings settings = dataSnapshot.getValue(PatientAppSettings.class);
            editNameDr.setText(settings.getDoctorName());
            editNrDr.setText(settings.getDoctorOfficeNumber());
            editEmergencyNrDr.setText(settings.getEmergencyNumber());
            editEmailDr.setText(settings.getDoctorEmail());
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     */
    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }
}
