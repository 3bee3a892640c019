/*
 * Stand-in for the Places SDK's GeoDataClient, which is not served. getAutocompletePredictions
 * really searches: on a background thread it matches the query (case ignored) against the
 * stand-in place-name file (PlaceNameFile): names that start with the query first, then places a
 * word of whose full text starts with it, then places whose text contains it; at most five,
 * only places inside the given bounds and of the filter's country. The Task (real
 * play-services-tasks 16) fails when the file can't be read, as the real one fails on a network
 * error. getPlaceById looks the ids up in the same file (unknown ids are left out).
 */
package com.google.android.gms.location.places;

import android.content.Context;

import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public class GeoDataClient {

    static final int MAX_PREDICTIONS = 5;

    private static final ExecutorService WORKER = Executors.newSingleThreadExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread t = new Thread(r, "standin-places");
            t.setDaemon(true);
            return t;
        }
    });

    private final Context context;

    GeoDataClient(Context context) {
        this.context = context;
    }

    public Task<AutocompletePredictionBufferResponse> getAutocompletePredictions(
            final String query, final LatLngBounds bounds, final AutocompleteFilter filter) {
        return Tasks.call(WORKER, new Callable<AutocompletePredictionBufferResponse>() {
            @Override
            public AutocompletePredictionBufferResponse call() throws Exception {
                return new AutocompletePredictionBufferResponse(predict(query, bounds, filter));
            }
        });
    }

    public Task<PlaceBufferResponse> getPlaceById(final String... placeIds) {
        return Tasks.call(WORKER, new Callable<PlaceBufferResponse>() {
            @Override
            public PlaceBufferResponse call() throws Exception {
                List<Place> found = new ArrayList<>();
                List<PlaceEntry> all = PlaceNameFile.places();
                for (String id : placeIds) {
                    for (PlaceEntry p : all) {
                        if (p.placeId.equals(id)) {
                            found.add(p.asPlace());
                            break;
                        }
                    }
                }
                return new PlaceBufferResponse(found);
            }
        });
    }

    static List<AutocompletePrediction> predict(String query, LatLngBounds bounds,
                                                AutocompleteFilter filter) throws java.io.IOException {
        String q = query == null ? "" : query.trim().toLowerCase(Locale.ROOT);
        List<AutocompletePrediction> out = new ArrayList<>();
        if (q.isEmpty()) return out;
        String country = filter != null ? filter.getCountry() : null;
        final List<PlaceEntry> hits = new ArrayList<>();
        final List<Integer> scores = new ArrayList<>();
        for (PlaceEntry p : PlaceNameFile.places()) {
            if (country != null && !country.equalsIgnoreCase(p.country)) continue;
            if (bounds != null && !bounds.contains(p.position)) continue;
            int s = p.score(q);
            if (s < 0) continue;
            hits.add(p);
            scores.add(s);
        }
        List<Integer> order = new ArrayList<>();
        for (int i = 0; i < hits.size(); i++) order.add(i);
        Collections.sort(order, (a, b) -> {
            int c = Integer.compare(scores.get(a), scores.get(b));
            return c != 0 ? c : hits.get(a).fullText().compareToIgnoreCase(hits.get(b).fullText());
        });
        for (int i = 0; i < order.size() && out.size() < MAX_PREDICTIONS; i++) {
            out.add(hits.get(order.get(i)).predictionFor(q));
        }
        return out;
    }
}
