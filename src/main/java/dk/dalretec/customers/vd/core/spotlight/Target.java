/*
 * Describes a spotlight target as a point, a radius, an optional view and a state listener.
 * DEFAULT supplies a fallback target.
 */
package dk.dalretec.customers.vd.core.spotlight;

import android.graphics.PointF;
import android.view.View;

public interface Target {

    /**
     * Fallback target at the origin with radius 100, with no view and no listener, so callers must
     * allow for null from both.
     */
    Target DEFAULT = new Target() {
        @Override
        public PointF getPoint() {
            return new PointF(0, 0);
        }

        @Override
        public float getRadius() {
            return 100;
        }

        @Override
        public View getView() {
            return null;
        }

        @Override
        public OnTargetStateChangedListener getListener() {
            return null;
        }
    };

    PointF getPoint();

    float getRadius();

    View getView();

    OnTargetStateChangedListener getListener();

}
