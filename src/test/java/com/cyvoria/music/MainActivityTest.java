/*
 * Robolectric tests that launch MainActivity through Host and check what the page and the platform
 * see. They cover the plugins and WebView settings set up at launch, the default
 * uncaught-exception handler that launch installs, the Android bridge and injected globals, auth
 * deep links turned into page scripts, and the local /api proxy answered from MusicApiServer. Each
 * test stores its Host in a field so the @After method can close it whatever the outcome. Tests
 * that start MusicApiServer stop it themselves.
 */
package com.cyvoria.music;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;

import androidx.lifecycle.Lifecycle;

import com.cyvoria.stubs.Host;
import com.cyvoria.stubs.MusicApiServer;
import com.cyvoria.stubs.RecordingWebView;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeoutException;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private Host host;

    /**
     * Runs after every test; the null check covers a test that failed before Host.launch assigned
     * the field.
     */
    @After
    public void close() {
        if (host != null) host.close();
    }

    /**
     * Builds the ACTION_VIEW intent a tapped link delivers, so deep links can reach the activity
     * as a launch intent or through newIntent.
     */
    private static Intent view(String uri) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
    }

    @Test
    public void launchRegistersPluginsAndSetsUpTheWebView() {
        host = Host.launch(null);
        MainActivity activity = host.activity;

        assertEquals(Lifecycle.State.RESUMED, activity.getLifecycle().getCurrentState());
        assertNotNull(host.bridge.getPlugin("CyvoriaPlayer"));
        assertNotNull(host.bridge.getPlugin("CyvoriaAuth"));
        WebSettings settings = host.bridge.getWebView().getSettings();
        assertTrue(settings.getJavaScriptEnabled());
        assertTrue(settings.getDomStorageEnabled());
        assertFalse(settings.getMediaPlaybackRequiresUserGesture());
        // assertArrayEquals fails if launch asks for any runtime permission besides notification
        // posting, or for more than that one.
        assertArrayEquals(new String[] {Manifest.permission.POST_NOTIFICATIONS},
            shadowOf(activity).getLastRequestedPermission().requestedPermissions);
    }

    @Test
    public void crashShieldSwallowsTransientExceptionsOnly() {
        // Kept so the finally block can restore it; otherwise the handler installed by launch
        // would stay in place for later tests in the same JVM.
        Thread.UncaughtExceptionHandler original = Thread.getDefaultUncaughtExceptionHandler();
        List<Throwable> passedOn = new ArrayList<>();
        // Set before launch, so this recorder is the default that the shield finds in place, and
        // whatever the shield passes on lands in passedOn.
        Thread.setDefaultUncaughtExceptionHandler((thread, throwable) -> passedOn.add(throwable));
        try {
            host = Host.launch(null);
            // Read after launch, this is the handler the activity put over the recorder.
            Thread.UncaughtExceptionHandler shield = Thread.getDefaultUncaughtExceptionHandler();
            Thread worker = new Thread("worker");
            // A TimeoutException on a worker thread counts as transient, so nothing reaches the
            // recorder.
            shield.uncaughtException(worker, new TimeoutException("slow"));
            assertTrue(passedOn.isEmpty());
            IllegalStateException fatal = new IllegalStateException("bug");
            // An IllegalStateException is not transient, so the shield hands it to the recorder.
            shield.uncaughtException(worker, fatal);
            // On the main thread, whose looper has died, even a transient one ends the app.
            TimeoutException onMain = new TimeoutException("slow");
            shield.uncaughtException(Looper.getMainLooper().getThread(), onMain);
            // The list must hold exactly the fatal worker exception and then the main-thread
            // timeout, proving the worker timeout was dropped.
            assertEquals(List.of(fatal, onMain), passedOn);
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(original);
        }
    }

    @Test
    public void androidBridgeAndGlobalsTellThePageTheInstalledBuild() throws Exception {
        // Gives the package one known signing certificate so getSigningSha1 has bytes to digest.
        Signature signature = new Signature(new byte[] {1, 2, 3});
        PackageInfo info = shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
            .getInternalMutablePackageInfo("com.cyvoria.music");
        // SigningInfo is built by reflection, and the shadow then fills in its signatures.
        info.signingInfo = ReflectionHelpers.callConstructor(SigningInfo.class);
        shadowOf(info.signingInfo).setSignatures(new Signature[] {signature});
        host = Host.launch(null);

        assertEquals("1.3.9", host.androidBridge("getVersion"));
        assertEquals(23, host.androidBridge("getVersionCode"));
        // The build id joins the version name and version code with a plus sign: 1.3.9 and 23 give
        // 1.3.9+23.
        assertEquals("1.3.9+23", host.androidBridge("getBuildId"));
        // SHA-1 of the bytes 01 02 03.
        assertEquals("70:37:80:71:98:C2:2A:7D:2B:08:07:37:1D:76:37:79:A8:4F:DF:CF", host.androidBridge("getSigningSha1"));
        // Host.launch brings the activity to RESUMED, so the resume stage is already in the auth
        // diagnostics.
        assertTrue(((String) host.androidBridge("getAuthDiagnostics")).contains("main_activity_resumed"));
        assertEquals(true, host.androidBridge("isNative"));
        // All three globals must arrive together in one evaluated script, in this order.
        assertTrue(RecordingWebView.SCRIPTS.contains("window.__CYVORIA_NATIVE__ = true;"
            + "window.__CYVORIA_VERSION__ = '1.3.9';window.__CYVORIA_BUILD_ID__ = '1.3.9+23';"));
    }

    @Test
    public void authDeepLinksHandTheTokenToThePage() {
        // The percent-encoded email is decoded before it goes into the JSON, and each query
        // parameter becomes a field of the same name.
        host = Host.launch(view("cyvoria://auth?token=T&email=e%40x.io&name=Ana"));
        assertTrue(host.newScripts().stream().anyMatch(s -> s.contains(
            "window.__handleNativeAuthToken({\"token\":\"T\",\"email\":\"e@x.io\",\"name\":\"Ana\"})")));

        // When both token and idToken are present, the idToken value is handed over as token;
        // settle lets the queued script run before it is read.
        host.controller.newIntent(view("cyvoria://auth?token=T&idToken=ID"));
        host.settle();
        assertTrue(host.newScripts().get(0).contains("__PENDING_NATIVE_AUTH_TOKEN__ = {\"token\":\"ID\"}"));

        // A different host, a non-app scheme and an auth link without a token each produce no
        // script.
        host.controller.newIntent(view("cyvoria://login?token=T"));
        host.controller.newIntent(view("https://example.com/callback?token=T"));
        host.controller.newIntent(view("cyvoria://auth?email=e%40x.io"));
        host.settle();
        assertTrue(host.newScripts().isEmpty());
    }

    @Test
    public void apiProxyAnswersLocalGetsFromTheMusicApi() throws IOException {
        MusicApiServer api = MusicApiServer.start();
        host = Host.launch(null);
        // A local GET under /api is intercepted and answered from the music API, wrapped as UTF-8
        // JSON with open CORS headers.
        WebResourceResponse response = host.request("GET", Uri.parse("http://localhost/api/recommendations?artist=Luma&id=t1&limit=1"));
        assertEquals(200, response.getStatusCode());
        assertEquals("application/json", response.getMimeType());
        assertEquals("utf-8", response.getEncoding());
        assertEquals("*", response.getResponseHeaders().get("Access-Control-Allow-Origin"));
        assertEquals("GET, POST, OPTIONS", response.getResponseHeaders().get("Access-Control-Allow-Methods"));
        assertEquals("Content-Type, Authorization", response.getResponseHeaders().get("Access-Control-Allow-Headers"));
        // The single recommendation returned for seed t1 is t2.
        assertTrue(new String(response.getData().readAllBytes(), StandardCharsets.UTF_8).contains("\"id\":\"t2\""));
        // HEAD requests and the capacitor scheme are also intercepted.
        assertNotNull(host.request("HEAD", Uri.parse("capacitor://localhost/api/recommendations")));
        api.stop();
    }

    @Test
    public void apiProxyLeavesOtherRequestsToTheNetworkOrCapacitor() {
        MusicApiServer api = MusicApiServer.start();
        host = Host.launch(null);
        // A null response leaves the WebView to load the request itself; POSTs are not proxied.
        assertNull(host.request("POST", Uri.parse("http://localhost/api/user/track-played")));
        // Requests sent straight to the music API host are not intercepted.
        assertNull(host.request("GET", Uri.parse(api.baseUrl + "/api/recommendations")));
        // Local paths outside /api still get a response, from Capacitor's local server.
        assertNotNull(host.request("GET", Uri.parse("http://localhost/index.html")));
        api.stop();
        // Once the API is down, the proxy returns null instead of an error response.
        assertNull(host.request("GET", Uri.parse("http://localhost/api/recommendations")));
    }
}
