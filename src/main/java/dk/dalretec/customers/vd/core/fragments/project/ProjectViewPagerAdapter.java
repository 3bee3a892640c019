/*
 * Supplies the three project tabs (description, messages and traffic), each a single fragment
 * instance created with the adapter. getItem and getPageTitle map positions the same way, and any
 * position outside 0 to 2 falls back to the description page and its about title.
 */
package dk.dalretec.customers.vd.core.fragments.project;

import android.content.res.Resources;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import dk.dalretec.customers.vd.core.App;
import dk.dalretec.customers.vd.core.R;

public class ProjectViewPagerAdapter extends FragmentStatePagerAdapter {

    private static final String LOG_TAG = "ProjectViewPagerAdapter";

    /**
     * Package-visible so code in this package can reach the same instances the pager shows, for
     * example to pass feed data to trafficFragment.
     */
    ProjectDescriptionFragment descriptionFragment = new ProjectDescriptionFragment();
    ProjectMessagesFragment messagesFragment = new ProjectMessagesFragment();
    ProjectTrafficFragment trafficFragment = new ProjectTrafficFragment();

    public ProjectViewPagerAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public Fragment getItem(int i) {
        Fragment fragment;

        switch (i) {
            case 0:
                fragment = descriptionFragment;
                break;
            case 1:
                fragment = messagesFragment;
                break;
            case 2:
                fragment = trafficFragment;
                break;
            default:
                fragment = descriptionFragment;
                break;
        }

        return fragment;
    }

    @Override
    public int getCount() {
        // Must match the cases handled in getItem and getPageTitle; raising it alone would show
        // extra description pages.
        return 3;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        String title;
        Resources resources = App.getInstance().getContext().getResources();

        switch (position) {
            case 1:
                title = resources.getString(R.string.project_messages);
                break;
            case 2:
                title = resources.getString(R.string.project_traffic);
                break;
            default:
                title = resources.getString(R.string.project_about);
                break;
        }

        return title;
    }

}
