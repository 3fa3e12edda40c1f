/*
 * Stand-in for the support MediaRouter (not served by any registry here). There is no cast
 * device here: the devices "on the network" come from the system property cast.devices, as
 * comma-separated id=Friendly name pairs; with none set there are none. Each device is a route
 * whose id holds the device id and whose extras carry its CastDevice; the default route is the
 * phone itself. Discovery reports added and removed devices to the registered callbacks, then
 * the changed provider. While a callback that asked for discovery is registered, the setting is
 * read again about once a second on the main looper.
 */
package android.support.v7.media;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.android.gms.cast.CastDevice;
import com.google.android.gms.cast.CastMediaControlIntent;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class MediaRouter {
    private static final String TAG = "MediaRouter";
    public static final String DEVICES_PROPERTY = "cast.devices";
    public static final int CALLBACK_FLAG_REQUEST_DISCOVERY = 1 << 2;
    public static final int AVAILABILITY_FLAG_REQUIRE_MATCH = 1 << 1;
    private static final long SCAN_INTERVAL_MS = 1000;

    private static MediaRouter sInstance;

    private final ProviderInfo mProvider = new ProviderInfo("cast");
    private final RouteInfo mDefaultRoute = new RouteInfo("DEFAULT_ROUTE", "Phone", "This device", null);
    private final List<RouteInfo> mRoutes = new ArrayList<RouteInfo>();
    private final List<Callback> mCallbacks = new ArrayList<Callback>();
    private final List<Callback> mDiscoveryCallbacks = new ArrayList<Callback>();
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final Runnable mScan = new Runnable() {
        @Override
        public void run() {
            if (!mDiscoveryCallbacks.isEmpty()) {
                discover();
                mHandler.postDelayed(this, SCAN_INTERVAL_MS);
            }
        }
    };
    private RouteInfo mSelectedRoute = mDefaultRoute;

    private MediaRouter() {
        mRoutes.add(mDefaultRoute);
    }

    /**
     * The context is ignored and any thread may call this, unlike the support library, which
     * throws IllegalArgumentException on a null context and IllegalStateException off the main
     * thread.
     */
    public static synchronized MediaRouter getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new MediaRouter();
        }
        return sInstance;
    }

    /**
     * The selector is ignored and nothing is checked for null, unlike the support library, which
     * throws IllegalArgumentException on a null selector or callback; a discovery request that
     * finds nothing new still gets onProviderChanged at once.
     */
    public void addCallback(MediaRouteSelector selector, Callback callback, int flags) {
        if (!mCallbacks.contains(callback)) {
            mCallbacks.add(callback);
        }
        if ((flags & CALLBACK_FLAG_REQUEST_DISCOVERY) != 0) {
            Log.d(TAG, "Discovering " + System.getProperty(DEVICES_PROPERTY, ""));
            if (!mDiscoveryCallbacks.contains(callback)) {
                mDiscoveryCallbacks.add(callback);
            }
            if (!discover()) {
                callback.onProviderChanged(this, mProvider);
            }
            mHandler.removeCallbacks(mScan);
            mHandler.postDelayed(mScan, SCAN_INTERVAL_MS);
        }
    }

    /**
     * A null callback is ignored here, whereas the support library throws
     * IllegalArgumentException.
     */
    public void removeCallback(Callback callback) {
        mCallbacks.remove(callback);
        mDiscoveryCallbacks.remove(callback);
    }

    public List<RouteInfo> getRoutes() {
        return new ArrayList<RouteInfo>(mRoutes);
    }

    /**
     * The flags are ignored and the device setting is read again first, so route and provider
     * callbacks may run before this returns; the support library checks the routes it already
     * knows and applies the flags.
     */
    public boolean isRouteAvailable(MediaRouteSelector selector, int flags) {
        discover();
        for (RouteInfo route : mRoutes) {
            if (route.matchesSelector(selector)) {
                return true;
            }
        }
        return false;
    }

    public RouteInfo updateSelectedRoute(MediaRouteSelector selector) {
        if (!mSelectedRoute.matchesSelector(selector)) {
            selectRoute(mDefaultRoute);
        }
        return mSelectedRoute;
    }

    public void selectRoute(RouteInfo route) {
        if (route != mSelectedRoute) {
            RouteInfo old = mSelectedRoute;
            mSelectedRoute = route;
            for (Callback callback : new ArrayList<Callback>(mCallbacks)) {
                callback.onRouteUnselected(this, old);
                callback.onRouteSelected(this, route);
            }
        }
    }

    /**
     * Brings the routes in line with the devices on the network, reporting each change and then
     * the changed provider; returns whether anything changed.
     */
    private boolean discover() {
        Map<String, RouteInfo> found = new LinkedHashMap<String, RouteInfo>();
        for (String pair : System.getProperty(DEVICES_PROPERTY, "").split(",")) {
            String[] parts = pair.split("=", 2);
            if (parts.length == 2 && !parts[0].trim().isEmpty()) {
                CastDevice device = new CastDevice(parts[0].trim(), parts[1].trim());
                Bundle extras = new Bundle();
                device.putInBundle(extras);
                found.put(device.getDeviceId(), new RouteInfo("cast:" + device.getDeviceId(), device.getFriendlyName(),
                        "Cast device " + device.getFriendlyName(), extras));
            }
        }
        boolean changed = false;
        for (RouteInfo route : new ArrayList<RouteInfo>(mRoutes)) {
            CastDevice device = CastDevice.getFromBundle(route.getExtras());
            if (device != null && found.remove(device.getDeviceId()) == null) {
                changed = true;
                mRoutes.remove(route);
                for (Callback callback : new ArrayList<Callback>(mCallbacks)) {
                    callback.onRouteRemoved(this, route);
                }
            }
        }
        changed |= !found.isEmpty();
        for (RouteInfo route : found.values()) {
            mRoutes.add(route);
            for (Callback callback : new ArrayList<Callback>(mCallbacks)) {
                callback.onRouteAdded(this, route);
            }
        }
        if (changed) {
            for (Callback callback : new ArrayList<Callback>(mCallbacks)) {
                callback.onProviderChanged(this, mProvider);
            }
        }
        return changed;
    }

    public abstract static class Callback {
        public void onRouteAdded(MediaRouter router, RouteInfo route) {
        }

        public void onRouteRemoved(MediaRouter router, RouteInfo route) {
        }

        public void onRouteChanged(MediaRouter router, RouteInfo route) {
        }

        public void onRouteSelected(MediaRouter router, RouteInfo route) {
        }

        public void onRouteUnselected(MediaRouter router, RouteInfo route) {
        }

        public void onProviderAdded(MediaRouter router, ProviderInfo provider) {
        }

        public void onProviderRemoved(MediaRouter router, ProviderInfo provider) {
        }

        public void onProviderChanged(MediaRouter router, ProviderInfo provider) {
        }
    }

    public static final class RouteInfo {
        private final String mId;
        private final String mName;
        private final String mDescription;
        private final Bundle mExtras;

        RouteInfo(String id, String name, String description, Bundle extras) {
            mId = id;
            mName = name;
            mDescription = description;
            mExtras = extras;
        }

        public String getId() {
            return mId;
        }

        public String getName() {
            return mName;
        }

        public String getDescription() {
            return mDescription;
        }

        public Bundle getExtras() {
            return mExtras;
        }

        /** Cast device routes offer the cast category for any receiver application. */
        boolean matchesSelector(MediaRouteSelector selector) {
            // Only routes with extras match, and a selector need only hold a category starting
            // with the cast category, so the default route never matches; no control filters are
            // compared as in the support library.
            if (mExtras == null) {
                return false;
            }
            for (String category : selector.getControlCategories()) {
                if (category.startsWith(CastMediaControlIntent.CATEGORY_CAST)) {
                    return true;
                }
            }
            return false;
        }

        @Override
        public String toString() {
            return "RouteInfo{id=" + mId + ", name=" + mName + "}";
        }
    }

    public static final class ProviderInfo {
        private final String mName;

        ProviderInfo(String name) {
            mName = name;
        }

        @Override
        public String toString() {
            return "ProviderInfo{" + mName + "}";
        }
    }
}
