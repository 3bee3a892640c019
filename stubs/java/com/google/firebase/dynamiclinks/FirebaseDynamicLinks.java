/*
 * Stand-in for Firebase Dynamic Links' FirebaseDynamicLinks, which is not served at a
 * support-library release: getDynamicLink(intent) gives a finished Task (real
 * play-services-tasks 16) whose PendingDynamicLinkData holds the intent's data Uri as the link,
 * or null when the intent carries no data, as the real one does for an intent without a link.
 */
package com.google.firebase.dynamiclinks;

import android.content.Intent;
import android.net.Uri;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public abstract class FirebaseDynamicLinks {

    private static FirebaseDynamicLinks instance;

    public static synchronized FirebaseDynamicLinks getInstance() {
        if (instance == null) instance = new FromIntentData();
        return instance;
    }

    public abstract Task<PendingDynamicLinkData> getDynamicLink(Intent intent);

    private static final class FromIntentData extends FirebaseDynamicLinks {
        @Override
        public Task<PendingDynamicLinkData> getDynamicLink(Intent intent) {
            Uri data = intent != null ? intent.getData() : null;
            if (data == null) return Tasks.forResult(null);
            return Tasks.forResult(new PendingDynamicLinkData(data, System.currentTimeMillis()));
        }
    }
}
