/*
 * Supplies the cluster manager's marker looks from an Overlay: before a marker is drawn, each
 * VDItem is unwrapped to its entity and the entities go to the overlay's getIcon as a list. After
 * a single item's marker is rendered, the overlay records that entity through addToClusteredItems.
 * When the clusters change, the overlay prunes those records and resets its polyline visibility,
 * in that order, after the superclass has handled the new set.
 */
package dk.dalretec.customers.vd.core.content.map.overlays;

import android.content.Context;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.maps.android.clustering.Cluster;
import com.google.maps.android.clustering.ClusterManager;
import com.google.maps.android.clustering.view.DefaultClusterRenderer;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Cluster renderer that takes its icons from the overlay: a single item gets the overlay's icon
 * for a list of one, and a cluster the icon for all its items. Clusters are drawn from
 * minClusterSize items on.
 */
public class VDIconRendered extends DefaultClusterRenderer<VDItem> {
	private final Overlay overlay;
	private final int minClusterSize;

	public VDIconRendered(Context context, GoogleMap map, ClusterManager<VDItem> clusterManager, Overlay overlay, int minClusterSize) {
		super(context, map, clusterManager);
		this.overlay = overlay;
		this.minClusterSize = minClusterSize;
	}

	@Override
	protected boolean shouldRenderAsCluster(Cluster<VDItem> cluster) {
		// With minClusterSize 4, a group of three items is drawn as three single markers.
		return cluster.getSize() >= minClusterSize;
	}

	@Override
	protected void onBeforeClusterItemRendered(VDItem item, MarkerOptions markerOptions) {
		// A list of one lets getIcon pick the single-item icon.
		List<Object> entities = new ArrayList<>();
		entities.add(item.getObject());
		markerOptions.icon(overlay.getIcon(entities)).anchor(0.5f, 0.5f);
	}

	@Override
	protected void onBeforeClusterRendered(Cluster<VDItem> cluster, MarkerOptions markerOptions) {
		List<Object> entities = new ArrayList<>();
		for (VDItem item : cluster.getItems()) {
			entities.add(item.getObject());
		}
		markerOptions.icon(overlay.getIcon(entities)).anchor(0.5f, 0.5f);
	}

	@Override
	protected void onClusterItemRendered(VDItem item, Marker marker) {
		super.onClusterItemRendered(item, marker);
		// Runs after the superclass call, once the marker exists.
		overlay.addToClusteredItems(item.getObject());
	}

	@Override
	public void onClustersChanged(Set<? extends Cluster<VDItem>> clusters) {
		super.onClustersChanged(clusters);
		overlay.pruneClusteredItems();
		overlay.setPolylinesVisibility();
	}
}
