/*
 * Adds a side-menu item that shows a picture guide of eight images with titles through
 * GuideActivity. Choosing the item always launches the guide, while launchGuide with force false
 * launches it only when the stored first-run time is old enough.
 */
package dk.dalretec.customers.vd.trafikinfo;

import android.content.Context;
import android.content.SharedPreferences;

import dk.dalretec.customers.vd.core.GuideActivity;
import dk.dalretec.customers.vd.core.sidemenu.GuideMenuItem;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

/**
 * A menu item class for showing guide
 */
public class MainGuideMenuItem extends GuideMenuItem {

    /**
     * Show the guide.
     * @param context
     */
    @Override
    public void showGuide(Context context) {
        // Passes force as true, so the time check in launchGuide is skipped.
        launchGuide(context, true);
    }


    /**
     * Launch guide
     * @param context
     * @param force
     */
    public static void launchGuide(Context context, boolean force) {
        SharedPreferences settings = context.getSharedPreferences("FIRST_RUN", MainActivity.MODE_PRIVATE);
        // This code only reads firstRunTime and never writes it. A missing key yields 0, so with
        // no stored first run the check passes and the guide launches even without force.
        Long firstRunTime = settings.getLong("firstRunTime", 0);

        Date date = new Date();
        // nowTime is epoch milliseconds from Date.getTime. The image and title lists that follow
        // each hold eight entries in matching order, and the last three images share one title.
        Long nowTime = date.getTime();

        // show when the first run is more than three days ago, or when forced
        if(nowTime - 259200000 > firstRunTime || force)
            GuideActivity.launchActivity(
                    context,
                    new ArrayList<Integer>(
                            Arrays.asList(
                                    R.drawable.main_guide_1,
                                    R.drawable.main_guide_2,
                                    R.drawable.main_guide_3,
                                    R.drawable.main_guide_4,
                                    R.drawable.main_guide_5,
                                    R.drawable.main_guide_6,
                                    R.drawable.main_guide_7,
                                    R.drawable.main_guide_8
                            )
                    ),
                    new ArrayList<String>(
                            Arrays.asList(
                                    "Brugerguide",
                                    "Trafikkort",
                                    "Listevisning",
                                    "Melding",
                                    "Menu",
                                    "Push-beskeder",
                                    "Push-beskeder",
                                    "Push-beskeder"
                            )
                    )
            );
    }
}
