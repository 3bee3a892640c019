package dk.dalretec.customers.vd.core.spotlight;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A target with a title and a description, placed below the circle when the circle is in the upper
 * half of the screen and above it otherwise.
 */
public class SimpleTarget implements Target {

    private final PointF point;
    private final float radius;
    private final View view;
    private final OnTargetStateChangedListener listener;

    private SimpleTarget(PointF point, float radius, View view, OnTargetStateChangedListener listener) {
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

    public static class Builder {
        private static final int MARGIN_DP = 16;

        private final Activity activity;
        private PointF point = new PointF(0, 0);
        private float radius = 100f;
        private String title;
        private String description;
        private OnTargetStateChangedListener<SimpleTarget> listener;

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

        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        public Builder setDescription(String description) {
            this.description = description;
            return this;
        }

        public Builder setOnTargetStateChangedListener(OnTargetStateChangedListener<SimpleTarget> listener) {
            this.listener = listener;
            return this;
        }

        public SimpleTarget build() {
            float density = activity.getResources().getDisplayMetrics().density;
            int margin = (int) (MARGIN_DP * density);

            LinearLayout textContainer = new LinearLayout(activity);
            textContainer.setOrientation(LinearLayout.VERTICAL);
            textContainer.setPadding(margin, 0, margin, 0);

            TextView titleView = new TextView(activity);
            titleView.setTextColor(Color.WHITE);
            titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
            titleView.setTypeface(Typeface.DEFAULT_BOLD);
            titleView.setText(title);
            titleView.setVisibility(title == null || title.isEmpty() ? View.GONE : View.VISIBLE);
            textContainer.addView(titleView);

            TextView descriptionView = new TextView(activity);
            descriptionView.setTextColor(Color.WHITE);
            descriptionView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            descriptionView.setText(description);
            descriptionView.setVisibility(description == null || description.isEmpty() ? View.GONE : View.VISIBLE);
            textContainer.addView(descriptionView);

            int screenHeight = activity.getWindow().getDecorView().getHeight();
            if (screenHeight <= 0) {
                screenHeight = activity.getResources().getDisplayMetrics().heightPixels;
            }
            FrameLayout.LayoutParams textParams = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
            if (point.y < screenHeight / 2f) {
                textParams.gravity = Gravity.TOP;
                textParams.topMargin = (int) (point.y + radius) + margin;
            } else {
                textParams.gravity = Gravity.BOTTOM;
                textParams.bottomMargin = (int) (screenHeight - point.y + radius) + margin;
            }

            FrameLayout root = new FrameLayout(activity);
            root.setLayoutParams(new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
            root.addView(textContainer, textParams);

            return new SimpleTarget(point, radius, root, listener);
        }
    }
}
