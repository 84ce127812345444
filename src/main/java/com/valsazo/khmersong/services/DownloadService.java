/*
 * Runs queued song downloads one at a time on a single worker thread. onStartCommand puts START
 * and ADD intents on the queue and starts downloadQueue when no run is going. The worker takes
 * requests in arrival order, fetches each URL with OkHttp and passes the body, path and song to
 * SongHelper.saveSong. When the queue is empty it clears the downloading flag and stops the
 * service. The queue's lock guards both the list and the flag's switch between runs.
 */
package com.valsazo.khmersong.services;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.valsazo.utils.AppConfig;
import com.valsazo.utils.SongHelper;

import app.remote.model.Song;

import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Downloads songs one after another on a background thread. START and ADD both queue the request
 * (downloadUrl, file_path, file_name, item); a run goes on until the queue is empty. SongHelper
 * writes each body to its file and records the download.
 */
public class DownloadService extends Service {

    private static final String ACTION_START = "com.sea.khmersong.action.START";
    private static final String ACTION_ADD = "com.sea.khmersong.action.ADD";

    private static DownloadService instance = null;
    private static Boolean downloading = false;

    private final ArrayList<Intent> queue = new ArrayList<>();
    private SongHelper songHelper;
    private OkHttpClient httpClient;
    /**
     * The id of the newest start; stopSelf with it stops the service only if no later start has
     * come in.
     */
    private int lastStartId;

    public static DownloadService getInstance() {
        if (instance == null)
            instance = new DownloadService();
        return instance;
    }

    public static Boolean isDownloading() {
        return downloading;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        songHelper = new SongHelper(this);
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        // Both the connect and the read timeout come from AppConfig, in milliseconds.
        builder.connectTimeout(AppConfig.timeoutMillis, TimeUnit.MILLISECONDS);
        builder.readTimeout(AppConfig.timeoutMillis, TimeUnit.MILLISECONDS);
        httpClient = builder.build();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && (ACTION_START.equals(intent.getAction()) || ACTION_ADD.equals(intent.getAction()))) {
            synchronized (queue) {
                lastStartId = startId;
                queue.add(intent);
                // ADD may come after the run it was meant for has ended; then it starts one.
                if (!downloading) {
                    downloading = true;
                    new Thread(this::downloadQueue).start();
                }
            }
        }
        // Not sticky: a killed process is not restarted with a null intent, and requests still
        // queued then are dropped.
        return START_NOT_STICKY;
    }

    private void downloadQueue() {
        while (true) {
            Intent request;
            synchronized (queue) {
                // The empty check, flag reset and stop happen under the lock onStartCommand adds
                // under. A request added now is either taken by this loop or finds downloading
                // false and starts a new thread.
                if (queue.isEmpty()) {
                    downloading = false;
                    stopSelf(lastStartId);
                    return;
                }
                request = queue.remove(0);
            }
            download(request);
        }
    }

    private void download(Intent request) {
        // The file's path joins the two extras with the platform separator, e.g. file_path
        // "/music" and file_name "a.mp3" give "/music/a.mp3".
        String path = request.getStringExtra("file_path") + File.separator + request.getStringExtra("file_name");
        Song song = (Song) request.getSerializableExtra("item");
        try {
            Request httpRequest = new Request.Builder().url(request.getStringExtra("downloadUrl")).build();
            Response response = httpClient.newCall(httpRequest).execute();
            // Only a 2xx answer is saved, with its open body source passed to saveSong; any other
            // answer is closed unread.
            if (response.isSuccessful()) {
                songHelper.saveSong(path, response.body().source(), song);
            } else {
                response.close();
            }
        } catch (Exception e) {
            // A failed request is logged and skipped; downloadQueue goes on with the next one.
            e.printStackTrace();
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
