/*
 * Models a ferry line at a geographic point, with company, sailing time, region, terminal and
 * departures, converting between a SQLite row, ContentValues, sync JSON and an Android Parcel.
 * Departures are stored only as raw JSON text in departureString. getDepartures parses that text
 * on demand into FerryDeparture objects and keeps the result. getNextDeparture, isAllOk, the icon
 * getters and getHtmlString all read through that list, and isAllOk chooses between the normal and
 * problem icons. Location and cached distance come from GeoPointAbstractEntity and also travel
 * through the parcel.
 */
package dk.dalretec.customers.vd.core.model;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.BaseColumns;

import dk.dalretec.customers.vd.core.R;
import dk.dalretec.customers.vd.core.provider.VDContentProvider;
import dk.dalretec.customers.vd.core.util.JSONUtil;
import dk.dalretec.customers.vd.core.util.StringUtils;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("SimpleDateFormat")
public class Ferry extends GeoPointAbstractEntity<Ferry> implements PopupEntity {

	private static final String LOG_TAG = "Ferry";
	private static final long serialVersionUID = 1L;

	public static final String ENTITYNAME = "ferry";

	public static final Uri CONTENT_URI = Uri.parse("content://" + VDContentProvider.AUTHORITY + "/" + ENTITYNAME);

	public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.vd." + ENTITYNAME;

	/**
	 * Column names and zero-based indexes for the ferry table; each *_COLUMN must match the
	 * column's position in CREATETABLE because buildFromCursor reads by index.
	 */
	public static final class CP implements BaseColumns {
		public static final String FERRYCOMPANY = "ferrycompany";
		public static final String FERRYCOMPANYURL = "ferrycompanyurl";
		public static final String FERRYLINE = "ferryline";
		public static final String FERRYSAILINGTIME = "ferrysailingtime";
		public static final String REGION = "region";
		public static final String TERMINAL = "terminal";
		public static final String DEPARTURES = "departures";
		public static final String LATITUDE = "latitude";
		public static final String LONGITUDE = "longitude";

		public static final int ID_COLUMN = 0;
		public static final int FERRYCOMPANY_COLUMN = 1;
		public static final int FERRYCOMPANYURL_COLUMN = 2;
		public static final int FERRYLINE_COLUMN = 3;
		public static final int FERRYSAILINGTIME_COLUMN = 4;
		public static final int REGION_COLUMN = 5;
		public static final int TERMINAL_COLUMN = 6;
		public static final int DEPARTURES_COLUMN = 7;
		public static final int LATITUDE_COLUMN = 8;
		public static final int LONGITUDE_COLUMN = 9;

		/**
		 * FERRYSAILINGTIME, LATITUDE and LONGITUDE are REAL; DEPARTURES keeps the departures as
		 * JSON text.
		 */
		public static final String CREATETABLE = "CREATE TABLE " + ENTITYNAME + " (" + _ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +

		FERRYCOMPANY + " TEXT, " + FERRYCOMPANYURL + " TEXT, " + FERRYLINE + " TEXT, " + FERRYSAILINGTIME + " REAL, " + REGION
				+ " TEXT, " + TERMINAL + " TEXT, " + DEPARTURES + " TEXT, " + LATITUDE + " REAL, " + LONGITUDE + " REAL" +

				");";

		public static final String DROPTABLE = "DROP TABLE IF EXISTS " + ENTITYNAME + ";";
	}

	private String ferryCompany = "";
	private String ferryCompanyUrl = "";
	private String ferryLine = "";
	private double ferrySailingTime = 0.0;
	private String region = "";
	private String terminal = "";
	private String departureString = "";
	/**
	 * Parsed form of departureString, filled on demand by getDepartures; an empty list means
	 * either not parsed yet or nothing to parse.
	 */
	private List<FerryDeparture> departures = new ArrayList<FerryDeparture>();

	public Ferry() {

	}

	/**
	 * Reads fields in exactly the order writeToParcel writes them, including the already parsed
	 * departure list and the cached distance.
	 */
	private Ferry(Parcel in) {
		departures = new ArrayList<FerryDeparture>();
		FerryDeparture departure = new FerryDeparture();
		ferryCompany = in.readString();
		ferryCompanyUrl = in.readString();
		ferryLine = in.readString();
		ferrySailingTime = in.readDouble();
		region = in.readString();
		terminal = in.readString();
		departureString = in.readString();
		departures = new ArrayList<FerryDeparture>();
		in.readList(departures, null);
		latitude = in.readDouble();
		longitude = in.readDouble();
		this.distance = in.readDouble();
	}

	@Override
	public String getEntityName() {
		return ENTITYNAME;
	}

	@Override
	public Uri getContentUri() {
		return CONTENT_URI;
	}

	@Override
	public String getContentType() {
		return CONTENT_TYPE;
	}

	@Override
	public String getCreateTable() {
		return CP.CREATETABLE;
	}

	@Override
	public String getDropTable() {
		return CP.DROPTABLE;
	}

	@Override
	public String getHtmlString() {
		String result = "";
		// sailing time is given in minutes, shown as hh:mm
		int minutesRest = Double.valueOf(getFerrySailingTime()).intValue() % 60;
		// Example: 95 minutes gives minutesRest 35 and hours (95 - 35) / 60 = 1, shown as 01:35;
		// fractions of a minute are dropped by intValue.
		int hours = (Double.valueOf(getFerrySailingTime()).intValue() - minutesRest) / 60;
		DecimalFormat twoDigits = new DecimalFormat("00");
		result += "<p>Overfartstid: " + twoDigits.format(hours) + ":" + twoDigits.format(minutesRest) + " </p>";

		SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy");
		SimpleDateFormat connectionDf = new SimpleDateFormat("HH:mm");

		// Departures are walked in list order, and a date heading is emitted whenever the
		// dd-MM-yyyy date, formatted in the default time zone, differs from the previous one;
		// unsorted departures can therefore repeat a heading.
		String curDate = null;
		for (FerryDeparture departure : getDepartures()) {
			String tmpDate = sdf.format(departure.getDepartureTime());
			if (!tmpDate.equals(curDate)) {
				curDate = tmpDate;
				result += "<p><b>Afg. " + curDate + "</b></p>";
			}

			// Statuses not matched below, including NORMAL, show as normal operation; all matching
			// ignores case.
			String statusText = "Normal drift";
			if (departure.getStatusCode().equalsIgnoreCase("CANCELLED")) {
				statusText = "<font color='#FF0000'>Aflyst</font>";
			}
			else if (departure.getStatusCode().equalsIgnoreCase("DELAYED")) {
				statusText = "<font color='#FF0000'>Forsinket</font>";
			}

			if (departure.getStatusCode().equalsIgnoreCase("NORESERVATION")) {
				statusText = "<font color='#FF0000'>Reservation ikke mulig</font>";
			}

			result += "<p>" + connectionDf.format(departure.getDepartureTime()) + ": " + statusText + "</p>";
		}

		return result;
	}

	@Override
	public String getTitleStripHeading() {
		return getFerryLine();
	}

	@Override
	public String getActionBarHeading() {
		return "Færger";
	}

	@Override
	public Ferry buildFromCursor(Cursor cursor) {
		Ferry ferry = new Ferry();

		ferry.setId(cursor.getLong(CP.ID_COLUMN));

		ferry.setFerryCompany(cursor.getString(CP.FERRYCOMPANY_COLUMN));
		ferry.setFerryCompanyUrl(cursor.getString(CP.FERRYCOMPANYURL_COLUMN));
		ferry.setFerryLine(cursor.getString(CP.FERRYLINE_COLUMN));
		ferry.setFerrySailingTime(cursor.getDouble(CP.FERRYSAILINGTIME_COLUMN));
		ferry.setRegion(cursor.getString(CP.REGION_COLUMN));
		ferry.setTerminal(cursor.getString(CP.TERMINAL_COLUMN));
		// Only the JSON text is loaded here; getDepartures parses it on first use.
		ferry.setDepartureString(cursor.getString(CP.DEPARTURES_COLUMN));
		ferry.setLatitude(cursor.getDouble(CP.LATITUDE_COLUMN));
		ferry.setLongitude(cursor.getDouble(CP.LONGITUDE_COLUMN));
		return ferry;
	}

	/**
	 * Declares no required keys, so checkFields receives an empty map for ferries.
	 */
	private final Map<String, Class> requiredFields = new HashMap<String, Class>() {
	};

	@Override
	public Ferry buildFromJSON(JSONObject jsonObject) throws JSONException {
		// Stays null if checkFields fails; otherwise a Ferry with a null id is filled from keys
		// that are present, and departures are kept as text rather than parsed.
		Ferry ferry = null;
		if (JSONUtil.checkFields(jsonObject, requiredFields, ENTITYNAME)) {
			ferry = new Ferry();
			ferry.setId(null);
			if (jsonObject != null) {
				try {
					if (jsonObject.has("ferryCompany")) {
						ferry.setFerryCompany(jsonObject.getString("ferryCompany"));
					}
					if (jsonObject.has("ferryCompanyUrl")) {
						ferry.setFerryCompanyUrl(jsonObject.getString("ferryCompanyUrl"));
					}
					if (jsonObject.has("ferryLine")) {
						ferry.setFerryLine(jsonObject.getString("ferryLine"));
					}
					if (jsonObject.has("ferrySailingTime")) {
						ferry.setFerrySailingTime(jsonObject.getDouble("ferrySailingTime"));
					}
					if (jsonObject.has("region")) {
						ferry.setRegion(jsonObject.getString("region"));
					}
					if (jsonObject.has("terminal")) {
						ferry.setTerminal(jsonObject.getString("terminal"));
					}
					if (jsonObject.has("departures")) {
						ferry.setDepartureString(jsonObject.getString("departures"));
					}
					if (jsonObject.has("latitude")) {
						ferry.setLatitude(jsonObject.getDouble("latitude"));
					}
					if (jsonObject.has("longitude")) {
						ferry.setLongitude(jsonObject.getDouble("longitude"));
					}
				} catch (JSONException e) {
					// A type error skips the remaining keys, but the partly filled Ferry is still
					// returned.
					e.printStackTrace();
				}
			}
		}
		return ferry;
	}

	@Override
	public ContentValues getContentValues() {
		ContentValues entry = new ContentValues();

		// The id is only put when set, so JSON-built ferries leave _ID out; departures are saved
		// as departureString, not as the parsed list.
		if (getId() != null) {
			entry.put(CP._ID, getId());
		}
		entry.put(CP.FERRYCOMPANY, getFerryCompany());
		entry.put(CP.FERRYCOMPANYURL, getFerryCompanyUrl());
		entry.put(CP.FERRYLINE, getFerryLine());
		entry.put(CP.FERRYSAILINGTIME, getFerrySailingTime());
		entry.put(CP.LATITUDE, getLatitude());
		entry.put(CP.LONGITUDE, getLongitude());
		entry.put(CP.REGION, getRegion());
		entry.put(CP.TERMINAL, getTerminal());
		entry.put(CP.DEPARTURES, getDepartureString());
		return entry;
	}

	public String getFerryCompany() {
		return ferryCompany;
	}

	public void setFerryCompany(String ferryCompany) {
		this.ferryCompany = ferryCompany;
	}

	public String getFerryCompanyUrl() {
		return ferryCompanyUrl;
	}

	public void setFerryCompanyUrl(String ferryCompanyUrl) {
		this.ferryCompanyUrl = ferryCompanyUrl;
	}

	public String getFerryLine() {
		return ferryLine;
	}

	public void setFerryLine(String ferryLine) {
		this.ferryLine = ferryLine;
	}

	public double getFerrySailingTime() {
		return ferrySailingTime;
	}

	public void setFerrySailingTime(double ferrySailingTime) {
		this.ferrySailingTime = ferrySailingTime;
	}

	public String getRegion() {
		return region;
	}

	public void setRegion(String region) {
		this.region = region;
	}

	public String getTerminal() {
		return terminal;
	}

	public void setTerminal(String terminal) {
		this.terminal = terminal;
	}

	public String getDepartureString() {
		return departureString;
	}

	public void setDepartureString(String departureString) {
		this.departureString = departureString;
	}

	public List<FerryDeparture> getDepartures() {
		// Returns the cached list when it has entries; otherwise it parses departureString, where
		// each element needs statusCode and departureTime. A later setDepartureString does not
		// replace a non-empty cached list, and a string that parses to nothing is parsed again on
		// every call.
		if (!this.departures.isEmpty()) {
			return this.departures;
		}
		else {
			this.departures = new ArrayList<FerryDeparture>();
			if (StringUtils.isEmpty(this.departureString)) {
				return this.departures;
			}

			try {
				JSONArray ja = new JSONArray(this.departureString);
				for (int i = 0; i < ja.length(); i++) {
					JSONObject jo = ja.getJSONObject(i);
					FerryDeparture departure = new FerryDeparture();
					departure.setStatusCode(jo.getString("statusCode"));
					departure.setDepartureTime(getDateFromLong(jo.getLong("departureTime")));
					departures.add(departure);
				}
			} catch (JSONException e) {
				// A malformed element stops parsing; departures added before it are kept and
				// returned.
				e.printStackTrace();
			}
			return departures;
		}
	}

	/**
	 * Returns the first departure in list order whose isDone is false, or null when none remains
	 * or the list is empty.
	 */
	public FerryDeparture getNextDeparture() {
		List<FerryDeparture> departures = this.getDepartures();
		for (FerryDeparture departure : departures) {
			if (!departure.isDone()) {
				return departure;
			}
		}
		return null;
	}

	/**
	 * False only when some departure has a status other than NORMAL (ignoring case), is not done
	 * and leaves before the 24-hour mark; an empty list gives true. Example: a DELAYED departure
	 * two days away still counts as all ok.
	 */
	public boolean isAllOk() {
		List<FerryDeparture> departures = this.getDepartures();
		// 24 hours ahead of now: 60 * 60 * 24 * 1000 = 86,400,000 ms.
		Date futureDate = new Date(new Date().getTime() + (60 * 60 * 24 * 1000));
		for (FerryDeparture departure : departures) {
			if (!departure.getStatusCode().equalsIgnoreCase("NORMAL")) {
				if (!departure.isDone()) {
					if (departure.getDepartureTime().before(futureDate)) {
						return false;
					}
				}
			}
		}
		return true;
	}

	/**
	 * Icon that ignores departure status, unlike getIconResource.
	 */
	public int getBaseIconResource() {
		return R.drawable.ferry_large;
	}

	public int getIconResource() {
		// Each call re-runs isAllOk, so the chosen icon follows the current time.
		if (this.isAllOk()) {
			return R.drawable.ferry_large;
		}
		else {
			return R.drawable.ferry_problem_large;
		}
	}

	public int getHeroIconResource() {
		if (this.isAllOk()) {
			return R.drawable.ferry;
		}
		else {
			return R.drawable.ferry_problem;
		}
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Write order must match the private Parcel constructor; the parsed departures are sent
		// alongside their source string.
		dest.writeString(ferryCompany);
		dest.writeString(ferryCompanyUrl);
		dest.writeString(ferryLine);
		dest.writeDouble(ferrySailingTime);
		dest.writeString(region);
		dest.writeString(terminal);
		dest.writeString(departureString);
		dest.writeList(departures);
		dest.writeDouble(latitude);
		dest.writeDouble(longitude);
		dest.writeDouble(distance);
	}

	public static Parcelable.Creator<Ferry> CREATOR = new Parcelable.Creator<Ferry>() {
		public Ferry createFromParcel(Parcel source) {
			return new Ferry(source);
		}

		public Ferry[] newArray(int size) {
			return new Ferry[size];
		}
	};
}
