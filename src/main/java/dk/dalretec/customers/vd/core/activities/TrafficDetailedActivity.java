/*
 * Shows a full-screen detail view for the traffic event passed in the launching intent: a map with
 * the event's geometry, nearby events and webcams, and a panel below it that shows either the
 * selected event's details or the webcams at the selected webcam's spot. onCreate reads the event
 * into currentItem and fills the traffic panel. The overridden addMapContent loads neighbouring
 * events and webcams within the visible map region and draws them through updateMap. It also
 * installs a marker click listener that replaces currentItem and redraws both the map and the
 * panel. Playback state comes from a bound SoundService, and every callback unbinds the connection
 * it receives. Webcam images are kept fresh by ImageRefreshHandlers, which are stopped on stop and
 * back.
 */
package dk.dalretec.customers.vd.core.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolygonOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.gms.maps.model.RoundCap;
import com.koushikdutta.urlimageviewhelper.UrlImageViewHelper;

import dk.dalretec.customers.vd.core.App;
import dk.dalretec.customers.vd.core.R;
import dk.dalretec.customers.vd.core.ReceiverManager;
import dk.dalretec.customers.vd.core.content.map.VDHeroMap;
import dk.dalretec.customers.vd.core.content.map.overlays.MixedOverlay;
import dk.dalretec.customers.vd.core.content.popups.ImageRefreshHandler;
import dk.dalretec.customers.vd.core.model.AudioFile;
import dk.dalretec.customers.vd.core.model.Traffic;
import dk.dalretec.customers.vd.core.model.WebCam;
import dk.dalretec.customers.vd.core.model.Wind;
import dk.dalretec.customers.vd.core.service.sound.PlayInfo;
import dk.dalretec.customers.vd.core.service.sound.SoundService;
import dk.dalretec.customers.vd.core.service.sound.SoundUtil;
import dk.dalretec.customers.vd.core.util.DatabaseUtil;
import dk.dalretec.customers.vd.core.util.DimensionUtil;
import dk.dalretec.customers.vd.core.util.DrawableUtil;
import dk.dalretec.customers.vd.core.util.Favorited;
import dk.dalretec.customers.vd.core.util.LatLngBoundsUtil;
import dk.dalretec.customers.vd.core.util.MapUtil;
import dk.dalretec.customers.vd.core.util.RoutesUtil;
import dk.dalretec.customers.vd.core.util.TrafficEventType;
import dk.dalretec.customers.vd.core.util.analytics.Analytics;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Relies on fields and methods inherited from DetailedActivity, such as bounds, lat, lng,
 * gotoViews, heroFragments, setup, getParcelable and animateContent.
 */
public class TrafficDetailedActivity extends DetailedActivity {

	protected static final String LOG_TAG = "TrafficDetailedActivity";
	/**
	 * Events drawn as markers. They are filled once by getParcelableList from the intent's "list"
	 * extra, filtered to the visible map region, with the opened event as the fallback.
	 */
	protected List<Traffic> trafficData = new ArrayList<Traffic>();
	/**
	 * Webcams inside the visible region, read from the database in addMapContent, but only while a
	 * non-polygon Traffic is selected.
	 */
	protected List<WebCam> webcamData = new ArrayList<WebCam>();
	/**
	 * Webcams within 25 m of the selected webcam, sorted by direction. They are drawn as one
	 * combined marker and listed together in the panel.
	 */
	protected List<WebCam> sameLocationCams = new ArrayList<WebCam>();
	/**
	 * Keyed by webcam sync id, so one id never gets two running handlers. stopImageRefreshHandlers
	 * empties it.
	 */
	private Map<String, ImageRefreshHandler> imageRefreshHandlers = new HashMap<String, ImageRefreshHandler>();
	/**
	 * Either a Traffic or a WebCam. It decides which panel is shown and which marker is
	 * highlighted.
	 */
	Object currentItem;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.i(LOG_TAG, "onCreate()");

		setContentView(R.layout.traffic_detailed_layout);
		final Traffic traffic = (Traffic) getParcelable(getIntent().getExtras());
		currentItem = traffic;

		// A missing item ends the activity with RESULT_CANCELED before any view is filled.
		if (traffic == null) {
			setResult(RESULT_CANCELED);
			finish();
		} else {

			// Bounds are only replaced for events with more than one point; a single-point event
			// keeps the inherited bounds.
			if (traffic.getLatLngList().size() > 1) {
				LatLngBounds trafficBounds = traffic.getLatLngBounds();

				// This is an identity comparison, so padding is skipped only when getLatLngBounds
				// returns that exact shared RoutesUtil.denmarkBox instance.
				if (trafficBounds != RoutesUtil.denmarkBox) {
					bounds = LatLngBoundsUtil.addPaddingToBounds(trafficBounds, 0.30);
				}
			}

			// The scroll view and the map fragment share the key "Trim" in the inherited gotoViews
			// and heroFragments maps.
			gotoViews.put("Trim", findViewById(R.id.detailed_scroll_view));
			heroFragments.put("Trim", (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.detailed_map));
			setup(traffic.getActionBarHeading(), traffic.getLatitude(), traffic.getLongitude(), 1);
			// Only the panel is filled here; map content is drawn later through addMapContent.
			updateTrafficContent(traffic);

			Analytics.doAnalyticsEvent(this, Analytics.AnalyticsCategory.EVENT, Analytics.AnalyticsAction.OPEN, "fullscreen:traffic");
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Stops webcam image reloading while the activity is not visible. onRestart rebuilds the
		// handlers through updateWebcamContent.
		stopImageRefreshHandlers();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// A traffic panel has no refresh handlers, so only a selected webcam needs its panel
		// rebuilt after a restart.
		if (currentItem instanceof WebCam) {
			updateWebcamContent();
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// If onStop also runs afterwards, the second call finds an empty map and does nothing.
		stopImageRefreshHandlers();
	}


	@Override
	protected void onResume() {
		super.onResume();
		ReceiverManager receiverManager = ReceiverManager.getInstance(this);
		// Registered in onResume and unregistered in onPause, so the play icon reacts to
		// broadcasts only while the activity is in the foreground.
		receiverManager.registerReceiver(soundServiceReceiver, new IntentFilter(SoundService.SOUNDSERVICE_NOTIFICATION));
	}

	@Override
	protected void onPause() {
		super.onPause();
		ReceiverManager receiverManager = ReceiverManager.getInstance(App.getInstance().getContext());
		receiverManager.unregisterReceiver(soundServiceReceiver);
	}

	/**
	 * On each SoundService notification, shows the stop icon if anything is playing and the play
	 * icon otherwise. Unlike updatePlayStateIcon, it does not check which event is playing.
	 */
	private BroadcastReceiver soundServiceReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			App.getInstance().getBoundSoundService(new App.SoundServiceBinderCallback() {
				@Override
				public void getSoundService(SoundService service, ServiceConnection connection) {

					ImageView stateIcon = (ImageView) findViewById(R.id.detailed_action_play_stateicon);

					stateIcon.setImageDrawable(getResources().getDrawable(service.isPlaying() ? R.drawable.ic_stop_black_24dp : R.drawable.ic_play_arrow_black_24dp));

					try {
						// The connection is released as soon as the state is read; a failure to
						// unbind is only printed.
						getApplicationContext().unbindService(connection);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});

		}

	};

	/**
	 * Shows the stop icon only when the service's current file id equals the event's mcId followed
	 * by its version. For example, mcId "A1" with version 3 gives "A13".
	 */
	private void updatePlayStateIcon(final Traffic traffic) {

		App.getInstance().getBoundSoundService(new App.SoundServiceBinderCallback() {
			@Override
			public void getSoundService(SoundService service, ServiceConnection connection) {
				PlayInfo playInfo = service.getPlayInfo();
				ImageView stateIcon = (ImageView) findViewById(R.id.detailed_action_play_stateicon);
				String uniqueId = (traffic.getMcId() + traffic.getVersion());

				if (uniqueId.equals(playInfo.getFileId())) {
					stateIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_stop_black_24dp));
				} else {
					stateIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_play_arrow_black_24dp));
				}

				try {
					App.getInstance().getContext().unbindService(connection);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * Adds the traffic events from the bundle extras that lie
	 * within the provided LatLngBounds. Falls back to the
	 * current traffic item if none were added.
	 *
	 * @param extras the bundle extras
	 * @param visibleBounds the visible map bounds
	 */
	protected void getParcelableList(Bundle extras, LatLngBounds visibleBounds) {

		// Runs only while a Traffic is selected; with a webcam selected, trafficData is left as it
		// is.
		if (extras != null && currentItem instanceof Traffic) {
			Traffic traffic = (Traffic) currentItem;
			try {
				if (extras.containsKey("list")) {
					List<Traffic> trafficEvents = extras.getParcelableArrayList("list");

					// Events outside the visible region are dropped, so the list depends on the
					// map viewport at the first addMapContent call.
					for (Traffic t : trafficEvents) {
						if (t.isWithinBounds(visibleBounds)) {
							trafficData.add(t);
						}
					}
				}

				// Guarantees that at least the opened event has a marker and can be matched by the
				// click listener.
				if (trafficData.isEmpty()) {
					trafficData.add(traffic);
				}
			} catch (Exception e) {
				Log.e(LOG_TAG, "Error getting parcelable list!", e);
				if (trafficData.isEmpty()) {
					trafficData.add(traffic);
				}
			}
		}
	}

	private void updateTrafficContent(Traffic traffic) {
		try {
			lat = traffic.getLatitude();
			lng = traffic.getLongitude();

			final Traffic fTraffic = traffic;
			// Exactly one of the three panels is visible; updateWebcamContent applies the opposite
			// visibility.
			findViewById(R.id.detailed_content_container).setVisibility(View.GONE);
			findViewById(R.id.detailed_content_traffic).setVisibility(View.VISIBLE);
			findViewById(R.id.detailed_content_webcam_container).setVisibility(View.GONE);

			ImageView icon = (ImageView) findViewById(R.id.detailed_icon);
			icon.setImageResource(traffic.getIconnameResourceId());

			TextView title = (TextView) findViewById(R.id.detailed_title);
			title.setText(traffic.getHeadingText());

			TextView updateText = (TextView) findViewById(R.id.detailed_updatetext);
			updateText.setText(traffic.getUpdatedText());

			TextView startEndText = (TextView) findViewById(R.id.detailed_start_end);

			if (traffic.getFromToText().isEmpty()) {
				startEndText.setVisibility(View.GONE);
			} else {
				startEndText.setVisibility(View.VISIBLE);
				startEndText.setText(traffic.getFromToText());
			}

			TextView locationText = (TextView) findViewById(R.id.detailed_locationtext);
			locationText.setText(traffic.getLocation());

			TextView bodyText = (TextView) findViewById(R.id.detailed_bodytext);
			bodyText.setText(traffic.getBodyText());

			final CompoundButton followSwitch = (CompoundButton) findViewById(R.id.detailed_action_follow);
			// The listener is detached before setChecked, so restoring the switch for a newly
			// selected event does not trigger App.follow.
			followSwitch.setOnCheckedChangeListener(null);
			followSwitch.setChecked(App.getInstance().isFollowing(traffic));
			followSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					App.getInstance().follow(fTraffic, TrafficDetailedActivity.this);
				}
			});

			// The play button is set up only when the app name is "trafikinfo"; otherwise the
			// layout's own visibility is left unchanged.
			if (App.getAppName().equals("trafikinfo")) {
				//Setup play button
				RelativeLayout playButton = (RelativeLayout) findViewById(R.id.detailed_action_play);
				playButton.setVisibility(View.VISIBLE);
				updatePlayStateIcon(traffic);
				playButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						App.getInstance().getBoundSoundService(new App.SoundServiceBinderCallback() {
							@Override
							public void getSoundService(SoundService service, ServiceConnection connection) {

								PlayInfo playInfo = service.getPlayInfo();
								ImageView stateIcon = (ImageView) findViewById(R.id.detailed_action_play_stateicon);
								String uniqueId = (traffic.getMcId() + traffic.getVersion());

								// Uses the same mcId+version id: if this event is playing, a click
								// stops it; otherwise the queue is replaced with this event's
								// audio.
								if (uniqueId.equals(playInfo.getFileId())) {
									service.stop();
									stateIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_play_arrow_black_24dp));
								} else {
									List<AudioFile> playList = new ArrayList<AudioFile>();
									AudioFile audioFile = SoundUtil.getVDAudioFile(traffic, true);
									// With no audio file for the event, the connection is released
									// and the icon is left unchanged.
									if (audioFile == null) {
										try {
											App.getInstance().getContext().unbindService(connection);
										} catch (Exception e) {
											e.printStackTrace();
										}
										return;
									}
									playList.add(audioFile);
									SoundUtil.noSoundAlert(TrafficDetailedActivity.this);
									// Playback starts at index 0 of the one-item list.
									service.replaceQueue(playList, 0);
									stateIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_stop_black_24dp));
								}
								try {
									App.getInstance().getContext().unbindService(connection);
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
						});
					}
				});
			}

			// Hidden first so that a wind line from a previously selected event does not remain
			// visible.
			findViewById(R.id.detailed_wind_section).setVisibility(View.GONE);
			if (TrafficEventType.valueOf(traffic.getEventType().intValue()) == TrafficEventType.Wind) {
				double maxWindSpeed = getMaxWind(traffic);

				// A value of 0 means no station within 10 km reported wind above 0, so the section
				// stays hidden. For example, 12.5 yields "Det blæser op til 12.5 m/s i området."
				if (maxWindSpeed > 0) {
					findViewById(R.id.detailed_wind_section).setVisibility(View.VISIBLE);

					String windText = "Det blæser op til " + maxWindSpeed + " m/s i området.";

					((TextView) findViewById(R.id.detailed_wind_section_text)).setText(windText);
				}
			}

			animateContent();

		} catch (
				Exception e)

		{
			Log.e(LOG_TAG, "Failed to update traffic content!", e);
		}

	}

	private void updateWebcamContent() {
		// The group is computed before the handlers are cleared, so each listed cam gets a new
		// handler.
		getSameLocationCams();
		stopImageRefreshHandlers();

		findViewById(R.id.detailed_content_container).setVisibility(View.GONE);
		findViewById(R.id.detailed_content_traffic).setVisibility(View.GONE);

		findViewById(R.id.detailed_content_webcam_container).setVisibility(View.VISIBLE);
		LinearLayout webcamContainer = (LinearLayout) findViewById(R.id.detailed_content_webcam_container);
		// Cleared first so that repeated calls replace the list instead of appending to it.
		webcamContainer.removeAllViews();
		for (WebCam webcam : sameLocationCams) {
			webcamContainer.addView(getWebcamContentItem(webcam));
		}

		animateContent();

	}

	private LinearLayout getWebcamContentItem(final WebCam webcam) {

		// Inflated with the container as parent but not attached; the caller adds the returned
		// view.
		LinearLayout container = (LinearLayout) LayoutInflater.from(this)
				.inflate(R.layout.webcam_list_item, (LinearLayout) findViewById(R.id.detailed_content_webcam_container), false);

		((ImageView) container.findViewById(R.id.detailed_icon)).setImageResource(webcam.getFullSizeIconId());
		((TextView) container.findViewById(R.id.detailed_title)).setText(webcam.getTitle());
		((TextView) container.findViewById(R.id.detailed_updatetext)).setText("Ca. hvert 10. sek.");
		((TextView) container.findViewById(R.id.detailed_bodytext)).setText(webcam.getInfo());

		CompoundButton followSwitch = ((CompoundButton) container.findViewById(R.id.detailed_action_follow));
		// The switch is set before its listener is attached, so the restored state does not add or
		// remove a favourite.
		boolean checked = Favorited.isFavorited(this, webcam.getSyncId());
		followSwitch.setChecked(checked);

		followSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					Favorited.addToFavorites(TrafficDetailedActivity.this, webcam.getSyncId());
					Analytics.doAnalyticsEvent(TrafficDetailedActivity.this, Analytics.AnalyticsCategory.WEBCAM, Analytics.AnalyticsAction.FOLLOW, webcam.getTitle());
				} else {
					Favorited.removeFromFavorites(TrafficDetailedActivity.this, webcam.getSyncId());
					Analytics.doAnalyticsEvent(TrafficDetailedActivity.this, Analytics.AnalyticsCategory.WEBCAM, Analytics.AnalyticsAction.UNFOLLOW, webcam.getTitle());
				}
				// After each change, anything listening for REFRESH_MAP_BROADCAST is notified.
				LocalBroadcastManager.getInstance(TrafficDetailedActivity.this).sendBroadcast(new Intent("REFRESH_MAP_BROADCAST"));
			}
		});

		try {
			String[] linkParts = webcam.getLink().split("/");
			String lastPartEncoded = URLEncoder.encode(linkParts[linkParts.length - 1], "utf-8").replace("+", "%20");
			String encodedLink = "";

			for (int i = 0; i < linkParts.length - 1; i++) {
				encodedLink += linkParts[i] + "/";
			}

			encodedLink += lastPartEncoded;

			ImageView webcamImage = (ImageView) container.findViewById(R.id.webcam_image_view);
			// Loads the image once now; the handler stored below reloads the same encoded link
			// later.
			UrlImageViewHelper.setUrlDrawable(webcamImage, encodedLink);


			ImageRefreshHandler img;
			// An existing handler for this sync id is reused instead of starting another one on
			// the same key.
			if (imageRefreshHandlers.containsKey(webcam.getSyncId())) {
				img = imageRefreshHandlers.get(webcam.getSyncId());
			} else {
				img = new ImageRefreshHandler(webcamImage, encodedLink);
				imageRefreshHandlers.put(webcam.getSyncId(), img);
			}
			img.sleep(5000);

		} catch (UnsupportedEncodingException e) {
			Log.e(LOG_TAG, "The encoding went wrong!", e);
		}

		return container;
	}

	private double getMaxWind(Traffic traffic) {
		// Returns 0 when traffic is null or when no stored wind station lies within range.
		double maxWind = 0;
		if (traffic != null) {
			List<Wind> windObjects = DatabaseUtil.getWindFromDB(this);

			for (Wind wind : windObjects) {
				float[] distance = new float[1];
				Location.distanceBetween(traffic.getLatitude(), traffic.getLongitude(), wind.getLatitude(), wind.getLongitude(), distance);
				// distanceBetween writes metres into distance[0], so stations strictly closer than
				// 10 km count, and the strongest of them wins.
				if (distance[0] < 10000.0f && wind.getWindSpeed() > maxWind) {
					maxWind = wind.getWindSpeed();
				}
			}
		}
		return maxWind;
	}

	private void updateMap(VDHeroMap vdHeroMap) {
		// Previously added shapes and markers are removed first, so each call redraws everything
		// from the current state.
		vdHeroMap.removeAdditionalMapContent();

		if (currentItem instanceof Traffic) {
			Traffic traffic = (Traffic) currentItem;

			List<LatLng> latlngList = MapUtil.convertPositionListToLatLongList(traffic.getPositions());

			if ((latlngList != null && !latlngList.isEmpty())) {
				// geoType is compared case-insensitively; any other type gets a marker only.
				if ("POLYLINE".equalsIgnoreCase(traffic.getGeoType())) {
					// The line is gray when its start time lies in the future, and red when it has
					// started or has no start time.
					PolylineOptions polylineOptions = new PolylineOptions()
							.addAll(latlngList)
							.width(DimensionUtil.convertDpToPixel(2f, this))
							.color(traffic.getDurationTimeFrom() != null && traffic.getDurationTimeFrom().after(new Date()) ? Color.GRAY : Color.RED)
							.zIndex(1338)
							.geodesic(true)
							.startCap(new RoundCap())
							.endCap(new RoundCap());
					// A wider 8 dp line at zIndex 1337 sits below the 2 dp line at 1338 and forms
					// a highlight band around it.
					PolylineOptions polylineSelectedOptions = new PolylineOptions()
							.addAll(latlngList)
							.width(DimensionUtil.convertDpToPixel(8f, this))
							.color(Color.parseColor("#A51BAED7"))
							.zIndex(1337)
							.geodesic(true)
							.startCap(new RoundCap())
							.endCap(new RoundCap());
					vdHeroMap.addAdditionalPolyline(polylineSelectedOptions);
					vdHeroMap.addAdditionalPolyline(polylineOptions);
				} else if ("POLYGON".equalsIgnoreCase(traffic.getGeoType())) {
					PolygonOptions polygonOptions = new PolygonOptions()
							.addAll(latlngList)
							.fillColor(traffic.getColor() ^ MixedOverlay.TRANSPARENCY_MASK)
							.strokeWidth(DimensionUtil.convertDpToPixel(2f, this))
							.strokeColor(Color.parseColor("#A51BAED7"));
					vdHeroMap.addAdditionalPolygon(polygonOptions);
				}
			}
		}


		List<MarkerOptions> webcamMarkerOptions = new ArrayList<MarkerOptions>();
		for (WebCam w : webcamData) {

			MarkerOptions options = new MarkerOptions()
					.title(w.getSyncId())
					.position(new LatLng(w.getLatitude(), w.getLongitude()))
					.anchor(0.5f, 0.5f);

			// The selected webcam gets a combined icon; other cams in its group get no marker of
			// their own; every other webcam gets its icon at 0.75 scale.
			if (currentItem instanceof WebCam && w.getSyncId().equalsIgnoreCase(((WebCam) currentItem).getSyncId())) {

				Bitmap selectionCircle = DrawableUtil.createScaledBitmapFromResource(this, R.drawable.selected_icon_circle, 1);

				// The circle is copied into a mutable ARGB_8888 bitmap so a Canvas can draw on it.
				// Group icons are centred on it in sorted order, later ones over earlier ones.
				Bitmap bitmap = Bitmap.createBitmap(selectionCircle.getWidth(), selectionCircle.getHeight(), Bitmap.Config.ARGB_8888);
				Canvas canvas = new Canvas(bitmap);
				canvas.drawBitmap(selectionCircle, 0, 0, null);

				//Add additional WebCams
				for (WebCam samLocCam : sameLocationCams) {
					Bitmap icon = DrawableUtil.createScaledBitmapFromResource(this, samLocCam.getIconId(), 1);

					// The subtraction and halving are done in ints before the result becomes a
					// float. For example, (50 - 21) / 2 gives 14.
					float centreX = (canvas.getWidth() - icon.getWidth()) / 2;
					float centreY = (canvas.getHeight() - icon.getHeight()) / 2;
					canvas.drawBitmap(icon, centreX, centreY, null);
				}

				options.icon(BitmapDescriptorFactory.fromBitmap(bitmap));
			} else if (currentItem instanceof WebCam && sameLocationCams.contains(w)) {
				options = null;
			} else {
				options.icon(BitmapDescriptorFactory.fromBitmap(DrawableUtil.createScaledBitmapFromResource(this, w.getIconId(), 0.75)));
			}

			if (options != null) {
				webcamMarkerOptions.add(options);
			}
		}

		// With a webcam selected and no events loaded, no traffic markers are drawn.
		if (trafficData.isEmpty() && currentItem instanceof Traffic) {
			addTrafficMarker(vdHeroMap, (Traffic) currentItem);
		} else {
			for (Traffic t : trafficData) {
				addTrafficMarker(vdHeroMap, t);
			}
		}

		// Webcam markers are added after the traffic markers.
		for (MarkerOptions o : webcamMarkerOptions) {
			vdHeroMap.addAdditionalMarker(o);
		}
	}

	/**
	 * The marker title carries the mcId so the click listener can match the marker back to its
	 * event. The selected event uses its full-size selected icon; others use their icon at 0.75
	 * scale.
	 */
	private void addTrafficMarker(VDHeroMap vdHeroMap, Traffic t) {
		MarkerOptions options = new MarkerOptions()
				.title(t.getMcId())
				.position(new LatLng(t.getLatitude(), t.getLongitude()))
				.anchor(0.5f, 0.5f);

		if (currentItem instanceof Traffic && t.getMcId().equalsIgnoreCase(((Traffic) currentItem).getMcId())) {
			options.icon(BitmapDescriptorFactory.fromResource(t.getSelectedIconnameResourceId()));
		} else {
			options.icon(BitmapDescriptorFactory.fromBitmap(DrawableUtil.createScaledBitmapFromResource(this, t.getIconnameResourceId(), 0.75)));
		}

		vdHeroMap.addAdditionalMarker(options);
	}

	private void getSameLocationCams() {
		sameLocationCams.clear();

		if (currentItem instanceof WebCam) {
			WebCam webcam = (WebCam) currentItem;
			for (WebCam cam : webcamData) {
				float[] result = new float[1];
				Location.distanceBetween(webcam.getLatitude(), webcam.getLongitude(), cam.getLatitude(), cam.getLongitude(), result);
				// Cams strictly closer than 25 m are grouped. The selected cam, which comes from
				// webcamData, is 0 m from itself and is always included.
				if (result[0] < 25.0) {
					sameLocationCams.add(cam);
				}
			}

			if (!sameLocationCams.isEmpty()) {
				Collections.sort(sameLocationCams, new Comparator<WebCam>() {
					@Override
					public int compare(WebCam w1, WebCam w2) {
						return w1.getDirection().compareTo(w2.getDirection());
					}
				});
			}
		}
	}

	@Override
	protected void addMapContent(VDHeroMap vdHeroMap) {
		// currentItem is null only when onCreate found no event.
		if (currentItem != null) {
			final GoogleMap map = vdHeroMap.getMap();
			// The region visible at this moment decides which events and webcams are loaded.
			LatLngBounds bounds = map.getProjection().getVisibleRegion().latLngBounds;

			// The intent list is read only while trafficData is empty, so later calls keep the
			// first result.
			if (trafficData.isEmpty()) {
				getParcelableList(getIntent().getExtras(), bounds);
			}

			// Webcams are reloaded only for a non-polygon Traffic; with a webcam selected, the
			// existing list stays in place so its group still matches.
			if (currentItem instanceof Traffic && !"POLYGON".equalsIgnoreCase(((Traffic) currentItem).getGeoType())) {
				webcamData.clear();
				webcamData = DatabaseUtil.getWebcamsWithinBounds(this, bounds);
			}

			updateMap(vdHeroMap);

			// Each call replaces the previous listener on the map.
			map.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
				@Override
				public boolean onMarkerClick(Marker marker) {

					// Marker titles are matched against event mcIds and then webcam sync ids.
					// Clicking the item that is already selected consumes the click without a
					// redraw.
					for (Traffic t : trafficData) {
						if (t.getMcId().equalsIgnoreCase(marker.getTitle())) {

							if (currentItem instanceof Traffic && t.getMcId().equalsIgnoreCase(((Traffic) currentItem).getMcId())) {
								return true;
							}

							Log.i(LOG_TAG, "Marker cliked: " + t.getMcId());
							currentItem = t;
							map.animateCamera(CameraUpdateFactory.newLatLng(new LatLng(t.getLatitude(), t.getLongitude())));
							break;
						}
					}

					for (WebCam w : webcamData) {
						if (w.getSyncId().equalsIgnoreCase(marker.getTitle())) {

							if (currentItem instanceof WebCam && w.getSyncId().equalsIgnoreCase(((WebCam) currentItem).getSyncId())) {
								return true;
							}

							Log.i(LOG_TAG, "Marker cliked: " + w.getSyncId());
							currentItem = w;
							getSameLocationCams();
							map.animateCamera(CameraUpdateFactory.newLatLng(new LatLng(w.getLatitude(), w.getLongitude())));
							break;
						}
					}

					// Redraws so that the highlight follows the new selection; the panel is then
					// switched by the item's type.
					updateMap(vdHeroMap);

					if (currentItem instanceof Traffic) {
						// updateMap reads sameLocationCams only while a webcam is selected, so
						// clearing it here just drops the previous group.
						sameLocationCams.clear();
						updateTrafficContent((Traffic) currentItem);
					} else if (currentItem instanceof WebCam) {
						updateWebcamContent();
					}

					// Returning true consumes the click, so the map's default marker behaviour
					// does not run; the camera is moved by the animateCamera calls above instead.
					return true;
				}
			});
		}
	}

	public void stopImageRefreshHandlers() {

		// Each handler is stopped and the map is cleared, so the next webcam panel starts new
		// handlers.
		for (String key : imageRefreshHandlers.keySet()) {
			ImageRefreshHandler imageRefreshHandler = imageRefreshHandlers.get(key);
			imageRefreshHandler.stop();
		}

		imageRefreshHandlers.clear();
	}
}
