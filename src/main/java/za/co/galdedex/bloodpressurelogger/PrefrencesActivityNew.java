/*
 * Hosts a three-tab settings screen in which a bottom navigation bar swaps one of three reused
 * fragments into a single holder. The shown tab is tracked in fragmentIndex, so loadFragment can
 * also step to the next or previous tab from an offset's sign. A delete-all request from a
 * fragment opens a confirmation dialog. A yes reply removes the user's database nodes and ends the
 * activity with a logout result.
 */
package za.co.galdedex.bloodpressurelogger;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;

public class PrefrencesActivityNew extends AppCompatActivity
        implements FragmentMyDoctor.OnFragmentInteractionListener,
        FragmentMyDetails.OnFragmentInteractionListener,
        FragmentPreferences.OnFragmentInteractionListener,
        ConfirmExitDialogue.UserReplyListener
{

    Context context;

    /**
     * Returned through setResult after all data is deleted, so the caller can tell a deletion
     * apart from the RESULT_OK set on creation.
     */
    private int RESULT_LOGOUT = 5;


    /**
     * Number of the shown tab: 1 is my details, 2 is doctor and 3 is preferences. loadFragment
     * steps and wraps it when it is called without a fragment.
     */
    private int fragmentIndex = 1;

    /**
     * Each screen has its own three instances, which every tab switch reuses.
     */
    private Fragment
            fragmentMyDetails = new FragmentMyDetails(),
            fragmentMyDoctor = new FragmentMyDoctor(),
            fragmentMyPreferences = new FragmentPreferences();

    ConfirmExitDialogue dialogFragment ;

    private TextView mTextMessage;


    private BottomNavigationView.OnNavigationItemSelectedListener mOnNavigationItemSelectedListener
            = new BottomNavigationView.OnNavigationItemSelectedListener() {

        @Override
        public boolean onNavigationItemSelected(@NonNull MenuItem item) {
            // Each menu item records its tab number before loading, so later offset steps in
            // loadFragment start from the tab the user picked. Returning true marks the item as
            // selected, and an unknown id returns false.
            switch (item.getItemId()) {

                case R.id.preferences_navigation_my_datails:

                    fragmentIndex =1;
                    loadFragment(0,fragmentMyDetails);
                    return true;

                case R.id.preferences_navigation_doctor_details:

                    fragmentIndex =2;
                    loadFragment(0,fragmentMyDoctor);
                    return true;
                case R.id.preferences_navigation_settings:

                    fragmentIndex =3;
                    loadFragment(0,fragmentMyPreferences);
                    return true;
            }
            return false;
        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_prefrences_new);

        // Default result for the caller, which deletePatient replaces with RESULT_LOGOUT.
        setResult(RESULT_OK);

        mTextMessage = findViewById(R.id.message);
        BottomNavigationView navView = findViewById(R.id.navigation);
        navView.setOnNavigationItemSelectedListener(mOnNavigationItemSelectedListener);

                // The details tab is shown first, matching the starting fragmentIndex of 1.
                loadFragment(0,fragmentMyDetails);

        // Keeps the keyboard hidden when the screen opens, and makes the window pan instead of
        // resizing when the keyboard appears.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);

        ImageView backButton = findViewById(R.id.edit_back_button);
                backButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        onBackPressed();

                    }
                });

    }

    public void onFragmentInteraction(Uri uri){
        //you can leave it empty
    }

    void loadFragment( float xoffset, Fragment fragment)
    {
        // with no fragment given, step through the tabs in the direction of the offset
        if (fragment==null) {

            int index =0;

            // Only the sign of the offset counts: any positive value moves one tab forward, any
            // negative value moves one back, and zero reloads the current tab.
            if(xoffset>0){index = 1;}
            if(xoffset<0){index = -1;}

            fragmentIndex = fragmentIndex + index;

            // Wraps the index round the three tabs. For example, from tab 3 with offset 12.5 the
            // index becomes 4 and wraps to 1, the details screen.
            if(fragmentIndex>3){fragmentIndex=1;}
            if(fragmentIndex<1){fragmentIndex=3;}

            switch (fragmentIndex)
            {
                case 1:
                    fragment = fragmentMyDetails;
                    break;
                case 2:
                    fragment = fragmentMyDoctor;
                    break;
                case 3:
                    fragment = fragmentMyPreferences;
                    break;
                default:
                    fragment = fragmentMyDetails;
            }


        }

        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        // The same left-swipe animations are used whichever direction the step goes.
        fragmentTransaction.setCustomAnimations(R.anim.in_left_swipe, R.anim.out_left_swipe);
        fragmentTransaction.replace(R.id.fragmentHolder, fragment);
        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.commit();
    }

    @Override
    public void onBackPressed()
    {
            // Closes the whole screen on back, so the entries that loadFragment adds to the back
            // stack are not popped one at a time.
            finish();
    }

    @Override
    public void onFragmentDeleteAll()
    {
        // fire up confirm exit dialogue
        dialogFragment = new ConfirmExitDialogue();
        // The dialog only asks the question. The deletion runs from onYesClickListener, which this
        // activity receives as the dialog's UserReplyListener.
        dialogFragment.setTexts("Yes", "No", "Are you sure you wish to permanently delete all your data for this app? You will be logged out of the app when finished.");
        dialogFragment.show(getSupportFragmentManager(), "");

    }

    public void reloadFragment(Fragment fragment){
        loadFragment(0,fragment);


    }



    // if user said yes then delete all data
    @Override
    public void onYesClickListener(DialogFragment dialogFragment)
    {
        deletePatient();
    }

    // if user said no then do nothing
    @Override
    public void onNoClickListener(DialogFragment dialogFragment)
    {
        //do nothing
    }

    public void deletePatient(){

        // The details tab saves on pause, so the shown tab is closed before the user's nodes are
        // removed.
        getSupportFragmentManager().beginTransaction().remove(getSupportFragmentManager().findFragmentById(R.id.fragmentHolder)).commitNow();
        Toast.makeText(PrefrencesActivityNew.this, "Deleting " , Toast.LENGTH_LONG).show();

        FirebaseDatabase database = FirebaseDatabase.getInstance();
        // Each of the four removed nodes is keyed by the signed-in user's uid under its own path:
        // patients, the preferences path, events and the alarms path.
        String uid = FirebaseAuth.getInstance().getUid();
        DatabaseReference patientReference = database.getReference("patients/"+uid);
        patientReference.removeValue();

        DatabaseReference preferencesReference = database.getReference(getString(R.string.preferences_path)+uid);
        preferencesReference.removeValue();
        DatabaseReference eventsReference = database.getReference("events/"+uid);
        DatabaseReference alarmsReference = database.getReference(getString(R.string.alarms_path)+uid);

        eventsReference.removeValue();
        alarmsReference.removeValue();
        // Replaces the RESULT_OK set in onCreate, so the caller receives RESULT_LOGOUT once the
        // deletion has been issued.
        setResult(RESULT_LOGOUT);
        finish();

    }

}
