/*
 * Shows albums from the server in a two-column grid. It loads one page at a time as the user
 * scrolls, and replaces the list on search, on closing the search, on a pull to refresh or on
 * retry. onCreateView wires the views and then calls clearAndReload. fetchAlbums posts an
 * AlbumLoadTask whose AlbumsLoadListener appends the results, advances page and calls back into
 * showAlbums or updateEmptyState. The fields albums, page, reachedEnd, loading and appending are
 * shared by the scroll listener, the reset methods and that listener. Search text is delayed one
 * second through searchTimer and then applied on the UI thread.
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
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.valsazo.khmersong.R;
import com.valsazo.khmersong.SongDetailActivity;
import com.valsazo.utils.EndlessRecyclerOnScrollListener;
import com.valsazo.utils.SongHelper;

import app.adapter.AlbumAdapter;
import app.remote.task.AlbumLoadTask;

import app.remote.model.CategoryItem;
import app.remote.model.AlbumResponse;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Paged grid of albums with a debounced search; page, reachedEnd and loading are read and written
 * by AlbumsLoadListener, so they stay package-visible.
 */
public class AlbumsFragment extends Fragment {
    private final String tag = AlbumsFragment.class.getSimpleName();
    /**
     * Chooses the empty-state layout: updateEmptyState compares it with three string resources,
     * and any other text keeps the no-data layout while still being shown as the message.
     */
    String errorMessage = "";
    RecyclerView recyclerView;
    /**
     * Backing list of the grid; the reset methods point this at a new empty list instead of
     * clearing it, and the listener appends each loaded page to whichever list is current.
     */
    ArrayList<AlbumResponse> albums;
    private AlbumAdapter adapter;
    FrameLayout emptyContainer;
    ProgressBar progressBar;
    /**
     * Number of the next page to request: 1 after onCreateView or a reset, then raised by one only
     * after a page that brought items, so 3 means two pages are already in the list.
     */
    int page = 1;
    private Context context;
    private SongHelper networkChecker;
    private GridLayoutManager layoutManager;
    private SwipeRefreshLayout swipeRefresh;
    private View rootView;
    private String query = "";
    Boolean reachedEnd = false;
    Boolean loading = false;
    /**
     * Set only by a scroll-triggered load and cleared only by a reset; while true, showAlbums
     * keeps the current adapter and just notifies it.
     */
    private Boolean appending = false;
    /**
     * Holds at most one pending search action; a cancelled Timer can't schedule again, so every
     * new search replaces it with a fresh one.
     */
    private Timer searchTimer = new Timer();
    /** The page request last started; a reset cancels it, so its answer can't reach the new list. */
    private AlbumLoadTask loadTask;

    public AlbumsFragment() {
        // Required empty public constructor
    }

    /**
     * Wires the grid, its span rule and the endless-scroll trigger; called once from onCreateView
     * after recyclerView is found.
     */
    private void setupRecycler() {
        layoutManager = new GridLayoutManager(getActivity(), 2);
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // A placeholder row takes the whole span count of the grid while albums take one cell
                // each; adapter must be set before the grid lays out, or this dereferences null.
                return adapter.isPlaceholder(position) ? layoutManager.getSpanCount() : 1;
            }
        });
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setHasFixedSize(true);
        // The page numbers passed to onLoadMore are not used; requests take the fragment's own
        // page field, which only the listener advances.
        recyclerView.addOnScrollListener(new EndlessRecyclerOnScrollListener(layoutManager) {
            @Override
            public void onLoadMore(int current_page, int listSize) {
                // Both flags stop overlapping requests: loading stays true until the listener's
                // onComplete (or the no-network branch) clears it, and reachedEnd stays set until a
                // reset.
                if (!reachedEnd && !loading) {
                    loading = true;
                    appending = true;
                    fetchAlbums();
                }

            }
        });
    }

    private void fetchAlbums() {
        if (networkChecker.isNetworkAvailable()) {
            //start the server call in the background
            // The task is posted rather than started directly, so it starts after the current
            // callback returns; page is passed both as a constructor argument and as the execute
            // argument.
            new Handler().post(() ->
                (loadTask = new AlbumLoadTask(new AlbumsLoadListener(this), query, "", page)).execute(
                    String.valueOf(page)));
        } else {
            // With no network nothing is requested, so loading is cleared here and a later scroll
            // can load again.
            loading = false;
            // updateEmptyState matches this exact string later to pick the internet error layout.
            errorMessage = getString(R.string.err_internet_not_conn);
            updateEmptyState();
        }
    }

    /**
     * Returns to the unfiltered first page: query, page and every flag are reset before
     * fetchAlbums, whose posted task reads query and page only when it runs.
     */
    private void resetAndLoad() {
        if (loadTask != null) loadTask.cancel(true);
        albums = new ArrayList<>();
        query = "";
        reachedEnd = false;
        loading = false;
        appending = false;
        page = 1;
        fetchAlbums();
    }

    /**
     * Same as resetAndLoad but keeps query, so the search callbacks set query first and then call
     * this to load page 1 of the results.
     */
    private void clearAndReload() {
        if (loadTask != null) loadTask.cancel(true);
        albums = new ArrayList<>();
        reachedEnd = false;
        appending = false;
        loading = false;
        page = 1;
        fetchAlbums();
    }

    /**
     * Both branches reload from page 1; with query "abc" the reload goes through clearAndReload
     * and stays filtered by "abc", while an empty query goes through resetAndLoad.
     */
    private void retry() {
        if (!query.equals("")) {
            //query not empty, get albums related to the query
            clearAndReload();
        } else {
            resetAndLoad();
        }
    }

    /**
     * Shows the grid when albums holds anything; otherwise rebuilds the empty container. Each
     * error layout must contain tv_empty_msg and btn_empty_try, because both are looked up without
     * a null check.
     */
    final void updateEmptyState() {
        if (albums.size() > 0) {
            recyclerView.setVisibility(View.VISIBLE);
            emptyContainer.setVisibility(View.GONE);
        } else {
            recyclerView.setVisibility(View.GONE);
            emptyContainer.setVisibility(View.VISIBLE);
            // Removing the old error view first keeps at most one in the container, even when this
            // runs more than once for one response.
            emptyContainer.removeAllViews();
            LayoutInflater inflater =
                    (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View empty_layout = inflater.inflate(R.layout.layout_err_nodata, null);
            // Matching is by message text, so errorMessage must be set from these same resources
            // for the internet or server layout to appear.
            if (errorMessage.equals(getString(R.string.err_no_albums_found))) {
                empty_layout = inflater.inflate(R.layout.layout_err_nodata, null);
            } else if (errorMessage.equals(getString(R.string.err_internet_not_conn))) {
                empty_layout = inflater.inflate(R.layout.layout_err_internet, null);
            } else if (errorMessage.equals(getString(R.string.err_server))) {
                empty_layout = inflater.inflate(R.layout.layout_err_server, null);
            }
            TextView errmsg = empty_layout.findViewById(R.id.tv_empty_msg);
            errmsg.setText(errorMessage);
            empty_layout.findViewById(R.id.btn_empty_try).setOnClickListener(v -> retry());
            emptyContainer.addView(empty_layout);
        }
    }

    /**
     * With appending false, a fresh adapter is bound to the current albums list, which a reset has
     * just replaced; with appending true, the bound adapter is only told that rows were added.
     */
    final void showAlbums() {
        if (!appending) {
            adapter = new AlbumAdapter(context, position -> {
                Intent intent = new Intent(getActivity(), SongDetailActivity.class);

                CategoryItem categoryItem = new CategoryItem();
                categoryItem.setType("ALBUM");
                // The clicked album is looked up in albums at click time, so the position must
                // index the list the adapter was built on.
                categoryItem.setId(albums.get(position).getId());
                categoryItem.setName(albums.get(position).getName());
                categoryItem.setImage(albums.get(position).getImage());
                intent.putExtra("item_key", categoryItem);
                startActivity(intent);
            }, albums);
            recyclerView.setAdapter(adapter);
            updateEmptyState();
        } else {
            // Posted to the view's queue instead of called directly, so the notify runs after the
            // current callback finishes.
            recyclerView.post(() -> adapter.notifyDataSetChanged());
        }
    }

    /**
     * Every query path waits one second on searchTimer and then reloads on the UI thread, because
     * a TimerTask runs on the Timer's own thread; if the fragment has no activity by then, the
     * reload is skipped.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clearing first leaves only this fragment's search item in the menu.
        menu.clear();
        inflater.inflate(R.menu.menu_search, menu);

        MenuItem searchItem = menu.findItem(R.id.menu_search_home);
        searchItem.setShowAsAction(
            MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);

        searchItem.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                Log.d(tag, "close search");
                //when close the search, clear the query and reset status
                searchTimer.cancel();
                searchTimer = new Timer();
                searchTimer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        FragmentActivity activity = getActivity();
                        if (activity != null) activity.runOnUiThread(() -> {
                            query = "";
                            clearAndReload();
                        });
                    }
                }, 1000);
                return true;
            }

            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                Log.d(tag, "open search");
                return true;
            }
        });

        SearchView searchView = (SearchView) menu.findItem(R.id.menu_search_home).getActionView();

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String text) {
                // Empty text is ignored, so clearing the box changes nothing until the search is
                // closed.
                if (!text.equals("")) {
                    // search text
                    searchTimer.cancel();
                    searchTimer = new Timer();
                    searchTimer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            FragmentActivity activity = getActivity();
                            if (activity != null) activity.runOnUiThread(() -> {
                                query = text;
                                clearAndReload();
                            });
                        }
                    }, 1000);
                }
                return true;
            }

            @Override
            public boolean onQueryTextChange(String text) {
                // Typing "a" then "ab" within a second cancels the first task, leaving one reload
                // for "ab" a second after the last keystroke; a submit right after restarts that
                // second and still gives one reload.
                if (!text.equals("")) {
                    // search text
                    searchTimer.cancel();
                    searchTimer = new Timer();
                    searchTimer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            FragmentActivity activity = getActivity();
                            if (activity != null) activity.runOnUiThread(() -> {
                                query = text;
                                clearAndReload();
                            });
                        }
                    }, 1000);
                }
                return true;
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                     Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_albums, container, false);
        // The adapter uses context; networkChecker and albums must exist before clearAndReload
        // runs below.
        context = getActivity();
        networkChecker = new SongHelper(context);
        albums = new ArrayList<>();

        progressBar = rootView.findViewById(R.id.progressBar);
        emptyContainer = rootView.findViewById(R.id.fl_empty);
        recyclerView = rootView.findViewById(R.id.rv_albums);
        swipeRefresh = rootView.findViewById(R.id.swipe_container);
        swipeRefresh.setRefreshing(false);

        // refresh the screen
        swipeRefresh.setOnRefreshListener(() -> {
            // Only the pull spinner is hidden here; progress for the reload appears through
            // progressBar when the listener's onStart runs.
            swipeRefresh.setRefreshing(false);
            retry();
        });

        // Order matters: setupRecycler needs the recyclerView found above, and clearAndReload
        // follows so the first page loads into a wired grid.
        setupRecycler();
        clearAndReload();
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
