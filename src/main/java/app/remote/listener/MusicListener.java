/*
 * Song load callbacks: onStart, and onComplete with result and songs.
 */
package app.remote.listener;

import app.remote.model.Song;

import java.util.List;

public interface MusicListener {
    void onStart();

    void onComplete(String result, List<Song> songs);
}
