package dk.dalretec.customers.vd.core.model;

import android.content.Intent;

/**
 * Indicate that the entity has an object that can be shown in an actionpopup
 */
public interface ActionPopup
{
    /**
     * Implementers supply the intent to launch and the title shown for it.
     */
    public Intent getAction();

    public String getActionTitle();
}
