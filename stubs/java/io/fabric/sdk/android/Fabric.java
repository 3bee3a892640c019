/*
 * Stand-in for Fabric's Fabric (io.fabric.sdk.android), which is not served: with(context, kits)
 * starts the kits once (the first call wins, as with the real one) and keeps them; nothing is sent
 * anywhere.
 */
package io.fabric.sdk.android;

import android.content.Context;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class Fabric {

    private static Fabric singleton;

    private final Context context;
    private final List<Kit> kits;

    private Fabric(Context context, List<Kit> kits) {
        this.context = context;
        this.kits = Collections.unmodifiableList(kits);
    }

    public static Fabric with(Context context, Kit... kits) {
        if (context == null) throw new IllegalArgumentException("Context must not be null.");
        synchronized (Fabric.class) {
            if (singleton == null) {
                Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
                singleton = new Fabric(app, new ArrayList<>(Arrays.asList(kits)));
                for (Kit k : singleton.kits) k.initialize(app);
            }
            return singleton;
        }
    }

    public static synchronized boolean isInitialized() {
        return singleton != null;
    }

    @SuppressWarnings("unchecked")
    public static synchronized <T extends Kit> T getKit(Class<T> type) {
        if (singleton == null) return null;
        for (Kit k : singleton.kits) {
            if (type.isInstance(k)) return (T) k;
        }
        return null;
    }

    /** Stand-in extra for tests: the kits started, or empty before with(). */
    public static synchronized List<Kit> getKits() {
        return singleton == null ? Collections.<Kit>emptyList() : singleton.kits;
    }

    /** Stand-in extra for tests: forgets the set-up so the next with() starts afresh. */
    public static synchronized void resetForTests() {
        singleton = null;
    }

    public Context getContext() {
        return context;
    }
}
