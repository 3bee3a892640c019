package dk.dalretec.customers.vd.core.spotlight;

import android.app.Activity;
import android.graphics.PointF;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

/**
 * A target whose overlay content is an inflated layout, shown over the whole screen on top of the
 * darkened area. Buttons in that layout can call closeTarget() to move on.
 */
public class CustomTarget implements Target {

    private final PointF point;
    private final float radius;
    private final View view;
    private final OnTargetStateChangedListener listener;
    private Spotlight spotlight;

    private CustomTarget(PointF point, float radius, View view, OnTargetStateChangedListener listener) {
        this.point = point;
        this.radius = radius;
        this.view = view;
        this.listener = listener;
    }

    @Override
    public PointF getPoint() {
        return point;
    }

    @Override
    public float getRadius() {
        return radius;
    }

    /**
     * The inflated layout, or null when no layout was set.
     */
    @Override
    public View getView() {
        return view;
    }

    @Override
    public OnTargetStateChangedListener getListener() {
        return listener;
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

    public static class Builder {
        private final Activity activity;
        private PointF point = new PointF(0, 0);
        private float radius = 100f;
        private View view;
        private OnTargetStateChangedListener<CustomTarget> listener;

        public Builder(Activity activity) {
            this.activity = activity;
        }

        /**
         * The circle's centre is the centre of the view, which must be laid out.
         */
        public Builder setPoint(View view) {
            this.point = Spotlight.centerOf(view);
            return this;
        }

        public Builder setRadius(float radius) {
            this.radius = radius;
            return this;
        }

        /**
         * Inflates the layout now, so getView() of the built target can be used to find its views.
         * It is laid out as its root element says, inside a full-screen frame.
         */
        public Builder setView(int layoutId) {
            this.view = LayoutInflater.from(activity).inflate(layoutId, new FrameLayout(activity), false);
            return this;
        }

        public Builder setOnTargetStateChangedListener(OnTargetStateChangedListener<CustomTarget> listener) {
            this.listener = listener;
            return this;
        }

        public CustomTarget build() {
            return new CustomTarget(point, radius, view, listener);
        }
    }
}
