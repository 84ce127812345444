package app.browse;

import android.view.View;

import com.valsazo.khmersong.R;

import app.remote.listener.SingerListener;
import app.remote.model.ArtistItem;

import java.util.List;

class ArtistsLoadListener implements SingerListener {
	final ArtistsFragment fragment;

	ArtistsLoadListener(ArtistsFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public void onComplete(String result, List<ArtistItem> list) {
		// A fragment no longer attached (the user has left it) can't show the result, so it is dropped.
		if (fragment.isAdded()) {
			if (result.equals("1")) {
				if (list.isEmpty()) {
					fragment.reachedEnd = true;
					fragment.errorMessage = fragment.getString(R.string.err_no_artist_found);
					fragment.updateEmptyState();
				} else {
					fragment.artists.addAll(list);
					fragment.showArtists();
					// The page advances only after a non-empty result, so a failed page is
					// requested again.
					fragment.page++;
				}
			} else {
				// Every non-"1" status is treated as a server error; with no artists shown yet,
				// its view and retry button take the screen.
				fragment.errorMessage = fragment.getString(R.string.err_server);
				fragment.updateEmptyState();
			}
			fragment.progressBar.setVisibility(View.GONE);
			fragment.loading = false;
		}
	}

	@Override
	public void onStart() {
		// Only the first page hides old content while loading.
		if (fragment.page == 1) {
			fragment.emptyContainer.setVisibility(View.GONE);
			fragment.recyclerView.setVisibility(View.GONE);
		}
		fragment.progressBar.setVisibility(View.VISIBLE);
	}
}
