package dk.dalretec.customers.vd.core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.os.Build;
import android.util.Log;

import java.util.HashSet;
import java.util.Set;

/**
 * One process-wide registry of global broadcast receivers. Receivers are registered on the
 * application context, so an activity may register with getInstance(this) and a later caller may
 * unregister with getInstance(App.getInstance().getContext()); both reach the same instance.
 * Registering a receiver twice keeps the first registration, and unregistering a receiver that is
 * not registered does nothing.
 */
public class ReceiverManager {

	private static final String LOG_TAG = "ReceiverManager";

	private static ReceiverManager instance;

	private final Context context;
	private final Set<BroadcastReceiver> receivers = new HashSet<BroadcastReceiver>();

	private ReceiverManager(Context context) {
		this.context = context;
	}

	/**
	 * The instance is bound to the application context of the given context. A process has one
	 * application, so every caller gets the same instance; only a new application (as in a test
	 * run that creates one per test) gets a new, empty one.
	 */
	public static synchronized ReceiverManager getInstance(Context context) {
		Context appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
		if (instance == null || instance.context != appContext) {
			instance = new ReceiverManager(appContext);
		}
		return instance;
	}

	/**
	 * Registers for global broadcasts, both from the system and from this app (for example the
	 * location broadcast sent with Context.sendBroadcast).
	 */
	public synchronized void registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
		if (receiver == null || filter == null) {
			return;
		}
		if (receivers.contains(receiver)) {
			Log.d(LOG_TAG, "Receiver already registered: " + receiver);
			return;
		}
		if (Build.VERSION.SDK_INT >= 33) {
			context.registerReceiver(receiver, filter, Context.RECEIVER_EXPORTED);
		} else {
			context.registerReceiver(receiver, filter);
		}
		receivers.add(receiver);
	}

	/**
	 * Unknown receivers are ignored.
	 */
	public synchronized void unregisterReceiver(BroadcastReceiver receiver) {
		if (receiver == null || !receivers.remove(receiver)) {
			return;
		}
		try {
			context.unregisterReceiver(receiver);
		} catch (IllegalArgumentException e) {
			Log.w(LOG_TAG, "Receiver was not registered with the system: " + receiver, e);
		}
	}
}
