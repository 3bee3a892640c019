/*
 * Stand-in for the Places SDK's AutocompleteFilter, which is not served: the type filter and
 * country the app builds (Builder.setTypeFilter/setCountry). The stand-in GeoDataClient keeps
 * only places of the given country; the type filter is recorded (the place-name file has no
 * place types).
 */
package com.google.android.gms.location.places;

public final class AutocompleteFilter {

    private final int typeFilter;
    private final String country;

    private AutocompleteFilter(int typeFilter, String country) {
        this.typeFilter = typeFilter;
        this.country = country;
    }

    public int getTypeFilter() {
        return typeFilter;
    }

    /** The ISO country code the predictions are limited to, or null for every country. */
    public String getCountry() {
        return country;
    }

    @Override
    public String toString() {
        return "AutocompleteFilter{typeFilter=" + typeFilter + ", country=" + country + "}";
    }

    public static final class Builder {
        private int typeFilter;
        private String country;

        public Builder() {
        }

        public Builder setTypeFilter(int typeFilter) {
            this.typeFilter = typeFilter;
            return this;
        }

        public Builder setCountry(String country) {
            this.country = country;
            return this;
        }

        public AutocompleteFilter build() {
            return new AutocompleteFilter(typeFilter, country);
        }
    }
}
