package com.ralsaria.pflotsh.library_a;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.SuppressLint;
import android.app.DatePickerDialog;
import android.app.Fragment;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.net.http.HttpResponseCache;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Display;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.core.content.res.ResourcesCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.preference.PreferenceManager;

import billing.AcknowledgeListener;
import billing.AcknowledgeParams;
import billing.BillingConnectionListener;
import billing.PurchaseQueryParams;
import billing.PurchaseUpdateListener;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.ralsaria.pflotsh.library_a.summary.SummaryActivity;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.libraries.places.api.Places;
import com.google.android.libraries.places.api.model.Place;
import com.google.android.libraries.places.api.model.RectangularBounds;
import com.google.android.libraries.places.widget.Autocomplete;
import com.google.android.libraries.places.widget.model.AutocompleteActivityMode;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.navigation.NavigationView;
import com.google.gson.Gson;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.OnMapReadyCallback;

import com.google.android.gms.maps.model.MapStyleOptions;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.OnCompleteListener;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.SecureRandom;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Random;
import java.util.TimeZone;

/**
 * Implements the map, camera, click, accelerometer, timeline delegate, string download and
 * purchase callbacks itself. The map, the sensor manager, the TimeView, the messages request
 * started in setUpViews and the billing client therefore all report straight back into this one
 * activity, which keeps every piece of loading, timeline and purchase state in its own fields.
 */
public class MapsActivity extends AppCompatActivity implements StringDownloadListener, SensorEventListener, OnMapReadyCallback, GoogleMap.OnCameraIdleListener, GoogleMap.OnCameraMoveStartedListener, GoogleMap.OnMapClickListener, GoogleMap.OnMapLongClickListener, TimeView.TimeViewDelegate, PurchaseUpdateListener {
    /**
     * Keys into the default shared preferences; changing a key string leaves values stored under
     * the old string unreachable.
     */
    public static final String CACHE_UDID_PREFERENCEKEY = "com.example.pflotsh.cacheudidpreferenceok";
    public static final String ECMWF_SUCCESS_EXTRA = "com.example.pflotsh.ecmwfsuccess";
    public static final String ECMWF_SUCCESS_EXTRA_3Y = "com.example.pflotsh.ecmwf3ysuccess";
    public static final String FAVORITES_PREFERENCEKEY = "com.example.pflotshstorm.favorites";
    public static final String LAST_LATITUDE_PREFERENCEKEY = "com.example.pflotsh.lastlattitude";
    public static final String LAST_LONGITUDE_PREFERENCEKEY = "com.example.pflotsh.lastlongitude";
    public static final String LOAD_MODE_PREFERENCEKEY = "com.example.pflotshstorm.loadmode";
    public static final String MAP_TYPE_PREFERENCEKEY = "com.example.pflotshstorm.maptype";
    /**
     * Counts trial uses. isPurchased raises it by one on each call while the stored value is below
     * 20, except for a call that first starts a successful pingECMWF. checkIfSubscription3y writes
     * 100, so the trial branch is skipped from then on.
     */
    public static final String NR_OF_NOT_PURCHASED_TRIES_PREFERENCEKEY = "com.example.pflotsh.purchtries";
    /**
     * Holds an expiry time in epoch milliseconds, with 0 meaning none. purchaseFromECMWF and
     * checkIfSubscription3y write it; isPurchased compares it with the current time and sets it
     * back to 0 once it has passed.
     */
    public static final String PURCHASE_VIA_ECMWF_PREFERENCEKEY = "com.example.pflotshstorm.ecmwflicense.20190226";
    /**
     * Codes for the exchanges with the other app. pingECMWF and aboTransferECMWF pass the literals
     * 12 and 13, checkIfPurchased and checkIfSubscription3y return 12 as result code, and
     * onActivityResult compares the literals, so these constants and those literals have to stay
     * equal.
     */
    public static final int REQUEST_CODE_3Y_ECMWF = 13;
    public static final int REQUEST_CODE_PING_ECMWF = 12;
    public static final String SATELITE_TYPE_PREFERENCEKEY = "com.example.pflotshtropical.satellitetype";
    public static final String SELECTED_TYPE_PREFERENCEKEY = "com.example.pflotsh.selectedtype";
    /**
     * Shake detection in onSensorChanged. A peak above 2.7 g counts only if at least 500 ms have
     * passed since the previous counted peak, and the count restarts when more than 3000 ms have
     * passed; the second counted peak triggers onShake.
     */
    private static final int SHAKE_COUNT_RESET_TIME_MS = 3000;
    private static final int SHAKE_SLOP_TIME_MS = 500;
    private static final float SHAKE_THRESHOLD_GRAVITY = 2.7f;
    public static final String SHOW_ABOINFO_ALERT_PREFERENCEKEY = "com.example.pflotsh.showalert";
    public static final String SHOW_AIRPOLLUTIONMEASUREMENTS_PREFERENCEKEY = "com.example.pflotshstorm.showairpollutionmeasurements";
    public static final String SHOW_FLOODS_PREFERENCEKEY = "com.example.pflotshstorm.showfloods";
    public static final String SHOW_FORECAST_PREFERENCEKEY = "com.example.pflotsh.showforecast";
    public static final String SHOW_LAYERINFO_PREFERENCEKEY = "com.example.library.layerinfo.preferencekey";
    public static final String SHOW_MEASUREMENTS_PREFERENCEKEY = "com.example.pflotshstorm.showmeasurements";
    public static final String SHOW_STORMS_PREFERENCEKEY = "com.example.pflotshstorm.showstorms";
    public static final String SHOW_WHICH_LIGHTNINGS_PREFERENCEKEY = "com.example.pflotshstorm.showwhichlightings";
    public static final String SHOW_WHICH_MEASUREMENTTYPE_PREFERENCEKEY = "com.example.pflotshstorm.showwhichmeasurementpreference";
    /**
     * START_PURCHASE_REQUEST equals the literal 1 used when StormDetailActivity is launched.
     * onActivityResult routes those results either to the purchase flow or to GIF creation.
     */
    static final int START_FAVORITES_REQUEST = 50;
    static final int START_PARAMETER_REQUEST = 20;
    static final int START_PURCHASE_REQUEST = 1;
    public static final String TOUCHED_PREFERENCEKEY = "com.example.pflotshstorm.touched";
    public static final String UDID_PREFERENCEKEY = "com.example.pflotsh.udid";
    public static final String UNIT_TYPE_PREFERENCEKEY = "com.example.pflotshstorm.unittype";
    public static final String WIND_PREFERENCEKEY = "com.example.pflotsh.windmode";
    /**
     * Random value from 0 to 798, set by each pingECMWF call and appended to the ping URI.
     */
    static int challenge = 0;
    /**
     * Formatted price of the product. It is filled by the product details query in
     * createConnectionToBillingAPI and passed to the subscription and welcome screens, and stays
     * empty until that query returns a product.
     */
    public static String price = "";
    /**
     * Static, so it outlives a recreated activity in the same process. A confirmed purchase, an
     * unexpired stored expiry, a matching device line in the messages file, purchaseForFriends and
     * checkIfSubscription3y set it true; only an expired stored expiry in isPurchased sets it
     * false.
     */
    static boolean purchased = false;
    public static String versionName;
    private Bitmap alternativeImage;
    Calendar calendar;
    int defaultStep;
    /**
     * Display density. It stays 0 until setUpViews runs, and onCameraIdle stops while it is 0
     * because frame sizes are computed in dp by dividing pixel sizes by it.
     */
    public float density;
    private TextView forecastTextView;
    private RelativeLayout forecastWarning;
    private TextView gifOkView;
    private TextView gifTextView;
    private FrameLayout gifView;
    private TextView hailTextView;
    private RelativeLayout hailWarning;
    /**
     * Lets disableAllPurchases show the purchase prompt at most once per activity instance.
     */
    private boolean initialSubscriptionWarningShown;
    /**
     * Newest available time, copied from the first setRightTime call after refresh or
     * toggleViewMode has nulled it. calendar is the selected time;
     * checkIf24HToggleButtonMustBeEnabled, the future-frame loop in imageIsReady and onCameraIdle
     * compare the two.
     */
    Calendar latestCalendar;
    private Sensor mAccelerometer;
    private BillingClient mBillingClient;
    private DrawerLayout mDrawerLayout;
    private FusedLocationProviderClient mFusedLocationProviderClient;
    private ImageView mHaendli;
    public Location mLastKnownLocation;
    private ImageView mLeftButton;
    private ProgressBar mLoadingSpinner;
    private boolean mLocationPermissionGranted;
    public GoogleMap mMap;
    private ImageView mOverlayView;
    private ImageView mPlayButton;
    private ImageView mRightButton;
    private SensorManager mSensorManager;
    /**
     * Number of counted shake peaks in the current 3000 ms window, together with the time of the
     * last counted peak.
     */
    private int mShakeCount;
    private long mShakeTimestamp;
    private StormView mStormView;
    private TextView mTimeTextView;
    public TimeView mTimeView;
    /**
     * Frame at the selected time. It sits at timeline index nrOfHistoryImages and is not stored in
     * pflotshImageArrayList; onCameraIdle cancels the previous one before replacing it.
     */
    private MapData mainPflotshImage;
    public MapFragment mapFragment;
    /**
     * Flat label/type pairs from MenuDataUtils.getLayerList, set by setMenu; changeType(int)
     * returns early while it is null.
     */
    String[] menu;
    String menuType;
    /**
     * Timeline sizes. setUpViews hands them to TimeView, and changeType, toggleViewMode,
     * setNrOfHistoryAndFutureImages and imageIsReady change them per layer: 18 and 12 for radar,
     * 20 and 0 for satellite and observations, 0 and 24 in the 24 hour view.
     */
    int nrOfFutureImages;
    int nrOfHistoryImages;
    private ApiClient apiClient;
    /**
     * History frames oldest first, followed by measured and then forecast future frames;
     * imageIsReady rebuilds the list once the main frame succeeds. With 18 history frames,
     * timeline index 17 reads position 17 and index 19 reads position 18, because the main frame
     * between them is held separately.
     */
    private ArrayList<MapData> pflotshImageArrayList;
    AlertDialog progessAlert;
    /**
     * Map projection captured by the latest onCameraIdle.
     */
    public Projection projection;
    public float screenHeight;
    public float screenWidth;
    private FrameLayout timeGroup;
    private TextView wlanTextView;
    /**
     * Camera zoom seen by the last onCameraIdle. A different zoom clears the ApiClient cache, and
     * changeType for observations zooms out to 6.2 when this value is larger.
     */
    float zoom;
    /**
     * True until the user first moves the timeline, as read from TOUCHED_PREFERENCEKEY;
     * indexChanged clears it and stores the flag.
     */
    private boolean playHaendli = false;
    private int indexOfBackImages = 0;
    private final int PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION = 303;
    /**
     * Fallback camera target and summary location. setUpViews replaces it with the last stored map
     * center when neither stored coordinate is exactly 0.
     */
    private LatLng mDefaultLocation = new LatLng(47.366d, 8.55d);
    private float DEFAULT_ZOOM = 9.0f;
    /**
     * Load progress for the current camera position, reset by onCameraIdle. mainImageComplete
     * decides whether imageIsReady takes its first branch and whether playPauseAnimation reacts at
     * all.
     */
    boolean allImagesLoaded = false;
    int loadedHistoryImages = 0;
    boolean mainImageComplete = false;
    /**
     * Current layer type string. Hail is kept here as "radar" with showHail set.
     */
    String imageType = "";
    /**
     * Read from SHOW_FORECAST_PREFERENCEKEY in onResume. When it is false, imageIsReady adds no
     * forecast frames after the measured future ones.
     */
    boolean showForecast = true;
    final float DEFAULT_ALPHA = 0.55f;
    /**
     * Current overlay opacity. imageIsReady applies it when the main frame arrives, setAlpha
     * changes it and resetAlpha restores 0.55 on every changeType.
     */
    private float alpha = DEFAULT_ALPHA;
    private String TAG = "mapsactivity";
    /**
     * Lets onResume skip the time-in-background check on the first resume after creation.
     */
    private boolean firstResume = true;
    /**
     * Posts refresh(false) 120 seconds after indexChanged shows the main frame. Every accepted
     * index change and onPause remove it, so the reload only happens while the user stays on the
     * current time.
     */
    final Handler refreshHandler = new Handler();
    final Runnable refreshRunnable = new Runnable() {
        @Override
        public void run() {
            MapsActivity.this.refresh(false);
        }
    };
    /**
     * ecmwfIsInstalled turns false when pingECMWF finds no handler. tried3ytransfer is set by
     * aboTransferECMWF so that handleECMWFSituation reports the transfer outcome.
     */
    private boolean ecmwfIsInstalled = true;
    private boolean tried3ytransfer = false;
    boolean showHail = false;
    /**
     * 24 hour view flag, flipped only by toggleViewMode. It changes the timeline sizes and how
     * imageIsReady places the main frame.
     */
    boolean show24hPrediction = false;
    /**
     * Timeline index last shown; animate advances it and indexChanged and onCameraIdle set it.
     */
    int shownIndex = 0;
    /**
     * Runs the animate loop. pauseAnimation and each animate call clear all of its pending
     * callbacks, so at most one animation step stays queued.
     */
    final Handler handler = new Handler();
    boolean isAnimating = false;
    /**
     * 0 loads side frames only while Wi-Fi is switched on, 1 loads them at once, and any other
     * value waits for a tap on the Wi-Fi notice; onResume reads it.
     */
    int loadmode = 0;
    /**
     * askForPermission allows one permission prompt per refresh(true) or per start.
     * isAskingForPermission is true from that prompt until onRequestPermissionsResult and makes
     * onCameraIdle return before loading.
     */
    boolean askForPermission = true;
    boolean isAskingForPermission = false;
    boolean friendTry = false;
    /**
     * Timeline index the user is on. Field initializers run in order and nrOfHistoryImages is
     * still 0 at this point, so this starts at 0.
     */
    int panIndex = this.nrOfHistoryImages;
    /**
     * First and last timeline index chosen for the GIF. -1 means not chosen yet, and createGif
     * resets both to -1.
     */
    int startGif = -1;
    int endGif = -1;
    /**
     * Set by the progress dialog's cancel button and polled by generateGIF before each frame.
     */
    boolean canceled = false;
    /**
     * Play Billing product type and id. getSkuName replaces productID when the billing connection
     * is created, and wproductDetails holds the last product returned by the details query, which
     * buyFullVersion needs.
     */
    String productType = "subs";
    String productID = "???";
    ProductDetails wproductDetails = null;
    AcknowledgeListener mAcknowledgePurchaseResponseListener = result -> Log.v(TAG, "Purchase acknowledged");
    /**
     * Set by every pingECMWF call that gets past its app-name check. In isPurchased it lets one
     * trial call skip counting when that call starts a successful ping; in onActivityResult it
     * suppresses the purchase page after a negative answer.
     */
    boolean pingedECMWFOnStart = false;
    /**
     * Request codes for the Places autocomplete screen and for SearchActivity. Both results move
     * the camera and set the marker in onActivityResult.
     */
    int PLACE_AUTOCOMPLETE_REQUEST_CODE = 5000;
    int DATABASE_AUTOCOMPLETE_REQUEST_CODE = 6000;

    /**
     * Advances the animation by one step and reschedules itself. The next index is one past the
     * value TimeView.selectNextPossible returns for shownIndex, and list size plus one wraps to 0:
     * with 29 list entries the timeline has indices 0 to 29, so 30 wraps. Normal steps wait 333
     * ms.
     */
    private void animate() {
        int timeDelay;
        this.handler.removeCallbacksAndMessages(null);
        if (this.pflotshImageArrayList == null) {
            return;
        }
        this.shownIndex = this.mTimeView.selectNextPossible(this.shownIndex) + 1;
        if (this.shownIndex == this.pflotshImageArrayList.size() + 1) {
            this.shownIndex = 0;
        }
        // Pause longer on the step from measured images to the forecast
        if (!this.mainPflotshImage.useKmlOnly && !this.show24hPrediction && this.shownIndex > this.nrOfHistoryImages && this.pflotshImageArrayList.size() > this.shownIndex - 1 && this.pflotshImageArrayList != null && this.pflotshImageArrayList.get(this.shownIndex - 1) != null && this.pflotshImageArrayList.get(this.shownIndex - 1).forecastReady && this.pflotshImageArrayList.get(this.shownIndex - 2) != null && !this.pflotshImageArrayList.get(this.shownIndex - 2).forecastReady) {
            // For example, with 18 history frames, reaching index 24, where list position 23 is
            // the first forecast frame and position 22 is still measured, waits 1000 ms.
            timeDelay = 1000;
        } else {
            timeDelay = 333;
        }
        this.handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                MapsActivity.this.animate();
            }
        }, timeDelay);
    }

    /**
     * Starts the Play Billing purchase flow for the product found by the details query. It returns
     * without doing anything until that query has filled wproductDetails.
     */
    private void buyFullVersion() {
        String offerToken;
        Log.e(TAG, "Trying to purchase full version");
        if (this.wproductDetails == null) {
            Log.e(TAG, "*** Missing Purchase Information");
            return;
        }
        String offerToken2 = null;
        if (this.productType.equals("subs")) {
            List<ProductDetails.SubscriptionOfferDetails> offers = this.wproductDetails.getSubscriptionOfferDetails();
            if (offers != null && offers.size() > 0) {
                for (int i = 0; i < offers.size(); i++) {
                    ProductDetails.SubscriptionOfferDetails offer = offers.get(i);
                    String offerTag = offer.getOfferId();
                    // Takes the first offer's token, then lets any later offer with id "freetrial"
                    // replace it. Offers [base, freetrial] use the free-trial token, and
                    // [freetrial, base] keep the free-trial token too.
                    if (offerToken2 == null || "freetrial".equals(offerTag)) {
                        offerToken2 = offer.getOfferToken();
                    }
                }
            }
            offerToken = offerToken2;
        } else {
            // One-time products carry no offer token, so the flow is built from the product
            // details alone.
            offerToken = null;
        }
        BillingFlowParams flowParams = BillingFlowParams.newBuilder().setProductDetailsParamsList(List.of(offerToken != null ? BillingFlowParams.ProductDetailsParams.newBuilder().setProductDetails(this.wproductDetails).setOfferToken(offerToken).build() : BillingFlowParams.ProductDetailsParams.newBuilder().setProductDetails(this.wproductDetails).build())).build();
        Log.e(TAG, "Launching billing flow");
        // 7 is ITEM_ALREADY_OWNED. Querying purchases then restores the owned state through
        // handlePurchase.
        if (this.mBillingClient.launchBillingFlow(this, flowParams).getResponseCode() == 7) {
            retrievePurchases();
        }
    }

    /**
     * Opens the full-screen Places autocomplete, asking only for coordinates and name; the result
     * returns under PLACE_AUTOCOMPLETE_REQUEST_CODE. Any exception, including one from Places
     * initialization, is printed and no screen opens.
     */
    private void callPlaceAutocompleteActivityIntent(boolean restrict) {
        try {
            // Places must be initialized in the process before the intent is built; the key comes
            // from the placesApiKey string resource.
            if (!Places.isInitialized()) {
                Places.initialize(getApplicationContext(), getString(R.string.placesApiKey));
            }
            List<Place.Field> placeFields = Arrays.asList(Place.Field.LAT_LNG, Place.Field.NAME);
            Autocomplete.IntentBuilder intentBuilder = new Autocomplete.IntentBuilder(AutocompleteActivityMode.FULLSCREEN, placeFields);
            if (restrict) {
                // The restriction box spans latitudes 45 to 56 and longitudes 3 to 17.5.
                RectangularBounds bounds = RectangularBounds.newInstance(new LatLng(45.0d, 3.0d), new LatLng(56.0d, 17.5d));
                intentBuilder.setLocationRestriction(bounds);
            }
            Intent intent = intentBuilder.build(this);
            intent.putExtra("primary_color", -1);
            intent.putExtra("primary_color_dark", -16777216);
            startActivityForResult(intent, this.PLACE_AUTOCOMPLETE_REQUEST_CODE);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Enables the right arrow that opens the 24 hour view only for plain radar with hail off,
     * while the selected time equals the newest time and the 24 hour view is not already on. Any
     * other state, including a null calendar, disables it.
     */
    private void checkIf24HToggleButtonMustBeEnabled() {
        Calendar calendar;
        if ("radar".equals(this.imageType) && !this.showHail && (calendar = this.latestCalendar) != null && this.calendar != null && calendar.getTimeInMillis() - this.calendar.getTimeInMillis() == 0 && !this.show24hPrediction) {
            this.mRightButton.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.arrow_right_enabled, null));
            this.mRightButton.setEnabled(true);
            return;
        }
        this.mRightButton.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.arrow_right_disabled, null));
        this.mRightButton.setEnabled(false);
    }

    private void checkIfInternallyPuchased() {
    }

    /**
     * Runs action when the drawer next finishes closing, then removes its own listener so the
     * action runs once. The navigation listener calls closeDrawers right after registering, which
     * produces that close; if the drawer never closes, the action never runs.
     */
    private void closeDrawerAndExecute(final Runnable action) {
        this.mDrawerLayout.addDrawerListener(new DrawerLayout.DrawerListener() {
            @Override
            public void onDrawerStateChanged(int newState) {
            }

            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {
            }

            @Override
            public void onDrawerOpened(View drawerView) {
            }

            @Override
            public void onDrawerClosed(View drawerView) {
                MapsActivity.this.mDrawerLayout.removeDrawerListener(this);
                action.run();
            }
        });
    }

    /**
     * Connects the billing client, then chains the product details query, price extraction and
     * purchase retrieval. The client is built with this activity as purchase listener, so later
     * purchases arrive in onPurchasesUpdated; a failed setup or a disconnect is only logged.
     */
    private void createConnectionToBillingAPI() {
        this.productID = getSkuName();
        this.mBillingClient = BillingClient.newBuilder(this).setListener(this).enablePendingPurchases().build();
        BillingConnectionListener response_client = new BillingConnectionListener() {
            private void handleProductDetails(BillingResult result, List<ProductDetails> list) {
                // An empty list leaves wproductDetails null, which makes buyFullVersion return
                // early.
                if (list.size() == 0) {
                    Log.e(TAG, "**** No known products for " + MapsActivity.this.productID + "!");
                } else if (list.size() > 1) {
                    Log.e(TAG, "**** Number of known products: " + list.size() + "! Will only be able to handle the last one correctly!");
                }
                // With several products, each one overwrites wproductDetails and price, so the
                // last one wins, and retrievePurchases runs once per product.
                for (ProductDetails product : list) {
                    MapsActivity.this.wproductDetails = product;
                    if (MapsActivity.this.productType.equals("subs")) {
                        List<ProductDetails.SubscriptionOfferDetails> offers = product.getSubscriptionOfferDetails();
                        if (offers != null) {
                            for (ProductDetails.SubscriptionOfferDetails offer : offers) {
                                List<ProductDetails.PricingPhase> phases = offer.getPricingPhases().getPricingPhaseList();
                                // Takes the formatted price of the last pricing phase of each
                                // offer, and later offers overwrite earlier ones. An offer with
                                // phases [free, yearly price] yields the yearly price.
                                MapsActivity.price = phases.get(phases.size() - 1).getFormattedPrice();
                            }
                        }
                    } else if (product != null) {
                        ProductDetails.OneTimePurchaseOfferDetails pricingPhase = product.getOneTimePurchaseOfferDetails();
                        if (pricingPhase != null) {
                            MapsActivity.price = pricingPhase.getFormattedPrice();
                        }
                    }
                    if (product != null) {
                        Log.e(TAG, "Found product: " + product.getProductId() + " with price " + MapsActivity.price);
                        MapsActivity.this.retrievePurchases();
                    }
                }
            }

            @Override
            public void onSetupFinished(BillingResult result) {
                // 0 is BillingResponseCode.OK; only then is the details query for the single
                // productID sent.
                if (result.getResponseCode() == 0) {
                    Log.e(TAG, "Billing client is set up.");
                    List<QueryProductDetailsParams.Product> promos = List.of(QueryProductDetailsParams.Product.newBuilder().setProductId(MapsActivity.this.productID).setProductType(MapsActivity.this.productType).build());
                    QueryProductDetailsParams params = QueryProductDetailsParams.newBuilder().setProductList(promos).build();
                    MapsActivity.this.mBillingClient.queryProductDetailsAsync(params, (detailsResult, productDetailsList) -> handleProductDetails(detailsResult, productDetailsList));
                    return;
                }
                Log.e(TAG, "*** Billing client not set up successfully!");
            }

            @Override
            public void onDisconnected() {
                Log.e(TAG, "Billing client disconnected!");
            }
        };
        this.mBillingClient.startConnection(response_client);
    }

    /**
     * Called when no purchases are found. Unless the activity was opened by a VIEW link whose host
     * has the app prefix while the app name resource is the compared one, the prompt is marked as
     * used. Except on the observations layer, isPurchased(true) is then called, which may open the
     * purchase page once the trial is used up.
     */
    private void disableAllPurchases() {
        if (!purchased && !this.initialSubscriptionWarningShown && (getIntent() == null || getIntent().getData() == null || !getIntent().getData().getHost().startsWith("pflotsh") || !getString(R.string.appName).equals("Pflotsh ECMWF"))) {
            this.initialSubscriptionWarningShown = true;
            if (!this.imageType.equals("observations")) {
                Log.i(TAG, "Not purchased, triggering purchase screen");
                isPurchased(true);
            }
        }
    }

    /**
     * Runs after a confirmed purchase. It turns off the alert on the subscription page, shows a
     * long toast and reloads through onShake, which calls refresh(true).
     */
    private void enableAllPurchases() {
        PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean(SHOW_ABOINFO_ALERT_PREFERENCEKEY, false).apply();
        Toast.makeText(this, R.string.purchaseEnabledMessage, 1).show();
        onShake(2);
    }

    /**
     * Searches the flat menu array, where each layer is a label followed by its type, and returns
     * the position of the last match or -1. With menu [labelA, radar, labelB, sat], "sat" gives 3
     * and the caller reads the label at 2.
     */
    private int findTypeInMenu(String theType) {
        int index = 0;
        int found = -1;
        for (String item : this.menu) {
            if (item.equals(theType)) {
                found = index;
            }
            index++;
        }
        return found;
    }

    /**
     * Deletes four map SDK data files from the app's files directory once, then records a "fixed"
     * flag in a separate preferences file so later starts skip this. File.delete returns false for
     * a missing file, and any exception is logged without stopping startup.
     */
    private void fixGoogleMapBug() {
        try {
            final SharedPreferences googleBug154855417 = getSharedPreferences("google_bug_154855417", MODE_PRIVATE);
            if (!googleBug154855417.contains("fixed")) {
                File corruptedZoomTables = new File(getFilesDir(), "ZoomTables.data");
                File corruptedSavedClientParams = new File(getFilesDir(), "SavedClientParameters.data.cs");
                File corruptedParams = new File(getFilesDir(), "DATA_ServerControlledParametersManager.data." + getBaseContext().getPackageName());
                File corruptedParams2 = new File(getFilesDir(), "DATA_ServerControlledParametersManager.data.v1." + getBaseContext().getPackageName());
                corruptedZoomTables.delete();
                corruptedSavedClientParams.delete();
                corruptedParams.delete();
                corruptedParams2.delete();
                googleBug154855417.edit().putBoolean("fixed", true).apply();
            }
        } catch (Exception e) {
            Log.e(TAG, "Exception while trying to fix Google Map Bug: " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Builds the label format by putting the abbreviated weekday "EEE, " in front of the locale's
     * medium-date, short-time pattern, so a pattern "MMM d, y h:mm a" becomes "EEE, MMM d, y h:mm
     * a". A null calendar gives an empty string.
     */
    public static String formatCalendar(Calendar calendar) {
        SimpleDateFormat mediumDateMinuteFormat = (SimpleDateFormat) DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT);
        String prefix = "EEE, ";
        String pattern = prefix + mediumDateMinuteFormat.toLocalizedPattern();
        DateFormat formatter = new SimpleDateFormat(pattern, Locale.getDefault());
        return calendar == null ? "" : formatter.format(calendar.getTime());
    }

    /**
     * Centers the map on the last known device location. On API 23 or newer without the location
     * permission it does nothing; an empty or failed result, or a SecurityException, falls back to
     * mDefaultLocation at DEFAULT_ZOOM.
     */
    private void getDeviceLocation() {
        Task locationResult;
        try {
            if (this.mLocationPermissionGranted || Build.VERSION.SDK_INT < 23) {
                locationResult = this.mFusedLocationProviderClient.getLastLocation();
                locationResult.addOnCompleteListener(this, new OnCompleteListener() {
                    @Override
                    public void onComplete(Task task) {
                        if (task.isSuccessful() && task.getResult() != null) {
                            MapsActivity.this.mLastKnownLocation = (Location) task.getResult();
                            // Locations south of the equator use the default instead of the device
                            // position.
                            if (MapsActivity.this.mLastKnownLocation.getLatitude() < 0.0d) {
                                Log.d(MapsActivity.this.TAG, "Current location is under the equator. Using defaults.");
                                MapsActivity.this.mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(MapsActivity.this.mDefaultLocation, MapsActivity.this.DEFAULT_ZOOM));
                                return;
                            }
                            // Keeps a closer user zoom: at zoom 11 the camera recenters at 11,
                            // while at zoom 5 it recenters at the default 9.
                            if (MapsActivity.this.mMap.getCameraPosition().zoom > MapsActivity.this.DEFAULT_ZOOM) {
                                MapsActivity.this.mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(MapsActivity.this.mLastKnownLocation.getLatitude(), MapsActivity.this.mLastKnownLocation.getLongitude()), MapsActivity.this.mMap.getCameraPosition().zoom));
                            } else {
                                MapsActivity.this.mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(MapsActivity.this.mLastKnownLocation.getLatitude(), MapsActivity.this.mLastKnownLocation.getLongitude()), MapsActivity.this.DEFAULT_ZOOM));
                            }
                            // Stored under "latitude" and "longitude", which are separate from the
                            // LAST_*_PREFERENCEKEY values that onCameraIdle writes for the map
                            // center.
                            PreferenceManager.getDefaultSharedPreferences(MapsActivity.this).edit().putFloat("latitude", (float) MapsActivity.this.mLastKnownLocation.getLatitude()).putFloat("longitude", (float) MapsActivity.this.mLastKnownLocation.getLongitude()).apply();
                        } else {
                            Log.d(MapsActivity.this.TAG, "Current location is null. Using defaults.");
                            MapsActivity.this.mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(MapsActivity.this.mDefaultLocation, MapsActivity.this.DEFAULT_ZOOM));
                        }
                    }
                });
            }
        } catch (SecurityException e) {
            Log.e("Exception: %s", e.getMessage());
            this.mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(this.mDefaultLocation, this.DEFAULT_ZOOM));
        }
    }

    /**
     * Reports the chosen observation at the last known device location, tagged with the stored
     * device id (empty if none) and the current main frame. Nothing is sent without the permission
     * on API 23 or newer, or when no location is available.
     */
    private void getLocationForObservationAndReport(final String observationType) {
        Task locationResult;
        try {
            if (this.mLocationPermissionGranted || Build.VERSION.SDK_INT < 23) {
                locationResult = this.mFusedLocationProviderClient.getLastLocation();
                locationResult.addOnCompleteListener(this, new OnCompleteListener() {
                    @Override
                    public void onComplete(Task task) {
                        if (task.isSuccessful() && task.getResult() != null) {
                            MapsActivity.this.mLastKnownLocation = (Location) task.getResult();
                            Log.v(MapsActivity.this.TAG, "Sending report for: " + MapsActivity.this.mLastKnownLocation.getLatitude() + " : " + MapsActivity.this.mLastKnownLocation.getLongitude());
                            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(MapsActivity.this);
                            String observerId = prefs.getString(MapsActivity.UDID_PREFERENCEKEY, "");
                            MenuDataUtils.requestObservation(MapsActivity.this.mLastKnownLocation.getLatitude(), MapsActivity.this.mLastKnownLocation.getLongitude(), observationType, observerId, MapsActivity.this.mainPflotshImage);
                            prefs.edit().putFloat("latitude", (float) MapsActivity.this.mLastKnownLocation.getLatitude()).putFloat("longitude", (float) MapsActivity.this.mLastKnownLocation.getLongitude()).apply();
                        } else {
                            Log.e(MapsActivity.this.TAG, "Current location is null. Not reporting.");
                        }
                    }
                });
            }
        } catch (SecurityException e) {
            Log.e(this.TAG, "Exception while getting Location for Reporting: " + e.getMessage());
        }
    }

    /**
     * Opens the summary at the device location, with the same southern-hemisphere and failure
     * fallbacks as getDeviceLocation. Unlike that method, it also falls back to the default when
     * the permission is missing; startSummaryView still requires a purchase.
     */
    private void getLocationForSummaryView() {
        Task locationResult;
        try {
            if (this.mLocationPermissionGranted || Build.VERSION.SDK_INT < 23) {
                locationResult = this.mFusedLocationProviderClient.getLastLocation();
                locationResult.addOnCompleteListener(this, new OnCompleteListener() {
                    @Override
                    public void onComplete(Task task) {
                        if (task.isSuccessful() && task.getResult() != null) {
                            MapsActivity.this.mLastKnownLocation = (Location) task.getResult();
                            if (MapsActivity.this.mLastKnownLocation.getLatitude() < 0.0d) {
                                Log.d(MapsActivity.this.TAG, "Current location is under the equator. Using defaults.");
                                MapsActivity.this.startSummaryView(MapsActivity.this.mDefaultLocation.latitude, MapsActivity.this.mDefaultLocation.longitude);
                                return;
                            }
                            MapsActivity.this.startSummaryView(MapsActivity.this.mLastKnownLocation.getLatitude(), MapsActivity.this.mLastKnownLocation.getLongitude());
                            PreferenceManager.getDefaultSharedPreferences(MapsActivity.this).edit().putFloat("latitude", (float) MapsActivity.this.mLastKnownLocation.getLatitude()).putFloat("longitude", (float) MapsActivity.this.mLastKnownLocation.getLongitude()).apply();
                        } else {
                            Log.d(MapsActivity.this.TAG, "Current location is null. Using defaults.");
                            MapsActivity.this.startSummaryView(MapsActivity.this.mDefaultLocation.latitude, MapsActivity.this.mDefaultLocation.longitude);
                        }
                    }
                });
            } else {
                startSummaryView(this.mDefaultLocation.latitude, this.mDefaultLocation.longitude);
            }
        } catch (SecurityException e) {
            Log.e("Exception: %s", e.getMessage());
            startSummaryView(this.mDefaultLocation.latitude, this.mDefaultLocation.longitude);
        }
    }

    /**
     * Requests fine location only if it is not granted yet. The answer comes back to
     * onRequestPermissionsResult with request code 303, which calls updateLocationUI again.
     */
    private void getLocationPermission() {
        if (ContextCompat.checkSelfPermission(getApplicationContext(), "android.permission.ACCESS_FINE_LOCATION") == PackageManager.PERMISSION_GRANTED) {
            this.mLocationPermissionGranted = true;
            updateLocationUI();
        } else {
            String[] permissions = {"android.permission.ACCESS_FINE_LOCATION"};
            ActivityCompat.requestPermissions(this, permissions, PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION);
        }
    }

    public static boolean getPurchasedState() {
        return purchased;
    }

    /**
     * Maps the app id resource to the subscription product id. Two ids have fixed product ids, and
     * any other id gets ".subscription1y_a" appended, so an app id "a.b" gives
     * "a.b.subscription1y_a".
     */
    private String getSkuName() {
        int appPackage = R.string.app_id;
        return getString(appPackage).equals("com.example.pflotsh.storm_a") ? "com.example.pflotsh.subscription1y_a" : getString(appPackage).equals("com.example.pflotsh.superhd_a") ? "com.example.pflotsh.superhd_a.subscription_1y_a" : getString(appPackage) + ".subscription1y_a";
    }

    /**
     * Reports whether the Wi-Fi radio is switched on; WifiManager.isWifiEnabled does not tell
     * whether a network is connected.
     */
    private boolean isInWifi() {
        WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService("wifi");
        return wifiManager != null && wifiManager.isWifiEnabled();
    }

    /**
     * Shows a two-level bottom-sheet menu of observation codes and, for a leaf code, asks for
     * confirmation before reporting it. "main" lists the top level and "c", "p" and "h" open their
     * sub-lists; every other code, such as "c0" or "g" from the top level, goes straight to the
     * confirmation dialog. Labels and icons are looked up by the name "obs_" plus the code.
     */
    public void observation(final String which) {
        final String[] layers;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // On first use an info dialog is shown instead, and its OK button restarts at the top
        // level. The flag is cleared before the dialog shows, so this happens once.
        if (prefs.getBoolean("com.example.pflotsh.showObservationInfoDialog", true)) {
            prefs.edit().putBoolean("com.example.pflotsh.showObservationInfoDialog", false).apply();
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.menuObservation);
            builder.setMessage(R.string.observationInfo);
            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which_) {
                    MapsActivity.this.observation("main");
                }
            });
            builder.show();
            return;
        }
        final BottomSheetDialog dialog = new BottomSheetDialog(this);
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(true);
        dialog.setTitle(getString(R.string.menuObservation));
        dialog.setContentView(R.layout.observation_sheet);
        // 3 is STATE_EXPANDED, so the sheet opens fully.
        dialog.getBehavior().setState(3);
        if (which.equals("main")) {
            layers = new String[]{"c0", "c", "p", "g", "t", "h", "f"};
        } else if (which.equals("c")) {
            layers = new String[]{"c1", "c2", "c3", "cf"};
        } else if (which.equals("p")) {
            layers = new String[]{"p1", "p2", "p3", "ps", "pf", "s1", "s2", "s3"};
        } else if (which.equals("h")) {
            layers = new String[]{"h0", "h1", "h2", "h3"};
        } else {
            AlertDialog.Builder builder2 = new AlertDialog.Builder(this);
            builder2.setTitle(R.string.reportObservationTitle);
            builder2.setMessage(getString("obs_" + which));
            // getString(String) resolves the message by resource name and falls back to the name
            // itself when no such string exists.
            builder2.setPositiveButton(R.string.reportButton, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog2, int which_) {
                    MapsActivity.this.getLocationForObservationAndReport(which);
                }
            });
            builder2.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog2, int which_) {
                    dialog2.cancel();
                }
            });
            builder2.show();
            return;
        }
        Button cancelButton = dialog.findViewById(R.id.dialogCancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) { dialog.cancel(); }
        });
        ListView listView = dialog.findViewById(R.id.observationList);
        listView.setAdapter(new BaseAdapter() {
            @Override
            public int getCount() {
                return layers.length;
            }

            @Override
            public Object getItem(int position) {
                return null;
            }

            @Override
            public long getItemId(int position) {
                return 0;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                ObservationViewHolder viewHolder;
                View myView = null;
                if (convertView == null) {
                    myView = MapsActivity.this.getLayoutInflater().inflate(R.layout.observation_item, parent, false);
                    viewHolder = new ObservationViewHolder();
                    viewHolder.icon = myView.findViewById(R.id.itemIcon);
                    viewHolder.badge = myView.findViewById(R.id.itemBadge);
                    viewHolder.label = myView.findViewById(R.id.itemLabel);
                    myView.setTag(viewHolder);
                } else {
                    viewHolder = (ObservationViewHolder) convertView.getTag();
                    myView = convertView;
                }
                // 8 is GONE, so the badge is hidden on every row, recycled ones included.
                viewHolder.badge.setVisibility(8);
                String obsType = layers[position];
                // Cloud icons have a night variant outside of daylight hours
                if (obsType.equals("c0") || obsType.equals("c1")) {
                    Calendar calendar = Calendar.getInstance();
                    // Falls back to the center of the main frame when no device location is known
                    // yet.
                    double lat = MapsActivity.this.mLastKnownLocation != null ? MapsActivity.this.mLastKnownLocation.getLatitude() : MapsActivity.this.mainPflotshImage.latitude;
                    double lon = MapsActivity.this.mLastKnownLocation != null ? MapsActivity.this.mLastKnownLocation.getLongitude() : MapsActivity.this.mainPflotshImage.longitude;
                    double sunrise = MenuDataUtils.computeSunTime(calendar, lat, lon, true);
                    double sunset = MenuDataUtils.computeSunTime(calendar, lat, lon, false);
                    SimpleDateFormat sdf = new SimpleDateFormat("H:m");
                    sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
                    long millis = calendar.getTimeInMillis();
                    String time = sdf.format(new Date(millis));
                    try {
                        // The current UTC time becomes decimal hours, so 14:30 gives 14.5. A value
                        // before sunrise or after sunset from computeSunTime appends "n" to the
                        // icon name, while the label below keeps the plain code.
                        float hourFloat = Float.parseFloat(time.split(":")[0]);
                        float minuteFloat = Float.parseFloat(time.split(":")[1]);
                        double dayHour = (hourFloat + (minuteFloat / 60.0f));
                        if (dayHour < sunrise || dayHour > sunset) {
                            obsType = obsType + "n";
                        }
                    } catch (NumberFormatException nfe) {
                        nfe.printStackTrace();
                    }
                }
                Resources resources = MapsActivity.this.getResources();
                // The drawable is looked up by name, so each code needs a matching obs_ drawable,
                // and c0 and c1 also need an "n" variant.
                Drawable icon = resources.getDrawable(resources.getIdentifier("obs_" + obsType, "drawable", MapsActivity.this.getPackageName()));
                viewHolder.icon.setImageDrawable(icon);
                viewHolder.label.setText(MapsActivity.this.getString("obs_" + layers[position]));
                return myView;
            }
        });
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView parent, View view, int position, long id) {
                // Dismisses this sheet and recurses, so a category opens a new sheet and a leaf
                // opens the confirmation dialog.
                dialog.dismiss();
                MapsActivity.this.observation(layers[position]);
            }
        });
        dialog.show();
    }

    /**
     * Inflates the layout, wires every control and restores the last layer and location, then
     * requests the map, whose readiness arrives in onMapReady. It also starts the messages
     * download and schedules pingECMWF after 1 s and handleECMWFSituation after 4 s. It runs from
     * a handler post in onCreate, so the views stay null until then, which onCameraMoveStarted
     * guards against.
     */
    private void setUpViews() {
        setContentView(R.layout.activity_maps);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // The last map center written by onCameraIdle becomes the default location, unless either
        // coordinate is exactly 0, which is also what a missing value reads as.
        float lastLatitude = prefs.getFloat(LAST_LATITUDE_PREFERENCEKEY, 0.0f);
        float lastLongitude = prefs.getFloat(LAST_LONGITUDE_PREFERENCEKEY, 0.0f);
        if (lastLatitude != 0.0f && lastLongitude != 0.0f) {
            this.mDefaultLocation = new LatLng(lastLatitude, lastLongitude);
        }
        this.mapFragment = (MapFragment) getFragmentManager().findFragmentById(R.id.mapFragment);
        this.mOverlayView = findViewById(R.id.overlayView);
        ImageView rewindTimeButton = findViewById(R.id.rewindButton);
        ImageView forwardTimeButton = findViewById(R.id.forwardButton);
        ImageView favoritesButton = findViewById(R.id.favoritesButton);
        this.mHaendli = findViewById(R.id.haendli);
        // 4 is INVISIBLE; 8, used below for the Wi-Fi notice and the GIF bar, is GONE.
        this.mHaendli.setVisibility(4);
        this.mLeftButton = findViewById(R.id.leftButton);
        this.mRightButton = findViewById(R.id.rightButton);
        this.mPlayButton = findViewById(R.id.playButton);
        this.mTimeTextView = findViewById(R.id.timeText);
        this.mStormView = findViewById(R.id.stormView);
        this.forecastTextView = findViewById(R.id.forecastText);
        this.forecastWarning = findViewById(R.id.forecastWarning);
        this.hailWarning = findViewById(R.id.hailWarning);
        this.hailWarning.setVisibility(4);
        this.hailTextView = findViewById(R.id.hailText);
        this.mTimeView = findViewById(R.id.timeView);
        this.wlanTextView = findViewById(R.id.wlanText);
        this.wlanTextView.setVisibility(8);
        this.gifView = findViewById(R.id.gifView);
        this.gifTextView = findViewById(R.id.gifText);
        this.gifOkView = findViewById(R.id.gifOk);
        this.gifOkView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) { MapsActivity.this.gifOkViewClicked(); }
        });
        this.gifView.setVisibility(8);
        this.timeGroup = findViewById(R.id.timeGroup);
        this.wlanTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MapsActivity.this.wlanTextView.setVisibility(4);
                MapsActivity.this.loadSideImages();
            }
        });
        this.mDrawerLayout = findViewById(R.id.drawerLayout);
        NavigationView navigationView = findViewById(R.id.navigationView);
        navigationView.setItemIconTintList(null);
        navigationView.setNavigationItemSelectedListener(new NavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(MenuItem menuItem) {
                // Drawer items are matched by their title text, so the titles must equal these
                // string resources. Each action is wrapped in closeDrawerAndExecute and runs once
                // the closeDrawers call at the end has closed the drawer.
                if (menuItem.getTitle().equals(MapsActivity.this.getString(R.string.menuSearch))) {
                    Runnable runnable = new Runnable() {
                        @Override
                        public void run() {
                            // For the two compared app names a database search screen opens; with
                            // any other app name the Places autocomplete is used.
                            if (!MapsActivity.this.getString(R.string.appName).equals("Pflotsh Storm") && !MapsActivity.this.getString(R.string.appName).equals("Pflotsh SuperHD")) {
                                MapsActivity.this.callPlaceAutocompleteActivityIntent(MapsActivity.this.getString(R.string.appName).equals("Pflotsh Storm") || MapsActivity.this.getString(R.string.appName).equals("Pflotsh SuperHD"));
                                return;
                            }
                            Intent intent = new Intent(MapsActivity.this, SearchActivity.class);
                            MapsActivity.this.startActivityForResult(intent, MapsActivity.this.DATABASE_AUTOCOMPLETE_REQUEST_CODE);
                        }
                    };
                    MapsActivity.this.closeDrawerAndExecute(runnable);
                } else if (menuItem.getTitle().equals(MapsActivity.this.getString(R.string.menuRefresh))) {
                    Runnable runnable = new Runnable() {
                        @Override
                        public void run() {
                            MapsActivity.this.refresh(false);
                        }
                    };
                    MapsActivity.this.closeDrawerAndExecute(runnable);
                } else if (menuItem.getTitle().equals(MapsActivity.this.getString(R.string.menuLocate))) {
                    Runnable runnable = new Runnable() {
                        @Override
                        public void run() {
                            MapsActivity.this.refresh(true);
                        }
                    };
                    MapsActivity.this.closeDrawerAndExecute(runnable);
                } else if (menuItem.getTitle().equals(MapsActivity.this.getString(R.string.menuSummary))) {
                    Runnable runnable = new Runnable() {
                        @Override
                        public void run() {
                            MapsActivity.this.getLocationForSummaryView();
                        }
                    };
                    MapsActivity.this.closeDrawerAndExecute(runnable);
                } else if (menuItem.getTitle().equals(MapsActivity.this.getString(R.string.menuAnimatedGif))) {
                    Runnable runnable = new Runnable() {
                        @Override
                        public void run() {
                            MapsActivity.this.startConfiguringAnimatedGif();
                        }
                    };
                    MapsActivity.this.closeDrawerAndExecute(runnable);
                } else if (menuItem.getTitle().equals(MapsActivity.this.getString(R.string.menuObservation))) {
                    Runnable runnable = new Runnable() {
                        @Override
                        public void run() {
                            MapsActivity.this.observation("main");
                        }
                    };
                    MapsActivity.this.closeDrawerAndExecute(runnable);
                } else if (menuItem.getTitle().equals(MapsActivity.this.getString(R.string.menuFavorites))) {
                    Runnable runnable = new Runnable() {
                        @Override
                        public void run() {
                            MapsActivity.this.showFavorites();
                        }
                    };
                    MapsActivity.this.closeDrawerAndExecute(runnable);
                } else if (menuItem.getTitle().equals(MapsActivity.this.getString(R.string.menuSettings))) {
                    Runnable runnable = new Runnable() {
                        @Override
                        public void run() {
                            Intent intent = new Intent(MapsActivity.this, SettingsActivity.class);
                            MapsActivity.this.startActivity(intent);
                        }
                    };
                    MapsActivity.this.closeDrawerAndExecute(runnable);
                } else if (menuItem.getTitle().equals(MapsActivity.this.getString(R.string.menuSubscription))) {
                    Runnable runnable = new Runnable() {
                        @Override
                        public void run() {
                            Intent intent = new Intent(MapsActivity.this, StormDetailActivity.class);
                            intent.putExtra("com.ralsaria.pflotsh.stormDetailIntent", "aboinfo");
                            intent.putExtra("com.ralsaria.pflotsh.stormDetailPriceExtra", MapsActivity.price);
                            intent.putExtra("com.ralsaria.pflotsh.stormLicensedExtra", MapsActivity.purchased);
                            intent.putExtra("type", MapsActivity.this.imageType);
                            // Request code 1 routes the result to onActivityResult, where
                            // RESULT_OK starts the purchase flow.
                            MapsActivity.this.startActivityForResult(intent, 1);
                        }
                    };
                    MapsActivity.this.closeDrawerAndExecute(runnable);
                } else if (menuItem.getTitle().equals(MapsActivity.this.getString(R.string.menuAbout))) {
                    Runnable runnable = new Runnable() {
                        @Override
                        public void run() {
                            Intent intent = new Intent(MapsActivity.this, StormDetailActivity.class);
                            intent.putExtra("com.ralsaria.pflotsh.stormDetailIntent", "about");
                            intent.putExtra("type", MapsActivity.this.imageType);
                            intent.putExtra("com.ralsaria.pflotsh.stormDetailVersionIntent", MapsActivity.versionName);
                            MapsActivity.this.startActivityForResult(intent, 1);
                        }
                    };
                    MapsActivity.this.closeDrawerAndExecute(runnable);
                } else if (menuItem.getTitle().equals(MapsActivity.this.getString(R.string.menuSupport))) {
                    Runnable runnable = new Runnable() {
                        @Override
                        public void run() {
                            String language = MapsActivity.this.getString(R.string.language);
                            Intent intent = new Intent("android.intent.action.VIEW", Uri.parse("https://weather.example/" + language + "/support.html"));
                            MapsActivity.this.startActivity(intent);
                        }
                    };
                    MapsActivity.this.closeDrawerAndExecute(runnable);
                }
                MapsActivity.this.mDrawerLayout.closeDrawers();
                return true;
            }
        });
        Button menuButton = findViewById(R.id.menuButton);
        findViewById(R.id.infoButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MapsActivity.this, StormDetailActivity.class);
                intent.putExtra("com.ralsaria.pflotsh.stormDetailIntent", "info");
                // The info screen gets a layer key. Hail, the 24 hour maximum view and two radar
                // variants use fixed keys; other types are passed with slashes turned into
                // underscores, so "a/b" becomes "a_b".
                if (MapsActivity.this.showHail) {
                    intent.putExtra("type", "hail");
                } else if (MapsActivity.this.show24hPrediction) {
                    intent.putExtra("type", "maxDBZ");
                } else if (MapsActivity.this.imageType.equals("RADARPR")) {
                    intent.putExtra("type", "SWEEP_V");
                } else if (MapsActivity.this.imageType.equals("radarmerged")) {
                    intent.putExtra("type", "REFBrad_pubnc");
                } else {
                    intent.putExtra("type", MapsActivity.this.imageType.replace("/", "_"));
                }
                if (MapsActivity.this.mainPflotshImage != null) {
                    // Uses the frame at the current timeline position, or the main frame when
                    // there is none. Forecast and KML-only frames get their forecast base time key
                    // in front of the layer name.
                    MapData surfaceImage = MapsActivity.this.getPflotshImageForIndex(MapsActivity.this.panIndex);
                    if (surfaceImage == null) {
                        surfaceImage = MapsActivity.this.mainPflotshImage;
                    }
                    String title = surfaceImage.layerName;
                    intent.putExtra("layer", surfaceImage.forecastReady || surfaceImage.useKmlOnly ? MapData.toTimeKey(surfaceImage.forecastBase) + " " + title : title);
                }
                MapsActivity.this.startActivity(intent);
            }
        });
        this.mLoadingSpinner = findViewById(R.id.loadingSpinner);
        this.mLoadingSpinner.getIndeterminateDrawable().setColorFilter(Color.parseColor("#508dbd"), PorterDuff.Mode.SRC_IN);
        this.mTimeView.setDelegate(this);
        // TimeView is sized with the counts that are current at setup time; later layer changes
        // resize it through the same setters.
        this.mTimeView.setNumberOfHistoryImages(this.nrOfHistoryImages);
        this.mTimeView.setNumberOfFutureImages(this.nrOfFutureImages);
        this.hailWarning.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MapsActivity.this.toggleHail();
            }
        });
        this.mPlayButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MapsActivity.this.playPauseAnimation();
            }
        });
        // Stays true until the first timeline move stores TOUCHED_PREFERENCEKEY.
        this.playHaendli = !PreferenceManager.getDefaultSharedPreferences(this).getBoolean(TOUCHED_PREFERENCEKEY, false);
        rewindTimeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Stepping is allowed on the free observations layer or when isPurchased passes,
                // which also counts a trial use. Nothing happens before a time is known.
                if (MapsActivity.this.imageType.equals("observations") || MapsActivity.this.isPurchased()) {
                    if (MapsActivity.this.calendar != null) {
                        // Field 12 is Calendar.MINUTE, so with stepMinutes 5 the selected time
                        // moves 5 minutes back. The timeline returns to the main position before
                        // onCameraIdle reloads all frames around the new time.
                        MapsActivity.this.calendar.add(12, -MapsActivity.this.mainPflotshImage.stepMinutes);
                        MapsActivity.this.onCameraMoveStarted(-1);
                        MapsActivity.this.panIndex = MapsActivity.this.nrOfHistoryImages;
                        MapsActivity.this.onCameraIdle();
                    }
                }
            }
        });
        forwardTimeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (MapsActivity.this.imageType.equals("observations") || MapsActivity.this.isPurchased()) {
                    if (MapsActivity.this.calendar != null) {
                        MapsActivity.this.calendar.add(12, MapsActivity.this.mainPflotshImage.stepMinutes);
                        Log.v(MapsActivity.this.TAG, "Calendar = " + MapData.toTimeKey(MapsActivity.this.latestCalendar));
                        MapsActivity.this.panIndex = MapsActivity.this.nrOfHistoryImages;
                        MapsActivity.this.onCameraMoveStarted(-1);
                        MapsActivity.this.onCameraIdle();
                    }
                }
            }
        });
        menuButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 8388611 is Gravity.START, the side the navigation drawer opens from.
                MapsActivity.this.mDrawerLayout.openDrawer(8388611);
            }
        });
        favoritesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MapsActivity.this.showFavorites();
            }
        });
        this.mLeftButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MapsActivity.this.toggleViewMode(true);
            }
        });
        // The left arrow leaves the 24 hour view, so it starts disabled; toggleViewMode enables
        // it.
        this.mLeftButton.setEnabled(false);
        this.mRightButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MapsActivity.this.toggleViewMode(true);
            }
        });
        this.mTimeTextView.setText("");
        this.mTimeTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MapsActivity.this.showDateDialog();
            }
        });
        this.mTimeTextView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                MapsActivity.this.refresh(false);
                return true;
            }
        });
        // For the compared app name, the saved type is looked up in the flat menu, defaulting to
        // the first type at menu[1], and its label is the entry just before it. "hail" is saved as
        // its own type but loaded as radar with the hail flag on.
        if (getString(R.string.appName).equals("Pflotsh Storm")) {
            this.forecastWarning.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) { MapsActivity.this.showMenu(); }
            });
            String previousType = PreferenceManager.getDefaultSharedPreferences(this).getString(SELECTED_TYPE_PREFERENCEKEY, this.menu[1]);
            int foundIndex = findTypeInMenu(previousType);
            if (foundIndex != -1) {
                this.forecastTextView.setText(getString(this.menu[foundIndex - 1]));
            }
            this.imageType = previousType;
            if (previousType.equals("hail")) {
                this.imageType = "radar";
                this.showHail = true;
            } else {
                this.showHail = false;
            }
        } else {
            // With any other app name there is no 24 hour view, so the right arrow is disabled,
            // and the label comes from resolveNestedLabel for the saved type or for the menu's
            // first layer.
            this.mRightButton.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.arrow_right_disabled, null));
            this.mRightButton.setEnabled(false);
            this.forecastWarning.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) { MapsActivity.this.showMenu(); }
            });
            String previousType = PreferenceManager.getDefaultSharedPreferences(this).getString(SELECTED_TYPE_PREFERENCEKEY, MenuDataUtils.resolveFirstLayerCode(this.menuType));
            this.imageType = previousType;
            this.forecastTextView.setText(getString(MenuDataUtils.resolveNestedLabel(previousType, this.menuType)));
            // For these two menu types the play button opens the summary instead of animating: at
            // the marker when one is set, otherwise at the device location.
            if (this.menuType.equals("superhd") || this.menuType.equals("ecmwf")) {
                this.mPlayButton.setVisibility(0);
                this.mPlayButton.setBackground(ContextCompat.getDrawable(this, R.drawable.play_button_background));
                this.mPlayButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (MapsActivity.this.mMap != null && MapsActivity.this.mMap.getCameraPosition() != null) {
                            if (MapsActivity.this.mStormView.markerLatLng != null) {
                                MapsActivity.this.onMapLongClick(MapsActivity.this.mStormView.markerLatLng);
                            } else {
                                MapsActivity.this.getLocationForSummaryView();
                            }
                        }
                    }
                });
            } else {
                this.mPlayButton.setVisibility(8);
            }
        }
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        this.density = getResources().getDisplayMetrics().density;
        // Screen size in dp: 1080 px at density 3 gives 360.
        this.screenWidth = size.x / this.density;
        this.screenHeight = size.y / this.density;
        // onMapReady follows once the map exists; only then can camera events start loading
        // frames.
        this.mapFragment.getMapAsync(this);
        resetAlpha();
        this.apiClient = ApiClient.getInstance();
        // The random device id is created only when none is stored. stringDownloaded matches it
        // against unlock lines, and observation reports send it along.
        if (PreferenceManager.getDefaultSharedPreferences(this).getString(UDID_PREFERENCEKEY, null) == null) {
            generateRandomUDIDStringAndSaveToSharedPrefs();
        }
        // The messages URL is built from the language resource and from the lowercased app name
        // with its prefix removed; the result arrives in stringDownloaded under the key
        // "messages".
        ApiClient.getInstance().requestString(this, "messages", "https://weather.example/messages/" + getString(R.string.language) + "/android/" + getString(R.string.appName).toLowerCase().replace("pflotsh ", "") + "/messages.txt");
        // handleECMWFSituation returns at once unless the app id is one of two specific values.
        Handler pingHandler = new Handler();
        pingHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                MapsActivity.this.pingECMWF();
            }
        }, 1000L);
        pingHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                MapsActivity.this.handleECMWFSituation();
            }
        }, 4000L);
    }

    /**
     * The count is only logged; any shake, purchase success or long absence leads to the same
     * refresh(true).
     */
    private void onShake(int count) {
        Log.v(TAG, "Shake: " + count);
        refresh(true);
    }

    /**
     * Stops the animation loop and restores the play icon, but only when the app name resource is
     * the compared one. Otherwise it returns without touching isAnimating or the handler.
     */
    private void pauseAnimation() {
        if (!getString(R.string.appName).equals("Pflotsh Storm")) {
            return;
        }
        this.isAnimating = false;
        this.handler.removeCallbacksAndMessages(null);
        this.mPlayButton.setBackground(ContextCompat.getDrawable(this, R.drawable.play_icon));
    }

    private void playHaendliAnimation() {
        this.mHaendli.setVisibility(0);
        this.mHaendli.animate().translationX((((-this.screenWidth) + 60.0f) * this.density) / 2.0f).setDuration(2000L).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                AnimatorListenerAdapter l = new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation2) {
                        MapsActivity.this.mHaendli.setVisibility(4);
                    }
                };
                MapsActivity.this.mHaendli.animate().translationX(((MapsActivity.this.screenWidth - 130.0f) * MapsActivity.this.density) / 2.0f).setDuration(2000L).setListener(l);
            }
        });
    }

    /**
     * Toggles the animation once the main frame has loaded; before that a tap is ignored.
     */
    private void playPauseAnimation() {
        if (!this.mainImageComplete) {
            return;
        }
        this.isAnimating = !this.isAnimating;
        if (this.isAnimating) {
            this.mPlayButton.setBackground(ContextCompat.getDrawable(this, R.drawable.pause_icon));
            animate();
            return;
        }
        pauseAnimation();
    }

    /**
     * Reloads from the newest available time. Except on observations it requires a purchase or
     * trial, which isPurchased counts as a use, and a ready map. Nulling both calendars and
     * MenuDataUtils.currentImageType makes the next load start from scratch, and setRightTime then
     * stores the new newest time.
     */
    private void refresh(boolean shake) {
        if (!this.imageType.equals("observations") && (!isPurchased() || this.mMap == null)) {
            return;
        }
        this.panIndex = this.nrOfHistoryImages;
        onCameraMoveStarted(-1);
        this.latestCalendar = null;
        this.calendar = null;
        MenuDataUtils.currentImageType = "";
        // A shake also checks the GPS provider and shows the settings alert if it is off. It then
        // allows one more permission prompt and recenters through updateLocationUI, whose camera
        // move is left to reach onCameraIdle through the map listener.
        if (shake) {
            try {
                LocationManager manager = (LocationManager) getSystemService("location");
                if (manager.isProviderEnabled("gps")) {
                    Log.e("About GPS", "GPS is Enabled in your devide");
                } else {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Log.e("About GPS", "GPS is not Enabled in your devide");
                            MapsActivity.this.showGPSDisabledAlertToUser();
                        }
                    });
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            this.askForPermission = true;
            updateLocationUI();
            return;
        }
        onCameraIdle();
    }

    private void removeFavorite(Favorite[] favorites, int index) {
        List<Favorite> newFavorites = new ArrayList<>();
        for (int i = 0; i < favorites.length; i++) {
            if (index != i) {
                newFavorites.add(favorites[i]);
            }
        }
        Favorite[] newFavoriteArray = newFavorites.toArray(new Favorite[newFavorites.size()]);
        String favoritesLaterString = new Gson().toJson(newFavoriteArray);
        Log.v(TAG, "Favorites after deletion: " + favoritesLaterString);
        PreferenceManager.getDefaultSharedPreferences(this).edit().putString(FAVORITES_PREFERENCEKEY, favoritesLaterString).apply();
    }

    /**
     * Queries owned purchases of the current product type. Each returned purchase goes through
     * handlePurchase, and an empty list leads to disableAllPurchases.
     */
    private void retrievePurchases() {
        PurchaseQueryParams purchasesParams = PurchaseQueryParams.newBuilder().setProductType(this.productType).build();
        this.mBillingClient.queryPurchasesAsync(purchasesParams, (billingResult, list) -> {
            Log.e(TAG, "Number of purchases: " + list.size());
            if (list.size() > 0) {
                for (Purchase purchase : list) {
                    handlePurchase(purchase);
                }
                return;
            }
            Log.e(TAG, "Item is not purchased or was cancelled");
            disableAllPurchases();
        });
    }

    /**
     * MAP_TYPE_PREFERENCEKEY true selects the hybrid map; false or missing selects the normal map.
     */
    private void setMapType() {
        if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean(MAP_TYPE_PREFERENCEKEY, false)) {
            this.mMap.setMapType(GoogleMap.MAP_TYPE_HYBRID);
        } else {
            this.mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
        }
    }

    private void showDateOnLabel(Calendar theTime) {
        String timeAsString = formatCalendar(theTime);
        this.mTimeTextView.setText(timeAsString);
    }

    /**
     * Applies a saved favorite. It leaves the 24 hour view without reloading, applies the
     * favorite's time unless the timestamp is 0, and switches layer without reloading. It then
     * either moves the camera, whose idle event reloads, or calls onCameraIdle directly when
     * latitude, longitude and zoom are all 0.
     */
    private void showFavorite(Favorite favorite) {
        this.panIndex = this.nrOfHistoryImages;
        if (this.show24hPrediction) {
            toggleViewMode(false);
        }
        if (this.mainPflotshImage != null && this.mainPflotshImage.useKmlOnly) {
            MenuDataUtils.currentImageType = "";
        }
        // calendar is non-null here because showFavorites opens the list only once a time is
        // known.
        if (favorite.timestamp != 0) {
            this.calendar.setTimeInMillis(favorite.timestamp);
        }
        if (favorite.imageType != null) {
            changeType(MenuDataUtils.resolveNestedLabel(favorite.imageType, this.menuType), favorite.imageType, false);
        }
        onCameraMoveStarted(-1);
        if (favorite.latitude != 0.0d || favorite.longitude != 0.0d || favorite.zoom != 0.0f) {
            this.mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(favorite.latitude, favorite.longitude), favorite.zoom));
        } else {
            onCameraIdle();
        }
    }

    /**
     * Opens the favorites list with the current time, camera and layer; the chosen favorite comes
     * back as JSON under START_FAVORITES_REQUEST. Nothing opens before a time is known or while
     * the map is not ready.
     */
    private void showFavorites() {
        if (this.calendar == null || this.mMap == null) {
            return;
        }
        Intent intent = new Intent(this, FavoritesActivity.class);
        intent.putExtra("timestamp", this.calendar.getTimeInMillis());
        intent.putExtra("latitude", this.mMap.getCameraPosition().target.latitude);
        intent.putExtra("longitude", this.mMap.getCameraPosition().target.longitude);
        intent.putExtra("zoom", this.mMap.getCameraPosition().zoom);
        intent.putExtra("imageType", this.imageType);
        startActivityForResult(intent, START_FAVORITES_REQUEST);
    }

    /**
     * Non-cancelable alert that offers the system location settings; Cancel only closes it.
     */
    private void showGPSDisabledAlertToUser() {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setMessage(getString(R.string.gpsDisabledMessage)).setCancelable(false).setPositiveButton(getString(R.string.gpsSettingsButton), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent callGPSSettingIntent = new Intent("android.settings.LOCATION_SOURCE_SETTINGS");
                MapsActivity.this.startActivity(callGPSSettingIntent);
            }
        });
        alertDialogBuilder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });
        AlertDialog alert = alertDialogBuilder.create();
        alert.show();
    }

    /**
     * Shows the welcome page once, and only for German or English device languages; the flag is
     * written before the page opens.
     */
    private void showInfoIfNeeded() {
        String language = Locale.getDefault().getLanguage();
        if (language.equals("de") || language.equals("en")) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
            if (!prefs.getBoolean("veryfirstDone", false)) {
                prefs.edit().putBoolean("veryfirstDone", true).apply();
                Intent intent = new Intent(this, StormDetailActivity.class);
                intent.putExtra("com.ralsaria.pflotsh.stormDetailIntent", "welcome");
                intent.putExtra("com.ralsaria.pflotsh.stormDetailPriceExtra", price);
                intent.putExtra("com.ralsaria.pflotsh.stormLicensedExtra", purchased);
                startActivityForResult(intent, 1);
            }
        }
    }

    private void showLoadingSpinner(boolean show) {
        if (show) {
            this.mLoadingSpinner.setVisibility(0);
        } else {
            this.mLoadingSpinner.setVisibility(4);
        }
    }

    /**
     * Opens the layer picker. Because hail runs as radar with a flag, it is passed as "hail"
     * rather than as radar, and the choice comes back under START_PARAMETER_REQUEST.
     */
    private void showMenu() {
        Intent intent = new Intent(this, ParameterExpandableListViewActivity.class);
        intent.putExtra(ParameterExpandableListViewActivity.typeExtra, this.menuType);
        if (this.showHail) {
            intent.putExtra(ParameterExpandableListViewActivity.oldTypeExtra, "hail");
        } else {
            intent.putExtra(ParameterExpandableListViewActivity.oldTypeExtra, this.imageType);
        }
        startActivityForResult(intent, START_PARAMETER_REQUEST);
    }

    /**
     * Explains the notification permission in a non-cancelable dialog, then requests it with
     * request code 0.
     */
    private void showPermissionNotification() {
        new AlertDialog.Builder(this).setTitle("Flower Walks").setMessage(getString(R.string.notificationPermissionMessage)).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                ActivityCompat.requestPermissions(MapsActivity.this, new String[]{"android.permission.POST_NOTIFICATIONS"}, 0);
            }
        }).setCancelable(false).create().show();
    }

    private void showPurchaseDialog() {
        buyFullVersion();
    }

    /**
     * Opens the summary for the given point only after isPurchased passes. Its result shares
     * START_PARAMETER_REQUEST, so a returned type and time switch the layer just as the layer
     * picker does.
     */
    private void startSummaryView(double lattitude, double longitude) {
        if (isPurchased()) {
            Intent intent = new Intent(this, SummaryActivity.class);
            intent.putExtra("latitude", lattitude);
            intent.putExtra("longitude", longitude);
            startActivityForResult(intent, START_PARAMETER_REQUEST);
        }
    }

    /**
     * Flips the hail display, updates its label and reloads the frames for the same camera.
     */
    private void toggleHail() {
        if (!this.showHail) {
            this.showHail = true;
            this.hailTextView.setText(getString(R.string.hailShownLabel));
        } else {
            this.showHail = false;
            this.hailTextView.setText(getString(R.string.hailHiddenLabel));
        }
        onCameraMoveStarted(-1);
        onCameraIdle();
    }

    /**
     * Switches between the normal timeline (18 past, main, 12 future, starting on the main frame
     * at 18) and the 24 hour view (0 past, 24 future, starting at 0). With resetTime the calendars
     * are cleared and the reload starts from the newest time; without it the caller reloads. It
     * requires isPurchased.
     */
    private void toggleViewMode(boolean resetTime) {
        if (!isPurchased()) {
            return;
        }
        this.show24hPrediction = !this.show24hPrediction;
        if (this.show24hPrediction) {
            this.mLeftButton.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.arrow_left_enabled, null));
            this.mLeftButton.setEnabled(true);
            this.mRightButton.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.arrow_right_disabled, null));
            this.mRightButton.setEnabled(false);
            this.nrOfHistoryImages = 0;
            this.nrOfFutureImages = 24;
            this.panIndex = 0;
            this.mTimeView.setNumberOfHistoryImages(0);
            this.mTimeView.setNumberOfFutureImages(this.nrOfFutureImages);
            this.mTimeView.reset();
            if (resetTime) {
                this.calendar = null;
                this.latestCalendar = null;
                onCameraMoveStarted(-1);
                onCameraIdle();
                return;
            }
            return;
        }
        this.mLeftButton.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.arrow_left_disabled, null));
        this.mLeftButton.setEnabled(false);
        this.mRightButton.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.arrow_right_enabled, null));
        this.mRightButton.setEnabled(true);
        this.nrOfHistoryImages = 18;
        this.nrOfFutureImages = 12;
        this.panIndex = 18;
        this.mTimeView.setNumberOfHistoryImages(18);
        this.mTimeView.setNumberOfFutureImages(this.nrOfFutureImages);
        this.mTimeView.reset();
        if (resetTime) {
            this.calendar = null;
            this.latestCalendar = null;
            onCameraMoveStarted(-1);
            onCameraIdle();
        }
    }

    /**
     * Applies the location permission state to the map. With the permission, the my-location layer
     * is enabled and the camera centers on the device. Without it, the camera moves to the default
     * location, and while askForPermission is set the prompt is shown once and onCameraIdle stays
     * blocked until the answer.
     */
    private void updateLocationUI() {
        if (this.mMap == null) {
            return;
        }
        // Clears any search or favorite marker before recentering.
        if (this.mStormView != null) {
            this.mStormView.setMarker(null);
        }
        try {
            if (ContextCompat.checkSelfPermission(getApplicationContext(), "android.permission.ACCESS_FINE_LOCATION") == PackageManager.PERMISSION_GRANTED) {
                this.mLocationPermissionGranted = true;
            }
            if (this.mLocationPermissionGranted || Build.VERSION.SDK_INT < 23) {
                this.mMap.setMyLocationEnabled(true);
                getDeviceLocation();
            } else {
                this.mMap.setMyLocationEnabled(false);
                this.mLastKnownLocation = null;
                if (this.askForPermission) {
                    this.isAskingForPermission = true;
                    this.askForPermission = false;
                    this.mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(this.mDefaultLocation, this.DEFAULT_ZOOM));
                    getLocationPermission();
                    return;
                }
                this.mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(this.mDefaultLocation, this.DEFAULT_ZOOM));
            }
            // The welcome page is only reached on paths that did not start a permission request.
            showInfoIfNeeded();
        } catch (SecurityException e) {
            Log.e("Exception: %s", e.getMessage());
            this.mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(this.mDefaultLocation, this.DEFAULT_ZOOM));
        }
    }

    /**
     * Offers a subscription transfer to an app that handles a custom URI scheme, sending the
     * lowercased app name without spaces and a value derived from the current time. handleIntent
     * on the receiving side accepts it only when its own derived value is 1 to 7999 ms later. The
     * answer returns under request code 13, and tried3ytransfer makes handleECMWFSituation report
     * the result.
     */
    public void aboTransferECMWF() {
        int appName = R.string.appName;
        if (getString(appName).equals("Pflotsh ECMWF")) {
            return;
        }
        Log.i(TAG, "Trying to transfer subscription to ECMWF");
        long challenge2 = System.currentTimeMillis() - 123456789;
        String host = getString(appName).toLowerCase().replace(" ", "");
        String urls = "pflotsh3y://" + host + "/" + challenge2;
        Intent intent = new Intent("android.intent.action.VIEW");
        intent.setData(Uri.parse(urls));
        Log.v(TAG, urls);
        if (intent.resolveActivity(getPackageManager()) != null) {
            startActivityForResult(intent, 13);
            this.tried3ytransfer = true;
        } else {
            Log.i(TAG, "Trying to transfer subscription to ECMWF failed as there is no such Intent");
        }
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context with the locale saved by LocaleHelper, so resources resolve in
        // that language from the start.
        super.attachBaseContext(LocaleHelper.applySavedLocale(newBase));
        Log.d(TAG, "attachBaseContext");
    }

    /**
     * Selects layer number index from the flat menu, where label and type sit side by side: index
     * 1 reads menu[2] and menu[3].
     */
    public void changeType(int index) {
        if (this.menu == null) {
            return;
        }
        int i = index * 2;
        String labelKey = this.menu[i];
        String typeName = this.menu[i + 1];
        changeType(labelKey, typeName, true);
    }

    /**
     * Resets the ping flag and pings again. Only when no app handles the ping is the purchase page
     * opened after 500 ms; otherwise the answer arrives in onActivityResult.
     */
    public void checkIfNotECMWFAndShowPurchaseSite() {
        Log.i(TAG, "Checking if not ECMWF for purchased");
        this.pingedECMWFOnStart = false;
        if (!pingECMWF()) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    MapsActivity.this.showPurchaseSite();
                }
            }, 500L);
        }
    }

    /**
     * Answers a ping from another app: it returns result code 12 with ECMWF_SUCCESS_EXTRA set to
     * this app's purchase state and closes the activity.
     */
    public void checkIfPurchased() {
        Intent returnIntent = new Intent("android.intent.action.VIEW");
        if (purchased) {
            returnIntent.putExtra(ECMWF_SUCCESS_EXTRA, true);
        } else {
            returnIntent.putExtra(ECMWF_SUCCESS_EXTRA, false);
        }
        setResult(12, returnIntent);
        finish();
    }

    /**
     * Answers a transfer request. An app that is already purchased reports false. Otherwise it
     * marks itself purchased, stores an expiry 93312000000 ms from now, sets the trial counter to
     * 100 and reports success under ECMWF_SUCCESS_EXTRA_3Y.
     */
    public void checkIfSubscription3y() {
        Intent returnIntent = new Intent("android.intent.action.VIEW");
        if (purchased) {
            returnIntent.putExtra(ECMWF_SUCCESS_EXTRA, false);
        } else {
            purchased = true;
            GregorianCalendar now = new GregorianCalendar();
            long then = now.getTimeInMillis() + 93312000000L;
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
            prefs.edit().putLong(PURCHASE_VIA_ECMWF_PREFERENCEKEY, then).apply();
            prefs.edit().putInt(NR_OF_NOT_PURCHASED_TRIES_PREFERENCEKEY, 100).apply();
            returnIntent.putExtra(ECMWF_SUCCESS_EXTRA_3Y, true);
        }
        setResult(12, returnIntent);
        finish();
    }

    /**
     * Starts GIF export once the end frame is chosen. It restores the timeline controls, shows a
     * non-cancelable progress dialog whose Cancel button sets canceled, and takes a map snapshot
     * as background; startCreatingGif builds the frames on a worker thread.
     */
    public void createAnimatedGif() {
        this.gifTextView.setText(getString(R.string.gifSelectStart));
        this.gifView.setVisibility(8);
        this.timeGroup.setVisibility(0);
        this.canceled = false;
        Log.v(TAG, "Start creating gif");
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(false);
        builder.setTitle(" ");
        builder.setView(R.layout.progress_dialog);
        builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                MapsActivity.this.canceled = true;
            }
        });
        this.progessAlert = builder.create();
        this.progessAlert.show();
        this.mMap.snapshot(new GoogleMap.SnapshotReadyCallback() {
            @Override
            public void onSnapshotReady(Bitmap bitmap) {
                MapsActivity.this.startCreatingGif(bitmap);
            }
        });
    }

    /**
     * For each pixel row of the storm view, gives the screen y of a latitude interpolated linearly
     * from originLat to endLat. With a height of 4, originLat 50 and endLat 46, the rows use
     * latitudes 50, 49, 48 and 47.
     */
    public int[] createDistortionArray(MapData image) {
        int distortionArray[] = new int[this.mStormView.getHeight()];
        for (int i = 0; i < distortionArray.length; i++) {
            double lat = image.originLat - (((image.originLat - image.endLat) * i) / distortionArray.length);
            double lon = (image.originLng - image.endLng) / 2.0d;
            LatLng latLng = new LatLng(lat, lon);
            Point point = this.mMap.getProjection().toScreenLocation(latLng);
            distortionArray[i] = point.y;
        }
        return distortionArray;
    }

    /**
     * Runs on the worker thread. It encodes the frames, writes them to a fixed GIF file in the
     * app's external files directory, then posts UI cleanup to the main thread. A null result from
     * generateGIF means the export was cancelled, so nothing is written and no share sheet opens;
     * any exception ends in the same cleanup.
     */
    public void createGif(Bitmap image) {
        try {
            byte[] dataInBytes = generateGIF(image);
            if (dataInBytes != null) {
                try (FileOutputStream out = new FileOutputStream(getExternalFilesDir(null).getAbsolutePath() + "/pflotsh.gif")) {
                    out.write(dataInBytes);
                }
                Log.v(TAG, "Gif created");
            } else {
                Log.v(TAG, "Gif creation cancelled");
            }
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Returns the timeline to index 0 after the export.
                    MapsActivity.this.mTimeView.select(0);
                    if (MapsActivity.this.progessAlert != null) {
                        if (MapsActivity.this.progessAlert.isShowing()) {
                            MapsActivity.this.progessAlert.dismiss();
                        }
                    }
                }
            });
            this.startGif = -1;
            this.endGif = -1;
            if (this.canceled) {
                return;
            }
            Intent intent = new Intent("android.intent.action.SEND");
            intent.setType("image/gif");
            // Flag 1 is FLAG_GRANT_READ_URI_PERMISSION, letting the receiving app read the file
            // through the FileProvider authority app_id plus ".provider", which has to match the
            // provider declared for the app.
            intent.addFlags(1);
            Uri uri = FileProvider.getUriForFile(this, getString(R.string.app_id) + ".provider", new File(getExternalFilesDir(null).getAbsolutePath() + "/pflotsh.gif"));
            intent.putExtra("android.intent.extra.STREAM", uri);
            startActivity(Intent.createChooser(intent, ""));
        } catch (Exception e) {
            e.printStackTrace();
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    MapsActivity.this.mTimeView.select(0);
                    if (MapsActivity.this.progessAlert != null) {
                        if (MapsActivity.this.progessAlert.isShowing()) {
                            MapsActivity.this.progessAlert.dismiss();
                        }
                    }
                }
            });
        }
    }

    /**
     * Maps each row of the image grid to a source row of the MapData grid. Row i is taken at the
     * horizontal center in dp and converted to latitude with the map projection, then scaled by
     * gridHeight times the fraction of the way from originLat to endLat. With gridHeight 100,
     * originLat 50 and endLat 40, a row at latitude 45 maps to 50.
     */
    public int[] createProjectionArray(MapData image) {
        int[] projectionArray = new int[image.gridHeight];
        double lastLat = 90.0d;
        for (int i = 0; i < projectionArray.length; i++) {
            Point point = new Point((int) ((image.gridWidth / 2) * this.density), (int) (i * this.density));
            LatLng position = this.mMap.getProjection().fromScreenLocation(point);
            // Latitude has to fall as rows go down; lastLat starts at 90, so the first row passes.
            // A rise is retried with the image's own projection, the retried value is kept, and it
            // is only logged if still wrong.
            if (position.latitude > lastLat) {
                Log.e(this.TAG, "lat>lastLat Original point: " + point.toString() + " Point projected back: " + image.getProjection().toScreenLocation(position).toString());
                position = image.getProjection().fromScreenLocation(point);
                if (position.latitude > lastLat) {
                    Log.e(this.TAG, "Try again: Still wrong Original point: " + point.toString() + " Point projected back: " + image.getProjection().toScreenLocation(position).toString());
                } else {
                    Log.e(this.TAG, "Try again: Now right");
                }
            }
            lastLat = position.latitude;
            projectionArray[i] = (int) ((projectionArray.length * (image.originLat - position.latitude)) / (image.originLat - image.endLat));
        }
        return projectionArray;
    }

    /**
     * Drops the cached variants of the main frame and of every non-null frame in the list.
     */
    public void deleteVariants() {
        MapData image = this.mainPflotshImage;
        if (image != null) {
            image.variants = null;
        }
        ArrayList<MapData> arrayList = this.pflotshImageArrayList;
        if (arrayList != null) {
            for (MapData image2 : arrayList) {
                if (image2 != null) {
                    image2.variants = null;
                }
            }
        }
    }

    /**
     * Encodes the chosen frame range into GIF bytes at 2 frames per second. Each frame draws the
     * snapshot scaled to the map view's size in dp minus 1 (1080 by 1920 px at density 3 gives 359
     * by 639), then the overlay bitmap, then the storm view at density 1, then a caption bar. It
     * returns null as soon as canceled is seen.
     */
    public byte[] generateGIF(Bitmap backGround) {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        GifEncoder encoder = new GifEncoder();
        encoder.start(bos);
        encoder.setRepeat(0);
        encoder.setFrameRate(2.0f);
        int smallerWidth = (int) ((this.mapFragment.getView().getMeasuredWidth() / this.density) - 1.0f);
        int smallerHeight = (int) ((this.mapFragment.getView().getMeasuredHeight() / this.density) - 1.0f);
        Rect from = new Rect(0, 0, backGround.getWidth() - 1, backGround.getHeight() - 1);
        Rect to = new Rect(0, 0, smallerWidth, smallerHeight);
        Paint paint = new Paint();
        paint.setStrokeWidth(10.0f);
        paint.setTextSize(18.0f);
        paint.setColor(-16777216);
        paint.setStyle(Paint.Style.FILL);
        paint.setAntiAlias(true);
        paint.setTextAlign(Paint.Align.CENTER);
        MapData image = null;
        for (int i = this.startGif; i <= this.endGif; i++) {
            if (this.canceled) {
                return null;
            }
            Log.v(this.TAG, "Creating Gif-Image " + i);
            // Uses the same index mapping as getPflotshImageForIndex. Frames without bitmap, KML,
            // ensemble or observation data are skipped, so the GIF can have fewer frames than the
            // range.
            if (i < this.nrOfHistoryImages) {
                image = this.pflotshImageArrayList.get(i);
            } else if (i == this.nrOfHistoryImages) {
                image = this.mainPflotshImage;
            } else {
                image = this.pflotshImageArrayList.get(i - 1);
            }
            if (image != null && (image.getBitmap() != null || image.kmlLoaded || image.ensembleLoaded || image.type.equals("observations"))) {
                Bitmap bitmap = image.getBitmap();
                Bitmap newBitmap = Bitmap.createBitmap(smallerWidth, smallerHeight, backGround.getConfig());
                Canvas canvas = new Canvas(newBitmap);
                canvas.drawBitmap(backGround, from, to, null);
                // The overlay opacity becomes the paint alpha: 0.55 gives 140, since 0.55 times
                // 255 is 140.25 and the cast truncates.
                paint.setAlpha((int) (this.mOverlayView.getAlpha() * 255.0f));
                if (bitmap != null) {
                    canvas.drawBitmap(bitmap, 0.0f, 0.0f, paint);
                }
                this.mStormView.setUp(image);
                this.mStormView.mapWidth = smallerWidth;
                this.mStormView.mapHeight = smallerHeight;
                this.mStormView.density = 1.0f;
                this.mStormView.layout(0, 0, backGround.getWidth(), backGround.getHeight());
                this.mStormView.draw(canvas);
                paint.setAlpha(255);
                paint.setColor(Color.argb(204, 255, 255, 255));
                // A white band at alpha 204 of 255 and 38 px tall spans the width; the caption is
                // centered at half the canvas width with its baseline at 28.
                canvas.drawRect(0.0f, 0.0f, smallerWidth, 38.0f, paint);
                paint.setColor(-16777216);
                int xPos = canvas.getWidth() / 2;
                canvas.drawText("www.weather.example " + formatCalendar(image.currentTime), xPos, 28.0f, paint);
                encoder.addFrame(newBitmap);
            }
        }
        encoder.finish();
        return bos.toByteArray();
    }

    /**
     * Builds a 12-letter lowercase id from SecureRandom. Each letter is 97 ('a') plus nextFloat
     * times 26, truncated, so 0.5 gives 13, the letter 'n'.
     */
    public void generateRandomUDIDStringAndSaveToSharedPrefs() {
        Random random = new SecureRandom();
        StringBuilder builder = new StringBuilder(12);
        for (int i = 0; i < 12; i++) {
            builder.append((char) (97 + ((int) (random.nextFloat() * 26))));
        }
        String randomString = builder.toString();
        Log.e(this.TAG, "Generated String");
        PreferenceManager.getDefaultSharedPreferences(this).edit().putString(UDID_PREFERENCEKEY, randomString).apply();
    }

    /**
     * Looks a string resource up by name and returns the name itself when none exists.
     */
    public String getLocalizedString(String name) {
        int resId = getResources().getIdentifier(name, "string", getPackageName());
        if (resId == 0) {
            return name;
        }
        return getString(resId);
    }

    @Override
    public MapData getPflotshImageForIndex(int thisIndex) {
        ArrayList<MapData> arrayList = this.pflotshImageArrayList;
        if ((arrayList == null || thisIndex > arrayList.size()) && thisIndex != this.nrOfHistoryImages) {
            return null;
        }
        try {
            if (thisIndex < this.nrOfHistoryImages) {
                return this.pflotshImageArrayList.get(thisIndex);
            }
            if (thisIndex == this.nrOfHistoryImages) {
                return this.mainPflotshImage;
            }
            if (thisIndex > this.nrOfHistoryImages && this.pflotshImageArrayList.size() > thisIndex - 1) {
                return this.pflotshImageArrayList.get(thisIndex - 1);
            }
            return null;
        } catch (Exception e) {
            Log.e(this.TAG, "Exception while getting pflotsh image:" + e.getMessage());
            return null;
        }
    }

    /**
     * getString overload taking a resource name. A missing name is logged and returned unchanged,
     * so callers show the raw key instead of failing.
     */
    public String getString(String name) {
        int resId = getResources().getIdentifier(name, "string", getPackageName());
        if (resId == 0) {
            Log.e(this.TAG, "String " + name + " not found in translations");
            return name;
        }
        return getString(resId);
    }

    /**
     * Records the current timeline position as the GIF start on the first tap and as the end on
     * the second, then starts the export. Reversed picks are swapped, so 10 then 4 becomes 4 to
     * 10, and equal picks extend the end by one.
     */
    private void gifOkViewClicked() {
        if (this.startGif == -1) {
            this.startGif = this.panIndex;
            this.gifTextView.setText(getString(R.string.gifSelectEnd));
        } else if (this.endGif == -1) {
            this.endGif = this.panIndex;
            int end = this.endGif;
            int start = this.startGif;
            if (end < start) {
                this.endGif = start;
                this.startGif = end;
            } else if (end == start) {
                this.endGif = start + 1;
            }
            createAnimatedGif();
        }
    }

    /**
     * Shows the status dialog for the link with the other app, only for two specific app ids.
     * After a transfer attempt it reports activation or unavailability. Otherwise a purchased app
     * reports an active link when the stored expiry is in the future, the device unlock flag is
     * set or a transfer was activated; failing that, it offers the transfer if the other app is
     * installed. An unpurchased app gets the not-purchased message.
     */
    private void handleECMWFSituation() {
        int appPackage = R.string.app_id;
        if (!getString(appPackage).equals("com.example.pflotsh.beach_a") && !getString(appPackage).equals("com.example.pflotsh.sail_a")) {
            return;
        }
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        long expiry = prefs.getLong(PURCHASE_VIA_ECMWF_PREFERENCEKEY, 0L);
        boolean cacheIsOK = prefs.getBoolean(CACHE_UDID_PREFERENCEKEY, false);
        boolean activated3y = prefs.getBoolean("activatedECMWF3y", false);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        int negativeLabel = R.string.ok;
        if (this.tried3ytransfer) {
            if (activated3y) {
                builder.setMessage(R.string.ecmwf3yActivated);
            } else {
                builder.setMessage(R.string.ecmwfNotAvailable);
            }
        } else if (purchased) {
            if (expiry >= System.currentTimeMillis() || cacheIsOK || activated3y) {
                builder.setMessage(R.string.ecmwfAlreadyActive);
            } else if (this.ecmwfIsInstalled) {
                builder.setMessage(R.string.ecmwfTransferOffer);
                builder.setPositiveButton(R.string.ecmwfTransferButton, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) { MapsActivity.this.aboTransferECMWF(); }
                });
                negativeLabel = R.string.cancel;
            } else {
                builder.setMessage(R.string.ecmwfNotAvailable);
            }
        } else {
            builder.setMessage(R.string.ecmwfNotPurchased);
        }
        builder.setNegativeButton(negativeLabel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });
        builder.show();
    }

    /**
     * Acts on a VIEW intent once the map is ready; onMapReady and onResume both call it. Most
     * branches clear the intent with setIntent(null) so the same link is not handled again on the
     * next resume.
     */
    public void handleIntent() {
        Intent intent = getIntent();
        if (intent == null || this.mMap == null) {
            return;
        }
        String action = intent.getAction();
        if ("android.intent.action.VIEW".equals(action)) {
            Uri data = intent.getData();
            String path = data.getEncodedPath();
            String type = data.getHost();
            // Layer links: the host starts with the app prefix and the path with the app's short
            // name. Removing "index.html", the short name and all slashes leaves the layer, so
            // with short name x the path /x/radar/index.html gives radar; a result shorter than 3
            // characters is ignored.
            if (type.startsWith("pflotsh") && (path.startsWith("/" + getString(R.string.appName).toLowerCase().replace("pflotsh ", "")))) {
                String parameter = path.replace("index.html", "").replace(getString(R.string.appName).toLowerCase().replace("pflotsh ", ""), "").replace("/", "");
                Log.e(this.TAG, "Parameter is: " + parameter);
                if (parameter.length() >= 3) {
                    changeType(null, parameter, true);
                }
                setIntent(null);
            } else if (type.startsWith("forecast")) {
                setIntent(null);
                LatLng marker = this.mStormView.markerLatLng;
                if (marker != null) {
                    onMapLongClick(marker);
                } else {
                    getLocationForSummaryView();
                }
            } else if (!data.toString().startsWith("pflotsh3y") || !getString(R.string.appName).equals("Pflotsh ECMWF")) {
                // A ping from another app when the app name resource is the compared one:
                // checkIfPurchased answers after 500 ms and finishes.
                if (type.startsWith("pflotsh") && getString(R.string.appName).equals("Pflotsh ECMWF")) {
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            MapsActivity.this.checkIfPurchased();
                        }
                    }, 500L);
                } else {
                    // Time-and-place links: a path /time/lat/lon splits into 4 parts, the first
                    // one empty. T and Z are removed from the time before parsing, the host names
                    // the layer, and coordinates that fail to parse fall back to a plain layer
                    // switch.
                    String[] pathComponents = path.split("/");
                    if (pathComponents.length == 4) {
                        String timeStampAsString = pathComponents[1].replace("T", " ").replace("Z", "");
                        Calendar timeStamp = SummaryActivity.getCalendarFromTimeStamp(timeStampAsString);
                        if (timeStamp != null) {
                            if (this.calendar == null) {
                                this.calendar = new GregorianCalendar();
                            }
                            this.calendar.setTimeInMillis(timeStamp.getTimeInMillis());
                        }
                        setIntent(null);
                        try {
                            float lattitude = Float.parseFloat(pathComponents[2]);
                            float longitude = Float.parseFloat(pathComponents[3]);
                            Log.v(this.TAG, "Lat = " + lattitude);
                            Log.v(this.TAG, "Long = " + longitude);
                            changeType(null, type, new LatLng(lattitude, longitude));
                        } catch (Exception e) {
                            changeType(null, type, true);
                        }
                    }
                }
            } else {
                // The three-year transfer link carries a time-derived challenge that must be fresh
                String time = path.replace("/", "");
                // Both sides subtract the same offset from their clock, so difference is the
                // number of milliseconds since the link was built. A link built 3000 ms earlier
                // gives 3000 and is accepted; 0, a negative value or 8000 and above only answers
                // with the purchase state.
                long difference = (System.currentTimeMillis() - 123456789) - Long.parseLong(time);
                if (difference <= 0 || difference >= 8000) {
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            MapsActivity.this.checkIfPurchased();
                        }
                    }, 500L);
                } else {
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            MapsActivity.this.checkIfSubscription3y();
                        }
                    }, 500L);
                }
            }
        }
    }

    /**
     * Grants the full version for each listed product that equals productID and has state 1
     * (PURCHASED), so pending purchases are ignored. Purchases not yet acknowledged are
     * acknowledged, and the listener only logs the result.
     */
    public void handlePurchase(Purchase purchase) {
        Log.e(TAG, "Handling purchase: " + purchase.getOrderId());
        List<String> skus = purchase.getProducts();
        for (String sku : skus) {
            if (sku.equals(this.productID) && purchase.getPurchaseState() == 1) {
                Calendar calendar = Calendar.getInstance();
                calendar.setTimeInMillis(purchase.getPurchaseTime());
                Log.e(TAG, "Purchase confirmed at time = " + formatCalendar(calendar));
                purchased = true;
                enableAllPurchases();
                if (!purchase.isAcknowledged()) {
                    AcknowledgeParams acknowledgePurchaseParams = AcknowledgeParams.newBuilder().setPurchaseToken(purchase.getPurchaseToken()).build();
                    this.mBillingClient.acknowledgePurchase(acknowledgePurchaseParams, this.mAcknowledgePurchaseResponseListener);
                }
            }
        }
    }

    /**
     * Callback for a finished frame load. The first success for the main index sets the timeline
     * size for the layer, builds all history, measured future and forecast frames around calendar,
     * and starts loading them. Later successes mark their slot on the timeline and count toward
     * allImagesLoaded. Failures are ignored, so a failed main frame leaves mainImageComplete false
     * and a later success can still take the first branch.
     */
    public void imageIsReady(int index, boolean success) {
        int historyCount = this.nrOfHistoryImages;
        if (index == historyCount && !this.mainImageComplete) {
            if (success) {
                this.mainImageComplete = true;
                if (this.mainPflotshImage.type.equals("observations")) {
                    // Observations and satellite use 20 past frames and no future. ENSEMBLE_TRACK
                    // uses a single future slot selected at index 1. KML-only layers outside the
                    // 24 hour view use 0 past and their layer step count as future.
                    if (this.nrOfHistoryImages != 20) {
                        setNrOfHistoryAndFutureImages(20, 0);
                        this.mTimeView.setImageCounts(this.nrOfHistoryImages, this.nrOfFutureImages);
                        this.panIndex = this.nrOfHistoryImages;
                    }
                } else {
                    String model = this.mainPflotshImage.modelName;
                    if (model != null && model.equals("ENSEMBLE_TRACK")) {
                        this.panIndex = 1;
                        setNrOfHistoryAndFutureImages(0, 1);
                        this.mTimeView.setImageCounts(this.nrOfHistoryImages, this.nrOfFutureImages);
                    } else {
                        MapData mainIm = this.mainPflotshImage;
                        if (mainIm.useKmlOnly && !this.show24hPrediction) {
                            if (MenuDataUtils.getLayerStepCount(mainIm.modelName) != this.nrOfFutureImages || this.nrOfHistoryImages != 0) {
                                this.mTimeView.setImageCounts(0, MenuDataUtils.getLayerStepCount(this.mainPflotshImage.modelName));
                                setNrOfHistoryAndFutureImages(0, MenuDataUtils.getLayerStepCount(this.mainPflotshImage.modelName));
                            }
                            if (this.panIndex == this.nrOfHistoryImages) {
                                setUpStormView(this.mainPflotshImage);
                            }
                        } else {
                            String model2 = mainIm.modelName;
                            if (model2 != null && model2.equals("sat") && this.nrOfHistoryImages != 20) {
                                setNrOfHistoryAndFutureImages(20, 0);
                                this.mTimeView.setImageCounts(this.nrOfHistoryImages, this.nrOfFutureImages);
                                this.panIndex = this.nrOfHistoryImages;
                            }
                        }
                    }
                }
                // In the 24 hour and KML-only views the main frame is slot 0; otherwise it is slot
                // nrOfHistoryImages, and hail frames (rasterLegend) draw no storm shapes.
                if (this.show24hPrediction || this.mainPflotshImage.useKmlOnly) {
                    this.mTimeView.markImageReady(0, true);
                } else {
                    if (this.panIndex == this.nrOfHistoryImages && !this.mainPflotshImage.rasterLegend) {
                        setUpStormView(this.mainPflotshImage);
                    }
                    this.mTimeView.markImageReady(this.nrOfHistoryImages, false);
                }
                if (this.panIndex == this.nrOfHistoryImages) {
                    this.mTimeView.select(this.nrOfHistoryImages);
                    showLoadingSpinner(false);
                }
                this.mOverlayView.setAlpha(this.alpha);
                Calendar iterationCalendar = Calendar.getInstance();
                if (this.calendar == null) {
                    // Without a selected time no side frames can be placed, so the list is not
                    // rebuilt.
                    return;
                }
                iterationCalendar.setTime(this.calendar.getTime());
                this.pflotshImageArrayList = new ArrayList<>();
                for (int i = 0; i < this.nrOfHistoryImages; i++) {
                    // History frames step back from the selected time and are inserted at the
                    // front. With 3 frames, step 5 and time T, the list becomes frames 0, 1 and 2
                    // at T-15, T-10 and T-5.
                    MapData backImage = new MapData(this.mainPflotshImage, (this.nrOfHistoryImages - 1) - i);
                    iterationCalendar.add(12, -backImage.stepMinutes);
                    backImage.setBaseTime(iterationCalendar);
                    if (!this.mainPflotshImage.rasterLegend) {
                        MenuDataUtils.updateWeatherLayers(backImage);
                    }
                    this.pflotshImageArrayList.add(0, backImage);
                }
                int myNrOfFutureImages = 0;
                // Measured future frames only go up to latestCalendar. If T is 20 minutes before
                // it with step 5, four frames at T+5 to T+20 are added; T+25 is undone and ends
                // the loop, leaving iterationCalendar at the last added time for the forecast
                // loop.
                if (!this.calendar.after(this.latestCalendar) && !this.mainPflotshImage.useKmlOnly) {
                    iterationCalendar.setTime(this.calendar.getTime());
                    for (int i = 0; i < this.nrOfFutureImages; i++) {
                        MapData futureImage = new MapData(this.mainPflotshImage, this.nrOfHistoryImages + 1 + i);
                        iterationCalendar.add(12, futureImage.stepMinutes);
                        if (iterationCalendar.after(this.latestCalendar)) {
                            iterationCalendar.add(12, -futureImage.stepMinutes);
                            break;
                        }
                        futureImage.setBaseTime(iterationCalendar);
                        if (!this.mainPflotshImage.rasterLegend) {
                            MenuDataUtils.updateWeatherLayers(futureImage);
                        }
                        this.pflotshImageArrayList.add(futureImage);
                        myNrOfFutureImages++;
                    }
                }
                // Fill the remaining future slots with forecast images
                if (this.showForecast && myNrOfFutureImages < this.nrOfFutureImages && this.mainPflotshImage.forecastBase != null && !this.mainPflotshImage.rasterLegend) {
                    // Stops at nrOfFutureImages minus one, so with 12 future slots and 4 measured
                    // frames, 7 forecast frames are added. Once a frame's time reaches
                    // forecastEnd, that frame's forecastBase switches to the main frame's
                    // forecastStart.
                    for (; myNrOfFutureImages < this.nrOfFutureImages - 1; myNrOfFutureImages++) {
                        MapData forecastImage = new MapData(this.mainPflotshImage, this.nrOfHistoryImages + 1 + myNrOfFutureImages);
                        iterationCalendar.add(12, forecastImage.forecastStepMinutes);
                        forecastImage.markForecastReady();
                        forecastImage.setBaseTime(iterationCalendar);
                        this.pflotshImageArrayList.add(forecastImage);
                        if (forecastImage.forecastEnd != null && !iterationCalendar.before(forecastImage.forecastEnd)) {
                            forecastImage.forecastBase = this.mainPflotshImage.forecastStart;
                        }
                    }
                }
                try {
                    for (int i = 0; i < this.pflotshImageArrayList.size(); i++) {
                        MapData image = this.pflotshImageArrayList.get(i);
                        // Only the side frame at the current timeline position is requested here;
                        // the rest follow in loadSideImages.
                        if (image != null && i < this.nrOfHistoryImages && i == this.panIndex || i >= this.nrOfHistoryImages && i + 1 == this.panIndex) {
                            image.buildTileUrls();
                        }
                    }
                } catch (IndexOutOfBoundsException e) {
                    Log.e(this.TAG, "Index out of bound");
                }
                // loadmode 1 loads the side frames at once and 0 does so only with Wi-Fi on;
                // otherwise the Wi-Fi notice is shown and a tap on it loads them.
                if (this.loadmode != 1 && (this.loadmode != 0 || !isInWifi())) {
                    this.wlanTextView.setVisibility(0);
                    return;
                }
                loadSideImages();
            }
        } else if (success) {
            try {
                // Slots from nrOfHistoryImages upward read list position index minus one, lower
                // slots read their own position; the forecast flag goes to the timeline with the
                // slot.
                if (index > historyCount - 1) {
                    this.mTimeView.markImageReady(index, this.pflotshImageArrayList.get(index - 1).forecastReady);
                } else {
                    this.mTimeView.markImageReady(index, this.pflotshImageArrayList.get(index).forecastReady);
                }
                if (index == this.panIndex) {
                    this.mTimeView.select(index);
                    showLoadingSpinner(false);
                }
                this.loadedHistoryImages++;
                Log.v(this.TAG, "Loaded image: " + index + " Totally Loaded history images: " + this.loadedHistoryImages);
                // Returns until loadedHistoryImages equals the list size, which then sets
                // allImagesLoaded; onCameraIdle resets the counter.
                if (this.loadedHistoryImages == this.pflotshImageArrayList.size() - 4 || this.loadedHistoryImages != this.pflotshImageArrayList.size()) {
                    return;
                }
                this.allImagesLoaded = true;
            } catch (IndexOutOfBoundsException e) {
                Log.e(this.TAG, "Index out of bounds");
                e.printStackTrace();
            } catch (NullPointerException e) {
                Log.e(this.TAG, "NullPointer");
                e.printStackTrace();
            }
        }
    }

    @Override
    public boolean indexChanged(int index, boolean fromUser) {
        ArrayList<MapData> arrayList = this.pflotshImageArrayList;
        if ((arrayList == null || index > arrayList.size()) && index != this.nrOfHistoryImages) {
            return false;
        }
        this.refreshHandler.removeCallbacksAndMessages(null);
        MapData image = null;
        if (index < this.nrOfHistoryImages) {
            image = this.pflotshImageArrayList.get(index);
            this.mOverlayView.setImageBitmap(image.getBitmap());
            setUpStormView(image);
            showDateOnLabel(image.currentTime);
            setPanIndex(index);
        } else if (index == this.nrOfHistoryImages) {
            this.mOverlayView.setImageBitmap(this.mainPflotshImage.getBitmap());
            setUpStormView(this.mainPflotshImage);
            showDateOnLabel(this.calendar);
            setPanIndex(index);
            // Haptic feedback on reaching the current time, only for the compared app name and
            // only for user moves.
            if (getString(R.string.appName).equals("Pflotsh Storm") && fromUser) {
                this.mOverlayView.performHapticFeedback(3, 2);
            }
            this.refreshHandler.postDelayed(this.refreshRunnable, 120000L);
        } else if (index > this.nrOfHistoryImages && this.pflotshImageArrayList.size() > index - 1) {
            image = this.pflotshImageArrayList.get(index - 1);
            this.mOverlayView.setImageBitmap(image.getBitmap());
            setUpStormView(image);
            showDateOnLabel(image.currentTime);
            setPanIndex(index);
        } else {
            return false;
        }
        this.shownIndex = index;
        // The first accepted move is stored in TOUCHED_PREFERENCEKEY, which setUpViews reads into
        // playHaendli on later starts.
        if (this.playHaendli) {
            this.playHaendli = false;
            PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean(TOUCHED_PREFERENCEKEY, true).apply();
        }
        return true;
    }

    /**
     * Decides whether paid features may be used, and may open the purchase page. It checks the
     * real purchase, then the device unlock flag from the messages file, then the trial counter
     * (under 20 stored uses returns true), then the stored expiry. Each call counts as a trial
     * use, so button taps and reloads use up the trial, not only launches.
     */
    public boolean isPurchased(boolean scrollForTrial) {
        if (!purchased) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
            boolean hasCacheUDIDPreference = prefs.getBoolean(CACHE_UDID_PREFERENCEKEY, false);
            if (hasCacheUDIDPreference) {
                return true;
            }
            int storedTries = prefs.getInt(NR_OF_NOT_PURCHASED_TRIES_PREFERENCEKEY, 0);
            int tries = storedTries + 1;
            if (tries < 21) {
                // A call that starts a successful ping while none was sent leaves the counter
                // unchanged; otherwise it rises by one. With 19 stored, this stores 20 and returns
                // true, and the next call goes on to the expiry check.
                if (!this.pingedECMWFOnStart && pingECMWF()) {
                    this.pingedECMWFOnStart = true;
                } else {
                    storedTries = tries;
                }
                prefs.edit().putInt(NR_OF_NOT_PURCHASED_TRIES_PREFERENCEKEY, storedTries).apply();
                return true;
            }
            long expireTimeStamp = prefs.getLong(PURCHASE_VIA_ECMWF_PREFERENCEKEY, 0L);
            if (expireTimeStamp != 0) {
                GregorianCalendar now = new GregorianCalendar();
                long nowInMillis = now.getTimeInMillis();
                if (nowInMillis < expireTimeStamp) {
                    long diff = expireTimeStamp - nowInMillis;
                    // Remaining whole days: the difference in milliseconds divided by 3600000,
                    // then by 24.
                    long diffHours = diff / 3600000 / 24;
                    Log.i(TAG, "'purchased' through ECMWF/Sail/Beach for another " + diffHours + " days");
                    purchased = true;
                } else {
                    purchased = false;
                    // An expired time is cleared so later calls skip this branch, and the other
                    // app is pinged again before the purchase page opens.
                    prefs.edit().putLong(PURCHASE_VIA_ECMWF_PREFERENCEKEY, 0L).apply();
                    checkIfNotECMWFAndShowPurchaseSite();
                }
            } else if (scrollForTrial) {
                Log.i(TAG, "Show abo info in not purchased through ECMWF");
                checkIfNotECMWFAndShowPurchaseSite();
            }
        }
        return purchased;
    }

    public boolean isPurchased() {
        return isPurchased(true);
    }

    /**
     * Requests tiles for every frame except the one at panIndex, which imageIsReady already
     * requested. History frames go newest first, from position nrOfHistoryImages-1 down to 0,
     * followed by future positions from nrOfHistoryImages, whose timeline index is one higher. A
     * shorter list ends the affected loop with a caught IndexOutOfBoundsException.
     */
    public void loadSideImages() {
        try {
            for (int i = 0; i < this.nrOfHistoryImages; i++) {
                MapData image = this.pflotshImageArrayList.get((this.nrOfHistoryImages - 1) - i);
                if ((this.nrOfHistoryImages - 1) - i != this.panIndex) {
                    image.buildTileUrls();
                }
            }
        } catch (IndexOutOfBoundsException e) {
            Log.e(this.TAG, "IndexOutOfBounds1!!");
            e.printStackTrace();
        }
        try {
            for (int i = 0; i < this.nrOfFutureImages - 1; i++) {
                MapData image = this.pflotshImageArrayList.get(this.nrOfHistoryImages + i);
                if (this.nrOfHistoryImages + i + 1 != this.panIndex) {
                    image.buildTileUrls();
                }
            }
        } catch (IndexOutOfBoundsException e) {
            Log.e(this.TAG, "IndexOutOfBounds2!!");
            e.printStackTrace();
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    @Override
    @SuppressLint("ApplySharedPref")
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == this.PLACE_AUTOCOMPLETE_REQUEST_CODE) {
            // -1 is RESULT_OK; 2 is the autocomplete error result, whose status is only logged.
            if (resultCode == -1) {
                Place place = Autocomplete.getPlaceFromIntent(data);
                Log.i(this.TAG, "Place:" + place.toString());
                if (!purchased && Objects.equals(place.getName(), "Example Place") && Objects.equals(place.getAddress(), "0000 Exampletown, Example")) {
                    purchaseForFriends();
                }
                if (this.mMap != null && this.mStormView != null) {
                    LatLng latLng = place.getLatLng();
                    this.mMap.moveCamera(CameraUpdateFactory.newLatLng(latLng));
                    this.mStormView.setMarker(latLng);
                }
            } else if (resultCode == 2) {
                Status status = Autocomplete.getStatusFromIntent(data);
                Log.i(this.TAG, status.getStatusMessage());
            }
        } else if (requestCode == this.DATABASE_AUTOCOMPLETE_REQUEST_CODE) {
            if (resultCode == -1 && data != null && this.mMap != null && this.mStormView != null) {
                double lattitude = data.getDoubleExtra("latitude", 0.0d);
                double longitude = data.getDoubleExtra("longitude", 0.0d);
                LatLng latLng = new LatLng(lattitude, longitude);
                this.mMap.moveCamera(CameraUpdateFactory.newLatLng(latLng));
                this.mStormView.setMarker(latLng);
            }
        } else if (requestCode == 12 || requestCode == 13) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
            // A plain success from the other app stores an expiry through purchaseFromECMWF. A
            // transfer success is written with commit, so the value is on disk before
            // handleECMWFSituation reads it.
            boolean succeeded = data != null && data.getBooleanExtra(ECMWF_SUCCESS_EXTRA, false);
            boolean threeYSuccess = data != null && data.getBooleanExtra(ECMWF_SUCCESS_EXTRA_3Y, false);
            if (succeeded) {
                purchaseFromECMWF();
            } else if (threeYSuccess) {
                Log.i(TAG, "Activating ECMWF for three years succeeded");
                prefs.edit().putBoolean("activatedECMWF3y", true).commit();
            } else if (!this.pingedECMWFOnStart) {
                showPurchaseSite();
            }
            if (this.tried3ytransfer) {
                handleECMWFSituation();
            }
        } else if (requestCode == 1) {
            // StormDetailActivity returns RESULT_OK to start the purchase flow and 1 to start the
            // GIF export.
            if (resultCode == -1) {
                showPurchaseDialog();
            } else if (resultCode == 1) {
                createAnimatedGif();
            }
        } else if (requestCode == START_PARAMETER_REQUEST) {
            if (resultCode == -1) {
                String name = data.getStringExtra("description");
                String type = data.getStringExtra("type");
                long timeStamp = data.getLongExtra("timestamp", -1L);
                // A returned time replaces the selected one; for KML-only layers the minute is
                // cleared and the time aligned to their steps.
                if (timeStamp > 0) {
                    if (this.calendar == null) {
                        this.calendar = new GregorianCalendar();
                    }
                    this.calendar.setTimeInMillis(timeStamp);
                    if (this.mainPflotshImage != null && this.mainPflotshImage.useKmlOnly) {
                        this.calendar.set(12, 0);
                        this.mainPflotshImage.alignTime(this.calendar);
                    }
                }
                if (type != null) {
                    changeType(name, type, true);
                }
            }
        } else if (requestCode == START_FAVORITES_REQUEST && resultCode == -1) {
            // The favorite arrives as JSON, and its marker is set after showFavorite has moved the
            // camera.
            String favoriteString = data.getStringExtra("favorite");
            Favorite favorite = new Gson().fromJson(favoriteString, Favorite.class);
            showFavorite(favorite);
            this.mStormView.setMarker(new LatLng(favorite.latitude, favorite.longitude));
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onCameraIdle() {
        checkIf24HToggleButtonMustBeEnabled();
        // During a permission prompt the camera moves to the default location; loading waits until
        // updateLocationUI runs again.
        if (this.isAskingForPermission) {
            return;
        }
        this.mTimeView.reset();
        pauseAnimation();
        showLoadingSpinner(true);
        this.shownIndex = this.nrOfHistoryImages;
        this.projection = this.mMap.getProjection();
        LatLngBounds bounds = this.mMap.getProjection().getVisibleRegion().latLngBounds;
        LatLng southwest = bounds.southwest;
        LatLng northeast = bounds.northeast;
        float newZoom = this.mMap.getCameraPosition().zoom;
        // A new zoom clears the ApiClient cache before loading.
        if (newZoom != this.zoom) {
            Log.v("pflotshstorm", "Old zoom: " + this.zoom + " New zoom: " + newZoom);
            this.zoom = newZoom;
            this.apiClient.clearCache();
        }
        this.mOverlayView.setImageBitmap(null);
        this.mainImageComplete = false;
        this.allImagesLoaded = false;
        this.loadedHistoryImages = 0;
        Log.v("benchmark", "Started");
        Calendar forecastBase = null;
        boolean forecastReady = false;
        MapData previousImage = this.mainPflotshImage;
        if (previousImage != null) {
            previousImage.cancel();
            forecastBase = previousImage.forecastBase;
            forecastReady = previousImage.forecastReady;
        }
        // For KML-only layers viewed at a time before the newest one, the kept forecast base is
        // truncated to the start of its UTC day, so 90000000 ms becomes 86400000. This edits the
        // previous frame's Calendar object, which becomes the new frame's forecastBase below.
        if (previousImage != null && previousImage.useKmlOnly && this.calendar != null && this.latestCalendar != null) {
            long diff = this.latestCalendar.getTimeInMillis() - this.calendar.getTimeInMillis();
            if (diff > 0 && forecastBase != null) {
                long millis = this.calendar.getTimeInMillis();
                forecastBase.setTimeInMillis((millis / 86400000) * 86400000);
            }
        }
        // Before the map view exists or the density is known, no frame size can be computed, so
        // loading stops here.
        Fragment fragment = this.mapFragment;
        if (fragment == null || fragment.getView() == null) {
            return;
        }
        if (this.density == 0.0f) {
            return;
        }
        this.mainPflotshImage = new MapData(this, this.imageType, northeast, southwest, (int) (fragment.getView().getMeasuredWidth() / this.density), (int) (this.mapFragment.getView().getMeasuredHeight() / this.density), this.nrOfHistoryImages);
        if (this.mainPflotshImage.imageIndex < 0) {
            Log.v(this.TAG, "****** Negative timeIndex! ");
        }
        this.mainPflotshImage.xIndices = createProjectionArray(this.mainPflotshImage);
        this.mainPflotshImage.yIndices = createDistortionArray(this.mainPflotshImage);
        this.mainPflotshImage.forecastBase = forecastBase;
        // The forecast-ready flag is carried over only in the 24 hour view.
        if (this.show24hPrediction) {
            this.mainPflotshImage.forecastReady = forecastReady;
        }
        // Hail reuses the radar frames with rasterLegend set, which imageIsReady checks to skip
        // storm shapes and weather layers.
        this.mainPflotshImage.rasterLegend = this.showHail;
        this.mainPflotshImage.setBaseTime(this.calendar);
        // A step passed to setRightTime overrides the frame's own step; 0 keeps it.
        int i = this.defaultStep;
        if (i != 0) {
            this.mainPflotshImage.setStepMinutes(i);
        }
        MenuDataUtils.selectImageType(this.mainPflotshImage);
        Calendar calendar = this.calendar;
        if (calendar != null && this.panIndex == this.nrOfHistoryImages) {
            showDateOnLabel(calendar);
        }
        // The center is saved so that setUpViews uses it as the default location on the next
        // start.
        PreferenceManager.getDefaultSharedPreferences(this).edit().putFloat(LAST_LATITUDE_PREFERENCEKEY, (float) this.mainPflotshImage.latitude).putFloat(LAST_LONGITUDE_PREFERENCEKEY, (float) this.mainPflotshImage.longitude).apply();
    }

    @Override
    public void onCameraMoveStarted(final int reason) {
        // Before setUpViews has run the views are null, so the call retries every 500 ms until
        // they exist.
        if (this.wlanTextView == null) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    MapsActivity.this.onCameraMoveStarted(reason);
                }
            }, 500L);
            return;
        }
        this.wlanTextView.setVisibility(8);
        pauseAnimation();
        showLoadingSpinner(true);
        this.mTimeView.reset();
        this.mStormView.clearData();
        this.mOverlayView.setImageBitmap(null);
        ArrayList<MapData> arrayList = this.pflotshImageArrayList;
        if (arrayList != null) {
            for (MapData image : arrayList) {
                image.cancel();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.e(TAG, "On Create Map activity");
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                MapsActivity.this.fixGoogleMapBug();
                try {
                    // 104857600 bytes is 100 MiB; an install failure is only logged.
                    HttpResponseCache.install(new File(MapsActivity.this.getCacheDir(), "http"), 104857600L);
                } catch (IOException e) {
                    Log.i(MapsActivity.this.TAG, "HTTP response cache installation failed:" + e);
                }
                MapsActivity.this.checkIfInternallyPuchased();
                MapsActivity.this.createConnectionToBillingAPI();
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        MapsActivity.this.setUpViews();
                    }
                });
            }
        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        this.isAskingForPermission = false;
        this.mLocationPermissionGranted = false;
        if (requestCode == PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            this.mLocationPermissionGranted = true;
        }
        updateLocationUI();
    }

    @Override
    protected void onResume() {
        this.handleIntent();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        this.loadmode = prefs.getInt(LOAD_MODE_PREFERENCEKEY, 0);
        this.showForecast = prefs.getBoolean(SHOW_FORECAST_PREFERENCEKEY, true);
        // The stored flag selects non-metric units, so it is negated; the speed unit and the
        // day-satellite choice also go into MenuDataUtils.
        MenuDataUtils.metricUnits = !prefs.getBoolean(UNIT_TYPE_PREFERENCEKEY, false);
        MenuDataUtils.speedUnit = prefs.getInt(WIND_PREFERENCEKEY, 0);
        MenuDataUtils.visibleSatelliteByDay = prefs.getBoolean(SATELITE_TYPE_PREFERENCEKEY, true);
        if (this.mMap != null) {
            setMapType();
        }
        if (this.firstResume) {
            this.firstResume = false;
        } else {
            SharedPreferences prefs2 = PreferenceManager.getDefaultSharedPreferences(this);
            long lastTimeStamp = prefs2.getLong("com.example.pflotshStorm.pauseTime", 0L);
            Calendar cal = Calendar.getInstance();
            long currentTimeStamp = cal.getTimeInMillis();
            long inactiveTimeInMinutes = ((currentTimeStamp - lastTimeStamp) / 1000) / 60;
            Log.e(this.TAG, "In Background for: " + inactiveTimeInMinutes + " minutes");
            if (inactiveTimeInMinutes > 15) {
                onShake(2);
            }
        }
        this.mFusedLocationProviderClient = LocationServices.getFusedLocationProviderClient(this);
        this.mSensorManager = (SensorManager) getSystemService("sensor");
        this.mAccelerometer = this.mSensorManager.getDefaultSensor(1);
        this.mSensorManager.registerListener(this, this.mAccelerometer, 2);
        super.onResume();
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        float ax = event.values[0];
        float ay = event.values[1];
        float az = event.values[2];
        float gX = ax / 9.80665f;
        float gY = ay / 9.80665f;
        float gZ = az / 9.80665f;
        float gForce = (float) Math.sqrt((gX * gX) + (gY * gY) + (gZ * gZ));
        if (gForce > SHAKE_THRESHOLD_GRAVITY) {
            long now = System.currentTimeMillis();
            if (this.mShakeTimestamp + SHAKE_SLOP_TIME_MS > now) {
                return;
            }
            if (this.mShakeTimestamp + SHAKE_COUNT_RESET_TIME_MS < now) {
                this.mShakeCount = 0;
            }
            this.mShakeTimestamp = now;
            this.mShakeCount++;
            // Peaks at 0, 200 and 800 ms: the one at 200 falls inside the 500 ms slop and is
            // ignored, and the one at 800 is the second count and triggers onShake. Further peaks
            // in the same burst push the count past 2 and trigger nothing.
            if (this.mShakeCount == 2) {
                onShake(this.mShakeCount);
            }
        }
    }

    @Override
    protected void onStop() {
        HttpResponseCache cache = HttpResponseCache.getInstalled();
        if (cache != null) {
            Log.v(this.TAG, "Requests to cache: " + cache.getHitCount());
            Log.v(this.TAG, "Requests to network: " + cache.getNetworkCount());
            cache.flush();
        }
        super.onStop();
    }

    /**
     * Asks an app that handles a custom URI scheme whether it holds a purchase, and returns true
     * if the request was started; it does not ping when the app name resource is the compared one.
     * The answer returns in onActivityResult under 12. Without a handler, the other app counts as
     * not installed and its transfer flag is cleared with commit.
     */
    public boolean pingECMWF() {
        int appName = R.string.appName;
        if (getString(appName).equals("Pflotsh ECMWF")) {
            return false;
        }
        this.pingedECMWFOnStart = true;
        Log.i(TAG, "Trying to ping ECMWF for purchase");
        challenge = new Random().nextInt(799);
        String url = "pflotshecmwf://" + getString(appName).toLowerCase().replace(" ", "") + "/" + challenge;
        Intent intent = new Intent("android.intent.action.VIEW");
        intent.setData(Uri.parse(url));
        Log.v(TAG, url);
        if (intent.resolveActivity(getPackageManager()) != null) {
            startActivityForResult(intent, 12);
            return true;
        }
        Log.i(TAG, "Trying to ping ECMWF for purchase failed as there is no such Intent");
        this.ecmwfIsInstalled = false;
        PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean("activatedECMWF3y", false).commit();
        return false;
    }

    /**
     * Marks the full version as purchased for this process and stores an internal flag in
     * preferences.
     */
    public void purchaseForFriends() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        prefs.edit().putBoolean("com.example.pflotshstorm.intern", true).apply();
        Log.i(TAG, "'Purchased' for friends");
        purchased = true;
    }

    /**
     * Stores a purchase expiry 30 days (86400000 ms times 30) from now, shows a long toast and
     * reloads; isPurchased uses this expiry once the trial uses are gone.
     */
    public void purchaseFromECMWF() {
        Log.v(TAG, "Oh happy day");
        long oneMonth = 86400000L * 30;
        long expireTimeStamp = new GregorianCalendar().getTimeInMillis() + oneMonth;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        prefs.edit().putLong(PURCHASE_VIA_ECMWF_PREFERENCEKEY, expireTimeStamp).apply();
        int messageID = R.string.ecmwfPurchaseSuccess;
        Toast.makeText(this, getString(messageID), 1).show();
        onShake(2);
    }

    public void redrawStormView() {
        this.mStormView.invalidate();
    }

    /**
     * Shows the rationale dialog first when the system asks for one; otherwise it requests
     * notification permission directly with request code 0.
     */
    public void requestNotificationPermission() {
        if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.POST_NOTIFICATIONS")) {
            showPermissionNotification();
        } else {
            String[] permissions = {"android.permission.POST_NOTIFICATIONS"};
            ActivityCompat.requestPermissions(this, permissions, 0);
        }
    }

    /**
     * Restores the default overlay opacity 0.55 and fully opaque storm polygons; changeType calls
     * it on every layer switch.
     */
    public void resetAlpha() {
        this.alpha = DEFAULT_ALPHA;
        if (this.mOverlayView != null) {
            this.mOverlayView.setAlpha(DEFAULT_ALPHA);
        }
        if (this.mStormView != null) {
            this.mStormView.setPolygonAlpha(1.0d);
        }
    }

    @Override
    public void setAlpha(double theAlpha) {
        this.alpha = (float) theAlpha;
        if (this.mOverlayView != null) {
            this.mOverlayView.setAlpha(this.alpha);
        }
        if (this.mStormView != null) {
            this.mStormView.setPolygonAlpha(theAlpha);
        }
    }

    public void setDefaultZoom(float zoom) {
        this.DEFAULT_ZOOM = zoom;
    }

    public void setImageType(String type) {
        this.imageType = type;
    }

    public void setMenu(String theMenuType) {
        this.menu = MenuDataUtils.getLayerList(theMenuType);
        this.menuType = theMenuType;
    }

    /**
     * Also moves the timeline position to the main frame at index historyImages.
     */
    public void setNrOfHistoryAndFutureImages(int historyImages, int futureImages) {
        this.nrOfHistoryImages = historyImages;
        this.nrOfFutureImages = futureImages;
        setPanIndex(historyImages);
    }

    public void setPanIndex(int index) {
        this.panIndex = index;
    }

    /**
     * Receives the time of the frame being loaded and its step. latestCalendar is copied only when
     * null, so it keeps the newest time until refresh or toggleViewMode clears it, while calendar
     * follows every call. UI work is posted with runOnUiThread, and the method returns true.
     */
    public boolean setRightTime(Calendar time, int step, boolean timeNow) {
        this.defaultStep = step;
        if (this.latestCalendar == null) {
            this.latestCalendar = Calendar.getInstance();
            this.latestCalendar.setTime(time.getTime());
        }
        this.calendar = Calendar.getInstance();
        this.calendar.setTimeInMillis(time.getTimeInMillis());
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The label changes only when the timeline position equals the main frame's index.
                if (MapsActivity.this.panIndex == MapsActivity.this.mainPflotshImage.imageIndex) {
                    MapsActivity.this.showDateOnLabel(MapsActivity.this.calendar);
                }
            }
        });
        // Passing false keeps isPurchased from opening the purchase page in the no-expiry case.
        if (!this.imageType.equals("observations")) {
            isPurchased(false);
        }
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                MapsActivity.this.checkIf24HToggleButtonMustBeEnabled();
            }
        });
        return true;
    }

    public void setUpStormView(MapData theImage) {
        this.mStormView.setUp(theImage);
        this.mStormView.invalidate();
    }

    public void setVersionName(String vn) {
        versionName = vn;
    }

    /**
     * Lets the user pick a date, then a time 500 ms later, and reloads at that time. cal is the
     * same object as calendar, so a picked date already changes calendar. Calendar fields 1, 2, 5,
     * 11 and 12 are year, zero-based month, day of month, hour of day and minute.
     */
    void showDateDialog() {
        final Calendar cal = this.calendar;
        if (cal == null) {
            return;
        }
        int year = cal.get(1);
        int month = cal.get(2);
        int day = cal.get(5);
        int hour = cal.get(11);
        int minute = cal.get(12);
        final TimePickerDialog timePicker = new TimePickerDialog(this, new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker view, int hours, int minutes) {
                cal.set(11, hours);
                // Minutes are floored to a multiple of 5, so 37 becomes 35.
                cal.set(12, (minutes / 5) * 5);
                Log.e(MapsActivity.this.TAG, "Milis = " + cal.getTimeInMillis());
                // Clears the tile cache before reloading; KML-only layers get minute 0 and an
                // aligned time, as in onActivityResult.
                ApiClient.getInstance().clearCache();
                MapsActivity.this.panIndex = MapsActivity.this.nrOfHistoryImages;
                MapsActivity.this.onCameraMoveStarted(-1);
                MapsActivity.this.calendar.setTimeInMillis(cal.getTimeInMillis());
                if (MapsActivity.this.mainPflotshImage != null && MapsActivity.this.mainPflotshImage.useKmlOnly) {
                    MapsActivity.this.calendar.set(12, 0);
                    MapsActivity.this.mainPflotshImage.alignTime(MapsActivity.this.calendar);
                }
                MapsActivity.this.onCameraIdle();
            }
        }, hour, minute, true);
        DatePickerDialog.OnDateSetListener listener = new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker datePicker, int year2, int month2, int day2) {
                cal.set(1, year2);
                cal.set(2, month2);
                cal.set(5, day2);
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        timePicker.show();
                    }
                }, 500L);
            }
        };
        new DatePickerDialog(this, listener, year, month, day).show();
    }

    /**
     * Shows the message in a non-cancelable alert posted to the UI thread.
     */
    void showMessage(final String message) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder builder = new AlertDialog.Builder(MapsActivity.this);
                builder.setMessage(message);
                builder.setCancelable(false);
                builder.setPositiveButton(MapsActivity.this.getString(R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                builder.show();
            }
        });
    }

    /**
     * Replaces the time label on the UI thread with the noData string.
     */
    public void showNoData() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                MapsActivity.this.mTimeTextView.setText(MapsActivity.this.getString(R.string.noData));
            }
        });
    }

    public void showNoInternet() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                MapsActivity.this.mTimeTextView.setText("Internet ???");
            }
        });
    }

    /**
     * Opens the subscription page with the price and license state. The alert extra is added
     * unless enableAllPurchases has turned it off, and results return under request code 1.
     */
    public void showPurchaseSite() {
        Log.i(TAG, "Show purchase site");
        Intent intent = new Intent(this, StormDetailActivity.class);
        intent.putExtra("com.ralsaria.pflotsh.stormDetailIntent", "aboinfo");
        intent.putExtra("com.ralsaria.pflotsh.stormDetailPriceExtra", price);
        intent.putExtra("com.ralsaria.pflotsh.stormLicensedExtra", purchased);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        if (prefs.getBoolean(SHOW_ABOINFO_ALERT_PREFERENCEKEY, true)) {
            intent.putExtra("com.ralsaria.pflotsh.showAlertExtra", true);
        }
        startActivityForResult(intent, 1);
    }

    /**
     * The builder is created on the calling thread and shown on the UI thread.
     */
    public void showWarning(final String message) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                builder.setMessage(message).setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.cancel();
                    }
                });
                builder.show();
            }
        });
    }

    /**
     * Shows the GIF selection bar in place of the time controls; the user then picks the start and
     * end frames through gifOkViewClicked.
     */
    public void startConfiguringAnimatedGif() {
        this.gifView.setVisibility(0);
        this.timeGroup.setVisibility(8);
    }

    /**
     * Runs createGif on a new thread so that encoding does not block the UI thread.
     */
    public void startCreatingGif(final Bitmap image) {
        new Thread() {
            @Override
            public void run() {
                MapsActivity.this.createGif(image);
                super.run();
            }
        }.start();
    }

    @Override
    public void stringDownloaded(DownloadRequest request, String result) {
        String messagesKey = "messages";
        // A failed messages download returns here and leaves the stored state unchanged.
        if (request.key.equals(messagesKey) && result == null) {
            return;
        }
        String[] lines = result.split("\\R");
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        HashMap<String, Boolean> shownMessages = new Gson().fromJson(sharedPreferences.getString(messagesKey, ""), HashMap.class);
        if (shownMessages == null) {
            shownMessages = new HashMap();
        }
        String udid = PreferenceManager.getDefaultSharedPreferences(this).getString(UDID_PREFERENCEKEY, null);
        PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean(CACHE_UDID_PREFERENCEKEY, false).apply();
        for (String line : lines) {
            // "#!<udid>" lines unlock this device; other "#" lines are comments
            if (line.startsWith("#!") && udid != null && line.replace("#!", "").startsWith(udid)) {
                purchased = true;
                PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean(CACHE_UDID_PREFERENCEKEY, true).apply();
                Log.e(this.TAG, "Purchased via Server");
            }
            if (!line.startsWith("#")) {
                Log.e(this.TAG, "Line: " + line);
                int spaceIndex = line.indexOf(" ");
                if (spaceIndex < 0) {
                    continue;
                }
                String identifier = line.substring(0, spaceIndex);
                String message = line.substring(spaceIndex + 1);
                boolean showSecondTime = false;
                // A leading "-" marks a message that is shown a second time
                if (identifier.startsWith("-")) {
                    identifier = identifier.substring(1);
                    showSecondTime = true;
                }
                // A plain id is shown once and stored as false. A "-" id is shown only if that id
                // was seen and is still false, and is then stored as true. So "abc Hello" shows
                // once, a later "-abc Again" shows once more, and nothing further shows for abc.
                if (!shownMessages.containsKey(identifier) && !showSecondTime) {
                    shownMessages.put(identifier, false);
                    Log.e(this.TAG, "Show first warning: " + message);
                    showMessage(message);
                } else if (showSecondTime && shownMessages.containsKey(identifier) && !shownMessages.get(identifier)) {
                    shownMessages.put(identifier, true);
                    Log.e(this.TAG, "Show second warning: " + message);
                    showMessage(message);
                }
                String newString = new Gson().toJson(shownMessages);
                // commit writes the map synchronously after each message line.
                sharedPreferences.edit().putString(messagesKey, newString).commit();
            }
        }
    }

    /**
     * Switches layer and reloads, then after 3 s moves the camera to location, sets the marker
     * there and reloads again for the new view.
     */
    public void changeType(String title, String name, final LatLng location) {
        MenuDataUtils.currentImageType = "";
        changeType(title, name, true);
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (MapsActivity.this.mMap != null) {
                    MapsActivity.this.mMap.moveCamera(CameraUpdateFactory.newLatLng(location));
                    MapsActivity.this.mStormView.setMarker(location);
                    MenuDataUtils.currentImageType = "";
                    MapsActivity.this.onCameraIdle();
                    MapsActivity.this.mStormView.invalidate();
                }
            }
        }, 3000L);
    }

    /**
     * Switches to layer theImageType. It resets opacity, returns for paid layers without a
     * purchase, clears map shapes and sets the label and timeline size for the type; it then drops
     * queued downloads, saves the type and reloads when reload is true. Titles are resource names,
     * and a null title takes the menu's label for the type.
     */
    public void changeType(String theTitle, String theImageType, boolean reload) {
        String title;
        resetAlpha();
        if (!theImageType.equals("observations") && !isPurchased()) {
            return;
        }
        if (this.mMap == null) {
            return;
        }
        this.mMap.clear();
        this.mMap.setMinZoomPreference(3.0f);
        if (theTitle == null) {
            title = getString(MenuDataUtils.resolveNestedLabel(theImageType, this.menuType));
        } else {
            title = getString(theTitle);
        }
        this.forecastTextView.setText(title);
        onCameraMoveStarted(-1);
        this.imageType = theImageType;
        MenuDataUtils.currentImageType = "";
        // Hail is shown as radar with the hail flag, but the raw "hail" is what gets saved, so the
        // next start restores hail.
        if (this.imageType.equals("hail")) {
            this.imageType = "radar";
            this.showHail = true;
        } else {
            this.showHail = false;
        }
        // Hail and the two other radar variants use 18 past and 12 future frames and leave the 24
        // hour view, which checkIf24HToggleButtonMustBeEnabled enables only for plain radar.
        if (this.showHail || this.imageType.equals("RADARPR") || this.imageType.equals("radarmerged")) {
            this.nrOfHistoryImages = 18;
            this.nrOfFutureImages = 12;
            this.panIndex = 18;
            this.mTimeView.setNumberOfHistoryImages(18);
            this.mTimeView.setNumberOfFutureImages(this.nrOfFutureImages);
            this.mTimeView.reset();
            if (this.show24hPrediction) {
                toggleViewMode(true);
            }
        } else if (this.imageType.equals("radar")) {
            MenuDataUtils.currentImageType = "";
            this.nrOfHistoryImages = 18;
            this.nrOfFutureImages = 12;
            this.panIndex = 18;
            this.mTimeView.setNumberOfHistoryImages(18);
            this.mTimeView.setNumberOfFutureImages(this.nrOfFutureImages);
            this.mTimeView.reset();
        } else if (this.imageType.equals("sat")) {
            if (this.show24hPrediction) {
                toggleViewMode(true);
            }
            MenuDataUtils.currentImageType = "";
            this.nrOfHistoryImages = 20;
            this.nrOfFutureImages = 0;
            this.panIndex = 20;
            this.mTimeView.setNumberOfHistoryImages(20);
            this.mTimeView.setNumberOfFutureImages(this.nrOfFutureImages);
            this.mTimeView.reset();
        } else if (this.imageType.equals("observations")) {
            // Observations are limited to zoom 12 and cannot show a future time; they zoom out to
            // 6.2 when the last seen zoom was larger.
            this.mMap.setMaxZoomPreference(12.0f);
            if (this.show24hPrediction) {
                toggleViewMode(true);
            }
            Calendar calendar = this.calendar;
            if (calendar != null && calendar.after(Calendar.getInstance())) {
                this.calendar = null;
            }
            MenuDataUtils.currentImageType = "";
            this.nrOfHistoryImages = 20;
            this.nrOfFutureImages = 0;
            this.panIndex = 20;
            this.mTimeView.setNumberOfHistoryImages(20);
            this.mTimeView.setNumberOfFutureImages(this.nrOfFutureImages);
            this.mTimeView.reset();
            float newZoom = this.mMap.getCameraPosition().zoom;
            if (this.zoom > 6.2d) {
                this.mMap.moveCamera(CameraUpdateFactory.zoomTo(6.2f));
            }
        }
        // Queued downloads for the old layer are dropped before the new one loads.
        ApiClient.getInstance().clearQueue();
        PreferenceManager.getDefaultSharedPreferences(this).edit().putString(SELECTED_TYPE_PREFERENCEKEY, theImageType).apply();
        if (this.mMap != null && reload) {
            onCameraIdle();
        }
    }

    @Override
    protected void onDestroy() {
        ApiClient.getInstance().onIdle();
        super.onDestroy();
    }

    @Override
    public void onDetachedFromWindow() {
        Log.e(this.TAG, "Detached");
        onCameraMoveStarted(-1);
        BillingClient bc = this.mBillingClient;
        if (bc != null && bc.isReady()) {
            this.mBillingClient.endConnection();
        }
        super.onDetachedFromWindow();
    }

    @Override
    public void onMapClick(LatLng point) {
        Log.v(this.TAG, "Map click: " + point);
        this.mStormView.selectAt(point);
    }

    @Override
    public void onMapLongClick(LatLng point) {
        if (this.menuType.equals("superhd") || this.menuType.equals("ecmwf")) {
            this.mStormView.setMarker(point);
            startSummaryView(point.latitude, point.longitude);
        }
    }

    @Override
    public void onMapReady(GoogleMap map) {
        try {
            boolean success = map.setMapStyle(MapStyleOptions.loadRawResourceStyle(this, R.raw.map_style));
            if (!success) {
                Log.e(this.TAG, "Style parsing failed.");
            }
        } catch (Resources.NotFoundException e) {
            Log.e(this.TAG, "Can't find style. Error: ", e);
        }
        this.mMap = map;
        setMapType();
        this.zoom = this.mMap.getCameraPosition().zoom;
        this.mMap.setMinZoomPreference(3.0f);
        if (this.imageType != null && this.imageType.equals("observations")) {
            this.mMap.setMaxZoomPreference(12.0f);
        }
        this.mMap.setOnCameraIdleListener(this);
        this.mMap.setOnCameraMoveStartedListener(this);
        this.mMap.setOnMapClickListener(this);
        this.mMap.setOnMapLongClickListener(this);
        this.mMap.getUiSettings().setMapToolbarEnabled(false);
        this.mMap.getUiSettings().setCompassEnabled(true);
        this.mMap.getUiSettings().setMyLocationButtonEnabled(false);
        this.mMap.getUiSettings().setRotateGesturesEnabled(false);
        updateLocationUI();
        handleIntent();
    }

    public boolean onMyLocationButtonClick() {
        updateLocationUI();
        return true;
    }

    @Override
    protected void onPause() {
        this.refreshHandler.removeCallbacksAndMessages(null);
        Calendar cal = Calendar.getInstance();
        long time = cal.getTimeInMillis();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        prefs.edit().putLong("com.example.pflotshStorm.pauseTime", time).apply();
        this.mSensorManager.unregisterListener(this);
        super.onPause();
    }

    @Override
    public void onPurchasesUpdated(BillingResult result, List<Purchase> purchase) {
        int resultCode = result.getResponseCode();
        if (resultCode == 0 && purchase != null) {
            Log.e(this.TAG, "Number of purchases on purchase updated: " + purchase.size());
            for (Purchase item : purchase) {
                handlePurchase(item);
            }
            return;
        }
        if (resultCode == 1) {
            Log.e(this.TAG, "User cancelled purchase");
            return;
        }
        if (resultCode == 2) {
            Log.e(this.TAG, "**** In-App service unavailable");
            return;
        }
        if (resultCode == 4) {
            Log.e(this.TAG, "**** Requested purchase is unavailable");
            return;
        }
        if (resultCode == 7) {
            Log.e(this.TAG, "Already owned");
            if (purchase != null) {
                for (Purchase item2 : purchase) {
                    handlePurchase(item2);
                }
                return;
            }
            return;
        }
        Log.e(this.TAG, "**** Purchase updated with unhandled response code: " + resultCode);
    }

    /**
     * Holds a row's views in its tag so that recycled rows skip findViewById.
     */
    static class ObservationViewHolder {
        ImageView icon;
        ImageView badge;
        TextView label;

        ObservationViewHolder() {
        }
    }
}
