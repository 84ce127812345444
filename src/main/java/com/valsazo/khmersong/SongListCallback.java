/*
 * Receives MusicLoadTask results for SongDetailActivity and writes them into its package-private
 * fields. onStart hides the list and the empty view while nothing is loaded, and shows the
 * progress bar. onComplete, on "1", either appends the songs (after attachPlaylistInfo) and
 * advances the tab's page, or marks the end of paging on an empty page. It then hides progress and
 * clears loading.
 */
package com.valsazo.khmersong;

import android.view.View;

import app.remote.listener.MusicListener;
import app.remote.model.Song;

import java.util.List;

class SongListCallback implements MusicListener {

    final SongDetailActivity songActivity;

    SongListCallback(SongDetailActivity act) {
        this.songActivity = act;
    }

    @Override
    public void onComplete(String result, List<Song> songs) {
        // With a null context the result is dropped whole, and loading stays set.
        if (songActivity.context != null) {
            if (result.equals("1")) {
                if (songs.size() == 0) {
                    songActivity.endReached = Boolean.TRUE;
                    songActivity.errorMessage = songActivity.getString(R.string.err_no_songs_found);
                    songActivity.updateEmptyState();
                } else {
                    songActivity.songs.addAll(songActivity.themeHelper.attachPlaylistInfo(songs));
                    // The page moves on only after a non-empty result, so the next scroll asks for
                    // the following page.
                    songActivity.tabItem.setPage(songActivity.tabItem.getPage() + 1);
                    songActivity.showAdapter();
                }

            } else {
                // A server error leaves the list as it was; with nothing loaded yet the
                // server-error view shows, with its retry.
                songActivity.errorMessage = songActivity.getString(R.string.err_server);
                songActivity.updateEmptyState();
            }
            songActivity.progressBar.setVisibility(View.GONE);
            songActivity.loading = Boolean.FALSE;
        }
    }

    @Override
    public void onStart() {
        // Only the first load clears the screen; later pages keep the list visible under the
        // progress bar.
        if (songActivity.songs.size() == 0) {
            songActivity.emptyContainer.setVisibility(View.GONE);
            songActivity.recyclerView.setVisibility(View.GONE);
        }
        songActivity.progressBar.setVisibility(View.VISIBLE);
    }
}
