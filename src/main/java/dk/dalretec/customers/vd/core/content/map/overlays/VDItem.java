package dk.dalretec.customers.vd.core.content.map.overlays;

import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.clustering.ClusterItem;

import dk.dalretec.customers.vd.core.model.GeoPointAbstractEntity;

/**
 * Wraps an entity for the cluster manager. The position is read from the entity on each call.
 */
public class VDItem<T extends GeoPointAbstractEntity> implements ClusterItem {
	private final T object;

	public VDItem(T object) {
		this.object = object;
	}

	@Override
	public LatLng getPosition() {
		return new LatLng(object.getLatitude(), object.getLongitude());
	}

	public T getObject() {
		return object;
	}
}
