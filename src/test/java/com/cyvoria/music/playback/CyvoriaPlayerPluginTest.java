/*
 * Robolectric tests for CyvoriaPlayerPlugin, run against a local MusicApiServer started before
 * each launch and stopped after the Host is closed. App time only moves through host.advance, so
 * waitFor polls getPlaybackState in 100 ms steps. Events arrive as replies to the callback id that
 * an addListener send returns. Tests that reach the player from outside do so through a
 * MediaController from connectMediaController. Catalog tracks come from api.track by id, so queue
 * contents and refills depend on that catalog.
 */
package com.cyvoria.music.playback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.NotificationManager;

import androidx.media3.session.MediaController;

import com.cyvoria.stubs.Host;
import com.cyvoria.stubs.MusicApiServer;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CyvoriaPlayerPluginTest {
    private MusicApiServer api;
    private Host host;

    @Before
    public void launch() {
        api = MusicApiServer.start();
        host = Host.launch(null);
    }

    @After
    public void close() {
        host.close();
        api.stop();
    }

    private JSONObject call(String method, String options) {
        return host.call("CyvoriaPlayer", method, options);
    }

    private JSONObject state() {
        return call("getPlaybackState", "{}").optJSONObject("data");
    }

    /**
     * Returns the listener's callback id; each event the plugin emits for that name becomes
     * another reply to it.
     */
    private String listen(String event) throws Exception {
        return host.send("CyvoriaPlayer", "addListener", new JSONObject().put("eventName", event));
    }

    private List<JSONObject> events(String listener) throws Exception {
        List<JSONObject> data = new ArrayList<>();
        for (JSONObject reply : host.repliesTo(listener)) data.add(reply.getJSONObject("data"));
        return data;
    }

    /** Plays catalog tracks as a queue, at index, with an optional user id; "x" is a track with no stream. */
    private void play(int index, String userUid, String... ids) throws Exception {
        JSONArray queue = new JSONArray();
        // The x track has only an id and a title, with none of the stream fields a catalog track
        // carries.
        for (String id : ids) queue.put("x".equals(id) ? new JSONObject().put("id", "x").put("title", "No Stream") : api.track(id));
        JSONObject options = new JSONObject().put("queue", queue).put("index", index);
        if (userUid != null) options.put("userUid", userUid);
        assertTrue(host.call("CyvoriaPlayer", "playTrack", options.toString()).getBoolean("success"));
    }

    /** Lets app time pass until the condition holds, for at most ten seconds. */
    private void waitFor(BooleanSupplier condition) {
        // 100 steps of 100 ms give at most ten seconds of app time; the condition is asserted once
        // more after the loop.
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) host.advance(100);
        assertTrue(condition.getAsBoolean());
    }

    private boolean playing() {
        return state().optBoolean("isPlaying");
    }

    private List<String> queueIds(JSONObject state) throws Exception {
        List<String> ids = new ArrayList<>();
        JSONArray queue = state.getJSONArray("queue");
        for (int i = 0; i < queue.length(); i++) ids.add(queue.getJSONObject(i).optString("id"));
        return ids;
    }

    @Test
    public void runtimeInfoReportsTheBuild() throws Exception {
        JSONObject info = call("getRuntimeInfo", "{}").getJSONObject("data");
        assertEquals(23, info.getInt("versionCode"));
        assertEquals("build-20261101-r23", info.getString("buildId"));
    }

    @Test
    public void playTrackPlaysTheQueueAndSendsEvents() throws Exception {
        String track = listen("onTrackChanged");
        String queue = listen("onQueueChanged");
        String status = listen("onPlaybackStateChanged");
        String progress = listen("onProgress");
        // Index 1 of t1, t3, t6 starts on t3.
        play(1, "user-42", "t1", "t3", "t6");
        waitFor(this::playing);
        // One more second lets progress ticks accumulate past 500 ms; the 4000 ms duration is the
        // length of the catalog stream.
        host.advance(1000);

        assertEquals("t3", events(track).get(0).getJSONObject("track").getString("id"));
        assertEquals(1, events(track).get(0).getInt("index"));
        assertEquals(3, events(queue).get(0).getJSONArray("queue").length());
        assertTrue(events(status).stream().anyMatch(e -> "playing".equals(e.optString("status"))));
        List<JSONObject> ticks = events(progress);
        assertTrue(ticks.get(ticks.size() - 1).getLong("positionMs") > 500);
        assertEquals(4000, ticks.get(ticks.size() - 1).getLong("durationMs"));
    }

    @Test
    public void playTrackRejectsNothingUsableAndFallsBackToTheFirstIndex() throws Exception {
        // An empty queue with no track is rejected with this message.
        JSONObject rejected = call("playTrack", "{\"queue\":[]}");
        assertFalse(rejected.getBoolean("success"));
        assertEquals("Must provide track or non-empty queue", rejected.getJSONObject("error").getString("message"));

        // Index 5 is out of range for three tracks, so playback starts at index 0.
        play(5, null, "t1", "t3", "t6");
        assertEquals(0, state().getInt("currentIndex"));
        assertEquals("t1", state().getJSONObject("currentTrack").getString("id"));
    }

    @Test
    public void transportControlsThePlayer() throws Exception {
        // The track without a stream stays in the queue but has no player item.
        play(2, null, "t1", "x", "t3", "t6");
        waitFor(this::playing);
        call("pause", "{}");
        assertFalse(playing());
        call("play", "{}");
        waitFor(this::playing);
        // Indexes count the queue, x included: next from t3 at 2 goes to t6 at 3.
        call("next", "{}");
        assertEquals(3, state().getInt("currentIndex"));
        assertEquals("t6", state().getJSONObject("currentTrack").getString("id"));
        call("previous", "{}");
        assertEquals(2, state().getInt("currentIndex"));
    }

    @Test
    public void seekToTakesSecondsOrMillisecondsAndPreviousRestartsPastThreeSeconds() throws Exception {
        play(1, null, "t1", "t3", "t6");
        call("pause", "{}");
        // position is in seconds, so 2.5 gives 2500 ms; when positionMs is also given, it wins
        // over position.
        call("seekTo", "{\"position\":2.5}");
        assertEquals(2500, state().getLong("currentPosition"));
        call("seekTo", "{\"position\":1,\"positionMs\":3500}");
        assertEquals(3500, state().getLong("currentPosition"));
        // At 3500 ms, past three seconds, previous restarts the same track instead of moving back.
        call("previous", "{}");
        assertEquals(1, state().getInt("currentIndex"));
        assertEquals(0, state().getLong("currentPosition"));
    }

    @Test
    public void setVolumeIsClamped() throws Exception {
        play(0, null, "t1");
        MediaController controller = host.connectMediaController();
        // 1.4 is clamped to 1 and -0.2 to 0; settle lets the controller receive each change.
        call("setVolume", "{\"volume\":1.4}");
        host.settle();
        assertEquals(1f, controller.getVolume(), 0f);
        call("setVolume", "{\"volume\":-0.2}");
        host.settle();
        assertEquals(0f, controller.getVolume(), 0f);
    }

    @Test
    public void queueEditingSparesTheCurrentTrackAndSyncsOnItsId() throws Exception {
        play(2, null, "t1", "x", "t3", "t6", "t7", "t8", "t2");
        // The queue becomes t1, x, t3, t6, t7, t8, t2, t5; removing index 2, the current t3, is
        // refused, then x and t1 go.
        call("addToQueue", "{\"track\":" + api.track("t5") + "}");
        call("removeFromQueue", "{\"index\":2}");
        call("removeFromQueue", "{\"index\":1}");
        call("removeFromQueue", "{\"index\":0}");
        assertEquals(List.of("t3", "t6", "t7", "t8", "t2", "t5"), queueIds(state()));

        // The current track (t3) is found at 1 in the new queue: t4 comes before it and t2 after
        // it in the player too.
        call("setQueue", "{\"queue\":[" + api.track("t4") + "," + api.track("t3") + "," + api.track("t2") + "]}");
        assertEquals(List.of("t4", "t3", "t2"), queueIds(state()));
        MediaController player = host.connectMediaController();
        assertEquals(List.of("t4", "t3", "t2"), List.of(player.getMediaItemAt(0).mediaId,
            player.getMediaItemAt(1).mediaId, player.getMediaItemAt(2).mediaId));
        assertEquals("t3", player.getCurrentMediaItem().mediaId);

        // Changes both the plugin's index and the player's current item; a call without an index
        // is rejected.
        call("playTrackAtIndex", "{\"index\":0}");
        assertEquals(0, state().getInt("currentIndex"));
        host.settle();
        assertEquals("t4", player.getCurrentMediaItem().mediaId);
        assertEquals("Index required", call("playTrackAtIndex", "{}").getJSONObject("error").getString("message"));
    }

    @Test
    public void playbackStateHoldsTheQueue() throws Exception {
        // Before anything plays, the queue is empty rather than absent.
        assertEquals(0, state().getJSONArray("queue").length());
        play(1, null, "t1", "t3", "t6");
        JSONObject state = state();
        // Only the first three are checked, since a refill may append more.
        assertEquals(List.of("t1", "t3", "t6"), queueIds(state).subList(0, 3));
        assertEquals("t3", state.getJSONObject("currentTrack").getString("id"));
    }

    @Test
    public void fewerThanFourFollowingTracksAreRefilledFromTheApi() throws Exception {
        // From index 0 of five tracks, four follow, so no refill happens and the length stays 5.
        play(0, null, "t1", "t2", "t3", "t4", "t6");
        waitFor(this::playing);
        host.advance(500);
        assertEquals(5, state().getJSONArray("queue").length());

        // From index 1 of three only one track follows, which triggers a refill.
        play(1, null, "t1", "t2", "t3");
        waitFor(() -> state().optJSONArray("queue").length() > 3);
        // Seed t2 (Luma, synthwave, en): the same artist and genre first, the seed left out.
        assertEquals(List.of("t1", "t2", "t3", "t1", "t5", "t6", "t8"), queueIds(state()));
    }

    @Test
    public void eachNewTrackIsReportedWithTheUserOrApkListener() throws Exception {
        // Without userUid the report is made as apk_listener; with one, that id is used and the
        // catalog title is sent along.
        play(0, null, "t1");
        waitFor(() -> api.reports.size() == 1);
        play(0, "user-42", "t2");
        waitFor(() -> api.reports.size() == 2);
        assertEquals("apk_listener", api.reports.get(0).getString("identifier"));
        assertEquals("t1", api.reports.get(0).getString("trackId"));
        assertEquals("user-42", api.reports.get(1).getString("identifier"));
        assertEquals("Night Drive", api.reports.get(1).getString("trackTitle"));
    }

    @Test
    public void controllersOutsideTheAppDriveTheSamePlayer() throws Exception {
        play(0, null, "t1", "t2");
        waitFor(this::playing);
        // Pausing and playing through the outside controller changes the state the plugin reports,
        // so both drive the same player.
        MediaController controller = host.connectMediaController();
        controller.pause();
        host.settle();
        assertFalse(playing());
        controller.play();
        waitFor(this::playing);
        NotificationManager notifications = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
        // The playback notification channel exists once playback has started.
        assertNotNull(notifications.getNotificationChannel("cyvoria_playback_channel"));
    }
}
