// Stand-in for Google Places' PlacesClient (com.google.android.libraries.places.api.net): searches the places in places.json.
package com.google.android.libraries.places.api.net;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.android.libraries.places.api.model.AutocompletePrediction;
import com.google.android.libraries.places.api.model.Place;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * places.json (on the class path) is a list of {placeId, name, address, pincode, lat, lng}.
 */
public class PlacesClient {

    private JSONArray places;

    /**
     * A place matches when its name, address or pincode contains the query, ignoring case.
     * The prediction text is "name, address".
     */
    public Task<FindAutocompletePredictionsResponse> findAutocompletePredictions(
            FindAutocompletePredictionsRequest request) {
        String query = request.query == null ? "" : request.query.trim().toLowerCase(Locale.ROOT);
        List<AutocompletePrediction> predictions = new ArrayList<>();
        try {
            JSONArray all = places();
            for (int i = 0; i < all.length(); i++) {
                JSONObject place = all.getJSONObject(i);
                String fullText = place.getString("name") + ", " + place.getString("address");
                String searched = (fullText + " " + place.getString("pincode")).toLowerCase(Locale.ROOT);
                // Every place whose text contains the query is returned, in the order of
                // places.json, with no ranking or limit, while the Places service ranks the
                // predictions it returns.
                if (!query.isEmpty() && searched.contains(query)) {
                    predictions.add(new AutocompletePrediction(place.getString("placeId"), fullText));
                }
            }
        } catch (IOException | JSONException e) {
            return Tasks.forException(e);
        }
        return Tasks.forResult(new FindAutocompletePredictionsResponse(predictions));
    }

    /**
     * An unknown place id fails with an ApiException.
     */
    public Task<FetchPlaceResponse> fetchPlace(FetchPlaceRequest request) {
        try {
            JSONArray all = places();
            for (int i = 0; i < all.length(); i++) {
                JSONObject place = all.getJSONObject(i);
                if (place.getString("placeId").equals(request.placeId)) {
                    // Only the location is given to the place here, so any other requested field
                    // is left unfilled, while the Places service fills in each field the request
                    // asks for.
                    LatLng latLng = request.placeFields.contains(Place.Field.LAT_LNG)
                            ? new LatLng(place.getDouble("lat"), place.getDouble("lng")) : null;
                    return Tasks.forResult(new FetchPlaceResponse(new Place(latLng)));
                }
            }
        } catch (IOException | JSONException e) {
            return Tasks.forException(e);
        }
        return Tasks.forException(new ApiException(
                new Status(CommonStatusCodes.ERROR, "No place with id " + request.placeId)));
    }

    private synchronized JSONArray places() throws IOException, JSONException {
        if (places == null) {
            try (InputStream in = PlacesClient.class.getResourceAsStream("/places.json")) {
                if (in == null) {
                    throw new IOException("places.json is not on the class path");
                }
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                }
                places = new JSONArray(new String(out.toByteArray(), StandardCharsets.UTF_8));
            }
        }
        return places;
    }
}
