/*
 * Contract for objects that report a string identifier through getUniqueID.
 */
package dk.dalretec.customers.vd.core.service.sound;

public interface Playable {
    String getUniqueID();
}
