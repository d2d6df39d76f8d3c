// Stand-in for Google Play services' FusedLocationProviderClient (com.google.android.gms.location), a
// device service: getCurrentLocation answers the best last known location of the platform
// LocationManager's providers, and fails when there is none.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.google.android.gms.tasks.CancellationToken;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

public class FusedLocationProviderClient {
    private static final long TWO_MINUTES_MS = 2 * 60 * 1000;

    private final Context context;

    FusedLocationProviderClient(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    // The priority and the token are not used: the answer is the best of the enabled providers'
    // last known locations.
    public Task<Location> getCurrentLocation(int priority, CancellationToken cancellationToken) {
        TaskCompletionSource<Location> source = new TaskCompletionSource<>();
        try {
            Location best = bestLastKnownLocation();
            if (best == null) {
                source.setException(new IllegalStateException("No location is known"));
            } else {
                source.setResult(best);
            }
        } catch (SecurityException e) {
            source.setException(e);
        }
        return source.getTask();
    }

    private Location bestLastKnownLocation() {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (manager == null) {
            return null;
        }
        Location best = null;
        for (String provider : manager.getProviders(true)) {
            Location location = manager.getLastKnownLocation(provider);
            if (location != null && isBetter(location, best)) {
                best = location;
            }
        }
        return best;
    }

    // A fix more than two minutes newer wins; within two minutes the more accurate one, then the newer.
    private static boolean isBetter(Location candidate, Location best) {
        if (best == null) {
            return true;
        }
        long age = candidate.getTime() - best.getTime();
        if (age > TWO_MINUTES_MS) {
            return true;
        }
        if (age < -TWO_MINUTES_MS) {
            return false;
        }
        float candidateAccuracy = candidate.hasAccuracy() ? candidate.getAccuracy() : Float.MAX_VALUE;
        float bestAccuracy = best.hasAccuracy() ? best.getAccuracy() : Float.MAX_VALUE;
        if (candidateAccuracy != bestAccuracy) {
            return candidateAccuracy < bestAccuracy;
        }
        return age > 0;
    }
}
