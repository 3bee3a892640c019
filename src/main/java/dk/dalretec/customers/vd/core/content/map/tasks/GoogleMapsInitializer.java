package dk.dalretec.customers.vd.core.content.map.tasks;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;

import com.google.android.gms.maps.SupportMapFragment;

/**
 * Waits until the map fragment's view has been laid out with a size, because camera updates
 * built from bounds with only a padding need the map's size. Checks run on the main thread every
 * POLL_INTERVAL_MS. The callback also runs on the main thread: with true as soon as the view is
 * wider and taller than 0, or with false after TIMEOUT_MS when it still has no size. If the
 * fragment has lost its activity by then, there is no screen to set up and nothing is called.
 */
public class GoogleMapsInitializer {
	private static final String LOG_TAG = "GoogleMapsInitializer";
	private static final long POLL_INTERVAL_MS = 50;
	private static final long TIMEOUT_MS = 1500;

	private final SupportMapFragment mapFragment;
	private final GoogleMapsInitializerCallback callback;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private long startTime;

	public GoogleMapsInitializer(SupportMapFragment mapFragment, GoogleMapsInitializerCallback callback) {
		this.mapFragment = mapFragment;
		this.callback = callback;
	}

	/**
	 * The first check is posted, so the callback never runs inside start() itself.
	 */
	public void start() {
		startTime = SystemClock.uptimeMillis();
		handler.post(checkMapSize);
	}

	private final Runnable checkMapSize = new Runnable() {
		@Override
		public void run() {
			View view = mapFragment.getView();
			boolean hasSize = view != null && view.getWidth() > 0 && view.getHeight() > 0;
			if (hasSize) {
				finish(true);
			} else if (SystemClock.uptimeMillis() - startTime >= TIMEOUT_MS) {
				Log.w(LOG_TAG, "Map view has no size after " + TIMEOUT_MS + " ms");
				finish(false);
			} else {
				handler.postDelayed(this, POLL_INTERVAL_MS);
			}
		}
	};

	private void finish(boolean mapSizeLargerThanZero) {
		if (mapFragment.getActivity() == null) {
			Log.w(LOG_TAG, "Map fragment is no longer attached; not calling back");
			return;
		}
		callback.mapInitialized(mapSizeLargerThanZero);
	}

	public interface GoogleMapsInitializerCallback {
		void mapInitialized(boolean mapSizeLargerThanZero);
	}
}
