/*
 * Shows and saves the signed-in patient's personal details in the Firebase Realtime Database node
 * "patients/<uid>". onCreateView binds eight text fields and then calls setupDatabase, which
 * builds the references and starts a child listener that moves each alarm found under the patient
 * node to the separate alarms path. It then calls fillFields, which attaches a value listener that
 * copies the stored patient into the fields and remembers its allowed value. On every pause
 * saveAll validates the name and email through the shared fieldsOK flag. If they pass it writes a
 * freshly built Patient over the node; otherwise it asks the host to reload the fragment. onAttach
 * rejects any host that does not implement OnFragmentInteractionListener, and onDestroyView
 * detaches both database listeners.
 */
package za.co.galdedex.bloodpressurelogger;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import za.co.galdedex.bloodpressurelogger.DataObjects.Alarms;
import za.co.galdedex.bloodpressurelogger.DataObjects.Patient;

/**
 * Fragment to edit all the personal details of a patient.
 */

public class FragmentMyDetails extends Fragment {    // ToDO: Implement onSaveInstanceState
    /**
     * Validation result shared by checkField and saveAll; saveAll resets it to false before
     * checking, so a true left over from an earlier save cannot let invalid input through.
     */
    Boolean fieldsOK = false;
    /**
     * Type codes passed to checkField to pick which validation branch runs; any other value leaves
     * fieldsOK unchanged.
     */
    static final int TYPE_TEXT = 1;
    static final int TYPE_NUMERIC = 2;
    private EditText nameEditText;
    private EditText surnameEditText;
    private EditText emailEditText;
    private EditText phoneEditText;
    private EditText emergencyNameEditText1;
    private EditText emergencyNumberEditText1;
    private EditText emergencyNameEditText2;
    private EditText emergencyNumberEditText2;
    private OnFragmentInteractionListener mListener;
    FirebaseAuth mFirebaseAuth;
    FirebaseDatabase mDatabase;
    DatabaseReference mPatientReference;
    String mUserID;
    Context context ;
    DatabaseReference mPatientsReference ;
    /**
     * The patient's allowed value as last delivered by the patient listener, copied back into the
     * Patient on save; it stays null until the first snapshot with a patient arrives.
     */
    String doctorsRef;
    // The view's listeners, removed again in onDestroyView.
    ValueEventListener patientListener;
    DatabaseReference oldAlarms;
    ChildEventListener oldAlarmsListener;


    public FragmentMyDetails() {
        // Required empty public constructor
    }

    public static FragmentMyDetails newInstance() {
        FragmentMyDetails fragment = new FragmentMyDetails();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    static boolean isValidEmail(CharSequence target) {
        return !TextUtils.isEmpty(target) && Patterns.EMAIL_ADDRESS.matcher(target).matches();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_patient_edit, container, false);
        // Kept for the Toasts shown later by checkField, saveAll and onHiddenChanged.
        context = inflater.getContext();
        // Order matters: views must be bound before fillFields' listener writes into them, and
        // setupDatabase must run first because it creates mPatientReference, which fillFields
        // uses.
        setViews(view);
        setupDatabase();
        fillFields();
        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host is cast here so saveAll can call reloadFragment; a host without the interface
        // fails at attach time instead of later.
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

    void setViews(View view) {
        nameEditText = view.findViewById(R.id.edit_patient_name);
        surnameEditText = view.findViewById(R.id.edit_patient_surname);
        emailEditText = view.findViewById(R.id.edit_patient_email);
        phoneEditText = view.findViewById(R.id.edit_patient_contact_number);
        emergencyNameEditText1 = view.findViewById(R.id.edit_patient_emergency_contact_name_1);
        emergencyNumberEditText1 = view.findViewById(R.id.edit_patient_emergency_contact_number_1);
        emergencyNameEditText2 = view.findViewById(R.id.edit_patient_emergency_contact_name_2);
        emergencyNumberEditText2 = view.findViewById(R.id.edit_patient_emergency_contact_number_2);
    }

    private void setupDatabase() {
        mDatabase = FirebaseDatabase.getInstance();
        mFirebaseAuth = FirebaseAuth.getInstance();
        mUserID = mFirebaseAuth.getUid();
        mPatientsReference = mDatabase.getReference("patients");
        mPatientReference = mDatabase.getReference("patients/" + mUserID);

        // Moves alarms stored under the patient node into the separate alarms node.
        final DatabaseReference newAlarms = mDatabase.getReference ( getString(R.string.alarms_path) + mUserID );
        oldAlarms = mDatabase.getReference ( "patients/" + mUserID + "/alarms" ) ;
        // onChildAdded fires once for each child already present and then for each new one, so
        // alarms stored before this view opened are migrated as well.
        oldAlarmsListener = oldAlarms.addChildEventListener (new ChildEventListener ( ) {
            @Override
            public void onChildAdded(@NonNull DataSnapshot snapshot, String previousChildName) {
                Alarms myAlarm = snapshot.getValue(Alarms.class);
                // A fresh push key names the alarm at its new location, and the alarm also records
                // that key through setReference.
                String key = newAlarms.push().getKey();
                // Only a child that parses as Alarms and gets a key is copied and then deleted;
                // anything else stays under the patient node.
                if (key != null && myAlarm != null) {
                    myAlarm.setReference(key);
                    newAlarms.child(key).setValue(myAlarm);
                    snapshot.getRef().removeValue() ; // remove the alarm from the old location
                }
            }

            @Override
            public void onChildChanged(@NonNull DataSnapshot snapshot, String previousChildName) {

            }

            @Override
            public void onChildRemoved(@NonNull DataSnapshot snapshot) {

            }

            @Override
            public void onChildMoved(@NonNull DataSnapshot snapshot, String previousChildName) {

            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {

            }
        });
    }

    /**
     * The listener stays attached while the view exists. Every change to the patient node
     * rewrites all eight fields, including text the user is still editing.
     */
    void fillFields() {
        patientListener = new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                // Null when the patient node does not exist yet, in which case the fields keep
                // whatever they already show.
                Patient p = snapshot.getValue(Patient.class);
                if (p != null) {
                    nameEditText.setText(p.getName());
                    surnameEditText.setText(p.getSurname());
                    emailEditText.setText(p.getEmail());
                    phoneEditText.setText(p.getContactNumber());
                    emergencyNameEditText1.setText(p.getEmergencyContactName1());
                    emergencyNumberEditText1.setText(p.getEmergencyContactNumber1());
                    emergencyNameEditText2.setText(p.getGetEmergencyContactName2());
                    emergencyNumberEditText2.setText(p.getGetEmergencyContactNumber2());
                    // get allowed here, and set again when saving
                    doctorsRef = p.getAllowed();
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {
            }
        };
        mPatientReference.addValueEventListener(patientListener);
    }

    /**
     * Judges a single field and overwrites fieldsOK with the result, so a caller checking several
     * fields must read the flag after each call. For TYPE_TEXT only the empty string fails: " "
     * counts as filled.
     */
    void checkField(String field, int type) {
        switch (type) {
            case TYPE_NUMERIC:
                try {
                    fieldsOK = true;
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                    Toast.makeText(context, R.string.valid_nr_check, Toast.LENGTH_LONG).show();
                    fieldsOK = false;
                }
                break;
            case TYPE_TEXT:
                if (field.isEmpty()) {
                    Toast.makeText(context, R.string.check_fields, Toast.LENGTH_SHORT).show();
                    fieldsOK = false;
                } else {
                    fieldsOK = true;
                }
                break ;
            default:
                break ;
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        Toast.makeText(context, "My details hidden", Toast.LENGTH_LONG).show();
        super.onHiddenChanged(hidden);
    }

    @Override
    public void onPause() {
        // Saving on every pause means leaving the screen with an empty name or a bad email
        // triggers the host's reloadFragment instead of a write.
        saveAll();
        super.onPause();
    }


    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Both listeners are detached together so no callback writes into fields of a destroyed
        // view.
        mPatientReference.removeEventListener(patientListener);
        oldAlarms.removeEventListener(oldAlarmsListener);
    }

    void goBackToParent() {
    }

    /**
     * Only the name (non-empty) and the email (valid pattern) are checked; the other six fields
     * are stored exactly as typed. For example, the name "Ann" with the email "bad" gives true
     * from checkField, then false from the email check, so nothing is written.
     */
    void saveAll() {
        fieldsOK = false;
        checkField(nameEditText.getText().toString(), TYPE_TEXT);
        if (!isValidEmail(emailEditText.getText())) {
            fieldsOK = false;
            Toast.makeText(context, getString(R.string.please_check_email), Toast.LENGTH_LONG).show();
        }
        if (fieldsOK) {
            // setValue replaces everything at patients/<uid> with this object, so only what this
            // Patient carries survives; that is why allowed is copied back from doctorsRef.
            Patient p = new Patient();
            p.setName(nameEditText.getText().toString());
            p.setSurname(surnameEditText.getText().toString());
            p.setEmail(emailEditText.getText().toString());
            p.setContactNumber(phoneEditText.getText().toString());
            p.setEmergencyContactName1(emergencyNameEditText1.getText().toString());
            p.setGetEmergencyContactName2(emergencyNameEditText2.getText().toString());
            p.setEmergencyContactNumber1(emergencyNumberEditText1.getText().toString());
            p.setGetEmergencyContactNumber2(emergencyNumberEditText2.getText().toString());
            // The key is the signed-in user's id, so the write lands on the same node that
            // fillFields reads.
            p.setKey(mFirebaseAuth.getUid());
            p.setAllowed(doctorsRef);
            mPatientsReference.child(p.getKey()).setValue(p);
            Activity parent = getActivity () ;
            if (parent != null) {
                parent.setResult(Activity.RESULT_OK);
            }
            goBackToParent();
        } else {
            // With invalid input the host decides how to rebuild this fragment; the typed text is
            // not saved.
            mListener.reloadFragment(this);
        }
    }

    public interface OnFragmentInteractionListener {
        void reloadFragment(Fragment fragment);
    }
}
