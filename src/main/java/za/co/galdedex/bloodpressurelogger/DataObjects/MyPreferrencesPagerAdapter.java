/*
 * Supplies three settings pages to a pager, building a new details, doctor or preferences fragment
 * for each position it is asked for.
 */
package za.co.galdedex.bloodpressurelogger.DataObjects;

import android.os.Parcelable;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import za.co.galdedex.bloodpressurelogger.FragmentMyDetails;
import za.co.galdedex.bloodpressurelogger.FragmentMyDoctor;
import za.co.galdedex.bloodpressurelogger.FragmentPreferences;

public class MyPreferrencesPagerAdapter extends FragmentStatePagerAdapter{

    private int NUMBER_OF_FRAGMENTS = 3;

    public MyPreferrencesPagerAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public Fragment getItem(int position) {

        // Positions 0, 1 and 2 map to the three pages in that order; any other position falls back
        // to the details page.
        switch (position){
            case 0:
                return new FragmentMyDetails();
            case 1:
                return new FragmentMyDoctor();
            case 2:
                return new FragmentPreferences();
            default:
                return new FragmentMyDetails();
        }
    }

    @Override
    public int getCount() {
        return NUMBER_OF_FRAGMENTS;
    }

    /**
     * Both state methods only pass through to the base class, which saves and restores the
     * fragments' state.
     */
    @Override
    public Parcelable saveState() {
        return super.saveState();
    }

    @Override
    public void restoreState(Parcelable state, ClassLoader loader) {
        super.restoreState(state, loader);
    }
}
