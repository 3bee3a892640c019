/*
 * Static helpers for a road-traffic app: Danish display text for event times, ages, distances and
 * time-limit JSON; mapping numeric traffic event codes to map sign drawables and their selected,
 * cluster and push variants; sorting and lookup of menu and content items; reading raw resources,
 * files and the Traffic content provider; and HTTPS calls that return JSON. getIconnameResourceId
 * is the root of every icon-related method, which derive names, variants and importance values
 * from its result. The static sslContext is shared by all HTTPS calls, built on first use from
 * bundled certificates and reused afterwards. executeHttp and executeSimpleHttpsPost both pass
 * responses through resultToJSON, so a returned object carries the HTTP status under
 * RESPONSE_CODE.
 */
package dk.dalretec.customers.vd.core.util;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.firebase.perf.FirebasePerformance;
import com.google.firebase.perf.metrics.Trace;
import com.google.firebase.perf.network.FirebasePerfUrlConnection;

import dk.dalretec.customers.vd.core.App;
import dk.dalretec.customers.vd.core.R;
import dk.dalretec.customers.vd.core.content.BridgeTunnelContentSection;
import dk.dalretec.customers.vd.core.content.BusContentSection;
import dk.dalretec.customers.vd.core.content.ContentSection;
import dk.dalretec.customers.vd.core.content.FerryContentSection;
import dk.dalretec.customers.vd.core.content.LocalTrainContentSection;
import dk.dalretec.customers.vd.core.content.MetroContentSection;
import dk.dalretec.customers.vd.core.content.RoadworkContentSection;
import dk.dalretec.customers.vd.core.content.STrainContentSection;
import dk.dalretec.customers.vd.core.content.TrafficContentSection;
import dk.dalretec.customers.vd.core.content.TrainContentSection;
import dk.dalretec.customers.vd.core.content.TrimRouteContentSection;
import dk.dalretec.customers.vd.core.content.TwitterContentSection;
import dk.dalretec.customers.vd.core.content.WebCamContentSection;
import dk.dalretec.customers.vd.core.content.WindTemperatureContentSection;
import dk.dalretec.customers.vd.core.model.BottomMenuItem;
import dk.dalretec.customers.vd.core.model.RoadWork;
import dk.dalretec.customers.vd.core.model.Traffic;
import dk.dalretec.customers.vd.core.service.HttpUtil;

import java.io.BufferedInputStream;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class Util {

	/**
	 * Keys used in the JSON objects the HTTP helpers return (status code and wrapped non-object
	 * payload) and, for BROADCAST_MESSAGE, the intent extra that sendBroadcastMessage fills.
	 */
	public static final String RESPONSE_CODE = "responseCode";
	public static final String BROADCAST_MESSAGE = "message";
	public static final String DATA = "data";

	public static final String LOG_TAG = Util.class.getCanonicalName();
	/**
	 * Built lazily by setSslSocketFactory under the class lock and then reused for every HTTPS
	 * connection; it stays null while creation fails.
	 */
	public static SSLContext sslContext = null;

	/**
	 * Maps each plain map sign returned by getIconnameResourceId to its cluster drawable;
	 * getClusterIconnameResourceId returns -1 for any icon not listed here. The anonymous subclass
	 * with an instance initializer fills the map once, when the class is loaded.
	 */
	private static final Map<Integer, Integer> iconToClusterIconMap = new HashMap<Integer, Integer>() {
		{
			put(R.drawable.roadsign_trafikmelding, R.drawable.roadsign_trafikmelding_cluster);
			put(R.drawable.roadsign_trafikmelding_future, R.drawable.roadsign_trafikmelding_future_cluster);
			put(R.drawable.roadsign_koe, R.drawable.roadsign_ko_cluster);
			put(R.drawable.roadsign_glat_vej, R.drawable.roadsign_glatvej_cluster);
			put(R.drawable.roadsign_vind, R.drawable.roadsign_vind_cluster);
			put(R.drawable.roadsign_vejarbejde, R.drawable.roadsign_vejarbejde_cluster);
			put(R.drawable.roadsign_vejarbejde_future, R.drawable.roadsign_vejarbejde_future_cluster);
			put(R.drawable.roadsign_spaerret_haendelse, R.drawable.roadsign_trafikmelding_spaerret_cluster);
			put(R.drawable.roadsign_spaerret_haendelse_future, R.drawable.roadsign_trafikmelding_spaerret_future_cluster);
			put(R.drawable.roadsign_spaerret_vejarbejde, R.drawable.roadsign_vejarbejde_spaerret_cluster);
			put(R.drawable.roadsign_spaerret_vejarbejde_future, R.drawable.roadsign_vejarbejde_spaerret_future_cluster);
		}
	};

	/**
	 * Same shape as the cluster map but for the highlighted variant, read by
	 * getSelectedIconnameResourceId; this map also has an entry for the snow sign.
	 */
	private static final Map<Integer, Integer> iconToSelectedIconMap = new HashMap<Integer, Integer>() {
		{
			put(R.drawable.roadsign_trafikmelding, R.drawable.roadsign_trafikmelding_selected);
			put(R.drawable.roadsign_trafikmelding_future, R.drawable.roadsign_trafikmelding_future_selected);
			put(R.drawable.roadsign_koe, R.drawable.roadsign_koe_selected);
			put(R.drawable.roadsign_glat_vej, R.drawable.roadsign_glat_vej_selected);
			put(R.drawable.roadsign_vind, R.drawable.roadsign_vind_selected);
			put(R.drawable.roadsign_sne, R.drawable.roadsign_sne_selected);
			put(R.drawable.roadsign_vejarbejde, R.drawable.roadsign_vejarbejde_selected);
			put(R.drawable.roadsign_vejarbejde_future, R.drawable.roadsign_vejarbejde_future_selected);
			put(R.drawable.roadsign_spaerret_haendelse, R.drawable.roadsign_spaerret_haendelse_selected);
			put(R.drawable.roadsign_spaerret_haendelse_future, R.drawable.roadsign_spaerret_haendelse_future_selected);
			put(R.drawable.roadsign_spaerret_vejarbejde, R.drawable.roadsign_spaerret_vejarbejde_selected);
			put(R.drawable.roadsign_spaerret_vejarbejde_future, R.drawable.roadsign_spaerret_vejarbejde_future_selected);
		}
	};


	/**
	 * Passes the same bounds to every section, so each one refreshes its own filter against the
	 * given box.
	 */
	public static void refreshContentSectionFilters(List<ContentSection> contentSections, LatLngBounds box) {
		for (ContentSection contentSection : contentSections) {
			contentSection.refreshFilter(box);
		}
	}

	/**
	 * Picks one Danish status line. Roadwork with both dates set shows the start if it lies ahead,
	 * otherwise the expected end. Any other event shows a future start if there is one, else how
	 * long ago it was last updated, using createdTime when updatedTime is null, so at least one of
	 * the two must be non-null in that case.
	 */
	public static String getIntelligentEventText(Date durationTimeFrom, Date durationTimeTo, Date updatedTime, Date createdTime, boolean isRoadwork) {
		Date now = new Date();
		String timeString = "";
		if (durationTimeFrom != null && durationTimeTo != null && isRoadwork) {
			if(durationTimeFrom.after(now)) {
				timeString = "Starter " + Util.getIntelligentDate(durationTimeFrom);
			} else {
				timeString = "Forventes afsluttet " + Util.getIntelligentDate(durationTimeTo);
			}
		} else {
			if (durationTimeFrom != null && durationTimeFrom.after(now)) {
				timeString = "Starter " + Util.getIntelligentDate(durationTimeFrom);
			} else {
				Date lastUpdate = updatedTime;
				if (lastUpdate == null) {
					lastUpdate = createdTime;
				}

				// milliseconds / 60000 is long division, so minutes is already whole before
				// rounding; 150000 ms gives 2 and the text "Opdateret for 2 minutter siden".
				long milliseconds = now.getTime() - lastUpdate.getTime();
				double minutes = milliseconds / (60 * 1000);

				long minutesRounded = Math.round(minutes);

				// Under an hour shows minutes; the day test comes before the hour test because any
				// age above a day is also above an hour.
				if (milliseconds < 60 * 60 * 1000) {
					timeString = "Opdateret for " + minutesRounded + " minutter siden";
				} else if (milliseconds > 24 * 60 * 60 * 1000) {
					timeString = "Opdateret for mere end et døgn siden";
				} else if (milliseconds > 60 * 60 * 1000) {
					timeString = "Opdateret for mere end en time siden";
				}

			}
		}
		return timeString;
	}

	/**
	 * Builds the period text for an event. For roadwork the start line, present only when the
	 * start is in the future, and the end line are joined by a newline. Otherwise one sentence is
	 * formed: with both parts "Starter i morgen kl. 08.00 og slutter i morgen kl. 16.00", and with
	 * only an end the capital S is chosen so it reads "Slutter ...". Null dates are left out, so
	 * both null gives "".
	 */
	public static String getFromToText(Date durationTimeFrom, Date durationTimeTo, boolean isRoadwork) {
		Date now = new Date();
		String str = "";
		if(isRoadwork) {
			if (durationTimeFrom != null && durationTimeFrom.after(now)) {
				str = "Forventes startet " + Util.getIntelligentDate(durationTimeFrom);
			}
			if (durationTimeTo != null) {
				str += (str.isEmpty() ? "" : "\n") + "Forventes afsluttet " + Util.getIntelligentDate(durationTimeTo);
			}
		} else {
			if (durationTimeFrom != null && durationTimeFrom.after(now)) {
				str = "Starter " + Util.getIntelligentDate(durationTimeFrom);
			}
			if (durationTimeTo != null) {
				str += (str.isEmpty() ? "S" : " og s") + "lutter " + Util.getIntelligentDate(durationTimeTo);
			}
		}
		return str;
	}

	/**
	 * Age of the last update, falling back to createdTime; one of the two must be non-null. Up to
	 * 1 minute shows seconds, up to 1 hour minutes, up to 24 hours hours, beyond that days. Plural
	 * endings are added only above 1; 300000 ms gives "5 minutter siden".
	 */
	public static String getUpdateText(Date updatedTime, Date createdTime) {
		Date now = new Date();
		Date lastUpdate = updatedTime;
		if (lastUpdate == null) {
			lastUpdate = createdTime;
		}

		// Each unit is derived with long division before conversion to double, so Math.round sees
		// whole numbers; 5400000 ms gives hours 1 and falls in the hour branch as "1 time siden".
		long milliseconds = now.getTime() - lastUpdate.getTime();
		double seconds = milliseconds / 1000;
		double minutes = milliseconds / (60 * 1000);
		double hours = milliseconds / (3600 * 1000);
		double days = milliseconds / (86400 * 1000);

		long secondsRounded = Math.round(seconds);
		long minutesRounded = Math.round(minutes);
		long hoursRounded = Math.round(hours);
		long daysRounded = Math.round(days);

		String timeString;

		if (milliseconds > 60 * 1000 && milliseconds <= 60 * 60 * 1000) {
			timeString = minutesRounded + " minut" + (minutesRounded > 1 ? "ter" : "") + " siden";
		} else if (milliseconds > 60 * 60 * 1000 && milliseconds <= 24 * 3600 * 1000) {
			timeString = hoursRounded + " time" + (hoursRounded > 1 ? "r" : "") + " siden";
		} else if (milliseconds > 24 * 3600 * 1000) {
			timeString = daysRounded + " døgn siden";
		} else {
			timeString = secondsRounded + " sekund" + (secondsRounded > 1 ? "er" : "") + " siden";
		}

		return timeString;
	}

	/**
	 * Rounds to a whole number with DecimalFormat's default half-even rounding and no grouping,
	 * then appends "km"; 12.7 gives "13km". Any negative value gives "--". The number is printed
	 * as given, with no unit conversion.
	 */
	public static String getDistanceText(double distance) {
		Log.i(LOG_TAG, "getDistanceText()");
		String text;

		if (distance < 0) {
			Log.i(LOG_TAG, "getDistanceText(): distance < 0");
			text = "--";
		} else {
			DecimalFormat df1 = new DecimalFormat("####");
			String distanceText = df1.format(distance);
			Log.i(LOG_TAG, "getDistanceText(): " + distanceText + "km");
			text = distanceText + "km";
		}

		return text;
	}

	/**
	 * Downloads and decodes an image through a Firebase-instrumented connection. Returns null for
	 * a null or empty URL, when the connection fails (the IOException is printed) or when
	 * BitmapFactory cannot decode the data.
	 */
	public static Bitmap getImageFormUrl(String urlString) {
		Bitmap bitmap = null;
		Log.i(LOG_TAG, "Getting image from url: " + urlString);
		if (urlString != null && !urlString.isEmpty()) {
			try {
				URL url = new URL(urlString);
				bitmap = BitmapFactory.decodeStream(((URLConnection) FirebasePerfUrlConnection
						.instrument(url.openConnection())).getInputStream());
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		return bitmap;
	}

	/**
	 * Location.distanceBetween writes the distance in metres into result[0]; the float is widened
	 * to double on return. Both points must be non-null.
	 */
	public static double getDistance(LatLng loc1, LatLng loc2) {

		float[] result = new float[1];
		Location.distanceBetween(loc1.latitude, loc1.longitude, loc2.latitude, loc2.longitude, result);

		return result[0];
	}

	/**
	 * Shorthand for the private formatter with the time of day appended.
	 */
	@SuppressLint("SimpleDateFormat")
	public static String getIntelligentDate(Date time) {
		return getIntelligentDate(time, true);
	}

	/**
	 * Same relative day label or dd.MM.yyyy date as getIntelligentDate, but with no time part.
	 */
	public static String getIntelligentDateWithoutTime(Date time) {
		return getIntelligentDate(time, false);
	}

	/**
	 * Compares only the day of the year of now and of the given time. lastDay and firstDay belong
	 * to the current year, so that the 31 December to 1 January step still counts as tomorrow or
	 * yesterday. When withTime is set, today, tomorrow and yesterday get " kl. HH.mm" and other dates get "
	 * HH.mm", for example "dd.MM.yyyy HH.mm".
	 */
	private static String getIntelligentDate(Date time, boolean withTime) {

				SimpleDateFormat dateformat = new SimpleDateFormat("dd.MM.yyyy");
				SimpleDateFormat timeFormat = new SimpleDateFormat("HH.mm");
				TimeZone tz = TimeZone.getDefault();

				// The calendar starts at the current moment, so today, tomorrow and yesterday are
				// read before setTime moves it to the given time.
				Calendar cal = new GregorianCalendar(tz);

				int lastDay = cal.getActualMaximum(Calendar.DAY_OF_YEAR);
				int firstDay = cal.getActualMinimum(Calendar.DAY_OF_YEAR);
				int today = cal.get(Calendar.DAY_OF_YEAR);

				cal.add(Calendar.DAY_OF_YEAR, 1);
				int tomorrow = cal.get(Calendar.DAY_OF_YEAR);

				// Stepping back two days from tomorrow lands on yesterday; Calendar.add rolls
				// across the year boundary, so on the first day of a year yesterday becomes the
				// previous year's last day number.
				cal.add(Calendar.DAY_OF_YEAR, -2);
				int yesterday = cal.get(Calendar.DAY_OF_YEAR);
				cal.setTime(time);

				int actual = cal.get(Calendar.DAY_OF_YEAR);

				Boolean isToday = actual == today;
				Boolean isTomorrow = ((actual == tomorrow) || (actual == lastDay && tomorrow == firstDay));
				Boolean wasYesterday = ((actual == yesterday) || (actual == firstDay && yesterday == lastDay));

				String result;

				if (isToday) {
					result = "i dag";
				} else if (isTomorrow) {
					result = "i morgen";
				} else if (wasYesterday) {
					result = "i går";
				} else {
					result = dateformat.format(time);
				}

				if (withTime) {
					result += ((!isToday) && (!isTomorrow) && (!wasYesterday)) ? " " + timeFormat.format(time) : " kl. " + timeFormat.format(time);
		}

		return result;
	}

	/**
	 * Removes a fixed set of tags and replaces a few named entities with their characters. The
	 * regexes run in order, each on the previous result; closing span and strong tags become
	 * spaces so neighbouring words stay apart, while p, a and br tags vanish without a space. The
	 * input must be non-null.
	 */
	public static String stripHTML(String htmlString) {
		return htmlString.replaceAll("<span.*?>", "").replaceAll("</span>", " ").replaceAll("<br.*?>", "").replaceAll("<a.*?>", "").replaceAll("</a>", "").replaceAll("<br>", "")
				.replaceAll("<p.*?>", "").replaceAll("<p>", "").replaceAll("</p>", "").replaceAll("&nbsp;", " ").replaceAll("<strong>", " ").replaceAll("</strong>", " ")
				.replaceAll("<strong.*?>", " ").replaceAll("&aring;", "å").replaceAll("&Aring;", "Å").replaceAll("&aelig;", "æ").replaceAll("&AElig;", "Æ").replaceAll("&oslash;", "ø")
				.replaceAll("&Oslash;", "Ø").replaceAll("&quot;", "\"").replaceAll("&eacute;", "é").replaceAll("&acute;", "'");
	}

	/**
	 * Maps the icon chosen by getIconnameResourceId back to its drawable name; the -1 of an
	 * unrecognised event type gives null. getPushIconnameResourceId builds push icon names from
	 * this string.
	 */
	public static String getIconname(Long eventType, Date durationTimeFrom, boolean activeStatus) {
		int resourceId = getIconnameResourceId(eventType, durationTimeFrom, activeStatus);
		return resourceId == R.drawable.roadsign_trafikmelding ? "roadsign_trafikmelding" :
				resourceId == R.drawable.roadsign_trafikmelding_future ? "roadsign_trafikmelding_future" :
						resourceId == R.drawable.roadsign_koe ? "roadsign_koe" :
								resourceId == R.drawable.roadsign_glat_vej ? "roadsign_glat_vej" :
										resourceId == R.drawable.roadsign_vind ? "roadsign_vind" :
												resourceId == R.drawable.roadsign_sne ? "roadsign_sne" :
														resourceId == R.drawable.roadsign_vejarbejde ? "roadsign_vejarbejde" :
																resourceId == R.drawable.roadsign_vejarbejde_future ? "roadsign_vejarbejde_future" :
																		resourceId == R.drawable.roadsign_spaerret_haendelse ? "roadsign_spaerret_haendelse" :
																				resourceId == R.drawable.roadsign_spaerret_haendelse_future ? "roadsign_spaerret_haendelse_future" :
																						resourceId == R.drawable.roadsign_spaerret_vejarbejde ? "roadsign_spaerret_vejarbejde" :
																								resourceId == R.drawable.roadsign_spaerret_vejarbejde_future ? "roadsign_spaerret_vejarbejde_future" :
																										null;
	}

	/**
	 * Unknown keys fall back to the app logo; a null key throws, since a switch on a String calls
	 * its hashCode.
	 */
	public static int getAppMessageIcon(String icon) {
		switch (icon) {
			case "app":
				return R.drawable.applogo;
			case "info":
				return R.drawable.icon_724_info_black;
			case "alert":
				return R.drawable.ic_alert_24dp_black;
			case "error":
				return R.drawable.ic_error_24dp_red;
			default:
				return R.drawable.applogo;
		}
	}

	/**
	 * Returns a colour resource for the section header by concrete class: rail sections red, bus
	 * yellow, the other listed sections blue, and anything else grey, including null because
	 * instanceof is false for null.
	 */
	public static int headerImageId(ContentSection type) {
		if (type instanceof TwitterContentSection) {
			return R.color.infotable_header_blue;
		} else if (type instanceof WebCamContentSection) {
			return R.color.infotable_header_blue;
		} else if(type instanceof TrafficContentSection) {
			return R.color.infotable_header_blue;
		} else if(type instanceof RoadworkContentSection) {
			return R.color.infotable_header_blue;
		} else if(type instanceof TrainContentSection) {
			return R.color.infotable_header_red;
		} else if (type instanceof STrainContentSection) {
			return R.color.infotable_header_red;
		} else if (type instanceof LocalTrainContentSection) {
			return R.color.infotable_header_red;
		} else if (type instanceof MetroContentSection) {
			return R.color.infotable_header_red;
		} else if (type instanceof BusContentSection) {
			return R.color.infotable_header_yellow;
		} else if (type instanceof BridgeTunnelContentSection) {
			return R.color.infotable_header_blue;
		} else if (type instanceof FerryContentSection) {
			return R.color.infotable_header_blue;
		} else if (type instanceof TrimRouteContentSection) {
			return R.color.infotable_header_blue;
		} else if (type instanceof WindTemperatureContentSection) {
			return R.color.infotable_header_blue;
		} else {
			return R.color.infotable_header_grey;
		}
	}

	/**
	 * Sorts in place by ascending getIndex; Collections.sort is stable, so items with equal
	 * indexes keep their current order. An empty list is left untouched.
	 */
	public static void sortBottomMenuItems(List<BottomMenuItem> items) {
		if (!items.isEmpty()) {
			Collections.sort(items, new Comparator<BottomMenuItem>() {
				public int compare(BottomMenuItem b1, BottomMenuItem b2) {
					return Integer.valueOf(b1.getIndex()).compareTo(b2.getIndex());
				}
			});
		}
	}

	/**
	 * Same ascending, stable in-place ordering by getIndex as for the bottom menu items.
	 */
	public static void sortContentSectionElements(List<ContentSection> items) {
		if (!items.isEmpty()) {
			Collections.sort(items, new Comparator<ContentSection>() {
				public int compare(ContentSection cs1, ContentSection cs2) {

					return Integer.valueOf(cs1.getIndex()).compareTo(cs2.getIndex());
				}
			});
		}
	}

	/**
	 * Linear search of the shared App.bottomMenuItems list; returns the first item whose title
	 * equals the argument, or null. title must be non-null since equals is called on it.
	 */
	public static BottomMenuItem getBottomMenuItem(String title) {
		for (BottomMenuItem item : App.bottomMenuItems) {
			if (title.equals(item.getTitle())) {
				return item;
			}
		}
		return null;
	}

	/**
	 * Returns the position of the first entry whose non-null mcId equals the given traffic's mcId,
	 * and 0 when nothing matches.
	 */
	public static int getTrafficIndexInArray(ArrayList<Traffic> trafficList, Traffic traffic) {
		for (int i = 0; i < trafficList.size(); i++) {
			Traffic trafficListEntry = trafficList.get(i);
			if (trafficListEntry.getMcId() != null && trafficListEntry.getMcId().equals(traffic.getMcId())) {
				return i;
			}
		}
		return 0;
	}

	/**
	 * Same search by mcId as for traffic entries, with 0 when no road work matches.
	 */
	public static int getRoadWorkIndexInArray(ArrayList<RoadWork> roadWorkList, RoadWork roadWork) {
		for (int i = 0; i < roadWorkList.size(); i++) {
			RoadWork roadWorkEntry = roadWorkList.get(i);
			if (roadWorkEntry.getMcId() != null && roadWorkEntry.getMcId().equals(roadWork.getMcId())) {
				return i;
			}
		}
		return 0;
	}

	/**
	 * Concatenates raw resources in argument order via readStringFromFile; calling with no ids
	 * gives "".
	 */
	public static String readStringsFromFiles(int... ids) {
		String appendedString = "";
		for (int id : ids) {
			String file = readStringFromFile(id);
			appendedString += file;
		}

		return appendedString;
	}

	/**
	 * Resolves the attribute id against R.style.AppTheme rather than the context's current theme,
	 * then loads the drawable it points to. A NullPointerException along the way is printed and
	 * null returned; the TypedArray is recycled in every case, as TypedArray requires.
	 */
	public static Drawable getThemeDrawable(Context ctx, int id) {
		Drawable drawable = null;
		TypedArray typedArray = null;
		try {
			typedArray = ctx.getTheme().obtainStyledAttributes(R.style.AppTheme, new int[]{id});
			int attributeResourceId = typedArray.getResourceId(0, 0);
			drawable = ctx.getResources().getDrawable(attributeResourceId);
		} catch (NullPointerException ex) {
			ex.printStackTrace();
		} finally {
			if (typedArray != null) {
				typedArray.recycle();
			}
		}
		return drawable;
	}

	/**
	 * Reads all rows of the Traffic provider ordered by _id and keeps the first row for each mcId,
	 * so duplicates with a higher _id are dropped. A failure while reading is logged and the
	 * events gathered so far are returned; a null cursor gives an empty list.
	 */
	public static List<Traffic> getTrafficEvents(Context context) {
		List<Traffic> trafficEvents = new ArrayList<>();

		ContentResolver resolver = context.getContentResolver();
		Cursor cursor = resolver.query(Traffic.CONTENT_URI, null, null, null, "_id asc");
		if (cursor != null) {
			try {
				Set<String> filter = new HashSet<>();
				while (cursor.moveToNext()) {
					Traffic traffic = new Traffic().buildFromCursor(cursor);
					if (!filter.contains(traffic.getMcId())) {
						trafficEvents.add(traffic);
						filter.add(traffic.getMcId());
					}
				}
			} catch (Exception e) {
				Log.e(LOG_TAG, "Failed getting Traffic events from DB...", e);
			} finally {
				cursor.close();
			}
		}

		return trafficEvents;
	}

	/**
	 * The \A delimiter matches only at the start of input, so next() returns the whole resource as
	 * one token; an empty resource gives "". Resources are opened through App's context.
	 */
	public static String readStringFromFile(int id) {
		java.io.InputStream inputStream = App.getInstance().getContext().getResources().openRawResource(id);
		Scanner scanner = new Scanner(inputStream).useDelimiter("\\A");
		try {
			return scanner.hasNext() ? scanner.next() : "";
		} finally {
			scanner.close();
		}
	}

	/**
	 * Appends "_push_white" on API 21 and later and "_push_color" before that, e.g.
	 * "roadsign_koe_push_white", and resolves the name at run time; getIdentifier returns 0 when
	 * no drawable has that name.
	 */
	public static int getPushIconnameResourceId(Context context, Long eventType, Date durationTimeFrom, boolean activeStatus) {
		String resourceName = getIconname(eventType, durationTimeFrom, activeStatus);
		String pushResourceName = resourceName + "_push_" + getPushExtension();
		return context.getResources().getIdentifier(pushResourceName, "drawable", context.getPackageName());
	}

	public static String getPushExtension() {
		return isNewPushIcons() ? "white" : "color";
	}

	public static boolean isNewPushIcons() {
		return Build.VERSION.SDK_INT >= 21;
	}

	/**
	 * The manufacturer is lowercased first, so any letter case matches.
	 */
	public static boolean isSamsungPhone() {
		return "samsung".equals(Build.MANUFACTURER.toLowerCase());
	}

	/**
	 * An event counts as started only when its start is not in the future and activeStatus is
	 * true. Started and not-started variants exist for activity, roadwork, blocked road and
	 * blocked roadwork events; queue, slippery, icy, wind and snow each use one sign, with
	 * slippery and icy sharing it. Example: code 52 with a start tomorrow gives
	 * roadsign_vejarbejde_future.
	 */
	public static int getIconnameResourceId(Long eventType, Date durationTimeFrom, boolean activeStatus) {
		Date now = new Date();

		boolean isStarted = true;
		if (durationTimeFrom != null && durationTimeFrom.after(now)) {
			isStarted = false;
		}
		if (isStarted && !activeStatus) {
			// Not started - not active
			isStarted = false;
		}
		// A null code is treated as 0 (Unknown); codes missing from the enum's table give null,
		// which matches no branch, so both end in -1.
		TrafficEventType type = TrafficEventType.valueOf(eventType != null ? eventType.intValue() : 0);
		if (type == TrafficEventType.ActivityPlanned ||
				type == TrafficEventType.ActivityUnplanned) {
			return isStarted ? R.drawable.roadsign_trafikmelding : R.drawable.roadsign_trafikmelding_future;
		} else if (type == TrafficEventType.RoadworkNonlocalUnplanned ||
				type == TrafficEventType.RoadworkNonlocalPlanned ||
				type == TrafficEventType.RoadworkLocalUnplanned ||
				type == TrafficEventType.RoadworkLocalPlanned) {
			return isStarted ? R.drawable.roadsign_vejarbejde : R.drawable.roadsign_vejarbejde_future;
		} else if (type == TrafficEventType.Queue) {
			return R.drawable.roadsign_koe;
		} else if (type == TrafficEventType.SlipperyRoad) {
			return R.drawable.roadsign_glat_vej;
		} else if (type == TrafficEventType.Wind) {
			return R.drawable.roadsign_vind;
		} else if (type == TrafficEventType.IcyRoad) {
			return R.drawable.roadsign_glat_vej;
		} else if (type == TrafficEventType.Snow) {
			return R.drawable.roadsign_sne;
		} else if (type == TrafficEventType.BlockedRoadNonlocalUnplanned ||
				type == TrafficEventType.BlockedRoadLocalUnplanned ||
				type == TrafficEventType.BlockedRoadNonlocalPlanned ||
				type == TrafficEventType.BlockedRoadLocalPlanned) {
			return isStarted ? R.drawable.roadsign_spaerret_haendelse : R.drawable.roadsign_spaerret_haendelse_future;
		} else if (type == TrafficEventType.RoadworkBlockedRoadLocalPlanned ||
				type == TrafficEventType.RoadworkBlockedRoadLocalUnplanned ||
				type == TrafficEventType.RoadworkBlockedRoadNonlocalPlanned ||
				type == TrafficEventType.RoadworkBlockedRoadNonlocalUnplanned) {
			return isStarted ? R.drawable.roadsign_spaerret_vejarbejde : R.drawable.roadsign_spaerret_vejarbejde_future;
		} else {
			return -1;
		}
	}

	/**
	 * Derives the plain icon, then looks up its highlighted variant; -1 for icons without one,
	 * including the -1 of unrecognised events.
	 */
	public static int getSelectedIconnameResourceId(Long eventType, Date durationTimeFrom, boolean activeStatus) {
		final int iconResourceId = getIconnameResourceId(eventType, durationTimeFrom, activeStatus);


		return iconToSelectedIconMap.containsKey(iconResourceId)
				? iconToSelectedIconMap.get(iconResourceId)
				: -1;
	}

	/**
	 * Derives the plain icon, then looks up its cluster variant, with -1 for any icon absent from
	 * the cluster map.
	 */
	public static int getClusterIconnameResourceId(Long eventType, Date durationTimeFrom, boolean activeStatus) {
		final int iconResourceId = getIconnameResourceId(eventType, durationTimeFrom, activeStatus);

		return iconToClusterIconMap.containsKey(iconResourceId)
				? iconToClusterIconMap.get(iconResourceId)
				: -1;
	}


	/**
	 * Event codes as received; the order of the constants has no effect, because lookups go
	 * through the code map.
	 */
	@SuppressWarnings("unused")
	private enum TrafficEventType {
		Unknown(0),

		RoadworkBlockedRoadNonlocalUnplanned(45),

		RoadworkBlockedRoadNonlocalPlanned(46),

		RoadworkBlockedRoadLocalUnplanned(47),

		RoadworkBlockedRoadLocalPlanned(48),

		RoadworkNonlocalUnplanned(52),

		RoadworkLocalUnplanned(53),

		RoadworkNonlocalPlanned(55),

		RoadworkLocalPlanned(56),

		BlockedRoadNonlocalUnplanned(41),

		BlockedRoadLocalUnplanned(43),

		BlockedRoadNonlocalPlanned(42),

		BlockedRoadLocalPlanned(44),

		Queue(12),

		SlipperyRoad(71),

		Wind(13),

		IcyRoad(73),

		Snow(72),

		ActivityUnplanned(11),

		ActivityPlanned(80);

		/**
		 * Filled by the static block, which runs after all constants exist; valueOf(int) overloads
		 * the built-in valueOf(String) and returns null for codes not listed.
		 */
		private static Map<Integer, TrafficEventType> map = new HashMap<>();

		private int type;

		static {
			for (TrafficEventType tType : TrafficEventType.values()) {
				map.put(tType.type, tType);
			}
		}

		TrafficEventType(int type) {
			this.type = type;
		}

		public static TrafficEventType valueOf(int type) {
			return map.get(type);
		}
	}

	/**
	 * Hides the soft keyboard using the focused view's window token; when nothing has focus a new
	 * View is created so there is still a view to ask for a token. The call is skipped if the
	 * input method service is unavailable.
	 */
	public static void hideKeyboard(@NonNull Activity activity) {
		InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
		View view = activity.getCurrentFocus();
		if (view == null) {
			view = new View(activity);
			view.clearFocus();
		}
		if (imm != null) {
			imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
		}
	}

	/**
	 * Copies in 1 KB blocks until read returns -1, then closes both streams even after a failure.
	 * IOExceptions are printed, not thrown, so callers cannot tell whether the copy finished.
	 */
	public static void copyFile(java.io.InputStream in, java.io.OutputStream out) {
		try {
			System.out.println("CP4");
			byte[] buffer = new byte[1024];
			int read;
			while ((read = in.read(buffer)) != -1) {
				out.write(buffer, 0, read);
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Replaces the target: an existing file is deleted and a new empty one created before copying.
	 * Errors are printed, not thrown.
	 */
	public static void copyFile(File from, File to) {
		try {
			if (to.exists()) {
				to.delete();
			}
			to.createNewFile();
			copyFile(new FileInputStream(from), new FileOutputStream(to));
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns true only when the list holds at most one entry and that entry has day 8 with
	 * alldayActive false; any other content, and unparsable JSON, gives false. Example:
	 * {"timelimits":[{"day":8,"alldayActive":false}]} gives true, while adding a second day gives
	 * false.
	 */
	public static boolean shouldShowTimeLimitAlert(String encodedTimeLimit) {
		boolean showAlert = true;
		try {
			JSONObject timeLimitObject = new JSONObject(encodedTimeLimit);
			JSONArray timeLimitList = timeLimitObject.getJSONArray("timelimits");
			for (int i = 0; i < timeLimitList.length(); i++) {
				JSONObject jsonDay = timeLimitList.getJSONObject(i);
				int day = jsonDay.getInt("day");
				if (timeLimitList.length() <= 1 && day == 8 && jsonDay.has("alldayActive")) {
					if (!jsonDay.getBoolean("alldayActive")) {
						return showAlert;
					}
				}
			}
			showAlert = false;
		} catch (JSONException e) {
			Log.e(LOG_TAG, "Failed to decide if timeLimitAlert should be shown!", e);
			showAlert = false;
		}

		return showAlert;
	}

	/**
	 * Renders the time-limit JSON as one Danish line. A lone day-8 entry returns early:
	 * alldayActive false gives "Ingen tidsafgrænsning." and no times gives "Alle dage (hele
	 * døgnet)". Other entries become "weekday: start - end", with several ranges joined by " og "
	 * and entries by ", ". Example: day 7 with start 25200 and end 32400 gives "Hverdage: 07:00 -
	 * 09:00". Null input or bad JSON, including an entry without times, gives "".
	 */
	public static String getTimeLimitString(String encodedTimeLimit) {
		if (encodedTimeLimit == null) {
			return "";
		}

		StringBuilder timeLimitBuilder = new StringBuilder();
		try {
			JSONObject timeLimitObject = new JSONObject(encodedTimeLimit);
			JSONArray timeLimitList = timeLimitObject.getJSONArray("timelimits");
			for (int i = 0; i < timeLimitList.length(); i++) {

				JSONObject jsonDay = timeLimitList.getJSONObject(i);
				int day = jsonDay.getInt("day");
				JSONArray dayLimitList = jsonDay.getJSONArray("times");

				// Handle active toggle
				if (timeLimitList.length() <= 1 && day == 8) {
					if (jsonDay.has("alldayActive") && !jsonDay.getBoolean("alldayActive")) {
						return "Ingen tidsafgrænsning.";
					}
					if (dayLimitList.length() <= 0) {
						return "Alle dage (hele døgnet)";
					}
				}

				// In a longer list a day-8 entry whose alldayActive is false is left out entirely.
				if (day == 8 && jsonDay.has("alldayActive")) {
					if (!jsonDay.getBoolean("alldayActive")) {
						continue; // Skip this JsonDay
					}
				}

				timeLimitBuilder.append(getWeekdayFromTimeLimit(day));

				// An entry without ranges shows "(Hele døgnet)" after the colon.
				timeLimitBuilder.append(dayLimitList.length() > 0 ? ": " : ": (Hele døgnet)");
				for (int j = 0; j < dayLimitList.length(); j++) {

					JSONObject limit = dayLimitList.getJSONObject(j);
					if (j > 0) {
						timeLimitBuilder.append(" og ");
					}
					timeLimitBuilder.append(getTimeStringFromTimeLimit(limit.getInt("start")));
					timeLimitBuilder.append(" - ");
					timeLimitBuilder.append(getTimeStringFromTimeLimit(limit.getInt("end")));
				}

				if (i < timeLimitList.length() - 1) {
					timeLimitBuilder.append(", ");
				}
			}
		} catch (JSONException e) {
			Log.e(LOG_TAG, "Failed to generate timeLimitString...", e);
			return "";
		}

		String timeString = timeLimitBuilder.toString();
		if (!timeString.isEmpty()) {
			// Only the first character is upper-cased, turning "hverdage" into "Hverdage".
			timeString = timeString.substring(0, 1).toUpperCase() + timeString.substring(1);
		}

		return timeString;
	}

	/**
	 * Day codes run from 0 for Monday to 6 for Sunday, with 7 for weekdays and 8 for all days; any
	 * other code gives "".
	 */
	private static String getWeekdayFromTimeLimit(int weekday) {
		String name;
		switch (weekday) {
			case 8:
				name = "alle dage";
				break;
			case 7:
				name = "hverdage";
				break;
			case 6:
				name = "søndag";
				break;
			case 5:
				name = "lørdag";
				break;
			case 4:
				name = "fredag";
				break;
			case 3:
				name = "torsdag";
				break;
			case 2:
				name = "onsdag";
				break;
			case 1:
				name = "tirsdag";
				break;
			case 0:
				name = "mandag";
				break;
			default:
				name = "";
		}

		return name;
	}

	/**
	 * Converts seconds to zero-padded hours and minutes, dropping leftover seconds: 27030 gives
	 * 450 minutes minus 420, so "07:30", and 86400 gives "24:00".
	 */
	private static String getTimeStringFromTimeLimit(int seconds) {
		return String.format("%02d:%02d",
				TimeUnit.SECONDS.toHours(seconds),
				TimeUnit.SECONDS.toMinutes(seconds) -
						TimeUnit.HOURS.toMinutes(TimeUnit.SECONDS.toHours(seconds)));
	}

	/**
	 * Reads the label from the app's ApplicationInfo through PackageManager; a
	 * NameNotFoundException is ignored.
	 */
	public static String getAppName() {
		final PackageManager pm = App.getInstance().getContext().getPackageManager();
		ApplicationInfo ai = null;
		try {
			ai = pm.getApplicationInfo(App.getInstance().getContext().getPackageName(), 0);
		} catch (final PackageManager.NameNotFoundException ignored) {
		}
		return pm.getApplicationLabel(ai).toString();
	}

	/**
	 * Maps the icon picked by getIconnameResourceId to a fixed integer: a started blocked-road
	 * event gives 10, planned roadwork that has not started gives 120, and an unrecognised type
	 * gives 0.
	 */
	public static int getTrafficImportance(Long type, Date starttime, boolean activestatus) {
		int iconnameResourceId = Util.getIconnameResourceId(type, starttime, activestatus);
		return iconnameResourceId == R.drawable.roadsign_trafikmelding_future ? 80 :
				iconnameResourceId == R.drawable.roadsign_trafikmelding ? 20 :
						iconnameResourceId == R.drawable.roadsign_koe ? 65 :
								iconnameResourceId == R.drawable.roadsign_glat_vej ? 40 :
										iconnameResourceId == R.drawable.roadsign_vind ? 50 :
												iconnameResourceId == R.drawable.roadsign_sne ? 60 :
														iconnameResourceId == R.drawable.roadsign_vejarbejde ? 100 :
																iconnameResourceId == R.drawable.roadsign_spaerret_haendelse_future ? 70 :
																		iconnameResourceId == R.drawable.roadsign_vejarbejde_future ? 120 :
																				iconnameResourceId == R.drawable.roadsign_spaerret_haendelse ? 10 :
																						iconnameResourceId == R.drawable.roadsign_spaerret_vejarbejde ? 90 :
																								iconnameResourceId == R.drawable.roadsign_spaerret_vejarbejde_future ? 110 :
																										0;
	}

	/**
	 * Sends the broadcast only to receivers in this app registered through LocalBroadcastManager
	 * for the action, with msg under the "message" extra.
	 */
	public static void sendBroadcastMessage(String action, String msg) {
		Intent intent = new Intent(action);
		intent.putExtra(Util.BROADCAST_MESSAGE, msg);
		LocalBroadcastManager.getInstance(App.getInstance().getContext()).sendBroadcast(intent);
	}

	/**
	 * Sends a request with the given method and no body, and returns the response as JSON. The URL
	 * must be https, since the connection is cast to HttpsURLConnection. Errors reading the body,
	 * including the IOException HttpURLConnection raises for status codes of 400 and above, are
	 * caught and give an object with the status and an empty DATA; failures before that, such as
	 * in connect or getResponseCode, propagate to the caller.
	 */
	public static JSONObject executeSimpleHttpsPost(String spec, String method, String logTag, Context context) throws Exception {

		// A Firebase trace named from method and log tag is started here and stopped in the
		// finally block once the response has been read or has failed.
		Trace methodTrace = FirebasePerformance.getInstance().newTrace("executeSimpleHttpsPost." + method + "." + logTag);
		methodTrace.start();

		URL url = new URL(spec);
		HttpsURLConnection connection = (HttpsURLConnection) FirebasePerfUrlConnection.instrument(url.openConnection());

		// Applies the shared trust configuration before connecting; if the SSL context could not
		// be built, the connection keeps its default factory.
		Util.setSslSocketFactory(connection, context);

		// 120000 ms applies to both connecting and each read.
		int timeout = 120000; // 2 min.
		connection.setReadTimeout(timeout);
		connection.setConnectTimeout(timeout);
		connection.setRequestMethod(method.toUpperCase());
		connection.setRequestProperty("X-VD-APPVERSION", "500");
		connection.setRequestProperty("X-VD-APPID", "ANDROID");
		connection.setRequestProperty("Content-Type", "application/form-data");

		JSONObject resultObject = null;
		InputStream in = null;

		connection.connect();

		resultObject = new JSONObject();
		int responseCode = connection.getResponseCode();
		try {
			Log.i(logTag, "Response from server: " + responseCode);
			in = new BufferedInputStream(connection.getInputStream());
			String result = new HttpUtil().convertStreamToString(in, getEncoding(connection));
			Log.d(logTag, "Fetched entity from URL: " + spec);
			Log.d(logTag, "Result: " + result);
			resultObject = resultToJSON(result, logTag);
			resultObject.put(RESPONSE_CODE, responseCode);
		} catch (Exception e) {
			Log.e(logTag, "Error reading URL: " + spec, e);
			resultObject.put(RESPONSE_CODE, responseCode);
			resultObject.put(DATA, "");
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (Exception e) {
					Log.w(logTag, "Could not close input stream", e);
				}
			}
			try {
				connection.disconnect();
			} catch (Exception e) {
				Log.w(logTag, "Could not disconnect connection", e);
			}

			methodTrace.stop();
		}

		return resultObject;
	}

	/**
	 * Convenience overload with no extra headers and no explicit body.
	 */
	public static JSONObject executeHttp(String spec, Map<String, String> params, String method, String logTag, Context context) throws Exception {
		return executeHttp(spec, params, null, null, method, logTag, context);
	}

	/**
	 * Sends params as a URL query or, for POST, PUT and DELETE without postData, as a form-encoded
	 * body. Example: GET with q = "a b" requests spec + "?q=a+b"; the same params with POST send
	 * "q=a+b" as the body and leave the URL unchanged. Extra headers are set after the defaults,
	 * so one with the same name replaces the default. Unlike executeSimpleHttpsPost, any failure
	 * while reading the response is logged and rethrown.
	 */
	public static JSONObject executeHttp(String spec, Map<String, String> params, Map<String, String> headers, String postData, String method, String logTag, Context context) throws Exception {

		Trace methodTrace = FirebasePerformance.getInstance()
				.newTrace("executeHttp." + method + "." + logTag);
		methodTrace.start();

		long startTime = new Date().getTime();

		String parameterString = Util.getParametersAsString(params);
		if ("POST".equalsIgnoreCase(method) || "PUT".equalsIgnoreCase(method) || "DELETE".equalsIgnoreCase(method)) {
			if (postData == null) {
				postData = parameterString;
				parameterString = null;
			}
		}
		// A null or empty parameter string adds no "?".
		if (!(parameterString == null || "".equals(parameterString))) {
			spec += "?" + parameterString;
		}

		URL url = new URL(spec);
		Log.d(logTag, "URL: " + url.toString());
		HttpsURLConnection connection = (HttpsURLConnection) FirebasePerfUrlConnection.instrument(url.openConnection());
		Util.setSslSocketFactory(connection, context);
		int timeout = 120000; // 2 min.
		connection.setReadTimeout(timeout);
		connection.setConnectTimeout(timeout);
		connection.setRequestMethod(method.toUpperCase());
		connection.setRequestProperty("X-VD-APPVERSION", "500");
		connection.setRequestProperty("X-VD-APPID", "ANDROID");

		if (headers != null) {
			for (String key : headers.keySet()) {
				connection.setRequestProperty(key, headers.get(key));
			}
		}

		// Write POST data
		if (postData != null) {
			// Output and chunked mode (0 picks the default chunk size) must be set before
			// getOutputStream or connect; an empty postData still enables output, but nothing is
			// written.
			connection.setDoOutput(true);
			connection.setChunkedStreamingMode(0);

			Log.d(logTag, "Post body: " + postData);
		}

		if (postData != null && !"".equals(postData)) {

			// getOutputStream opens the connection implicitly, so the later connect() call has no
			// further effect; the body is encoded as UTF-8.
			OutputStream os = connection.getOutputStream();
			BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
			writer.write(postData);
			writer.flush();
			writer.close();
			os.close();

		}

		JSONObject resultObject = null;
		InputStream in = null;

		connection.connect();
		try {
			int responseCode = connection.getResponseCode();
			Log.i(logTag, "Response from server: " + responseCode);
			in = new BufferedInputStream(connection.getInputStream());
			String result = new HttpUtil().convertStreamToString(in, getEncoding(connection));
			Log.d(logTag, "Fetched entity from URL: " + spec + (postData != null ? " with POST body: " + postData : ""));
			resultObject = resultToJSON(result, logTag);
			resultObject.put(RESPONSE_CODE, responseCode);
		} catch (Exception e) {
			Log.e(logTag, "Error reading URL: " + spec + (postData != null ? " with POST body: " + postData : ""), e);
			throw e;
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (Exception e) {
					Log.w(logTag, "Could not close input stream", e);
				}
			}
			try {
				connection.disconnect();
			} catch (Exception e) {
				Log.w(logTag, "Could not disconnect connection", e);
			}
			// Duration is whole seconds since the start of this method, logged under the class log
			// tag.
			long duration = (new Date().getTime() - startTime) / 1000;
			Log.d(LOG_TAG, " " + duration + " seconds to get: " + logTag);
			methodTrace.stop();
		}

		return resultObject;
	}

	/**
	 * Normalises a response body: a JSON object is used as is, an array or any other JSON value is
	 * stored under DATA (the raw text for non-array values), and empty text or text that fails to
	 * parse gives an empty object. Example: "[1,2]" becomes {"data":[1,2]}.
	 */
	private static JSONObject resultToJSON(String result, String logTag) {
		JSONObject resultObject = new JSONObject();
		if (!StringUtils.isEmpty(result)) {
			try {
				Object json = new JSONTokener(result).nextValue();
				if (json instanceof JSONObject) {
					resultObject = new JSONObject(result);
				} else if (json instanceof JSONArray) {
					resultObject.put(DATA, new JSONArray(result));
				} else {
					resultObject.put(DATA, result);
				}
			} catch (JSONException e) {
				Log.i(logTag, "Failed to convert result to JSON! result: " + result, e);
			}
		}
		return resultObject;
	}

	/**
	 * Appends parameters to url without encoding them; their order follows HashMap iteration and
	 * is not fixed. Example: {a=1} gives url + "?a=1"; a null or empty map returns url unchanged.
	 */
	public static String getUrlString(String url, HashMap<String, String> parameters) {
		StringBuilder builder = new StringBuilder();
		builder.append(url);
		if (parameters != null && parameters.size() > 0) {
			builder.append("?");
			int param_count = 0;
			for (String key : parameters.keySet()) {
				if (param_count++ > 0) {
					builder.append("&");
				}
				builder.append(key).append("=").append(parameters.get(key));
			}
		}
		return builder.toString();
	}

	/**
	 * Takes the value after "=" in the first ";"-separated part containing "charset=", defaulting
	 * to UTF-8: "application/json; charset=ISO-8859-1" gives "ISO-8859-1".
	 */
	private static String getEncoding(HttpsURLConnection connection) {
		String charset = "UTF-8";
		String contentType = connection.getContentType();
		if (contentType != null && contentType.contains("charset=")) {
			try {
				String[] contentTypeList = contentType.split(";");
				for (int i = 0; i < contentTypeList.length; i++)
					if (contentTypeList[i].contains("charset=")) {
						charset = contentTypeList[i].split("=")[1];
						break;
					}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return charset;
	}

	/**
	 * URL-encodes each key and value as UTF-8 and joins the pairs with "&"; a space becomes "+". A
	 * null or empty map gives "".
	 */
	public static String getParametersAsString(Map<String, String> parameters) throws UnsupportedEncodingException {
		if (parameters == null) {
			return "";
		}
		StringBuilder result = new StringBuilder();
		String delim = "";
		for (String key : parameters.keySet()) {
			result.append(delim).append(URLEncoder.encode(key, "UTF-8")).append("=").append(URLEncoder.encode(parameters.get(key), "UTF-8"));
			delim = "&";
		}
		return result.toString();
	}

	/**
	 * synchronized so concurrent callers cannot build the shared context twice. The KeyStore holds
	 * only the four bundled certificates and the TrustManagerFactory is initialised with that
	 * store alone, so connections given this factory accept only chains ending at those entries
	 * instead of the system store. A certificate that fails to load is logged and skipped; an
	 * exception during setup is logged, and while sslContext is still null the next call tries
	 * again.
	 */
	public static synchronized void setSslSocketFactory(HttpsURLConnection connection, Context context) {

		if (sslContext == null) {
			Log.i(LOG_TAG, "Creating new SSL context");
			try {
				// Create a KeyStore containing our trusted CAs
				KeyStore keyStore;
				String keyStoreType = KeyStore.getDefaultType();
				keyStore = KeyStore.getInstance(keyStoreType);
				// Loading with a null stream creates an empty store ready for entries.
				keyStore.load(null, null);

				CertificateFactory cf = CertificateFactory.getInstance("X.509");

				addCertificateEntryToKeyStore(cf, keyStore, R.raw.ca_cert, "ca", context);
				addCertificateEntryToKeyStore(cf, keyStore, R.raw.test_ca_cert, "test_ca", context);
				addCertificateEntryToKeyStore(cf, keyStore, R.raw.aws_root_cert, "aws_root_cert", context);
				addCertificateEntryToKeyStore(cf, keyStore, R.raw.guybrush_cert, "guybrush_cert", context);

				// Create a TrustManager that trusts the CAs in our KeyStore
				String tmfAlgorithm = TrustManagerFactory.getDefaultAlgorithm();
				TrustManagerFactory tmf = TrustManagerFactory.getInstance(tmfAlgorithm);
				tmf.init(keyStore);

				// Create an SSLContext that uses our TrustManager
				sslContext = SSLContext.getInstance("TLS");

				// Null key managers mean no client certificate is presented; a null SecureRandom
				// selects the default source.
				sslContext.init(null, tmf.getTrustManagers(), null);

			} catch (Exception e) {
				Log.w(LOG_TAG, "Error creating SSL socket factory", e);
			}
		}

		if (sslContext != null) {
			connection.setSSLSocketFactory(sslContext.getSocketFactory());
		}
	}

	/**
	 * Parses one X.509 certificate from a raw resource and stores it under the alias given in ca;
	 * the stream is closed whether or not parsing succeeds.
	 */
	private static void addCertificateEntryToKeyStore(CertificateFactory cf, KeyStore keyStore, int ca_cert, String ca, Context context) {
		InputStream caInput = null;
		try {
			caInput = context.getResources().openRawResource(ca_cert);
			Certificate cert = cf.generateCertificate(caInput);
			keyStore.setCertificateEntry(ca, cert);
			Log.i(LOG_TAG, "SSL context: ca=" + ((X509Certificate) cert).getSubjectDN());

		} catch (Exception e) {
			Log.e(LOG_TAG, "Failed to add certificate: '" + ca + "' " +
					"to the KeyStore!", e);
		} finally {
			if (caInput != null) {
				try {
					caInput.close();
				} catch (java.io.IOException e) {
					Log.w(LOG_TAG, "Could not close inputstream after use", e);
				}
			}
		}
	}

	/**
	 * Rewrites time-limit JSON: every entry with alldayActive false gets an empty times array, and
	 * the flag is removed from every entry that had it. Example:
	 * {"day":8,"alldayActive":false,"times":[...]} becomes {"day":8,"times":[]}. Unparsable input
	 * is logged and returned unchanged.
	 */
	public static String prepareTimeLimits(String timelimit) {
		try {
			JSONObject timeLimitsObject = new JSONObject(timelimit);
			JSONArray timeLimitArray = timeLimitsObject.getJSONArray("timelimits");
			for (int i = 0; i < timeLimitArray.length(); i++) {
				JSONObject timeLimitObject = timeLimitArray.getJSONObject(i);
				if (timeLimitObject.has("alldayActive")) {
					boolean alldayActive = timeLimitObject.getBoolean("alldayActive");
					if (!alldayActive) {
						// Not active!
						timeLimitObject.put("times", new JSONArray());
					}
					timeLimitObject.remove("alldayActive");
				}
			}
			timelimit = timeLimitsObject.toString();
		} catch (JSONException e) {
			Log.e(LOG_TAG, "Failed to prepare TimeLimits: " + timelimit, e);
		}
		return timelimit;
	}
}
