// Stand-in for Google Play services' CastButtonFactory (com.google.android.gms.cast.framework), a device
// not present here (cast is off in this flavour): no receiver can be found, so setting up a cast button
// leaves the menu and the button as they are.
package com.google.android.gms.cast.framework;

import android.content.Context;
import android.view.Menu;

import androidx.mediarouter.app.MediaRouteButton;

public final class CastButtonFactory {
    private CastButtonFactory() {
    }

    public static void setUpMediaRouteButton(Context context, Menu menu, int menuResourceId) {
    }

    public static void setUpMediaRouteButton(Context context, MediaRouteButton mediaRouteButton) {
    }
}
