/*
 * Serves one device location request at a time for a web view and reports the outcome as a named
 * bundle on the default EventBus, either GET_LOCATION_SUCCESS or GET_LOCATION_FAILURE.
 * getCurrentLocation records the mode and timeout, then starts locating or asks for permission,
 * whose answer returns through onRequestPermissionsResult. startLocation picks a provider,
 * registers a one-shot listener and schedules a timeout on the main thread. The first fix, a
 * disabled provider, the timeout or an exception each ends the request and clears the shared
 * requesting flag. On timeout it falls back first to the provider's last known fix, then to a
 * stored fix under a day old.
 */
package app.location;

import app.fragment.WebviewFragment;

import app.util.AnalyticsEvents;
import app.util.CrashReporter;
import app.util.NamedBundle;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import com.mivotra.dejavu.activity.WebviewActivity;
import com.mivotra.dejavu.util.LogManager;
import com.mivotra.dejavu.util.LogUtils;
import com.mivotra.dejavu.util.storage.StorageManager;

import java.util.HashMap;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

public class LocationHelper {
    /**
     * Volatile so the double-checked locking in getInstance never hands out a partly constructed
     * object.
     */
    private static volatile LocationHelper instance;

    private String callbackName;
    private LocationManager locationManager = null;
    private LocationListener locationListener = null;
    private Runnable timeoutRunnable = null;
    /**
     * True from the start of getCurrentLocation until a success or failure is posted; while true,
     * new requests are rejected and the timeout may still report.
     */
    private volatile boolean requesting = false;
    /**
     * The timeout is posted and removed through this same handler, so cancelTimeout can only
     * cancel runnables posted here.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Last known fix of the chosen provider, read when updates start and used as the first timeout
     * fallback; it may be null.
     */
    private Location lastLocation;
    /**
     * Delay in milliseconds handed to postDelayed for the timeout.
     */
    private int timeoutMillis;
    /**
     * Holds the text of a LocationAccuracy mode; onRequestPermissionsResult may change it from
     * fine to coarse before retrying.
     */
    String locationMode;

    public static final String TAG = "b";

    /**
     * Refuses to construct once the singleton exists, so only getInstance creates it.
     */
    private LocationHelper() {
        if (instance != null) {
            throw new RuntimeException(
                    "Use getInstance() method to get the single instance of this class.");
        }
    }

    /**
     * Removes a pending timeout so it cannot fire after the request has already ended; safe to
     * call when none is pending.
     */
    private void cancelTimeout() {
        if (timeoutRunnable != null) {
            mainHandler.removeCallbacks(timeoutRunnable);
        }
        timeoutRunnable = null;
    }

    /**
     * Unlike sendFailureWithLocation, this always includes all three coordinates, taken from the
     * stored fix rather than a Location object.
     */
    private void sendCachedFailure(String errorCode, double latitude, double longitude, double accuracy) {
        Bundle bundle = new Bundle();
        bundle.putString("error", errorCode);
        bundle.putDouble("latitude", latitude);
        bundle.putDouble("longitude", longitude);
        bundle.putDouble("accuracy", accuracy);

        EventBus.getDefault().post(new NamedBundle("GET_LOCATION_FAILURE", bundle));
    }

    /**
     * With a null location only the error code is sent, so receivers must not assume the
     * coordinate keys are present.
     */
    private void sendFailureWithLocation(String errorCode, Location lastLocation) {
        Bundle bundle = new Bundle();
        bundle.putString("error", errorCode);
        if (lastLocation != null) {
            bundle.putDouble("latitude", lastLocation.getLatitude());
            bundle.putDouble("longitude", lastLocation.getLongitude());
            bundle.putDouble("accuracy", lastLocation.getAccuracy());
        }

        EventBus.getDefault().post(new NamedBundle("GET_LOCATION_FAILURE", bundle));
    }

    private void sendSuccess(Location location) {
        Bundle bundle = new Bundle();
        bundle.putDouble("latitude", location.getLatitude());
        bundle.putDouble("longitude", location.getLongitude());
        bundle.putDouble("accuracy", location.getAccuracy());
        EventBus.getDefault().post(new NamedBundle("GET_LOCATION_SUCCESS", bundle));
    }

    public static LocationHelper getInstance() {
        if (instance == null) {
            synchronized (LocationHelper.class) {
                if (instance == null) {
                    instance = new LocationHelper();
                }
            }
        }
        return instance;
    }


    /**
     * Returns an empty map when nothing is stored; if parsing fails partway, the keys put before
     * the failure remain, so the map can hold fewer than four entries.
     */
    private HashMap loadSavedLocation() {
        String lastLocationStr = StorageManager.getInstance().getString("app_last_location", "");
        HashMap<String, Object> resMap = new HashMap<>();

        if (!TextUtils.isEmpty(lastLocationStr)) {
            try {
                JSONObject jsonObject = new JSONObject(lastLocationStr);
                resMap.put("latitude", jsonObject.getDouble("latitude"));
                resMap.put("longitude", jsonObject.getDouble("longitude"));
                resMap.put("accuracy", jsonObject.getDouble("accuracy"));
                resMap.put("time", jsonObject.getLong("time"));
            } catch (JSONException jsonException) {
                CrashReporter.getInstance().captureException(jsonException);
            }
        }

        return resMap;
    }

    /**
     * Any text other than the two modes, including null, gives null.
     */
    private String toPermission(String mode) {
        if (TextUtils.equals(mode, LocationAccuracy.COARSE.toString())) {
            return Manifest.permission.ACCESS_COARSE_LOCATION;
        } else if (TextUtils.equals(mode, LocationAccuracy.FINE.toString())) {
            return Manifest.permission.ACCESS_FINE_LOCATION;
        }
        return null;
    }

    /**
     * Coarse checks the network provider and fine checks GPS; any other mode counts as disabled,
     * which getCurrentLocation reports as PROVIDER_DISABLED.
     */
    private boolean isProviderEnabled(Context context, String locationMode) {
        LocationManager locationManager =
                (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (TextUtils.equals(locationMode, LocationAccuracy.COARSE.toString())) {
            return locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        } else if (TextUtils.equals(locationMode, LocationAccuracy.FINE.toString())) {
            return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        }
        return false;
    }

    /**
     * The saved time is when the fix was stored, not when it was taken; the timeout's one-day age
     * check uses it.
     */
    private void saveLastLocation(Location location) {
        JSONObject json = new JSONObject();
        try {
            json.put("latitude", location.getLatitude());
            json.put("longitude", location.getLongitude());
            json.put("accuracy", location.getAccuracy());
            json.put("time", System.currentTimeMillis());
            StorageManager.getInstance().putString("app_last_location", json.toString());
            LogUtils.logTagged(TAG, "saveLastLocation " + System.currentTimeMillis());
        } catch (JSONException jsonException) {
            CrashReporter.getInstance().captureException(jsonException);
        }
    }

    /**
     * Permission is checked again here because this also runs after a grant arrives in
     * onRequestPermissionsResult; every early return clears requesting.
     */
    public void startLocation(Context context) {
        LogUtils.logTagged(TAG,"startLocation " + System.currentTimeMillis());
        try {
            String permission = toPermission(locationMode);
            if (!hasPermission(context, permission)) {
                sendFailureWithLocation("PERMISSION_DENIED", null);
                requesting = false;
                return;
            }

            locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            // Each callback that ends the request removes the listener, cancels the timeout and
            // clears requesting, so only one result is posted.
            locationListener = new LocationListener() {
                @Override
                public void onLocationChanged(Location location) {
                    LogUtils.logTagged(TAG,"onLocationChanged accuracy:" + locationMode + " " + location.getLatitude() + " "
                    + location.getLongitude() + " " + System.currentTimeMillis());
                    sendSuccess(location);
                    locationManager.removeUpdates(this);
                    cancelTimeout();
                    requesting = false;
                    // Storing the fix after success lets a later timed-out request fall back to
                    // it.
                    saveLastLocation(location);
                }

                @Override
                public void onProviderDisabled(String provider) {
                    sendFailureWithLocation("PROVIDER_DISABLED", null);
                    locationManager.removeUpdates(this);
                    cancelTimeout();
                    requesting = false;
                }

                @Override
                public void onProviderEnabled(String provider) {}

                // Android 10 and older call this without a default body, so it must be here.
                @Override
                public void onStatusChanged(String provider, int status, Bundle extras) {}
            };

            // The requesting check stops a timeout that was already in the queue from posting a
            // second result after the request ended.
            timeoutRunnable = new Runnable() {
                @Override
                public void run() {
                    if (requesting) {
                        locationManager.removeUpdates(locationListener);

                        HashMap jsonObject = loadSavedLocation();
                        // Fallback order: the provider's last known fix, then a stored fix,
                        // otherwise REQUEST_TIMEOUT.
                        if (lastLocation != null) {
                            LogUtils.logTagged(TAG, "Timeout getLastKnownLocationByProvider accuracy:" + locationMode + " " + System.currentTimeMillis());
                            sendFailureWithLocation("ONLY_LAST_LOCATION", lastLocation);
                        } else if (jsonObject.size() == 4) {
                            Double latitude = (Double) jsonObject.get("latitude");
                            Double longitude = (Double) jsonObject.get("longitude");
                            Double accuracy = (Double) jsonObject.get("accuracy");
                            Long time = (Long) jsonObject.get("time");
                            LogUtils.logTagged(TAG, "Timeout getSavedLastLocation accuracy:" + locationMode + " cur:" + System.currentTimeMillis() + " saveTime:" + time);
                            boolean dataValid = latitude != null && longitude != null && accuracy != null && time != null;
                            // Saved locations older than one day are not reported
                            if (dataValid && (System.currentTimeMillis() - time) < 24 * 60 * 60 * 1000) {
                                sendCachedFailure("ONLY_LAST_LOCATION", latitude, longitude, accuracy);
                            } else {
                                LogUtils.logTagged(TAG, "Timeout savedLastLocationDataInvalid accuracy:" + locationMode + " " + System.currentTimeMillis());
                                sendFailureWithLocation("REQUEST_TIMEOUT", null);
                            }
                        } else {
                            LogUtils.logTagged(TAG,"request timeout accuracy:" + locationMode + " " + System.currentTimeMillis());
                            sendFailureWithLocation("REQUEST_TIMEOUT", null);
                        }

                        requesting = false;
                    }
                }
            };

            // Power is medium, and accuracy follows the mode; getBestProvider with true considers
            // only enabled providers, so null means none fits.
            Criteria criteria = new Criteria();
            LogUtils.logTagged(TAG,"prepareLocation mLocationMode:" + locationMode + " " + System.currentTimeMillis());
            criteria.setPowerRequirement(Criteria.POWER_MEDIUM);
            if (TextUtils.equals(locationMode, LocationAccuracy.FINE.toString())) {
                criteria.setAccuracy(Criteria.ACCURACY_FINE);
            } else if (TextUtils.equals(locationMode, LocationAccuracy.COARSE.toString())) {
                criteria.setAccuracy(Criteria.ACCURACY_COARSE);
            }
            String providerName = locationManager.getBestProvider(criteria, true);
            if (providerName == null) {
                sendFailureWithLocation("PROVIDER_DISABLED", null);
                requesting = false;
                return;
            }

            LogUtils.logTagged(TAG,"requestLocationUpdates provider:" + providerName + " " + System.currentTimeMillis());
            // Read before updates begin so the timeout has a fallback even if no fix arrives.
            lastLocation = locationManager.getLastKnownLocation(providerName);
            // Asks for updates at least 10 s and 10 m apart, but the listener removes itself after
            // the first fix.
            locationManager.requestLocationUpdates(providerName, 10 * 1000, 10, locationListener);
            // Scheduled last, so a timeout exists only once updates are registered.
            mainHandler.postDelayed(timeoutRunnable, timeoutMillis);
        } catch (Exception e) {
            LogUtils.logTagged(TAG,"startLocationException " + System.currentTimeMillis());
            sendFailureWithLocation("UNKNOWN_EXCEPTION", null);
            if (locationManager != null && locationListener != null) {
                locationManager.removeUpdates(locationListener);
            }
            cancelTimeout();
            requesting = false;
            CrashReporter.getInstance().captureException(e);
        }
    }

    public boolean hasPermission(Context context, String permission) {
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Returns the same text codes used as failure codes in the events.
     */
    public String checkPermission(FragmentActivity activity, String permission) {
        boolean ok = ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED;
        return ok ? "PERMISSION_GRANTED" : "PERMISSION_DENIED";
    }

    public String getCallbackName() {
        return callbackName;
    }

    public void onDestroy() {
    }

    /**
     * Only the first result is read because getCurrentLocation requests one permission; the
     * request code is not checked.
     */
    public void onRequestPermissionsResult(
            Activity activity, int requestCode, String[] permissions, int[] grantResults) {
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            startLocation(activity);
        } else {
            // If fine was refused but coarse is already granted, the request goes on in coarse
            // mode instead of failing.
            if (TextUtils.equals(locationMode, LocationAccuracy.FINE.toString()) && hasPermission(activity, toPermission(LocationAccuracy.COARSE.toString()))) {
                locationMode = LocationAccuracy.COARSE.toString();
                LogUtils.logTagged(TAG, "refuse fine but coarse allowed");
                startLocation(activity);
                return;
            }
            // No rationale to show means the user chose not to be asked again
            String failureCode = "PERMISSION_DENIED";
            // The permanent-denial event names the permission of the current mode.
            if (!ActivityCompat.shouldShowRequestPermissionRationale(activity, toPermission(locationMode))) {
                LogManager.getInstance().logEvent(AnalyticsEvents.locationPermissionPermanentlyDenied, "", toPermission(locationMode));
                failureCode = "PERMISSION_PERMANENTLY_DENIED";
            }
            requesting = false;
            sendFailureWithLocation(failureCode, null);
        }
    }

    public void setCallbackName(String callbackName) {
        this.callbackName = callbackName;
    }

    /**
     * Entry point; while a request is in flight another call only posts
     * PREVIOUS_REQUEST_IN_PROGRESS and leaves the running request untouched. Provider state is
     * checked before permission, and while the permission dialog is open requesting stays true
     * until onRequestPermissionsResult answers.
     */
    public void getCurrentLocation(String callback, WebviewFragment fragment, String accuracy, int timeout) {
        if (requesting) {
            sendFailureWithLocation("PREVIOUS_REQUEST_IN_PROGRESS", null);
            return;
        }

        // Set before any asynchronous step so a second call during the permission dialog is
        // rejected.
        requesting = true;
        timeoutMillis = timeout;
        locationMode = accuracy;
        LogUtils.logTagged(TAG,"getCurrentLocation accuracy:" + accuracy + " timeout:" + timeout);
        setCallbackName(callback);

        String permission = toPermission(locationMode);
        if (fragment != null && fragment.getActivity() != null) {
            if (isProviderEnabled(fragment.getActivity(), locationMode)) {
                if (hasPermission(fragment.getActivity(), permission)) {
                    startLocation(fragment.getActivity());
                } else {
                    // The permission tip is shown only when the host activity is a
                    // WebviewActivity.
                    if (fragment.getActivity() instanceof WebviewActivity) {
                        ((WebviewActivity) fragment.getActivity()).showPermissionTip(permission);
                    }
                    ActivityCompat.requestPermissions(
                            fragment.getActivity(), new String[] {permission}, 106);
                }
            } else {
                requesting = false;
                LogUtils.logTagged(TAG,"provider disabled " + System.currentTimeMillis());
                sendFailureWithLocation("PROVIDER_DISABLED", null);
            }
        } else {
            // Without a fragment or activity there is no context to locate with, so the request
            // ends with UNKNOWN_EXCEPTION.
            requesting = false;
            sendFailureWithLocation("UNKNOWN_EXCEPTION", null);
        }
    }
}
