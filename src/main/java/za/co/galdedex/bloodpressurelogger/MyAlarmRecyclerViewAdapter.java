/*
 * Adapts a list of alarms to a RecyclerView by borrowing AlarmsListAdaptor's getView to fill each
 * row. That adaptor is made lazily in the first onCreateViewHolder, when a Context is first at
 * hand. It is built over the same list this adapter counts, so positions agree between the two. A
 * row tap looks up the alarm at the holder's current position and hands it to the listener if one
 * was given.
 */
package za.co.galdedex.bloodpressurelogger;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import za.co.galdedex.bloodpressurelogger.AlarmFragment.OnListFragmentInteractionListener;
import za.co.galdedex.bloodpressurelogger.DataObjects.Alarms;
import za.co.galdedex.bloodpressurelogger.DataObjects.AlarmsListAdaptor;

/**
 * Shows the alarms overview's rows, filled the way AlarmsListAdaptor fills the alarms screen's
 * rows, and reports a tapped alarm to the listener.
 */
public class MyAlarmRecyclerViewAdapter extends RecyclerView.Adapter<MyAlarmRecyclerViewAdapter.ViewHolder> {

    private final List<Alarms> mValues;
    private final OnListFragmentInteractionListener mListener;
    /**
     * Null until the first holder is created; onBindViewHolder depends on it, and RecyclerView
     * always creates a holder before binding one.
     */
    private AlarmsListAdaptor rowAdaptor;

    public MyAlarmRecyclerViewAdapter(List<Alarms> items, OnListFragmentInteractionListener listener) {
        // The list is kept by reference, so it is the same list the row adaptor reads.
        mValues = items;
        mListener = listener;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        if (rowAdaptor == null) {
            rowAdaptor = new AlarmsListAdaptor(parent.getContext(), R.layout.list_item_alarms, mValues);
        }
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.list_item_alarms, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull final ViewHolder holder, int position) {
        // An existing row is passed in, so the adaptor only fills its text and time.
        rowAdaptor.getView(position, holder.itemView, (ViewGroup) holder.itemView.getParent());
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null) {
                    // getAdapterPosition is read at tap time rather than bind time, so a row that
                    // has moved still reports the alarm now under it.
                    mListener.onListFragmentInteraction(mValues.get(holder.getAdapterPosition()));
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return mValues.size();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        public ViewHolder(View view) {
            super(view);
        }
    }
}
