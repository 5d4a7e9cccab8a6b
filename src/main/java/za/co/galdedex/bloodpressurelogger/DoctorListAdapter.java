/*
 * Adapts a list of DoctorListing rows to a list view, with a case-insensitive search on "name
 * surname". The full list stays in objects, while getItem and getCount read filteredData, so the
 * rows shown follow the last filter result. getView fills each row with name, surname and short
 * reference. The Filter builds a result list in performFiltering, and publishResults swaps it into
 * filteredData and asks the view to redraw.
 */
package za.co.galdedex.bloodpressurelogger;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;

import za.co.galdedex.bloodpressurelogger.DataObjects.DoctorListing;

public class DoctorListAdapter extends ArrayAdapter<DoctorListing> implements Filterable {
    /**
     * Starts as the same list as objects; publishResults replaces it with the latest result.
     */
    private List<DoctorListing> filteredData;
    private List<DoctorListing> objects;
    Context context;
    /**
     * context must be an Activity, since getView casts it to get a layout inflater.
     */
    DoctorListAdapter(@NonNull Context context, int resource, @NonNull List<DoctorListing> objects) {
        super(context, resource, objects);
        this.context = context;
        this.objects = objects;
        filteredData = objects;
    }

    @Override
    public @NonNull View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
        // A recycled row is reused as it is; only a missing row is inflated.
        if(convertView == null){
            LayoutInflater inflater = ((Activity) context).getLayoutInflater();
            convertView =
                    inflater.inflate(R.layout.list_item_doctor_listing,parent,false);
        }
        TextView nameView;
        TextView surnameView;
        TextView referenceView;
        if(getItem(position) != null) {
            nameView = convertView.findViewById(R.id.name);
            surnameView = convertView.findViewById(R.id.surname);
            referenceView = convertView.findViewById(R.id.reference);
            DoctorListing doctorListing = getItem(position);
            if(doctorListing != null){
                String nameString = doctorListing.getName();
                String surnameString = doctorListing.getSurname();
                String shortReference = doctorListing.getShortReference();
                // A null field shows empty, so a recycled row keeps no text from an earlier
                // listing.
                nameView.setText("");
                surnameView.setText("");
                referenceView.setText("");
                if(nameString != null){
                    nameView.setText(nameString);
                }
                if(surnameString != null){
                    surnameView.setText(surnameString);
                }
                if(shortReference != null){
                    referenceView.setText(shortReference);
                }
            }
        }
        return convertView;
    }
    @NonNull
    @Override
    public Filter getFilter() {
        return new Filter(){
            @Override
            protected FilterResults performFiltering(CharSequence charSequence) {
                FilterResults results = new FilterResults();
                // An empty query brings back the full list.
                if(charSequence.length() == 0){
                    results.values = objects;
                    results.count = objects.size();
                }
                else{
                    // keep listings whose "name surname" contains the query, ignoring case
                    ArrayList<DoctorListing> filteredResults = new ArrayList<>();
                    if(objects != null) {
                        int count = objects.size();
                        for (int i = 0; i < count; i++) {
                            DoctorListing doctorListing = objects.get(i);
                            // A null name or surname becomes the text "null" here and can match.
                            // Example: query "MO" is lowered to "mo", which matches "Simon Moore"
                            // as "simon moore" but not "Tom Smith".
                            String name = doctorListing.getName() + " " + doctorListing.getSurname();
                            String tempName = name.toLowerCase();

                            if (tempName.contains(charSequence.toString().toLowerCase())) {
                                filteredResults.add(doctorListing);
                            }
                        }
                        results.values = filteredResults;
                        results.count = filteredResults.size();
                    }
                }
                return results;
            }

            @Override
            protected void publishResults(CharSequence charSequence,FilterResults results) {
                // Filter runs performFiltering on a worker thread and this method on the UI
                // thread, so the list is swapped only on the UI thread before the redraw.
                filteredData = (ArrayList<DoctorListing>)results.values;
                notifyDataSetChanged();

            }
        };
    }

    @Nullable
    @Override
    public DoctorListing getItem(int position) {
        // position indexes the filtered list, not the full one.
        return filteredData.get(position);
    }

    @Override
    public int getCount() {
        return filteredData.size();
    }


}
