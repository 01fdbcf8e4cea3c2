// Stand-in for the location services entry point of Google Play services Location (not
// available here): makes a LocationClient over the system LocationManager.
package location;

import android.content.Context;
import android.location.LocationManager;

public final class LocationClients {

    private LocationClients() {
    }

    public static LocationClient create(Context context) {
        return new LocationClient((LocationManager) context.getSystemService(Context.LOCATION_SERVICE));
    }
}
