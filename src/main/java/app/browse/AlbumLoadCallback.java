package app.browse;

import android.view.View;

import com.valsazo.khmersong.R;

import app.remote.listener.ProductionListener;
import app.remote.model.AlbumProduction;

import java.util.List;

/**
 * Applies one page result from ProductionLoadTask to the fragment's list, paging state and views.
 */
class AlbumLoadCallback implements ProductionListener {
    final AlbumProductionFragment fragment;

    AlbumLoadCallback(AlbumProductionFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onComplete(String resultCode, List<AlbumProduction> response) {
        if (this.fragment.isAdded()) {
            // "1" is success; "-1" marks the end of the results. Any other code leaves the list and
            // page as they were and only refreshes the empty view.
            if (resultCode.equals("1")) {
                // An empty page ends paging; if productions is still empty, the no-data view is
                // shown.
                if (response.isEmpty()) {
                    fragment.endReached = true;
                    fragment.errorMessage = fragment.getString(R.string.err_no_playlist_found);
                    fragment.updateEmptyView();
                } else {
                    // The page counter moves forward only after a non-empty page.
                    fragment.page++;
                    this.fragment.productions.addAll(response);
                    fragment.showProductions();
                }
            } else if (resultCode.equals("-1")) {
                fragment.endReached = true;
                fragment.errorMessage = fragment.getString(R.string.err_no_playlist_found);
            }

            // Cleared on every outcome so scrolling may ask for the next page.
            fragment.loading = false;
            fragment.updateEmptyView();
        }
    }

    @Override
    public void onStart() {
        // Only the first page hides the existing grid; later pages keep it visible while loading.
        if (this.fragment.page == 1) {
            this.fragment.emptyView.setVisibility(View.GONE);
            this.fragment.recyclerView.setVisibility(View.GONE);
        }
        this.fragment.progressBar.setVisibility(View.VISIBLE);
    }
}
