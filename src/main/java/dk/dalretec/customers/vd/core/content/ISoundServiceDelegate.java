/*
 * Lets the caller ask for the id that is currently playing, as a String.
 */
package dk.dalretec.customers.vd.core.content;

public interface ISoundServiceDelegate {

    public String getCurrentPlayingId();
}
