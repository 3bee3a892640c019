/*
 * Stand-in for Firebase Cloud Messaging's FirebaseMessagingService, which is not served at a
 * support-library release: a plain android.app.Service. The push host (or a test) either calls
 * onMessageReceived(RemoteMessage) / onNewToken(String) on the service, or starts it with an
 * Intent: action ACTION_MESSAGING_EVENT (extras as RemoteMessage(Bundle) reads them) or
 * ACTION_NEW_TOKEN (extra EXTRA_TOKEN). Started work runs one at a time on a background thread,
 * as the real service calls its subclass off the main thread; then the start id is stopped.
 */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class FirebaseMessagingService extends Service {

    public static final String ACTION_MESSAGING_EVENT = "com.google.firebase.MESSAGING_EVENT";
    public static final String ACTION_NEW_TOKEN = "com.google.firebase.messaging.NEW_TOKEN";
    public static final String EXTRA_TOKEN = "token";

    private ExecutorService worker;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public FirebaseMessagingService() {
    }

    public void onMessageReceived(RemoteMessage message) {
    }

    public void onDeletedMessages() {
    }

    public void onNewToken(String token) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, final int startId) {
        if (worker == null) {
            worker = Executors.newSingleThreadExecutor(r -> {
                Thread t = new Thread(r, "standin-fcm");
                t.setDaemon(true);
                return t;
            });
        }
        worker.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    handle(intent);
                } catch (RuntimeException e) {
                    Log.e("FirebaseMessaging", "push handling failed", e);
                } finally {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            stopSelf(startId);
                        }
                    });
                }
            }
        });
        return START_NOT_STICKY;
    }

    private void handle(Intent intent) {
        if (intent == null) return;
        String action = intent.getAction();
        if (ACTION_NEW_TOKEN.equals(action)) {
            onNewToken(intent.getStringExtra(EXTRA_TOKEN));
        } else if (ACTION_MESSAGING_EVENT.equals(action)) {
            onMessageReceived(new RemoteMessage(intent.getExtras()));
        } else {
            Log.w("FirebaseMessaging", "unknown action " + action);
        }
    }

    @Override
    public void onDestroy() {
        if (worker != null) worker.shutdown();
        super.onDestroy();
    }
}
