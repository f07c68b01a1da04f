/*
 * Builds a Places client keyed with the application's Google Maps API key. Places.initialize runs
 * again on every call, just before the client is created.
 */
package com.ixtavex.ypos.terminal.common.misc;

import com.google.android.libraries.places.api.Places;
import com.google.android.libraries.places.api.net.PlacesClient;
import com.ixtavex.ypos.terminal.common.application.Application;

public class PlacesClientProvider {

    public static PlacesClient createPlacesClient(){
        Application application = Application.getInstance();
        Places.initialize(application, application.getGoogleMapsApiKey());
        return Places.createClient(application);
    }

}
