package dk.dalretec.customers.vd.core.spotlight;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.animation.TimeInterpolator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Darkens the whole activity except a circle around one target at a time. The targets are shown in
 * the order given; a tap on the overlay (when closing on outside touches is on) or
 * CustomTarget.closeTarget() closes the current target and opens the next one, and closing the
 * last target ends the spotlight and removes the overlay from the activity's decor view.
 *
 * Usage: Spotlight.with(activity).setTargets(target).start();
 */
public class Spotlight {

    private static final long DEFAULT_DURATION = 1000L;
    private static final int DEFAULT_OVERLAY_COLOR = 0xCC000000;

    private final WeakReference<Activity> activityReference;
    private final List<Target> targets = new ArrayList<>();
    private long duration = DEFAULT_DURATION;
    private TimeInterpolator animation = new DecelerateInterpolator(2f);
    private int overlayColor = DEFAULT_OVERLAY_COLOR;
    private boolean closedOnTouchedOutside = true;
    private OnSpotlightStartedListener startedListener;
    private OnSpotlightEndedListener endedListener;

    private SpotlightView spotlightView;
    private int currentIndex = -1;
    private boolean changingTarget = false;

    private Spotlight(Activity activity) {
        activityReference = new WeakReference<>(activity);
    }

    public static Spotlight with(Activity activity) {
        return new Spotlight(activity);
    }

    /**
     * Duration in ms of each animation: the overlay fading in and out, and each circle opening and
     * closing.
     */
    public Spotlight setDuration(long duration) {
        this.duration = duration;
        return this;
    }

    /**
     * The interpolator of the same animations.
     */
    public Spotlight setAnimation(TimeInterpolator animation) {
        this.animation = animation;
        return this;
    }

    public Spotlight setTargets(Target... targets) {
        this.targets.clear();
        this.targets.addAll(Arrays.asList(targets));
        return this;
    }

    /**
     * An ARGB colour value (not a resource id).
     */
    public Spotlight setOverlayColor(int overlayColor) {
        this.overlayColor = overlayColor;
        return this;
    }

    /**
     * When true (the default) a tap anywhere on the overlay closes the current target. When false
     * taps on the overlay are swallowed, and only CustomTarget.closeTarget() moves on.
     */
    public Spotlight setClosedOnTouchedOutside(boolean closedOnTouchedOutside) {
        this.closedOnTouchedOutside = closedOnTouchedOutside;
        return this;
    }

    public Spotlight setOnSpotlightStartedListener(OnSpotlightStartedListener listener) {
        this.startedListener = listener;
        return this;
    }

    public Spotlight setOnSpotlightEndedListener(OnSpotlightEndedListener listener) {
        this.endedListener = listener;
        return this;
    }

    /**
     * Adds the overlay to the activity's decor view and opens the first target. Does nothing
     * without targets, when the activity is gone, or when already started.
     */
    public void start() {
        Activity activity = activityReference.get();
        if (activity == null || activity.isFinishing() || targets.isEmpty() || spotlightView != null) {
            return;
        }

        for (Target target : targets) {
            if (target instanceof CustomTarget) {
                ((CustomTarget) target).setSpotlight(this);
            }
        }

        final ViewGroup decorView = (ViewGroup) activity.getWindow().getDecorView();
        spotlightView = new SpotlightView(activity, overlayColor);
        spotlightView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (closedOnTouchedOutside) {
                    closeCurrentTarget();
                }
            }
        });
        decorView.addView(spotlightView, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        if (startedListener != null) {
            startedListener.onStarted();
        }

        ObjectAnimator fadeIn = ObjectAnimator.ofFloat(spotlightView, "alpha", 0f, 1f);
        fadeIn.setDuration(duration);
        fadeIn.setInterpolator(animation);
        fadeIn.start();

        startTarget(0);
    }

    /**
     * Closes target if it is the one shown now (see CustomTarget.closeTarget).
     */
    void closeTarget(Target target) {
        if (currentIndex >= 0 && currentIndex < targets.size() && targets.get(currentIndex) == target) {
            closeCurrentTarget();
        }
    }

    /**
     * Closes the target shown now and opens the next one, or ends the spotlight after the last.
     * Ignored while a target is closing.
     */
    @SuppressWarnings("unchecked")
    void closeCurrentTarget() {
        if (spotlightView == null || currentIndex < 0 || changingTarget) {
            return;
        }
        changingTarget = true;
        final Target target = targets.get(currentIndex);
        if (target.getListener() != null) {
            target.getListener().onEnded(target);
        }
        spotlightView.closeCircle(duration, animation, new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator a) {
                changingTarget = false;
                int next = currentIndex + 1;
                if (next < targets.size()) {
                    startTarget(next);
                } else {
                    finishSpotlight();
                }
            }
        });
    }

    @SuppressWarnings("unchecked")
    private void startTarget(int index) {
        currentIndex = index;
        Target target = targets.get(index);
        spotlightView.showTarget(target, duration, animation);
        if (target.getListener() != null) {
            target.getListener().onStarted(target);
        }
    }

    private void finishSpotlight() {
        currentIndex = -1;
        final SpotlightView view = spotlightView;
        ObjectAnimator fadeOut = ObjectAnimator.ofFloat(view, "alpha", 1f, 0f);
        fadeOut.setDuration(duration);
        fadeOut.setInterpolator(animation);
        fadeOut.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator a) {
                if (view.getParent() instanceof ViewGroup) {
                    ((ViewGroup) view.getParent()).removeView(view);
                }
                spotlightView = null;
                if (endedListener != null) {
                    endedListener.onEnded();
                }
            }
        });
        fadeOut.start();
    }

    /**
     * The centre of the view in window coordinates; (0, 0) for a view that is not attached.
     */
    static PointF centerOf(View view) {
        int[] location = new int[2];
        view.getLocationInWindow(location);
        return new PointF(location[0] + view.getWidth() / 2f, location[1] + view.getHeight() / 2f);
    }

    /**
     * The overlay: the overlay colour everywhere except the circle of the current target, with
     * the target's view (title/description or custom layout) on top.
     */
    private static class SpotlightView extends FrameLayout {

        private final Paint overlayPaint = new Paint();
        private final Paint erasePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final int[] location = new int[2];
        private Target target;
        private float fraction = 0f;
        private ValueAnimator circleAnimator;

        SpotlightView(Context context, int overlayColor) {
            super(context);
            setWillNotDraw(false);
            setClickable(true);
            overlayPaint.setColor(overlayColor);
            erasePaint.setColor(Color.TRANSPARENT);
            erasePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        }

        void showTarget(Target target, long duration, TimeInterpolator interpolator) {
            this.target = target;
            removeAllViews();
            View view = target.getView();
            if (view != null) {
                if (view.getParent() instanceof ViewGroup) {
                    ((ViewGroup) view.getParent()).removeView(view);
                }
                if (view.getLayoutParams() == null) {
                    addView(view, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
                } else {
                    addView(view);
                }
            }
            animateCircle(0f, 1f, duration, interpolator, null);
        }

        void closeCircle(long duration, TimeInterpolator interpolator, Animator.AnimatorListener listener) {
            animateCircle(fraction, 0f, duration, interpolator, listener);
        }

        private void animateCircle(float from, float to, long duration, TimeInterpolator interpolator,
                                   Animator.AnimatorListener listener) {
            if (circleAnimator != null) {
                circleAnimator.removeAllListeners();
                circleAnimator.cancel();
            }
            circleAnimator = ValueAnimator.ofFloat(from, to);
            circleAnimator.setDuration(duration);
            circleAnimator.setInterpolator(interpolator);
            circleAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    fraction = (Float) animation.getAnimatedValue();
                    invalidate();
                }
            });
            if (listener != null) {
                circleAnimator.addListener(listener);
            }
            circleAnimator.start();
        }

        @Override
        @SuppressWarnings("deprecation")
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            // The overlay and the cleared circle are drawn into their own layer, so CLEAR only
            // punches through the overlay, not through the activity below.
            int saveCount = canvas.saveLayer(0, 0, getWidth(), getHeight(), null, Canvas.ALL_SAVE_FLAG);
            canvas.drawRect(0, 0, getWidth(), getHeight(), overlayPaint);
            if (target != null && fraction > 0f) {
                PointF point = target.getPoint();
                getLocationInWindow(location);
                canvas.drawCircle(point.x - location[0], point.y - location[1],
                        target.getRadius() * fraction, erasePaint);
            }
            canvas.restoreToCount(saveCount);
        }
    }
}
