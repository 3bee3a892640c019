/*
 * Declares three public no-argument methods whose bodies are empty, so calling them changes no
 * state.
 */
package dk.dalretec.customers.vd.core.service.sound;

public class VDAutoplayListGenerator {
    public void registerReceiver() {}

    public void unregisterReceiver() {
    }

    public void boundsUpdated(){

    }
}
