/*
 * Lists the signed-in user's alarms stored under alarms/<uid> in a RecyclerView and keeps the
 * in-memory list in step with the database. setupDb registers two child listeners. The first adds,
 * replaces or removes list entries by matching each alarm's reference, using the node key when the
 * reference is "invalid". The second moves legacy alarms from patients/<uid>/alarms into
 * alarms/<uid>, where the first listener then picks them up. The listeners are registered in
 * onCreate, removed in onDestroy, and swapped by refreshAlarms. On detach, the list is passed to
 * MyUtilities.isAlarmsSet.
 */
package za.co.galdedex.bloodpressurelogger;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;

import java.util.ArrayList;

import za.co.galdedex.bloodpressurelogger.DataObjects.Alarms;

/**
 * A fragment representing a list of Items.
 * <p/>
 * Activities containing this fragment MUST implement the {@link OnListFragmentInteractionListener}
 * interface.
 */
public class AlarmFragment extends Fragment {

    private static final String ARG_COLUMN_COUNT = "column-count";

    int RC_ALARMS = 9;

    FirebaseDatabase db;

    DatabaseReference alarmsReference;

    // What setupDb listens on, kept so the listeners can be removed again.
    ChildEventListener listener;
    DatabaseReference migrationReference;
    ChildEventListener migrationListener;

    /**
     * Created in onCreateView and wrapped by the adapter, so the listener callbacks change what
     * the RecyclerView shows.
     */
    ArrayList <Alarms> content;
    RecyclerView recyclerView;

    public AlarmFragment() {
    }

    @SuppressWarnings("unused")
    public static AlarmFragment newInstance(int columnCount) {
        AlarmFragment fragment = new AlarmFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_COLUMN_COUNT, columnCount);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mColumnCount = getArguments().getInt(ARG_COLUMN_COUNT);
        }
        // Runs in onCreate, before onCreateView, which is why the first listener depends on
        // content and recyclerView already existing when events arrive.
        setupDb();
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.main__alarms_fragment_item_list, container, false);
        content = new ArrayList<>();
        // Set the adapter
        if (view instanceof RecyclerView) {
            Context context = view.getContext();
            recyclerView = (RecyclerView) view;
            // A count of 1 or less gives a single vertical list, and for example 2 gives a
            // two-column grid.
            if (mColumnCount <= 1) {
                recyclerView.setLayoutManager(new LinearLayoutManager(context));
            } else {
                recyclerView.setLayoutManager(new GridLayoutManager(context, mColumnCount));
            }
            // mListener was set in onAttach, which the fragment lifecycle runs before
            // onCreateView.
            recyclerView.setAdapter(new MyAlarmRecyclerViewAdapter(content, mListener));
        }
        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof OnListFragmentInteractionListener) {
            mListener = (OnListFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnListFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
        // Passes the current list to MyUtilities.isAlarmsSet only when there is at least one
        // alarm.
        if(content != null && content.size() > 0) {
            MyUtilities.isAlarmsSet(getContext(), content);
        }
    }

    private void setupDb()
    {
        db = FirebaseDatabase.getInstance();
        alarmsReference = db.getReference("alarms/"+ FirebaseAuth.getInstance().getUid());
        listener = new ChildEventListener() {
            @Override
            public void onChildAdded(DataSnapshot dataSnapshot, String s) {
                // This relies on content and recyclerView having been set in onCreateView before
                // the first event arrives. An alarm with the "invalid" placeholder reference gets
                // its node key instead, so later events can find it.
                Alarms added = dataSnapshot.getValue(Alarms.class);
                if("invalid".equals(added.getReference())){
                    added.setReference(dataSnapshot.getKey());
                }
                content.add(added);
                recyclerView.getAdapter().notifyDataSetChanged();
            }

            @Override
            public void onChildChanged(DataSnapshot dataSnapshot, String s) {

                // Finds the entry by reference; for example, a changed alarm whose stored
                // reference is "invalid" under node key "-Abc" replaces the entry whose reference
                // onChildAdded set to "-Abc".
                Alarms alarms = dataSnapshot.getValue(Alarms.class);
                if(alarms != null)
                {
                    String key = alarms.getReference();
                    for(int i = 0; i < content.size(); i++) {
                        if("invalid".equals(key)){
                            key = dataSnapshot.getKey();
                            alarms.setReference(key);
                        }
                        if(key.compareTo(content.get(i).getReference()) == 0)
                        {
                            content.set(i, alarms);
                        }
                    }
                    recyclerView.getAdapter().notifyDataSetChanged();
                }
            }

            @Override
            public void onChildRemoved(DataSnapshot dataSnapshot) {

                // Walks the whole list and deletes every entry whose reference matches the removed
                // node.
                for(int i = 0; i < content.size(); i++)
                {
                    Alarms item = content.get(i);
                    Alarms objectToRemove = dataSnapshot.getValue(Alarms.class);
                    if(item != null && objectToRemove != null)
                    {
                        if("invalid".equals(objectToRemove.getReference())){
                            //this is important so we can link Alarms removed from the db
                            objectToRemove.setReference(dataSnapshot.getKey());
                        }
                        if(objectToRemove.getReference().compareTo(item.getReference()) == 0)
                        {
                            //remove current item and notify adapter
                            content.remove(i--);
                            // The index is stepped back before removal, so the element that shifts
                            // into that slot is also checked.
                            recyclerView.getAdapter().notifyDataSetChanged();
                        }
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
        alarmsReference.addChildEventListener(listener);
        //Move any alarms stored under patients/uid/alarms into this user's alarms
        migrationReference = db.getReference("patients/"+FirebaseAuth.getInstance().getUid()+"/alarms");
        // addChildEventListener returns the listener passed in, and storing it lets
        // removeListeners detach it later.
        migrationListener = migrationReference.addChildEventListener(new ChildEventListener() {
            @Override
            public void onChildAdded(DataSnapshot dataSnapshot, String s) {
                Alarms alarms = dataSnapshot.getValue(Alarms.class);
                // The alarm gets a new push key under alarms/<uid>, and its reference is set to
                // that key so list matching works.
                String key =alarmsReference.push().getKey();
                if(alarms != null){
                    alarms.setReference(key);
                }
                alarmsReference.child(key).setValue(alarms);
                // The old copy is deleted after the write is issued, so each legacy alarm is moved
                // once; the new node then reaches the list through onChildAdded.
                dataSnapshot.getRef().removeValue();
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
        });
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     */
    public interface OnListFragmentInteractionListener {
        void onListFragmentInteraction(Alarms item);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        removeListeners();
    }

    void removeListeners(){
        // Both stored listeners are detached, so neither the list nor the migration reacts to
        // later events.
        alarmsReference.removeEventListener(listener);
        migrationReference.removeEventListener(migrationListener);
    }

    /**
     * This empties the list and swaps the pair of listeners for a new one. Their added-child
     * events then refill the list.
     */
    public void refreshAlarms(){
        content.clear();
        // The old listeners are removed before setupDb adds new ones; otherwise both pairs would
        // add every alarm and duplicate the rows.
        removeListeners();
        setupDb();
    }
    /**
     * Stays 1, giving a linear list, unless newInstance supplied a column count in the arguments.
     */
    private int mColumnCount = 1;
    /**
     * Set in onAttach and cleared in onDetach; it is passed to the adapter so item taps reach the
     * host.
     */
    private OnListFragmentInteractionListener mListener;
}
