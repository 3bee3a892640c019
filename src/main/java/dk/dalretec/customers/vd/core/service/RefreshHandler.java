package dk.dalretec.customers.vd.core.service;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import dk.dalretec.customers.vd.core.App;
import dk.dalretec.customers.vd.core.R;
import dk.dalretec.customers.vd.core.content.map.MapSection;
import dk.dalretec.customers.vd.core.model.Settings;
import dk.dalretec.customers.vd.core.service.fcm.FCMCheckPush;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/*
 * This handler receives a message every ten seconds and delegates update tasks
 */
public abstract class RefreshHandler extends Handler {

	protected static final String LOG_TAG = "RefreshHandler";

	protected Context ctx;
	
	/**
	 * Type ids carried by FakeIntent and matched in startDownload's switch. No id 8 exists, and
	 * any id without a case there throws.
	 */
	public static final int WEBCAM = 0;
	public static final int BUS = 1;
	public static final int TRAIN = 2;
	public static final int TRAFFIC = 3;
	public static final int P4SOUND = 4;
	public static final int TRIM = 5;
	public static final int BRIDGE = 6;
	public static final int TUNNEL = 7;
	public static final int TEMPERATURE = 9;
	public static final int WIND = 10;
	public static final int ROADWORK = 11;
	public static final int WINTERAREA = 12;
	public static final int FERRY = 13;
	public static final int REALTIME = 14;
	public static final int STRAIN = 15;
	public static final int LOCALTRAIN = 16;
	public static final int METRO = 17;
	public static final int PLACES = 18;
	public static final int MUNICIPALITY = 19;
	public static final int TWITTER = 100;
	
	/**
	 * toString returns the text given here, not the constant name. That text becomes the "area"
	 * request parameter, so HOVEDSTADEN is sent as "KBH".
	 */
	public static enum PublicTransportArea {
		NORDJYLLAND("NORDJYLLAND"),
		TREKANTEN("TREKANTEN"),
		OESTJYLLAND("OESTJYLLAND"),
		HOVEDSTADEN("KBH");
		
		private final String text;

	    private PublicTransportArea(String text) {
	        this.text = text;
	    }

	    @Override
	    public String toString() {
	        return text;
	    }
	}
	
	public RefreshHandler(Context ctx) {
		this.ctx = ctx;
	}
	

	/**
	 * Filled by subclasses. Each list is added to a run when its interval has passed, so an intent
	 * placed in two lists runs once per list.
	 */
	protected List<FakeIntent> startupIntents=new ArrayList<FakeIntent>();
	protected List<FakeIntent> oneMinuteIntents=new ArrayList<FakeIntent>();
	protected List<FakeIntent> fiveMinuteIntents=new ArrayList<FakeIntent>();
	protected List<FakeIntent> oneHourIntents=new ArrayList<FakeIntent>();
	protected List<FakeIntent> oneDayIntents=new ArrayList<FakeIntent>();
	protected List<FakeIntent> oneWeekIntents=new ArrayList<FakeIntent>();
	
	/**
	 * Read only at the start of handleMessage. When true, no next message is scheduled, so the
	 * loop ends. restart only clears the flag; sleep must be called again to resume.
	 */
	protected boolean stop = false;
	
	

	public void stop() {
		stop = true;
	}
	
	
	public void restart() {
		stop = false;
	}
	

	public int getStartupIntentCount() {
		return startupIntents.size();
	}
	
	
	/**
	 * Main loop - This method is called every ten seconds until stopped.
	 * FCMCheckPush is started on the first run and once a day.
	 * Inside this method, it decides when to run the other updates.
	 * 
	 */
	@Override
	public void handleMessage(Message msg) {
		
		if (stop) {
			Log.i(LOG_TAG, "Stopping");
		} else {
			List<FakeIntent> intentsToRun = new ArrayList<FakeIntent>();
			Settings s = App.getInstance().getSettings();
			
			Date now = new Date();
			
			// Special check the very first time - we have no "last refresh" time
			if (s.getUpdateInitial()==null) {
				Log.i(LOG_TAG, "Refresh INITIAL");
				// Spawn Firebase Cloud Messaging
		        new FCMCheckPush(ctx).execute();
				// Register time
		        Date nowAndThreeMinutes = new Date((new Date()).getTime() + 3*60*1000);
				
				intentsToRun.addAll(startupIntents);
				s.setUpdateInitial(now);
				s.setUpdateOneMinute(nowAndThreeMinutes);
				s.setUpdateFiveMinute(nowAndThreeMinutes);
				s.setUpdateOneHour(nowAndThreeMinutes);
				s.setUpdateOneDay(nowAndThreeMinutes);
				s.setUpdateOneWeek(nowAndThreeMinutes);
			}
			
			// Special ONE MINUTE loop - what should we do every minute
			
			if (now.getTime()-s.getUpdateOneMinute().getTime() > 1000 * 60) { 
				Log.i(LOG_TAG, "Refresh ONE MINUTE");
				
				// In this section we check if we should update
				// RoadStatusOverlay or MapOverlay.
				updateRoadStatus();
				updateMapOverlay();
				intentsToRun.addAll(oneMinuteIntents);
				s.setUpdateOneMinute(now);
				RealtimeTask rt = new RealtimeTask(ctx);
				rt.execute(); 
			} 
			
			// Special FIVE MINUTE loop - what should we do every five minutes
			
			if (now.getTime()-s.getUpdateFiveMinute().getTime() > 1000 * 60 * 5) { // Five minute refresh
				Log.i(LOG_TAG, "Refresh FIVE MINUTE");
				intentsToRun.addAll(fiveMinuteIntents);
				s.setUpdateFiveMinute(now);
			} 
			
			// Special ONE HOUR loop - refresh feed and projects
			if (now.getTime()-s.getUpdateOneHour().getTime() > 1000*60*60) { // 1 hour
				Log.i(LOG_TAG, "Refresh ONE HOUR");
				// These are started directly, outside the intent lists.
				new AggregatedFeedTask(ctx).askForAggregatedFeed();
				new ProjectTask(ctx).askForProjects();
				
				intentsToRun.addAll(oneHourIntents);
				s.setUpdateOneHour(now);
			}
			
			// Special ONE DAY loop
			if (now.getTime()-s.getUpdateOneDay().getTime() > 1000*60*60*24) { // 1 day
				Log.i(LOG_TAG, "Refresh ONE DAY");
				// FCMCheckPush also runs on the initial pass, so the app checks push once at start
				// and then about daily.
				new FCMCheckPush(ctx).execute();
				
				intentsToRun.addAll(oneDayIntents);
				s.setUpdateOneDay(now);
			}

			// Special ONE WEEK loop
			if (now.getTime()-s.getUpdateOneWeek().getTime() > 1000*60*60*24*7) { // 1 week
				Log.i(LOG_TAG, "Refresh ONE WEEK");
				intentsToRun.addAll(oneWeekIntents);
				s.setUpdateOneWeek(now);
				
			}
			
			String s2 = "";
			// Intents start in list order, but each download runs on its own threads, so finish
			// order is not fixed.
			for (FakeIntent intent : intentsToRun) {
				startDownload(intent);
				s2 += intent.id+", ";
			}
			Log.i(LOG_TAG, "Refresh Running intents ["+s2+"]");
			// This is reached only if nothing above threw. An unknown intent id makes
			// startDownload throw, which skips this call and ends the loop, and the stamps have
			// already moved on.
			sleep(10000); // In 10 seconds, this loop will run again.
		}
	}

	
	/**
	 * Section titles are matched against localized strings. A title that matches nothing leaves
	 * the overlays as they are, and a null title throws.
	 */
	private void updateRoadStatus(){
		// Refresh the road status overlay of the current map section
		MapSection section = App.getInstance().getCurrentMapSection();
		if (section!=null) {
			String title = section.getTitle();
			Log.i(LOG_TAG, "REFRESH RoadStatusOverlay");
			if (title.equals(ctx.getResources().getString(R.string.mapsection_traffic_density)))
				App.getInstance().getRoadStatusOverlay("TRAFFICDENSITY").updateRoadStatus(App.getInstance().getMap());
			else if (title.equals(ctx.getResources().getString(R.string.mapsection_icy)))
				App.getInstance().getRoadStatusOverlay("WINTERICY").updateRoadStatus(App.getInstance().getMap());
			else if (title.equals(ctx.getResources().getString(R.string.mapsection_salting)))
				App.getInstance().getRoadStatusOverlay("WINTERSALT").updateRoadStatus(App.getInstance().getMap());

		}
	}
	
	
	private void updateMapOverlay(){
		// Refresh the map overlay of the current map section
		MapSection section = App.getInstance().getCurrentMapSection();
		if (section!=null) {
			String title = section.getTitle();
			Log.i(LOG_TAG, "REFRESH MapOverlay");
			if (title.equals(ctx.getResources().getString(R.string.mapsection_service_levels)))
				App.getInstance().getMapOverlay("Servicelevels").updateMap(App.getInstance().getMap());
			else if (title.equals(ctx.getResources().getString(R.string.mapsection_bicycle_salting)))
				App.getInstance().getMapOverlay("SuperBicycleDeicing").updateMap(App.getInstance().getMap());
		}
	}	
	
	/**
	 * Schedules the next run of the loop after a number of milliseconds.
	 * @param delayInMillis
	 */
	public void sleep(long delayInMillis) {
		// Clears any pending tick first, so calling sleep again never leaves two loops running.
		removeMessages(0);
		sendMessageDelayed(obtainMessage(0), delayInMillis);
	}


	/**
	 * Returns a FakeIntent configured to update web cams.
	 */
	protected FakeIntent getWebCamIntent() {
		FakeIntent intentWC = new FakeIntent(WEBCAM);
		return intentWC;
	}

	/**
	 * Returns a FakeIntent configured to update traffic messages.
	 */
	protected FakeIntent getTrafficIntent(boolean doSoundDownload) {
		FakeIntent intentTraffic = new FakeIntent(TRAFFIC, doSoundDownload);
		return intentTraffic;
	}

	/**
	 * Returns a FakeIntent configured to update wind messages.
	 */
	protected FakeIntent getWindIntent() {
		FakeIntent intentWind = new FakeIntent(WIND);
		return intentWind;
	}

	/**
	 * Returns a FakeIntent configured to update temperature messages.
	 */
	protected FakeIntent getTemperatureIntent() {
		FakeIntent intentTemperature = new FakeIntent(TEMPERATURE);
		return intentTemperature;
	}
	
	/**
	 * Returns a FakeIntent configured to update winter area messages.
	 */
	protected FakeIntent getWinterAreaIntent() {
		FakeIntent intentWinterArea = new FakeIntent(WINTERAREA);
		return intentWinterArea;
	}


	/**
	 * Returns a FakeIntent configured to update road works.
	 */
	protected FakeIntent getRoadWorkIntent() {
		FakeIntent intentRoadwork = new FakeIntent(ROADWORK);
		return intentRoadwork;
	}


	/**
	 * Returns a FakeIntent configured to update bus messages.
	 */
	protected FakeIntent getBusIntent(PublicTransportArea area) {
		FakeIntent intentBus = new FakeIntent(BUS, area);
		return intentBus;
	}

	/**
	 * Returns a FakeIntent configured to update train info.
	 */
	protected FakeIntent getTrainIntent(PublicTransportArea area) {
		FakeIntent trainIntent = new FakeIntent(TRAIN, area);
		return trainIntent;
	}
	
	/**
	 * Returns a FakeIntent configured to update S-train info.
	 */
	protected FakeIntent getSTrainIntent(PublicTransportArea area) {
		FakeIntent trainIntent = new FakeIntent(STRAIN, area);
		return trainIntent;
	}
	
	/**
	 * Returns a FakeIntent configured to update local train info.
	 */
	protected FakeIntent getLocalTrainIntent(PublicTransportArea area) {
		FakeIntent trainIntent = new FakeIntent(LOCALTRAIN, area);
		return trainIntent;
	}
	
	
	/**
	 * Returns a FakeIntent configured to update metro info.
	 */
	protected FakeIntent getMetroIntent(PublicTransportArea area) {
		FakeIntent trainIntent = new FakeIntent(METRO, area);
		return trainIntent;
	}
	
	/**
	 * Returns a FakeIntent configured to update bridge info.
	 */
	protected FakeIntent getBridgeIntent() {
		FakeIntent intent = new FakeIntent(BRIDGE); 
		return intent;
	}
	
	/**
	 * Returns a FakeIntent configured to update tunnel info.
	 */
	protected FakeIntent getTunnelIntent() {
		FakeIntent intent = new FakeIntent(TUNNEL);
		return intent;
	}

	/**
	 * Returns a FakeIntent configured to update trim info.
	 */
	protected FakeIntent getTrimIntent() {
		FakeIntent intent = new FakeIntent(TRIM);
		return intent;
	}
	
	/**
	 * Returns a FakeIntent configured to update ferry info.
	 */
	protected FakeIntent getFerryIntent() {
		FakeIntent intentFerry = new FakeIntent(FERRY);
		return intentFerry;
	}

	/**
	 * Returns a FakeIntent configured to update p4 info.
	 */
	protected FakeIntent getP4Intent() {
		FakeIntent intent = new FakeIntent(P4SOUND);
		return intent;
	}


	/**
	 * Returns a FakeIntent configured to update realtime info.
	 */
	protected FakeIntent getRealtimeIntent() {
		FakeIntent intent = new FakeIntent(REALTIME);
		return intent;
	}

	
	/**
	 * Returns a FakeIntent configured to update places info.
	 */
	protected FakeIntent getPlacesIntent() {
		FakeIntent intent = new FakeIntent(PLACES);
		return intent;
	}
	
	/**
	 * Returns a FakeIntent configured to update municipalities info.
	 */
	protected FakeIntent getMunicipalityIntent() {
		FakeIntent intent = new FakeIntent(MUNICIPALITY);
		return intent;
	}
	
	/**
	 * Returns a FakeIntent configured to start twitter updates.
	 */
	protected FakeIntent getTwitterRunnerIntent() {
		FakeIntent intentTwitterRunner = new FakeIntent(TWITTER);
		return intentTwitterRunner;
	}
	

	/**
	 * This method takes a FakeIntent and starts the appropriate downloading tasks
	 * on a thread pool, depending on the content of the FakeIntent.
	 * The function is called from handleMessage.
	 * @param intent
	 */
	public void startDownload(FakeIntent intent) {
		
		List<Runnable> runners = new ArrayList<Runnable>();
		List<AbstractEntityHandler<?>> downloaders = new ArrayList<AbstractEntityHandler<?>>();

		Integer type = intent.id;
		// If both area and areaP4 are set, areaP4 wins.
		String area = null;
		if (intent.area!=null)
			area = intent.area.toString();
		if (intent.areaP4!=null)
			area = intent.areaP4;
		boolean doDownload = intent.doDownload;
		
		switch (type) {
		case MUNICIPALITY:
			downloaders.add(new MunicipalityTask(ctx));
			break;
		case PLACES:
			downloaders.add(new PlacesTask(ctx));
			break;
		case WEBCAM:
			downloaders.add(new WebCamTask(ctx));
			break;
		case TRAFFIC:
			downloaders.add(new TrafficTask(ctx, doDownload));
			break;
		case WIND:
			downloaders.add(new WindTask(ctx));
			break;
		case ROADWORK:
			downloaders.add(new RoadWorkTask(ctx));
			break;
		case WINTERAREA:
			downloaders.add(new WinterAreaTask(ctx));
			break;
		case TEMPERATURE:
			downloaders.add(new TemperatureTask(ctx));
			break;
		case BUS:
			downloaders.add(new BusTask(ctx, area));
			break;
		case TRAIN:
			downloaders.add(new TrainTask(ctx, area));
			break;
		case STRAIN:
			downloaders.add(new STrainTask(ctx, area));
			break;
		case LOCALTRAIN:
			downloaders.add(new LocalTrainTask(ctx, area));
			break;
		case FERRY:
			downloaders.add(new FerryTask(ctx));
			break;
		case METRO:
			downloaders.add(new MetroTask(ctx, area));
			break;
		case BRIDGE:
			downloaders.add(new BridgeTask(ctx));
			break;
		case TUNNEL:
			downloaders.add(new TunnelTask(ctx));
			break;
		// The four trim downloads share one pool and run concurrently, with no order between them.
		case TRIM:
			downloaders.add(new TrimSegmentTask(ctx));
			downloaders.add(new TrimSegmentTrafficTask(ctx));
			downloaders.add(new TrimRouteTask(ctx));
			downloaders.add(new TrimRouteTrafficTask(ctx));
			break;
		case P4SOUND:
			downloaders.add(new SoundTask(ctx));
			break;
		case TWITTER:
			runners.add(new TwitterRunnerTask(ctx));
			break;
		default:
			// The exception reaches handleMessage and stops the refresh loop.
			Log.e(LOG_TAG, "unknown downloader element", null);
			throw new IllegalArgumentException("unknown downloader element: " + type);
		}
		
		// start downloader task
		
		ExecutorService threadPool = Executors.newFixedThreadPool(5);
		if (!downloaders.isEmpty())
			for (final AbstractEntityHandler<?> abstractEntityHandler : downloaders) {
				Runnable actualRun = new Runnable() {
					public void run() {
						long start = System.currentTimeMillis();
						Log.i(LOG_TAG, "Running downloader: "+abstractEntityHandler.url);
						abstractEntityHandler.setProgress(null);
						abstractEntityHandler.fetchFromURL();
						long millis = System.currentTimeMillis()-start;
						Log.i(LOG_TAG, "Downloader "+abstractEntityHandler.url+" finished in millis: "+millis);
					}
				};
				threadPool.submit(actualRun);
			}
		if (!runners.isEmpty())
			for (Runnable actualRun : runners)
				threadPool.submit(actualRun);
		
		
		// Each call has its own pool of up to five threads. shutdown lets submitted tasks finish
		// but refuses new ones, and it does not wait, so this returns before the downloads
		// complete.
		threadPool.shutdown();
	}

}
