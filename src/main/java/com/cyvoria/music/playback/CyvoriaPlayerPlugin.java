/*
 * Exposes the native playback service to JavaScript as a Capacitor plugin, and forwards the
 * service's callbacks back as plugin events. On load the plugin registers itself as the service's
 * static event listener and then starts the service. Each control method looks up the service
 * singleton at call time instead of keeping a reference. Only playTrack waits for a missing
 * service, polling on the main thread until the service appears or a retry limit is reached. Queue
 * arrays become lists of JSONObject before they reach the service, and the listener callbacks turn
 * service data back into JSObject payloads.
 */
package com.cyvoria.music.playback;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Bridges JavaScript calls to the CyvoriaPlaybackService singleton and re-emits that service's
 * playback events to JavaScript listeners. Control methods resolve even when no service instance
 * exists yet; the call then does nothing.
 */
@CapacitorPlugin(name = "CyvoriaPlayer")
public class CyvoriaPlayerPlugin extends Plugin implements CyvoriaPlaybackService.PlaybackEventListener {
    private static final String TAG = "CyvoriaPlayerPlugin";

    @Override
    public void load() {
        super.load();
        Log.i(TAG, "Loading CyvoriaPlayerPlugin...");
        // The listener is registered before the service is started, so no event the service sends
        // after it starts can find the listener unset.
        CyvoriaPlaybackService.setEventListener(this);
        ensureServiceStarted();
    }

    /**
     * Called on load and again by every playTrack. Asking a running service to start does not
     * create a second instance; it only delivers another start command.
     */
    private void ensureServiceStarted() {
        Context context = getContext();
        if (context != null) {
            Intent intent = new Intent(context, CyvoriaPlaybackService.class);
            // Android can refuse startService, for example when the app may not start background
            // services. The failure is only logged as a warning.
            try {
                context.startService(intent);
            } catch (Exception e) {
                Log.w(TAG, "CyvoriaPlaybackService startService notice: " + e.getMessage());
            }
        }
    }

    @PluginMethod
    public void getRuntimeInfo(PluginCall call) {
        // These are fixed values written into the plugin, not values read from the package, so
        // they must be edited by hand to match a new build.
        JSObject ret = new JSObject();
        ret.put("isNative", true);
        ret.put("platform", "android");
        ret.put("isNativeApp", true);
        ret.put("appId", "com.cyvoria.music");
        ret.put("appName", "Cyvoria");
        ret.put("version", "1.3.9");
        ret.put("versionName", "1.3.9");
        ret.put("versionCode", 23);
        ret.put("buildId", "build-20261101-r23");
        ret.put("pluginLoaded", true);
        call.resolve(ret);
    }

    @PluginMethod
    public void playTrack(PluginCall call) {
        ensureServiceStarted();
        JSObject track = call.getObject("track");
        JSArray queueArray = call.getArray("queue");
        // When index is absent it defaults to 0, so the queue starts at its first entry.
        Integer startIndex = call.getInt("index", 0);
        String userUid = call.getString("userUid");

        // Either input on its own is enough. A null track with a one-item queue passes, but a null
        // track with an empty queue is rejected.
        if (track == null && (queueArray == null || queueArray.length() == 0)) {
            call.reject("Must provide track or non-empty queue");
            return;
        }

        CyvoriaPlaybackService service = CyvoriaPlaybackService.getInstance();
        if (service == null) {
            // Service might still be initializing, wait up to 1.5s (15 * 100ms)
            waitForServiceAndPlay(call, track, queueArray, startIndex, userUid, 0);
        } else {
            // A null userUid leaves in place whatever user ID the service already holds.
            if (userUid != null) {
                service.setCurrentUserId(userUid);
            }
            executePlay(service, track, queueArray, startIndex);
            // Resolving here does not mean playback has begun, because executePlay only posts the
            // work to the main thread.
            call.resolve();
        }
    }

    /**
     * Keeps the call open and checks the singleton every 100 ms on the main looper. Starting from
     * retryCount 0, it checks 16 times in all before it rejects, about 1.5 s after the first
     * check.
     */
    private void waitForServiceAndPlay(PluginCall call, JSObject trackJson, JSArray queueJsonArray, int startIndex, String userUid, int retryCount) {
        CyvoriaPlaybackService service = CyvoriaPlaybackService.getInstance();
        if (service != null) {
            if (userUid != null) {
                service.setCurrentUserId(userUid);
            }
            executePlay(service, trackJson, queueJsonArray, startIndex);
            call.resolve();
        } else if (retryCount < 15) {
            new Handler(Looper.getMainLooper()).postDelayed(() -> {
                waitForServiceAndPlay(call, trackJson, queueJsonArray, startIndex, userUid, retryCount + 1);
            }, 100);
        } else {
            Log.e(TAG, "CyvoriaPlaybackService did not initialize within timeout");
            call.reject("Playback service not yet initialized");
        }
    }

    /**
     * Entries that cannot be read as JSON objects are skipped silently, and each skip moves later
     * entries down one position relative to startIndex. For example, with [trackA, 7, trackB],
     * trackB ends up at position 1.
     */
    private void executePlay(CyvoriaPlaybackService service, JSObject trackJson, JSArray queueJsonArray, int startIndex) {
        List<JSONObject> jsonObjects = new ArrayList<>();
        if (queueJsonArray != null) {
            for (int i = 0; i < queueJsonArray.length(); i++) {
                try {
                    jsonObjects.add(queueJsonArray.getJSONObject(i));
                } catch (Exception ignored) {}
            }
        }
        // The service's playTrack always runs on the main thread, whichever thread the plugin call
        // arrived on.
        new Handler(Looper.getMainLooper()).post(() -> {
            service.playTrack(trackJson, jsonObjects, startIndex);
        });
    }

    @PluginMethod
    public void play(PluginCall call) {
        CyvoriaPlaybackService service = CyvoriaPlaybackService.getInstance();
        if (service != null) {
            service.resume();
        }
        call.resolve();
    }

    @PluginMethod
    public void pause(PluginCall call) {
        CyvoriaPlaybackService service = CyvoriaPlaybackService.getInstance();
        if (service != null) {
            service.pause();
        }
        call.resolve();
    }

    @PluginMethod
    public void seekTo(PluginCall call) {
        Double position = call.getDouble("position");
        // getLong only takes values parsed as Long, and JSON parses a millisecond count as Integer.
        Long positionMs = call.getData().has("positionMs") ? call.getData().optLong("positionMs") : null;
        long targetMs = 0;
        // positionMs takes precedence when both fields are sent. A positionMs value that optLong
        // cannot read as a number becomes 0.
        if (positionMs != null) {
            targetMs = positionMs;
        } else if (position != null) {
            // position is in seconds and the cast truncates, so 12.3456 becomes 12345 ms. If
            // neither field is sent, the seek goes to 0.
            targetMs = (long)(position * 1000);
        }
        CyvoriaPlaybackService service = CyvoriaPlaybackService.getInstance();
        if (service != null) {
            service.seekTo(targetMs);
        }
        call.resolve();
    }

    @PluginMethod
    public void next(PluginCall call) {
        CyvoriaPlaybackService service = CyvoriaPlaybackService.getInstance();
        if (service != null) {
            service.next();
        }
        call.resolve();
    }

    @PluginMethod
    public void previous(PluginCall call) {
        CyvoriaPlaybackService service = CyvoriaPlaybackService.getInstance();
        if (service != null) {
            service.previous();
        }
        call.resolve();
    }

    @PluginMethod
    public void setVolume(PluginCall call) {
        // A missing volume becomes 1.0. The value is narrowed to float, and it is not
        // range-checked here.
        Double volume = call.getDouble("volume", 1.0);
        CyvoriaPlaybackService service = CyvoriaPlaybackService.getInstance();
        if (service != null) {
            service.setVolume(volume.floatValue());
        }
        call.resolve();
    }

    @PluginMethod
    public void playTrackAtIndex(PluginCall call) {
        Integer index = call.getInt("index");
        // Both a missing index and one that is not read as an integer arrive here as null and are
        // rejected before the service is used.
        if (index == null) {
            call.reject("Index required");
            return;
        }
        CyvoriaPlaybackService service = CyvoriaPlaybackService.getInstance();
        if (service != null) {
            service.playTrackAtIndex(index);
        }
        call.resolve();
    }

    @PluginMethod
    public void addToQueue(PluginCall call) {
        JSObject track = call.getObject("track");
        if (track == null) {
            call.reject("Track required");
            return;
        }
        CyvoriaPlaybackService service = CyvoriaPlaybackService.getInstance();
        if (service != null) {
            service.addToQueue(track);
        }
        call.resolve();
    }

    @PluginMethod
    public void removeFromQueue(PluginCall call) {
        Integer index = call.getInt("index");
        if (index == null) {
            call.reject("Index required");
            return;
        }
        CyvoriaPlaybackService service = CyvoriaPlaybackService.getInstance();
        if (service != null) {
            service.removeFromQueue(index);
        }
        call.resolve();
    }

    @PluginMethod
    public void setQueue(PluginCall call) {
        JSArray queueArray = call.getArray("queue");
        // Only a missing queue is rejected. An empty array passes and reaches the service as an
        // empty list.
        if (queueArray == null) {
            call.reject("Queue array required");
            return;
        }
        CyvoriaPlaybackService service = CyvoriaPlaybackService.getInstance();
        if (service != null) {
            // Entries are converted only when a service exists, and unreadable entries are dropped
            // in the same way as in executePlay.
            List<JSONObject> jsonObjects = new ArrayList<>();
            for (int i = 0; i < queueArray.length(); i++) {
                try {
                    jsonObjects.add(queueArray.getJSONObject(i));
                } catch (Exception ignored) {}
            }
            service.updateUpcomingQueue(jsonObjects);
        }
        call.resolve();
    }

    @PluginMethod
    public void getPlaybackState(PluginCall call) {
        CyvoriaPlaybackService service = CyvoriaPlaybackService.getInstance();
        if (service != null) {
            JSONObject state = service.getCurrentState();
            // If the conversion throws, or if there is no service, the call still resolves, with a
            // not-playing idle state instead of a rejection.
            try {
                JSObject ret = JSObject.fromJSONObject(state);
                call.resolve(ret);
                return;
            } catch (Exception ignored) {}
        }
        JSObject defaultState = new JSObject();
        defaultState.put("isPlaying", false);
        defaultState.put("status", "idle");
        call.resolve(defaultState);
    }

    // --- PlaybackEventListener implementation ---

    @Override
    public void onTrackChanged(JSONObject trackJson, int index) {
        // If the track fails to convert, the error is logged and the event is dropped, so
        // JavaScript receives nothing for that change.
        try {
            JSObject data = new JSObject();
            data.put("track", JSObject.fromJSONObject(trackJson));
            data.put("index", index);
            notifyListeners("onTrackChanged", data);
        } catch (Exception e) {
            Log.e(TAG, "Error emitting onTrackChanged: " + e.getMessage());
        }
    }

    @Override
    public void onPlaybackStateChanged(String status, boolean isPlaying) {
        JSObject data = new JSObject();
        data.put("status", status);
        data.put("isPlaying", isPlaying);
        notifyListeners("onPlaybackStateChanged", data);
    }

    @Override
    public void onProgress(long currentPositionMs, long durationMs, long bufferedMs) {
        JSObject data = new JSObject();
        // Times are sent in seconds and also as raw milliseconds. For example, 90500 ms played of
        // 180000 gives currentTime 90.5 and duration 180.0. bufferedMs is sent only in seconds.
        data.put("currentTime", currentPositionMs / 1000.0);
        data.put("duration", durationMs / 1000.0);
        data.put("bufferedTime", bufferedMs / 1000.0);
        data.put("positionMs", currentPositionMs);
        data.put("durationMs", durationMs);
        notifyListeners("onProgress", data);
    }

    @Override
    public void onQueueChanged(List<JSONObject> queue) {
        try {
            JSObject data = new JSObject();
            JSONArray array = new JSONArray();
            // The service's JSONObject instances go into the array as they are, in list order. Any
            // exception while building or sending the payload drops the whole event.
            for (JSONObject json : queue) {
                array.put(json);
            }
            data.put("queue", array);
            notifyListeners("onQueueChanged", data);
        } catch (Exception e) {
            Log.e(TAG, "Error emitting onQueueChanged: " + e.getMessage());
        }
    }
}
