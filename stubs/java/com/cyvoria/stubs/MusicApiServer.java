package com.cyvoria.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the music API (https://music-api.example, not reachable here), for the start and
 * the tests: an HTTP server on loopback with a small catalog. GET /api/recommendations picks
 * catalog tracks by the query's artist, genre and language, leaving out the seed, up to limit, as
 * {"data":[…]}; POST /api/user/track-played keeps and prints each report; GET /audio/ID.wav is a
 * short tone it makes for that track. start() points the app's setting (cyvoria.musicApi) here.
 */
public final class MusicApiServer {
    private static final String[][] CATALOG = {
        // id, title, artist, genre, language, seconds
        {"t1", "Neon Rain", "Luma", "synthwave", "en", "4"},
        {"t2", "Night Drive", "Luma", "synthwave", "en", "3"},
        {"t3", "Coastline", "Mar Azul", "pop", "es", "4"},
        {"t4", "Sol de Invierno", "Mar Azul", "pop", "es", "3"},
        {"t5", "Static Bloom", "Luma", "ambient", "en", "4"},
        {"t6", "Paper Moons", "The Folds", "indie", "en", "3"},
        {"t7", "Ruido Blanco", "Los Ecos", "rock", "es", "4"},
        {"t8", "Glass Harbor", "The Folds", "indie", "en", "3"},
    };
    private static final int SAMPLE_RATE = 8000;

    public final List<JSONObject> reports = Collections.synchronizedList(new ArrayList<>());
    private final HttpServer server;
    public final String baseUrl;

    private MusicApiServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        baseUrl = "http://127.0.0.1:" + server.getAddress().getPort();
        server.createContext("/api/recommendations", this::recommendations);
        server.createContext("/api/user/track-played", this::trackPlayed);
        server.createContext("/audio/", this::audio);
        server.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
        server.start();
    }

    /** Starts a server and points the app's music API setting at it. */
    public static MusicApiServer start() {
        try {
            MusicApiServer api = new MusicApiServer();
            System.setProperty("cyvoria.musicApi", api.baseUrl);
            return api;
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public void stop() {
        server.stop(0);
    }

    /** A catalog track as the API hands it out. */
    public JSONObject track(String id) {
        for (String[] t : CATALOG) {
            if (t[0].equals(id)) {
                return new JSONObject(Map.of("id", t[0], "title", t[1], "artist", t[2], "genre", t[3],
                    "language", t[4], "duration", Integer.parseInt(t[5]), "streamUrl", baseUrl + "/audio/" + t[0] + ".wav"));
            }
        }
        return null;
    }

    private void recommendations(HttpExchange exchange) throws IOException {
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : raw != null ? raw.split("&") : new String[0]) {
            String[] kv = pair.split("=", 2);
            query.put(kv[0], kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        int limit = Integer.parseInt(query.getOrDefault("limit", "10"));
        List<String[]> picked = new ArrayList<>();
        for (int score = 6; score > 0; score--) {
            for (String[] t : CATALOG) {
                boolean seed = t[0].equals(query.get("id")) || t[1].equalsIgnoreCase(query.get("title"));
                int s = (t[2].equalsIgnoreCase(query.get("artist")) ? 3 : 0)
                    + (t[3].equalsIgnoreCase(query.get("genre")) ? 2 : 0)
                    + (t[4].equalsIgnoreCase(query.get("language")) ? 1 : 0);
                if (!seed && s == score && picked.size() < limit) picked.add(t);
            }
        }
        JSONArray data = new JSONArray();
        for (String[] t : picked) data.put(track(t[0]));
        send(exchange, 200, "application/json; charset=utf-8", new JSONObject(Map.of("data", data)).toString().getBytes(StandardCharsets.UTF_8));
    }

    private void trackPlayed(HttpExchange exchange) throws IOException {
        if (!"POST".equals(exchange.getRequestMethod())) {
            send(exchange, 405, "text/plain", new byte[0]);
            return;
        }
        try {
            JSONObject report = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            // Reports are kept only in this in-memory list and on standard output, so they are
            // gone once the process ends.
            reports.add(report);
            System.out.println("music API: track-played " + report);
            send(exchange, 200, "application/json", "{\"ok\":true}".getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            send(exchange, 400, "text/plain", String.valueOf(e.getMessage()).getBytes(StandardCharsets.UTF_8));
        }
    }

    private void audio(HttpExchange exchange) throws IOException {
        String id = exchange.getRequestURI().getPath().replaceAll("^/audio/|\\.wav$", "");
        JSONObject track = track(id);
        if (track == null) {
            send(exchange, 404, "text/plain", new byte[0]);
            return;
        }
        // The stream is a sine tone generated on each request to the length of the track's
        // duration, not stored audio.
        send(exchange, 200, "audio/wav", wav(track.optInt("duration"), 220 + 55 * Math.floorMod(id.hashCode(), 8)));
    }

    /** A mono 16-bit PCM WAV: seconds of a sine tone at hz. */
    private static byte[] wav(int seconds, int hz) {
        int samples = SAMPLE_RATE * seconds;
        ByteBuffer b = ByteBuffer.allocate(44 + 2 * samples).order(ByteOrder.LITTLE_ENDIAN);
        b.put("RIFF".getBytes()).putInt(36 + 2 * samples).put("WAVEfmt ".getBytes()).putInt(16)
            .putShort((short) 1).putShort((short) 1).putInt(SAMPLE_RATE).putInt(2 * SAMPLE_RATE)
            .putShort((short) 2).putShort((short) 16).put("data".getBytes()).putInt(2 * samples);
        for (int i = 0; i < samples; i++) {
            b.putShort((short) (8000 * Math.sin(2 * Math.PI * hz * i / SAMPLE_RATE)));
        }
        return b.array();
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
