package com.ralsaria.pflotsh.library_a;

/** String resource ids. **/

public abstract class StringIds {

    public static final int appName = R.string.appName;
    // The application id, under both of its names
    public static final int appPackage = R.string.app_id;
    public static final int app_id = R.string.app_id;
    public static final int cancel = R.string.cancel;
    public static final int defaultLanguage = R.string.defaultLanguage;
    public static final int ecmwf3yActivated = R.string.ecmwf3yActivated;
    public static final int ecmwfAlreadyActive = R.string.ecmwfAlreadyActive;
    public static final int ecmwfNotAvailable = R.string.ecmwfNotAvailable;
    public static final int ecmwfNotPurchased = R.string.ecmwfNotPurchased;
    public static final int ecmwfPurchaseSuccess = R.string.ecmwfPurchaseSuccess;
    public static final int ecmwfTransferButton = R.string.ecmwfTransferButton;
    public static final int ecmwfTransferOffer = R.string.ecmwfTransferOffer;
    public static final int gifSelectEnd = R.string.gifSelectEnd;
    public static final int gifSelectStart = R.string.gifSelectStart;
    public static final int gpsDisabledMessage = R.string.gpsDisabledMessage;
    public static final int gpsSettingsButton = R.string.gpsSettingsButton;
    public static final int hailHiddenLabel = R.string.hailHiddenLabel;
    public static final int hailShownLabel = R.string.hailShownLabel;
    // The language code of the resources in use, under both of its names
    public static final int language = R.string.language;
    public static final int languageCode = R.string.language;
    public static final int lightningAmplitudeModerate = R.string.lightningAmplitudeModerate;
    public static final int lightningAmplitudeStrong = R.string.lightningAmplitudeStrong;
    public static final int lightningAmplitudeVeryStrong = R.string.lightningAmplitudeVeryStrong;
    public static final int lightningAmplitudeVeryWeak = R.string.lightningAmplitudeVeryWeak;
    public static final int lightningAmplitudeWeak = R.string.lightningAmplitudeWeak;
    public static final int lightningTypeCloud = R.string.lightningTypeCloud;
    public static final int lightningTypeGround = R.string.lightningTypeGround;
    public static final int menuAbout = R.string.menuAbout;
    public static final int menuAnimatedGif = R.string.menuAnimatedGif;
    public static final int menuFavorites = R.string.menuFavorites;
    public static final int menuLocate = R.string.menuLocate;
    public static final int menuObservation = R.string.menuObservation;
    public static final int menuRefresh = R.string.menuRefresh;
    public static final int menuSearch = R.string.menuSearch;
    public static final int menuSettings = R.string.menuSettings;
    public static final int menuSubscription = R.string.menuSubscription;
    public static final int menuSummary = R.string.menuSummary;
    public static final int menuSupport = R.string.menuSupport;
    public static final int noCoverage = R.string.noCoverage;
    public static final int noData = R.string.noData;
    public static final int notificationPermissionMessage = R.string.notificationPermissionMessage;
    public static final int observationInfo = R.string.observationInfo;
    public static final int ok = R.string.ok;
    public static final int placesApiKey = R.string.placesApiKey;
    public static final int purchaseEnabledMessage = R.string.purchaseEnabledMessage;
    public static final int reportButton = R.string.reportButton;
    public static final int reportObservationTitle = R.string.reportObservationTitle;
    public static final int settingsTitle = R.string.settingsTitle;
    public static final int storm_warning = R.string.storm_warning;

}
