package com.meltavik.lingoalcoach;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.webkit.WebView;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;

import java.util.HashSet;

/**
 * The application: holds the state that every screen shares, and sets the app up once, on the
 * first screen's create (onAppStart).
 */
public class PolyApplication extends Application {
    public static HTMLBaseActivity currentActivity;
    public static WebView currentHost;
    public static PolyWebView mainWebView;
    public static NativeToJS mainNativeToJS;
    public static DbPoly dbPoly;
    public static TextToSpeech tts;
    public static boolean ttsReady;
    public static boolean alreadyOpenedDict;
    public static AdMob adMob;
    public static boolean returnToDashboard;
    public static boolean suppressInterstitials;
    public static String lastExpression = "";

    private static Context appContext;
    private static Handler guiHandler;
    private static Application startedApp;
    private static FusedLocationProviderClient fusedLocationClient;

    @Override
    public void onCreate() {
        super.onCreate();
        appContext = getApplicationContext();
    }

    public static Handler getGuiHandler() {
        if (guiHandler == null)
            guiHandler = new Handler(Looper.getMainLooper());
        return guiHandler;
    }

    public static Context getAppContext() {
        return appContext;
    }

    /**
     * Runs on every create and start of a screen; only the first call sets the app up. The
     * NativeToJS thread is started here and its handler is ready when this returns.
     */
    public static void onAppStart(Application application) {
        if (startedApp == application)
            return;
        startedApp = application;
        appContext = application.getApplicationContext();
        fusedLocationClient = null;

        mainNativeToJS = new NativeToJS();
        mainNativeToJS.start();
        while (mainNativeToJS.handler == null) {
            try {
                Thread.sleep(1);
            } catch (InterruptedException e) {
                break;
            }
        }

        dbPoly = new DbPoly("poly.db");
        adMob = new AdMob(appContext);
        Flurry.loggedEvents = new HashSet<>();
        Flurry.init(appContext);
        Adobe.init(appContext);
        Facebook.init();
        initTTS();
    }

    /**
     * Creates the shared text-to-speech engine once; ttsReady turns true when it has started.
     */
    public static void initTTS() {
        if (tts != null)
            return;
        tts = new TextToSpeech(appContext, new TextToSpeech.OnInitListener() {
            @Override
            public void onInit(int status) {
                ttsReady = status == TextToSpeech.SUCCESS;
            }
        });
    }

    public static void resetTTS() {
        if (tts != null) {
            tts.stop();
            tts.shutdown();
        }
        tts = null;
        ttsReady = false;
    }

    public static void openMenu(String kind, String params, String iconToShow) {
        Intent intent = new Intent(currentActivity, MenuActivity.class);
        intent.putExtra("url", String.format("file:///android_asset/www/%s?isAndroid=true&kind=%s%s",
                Utils.isComm() ? "menu-comm.html" : "menu.html", kind, params));
        intent.putExtra("iconToShow", iconToShow);
        currentActivity.startActivity(intent);
    }

    public static void openBadge(String badge) {
        Intent intent = new Intent(currentActivity, HTMLContentActivity.class);
        intent.putExtra("url", String.format("file:///android_asset/www/badge.html?isAndroid=true&badge=%s", badge));
        currentActivity.startActivity(intent);
    }

    public static FusedLocationProviderClient getFusedLocationClient() {
        if (fusedLocationClient == null)
            fusedLocationClient = LocationServices.getFusedLocationProviderClient(appContext);
        return fusedLocationClient;
    }
}
