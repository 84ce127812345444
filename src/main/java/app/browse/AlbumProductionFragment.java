/*
 * Shows album productions in a two-column grid, fetched one page at a time by ProductionLoadTask,
 * with a search box and an error view that offers a retry. loadPage starts a request for the
 * current page and query. AlbumLoadCallback then writes the shared package-private fields page,
 * productions, endReached, errorMessage and loading, and calls showProductions or updateEmptyView.
 * Scrolling near the end asks for the next page, while a search, a collapsed search box or a retry
 * replaces the list and starts again at page 1. onCreateView must set up the views before its
 * first resetAndLoad, because the callback and updateEmptyView both touch them.
 */
package app.browse;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.valsazo.khmersong.AlbumByProduction;
import com.valsazo.khmersong.R;
import com.valsazo.utils.EndlessRecyclerOnScrollListener;
import com.valsazo.utils.SongHelper;

import app.adapter.ProductionAdapter;
import app.remote.task.ProductionLoadTask;

import app.remote.model.AlbumProduction;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class AlbumProductionFragment extends Fragment {
    /*********** Layout ***********/
    private View rootView;
    /**
     * Created in onCreateView from the activity context; loadPage asks it whether a request can be
     * made at all.
     */
    private SongHelper networkChecker;
    Context context;
    RecyclerView recyclerView;
    ProductionAdapter adapter;
    private GridLayoutManager gridLayoutManager;
    ProgressBar progressBar;
    FrameLayout emptyView;

    /*********** Paginate ***********/
    private final String tag = AlbumProductionFragment.class.getSimpleName();
    /**
     * Picks the layout in updateEmptyView by being matched against three string resources; it
     * keeps the last failure's text until another outcome replaces it, since the resets don't
     * clear it.
     */
    String errorMessage = "";
    /**
     * The next page to request, starting at 1. Only AlbumLoadCallback advances it, after a
     * non-empty page, and a reset returns it to 1; on page 1 the callback's onStart hides both the
     * list and the empty view.
     */
    int page = 1;
    private String query = "";
    /**
     * Set by the callback on an empty page or a "-1" code; while true, onLoadMore requests nothing
     * more until a reset.
     */
    Boolean endReached = false;
    /** Set while a next page is asked for; AlbumLoadCallback clears it when the answer arrives. */
    Boolean loading = false;
    /**
     * False until the first scroll-triggered load. It tells showProductions whether to build a new
     * adapter or only notify the existing one, and only the two reset methods clear it.
     */
    private Boolean loadingMore = false;

    /** The productions. */
    List<AlbumProduction> productions;

    /** On search key change task timer. */
    private Timer searchTimer = new Timer();
    /** The page request last started; a reset cancels it, so its answer can't reach the new list. */
    private ProductionLoadTask loadTask;

    /**
     * Load the current page when network is available,
     * otherwise show the no-internet view.
     */
    private void loadPage() {
        if (networkChecker.isNetworkAvailable()) {
            // Handler() binds to the calling thread's looper, here the UI thread, so the task
            // starts after the current message; it is kept in loadTask so a later reset can cancel
            // it.
            new Handler().post(() -> (loadTask = new ProductionLoadTask(new AlbumLoadCallback(AlbumProductionFragment.this), page, query)).execute());
        } else {
            // Nothing is requested, so a later scroll may ask again.
            loading = false;
            errorMessage = getString(R.string.err_internet_not_conn);
            updateEmptyView();
        }
    }

    /**
     * Starts over with no query: a new empty list, paging flags cleared and page 1. It differs
     * from reloadSearch only in also clearing query.
     */
    private void resetAndLoad() {
        if (loadTask != null) loadTask.cancel(true);
        this.productions = new ArrayList<>();
        query = "";
        endReached = false;
        loading = false;
        loadingMore = false;
        page = 1;
        loadPage();
    }

    /**
     * Reload productions for the current query.
     */
    private void reloadSearch() {
        // Same steps as resetAndLoad but keeps query, so page 1 of the current search is fetched;
        // the search listeners set query before calling it.
        if (loadTask != null) loadTask.cancel(true);
        this.productions = new ArrayList<>();
        endReached = false;
        loadingMore = false;
        loading = false;
        page = 1;
        loadPage();
    }

    /**
     * Retry.
     */
    private void refresh() {
        // Chosen by the retry button: with query "rock" that search is repeated from page 1, and
        // with an empty query the unfiltered list is reloaded.
        if (!query.equals(""))
            reloadSearch();
        else
            resetAndLoad();
    }

    /**
     * Called by AlbumLoadCallback after it has appended a non-empty page to productions.
     */
    final void showProductions() {
        // The first page creates the adapter. Later pages only notify it, because productions is
        // the same list object the adapter holds.
        if (!loadingMore) {
            // Single-tap action
            adapter = new ProductionAdapter(context, position -> {
                Intent intent = new Intent(context, AlbumByProduction.class);
                // Uses the productions list on each tap, so new pages can be opened without
                // rebuilding the adapter.
                intent.putExtra("ALBUM_PRODUCTION", productions.get(position));
                context.startActivity(intent);
            }, this.productions);
            recyclerView.setAdapter(adapter);
            updateEmptyView();
        } else {
            // Posted so the notification runs in a later UI message rather than inside the current
            // call.
            recyclerView.post(() -> adapter.notifyDataSetChanged());
        }
    }

    // Show the productions, or an error view with a retry button when there are none.
    final void updateEmptyView() {
        // The progress bar that AlbumLoadCallback.onStart showed is hidden on every outcome.
        progressBar.setVisibility(View.GONE);
        if (productions.size() > 0) {
            recyclerView.setVisibility(View.VISIBLE);
            emptyView.setVisibility(View.GONE);
        } else {
            recyclerView.setVisibility(View.GONE);
            emptyView.setVisibility(View.VISIBLE);
            // Old error content is removed first, so repeated calls never stack several error
            // layouts.
            emptyView.removeAllViews();
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // The no-data layout is the default and stays for any message not matched below, such
            // as the initial empty errorMessage.
            int layoutId = R.layout.layout_err_nodata;
            View contentView = inflater.inflate(layoutId, null);
            if (errorMessage.equals(getString(R.string.err_no_playlist_found))) {
                layoutId = R.layout.layout_err_nodata;
                contentView = inflater.inflate(layoutId, null);
            } else if (errorMessage.equals(getString(R.string.err_internet_not_conn))) {
                layoutId = R.layout.layout_err_internet;
                contentView = inflater.inflate(layoutId, null);
            } else if (errorMessage.equals(getString(R.string.err_server))) {
                layoutId = R.layout.layout_err_server;
                contentView = inflater.inflate(layoutId, null);
            }

            TextView emptyMsg = contentView.findViewById(R.id.tv_empty_msg);
            emptyMsg.setText(errorMessage);
            View btnRetry = contentView.findViewById(R.id.btn_empty_try);
            // Each inflated retry button calls refresh, which repeats the current search or
            // reloads the full list.
            btnRetry.setOnClickListener(v -> refresh());
            emptyView.addView(contentView);
        }
    }

    // Create menu item
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        // Removes any items already in the menu before the search menu is inflated.
        menu.clear();
        menuInflater.inflate(R.menu.menu_search, menu);

        MenuItem searchItem = menu.findItem(R.id.menu_search_home);
        searchItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM |
                MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
        searchItem.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                Log.d(tag, "close search");
                // A cancelled java.util.Timer can't schedule again, so each wait gets a new Timer,
                // and cancelling the old one drops any search still pending.
                searchTimer.cancel();
                searchTimer = new Timer();
                searchTimer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        // TimerTask runs on a background thread; state and views must be touched
                        // on the UI thread. getActivity() is null if the fragment has been
                        // detached, and then nothing is done.
                        FragmentActivity activity = getActivity();
                        if (activity != null) activity.runOnUiThread(()->{
                            query = "";
                            // Closing the box clears query and reloads from page 1 one second
                            // later.
                            reloadSearch();
                        });
                    }
                }, 1000);
                return true; // Return true to collapse action view
            }

            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                Log.d(tag, "open search");
                return true; // Return true to expand action view
            }
        });
        final SearchView searchView = (SearchView) menu.findItem(R.id.menu_search_home).getActionView();


        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

            @Override
            public boolean onQueryTextSubmit(String text) {
                // Empty text is ignored, so clearing the field doesn't reload; collapsing the box
                // is what restores the full list.
                if (!text.equals("")) {
                    searchTimer.cancel();
                    searchTimer = new Timer();
                    searchTimer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            FragmentActivity activity = getActivity();
                            if (activity != null) activity.runOnUiThread(()->{
                                query = text;
                                reloadSearch();
                            });
                        }
                    }, 1000);
                }
                return true;
            }

            @Override
            public boolean onQueryTextChange(String text) {
                if (!text.equals("")) {
                    searchTimer.cancel();
                    searchTimer = new Timer();
                    // Each keystroke restarts the one-second wait. Typing "abc" quickly schedules
                    // three tasks, but the first two are cancelled, so only query "abc" is loaded,
                    // one second after the last key.
                    searchTimer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            FragmentActivity activity = getActivity();
                            if (activity != null) activity.runOnUiThread(()->{
                                query = text;
                                reloadSearch();
                            });
                        }
                    }, 1000);
                }
                return true;
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_production, container, false);
        context = getActivity();
        networkChecker = new SongHelper(context);

        emptyView = rootView.findViewById(R.id.fl_empty);
        progressBar = rootView.findViewById(R.id.progressBar);
        recyclerView = rootView.findViewById(R.id.recycler_view);
        gridLayoutManager = new GridLayoutManager(context, 2);
        gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // A footer row takes both columns of the two-column grid and any other item takes
                // one, so two productions share a row.
                return adapter.isFooter(position)
                        ? gridLayoutManager.getSpanCount()
                        : 1;
            }
        });
        recyclerView.setLayoutManager(gridLayoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setHasFixedSize(true);

        // Config on scroll listener
        recyclerView.addOnScrollListener(new EndlessRecyclerOnScrollListener(gridLayoutManager) {
            @Override
            public void onLoadMore(int current_page, int total_items) {
                // page only advances when an answer arrives, so without this guard a scroll during
                // a request would fetch the same page twice.
                if (endReached || loading) {
                    return;
                }
                // Set before loadPage so that, when this page's answer arrives, showProductions
                // notifies the existing adapter instead of building a new one.
                loadingMore = true;
                loading = true;
                loadPage();
            }
        });
        // The first load starts only here, once the views above exist.
        resetAndLoad();
        setHasOptionsMenu(true);
        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // A search still waiting for its second is dropped with the screen's view.
        searchTimer.cancel();
    }
}
