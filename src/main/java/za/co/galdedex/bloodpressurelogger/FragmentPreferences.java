/*
 * Shows which doctor, if any, the signed-in patient allows to monitor readings, and offers two
 * buttons. One opens AddDoctorActivity to choose, change or remove the doctor; the other asks the
 * host to delete all data. mPatientListener reads the patient's allowed id from "patients/<uid>".
 * An empty id selects the choose-a-doctor texts. Otherwise drListener fetches that doctor's public
 * listing once, stores its key as currentDoctor and writes the doctor's name into the
 * instructions. The patient node is read once from onCreateView, watched from onResume until
 * onPause, and both listeners are detached again in onDestroyView.
 */
package za.co.galdedex.bloodpressurelogger;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import za.co.galdedex.bloodpressurelogger.DataObjects.DoctorListing;
import za.co.galdedex.bloodpressurelogger.DataObjects.MyConstants;
import za.co.galdedex.bloodpressurelogger.DataObjects.Patient;

public class FragmentPreferences extends Fragment {
    private OnFragmentInteractionListener mListener;

    FirebaseAuth mFirebaseAuth;
    FirebaseDatabase mDatabase;
    Patient patient ;
    String mUserID ;
    Button deleteAllButton ;
    Button chooseDoctor ;
    TextView instructions1, instructions2 ;
    DatabaseReference mPreferencesReference, mPatientsReference, drListReference ;

    /**
     * allowedDoctorID is the raw allowed value, normalised to "" when absent; currentDoctor is set
     * only once a listing for it is found and is null when no doctor is allowed.
     */
    String allowedDoctorID,
            currentDoctor ;

    boolean deleting = false ;

    public FragmentPreferences() {
        // Required empty public constructor
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_my_preferences, container, false) ;
        setupViews(view) ;
        setupDatabase();
        return view;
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

    private void setupDatabase() {
        // References are built once per fragment instance; when the view is recreated, the
        // existing ones are reused and only the one-shot read runs again.
        if ( mDatabase == null ) {
            mDatabase = FirebaseDatabase.getInstance();
            mFirebaseAuth = FirebaseAuth.getInstance();
            mUserID = mFirebaseAuth.getUid();
            mPatientsReference = mDatabase.getReference ("patients/" + mUserID ) ;
        }
            // Both this one-shot read and the persistent listener added in onResume use
            // mPatientListener.
            mPatientsReference.addListenerForSingleValueEvent(mPatientListener);
    }

    void setupViews (View view) {
        deleteAllButton = view.findViewById(R.id.preferences_button_delete_data);
        deleteAllButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                        // Deleting is left entirely to the host activity.
                        mListener.onFragmentDeleteAll();
            }
        });
        chooseDoctor = view.findViewById(R.id.my_preferences_button_choose_doctor ) ;
        instructions1 = view.findViewById(R.id.my_preferences_instructions_text_view2 );
        instructions2 = view.findViewById(R.id.my_preferences_instructions_text_view );
        chooseDoctor.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // currentDoctor may be null here, telling AddDoctorActivity that no doctor is
                // chosen yet.
                Intent addDoctorActivity = new Intent ( getActivity () , AddDoctorActivity.class ) ;
                // Pass the current doctor along, so it can be changed or removed
                addDoctorActivity.putExtra ( AddDoctorActivity.CURRENT_DOCTOR_REFERENCE, currentDoctor);
                startActivity ( addDoctorActivity );
            }
        });
    }

    @Override
    public void onPause() {
        // Stops live updates while paused; the matching add is in onResume.
        if ( mPatientsReference != null ) {
            mPatientsReference.removeEventListener ( mPatientListener ) ;
        }
        // If there is no patient record yet, the user is asked to fill in their details.
        writePatientToFirebase () ;
        super.onPause();
    }

    void writePatientToFirebase () {
        // patient reflects the last snapshot; null means the node was missing, and the Snackbar
        // needs a view to attach to.
        if ( patient != null ) {
            mDatabase.getReference("events/" + mUserID + "/allowed" )
                    .push()
                    .child("vee");
        } else if ( getView ( ) != null)
                Snackbar.make ( getView () , "Please fill in the patient details first", Snackbar.LENGTH_LONG ).show();
    }

    @Override
    public void onResume() {
        if ( mPatientsReference != null ) {
            // Paired with the removal in onPause.
            mPatientsReference.addValueEventListener( mPatientListener ) ;
        }
        super.onResume();
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onStart() {
        super.onStart ( ) ;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if ( mPatientsReference != null ) {
            mPatientsReference.removeEventListener ( mPatientListener ) ;
        }
        if ( drListReference != null ) {
            drListReference. removeEventListener ( drListener ) ;
        }
    }

    public interface OnFragmentInteractionListener {
        // Do a delete all function
        void onFragmentDeleteAll() ;
    }

    ValueEventListener mPatientListener = new ValueEventListener() {
        @Override
        public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
            // getValue returns null when patients/<uid> does not exist, which the next two lines
            // treat the same as an absent allowed value.
            patient = dataSnapshot.getValue(Patient.class) ;
            if ( patient ==  null ) { allowedDoctorID = null ; }
            else allowedDoctorID = patient.getAllowed();
            // Normalising null to "" lets one comparison catch both a missing patient and a
            // patient without an allowed doctor.
            if ( allowedDoctorID == null) allowedDoctorID = "";
            if ( "".compareTo(allowedDoctorID) == 0) {
                // No doctor is allowed, so there is no current doctor to pass on.
                currentDoctor = null ;
                // Snapshots can arrive while the fragment is hidden; texts change only when it is
                // visible and otherwise keep what they showed.
                if ( isVisible() ) {
                    chooseDoctor.setText(getText(R.string.choose_doctor));
                    instructions1.setText(getText(R.string.instruction_find_my_doctor));
                    instructions2.setText(getText(R.string.you_can_fill_in_the_refernece_number_that_your_doctor_has_supplied_in_the_box_below));
                }
            } else  {
                if ( isVisible() ) {
                    chooseDoctor.setText("Change Or Remove Doctor");
                }
                // For an allowed id "d1" the listing is read from
                // DB_REFERENCE_DOCTORS_PUBLIC_LISTINGS + "/d1"; the field keeps only the latest
                // reference, which is the one onDestroyView detaches.
                drListReference = mDatabase.getReference( MyConstants.DB_REFERENCE_DOCTORS_PUBLIC_LISTINGS + "/" + allowedDoctorID ) ;
                drListReference.addListenerForSingleValueEvent(drListener);
            }
        }

        @Override
        public void onCancelled(@NonNull DatabaseError databaseError) {
            //don't setValue here, or will loop
        }
    } ;

    ValueEventListener drListener = new ValueEventListener() {
        @Override
        public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
            // If there is no listing for that id, currentDoctor and the instructions stay
            // unchanged. With no doctor allowed, mPatientListener clears currentDoctor.
            if ( dataSnapshot .getValue( DoctorListing.class ) != null ) {
                // The displayed name is the name, a space and the surname: name "N" and surname
                // "S" give "N S".
                String drName = dataSnapshot.getValue(DoctorListing.class).getName()
                        + " " + dataSnapshot.getValue(DoctorListing.class).getSurname();
                // The snapshot key is the last path segment, which is the same id as
                // allowedDoctorID.
                currentDoctor = dataSnapshot.getKey();
                updateInstructions(drName);
            }
        }

        @Override
        public void onCancelled(@NonNull DatabaseError databaseError) {

        }
    } ;

    /**
     * Returns early when there is no view or the fragment is hidden, so a late listing never
     * writes into a missing or hidden screen.
     */
    void updateInstructions( String drName ) {
        if ( getView () == null || ! isVisible ( ) ) return ;
        else {
            // The three parts are joined with no added spaces, so any spacing must come from the
            // two string resources.
            instructions1.setText(String.format("%s%s%s",
                    getString(R.string.You_are_allowing),
                    drName,
                    getString(R.string.doctor_monitoring_readings)));
            instructions2.setText(R.string.Instructions_to_change_remove_dr);
            return;
        }
    }
}
