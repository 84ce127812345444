/*
 * Feeds the outcome of one album page load into the AlbumByProduction screen, writing straight
 * into its shared fields. onStart runs first: on page 1 it empties the album list and hides both
 * the list and the empty view, then shows the progress bar. onComplete handles the result code.
 * "1" with albums appends them, redraws and moves to the next page. "1" with no albums, or "-1",
 * marks the end of paging. Any other code records a server error. In every case it then hides
 * progress, clears loading and refreshes the empty state.
 */
package com.valsazo.khmersong;

import android.view.View;

import app.remote.model.AlbumResponse;
import app.remote.listener.AlbumListener;

import java.util.List;

class AlbumListCallback implements AlbumListener {

    final AlbumByProduction albumActivity;

    AlbumListCallback(AlbumByProduction act) {
        this.albumActivity = act;
    }

    @Override
    public void onComplete(String result, List<AlbumResponse> albums) {

        if (result.equals("1")) {
            if (albums.isEmpty()) {
                albumActivity.endReached = Boolean.TRUE;
                albumActivity.errorMessage = albumActivity.getString(R.string.err_no_albums_found);
                albumActivity.updateEmptyState();
            } else {
                albumActivity.albums.addAll(albums);
                albumActivity.showAdapter();
                // The page number only moves on after a non-empty page, so the next request asks
                // for the page after the last one that returned albums.
                albumActivity.page++;
            }

        } else if (result.equals("-1")) {
            // With "-1" the list is kept and only further paging stops; the empty view shows the
            // no-albums message only if nothing was loaded before.
            albumActivity.endReached = Boolean.TRUE;
            albumActivity.errorMessage = albumActivity.getString(R.string.err_no_albums_found);
        } else {
            albumActivity.errorMessage = albumActivity.getString(R.string.err_server);
        }
        albumActivity.progressBar.setVisibility(View.GONE);
        albumActivity.loading = Boolean.FALSE;
        albumActivity.updateEmptyState();
    }

    @Override
    public void onStart() {
        // Page 1 marks a fresh load, so albums from an earlier load are dropped here rather than
        // mixed with the new ones.
        if (albumActivity.page == 1) {
            if (!albumActivity.albums.isEmpty())
                albumActivity.albums.clear();
            albumActivity.emptyContainer.setVisibility(View.GONE);
            albumActivity.recyclerView.setVisibility(View.GONE);
        }
        albumActivity.progressBar.setVisibility(View.VISIBLE);
    }
}
