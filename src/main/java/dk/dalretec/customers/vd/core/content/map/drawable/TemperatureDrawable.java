/*
 * Renders a two-row temperature marker: the air temperature in black on a white upper half
 * labelled "L", and the road temperature in white on a black lower half labelled "V". Both values
 * pass through getTemperatureString, which rounds to whole degrees and pads to four characters.
 * draw then right-aligns each value against the canvas edge in a monospace face.
 */
package dk.dalretec.customers.vd.core.content.map.drawable;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;

import dk.dalretec.customers.vd.core.R;

import java.text.DecimalFormat;

public class TemperatureDrawable extends VDDrawable {
	private double airTemp;
	private double roadTemp;

	public TemperatureDrawable(double airTemp, double roadTemp, Context context) {
		// Height 30 dp and width 40 dp, matching the 40 by 30 dp outer rectangle drawn first.
		super(30, 40, context);
		this.airTemp = airTemp;
		this.roadTemp = roadTemp;
	}

	@Override
	public void draw(Canvas canvas) {

		// Draw white rectangle with black border
		RectF bottomRect = new RectF(0, 0, getDIPFloat(40), getDIPFloat(30));
		Paint paintBigRect = new Paint();
		paintBigRect.setColor(Color.WHITE);
		paintBigRect.setStyle(Paint.Style.FILL);
		paintBigRect.setAntiAlias(true);
		canvas.drawRect(bottomRect, paintBigRect);
		paintBigRect.setColor(Color.BLACK);
		paintBigRect.setStyle(Paint.Style.STROKE);
		paintBigRect.setStrokeWidth(2);
		canvas.drawRect(bottomRect, paintBigRect);

		// Draw black lower rectangle
		RectF bigRectangle = new RectF(0, getDIPFloat(15), getDIPFloat(40), getDIPFloat(30));
		// The paint is still black from the border step, so this fills the lower half black.
		paintBigRect.setStyle(Paint.Style.FILL_AND_STROKE);
		canvas.drawRect(bigRectangle, paintBigRect);

		int scaledFontSize = context.getResources().getDimensionPixelSize(R.dimen.windtempfont);
		// Draw the "L" = Luft
		paintBigRect.setTypeface(Typeface.DEFAULT);
		paintBigRect.setColor(Color.BLACK);
		paintBigRect.setTextSize(scaledFontSize);
		paintBigRect.setStyle(Paint.Style.FILL);

		canvas.drawText("L", getDIPFloat(5), getDIPFloat(12), paintBigRect);

		// Get and draw the temperature
		paintBigRect.setTypeface(Typeface.MONOSPACE);
		String airTemperatureString = getTemperatureString(airTemp);
		// Right-aligned 2 dp from the canvas edge. When drawn through getBitmapDrawable,
		// canvas.getWidth() is the bitmap width.
		canvas.drawText(airTemperatureString, canvas.getWidth() -
						paintBigRect.measureText(airTemperatureString) - getDIPFloat(2),
				getDIPFloat(12), paintBigRect);

		// Draw the "V" = "Vej"
		paintBigRect.setTypeface(Typeface.DEFAULT);
		// White, so the label stands out on the black lower half.
		paintBigRect.setColor(Color.WHITE);
		paintBigRect.setTextSize(scaledFontSize);
		canvas.drawText("V", getDIPFloat(5), getDIPFloat(27), paintBigRect);

		// Get and draw the temperature
		paintBigRect.setTypeface(Typeface.MONOSPACE);
		String roadTemperatureString = getTemperatureString(roadTemp);

		canvas.drawText(roadTemperatureString, canvas.getWidth() -
						paintBigRect.measureText(roadTemperatureString) - getDIPFloat(2),
				getDIPFloat(27), paintBigRect);
	}

	/**
	 * DecimalFormat rounds to a whole number (half-even by default) and appends the degree sign.
	 * Spaces then pad the result to four characters: 5.4 gives "  5°", 12 gives " 12°", -3 gives "
	 * -3°", and -12 stays "-12°". In the monospace face, padded strings of equal length share one
	 * width.
	 */
	private String getTemperatureString(double temperature) {
		DecimalFormat df1 = new DecimalFormat("##°");
		String temperatureString = df1.format(temperature);
		if (temperatureString.length() == 2) {
			temperatureString = "  " + temperatureString;
		} else if (temperatureString.length() == 3) {
			temperatureString = " " + temperatureString;
		}
		if (temperatureString.length() == 4) {
			temperatureString = "" + temperatureString;
		}
		return temperatureString;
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
