package dk.dalretec.customers.vd.core.spotlight;

/**
 * Interface definition for callback to be invoked when a Target state changed
 * from passive to active or from active to passive.
 */
public interface OnTargetStateChangedListener<T extends Target> {

    /**
     * Called when an {@link Target} changed from
     * passive to active.
     *
     * @param target The corresponding {@link Target}
     */
    void onStarted(T target);

    /**
     * Called when an {@link Target} changed from
     * active to passive.
     *
     * @param target The corresponding {@link Target}
     */
    void onEnded(T target);

}
