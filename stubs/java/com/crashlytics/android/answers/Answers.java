/*
 * Stand-in for Answers (com.crashlytics.android.answers), which is not served: getInstance()
 * always gives the one process-wide instance (never null, whether or not Fabric started it), and
 * logContentView records the events in memory for tests (getContentViews).
 */
package com.crashlytics.android.answers;

import java.util.ArrayList;
import java.util.List;

import io.fabric.sdk.android.Kit;

public class Answers extends Kit {

    private static final Answers INSTANCE = new Answers();

    private final List<ContentViewEvent> contentViews = new ArrayList<>();

    public Answers() {
    }

    public static Answers getInstance() {
        return INSTANCE;
    }

    public void logContentView(ContentViewEvent event) {
        if (event == null) throw new NullPointerException("event must not be null");
        synchronized (contentViews) {
            contentViews.add(event);
        }
    }

    /** Stand-in extra for tests: the content views logged, oldest first. */
    public List<ContentViewEvent> getContentViews() {
        synchronized (contentViews) {
            return new ArrayList<>(contentViews);
        }
    }

    /** Stand-in extra for tests: forgets the logged events. */
    public void clearForTests() {
        synchronized (contentViews) {
            contentViews.clear();
        }
    }

    @Override
    public String getIdentifier() {
        return "com.crashlytics.sdk.android:answers";
    }

    @Override
    public String getVersion() {
        return "stand-in";
    }
}
