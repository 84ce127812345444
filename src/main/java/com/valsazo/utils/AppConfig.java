/*
 * Holds process-wide settings and playback state as public static fields that any class can read
 * and overwrite directly, with no synchronization. Nothing here loads or saves them, so values
 * last only as long as the process.
 */
package com.valsazo.utils;

import android.content.Context;

import app.remote.model.Song;

import java.io.Serializable;
import java.util.ArrayList;

public class AppConfig implements Serializable {

    public static int dbVersion = 38;

    public static String dbName = "seakhmersong.db";

    public static String appName = "seakhmersong";

    public static String appId = "1";

    public static String apiUrl = "https://api.example/api/v7";

    /**
     * Counters and indexes start at zero; playPosition 0 points at the first entry of songList.
     */
    public static int playPosition = 0;

    public static String queueName = "";

    public static String userName;

    public static String userEmail;

    /**
     * Boxed Boolean, like the other Boolean fields here, so it can hold null, and unboxing null in
     * a condition throws NullPointerException.
     */
    public static Boolean debugMode = false;

    public static Boolean queueChanged = true;

    public static String deviceId;

    public static Context appContext;

    public static ArrayList<Song> songList = new ArrayList<>();

    public static Boolean repeatOne = false;

    public static Boolean shuffleEnabled = false;

    public static Boolean playbackStarted = false;

    public static Boolean mainActivityRunning = false;

    public static Boolean onlinePlayback = true;

    /**
     * Kept as a String, so callers must parse it before numeric use.
     */
    public static String maxCacheSize = "100";

    public static String lastSongId = "0";

    public static String lastAlbumId = "0";

    public static String lastPlaylistId = "0";

    public static String lastArtistId = "0";

    /**
     * Milliseconds: 35000 is 35 seconds.
     */
    public static int timeoutMillis = 35000;

    public static int prepareCount = 0;

    public static int retryCount = 5;

    public static boolean isPremium = true;

    public static Boolean syncEnabled = true;

    public static Boolean cacheEnabled = true;

    public static int pageSize = 50;
}
