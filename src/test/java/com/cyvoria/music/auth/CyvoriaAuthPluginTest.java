/*
 * Robolectric tests for CyvoriaAuthPlugin, driven through Host the way the page calls a plugin.
 * Each test launches a fresh Host and closes it afterwards. call waits for the reply, while send
 * returns a callback id whose later replies repliesTo collects, which is how a sign-in left
 * pending is observed. GoogleSignInStandIn is the credential provider that androidx.credentials
 * hands each request to, and its static mode or account decides whether a request gets a
 * credential, no credential, a cancellation or no answer at all. Most assertions read the plugin's
 * diagnostic events, each with a stage and details.
 */
package com.cyvoria.music.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.provider.Settings;
import android.util.Base64;

import com.cyvoria.stubs.GoogleSignInStandIn;
import com.cyvoria.stubs.Host;

import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

@RunWith(RobolectricTestRunner.class)
public class CyvoriaAuthPluginTest {
    private Host host;

    @Before
    public void launch() {
        host = Host.launch(null);
    }

    @After
    public void close() {
        host.close();
    }

    /**
     * Returns the whole reply, which holds either a data object or an error object.
     */
    private JSONObject call(String method, String options) {
        return host.call("CyvoriaAuth", method, options);
    }

    private JSONObject data(String method, String options) {
        return call(method, options).optJSONObject("data");
    }

    /**
     * Takes the machine-readable code from a rejected reply's error object.
     */
    private String error(JSONObject reply) throws Exception {
        return reply.getJSONObject("error").getString("code");
    }

    private JSONArray events() {
        return data("getDiagnostics", "{}").optJSONArray("events");
    }

    /**
     * An empty details string matches any event of the stage, since every string contains the
     * empty string.
     */
    private boolean hasStage(String stage, String details) throws Exception {
        JSONArray events = events();
        for (int i = 0; i < events.length(); i++) {
            JSONObject event = events.getJSONObject(i);
            if (stage.equals(event.getString("stage")) && event.getString("details").contains(details)) return true;
        }
        return false;
    }

    /**
     * Each call pops one intent from the shadow's queue; tests call it once first to drain intents
     * from launch, so the next call returns the one under test.
     */
    private Intent startedActivity() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    @Test
    public void diagnosticsRecordPageAndActivityStagesPerSignInSession() throws Exception {
        call("recordDiagnosticStage", "{\"stage\":\"page_loaded\",\"details\":\"v2\"}");
        // A blank stage is dropped rather than recorded.
        call("recordDiagnosticStage", "{\"stage\":\"  \"}");
        // Pausing and stopping the activity adds its own lifecycle stages to the same log the page
        // writes to.
        host.controller.pause().stop();
        assertTrue(hasStage("page_loaded", "v2"));
        assertTrue(hasStage("main_activity_paused", "isFinishing=false"));
        assertTrue(hasStage("main_activity_stopped", ""));
        assertFalse(hasStage("  ", ""));

        // sign_in_requested opens a new session: earlier events are cleared and it becomes the
        // first event.
        call("recordDiagnosticStage", "{\"stage\":\"sign_in_requested\"}");
        assertEquals("sign_in_requested", events().getJSONObject(0).getString("stage"));
        assertFalse(hasStage("page_loaded", ""));
        // The static getDiagnosticsJson reads the same log as the plugin method.
        assertTrue(CyvoriaAuthPlugin.getDiagnosticsJson().contains("sign_in_requested"));
    }

    @Test
    public void diagnosticsKeepTheLatestHundredEvents() throws Exception {
        call("recordDiagnosticStage", "{\"stage\":\"sign_in_requested\"}");
        // sign_in_requested plus 120 native stages make 121 events; only the latest 100 are kept,
        // so sign_in_requested and n=1 to n=20 are dropped, leaving n=21 first and n=120 at index
        // 99.
        for (int i = 1; i <= 120; i++) CyvoriaAuthPlugin.recordNativeStage("step", "n=" + i);
        JSONObject diagnostics = data("getDiagnostics", "{}");
        assertEquals(100, diagnostics.getInt("count"));
        assertEquals("n=21", diagnostics.getJSONArray("events").getJSONObject(0).getString("details"));
        assertEquals("n=120", diagnostics.getJSONArray("events").getJSONObject(99).getString("details"));
    }

    @Test
    public void runtimeInfoTellsTheClientIdAndWhetherASignInIsPending() throws Exception {
        // A blank serverClientId falls back to DEFAULT_WEB_CLIENT_ID, while a padded one is
        // trimmed, so " abc " gives abc.
        JSONObject info = data("getRuntimeInfo", "{\"serverClientId\":\" \"}");
        assertEquals(CyvoriaAuthPlugin.DEFAULT_WEB_CLIENT_ID, info.getString("webClientId"));
        assertFalse(info.getBoolean("busy"));
        assertEquals("abc", data("getRuntimeInfo", "{\"serverClientId\":\" abc \"}").getString("webClientId"));

        // A silent provider never answers, so the signIn sent next stays pending, and send does
        // not wait for it.
        GoogleSignInStandIn.mode(GoogleSignInStandIn.Mode.SILENT);
        host.send("CyvoriaAuth", "signIn", new JSONObject());
        assertTrue(data("getRuntimeInfo", "{}").getBoolean("busy"));
        // While one sign-in is pending, a second is rejected with a busy flag in the error data.
        JSONObject second = call("signIn", "{}");
        assertEquals("SIGN_IN_IN_PROGRESS", error(second));
        assertTrue(second.getJSONObject("error").getJSONObject("data").getBoolean("busy"));
    }

    @Test
    public void signInResolvesTheGoogleAccount() throws Exception {
        GoogleSignInStandIn.account("ana@example.com", "Ana Lima");
        JSONObject result = data("signIn", "{\"serverClientId\":\"client-1\"}");
        assertFalse(result.getBoolean("cancelled"));
        assertEquals("ana@example.com", result.getString("email"));
        assertEquals("Ana Lima", result.getString("displayName"));
        assertTrue(result.getString("photoUrl").startsWith("https://photos.example/"));
        // The ID token is three dot-separated base64url parts; part 1 holds the JSON claims, whose
        // aud is the serverClientId that was passed in.
        String claims = new String(Base64.decode(result.getString("idToken").split("\\.")[1], Base64.URL_SAFE), StandardCharsets.UTF_8);
        assertEquals("client-1", new JSONObject(claims).getString("aud"));
        assertTrue(hasStage("google_id_credential_received", "hasEmail=true"));
    }

    @Test
    public void signInRejectsNoCredentialOnTheButtonFlow() throws Exception {
        // With no account (the provider's default mode), the button flow rejects instead of
        // resolving cancelled, and the busy flag is cleared.
        JSONObject reply = call("signIn", "{\"flow\":\"button\"}");
        assertEquals("NO_CREDENTIAL", error(reply));
        assertFalse(data("getRuntimeInfo", "{}").getBoolean("busy"));
    }

    @Test
    public void returningUserWithNoAuthorizedAccountGoesOnToTheButtonFlow() throws Exception {
        GoogleSignInStandIn.account("ana@example.com", "Ana Lima");
        // The returning-user request first filters on authorized accounts; none has signed in yet,
        // so it gets no credential and the plugin retries without the filter, which finds the
        // account.
        JSONObject result = data("signIn", "{\"flow\":\"returningUser\"}");
        assertEquals("ana@example.com", result.getString("email"));
        assertTrue(hasStage("credential_no_credential", "isReturning=true"));
        assertTrue(hasStage("credential_request_started", "filterAuthorized=false"));
    }

    @Test
    public void aDismissedSheetResolvesCancelled() throws Exception {
        // A dismissal resolves rather than rejects, and the plugin does not show a second sheet.
        GoogleSignInStandIn.mode(GoogleSignInStandIn.Mode.DISMISS);
        JSONObject result = data("signIn", "{}");
        assertTrue(result.getBoolean("cancelled"));
        assertEquals("USER_CANCELLED", result.getString("errorCode"));
        // No second sheet follows the dismissed one.
        assertEquals(1, GoogleSignInStandIn.requests);
    }

    @Test
    public void cancelSignInResolvesThePendingCall() throws Exception {
        GoogleSignInStandIn.mode(GoogleSignInStandIn.Mode.SILENT);
        // The pending call is resolved by cancelSignIn itself, with its own error code, and the
        // busy flag is cleared.
        String pending = host.send("CyvoriaAuth", "signIn", new JSONObject());
        assertTrue(data("cancelSignIn", "{}").getBoolean("cancelled"));
        JSONObject result = host.repliesTo(pending).get(0).getJSONObject("data");
        assertTrue(result.getBoolean("cancelled"));
        assertEquals("CANCELLED_BY_CLIENT", result.getString("errorCode"));
        assertFalse(data("getRuntimeInfo", "{}").getBoolean("busy"));
    }

    @Test
    public void anUnansweredRequestTimesOutIntoTheBrowserSignIn() throws Exception {
        GoogleSignInStandIn.mode(GoogleSignInStandIn.Mode.SILENT);
        String pending = host.send("CyvoriaAuth", "signIn", new JSONObject());
        // Drains intents from launch so the timeout's browser launch is the next one.
        startedActivity();
        // After 119 seconds there is still no reply; one more second reaches the 120000 ms
        // watchdog, which rejects the call and opens the browser sign-in with an extra auto
        // parameter.
        host.advance(119_000);
        assertTrue(host.repliesTo(pending).isEmpty());
        host.advance(1_000);
        assertEquals("CREDENTIAL_TIMEOUT", error(host.repliesTo(pending).get(0)));
        assertEquals("https://auth.example/auth/google?redirect=native&auto=1", startedActivity().getDataString());
        assertTrue(hasStage("watchdog_fired", "timeoutMs=120000"));
    }

    @Test
    public void signOutClearsTheCredentialState() throws Exception {
        // Clearing succeeds because the provider answers every clear request with a result.
        assertTrue(data("signOut", "{}").getBoolean("success"));
    }

    @Test
    public void browserSignInAndLinksOpenTheBrowser() throws Exception {
        startedActivity();
        // Without a url the default browser sign-in address is opened; a given url replaces it.
        assertTrue(call("signInWithBrowser", "{}").getBoolean("success"));
        assertEquals("https://auth.example/auth/google?redirect=native", startedActivity().getDataString());
        assertTrue(hasStage("browser_oauth_started", "url=https://auth.example/auth/google?redirect=native"));
        call("signInWithBrowser", "{\"url\":\"https://auth.example/x\"}");
        assertEquals("https://auth.example/x", startedActivity().getDataString());

        assertTrue(call("openBrowserUrl", "{\"url\":\"https://example.com/help\"}").getBoolean("success"));
        Intent opened = startedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("https://example.com/help", opened.getDataString());
        // A blank url is rejected with this message.
        assertEquals("URL is missing", call("openBrowserUrl", "{\"url\":\" \"}").getJSONObject("error").getString("message"));
    }

    @Test
    public void deviceAuthSettingsOpenTheVendorEditorElseAppDetails() throws Exception {
        startedActivity();
        // With no vendor permission editor installed, the plugin opens the app's details screen
        // for its own package.
        call("openDeviceAuthSettings", "{}");
        Intent details = startedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, details.getAction());
        assertEquals("package:com.cyvoria.music", details.getDataString());

        ComponentName editor = new ComponentName("com.miui.securitycenter", "com.miui.permcenter.permissions.PermissionsEditorActivity");
        ShadowPackageManager packages = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        // Registering an activity for the vendor's permission-editor action makes it resolvable,
        // so the plugin opens it instead and passes the package name as an extra.
        packages.addActivityIfNotPresent(editor);
        packages.addIntentFilterForActivity(editor, new IntentFilter("miui.intent.action.APP_PERM_EDITOR"));
        call("openDeviceAuthSettings", "{}");
        Intent vendor = startedActivity();
        assertEquals(editor, vendor.getComponent());
        assertEquals("com.cyvoria.music", vendor.getStringExtra("extra_pkgname"));
    }
}
