/*
 * Lets the user step through a guide of image pages with titles, built from two lists passed as
 * intent extras. launchActivity packs the lists, onCreate reads them back, and GuidePagerAdapter
 * inflates one page per drawable id, so drawableIds alone sets the page count and titles past its
 * end are never shown. Each page change, and the first page by hand, goes through updateControls,
 * which keeps the indicator and the button label in step with the pager.
 */
package dk.dalretec.customers.vd.core;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * A user guide: pages of an image with a title, swiped or stepped through with "Næste". The last
 * page's button and "Luk" close the guide.
 */
public class GuideActivity extends AppCompatActivity {

	private static final String EXTRA_DRAWABLE_IDS = "drawableIds";
	private static final String EXTRA_TITLES = "titles";

	private ArrayList<Integer> drawableIds;
	private ArrayList<String> titles;
	private ViewPager pager;
	private TextView nextButton;
	private TextView pageIndicator;

	/**
	 * Opens the guide. Images and titles are paired by position; a missing title shows as empty.
	 */
	public static void launchActivity(Context context, ArrayList<Integer> drawableIds, ArrayList<String> titles) {
		Intent intent = new Intent(context, GuideActivity.class);
		// Null lists become empty ones, so the started activity always finds both extras.
		intent.putIntegerArrayListExtra(EXTRA_DRAWABLE_IDS, drawableIds != null ? drawableIds : new ArrayList<Integer>());
		intent.putStringArrayListExtra(EXTRA_TITLES, titles != null ? titles : new ArrayList<String>());
		// Starting an activity from a context that is not an Activity, such as the application,
		// requires FLAG_ACTIVITY_NEW_TASK.
		if (!(context instanceof Activity)) {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		context.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.guide_activity);

		drawableIds = getIntent().getIntegerArrayListExtra(EXTRA_DRAWABLE_IDS);
		titles = getIntent().getStringArrayListExtra(EXTRA_TITLES);
		// These cover an intent that did not come through launchActivity.
		if (drawableIds == null) drawableIds = new ArrayList<Integer>();
		if (titles == null) titles = new ArrayList<String>();

		pager = (ViewPager) findViewById(R.id.guide_pager);
		nextButton = (TextView) findViewById(R.id.guide_next);
		pageIndicator = (TextView) findViewById(R.id.guide_page_indicator);

		pager.setAdapter(new GuidePagerAdapter());
		pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				updateControls(position);
			}
		});

		findViewById(R.id.guide_close).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		nextButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				int next = pager.getCurrentItem() + 1;
				// With 3 pages, a tap on the last page (index 2) gives next 3, which is not below
				// 3, so the guide closes instead of moving.
				if (next < drawableIds.size()) {
					pager.setCurrentItem(next, true);
				} else {
					finish();
				}
			}
		});

		// The page change listener fires only on a change, so the first page's controls are set
		// here.
		updateControls(0);
	}

	@Override
	protected void onStart() {
		super.onStart();
		App.getInstance().activityStarted(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		App.getInstance().activityStopped(this);
	}

	/**
	 * Shows "n/count" and turns "Næste" into "Færdig" on the last page.
	 */
	private void updateControls(int position) {
		int count = drawableIds.size();
		// With no pages the indicator stays empty.
		pageIndicator.setText(count > 0 ? (position + 1) + "/" + count : "");
		// With 3 pages, position 2 is at least count - 1 = 2 and shows the done label; with 0
		// pages count - 1 is -1, so position 0 already counts as last.
		nextButton.setText(position >= count - 1 ? R.string.guide_done : R.string.guide_next);
	}

	private class GuidePagerAdapter extends PagerAdapter {

		@Override
		public int getCount() {
			return drawableIds.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			View page = LayoutInflater.from(GuideActivity.this).inflate(R.layout.guide_page, container, false);
			((ImageView) page.findViewById(R.id.guide_page_image)).setImageResource(drawableIds.get(position));
			TextView title = (TextView) page.findViewById(R.id.guide_page_title);
			// If there are fewer titles than images, the remaining pages get an empty title.
			title.setText(position < titles.size() ? titles.get(position) : "");
			container.addView(page);
			return page;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			// The object is the page view returned by instantiateItem, which is why
			// isViewFromObject compares by identity.
			container.removeView((View) object);
		}
	}
}
