package dk.dalretec.customers.vd.core.service.sound;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.widget.RemoteViews;

import dk.dalretec.customers.vd.core.R;
import dk.dalretec.customers.vd.core.VDApplication;
import dk.dalretec.customers.vd.core.util.StringUtils;

/**
 * The background player notification of the {@link SoundService}. There is only one: every call
 * posts or removes the notification with id R.id.notification_sound_service on the channel of
 * {@link NotificationPlayerController}. Its buttons send the service the actions named by
 * {@link SoundService#ACTION_PLAYPAUSE}, {@link SoundService#ACTION_NEXT} and
 * {@link SoundService#ACTION_CLOSE}; tapping it opens the app.
 */
public class SoundServiceNotification {

	private static final int NOTIFICATION_ID = R.id.notification_sound_service;

	private static final int REQUEST_CONTENT = 0;
	private static final int REQUEST_PLAYPAUSE = 1;
	private static final int REQUEST_NEXT = 2;
	private static final int REQUEST_CLOSE = 3;

	private SoundServiceNotification() {
	}

	/**
	 * Posts a plain player notification showing text. While the sound service runs the
	 * notification becomes its foreground notification, so playback goes on with the app in the
	 * background. NotificationPlayerController replaces it with the custom layout as soon as it
	 * has the play info.
	 *
	 * @param ongoing true if the user can't swipe the notification away (it is closed with its
	 *                close button instead)
	 * @param text    the line shown under the app name
	 * @param url     the link opened when the notification is tapped
	 */
	public static void create(Context ctx, boolean ongoing, String text, String url) {
		NotificationCompat.Builder builder = newBuilder(ctx, ongoing, url)
				.setContentTitle(ctx.getApplicationInfo().loadLabel(ctx.getPackageManager()))
				.setContentText(text);

		Notification notification = builder.build();

		// A running service shows it as its foreground notification; otherwise it is only posted.
		if (!SoundService.showAsForeground(notification)) {
			getManager(ctx).notify(NOTIFICATION_ID, notification);
		}
	}

	/**
	 * Builds, without posting, the player notification with the custom layouts: contentView from
	 * sound_service_notification and bigContentView from sound_service_notification_big. Both hold
	 * the ids playpause, notification_text and notification_time; the big one also next and
	 * notificatio_p4_logo. The caller fills the texts and icons and posts it with id
	 * R.id.notification_sound_service.
	 *
	 * @param url the link opened when the notification is tapped
	 */
	public static Notification createCutomLayoutNotification(Context ctx, String url) {
		RemoteViews contentView = new RemoteViews(ctx.getPackageName(), R.layout.sound_service_notification);
		RemoteViews bigContentView = new RemoteViews(ctx.getPackageName(), R.layout.sound_service_notification_big);

		PendingIntent playPause = serviceIntent(ctx, SoundService.ACTION_PLAYPAUSE, REQUEST_PLAYPAUSE);
		PendingIntent next = serviceIntent(ctx, SoundService.ACTION_NEXT, REQUEST_NEXT);
		PendingIntent close = serviceIntent(ctx, SoundService.ACTION_CLOSE, REQUEST_CLOSE);

		for (RemoteViews views : new RemoteViews[]{contentView, bigContentView}) {
			views.setImageViewResource(R.id.playpause, R.drawable.ic_action_play2_dark);
			views.setOnClickPendingIntent(R.id.playpause, playPause);
			views.setOnClickPendingIntent(R.id.notification_close, close);
		}
		bigContentView.setImageViewResource(R.id.next, R.drawable.ic_action_next2_dark_inactive_20);
		bigContentView.setOnClickPendingIntent(R.id.next, next);
		bigContentView.setImageViewResource(R.id.notificatio_p4_logo, R.drawable.menuicon_p4logosquare);

		NotificationCompat.Builder builder = newBuilder(ctx, true, url)
				.setCustomContentView(contentView)
				.setCustomBigContentView(bigContentView);

		Notification notification = builder.build();
		// The player draws into these two fields, so they must hold the custom views on every
		// platform version.
		notification.contentView = contentView;
		notification.bigContentView = bigContentView;
		return notification;
	}

	/**
	 * Removes the player notification, also when it is the sound service's foreground
	 * notification. Playback is not touched.
	 */
	public static void cancel(Context ctx) {
		SoundService.leaveForeground();
		getManager(ctx).cancel(NOTIFICATION_ID);
	}

	private static NotificationCompat.Builder newBuilder(Context ctx, boolean ongoing, String url) {
		createNotificationChannel(getManager(ctx));

		return new NotificationCompat.Builder(ctx, NotificationPlayerController.CHANNEL_ID)
				.setSmallIcon(R.drawable.applogo_notification)
				.setColor(ContextCompat.getColor(ctx, R.color.notification_background))
				.setContentIntent(contentIntent(ctx, url))
				// Swiping a dismissable player away closes it like its close button.
				.setDeleteIntent(serviceIntent(ctx, SoundService.ACTION_CLOSE, REQUEST_CLOSE))
				.setOngoing(ongoing)
				.setOnlyAlertOnce(true)
				.setShowWhen(false)
				.setPriority(NotificationCompat.PRIORITY_LOW)
				.setCategory(NotificationCompat.CATEGORY_TRANSPORT)
				.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
	}

	/**
	 * Tapping the player opens the app's main screen, carrying the url as the intent's data. An
	 * explicit intent is used because the bare app link ("trafikinfo://") has no path the deep link
	 * dispatcher can open.
	 */
	private static PendingIntent contentIntent(Context ctx, String url) {
		Intent intent = new Intent(ctx, VDApplication.getInstance().getMainClass());
		intent.setAction(Intent.ACTION_VIEW);
		if (!StringUtils.isEmpty(url)) {
			intent.setData(Uri.parse(url));
		}
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		return PendingIntent.getActivity(ctx, REQUEST_CONTENT, intent, PendingIntent.FLAG_UPDATE_CURRENT);
	}

	private static PendingIntent serviceIntent(Context ctx, String action, int requestCode) {
		Intent intent = new Intent(ctx, SoundService.class);
		intent.setAction(SoundService.getNotificationAction(action));
		return PendingIntent.getService(ctx, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);
	}

	private static NotificationManager getManager(Context ctx) {
		return (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	/**
	 * Same channel as NotificationPlayerController creates before it updates the player; creating
	 * an existing channel again changes nothing.
	 */
	private static void createNotificationChannel(NotificationManager manager) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel channel = new NotificationChannel(NotificationPlayerController.CHANNEL_ID,
					"PlayerNotificationChannel", NotificationManager.IMPORTANCE_LOW);
			channel.setDescription("ChannelForNotificationPlayer");
			manager.createNotificationChannel(channel);
		}
	}
}
