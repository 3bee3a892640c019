/*
 * Both methods have empty bodies, so calling either has no effect.
 */
package dk.dalretec.customers.vd.core.service.sound;

public class P4AutoplayListGenerator {

    public void registerReceiver() { }

    public void unregisterReceiver() { }
}
