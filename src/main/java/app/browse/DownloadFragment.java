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
import android.widget.TextView;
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
 * Here to load download songs
 */
public class DownloadFragment extends Fragment {

    // Recycler
    private RecyclerView recyclerView;

    // app utils
    private SongHelper appUtils;

    // Adapter
    private SongAdapter songAdapter;

    /**
     * Shared with the player through AppConfig.songList; on reload it is replaced, never mutated, by
     * the list the background task filled.
     */
    private List<Song> songs;

    // Progress bar
    private ProgressBar progressBar;

    // empty container
    private FrameLayout emptyContainer;

    // search view class
    private SearchView searchView;

    // attach query listener
    private SearchView.OnQueryTextListener queryListener = new SearchView.OnQueryTextListener() {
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

    // context
    private Context context;

    // swipe refresh
    private SwipeRefreshLayout swipeRefresh;

    // empty message
    private String emptyMessage = "";

    private String type = "download";

    // The listener to handle click event
    private final PlayClickListener playListener = (position) -> {
        AppConfig.onlinePlayback = true;

        // queueName here records which list the player holds; it is refilled when switching
        // sources or when it lacks songs of this list, as after a refresh, so replaying within
        // downloads keeps the current queue.
        if (!AppConfig.queueName.equals(type) || !AppConfig.songList.containsAll(songs)) {
            AppConfig.songList.clear();
            AppConfig.songList.addAll(songs);
            AppConfig.queueName = type;
            AppConfig.queueChanged = true;
        }
        // The player starts from this index in AppConfig.songList, which matches songs only after
        // the copy above.
        AppConfig.playPosition = position;

        Intent intent = new Intent(context, PlayerService.class);
        intent.setAction("action.ACTION_PLAY");
        context.startService(intent);
    };

    /**
     * Toggles the favorite state of a song.
     */
    private final FavoriteClickListener favoriteListener = (song, position) -> {
        // The toggle checks the database each time rather than the row's state, so it stays right
        // after changes elsewhere.
        if (MusicDatabaseHelper.getInstance(context).isFavorite(song.getId())) {
            MusicDatabaseHelper.getInstance(context).deleteFavorite(song.getId());

            // Show toast message
            Toast.makeText(context, context.getResources().getString(R.string.removed_fav),
                    Toast.LENGTH_SHORT).show();
        } else {
            MusicDatabaseHelper.getInstance(context).saveFavorite(song);

            // Show toast message
            Toast.makeText(context, context.getResources().getString(R.string.added_fav),
                    Toast.LENGTH_SHORT).show();
        }
    };

    // Load local db
    private void loadSongs() {

        // reset song list
        songs = new ArrayList<>();

        // run the loader task
        new Handler().post(() -> new LoadSongsTask().execute());
    }

    private class LoadSongsTask extends AsyncTask<String, String, String> {
        // This load's own list, shown from onPostExecute on, so an overlapping load never adds
        // into the list another one fills or shows.
        private final List<Song> loaded = new ArrayList<>();

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            emptyContainer.setVisibility(View.GONE);
            recyclerView.setVisibility(View.GONE);
            progressBar.setVisibility(View.VISIBLE);
            if (songs != null) {
                // Clearing happens on the UI thread; the background load fills this task's own
                // list.
                songs.clear();
            }
        }

        @Override
        protected void onPostExecute(String result) {
            // The task can finish after the fragment is detached; its result is then dropped.
            if (!isAdded()) return;

            if (result.equals("1")) {
                songs = loaded;
                songAdapter = new SongAdapter(context, playListener, favoriteListener, songs, "downloads");
                recyclerView.setAdapter(songAdapter);
                updateEmptyState();
            }
        }

        @Override
        protected String doInBackground(String... inputs) {
            // get downloaded songs from the local database
            ArrayList<Song> lst = MusicDatabaseHelper.getInstance(context).getDownloads();
            // Runs off the UI thread, adding into the same list the adapter gets in onPostExecute.
            loaded.addAll(appUtils.attachPlaylistInfo(lst));
            return "1";
        }
    }

    /**
     * Sets up the RecyclerView as a vertical list.
     */
    private void setupRecyclerView() {
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(getActivity());
        mLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(mLayoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setHasFixedSize(true);
    }

    public static DownloadFragment newInstance() {
        DownloadFragment fragment = new DownloadFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    private void filterSongs(String query) {
        if (songAdapter != null) {
            // Filtering is skipped while the search view reports that state, so that text changes
            // in it do not re-filter the list.
            if (!searchView.isIconified()) {
                songAdapter.getFilter().filter(query);
                songAdapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registered only while started, matching the unregister in onStop so no events arrive after
        // stop.
        EventBusHolder.getEventBus().register(this);
    }

    @Override
    public void onStop() {
        EventBusHolder.getEventBus().unregister(this);
        super.onStop();
    }

    /**
     * Here just update empty state
     */
    public void updateEmptyState() {
        if (songs.size() > 0) {
            recyclerView.setVisibility(View.VISIBLE);
            emptyContainer.setVisibility(View.GONE);
        } else {
            recyclerView.setVisibility(View.GONE);
            emptyContainer.setVisibility(View.VISIBLE);
            emptyContainer.removeAllViews();
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View empty = inflater.inflate(R.layout.layout_err_nodata, null);

            // message
            TextView tvMessage = empty.findViewById(R.id.tv_empty_msg);
            tvMessage.setText(emptyMessage);

            // button retry
            View btnTryAgain = empty.findViewById(R.id.btn_empty_try);
            // Downloads come from the local database, so there is nothing to retry and the button
            // is hidden.
            btnTryAgain.setVisibility(View.GONE);

            emptyContainer.addView(empty);
        }
        progressBar.setVisibility(View.GONE);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        menu.clear();
        inflater.inflate(R.menu.menu_search, menu);
        menu.findItem(R.id.menu_search_home).setShowAsAction(MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW | MenuItem.SHOW_AS_ACTION_IF_ROOM);
        searchView = (SearchView) menu.findItem(R.id.menu_search_home).getActionView();
        searchView.setOnQueryTextListener(queryListener);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // get view
        View view = inflater.inflate(R.layout.fragment_download, container, false);
        // context
        context = getActivity();
        appUtils = new SongHelper(context);
        // Set once here because this screen only ever shows one empty message.
        emptyMessage = getString(R.string.err_no_songs_found);
        // init fragment
        progressBar = view.findViewById(R.id.progressBar);
        emptyContainer = view.findViewById(R.id.fl_empty);
        recyclerView = view.findViewById(R.id.rv_song_by_cat);
        swipeRefresh = view.findViewById(R.id.swipe_container);
        swipeRefresh.setOnRefreshListener(() -> {
            swipeRefresh.setRefreshing(false);
            // reload data
            loadSongs();
        });
        // setup recycler view
        setupRecyclerView();
        // load songs
        loadSongs();
        // Add option menu
        setHasOptionsMenu(true);

        return view;
    }

    /**
     * Here to handle when user change equalizer setting
     *
     * @param event Some information to update
     */
    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    public void onEquilizerChange(EqualizerChangeEvent event) {
        // A failing refresh is swallowed so the sticky event is still removed below.
        try {
            // notify data change
            if (songAdapter != null) {
                songAdapter.notifyDataSetChanged();
            }
        } catch (Exception ex) {
            // ignore
        }

        // reset event notification
        EventBusHolder.getEventBus().removeStickyEvent(event);
    }
}
