/*
 * Builds a target whose view is a full-screen frame holding a white title and description, placed
 * just clear of the circle. build() reads the point and radius already set, measures the screen,
 * and picks the half of the screen that has more room for the text.
 */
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
public class SimpleTarget extends AbstractTarget {

    /**
     * Only Builder creates these, after it has made the view.
     */
    private SimpleTarget(PointF point, float radius, View view, OnTargetStateChangedListener listener) {
        super(point, radius, view, listener);
    }

    public static class Builder extends BaseBuilder<Builder, SimpleTarget> {
        private static final int MARGIN_DP = 16;

        private String title;
        private String description;

        public Builder(Activity activity) {
            super(activity);
        }

        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        public Builder setDescription(String description) {
            this.description = description;
            return this;
        }

        @Override
        public SimpleTarget build() {
            float density = activity.getResources().getDisplayMetrics().density;
            // Converts the 16 dp margin to pixels; at density 2.5 it is 40 px.
            int margin = (int) (MARGIN_DP * density);

            LinearLayout textContainer = new LinearLayout(activity);
            textContainer.setOrientation(LinearLayout.VERTICAL);
            textContainer.setPadding(margin, 0, margin, 0);

            TextView titleView = new TextView(activity);
            titleView.setTextColor(Color.WHITE);
            titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
            titleView.setTypeface(Typeface.DEFAULT_BOLD);
            titleView.setText(title);
            // An empty or null title is GONE, so the description moves up and leaves no blank gap.
            titleView.setVisibility(title == null || title.isEmpty() ? View.GONE : View.VISIBLE);
            textContainer.addView(titleView);

            TextView descriptionView = new TextView(activity);
            descriptionView.setTextColor(Color.WHITE);
            descriptionView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            descriptionView.setText(description);
            descriptionView.setVisibility(description == null || description.isEmpty() ? View.GONE : View.VISIBLE);
            textContainer.addView(descriptionView);

            // The decor view has height 0 before its first layout, so the display height is used
            // then.
            int screenHeight = activity.getWindow().getDecorView().getHeight();
            if (screenHeight <= 0) {
                screenHeight = activity.getResources().getDisplayMetrics().heightPixels;
            }
            FrameLayout.LayoutParams textParams = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
            // Example with screenHeight 2000, radius 100 and margin 40: y 400 gives topMargin 540,
            // 40 px below the circle's bottom at 500; y 1500 gives bottomMargin 640, so the text
            // ends at 1360, 40 px above the circle's top at 1400.
            if (point.y < screenHeight / 2f) {
                textParams.gravity = Gravity.TOP;
                textParams.topMargin = (int) (point.y + radius) + margin;
            } else {
                textParams.gravity = Gravity.BOTTOM;
                textParams.bottomMargin = (int) (screenHeight - point.y + radius) + margin;
            }

            // The root has layout params, so SpotlightView adds it with them, full size, and the
            // margins count from the overlay's edges.
            FrameLayout root = new FrameLayout(activity);
            root.setLayoutParams(new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
            root.addView(textContainer, textParams);

            return new SimpleTarget(point, radius, root, listener);
        }
    }
}
