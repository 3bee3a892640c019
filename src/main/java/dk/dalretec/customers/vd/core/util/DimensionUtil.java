package dk.dalretec.customers.vd.core.util;

import android.content.Context;
import android.graphics.Typeface;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

/**
 * Conversions between dp and pixels, and sizes measured from text and list content.
 */
public class DimensionUtil {

	/**
	 * Uses the context's display density, e.g. 8dp is 12px at density 1.5 and 24px at density 3.
	 */
	public static float convertDpToPixel(float dp, Context context) {
		return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
	}

	/**
	 * The number of lines the text takes when laid out at the given size and typeface in the
	 * width the text view offers (its width without horizontal padding, with its line spacing).
	 * Before the view is laid out, its measured width is used, and then the screen width. A null
	 * or empty text takes no lines.
	 */
	public static int getNumberOfLinesInTextView(String text, float textSizePx, Typeface typeface, TextView textView) {
		if (text == null || text.isEmpty()) {
			return 0;
		}
		int padding = textView.getPaddingLeft() + textView.getPaddingRight();
		int width = textView.getWidth() - padding;
		if (width <= 0) {
			width = textView.getMeasuredWidth() - padding;
		}
		if (width <= 0) {
			width = textView.getResources().getDisplayMetrics().widthPixels - padding;
		}
		width = Math.max(1, width);

		TextPaint paint = new TextPaint(TextPaint.ANTI_ALIAS_FLAG);
		paint.setTextSize(textSizePx);
		paint.setTypeface(typeface);

		StaticLayout layout = new StaticLayout(text, paint, width, Layout.Alignment.ALIGN_NORMAL,
				textView.getLineSpacingMultiplier(), textView.getLineSpacingExtra(), textView.getIncludeFontPadding());
		return layout.getLineCount();
	}

	/**
	 * Sets the list view's height to the sum of its rows' heights plus the dividers between them,
	 * so a list inside a scrolling parent shows all rows. Rows are measured at the list's width.
	 * The layout params are only changed when the height differs, so calling this from a global
	 * layout listener does not start a new layout pass every time. A list without an adapter is
	 * left alone.
	 */
	public static void setListViewHeightBasedOnChildren(ListView listView) {
		ListAdapter adapter = listView.getAdapter();
		if (adapter == null) {
			return;
		}
		int widthSpec = listView.getWidth() > 0
				? View.MeasureSpec.makeMeasureSpec(listView.getWidth(), View.MeasureSpec.EXACTLY)
				: View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
		int heightSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);

		int totalHeight = 0;
		for (int i = 0; i < adapter.getCount(); i++) {
			View row = adapter.getView(i, null, listView);
			if (row.getLayoutParams() == null) {
				row.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			}
			row.measure(widthSpec, heightSpec);
			totalHeight += row.getMeasuredHeight();
		}
		if (adapter.getCount() > 1) {
			totalHeight += listView.getDividerHeight() * (adapter.getCount() - 1);
		}
		totalHeight += listView.getPaddingTop() + listView.getPaddingBottom();

		ViewGroup.LayoutParams params = listView.getLayoutParams();
		if (params == null) {
			params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, totalHeight);
			listView.setLayoutParams(params);
		} else if (params.height != totalHeight) {
			params.height = totalHeight;
			listView.setLayoutParams(params);
		}
	}
}
