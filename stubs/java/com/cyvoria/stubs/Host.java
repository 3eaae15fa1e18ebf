package com.cyvoria.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import androidx.media3.common.Player;
import androidx.media3.session.MediaController;
import androidx.media3.session.MediaSessionService;
import androidx.media3.session.SessionToken;

import com.cyvoria.music.MainActivity;
import com.cyvoria.music.playback.CyvoriaPlaybackService;
import com.getcapacitor.Bridge;
import com.getcapacitor.MessageHandler;
import com.google.common.util.concurrent.ListenableFuture;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.shadows.ShadowWebView;

/**
 * Stand-in for the Android device around the app, for the start and the tests: it launches
 * MainActivity in Robolectric as the launcher does, on a device with a WebView installed, creates
 * the services that the app starts, and carries the page's plugin calls into the bridge the way
 * its JS does (Capacitor's message handler); replies come back as the scripts that the bridge
 * evaluates (RecordingWebView).
 */
public final class Host {
    private static final String REPLY = "window.Capacitor.fromNative(";

    public final ActivityController<MainActivity> controller;
    public final MainActivity activity;
    public final Bridge bridge;
    public ServiceController<CyvoriaPlaybackService> playbackService;
    private final MessageHandler messageHandler;
    private int scriptsRead;
    private int callbackIds;

    private Host(Intent intent) throws ReflectiveOperationException {
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "120.0.6099.230";
        ShadowWebView.setCurrentWebViewPackage(webView);
        RecordingWebView.SCRIPTS.clear();
        installSignInStandIn();
        installSystemActivities();
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        activity = controller.get();
        bridge = activity.getBridge();
        Field handler = Bridge.class.getDeclaredField("msgHandler");
        handler.setAccessible(true);
        messageHandler = (MessageHandler) handler.get(bridge);
        settle();
    }

    /**
     * Installs the Google sign-in stand-in as a provider's manifest entry would: a service whose
     * meta-data names its class for androidx.credentials. This device has no system credential
     * service (Robolectric's would answer nothing), so androidx.credentials looks there, as it
     * does for Play Services' provider up to Android 13.
     */
    private static void installSignInStandIn() {
        GoogleSignInStandIn.reset();
        ShadowServiceManager.setServiceAvailability(Context.CREDENTIAL_SERVICE, false);
        Context context = RuntimeEnvironment.getApplication();
        ServiceInfo provider = new ServiceInfo();
        provider.packageName = context.getPackageName();
        provider.name = GoogleSignInStandIn.class.getName();
        provider.metaData = new Bundle();
        provider.metaData.putString("androidx.credentials.CREDENTIAL_PROVIDER_KEY", GoogleSignInStandIn.class.getName());
        shadowOf(context.getPackageManager()).addOrUpdateService(provider);
    }

    /**
     * The device's own activities that the app may start: the permission dialog (Robolectric's
     * package for it), a browser and the settings app; an intent that none of them takes fails as
     * on a device (there is no vendor security center).
     */
    private static void installSystemActivities() {
        IntentFilter browser = new IntentFilter(Intent.ACTION_VIEW);
        browser.addCategory(Intent.CATEGORY_DEFAULT);
        browser.addDataScheme("http");
        browser.addDataScheme("https");
        IntentFilter settings = new IntentFilter(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        settings.addCategory(Intent.CATEGORY_DEFAULT);
        settings.addDataScheme("package");
        IntentFilter permissions = new IntentFilter(PackageManager.ACTION_REQUEST_PERMISSIONS);
        permissions.addCategory(Intent.CATEGORY_DEFAULT);
        addActivity(new ComponentName("org.robolectric.permissioncontroller", "GrantPermissionsActivity"), permissions);
        addActivity(new ComponentName("com.android.browser", "com.android.browser.BrowserActivity"), browser);
        addActivity(new ComponentName("com.android.settings", "com.android.settings.InstalledAppDetails"), settings);
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
    }

    private static void addActivity(ComponentName component, IntentFilter filter) {
        ShadowPackageManager packages = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        packages.addActivityIfNotPresent(component);
        packages.addIntentFilterForActivity(component, filter);
    }

    /** Launches MainActivity with the launcher's intent, or with the given one. */
    public static Host launch(Intent intent) {
        try {
            return new Host(intent != null ? intent : new Intent(Intent.ACTION_MAIN));
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Posts a plugin call in Capacitor's message shape and returns its callback id. */
    public String send(String pluginId, String method, JSONObject options) {
        try {
            String callbackId = "cb" + (++callbackIds);
            JSONObject message = new JSONObject().put("callbackId", callbackId).put("pluginId", pluginId)
                .put("methodName", method).put("options", options);
            messageHandler.postMessage(message.toString());
            settle();
            return callbackId;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Sends a call and returns its reply: {success, data} or {success:false, error}, or null. */
    public JSONObject call(String pluginId, String method, String optionsJson) {
        try {
            List<JSONObject> replies = repliesTo(send(pluginId, method, new JSONObject(optionsJson)));
            return replies.isEmpty() ? null : replies.get(0);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Every reply so far to that call: one for a call, one an event for a listener. */
    public List<JSONObject> repliesTo(String callbackId) throws Exception {
        List<JSONObject> found = new ArrayList<>();
        for (JSONObject reply : replies(RecordingWebView.SCRIPTS)) {
            if (callbackId.equals(reply.optString("callbackId"))) found.add(reply);
        }
        return found;
    }

    /** Calls a method of the androidBridge interface that the app added to the WebView. */
    public Object androidBridge(String method) throws ReflectiveOperationException {
        Object bridgeInterface = shadowOf(bridge.getWebView()).getJavascriptInterface("androidBridge");
        Method m = bridgeInterface.getClass().getMethod(method);
        m.setAccessible(true);
        return m.invoke(bridgeInterface);
    }

    /** The page's request as the WebView hands it to the bridge's WebViewClient. */
    public WebResourceResponse request(String method, Uri url) {
        WebView webView = bridge.getWebView();
        return shadowOf(webView).getWebViewClient().shouldInterceptRequest(webView, new WebResourceRequest() {
            public Uri getUrl() { return url; }
            public boolean isForMainFrame() { return false; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return method; }
            public Map<String, String> getRequestHeaders() { return Map.of("Accept", "application/json"); }
        });
    }

    /** Ends the run as Android would end the process: the service is destroyed. */
    public void close() {
        if (playbackService != null) playbackService.destroy();
        settle();
    }

    /** The bridge replies among these scripts, parsed. */
    public static List<JSONObject> replies(List<String> scripts) throws Exception {
        List<JSONObject> replies = new ArrayList<>();
        for (String script : new ArrayList<>(scripts)) {
            if (script.startsWith(REPLY)) {
                replies.add(new JSONObject(script.substring(REPLY.length(), script.length() - 1)));
            }
        }
        return replies;
    }

    /** Scripts evaluated since the last call of this method. */
    public List<String> newScripts() {
        List<String> all = new ArrayList<>(RecordingWebView.SCRIPTS);
        List<String> fresh = new ArrayList<>(all.subList(scriptsRead, all.size()));
        scriptsRead = all.size();
        return fresh;
    }

    /**
     * Runs the main looper and the plugins' thread until both have nothing left to do now, creating
     * each service the app has started; app time does not move.
     */
    public void settle() {
        long end = System.currentTimeMillis() + 10_000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            startServices();
            if (threadIdle("CapacitorPlugins") && shadowOf(Looper.getMainLooper()).isIdle()) return;
            pause();
        }
    }

    private static void pause() {
        try {
            Thread.sleep(2);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Lets ms of app time pass, running what falls due on the main looper. While the player plays
     * or buffers, time passes at the pace of real time, as on a device, so that what ExoPlayer's
     * own threads do (loading a stream) takes the time it takes; else it passes at once.
     */
    public void advance(long ms) {
        long passed = 0;
        long realStart = System.currentTimeMillis();
        long realPassed = 0;
        while (passed < ms) {
            long step = Math.min(ms - passed, 100);
            if (playerActive()) {
                pause();
                step = Math.min(step, System.currentTimeMillis() - realStart - realPassed);
                realPassed += step;
            } else {
                realStart = System.currentTimeMillis();
                realPassed = 0;
            }
            ShadowLooper.idleMainLooper(step, TimeUnit.MILLISECONDS);
            passed += step;
            startServices();
        }
        settle();
    }

    private static boolean playerActive() {
        CyvoriaPlaybackService service = CyvoriaPlaybackService.getInstance();
        if (service == null) return false;
        JSONObject state = service.getCurrentState();
        return state.optBoolean("isPlaying") || state.optInt("playbackState") == Player.STATE_BUFFERING;
    }

    /**
     * Connects a MediaController to the playback service's session token, the way a controller
     * outside the app does: Android binds the service and hands the controller its binder.
     */
    public MediaController connectMediaController() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        ComponentName component = new ComponentName(context, CyvoriaPlaybackService.class);
        Intent bind = new Intent(MediaSessionService.SERVICE_INTERFACE).setComponent(component);
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
            bind, component, CyvoriaPlaybackService.getInstance().onBind(bind));
        ListenableFuture<MediaController> future =
            new MediaController.Builder(context, new SessionToken(context, component)).buildAsync();
        for (int i = 0; i < 500 && !future.isDone(); i++) settle();
        return future.get();
    }

    private static boolean threadIdle(String name) {
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            if (looper.getThread().getName().equals(name) && !shadowOf(looper).isIdle()) return false;
        }
        return true;
    }

    private void startServices() {
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            if (!CyvoriaPlaybackService.class.getName().equals(intent.getComponent().getClassName())) continue;
            if (playbackService == null) {
                playbackService = Robolectric.buildService(CyvoriaPlaybackService.class, intent).create();
            }
            playbackService.withIntent(intent).startCommand(0, 1);
        }
    }
}
