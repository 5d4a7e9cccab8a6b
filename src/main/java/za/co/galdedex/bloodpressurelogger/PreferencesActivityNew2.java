/*
 * Settings host that pages between three fragments and mirrors the current page in a bottom
 * navigation bar. Page changes and navigation taps each drive the other: a swipe selects the
 * matching item, and a tap sets the matching page. A delete-all request from a fragment opens a
 * confirmation dialog. Confirming it removes the user's patient, preferences, alarms and events
 * nodes, and returns RESULT_LOGOUT to the caller.
 */
package za.co.galdedex.bloodpressurelogger;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;

import za.co.galdedex.bloodpressurelogger.DataObjects.MyConstants;
import za.co.galdedex.bloodpressurelogger.DataObjects.MyPreferrencesPagerAdapter;

public class PreferencesActivityNew2 extends AppCompatActivity implements
        FragmentMyDoctor.OnFragmentInteractionListener,
        FragmentMyDetails.OnFragmentInteractionListener,
        FragmentPreferences.OnFragmentInteractionListener,
        ConfirmExitDialogue.UserReplyListener{

    ViewPager mViewPager;
    MyPreferrencesPagerAdapter pagerAdapter;
    BottomNavigationView navigationView;
    ConfirmExitDialogue dialogFragment;
    /**
     * The caller receives the value 5 as this activity's result after a delete.
     */
    private int RESULT_LOGOUT = 5;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_preferences_new2);

        mViewPager=findViewById(R.id.preferences_activity_viewpager);
        navigationView = findViewById(R.id.navigation);

        pagerAdapter = new MyPreferrencesPagerAdapter(getSupportFragmentManager());
        mViewPager.setAdapter(pagerAdapter);

        mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // setSelectedItemId goes through the item listener below, whose setCurrentItem
                // then targets the page already shown.
                updateNavView(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        ImageView mHelpImage = findViewById(R.id.preferences_activity_help_image);
        mHelpImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(MyConstants.HELP_URL));
                // The browser is started only if some activity can handle the view intent.
                if (browserIntent.resolveActivity(getPackageManager()) != null)
                startActivity(browserIntent);
            }
        });

        ImageView mBackButton = findViewById(R.id.edit_back_button);
        mBackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });


        navigationView.setOnNavigationItemSelectedListener(
                new BottomNavigationView.OnNavigationItemSelectedListener() {

                    @Override
                    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
                        // The item-to-page mapping 0, 1, 2 must match the page order of
                        // MyPreferrencesPagerAdapter and the cases in updateNavView.
                        switch (item.getItemId()) {
                            case R.id.preferences_navigation_my_datails:
                                mViewPager.setCurrentItem(0);

                                return true;
                            case R.id.preferences_navigation_doctor_details:
                                mViewPager.setCurrentItem(1);
                                return true;
                            case R.id.preferences_navigation_settings:
                                mViewPager.setCurrentItem(2);
                                return true;
                            default:
                                // Unknown items return true as well, so they are still shown as
                                // selected.
                                return true;
                        }
                    }
                });
    }
            
    @Override
    public void onFragmentDeleteAll() {
        // The dialog reports back through onYesClickListener or onNoClickListener, which this
        // activity implements.
        dialogFragment = new ConfirmExitDialogue();
        dialogFragment.setTexts("Yes","No","Are you sure you wish to permanently delete all your data for this app? You will be logged out of the app when finished.");
        dialogFragment.show(getSupportFragmentManager(),"");
    }

    @Override
    public void onYesClickListener(DialogFragment df) {
        // "Yes" runs the delete right away. "No" leaves the data and the screen as they are.
        deletePatient();
    }

    @Override
    public void onNoClickListener(DialogFragment df) {

    }

    @Override
    public void reloadFragment(Fragment fragment) {
    }

    public void deletePatient(){
        // The pages save on pause, so they are closed before the user's nodes are removed.
        mViewPager.setAdapter(null);
        Toast.makeText(this, "Deleting ",Toast.LENGTH_LONG).show();

        FirebaseDatabase dBase = FirebaseDatabase.getInstance();
        String uid = FirebaseAuth.getInstance().getUid();


        DatabaseReference patientDB = dBase.getReference("patients/"+uid);
        // Each removeValue call is asynchronous, and finish() does not wait for the removals to
        // complete.
        patientDB.removeValue();
        DatabaseReference prefsDB = dBase.getReference(getString(R.string.preferences_path)+uid);
        prefsDB.removeValue();
        DatabaseReference alarmDB = dBase.getReference(getString(R.string.alarms_path)+uid);
        DatabaseReference eventDB = dBase.getReference("events/"+uid);

        eventDB.removeValue();
        alarmDB.removeValue();

        // The result code tells the caller to sign the user out.
        this.setResult(RESULT_LOGOUT);

        finish();
    }


    /**
     * Positions other than 0 to 2 leave the selected item unchanged.
     */
    void updateNavView(int position){
        switch(position){
            case 0:
                navigationView.setSelectedItemId(R.id.preferences_navigation_my_datails);
                break;
            case 1:
                navigationView.setSelectedItemId(R.id.preferences_navigation_doctor_details);
                break;
            case 2:
                navigationView.setSelectedItemId(R.id.preferences_navigation_settings);
                break;

        }
    }
    @Override
    public void onFragmentInteraction(Uri uri) {

    }

}
