/*
 * Tests the home bridge's calls into sign-in, saved passwords, the push token and notifications,
 * Spotify, location and language detection. Each result is checked mostly as the callback script
 * the page receives, using waitFor, which returns the evaluated string. Dialogs, started intents
 * and shared preferences are checked as well. startHome() clears the statics that carry deferred
 * work or a Spotify host or location callback from earlier tests, then builds the home screen and
 * lets its startup settle. reset() clears the Spotify and location statics again after each test.
 */
package com.meltavik.lingoalcoach;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.preference.PreferenceManager;

import java.util.Collections;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The sign-in helpers, the push token, Spotify, location and language identification, each as the
 * home page calls it through its bridge, against their stand-ins.
 */
@RunWith(RobolectricTestRunner.class)
public class ServicesTest {
    private HomeActivity home;
    private Page page;
    private JSToNative bridge;

    @Before
    public void startHome() {
        // A Spotify host left by an earlier test would change the -1 answers the Spotify tests
        // expect.
        HomeBaseActivity.spotifyApiHost = null;
        HomeBaseActivity.callbackLocationPermission = null;
        HomeBaseActivity.deferredExp = "";
        HTMLBaseActivity.deferredFunc = "";
        home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        page = new Page(home.webView);
        page.answer("localStorage.getItem('checked')", "checked");
        page.loaded(home.webView);
        // Gives the home page's startup scripts time to run before the bridge is used.
        page.settle(200);
        bridge = Page.bridge(home.webView);
    }

    @After
    public void reset() {
        HomeBaseActivity.spotifyApiHost = null;
        HomeBaseActivity.callbackLocationPermission = null;
    }

    @Test
    public void facebookSignInFailsWithTheLoginFailedMessage() {
        String failed = home.getString(R.string.Error_LoginFailed);
        // Both sign-in paths for Facebook end in the same login-failed alert.
        bridge.loginFacebook();
        assertTrue(page.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null));
        assertEquals(failed, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        // Clearing the latest dialog makes the next check see only a dialog shown after this
        // point.
        ShadowAlertDialog.reset();
        bridge.signInSocial("network=Facebook&callback=signedIn");
        assertTrue(page.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null));
        assertEquals(failed, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        ShadowAlertDialog.reset();
        // The Google sign-in shows no dialog and never calls the page's signinSocial callback.
        bridge.signInSocial("network=Google&callback=signedIn");
        // the home screen hands an activity result on to Facebook's callback manager
        shadowOf(home).callOnActivityResult(64206, Activity.RESULT_CANCELED, null);
        page.settle(100);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertNull(page.find("signinSocial"));
    }

    @Test
    public void savedCredentialsAreEmptyWithoutAGoogleApiHost() {
        // With an empty app start, saved credentials come back as two empty strings.
        bridge.appStart("");
        bridge.saveSharedPassword("email=a%40b.c&password=secret");
        bridge.getSharedPassword("callback=gotPassword");
        assertEquals("gotPassword('','')", page.waitFor("gotPassword"));
    }

    @Test
    public void pushTokenNotificationsAndPrograms() {
        bridge.getFirebaseInstanceId("callback=gotToken");
        // The token is read from the messaging preferences after the call, and the callback must
        // carry that same value in quotes.
        String token = RuntimeEnvironment.getApplication().getSharedPreferences("firebase_messaging", Context.MODE_PRIVATE).getString("token", null);
        String call = page.waitFor("gotToken");
        assertNotNull(token);
        assertEquals("gotToken('" + token + "')", call);

        NotificationManager nm = (NotificationManager) home.getSystemService(Context.NOTIFICATION_SERVICE);
        // The callback reports the notification state as it is at the moment of the call, false
        // and then true.
        shadowOf(nm).setNotificationsEnabled(false);
        bridge.areNotificationsEnabled("callback=notifOff");
        assertEquals("notifOff(false)", page.waitFor("notifOff"));
        shadowOf(nm).setNotificationsEnabled(true);
        bridge.areNotificationsEnabled("callback=notifOn");
        assertEquals("notifOn(true)", page.waitFor("notifOn"));

        // Program ids are kept as strings in a topics set: subscribing 42 and 7, then
        // unsubscribing 42, leaves only "7".
        bridge.subscribeToProgram("id=42");
        bridge.subscribeToProgram("id=7");
        bridge.unsubscribeFromProgram("id=42");
        assertEquals(Collections.singleton("7"), RuntimeEnvironment.getApplication().getSharedPreferences("firebase_messaging", Context.MODE_PRIVATE).getStringSet("topics", null));
    }

    @Test
    public void spotifyWithoutTheSpotifyApp() {
        // no host yet: the time and the play-on-demand check answer -1
        bridge.spotifyGetCurrentTime("callback=time0");
        assertEquals("time0(-1)", page.waitFor("time0"));
        bridge.spotifyCheckPlayOnDemand("callback=onDemand0");
        assertEquals("onDemand0(-1)", page.waitFor("onDemand0"));

        // With onlyCheck=true, a missing app answers with an empty call and shows no dialog.
        bridge.spotifyInstalledCheck("onlyCheck=true&callback=installed1");
        assertEquals("installed1()", page.waitFor("installed1"));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // Without onlyCheck, the same empty answer comes with a dialog offering to install the
        // app.
        bridge.spotifyInstalledCheck("callback=installed2");
        assertEquals("installed2()", page.waitFor("installed2"));
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(home.getString(R.string.Spotify_confirm_install), shadowOf(ask).getMessage().toString());
        // Accepting opens the store's page for the Spotify package.
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        page.settle(50);
        Intent store = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertTrue(store.getDataString(), store.getDataString().startsWith("market://details?id=com.spotify.music"));

        bridge.spotifyConnect("");
        page.waitFor("logSpecialEvent('spotifyConnect', 'result=not-installed')");
    }

    @Test
    public void spotifyAppUnreachable() {
        // Installing a package of this name is enough for the installed check to answer 'true'.
        PackageInfo spotify = new PackageInfo();
        spotify.packageName = "com.spotify.music";
        shadowOf(home.getPackageManager()).installPackage(spotify);

        bridge.spotifyInstalledCheck("callback=installed");
        assertEquals("installed('true')", page.waitFor("installed"));

        // With noerror=true, a failed connect is only logged and reported to the page as no
        // spotifyError.
        bridge.spotifyConnect("noerror=true");
        page.waitFor("connect: failed");
        assertEquals(0, count("window.poly.spotifyError("));
        bridge.spotifyConnect("");
        assertTrue(page.waitFor("window.poly.spotifyError(").contains("not reachable"));
        bridge.spotifyOpen("");
        // Each of open, play and prepare adds one more error; the final count is asserted after
        // the last of them.
        page.until(() -> count("window.poly.spotifyError(") == 2);
        bridge.spotifyPlay("uri=spotify%3Aplaylist%3Aabc&callback=played");
        page.until(() -> count("window.poly.spotifyError(") == 3);
        bridge.spotifyPrepareToAddPlaylist("");
        page.until(() -> count("window.poly.spotifyError(") == 4);
        assertEquals(4, count("window.poly.spotifyError("));
        // A failed play never calls its callback.
        assertNull(page.find("played("));

        // With a URI given, spotifyOpen starts a view intent for the decoded URI itself.
        bridge.spotifyOpen("uri=spotify%3Atrack%3Axyz");
        Intent open = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals("spotify:track:xyz", open.getDataString());

        bridge.getSpotifyUserToken("scopes=playlist-read-private,user-read-private");
        // The token request answers with a guarded call to the page's result handler with no
        // arguments.
        assertEquals("window.poly.onUserTokenResult && window.poly.onUserTokenResult()", page.waitFor("onUserTokenResult"));

        // without a connection these reach no player and start no connection
        long connects = count("'connect 3'");
        bridge.getSongState("");
        bridge.spotifyPause("");
        bridge.spotifyResume("");
        bridge.spotifySkip("step=-1");
        bridge.spotifyPlayListFromIndex("listUri=spotify%3Aplaylist%3Aabc&idx=2");
        bridge.spotifySetCurrentTime("time=1000");
        page.until(() -> count("'connect 3'") == connects + 4);
        bridge.spotifyGetCurrentTime("callback=time");
        assertEquals("time(-1)", page.waitFor("time("));
        bridge.spotifyCheckPlayOnDemand("callback=onDemand");
        page.settle(100);
        // The time and on-demand checks add no connect scripts: the time answers -1 and on-demand
        // answers nothing.
        assertEquals(connects + 4, count("'connect 3'"));
        assertEquals(4, count("window.poly.spotifyError("));
        assertNull(page.find("songStateChanged"));
        assertNull(page.find("onDemand("));
    }

    /**
     * Counts how many recorded scripts contain the given text.
     */
    private long count(String part) {
        return page.evaluated.stream().filter(e -> e.contains(part)).count();
    }

    @Test
    public void location() {
        Application app = RuntimeEnvironment.getApplication();
        bridge.getLocationPermission("callback=hasPerm1");
        // Before any grant, the permission check answers false and the location an empty string.
        assertEquals("hasPerm1(false)", page.waitFor("hasPerm1"));
        bridge.getLocation("callback=loc1");
        assertEquals("loc1('')", page.waitFor("loc1"));

        bridge.requestLocationPermission("callback=asked");
        // The request is remembered in the default preferences as "yes".
        assertEquals("yes", PreferenceManager.getDefaultSharedPreferences(app).getString("askedLocationPermission", ""));
        // Android answers the request: coarse location granted, fine location denied
        ShadowActivity.PermissionsRequest request = shadowOf(home).getLastRequestedPermission();
        // Only the first requested permission is granted, and the result reports it granted and
        // the second denied. One grant is enough for the later true answer.
        shadowOf(app).grantPermissions(request.requestedPermissions[0]);
        home.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED});
        assertEquals("asked(true)", page.waitFor("asked"));

        bridge.getLocationPermission("callback=hasPerm2");
        assertEquals("hasPerm2(true)", page.waitFor("hasPerm2"));
        bridge.getLocation("callback=loc2");
        // With permission but no last known fix, the location is still an empty string.
        assertEquals("loc2('')", page.waitFor("loc2"));

        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(59.3293);
        fix.setLongitude(18.0686);
        fix.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
        bridge.getLocation("callback=loc3");
        // The fix is written as latitude and longitude with six decimals each, so 59.3293 becomes
        // 59.329300.
        assertEquals("loc3('59.329300,18.068600')", page.waitFor("loc3"));
    }

    @Test
    public void dominantLanguage() {
        // The text is URL-encoded because it travels in a query string; the English and Swedish
        // sentences are identified as 'en' and 'sv'.
        bridge.getDominantLanguage("callback=lang1&str=" + Uri.encode("The weather is nice today and we are going to the park to play football with our friends."));
        assertEquals("lang1('en')", page.waitFor("lang1"));
        bridge.getDominantLanguage("callback=lang2&str=" + Uri.encode("Idag är vädret fint och vi ska gå till parken för att spela fotboll med våra vänner."));
        assertEquals("lang2('sv')", page.waitFor("lang2"));
    }
}
