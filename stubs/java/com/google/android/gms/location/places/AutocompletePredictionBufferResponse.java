/*
 * Stand-in for the Places SDK's AutocompletePredictionBufferResponse, which is not served: the
 * predictions of one query as a DataBuffer (the real play-services-base 16 interface), so that
 * the app's getCount() and the real DataBufferUtils.freezeAndClose work on it. After close() or
 * release() it is empty.
 */
package com.google.android.gms.location.places;

import java.util.List;

public class AutocompletePredictionBufferResponse extends ListDataBuffer<AutocompletePrediction> {

    AutocompletePredictionBufferResponse(List<AutocompletePrediction> predictions) {
        super(predictions);
    }
}
