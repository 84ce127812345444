/*
 * Production load callbacks: onStart, and onComplete with result and productions.
 */
package app.remote.listener;

import app.remote.model.AlbumProduction;

import java.util.List;

public interface ProductionListener {
    void onStart();

    void onComplete(String result, List<AlbumProduction> productions);
}
