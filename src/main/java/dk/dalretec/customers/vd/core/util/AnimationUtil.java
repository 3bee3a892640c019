package dk.dalretec.customers.vd.core.util;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.OvershootInterpolator;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;

import dk.dalretec.customers.vd.core.App;
import dk.dalretec.customers.vd.core.R;
import dk.dalretec.customers.vd.core.SpotlightFeatureUtil;
import dk.dalretec.customers.vd.core.model.Settings;

/**
 * View animations shared by the screens. Every animation leaves the view with its final
 * visibility (VISIBLE after an in/down/expand/fade-in animation, GONE after an out/up/collapse/
 * fade-out animation) as soon as it starts, so callers can test getVisibility() right away. A view
 * set to GONE while its animation runs is still drawn by its parent until the animation ends.
 */
public class AnimationUtil {

	private static final int FAB_DURATION = 200;

	/**
	 * A view animation that sets the view's visibility the moment it is started on the view
	 * (View.startAnimation resets the animation before the first frame). Until then, creating it
	 * changes nothing, so callers may build an in and an out animation and start only one.
	 */
	private static class VisibilityAnimationSet extends AnimationSet {
		private final View view;
		private final int visibility;

		VisibilityAnimationSet(View view, int visibility) {
			super(true);
			this.view = view;
			this.visibility = visibility;
		}

		@Override
		public void reset() {
			super.reset();
			if (view != null) {
				view.setVisibility(visibility);
			}
		}
	}

	/**
	 * Grows the floating button in from its centre. With fade the button also fades in; the
	 * emergency button passes false because its pulse animates its transparency itself. A
	 * non-empty tipId shows that animated tip once the button is in (see showAnimatedTip).
	 * Start the result with view.startAnimation; the view is VISIBLE from then on.
	 */
	public static Animation getFabInAnimation(final Activity activity, final View view, boolean fade, final String tipId) {
		VisibilityAnimationSet set = new VisibilityAnimationSet(view, View.VISIBLE);
		set.setInterpolator(new OvershootInterpolator());
		set.addAnimation(new ScaleAnimation(0f, 1f, 0f, 1f,
				Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f));
		if (fade) {
			set.addAnimation(new AlphaAnimation(0f, 1f));
		}
		set.setDuration(FAB_DURATION);

		if (tipId != null && !tipId.isEmpty()) {
			set.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {
				}

				@Override
				public void onAnimationEnd(Animation animation) {
					showAnimatedTip(activity, view, tipId);
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}
			});
		}
		return set;
	}

	/**
	 * Shrinks the floating button into its centre, also fading it out when fade is true. Start
	 * the result with view.startAnimation; the view is GONE from then on.
	 */
	public static Animation getFabOutAnimation(Context context, View view, boolean fade) {
		VisibilityAnimationSet set = new VisibilityAnimationSet(view, View.GONE);
		set.setInterpolator(new AccelerateInterpolator());
		set.addAnimation(new ScaleAnimation(1f, 0f, 1f, 0f,
				Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f));
		if (fade) {
			set.addAnimation(new AlphaAnimation(1f, 0f));
		}
		set.setDuration(FAB_DURATION);
		return set;
	}

	/**
	 * Shows the spotlight tip named by tipId (one of the R.string.hasDisplayed* keys) around the
	 * view, once per tip: the tip's key is stored as shown in the app preferences, and the
	 * session flag Settings.setTipShownInThisSession is set. Nothing happens for an empty id, an
	 * unknown id, a tip already shown, or an activity that is gone.
	 */
	public static void showAnimatedTip(Activity activity, View view, String tipId) {
		if (activity == null || activity.isFinishing() || view == null || tipId == null || tipId.isEmpty()) {
			return;
		}

		int layout;
		if (tipId.equals(activity.getString(R.string.hasDisplayedAnimatedTipTrafikInfo))) {
			layout = R.layout.spotlight_trafikinfo_tip_layout;
		} else if (tipId.equals(activity.getString(R.string.hasDisplayedAnimatedTipCykelsaltning))) {
			layout = R.layout.spotlight_cykelsaltning_tip_layout;
		} else if (tipId.equals(activity.getString(R.string.hasDisplayedTipServicelevels))) {
			layout = R.layout.spotlight_servicelevel_tip_layout;
		} else {
			return;
		}

		SharedPreferences prefs = activity.getSharedPreferences(Settings.PREFERENCES, Context.MODE_PRIVATE);
		if (prefs.getBoolean(tipId, false)) {
			return;
		}

		SpotlightFeatureUtil.showPopupCustom(view, activity, layout);

		prefs.edit().putBoolean(tipId, true).commit();
		App.getInstance().getSettings().setTipShownInThisSession(activity, true);
	}

	/**
	 * Slides the toolbar up out of the screen; it is GONE afterwards.
	 */
	public static void slideToolbarUp(View toolbar, int durationMs) {
		if (toolbar == null) return;
		Animation animation = new TranslateAnimation(
				Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0f,
				Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, -1f);
		animation.setDuration(durationMs);
		animation.setInterpolator(new AccelerateInterpolator());
		toolbar.startAnimation(animation);
		toolbar.setVisibility(View.GONE);
	}

	/**
	 * Slides the toolbar down from above the screen; it is VISIBLE afterwards.
	 */
	public static void slideToolbarDown(View toolbar, int durationMs) {
		if (toolbar == null) return;
		toolbar.setVisibility(View.VISIBLE);
		Animation animation = new TranslateAnimation(
				Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0f,
				Animation.RELATIVE_TO_SELF, -1f, Animation.RELATIVE_TO_SELF, 0f);
		animation.setDuration(durationMs);
		animation.setInterpolator(new DecelerateInterpolator());
		toolbar.startAnimation(animation);
	}

	/**
	 * Slides the bottom menu up into the screen (VISIBLE afterwards). The content laid out above the
	 * menu is laid out again so it gives the menu its room back.
	 */
	public static void slideBottomMenuUp(View bottomMenu, View content, int durationMs) {
		if (bottomMenu == null) return;
		bottomMenu.setVisibility(View.VISIBLE);
		Animation animation = new TranslateAnimation(
				Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0f,
				Animation.RELATIVE_TO_SELF, 1f, Animation.RELATIVE_TO_SELF, 0f);
		animation.setDuration(durationMs);
		animation.setInterpolator(new DecelerateInterpolator());
		bottomMenu.startAnimation(animation);
		if (content != null) {
			content.requestLayout();
		}
	}

	/**
	 * Slides the bottom menu down out of the screen (GONE afterwards). The content laid out above
	 * the menu is laid out again so it takes the freed room.
	 */
	public static void slideBottomMenuDown(View bottomMenu, View content, int durationMs) {
		if (bottomMenu == null) return;
		Animation animation = new TranslateAnimation(
				Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0f,
				Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 1f);
		animation.setDuration(durationMs);
		animation.setInterpolator(new AccelerateInterpolator());
		bottomMenu.startAnimation(animation);
		bottomMenu.setVisibility(View.GONE);
		if (content != null) {
			content.requestLayout();
		}
	}

	/**
	 * Makes the view VISIBLE and fades it in.
	 */
	public static void fadeIn(View view, int durationMs) {
		if (view == null) return;
		view.setVisibility(View.VISIBLE);
		Animation animation = new AlphaAnimation(0f, 1f);
		animation.setDuration(durationMs);
		view.startAnimation(animation);
	}

	/**
	 * Fades the view out; it is GONE from the start (its parent draws it until the fade ends).
	 */
	public static void fadeOut(View view, int durationMs) {
		if (view == null) return;
		Animation animation = new AlphaAnimation(1f, 0f);
		animation.setDuration(durationMs);
		view.startAnimation(animation);
		view.setVisibility(View.GONE);
	}

	/**
	 * Makes the view VISIBLE and grows its height from 0 to its natural (wrap_content) height at
	 * 1 dp per ms; the layout height is wrap_content at the end.
	 */
	public static void expand(final View view) {
		if (view == null) return;
		int parentWidth = view.getParent() instanceof View ? ((View) view.getParent()).getWidth() : 0;
		int widthSpec = parentWidth > 0
				? View.MeasureSpec.makeMeasureSpec(parentWidth, View.MeasureSpec.EXACTLY)
				: View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
		view.measure(widthSpec, View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
		final int targetHeight = view.getMeasuredHeight();

		final ViewGroup.LayoutParams params = view.getLayoutParams();
		if (params != null) {
			params.height = 0;
			view.setLayoutParams(params);
		}
		view.setVisibility(View.VISIBLE);

		ValueAnimator animator = ValueAnimator.ofInt(0, targetHeight);
		animator.setDuration(durationFor(view.getContext(), targetHeight));
		animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				setHeight(view, (Integer) animation.getAnimatedValue());
			}
		});
		animator.addListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator animation) {
				setHeight(view, ViewGroup.LayoutParams.WRAP_CONTENT);
			}
		});
		animator.start();
	}

	/**
	 * Shrinks the view's height to 0 at 1 dp per ms, then makes it GONE and gives it back its
	 * wrap_content height for a later expand.
	 */
	public static void collapse(final View view) {
		if (view == null) return;
		final int initialHeight = view.getMeasuredHeight();

		ValueAnimator animator = ValueAnimator.ofInt(initialHeight, 0);
		animator.setDuration(durationFor(view.getContext(), initialHeight));
		animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				setHeight(view, (Integer) animation.getAnimatedValue());
			}
		});
		animator.addListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator animation) {
				view.setVisibility(View.GONE);
				setHeight(view, ViewGroup.LayoutParams.WRAP_CONTENT);
			}
		});
		animator.start();
	}

	private static void setHeight(View view, int height) {
		ViewGroup.LayoutParams params = view.getLayoutParams();
		if (params != null) {
			params.height = height;
			view.setLayoutParams(params);
		}
	}

	private static long durationFor(Context context, int heightPx) {
		float density = context.getResources().getDisplayMetrics().density;
		return Math.max(1L, (long) (heightPx / (density > 0 ? density : 1f)));
	}
}
