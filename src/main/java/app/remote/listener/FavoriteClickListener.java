/*
 * Reports a favorite tap with its song and list position.
 */
package app.remote.listener;

import app.remote.model.Song;

public interface FavoriteClickListener {
    void onFavoriteClick(Song song, int position);
}
