package app.browse;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.valsazo.khmersong.R;
import com.valsazo.khmersong.services.PlayerService;
import com.valsazo.utils.AppConfig;
import com.valsazo.utils.EventBusHolder;
import com.valsazo.utils.MusicDatabaseHelper;
import com.valsazo.utils.SongHelper;

import app.adapter.SongAdapter;

import app.remote.listener.FavoriteClickListener;
import app.remote.listener.PlayClickListener;
import app.remote.model.EqualizerChangeEvent;
import app.remote.model.Song;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Lists the songs marked as favorite in the local database, lets the user play or unfavorite them,
 * and filters them through the search menu.
 */
public class FavoriteSongsFragment extends Fragment {
    private Context context;
    private RecyclerView recyclerView;
    private ProgressBar progressBar;
    private FrameLayout emptyView;
    private SongAdapter adapter;
    private SongHelper songMapper;
    private String tabKey = "favorite";
    private SwipeRefreshLayout swipeRefresh;
    private ArrayList<Song> songs;
    private SearchView searchView;

    @Override
    public void onStart() {
        super.onStart();
        // Registered only between onStart and onStop, so sticky equalizer events are delivered
        // while the fragment is visible.
        EventBusHolder.getEventBus().register(this);
    }

    @Override
    public void onStop() {
        EventBusHolder.getEventBus().unregister(this);
        super.onStop();
    }


    // Play button on click
    private final PlayClickListener playListener = (pos) -> {
        // The key names this tab's queue; AppConfig.queueName stores it to tell whether the player
        // already holds this list.
        tabKey = "songByTab-favorite";
        AppConfig.onlinePlayback = true;
        // The global queue is rebuilt when it came from another list or lacks songs of this one,
        // as after a refresh, so tapping a second song here keeps the current queue and only
        // moves the position.
        if (!AppConfig.queueName.equals("songByTab-favorite") || !AppConfig.songList.containsAll(songs)) {
            AppConfig.songList.clear();
            AppConfig.songList.addAll(songs);
            AppConfig.queueName = tabKey;
            AppConfig.queueChanged = true;
        }
        // The tapped position indexes into songList, which matches songs only while the queue was
        // built from this list.
        AppConfig.playPosition = pos;
        Intent intent = new Intent(context, PlayerService.class);
        intent.setAction("action.ACTION_PLAY");
        context.startService(intent);
    };

    // Favorite button on click
    private final FavoriteClickListener favoriteListener = (song, position) -> {
        MusicDatabaseHelper db = MusicDatabaseHelper.getInstance(context);
        // Toggles the stored favorite. The shown list is not reloaded, so a removed song stays
        // visible until the next pull to refresh.
        if (db.isFavorite(song.getId())) {
            db.deleteFavorite(song.getId());
            Toast.makeText(context, context.getResources().getString(R.string.removed_fav), Toast.LENGTH_SHORT).show();
        } else {
            db.saveFavorite(song);
            Toast.makeText(context, context.getResources().getString(R.string.added_fav), Toast.LENGTH_SHORT).show();
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.activity_song_by_cat, container, false);
        context = getActivity();
        songMapper = new SongHelper(context);
        emptyView = view.findViewById(R.id.fl_empty);
        progressBar = view.findViewById(R.id.progressBar);
        progressBar.setVisibility(View.GONE);
        recyclerView = view.findViewById(R.id.rv_song_by_cat);

        // Set refresh on pull
        swipeRefresh = view.findViewById(R.id.swipe_container);
        // The spinner is stopped at once because the task shows its own progress bar.
        swipeRefresh.setOnRefreshListener(() -> {
            swipeRefresh.setRefreshing(false);
            loadSongs();
        });

        setupRecyclerView();
        loadSongs();
        setHasOptionsMenu(true);
        return view;
    }

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onEquilizerChange(EqualizerChangeEvent event) {
        // Redraws the rows after an equalizer change; any failure is ignored so the sticky event
        // is still removed below.
        try {
            if (adapter!=null)
                adapter.notifyDataSetChanged();
        } catch (Exception e){

        }
        // Removing the sticky event stops it from being delivered again on the next register in
        // onStart.
        EventBusHolder.getEventBus().removeStickyEvent(event);
    }

    /**
     * Set up the layout of the song list
     *
     */
    private void setupRecyclerView() {
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setHasFixedSize(true);
        recyclerView.setNestedScrollingEnabled(false);
    }

    /**
     * To load song.
     * Called when refresh.
     */
    private void loadSongs(){
        // A fresh list is created before the task is posted, so the adapter built on the previous
        // list keeps its songs when the task clears the list.
        songs = new ArrayList<>();
        // Posting defers the task until after onCreateView returns, so the views used in
        // onPreExecute are already bound.
        new Handler().post(() -> {
            new LoadFavoritesTask().execute();
        });
    }

    /**
     * Reads favorites on a background thread and builds a new adapter on the main thread. The
     * result "1" is the only success value.
     */
    private final class LoadFavoritesTask extends AsyncTask<String, String, String> {
        // This load's own list, shown from onPostExecute on, so an overlapping load never adds
        // into the list another one fills or shows.
        private final ArrayList<Song> loaded = new ArrayList<>();

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressBar.setVisibility(View.VISIBLE);
            if (songs != null) {
                songs.clear();
            }
        }

        @Override
        protected String doInBackground(String... args) {
            ArrayList<Song> favorites = MusicDatabaseHelper.getInstance(context).getFavorites();
            List<Song> songList = songMapper.attachPlaylistInfo(favorites);
            // Filled from the worker thread; the list is read again only in onPostExecute.
            loaded.addAll(songList);
            return "1";
        }

        @Override
        protected void onPostExecute(String result) {
            // Dropped once the fragment is no longer attached.
            if (isAdded()){
                if (result.equals("1")) {
                    songs = loaded;
                    adapter = new SongAdapter(context, playListener, favoriteListener, songs ,"favorite");
                    recyclerView.setAdapter(adapter);
                    updateEmptyView();
                }
            }
            super.onPostExecute(result);
        }
    }

    /**
     * Hide empty view when there is one or more song
     * Otherwise show empty view
     */
    private void updateEmptyView() {
        if (songs.size() > 0) {
            emptyView.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
        } else {
            recyclerView.setVisibility(View.GONE);
            emptyView.setVisibility(View.VISIBLE);
            // The old empty layout is removed before inflating, so repeated refreshes do not stack
            // error views.
            emptyView.removeAllViews();
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View emptyError = inflater.inflate(R.layout.layout_err_nodata, null);
            // Favorites come from local storage, so retrying cannot help and the retry button is
            // hidden.
            emptyError.findViewById(R.id.btn_empty_try).setVisibility(View.GONE);
            emptyView.addView(emptyError);
        }
        progressBar.setVisibility(View.GONE);
    }

    // Menu search item click listener
    SearchView.OnQueryTextListener queryListener = new SearchView.OnQueryTextListener() {
        @Override
        public boolean onQueryTextSubmit(String query) {
            filterSongs(query);
            return true;
        }

        @Override
        public boolean onQueryTextChange(String newText) {
            filterSongs(newText);
            return true;
        }
    };

    /**
     * Search song from adapter
     * @param text search text
     */
    private void filterSongs(String text) {
        // The text filters the titles as typed, spaces included.
        if (adapter != null) {
            // Filters only while the search field is expanded, so collapsing the view leaves the
            // last filter in place.
            if (!searchView.isIconified()) {
                adapter.getFilter().filter(text);
                adapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The menu is cleared first so the search item is not added twice when several fragments
        // contribute options.
        menu.clear();
        inflater.inflate(R.menu.menu_search, menu);

        MenuItem searchItem = menu.findItem(R.id.menu_search_home);
        searchItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM |
                MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
        searchView = (SearchView) menu.findItem(R.id.menu_search_home).getActionView();
        searchView.setOnQueryTextListener(queryListener);
        super.onCreateOptionsMenu(menu, inflater);
    }
}
