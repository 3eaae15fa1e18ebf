package com.cyvoria.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.webkit.WebResourceResponse;

import androidx.lifecycle.Lifecycle;
import androidx.media3.session.MediaController;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start (stubs/start runs it): launches MainActivity in Robolectric, the Android host here,
 * then reads the web page's part and Android's as lines on standard input until it ends. The
 * line forms are in README.md. Prints each reply, rejection, event, script and started activity.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    private final Map<String, String> listeners = new HashMap<>();
    private final Map<String, String> calls = new HashMap<>();
    private Host host;
    private MediaController mediaController;

    public static void main(String[] args) {
        // Robolectric loads this class anew in its sandbox: the launching URI goes by property.
        if (args.length > 0) System.setProperty("cyvoria.start.uri", args[0]);
        Result result = JUnitCore.runClasses(Start.class);
        result.getFailures().forEach(failure -> System.err.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        MusicApiServer api = MusicApiServer.start();
        System.out.println("music API stand-in: " + api.baseUrl + " (${API} in a line stands for it)");
        String uri = System.getProperty("cyvoria.start.uri");
        host = Host.launch(uri != null ? new Intent(Intent.ACTION_VIEW, Uri.parse(uri)) : null);
        print();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null; ) {
            line = line.trim().replace("${API}", api.baseUrl);
            if (line.isEmpty() || line.startsWith("#")) continue;
            System.out.println("> " + line);
            try {
                String[] parts = line.split("\\s+", 2);
                perform(parts[0], parts.length > 1 ? parts[1] : "");
            } catch (Exception e) {
                System.out.println("error: " + e);
            }
            print();
        }
    }

    private void perform(String word, String rest) throws Exception {
        String[] args = rest.split("\\s+");
        switch (word) {
            case "listen":
                String id = host.send(args[0], "addListener", new JSONObject().put("eventName", args[1]));
                listeners.put(id, args[0] + "." + args[1]);
                break;
            case "open":
                host.controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(rest)));
                host.settle();
                break;
            case "lifecycle":
                lifecycle(args[0]);
                break;
            case "request":
                request(args[0], Uri.parse(args[1]));
                break;
            case "account":
                if (args[0].matches("none|dismiss|silent")) {
                    GoogleSignInStandIn.mode(GoogleSignInStandIn.Mode.valueOf(args[0].toUpperCase()));
                } else {
                    GoogleSignInStandIn.account(args[0], rest.substring(args[0].length()).trim());
                }
                break;
            case "controller":
                controller(args[0]);
                break;
            // App time moves only on a wait line; other lines settle the loopers without advancing
            // the clock, unlike a device, where time runs on its own.
            case "wait":
                host.advance(Long.parseLong(args[0]));
                break;
            default:
                if (word.startsWith("androidBridge.")) {
                    System.out.println("returned: " + host.androidBridge(word.substring("androidBridge.".length())));
                } else if (word.contains(".")) {
                    String[] target = word.split("\\.", 2);
                    calls.put(host.send(target[0], target[1], new JSONObject(rest.isEmpty() ? "{}" : rest)), word);
                } else {
                    System.out.println("unknown line: " + word);
                }
        }
    }

    private void request(String method, Uri url) throws Exception {
        WebResourceResponse response = host.request(method, url);
        if (response == null) {
            System.out.println("to the network: " + method + " " + url);
            return;
        }
        System.out.println("response " + response.getStatusCode() + " " + response.getReasonPhrase() + " "
            + response.getMimeType() + "; charset=" + response.getEncoding() + " headers=" + response.getResponseHeaders());
        if (response.getData() != null) {
            System.out.println(new String(response.getData().readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    /** A Media3 controller outside the app (a headset, the notification) on the service's session. */
    private void controller(String command) throws Exception {
        if (mediaController == null) {
            mediaController = host.connectMediaController();
        }
        switch (command) {
            case "play": mediaController.play(); break;
            case "pause": mediaController.pause(); break;
            case "next": mediaController.seekToNext(); break;
            default: System.out.println("unknown controller command: " + command);
        }
        host.settle();
        System.out.println("controller: playing=" + mediaController.isPlaying() + " playWhenReady="
            + mediaController.getPlayWhenReady() + " index=" + mediaController.getCurrentMediaItemIndex());
    }

    private void lifecycle(String step) {
        Lifecycle.State state = host.activity.getLifecycle().getCurrentState();
        switch (step) {
            case "pause":
                host.controller.pause();
                break;
            case "stop":
                if (state == Lifecycle.State.RESUMED) host.controller.pause();
                host.controller.stop();
                break;
            case "resume":
                if (state == Lifecycle.State.CREATED) host.controller.restart();
                host.controller.resume();
                break;
            default:
                System.out.println("unknown lifecycle step: " + step);
        }
        host.settle();
    }

    private void print() throws Exception {
        List<String> scripts = host.newScripts();
        for (String script : scripts) {
            List<JSONObject> replies = Host.replies(List.of(script));
            if (replies.isEmpty()) {
                System.out.println("script: " + script);
                continue;
            }
            JSONObject reply = replies.get(0);
            String id = reply.optString("callbackId");
            if (listeners.containsKey(id)) {
                System.out.println("event " + listeners.get(id) + " " + reply.opt("data"));
            } else if (reply.optBoolean("success")) {
                System.out.println("reply " + calls.get(id) + " " + reply.opt("data"));
            } else {
                JSONObject error = reply.optJSONObject("error");
                System.out.println("rejected " + calls.get(id) + ": " + error.optString("message")
                    + " code=" + error.opt("code") + " data=" + error.opt("data"));
            }
        }
        Intent started;
        // Robolectric only records activities the app starts and launches none of them, so they
        // are printed here and the app never sees them open or return a result.
        while ((started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            System.out.println("activity started: " + started.toUri(0));
        }
    }
}
