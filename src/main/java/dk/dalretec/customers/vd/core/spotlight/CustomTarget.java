package dk.dalretec.customers.vd.core.spotlight;

import android.app.Activity;
import android.graphics.PointF;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

/**
 * A target whose overlay content is an inflated layout, shown over the whole screen on top of the
 * darkened area. Buttons in that layout can call closeTarget() to move on. getView() is the inflated
 * layout, or null when no layout was set.
 */
public class CustomTarget extends AbstractTarget {

    private Spotlight spotlight;

    private CustomTarget(PointF point, float radius, View view, OnTargetStateChangedListener listener) {
        super(point, radius, view, listener);
    }

    void setSpotlight(Spotlight spotlight) {
        this.spotlight = spotlight;
    }

    /**
     * Closes this target if the spotlight it was started in shows it now: the next target opens,
     * or the spotlight ends after the last one.
     */
    public void closeTarget() {
        if (spotlight != null) {
            spotlight.closeTarget(this);
        }
    }

    public static class Builder extends BaseBuilder<Builder, CustomTarget> {
        private View view;

        public Builder(Activity activity) {
            super(activity);
        }

        /**
         * Inflates the layout now, so getView() of the built target can be used to find its views.
         * It is laid out as its root element says, inside a full-screen frame.
         */
        public Builder setView(int layoutId) {
            this.view = LayoutInflater.from(activity).inflate(layoutId, new FrameLayout(activity), false);
            return this;
        }

        @Override
        public CustomTarget build() {
            return new CustomTarget(point, radius, view, listener);
        }
    }
}
