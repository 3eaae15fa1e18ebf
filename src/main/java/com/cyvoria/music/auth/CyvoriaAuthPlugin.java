/*
 * Exposes Google sign-in to a Capacitor web layer through Android Credential Manager, with browser
 * and settings helpers and a diagnostics log. signIn records the pending call in activeCall, keeps
 * it alive, and gives it a fresh attemptToken before it dispatches a returning-user or explicit
 * request on the UI thread. Credential Manager callbacks pass through handleCredentialResponse or
 * handleCredentialError and end in finishSuccess, finishCancelled or finishError. Those methods
 * and cancelSignIn settle the call only while it is still active, so each sign-in promise settles
 * at most once. A static, size-capped event list, shared by every instance, records timed stages
 * that both native code and the WebView can add to and read back.
 */
package com.cyvoria.music.auth;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Build;
import android.os.CancellationSignal;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;
import androidx.browser.customtabs.CustomTabsIntent;
import androidx.core.content.ContextCompat;
import androidx.credentials.ClearCredentialStateRequest;
import androidx.credentials.Credential;
import androidx.credentials.CredentialManager;
import androidx.credentials.CredentialManagerCallback;
import androidx.credentials.CustomCredential;
import androidx.credentials.GetCredentialRequest;
import androidx.credentials.GetCredentialResponse;
import androidx.credentials.exceptions.ClearCredentialException;
import androidx.credentials.exceptions.GetCredentialCancellationException;
import androidx.credentials.exceptions.GetCredentialException;
import androidx.credentials.exceptions.GetCredentialProviderConfigurationException;
import androidx.credentials.exceptions.GetCredentialUnsupportedException;
import androidx.credentials.exceptions.NoCredentialException;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.libraries.identity.googleid.GetGoogleIdOption;
import com.google.android.libraries.identity.googleid.GetSignInWithGoogleOption;
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential;
import com.google.android.libraries.identity.googleid.GoogleIdTokenParsingException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@CapacitorPlugin(name = "CyvoriaAuth")
public class CyvoriaAuthPlugin extends Plugin {

    private static final String TAG = "CyvoriaAuthPlugin";

    // Hardcoded native auth web client ID (used as fallback or default)
    public static final String DEFAULT_WEB_CLIENT_ID = "YOUR_WEB_CLIENT_ID.apps.googleusercontent.com";

    // Diagnostic Tracking
    public static final List<JSObject> DIAGNOSTIC_EVENTS = Collections.synchronizedList(new ArrayList<>());
    /**
     * Realtime base of the current diagnostics session. Zero means no session has started yet,
     * which recordNativeStage also treats as a cue to open one. It uses elapsedRealtime, so
     * wall-clock changes do not skew elapsedMs.
     */
    private static long diagnosticsSessionStart = 0;

    /**
     * Opens a new session, clearing every earlier event, when the stage is one of the two request
     * stages or no session exists yet. Each event gets a wall-clock timestamp plus milliseconds
     * since the session base. For example, a session that starts at realtime 5000 followed by an
     * event at 5340 gives elapsedMs 340. Null details are stored and logged as an empty string.
     */
    public static synchronized void recordNativeStage(String stage, String details) {
        long now = SystemClock.elapsedRealtime();
        if ("google_sign_in_requested".equals(stage) || "sign_in_requested".equals(stage) || diagnosticsSessionStart == 0) {
            diagnosticsSessionStart = now;
            DIAGNOSTIC_EVENTS.clear();
        }
        long elapsed = now - diagnosticsSessionStart;
        JSObject event = new JSObject();
        event.put("stage", stage);
        event.put("timestamp", System.currentTimeMillis());
        event.put("elapsedMs", elapsed);
        event.put("details", details != null ? details : "");
        DIAGNOSTIC_EVENTS.add(event);
        
        // The check runs after each add, so the list holds at most 101 entries for a moment. One
        // removal brings it back to 100, and the 101st event of a session drops the session's
        // first event.
        if (DIAGNOSTIC_EVENTS.size() > 100) {
            DIAGNOSTIC_EVENTS.remove(0);
        }
        Log.i(TAG, "[AuthStage] " + stage + " (+" + elapsed + "ms): " + (details != null ? details : ""));
    }

    /**
     * The method lock is the class monitor, not the list's monitor. Iterating a synchronizedList
     * needs the list's own lock, which the inner block takes so concurrent adds cannot break the
     * loop. An empty list gives the text of an empty JSON array.
     */
    public static synchronized String getDiagnosticsJson() {
        JSArray array = new JSArray();
        synchronized (DIAGNOSTIC_EVENTS) {
            for (JSObject event : DIAGNOSTIC_EVENTS) {
                array.put(event);
            }
        }
        return array.toString();
    }

    // Runtime tracking variables
    private PluginCall activeCall;
    /**
     * Signal for the pending attempt, set together with activeCall. The finish methods and
     * cancelSignIn clear it, so cancelSignIn only cancels a request that is still open.
     */
    private CancellationSignal activeCancellationSignal;
    /**
     * Main-looper handler that carries the timeout watchdogs. Credential callbacks also run on the
     * main executor, so posting and removing a watchdog happen on the same thread as the callbacks
     * that check attempt state.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Incremented once for each accepted signIn. Every posted task and callback captures the value
     * it started with and compares it to this field, so results from an earlier attempt are
     * dropped.
     */
    private int attemptToken = 0;

    /**
     * Plugin runtime diagnostics.
     */
    @PluginMethod
    public void getRuntimeInfo(PluginCall call) {
        // Except for the package, the client id and busy, every field is a fixed literal, so these
        // values do not come from the build or the device.
        JSObject out = new JSObject();
        out.put("isNative", true);
        out.put("platform", "android");
        out.put("version", "1.3.9");
        out.put("versionName", "1.3.9");
        out.put("versionCode", 23);
        out.put("buildId", "build-20261101-r23");
        out.put("hasNativeGoogleAuth", true);
        out.put("credentialManagerSupported", true);
        out.put("legacyGoogleSignInSupported", false);
        out.put("package", getContext().getPackageName());
        // Passing serverClientId to this call echoes it back trimmed. Without it, the reply
        // carries DEFAULT_WEB_CLIENT_ID, the same value signIn would use.
        out.put("webClientId", resolveServerClientId(call));
        // True only while a sign-in call is held in activeCall, which is when a new signIn would
        // be refused.
        out.put("busy", activeCall != null);
        call.resolve(out);
    }

    /**
     * Get full diagnostics event list.
     */
    @PluginMethod
    public void getDiagnostics(PluginCall call) {
        JSObject out = new JSObject();
        JSArray array = new JSArray();
        // Copies the events under the list's monitor for the same reason as getDiagnosticsJson,
        // and returns them as objects instead of as JSON text.
        synchronized (DIAGNOSTIC_EVENTS) {
            for (JSObject event : DIAGNOSTIC_EVENTS) {
                array.put(event);
            }
        }
        out.put("events", array);
        out.put("count", DIAGNOSTIC_EVENTS.size());
        call.resolve(out);
    }

    /**
     * Record diagnostics stage from WebView.
     */
    @PluginMethod
    public void recordDiagnosticStage(PluginCall call) {
        // A missing or blank stage is silently ignored, and the call resolves either way, so the
        // web side never sees a rejection. A stage named google_sign_in_requested or
        // sign_in_requested from the WebView also starts a new session and clears earlier events.
        String stage = call.getString("stage");
        String details = call.getString("details");
        if (stage != null && !stage.trim().isEmpty()) {
            recordNativeStage(stage, details);
        }
        call.resolve();
    }

    /**
     * Starts Google sign-in through Credential Manager, using the returning-user or explicit button flow.
     */
    @PluginMethod
    public void signIn(PluginCall call) {
        // Checks run in this order: activity present, no attempt pending, client id usable. Each
        // early rejection happens before activeCall is set, so a refused call leaves the current
        // attempt untouched.
        AppCompatActivity activity = getActivity();
        if (activity == null) {
            recordNativeStage("google_sign_in_failed", "exception=NO_ACTIVITY, code=NO_ACTIVITY, msg=Activity is null");
            call.reject("The app is not ready for Google Sign-In yet. Please try again.", "NO_ACTIVITY");
            return;
        }

        // A second call is refused with busy=true rather than replacing activeCall, so the first
        // promise is never left without an owner.
        if (activeCall != null) {
            recordNativeStage("google_sign_in_rejected", "exception=IllegalStateException, code=SIGN_IN_IN_PROGRESS");
            JSObject out = new JSObject();
            out.put("busy", true);
            call.reject("A Google sign-in request is already in progress.", "SIGN_IN_IN_PROGRESS", out);
            return;
        }

        // A missing or blank serverClientId argument has already fallen back to
        // DEFAULT_WEB_CLIENT_ID in resolveServerClientId. This check only sees the trimmed
        // argument or that constant.
        String serverClientId = resolveServerClientId(call);
        if (serverClientId == null || serverClientId.trim().isEmpty()) {
            recordNativeStage("google_sign_in_rejected", "exception=IllegalArgumentException, code=MISSING_CLIENT_ID");
            call.reject("Google Web Client ID is missing.", "MISSING_CLIENT_ID");
            return;
        }

        // From here the plugin owns the call. keepAlive lets Capacitor retain it after this method
        // returns. Every later path must finish through a finish method or cancelSignIn, which
        // clear activeCall so the next signIn is accepted.
        activeCall = call;
        call.setKeepAlive(true); // Keep alive so we can resolve/reject later if needed
        // Pre-increment, so the first attempt gets token 1 and a newer attempt always differs from
        // any older captured value.
        int token = ++attemptToken;

        String manufacturer = android.os.Build.MANUFACTURER;
        String model = android.os.Build.MODEL;
        int apiLevel = android.os.Build.VERSION.SDK_INT;
        // Used only in the diagnostic details below. A missing Play Services package shows up as a
        // NOT_INSTALLED text rather than an exception.
        String gmsVersion = getPlayServicesVersion(activity);
        // Defaults to button. Any value other than exactly returningUser takes the explicit flow.
        String flow = call.getString("flow", "button");

        // This stage name opens a new diagnostics session, so the events below belong to this
        // attempt only.
        recordNativeStage("google_sign_in_requested", 
            "api=" + apiLevel +
            ", device=" + manufacturer + " " + model +
            ", gmsVer=" + gmsVersion + ", flow=" + flow);

        // The Play Services status is only logged. Sign-in goes ahead even when it is not SUCCESS,
        // and Credential Manager reports any resulting failure through its callbacks.
        int gmsStatus = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(activity);
        boolean isResolvable = GoogleApiAvailability.getInstance().isUserResolvableError(gmsStatus);
        Log.i(TAG, "[Auth] Google Play Services status: " + gmsStatus + " (" + GoogleApiAvailability.getInstance().getErrorString(gmsStatus) + ")");
        if (gmsStatus != com.google.android.gms.common.ConnectionResult.SUCCESS) {
            Log.w(TAG, "[Auth] Google Play Services issue: code=" + gmsStatus + ", resolvable=" + isResolvable);
        }

        CredentialManager credentialManager;
        try {
            // The call is already active here, so finishError on failure both rejects it and
            // clears activeCall, freeing the plugin for a retry.
            credentialManager = CredentialManager.create(activity);
            recordNativeStage("credential_manager_initialized", "activity=" + activity.getClass().getSimpleName());
        } catch (Throwable error) {
            Log.e(TAG, "[Auth] Failed to initialize CredentialManager", error);
            recordNativeStage("credential_manager_init_error", 
                "exception=" + error.getClass().getName() + ", msg=" + safeMessage(error));
            finishError(call, "INIT_ERROR", "Failed to initialize Credential Manager: " + safeMessage(error));
            return;
        }

        // One signal per attempt, also passed to the fallback and explicit-flow requests, so
        // cancelSignIn cancels whichever request is open.
        CancellationSignal cancellationSignal = new CancellationSignal();
        activeCancellationSignal = cancellationSignal;

        if ("returningUser".equals(flow)) {
            // Returning-user filtered flow (autoSelect disabled)
            launchReturningUserFlow(activity, credentialManager, call, serverClientId, cancellationSignal, token);
        } else {
            // Explicit button click flow
            launchExplicitButtonFlow(activity, credentialManager, call, serverClientId, cancellationSignal, token);
        }
    }

    private boolean isOverlayRestrictedDevice() {
        String manufacturer = android.os.Build.MANUFACTURER != null ? android.os.Build.MANUFACTURER.toLowerCase() : "";
        String brand = android.os.Build.BRAND != null ? android.os.Build.BRAND.toLowerCase() : "";
        return manufacturer.contains("tecno") || brand.contains("tecno") ||
               manufacturer.contains("transsion") || brand.contains("transsion") ||
               manufacturer.contains("infinix") || brand.contains("infinix") ||
               manufacturer.contains("itel") || brand.contains("itel") ||
               manufacturer.contains("xiaomi") || brand.contains("redmi") || brand.contains("poco");
    }

    private void launchChromeCustomTabOAuth(Activity activity) {
        if (activity == null) return;
        try {
            CustomTabsIntent intent = new CustomTabsIntent.Builder().setShowTitle(true).build();
            intent.launchUrl(activity, Uri.parse("https://auth.example/auth/google?redirect=native&auto=1"));
        } catch (Throwable e) {
            try {
                Intent fallback = new Intent(Intent.ACTION_VIEW, Uri.parse("https://auth.example/auth/google?redirect=native&auto=1"));
                fallback.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                activity.startActivity(fallback);
            } catch (Throwable ignored) {
            }
        }
    }

    /**
     * Explicit sign-in flow (GetGoogleIdOption with filter_by_authorized_accounts = false),
     * falling back to GetSignInWithGoogleOption on error.
     */
    private void launchExplicitButtonFlow(
        Activity activity,
        CredentialManager credentialManager,
        PluginCall call,
        String serverClientId,
        CancellationSignal cancellationSignal,
        int token
    ) {
        // The runnable may run after cancelSignIn or after a newer attempt has started. The guard
        // stops a stale post from sending a request for a call that is no longer active.
        activity.runOnUiThread(() -> {
            if (activeCall != call || token != attemptToken) return;

            // Setup hard timeout watchdog (120 seconds)
            long timeoutMs = 120L * 1000L;
            // 120L * 1000L gives 120000 ms. If no callback has arrived by then and the attempt is
            // still current, the watchdog cancels the request, opens the browser tab, and rejects
            // with CREDENTIAL_TIMEOUT. A finished attempt makes it do nothing.
            Runnable watchdog = () -> {
                if (activeCall == call && token == attemptToken) {
                    Log.w(TAG, "[Auth] Watchdog fired after " + timeoutMs + "ms: Credential Manager did not return a response. Auto-launching Chrome Custom Tabs...");
                    recordNativeStage("watchdog_fired", "timeoutMs=" + timeoutMs);
                    try { cancellationSignal.cancel(); } catch (Throwable ignored) {}
                    launchChromeCustomTabOAuth(activity);
                    finishError(call, "CREDENTIAL_TIMEOUT", "Opening Google Sign-In in Chrome...");
                }
            };
            // Posted before the request is built, so a hang anywhere in dispatch is covered. Both
            // callbacks and the catch block remove it.
            mainHandler.postDelayed(watchdog, timeoutMs);

            try {
                if (activity.getWindow() != null && activity.getWindow().getDecorView() != null) {
                    activity.getWindow().getDecorView().requestFocus();
                }

                // Filtering off lists every Google account on the device, not only ones used
                // before with this client id. With auto-select off, the user must pick an account.
                GetGoogleIdOption googleIdOption = new GetGoogleIdOption.Builder()
                    .setFilterByAuthorizedAccounts(false)
                    .setServerClientId(serverClientId)
                    .setAutoSelectEnabled(false)
                    .build();

                GetCredentialRequest request = new GetCredentialRequest.Builder()
                    .addCredentialOption(googleIdOption)
                    .build();

                recordNativeStage("credential_request_started", "type=GetGoogleIdOption(filterAuthorized=false)");
                Log.i(TAG, "[Auth] Dispatched GetGoogleIdOption request (token=" + token + ")");

                // The main executor delivers callbacks on the UI thread, where activeCall,
                // attemptToken and the watchdog are also handled.
                credentialManager.getCredentialAsync(
                    activity,
                    request,
                    cancellationSignal,
                    ContextCompat.getMainExecutor(activity),
                    new CredentialManagerCallback<GetCredentialResponse, GetCredentialException>() {
                        @Override
                        public void onResult(GetCredentialResponse result) {
                            // The watchdog is removed before the guard, so even a stale callback
                            // stops its own timer from firing later.
                            mainHandler.removeCallbacks(watchdog);
                            if (token != attemptToken || activeCall != call) return;
                            recordNativeStage("credential_provider_response", "success=true, responsePresent=" + (result != null));
                            handleCredentialResponse(call, result);
                        }

                        @Override
                        public void onError(GetCredentialException error) {
                            mainHandler.removeCallbacks(watchdog);
                            // A dismissed sheet resolves as cancelled. Any other error from the
                            // first option, not only a missing credential, gets one retry with
                            // GetSignInWithGoogleOption. It reuses the same cancellation signal
                            // and token, so cancelSignIn and the guards still cover it.
                            if (token != attemptToken || activeCall != call) return;
                            // A dismissed sheet gets no second request. handleCredentialError
                            // resolves it with cancelled=true rather than rejecting.
                            if (error instanceof GetCredentialCancellationException) {
                                handleCredentialError(call, error, false, activity, credentialManager, serverClientId, cancellationSignal, token);
                                return;
                            }
                            Log.w(TAG, "[Auth] GetGoogleIdOption error: " + error.getClass().getSimpleName() + ", trying GetSignInWithGoogleOption fallback");
                            
                            try {
                                // The second request uses the button-style sign-in option built
                                // from the same client id. Its credential is handled by the SIWG
                                // branch in handleCredentialResponse.
                                GetSignInWithGoogleOption signInOption = new GetSignInWithGoogleOption.Builder(serverClientId).build();
                                GetCredentialRequest fallbackRequest = new GetCredentialRequest.Builder()
                                    .addCredentialOption(signInOption)
                                    .build();

                                // The first watchdog was removed in onError, so this one restarts
                                // the full timeout. For example, a first failure at 10 s followed
                                // by a hanging fallback times out at about 130 s after the request
                                // started.
                                Runnable fallbackWatchdog = () -> {
                                    if (activeCall == call && token == attemptToken) {
                                        try { cancellationSignal.cancel(); } catch (Throwable ignored) {}
                                        launchChromeCustomTabOAuth(activity);
                                        finishError(call, "CREDENTIAL_TIMEOUT", "Opening Google Sign-In in Chrome...");
                                    }
                                };
                                mainHandler.postDelayed(fallbackWatchdog, timeoutMs);

                                credentialManager.getCredentialAsync(
                                    activity,
                                    fallbackRequest,
                                    cancellationSignal,
                                    ContextCompat.getMainExecutor(activity),
                                    new CredentialManagerCallback<GetCredentialResponse, GetCredentialException>() {
                                        @Override
                                        public void onResult(GetCredentialResponse fallbackResult) {
                                            // Removed before the guard for the same reason as the
                                            // first request's callbacks.
                                            mainHandler.removeCallbacks(fallbackWatchdog);
                                            if (token != attemptToken || activeCall != call) return;
                                            handleCredentialResponse(call, fallbackResult);
                                        }

                                        @Override
                                        public void onError(GetCredentialException fallbackError) {
                                            mainHandler.removeCallbacks(fallbackWatchdog);
                                            if (token != attemptToken || activeCall != call) return;
                                            // isReturningUserFlow is false here, so a
                                            // NoCredentialException from the fallback ends the
                                            // attempt instead of starting another explicit flow.
                                            handleCredentialError(call, fallbackError, false, activity, credentialManager, serverClientId, cancellationSignal, token);
                                        }
                                    }
                                );
                            } catch (Throwable creationError) {
                                // If building or dispatching the fallback throws, the original
                                // error from the first request is reported, not creationError. The
                                // user sees why the first request failed.
                                handleCredentialError(call, error, false, activity, credentialManager, serverClientId, cancellationSignal, token);
                            }
                        }
                    }
                );
            } catch (Throwable error) {
                // Removing the watchdog keeps a failed launch from later opening the browser tab.
                // The attempt ends with LAUNCH_ERROR.
                mainHandler.removeCallbacks(watchdog);
                Log.e(TAG, "[Auth] Exception launching GetGoogleIdOption", error);
                recordNativeStage("credential_request_exception", 
                    "exception=" + error.getClass().getName() + ", msg=" + safeMessage(error));
                finishError(call, "LAUNCH_ERROR", "Failed to launch Google Sign-In: " + safeMessage(error));
            }
        });
    }

    /**
     * Filtered sign-in flow for returning users (authorized accounts only).
     */
    private void launchReturningUserFlow(
        Activity activity,
        CredentialManager credentialManager,
        PluginCall call,
        String serverClientId,
        CancellationSignal cancellationSignal,
        int token
    ) {
        // No watchdog is posted in this flow. A timeout only applies once the attempt moves on to
        // launchExplicitButtonFlow.
        activity.runOnUiThread(() -> {
            if (activeCall != call || token != attemptToken) return;

            try {
                // Filtering on limits the choice to accounts already authorized for this client
                // id. A user with none gets NoCredentialException, which triggers the explicit
                // flow.
                GetGoogleIdOption googleIdOption = new GetGoogleIdOption.Builder()
                    .setFilterByAuthorizedAccounts(true)
                    .setServerClientId(serverClientId)
                    .setAutoSelectEnabled(false)
                    .build();

                GetCredentialRequest request = new GetCredentialRequest.Builder()
                    .addCredentialOption(googleIdOption)
                    .build();

                recordNativeStage("credential_request_started", "type=GetGoogleIdOption(filterAuthorized=true)");
                Log.i(TAG, "[Auth] Dispatched GetGoogleIdOption request (token=" + token + ")");

                credentialManager.getCredentialAsync(
                    activity,
                    request,
                    cancellationSignal,
                    ContextCompat.getMainExecutor(activity),
                    new CredentialManagerCallback<GetCredentialResponse, GetCredentialException>() {
                        @Override
                        public void onResult(GetCredentialResponse result) {
                            // Same guard as the explicit flow. A result for a cancelled or
                            // superseded attempt is dropped without touching the call.
                            if (token != attemptToken || activeCall != call) return;
                            recordNativeStage("credential_provider_response", "success=true, responsePresent=" + (result != null));
                            handleCredentialResponse(call, result);
                        }

                        @Override
                        public void onError(GetCredentialException error) {
                            if (token != attemptToken || activeCall != call) return;
                            // Passing true makes NoCredentialException switch to the explicit flow
                            // with the same call, signal and token, so the guards there still
                            // pass. Other errors end the attempt.
                            handleCredentialError(call, error, true, activity, credentialManager, serverClientId, cancellationSignal, token);
                        }
                    }
                );
            } catch (Throwable error) {
                Log.e(TAG, "[Auth] Exception launching GetGoogleIdOption", error);
                recordNativeStage("credential_request_exception", 
                    "exception=" + error.getClass().getName() + ", msg=" + safeMessage(error));
                // A synchronous failure does not reject here. It retries through the explicit
                // flow, which posts its own UI task and watchdog.
                launchExplicitButtonFlow(activity, credentialManager, call, serverClientId, cancellationSignal, token);
            }
        });
    }

    /**
     * Parses credential metadata and resolves promise.
     */
    private void handleCredentialResponse(PluginCall call, GetCredentialResponse response) {
        // A null response or credential rejects with NO_CREDENTIAL. Like every exit here, it goes
        // through a finish method, which does nothing if the call is no longer active.
        if (response == null || response.getCredential() == null) {
            recordNativeStage("google_id_credential_null", "response_or_credential_null");
            finishError(call, "NO_CREDENTIAL", "Google did not return a credential. Please try again.");
            return;
        }

        Credential credential = response.getCredential();
        // Google ID tokens arrive as CustomCredential. Any other Credential class is rejected and
        // its class name is put in the message.
        if (!(credential instanceof CustomCredential)) {
            recordNativeStage("google_id_credential_unsupported", "class=" + credential.getClass().getName());
            finishError(call, "UNSUPPORTED_CREDENTIAL", "Google returned an unsupported credential type: " + credential.getClass().getName());
            return;
        }

        CustomCredential customCredential = (CustomCredential) credential;
        String type = customCredential.getType();

        // Both types are accepted because the explicit flow can end with either the first option
        // or its fallback option, and each returns its own type.
        if (GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL.equals(type) ||
            GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_SIWG_CREDENTIAL.equals(type)) {
            try {
                GoogleIdTokenCredential googleCredential = GoogleIdTokenCredential.createFrom(customCredential.getData());
                String idToken = googleCredential.getIdToken();

                // An empty or whitespace-only token counts as missing. It is rejected before
                // anything is recorded as received.
                if (idToken == null || idToken.trim().isEmpty()) {
                    recordNativeStage("google_id_token_empty", "idToken_is_null_or_empty");
                    finishError(call, "NO_ID_TOKEN", "Google did not return an ID token.");
                    return;
                }

                // Only the token length goes to diagnostics and the log, never the token itself.
                // hasEmail tests whether getId returned a value.
                recordNativeStage("google_id_credential_received", "tokenLength=" + idToken.length() +
                    ", hasEmail=" + (googleCredential.getId() != null));
                    
                Log.i(TAG, "[Auth] Google ID token obtained successfully (length=" + idToken.length() + ")");
                // getId is returned as email. A missing profile picture becomes null rather than
                // the text of a null Uri.
                finishSuccess(
                    call,
                    idToken,
                    googleCredential.getId(),
                    googleCredential.getDisplayName(),
                    googleCredential.getProfilePictureUri() != null ? googleCredential.getProfilePictureUri().toString() : null
                );
            } catch (Throwable throwable) {
                // createFrom is Kotlin and declares no exception, so javac refuses a catch clause for
                // the checked GoogleIdTokenParsingException that it throws: it is told apart here.
                if (throwable instanceof GoogleIdTokenParsingException) {
                    Log.e(TAG, "[Auth] Failed to parse GoogleIdTokenCredential", throwable);
                    recordNativeStage("google_id_token_parsing_error", 
                        "exception=" + throwable.getClass().getName() + ", msg=" + safeMessage(throwable));
                    finishError(call, "PARSING_ERROR", "Failed to parse Google ID token: " + safeMessage(throwable));
                    return;
                }
                Log.e(TAG, "[Auth] Unexpected error parsing Google credential", throwable);
                recordNativeStage("google_id_token_error", 
                    "exception=" + throwable.getClass().getName() + ", msg=" + safeMessage(throwable));
                finishError(call, "CREDENTIAL_READ_ERROR", "Failed to read Google credential: " + safeMessage(throwable));
            }
        } else {
            // A CustomCredential whose type is neither Google ID type ends here, and the type
            // string is put in the message.
            recordNativeStage("google_id_credential_unsupported_type", "type=" + type);
            finishError(call, "UNSUPPORTED_CREDENTIAL", "Unsupported credential type: " + type);
        }
    }

    /**
     * Error handler with graceful fallbacks.
     */
    private void handleCredentialError(
        PluginCall call,
        GetCredentialException error,
        boolean isReturningUserFlow,
        Activity activity,
        CredentialManager credentialManager,
        String serverClientId,
        CancellationSignal cancellationSignal,
        int token
    ) {
        // Checks go from most specific meaning to the generic case. Cancellation is tested first
        // and resolves with cancelled=true, so the web side can tell a dismissal apart from a
        // rejected failure.
        if (error instanceof GetCredentialCancellationException) {
            Log.i(TAG, "[Auth] Sign-in cancelled by user");
            recordNativeStage("credential_cancelled", "USER_CANCELLED");
            finishCancelled(call, "Sign-in was cancelled.", "USER_CANCELLED");
            return;
        }

        // In the returning-user flow this starts launchExplicitButtonFlow with the same call,
        // signal and token. Otherwise the attempt ends with NO_CREDENTIAL and a prompt to add an
        // account.
        if (error instanceof NoCredentialException) {
            Log.i(TAG, "[Auth] NoCredentialException encountered (isReturningUserFlow=" + isReturningUserFlow + ")");
            recordNativeStage("credential_no_credential", "isReturning=" + isReturningUserFlow);
            if (isReturningUserFlow) {
                Log.i(TAG, "[Auth] Falling back to explicit GetSignInWithGoogleOption");
                launchExplicitButtonFlow(activity, credentialManager, call, serverClientId, cancellationSignal, token);
                return;
            }
            finishError(call, "NO_CREDENTIAL", "No Google account is available on this device. Please add a Google account in Settings.");
            return;
        }

        // Provider configuration and unsupported-device errors get their own codes. The caller can
        // show a specific message instead of the generic one.
        if (error instanceof GetCredentialProviderConfigurationException) {
            Log.e(TAG, "[Auth] Credential Provider configuration error", error);
            recordNativeStage("credential_provider_config_error", 
                "exception=" + error.getClass().getName() + ", msg=" + safeMessage(error));
            finishError(call, "PROVIDER_CONFIGURATION_ERROR", "Google Credential Manager provider is not configured: " + safeMessage(error));
            return;
        }

        if (error instanceof GetCredentialUnsupportedException) {
            Log.e(TAG, "[Auth] Credential Manager unsupported", error);
            recordNativeStage("credential_unsupported_error", 
                "exception=" + error.getClass().getName() + ", msg=" + safeMessage(error));
            finishError(call, "CREDENTIAL_UNSUPPORTED", "Google Credential Manager is not supported on this device.");
            return;
        }

        // Any other GetCredentialException subtype falls through to CREDENTIAL_MANAGER_ERROR with
        // its message, or its class name when it has no message.
        Log.e(TAG, "[Auth] Credential Manager error: " + error.getClass().getName() + " — " + safeMessage(error));
        recordNativeStage("credential_manager_error", 
            "exception=" + error.getClass().getName() + ", msg=" + safeMessage(error));
        finishError(call, "CREDENTIAL_MANAGER_ERROR", "Google Sign-In failed: " + safeMessage(error));
    }

    /**
     * Cancels active credential flow.
     */
    @PluginMethod
    public synchronized void cancelSignIn(PluginCall call) {
        // Synchronized like the finish methods, so this method and a finishing callback cannot
        // both settle the pending call. Cancelling the signal first asks Credential Manager to end
        // the open request.
        if (activeCancellationSignal != null) {
            try {
                activeCancellationSignal.cancel();
            } catch (Throwable ignored) {}
            activeCancellationSignal = null;
        }

        // The pending sign-in promise resolves rather than rejects, with CANCELLED_BY_CLIENT.
        // Clearing activeCall first makes any later callback fail its guard and the finish methods
        // skip it.
        PluginCall pending = activeCall;
        if (pending != null) {
            activeCall = null;
            // With keepAlive off, Capacitor can release the saved call once it is resolved.
            pending.setKeepAlive(false);
            JSObject out = new JSObject();
            out.put("cancelled", true);
            out.put("errorCode", "CANCELLED_BY_CLIENT");
            out.put("error", "Sign-in was cancelled.");
            try {
                pending.resolve(out);
            } catch (Throwable ignored) {}
        }

        // This method's own call always resolves, whether or not a sign-in was pending.
        JSObject ret = new JSObject();
        ret.put("cancelled", true);
        ret.put("errorCode", "CANCELLED_BY_CLIENT");
        call.resolve(ret);
    }

    /**
     * Clears Credential Manager state on sign-out.
     */
    @PluginMethod
    public void signOut(PluginCall call) {
        // Clearing is fire-and-forget. The call resolves with success=true at once, before the
        // clear callback runs. It also does so when the activity is null or creation throws, and a
        // ClearCredentialException is only logged.
        AppCompatActivity activity = getActivity();
        if (activity != null) {
            try {
                CredentialManager credentialManager = CredentialManager.create(activity);
                ClearCredentialStateRequest clearRequest = new ClearCredentialStateRequest();
                credentialManager.clearCredentialStateAsync(
                    clearRequest,
                    new CancellationSignal(),
                    ContextCompat.getMainExecutor(activity),
                    new CredentialManagerCallback<Void, ClearCredentialException>() {
                        @Override
                        public void onResult(Void result) {
                            Log.i(TAG, "[Auth] Credential Manager state cleared");
                        }
                        @Override
                        public void onError(ClearCredentialException error) {
                            Log.w(TAG, "[Auth] ClearCredentialException: " + safeMessage(error));
                        }
                    }
                );
            } catch (Throwable ignored) {}
        }

        JSObject ret = new JSObject();
        ret.put("success", true);
        call.resolve(ret);
    }

    @PluginMethod
    public void openDeviceAuthSettings(PluginCall call) {
        // First tries an explicit vendor permission-editor component for this package. If starting
        // it throws, for example because no such activity exists, it opens the standard
        // app-details settings screen.
        Activity activity = getActivity();
        if (activity == null) {
            call.reject("Activity unavailable");
            return;
        }
        activity.runOnUiThread(() -> {
            try {
                Intent intent = new Intent("miui.intent.action.APP_PERM_EDITOR");
                intent.setClassName("com.miui.securitycenter", "com.miui.permcenter.permissions.PermissionsEditorActivity");
                intent.putExtra("extra_pkgname", activity.getPackageName());
                activity.startActivity(intent);
                call.resolve();
            } catch (Throwable miuiError) {
                try {
                    // Fallback to Android native app info details settings
                    Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    // The package: scheme URI selects this app's own details page in system
                    // settings.
                    intent.setData(Uri.parse("package:" + activity.getPackageName()));
                    activity.startActivity(intent);
                    call.resolve();
                } catch (Throwable settingsError) {
                    call.reject("Failed to open settings: " + safeMessage(settingsError));
                }
            }
        });
    }

    @PluginMethod
    public void signInWithBrowser(PluginCall call) {
        // Unlike signIn, this does not touch activeCall. The promise resolves once a tab or
        // browser is launched and carries no credential.
        Activity activity = getActivity();
        if (activity == null) {
            call.reject("Activity unavailable");
            return;
        }

        // The default URL applies only when the url argument is absent. The full URL is written to
        // the diagnostics events.
        String urlString = call.getString("url", "https://auth.example/auth/google?redirect=native");
        recordNativeStage("browser_oauth_started", "url=" + urlString);

        activity.runOnUiThread(() -> {
            try {
                // A Custom Tab is tried first. If it throws, a plain ACTION_VIEW intent with
                // NEW_TASK follows, and the call rejects only when both fail.
                CustomTabsIntent customTabsIntent = new CustomTabsIntent.Builder()
                    .setShowTitle(true)
                    .build();
                customTabsIntent.launchUrl(activity, Uri.parse(urlString));
                call.resolve();
            } catch (Throwable ctErr) {
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(urlString));
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    activity.startActivity(intent);
                    call.resolve();
                } catch (Throwable fallbackErr) {
                    Log.e(TAG, "[Auth] Failed to launch browser OAuth: " + urlString, fallbackErr);
                    call.reject("Failed to open browser: " + safeMessage(fallbackErr));
                }
            }
        });
    }

    @PluginMethod
    public void openBrowserUrl(PluginCall call) {
        // Opens the given URL with a plain ACTION_VIEW intent, with no Custom Tab step. A missing
        // or blank url is rejected before anything is posted to the UI thread.
        Activity activity = getActivity();
        if (activity == null) {
            call.reject("Activity unavailable");
            return;
        }

        String urlString = call.getString("url");
        if (urlString == null || urlString.trim().isEmpty()) {
            call.reject("URL is missing");
            return;
        }

        activity.runOnUiThread(() -> {
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(urlString));
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                activity.startActivity(intent);
                call.resolve();
            } catch (Throwable error) {
                Log.e(TAG, "[Auth] Failed to open URL in browser: " + urlString, error);
                call.reject("Failed to open browser: " + safeMessage(error));
            }
        });
    }

    /**
     * Each finish method acts only when the given call is the active one, by reference. A late or
     * duplicate outcome is ignored, and clearing both fields lets the next signIn start.
     */
    private synchronized void finishSuccess(PluginCall call, String idToken, String email, String displayName, String photoUrl) {
        if (activeCall != null && activeCall == call) {
            activeCall = null;
            activeCancellationSignal = null;
            call.setKeepAlive(false);

            JSObject ret = new JSObject();
            ret.put("cancelled", false);
            ret.put("idToken", idToken);
            ret.put("email", email);
            ret.put("displayName", displayName);
            ret.put("photoUrl", photoUrl);
            call.resolve(ret);
        }
    }

    /**
     * Resolves rather than rejects, with cancelled=true. A null errorCode falls back to
     * USER_CANCELLED.
     */
    private synchronized void finishCancelled(PluginCall call, String message, String errorCode) {
        if (activeCall != null && activeCall == call) {
            activeCall = null;
            activeCancellationSignal = null;
            call.setKeepAlive(false);

            JSObject ret = new JSObject();
            ret.put("cancelled", true);
            ret.put("errorCode", errorCode != null ? errorCode : "USER_CANCELLED");
            ret.put("error", message);
            call.resolve(ret);
        }
    }

    /**
     * Rejects with errorCode both as the rejection code and inside the data object, so the web
     * side can read it from either place.
     */
    private synchronized void finishError(PluginCall call, String errorCode, String message) {
        if (activeCall != null && activeCall == call) {
            activeCall = null;
            activeCancellationSignal = null;
            call.setKeepAlive(false);

            JSObject out = new JSObject();
            out.put("errorCode", errorCode);
            call.reject(message, errorCode, out);
        }
    }

    /**
     * A null call, or a missing or blank argument, gives DEFAULT_WEB_CLIENT_ID. Otherwise the
     * argument is trimmed, so " abc " becomes "abc".
     */
    private String resolveServerClientId(PluginCall call) {
        String webClientId = call != null ? call.getString("serverClientId") : null;
        if (webClientId == null || webClientId.trim().isEmpty()) {
            return DEFAULT_WEB_CLIENT_ID;
        }
        return webClientId.trim();
    }

    /**
     * Gives versionName followed by the version code in parentheses. From API 28 on it reads
     * getLongVersionCode, and below that the int versionCode. If lookup fails, it returns a
     * NOT_INSTALLED text with the error message.
     */
    private String getPlayServicesVersion(Activity activity) {
        try {
            PackageInfo pInfo = activity.getPackageManager().getPackageInfo("com.google.android.gms", 0);
            long versionCode = android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P ? pInfo.getLongVersionCode() : pInfo.versionCode;
            return pInfo.versionName + " (" + versionCode + ")";
        } catch (Throwable t) {
            return "NOT_INSTALLED: " + safeMessage(t);
        }
    }

    /**
     * Gives the trimmed message when it has text. A null or blank message gives the simple class
     * name, so an IllegalStateException with message "  " becomes IllegalStateException, and a
     * null throwable gives "Unknown error".
     */
    private static String safeMessage(Throwable throwable) {
        if (throwable == null) return "Unknown error";
        String message = throwable.getMessage();
        if (message != null && !message.trim().isEmpty()) {
            return message.trim();
        }
        return throwable.getClass().getSimpleName();
    }
}
