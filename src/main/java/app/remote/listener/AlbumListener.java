/*
 * Album load callbacks: onStart, and onComplete with result and albums.
 */
package app.remote.listener;

import app.remote.model.AlbumResponse;

import java.util.List;

public interface AlbumListener {
    void onStart();

    void onComplete(String result, List<AlbumResponse> albums);
}
