/*
 * Describes one selectable map view: a title, an ordered overlay list, help text, and sync ids
 * whose ages drive a "last updated" label. The configuration methods return this so calls can be
 * chained. getLastupdated turns the age from getLastupdatedMinutes into Danish text.
 * showStatusAlert collects status messages from overlays marked SHOW, groups them by severity into
 * HTML and shows them in a dialog. It remembers the text on screen so the same alert is not
 * stacked twice.
 */
package dk.dalretec.customers.vd.core.content.map;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.Html;
import android.util.Log;

import dk.dalretec.customers.vd.core.App;
import dk.dalretec.customers.vd.core.R;
import dk.dalretec.customers.vd.core.content.ContentSection;
import dk.dalretec.customers.vd.core.content.map.overlays.Overlay;
import dk.dalretec.customers.vd.core.model.StatusMessage;
import dk.dalretec.customers.vd.core.model.Sync;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

public final class MapSection {

	private static final String LOG_TAG = "MapSection";
	private final List<Overlay> overlays;
	private String name;
	private String helptext;
	private String[] lastupdateIds;
	/**
	 * Holds the HTML of the dialog now showing; an empty string means no dialog is open.
	 */
	private String currentAlertMessage = "";

	public MapSection(String name) {
		this.name = name;
		this.overlays = new ArrayList<>();
	}
	
	public Iterable<Overlay> getOverlays() {
		return overlays;
	}

	public MapSection addOverlay(Overlay overlay) {
		this.overlays.add(overlay);
		return this;
	}

	public MapSection addOverlays(Collection<Overlay> overlays) {
		for (Overlay overlay : overlays) {
            addOverlay(overlay);
        }
		return this;
	}
	
	public String getTitle() {
		return this.name;
	}
	
	/**
	 * Joins the fragments with no separator, so calling it with no arguments sets an empty string.
	 */
	public MapSection helpContent(String... texts) {
		StringBuilder builder = new StringBuilder();
		for (String t : texts) {
			builder.append(t);
		}
		this.helptext = builder.toString();
		return this;
	}
	
	public String getHelpContent() {
		return this.helptext;
	}

	/**
	 * If this is never called, the ids stay null and both "last updated" methods return null.
	 */
	public MapSection lastUpdateIds(String... lastupdateIds) {
		this.lastupdateIds = lastupdateIds;
		return this;
	}
	
	/**
	 * Ages map as follows. null gives null. -1 gives "Mangler data". 0 or less gives under a
	 * minute, and 1 gives one minute. 2–59 give the count, for example 45 gives "Opdateret for 45
	 * minutter siden". 60–1439 give more than an hour, and 1440 (24·60) or more gives more than a
	 * day.
	 */
	public String getLastupdated() {
		String ret = null;

		Long mins = getLastupdatedMinutes();
		if (mins == null) {
			return null;
		} else if (mins == -1) {
			ret = "Mangler data";
		} else {
			long minutesRounded = Math.round(mins);
			if (mins <= 0) {
				ret =  "Opdateret for mindre end ét minut siden";
			} else if (mins == 1) {
				ret =  "Opdateret for ét minut siden";
			} else if (mins < 60) {
				ret =  "Opdateret for " + minutesRounded + " minutter siden";
			} else if (mins < 1440) {
				ret =  "Opdateret for mere end en time siden";
			} else{
				ret =  "Opdateret for mere end et døgn siden";
			}
		}

		return ret;
	}

	/**
	 * Throws an alert with status-information for the section
	 */
	public void showStatusAlert(Context context) {
		List<StatusMessage> messages = new ArrayList<>();

		// collect all status-messages from overlays
		for(Overlay overlay: this.overlays) {
			// Messages from overlays that aren't marked SHOW are ignored.
			if (overlay.getStatusMessageShow() == ContentSection.StatusMessageShow.SHOW) {
				messages.addAll(overlay.getStatusMessages());
			}
		}

		// construct html-string for the alerts depending on type
		String errorMessages = "", warningMessages = "", infoMessages = "" ;
		// Each message goes into the bucket for its type. Types other than ERROR, WARNING and INFO
		// are dropped.
		for (StatusMessage message : messages) {
			if (message.getMessageType() == StatusMessage.StatusMessageType.ERROR)
				errorMessages += "<ul>" + message.getMessage() + "</ul>";
			else if (message.getMessageType() == StatusMessage.StatusMessageType.WARNING)
				warningMessages += "<ul>" + message.getMessage() + "</ul>";
			else if (message.getMessageType() == StatusMessage.StatusMessageType.INFO)
				infoMessages += "<ul>" + message.getMessage() + "</ul>";
		}

		// one headed paragraph per message type
		String htmlMessage = "";
		if (!errorMessages.isEmpty())
			htmlMessage += "<p><h2>Fejl:</h2>" + errorMessages + "</p>";
		if (!warningMessages.isEmpty())
			htmlMessage += "<p><h2>Advarsel:</h2>" + warningMessages + "</p>";
		if (!infoMessages.isEmpty())
			htmlMessage += "<p><h2>Info:</h2>" + infoMessages + "</p>";

		// show alert unless the same message is already being shown
		if (!htmlMessage.isEmpty() && !htmlMessage.equals(currentAlertMessage)) {

			// Html.fromHtml renders the h2 headings and list markup as styled text.
			AlertDialog alertDialog = new AlertDialog.Builder(context).create();
			alertDialog.setMessage(Html.fromHtml(htmlMessage));
			alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, context.getResources().getText(R.string.approve), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
				}
			});
			// Clearing on dismiss lets the same message open a new dialog later.
			alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialogInterface) {
					currentAlertMessage = "";
				}
			});

			alertDialog.show();
			// Recorded after showing. A repeat call with identical HTML while this dialog is open
			// does nothing, but different HTML opens a second dialog.
			currentAlertMessage = htmlMessage;
		}
	}

	/**
	 * Returns null when there are no ids or no id has a sync, and -1 when any sync has no date.
	 * Otherwise it returns the age in minutes of the oldest sync date.
	 */
	public Long getLastupdatedMinutes() {
		if (lastupdateIds == null)
			return null;

		Date localLastUpdate = null;
		boolean hasNullSync = false;

		for (String id : lastupdateIds) {
			Sync sync = App.getInstance().getSync(id);

			Log.i(LOG_TAG, "entityId: " + id + ", " + (sync == null ? "sync was null..." : "UPDATED: " + sync.getSyncDate()));

			if (sync != null) {
				if (sync.getSyncDate() == null) {
					hasNullSync = true;
					continue;
				}
				if (localLastUpdate == null) {
					localLastUpdate = sync.getSyncDate();
					continue;
				}
				// Keeping the earliest date makes the label reflect the stalest data source.
				if (localLastUpdate.after(sync.getSyncDate())) {
					localLastUpdate = sync.getSyncDate();
				}
			}
		}
		if (localLastUpdate == null && !hasNullSync) {
			return null;
		}
		// any sync without a date means data is missing
		if (hasNullSync) {
			return -1L;
		}

		Long lastUpdateMillis = localLastUpdate.getTime();
		Date now = new Date();
		long nowMillis = now.getTime();
		long ageMillis = nowMillis - lastUpdateMillis;
		// The division is on longs, so minutes is already whole: 119,999 ms gives 1, and rounding
		// changes nothing. A sync date in the future gives a negative age, which getLastupdated
		// shows as under a minute.
		double minutes = ageMillis / (1000 * 60);
		long minutesRounded = Math.round(minutes);

		Log.i(LOG_TAG, "Last updated - minutesRounded: " + minutesRounded);
		Log.i(LOG_TAG, "------------------------------------------------------------");
		return minutesRounded;
	}

}
