/*
 * A process-wide singleton that listens to every location provider, keeps one best fix and hands
 * it to an optional delegate each time the fix is replaced. start registers for updates and stop
 * unregisters. getCurrentLocation returns the held fix only while it is under five minutes old. A
 * held fix is replaced by a more accurate reading, or by any reading once it has expired, which
 * trades accuracy against freshness within that window.
 */
package ibox.pro.sdk.external;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.LocationListener;
import android.os.Bundle;

import java.util.Date;
import java.util.List;

class LocationManager implements LocationListener {

    /**
     * Five minutes in milliseconds: 1000 * 60 * 5 = 300000.
     */
    private static final int EXPIRATION_TIME = 1000 * 60 * 5;

    private android.location.LocationManager manager;
    private static LocationManager instance;

    private LocationChangedListener mLocationChangedListener;

    interface LocationChangedListener {
        void onLocationChanged(Location location);
    }

    private LocationManager() {}

    /**
     * Creates the instance lazily with double checking, so the lock is taken only while no
     * instance exists yet.
     */
    static LocationManager getInstance() {
        if (instance == null) {
            synchronized (LocationManager.class) {
                if (instance == null) instance = new LocationManager();
            }
        }
        return instance;
    }

    /**
     * A plain copy of latitude, longitude and accuracy taken from the platform Location, so the
     * delegate receives this type instead of the platform object.
     */
    static class Location {

        public Location(double latitude, double longitude, double accuracy) {
            this.Latitude = latitude;
            this.Longitude = longitude;
            this.Accuracy = accuracy;
        }

        private double Latitude, Longitude, Accuracy;

        @SuppressLint("unused")
        public void setLatitude(double latitude) {
            this.Latitude = latitude;
        }

        public double getLatitude() {
            return Latitude;
        }

        @SuppressLint("unused")
        public void setLongitude(double longitude) {
            this.Longitude = longitude;
        }

        public double getLongitude() {
            return Longitude;
        }

        @SuppressLint("unused")
        public void setAccuracy(double accuracy) {
            this.Accuracy = accuracy;
        }

        public double getAccuracy() {
            return Accuracy;
        }
    }

    /**
     * Starting at the epoch makes getCurrentLocation return null until the first fix is accepted.
     */
    private Date mLocationUpdated = new Date(0);

    private Location mLocation;

    @Override
    public void onLocationChanged(android.location.Location receivedLocation) {
        if (receivedLocation != null) {
            // Once a fix is held, only a strictly more accurate one (a smaller accuracy radius)
            // replaces it, unless the held fix has expired, in which case any reading replaces it.
            // Other readings are dropped and do not refresh the timestamp.
            if (mLocation != null) {
                // Example: a 20 m fix has been held since time t. A 30 m reading at t+1 min is
                // dropped, a 10 m reading replaces the fix at once, and after t+5 min even a 30 m
                // reading replaces it.
                if (receivedLocation.getAccuracy() < mLocation.getAccuracy()
                        || mLocationUpdated.getTime() + EXPIRATION_TIME < new Date().getTime()) {
                    mLocation = new Location(receivedLocation.getLatitude(),
                            receivedLocation.getLongitude(),
                            receivedLocation.getAccuracy());
                    mLocationUpdated = new Date();
                    if (mLocationChangedListener != null) mLocationChangedListener.onLocationChanged(mLocation);
                }
            } else {
                // The first reading ever received is taken whatever its accuracy.
                mLocation = new Location(receivedLocation.getLatitude(),
                        receivedLocation.getLongitude(),
                        receivedLocation.getAccuracy());
                mLocationUpdated = new Date();
                if (mLocationChangedListener != null) mLocationChangedListener.onLocationChanged(mLocation);
            }
        }
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }

    @SuppressLint("unused")
    public void setLocationDelegate(LocationChangedListener locationChangedListener) {
        this.mLocationChangedListener = locationChangedListener;
    }

    @SuppressLint("unused")
    public void start(Context context) {
        manager = (android.location.LocationManager)context.getSystemService(Context.LOCATION_SERVICE);
        List<String> providers = manager.getAllProviders();
        // Registers with every provider the system lists, enabled or not, with zero minimum time
        // and distance, so each reading from any provider reaches onLocationChanged.
        for (String provider : providers) {
            manager.requestLocationUpdates(provider, 0, 0, this);
        }
    }

    @SuppressLint("unused")
    public void stop() {
        // Does nothing if start was never called. The held fix and its timestamp are kept, so
        // getCurrentLocation can still return the fix until it expires.
        if (manager != null) manager.removeUpdates(this);
    }

    public Location getCurrentLocation() {
        // The comparison is strict, so a fix exactly 300000 ms old is still returned.
        if (mLocationUpdated.getTime() + EXPIRATION_TIME < new Date().getTime())
            return null;
        return mLocation;
    }

}
