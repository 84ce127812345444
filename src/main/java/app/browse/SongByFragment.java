/*
 * Shows a paged list of online songs for a sort or category query taken from the fragment
 * arguments, and can switch to a text search from the action bar. onCreateView wires the views and
 * loads the first page. loadSongs starts a MusicLoadTask whose listener appends each page,
 * advances the page number, and then either builds a new adapter or refreshes the existing one.
 * The shared query object, the songs list and the loading, endReached and loadingMore flags carry
 * state between scroll paging, search, swipe refresh and the retry button. Tapping a row hands the
 * list to the global AppConfig queue and starts PlayerService, and the heart icon toggles a
 * favourite in the local database.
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
import android.widget.Toast;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.valsazo.khmersong.R;
import com.valsazo.khmersong.services.PlayerService;
import com.valsazo.utils.AppConfig;
import com.valsazo.utils.EndlessRecyclerOnScrollListener;
import com.valsazo.utils.EventBusHolder;
import com.valsazo.utils.MusicDatabaseHelper;
import com.valsazo.utils.SongHelper;

import app.adapter.SongAdapter;
import app.remote.task.MusicLoadTask;
import app.remote.listener.FavoriteClickListener;
import app.remote.listener.MusicListener;
import app.remote.listener.PlayClickListener;
import app.remote.model.CategoryItem;
import app.remote.model.EqualizerChangeEvent;
import app.remote.model.Song;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class SongByFragment extends Fragment {
    private final String tag = SongByFragment.class.getSimpleName();
    private SongAdapter adapter;
    private SongHelper songHelper;
    private RecyclerView recyclerView;
    /**
     * The list the adapter is built on. A new first page or search replaces this object rather
     * than clearing it, so the adapter must then be rebuilt over the new list.
     */
    private ArrayList<Song> songs;
    private Context context;
    /**
     * Set once a successful page comes back empty. It stops scroll paging until loadFirstPage or
     * startSearch resets it.
     */
    private Boolean endReached = false;
    /**
     * True while a page request is in flight, so that onLoadMore never starts a second,
     * overlapping request.
     */
    private Boolean loading = false;
    private ProgressBar progressBar;
    private FrameLayout emptyContainer;
    private SwipeRefreshLayout swipeRefresh;
    /**
     * The single request descriptor (type, text, page) that every MusicLoadTask receives. Its page
     * goes up by one after each non-empty page.
     */
    private final CategoryItem query = new CategoryItem();
    /**
     * Marks a page started by scrolling, so that showSongs refreshes the existing adapter instead
     * of creating a new one.
     */
    private Boolean loadingMore = false;
    /**
     * Holds the text shown in the empty view and also selects which error layout showEmptyState
     * inflates.
     */
    private String emptyMessage = "";
    private String searchQuery = "";
    private String tabKey = "";
    /**
     * A cancelled java.util.Timer cannot schedule again, so each debounce replaces it with a fresh
     * Timer.
     */
    private Timer searchTimer = new Timer();
    /**
     * The last task started, kept so that a new first page or search can cancel it.
     */
    private MusicLoadTask loadTask;

    /**
     * OnClick listener for song row.
     */
    private final PlayClickListener playListener = pos -> {
        tabKey = buildTabKey();
        AppConfig.onlinePlayback = true;
        // The queue is replaced only if it belongs to another tab or lacks some of these songs.
        // Otherwise the existing queue stays and only the position changes. For example, tapping
        // row 3 again in the same tab just sets playPosition to 3.
        if (!AppConfig.queueName.equals(tabKey) || !AppConfig.songList.containsAll(songs)) {
            AppConfig.songList.clear();
            AppConfig.songList.addAll(songs);
            AppConfig.queueName = tabKey;
            AppConfig.queueChanged = true;
        }

        AppConfig.playPosition = pos;

        /* initialize a intent to play the song */
        Intent playerIntent = new Intent(context, PlayerService.class);
        // The service reads the queue and the position from AppConfig instead of from the intent.
        playerIntent.setAction("action.ACTION_PLAY");
        context.startService(playerIntent);
    };

    /**
     * Toggles the favourite state of a song.
     */
    private final FavoriteClickListener favoriteListener = (song, pos) -> {
        // Favourites are keyed by song id, so the same tap removes a song that is already saved
        // and saves one that is not.
        if (MusicDatabaseHelper.getInstance(context).isFavorite(song.getId())) {
            MusicDatabaseHelper.getInstance(context).deleteFavorite(song.getId());
            Toast.makeText(context, context.getResources().getString(R.string.removed_fav), Toast.LENGTH_SHORT).show();
        } else {
            MusicDatabaseHelper.getInstance(context).saveFavorite(song);
            Toast.makeText(context, context.getResources().getString(R.string.added_fav), Toast.LENGTH_SHORT).show();
        }
    };

    /**
     * Search listener; the search runs 800 ms after the last non-empty text.
     */
    private final SearchView.OnQueryTextListener queryListener = new SearchView.OnQueryTextListener() {
        @Override
        public boolean onQueryTextSubmit(String query) {
            // Empty submissions are ignored and leave any pending search in place. Each non-empty
            // submission cancels the pending timer, so only the last one within 800 ms runs.
            if (!query.equals("")) {
                searchTimer.cancel();
                searchTimer = new Timer();
                searchTimer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        FragmentActivity activity = getActivity();
                        // TimerTask runs on the timer's own thread, so the search is posted to the
                        // UI thread, which the views require. It is skipped if the fragment has no
                        // activity any more.
                        if (activity != null) activity.runOnUiThread(() -> {
                            // The text is the query as typed; MusicLoadTask encodes it for the
                            // URL.
                            searchQuery = query;
                            startSearch();
                        });
                    }
                }, 800);
            }
            return true;
        }

        @Override
        public boolean onQueryTextChange(String newText) {
            // Typing "a", "ab" and "abc" less than 800 ms apart cancels the first two timers, so
            // only "abc" is searched. Clearing the text starts nothing, and the browse list
            // returns only when the search view collapses.
            if (!newText.equals("")) {
                searchTimer.cancel();
                searchTimer = new Timer();
                searchTimer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        FragmentActivity activity = getActivity();
                        if (activity != null) activity.runOnUiThread(() -> {
                            searchQuery = newText;
                            startSearch();
                        });
                    }
                }, 800);
            }
            return true;
        }
    };

    private void loadSongs() {
        if (songHelper.isNetworkAvailable()) {
            // Posting defers the creation of the task until the current callback on this thread's
            // looper has returned.
            new Handler().post(() -> {
                loadTask = new MusicLoadTask(loadListener, query);
                loadTask.execute();
            });
        } else {
            // No request is made, so nothing is loading and a later scroll can page again.
            loading = false;
            // showEmptyState shows the error only when no songs are loaded, so a failed scroll
            // page leaves the visible list as it is.
            emptyMessage = getString(R.string.err_internet_not_conn);
            showEmptyState();
        }
    }

    //-----------------------------------------------
    // Reload the first page or the current search.
    //-----------------------------------------------
    private void reload() {
        // An empty searchQuery means browse mode, so swipe refresh and retry repeat whichever mode
        // is active.
        if (searchQuery.equals("")) {
            loadFirstPage();
        } else {
            startSearch();
        }
    }

    /**
     * Setup recycler view
     */
    private void setupRecyclerView() {
        final LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(linearLayoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setHasFixedSize(true);
        recyclerView.setNestedScrollingEnabled(false);
        // onLoadMore fires as the list nears its end. The guard drops calls after the last page
        // and calls made while a request is pending.
        recyclerView.addOnScrollListener(new EndlessRecyclerOnScrollListener(linearLayoutManager) {
            @Override
            public void onLoadMore(int current_page, int total_item_count) {
                if (!endReached && !loading) {
                    loading = true;
                    // Flags this result as a further page, which is appended to the list.
                    loadingMore = true;
                    loadSongs();
                }
            }
        });
    }

    /**
     * Load the first page
     */
    private void loadFirstPage() {
        try {
            // The arguments are read again on every call, so leaving a search restores the sort or
            // category query set by newInstance. A type other than "sort" or "category" leaves the
            // query type unchanged.
            if (getArguments() != null) {
                String title = getArguments().getString("label");
                String _query = getArguments().getString("query");
                String _by = getArguments().getString("type");

                query.setQuery(_query);
                if (_by != null) {
                    switch (_by) {
                        case "sort":
                            query.setType("SORT");
                            break;
                        case "category":
                            query.setType("CATEGORY");
                            break;
                    }
                }
            }
            // Paging restarts at page 1 with an empty list and cleared flags, so the next result
            // rebuilds the adapter. A page still loading for the old list is cancelled.
            if (loadTask != null) loadTask.cancel(true);
            songs = new ArrayList<>();
            query.setPage(1);
            endReached = false;
            loading = false;
            loadingMore = false;

            loadSongs();
        } catch (Exception ex) {
            // Any failure is only logged, so the list stays as it was.
            Log.d(tag, "loadFirstPage not working " + ex.getMessage());
        }
    }

    /**
     * Listen for load music event.
     */
    private final MusicListener loadListener = new MusicListener() {
        @Override
        public void onStart() {
            loading = true;
            // The list and empty views are hidden only for a first page. While paging, the list
            // stays visible under the spinner.
            if (songs.size() == 0) {
                emptyContainer.setVisibility(View.GONE);
                recyclerView.setVisibility(View.GONE);
            }
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        public void onComplete(String result, List<Song> songList) {
            // Results are ignored once the fragment is no longer attached.
            if (isAdded()) {
                // "1" means success, "0" means no songs and "-1" means a server error. Any other
                // code only hides the spinner and clears loading.
                if (result.equals("1")) {
                    if (songList.isEmpty()) {
                        // An empty successful page marks the end of paging. The list already shown
                        // is left in place; with no songs at all the no-data view shows.
                        endReached = true;
                        emptyMessage = getString(R.string.err_no_songs_found);
                        showEmptyState();
                    } else {
                        // attachPlaylistInfo runs before the songs are stored, so the rows show
                        // their playlist data.
                        songs.addAll(songHelper.attachPlaylistInfo(songList));
                        // The page goes up only after a non-empty success, so a failed page is
                        // retried with the same number. After page 1 loads, the next request asks
                        // for page 2.
                        query.setPage(query.getPage() + 1);
                        showSongs();
                    }
                } else if (result.equals("0")) {
                    emptyMessage = getString(R.string.err_no_songs_found);
                    showEmptyState();
                } else if (result.equals("-1")) {
                    emptyMessage = getString(R.string.err_server);
                    showEmptyState();
                }
                // This runs for every result code, so a failure never leaves paging blocked.
                progressBar.setVisibility(View.GONE);
                loading = false;
            }
        }
    };

    /**
     * Start the search
     */
    private void startSearch() {
        // Switching to search mode makes later pages continue the search. Unlike loadFirstPage,
        // this does not reset loading. A page still loading for the old list is cancelled.
        if (loadTask != null) loadTask.cancel(true);
        query.setType("SEARCH_MUSIC");
        query.setQuery(searchQuery);
        query.setPage(1);
        songs = new ArrayList<>();
        endReached = false;
        loadingMore = false;
        loadSongs();
    }

    /**
     * Return instance
     *
     * @param _label Label
     * @param _query Query
     * @param _by    Query type ("sort" or "category")
     * @return instance
     */
    public static SongByFragment newInstance(String _label, String _query, String _by) {
        // The bundle keys must match the ones loadFirstPage reads back: label, query and type.
        SongByFragment instance = new SongByFragment();
        /* Pass label, query and type */
        Bundle bundle = new Bundle();
        bundle.putString("label", _label);
        bundle.putString("query", _query);
        bundle.putString("type", _by);
        instance.setArguments(bundle);
        return instance;
    }

    /**
     * Get tab key
     */
    private String buildTabKey() {
        // AppConfig.queueName compares this key to decide whether the playback queue belongs to
        // this list.
        return "songByTab-" + getLayoutTab();
    }

    /**
     * Return layout tab
     */
    private String getLayoutTab() {
        if (getArguments() != null) {
            return getArguments().getString("layout_tab");
        } else {
            return "";
        }
    }

    /**
     * List all Songs
     */
    private void showSongs() {
        // A first page or search gets a new adapter over the new songs list. showEmptyState then
        // turns the list on or off.
        if (!loadingMore) {
            adapter = new SongAdapter(context, playListener, favoriteListener, songs, "online");
            recyclerView.setAdapter(adapter);
            showEmptyState();
        } else {
            // Later pages added rows to the same list the adapter holds, so notifying it is
            // enough.
            recyclerView.post(() -> adapter.notifyDataSetChanged());
        }
    }

    /**
     * Show the list, or the empty state when there are no songs
     */
    private void showEmptyState() {
        if (songs.size() > 0) {
            recyclerView.setVisibility(View.VISIBLE);
            emptyContainer.setVisibility(View.GONE);
        } else {
            recyclerView.setVisibility(View.GONE);
            emptyContainer.setVisibility(View.VISIBLE);
            emptyContainer.removeAllViews();

            LayoutInflater layoutInflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // The no-data layout is the default and is replaced by the internet or server layout
            // to match emptyMessage. Each layout must contain tv_empty_msg and btn_empty_try, or
            // the lookups below fail.
            View view = layoutInflater.inflate(R.layout.layout_err_nodata, null);

            if (emptyMessage.equals(getString(R.string.err_no_songs_found))) {
                view = layoutInflater.inflate(R.layout.layout_err_nodata, null);
            } else if (emptyMessage.equals(getString(R.string.err_internet_not_conn))) {
                view = layoutInflater.inflate(R.layout.layout_err_internet, null);
            }

            if (emptyMessage.equals(getString(R.string.err_server))) {
                view = layoutInflater.inflate(R.layout.layout_err_server, null);
            }

            ((TextView) view.findViewById(R.id.tv_empty_msg)).setText(emptyMessage);
            // Retry calls reload, which repeats either the browse list or the current search.
            view.findViewById(R.id.btn_empty_try).setOnClickListener(v -> reload());
            emptyContainer.addView(view);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registration lasts from onStart to onStop, so equalizer events reach this fragment only
        // while it is started. Because the subscription is sticky, the last posted event arrives
        // as soon as it registers.
        EventBusHolder.getEventBus().register(this);
    }

    @Override
    public void onStop() {
        EventBusHolder.getEventBus().unregister(this);
        super.onStop();
    }

    @Override
    public void onDestroyView() {
        // Cancels a pending debounced search or reset so that it cannot run after the view is
        // gone.
        searchTimer.cancel();
        super.onDestroyView();
    }

    /**
     * Inflate menu
     *
     * @param menu     Menu
     * @param inflater MenuInflater
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        /* Clear the menu */
        menu.clear();
        /* Inflate the search menu resource */
        inflater.inflate(R.menu.menu_search, menu);

        /* Set menu item properties */
        MenuItem item = menu.findItem(R.id.menu_search_home);
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
        item.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                /* On search view close */
                Log.d(tag, "close search");
                // Collapsing the search view goes back to the browse list after the same 800 ms
                // delay, and that replaces any pending search.
                searchTimer.cancel();
                searchTimer = new Timer();
                searchTimer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        FragmentActivity activity = getActivity();
                        if (activity != null) activity.runOnUiThread(() -> {
                            searchQuery = "";
                            loadFirstPage();
                        });
                    }
                }, 800);
                return true; // Return true to collapse action view
            }

            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                Log.d(tag, "open search");
                return true; // Return true to expand action view
            }
        });

        /* Get menu item */
        MenuItem menuItem = menu.findItem(R.id.menu_search_home);
        /* Get search view */
        SearchView searchView = (SearchView) menuItem.getActionView();
        /* Set the query listener */
        searchView.setOnQueryTextListener(queryListener);
    }

    /**
     * Inflate the view and load the first page
     *
     * @param inflater  LayoutInflater
     * @param container ViewGroup
     * @param savedInstanceState Bundle
     * @return Inflate layout
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_song_by, container, false);
        // Without this call, onCreateOptionsMenu is never invoked and the search item never
        // appears.
        setHasOptionsMenu(true);

        // The activity serves as the context for inflation, toasts, the database and the player
        // service.
        context = getActivity();
        songHelper = new SongHelper(context);
        songs = new ArrayList<>();
        progressBar = rootView.findViewById(R.id.progressBar);
        recyclerView = rootView.findViewById(R.id.recycler_view);
        emptyContainer = rootView.findViewById(R.id.frame_empty);
        swipeRefresh = rootView.findViewById(R.id.swipe_container);
        swipeRefresh.setRefreshing(false);

        // The swipe indicator is hidden at once, and the progress bar shows the reload instead.
        swipeRefresh.setOnRefreshListener(() -> {
            swipeRefresh.setRefreshing(false);
            reload();
        });

        // The scroll listener is attached before the first load so that paging is ready once that
        // page arrives.
        setupRecyclerView();
        loadFirstPage();

        return rootView;
    }

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onEquilizerChange(EqualizerChangeEvent event) {
        try {
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        } catch (Exception ignored) {
        }
        // Removing the sticky event after handling it stops it from being delivered again on the
        // next registration.
        EventBusHolder.getEventBus().removeStickyEvent(event);
    }
}
