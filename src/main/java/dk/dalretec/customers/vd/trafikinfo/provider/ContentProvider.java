/*
 * Sets this app's content provider authority in a static block that runs when the class loads.
 */
package dk.dalretec.customers.vd.trafikinfo.provider;

import dk.dalretec.customers.vd.core.provider.VDContentProvider;

public class ContentProvider extends VDContentProvider {

    static {
        AUTHORITY = "dk.dalretec.customers.vd.data.trafikinfo";
    }
}
