package dk.dalretec.customers.vd.core.spotlight;

import android.app.Activity;
import android.graphics.PointF;
import android.view.View;

/**
 * What SimpleTarget and CustomTarget share: a circle, the view shown with it and a listener, and a
 * builder for the circle and the listener.
 */
abstract class AbstractTarget implements Target {

    private final PointF point;
    private final float radius;
    private final View view;
    private final OnTargetStateChangedListener listener;

    AbstractTarget(PointF point, float radius, View view, OnTargetStateChangedListener listener) {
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

    @Override
    public View getView() {
        return view;
    }

    @Override
    public OnTargetStateChangedListener getListener() {
        return listener;
    }

    /**
     * B is the builder itself, so each setter returns the subclass's builder, and T the target it
     * builds.
     */
    abstract static class BaseBuilder<B extends BaseBuilder<B, T>, T extends Target> {
        final Activity activity;
        PointF point = new PointF(0, 0);
        float radius = 100f;
        OnTargetStateChangedListener<T> listener;

        BaseBuilder(Activity activity) {
            this.activity = activity;
        }

        @SuppressWarnings("unchecked")
        private B self() {
            return (B) this;
        }

        /**
         * The circle's centre is the centre of the view, which must be laid out.
         */
        public B setPoint(View view) {
            this.point = Spotlight.centerOf(view);
            return self();
        }

        public B setRadius(float radius) {
            this.radius = radius;
            return self();
        }

        public B setOnTargetStateChangedListener(OnTargetStateChangedListener<T> listener) {
            this.listener = listener;
            return self();
        }

        public abstract T build();
    }
}
