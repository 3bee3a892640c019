/*
 * Supplies a ViewPager with one PlacesFragment per entry of the places list, passing the entry as
 * the "place" argument and using its name as the tab title. As a state pager adapter, it can
 * destroy off-screen fragments and rebuild them from those arguments.
 */
package dk.dalretec.customers.vd.core.content.popups;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import dk.dalretec.customers.vd.core.model.Places;

import java.util.ArrayList;

public class PlacesCollectionPagerAdapter extends FragmentStatePagerAdapter {


    private final static String LOG_TAG = "PlacesCollPagerAdapter";

    ArrayList<Places> places;

    public PlacesCollectionPagerAdapter(FragmentManager fm, ArrayList<Places> places) {
        super(fm);
        this.places = places;
    }

    @Override
    public Fragment getItem(int i) {
        Bundle b = new Bundle(1);
        b.putParcelable("place", places.get(i));
        PlacesFragment fragment = new PlacesFragment();
        fragment.setArguments(b);
        return fragment;
    }

    @Override
    public int getCount() {
        // A null or empty list gives zero pages.
        return (places != null && !places.isEmpty() ? places.size() : 0);
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return places.get(position).getName();
    }

}
