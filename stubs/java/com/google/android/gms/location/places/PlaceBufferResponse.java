/*
 * Stand-in for the Places SDK's PlaceBufferResponse, which is not served: the places found by
 * GeoDataClient.getPlaceById, as a DataBuffer (the real play-services-base 16 interface). After
 * release() or close() it is empty.
 */
package com.google.android.gms.location.places;

import android.os.Bundle;

import com.google.android.gms.common.data.DataBuffer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class PlaceBufferResponse implements DataBuffer<Place> {

    private final List<Place> places;
    private volatile boolean closed;

    PlaceBufferResponse(List<Place> places) {
        this.places = new ArrayList<>(places);
    }

    @Override
    public int getCount() {
        return closed ? 0 : places.size();
    }

    @Override
    public Place get(int position) {
        if (closed) throw new IllegalStateException("buffer is closed");
        return places.get(position);
    }

    @Override
    public Bundle getMetadata() {
        return new Bundle();
    }

    @Override
    public void close() {
        release();
    }

    @Override
    public boolean isClosed() {
        return closed;
    }

    @Override
    public Iterator<Place> iterator() {
        if (closed) return Collections.<Place>emptyList().iterator();
        return Collections.unmodifiableList(places).iterator();
    }

    @Override
    public Iterator<Place> singleRefIterator() {
        return iterator();
    }

    @Override
    public void release() {
        closed = true;
    }
}
