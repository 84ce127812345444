package com.valsazo.utils;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Asks for the next page once the last visible row comes within visibleThreshold rows of the end
 * of the list.
 */
public abstract class EndlessRecyclerOnScrollListener extends RecyclerView.OnScrollListener {

    private int visibleThreshold = 10;
    // The current offset index of data you have loaded
    private int currentPage = 0;
    // The total number of items in the dataset after the last load
    private int previousTotalItemCount = 0;
    // True if we are still waiting for the last set of data to load.
    private boolean loading = true;
    // Sets the starting page index
    private int startingPageIndex = 0;

    private LinearLayoutManager layoutManager;

    public EndlessRecyclerOnScrollListener(LinearLayoutManager layoutManager) {
        this.layoutManager = layoutManager;
    }

    public abstract void onLoadMore(int page, int totalItemsCount);


    @Override
    public void onScrolled(RecyclerView view, int dx, int dy) {
        // The list must already be filled when a page is requested, so this runs on every scroll.
        int lastVisibleItemPosition = layoutManager.findLastVisibleItemPosition();
        int totalItemCount = layoutManager.getItemCount();


        // If the total item count dropped below the previous one, assume the
        // list is invalidated and should be reset back to initial state
        if (totalItemCount < previousTotalItemCount) {
            // A shorter list means the data was replaced, so paging starts over from the starting
            // page index.
            this.currentPage = this.startingPageIndex;
            this.previousTotalItemCount = totalItemCount;
            if (totalItemCount == 0) {
                // With an empty list, wait for the first load rather than asking for a page at
                // once.
                this.loading = true;
            } else {
                // Replaced rows end any wait for the old list's page, so paging goes on from them.
                this.loading = false;
            }
        }
        // If it's still loading, we check to see if the dataset count has
        // changed, if so we conclude it has finished loading and update the total item count.
        if (loading && (totalItemCount > previousTotalItemCount)) {
            loading = false;
            previousTotalItemCount = totalItemCount;

        }

        // If it isn't currently loading, we check to see if we have reached
        // the visibleThreshold and need to reload more data.
        // If we do need to reload some more data, we execute onLoadMore to fetch the data.
        if (!loading && (lastVisibleItemPosition + visibleThreshold) >= totalItemCount) {
            // Example: with 50 items and the last visible row at 40, 40 + 10 >= 50 loads page 1.
            // Loading is then held true until the item count grows.
            currentPage++;
            onLoadMore(currentPage, totalItemCount);
            loading = true;
        }
    }

}
