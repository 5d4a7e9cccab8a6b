/*
 * Adapts a list of blood pressure readings to list rows, showing date, diastolic, sistolic, notes,
 * medication and heart rate for each reading. A reading without a date hides all six fields
 * instead, and each value is shown after a localized label taken from string resources.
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

public class PressureEventListAdaptor extends ArrayAdapter<BloodPressureMeassurement> {

    public PressureEventListAdaptor(@NonNull Context context,
                                    int resource,
                                    @NonNull List<BloodPressureMeassurement> objects) {
        super(context, resource, objects);
    }


    @NonNull
    @Override
    public View getView( int position,
                         @Nullable View convertView,
                         @NonNull ViewGroup parent) {

        // Recycled rows are reused; a new row is inflated only when none is passed, and the
        // context must be an Activity for the cast to work.
        if (convertView==null){
            convertView = ((Activity) getContext()).getLayoutInflater().inflate(R.layout.list_view_blood_pressure_event,parent,false);
        }

        TextView dateView = convertView.findViewById(R.id.list_item_date);
        TextView diastolicView = convertView.findViewById(R.id.list_item_diastolic);
        TextView sistolicView = convertView.findViewById(R.id.list_item_sistolic);
        TextView notesView = convertView.findViewById(R.id.list_item_notes);
        TextView medicationView = convertView.findViewById(R.id.list_item_medication);
        TextView heartRateView = convertView.findViewById(R.id.list_item_heartrate);

        BloodPressureMeassurement bloodPressureMeassurement=getItem(position);

        if(bloodPressureMeassurement!=null){

            // The date decides the row's mode: with a date every field is shown, without one every
            // field is hidden.
            if (bloodPressureMeassurement.getDate()!=null)
            {

                // Defaults to the no text; only a medicationTaken above 0 switches it to yes, so 0
                // and any negative value both read as no.
                String medicationText = getContext().getString(R.string.no);
                if(bloodPressureMeassurement.getMedicationTaken()> 0 ){
                    medicationText = getContext().getString(R.string.yes);
                }

                // Visibility is reset to VISIBLE each time because a recycled row may have been
                // hidden by an earlier reading with no date.
                dateView.setVisibility(View.VISIBLE);
                sistolicView.setVisibility(View.VISIBLE);
                diastolicView.setVisibility(View.VISIBLE);
                notesView.setVisibility(View.VISIBLE);
                medicationView.setVisibility(View.VISIBLE);
                heartRateView.setVisibility(View.VISIBLE);

                dateView.setText(bloodPressureMeassurement.getDate());
                // Each number follows its label with no separator added, so a diastolic of 80
                // shows as the diastolic label text immediately followed by 80.
                diastolicView.setText(String.format("%s%s",getContext().getString(R.string.diastolic_tag),Integer.toString(bloodPressureMeassurement.getDiastolic())));
                sistolicView.setText( String.format("%s%s",getContext().getString(R.string.sistolic_tag),Integer.toString(bloodPressureMeassurement.getSistolic())));
                notesView.setText(bloodPressureMeassurement.getEventNotes());
                medicationView.setText( String.format("%s%s",getContext().getString(R.string.taking_medication_listview),medicationText));
                heartRateView.setText(String.format("%s%s",getContext().getString(R.string.heartrate_tag),Integer.toString(bloodPressureMeassurement.getHeartRate())));
            }
            else {
                dateView.setVisibility(View.GONE);
                sistolicView.setVisibility(View.GONE);
                diastolicView.setVisibility(View.GONE);
                notesView.setVisibility(View.GONE);
                medicationView.setVisibility(View.GONE);
                heartRateView.setVisibility(View.GONE);
            }


        }


        return convertView;
    }
}
