/*
 * Stand-in for the Places SDK's AutocompletePrediction, which is not served: one suggested place
 * for a typed query. Freezable, so that the real DataBufferUtils.freezeAndClose (play-services-base
 * 16) can copy predictions out of the response buffer. The text getters mark the parts that
 * match the query with the given CharacterStyle (plain text when it is null).
 */
package com.google.android.gms.location.places;

import android.text.style.CharacterStyle;

import com.google.android.gms.common.data.Freezable;

public interface AutocompletePrediction extends Freezable<AutocompletePrediction> {

    String getPlaceId();

    CharSequence getFullText(CharacterStyle matchStyle);

    CharSequence getPrimaryText(CharacterStyle matchStyle);

    CharSequence getSecondaryText(CharacterStyle matchStyle);
}
