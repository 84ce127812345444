/*
 * Singer load callbacks: onStart, and onComplete with result and singers.
 */
package app.remote.listener;

import app.remote.model.ArtistItem;

import java.util.List;

public interface SingerListener {
    void onStart();

    void onComplete(String result, List<ArtistItem> singers);
}
