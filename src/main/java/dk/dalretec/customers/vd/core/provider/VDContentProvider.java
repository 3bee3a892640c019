/*
 * Configures the generic provider in AbstractContentProvider for this app by supplying the entity
 * list, the database name and version, the URI authority and the set of URIs whose change
 * notifications are deferred. The base class calls buildEntities and then urisToCache once from
 * its onCreate, so both lists are fixed for the provider's lifetime. The order of the entity list
 * decides the URI match codes and the order in which tables are dropped and created.
 */
package dk.dalretec.customers.vd.core.provider;

import android.annotation.SuppressLint;
import android.net.Uri;

import dk.dalretec.customers.vd.core.model.AbstractEntity;
import dk.dalretec.customers.vd.core.model.Alert;
import dk.dalretec.customers.vd.core.model.Area;
import dk.dalretec.customers.vd.core.model.AudioFile;
import dk.dalretec.customers.vd.core.model.Bridge;
import dk.dalretec.customers.vd.core.model.Bus;
import dk.dalretec.customers.vd.core.model.Ferry;
import dk.dalretec.customers.vd.core.model.LocalTrain;
import dk.dalretec.customers.vd.core.model.Metro;
import dk.dalretec.customers.vd.core.model.Municipality;
import dk.dalretec.customers.vd.core.model.P4SoundFile;
import dk.dalretec.customers.vd.core.model.Places;
import dk.dalretec.customers.vd.core.model.PredefinedArea;
import dk.dalretec.customers.vd.core.model.RoadWork;
import dk.dalretec.customers.vd.core.model.STrain;
import dk.dalretec.customers.vd.core.model.Settings;
import dk.dalretec.customers.vd.core.model.StatusMessage;
import dk.dalretec.customers.vd.core.model.Subscription;
import dk.dalretec.customers.vd.core.model.Sync;
import dk.dalretec.customers.vd.core.model.Temperature;
import dk.dalretec.customers.vd.core.model.Traffic;
import dk.dalretec.customers.vd.core.model.Train;
import dk.dalretec.customers.vd.core.model.TrimRoute;
import dk.dalretec.customers.vd.core.model.TrimSegment;
import dk.dalretec.customers.vd.core.model.Tunnel;
import dk.dalretec.customers.vd.core.model.WebCam;
import dk.dalretec.customers.vd.core.model.Wind;
import dk.dalretec.customers.vd.core.model.WinterArea;
import dk.dalretec.customers.vd.core.model.WinterRoute;
import dk.dalretec.customers.vd.core.service.AbstractContentProvider;

import java.util.ArrayList;
import java.util.List;

@SuppressLint("WorldReadableFiles")
public class VDContentProvider extends AbstractContentProvider {

	public static String AUTHORITY = "dk.dalretec.customers.vd.data";
	/**
	 * Raising this value makes SQLiteOpenHelper call onUpgrade, after which the base helper drops
	 * and recreates every entity table and restores rows only for entities implementing
	 * Upgradeable.
	 */
	static int DATABASE_VERSION = 221;
	public static final String DATABASE_NAME = "vddata.db";

	@Override
	protected List<AbstractEntity<?>> buildEntities() {
		// Position matters: the base class gives the entity at index i the match codes 2i
		// (collection) and 2i+1 (single row). For example, Sync gets 0 and 1, and WebCam gets 2
		// and 3.
		List<AbstractEntity<?>> ent = new ArrayList<AbstractEntity<?>>();
		ent.add(new Sync());
		ent.add(new WebCam());
		ent.add(new Bridge());
		ent.add(new Tunnel());
		ent.add(new Traffic());
		ent.add(new Area());
		ent.add(new Temperature());
		ent.add(new Wind());
		ent.add(new WinterArea());
		ent.add(new PredefinedArea());
		ent.add(new Settings());
		ent.add(new WinterRoute());
		ent.add(new RoadWork());
		ent.add(new Train());
		ent.add(new STrain());
		ent.add(new LocalTrain());
		ent.add(new Metro());
		ent.add(new Bus());
		ent.add(new Ferry());
		ent.add(new TrimSegment());
		ent.add(new TrimRoute());
		ent.add(new StatusMessage());
		ent.add(new P4SoundFile());
		ent.add(new AudioFile());
		ent.add(new Subscription());
		ent.add(new Alert());
		ent.add(new Places());
		ent.add(new Municipality());
		return ent;
	}

	@Override
	protected int getDatabaseVersion() {
		return DATABASE_VERSION;
	}

	@Override
	protected String getDatabaseName() {
		return DATABASE_NAME;
	}

	@Override
	protected String getAuthority() {
		return AUTHORITY;
	}

	@Override
	protected List<Uri> urisToCache() {
		// Changes to these exact URIs are recorded with a timestamp and sent by the base timer
		// only after more than a second without a further change, so bursts of writes produce
		// fewer notifications. Entities left out, such as Sync, Area or Settings, notify at once.
		// A URI with an appended row id never equals a CONTENT_URI, so it also notifies at once.
		List<Uri> toCache = new ArrayList<Uri>();
		toCache.add(WebCam.CONTENT_URI);
		toCache.add(Bridge.CONTENT_URI);
		toCache.add(Traffic.CONTENT_URI);
		toCache.add(Temperature.CONTENT_URI);
		toCache.add(Wind.CONTENT_URI);
		toCache.add(WinterArea.CONTENT_URI);
		toCache.add(Tunnel.CONTENT_URI);
		toCache.add(WinterRoute.CONTENT_URI);
		toCache.add(RoadWork.CONTENT_URI);
		toCache.add(Train.CONTENT_URI);
		toCache.add(STrain.CONTENT_URI);
		toCache.add(LocalTrain.CONTENT_URI);
		toCache.add(Metro.CONTENT_URI);
		toCache.add(Bus.CONTENT_URI);
		toCache.add(Ferry.CONTENT_URI);
		toCache.add(TrimSegment.CONTENT_URI);
		toCache.add(TrimRoute.CONTENT_URI);
		toCache.add(StatusMessage.CONTENT_URI);
		toCache.add(P4SoundFile.CONTENT_URI);
		toCache.add(Places.CONTENT_URI);
		toCache.add(Municipality.CONTENT_URI);
		return toCache;
	}
}
