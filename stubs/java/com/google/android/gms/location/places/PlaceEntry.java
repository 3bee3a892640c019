/*
 * Part of the Places stand-in (no such type in the SDK): one line of the place-name file,
 * the AutocompletePrediction made from it for a query and the Place it is when looked up by id.
 */
package com.google.android.gms.location.places;

import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.CharacterStyle;

import com.google.android.gms.maps.model.LatLng;

import java.util.Locale;

final class PlaceEntry {

    final String placeId;
    final String name;
    final String secondary;
    final LatLng position;
    final String country;

    PlaceEntry(String placeId, String name, String secondary, LatLng position, String country) {
        this.placeId = placeId;
        this.name = name;
        this.secondary = secondary;
        this.position = position;
        this.country = country;
    }

    String fullText() {
        return secondary.isEmpty() ? name : name + ", " + secondary;
    }

    /**
     * How well the query matches: 0 the name starts with it, 1 a word of the full text starts
     * with it, 2 the full text contains it, -1 no match. Case is ignored.
     */
    int score(String lowerQuery) {
        // The ranking is worked out locally from the entry's text, while the real SDK gets
        // predictions already ordered by its server. For query "par": name "Paris" gives 0, "Lyon,
        // Parc" gives 1 (the match follows a space), and "Sparta" gives 2.
        String n = name.toLowerCase(Locale.ROOT);
        String full = fullText().toLowerCase(Locale.ROOT);
        if (n.startsWith(lowerQuery)) return 0;
        int at = full.indexOf(lowerQuery);
        if (at < 0) return -1;
        while (at >= 0) {
            if (at == 0 || !Character.isLetterOrDigit(full.charAt(at - 1))) return 1;
            at = full.indexOf(lowerQuery, at + 1);
        }
        return 2;
    }

    AutocompletePrediction predictionFor(String lowerQuery) {
        return new Prediction(this, lowerQuery, true);
    }

    Place asPlace() {
        return new FoundPlace(this);
    }

    private static final class FoundPlace implements Place {
        private final PlaceEntry entry;

        FoundPlace(PlaceEntry entry) {
            this.entry = entry;
        }

        @Override
        public String getId() {
            return entry.placeId;
        }

        @Override
        public CharSequence getName() {
            return entry.name;
        }

        @Override
        public CharSequence getAddress() {
            return entry.fullText();
        }

        @Override
        public LatLng getLatLng() {
            return entry.position;
        }

        @Override
        public Place freeze() {
            return new FoundPlace(entry);
        }

        @Override
        public boolean isDataValid() {
            return true;
        }

        @Override
        public String toString() {
            return "Place{" + entry.placeId + " \"" + entry.fullText() + "\" " + entry.position + "}";
        }
    }

    private static final class Prediction implements AutocompletePrediction {
        private final PlaceEntry entry;
        private final String lowerQuery;
        private final boolean valid;

        Prediction(PlaceEntry entry, String lowerQuery, boolean valid) {
            this.entry = entry;
            this.lowerQuery = lowerQuery;
            this.valid = valid;
        }

        @Override
        public String getPlaceId() {
            return entry.placeId;
        }

        @Override
        public CharSequence getFullText(CharacterStyle matchStyle) {
            return styled(entry.fullText(), matchStyle);
        }

        @Override
        public CharSequence getPrimaryText(CharacterStyle matchStyle) {
            return styled(entry.name, matchStyle);
        }

        @Override
        public CharSequence getSecondaryText(CharacterStyle matchStyle) {
            return styled(entry.secondary, matchStyle);
        }

        /**
         * The highlighted ranges are found locally, as each non-overlapping occurrence of the
         * query with case ignored. The real SDK marks the match ranges its server reports.
         */
        private CharSequence styled(String text, CharacterStyle style) {
            if (style == null || lowerQuery.isEmpty()) return text;
            SpannableString s = new SpannableString(text);
            String lower = text.toLowerCase(Locale.ROOT);
            int at = lower.indexOf(lowerQuery);
            while (at >= 0) {
                s.setSpan(CharacterStyle.wrap(style), at, at + lowerQuery.length(),
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                at = lower.indexOf(lowerQuery, at + lowerQuery.length());
            }
            return s;
        }

        @Override
        public AutocompletePrediction freeze() {
            return new Prediction(entry, lowerQuery, true);
        }

        @Override
        public boolean isDataValid() {
            return valid;
        }

        @Override
        public String toString() {
            return "AutocompletePrediction{" + entry.placeId + " \"" + entry.fullText() + "\"}";
        }
    }
}
