/*
 * Prepares the app's single Capacitor screen before and after the bridge is built, then links
 * native code to the web page. Before super.onCreate it installs a crash filter, deletes WebView
 * cache folders on disk, asks for the notification permission and registers the player and auth
 * plugins. After super.onCreate it swaps in a WebView client that forwards local GET/HEAD /api/
 * calls to MusicApi.baseUrl(), sets WebView options, exposes app info as window.androidBridge and
 * runs the launch deep link. Later deep links arrive through onNewIntent and take the same
 * handleDeepLink path, which hands an auth token to page JavaScript. Pause, resume and stop are
 * recorded through CyvoriaAuthPlugin.recordNativeStage.
 */
package com.cyvoria.music;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.util.Log;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import com.cyvoria.music.auth.CyvoriaAuthPlugin;
import com.cyvoria.music.playback.CyvoriaPlayerPlugin;
import com.getcapacitor.BridgeActivity;

import java.util.HashMap;
import java.util.Map;

public class MainActivity extends BridgeActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The handler that was in place is kept so that exceptions which are not filtered out
        // still reach it. If there was none, such an exception is only logged and goes no further.
        Thread.UncaughtExceptionHandler previousHandler = Thread.getDefaultUncaughtExceptionHandler();
        // Foreground-service, timeout and window-manager exceptions on other threads are logged
        // and swallowed; everything else goes to the previous handler, including those on the main
        // thread, whose looper has already died by then.
        Thread.setDefaultUncaughtExceptionHandler((thread, throwable) -> {
            Log.e("CyvoriaCrashShield", "Uncaught exception on " + thread.getName(), throwable);
            String throwableName = throwable.getClass().getName();
            // Matching is by substring of the class name. For example,
            // java.util.concurrent.TimeoutException on a worker thread counts as recoverable, but
            // the same class thrown on the main thread is passed on.
            boolean recoverable = thread != Looper.getMainLooper().getThread() && (throwableName.contains("ForegroundService")
                || throwableName.contains("Timeout")
                || throwableName.contains("WindowManager"));
            if (!recoverable) {
                if (previousHandler != null) {
                    previousHandler.uncaughtException(thread, throwable);
                }
                return;
            }
            Log.w("CyvoriaCrashShield", "Suppressed transient background exception: " + throwableName);
        });

        // The AndroidX splash API requires this call before super.onCreate.
        androidx.core.splashscreen.SplashScreen.installSplashScreen(this);
        // Runs before super.onCreate, where the bridge sets up its WebView, so the folders are
        // removed before the WebView opens them.
        purgeStaleWebCaches();
        
        // Solicitar permiso de notificaciones en Android 13+ (API 33)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS) 
                    != android.content.pm.PackageManager.PERMISSION_GRANTED) {
                // The request is asynchronous, and onCreate continues without waiting for the
                // user's answer.
                requestPermissions(new String[]{android.Manifest.permission.POST_NOTIFICATIONS}, 1001);
            }
        }
        
        // Registrar nuestro plugin nativo antes de super.onCreate()
        registerPlugin(CyvoriaPlayerPlugin.class);
        // The bridge is built inside super.onCreate from the plugins registered so far, so both
        // registrations have to come before that call.
        registerPlugin(CyvoriaAuthPlugin.class);
        super.onCreate(savedInstanceState);

        // --- LOCAL API PROXY ---
        // Intercept /api/ calls from localhost/capacitor origin and forward them to the production server.
        try {
            // The bridge field is only filled by super.onCreate. When it is null, the proxy is
            // skipped and the app keeps Capacitor's default client.
            if (this.bridge != null) {
                // The client subclasses BridgeWebViewClient, so any request that is not an /api/
                // path still reaches Capacitor's own handling through the super call at the end.
                this.bridge.setWebViewClient(new com.getcapacitor.BridgeWebViewClient(this.bridge) {
                    @Override
                    public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                        if (request != null && request.getUrl() != null) {
                            Uri url = request.getUrl();
                            String path = url.getPath();
                            if (path != null && path.startsWith("/api/")) {
                                String host = url.getHost();
                                String scheme = url.getScheme();
                                // Do not proxy calls that already target the production domain
                                if (Uri.parse(MusicApi.baseUrl()).getHost().equalsIgnoreCase(host)) {
                                    return null;
                                }
                                // Only intercept requests originating from our local loopback/asset serving
                                if ("localhost".equalsIgnoreCase(host) || "127.0.0.1".equalsIgnoreCase(host) || "capacitor".equalsIgnoreCase(scheme)) {
                                    // Let OPTIONS/POST through to the network stack.
                                    // Only proxy GET/HEAD.
                                    if ("GET".equalsIgnoreCase(request.getMethod()) || "HEAD".equalsIgnoreCase(request.getMethod())) {
                                        try {
                                            String query = url.getQuery();
                                            // Continuing the example, the target URL becomes
                                            // MusicApi.baseUrl() + "/api/tracks" + "?page=2".
                                            String prodUrlStr = MusicApi.baseUrl() + path + (query != null ? "?" + query : "");
                                            java.net.URL prodUrl = new java.net.URL(prodUrlStr);
                                            java.net.HttpURLConnection conn = (java.net.HttpURLConnection) prodUrl.openConnection();
                                            // The incoming method is copied, so a HEAD request
                                            // stays HEAD upstream.
                                            conn.setRequestMethod(request.getMethod());
                                            // A connect wait over 8 s or a read wait over 12 s
                                            // throws, and the catch below returns null.
                                            conn.setConnectTimeout(8000);
                                            conn.setReadTimeout(12000);

                                            if (request.getRequestHeaders() != null) {
                                                for (Map.Entry<String, String> entry : request.getRequestHeaders().entrySet()) {
                                                    // Host is left out because HttpURLConnection derives
                                                    // it from prodUrl. A copied value such as
                                                    // "localhost" would point at the wrong server.
                                                    if (!"Host".equalsIgnoreCase(entry.getKey())) {
                                                        conn.setRequestProperty(entry.getKey(), entry.getValue());
                                                    }
                                                }
                                            }

                                            // This call sends the request and blocks until the
                                            // status arrives. shouldInterceptRequest runs on a
                                            // WebView worker thread, not the UI thread.
                                            int code = conn.getResponseCode();
                                            String contentType = conn.getContentType();
                                            String mimeType = "application/json";
                                            String encoding = "UTF-8";
                                            // For example, "application/json; charset=utf-8" gives
                                            // mimeType application/json and encoding utf-8. With
                                            // no charset part the encoding stays UTF-8, and with
                                            // no Content-Type at all both defaults are kept.
                                            if (contentType != null) {
                                                String[] parts = contentType.split(";");
                                                mimeType = parts[0].trim();
                                                if (parts.length > 1 && parts[1].contains("charset=")) {
                                                    encoding = parts[1].split("=")[1].trim();
                                                }
                                            }
                                            // Status codes 200–399 read the normal body and all
                                            // others read the error body, so the page still gets
                                            // the server's error payload.
                                            java.io.InputStream data = (code >= 200 && code < 400) ? conn.getInputStream() : conn.getErrorStream();
                                            Map<String, String> responseHeaders = new HashMap<>();
                                            // Only these three headers go back to the WebView.
                                            // None of the server's own response headers are
                                            // copied.
                                            responseHeaders.put("Access-Control-Allow-Origin", "*");
                                            responseHeaders.put("Access-Control-Allow-Methods", "GET, POST, OPTIONS");
                                            responseHeaders.put("Access-Control-Allow-Headers", "Content-Type, Authorization");
                                            return new WebResourceResponse(mimeType, encoding, code, conn.getResponseMessage(), responseHeaders, data);
                                        } catch (Throwable t) {
                                            // Any failure, whether a malformed URL, a timeout or
                                            // an I/O error, returns null, and the WebView then
                                            // performs the original request itself.
                                            android.util.Log.e("MainActivity", "[API Proxy] Error proxying " + path, t);
                                            return null;
                                        }
                                    }
                                }
                                // A matched /api/ path that was not proxied returns null here
                                // instead of calling super, so Capacitor's local handler never
                                // serves /api/ paths.
                                return null;
                            }
                        }
                        return super.shouldInterceptRequest(view, request);
                    }
                });
            }
        } catch (Throwable t) {
            // Ignore
        }

        // Guardia: nunca abortar onCreate por configurar el bridge.
        try {
            if (this.bridge != null && this.bridge.getWebView() != null) {
                android.webkit.WebView webView = this.bridge.getWebView();
                android.webkit.WebSettings settings = webView.getSettings();
                settings.setJavaScriptEnabled(true);
                settings.setDomStorageEnabled(true);
                settings.setDatabaseEnabled(true);
                // Permitir reproducción de audio en WebView eliminando la restricción de interacción de usuario
                settings.setMediaPlaybackRequiresUserGesture(false);
                // Passing true also removes the WebView's on-disk cache files, on top of the
                // folder purge done at startup.
                webView.clearCache(true);

                // These values are read once and captured in final locals, so the JavaScript
                // interface and the injected script see fixed values for the life of this
                // activity.
                final String versionName = readVersionName();
                final int versionCode = readVersionCode();
                final String signingSha1 = readSigningSha1();
                // Expose native app info to the web app.
                webView.addJavascriptInterface(new Object() {
                    @android.webkit.JavascriptInterface
                    public String getVersion() { return versionName; }

                    @android.webkit.JavascriptInterface
                    public int getVersionCode() { return versionCode; }

                    // For example, versionName "2.0" with versionCode 40 gives "2.0+40", the same
                    // text injected as __CYVORIA_BUILD_ID__.
                    @android.webkit.JavascriptInterface
                    public String getBuildId() { return versionName + "+" + versionCode; }

                    @android.webkit.JavascriptInterface
                    public String getSigningSha1() { return signingSha1; }

                    @android.webkit.JavascriptInterface
                    public String getAuthDiagnostics() { return CyvoriaAuthPlugin.getDiagnosticsJson(); }

                    @android.webkit.JavascriptInterface
                    public boolean isNative() { return true; }
                }, "androidBridge");

                // Inject build info into the page
                webView.post(() -> {
                    webView.evaluateJavascript(
                        "window.__CYVORIA_NATIVE__ = true;" +
                        "window.__CYVORIA_VERSION__ = '" + versionName + "';" +
                        "window.__CYVORIA_BUILD_ID__ = '" + versionName + "+" + versionCode + "';",
                        null
                    );
                    // Check if the app was launched via a deep link
                    handleDeepLink(getIntent());
                });
            }
        } catch (Throwable t) {
            // Fallo no crítico: la app sigue funcionando con defaults del WebView.
        }
    }
    
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replacing the stored intent keeps getIntent() current for code that reads it later.
        setIntent(intent);
        handleDeepLink(intent);
    }

    /**
     * Handles the cyvoria://auth deep link: extracts the auth token and hands it
     * to the web app, or stores it as pending if the web handler is not ready yet.
     */
    private void handleDeepLink(Intent intent) {
        // Launches without a data URI, such as a plain launcher tap, stop here.
        if (intent == null || intent.getData() == null) return;
        android.net.Uri data = intent.getData();
        // The query is stripped before logging, so token, email and name values never reach the
        // log.
        android.util.Log.i("MainActivity", "[DeepLink] Received URI: " + data.buildUpon().clearQuery().build().toString());
        // Expected format:
        //   cyvoria://auth?token=JWT&email=...&name=...
        boolean isCyvoriaScheme = "cyvoria".equalsIgnoreCase(data.getScheme()) && "auth".equalsIgnoreCase(data.getHost());
        boolean isIntentAuth = data.toString().contains("auth?token") || data.toString().contains("auth?idToken");
        
        if (!isCyvoriaScheme && !isIntentAuth) {
            return;
        }
        
        String token = data.getQueryParameter("token");
        String idToken = data.getQueryParameter("idToken");
        String email = data.getQueryParameter("email");
        String name  = data.getQueryParameter("name");

        // Si Android lo interpretó como un Intent Scheme y perdió los parámetros:
        if (token == null && data.toString().contains("token=")) {
            try {
                String fixedUrl = data.toString().replace("intent://", "cyvoria://");
                android.net.Uri fixedData = android.net.Uri.parse(fixedUrl);
                // The second parse only fills fields that are still null and never overwrites
                // values the first parse found.
                if (token == null) token = fixedData.getQueryParameter("token");
                if (idToken == null) idToken = fixedData.getQueryParameter("idToken");
                if (email == null) email = fixedData.getQueryParameter("email");
                if (name == null) name = fixedData.getQueryParameter("name");
            } catch (Throwable t) {}
        }

        // Prefer idToken over token
        final String authToken = idToken != null ? idToken : token;
        if (authToken == null || authToken.isEmpty()) return;
        // With no bridge or WebView the link is discarded. Nothing is kept on the native side for
        // a later attempt.
        if (bridge == null || bridge.getWebView() == null) return;

        final String authEmail = email;
        final String authName = name;
        WebView wv = bridge.getWebView();
        wv.post(() -> {
            try {
                // The payload is built with JSONObject, so its toString() is a JSON object literal
                // with quotes and backslashes in the values escaped. It is placed directly into
                // the script as the argument.
                org.json.JSONObject bundle = new org.json.JSONObject();
                bundle.put("token", authToken);
                if (authEmail != null) bundle.put("email", authEmail);
                if (authName  != null) bundle.put("name", authName);
                
                // If the page has already defined __handleNativeAuthToken, it is called at once.
                // Otherwise the payload waits on window for the page to pick up, and a second link
                // that arrives before then replaces the first.
                String jsExpression = "if (typeof window.__handleNativeAuthToken === 'function') {" +
                    "window.__handleNativeAuthToken(" + bundle.toString() + ");" +
                    "} else {" +
                    "window.__PENDING_NATIVE_AUTH_TOKEN__ = " + bundle.toString() + ";" +
                    "}";
                wv.evaluateJavascript(jsExpression, null);
            } catch (Throwable t) {
                android.util.Log.e("MainActivity", "[DeepLink] Error executing JS: " + t.getMessage());
            }
        });
    }

    @Override
    public void onPause() {
        super.onPause();
        // isFinishing tells a pause caused by finishing the activity apart from a pause caused by
        // leaving it in the background.
        CyvoriaAuthPlugin.recordNativeStage("main_activity_paused", "isFinishing=" + isFinishing());
    }

    @Override
    public void onResume() {
        super.onResume();
        CyvoriaAuthPlugin.recordNativeStage("main_activity_resumed", "isFinishing=" + isFinishing());
    }

    @Override
    public void onStop() {
        super.onStop();
        CyvoriaAuthPlugin.recordNativeStage("main_activity_stopped", "isFinishing=" + isFinishing());
    }

    /**
     * The fixed string is returned both when versionName is null and when the package lookup
     * throws.
     */
    private String readVersionName() {
        try {
            android.content.pm.PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);
            return info.versionName != null ? info.versionName : "1.3.5";
        } catch (Throwable t) {
            return "1.3.5";
        }
    }

    private int readVersionCode() {
        try {
            android.content.pm.PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);
            // On API 28+ the long code is cast to int, which keeps only its low 32 bits.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) return (int) info.getLongVersionCode();
            return info.versionCode;
        } catch (Throwable t) {
            // The fixed number is returned only when the lookup throws.
            return 19;
        }
    }

    /**
     * Returns the SHA-1 fingerprint of the APK signing certificate as a
     * colon-separated uppercase hex string. Returns null on error.
     */
    @SuppressWarnings("deprecation")
    private String readSigningSha1() {
        try {
            android.content.pm.Signature[] signatures;
            // API 28+ reads the current signers from signingInfo, while older versions use the
            // deprecated signatures array.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                android.content.pm.PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), android.content.pm.PackageManager.GET_SIGNING_CERTIFICATES);
                if (info.signingInfo == null) return null;
                signatures = info.signingInfo.getApkContentsSigners();
            } else {
                android.content.pm.PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), android.content.pm.PackageManager.GET_SIGNATURES);
                signatures = info.signatures;
            }
            // Only the first signer is hashed, even when more than one is present.
            if (signatures == null || signatures.length == 0) return null;
            java.security.MessageDigest md = java.security.MessageDigest.getInstance("SHA-1");
            byte[] digest = md.digest(signatures[0].toByteArray());
            // A SHA-1 digest is 20 bytes, giving 20 hex pairs and 19 colons, which is 59
            // characters and fits the 60-character capacity.
            StringBuilder sb = new StringBuilder(digest.length * 3);
            for (byte b : digest) {
                if (sb.length() > 0) sb.append(':');
                // For example, the bytes 0x0A and 0xFF become "0A:FF". A colon is added only
                // before pairs after the first.
                sb.append(String.format("%02X", b));
            }
            return sb.toString();
        } catch (Throwable t) {
            android.util.Log.w("Cyvoria", "Unable to read signing certificate", t);
            return null;
        }
    }

    private void purgeStaleWebCaches() {
        try {
            // The paths resolve to <dataDir>/app_webview/Default/… Other entries under app_webview
            // are left alone.
            java.io.File appDir = new java.io.File(getApplicationInfo().dataDir);
            java.io.File webKitRoot = new java.io.File(appDir, "app_webview");

            if (webKitRoot.exists()) {
                // Delete service worker, HTTP, code and GPU caches
                deleteRecursively(new java.io.File(webKitRoot, "Default/Service Worker"));
                deleteRecursively(new java.io.File(webKitRoot, "Default/Cache"));
                deleteRecursively(new java.io.File(webKitRoot, "Default/Code Cache"));
                deleteRecursively(new java.io.File(webKitRoot, "Default/GPUCache"));
            }
        } catch (Throwable ignored) {
            // Never block cold start on web-cache maintenance.
        }
    }

    /**
     * Deletion is depth-first, with children removed before the parent, because File.delete fails
     * on a directory that is not empty. A failed delete is not reported.
     */
    private void deleteRecursively(java.io.File target) {
        try {
            if (target == null || !target.exists()) return;
            java.io.File[] children = target.listFiles();
            if (children != null) {
                for (java.io.File child : children) {
                    deleteRecursively(child);
                }
            }
            target.delete();
        } catch (Throwable ignored) {
            // Best-effort cleanup only.
        }
    }
}
