/*
 * Adapts a list of Alarms to list rows, filling each row with the alarm's text and its time as
 * zero-padded hours and minutes.
 */
package za.co.galdedex.bloodpressurelogger.DataObjects;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.List;

import za.co.galdedex.bloodpressurelogger.R;

public class AlarmsListAdaptor extends ArrayAdapter<Alarms>{



    public AlarmsListAdaptor(@NonNull Context context, int resource, @NonNull List<Alarms> objects) {
        super(context, resource, objects);
    }


    @NonNull
    @Override
    public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {

        // Reuses a recycled row when one is passed; otherwise inflates a new one through the
        // context, which must be an Activity or the cast fails.
        if(convertView==null)
        {

            convertView = ((Activity) getContext()).getLayoutInflater().inflate(R.layout.list_item_alarms,parent,false);
        }

        Alarms currentAlarm = getItem(position);

        if(currentAlarm!=null)
        {
            TextView alarmTextName = convertView.findViewById(R.id.alarm_list_alarmtext);
            TextView alarmTimeTextName = convertView.findViewById(R.id.alarm_list_alarm_time);

            // A null text is written as an empty string so a recycled row does not keep the
            // previous alarm's text.
            if(currentAlarm.getAlarmString()!=null)
            {
                alarmTextName.setText(currentAlarm.getAlarmString());
            }else
                {
                    alarmTextName.setText("");
                }


            // Values below 10 get a leading zero, so minute 5 becomes "05" and minute 30 stays
            // "30".
            String minutes = "";
            if(currentAlarm.getTime_minute()<10)
            {
                minutes = "0"+currentAlarm.getTime_minute();
            }else
            {
                minutes = String.valueOf(currentAlarm.getTime_minute());
            }

            String hours = "";
            if(currentAlarm.getTime_hour()<10)
            {
                hours = "0"+currentAlarm.getTime_hour();
            }else
            {
                hours = String.valueOf(currentAlarm.getTime_hour());
            }


            // For hour 7 and minute 5 this yields "07:05".
            alarmTimeTextName.setText(String.format("%s:%s",hours,minutes));
        }


        return convertView;
    }
}
