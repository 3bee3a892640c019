/*
 * Renders a fixed-size map marker for a bridge, drawing a bundled bridge sign image at the origin
 * only while the bridge reports itself open. A closed bridge leaves the new ARGB bitmap from the
 * base class's bitmap helper fully transparent.
 */
package dk.dalretec.customers.vd.core.content.map.drawable;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;

import dk.dalretec.customers.vd.core.R;
import dk.dalretec.customers.vd.core.model.Bridge;

public class BridgeDrawable extends VDDrawable {
	
	private static final String LOG_TAG = "BridgeDrawable";
	
	Bridge bridge;
	/**
	 * This initializer runs only after super(...) has returned, so the context field is already
	 * set when the resource is decoded.
	 */
	Bitmap bridgeIcon = BitmapFactory.decodeResource(context.getResources(), R.drawable.vejskilt_bro);
	
	public BridgeDrawable(Bridge bridge, Context context) {
		super(30, 35, context);
		this.bridge = bridge;
	}

	@Override
	public void draw(Canvas canvas) {
		Paint paintBigRect;
		if (this.bridge.isOpen()) {
			paintBigRect = new Paint();
			paintBigRect.setColor(Color.WHITE);
			paintBigRect.setStyle(Paint.Style.FILL);
			canvas.drawBitmap(this.bridgeIcon, 0, 0, paintBigRect);
		}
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
