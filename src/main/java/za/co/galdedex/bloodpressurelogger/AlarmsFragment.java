/*
 * Shows alarms in a ListView and reports taps and readiness to the hosting activity, which must
 * implement OnFragmentInteractionListener or onAttach throws. onCreateView builds the adaptor over
 * the fragment's own list. onViewCreated then calls onFragmentFinishedLoading, so the host can
 * hand in alarms through setAlarmsArrayList. A tapped row goes back to the host as its position.
 */
package za.co.galdedex.bloodpressurelogger;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import java.util.ArrayList;

import za.co.galdedex.bloodpressurelogger.DataObjects.Alarms;
import za.co.galdedex.bloodpressurelogger.DataObjects.AlarmsListAdaptor;

/**
 * The list of alarms shown by AlarmsActivityNew. The alarms are copied into the fragment's own
 * list, so the list handed in may arrive before the view exists.
 */
public class AlarmsFragment extends Fragment {

    /**
     * The same list object the adaptor is built over; setAlarmsArrayList clears and refills it
     * rather than assigning a new one, so the adaptor keeps seeing the current alarms.
     */
    private ArrayList<Alarms> alarms = new ArrayList<>();
    /**
     * Null until onCreateView runs, which is why setAlarmsArrayList checks it before notifying.
     */
    private AlarmsListAdaptor listAdaptor;
    private OnFragmentInteractionListener mListener;

    public AlarmsFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        ListView listView = (ListView) inflater.inflate(R.layout.fragment_alarms, container, false);
        listAdaptor = new AlarmsListAdaptor(getActivity(), R.layout.list_item_alarms, alarms);
        listView.setAdapter(listAdaptor);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position is also the index into alarms, because the adaptor shows that list
                // in order.
                mListener.onFragmentAlarmSelected(position);
            }
        });
        return listView;
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Runs after onCreateView, so the adaptor exists and a list handed in from this callback
        // is shown at once.
        mListener.onFragmentFinishedLoading();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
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

    public void setAlarmsArrayList(ArrayList<Alarms> alarmsArrayList) {
        // An empty input leaves an empty list; the adaptor is only notified once the view exists.
        alarms.clear();
        alarms.addAll(alarmsArrayList);
        if (listAdaptor != null) {
            listAdaptor.notifyDataSetChanged();
        }
    }

    public interface OnFragmentInteractionListener {
        void onFragmentAlarmSelected(int position);
        void onFragmentFinishedLoading();
    }
}
