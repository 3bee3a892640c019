/*
 * Draws a map marker image: a bitmap icon with a white, black-outlined box below it that holds a
 * count. The count is shown as the exact number or as a bucketed "+N" label. draw() depends on the
 * icon bitmap and the resource dimension for the font size, and it reads them again on every call.
 * Nothing is cached between draws.
 */
package dk.dalretec.customers.vd.core.content.map.drawable;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;

import dk.dalretec.customers.vd.core.R;

import java.text.DecimalFormat;

/**
 * Drawable for Webcam-icon
 */
public class WebcamDrawable extends VDDrawable
{
	/**
	 * Drawn at the canvas origin. Its width and height set where the box and the text go, so it
	 * must be non-null before draw() runs.
	 */
	private Bitmap icon;
	/**
	 * Raw count. It goes through getNumberString each time it is drawn, so the stored value is
	 * never the label itself.
	 */
	private int numOfIcons;
	
	/**
	 * Create WebcamDrawable
	 * @param icon - icon to be drawn
	 * @param numOfIcons - number shown in the box below the icon
	 * @param ctx - context used for resources
	 */
	public WebcamDrawable(Bitmap icon, int numOfIcons, Context ctx) 
	{
		// The sizes and context go to VDDrawable. context and the getDIP helpers used in draw()
		// come from there.
		super(40,25, ctx);
		this.icon = icon;
		this.numOfIcons = numOfIcons;
	}

	@Override
	public void draw(Canvas canvas) 
	{
		// The box spans the full icon width. It sits 2 dp below the icon and is 16 dp tall,
		// running from icon height + 2 dp to icon height + 18 dp.
		RectF rectOuter = new RectF(0, icon.getHeight() + getDIPInt(2), icon.getWidth(), icon.getHeight() + getDIPInt(18));
        Paint paintBigRect = new Paint();
        paintBigRect.setColor(Color.WHITE);
        paintBigRect.setStyle(Paint.Style.FILL);
        
        canvas.drawRect(rectOuter, paintBigRect);
        // One Paint is reused for every step. The white fill goes first so the 2 px black stroke
        // drawn over it stays visible as the border.
        paintBigRect.setColor(Color.BLACK);
        paintBigRect.setStyle(Paint.Style.STROKE);
        paintBigRect.setStrokeWidth(2);
        paintBigRect.setAntiAlias(true);
        canvas.drawRect(rectOuter, paintBigRect);
        
        // The bitmap is drawn with the stroke-style paint. Style has no effect on bitmaps, so only
        // the anti-alias flag carries over.
        canvas.drawBitmap(icon, 0, 0, paintBigRect);
        
        paintBigRect.setTypeface(Typeface.DEFAULT_BOLD);
        paintBigRect.setColor(Color.BLACK);
        paintBigRect.setStyle(Paint.Style.FILL);
        
        // The text size comes from a dimension resource, so it follows the device density.
        int windtempfontsize = context.getResources().getDimensionPixelSize(R.dimen.windtempfont);
        
        paintBigRect.setTextSize(windtempfontsize);
        Rect windTextRect = new Rect();
        paintBigRect.getTextBounds(getNumberString(numOfIcons), 0, 0, windTextRect);
        float offsetY = 0;
        // centre the number horizontally below the icon
        canvas.drawText(getNumberString(numOfIcons), icon.getWidth()/2 - (paintBigRect.measureText(getNumberString(numOfIcons))/2), icon.getHeight() + getDIPFloat(15) + offsetY, paintBigRect);
	}

	@Override
	public void setAlpha(int alpha) {

	}

	@Override
	public void setColorFilter(ColorFilter cf) 
	{

	}

	@Override
	public int getOpacity() 
	{
		return PixelFormat.UNKNOWN;
	}
	
	/**
	 * Rounds to a whole number with "##", which uses no grouping. A value strictly inside a bucket
	 * is then replaced by that bucket's lower bound with a plus sign: 35 becomes "+20", 150
	 * becomes "+100" and 7 stays "7". Values exactly on a bound, such as 20 or 500, are not caught
	 * by any strict comparison and are shown as plain numbers.
	 */
	private String getNumberString(int num)
	{
		DecimalFormat df1 = new DecimalFormat("##");
		String numString = df1.format(num);
		if(num > 10 && num < 20)
			numString = "+10";
		else if(num > 20 && num < 50)
			numString = "+20";			
		else if(num > 50 && num < 100)
			numString = "+50";
		else if(num > 100 && num < 200)
			numString = "+100";
		else if(num > 200 && num < 500)
			numString = "+200";
		else if(num > 500 && num < 1000)
			numString = "+500";
		else if(num > 1000)
			numString = "+1000";	
		
		return numString;
	}

}
