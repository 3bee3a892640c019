/*
 * Sets up this app's main screen on top of the shared base activity. It starts one data loader per
 * feed, builds the map sections and list sections from the shared data lists, and gives the base
 * class its menu, styling, playlist and sound choices. Both builders read
 * App.dataFeedConfiguration, so a feed that is off leaves its overlays off the map and its section
 * out of the list. Overlays and content sections are stored in fields inherited from the base
 * activity and are given the same lists (trafficData, webcamData and so on), so the map and the
 * list show the same items. When the base class accepts new map bounds, boundsUpdated restarts
 * only the bridge and tunnel loaders.
 */
package dk.dalretec.customers.vd.trafikinfo;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v7.view.ContextThemeWrapper;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.ContentViewEvent;
import com.google.android.gms.maps.model.LatLngBounds;

import dk.dalretec.customers.vd.core.App;
import dk.dalretec.customers.vd.core.VDApplication;
import dk.dalretec.customers.vd.core.content.BridgeTunnelContentSection;
import dk.dalretec.customers.vd.core.content.ContentSection;
import dk.dalretec.customers.vd.core.content.FerryContentSection;
import dk.dalretec.customers.vd.core.content.P4AreaContentSection;
import dk.dalretec.customers.vd.core.content.PlacesContentSection;
import dk.dalretec.customers.vd.core.content.RoadworkContentSection;
import dk.dalretec.customers.vd.core.content.TrafficContentSection;
import dk.dalretec.customers.vd.core.content.TrimRouteContentSection;
import dk.dalretec.customers.vd.core.content.TwitterContentSection;
import dk.dalretec.customers.vd.core.content.WebCamContentSection;
import dk.dalretec.customers.vd.core.content.map.MapSection;
import dk.dalretec.customers.vd.core.content.WindTemperatureContentSection;
import dk.dalretec.customers.vd.core.content.map.overlays.BicycleOverlay;
import dk.dalretec.customers.vd.core.content.map.overlays.BridgeOverlay;
import dk.dalretec.customers.vd.core.content.map.overlays.DeicingOverlay;
import dk.dalretec.customers.vd.core.content.map.overlays.FerryOverlay;
import dk.dalretec.customers.vd.core.content.map.overlays.MunicipalityOverlay;
import dk.dalretec.customers.vd.core.content.map.overlays.Overlay;
import dk.dalretec.customers.vd.core.content.map.overlays.PlacesOverlay;
import dk.dalretec.customers.vd.core.content.map.overlays.RoadStatusOverlay;
import dk.dalretec.customers.vd.core.content.map.overlays.RoadworkOverlay;
import dk.dalretec.customers.vd.core.content.map.overlays.SlipperyRoadsOverlay;
import dk.dalretec.customers.vd.core.content.map.overlays.TemperatureOverlay;
import dk.dalretec.customers.vd.core.content.map.overlays.TrafficOverlay;
import dk.dalretec.customers.vd.core.content.map.overlays.TunnelOverlay;
import dk.dalretec.customers.vd.core.content.map.overlays.WebcamOverlay;
import dk.dalretec.customers.vd.core.content.map.overlays.WindOverlay;
import dk.dalretec.customers.vd.core.util.Util;
import dk.dalretec.customers.vd.trafikinfo.service.sound.P4AutoplayListGeneratorTrafikinfo;
import dk.dalretec.customers.vd.trafikinfo.service.sound.VDAutoplayListGeneratorTrafikinfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MainActivity extends dk.dalretec.customers.vd.core.MainActivity {

    /**
     * Return the dynamically populated menu fragment for the Project specific list
     * @return the menu fragment object that is populated
     */
    @Override
    protected dk.dalretec.customers.vd.core.sidemenu.MenuFragment getMenuFragment() {
        // Returns a new instance of this app's own MenuFragment subclass on each call; its
        // populate methods choose the side-menu entries.
        return new dk.dalretec.customers.vd.trafikinfo.MenuFragment();
    }

    /**
     * Get imgage id corresponding to specified type of section to set as header background
     * @param type
     * @return resource id
     */
    public int headerImageId(ContentSection type) {
        // Ignores the section type and returns one grey colour resource, not a drawable, so every
        // section header gets the same background.
        return R.color.infotable_header_grey;
    }

    /**
     * Called on activity creation
     * Set up data listeners
     * Set up detail "generator"
     * Check whether or not to show guide
     * @param savedInstanceState bundle of saved state attributes
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Android requires the superclass call in onCreate, and it runs before any loader below is
        // started.
        super.onCreate(savedInstanceState);

        // get loader manager
        LoaderManager lm = this.getSupportLoaderManager();

        // add and initiate new loaders to retrieve data
        lm.initLoader(TRAFFIC_LOADER_ID, null, this);
        // Each call passes null arguments and this activity as the callbacks; if a loader with
        // that id already exists, as after a configuration change, LoaderManager reuses it and its
        // last result instead of creating a new one.
        lm.initLoader(WEBCAM_LOADER_ID, null, this);
        lm.initLoader(ROADWORK_LOADER_ID, null, this);
        lm.initLoader(TRIMSEGMENT_LOADER_ID, null, this);
        lm.initLoader(TRIMROUTE_LOADER_ID, null, this);

        // The bridge and tunnel loaders are also torn down and restarted in boundsUpdated whenever
        // the base class reports new map bounds.
        lm.initLoader(BRIDGE_LOADER_ID, null, this);
        lm.initLoader(TUNNEL_LOADER_ID, null, this);
        lm.initLoader(FERRY_LOADER_ID, null, this);

        // Places data backs both the places overlay and the places list section built later.
        lm.initLoader(PLACES_LOADER_ID, null, this);
        // Temperature, wind, winter areas and municipalities for the tabs the feed can turn on.
        lm.initLoader(TEMPERATURE_LOADER_ID, null, this);
        lm.initLoader(WIND_LOADER_ID, null, this);
        lm.initLoader(WINTERAREA_LOADER_ID, null, this);
        lm.initLoader(MUNICIPALITY_LOADER_ID, null, this);

        // Status-message loaders are separate from the item loaders above, one per feed: traffic,
        // webcam, winter area, roadwork, trim, bridge, tunnel and ferry.
        lm.initLoader(STATUSMESSAGE_TRAFFIC_LOADER_ID, null, this);
        lm.initLoader(STATUSMESSAGE_WEBCAM_LOADER_ID, null, this);
        // Winter status messages, for the deicing and slippery-roads overlays.
        lm.initLoader(STATUSMESSAGE_WINTERAREA_LOADER_ID, null, this);
        lm.initLoader(STATUSMESSAGE_ROADWORK_LOADER_ID, null, this);
        lm.initLoader(STATUSMESSAGE_TRIM_LOADER_ID, null, this);
        lm.initLoader(STATUSMESSAGE_BRIDGE_LOADER_ID, null, this);
        lm.initLoader(STATUSMESSAGE_TUNNEL_LOADER_ID, null, this);
        lm.initLoader(STATUSMESSAGE_FERRY_LOADER_ID, null, this);

        // The P4 loader starts with no feed check, matching buildP4Section, which always lists the
        // P4 area section.
        lm.initLoader(P4_LOADER_ID, null, this);

        // doDetails does nothing in this class, so this call has no effect unless a subclass
        // overrides it.
        doDetails();

        // check if user chokes to see guide on first run
        SharedPreferences settings = getSharedPreferences("guidePreference", 0);
        // Mode 0 is Context.MODE_PRIVATE, and a missing didShowGuide key reads as false.
        boolean didShowGuide = settings.getBoolean("didShowGuide", false);

        if (!didShowGuide) {
        }
    }

    /**
     * Resume app onto last active screen
     */
    @Override
    protected void onResume() {
        // Runs on every resume, including the first one after onCreate, so each return to this
        // screen logs another content-view event.
        super.onResume();

        // log active screen to analytics
        doFabricAnswers();
    }

    /**
     * Fills the two generator fields inherited from the base activity with this app's own P4 and
     * VD list generator subclasses.
     */
    @Override
    protected void initPlaylistGenerators() {
        p4AutoplayListGenerator = new P4AutoplayListGeneratorTrafikinfo();
        vdAutoplayListGenerator = new VDAutoplayListGeneratorTrafikinfo();
    }

    /**
     * Log current screen to Fabric Answers
     */
    private void doFabricAnswers() {
        // The cast throws ClassCastException unless the application object is a VDApplication;
        // that class supplies the app name used as the screen-name prefix.
        VDApplication application = (VDApplication) getApplication();

        // dynamically get current screen name
        String screen_name = application.getGoogleAnalyticsAppname() + ":MainActivity";

        // Example: if the app name is Trafikinfo, the content name is Trafikinfo:MainActivity and
        // the custom attribute reads Screen start: Trafikinfo:MainActivity. The content type and
        // id are fixed, so every log of this screen carries id 1.
        Answers.getInstance().logContentView(
            new ContentViewEvent()
                .putContentName(screen_name)
                .putContentType("Screen")
                .putContentId("1")
                .putCustomAttribute("Start", "Screen start: " + screen_name)
        );
    }

    /**
     * Get Themed activity style
     * @return colour
     */
    @Override
    protected int getBottomMenuColor() {
        // Fixed black, not taken from the theme.
        return Color.BLACK;
    }

    /**
     * Get Themed context
     * @return context
     */
    @Override
    protected Context getContextWrapper() {
        // Builds a new wrapper on each call, applying the default popup menu style over this
        // activity's theme.
        return new ContextThemeWrapper(this, R.style.popupMenuStyleDefault);
    }

    /**
     * Build the map sections with their overlays, help content and update ids
     * @return map sections keyed by section title
     */
    @Override
    public Map<String, MapSection> buildMapSections() {

        // Sections are keyed by their title string from resources, so a second put with the same
        // title would replace the earlier section.
        Map<String, MapSection> sections = new HashMap<>();

        // The favourite-webcam overlay is built with NOSHOW for status messages, unlike the full
        // webcam overlay below. This same instance is later attached to both the traffic and
        // roadwork sections.
        webcamFavoriteOverlay = new WebcamOverlay(this, true, false, ContentSection.StatusMessageShow.NOSHOW);
        webcamFavoriteOverlay.addItems(webcamData);

        // Every overlay is created and given its data list even when its feed is off; the flag
        // checks further down decide only whether it is attached to a section.
        trafficOverlay = new TrafficOverlay(this, true, ContentSection.StatusMessageShow.SHOW);
        trafficOverlay.addItems(trafficData);

        roadWorkOverlay = new RoadworkOverlay(this, true, ContentSection.StatusMessageShow.SHOW);
        roadWorkOverlay.addItems(roadWorkData);

        webcamOverlay = new WebcamOverlay(this, false, true, ContentSection.StatusMessageShow.SHOW);
        webcamOverlay.addItems(webcamData);

        bridgeOverlay = new BridgeOverlay(this, false, ContentSection.StatusMessageShow.SHOW);
        bridgeOverlay.addItems(bridgeData);

        tunnelOverlay = new TunnelOverlay(this, false, ContentSection.StatusMessageShow.SHOW);
        tunnelOverlay.addItems(tunnelData);

        ferryOverlay = new FerryOverlay(this, false, ContentSection.StatusMessageShow.SHOW);
        ferryOverlay.addItems(ferryData);

        placesOverlay = new PlacesOverlay(this, true, ContentSection.StatusMessageShow.SHOW);
        placesOverlay.addItems(placesData);

        // Road-status overlays get no item list here. Instead they are registered on the App
        // singleton under the same key string passed to their constructor.
        trafficDensityOverlay = new RoadStatusOverlay<>(this, "TRAFFICDENSITY");
        App.getInstance().setRoadStatusOverlay(trafficDensityOverlay, "TRAFFICDENSITY");

        // Traffic density
        MapSection trafficSection = new MapSection(getResources().getString(R.string.mapsection_traffic_density));
        // Attached with no feed check, so the traffic section always holds at least the density
        // overlay.
        trafficSection.addOverlay(trafficDensityOverlay);

        // Each optional overlay is attached only when its feed flag in App.dataFeedConfiguration,
        // looked up by the feed name from resources, is true.
        if(App.dataFeedConfiguration.get(this.getResources().getString(R.string.data_feed_traffic)))
			trafficSection.addOverlay(trafficOverlay);
		if(App.dataFeedConfiguration.get(this.getResources().getString(R.string.data_feed_bridge)))
			trafficSection.addOverlay(bridgeOverlay);
		if(App.dataFeedConfiguration.get(this.getResources().getString(R.string.data_feed_tunnel)))
			trafficSection.addOverlay(tunnelOverlay);
		if(App.dataFeedConfiguration.get(this.getResources().getString(R.string.data_feed_ferries)))
			trafficSection.addOverlay(ferryOverlay);

		if(App.dataFeedConfiguration.get(this.getResources().getString(R.string.data_feed_webcams)))
	        trafficSection.addOverlay(webcamFavoriteOverlay);

        // Help texts are read from raw resources. The trim and area-report texts are always
        // included, while each feed-dependent text becomes an empty string when its feed is off,
        // so there are always five arguments. Bridge and tunnel share one text, which is included
        // when either feed is on.
        trafficSection.helpContent(
				Util.readStringFromFile(R.raw.trim),
			App.dataFeedConfiguration.get(this.getResources().getString(R.string.data_feed_traffic)) ? Util.readStringFromFile(R.raw.trafikmeldinger) : "",
			(App.dataFeedConfiguration.get(this.getResources().getString(R.string.data_feed_bridge)) || App.dataFeedConfiguration.get(this.getResources().getString(R.string.data_feed_tunnel))) ? Util.readStringFromFile(R.raw.bridgetunnel) : "",
			App.dataFeedConfiguration.get(this.getResources().getString(R.string.data_feed_ferries)) ? Util.readStringFromFile(R.raw.ferry): "",
            Util.readStringFromFile(R.raw.areareports)
		);

        // Update ids follow the same pattern: four slots, each an id or an empty string. Example:
        // with only traffic and ferries on, the call receives traffic, empty, empty, ferry.
        trafficSection.lastUpdateIds(
                App.dataFeedConfiguration.get(this.getResources().getString(R.string.data_feed_traffic)) ? "traffic" : "",
			App.dataFeedConfiguration.get(this.getResources().getString(R.string.data_feed_bridge)) ? "bridge" : "",
			App.dataFeedConfiguration.get(this.getResources().getString(R.string.data_feed_tunnel)) ? "tunnel" : "",
			App.dataFeedConfiguration.get(this.getResources().getString(R.string.data_feed_ferries)) ? "ferry" : ""
		);

        // Stored even if every optional feed is off, since it still holds the density overlay.
        sections.put(getResources().getString(R.string.mapsection_traffic_density), trafficSection);

        // Roadwork
        MapSection roadworkSection = new MapSection(getResources().getString(R.string.mapsection_roadwork));

        // The inherited roadworkDetailOverlays list is added unconditionally, before the optional
        // roadwork and favourite webcam overlays.
        roadworkSection.addOverlays(roadworkDetailOverlays);

        if(App.dataFeedConfiguration.get(this.getResources().getString(R.string.data_feed_roadwork)))
		    roadworkSection.addOverlay(roadWorkOverlay);

		if(App.dataFeedConfiguration.get(this.getResources().getString(R.string.data_feed_webcams)))
		    roadworkSection.addOverlay(webcamFavoriteOverlay);

        // With the roadwork feed off, the help text and update id are both empty strings, but the
        // section is still stored in the map.
        roadworkSection.helpContent(App.dataFeedConfiguration.get(this.getResources().getString(R.string.data_feed_roadwork)) ? Util.readStringFromFile(R.raw.roadworks) : "");
        roadworkSection.lastUpdateIds(App.dataFeedConfiguration.get(this.getResources().getString(R.string.data_feed_roadwork)) ? "roadwork" : "");

        sections.put(getResources().getString(R.string.mapsection_roadwork), roadworkSection);

        // Webcams
        MapSection webcamSection = new MapSection(getResources().getString(R.string.mapsection_webcam));

		// This section gets the full webcam overlay, built with SHOW, not the favourite one. With
		// the feed off it stays empty but is still added below.
		if(App.dataFeedConfiguration.get(this.getResources().getString(R.string.data_feed_webcams)))
			webcamSection.addOverlay(webcamOverlay);

        webcamSection.helpContent(App.dataFeedConfiguration.get(this.getResources().getString(R.string.data_feed_webcams)) ? Util.readStringFromFile(R.raw.webcams) : "");
        webcamSection.lastUpdateIds(App.dataFeedConfiguration.get(this.getResources().getString(R.string.data_feed_webcams)) ? "webcam" : "");

        sections.put(getResources().getString(R.string.mapsection_webcam), webcamSection);

        // Places
        MapSection placesSection = new MapSection(getResources().getString(R.string.mapsection_places));

		if(App.dataFeedConfiguration.get(this.getResources().getString(R.string.data_feed_places)))
	        placesSection.addOverlay(placesOverlay);

        // Same rule as roadwork: the help text and update id are empty when the places flag is
        // off.
        placesSection.helpContent(App.dataFeedConfiguration.get(this.getResources().getString(R.string.data_feed_places)) ? Util.readStringFromFile(R.raw.places) : "");
        placesSection.lastUpdateIds(App.dataFeedConfiguration.get(this.getResources().getString(R.string.data_feed_places)) ? "places" : "");

        sections.put(getResources().getString(R.string.mapsection_places), placesSection);

        // The tabs the aggregated feed can turn on, each showing its overlays while its feed is on.
        temperatureOverlay = new TemperatureOverlay(this, true, ContentSection.StatusMessageShow.SHOW);
        // Temperature and wind each get their own data list, which matches the temperature and
        // wind loaders started in onCreate.
        temperatureOverlay.addItems(temperatureData);
        windOverlay = new WindOverlay(this, true, ContentSection.StatusMessageShow.SHOW);
        windOverlay.addItems(windData);
        slipperyRoadsOverlay = new SlipperyRoadsOverlay(this, true, ContentSection.StatusMessageShow.SHOW);
        // The slippery-roads overlay and the deicing overlay below are given the same
        // winterAreaData list.
        slipperyRoadsOverlay.addItems(winterAreaData);
        deicingOverlay = new DeicingOverlay(this, true, ContentSection.StatusMessageShow.SHOW);
        deicingOverlay.addItems(winterAreaData);
        // The icy and salt overlays follow the density overlay's pattern: no items here,
        // registered on App under their own key.
        icyOverlay = new RoadStatusOverlay<>(this, "WINTERICY");
        App.getInstance().setRoadStatusOverlay(icyOverlay, "WINTERICY");
        saltOverlay = new RoadStatusOverlay<>(this, "WINTERSALT");
        App.getInstance().setRoadStatusOverlay(saltOverlay, "WINTERSALT");
        bicycleOverlay = new BicycleOverlay(this, true, ContentSection.StatusMessageShow.SHOW);
        // The bicycle and municipality overlays get no items here either; they are handed to App
        // through setMapOverlay under a key instead of setRoadStatusOverlay.
        App.getInstance().setMapOverlay(bicycleOverlay, "SuperBicycleDeicing");
        serviceLevelOverlay = new MunicipalityOverlay(this, true, ContentSection.StatusMessageShow.SHOW);
        App.getInstance().setMapOverlay(serviceLevelOverlay, "Servicelevels");

        // Each call pairs a title resource, a feed flag resource and an update id with one or two
        // overlays. The icy and salting sections both use the winterarea id, since their overlays
        // are built on winter-area data.
        addSection(sections, R.string.mapsection_temperature, R.string.data_feed_temperature, "temperature", temperatureOverlay);
        addSection(sections, R.string.mapsection_wind, R.string.data_feed_wind, "wind", windOverlay);
        addSection(sections, R.string.mapsection_icy, R.string.data_feed_icy, "winterarea", icyOverlay, slipperyRoadsOverlay);
        addSection(sections, R.string.mapsection_salting, R.string.data_feed_salt, "winterarea", saltOverlay, deicingOverlay);
        addSection(sections, R.string.mapsection_bicycle_salting, R.string.data_feed_saltbicycle, "superbicycledeicing", bicycleOverlay);
        addSection(sections, R.string.mapsection_service_levels, R.string.data_feed_service_levels, "servicelevels", serviceLevelOverlay);

        return sections;
    }

    /**
     * Creates a section titled from the given string resource and always stores it under that
     * title. Boolean.TRUE.equals makes a missing or null flag count as off, and then the section
     * is stored with no overlays and no update id. Example: for the wind call with the wind flag
     * on, the section holds windOverlay and update id wind; with the flag off it is an empty
     * Wind-titled section.
     */
    private void addSection(Map<String, MapSection> sections, int title, int feed, String updateId, Overlay... overlays) {
        MapSection section = new MapSection(getString(title));
        if (Boolean.TRUE.equals(App.dataFeedConfiguration.get(getString(feed)))) {
            section.addOverlays(Arrays.asList(overlays)).lastUpdateIds(updateId);
        }
        sections.put(section.getTitle(), section);
    }

    /**
     * Build the list content sections for the enabled data feeds
     * @return list of content sections
     */
    @Override
    protected List<ContentSection> buildSections() {
        // Every content section is created, given its data and kept in its inherited field even
        // when its feed is off. Only sections whose feed is on are added to the returned list.
        List<ContentSection> sections = new ArrayList<>();

        trafficContentSection = new TrafficContentSection(this, this);
        trafficContentSection.setAllData(trafficData);

		if(App.dataFeedConfiguration.get(this.getResources().getString(R.string.data_feed_traffic))) {
			// The index is read from dataFeedConfigurationIndex under the same feed key as the
			// flag, and it is set only on sections that are listed.
			trafficContentSection.setIndex(App.dataFeedConfigurationIndex.get(this.getResources().getString(R.string.data_feed_traffic)));
			sections.add(trafficContentSection);
		}

		trimRouteContentSection = new TrimRouteContentSection(this, this);
        trimRouteContentSection.setAllData(trimRouteData);

		// The trim-route section is switched by the traveltime feed key, not by a key of its own
		// name.
		if(App.dataFeedConfiguration.get(this.getResources().getString(R.string.data_feed_traveltime))) {
			trimRouteContentSection.setIndex(App.dataFeedConfigurationIndex.get(this.getResources().getString(R.string.data_feed_traveltime)));
			sections.add(trimRouteContentSection);
		}

		bridgeTunnelContentSection = new BridgeTunnelContentSection(this, this);
        bridgeTunnelContentSection.setAllBridgeData(bridgeData);
        bridgeTunnelContentSection.setAllTunnelData(tunnelData);

		// Bridge and tunnel share one section. It is listed when either feed is on and takes the
		// bridge feed's index when bridge is on, otherwise the tunnel feed's. Example: bridge off
		// and tunnel on gives the tunnel index.
		if(App.dataFeedConfiguration.get(this.getResources().getString(R.string.data_feed_bridge)) || App.dataFeedConfiguration.get(this.getResources().getString(R.string.data_feed_tunnel))) {
			if(App.dataFeedConfiguration.get(this.getResources().getString(R.string.data_feed_bridge)))
				bridgeTunnelContentSection.setIndex(App.dataFeedConfigurationIndex.get(this.getResources().getString(R.string.data_feed_bridge)));
			else
				bridgeTunnelContentSection.setIndex(App.dataFeedConfigurationIndex.get(this.getResources().getString(R.string.data_feed_tunnel)));
			sections.add(bridgeTunnelContentSection);
		}

		roadWorkContentSection = new RoadworkContentSection(this, this);
        roadWorkContentSection.setAllData(roadWorkData);

		if(App.dataFeedConfiguration.get(this.getResources().getString(R.string.data_feed_roadwork))) {
			roadWorkContentSection.setIndex(App.dataFeedConfigurationIndex.get(this.getResources().getString(R.string.data_feed_roadwork)));
			sections.add(roadWorkContentSection);
		}

		webcamContentSection = new WebCamContentSection(this, this);
        webcamContentSection.setAllData(webcamData);

		if(App.dataFeedConfiguration.get(this.getResources().getString(R.string.data_feed_webcams))) {
			webcamContentSection.setIndex(App.dataFeedConfigurationIndex.get(this.getResources().getString(R.string.data_feed_webcams)));
			sections.add(webcamContentSection);
		}

		// Not listed; it holds the temperature and wind rows the loaders hand over.
		temperatureWindContentSection = new WindTemperatureContentSection(this, this);

		ferryContentSection = new FerryContentSection(this, this);
        ferryContentSection.setAllData(ferryData);

		if(App.dataFeedConfiguration.get(this.getResources().getString(R.string.data_feed_ferries))) {
			ferryContentSection.setIndex(App.dataFeedConfigurationIndex.get(this.getResources().getString(R.string.data_feed_ferries)));
			sections.add(ferryContentSection);
		}

		placesContentSection = new PlacesContentSection(this, this);
        placesContentSection.setAllData(placesData);

		if(App.dataFeedConfiguration.get(this.getResources().getString(R.string.data_feed_places))) {
			placesContentSection.setIndex(App.dataFeedConfigurationIndex.get(this.getResources().getString(R.string.data_feed_places)));
			sections.add(placesContentSection);
		}

		twitterContentSection = new TwitterContentSection(this, this);
		twitterContentSection.setAllData(twitterData);

		if(App.dataFeedConfiguration.get(this.getResources().getString(R.string.data_feed_twitter))) {
			twitterContentSection.setIndex(App.dataFeedConfigurationIndex.get(this.getResources().getString(R.string.data_feed_twitter)));
			sections.add(twitterContentSection);
		}

		// The list is sorted only after every enabled section has been added with its index, so
		// the order of the code above does not set the displayed order.
		Util.sortContentSectionElements(sections);

        return sections;
    }

    /**
     * Build the P4 area content section
     * @return list of content sections
     */
    @Override
    protected List<ContentSection> buildP4Section() {
        List<ContentSection> sections = new ArrayList<>();

        // Unlike buildSections, this section has no feed check; it is always the only entry and is
        // filled from App.p4Areas.
        p4AreaContentSection = new P4AreaContentSection(this, this);
        p4AreaContentSection.setAllData(App.p4Areas);

        sections.add(p4AreaContentSection);

        return sections;
    }

    public void doDetails()
    {
        // don't do anything for vd
    }

    /**
     * Get app name
     * @return  app name
     */
    @Override
    public String getAppName()
    {
        return "Trafikinfo";
    }

    @Override
    public boolean doSound() {
        // Answers to the base class's two sound switches: sound is on for this app, popup sound is
        // off.
        return true;
    }

    @Override
    public boolean doPopupSound() {
        return false;
    }

    /**
     * Reload data if map bounds change
     * @param box bounding box
     * @param zoomLevel current zoom level
     * @param force force a refetch?
     * @return is refetching?
     */
    @Override
    public boolean boundsUpdated(LatLngBounds box, int zoomLevel, boolean force)
    {
        // The base class decides whether the new bounds call for a refetch; force is passed
        // through unchanged.
        boolean boundsUpdated = super.boundsUpdated(box, zoomLevel, force);

        if(boundsUpdated)
        {
            LoaderManager lm = this.getSupportLoaderManager();
            // initLoader alone would return the existing loader and its old results. Destroying it
            // first forces a fresh load for the new bounds. Only the bridge and tunnel loaders are
            // restarted, and all other loaders keep their data.
            lm.destroyLoader(BRIDGE_LOADER_ID);
            lm.destroyLoader(TUNNEL_LOADER_ID);
            lm.initLoader(BRIDGE_LOADER_ID, null, this);
            lm.initLoader(TUNNEL_LOADER_ID, null, this);
        }
        // Passes on the base decision, whether or not loaders were restarted here.
        return boundsUpdated;
    }
}
