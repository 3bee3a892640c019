/*
 * Fills this app's side menu in five groups and logs an analytics event when certain items are
 * clicked. Each populate method appends new item objects to the list it is given, and the tertiary
 * group stays empty. menuItemClicked compares the clicked item's text with known labels to pick
 * the event name, so a label change in an item has to be matched there for its clicks to keep
 * being logged.
 */
package dk.dalretec.customers.vd.trafikinfo;

import dk.dalretec.customers.vd.core.sidemenu.AppLinkMenuItem;
import dk.dalretec.customers.vd.core.sidemenu.AutoAudioPlayMenuItem;
import dk.dalretec.customers.vd.core.sidemenu.EmergencyButtonMenuItem;
import dk.dalretec.customers.vd.core.sidemenu.FeedbackFragmentMenuItem;
import dk.dalretec.customers.vd.core.sidemenu.MenuItem;
import dk.dalretec.customers.vd.core.sidemenu.P4AutoPlayMenuItem;
import dk.dalretec.customers.vd.core.sidemenu.ProjectListMenuItem;
import dk.dalretec.customers.vd.core.util.analytics.Analytics;
import dk.dalretec.customers.vd.trafikinfo.sidemenu.TrafikinfoSubscriptionOverviewMenuItem;

import java.util.ArrayList;

/**
 * Java class for VD menu fragment
 */
public class MenuFragment extends dk.dalretec.customers.vd.core.sidemenu.MenuFragment {

    @Override
    protected void populatePrimaryMenuItems(ArrayList<MenuItem> items)
    {
        items.add(new TrafikinfoSubscriptionOverviewMenuItem());
        // Both autoplay items take explanatory text containing HTML bold tags. The autoplay item
        // also takes a second string equal to the name returned by MainActivity.getAppName.
        items.add(new AutoAudioPlayMenuItem("Nye meldinger fra <b>Vejdirektoratetes Trafikcenter</b> vil automatisk blive l\u00e6st op, ogs\u00e5 n\u00e5r app'en ikke er aktiv", "Trafikinfo"));
        items.add(new P4AutoPlayMenuItem("Nye meldinger fra <b>DR P4 Trafik</b> vil automatisk blive l\u00e6st op, ogs\u00e5 n\u00e5r app'en ikke er aktiv"));
        items.add(new EmergencyButtonMenuItem());
    }

    @Override
    protected void populateSecondaryMenuItems(ArrayList<MenuItem> items)
    {
        items.add(new ProjectListMenuItem());
    }

    /**
     * Left empty, so this group adds no items.
     */
    @Override
    protected void populateTertiaryMenuItems(ArrayList<MenuItem> items)
    {
    }

    @Override
    protected void populateQuaternaryMenuItems(ArrayList<MenuItem> items)
    {
        items.add(new AboutFragmentMenuItem());
        items.add(new MainGuideMenuItem());
        items.add(new FeedbackFragmentMenuItem());
    }

    @Override
    protected void populateQuinaryMenuItems(ArrayList<MenuItem> items) {
        // The first argument is the same literal that menuItemClicked compares item text with, so
        // changing one without the other stops this link's clicks from being logged.
        items.add(new dk.dalretec.customers.vd.core.sidemenu.AppLinkMenuItem("Vintertrafik app", "dk.dalretec.customers.vd.vinterapp", "\u00c5ben Vejdirektoratets app Vintertrafik?", R.drawable.vd_icon_bl, false));
    }

    @Override
    protected int getHeaderViewLayoutId() {
        return R.layout.navigation_drawer_header;
    }

    /**
     * Log an analytics event for the clicked menu item
     * @param menuItem the clicked menu item
     */
    @Override
    protected void menuItemClicked(MenuItem menuItem)
    {
        // A null item or null text logs nothing. The chain stops at the first label that matches,
        // and text that matches no label logs nothing.
        if(menuItem != null)
        {
            if(menuItem.getText() != null)
            {
                // Labels are found three ways: resource strings, the text of a newly built item of
                // the same class, and string literals. Building a fresh item for each comparison
                // keeps the match in step with that class's own text.
                if(menuItem.getText().equals(this.getResources().getString(R.string.subscription_overview)))
                    Analytics.doAnalyticsEvent(this.getActivity(), Analytics.AnalyticsCategory.NAVIGATIONMENU, Analytics.AnalyticsAction.SELECT, "SUBSCRIPTIONS_OVERVIEW");
                else if(menuItem.getText().equals(new AboutFragmentMenuItem().getText()))
                    Analytics.doAnalyticsEvent(this.getActivity(), Analytics.AnalyticsCategory.NAVIGATIONMENU, Analytics.AnalyticsAction.SELECT, "ABOUT_APP");
                else if(menuItem.getText().equals(new MainGuideMenuItem().getText()))
                    Analytics.doAnalyticsEvent(this.getActivity(), Analytics.AnalyticsCategory.NAVIGATIONMENU, Analytics.AnalyticsAction.SELECT, "GUIDE");
                else if(menuItem.getText().equals(new FeedbackFragmentMenuItem().getText()))
                    Analytics.doAnalyticsEvent(this.getActivity(), Analytics.AnalyticsCategory.NAVIGATIONMENU, Analytics.AnalyticsAction.SELECT, "FEEDBACK");
                else if(menuItem.getText().equals("www.vejdirektoratet.dk"))
                    Analytics.doAnalyticsEvent(this.getActivity(), Analytics.AnalyticsCategory.NAVIGATIONMENU, Analytics.AnalyticsAction.SELECT, "link:http://www.vejdirektoratet.dk");
                else if(menuItem.getText().equals("Vintertrafik app"))
                    Analytics.doAnalyticsEvent(this.getActivity(), Analytics.AnalyticsCategory.NAVIGATIONMENU, Analytics.AnalyticsAction.SELECT, "applink:Vintertrafik app");
                else if(menuItem.getText().equals(this.getResources().getString(R.string.project)))
                    Analytics.doAnalyticsEvent(this.getActivity(), Analytics.AnalyticsCategory.NAVIGATIONMENU, Analytics.AnalyticsAction.SELECT, "PROJECTS");
            }
        }
    }
}
