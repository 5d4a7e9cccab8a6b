/*
 * Edits one Alarms object in place and reports the result to the hosting activity. The host must
 * pass the alarm through setAlarmToModify before the view is created, because setupViews reads it
 * right away. The time picker, title field and ringtone picker each write straight into that
 * alarm. Save and delete hand it to OnFragmentInteractionListener with an action id. Save chooses
 * between the new and update actions from the newAlarm flag.
 */
package za.co.galdedex.bloodpressurelogger;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TimePicker;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.google.firebase.auth.FirebaseAuth;

import za.co.galdedex.bloodpressurelogger.DataObjects.Alarms;

/**
 * A simple {@link Fragment} subclass for editing a single alarm.
 */
public class AlarmDetailFragment extends Fragment {

    TimePicker timePicker;
    EditText alarmTitleEdit;
    Button saveButton;
    Button deleteButton;
    Button chooseTone;
    /**
     * Shared with the host by reference, so every edit here changes the host's object directly.
     */
    private Alarms alarm;
    private boolean newAlarm = false;
    /**
     * Filled from the signed-in user's display name when the view is created, and stamped onto the
     * alarm at save time.
     */
    String username ="";
    private OnFragmentInteractionListener mListener;

    public AlarmDetailFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_alarm_detail, container, false);
        setupViews(v);
        // Requires a signed-in Firebase user, since the current user is dereferenced without a
        // check.
        username = FirebaseAuth.getInstance().getCurrentUser().getDisplayName();
        return v;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Attaching to a host that does not implement the callback interface fails with a
        // RuntimeException.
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

    /**
     * Must be called before onCreateView; newAlarm picks which action the first save reports.
     */
    public void setAlarmToModify(Alarms alarmToModify, Boolean newAlarm) {
        this.alarm = alarmToModify;
        this.newAlarm = newAlarm;
    }

    public interface OnFragmentInteractionListener {
        void onFragmentActionChosen(int actionId, Alarms alarm);
    }

    void setupViews(View v){

        timePicker = v.findViewById(R.id.timePicker2);
        alarmTitleEdit = v.findViewById(R.id.alarm_detail_edit_alarmstring);
        saveButton = v.findViewById(R.id.alarm_detail_button_save);
        deleteButton = v.findViewById(R.id.alarm_detail_button_delete);
        chooseTone = v.findViewById(R.id.alarm_detail_choose_tone);
        // API 23 and up use setHour and getHour; older releases use the setCurrentHour and
        // setCurrentMinute calls.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
            timePicker.setHour(alarm.getTime_hour());
            timePicker.setMinute(alarm.getTime_minute());
            alarm.setTime_hour(timePicker.getHour());
            alarm.setTime_minute(timePicker.getMinute());
        }
        else{
            timePicker.setCurrentHour(alarm.getTime_hour());
            timePicker.setCurrentMinute(alarm.getTime_minute());
        }
       alarmTitleEdit.setText(alarm.getAlarmString());
       // Every change on the picker is copied into the alarm at once, so save sends the time
       // shown.
       timePicker.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener() {
           @Override
           public void onTimeChanged(TimePicker timePicker, int hourOfDay, int minute) {
               alarm.setTime_hour(hourOfDay);
               alarm.setTime_minute(minute);
           }
       });

       deleteButton.setOnClickListener(new View.OnClickListener() {
           @Override
           public void onClick(View view) {

               // The value passed is the resource id R.integer.ACTION_DELETE_ALARM, not the
               // integer it defines, so the host must compare against the same R ids.
               mListener.onFragmentActionChosen(R.integer.ACTION_DELETE_ALARM, alarm);
            }
       });

       saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A null title becomes "" before the alarm is handed over.
                if (alarm.getAlarmString() == null){
                    alarm.setAlarmString("");
                }
                alarm.setUserName(username);
                // After the first save of a new alarm the flag is cleared, so a second save on the
                // same screen is reported as an update.
                if(!newAlarm)
                {
                    mListener.onFragmentActionChosen(R.integer.ACTION_UPDATE_ALARM, alarm);
                        }
                else{
                    mListener.onFragmentActionChosen(R.integer.ACTION_NEW_ALARM,alarm);
                    newAlarm = false;
                }
            }
       });
        alarmTitleEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                    // Each edit replaces the whole title with the field's current text.
                    alarm.setAlarmString(charSequence.toString());
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        chooseTone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
                intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TITLE, getString(R.string.title_select_tone));
                // Opens the system ringtone picker; its answer returns through onActivityResult
                // below.
                startActivityForResult(intent, 20);


           }
       });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // intent data contains the Uri of the chosen ringtone
        if(resultCode == Activity.RESULT_OK){
            // Results other than RESULT_OK, such as a cancelled picker, leave the alarm's tone
            // unchanged.
            Parcelable pickedUri = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
            if(pickedUri != null){
                alarm.setAlarmToneUri(pickedUri.toString());
            }
            else{
                alarm.setAlarmToneUri("");
                //this is a silent tone
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
}
