/*
 * Part of the Places SDK stand-in (no such type in the SDK): a DataBuffer over a copied list, the
 * common part of AutocompletePredictionBufferResponse and PlaceBufferResponse. After close() or
 * release() it is empty.
 */
package com.google.android.gms.location.places;

import android.os.Bundle;

import com.google.android.gms.common.data.DataBuffer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

abstract class ListDataBuffer<T> implements DataBuffer<T> {

    private final List<T> items;
    private volatile boolean closed;

    ListDataBuffer(List<T> items) {
        this.items = new ArrayList<>(items);
    }

    @Override
    public int getCount() {
        return closed ? 0 : items.size();
    }

    @Override
    public T get(int position) {
        if (closed) throw new IllegalStateException("buffer is closed");
        return items.get(position);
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
    public Iterator<T> iterator() {
        if (closed) return Collections.<T>emptyList().iterator();
        return Collections.unmodifiableList(items).iterator();
    }

    @Override
    public Iterator<T> singleRefIterator() {
        return iterator();
    }

    @Override
    public void release() {
        closed = true;
    }
}
