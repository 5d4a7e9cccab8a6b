/*
 * Lists the signed-in user's alarms, kept in Firebase Realtime Database under "alarms/" plus the
 * user id, and lets the user add, edit and delete them. A child listener keeps the static
 * alarmsArrayList in step with the database and pushes the list into AlarmsFragment. The add
 * button or a tapped row swaps in AlarmDetailFragment, which reports back through
 * onFragmentActionChosen. That method writes the change to the database, schedules or removes the
 * alarm through MyUtilities, rewrites the preferences copy and swaps the list fragment back in.
 * The list is also written to preferences on every pause.
 */
package za.co.galdedex.bloodpressurelogger;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.TaskStackBuilder;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;

import java.util.ArrayList;

import za.co.galdedex.bloodpressurelogger.DataObjects.Alarms;
import za.co.galdedex.bloodpressurelogger.DataObjects.MyConstants;

public class AlarmsActivityNew extends AppCompatActivity implements AlarmsFragment.OnFragmentInteractionListener, AlarmDetailFragment.OnFragmentInteractionListener {
    private AlarmsFragment alarmsFragment;
    private AlarmDetailFragment alarmDetailFragment;
    /**
     * Static, so it is shared by every instance; onCreate replaces it with an empty list, and the
     * listener then refills it from the database.
     */
    private static ArrayList<Alarms> alarmsArrayList;
    private FirebaseDatabase db;
    /**
     * Static like the list; the listener attached to it is removed in goBackToParent and
     * onDestroy.
     */
    private static DatabaseReference alarmsReference;
    FloatingActionButton fab;
    /**
     * The class's simple name, passed to checkBootlistener.
     */
    private String TAG;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_alarms_new);
        TAG = getClass().getSimpleName();
        alarmsFragment = new AlarmsFragment();
        // Emptied before setDatabase attaches the listener, because Firebase then reports each
        // stored child through onChildAdded and the list is rebuilt from them.
        alarmsArrayList = new ArrayList<>();
        insertFragment(alarmsFragment);
        setDatabase();
        fab = findViewById(R.id.alarms_activity_new_fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A new detail fragment is made each time; setAlarmToModify is called after a
                // commit that applies later, and true marks the alarm as new.
                alarmDetailFragment = new AlarmDetailFragment();
                insertFragment(alarmDetailFragment);
                alarmDetailFragment.setAlarmToModify(new Alarms(),true);
                // Hidden while the detail screen shows; onFragmentActionChosen and onBackPressed
                // show it again.
                view.setVisibility(View.INVISIBLE);
            }
        });
        ImageView goBack = findViewById(R.id.alarms_back_button);
        goBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
        ImageView help = findViewById(R.id.alarms_activity_help_image);
        help.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(MyConstants.HELP_URL));
                // The help page opens only when some app can handle the view intent; otherwise the
                // tap does nothing.
                if (intent.resolveActivity(getPackageManager()) != null) {
                    startActivity(intent);
                }
            }
        });
    }

    void insertFragment(Fragment fragment){
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.setCustomAnimations(R.anim.in_left_swipe,R.anim.out_left_swipe);
        // Each insert replaces the holder's content and adds a back stack entry; the same
        // alarmsFragment instance is put back each time.
        transaction.replace(R.id.alarms_holder,fragment)
                .addToBackStack(null)
                .commit();
    }

    void setDatabase(){
        // db is null only on the first call for an instance, so the listener is attached once per
        // instance.
        if(db == null){
            db = FirebaseDatabase.getInstance();
            String uid = FirebaseAuth.getInstance().getUid();
            alarmsReference = db.getReference("alarms/"+uid);
            alarmsReference.addChildEventListener(mChildEventListener);

        }
    }

    ChildEventListener mChildEventListener = new ChildEventListener() {
        @Override
        public void onChildAdded(DataSnapshot dataSnapshot, String s) {
            // A new alarm has been added, add it to the displayed list
            Alarms alarms = dataSnapshot.getValue(Alarms.class);
            // The "invalid" placeholder is swapped for the node key, so later lookups by
            // reference, such as onChildChanged and onChildRemoved, match this entry.
            if("invalid".equals(alarms.getReference())){
                alarms.setReference(dataSnapshot.getKey());
            }
            //also add alarm to our array of alarm
            alarmsArrayList.add(alarms);
            // The whole list is pushed to the fragment after every addition.
            alarmsFragment.setAlarmsArrayList(alarmsArrayList);

        }

        @Override
        public void onChildChanged(DataSnapshot dataSnapshot, String s) {
            // An alarm has changed, use its reference to find it in the list
            // and replace it with the changed one.
            Alarms alarm;
            String reference;
            // A snapshot that cannot be read as an alarm is printed and skipped, leaving the list
            // unchanged.
            try{
                alarm = dataSnapshot.getValue(Alarms.class);
                reference = alarm.getReference();
            }catch (Exception e){
                e.printStackTrace(); return;
            }
            // The "invalid" placeholder becomes the node key, as in onChildAdded.
            if("invalid".equals(reference)) { reference = dataSnapshot.getKey(); alarm.setReference(reference); }
            // The loop does not stop at a match, so every entry with that reference is replaced.
            for(int i = 0; i < alarmsArrayList.size(); i++) {
                Alarms alarms = alarmsArrayList.get(i);
                if(alarms.getReference().compareTo(reference) == 0){
                    alarmsArrayList.set(i,alarm);
                    alarmsFragment.setAlarmsArrayList(alarmsArrayList);
                }
            }
        }

        @Override
        public void onChildRemoved(DataSnapshot dataSnapshot) {
            // An alarm has been removed, use its reference (or the key) to find it
            // in the list and remove it.
            String key;
            // The alarm's own reference is used when present; otherwise (the "invalid"
            // placeholder) the node key is, as in onChildAdded.
            key = "invalid".equals(dataSnapshot.getValue(Alarms.class).getReference())?dataSnapshot.getKey():dataSnapshot.getValue(Alarms.class).getReference();
                for(int i = 0; i < alarmsArrayList.size(); i++) {
                    Alarms alarmKeyObject = alarmsArrayList.get(i);
                    if(alarmKeyObject.getReference().compareTo(key) == 0){
                        alarmsArrayList.remove(i);
                        alarmsFragment.setAlarmsArrayList(alarmsArrayList);
                        // The preferences copy is cleared and rewritten from the list after every
                        // removal.
                        MyUtilities.clearAlarmsFromPreferences(getBaseContext(),alarmsArrayList);
                        MyUtilities.writeAlarmsToPreferences(getBaseContext(),alarmsArrayList);
                    }
                }

        }

        @Override
        public void onChildMoved(DataSnapshot dataSnapshot, String s) {
        }

        @Override
        public void onCancelled(DatabaseError databaseError) {

        }
    };

    void goBackToParent(){
        TaskStackBuilder taskStackBuilder = TaskStackBuilder.create(this);
        taskStackBuilder.addParentStack(this);
        alarmsReference.removeEventListener(mChildEventListener);
        finish();
    }
    @Override
    public void onFragmentFinishedLoading() {
        // The list fragment calls this when it is ready, so it is filled from the current list.
        alarmsFragment.setAlarmsArrayList(alarmsArrayList);
    }

    @Override
    public void onFragmentAlarmSelected(int index) {
        // index is used directly as a position in alarmsArrayList.
        Alarms alarm = alarmsArrayList.get(index);
        alarmDetailFragment = new AlarmDetailFragment();
        insertFragment(alarmDetailFragment);
        alarmDetailFragment.setAlarmToModify(alarm,false);
        fab.hide();
    }

    @Override
    public void onFragmentActionChosen(int actionCode, Alarms alarms) {
        if(actionCode == R.integer.ACTION_NEW_ALARM){
            // push creates a new child key without writing anything; it becomes the alarm's
            // reference, so the node key and the reference match.
            String key = alarmsReference.push().getKey();
            alarms.setReference(key);
            // The request code comes from MyUtilities using the current list and is the one passed
            // to setAlarm.
            alarms.setRequestCode(MyUtilities.makeRequestCode(getBaseContext(),alarmsArrayList));
            // The list is not changed here; the new entry is added by onChildAdded when the
            // database reports the new child.
            alarmsReference.child(key).setValue(alarms);
            //also set via alarm manager
            MyUtilities.setAlarm(this,alarms,alarms.getRequestCode());
            MyUtilities.clearAlarmsFromPreferences(getBaseContext(),alarmsArrayList);
            MyUtilities.writeAlarmsToPreferences(this,alarmsArrayList);
        }
        if(actionCode == R.integer.ACTION_UPDATE_ALARM){
            String alarmKey = alarms.getReference();
            if(alarmKey != null){
                for(int i = 0; i < alarmsArrayList.size(); i++){
                    // Alarms are matched by reference; setting i to the size ends the loop after
                    // the first match.
                    if(alarmKey.compareTo(alarmsArrayList.get(i).getReference())==0){
                        //found the alarm reference
                        alarmsReference.child(alarmKey).setValue(alarms);
                        //update alarm manager
                        MyUtilities.setAlarm(this,alarms,alarms.getRequestCode());
                        i = alarmsArrayList.size();

                    }
                    MyUtilities.clearAlarmsFromPreferences(getBaseContext(),alarmsArrayList);
                    MyUtilities.writeAlarmsToPreferences(this,alarmsArrayList);
                }
            }
        }
        if(actionCode == R.integer.ACTION_DELETE_ALARM){
            if(alarms != null){
                if(alarms.getReference()!= null){
                    String reference = alarms.getReference();
                    for(int i = 0; i < alarmsArrayList.size();i++){
                        if(alarmsArrayList.get(i).getReference().compareTo(reference) == 0){
                            // The listed entry, not the one passed in, goes to deleteAlarm along
                            // with the user's database reference.
                            MyUtilities.deleteAlarm(this,alarmsArrayList.get(i),alarmsReference);
                            alarmsArrayList.remove(i);
                            i = alarmsArrayList.size();
                        }
                    }
                    MyUtilities.clearAlarmsFromPreferences(getBaseContext(),alarmsArrayList);
                    MyUtilities.writeAlarmsToPreferences(this,alarmsArrayList);
                }
            }
        }
        // Whatever the action, the list fragment returns with the current list and the add button
        // shows again.
        insertFragment(alarmsFragment);
        alarmsFragment.setAlarmsArrayList(alarmsArrayList);
        MyUtilities.checkBootlistener(this,TAG,alarmsArrayList);
        fab.show();
    }

    @Override
    public void onBackPressed() {
        // No detail screen was ever opened, so back leaves the screen.
        if(alarmDetailFragment == null) {
            goBackToParent();
        }else if(alarmDetailFragment.isVisible() == true){
            insertFragment(alarmsFragment);
            fab.show();
        }else{
            goBackToParent();
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        // However the screen ends, its listener stops adding to the shared list.
        alarmsReference.removeEventListener(mChildEventListener);
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        // Every pause rewrites the preferences copy from the list and runs the boot listener
        // check.
        MyUtilities.clearAlarmsFromPreferences(getBaseContext(),AlarmsActivityNew.alarmsArrayList);
        MyUtilities.writeAlarmsToPreferences(AlarmsActivityNew.this,AlarmsActivityNew.alarmsArrayList);
        MyUtilities.checkBootlistener(this,TAG,AlarmsActivityNew.alarmsArrayList);
        super.onPause();
    }
}
