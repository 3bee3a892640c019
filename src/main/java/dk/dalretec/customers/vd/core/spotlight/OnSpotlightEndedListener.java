package dk.dalretec.customers.vd.core.spotlight;

/**
 * Interface definition for callback to be invoked when a Spotlight
 * ends.
 */
public interface OnSpotlightEndedListener {

    /**
     * Called when a Spotlight has ended.
     */
    void onEnded();

}
