/*
 * Captures one blood pressure reading from a form and appends it to the signed-in user's list
 * under the events node. On save, systolic and diastolic are validated by checkInputs, which marks
 * faulty boxes. A reading is written only when both pass, and heart rate falls back to 0. Save,
 * cancel and back each finish the screen, setting RESULT_OK on save and RESULT_CANCELED otherwise.
 * addFakeBps writes a fixed batch of generated readings to the same node.
 */
package za.co.galdedex.bloodpressurelogger;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;
import android.widget.ToggleButton;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.TaskStackBuilder;
import androidx.core.content.ContextCompat;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;

import java.util.Calendar;
import java.util.Random;

import android.view.WindowManager;

import za.co.galdedex.bloodpressurelogger.DataObjects.BloodPressureMeassurement;

public class PressureCaptureActivity extends AppCompatActivity {

    private static final int TYPE_NUMBER = 1;
    private static final int TYPE_TEXT = 2;

    /**
     * Kept between saves. Each save parses the heart rate box again, and addFakeBps reuses
     * whatever value was last stored.
     */
    int heartRate = 0;

    FirebaseDatabase db;
    DatabaseReference pressureEventReference;

    // views

    EditText systolicEdit;
    EditText diastolicEdit;
    EditText notesEdit;
    ToggleButton medicationToggle;
    EditText heartRateEdit;

    View.OnClickListener saveOnclickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            // Counts faulty required inputs. Only systolic and diastolic are checked, so notes and
            // heart rate may be left empty.
            int inputFaults = 0 ;

            int medication = 0;

            inputFaults = inputFaults + checkInputs(systolicEdit, TYPE_NUMBER, systolicEdit.getText().toString());
            inputFaults = inputFaults + checkInputs(diastolicEdit, TYPE_NUMBER, diastolicEdit.getText().toString());

            if (!medicationToggle.isChecked()){
                medication = BloodPressureMeassurement.PATIENT_NOT_CURRENTLY_USING_MEDICATION;
            } else {
                medication = BloodPressureMeassurement.PATIENT_TAKING_MEDICATION;
            }


            if (inputFaults==0){
                try {
                    // Heart rate is optional: an empty or non-numeric box throws
                    // NumberFormatException, and the reading is saved with 0.
                    heartRate = Integer.parseInt(heartRateEdit.getText().toString());
                } catch (NumberFormatException e){
                    e.printStackTrace();
                    heartRate = 0;
                }

                // Both pressures have already passed checkInputs as whole numbers. The constructor
                // takes diastolic before systolic, and the time is stored as the Date's toString
                // text.
                BloodPressureMeassurement bps = new BloodPressureMeassurement(Calendar.getInstance().getTime().toString(),
                        Integer.parseInt(diastolicEdit.getText().toString()),
                        Integer.parseInt(systolicEdit.getText().toString()),
                        notesEdit.getText().toString(), medication, heartRate);

                String uid = FirebaseAuth.getInstance().getUid();

                // push() creates a child with a generated key under events/uid, so each save adds
                // a reading instead of replacing one.
                pressureEventReference.child(uid).push().setValue(bps);
                setResult(RESULT_OK);
                goBackToParent();

            } else {
                // Shown when either required box failed. Those boxes have already been recoloured
                // by checkInputs.
                Toast.makeText(getBaseContext(), getString(R.string.please_check), Toast.LENGTH_LONG).show();
            }


        }
    };


    View.OnClickListener cancelOnclickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            setResult(RESULT_CANCELED);
            goBackToParent();

        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pressure_capture);

        setViews();

        // set up db
        db = FirebaseDatabase.getInstance();
        pressureEventReference = db.getReference("events");

        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);

    }

    // returns 1 and marks the box when the input is faulty, 0 otherwise
    int checkInputs(View editBox, int type, String string ){

        int fault = 0;

        // Resets the colour first, so a box marked faulty on an earlier save is cleared once its
        // value is fixed.
        editBox.setBackgroundColor(ContextCompat.getColor(this, R.color.edit_box_background_ready));

        if (string.isEmpty()){
            fault = 1;
            editBox.setBackgroundColor((ContextCompat.getColor(this, R.color.edit_box_background_fault)));
        } else {

            // Zero and positive whole numbers pass. For example, "-5" parses but is below zero,
            // while "12a" or "120.5" throw; each of these gives a fault.
            if (type == TYPE_NUMBER) {

                try {
                    int value = Integer.parseInt(string);
                    if (value < 0) {
                        fault = 1;
                        editBox.setBackgroundColor((ContextCompat.getColor(this, R.color.edit_box_background_fault)));
                    }
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                    fault = 1;
                    editBox.setBackgroundColor((ContextCompat.getColor(this, R.color.edit_box_background_fault)));
                }

            } else {
                // Any type other than TYPE_NUMBER counts as a fault without recolouring the box.
                fault = 1;
            }
        }

        return fault;

    }

    void setViews(){

        systolicEdit = findViewById(R.id.event_capture_edit_systolic);
        diastolicEdit = findViewById(R.id.event_capture_edit_diastolic);
        notesEdit = findViewById(R.id.event_capture_edit_notes);
        medicationToggle = findViewById(R.id.event_capture_toggle_medication);
        heartRateEdit = findViewById(R.id.event_capture_edit_heartrate);

        Button saveButton = findViewById(R.id.event_capture_button_save);
        Button cancelButton = findViewById(R.id.event_capture_button_cancel);



        saveButton.setOnClickListener(saveOnclickListener);
        cancelButton.setOnClickListener(cancelOnclickListener);

        ImageView backButton = findViewById(R.id.event_capture_back);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                setResult(RESULT_CANCELED);
                goBackToParent();

            }
        });



    }

    void addFakeBps(){

        // The fixed seed gives the same sequence of offsets on every run.
        Random random = new Random(10);

        // Writes 9999 readings, since i runs from 1 to 9999. With offsets of 0 to 19, diastolic
        // ranges from 80 to 99 and systolic from 120 to 139, both raised by the same offset in
        // each reading.
        for (int i = 1; i < 10000; i++){

            int offset = random.nextInt(20);
            Log.v("SSSSeed", String.valueOf(offset));
            BloodPressureMeassurement bps = new BloodPressureMeassurement(Calendar.getInstance().getTime().toString(),
                    80 + offset,
                    120 + offset,
                    "fake reading", 0, heartRate);

            String uid = FirebaseAuth.getInstance().getUid();

            pressureEventReference.child(uid).push().setValue(bps);
            setResult(RESULT_OK);
        }
    }

    void goBackToParent(){

        TaskStackBuilder.create(this)
            .addParentStack(this);

        finish();

    }

    @Override
    public void onBackPressed(){
        // No setResult call happens here, so a back press returns the result set earlier, or
        // RESULT_CANCELED if none was set.
        super.onBackPressed();

        goBackToParent();

    }

}
