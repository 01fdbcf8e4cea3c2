// Stand-in for com.google.android.libraries.places.widget.Autocomplete (Google Places SDK, not
// available here). This app's flavour searches with its own SearchActivity; no activity here
// answers the intent that IntentBuilder builds (starting it fails with ActivityNotFoundException).
// A result intent, if one came, would carry the place and status in the extras named below.
package com.google.android.libraries.places.widget;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.libraries.places.api.model.Place;
import com.google.android.libraries.places.api.model.RectangularBounds;
import com.google.android.libraries.places.widget.model.AutocompleteActivityMode;

import java.util.ArrayList;
import java.util.List;

public final class Autocomplete {
    private static final String ACTION_AUTOCOMPLETE = "com.google.android.libraries.places.widget.AUTOCOMPLETE";
    private static final String EXTRA_MODE = "places.mode";
    private static final String EXTRA_FIELDS = "places.fields";
    private static final String EXTRA_BOUNDS = "places.bounds";
    private static final String EXTRA_PLACE_NAME = "places.name";
    private static final String EXTRA_PLACE_ADDRESS = "places.address";
    private static final String EXTRA_PLACE_LATLNG = "places.latlng";
    private static final String EXTRA_STATUS_MESSAGE = "places.status";

    private Autocomplete() {
    }

    /**
     * Unlike the Places SDK, which reads one parcelled Place, this reads separate extras; a
     * missing or wrongly sized position array gives a null position.
     */
    public static Place getPlaceFromIntent(Intent intent) {
        double[] latLng = intent.getDoubleArrayExtra(EXTRA_PLACE_LATLNG);
        return new Place(intent.getStringExtra(EXTRA_PLACE_NAME), intent.getStringExtra(EXTRA_PLACE_ADDRESS),
                latLng != null && latLng.length == 2 ? new LatLng(latLng[0], latLng[1]) : null);
    }

    public static Status getStatusFromIntent(Intent intent) {
        return new Status(intent == null ? null : intent.getStringExtra(EXTRA_STATUS_MESSAGE));
    }

    public static class IntentBuilder {
        private final AutocompleteActivityMode mode;
        private final List<Place.Field> fields;
        private RectangularBounds locationRestriction;

        public IntentBuilder(AutocompleteActivityMode mode, List<Place.Field> fields) {
            this.mode = mode;
            this.fields = fields;
        }

        public IntentBuilder setLocationRestriction(RectangularBounds bounds) {
            this.locationRestriction = bounds;
            return this;
        }

        /**
         * Unlike the Places SDK, whose builder targets its own autocomplete activity, this intent
         * is sent only to this app's package under the custom action, with the mode and fields as
         * enum names.
         */
        public Intent build(Context context) {
            Intent intent = new Intent(ACTION_AUTOCOMPLETE).setPackage(context.getPackageName());
            intent.putExtra(EXTRA_MODE, this.mode.name());
            ArrayList<String> fieldNames = new ArrayList<>();
            for (Place.Field field : this.fields) {
                fieldNames.add(field.name());
            }
            intent.putStringArrayListExtra(EXTRA_FIELDS, fieldNames);
            if (this.locationRestriction != null) {
                LatLng sw = this.locationRestriction.getSouthwest();
                LatLng ne = this.locationRestriction.getNortheast();
                intent.putExtra(EXTRA_BOUNDS, new double[]{sw.latitude, sw.longitude, ne.latitude, ne.longitude});
            }
            return intent;
        }
    }
}
