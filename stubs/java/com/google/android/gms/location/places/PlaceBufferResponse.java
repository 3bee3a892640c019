/*
 * Stand-in for the Places SDK's PlaceBufferResponse, which is not served: the places found by
 * GeoDataClient.getPlaceById, as a DataBuffer (the real play-services-base 16 interface). After
 * release() or close() it is empty.
 */
package com.google.android.gms.location.places;

import java.util.List;

public class PlaceBufferResponse extends ListDataBuffer<Place> {

    PlaceBufferResponse(List<Place> places) {
        super(places);
    }
}
