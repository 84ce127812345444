/*
 * Shows artists from the server in a three-column grid. It loads one page per scroll and replaces
 * the list on search, on closing the search, on refresh or on retry. onCreateView builds the grid
 * manager, wires the views and calls resetAndLoad. fetchArtists posts a SingerLoadTask whose
 * ArtistsLoadListener appends items, advances page and calls showArtists or updateEmptyState. The
 * fields artists, page, reachedEnd, loading and appending are shared by the scroll listener, the
 * reset methods and that listener, and searchTimer delays search text by one second.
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

import app.adapter.ArtistAdapter;
import app.remote.task.SingerLoadTask;

import app.remote.model.ArtistItem;
import app.remote.model.CategoryItem;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class ArtistsFragment extends Fragment {
    private final String tag = ArtistsFragment.class.getSimpleName();
    /**
     * Taken from getContext() in onCreateView and reused by the adapter, the click intent and the
     * empty-state inflater.
     */
    Context context;
    /**
     * The reset methods assign a fresh list; the listener appends each loaded page to whichever
     * list is current.
     */
    List<ArtistItem> artists;
    RecyclerView recyclerView;
    private ArtistAdapter adapter;
    FrameLayout emptyContainer;
    ProgressBar progressBar;
    String errorMessage = "";
    /**
     * Next page to request: 1 after a reset, raised by the listener only after a page that brought
     * artists.
     */
    int page = 1;
    private SongHelper networkChecker;
    private GridLayoutManager layoutManager;
    private SwipeRefreshLayout swipeRefresh;

    private String query = "";
    Boolean reachedEnd = false;
    Boolean loading = false;
    /**
     * True from the first scroll-triggered load until a reset; it makes showArtists notify the
     * existing adapter instead of building a new one.
     */
    private Boolean appending = false;
    private View rootView;
    private SingerLoadTask loadTask;
    /**
     * Holds at most one pending search action; each new search cancels it and creates a new Timer,
     * since a cancelled one can't schedule again.
     */
    private Timer searchTimer = new Timer();

    public ArtistsFragment() {
        // Required empty public constructor
    }

    /**
     * layoutManager must already be assigned, as onCreateView does before calling this; the scroll
     * listener is built on that manager.
     */
    private void setupRecycler() {
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setHasFixedSize(true);
        recyclerView.addOnScrollListener(new EndlessRecyclerOnScrollListener(layoutManager) {
            @Override
            public void onLoadMore(int current_page, int listSize) {
                // Guards against overlapping requests; loading is cleared by ArtistsLoadListener
                // or when offline, reachedEnd only by a reset.
                if (!reachedEnd && !loading) {
                    loading = true;
                    appending = true;
                    fetchArtists();
                }

            }
        });
    }

    /**
     * The posted runnable reads query and page only when it runs, so the values a reset sets
     * before calling this are the ones the task sees.
     */
    private void fetchArtists() {
        if (networkChecker.isNetworkAvailable()) {
            //start the server call in the background
            // Posted so the task starts after the current callback returns.
            new Handler().post(() -> {
                loadTask = new SingerLoadTask(new ArtistsLoadListener(this), query, page);
                loadTask.execute();
            });
        } else {
            // Without network no request is made, so a later scroll may ask again.
            loading = false;
            errorMessage = getString(R.string.err_internet_not_conn);
            updateEmptyState();
        }
    }

    /**
     * Loads the unfiltered first page: query, page and every flag go back to their start values
     * before fetchArtists.
     */
    private void resetAndLoad() {
        // A page still on its way belongs to the old list: cancelled, it never reaches it.
        if (loadTask != null) loadTask.cancel(true);
        artists = new ArrayList<>();
        query = "";
        reachedEnd = false;
        loading = false;
        appending = false;
        page = 1;
        fetchArtists();
    }

    /**
     * Like resetAndLoad but keeps query, so the search callbacks set query first and then call
     * this.
     */
    private void clearAndReload() {
        if (loadTask != null) loadTask.cancel(true);
        artists = new ArrayList<>();
        reachedEnd = false;
        appending = false;
        loading = false;
        page = 1;
        fetchArtists();
    }

    /**
     * A refresh or retry with query "abc" reloads page 1 for "abc"; with an empty query it reloads
     * the unfiltered list.
     */
    private void retry() {
        if (!query.equals("")) {
            //query not empty, get artists related to the query
            clearAndReload();
        } else {
            resetAndLoad();
        }
    }

    /**
     * A fresh adapter is bound whenever appending is false, that is, for page 1 after any reset;
     * later pages only notify the bound adapter.
     */
    final void showArtists() {
        if (!appending) {
            adapter = new ArtistAdapter(context, position -> {
                Intent intent = new Intent(context, SongDetailActivity.class);

                CategoryItem categoryItem = new CategoryItem();
                categoryItem.setType("SINGER");
                // The artist's name is sent as both id and name, under type "SINGER", to the
                // detail screen.
                categoryItem.setId(artists.get(position).getName());
                categoryItem.setName(artists.get(position).getName());
                categoryItem.setImage(artists.get(position).getImage());
                intent.putExtra("item_key", categoryItem);
                startActivity(intent);
            }, artists);
            recyclerView.setAdapter(adapter);
            updateEmptyState();
        } else {
            // Posted to the view's queue, so the notify runs after the current callback returns.
            recyclerView.post(() -> adapter.notifyDataSetChanged());
        }
    }

    /**
     * Shows the grid when artists holds anything. Otherwise it replaces the empty container's
     * content with one error layout, chosen by matching errorMessage against string resources,
     * whose retry button reloads page 1.
     */
    final void updateEmptyState() {
        if (artists.size() > 0) {
            recyclerView.setVisibility(View.VISIBLE);
            emptyContainer.setVisibility(View.GONE);
        } else {
            recyclerView.setVisibility(View.GONE);
            emptyContainer.setVisibility(View.VISIBLE);
            emptyContainer.removeAllViews();
            LayoutInflater inflater =
                    (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View empty_layout = inflater.inflate(R.layout.layout_err_nodata, null);
            // Any message that matches none of the three resources keeps the no-data layout but
            // still shows its own text.
            if (errorMessage.equals(getString(R.string.err_no_artist_found))) {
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
     * Every query path waits one second on searchTimer and then reloads on the UI thread, because
     * a TimerTask runs on the Timer's thread; without an activity by then, the reload is skipped.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        menu.clear();
        inflater.inflate(R.menu.menu_search, menu);

        MenuItem searchItem = menu.findItem(R.id.menu_search_home);
        searchItem.setShowAsAction(
            MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);

        searchItem.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                // Closing cancels any typed search still waiting, so one second later the list
                // reloads unfiltered.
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
                // Empty text is ignored; the list returns to unfiltered only when the search item
                // is collapsed.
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
                // Each change restarts the second: typing "a" then "ab" quickly leaves one reload,
                // for "ab".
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
        rootView = inflater.inflate(R.layout.fragment_artist, container, false);
        // context, networkChecker and artists must be set before resetAndLoad runs at the end of
        // this method.
        context = getContext();
        networkChecker = new SongHelper(context);
        artists = new ArrayList<>();

        progressBar = rootView.findViewById(R.id.progressBar);
        emptyContainer = rootView.findViewById(R.id.fl_empty);
        recyclerView = rootView.findViewById(R.id.recycler_view);
        // Created here rather than in setupRecycler, so it must stay above the setupRecycler call
        // that hands it to the grid.
        layoutManager = new GridLayoutManager(context, 3);
        // Placeholders span the whole grid, artists take one of three cells; adapter
        // must exist by the time the grid lays out.
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                return adapter.isPlaceholder(position) ? layoutManager.getSpanCount() : 1;
            }
        });
        swipeRefresh = rootView.findViewById(R.id.swipe_container);
        swipeRefresh.setRefreshing(false);

        // refresh the screen
        swipeRefresh.setOnRefreshListener(() -> {
            // Only the pull spinner is hidden; load progress appears through progressBar when the
            // listener's onStart runs.
            swipeRefresh.setRefreshing(false);
            retry();
        });

        setupRecycler();
        setHasOptionsMenu(true);

        // Runs last, once the grid and menu are set up, to load the first unfiltered page.
        resetAndLoad();

        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // A search still pending has no screen left to reload.
        searchTimer.cancel();
    }

}
