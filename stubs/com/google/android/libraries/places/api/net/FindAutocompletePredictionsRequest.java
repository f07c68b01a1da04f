// Stand-in for the Google Places SDK (place search, an outside service that no served package
// reaches here): the client asks the autocomplete web service (see PlacesClient).
package com.google.android.libraries.places.api.net;

import com.google.android.libraries.places.api.model.AutocompleteSessionToken;
import com.google.android.libraries.places.api.model.RectangularBounds;
import com.google.android.libraries.places.api.model.TypeFilter;

/**
 * Unlike the Places SDK's request, which exposes its settings through getters such as getQuery,
 * this stub exposes them as public final fields.
 */
public class FindAutocompletePredictionsRequest {
    public final String query;
    public final String country;
    public final RectangularBounds locationBias;
    public final TypeFilter typeFilter;
    public final AutocompleteSessionToken sessionToken;

    FindAutocompletePredictionsRequest(Builder b) {
        query = b.query;
        country = b.country;
        locationBias = b.locationBias;
        typeFilter = b.typeFilter;
        sessionToken = b.sessionToken;
    }

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {
        private String query;
        private String country;
        private RectangularBounds locationBias;
        private TypeFilter typeFilter;
        private AutocompleteSessionToken sessionToken;

        public Builder setQuery(String query) {
            this.query = query;
            return this;
        }

        public Builder setCountry(String country) {
            this.country = country;
            return this;
        }

        public Builder setLocationBias(RectangularBounds bounds) {
            this.locationBias = bounds;
            return this;
        }

        public Builder setTypeFilter(TypeFilter filter) {
            this.typeFilter = filter;
            return this;
        }

        public Builder setSessionToken(AutocompleteSessionToken token) {
            this.sessionToken = token;
            return this;
        }

        public FindAutocompletePredictionsRequest build() {
            return new FindAutocompletePredictionsRequest(this);
        }
    }
}
