package dk.dalretec.customers.vd.core.model;

import java.io.Serializable;
import java.util.Date;

/**
 * One departure of a ferry route. It is a field of the Serializable Ferry and is parcelled as a
 * Serializable list element, so it must stay Serializable.
 */
public class FerryDeparture implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * "NORMAL", "DELAYED", "CANCELLED" or "NORESERVATION".
	 */
	private String statusCode = "";
	private Date departureTime;

	public FerryDeparture() {
	}

	public String getStatusCode() {
		return statusCode;
	}

	public void setStatusCode(String statusCode) {
		this.statusCode = statusCode;
	}

	public Date getDepartureTime() {
		return departureTime;
	}

	public void setDepartureTime(Date departureTime) {
		this.departureTime = departureTime;
	}

	/**
	 * A departure is done once its time lies before now. Without a time it counts as done, so it
	 * is never offered as the next departure.
	 */
	public boolean isDone() {
		if (departureTime == null) {
			return true;
		}
		return departureTime.before(new Date());
	}
}
