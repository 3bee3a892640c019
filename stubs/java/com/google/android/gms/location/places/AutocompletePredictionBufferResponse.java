/*
 * Stand-in for the Places SDK's AutocompletePredictionBufferResponse, which is not served: the
 * predictions of one query as a DataBuffer (the real play-services-base 16 interface), so that
 * the app's getCount() and the real DataBufferUtils.freezeAndClose work on it. After close() or
 * release() it is empty.
 */
package com.google.android.gms.location.places;

import android.os.Bundle;

import com.google.android.gms.common.data.DataBuffer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class AutocompletePredictionBufferResponse implements DataBuffer<AutocompletePrediction> {

    private final List<AutocompletePrediction> predictions;
    private volatile boolean closed;

    AutocompletePredictionBufferResponse(List<AutocompletePrediction> predictions) {
        this.predictions = new ArrayList<>(predictions);
    }

    @Override
    public int getCount() {
        return closed ? 0 : predictions.size();
    }

    @Override
    public AutocompletePrediction get(int position) {
        if (closed) throw new IllegalStateException("buffer is closed");
        return predictions.get(position);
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
    public Iterator<AutocompletePrediction> iterator() {
        if (closed) return Collections.<AutocompletePrediction>emptyList().iterator();
        return Collections.unmodifiableList(predictions).iterator();
    }

    @Override
    public Iterator<AutocompletePrediction> singleRefIterator() {
        return iterator();
    }

    @Override
    public void release() {
        closed = true;
    }
}
