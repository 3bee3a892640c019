/*
 * Pager adapter whose page count and tab titles come from a list of MapSection objects, while
 * every page is a new EmptyFragment built from the stored context.
 */
package dk.dalretec.customers.vd.core.content;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import dk.dalretec.customers.vd.core.content.map.MapSection;
import dk.dalretec.customers.vd.core.fragments.EmptyFragment;

import java.util.List;

class SectionsPagerAdapter extends FragmentPagerAdapter {
    List<MapSection> list;
    Context c;

    public SectionsPagerAdapter(Context c, FragmentManager fm, List<MapSection> list) {
        super(fm);
        this.c = c;
        this.list = list;
    }

    @Override
    public Fragment getItem(final int i) {
        // The index is ignored, so the page content never depends on the section; only the title
        // from getPageTitle does.
        return new EmptyFragment(c);
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public CharSequence getPageTitle(final int position) {
        final MapSection section = list.get(position);
        return section.getTitle();
    }

}
