// Stand-in for Google Play services' LocationRequest (com.google.android.gms.location), a device
// service: the priority constant passed to FusedLocationProviderClient.getCurrentLocation.
package com.google.android.gms.location;

public class LocationRequest {
    public static final int PRIORITY_HIGH_ACCURACY = 100;

    private LocationRequest() {
    }
}
