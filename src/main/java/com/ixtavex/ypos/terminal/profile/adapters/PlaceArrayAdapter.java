/*
 * Supplies address suggestions to an autocomplete text widget, using the Google Places SDK. Typing
 * runs the Filter: performFiltering calls fetchPredictions, which sends one autocomplete request
 * and blocks on it for up to 60 seconds. publishResults puts the resulting PlacePrediction list
 * into the shared results field, which getCount, getItem and getPrediction all read. Each row
 * shows a PlacePrediction's toString text.
 */
package com.ixtavex.ypos.terminal.profile.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.android.libraries.places.api.model.AutocompletePrediction;
import com.google.android.libraries.places.api.model.AutocompleteSessionToken;
import com.google.android.libraries.places.api.model.RectangularBounds;
import com.google.android.libraries.places.api.model.TypeFilter;
import com.google.android.libraries.places.api.net.FindAutocompletePredictionsRequest;
import com.google.android.libraries.places.api.net.FindAutocompletePredictionsResponse;
import com.google.android.libraries.places.api.net.PlacesClient;
import com.ixtavex.ypos.terminal.R;
import com.ixtavex.ypos.terminal.common.network.ErrorHandler;
import com.ixtavex.ypos.terminal.common.util.AppLogger;
import com.ixtavex.ypos.terminal.common.util.AppSettings;
import com.ixtavex.ypos.terminal.common.util.DeviceUtils;
import com.ixtavex.ypos.terminal.core.errors.PosFail;
import com.ixtavex.ypos.terminal.core.errors.PosFailThrowable;
import com.ixtavex.ypos.terminal.core.helpers.BuildFlags;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class PlaceArrayAdapter  extends ArrayAdapter implements Filterable {
    public Context context;
    /**
     * publishResults replaces this list as a whole and never changes it in place; it starts empty.
     */
    private ArrayList<PlacePrediction> results = new ArrayList<>();
    private final PlacesClient placesClient;
    /**
     * Sent as a location bias, so results are weighted toward these bounds rather than limited to
     * them.
     */
    private RectangularBounds bounds;
    /**
     * Read once when the adapter is created and sent as the country of every request.
     */
    private String country = BuildFlags.getTerminalName();

    /**
     * Returns a PlacePrediction, not a String; ArrayAdapter's row binding calls getItem and shows
     * the item's toString in text1.
     */
    @Override
    public Object getItem(int position) {
        return getPrediction(position);
    }
    public PlaceArrayAdapter(Context context, int resource, RectangularBounds bounds, PlacesClient client) {
        // Rows use the platform's two-line list item layout and fill only its text1 view.
        super(context, android.R.layout.simple_expandable_list_item_2, android.R.id.text1);
        this.context = context;
        this.bounds = bounds;
        this.placesClient = client;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return super.getView(position, convertView, parent);
    }

    @Override
    public int getCount() {
        return results == null ? 0 : results.size();
    }

    public PlacePrediction getPrediction(int position) {

        // Positions outside the current results throw IndexOutOfBoundsException.
        return results.get(position);
    }

    /*
     * Returns an Filter object with the following must methods
     * performFiltering() takes in a charecter sequence, constraints to filter the data and returns the filtered data in a Filter.FilterResults object
     * publishResults() takes the Filter.FilterResults returned by the performFiltering() method and publishes the results in the UI
     */
    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence inputString) {
                FilterResults filterResults = new FilterResults();
                // A null constraint leaves values null and count 0, so no request is sent.
                if (inputString != null) {

                        AppLogger.logDebug("PlaceArrayAdapter", "Before Prediction");
                        // performFiltering runs on the Filter's worker thread, which lets
                        // fetchPredictions block while it waits for the network.
                        ArrayList<PlacePrediction> found = fetchPredictions(inputString);
                        AppLogger.logDebug("PlaceArrayAdapter", "After Prediction");
                        if (found != null) {
                            filterResults.values = found;
                            filterResults.count = found.size();
                        }

                }
                return filterResults;
            }

            @Override
            protected void publishResults(CharSequence inputString, FilterResults filterResults) {
                // When values is null, the previous results are kept, but a count of 0 still leads
                // to notifyDataSetInvalidated.
                if (filterResults != null && filterResults.values != null) {
                    results = (ArrayList<PlacePrediction>) filterResults.values;
                }
                // An empty list, as returned after an error, replaces results and then invalidates
                // the list.
                if (filterResults != null && filterResults.count > 0) {
                    notifyDataSetChanged();
                } else {
                    notifyDataSetInvalidated();
                }
            }
        };
    }

    /**
     * Fetches autocomplete predictions from the Places client.
     *
     * @param constraint Constraint to query the prediction service
     * @return the found predictions; empty on error
     */
    private ArrayList<PlacePrediction> fetchPredictions(CharSequence constraint) {
        ArrayList<PlacePrediction> resultList = new ArrayList<>();
        // A new session token is created for each request.
        final AutocompleteSessionToken token = AutocompleteSessionToken.newInstance();

        final FindAutocompletePredictionsRequest request = FindAutocompletePredictionsRequest.builder()
                .setLocationBias(bounds)
                .setCountry(country)
                .setTypeFilter(AppSettings.isSearchAddressesByPostcode() ? TypeFilter.REGIONS : TypeFilter.ADDRESS)

                .setSessionToken(token)
                .setQuery(constraint.toString())
                .build();

        Task<FindAutocompletePredictionsResponse> autocompletePredictions = placesClient.findAutocompletePredictions(request);

        // Wait for predictions, set the timeout
        Exception exception = null;
        try {
            // Waits up to 60 seconds. Exceptions are stored rather than rethrown, and the task's
            // own state decides the outcome below.
            Tasks.await(autocompletePredictions, 60, TimeUnit.SECONDS);
        } catch (ExecutionException | InterruptedException | TimeoutException e) {
            exception = e;
        }

        // After a timeout the task is still incomplete, so isSuccessful is false and the error
        // branch runs.
        if (autocompletePredictions.isSuccessful()) {
            FindAutocompletePredictionsResponse findAutocompletePredictionsResponse = autocompletePredictions.getResult();
            if (findAutocompletePredictionsResponse != null) {
                List<AutocompletePrediction> autocompletePredictionList = findAutocompletePredictionsResponse.getAutocompletePredictions();

                for (AutocompletePrediction prediction : autocompletePredictionList) {
                    // getPrimaryText(null) returns the text with no styling spans.
                    AppLogger.logInfo("PlaceArrayAdapter", "placeID " + prediction.getPlaceId() + "-" + prediction.getPrimaryText(null).toString());
                    resultList.add(new PlacePrediction(prediction.getPlaceId(), prediction, null));
                }
            }
        } else {
            //handle exeption
            String errorMessage = DeviceUtils.getString(R.string.failed_to_search_address);
            Exception e = autocompletePredictions.getException();
            if (e != null) {
                errorMessage += "\n" + e;
            }
            // The await exception is added only when it is not the wrapper of the task's own
            // failure. If the task fails with X, await throws an ExecutionException whose cause is
            // X, so only X is listed. After a timeout the task exception is null, so the
            // TimeoutException is appended.
            if (exception != null && (e == null || e != exception.getCause()))
                errorMessage += "\n" + exception;
            PosFailThrowable exc = new PosFailThrowable(PosFail.fromString(errorMessage));
            AppLogger.logException(exc);

            // After logging and showing the alert, the empty list is returned, which clears the
            // suggestions in publishResults.
            ErrorHandler.showErrorAlert(exc, false);
        }

        return resultList;
    }

    /**
     * Holder for autocomplete prediction items.
     */
    public class PlacePrediction {

        public CharSequence placeId;
        public AutocompletePrediction prediction;
        private final String fullText;
        public int primaryLength;

        PlacePrediction(CharSequence placeId, AutocompletePrediction prediction, String fullText) {
            this.placeId = placeId;
            this.prediction = prediction;
            if (fullText == null) {
                // For a primary text of "10 Main St" (10 characters), primaryLength is 11 and
                // fullText is "10 Main St , " followed by the secondary text.
                primaryLength = prediction.getPrimaryText(null).length() + 1;
                this.fullText = prediction.getPrimaryText(null) + " , " + prediction.getSecondaryText(null);
            }else{
                this.fullText = fullText;
                // When a full text is given, primaryLength covers the whole string.
                primaryLength = this.fullText.length();
            }
        }

        @Override
        public String toString() {
            // This is the text shown in the row and is what ArrayAdapter displays.
            return fullText;
        }
    }
}
