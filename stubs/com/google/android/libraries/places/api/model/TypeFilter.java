// Stand-in for the Google Places SDK (place search, an outside service that no served package
// reaches here): the client asks the autocomplete web service (see PlacesClient).
package com.google.android.libraries.places.api.model;

public enum TypeFilter {
    ADDRESS, REGIONS
}
