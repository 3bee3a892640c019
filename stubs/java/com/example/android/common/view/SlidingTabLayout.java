/*
 * Stand-in for SlidingTabLayout (com.example.android.common.view), a tab strip from Android's
 * sample code that no registry serves. Written from its one caller (PlacesPopup): a
 * HorizontalScrollView over a row of tabs, one TextView per page title of the ViewPager given
 * to setViewPager. Tapping a tab selects its page; paging moves the indicator (drawn under the
 * selected tab in the colour(s) of setSelectedIndicatorColors, cycling by position) and scrolls
 * the selected tab into view. Thin dividers between tabs take the colour(s) of setDividerColors.
 */
package com.example.android.common.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class SlidingTabLayout extends HorizontalScrollView {

    private final TabStrip strip;
    private ViewPager viewPager;
    private final ViewPager.OnPageChangeListener pageListener = new ViewPager.SimpleOnPageChangeListener() {
        @Override
        public void onPageScrolled(int position, float offset, int offsetPixels) {
            strip.moveTo(position, offset);
            scrollToTab(position, offset);
        }

        @Override
        public void onPageSelected(int position) {
            strip.moveTo(position, 0f);
            scrollToTab(position, 0f);
            strip.markSelected(position);
        }
    };

    public SlidingTabLayout(Context context) {
        this(context, null);
    }

    public SlidingTabLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SlidingTabLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setHorizontalScrollBarEnabled(false);
        setFillViewport(true);
        strip = new TabStrip(context);
        addView(strip, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
    }

    public void setSelectedIndicatorColors(int... colors) {
        // In this stub, an empty array keeps the current colours. The sample's colorizer takes the
        // position modulo the array length, so it fails when drawing with an empty array.
        if (colors.length > 0) strip.indicatorColors = colors.clone();
        strip.invalidate();
    }

    public void setDividerColors(int... colors) {
        if (colors.length > 0) strip.dividerColors = colors.clone();
        strip.invalidate();
    }

    /** Builds one tab per page title of the pager's adapter; null removes the tabs. */
    public void setViewPager(ViewPager pager) {
        if (viewPager != null) viewPager.removeOnPageChangeListener(pageListener);
        strip.removeAllViews();
        viewPager = pager;
        if (pager == null) return;
        pager.addOnPageChangeListener(pageListener);
        PagerAdapter adapter = pager.getAdapter();
        int count = adapter != null ? adapter.getCount() : 0;
        for (int i = 0; i < count; i++) {
            CharSequence title = adapter.getPageTitle(i);
            TextView tab = makeTab(title != null ? title : "");
            final int page = i;
            tab.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (viewPager != null) viewPager.setCurrentItem(page);
                }
            });
            strip.addView(tab);
        }
        int current = pager.getCurrentItem();
        strip.moveTo(current, 0f);
        strip.markSelected(current);
        scrollToTab(current, 0f);
    }

    /** Stand-in extra for tests: the number of tabs. */
    public int getTabCount() {
        return strip.getChildCount();
    }

    /** Stand-in extra for tests: the tab view of a page (a TextView with the page title). */
    public TextView getTabView(int position) {
        return (TextView) strip.getChildAt(position);
    }

    /**
     * In this stub, tabs get no background. The sample's default tab view sets the theme's
     * selectableItemBackground; its 12sp bold caps text and 16dp padding match the values here.
     */
    private TextView makeTab(CharSequence title) {
        TextView tv = new TextView(getContext());
        tv.setText(title);
        tv.setGravity(Gravity.CENTER);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        tv.setTypeface(Typeface.DEFAULT_BOLD);
        tv.setAllCaps(true);
        int pad = dp(16);
        tv.setPadding(pad, pad, pad, pad);
        tv.setClickable(true);
        tv.setFocusable(true);
        return tv;
    }

    private int dp(float v) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, v,
                getResources().getDisplayMetrics()));
    }

    private void scrollToTab(int position, float offset) {
        View tab = strip.getChildAt(position);
        if (tab == null) return;
        int x = tab.getLeft() + Math.round(offset * tab.getWidth());
        scrollTo(Math.max(0, x - dp(24)), 0);
    }

    private final class TabStrip extends LinearLayout {
        int[] indicatorColors = {0xff33b5e5};
        /**
         * In this stub, dividers default to a fixed translucent black. The sample derives them
         * from the theme's foreground colour at the same alpha.
         */
        int[] dividerColors = {0x20000000};
        private int position;
        private float offset;
        private final Paint paint = new Paint();

        TabStrip(Context context) {
            super(context);
            setOrientation(HORIZONTAL);
            setWillNotDraw(false);
        }

        void moveTo(int position, float offset) {
            this.position = position;
            this.offset = offset;
            invalidate();
        }

        void markSelected(int selected) {
            for (int i = 0; i < getChildCount(); i++) {
                getChildAt(i).setSelected(i == selected);
            }
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            int h = getHeight();
            int n = getChildCount();
            if (n == 0) return;
            View tab = getChildAt(Math.min(position, n - 1));
            int left = tab.getLeft();
            int right = tab.getRight();
            int color = indicatorColors[position % indicatorColors.length];
            if (offset > 0f && position < n - 1) {
                View next = getChildAt(position + 1);
                left = Math.round(offset * next.getLeft() + (1f - offset) * left);
                right = Math.round(offset * next.getRight() + (1f - offset) * right);
                color = blend(indicatorColors[(position + 1) % indicatorColors.length], color, offset);
            }
            paint.setColor(color);
            canvas.drawRect(left, h - dp(3), right, h, paint);
            paint.setStrokeWidth(Math.max(1, dp(1)));
            for (int i = 0; i < n - 1; i++) {
                View child = getChildAt(i);
                paint.setColor(dividerColors[i % dividerColors.length]);
                canvas.drawLine(child.getRight(), h / 4f, child.getRight(), h * 3 / 4f, paint);
            }
        }

        private int blend(int c1, int c2, float ratio) {
            float inv = 1f - ratio;
            return Color.rgb(Math.round(Color.red(c1) * ratio + Color.red(c2) * inv),
                    Math.round(Color.green(c1) * ratio + Color.green(c2) * inv),
                    Math.round(Color.blue(c1) * ratio + Color.blue(c2) * inv));
        }
    }
}
