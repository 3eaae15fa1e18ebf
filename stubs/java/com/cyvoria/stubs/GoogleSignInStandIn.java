package com.cyvoria.stubs;

import android.content.Context;
import android.net.Uri;
import android.os.CancellationSignal;
import android.util.Base64;

import androidx.credentials.ClearCredentialStateRequest;
import androidx.credentials.CreateCredentialRequest;
import androidx.credentials.CreateCredentialResponse;
import androidx.credentials.CredentialManagerCallback;
import androidx.credentials.CredentialOption;
import androidx.credentials.CredentialProvider;
import androidx.credentials.GetCredentialRequest;
import androidx.credentials.GetCredentialResponse;
import androidx.credentials.exceptions.ClearCredentialException;
import androidx.credentials.exceptions.CreateCredentialException;
import androidx.credentials.exceptions.CreateCredentialUnsupportedException;
import androidx.credentials.exceptions.GetCredentialCancellationException;
import androidx.credentials.exceptions.GetCredentialException;
import androidx.credentials.exceptions.NoCredentialException;

import com.google.android.libraries.identity.googleid.GetGoogleIdOption;
import com.google.android.libraries.identity.googleid.GetSignInWithGoogleOption;
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Executor;

import org.json.JSONObject;

/**
 * Stand-in for Google sign-in (Play Services' Credential Manager provider), for the start and the
 * tests, which install it the way a provider's manifest entry would (Host): androidx.credentials
 * finds it and hands it each request. It answers a Google ID-token credential for the account the
 * run gives it (an unsigned JWT for the request's client id), no credential when it has none or
 * when a returning-user request finds no account that signed in here before, a cancellation when
 * the user dismisses the sheet, and nothing at all when it is silent. Sign-in is no service here.
 */
public class GoogleSignInStandIn implements CredentialProvider {
    public enum Mode { ACCOUNT, NONE, DISMISS, SILENT }

    private static Mode mode = Mode.NONE;
    private static String email;
    private static String name;
    private static final Set<String> authorized = new HashSet<>();
    /** The requests handed to it: each shows the user a sheet. */
    public static int requests;

    public GoogleSignInStandIn(Context context) {}

    /** The account on the device; the user picks it when the sheet shows. */
    public static void account(String accountEmail, String displayName) {
        mode = Mode.ACCOUNT;
        email = accountEmail;
        name = displayName;
    }

    /** No account, a user who dismisses the sheet, or a provider that never answers. */
    public static void mode(Mode next) {
        mode = next;
    }

    public static void reset() {
        mode = Mode.NONE;
        authorized.clear();
        requests = 0;
    }

    @Override
    public boolean isAvailableOnDevice() {
        return true;
    }

    @Override
    public void onGetCredential(Context context, GetCredentialRequest request, CancellationSignal cancellationSignal,
            Executor executor, CredentialManagerCallback<GetCredentialResponse, GetCredentialException> callback) {
        requests++;
        if (mode == Mode.SILENT) return;
        GetCredentialException error = null;
        GetCredentialResponse response = null;
        if (mode == Mode.DISMISS) {
            error = new GetCredentialCancellationException("The user dismissed the account sheet.");
        } else {
            for (CredentialOption option : request.getCredentialOptions()) {
                String clientId = null;
                String nonce = null;
                boolean authorizedOnly = false;
                if (option instanceof GetGoogleIdOption) {
                    clientId = ((GetGoogleIdOption) option).getServerClientId();
                    nonce = ((GetGoogleIdOption) option).getNonce();
                    authorizedOnly = ((GetGoogleIdOption) option).getFilterByAuthorizedAccounts();
                } else if (option instanceof GetSignInWithGoogleOption) {
                    clientId = ((GetSignInWithGoogleOption) option).getServerClientId();
                    nonce = ((GetSignInWithGoogleOption) option).getNonce();
                }
                if (clientId != null && mode == Mode.ACCOUNT && (!authorizedOnly || authorized.contains(email))) {
                    authorized.add(email);
                    response = new GetCredentialResponse(new GoogleIdTokenCredential.Builder()
                        .setId(email).setDisplayName(name).setIdToken(idToken(clientId, nonce))
                        .setProfilePictureUri(Uri.parse("https://photos.example/" + hash(email) + ".png")).build());
                    break;
                }
            }
            if (response == null) error = new NoCredentialException("No Google account matches the request.");
        }
        GetCredentialResponse result = response;
        GetCredentialException failure = error;
        executor.execute(() -> {
            if (cancellationSignal != null && cancellationSignal.isCanceled()) return;
            if (failure != null) callback.onError(failure); else callback.onResult(result);
        });
    }

    @Override
    public void onClearCredential(ClearCredentialStateRequest request, CancellationSignal cancellationSignal,
            Executor executor, CredentialManagerCallback<Void, ClearCredentialException> callback) {
        executor.execute(() -> callback.onResult(null));
    }

    @Override
    public void onCreateCredential(Context context, CreateCredentialRequest request, CancellationSignal cancellationSignal,
            Executor executor, CredentialManagerCallback<CreateCredentialResponse, CreateCredentialException> callback) {
        executor.execute(() -> callback.onError(new CreateCredentialUnsupportedException("Google sign-in creates no credential.")));
    }

    private static String idToken(String audience, String nonce) {
        long now = System.currentTimeMillis() / 1000;
        JSONObject claims = new JSONObject();
        try {
            claims.put("iss", "https://accounts.google.com").put("aud", audience).put("sub", hash(email))
                .put("email", email).put("email_verified", true).put("name", name)
                .put("iat", now).put("exp", now + 3600);
            if (nonce != null) claims.put("nonce", nonce);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        return base64Url("{\"alg\":\"none\",\"typ\":\"JWT\"}") + "." + base64Url(claims.toString()) + ".";
    }

    private static String base64Url(String text) {
        return Base64.encodeToString(text.getBytes(StandardCharsets.UTF_8), Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
    }

    private static String hash(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.substring(0, 20);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
