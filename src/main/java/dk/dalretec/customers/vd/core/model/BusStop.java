package dk.dalretec.customers.vd.core.model;

/**
 * A stop near a place, parsed from the place's stopsNearBy text. The list shows only the name.
 */
public class BusStop {

	private String name;
	private double latitude;
	private double longitude;
	private boolean enabled;

	public BusStop(String name, double latitude, double longitude, boolean enabled) {
		this.name = name;
		this.latitude = latitude;
		this.longitude = longitude;
		this.enabled = enabled;
	}

	public String getName() {
		return name;
	}
}
