/*
 * Connects the app to the Spotify app on the device through the Spotify App Remote SDK, and pushes
 * playback state into the app's WebView JavaScript. Most features go through connect(), which
 * checks that Spotify is installed and opens an asynchronous connection. On success, onConnected()
 * subscribes to capabilities, player context and player state. The two event callbacks write the
 * shared playback fields and call sendCurrentState, which posts JavaScript through the main
 * NativeToJS handler. Playback commands act on mSpotifyAppRemote directly. A separate login flow
 * opens an authorization activity, and onActivityResult hands the resulting token to JavaScript.
 */
package com.meltavik.lingoalcoach;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.Base64;
import android.util.Log;
import android.webkit.WebView;

import com.spotify.android.appremote.api.ConnectionParams;
import com.spotify.android.appremote.api.Connector;
import com.spotify.android.appremote.api.ImagesApi;
import com.spotify.android.appremote.api.SpotifyAppRemote;
import com.spotify.protocol.client.CallResult;
import com.spotify.protocol.client.ErrorCallback;
import com.spotify.protocol.client.Subscription;
import com.spotify.protocol.types.Capabilities;
import com.spotify.protocol.types.Image;
import com.spotify.protocol.types.PlayerContext;
import com.spotify.protocol.types.PlayerState;
import com.spotify.sdk.android.auth.AuthorizationClient;
import com.spotify.sdk.android.auth.AuthorizationRequest;
import com.spotify.sdk.android.auth.AuthorizationResponse;

import java.io.ByteArrayOutputStream;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class SpotifyApiHost {

    private static final String TAG = "SpotifyApiHost";
    /**
     * One redirect URI is shared by the App Remote connection in connect() and the token request
     * in getSpotifyUserToken().
     */
    private static final String REDIRECT_URI = "com.meltavik.lingoal.comm://callback";

    /**
     * Toggled by onPause/onResume. Only spotifyConnect checks it, so a direct connect() call still
     * proceeds while inactive.
     */
    private boolean active = true;

    /**
     * Cached snapshot of the last player state, written by mPlayerStateEventCallback and read by
     * sendCurrentState. Strings use "" instead of null so equals() and escaping never see null.
     * The position field is also read by skipNext.
     */
    private String trackUri = "";
    private String trackImageUri = "";
    private String title = "";
    private String artist = "";
    private long duration = 0;
    private long position = 0;
    private boolean paused = true;
    /**
     * What playInt last asked to play. The context callback compares incoming context URIs against
     * these two fields to set playingStarted.
     */
    private String playingPlaylistUri = "";
    private String playingTrackUri = "";
    /**
     * Playlist currently playing as reported by player context events, or cleared by playInt when
     * a single track is played. It is sent to JavaScript with every state push.
     */
    private String currPlaylistUri = "";
    private String currPlaylistName = "";
    private boolean playingStarted;
    /**
     * Volatile because the Timer thread sets it in prepareToAddPlaylist, while SDK callbacks and
     * play() read or clear it.
     */
    private volatile boolean addingPlaylist;
    /**
     * Blocks overlapping connection attempts. It is set just before SpotifyAppRemote.connect and
     * cleared in both listener callbacks.
     */
    private boolean isConnecting;

    private String userToken;

    private Context context;
    /**
     * Timer runs its tasks on a single background thread. Here it only serves the 2 s delay in
     * prepareToAddPlaylist.
     */
    private Timer timer = new Timer();

    /**
     * Request code passed to the login activity and matched in onActivityResult to pick out its
     * result.
     */
    public static final int REQUEST_AUTH_CODE = 1337;

    /**
     * Set in the connection listener and replaced on every successful connect. The three
     * subscriptions are re-created each time onConnected runs.
     */
    private SpotifyAppRemote mSpotifyAppRemote;
    private ImagesApi imagesApi;
    private Subscription<Capabilities> mCapabilitiesSubscription;
    private Subscription<PlayerContext> mPlayerContextSubscription;
    private Subscription<PlayerState> mPlayerStateSubscription;

    public SpotifyApiHost(Context context) {
        this.context = context;
    }

    public void onPause() {
        active = false;
    }

    public void onResume() {
        active = true;
    }

    /**
     * Returns true only when the Spotify package is found. On a missing package the flags are
     * checked in order: skipIfMissing returns false at once; installIfMissing opens the store and
     * returns false; quiet returns false; otherwise a confirm dialog is shown and the method falls
     * through to false. For example, connect passes (false, false, noerror), so with noerror=false
     * a missing app shows the dialog. Log events are sent only when quiet is false.
     */
    public boolean checkInstalled(boolean skipIfMissing, boolean installIfMissing, boolean quiet) {
        if(!quiet)
            Utils.sendEvent("logSpotify", "checkInstalled 1");
        PackageManager pm = context.getPackageManager();
        try {
            // getPackageInfo throws NameNotFoundException for an absent package, so reaching the
            // next line means the app is installed.
            pm.getPackageInfo("com.spotify.music", 0);
            if(!quiet)
                Utils.sendEvent("logSpotify", "checkInstalled 2");
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            if(!quiet)
                Utils.sendEvent("logSpotify", "checkInstalled 3");
            if (skipIfMissing)
                return false;
            if (installIfMissing) {
                installSpotify();
                return false;
            }
            if(quiet)
                return false;
            Resources resources = context.getResources();
            String msg = resources.getString(R.string.Spotify_confirm_install);
            // The dialog is built on PolyApplication.currentActivity rather than the stored
            // context.
            AlertDialog.Builder builder = new AlertDialog.Builder(PolyApplication.currentActivity)
                .setMessage(msg)
                .setIcon(android.R.drawable.ic_dialog_alert);
            builder
                .setPositiveButton(resources.getString(R.string.Button_OK), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        installSpotify();
                    }
                })
                .setNegativeButton(resources.getString(R.string.Button_Cancel), new DialogInterface.OnClickListener() {
                    // Cancel only closes the dialog.
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });

            builder.show();
        } catch (Exception e) {
            if(!quiet)
                Utils.sendEvent("logSpotify", "checkInstalled 4: " + e.getMessage());
        }
        return false;
    }

    /**
     * Tries a market: URI first, which needs an installed store app to handle it.
     * ActivityNotFoundException means nothing can handle it, so the same query is retried as an
     * https store web page. Both carry a referrer parameter built from this app's package name.
     */
    private void installSpotify(){
        String campaignID = context.getPackageName();
        String campaignElements = "adjust_campaign=" + campaignID + "&adjust_tracker=ndjczk&utm_source=adjust_preinstall";
        try {
            Uri referrerUri = new Uri.Builder().scheme("market").authority("details").appendQueryParameter("id", "com.spotify.music").appendQueryParameter("referrer", campaignElements).build();
            PolyApplication.currentActivity.startActivity(new Intent(Intent.ACTION_VIEW, referrerUri));
        } catch (ActivityNotFoundException e2) {
            Uri referrerUri = new Uri.Builder().scheme("https").authority("play.google.com").path("store/apps/details").appendQueryParameter("id", "com.spotify.music").appendQueryParameter("referrer", campaignElements).build();
            PolyApplication.currentActivity.startActivity(new Intent(Intent.ACTION_VIEW, referrerUri));
        }
    }

    /**
     * Connects, pauses playback, then after 2000 ms arms addingPlaylist. The next playlist context
     * event is then forwarded to JavaScript as a new playlist. Context events arriving before the
     * delay ends do not count.
     */
    public void prepareToAddPlaylist() {
        connect(true, false, false, new Runnable() { public void run() {
            pause();
            timer.schedule(new TimerTask() { public void run() {
                addingPlaylist = true;
            } }, 2000);
        } } );
    }

    /**
     * Does nothing when disconnected, or when the title contains "silent track" in any letter
     * case. The fields are read inside the posted runnable, so JavaScript gets their values at the
     * time it runs, not at the time of the call. Two evals follow: the state first, then the
     * image. Each is guarded with && so missing JS functions are skipped.
     */
    public void sendCurrentState() {
        if (mSpotifyAppRemote == null || !mSpotifyAppRemote.isConnected())
            return;
        if (title.toLowerCase().contains("silent track"))
            return;
        PolyApplication.mainNativeToJS.handler.post(new Runnable() { @Override public void run() {
            // Strings are quoted and escaped, while numbers and the boolean are left bare. For
            // example, a paused track of 215000 ms at position 0 with no playlist gives
            // songStateChanged('uri', 'title', 'artist', 215000, 0, true, '', '').
            String args = String.format(Locale.US, "window.poly.songPlayer.songStateChanged('%s', '%s', '%s', %s, %s, %s, '%s', '%s')",
                Utils.escape(trackUri), Utils.escape(title), Utils.escape(artist), duration, position, paused ? "true" : "false", Utils.escape(currPlaylistUri), Utils.escape(currPlaylistName));
            String js = "window.poly.songPlayer && window.poly.songPlayer.songStateChanged && " + args;
            Log.d("spotifyLog", args);
            PolyApplication.mainNativeToJS.eval(js, Utils.getHomeHost());

            String js2 = String.format(Locale.US, "window.poly.songPlayer && window.poly.songPlayer.songImageChanged && window.poly.songPlayer.songImageChanged('%s')", Utils.escape(trackImageUri));
            PolyApplication.mainNativeToJS.eval(js2, Utils.getHomeHost());
        } } );
    }

    /**
     * Skipped while inactive or already connected. It passes a no-op runnable rather than null
     * because connect() returns before connecting when doAfterConnection is null.
     */
    public void spotifyConnect(boolean noerror, boolean inplayer) {
        if (!active)
            return;
        if (mSpotifyAppRemote != null && mSpotifyAppRemote.isConnected())
            return;
        connect(true, noerror, inplayer, new Runnable() { @Override public void run() { } } );
    }

    /**
     * Gates are checked in order: an attempt in flight, an empty client id, an existing live
     * connection (which runs doAfterConnection synchronously), a null doAfterConnection (which
     * returns without starting a connection), and Spotify not installed. Only after all of them
     * does it start an asynchronous connect, whose listener runs the follow-up on success.
     */
    public void connect(boolean showAuthView, boolean noerror, boolean inplayer, Runnable doAfterConnection) {
        Utils.sendEvent("logSpotify", "connect 1 noerror:" + noerror + " inplayer:" + inplayer, true);
        if (isConnecting)
            return;
        Utils.sendEvent("logSpotify", "connect 2", true);
        String clientId = context.getResources().getString(R.string.spotify_client_id);
        // A missing or whitespace-only client id resource silently disables all connections.
        if (clientId == null || clientId.trim().length() == 0)
            return;

        if (mSpotifyAppRemote != null && mSpotifyAppRemote.isConnected()) {
            if (doAfterConnection != null)
                doAfterConnection.run();
            return;
        }
        Utils.sendEvent("logSpotify", "connect 3", true);
        if (doAfterConnection == null)
            return;
        // noerror doubles as the quiet flag, so a non-quiet call with Spotify missing shows the
        // install dialog.
        if (!checkInstalled(false, false, noerror)) {
            JSToNative.sendLogEvent("spotifyConnect", "result=not-installed");
            Utils.sendEvent("logSpotify", "connect: not installed", true);
            if(inplayer)
                Utils.sendEvent("logSpotify", "connect: not installed");
            return;
        }
        Log.d(TAG, "Connect Spotify");
        Utils.sendEvent("logSpotify", "connect 4", true);
        // Set only after every early return, so an abort above never leaves the flag stuck at
        // true.
        isConnecting = true;
        ConnectionParams connectionParams =
                new ConnectionParams.Builder(clientId)
                        .setRedirectUri(REDIRECT_URI)
                        .showAuthView(showAuthView)
                        .build();

        SpotifyAppRemote.connect(PolyApplication.currentActivity, connectionParams,
                        new Connector.ConnectionListener() {

                            @Override
                            public void onConnected(SpotifyAppRemote spotifyAppRemote) {
                                isConnecting = false;
                                Log.d(TAG, "Spotify connected");
                                Utils.sendEvent("logSpotify", "connect: connected");
                                JSToNative.sendLogEvent("spotifyConnect", "result=connected");
                                // The remote must be stored before onConnected(), which subscribes
                                // through it. doAfterConnection runs last so follow-ups such as
                                // playInt find a live remote.
                                mSpotifyAppRemote = spotifyAppRemote;
                                imagesApi = mSpotifyAppRemote.getImagesApi();
                                SpotifyApiHost.this.onConnected();
                                doAfterConnection.run();
                            }

                            @Override
                            public void onFailure(Throwable throwable) {
                                // Captured before clearing. A failure that arrives when no attempt
                                // was in flight is only sent to debugLog, and spotifyError is
                                // skipped.
                                boolean wasConnecting = isConnecting;
                                isConnecting = false;
                                Utils.sendEvent("logSpotify", String.format("connect: failed: %s", throwable), true);
                                // With noerror, only the log event above is sent: no JS debugLog,
                                // no spotifyError, no onDisconnected.
                                if (noerror) {
                                    return;
                                }
                                Log.d(TAG, String.format("Connection failed: %s", throwable));
                                JSToNative.sendLogEvent("spotifyConnect", "result=failed");
                                if(inplayer)
                                    Utils.sendEvent("logSpotify", String.format("connect: failed: %s", throwable));
                                onDisconnected();
                                PolyApplication.mainNativeToJS.handler.post(new Runnable() { @Override public void run() {
                                    PolyApplication.mainNativeToJS.eval(String.format("window.poly.users.core.debugLog('%s')", Utils.escape(throwable.toString())), Utils.getHomeHost());
                                    if (wasConnecting)
                                        PolyApplication.mainNativeToJS.eval(String.format("window.poly.spotifyError('%s')", Utils.escape(throwable.toString())), Utils.getHomeHost());
                                } } );
                            }
                        }
        );
    }

    /**
     * For each of the three subscriptions, any live old one is cancelled before a new one is made,
     * so repeated connects do not stack callbacks. The capabilities subscription has an empty
     * event handler. All error paths go to mErrorCallback, which only logs.
     */
    private void onConnected() {

        if (mCapabilitiesSubscription != null && !mCapabilitiesSubscription.isCanceled()) {
            mCapabilitiesSubscription.cancel();
            mCapabilitiesSubscription = null;
        }

        mCapabilitiesSubscription = (Subscription<Capabilities>)
                mSpotifyAppRemote
                        .getUserApi()
                        .subscribeToCapabilities()
                        .setEventCallback(
                                new Subscription.EventCallback<Capabilities>() {
                                    @Override
                                    public void onEvent(Capabilities capabilities) {
                                    }
                                })
                        .setErrorCallback(mErrorCallback);

        // One-shot capabilities query, separate from the subscription above. It only logs whether
        // on-demand play is allowed.
        mSpotifyAppRemote
                .getUserApi()
                .getCapabilities()
                .setResultCallback(
                        new CallResult.ResultCallback<Capabilities>() {
                            @Override
                            public void onResult(Capabilities capabilities) {
                                logMessage(String.format("Can play on demand: %s", capabilities.canPlayOnDemand));
                            }
                        })
                .setErrorCallback(mErrorCallback);

        if (mPlayerContextSubscription != null && !mPlayerContextSubscription.isCanceled()) {
            mPlayerContextSubscription.cancel();
            mPlayerContextSubscription = null;
        }

        mPlayerContextSubscription = (Subscription<PlayerContext>)
                mSpotifyAppRemote
                        .getPlayerApi()
                        .subscribeToPlayerContext()
                        .setEventCallback(mPlayerContextEventCallback)
                        .setErrorCallback(mErrorCallback);

        if (mPlayerStateSubscription != null && !mPlayerStateSubscription.isCanceled()) {
            mPlayerStateSubscription.cancel();
            mPlayerStateSubscription = null;
        }

        // The lifecycle callback only logs the subscription's start and stop.
        mPlayerStateSubscription = (Subscription<PlayerState>)
                mSpotifyAppRemote
                        .getPlayerApi()
                        .subscribeToPlayerState()
                        .setEventCallback(mPlayerStateEventCallback)
                        .setLifecycleCallback(
                                new Subscription.LifecycleCallback() {
                                    @Override
                                    public void onStart() {
                                        logMessage("Event: start");
                                    }

                                    @Override
                                    public void onStop() {
                                        logMessage("Event: end");
                                    }
                                })
                        .setErrorCallback(mErrorCallback);
    }

    private void onDisconnected() {
    }

    /**
     * Updates the cached fields and pushes state only when the track URI, paused flag or duration
     * changed. Position-only updates, such as playback progress, are stored but not pushed. When
     * no track is present, everything resets and a push happens only if a track had been set.
     */
    private final Subscription.EventCallback<PlayerState> mPlayerStateEventCallback =
            new Subscription.EventCallback<PlayerState>() {
                @Override
                public void onEvent(PlayerState playerState) {
                    boolean different = false;
                    if (playerState.track == null) {
                        different = (trackUri != null && trackUri.length() != 0);
                        trackUri = "";
                        title = "";
                        artist = "";
                        duration = 0;
                        position = 0;
                        paused = true;
                    } else {
                        String trackUri_ = playerState.track.uri;
                        if (trackUri_ == null)
                            trackUri_ = "";
                        // The thumbnail is fetched only on a track change. Its result arrives
                        // asynchronously and is pushed by its own songImageChanged call,
                        // independent of sendCurrentState.
                        if (!trackUri_.equals(trackUri)) {
                            if (imagesApi != null && playerState.track.imageUri != null) {
                                imagesApi.getImage(playerState.track.imageUri, Image.Dimension.THUMBNAIL)
                                        .setResultCallback(new CallResult.ResultCallback<Bitmap>() {
                                            @Override
                                            public void onResult(Bitmap bitmap) {
                                                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                                                // PNG is lossless, so the quality argument 70 is
                                                // ignored by the compressor.
                                                bitmap.compress(Bitmap.CompressFormat.PNG, 70, baos);
                                                byte[] bytes = baos.toByteArray();
                                                // Stored as a data URI so JavaScript can use the
                                                // string directly as an image source.
                                                // sendCurrentState also resends it later.
                                                trackImageUri = "data:image/png;base64," + Base64.encodeToString(bytes, Base64.DEFAULT);

                                                PolyApplication.mainNativeToJS.handler.post(new Runnable() { @Override public void run() {
                                                    PolyApplication.mainNativeToJS.eval(String.format(Locale.US, "window.poly.songPlayer && window.poly.songPlayer.songImageChanged && window.poly.songPlayer.songImageChanged('%s')", Utils.escape(trackImageUri)),
                                                        Utils.getHomeHost());
                                                } } );
                                            }
                                        });
                            }
                        }
                        // Any speed at or below 0 counts as paused, for example 0.0 is paused and
                        // 1.0 is playing.
                        boolean paused_ = playerState.playbackSpeed <= 0;
                        long duration_ = playerState.track.duration;
                        // The comparison must run before the fields are overwritten below. For
                        // example, the same URI with paused going from false to true yields
                        // different = true.
                        different = !trackUri_.equals(trackUri) || paused_ != paused || duration_ != duration;
                        trackUri = trackUri_;
                        title = playerState.track.name;
                        if (title == null)
                            title = "";
                        // Both a null artist object and a null artist name become "".
                        artist = playerState.track.artist == null ? "" : playerState.track.artist.name;
                        if (artist == null)
                            artist = "";
                        duration = duration_;
                        paused = paused_;
                        position = playerState.playbackPosition;
                    }
                    if(different)
                        sendCurrentState();
                }
            };

    /**
     * Sets playingStarted when the context URI equals what playInt requested. For playlist
     * contexts it records the URI and title. If addingPlaylist is armed, the playlist is also
     * offered to JavaScript.
     */
    private final Subscription.EventCallback<PlayerContext> mPlayerContextEventCallback =
            new Subscription.EventCallback<PlayerContext>() {
                @Override
                public void onEvent(PlayerContext data) {
                    if (data.uri.equals(playingPlaylistUri) || data.uri.equals(playingTrackUri))
                        playingStarted = true;
                    if (data.type.equals("playlist")) {
                        currPlaylistUri = data.uri;
                        currPlaylistName = data.title;

                        if (addingPlaylist) {
                            // For example, "spotify:playlist:abc" splits into two parts and
                            // passes. A URI without "playlist:" gives one part and returns early,
                            // skipping the flag reset and the state push below.
                            String[] parts = data.uri.split("playlist:");
                            if(parts.length < 2)
                                return;

                            PolyApplication.mainNativeToJS.handler.post(new Runnable() { @Override public void run() {
                                PolyApplication.mainNativeToJS.eval(String.format(Locale.US, "window.poly.addPlaylist && window.poly.addPlaylist('%s', '%s')",
                                    Utils.escape(data.uri), Utils.escape(data.title)), Utils.getHomeHost());
                            } } );
                        }
                    }
                    // Cleared after every context event that reaches here, so one
                    // prepareToAddPlaylist adds at most one playlist.
                    addingPlaylist = false;
                    sendCurrentState();
                }
            };

    private void logMessage(String msg) {
        Log.d(TAG, msg);
    }

    private void logError(Throwable throwable, String msg) {
        Log.e(TAG, msg, throwable);
    }

    /**
     * Shared error handler for subscriptions and calls. It only writes to the error log.
     */
    private final ErrorCallback mErrorCallback = new ErrorCallback() {
        @Override public void onError(Throwable throwable) {
            logError(throwable, "Boom!");
        }
    };

    /**
     * The result is pasted raw as a JS expression: "-1" becomes a number, and "" becomes a call
     * with no arguments. The runnable is posted on the given nativeToJS handler but always
     * evaluated through mainNativeToJS against the given host.
     */
    private void callBack(NativeToJS nativeToJS, final String cb, final WebView host, final String result) {
        nativeToJS.handler.post(new Runnable() { @Override public void run() {
            PolyApplication.mainNativeToJS.eval(cb + "(" + result + ")", host);
        } } );
    }

    /**
     * Reports a fresh position in ms from a new player state query, not the cached position field.
     * -1 means not connected or query failed.
     */
    public void getCurrentTime(final NativeToJS nativeToJS, final String cb, final WebView host) {
        if (mSpotifyAppRemote == null || !mSpotifyAppRemote.isConnected()) {
            callBack(nativeToJS, cb, host, "-1");
            return;
        }
        mSpotifyAppRemote
            .getPlayerApi()
            .getPlayerState()
            .setResultCallback(new CallResult.ResultCallback<PlayerState>() {
                @Override public void onResult(PlayerState playerState) {
                    callBack(nativeToJS, cb, host, Long.toString(playerState.playbackPosition));
                }
            })
            .setErrorCallback(new ErrorCallback() {
                @Override public void onError(Throwable throwable) {
                    callBack(nativeToJS, cb, host, "-1");
                }
            });
    }

    /**
     * Clearing trackUri makes the next player state event count as different, so state is pushed
     * again. After connecting, it launches Spotify if the package has a launch intent.
     */
    public void connectAndOpenSpotify() {
        trackUri = "";
        playingStarted = false;
        connect(true, false, false, new Runnable() { @Override public void run() {
            Intent intent = PolyApplication.currentActivity.getPackageManager().getLaunchIntentForPackage("com.spotify.music");
            if (intent != null)
                PolyApplication.currentActivity.startActivity(intent);
        } } );
    }

    /**
     * Resetting trackUri forces a push on the next state event. With a null doAfterPlayStarting,
     * it plays at once without connecting, relying on mSpotifyAppRemote already being set.
     * Otherwise it connects first and plays in the follow-up.
     */
    public void play(String uri, boolean retainCtxt, final Runnable doAfterPlayStarting) {
        trackUri = "";
        playingStarted = false;
        addingPlaylist = false;
        if (doAfterPlayStarting == null) {
            playInt(uri, retainCtxt, null);
            return;
        }
        connect(true, false, false, new Runnable() { @Override public void run() {
            playInt(uri, retainCtxt, doAfterPlayStarting);
        } } );
    }

    /**
     * Any URI containing "playlist" is treated as a playlist. retainCtxt keeps the other
     * remembered URI: playing a track with retainCtxt true keeps playingPlaylistUri, so a context
     * event for that playlist still sets playingStarted. The follow-up runs right after the play
     * request is sent, not once audio starts.
     */
    private void playInt(String uri, boolean retainCtxt, final Runnable doAfterPlayStarting) {
        if (uri.contains("playlist")) {
            playingPlaylistUri = uri;
            if (!retainCtxt)
                playingTrackUri = "";
        } else {
            currPlaylistUri = "";
            if (!retainCtxt)
                playingPlaylistUri = "";
            playingTrackUri = uri;
        }
        mSpotifyAppRemote.getPlayerApi().play(uri);
        if (doAfterPlayStarting != null)
            doAfterPlayStarting.run();
    }

    /**
     * Checks only for null, not isConnected, before sending pause.
     */
    public void pause() {
        if (mSpotifyAppRemote == null)
            return;
        mSpotifyAppRemote.getPlayerApi().pause();
    }

    /**
     * When not connected, the call goes to connect() with a null follow-up, and the resume itself
     * is not replayed.
     */
    public void resume() {
        if (mSpotifyAppRemote == null || !mSpotifyAppRemote.isConnected()) {
            connect(true, false, false, null);
            return;
        }
        mSpotifyAppRemote.getPlayerApi().resume();
    }

    public void seekTo(long position) {
        if (mSpotifyAppRemote == null || !mSpotifyAppRemote.isConnected()) {
            connect(true, false, false, null);
            return;
        }
        // Resume is sent before the seek, so seeking also unpauses playback.
        mSpotifyAppRemote.getPlayerApi().resume();
        mSpotifyAppRemote.getPlayerApi().seekTo(position);
    }

    /**
     * A positive increment skips forward and a negative one skips back, one SDK call per step. For
     * example, -1 with a cached position of 5000 ms becomes -2, giving two skipPrevious calls. At
     * 2000 ms it stays at one call. An increment of 0 sends nothing.
     */
    public void skipNext(int increment) {
        if (mSpotifyAppRemote == null || !mSpotifyAppRemote.isConnected()) {
            connect(true, false, false, null);
            return;
        }
        // more than 3 s into the track, one extra skip back is needed
        if (increment < 0 && this.position > 3000)
            increment--;
        while(increment != 0) {
            if (increment > 0) {
                mSpotifyAppRemote.getPlayerApi().skipNext();
                increment--;
            } else {
                mSpotifyAppRemote.getPlayerApi().skipPrevious();
                increment++;
            }
        }
    }

    public void playListFromIndex(String playlistUri, int newTrackNum) {
        if (mSpotifyAppRemote == null || !mSpotifyAppRemote.isConnected()) {
            connect(true, false, false, null);
            return;
        }
        // Jumps within the given playlist to the track at newTrackNum, using the SDK's index
        // semantics.
        mSpotifyAppRemote.getPlayerApi().skipToIndex(playlistUri, newTrackNum);
    }

    /**
     * Returns without any callback when disconnected. cb is invoked with no arguments only if the
     * account can play on demand. Otherwise a free-account event is logged and, unless silent, a
     * toast is shown, and cb is never called. action is only logged.
     */
    public void checkPlayOnDemand(final NativeToJS nativeToJS, final String cb, final boolean silent, String action, final WebView host) {
        Log.d(TAG, "checkPlayOnDemand: action: " + action);
        if (mSpotifyAppRemote == null || !mSpotifyAppRemote.isConnected())
            return;
        mSpotifyAppRemote
            .getUserApi()
            .getCapabilities()
            .setResultCallback(new CallResult.ResultCallback<Capabilities>() {
                @Override public void onResult(Capabilities capabilities) {
                    Log.d(TAG, "checkPlayOnDemand: " + capabilities.canPlayOnDemand);
                    if (capabilities.canPlayOnDemand) {
                        callBack(nativeToJS, cb, host, "");
                    } else {
                        JSToNative.sendLogEvent("spotifyFreeAccount", "");
                        if (silent)
                            return;
                        Utils.showToast(context.getResources().getString(R.string.Message_RequiresPremiumSpotify), false, false);
                    }
                }
            })
            .setErrorCallback(mErrorCallback);
    }

    public void getSpotifyUserToken(String[] scopes) {
        String clientId = context.getResources().getString(R.string.spotify_client_id);
        if (clientId == null || clientId.trim().length() == 0)
            return;
        // Requests a TOKEN-type response, which returns an access token directly. The result comes
        // back through onActivityResult, matched by REQUEST_AUTH_CODE.
        AuthorizationRequest.Builder builder = new AuthorizationRequest.Builder(clientId, AuthorizationResponse.Type.TOKEN, REDIRECT_URI);
        builder.setScopes(scopes);
        AuthorizationRequest request = builder.build();
        AuthorizationClient.openLoginActivity(PolyApplication.currentActivity, REQUEST_AUTH_CODE, request);
    }

    /**
     * Ignores other request codes. A TOKEN response stores the token and passes it to
     * onUserTokenResult. ERROR calls onUserTokenResult with no argument. Any other response type
     * sends nothing to JavaScript.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode != REQUEST_AUTH_CODE)
            return;
        AuthorizationResponse response = AuthorizationClient.getResponse(resultCode, intent);
        switch (response.getType()) {
            case TOKEN:
                userToken = response.getAccessToken();
                PolyApplication.mainNativeToJS.handler.post(new Runnable() { @Override public void run() {
                    PolyApplication.mainNativeToJS.eval("window.poly.onUserTokenResult && window.poly.onUserTokenResult('" + userToken + "')",
                        Utils.getHomeHost());
                } } );
                break;

            case ERROR:
                PolyApplication.mainNativeToJS.handler.post(new Runnable() {
                    @Override
                    public void run() {
                        PolyApplication.mainNativeToJS.eval("window.poly.onUserTokenResult && window.poly.onUserTokenResult()",
                            Utils.getHomeHost());
                    }
                });
                break;

            default:
                break;
        }
    }
}
