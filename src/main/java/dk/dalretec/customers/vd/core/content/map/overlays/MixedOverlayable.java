/*
 * Item contract for MixedOverlay: geo type picks the drawing, mcId and syncId key map objects,
 * positions place line start caps.
 */
package dk.dalretec.customers.vd.core.content.map.overlays;

import dk.dalretec.customers.vd.core.model.Position;

import java.util.List;

public interface MixedOverlayable {
    public String getGeoType();

    public String getMcId();

    public boolean isBidirectional();

    public String getSyncId();

    public List<Position> getPositions();
}
