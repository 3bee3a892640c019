/*
 * Renders a parking marker: a white box with a black border, the supplied icon at the origin, and
 * a bold count of free spaces centred under the icon. getParkingText builds the text; for clusters
 * it replaces the exact number with a bucket label. draw measures that text and switches to a
 * smaller font when it reaches five characters.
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

public class ParkingDrawable extends VDDrawable {
	Bitmap icon;
	int freeParkingSpaces;
	boolean isCluster;

	public ParkingDrawable(Bitmap icon, int freeParkingSpaces, boolean isCluster, Context context) {
		// The base takes height then width, so the marker bitmap is 40 dp tall and 25 dp wide.
		super(40, 25, context);
		this.freeParkingSpaces = freeParkingSpaces;
		this.icon = icon;
		this.isCluster = isCluster;
	}

	@Override
	public void draw(Canvas canvas) {
		String freeCurrentParking = getParkingText(freeParkingSpaces);

		// Draw rectangle
		RectF rectOuter = new RectF(0, getDIPFloat(36), getDIPFloat(34), getDIPFloat(58));
		// One Paint serves the fill, the border and the text, so each phase resets colour and
		// style before it draws.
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

		float freetext = getDIPFloat(2);
		Rect freeTextBounds = new Rect();
		paintBigRect.getTextBounds(freeCurrentParking, 0, 0, freeTextBounds);

		// if number is too big to fit within module set smaller font size
		if (freeCurrentParking.length() >= 5) {
			// Five characters are reached by the cluster labels "+1000" and "+2000" and by plain
			// counts of five digits such as 12345.
			paintBigRect.setTextSize(context.getResources().getDimensionPixelSize(R.dimen.parkingfont));
		}

		// x is half the icon width minus half the measured text width, which centres the text
		// under the icon. The baseline sits 17 dp below the icon (15 dp plus freetext).
		canvas.drawText(freeCurrentParking, (
				icon.getWidth() / 2) - (paintBigRect.measureText(freeCurrentParking) / 2),
				icon.getHeight() + getDIPFloat(15) + freetext, paintBigRect);
	}

	/**
	 * Formats without grouping, so 1234 gives "1234". For clusters, a value strictly inside a
	 * bucket becomes that bucket's lower bound with a plus sign: 15 gives "+10" and 650 gives
	 * "+500". Exact bounds such as 20, 500 or 2000 fail every test and keep their digits.
	 */
	private String getParkingText(long freeParkingSpaces) {
		DecimalFormat df1 = new DecimalFormat("###");
		String numberString;
		numberString = df1.format(freeParkingSpaces);
		if (isCluster) {
			if ((freeParkingSpaces > 10) && (freeParkingSpaces < 20)) {
				numberString = "+10";
			} else if ((freeParkingSpaces > 20) && (freeParkingSpaces < 50)) {
				numberString = "+20";
			} else if ((freeParkingSpaces > 50) && (freeParkingSpaces < 100)) {
				numberString = "+50";
			} else if ((freeParkingSpaces > 100) && (freeParkingSpaces < 200)) {
				numberString = "+100";
			} else if ((freeParkingSpaces > 200) && (freeParkingSpaces < 500)) {
				numberString = "+200";
			} else if ((freeParkingSpaces > 500) && (freeParkingSpaces < 1000)) {
				numberString = "+500";
			} else if ((freeParkingSpaces > 1000) && (freeParkingSpaces < 2000)) {
				numberString = "+1000";
			} else if (freeParkingSpaces > 2000) {
				numberString = "+2000";
			}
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
