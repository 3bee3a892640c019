/*
 * Lists bridge and tunnel messages whose objects lie inside the visible map bounds. refreshFilter
 * turns each match into a "heading#body" string, and getItemView splits that string back into the
 * row's heading and body. The bridge and tunnel status message lists are also merged into the
 * inherited statusMessages list, with bridge messages first.
 */
package dk.dalretec.customers.vd.core.content;

import android.content.Context;

import com.google.android.gms.maps.model.LatLngBounds;

import dk.dalretec.customers.vd.core.R;
import dk.dalretec.customers.vd.core.model.Bridge;
import dk.dalretec.customers.vd.core.model.StatusMessage;
import dk.dalretec.customers.vd.core.model.Tunnel;

import java.util.ArrayList;
import java.util.List;

public class BridgeTunnelContentSection extends ContentSection<String> {
	public BridgeTunnelContentSection(Context context,
			IOpenPopup openPopupDelegate) {
		super(context, "Bro og Tunnel", openPopupDelegate);
        super.setChangeType(ChangeType.NOCHANGE);
	}

	/**
	 * Both lists must be set through their setters before refreshFilter runs, because it iterates
	 * over each of them.
	 */
	protected List<Bridge> allBridgeData;
	protected List<Tunnel> allTunnelData;

    protected List<StatusMessage> statusMessagesBridge = new ArrayList<StatusMessage>();
    protected List<StatusMessage> statusMessagesTunnel = new ArrayList<StatusMessage>();

	@Override
	public void refreshFilter(LatLngBounds box) {
		// The inherited filteredData list is reused, so it is cleared before every rebuild and
		// bridges are always listed before tunnels.
		filteredData.clear();

		for (Bridge bridge : allBridgeData) {
			if (bridge.isWithinBounds(box)) {
				// The '#' separates heading from body, so a bridge with text "Åben" becomes
				// heading "Limfjordsbroen." and body "Åben".
				filteredData.add("Limfjordsbroen." + "#" + bridge.getText());
			}
		}

		for (Tunnel tunnel : allTunnelData) {
			if (tunnel.isWithinBounds(box)) {
				// A position of "east", in any letter case, is labelled northbound, and every
				// other position, including an unexpected value, is labelled southbound.
				if (tunnel.getPosition().equalsIgnoreCase("east")) {
					filteredData.add("Limfjordstunnelen. Nordgående." + "#"
							+ tunnel.getText());
				} else {
					filteredData.add("Limfjordstunnelen. Sydgående." + "#"
							+ tunnel.getText());
				}
			}
		}
	}

	public void setAllBridgeData(List<Bridge> allBridgeData) {
		this.allBridgeData = allBridgeData;
	}

	public void setAllTunnelData(List<Tunnel> allTunnelData) {
		this.allTunnelData = allTunnelData;
	}

	@Override
	protected void getItemView(String item,
                               ContentSection.ViewHolder vh) {
		// split drops trailing empty parts, so "heading#" yields one part and the body text is
		// cleared.
		String[] itemParts = item.split("#");

		if (itemParts.length > 0) {
			vh.heading.setText(itemParts[0]);
		}

		if (itemParts.length > 1) {
			vh.body.setText(itemParts[1]);
		} else {
			vh.body.setText("");
		}
	}

	@Override
	protected int getRowViewId() {
		return R.layout.infotable_item_default;
	}

    public List<StatusMessage> getStatusMessagesBridge() {
        return statusMessagesBridge;
    }

    public void setStatusMessagesBridge(List<StatusMessage> statusMessagesBridge) {
        this.statusMessagesBridge = statusMessagesBridge;
        // statusMessages is rebuilt from both lists whichever setter is called, so it always holds
        // bridge messages followed by tunnel messages.
        this.statusMessages.clear();
        this.statusMessages.addAll(statusMessagesBridge);
        this.statusMessages.addAll(statusMessagesTunnel);
    }

    public List<StatusMessage> getStatusMessagesTunnel() {
        return statusMessagesTunnel;
    }

    public void setStatusMessagesTunnel(List<StatusMessage> statusMessagesTunnel) {
        this.statusMessagesTunnel = statusMessagesTunnel;
        this.statusMessages.clear();
        this.statusMessages.addAll(statusMessagesBridge);
        this.statusMessages.addAll(statusMessagesTunnel);
    }

}
