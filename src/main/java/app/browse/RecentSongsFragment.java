/*
 * Lists the recently played songs kept in the local database, and lets the user play one through
 * PlayerService, toggle it as a favourite and filter the list by a submitted search. loadSongs
 * starts LoadRecentTask, which reads the songs and attaches playlist data off the UI thread. It
 * then builds a new SongAdapter over them and shows either the list or a no-data view. Playing
 * goes through the global AppConfig queue shared with other screens, and equalizer change events
 * from the event bus are received only between onStart and onStop.
 */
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

public class RecentSongsFragment extends Fragment {
    private Context context;
    private RecyclerView recyclerView;
    private ProgressBar progressBar;
    private FrameLayout emptyView;
    private SongAdapter adapter;
    private SongHelper songMapper;
    private SearchView searchView;
    private SwipeRefreshLayout swipeRefresh;
    private ArrayList<Song> songs ;

    @Override
    public void onStart() {
        super.onStart();
        // A sticky EqualizerChangeEvent posted while this screen was stopped is delivered when the
        // fragment registers here.
        EventBusHolder.getEventBus().register(this);
    }

    @Override
    public void onStop() {
        // Unregistered before stopping, so no event reaches the fragment while it is stopped.
        EventBusHolder.getEventBus().unregister(this);
        super.onStop();
    }

    // Play button on click
    private final PlayClickListener playListener = (pos) -> {
        AppConfig.onlinePlayback = true;
        // The global queue is rebuilt when it was built from another list or lacks songs of this
        // one, as after a refresh. Otherwise only the start position changes.
        if (!AppConfig.queueName.equals("songByTab-recent") || !AppConfig.songList.containsAll(songs)) {
            AppConfig.songList.clear();
            AppConfig.songList.addAll(songs);
            AppConfig.queueName = "songByTab-recent";
            AppConfig.queueChanged = true;
        }
        // pos indexes songList, which matches songs only while this tab built the queue.
        AppConfig.playPosition = pos;
        // The intent carries no extras; what to play is left in the AppConfig fields set just
        // above.
        Intent intent = new Intent(context, PlayerService.class);
        intent.setAction("action.ACTION_PLAY");
        context.startService(intent);
    };

    // Favorite button on click
    private final FavoriteClickListener favoriteListener = (song, position) -> {
        // Toggles the song's favourite state: a saved song is deleted, any other song is saved,
        // and a toast says which happened.
        MusicDatabaseHelper db = MusicDatabaseHelper.getInstance(context);
        if (db.isFavorite(song.getId())) {
            db.deleteFavorite(song.getId());
            Toast.makeText(context, context.getResources().getString(R.string.removed_fav), Toast.LENGTH_SHORT).show();
        } else {
            db.saveFavorite(song);
            Toast.makeText(context, context.getResources().getString(R.string.added_fav), Toast.LENGTH_SHORT).show();
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_recent_songs, container, false);
        setHasOptionsMenu(true);
        context = getActivity();
        songMapper = new SongHelper(context);
        emptyView = view.findViewById(R.id.fl_empty);
        recyclerView = view.findViewById(R.id.rv_recent);
        progressBar = view.findViewById(R.id.progressBar);
        swipeRefresh = view.findViewById(R.id.swipe_container);

        // Set refresh on pull
        swipeRefresh.setOnRefreshListener(() -> {
            // The swipe spinner is hidden at once; the fragment's own progress bar, shown from
            // onPreExecute, covers the reload instead.
            swipeRefresh.setRefreshing(false);
            loadSongs();
        });

        LinearLayoutManager layoutManager = new LinearLayoutManager(context);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setHasFixedSize(true);
        recyclerView.setNestedScrollingEnabled(false);

        loadSongs();
        return view;
    }

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onEquilizerChange(EqualizerChangeEvent event) {
        try {
            // Rebinds every row on each equalizer change; before the first load there is no
            // adapter and nothing happens.
            if (adapter!=null)
                adapter.notifyDataSetChanged();
        } catch (Exception e){

        }
        // Removing the sticky event keeps it from being delivered again when the fragment
        // registers at the next onStart.
        EventBusHolder.getEventBus().removeStickyEvent(event);
    }

    /**
     * Get recent song from SQLite and display
     */
    private void loadSongs(){
        // A fresh list is assigned before the task is posted, so onPreExecute clears this new list
        // and not the one the current adapter shows.
        songs = new ArrayList<>();
        new Handler().post(() -> {
            new LoadRecentTask().execute();
        });
    }

    private final class LoadRecentTask extends AsyncTask<String, String, String> {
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
            // Runs off the UI thread; the songs come from the database helper, and songMapper adds
            // playlist data before they go into this task's own list.
            ArrayList<Song> recent = MusicDatabaseHelper.getInstance(context).getRecent(true, AppConfig.maxCacheSize);
            List<Song > songList = songMapper.attachPlaylistInfo(recent);
            loaded.addAll(songList);
            // This is the only result returned, so the check in onPostExecute always passes.
            return "1";
        }

        @Override
        protected void onPostExecute(String result) {
            // A task that finishes after the fragment has left its activity changes nothing.
            if (isAdded()) {
                if (result.equals("1")) {
                    songs = loaded;
                    // Every load builds a new adapter over the loaded list and replaces the old
                    // one.
                    adapter = new SongAdapter(context, playListener, favoriteListener, songs , "online" );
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
        // With no songs, the no-data layout is shown with its retry button hidden; in either case
        // the progress bar is hidden afterwards.
        if (songs.size() > 0) {
            recyclerView.setVisibility(View.VISIBLE);
            emptyView.setVisibility(View.GONE);
        } else {
            recyclerView.setVisibility(View.GONE);
            emptyView.setVisibility(View.VISIBLE);
            emptyView.removeAllViews();
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View emptyError = inflater.inflate(R.layout.layout_err_nodata, null);
            emptyError.findViewById(R.id.btn_empty_try).setVisibility(View.GONE);
            emptyView.addView(emptyError);
        }
        progressBar.setVisibility(View.GONE);
    }

    // Menu search item click listener
    SearchView.OnQueryTextListener queryListener = new SearchView.OnQueryTextListener() {

        @Override
        public boolean onQueryTextSubmit(String query) {
            // Filters only on submit and only while the search field is open; before the first
            // load there is no adapter, and the query is ignored.
            if (adapter != null) {
                if (!searchView.isIconified()) {
                    adapter.getFilter().filter(query);
                    adapter.notifyDataSetChanged();
                }
            }
            return true;
        }

        @Override
        public boolean onQueryTextChange(String newText) {
            // Returning false leaves typed text to SearchView's default handling, so typing alone
            // never filters the list.
            return false;
        }
    };

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Any items already in the menu are removed before the search menu is inflated.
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
