package dk.dalretec.customers.vd.core.model;

import android.os.Parcelable;

/**
 * This interface is used to show entities in popup.
 * All that is needed for the popup is provided here.
 */
public interface PopupEntity extends Parcelable {

    /**
     * Markup for the popup body. Places builds it as HTML text.
     */
    public String getHtmlString();
    public String getTitleStripHeading();
    public String getActionBarHeading();

}
