/*
 * Carries the outcome of an album page request back into AlbumsFragment's package-visible fields.
 * onStart shows progress, hiding grid and empty view for a first page. onComplete treats "1" as
 * data, "-1" as end of list and anything else as a server error, then hides progress, clears
 * loading and refreshes the empty state.
 */
package app.browse;

import android.view.View;

import com.valsazo.khmersong.R;

import app.remote.listener.AlbumListener;
import app.remote.model.AlbumResponse;

import java.util.List;

class AlbumsLoadListener implements AlbumListener {
	final AlbumsFragment fragment;

	AlbumsLoadListener(AlbumsFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public void onComplete(String result, List<AlbumResponse> list) {
		// A fragment no longer attached (the user has left it) can't show the result, so it is dropped.
		if (!fragment.isAdded()) return;
		if (result.equals("1")) {
			if (list.isEmpty()) {
				fragment.reachedEnd = true;
				fragment.errorMessage = fragment.getString(R.string.err_no_albums_found);
				fragment.updateEmptyState();
			} else {
				fragment.albums.addAll(list);
				// page rises only after a page with items; an empty page sets reachedEnd instead,
				// which stops further scroll loads.
				fragment.page++;
				fragment.showAlbums();
			}
		} else if (result.equals("-1")) {
			fragment.reachedEnd = true;
			fragment.errorMessage = fragment.getString(R.string.err_no_albums_found);
		} else {
			fragment.errorMessage = fragment.getString(R.string.err_server);
		}
		fragment.progressBar.setVisibility(View.GONE);
		fragment.loading = false;
		fragment.updateEmptyState();
	}

	@Override
	public void onStart() {
		if (fragment.page == 1) {
			fragment.emptyContainer.setVisibility(View.GONE);
			fragment.recyclerView.setVisibility(View.GONE);
		}
		fragment.progressBar.setVisibility(View.VISIBLE);
	}
}
