/*
 * Streams a queue of JSON-described tracks in the background through an ExoPlayer wrapped in a
 * MediaSession, and reports what happens to a single static listener. trackList holds every queued
 * track, while the player holds items only for tracks whose streamUrl starts with "http", in the
 * same order. playerIndexOf and listIndexOf translate between the two lists, so every queue edit
 * must change both together. Every method of the public playback API runs its work on the main
 * looper, reposting itself when called from another thread. Player callbacks turn Media3 events
 * into state strings, track and queue events, and 500 ms progress ticks. Track transitions also
 * start worker threads that report the play and, when few tracks remain, fetch recommendations
 * that are appended to the queue.
 */
package com.cyvoria.music.playback;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.media3.common.AudioAttributes;
import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.common.MediaMetadata;
import androidx.media3.common.MimeTypes;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.datasource.DefaultDataSource;
import androidx.media3.datasource.okhttp.OkHttpDataSource;
import androidx.media3.exoplayer.DefaultLoadControl;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;
import androidx.media3.extractor.DefaultExtractorsFactory;
import androidx.media3.extractor.mp4.Mp4Extractor;
import androidx.media3.session.MediaSession;
import androidx.media3.session.MediaSessionService;

import com.cyvoria.music.MusicApi;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Cyvoria Background Audio Playback Service
 *
 * Uses Media3 ExoPlayer + MediaSession to stream audio in the background.
 */
public class CyvoriaPlaybackService extends MediaSessionService {

    private static final String TAG = "CyvoriaPlaybackService";
    /**
     * Channel registered by createNotificationChannel on API 26 and later; the system keeps
     * channel settings by this ID, so changing it creates a separate channel.
     */
    private static final String NOTIFICATION_CHANNEL_ID = "cyvoria_playback_channel";

    /**
     * Receives playback events emitted by the service.
     */
    public interface PlaybackEventListener {
        /**
         * durationMs is 0 rather than negative while the player does not know the length, because
         * every caller maps non-positive durations to 0.
         */
        void onProgress(long currentMs, long durationMs, long bufferedMs);
        /**
         * state is one of "buffering", "playing", "paused", "ended", "idle" or "error"; isPlaying
         * carries the caller's effective playing flag, which can be true while buffering.
         */
        void onPlaybackStateChanged(String state, boolean isPlaying);
        /**
         * index is the track's position in trackList, not in the player's item list, which can be
         * shorter.
         */
        void onTrackChanged(JSONObject track, int index);
        /**
         * The list is always a fresh copy of trackList, but its JSONObject entries are the same
         * objects the service holds.
         */
        void onQueueChanged(List<JSONObject> queue);
    }

    /**
     * Static, so a listener registered before the service exists still receives events; only one
     * listener is kept, and null silences every event.
     */
    private static PlaybackEventListener eventListener;

    /**
     * Replaces any previous listener; its callbacks run on the main looper, where the player
     * callbacks, the progress loop and the reposted API calls all run.
     */
    public static void setEventListener(PlaybackEventListener listener) {
        eventListener = listener;
    }

    // ─── Singleton instance ──────────────────────────────────────────────
    private static CyvoriaPlaybackService instance;
    /**
     * Used by the public API to repost calls made off the main thread; onDestroy drops whatever is
     * still queued here.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private ExoPlayer player;
    private MediaSession mediaSession;
    /**
     * Kept apart from mainHandler so the progress loop is scheduled and cancelled on its own.
     */
    private final Handler progressHandler = new Handler(Looper.getMainLooper());
    /**
     * Gap between progress events, giving two per second while playback is requested.
     */
    private static final int PROGRESS_INTERVAL_MS = 500;
    /**
     * Guards against posting progressRunnable twice, which would double the tick rate; read and
     * written only on the main looper.
     */
    private boolean isProgressTracking = false;

    // Queue management
    private final List<JSONObject> trackList = Collections.synchronizedList(new ArrayList<>());
    /**
     * Last track announced to the listener, or null when the current player item has no trackList
     * entry; getCurrentState includes it.
     */
    private JSONObject currentTrack = null;
    /**
     * Sent as the identifier in play reports; a null or empty value falls back to a generic
     * identifier.
     */
    private String currentUserId = null;

    /** Sets the logged-in user ID reported with played tracks. */
    public void setCurrentUserId(String userId) {
        this.currentUserId = userId;
    }

    /**
     * Returns null before onCreate and after onDestroy, so callers must check the result.
     */
    public static CyvoriaPlaybackService getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        Log.i(TAG, "Creating CyvoriaPlaybackService with Media3 ExoPlayer...");

        // The channel has to exist before a playback notification can be posted on API 26 and
        // later.
        createNotificationChannel();

        // Configure Audio Attributes
        AudioAttributes audioAttributes = new AudioAttributes.Builder()
                .setContentType(C.AUDIO_CONTENT_TYPE_MUSIC)
                .setUsage(C.USAGE_MEDIA)
                .build();

        // ─── Use OkHttp as the HTTP engine ─────────────────────────────
        OkHttpClient okHttpClient = new OkHttpClient.Builder()
                .connectTimeout(15, TimeUnit.SECONDS)
                .readTimeout(20, TimeUnit.SECONDS)
                .followRedirects(true)
                .followSslRedirects(true)
                .retryOnConnectionFailure(true)
                .build();

        // Every stream request made over HTTP through OkHttp carries this user agent.
        OkHttpDataSource.Factory okHttpFactory = new OkHttpDataSource.Factory(okHttpClient)
                .setUserAgent("Mozilla/5.0 (Linux; Android 10; K) AppleWebKit/537.36 "
                        + "(KHTML, like Gecko) Chrome/120.0.0.0 Mobile Safari/537.36 "
                        + "Cyvoria/1.3.9");

        // Wrap in DefaultDataSource so non-HTTP URIs (content://, file://, etc.)
        // are handled as well
        DefaultDataSource.Factory dataSourceFactory =
                new DefaultDataSource.Factory(this, okHttpFactory);

        // ─── Enable constant-bitrate seeking ────────────
        DefaultExtractorsFactory extractorsFactory = new DefaultExtractorsFactory()
                .setConstantBitrateSeekingEnabled(true)
                .setMp4ExtractorFlags(Mp4Extractor.FLAG_WORKAROUND_IGNORE_EDIT_LISTS);

        // With these values playback can begin after half a second of audio is loaded, while
        // loading continues until 30 s are buffered and resumes once the buffer drops below 15 s.
        DefaultLoadControl loadControl = new DefaultLoadControl.Builder()
                .setBufferDurationsMs(
                        15000,  // min buffer: 15s
                        30000,  // max buffer: 30s
                        500,    // buffer for playback: 500ms
                        1000    // buffer for playback after rebuffer: 1s
                )
                .build();

        // handleAudioFocus is false, so the player neither requests nor reacts to audio focus
        // itself. WAKE_MODE_NETWORK holds wake and Wi-Fi locks while playing. Noisy-audio handling
        // pauses when output switches to the speaker, such as when headphones are unplugged.
        player = new ExoPlayer.Builder(this)
                .setMediaSourceFactory(
                        new DefaultMediaSourceFactory(dataSourceFactory, extractorsFactory))
                .setLoadControl(loadControl)
                .setAudioAttributes(audioAttributes, false)
                .setWakeMode(C.WAKE_MODE_NETWORK)
                .setHandleAudioBecomingNoisy(true)
                .build();

        // The session wraps this same player, so system media controls drive it directly; the
        // callback keeps Media3's default handling.
        mediaSession = new MediaSession.Builder(this, player)
                .setCallback(new MediaSessionCallback())
                .build();

        // ─── ExoPlayer events forwarded to the event listener ─────────────
        player.addListener(new Player.Listener() {
            @Override
            public void onMediaItemTransition(MediaItem mediaItem, int reason) {
                // The player index is mapped to its trackList entry, since tracks without a playable
                // streamUrl have no player item; -1 clears currentTrack and suppresses the track
                // event, report and refill.
                int index = listIndexOf(player.getCurrentMediaItemIndex());
                Log.d(TAG, "MediaItem transition to index: " + index + " reason: " + reason);
                // The bounds check also catches the -1 that listIndexOf returns for a player item
                // without a trackList entry.
                if (index >= 0 && index < trackList.size()) {
                    currentTrack = trackList.get(index);
                } else {
                    currentTrack = null;
                }

                // Emit native track changed event
                if (eventListener != null && currentTrack != null) {
                    eventListener.onTrackChanged(currentTrack, index);
                }

                // Report the newly playing track for stats tracking
                if (currentTrack != null) {
                    // Reported on every transition into a known track, whatever the transition
                    // reason.
                    reportTrackPlayedInBackground(currentTrack);
                }

                // Fetch more tracks when fewer than 4 remain after the current one
                int remainingTracks = trackList.size() - (index + 1);
                // Example: 10 entries with the current one at index 6 leave 3 after it, so a fetch
                // seeded by the current track starts. The count includes entries without a
                // playable streamUrl, and each qualifying transition starts a new fetch.
                if (remainingTracks < 4 && currentTrack != null) {
                    triggerBackgroundRefill(currentTrack);
                }
            }

            @Override
            public void onPlaybackStateChanged(int state) {
                String stateStr;
                // Read from the player rather than passed in, because STATE_READY is reported as
                // playing or paused depending on whether play was requested.
                boolean playWhenReady = player != null && player.getPlayWhenReady();
                switch (state) {
                    case Player.STATE_BUFFERING:
                        stateStr = "buffering";
                        break;
                    case Player.STATE_READY:
                        stateStr = playWhenReady ? "playing" : "paused";
                        break;
                    case Player.STATE_ENDED:
                        stateStr = "ended";
                        break;
                    case Player.STATE_IDLE:
                    default:
                        stateStr = "idle";
                        break;
                }
                // Combine with actual playing state for accurate UI updates
                boolean effectivePlaying = (player != null && player.isPlaying()) || "playing".equals(stateStr);
                Log.d(TAG, "PlaybackState changed: " + stateStr + " effectivePlaying=" + effectivePlaying);
                if (eventListener != null) {
                    eventListener.onPlaybackStateChanged(stateStr, effectivePlaying);
                }
                // Start or stop progress tracking based on effective playing state
                if (effectivePlaying) {
                    // startProgressTracking does nothing if the loop is already running, so
                    // repeated state events add no extra ticks.
                    startProgressTracking();
                    // Emit initial progress immediately when playback starts
                    if (player != null && eventListener != null) {
                        long currentMs = player.getCurrentPosition();
                        long durationMs = player.getDuration();
                        long bufferedMs = player.getBufferedPosition();
                        // Non-positive durations, such as C.TIME_UNSET before the length is known,
                        // are sent as 0.
                        eventListener.onProgress(currentMs, durationMs > 0 ? durationMs : 0, bufferedMs);
                    }
                } else {
                    // Any state that is not effectively playing cancels the pending tick.
                    stopProgressTracking();
                }
            }

            @Override
            public void onIsPlayingChanged(boolean isPlaying) {
                Log.d(TAG, "onIsPlayingChanged: " + isPlaying);
                // playWhenReady captures user INTENT: true = user wants to play, false = user paused.
                // isPlaying captures ACTUAL render state: true = audio is flowing right now.
                // While buffering, playWhenReady=true but isPlaying=false.
                // The intent is reported so the UI shows playback as active while buffering.
                boolean playWhenReady = player != null && player.getPlayWhenReady();
                int playbackState = player != null ? player.getPlaybackState() : Player.STATE_IDLE;
                // Example: when play is requested during buffering, isPlaying is false,
                // playWhenReady is true and the state is STATE_BUFFERING, so effectivePlaying is
                // true and "buffering" is sent. Once playWhenReady is false, "paused" is sent
                // whatever the player state.
                boolean effectivePlaying = isPlaying || (playWhenReady && (playbackState == Player.STATE_BUFFERING || playbackState == Player.STATE_READY));
                String stateStr = effectivePlaying ? (isPlaying ? "playing" : "buffering") : "paused";
                if (eventListener != null) {
                    eventListener.onPlaybackStateChanged(stateStr, effectivePlaying);
                }
                if (effectivePlaying) {
                    startProgressTracking();
                } else {
                    stopProgressTracking();
                }
            }

            @Override
            public void onPlayerError(PlaybackException error) {
                // The listener gets "error" with playing false. playTrack and playTrackAtIndex
                // call prepare, which an idle player needs before it can play again after an
                // error.
                Log.e(TAG, "ExoPlayer playback error: " + error.getMessage(), error);
                if (eventListener != null) {
                    eventListener.onPlaybackStateChanged("error", false);
                }
            }
        });
    }

    private void createNotificationChannel() {
        // Notification channels exist only from API 26; on older versions nothing is registered.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Low importance shows the notification without sound, and the launcher badge is
            // turned off.
            NotificationChannel channel = new NotificationChannel(
                    NOTIFICATION_CHANNEL_ID,
                    "Cyvoria Music Playback",
                    NotificationManager.IMPORTANCE_LOW
            );
            channel.setDescription("Background audio playback for Cyvoria");
            channel.setShowBadge(false);

            NotificationManager mgr = getSystemService(NotificationManager.class);
            // getSystemService can return null, in which case no channel is created.
            if (mgr != null) {
                mgr.createNotificationChannel(channel);
            }
        }
    }

    @Override
    public MediaSession onGetSession(MediaSession.ControllerInfo controllerInfo) {
        // Every controller gets the same session; returning null instead would reject the
        // connection.
        return mediaSession;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        // START_STICKY asks the system to recreate the service after it is killed, passing a null
        // intent.
        return START_STICKY;
    }

    // ─── Public playback API ───

    /**
     * Play a new track with optional queue context.
     * Must be called on the main Looper thread — posts if not.
     */
    public void playTrack(JSONObject track, List<JSONObject> queue, int startIndex) {
        // Posting means the call returns before the queue changes, while calls posted from one
        // thread still run in order.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            mainHandler.post(() -> playTrack(track, queue, startIndex));
            return;
        }
        // Nothing happens once onDestroy has released the player.
        if (player == null) return;

        // The queue replaces trackList wholesale; the single track is used alone only when no
        // queue is given.
        trackList.clear();
        if (queue != null && !queue.isEmpty()) {
            trackList.addAll(queue);
        } else if (track != null) {
            trackList.add(track);
        }

        // An out-of-range start index falls back to the first entry; for example, startIndex 7
        // with 5 entries gives 0.
        int targetIndex = (startIndex >= 0 && startIndex < trackList.size()) ? startIndex : 0;
        JSONObject targetTrack = track;

        // Put the explicitly targeted track in place if it has a playable streamUrl
        if (track != null && track.optString("streamUrl", "").startsWith("http")) {
            // Example: queue [A, B, C], startIndex 1 and a playable track B2 give trackList [A,
            // B2, C], so the passed track's data replaces the queue entry.
            if (targetIndex < trackList.size()) {
                trackList.set(targetIndex, track);
            } else {
                trackList.add(track);
                targetIndex = trackList.size() - 1;
            }
        } else if (targetIndex < trackList.size()) {
            // Without a playable passed track, the queue entry at targetIndex is played instead.
            targetTrack = trackList.get(targetIndex);
        }

        MediaItem targetMediaItem = buildMediaItem(targetTrack != null ? targetTrack : track);
        // If neither the passed track nor the chosen queue entry is playable, "error" is reported
        // and the player is not touched.
        if (targetMediaItem == null) {
            Log.w(TAG, "[PlayTrack] Target track has no playable streamUrl");
            if (eventListener != null) {
                eventListener.onPlaybackStateChanged("error", false);
            }
            return;
        }

        List<MediaItem> mediaItems = new ArrayList<>();
        int actualStartIndex = 0;
        int mappedTargetIndex = -1;

        // Entries without a playable streamUrl get no player item, which keeps the order that
        // playerIndexOf and listIndexOf rely on; the target reuses the item built above.
        for (int i = 0; i < trackList.size(); i++) {
            JSONObject t = trackList.get(i);
            if (i == targetIndex) {
                // The list size before the add is the target's player index; for example, [A
                // playable, B not, C target] maps C to 1.
                mappedTargetIndex = mediaItems.size();
                mediaItems.add(targetMediaItem);
            } else {
                MediaItem item = buildMediaItem(t);
                if (item != null) {
                    mediaItems.add(item);
                }
            }
        }

        if (mappedTargetIndex != -1) {
            actualStartIndex = mappedTargetIndex;
        } else {
            mediaItems.add(targetMediaItem);
            actualStartIndex = 0;
        }

        Log.i(TAG, "[PlayTrack] Loading " + mediaItems.size() + " playable items. Starting at index "
                + actualStartIndex + " (target " + targetIndex + ")");

        // Replaces all player items and starts the target at position 0.
        player.setMediaItems(mediaItems, actualStartIndex, 0L);
        player.prepare();
        player.setVolume(1.0f); // Reset volume to full
        player.setPlayWhenReady(true);
        player.play();
        startProgressTracking();

        if (targetTrack != null) {
            currentTrack = targetTrack;
        } else {
            currentTrack = track;
        }

        // Notify the listener of the new track and queue
        if (eventListener != null) {
            // targetIndex is a trackList index, like the indexes onMediaItemTransition reports;
            // that callback may announce the same track again when the player switches items.
            eventListener.onTrackChanged(currentTrack, targetIndex);
            eventListener.onQueueChanged(new ArrayList<>(trackList));
        }
    }

    /**
     * Append new tracks to the queue without interrupting current playback.
     */
    public void appendTracks(List<JSONObject> additionalTracks) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            mainHandler.post(() -> appendTracks(additionalTracks));
            return;
        }
        // Null or empty input does nothing and sends no queue event.
        if (player == null || additionalTracks == null || additionalTracks.isEmpty()) return;

        List<MediaItem> newMediaItems = new ArrayList<>();
        for (JSONObject t : additionalTracks) {
            // Every track joins trackList, but only playable ones become player items, which keeps
            // the two lists aligned for the index helpers.
            trackList.add(t);
            MediaItem item = buildMediaItem(t);
            if (item != null) {
                newMediaItems.add(item);
            }
        }

        if (!newMediaItems.isEmpty()) {
            // Items are appended after the player's last item, so the current item keeps playing.
            player.addMediaItems(newMediaItems);
        }

        if (eventListener != null) {
            eventListener.onQueueChanged(new ArrayList<>(trackList));
        }
    }

    /** Seek to a specific intra-queue index */
    public void playTrackAtIndex(int index) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            mainHandler.post(() -> playTrackAtIndex(index));
            return;
        }
        // index is a trackList index; out-of-range values are ignored without any event.
        if (player == null || index < 0 || index >= trackList.size()) return;
        int playerIndex = playerIndexOf(index);
        // A track without a playable streamUrl has no player item to play.
        if (playerIndex == -1) return;
        // seekToDefaultPosition starts the item at its default position, which is its beginning
        // for on-demand streams.
        player.seekToDefaultPosition(playerIndex);
        // prepare only acts from the idle state, such as after an error, and has no effect
        // otherwise.
        player.prepare();
        player.play();
        // Set here as well as in onMediaItemTransition, so a state read right after this call
        // already shows the chosen track.
        currentTrack = trackList.get(index);
        if (eventListener != null) {
            eventListener.onTrackChanged(currentTrack, index);
        }
    }

    /** Add a track to the end of the queue */
    public void addToQueue(JSONObject track) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            mainHandler.post(() -> addToQueue(track));
            return;
        }
        if (player == null || track == null) return;
        // Unplayable tracks are still queued in trackList but get no player item.
        trackList.add(track);
        MediaItem item = buildMediaItem(track);
        if (item != null) {
            player.addMediaItem(item);
        }
        if (eventListener != null) {
            eventListener.onQueueChanged(new ArrayList<>(trackList));
        }
    }

    /** Remove a track from the queue by index (skips current track) */
    public void removeFromQueue(int index) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            mainHandler.post(() -> removeFromQueue(index));
            return;
        }
        if (player == null) return;
        // Converted to a trackList index so it can be compared with the caller's index; the entry
        // that is currently playing cannot be removed.
        int currentIndex = listIndexOf(player.getCurrentMediaItemIndex());
        if (index < 0 || index >= trackList.size() || index == currentIndex) return;
        // Must be computed before the removal, because the mapping counts the playable entries in
        // the current trackList.
        int playerIndex = playerIndexOf(index);
        trackList.remove(index);
        // A track without a playable streamUrl has no player item to remove.
        if (playerIndex != -1) {
            player.removeMediaItem(playerIndex);
        }
        if (eventListener != null) {
            eventListener.onQueueChanged(new ArrayList<>(trackList));
        }
    }

    /**
     * Replace the tracks before and after the current MediaItem without
     * interrupting or restarting it.
     */
    public void updateUpcomingQueue(List<JSONObject> updatedQueue) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            mainHandler.post(() -> updateUpcomingQueue(updatedQueue));
            return;
        }
        if (player == null || updatedQueue == null) return;

        // Replaces what precedes and follows the current item; the current item keeps playing
        // untouched.
        int currentIndex = player.getCurrentMediaItemIndex();
        // Must be read from the old trackList, before it is replaced below.
        int currentListIndex = listIndexOf(currentIndex);
        String currentTrackId = "";
        if (currentListIndex >= 0 && currentListIndex < trackList.size()) {
            JSONObject current = trackList.get(currentListIndex);
            currentTrackId = current.optString("id", "");
        }

        // Example: current track B, new queue [X, B, Y, Z]; B is found at 1, so X replaces the
        // items before B, items after B are removed and Y, Z are appended. If B's id is absent or
        // empty, appending starts at old current index + 1 in the new queue.
        int syncIndex = -1;
        // If the new queue holds the id more than once, the first match is used.
        if (!currentTrackId.isEmpty()) {
            for (int i = 0; i < updatedQueue.size(); i++) {
                if (currentTrackId.equals(updatedQueue.get(i).optString("id", ""))) {
                    syncIndex = i;
                    break;
                }
            }
        }

        // The lock makes the clear and refill a single step for code that holds the list's lock,
        // such as the queue serialization in getCurrentState.
        synchronized (trackList) {
            trackList.clear();
            trackList.addAll(updatedQueue);
        }

        // Remove old upcoming MediaItems after the current index
        int totalItems = player.getMediaItemCount();
        // Example: with 5 player items and the current one at 2, items 3 and 4 are removed.
        if (currentIndex + 1 < totalItems) {
            player.removeMediaItems(currentIndex + 1, totalItems);
        }

        int startIndexToInject;
        if (syncIndex != -1) {
            startIndexToInject = syncIndex + 1;
        } else {
            // With no id match and no trackList entry for the current item, currentListIndex is
            // -1, so the whole new queue is appended after the current item and nothing is placed
            // before it.
            startIndexToInject = currentListIndex + 1;
        }

        // The new queue's tracks before the current one replace the player's old leading items, so
        // that the player keeps holding trackList's playable tracks in order.
        List<MediaItem> leadingMediaItems = new ArrayList<>();
        // startIndexToInject - 1 is the current track's position in the new queue, so only entries
        // before it lead; for example, a match at 1 copies index 0 only.
        for (int i = 0; i < Math.min(startIndexToInject - 1, updatedQueue.size()); i++) {
            MediaItem item = buildMediaItem(updatedQueue.get(i));
            if (item != null) {
                leadingMediaItems.add(item);
            }
        }
        if (currentIndex > 0) {
            // Removes everything before the current item, which then sits at player index 0 until
            // the leading items are inserted in front of it.
            player.removeMediaItems(0, currentIndex);
        }
        if (!leadingMediaItems.isEmpty()) {
            player.addMediaItems(0, leadingMediaItems);
        }

        List<MediaItem> upcomingMediaItems = new ArrayList<>();
        for (int i = startIndexToInject; i < updatedQueue.size(); i++) {
            MediaItem item = buildMediaItem(updatedQueue.get(i));
            if (item != null) {
                upcomingMediaItems.add(item);
            }
        }

        if (!upcomingMediaItems.isEmpty()) {
            // Example: player [P, Q, B, R] with B current becomes [B] after both removals, [X, B]
            // after the leading insert and [X, B, Y, Z] here.
            player.addMediaItems(upcomingMediaItems);
        }

        if (eventListener != null) {
            eventListener.onQueueChanged(new ArrayList<>(trackList));
        }
    }

    /** Pause playback */
    public void pause() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            mainHandler.post(this::pause);
            return;
        }
        if (player != null) {
            // Pausing keeps the items and the position; the resulting isPlaying change stops the
            // progress loop through the player listener.
            player.pause();
        }
    }

    /** Resume playback */
    public void resume() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            mainHandler.post(this::resume);
            return;
        }
        if (player != null) {
            player.play();
        }
    }

    /** Seek to millisecond position */
    public void seekTo(long ms) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            mainHandler.post(() -> seekTo(ms));
            return;
        }
        if (player != null) {
            // Seeks within the current item, in milliseconds.
            player.seekTo(ms);
        }
    }

    /** Skip to next track */
    public void next() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            mainHandler.post(this::next);
            return;
        }
        // Without a next item, such as at the end of the list with repeat off, the call does
        // nothing.
        if (player != null && player.hasNextMediaItem()) {
            player.seekToNextMediaItem();
        }
    }

    /** Go to previous track */
    public void previous() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            mainHandler.post(this::previous);
            return;
        }
        if (player != null) {
            // Past 3 s the current item restarts; within the first 3 s playback moves back one
            // item, or restarts if there is none. Example: at 2500 ms on item 4 it goes to item 3.
            if (player.getCurrentPosition() > 3000) {
                player.seekTo(0);
            } else if (player.hasPreviousMediaItem()) {
                player.seekToPreviousMediaItem();
            } else {
                player.seekTo(0);
            }
        }
    }

    /** Set volume 0.0 - 1.0 */
    public void setVolume(float volume) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            mainHandler.post(() -> setVolume(volume));
            return;
        }
        if (player != null) {
            // Clamped to 0..1; for example, 1.4 becomes 1.0 and -0.2 becomes 0.0.
            player.setVolume(Math.max(0f, Math.min(1f, volume)));
        }
    }

    /** Get current playback state as JSON */
    public JSONObject getCurrentState() {
        // The player may only be read on its own looper: a caller on another thread, such as the
        // plugin's, has the state read there and waits for it.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            // The task calls this method again on the main looper, where the direct path below
            // runs.
            FutureTask<JSONObject> read = new FutureTask<>(this::getCurrentState);
            mainHandler.post(read);
            try {
                // After 2 s, or if the read throws, an empty object is returned, so callers must
                // handle missing keys.
                return read.get(2, TimeUnit.SECONDS);
            } catch (Exception e) {
                Log.e(TAG, "Error reading state: " + e);
                return new JSONObject();
            }
        }
        JSONObject state = new JSONObject();
        try {
            state.put("isPlaying", player != null && player.isPlaying());
            state.put("playbackState", player != null ? player.getPlaybackState() : Player.STATE_IDLE);
            state.put("currentPosition", player != null ? player.getCurrentPosition() : 0);
            // Read from the player directly, so this can be C.TIME_UNSET, unlike the clamped
            // duration in progress events.
            state.put("duration", player != null ? player.getDuration() : 0);
            state.put("bufferedPosition", player != null ? player.getBufferedPosition() : 0);
            // The current item's trackList index; 0 while trackList has no entry for it.
            state.put("currentIndex", player != null ? Math.max(0, listIndexOf(player.getCurrentMediaItemIndex())) : 0);

            if (currentTrack != null) {
                state.put("currentTrack", currentTrack);
            }

            // Include the full queue
            JSONArray queue = new JSONArray();
            // Iterating a synchronized list needs its lock held, or a concurrent change could
            // break the loop.
            synchronized (trackList) {
                for (JSONObject t : trackList) {
                    queue.put(t);
                }
            }
            state.put("queue", queue);
        } catch (Exception e) {
            // A JSON error keeps the keys already written, and the object is still returned.
            Log.e(TAG, "Error serializing state: " + e.getMessage());
        }
        return state;
    }

    // ─── Helpers ────────────────────────────────────────────────────────

    private MediaItem buildMediaItem(JSONObject track) {
        if (track == null) return null;
        String url = track.optString("streamUrl", "");
        // Only streamUrl values starting with "http", which includes https, are playable;
        // everything else yields null and so no player item.
        if (url.isEmpty() || !url.startsWith("http")) return null;

        // Missing fields get placeholder text, so system media screens have a title and artist to
        // show.
        String title = track.optString("title", "Unknown Track");
        String artist = track.optString("artist", "Unknown Artist");
        String album = track.optString("album", "");
        String artwork = track.optString("artwork", "");
        String id = track.optString("id", "");

        MediaMetadata.Builder metaBuilder = new MediaMetadata.Builder()
                .setTitle(title)
                .setArtist(artist)
                .setAlbumTitle(album);

        if (!artwork.isEmpty()) {
            try {
                metaBuilder.setArtworkUri(Uri.parse(artwork));
            } catch (Exception ignored) {}
        }

        // The media id is the track id, or empty when the track has none.
        MediaItem.Builder itemBuilder = new MediaItem.Builder()
                .setMediaId(id)
                .setUri(Uri.parse(url))
                .setMediaMetadata(metaBuilder.build());

        // The type is inferred from the URL text, query string included, so a URL containing
        // ".m3u8" anywhere plays as HLS and one containing ".mpd" as DASH; other URLs are left to
        // content detection.
        if (url.contains(".m3u8")) {
            itemBuilder.setMimeType(MimeTypes.APPLICATION_M3U8);
        } else if (url.contains(".mpd")) {
            itemBuilder.setMimeType(MimeTypes.APPLICATION_MPD);
        }

        return itemBuilder.build();
    }

    /**
     * The player holds an item for each trackList entry that buildMediaItem accepts, in the same
     * order: this gives the player index of a trackList entry, or -1 when it has no item.
     */
    private int playerIndexOf(int listIndex) {
        // Example: trackList [A, B without streamUrl, C] gives playerIndexOf(2) = 1 and
        // playerIndexOf(1) = -1. Each call rebuilds items for every earlier entry, so its cost
        // grows with the queue length.
        if (buildMediaItem(trackList.get(listIndex)) == null) return -1;
        int playerIndex = 0;
        for (int i = 0; i < listIndex; i++) {
            if (buildMediaItem(trackList.get(i)) != null) playerIndex++;
        }
        return playerIndex;
    }

    /** The trackList index of a player item, or -1 when trackList has no entry for it. */
    private int listIndexOf(int playerIndex) {
        for (int i = 0, items = 0; i < trackList.size(); i++) {
            // The counter advances only for playable entries, because && skips items++ otherwise;
            // for [A, B without streamUrl, C], listIndexOf(1) returns 2.
            if (buildMediaItem(trackList.get(i)) != null && items++ == playerIndex) return i;
        }
        // Reached when playerIndex is negative or not below the number of playable entries.
        return -1;
    }

    private void startProgressTracking() {
        if (isProgressTracking) return;
        isProgressTracking = true;
        // The first tick runs on the next pass of the looper and then reschedules itself.
        progressHandler.post(progressRunnable);
    }

    private void stopProgressTracking() {
        isProgressTracking = false;
        progressHandler.removeCallbacks(progressRunnable);
    }

    private final Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            // Ticks continue while play is requested and playback has not ended, buffering
            // included; otherwise the loop ends by not rescheduling.
            if (player != null && player.getPlayWhenReady() && player.getPlaybackState() != Player.STATE_ENDED) {
                long currentMs = player.getCurrentPosition();
                long durationMs = player.getDuration();
                long bufferedMs = player.getBufferedPosition();

                if (eventListener != null) {
                    eventListener.onProgress(currentMs, durationMs > 0 ? durationMs : 0, bufferedMs);
                }
                progressHandler.postDelayed(this, PROGRESS_INTERVAL_MS);
            } else {
                // Clearing the flag lets the next startProgressTracking call restart the loop.
                isProgressTracking = false;
            }
        }
    };

    /**
     * Fetches recommendations for the seed track in the background and
     * appends them to the queue.
     */
    private void triggerBackgroundRefill(JSONObject seedTrack) {
        // Each call starts its own thread, so fetches can overlap and each one appends whatever it
        // receives.
        new Thread(() -> {
            HttpURLConnection conn = null;
            try {
                String seedId = seedTrack.optString("id", "");
                String seedTitle = seedTrack.optString("title", "");
                String seedArtist = seedTrack.optString("artist", "");
                String seedGenre = seedTrack.optString("genre", "");
                String seedLanguage = seedTrack.optString("language", "");

                // A seed with neither a title nor an id sends no request.
                if (seedTitle.isEmpty() && seedId.isEmpty()) return;

                Log.d(TAG, "Fetching background recommendations for seed: " + seedTitle + " (" + seedId + ")");

                // Each value is percent-encoded, so spaces, ampersands and non-ASCII text survive
                // as query parameters.
                String encodedId = Uri.encode(seedId);
                String encodedTitle = Uri.encode(seedTitle);
                String encodedArtist = Uri.encode(seedArtist);
                String encodedGenre = Uri.encode(seedGenre);
                String encodedLang = Uri.encode(seedLanguage);

                // The request asks for 15 tracks; the response decides how many are actually
                // appended.
                String recommendationsUrl = MusicApi.baseUrl() + "/api/recommendations"
                        + "?id=" + encodedId
                        + "&title=" + encodedTitle
                        + "&artist=" + encodedArtist
                        + "&genre=" + encodedGenre
                        + "&language=" + encodedLang
                        + "&limit=15";

                conn = (HttpURLConnection) new URL(recommendationsUrl).openConnection();
                conn.setRequestMethod("GET");
                conn.setConnectTimeout(8000);
                conn.setReadTimeout(8000);

                // Any status other than 200 is dropped without a log line.
                int status = conn.getResponseCode();
                if (status == 200) {
                    // InputStreamReader uses the platform default charset, which is UTF-8 on
                    // Android.
                    BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                    StringBuilder sb = new StringBuilder();
                    String line;
                    while ((line = reader.readLine()) != null) {
                        sb.append(line);
                    }
                    reader.close();

                    JSONObject json = new JSONObject(sb.toString());
                    // The "tracks" key is tried only when "data" is missing or empty.
                    JSONArray recArray = json.optJSONArray("data");
                    if (recArray == null || recArray.length() == 0) {
                        recArray = json.optJSONArray("tracks");
                    }

                    if (recArray != null && recArray.length() > 0) {
                        List<JSONObject> recommendations = new ArrayList<>();
                        for (int i = 0; i < recArray.length(); i++) {
                            // getJSONObject throws on an element that is not an object, and the
                            // catch below then drops the whole batch.
                            recommendations.add(recArray.getJSONObject(i));
                        }
                        if (!recommendations.isEmpty()) {
                            // Dispatch to main thread to safely sync with Media3 ExoPlayer
                            new Handler(Looper.getMainLooper()).post(() -> {
                                appendTracks(recommendations);
                            });
                        }
                    }
                }
            } catch (Exception e) {
                // Network, timeout and parse failures all end here and are only logged.
                Log.w(TAG, "Background recommendation fetch failed: " + e.getMessage());
            } finally {
                // Disconnecting also closes the stream the reader wraps, on the error path too.
                if (conn != null) conn.disconnect();
            }
        }).start();
    }

    /**
     * Reports a played track to the backend from a background thread.
     */
    private void reportTrackPlayedInBackground(JSONObject track) {
        // Runs on its own thread, so the network call never blocks the player callback that
        // started it.
        new Thread(() -> {
            HttpURLConnection conn = null;
            try {
                String title = track.optString("title", "");
                String artist = track.optString("artist", "");
                // Tracks without a title are not reported.
                if (title.isEmpty()) return;

                URL url = new URL(MusicApi.baseUrl() + "/api/user/track-played");
                conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("POST");
                conn.setRequestProperty("Content-Type", "application/json");
                conn.setDoOutput(true);
                conn.setConnectTimeout(6000);
                conn.setReadTimeout(6000);

                JSONObject body = new JSONObject();
                // currentUserId is read on this worker thread when the body is built, so a value
                // set after the transition can be the one sent.
                body.put("identifier", (this.currentUserId != null && !this.currentUserId.isEmpty())
                                            ? this.currentUserId : "apk_listener");
                body.put("trackTitle", title);
                body.put("artist", artist);
                body.put("trackId", track.optString("id", ""));
                // Taken from the track's own field rather than the player, and 0 when the field is
                // absent.
                body.put("duration", track.optLong("duration", 0));
                body.put("isNative", true);

                byte[] input = body.toString().getBytes("UTF-8");
                try (OutputStream out = conn.getOutputStream()) {
                    out.write(input);
                }
                // Reading the response code completes the request; the response body is not read.
                int code = conn.getResponseCode();
                Log.d(TAG, "reportTrackPlayedInBackground response: " + code);
            } catch (Exception e) {
                Log.w(TAG, "reportTrackPlayedInBackground error: " + e.getMessage());
            } finally {
                if (conn != null) conn.disconnect();
            }
        }).start();
    }

    @Override
    public void onDestroy() {
        Log.i(TAG, "Destroying CyvoriaPlaybackService...");
        // The progress loop is cancelled separately, because removeCallbacksAndMessages on
        // mainHandler does not reach progressHandler's posts.
        stopProgressTracking();
        // Posted API calls that have not run yet are dropped, so none of them reaches the player
        // after release.
        mainHandler.removeCallbacksAndMessages(null);
        if (player != null) {
            // Later API calls see a null player and return without acting.
            player.release();
            player = null;
        }
        if (mediaSession != null) {
            mediaSession.release();
            mediaSession = null;
        }
        // getInstance returns null from here on.
        instance = null;
        super.onDestroy();
    }

    // ─── MediaSession Control Callbacks ──────────────────────────────────

    private static class MediaSessionCallback implements MediaSession.Callback {
        // Default implementations are sufficient.
    }
}
