/*
 * Builds album-art URIs, loads a song cover bitmap from the network or the device, and checks
 * storage write access, also requesting it on API 23 and later.
 */
package com.valsazo.utils;

import android.Manifest;
import android.app.Activity;
import android.content.ContentUris;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;

import androidx.core.content.ContextCompat;

import com.valsazo.khmersong.App;
import com.valsazo.khmersong.R;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

public class MediaUtils {
    /**
     * Appends the id to the album-art content URI, so id 42 ends the path in /42.
     */
    public static Uri getAlbumArtUri(int albumId) {
        Uri sArtworkUri = Uri.parse("content://media/external/audio/albumart");

        return ContentUris.withAppendedId(sArtworkUri, albumId);
    }

    /**
     * When AppConfig.onlinePlayback is set, the argument is treated as an HTTPS image URL.
     * Otherwise it is a file path for a local current song, or a numeric album id looked up in the
     * media store, falling back to the placeholder on any error.
     */
    public static Bitmap loadBitmap(String image) {
        try {
            if (AppConfig.onlinePlayback) {
                URL imageUrl = new URL(image);
                // The cast needs an https URL.
                HttpsURLConnection urlConnection = (HttpsURLConnection) imageUrl.openConnection();
                urlConnection.setDoInput(true);
                urlConnection.connect();

                InputStream input = urlConnection.getInputStream();
                Bitmap bitmap = BitmapFactory.decodeStream(input);
                input.close();
                urlConnection.disconnect();
                return bitmap;
            } else {
                try {
                    // The branch is chosen by the song at AppConfig.playPosition, not by the
                    // argument, so that song must match the image passed in.
                    if (AppConfig.songList.get(AppConfig.playPosition).isLocal()) {
                        return MediaStore.Images.Media.getBitmap(App.getInstance().getContentResolver(), Uri.fromFile(new File(image)));
                    } else {
                        // A non-numeric id makes parseInt throw, which falls to the placeholder
                        // below.
                        return MediaStore.Images.Media.getBitmap(App.getInstance().getContentResolver(), MediaUtils.getAlbumArtUri(Integer.parseInt(image)));
                    }
                } catch (Exception e) {
                    return BitmapFactory.decodeResource(App.getInstance().getResources(), R.drawable.placeholder_song);
                }
            }
        } catch (IOException e) {
            // Only the online branch reaches here, because the inner catch takes every exception
            // from the offline branch.
            return null;
        }
    }

    /**
     * Returns false at once when write access is missing. On API 23 and later it also requests
     * write storage and phone state with code 1, and the answer comes later in the activity's
     * callback, so context must be an Activity.
     */
    public static Boolean hasStoragePermission(Context context){
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                ((Activity)context).requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE}, 1);
            }
            return false;
        }else
            return true;

    }
}
