/*
 * Renders a slippery-road marker that groups several warnings: the icon at the origin, and beneath
 * it a white label box with a black border holding a bold, centred count. Before measuring and
 * drawing, getNumberString reduces large counts to bucket labels such as "+50".
 */
package dk.dalretec.customers.vd.core.content.map.drawable;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;

import dk.dalretec.customers.vd.core.R;

import java.text.DecimalFormat;

public class SlipperyRoadDrawable extends VDDrawable {
	private Bitmap icon;
	private int numOfIcons;

	public SlipperyRoadDrawable(Bitmap icon, int numOfIcons, Context context) {
		// Height is passed first, so the bitmap is 40 dp tall and 25 dp wide after conversion.
		super(40, 25, context);
		this.icon = icon;
		this.numOfIcons = numOfIcons;
	}

	@Override
	public void draw(Canvas canvas) {
		// Draw rectangle
		RectF rectOuter = new RectF(0, icon.getHeight() + getDIPInt(2), icon.getWidth(), icon.getHeight() + getDIPInt(18));
		// The box top is 2 dp under the icon and its bottom is 18 dp under it, with the icon's
		// width, so the box tracks the icon's size.
		Paint paintBigRect = new Paint();
		paintBigRect.setColor(Color.WHITE);
		paintBigRect.setStyle(Paint.Style.FILL);
		canvas.drawRect(rectOuter, paintBigRect);
		paintBigRect.setColor(Color.BLACK);
		paintBigRect.setStyle(Paint.Style.STROKE);
		paintBigRect.setStrokeWidth(2);
		paintBigRect.setAntiAlias(true);
		canvas.drawRect(rectOuter, paintBigRect);

		// DRAW ICON
		canvas.drawBitmap(icon, 0, 0, paintBigRect);

		paintBigRect.setTypeface(Typeface.DEFAULT_BOLD);
		paintBigRect.setColor(Color.BLACK);
		paintBigRect.setStyle(Paint.Style.FILL);
		int scaledfontsize = context.getResources().getDimensionPixelSize(R.dimen.windtempfont);
		paintBigRect.setTextSize(scaledfontsize);

		float freetext = 0;
		Rect freeTextBounds = new Rect();
		paintBigRect.getTextBounds(getNumberString(numOfIcons), 0, 0, freeTextBounds);
		// The x offset centres the measured text on the icon. The y of icon height plus 15 dp puts
		// the baseline within the 16 dp box.
		canvas.drawText(getNumberString(numOfIcons), (
				icon.getWidth() / 2) - (paintBigRect.measureText(getNumberString(numOfIcons)) / 2),
				icon.getHeight() + getDIPFloat(15) + freetext, paintBigRect);
	}

	/**
	 * Any count strictly between two bucket bounds shows the lower bound with a plus sign, so 75
	 * gives "+75"? No: it gives "+50", and 300 gives "+200". Bounds themselves, such as 100, and
	 * counts of 10 or less are printed as digits. Over 1000 always reads "+1000".
	 */
	private String getNumberString(int numOfIcons) {
		DecimalFormat df1 = new DecimalFormat("##");
		String numberString;
		numberString = df1.format(numOfIcons);
		if (numOfIcons > 10 && numOfIcons < 20) {
			numberString = "+10";
		} else if (numOfIcons > 20 && numOfIcons < 50) {
			numberString = "+20";
		} else if (numOfIcons > 50 && numOfIcons < 100) {
			numberString = "+50";
		} else if (numOfIcons > 100 && numOfIcons < 200) {
			numberString = "+100";
		} else if (numOfIcons > 200 && numOfIcons < 500) {
			numberString = "+200";
		} else if (numOfIcons > 500 && numOfIcons < 1000) {
			numberString = "+500";
		} else if (numOfIcons > 1000) {
			numberString = "+1000";
		}
		return numberString;
	}

	@Override
	public void setAlpha(int alpha) {

	}

	@Override
	public void setColorFilter(ColorFilter cf) {

	}

	@Override
	public int getOpacity() {
		return 0;
	}
}
