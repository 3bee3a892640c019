/*
 * Fills the base refresh handler's intent lists (startup, one-minute, five-minute and one-day)
 * according to which feeds are switched on in App.dataFeedConfiguration, using resource strings as
 * keys. The constructor does all the work, after super(ctx) has prepared the lists it adds to.
 * Each feed is checked separately for each list, so one feed can be in several schedules: traffic
 * is fetched at startup and every minute, and webcams at startup and once a day.
 */
package dk.dalretec.customers.vd.trafikinfo.service;

import android.content.Context;
import android.util.Log;

import dk.dalretec.customers.vd.core.App;
import dk.dalretec.customers.vd.core.service.RefreshHandler;
import dk.dalretec.customers.vd.trafikinfo.R;

public class TrafikinfoRefreshHandler extends RefreshHandler {

    /**
     * The tag is held to 23 characters, the length Log.isLoggable accepts on older Android
     * versions.
     */
    private static final String LOG_TAG = "TrafikinfoRefreshHandle";

    public TrafikinfoRefreshHandler(Context ctx) {
        super(ctx);

        Log.d(LOG_TAG, "TrafikinfoRefreshHandler.");

        if(App.dataFeedConfiguration.get(ctx.getResources().getString(R.string.data_feed_webcams)))
            startupIntents.add(super.getWebCamIntent());

        if(App.dataFeedConfiguration.get(ctx.getResources().getString(R.string.data_feed_traffic)))
            startupIntents.add(super.getTrafficIntent(true));

        if(App.dataFeedConfiguration.get(ctx.getResources().getString(R.string.data_feed_roadwork)))
            startupIntents.add(super.getRoadWorkIntent());

        if(App.dataFeedConfiguration.get(ctx.getResources().getString(R.string.data_feed_traveltime)))
            startupIntents.add(super.getTrimIntent());

        if(App.dataFeedConfiguration.get(ctx.getResources().getString(R.string.data_feed_bridge)))
            startupIntents.add(super.getBridgeIntent());

        if(App.dataFeedConfiguration.get(ctx.getResources().getString(R.string.data_feed_tunnel)))
            startupIntents.add(super.getTunnelIntent());

        if(App.dataFeedConfiguration.get(ctx.getResources().getString(R.string.data_feed_ferries)))
            startupIntents.add(super.getFerryIntent());

        if(App.dataFeedConfiguration.get(ctx.getResources().getString(R.string.data_feed_places)))
            startupIntents.add(super.getPlacesIntent());

        if(App.dataFeedConfiguration.get(ctx.getResources().getString(R.string.data_feed_p4)))
            startupIntents.add(super.getP4Intent());

        // Winter areas serve both the icy and the salting tab.
        if(App.dataFeedConfiguration.get(ctx.getResources().getString(R.string.data_feed_icy))
                || App.dataFeedConfiguration.get(ctx.getResources().getString(R.string.data_feed_salt)))
            startupIntents.add(super.getWinterAreaIntent());

        if(App.dataFeedConfiguration.get(ctx.getResources().getString(R.string.data_feed_service_levels)))
            startupIntents.add(super.getMunicipalityIntent());

        if(App.dataFeedConfiguration.get(ctx.getResources().getString(R.string.data_feed_temperature)))
            startupIntents.add(super.getTemperatureIntent());

        // Wind is left out of the startup list and is fetched only on the five-minute schedule.
        if(App.dataFeedConfiguration.get(ctx.getResources().getString(R.string.data_feed_wind)))
            fiveMinuteIntents.add(super.getWindIntent());

        // Traffic, travel time, roadwork, bridge, tunnel and P4 are fetched again every minute
        // after their startup fetch.
        if(App.dataFeedConfiguration.get(ctx.getResources().getString(R.string.data_feed_traffic)))
            oneMinuteIntents.add(super.getTrafficIntent(true));

        if(App.dataFeedConfiguration.get(ctx.getResources().getString(R.string.data_feed_traveltime)))
            oneMinuteIntents.add(super.getTrimIntent());

        if(App.dataFeedConfiguration.get(ctx.getResources().getString(R.string.data_feed_roadwork)))
            oneMinuteIntents.add(super.getRoadWorkIntent());

        if(App.dataFeedConfiguration.get(ctx.getResources().getString(R.string.data_feed_bridge)))
            oneMinuteIntents.add(super.getBridgeIntent());

        if(App.dataFeedConfiguration.get(ctx.getResources().getString(R.string.data_feed_tunnel)))
            oneMinuteIntents.add(super.getTunnelIntent());

        if(App.dataFeedConfiguration.get(ctx.getResources().getString(R.string.data_feed_p4)))
            oneMinuteIntents.add(super.getP4Intent());

        // Places and ferries are refreshed every five minutes after their startup fetch.
        if(App.dataFeedConfiguration.get(ctx.getResources().getString(R.string.data_feed_places)))
            fiveMinuteIntents.add(super.getPlacesIntent());

        if(App.dataFeedConfiguration.get(ctx.getResources().getString(R.string.data_feed_ferries)))
            fiveMinuteIntents.add(super.getFerryIntent());

        // Winter areas, service levels and temperatures are refreshed with wind, every five minutes.
        if(App.dataFeedConfiguration.get(ctx.getResources().getString(R.string.data_feed_icy))
                || App.dataFeedConfiguration.get(ctx.getResources().getString(R.string.data_feed_salt)))
            fiveMinuteIntents.add(super.getWinterAreaIntent());

        if(App.dataFeedConfiguration.get(ctx.getResources().getString(R.string.data_feed_service_levels)))
            fiveMinuteIntents.add(super.getMunicipalityIntent());

        if(App.dataFeedConfiguration.get(ctx.getResources().getString(R.string.data_feed_temperature)))
            fiveMinuteIntents.add(super.getTemperatureIntent());

        // The twitter timeline is checked at startup and every minute while its feed is on.
        if(App.dataFeedConfiguration.get(ctx.getResources().getString(R.string.data_feed_twitter))) {
            startupIntents.add(super.getTwitterRunnerIntent());
            oneMinuteIntents.add(super.getTwitterRunnerIntent());
        }

        // Webcams are refreshed only once a day after their startup fetch.
        if(App.dataFeedConfiguration.get(ctx.getResources().getString(R.string.data_feed_webcams)))
            oneDayIntents.add(super.getWebCamIntent());
    }
}
