/*
 * Highlights a view with a circular spotlight over a tinted overlay, showing either a title and
 * description or a custom layout. Both methods centre the circle on the view and size it to half
 * the view's width plus 8 dp converted to pixels. Because the halving is integer division, a 101
 * px wide view contributes 50 px before the 8 dp are added.
 */
package dk.dalretec.customers.vd.core;

import android.app.Activity;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AccelerateInterpolator;

import dk.dalretec.customers.vd.core.spotlight.CustomTarget;
import dk.dalretec.customers.vd.core.spotlight.SimpleTarget;
import dk.dalretec.customers.vd.core.spotlight.Spotlight;
import dk.dalretec.customers.vd.core.util.DimensionUtil;

public class SpotlightFeatureUtil {

    public static void showPopupSimple(View view, Activity activity, String titleText, String bodyText) {
        float radius = view.getWidth() / 2 + DimensionUtil.convertDpToPixel(8, activity);
        SimpleTarget order_target = new SimpleTarget.Builder(activity)
                .setPoint(view)
                .setRadius(radius)
                .setTitle(titleText)
                .setDescription(bodyText)
                .build();

        // Both variants use a 200 ms animation and the tip_background overlay colour.
        Spotlight.with(activity)
                .setDuration(200L)
                .setAnimation(new AccelerateInterpolator(1f))
                .setTargets(order_target)
                .setOverlayColor(activity.getResources().getColor(R.color.tip_background))
                .start();
    }

    /**
     * The custom layout must contain close_button. Touches outside do not close this target, so
     * that button is what closes it.
     */
    public static void showPopupCustom(View view, Activity activity, int layout_target) {
        float radius = view.getWidth() / 2 + DimensionUtil.convertDpToPixel(8, activity);
        final CustomTarget order_target = new CustomTarget.Builder(activity)
                .setPoint(view)
                .setRadius(radius)
                .setView(layout_target)
                .build();

        order_target.getView().findViewById(R.id.close_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                order_target.closeTarget();
            }
        });

        Spotlight.with(activity)
                .setDuration(200L)
                .setAnimation(new AccelerateDecelerateInterpolator())
                .setTargets(order_target)
                .setOverlayColor(activity.getResources().getColor(R.color.tip_background))
                .setClosedOnTouchedOutside(false)
                .start();
    }

}
