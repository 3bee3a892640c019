/*
 * Builds the subscription overview's four lists: routes and areas, traffic events, roadwork events
 * and projects, each holding only what the user follows or has subscribed to. getDataAdapters
 * creates one adapter per list in that fixed order. updateAdapter later refills an existing
 * adapter by matching its class to the same data method, so both methods must be changed together
 * when a list is added. Roadwork rows come from the content provider and are filtered by the app's
 * follow state, while projects are parsed from the JSON array held by settings.
 */
package dk.dalretec.customers.vd.trafikinfo;

import android.database.Cursor;
import android.widget.ArrayAdapter;

import dk.dalretec.customers.vd.core.App;
import dk.dalretec.customers.vd.core.model.Project;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;

public class SubscriptionOverviewActivity extends dk.dalretec.customers.vd.core.fragments.SubscriptionOverviewActivity {

    @Override
    protected List<ArrayAdapter> getDataAdapters() {
        List<ArrayAdapter> adapters = new ArrayList<>();

        RouteAreaListAdapter ruteAreaAdapter = new RouteAreaListAdapter(this, getRoutesAndAreas());
        adapters.add(ruteAreaAdapter);

        TrafficListAdapter trafficAdapter = new TrafficListAdapter(this, getSubscribedTrafficEvents());
        adapters.add(trafficAdapter);

        RoadworkListAdapter roadworkAdapter = new RoadworkListAdapter(this, getSubscribedRoadworkEvents());
        adapters.add(roadworkAdapter);

        ProjectListAdapter projectAdapter = new ProjectListAdapter(this, getSubscribedProjects());
        adapters.add(projectAdapter);

        return adapters;
    }

    @Override
    protected ArrayAdapter updateAdapter(ArrayAdapter adapter) {
        adapter.clear();

        // The adapter's class decides which source refills it; an adapter of any other class stays
        // empty after the clear but is still notified.
        if(adapter instanceof RouteAreaListAdapter)
            adapter.addAll(getRoutesAndAreas());
        else if(adapter instanceof TrafficListAdapter)
            adapter.addAll(getSubscribedTrafficEvents());
        else if(adapter instanceof RoadworkListAdapter)
            adapter.addAll(getSubscribedRoadworkEvents());
        else if(adapter instanceof ProjectListAdapter)
            adapter.addAll(getSubscribedProjects());

        // Notifying after the clear and the refill makes the attached list view redraw with the
        // new contents.
        adapter.notifyDataSetChanged();

        return adapter;
    }

    /**
     * Get all RoadWork objects from database,
     * for which the user has subscribed.
     * Entries sharing the same McId are only included once.
     */
    private List<dk.dalretec.customers.vd.core.model.RoadWork> getSubscribedRoadworkEvents() {
        final List<dk.dalretec.customers.vd.core.model.RoadWork> subscripedRoadworkEvents = new ArrayList<>();
        // Rows are sorted by _id ascending, so when several followed rows share an McId, the one
        // with the lowest _id is kept.
        Cursor cursor = getContentResolver().query(dk.dalretec.customers.vd.core.model.RoadWork.CONTENT_URI, null, null, null, "_id asc");
        // A null cursor yields an empty list instead of an error.
        if (cursor != null) {
            try {
                Set<String> filter = new HashSet<>();
                while (cursor.moveToNext()) {
                    dk.dalretec.customers.vd.core.model.RoadWork current = new dk.dalretec.customers.vd.core.model.RoadWork().buildFromCursor(cursor);
                    if(App.getInstance().isFollowing(current)) {
                        // Only followed rows reach the McId filter. For followed rows with McIds
                        // A, A, B, two entries are kept: the first A and B.
                        if(!filter.contains(current.getMcId())) {
                            subscripedRoadworkEvents.add(current);
                            filter.add(current.getMcId());
                        }

                    }
                }
            } finally {
                // Closing in finally releases the cursor even if building a RoadWork from a row
                // throws.
                cursor.close();
            }
        }

        return subscripedRoadworkEvents;
    }

    /**
     * List of Project POJOs for which the user has subscribed.
     */
    private List<Project> getSubscribedProjects() {
        List<Project> subscribedProjects = new ArrayList<>();
        JSONArray projects = settings.getProjects(this);

        for(int i = 0; i < projects.length(); i++) {
            try {
                Project current = new Project(projects.getJSONObject(i));
                if(current.isSubscribed())
                    subscribedProjects.add(current);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return subscribedProjects;
    }
}
