package com.cyvoria.music;

/**
 * The music API's base URL: the system property cyvoria.musicApi, by default the production host.
 */
public final class MusicApi {
    private MusicApi() {}

    public static String baseUrl() {
        return System.getProperty("cyvoria.musicApi", "https://music-api.example");
    }
}
