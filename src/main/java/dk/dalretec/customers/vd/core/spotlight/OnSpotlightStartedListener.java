package dk.dalretec.customers.vd.core.spotlight;

/**
 * Interface definition for callback to be invoked when a Spotlight
 * starts.
 */
public interface OnSpotlightStartedListener {

    /**
     * Called when a Spotlight has started.
     */
    void onStarted();

}
