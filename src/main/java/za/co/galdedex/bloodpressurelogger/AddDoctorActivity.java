/*
 * Lets a patient pick a doctor from the public listings, switch to no doctor, or share an invite
 * to the doctor app. Listings arrive through a child listener into mList, which the adapter shows
 * and the search box filters. Choosing a row or the no-monitor button goes through writeMessage.
 * That method notifies the previous doctor if there was one, stores the new reference (empty for
 * none) under the patient's allowed field, and closes the screen. The listener is registered in
 * onCreate and removed in onDestroy.
 */
package za.co.galdedex.bloodpressurelogger;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;

import java.util.ArrayList;

import za.co.galdedex.bloodpressurelogger.DataObjects.DoctorListing;
import za.co.galdedex.bloodpressurelogger.DataObjects.Message;
import za.co.galdedex.bloodpressurelogger.DataObjects.MyConstants;

public class AddDoctorActivity extends AppCompatActivity {

    /**
     * Intent extra key the caller uses to pass the doctor this patient is linked to now.
     */
    public static String CURRENT_DOCTOR_REFERENCE = "current_doctor_reference";

    FirebaseDatabase db;
    DatabaseReference doctorListings;
    DatabaseReference messageReference;
    ArrayList<DoctorListing> mList;
    DoctorListAdapter mListAdaptor;
    /**
     * Null or empty means no earlier doctor, and then writeMessage sends no notice.
     */
    String currentDoctorReference;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Stays null when the starting intent has no such extra.
        currentDoctorReference = getIntent().getStringExtra(CURRENT_DOCTOR_REFERENCE);

        setContentView(R.layout.activity_add_doctor);
        mList = new ArrayList<>();
        ListView lv = findViewById(R.id.mlistview);
        // The adapter wraps mList itself, so items the listener adds show up after
        // notifyDataSetChanged.
        mListAdaptor = new DoctorListAdapter(this, R.layout.list_item_doctor_listing,mList);
        lv.setAdapter(mListAdaptor);
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Reads through the adapter, because ListView positions index the adapter's items,
                // which may be a filtered subset of mList.
                DoctorListing d = mListAdaptor.getItem(position);
                if(d != null){
                    String reference = d.getReference();
                    writeMessage(reference);
                    }
                else{
                    Log.v(getClass().getSimpleName()," the doctor listing returned a null in line 69");
                }
            }
        });

        EditText searchText = findViewById(R.id.mEditText);
        searchText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Android's Filter runs the filtering off the UI thread and calls the listener
                // back on it, so the list is refreshed only once filtering is done.
                mListAdaptor.getFilter().filter(s.toString(), new Filter.FilterListener() {
                    @Override
                    public void onFilterComplete(int count) {
                        Log.v("","");
                        mListAdaptor.notifyDataSetChanged();
                    }
                });
            }
        });

        // Called after mList and mListAdaptor exist, because the listener's onChildAdded writes to
        // both.
        setupDatabase();

        Button noMonitorButton = findViewById(R.id.activity_add_doctor_no_monitor_button);
        noMonitorButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An empty reference makes writeMessage build a removal message and clear the
                // allowed field.
                writeMessage("");
                //Inform doctor that patient is removed

            }
        });

        Button shareButton = findViewById(R.id.activity_add_doctor_share_app_button);
        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shareApp();
            }
        });

    }
    void setupDatabase(){
        db = FirebaseDatabase.getInstance();
        doctorListings = db.getReference(MyConstants.DB_REFERENCE_DOCTORS_PUBLIC_LISTINGS);
        // The child listener first reports every listing already stored, then each one added
        // later.
        doctorListings.addChildEventListener(listingsChildEventListener);
        messageReference = db.getReference(MyConstants.DB_REFERENCE_MESSAGES);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops listing events from reaching this activity's list after it is destroyed.
        doctorListings.removeEventListener(listingsChildEventListener);

    }
    void writeMessage(String reference){
        // The message type follows the reference: "" gives MESSAGE_TYPE_PATIENT_REMOVE, and any
        // doctor reference gives MESSAGE_TYPE_PATIENT_REFERENCE.
        Message m = reference.length() == 0 ?
                new Message(FirebaseAuth.getInstance().getUid(), "Use Patient name here ",Message.MESSAGE_TYPE_PATIENT_REMOVE) :
                new Message(FirebaseAuth.getInstance().getUid(), "Use Patient name here ",Message.MESSAGE_TYPE_PATIENT_REFERENCE);
        //if this Patient had a doctor who is implying in the history then notify doctor
       if(this.currentDoctorReference != null && this.currentDoctorReference.compareToIgnoreCase("")!=0) {
           // push adds a child with a unique generated key, so each message is kept next to
           // earlier ones instead of replacing them.
           messageReference.child(currentDoctorReference).push().setValue(m);
       }
        //breaks any existing links to current doctor
        db.getReference(MyConstants.DB_REFERENCE_PATIENTS+"/"+FirebaseAuth.getInstance().getUid()).child("allowed").setValue(reference);
        // Firebase writes are queued asynchronously, so the activity closes without waiting for
        // them to finish.
        finish();

    }

    /**
     * Only additions change the list; listing changes, removals and moves are ignored.
     */
    ChildEventListener listingsChildEventListener = new ChildEventListener() {
        @Override
        public void onChildAdded(DataSnapshot dataSnapshot, String s) {
            DoctorListing d = dataSnapshot.getValue(DoctorListing.class);
            mList.add(d);
            mListAdaptor.notifyDataSetChanged();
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
    };

    /**
     * Opens the system chooser with a plain-text invite that the user sends through any app they
     * choose.
     */
    public void shareApp(){
        String message = "I am currently using The Blood Pressure App to log my blood pressure. \n" +
                "If you would like to monitor my readings remotely then you can do this via The Blood Pressure Doc app at" +
                " \n https://play.google.com/store/apps/details?id=za.co.galdedex.bloodpressuredoc";

        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.putExtra(Intent.EXTRA_TEXT, message);
        sendIntent.setType("text/plain");
        startActivity(Intent.createChooser(sendIntent, "How would you like to invite " +
                "your doctor to monitor your readings?"));
    }


}
