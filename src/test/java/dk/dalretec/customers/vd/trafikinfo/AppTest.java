package dk.dalretec.customers.vd.trafikinfo;

import android.content.ContentProvider;
import android.content.ContentProviderClient;
import android.content.ComponentName;
import android.content.Intent;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import dk.dalretec.customers.vd.core.App;
import dk.dalretec.customers.vd.core.VDApplication;
import dk.dalretec.customers.vd.core.provider.VDContentProvider;
import dk.dalretec.customers.vd.core.service.AbstractContentProvider;
import dk.dalretec.customers.vd.core.service.ContextualBicycleDataProvider;
import dk.dalretec.customers.vd.core.service.GeofenceHandler;
import dk.dalretec.customers.vd.core.service.sound.NotificationPlayerController;
import dk.dalretec.customers.vd.core.service.sound.SoundService;
import dk.dalretec.customers.vd.core.service.sound.SoundUtil;
import standin.server.ApiServer;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Base of the app's tests: the stand-in server up and reset, the app as the host starts it
 * (Robolectric builds TrafikinfoApplication from the manifest), and after each test the database
 * closed and the process-wide singletons cleared, as a new process would have them.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

	protected ApiServer server;
	protected SoundService soundService;

	@Before
	public void startServer() throws Exception {
		if (System.getProperty("showLog") != null) {
			ShadowLog.stream = System.out;
		}
		server = ApiServer.start();
		server.reset();
		// Static copies of the process's context and settings, as a new process would have them.
		field(SoundUtil.class, "ctx").set(null, App.getInstance().getContext());
		field(SoundUtil.class, "settings").set(null, App.getInstance().getSettings());
		// The host creates the sound service and hands its binder to whoever binds it.
		soundService = Robolectric.buildService(SoundService.class).create().get();
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
				new ComponentName(context(), SoundService.class), soundService.onBind(new Intent(context(), SoundService.class)));
	}

	@After
	public void endProcess() throws Exception {
		ContentProviderClient client = context().getContentResolver().acquireContentProviderClient(VDContentProvider.AUTHORITY);
		if (client != null) {
			ContentProvider provider = client.getLocalContentProvider();
			SQLiteDatabase db = (SQLiteDatabase) field(AbstractContentProvider.class, "mDb").get(provider);
			if (db != null) {
				db.close();
			}
			client.close();
		}
		for (String name : new String[] {"instance", "p4Areas", "sID", "bottomMenuItems", "dataFeedConfiguration", "dataFeedConfigurationIndex"}) {
			field(App.class, name).set(null, null);
		}
		field(VDApplication.class, "instance").set(null, null);
		field(NotificationPlayerController.class, "insctance").set(null, null);
		field(GeofenceHandler.class, "instance").set(null, null);
		field(ContextualBicycleDataProvider.class, "instance").set(null, null);
	}

	private static Field field(Class<?> type, String name) throws NoSuchFieldException {
		Field f = type.getDeclaredField(name);
		f.setAccessible(true);
		return f;
	}

	protected static Context context() {
		return RuntimeEnvironment.getApplication();
	}

	/** Runs the main looper and lets background work go on until the condition holds. */
	protected static void waitFor(String what, Callable<Boolean> condition) {
		waitFor(what, 15000, condition);
	}

	protected static void waitFor(String what, long millis, Callable<Boolean> condition) {
		long end = System.currentTimeMillis() + millis;
		try {
			while (!condition.call()) {
				if (System.currentTimeMillis() > end) {
					if (System.getProperty("showLog") != null) {
						for (java.util.Map.Entry<Thread, StackTraceElement[]> t : Thread.getAllStackTraces().entrySet()) {
							System.out.println("THREAD " + t.getKey().getName());
							for (StackTraceElement e : t.getValue()) {
								System.out.println("    at " + e);
							}
						}
					}
					fail("Timed out waiting for " + what);
				}
				idle(50);
				Thread.sleep(20);
			}
		} catch (RuntimeException | AssertionError e) {
			throw e;
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/** Advances the main looper's clock by the given milliseconds, running what falls due. */
	protected static void idle(long millis) {
		ShadowLooper looper = shadowOf(Looper.getMainLooper());
		looper.idleFor(java.time.Duration.ofMillis(millis));
	}

	protected static int count(Uri uri, String where, String... args) {
		Cursor c = context().getContentResolver().query(uri, null, where, args.length == 0 ? null : args, null);
		if (c == null) {
			return -1;
		}
		try {
			return c.getCount();
		} finally {
			c.close();
		}
	}
}
