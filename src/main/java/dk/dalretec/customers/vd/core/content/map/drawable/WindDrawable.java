/*
 * Draws a weather marker image. The weather icon sits on top, and a white box with a black outline
 * below it holds a direction arrow on the left and the rounded wind speed. The box geometry comes
 * from two density-converted fields, and both the text and the arrow are centred vertically
 * against that box. The arrow is placed with one Matrix that scales, rotates and translates it, in
 * that order.
 */
package dk.dalretec.customers.vd.core.content.map.drawable;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;

import dk.dalretec.customers.vd.core.R;

import java.text.DecimalFormat;

/**
 * Drawable for a "Wind-entity" (Wind + weather-icons)
 *
 */
public class WindDrawable extends VDDrawable {
    /**
     * Field initialisers run after super(40, 25, ctx) returns, so getDIPInt can already use what
     * the superclass set up.
     */
    private final int distanceBetweenIconAndTextbox = getDIPInt(2);
    private final int textboxHeight = getDIPInt(16);
    /**
     * Measured in sixteenths of a full turn, as converted in draw().
     */
    private long windDir;
    private Bitmap icon;
    private Bitmap arrow;

    /**
     * Rounded to a whole number only when drawn.
     */
    private double windSpeed;

    /**
     * Create new WindDrawable
     *
     * @param windDir   - the direction of the wind
     * @param windSpeed - the speed of the wind
     * @param icon      - the icon to use (type of weather, e.g. cloudy, stormy)
     * @param arrow     - the arrow showing the wind-direction
     * @param ctx       - context used for resources
     */
    public WindDrawable(long windDir, double windSpeed, Bitmap icon, Bitmap arrow, Context ctx) {
        super(40, 25, ctx);
        this.windDir = windDir;
        this.icon = icon;
        this.arrow = arrow;
        this.windSpeed = windSpeed;
    }

    @Override
    public void draw(Canvas canvas) {
        Paint paintBigRect = new Paint();
        // The box runs from 2 dp below the icon to 18 dp below it and covers the icon's full
        // width.
        RectF rectOuter = new RectF(0, icon.getHeight() + distanceBetweenIconAndTextbox,
                icon.getWidth(), icon.getHeight() + distanceBetweenIconAndTextbox + textboxHeight);
        paintBigRect.setColor(Color.WHITE);
        paintBigRect.setStyle(Paint.Style.FILL);

        canvas.drawRect(rectOuter, paintBigRect);
        paintBigRect.setColor(Color.BLACK);
        paintBigRect.setStyle(Paint.Style.STROKE);
        paintBigRect.setStrokeWidth(2);
        paintBigRect.setAntiAlias(true);
        canvas.drawRect(rectOuter, paintBigRect);
        canvas.drawBitmap(icon, 0, 0, paintBigRect);
        paintBigRect.setTypeface(Typeface.DEFAULT_BOLD);
        paintBigRect.setColor(Color.BLACK);
        paintBigRect.setStyle(Paint.Style.FILL);

        int windtempfontsize = context.getResources().getDimensionPixelSize(R.dimen.windtempfont);
        paintBigRect.setTextSize(windtempfontsize);

        Rect windTextRect = new Rect();
        String windString = getWindString(windSpeed);
        paintBigRect.getTextBounds(windString, 0, 0, windTextRect);
        // Centres the text vertically in the box. Ascent is negative, so -(descent + ascent) / 2
        // moves the baseline down by half the glyph height. For example, with a 16 px box, ascent
        // -12 and descent 3, the result is 8 + 4.5 = 12.5 px below the box top.
        float offsetY = rectOuter.height() / 2 - (paintBigRect.descent() + paintBigRect.ascent()) / 2;

        float posX = (icon.getWidth() / 2);
        float posY = distanceBetweenIconAndTextbox + icon.getHeight() + offsetY;

        canvas.drawText(windString, posX, posY, paintBigRect);

        Matrix matrix = new Matrix();
        // direction is given in 16 steps, converted to degrees
        float angle = (float) (windDir / (float) 16 * 360) - 180;
        float scale = 0.3f;
        // Integer division happens before the float conversion, so an odd height loses its half
        // pixel. The halves are then shrunk by the same 0.3 factor the matrix applies, so they
        // describe the scaled arrow.
        float posHalfY = arrow.getHeight() / 2;
        float posHalfX = arrow.getWidth() / 2;

        posHalfY *= scale;
        posHalfX *= scale;

        // This is the top edge that centres the scaled arrow vertically in the box. For a 100 px
        // arrow the scaled half height is 15, so with a 16 px box it is 8 - 15 = -7, and the arrow
        // reaches above the box top.
        float iconCenterY = (rectOuter.height() / 2) - posHalfY;

        // The order matters. Scaling first means the rotation pivot, given in scaled coordinates,
        // is the centre of the shrunk arrow. The translation comes last, so rotation never moves
        // the arrow away from its target spot.
        matrix.preScale(scale, scale);
        matrix.postRotate(angle, posHalfX, posHalfY);
        float posX2 = getDIPFloat(8);
        float posY2 = icon.getHeight() + distanceBetweenIconAndTextbox + iconCenterY;

        matrix.postTranslate(posX2, posY2);
        canvas.drawBitmap(arrow, matrix, paintBigRect);
    }

    @Override
    public void setAlpha(int alpha) {

    }

    @Override
    public void setColorFilter(ColorFilter cf) {

    }

    @Override
    public int getOpacity() {
        return PixelFormat.UNKNOWN;
    }

    /**
     * DecimalFormat rounds half-even by default, so 6.5 becomes "6" and 7.5 becomes "8". A single
     * digit gets a leading space, so 5 becomes " 5".
     */
    private String getWindString(double wind) {
        String windString;
        DecimalFormat df1 = new DecimalFormat("##");
        windString = df1.format(wind);
        if (windString.length() == 1)
            windString = " " + windString;

        return windString;
    }
}
