/*
 * Shows the songs of one locally stored playlist, passed in the intent under "item". onCreate sets
 * up the toolbar, the empty view and the recycler, then starts PlaylistSongsTask. That task reads
 * the playlist's rows from the database on a worker thread and, back on the main thread, builds a
 * SongAdapter wired to the play and favorite callbacks. Tapping a song copies the list into the
 * shared AppConfig queue when the queue name differs, then asks PlayerService to play. The search
 * view filters the adapter, and a sticky equalizer event redraws the rows.
 */
package com.valsazo.khmersong;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.appbar.AppBarLayout;
import com.valsazo.khmersong.services.PlayerService;
import com.valsazo.utils.EventBusHolder;
import com.valsazo.utils.MusicDatabaseHelper;
import com.valsazo.utils.AppConfig;
import com.valsazo.utils.SongHelper;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import app.adapter.SongAdapter;
import app.remote.listener.FavoriteClickListener;
import app.remote.listener.PlayClickListener;
import app.remote.model.EqualizerChangeEvent;
import app.remote.model.Playlist;
import app.remote.model.Song;

import java.util.ArrayList;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class SongByMyPlaylistActivity extends BaseActivity {

    private SongAdapter adapter;
    /**
     * The single list the adapter shows; playerCallback copies it into AppConfig.songList, and the
     * task fills it off the main thread.
     */
    private ArrayList<Song> songs;
    private Playlist playlist;
    private ProgressBar progressBar;
    private FrameLayout emptyContainer;
    private Context context;
    private SongHelper themeHelper;
    private RecyclerView recyclerView;
    private SearchView searchView;
    /**
     * Suffixed with the playlist name in onCreate, so each playlist gets its own queue name and
     * switching playlists always rebuilds the queue.
     */
    private String queueName = "songByMyPlaylist";
    private AppBarLayout appBar;

    /**
     * Shows the recycler when there are songs. Otherwise it swaps in a fresh no-data cover with
     * its retry button hidden. The progress bar is hidden in both cases.
     */
    private void updateEmptyState() {
        if (songs.size() > 0) {
            recyclerView.setVisibility(View.VISIBLE);
            emptyContainer.setVisibility(View.GONE);
        } else {
            recyclerView.setVisibility(View.GONE);
            emptyContainer.setVisibility(View.VISIBLE);
            // Clearing first keeps repeated calls from stacking several covers in the container.
            emptyContainer.removeAllViews();

            LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View emptyCover = inflater.inflate(R.layout.layout_err_nodata, null);
            emptyCover.findViewById(R.id.btn_empty_try).setVisibility(View.GONE);
            emptyContainer.addView(emptyCover);
        }
        progressBar.setVisibility(View.GONE);
    }


    /**
        Playlist songs async task
     */

    private  final class PlaylistSongsTask extends AsyncTask<String, String, String> {

        @Override
        protected String doInBackground(String... params) {
            // Clearing before adding means a second run replaces the list instead of appending a
            // duplicate copy.
            if (songs != null) {
                songs.clear();
            }

            // Reads by the id of the playlist taken from the intent in onCreate.
            ArrayList<Song> dSongs = MusicDatabaseHelper.getInstance(context).getPlaylistSongs(playlist.getId());
            // The database result goes through attachPlaylistInfo before being shown, so the displayed
            // list may differ from the raw rows.
            songs.addAll(themeHelper.attachPlaylistInfo(dSongs));

            return null;
        }

        @Override
        protected void onPostExecute(String s) {
            if (context != null) {
                // The adapter is built here, after the load, so filterSongs and the equalizer
                // handler do nothing until this has run.
                adapter = new SongAdapter(context, playerCallback, favoriteCallback, songs, "playlist");
                recyclerView.setAdapter(adapter);
                updateEmptyState();
            }
            super.onPostExecute(s);
        }
    }



    /**
     * Both a submit and every keystroke run the same filter, and both report the event as handled.
     */
    private SearchView.OnQueryTextListener queryListener = new SearchView.OnQueryTextListener() {
        @Override
        public boolean onQueryTextSubmit(String query) {
            filterSongs(query);
            return true;
        }

        @Override
        public boolean onQueryTextChange(String query) {
            filterSongs(query);
            return true;
        }
    };

    /**
     * Filters only once the adapter exists and while the search view is expanded; searchView is
     * set in onCreateOptionsMenu, where this listener is attached.
     */
    private void filterSongs(String query) {
        if (adapter != null) {
            if (!searchView.isIconified()) {
                adapter.getFilter().filter(query);
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * The queue is replaced only when another list owns it. For a playlist named "Rock" the name
     * is "songByMyPlaylistRock", so a second tap in the same playlist only changes the play
     * position.
     */
    private final PlayClickListener playerCallback = position -> {
        AppConfig.onlinePlayback = Boolean.TRUE;

        if (!AppConfig.queueName.equals(queueName)) {
            AppConfig.songList.clear();
            AppConfig.songList.addAll(songs);
            AppConfig.queueName = queueName;
            // Raised only in the branch that replaces the list; a tap within the same queue leaves
            // it untouched.
            AppConfig.queueChanged = Boolean.TRUE;
        }
        AppConfig.playPosition = position;
        Intent startSer = new Intent(context, PlayerService.class);
        startSer.setAction("action.ACTION_PLAY");
        startService(startSer);
    };

    /**
     * Toggles the song's favorite row in the database and tells the user which way it went; the
     * position argument is not used.
     */
    private final FavoriteClickListener favoriteCallback = (song, position) -> {
        if (MusicDatabaseHelper.getInstance(context).isFavorite(song.getId())) {
            MusicDatabaseHelper.getInstance(context).deleteFavorite(song.getId());
            Toast.makeText(context, context.getResources().getString(R.string.removed_fav), Toast.LENGTH_SHORT).show();
        } else {
            MusicDatabaseHelper.getInstance(context).saveFavorite(song);
            Toast.makeText(context, context.getResources().getString(R.string.added_fav), Toast.LENGTH_SHORT).show();
        }
    };

    /**
     * Back first collapses an expanded player panel, then closes an open dialog, and only then
     * leaves the screen.
     */
    @Override
    public void onBackPressed() {
        if (slidingPanel.getPanelState().equals(SlidingUpPanelLayout.PanelState.EXPANDED)) {
            slidingPanel.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
        } else if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        } else {
            super.onBackPressed();
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FrameLayout frameLayout = findViewById(R.id.content_frame);
        // The detail layout is inflated into the content_frame container, which is looked up after
        // super.onCreate.
        getLayoutInflater().inflate(R.layout.activity_detail, frameLayout);
        // The navigation drawer is locked shut on this screen.
        this.drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        context = this;

        // The intent must carry a Playlist under "item"; the next line reads its name at once.
        playlist = (Playlist) getIntent().getSerializableExtra("item");
        queueName += playlist.getName();

        themeHelper = new SongHelper(context);
        themeHelper.applyRtlLayout(getWindow());

        // The shared main toolbar is hidden and the detail toolbar becomes the action bar.
        mainToolbar.setVisibility(View.GONE);

        Toolbar toolbar = findViewById(R.id.toolbar_detail);
        appBar = findViewById(R.id.app_bar);


        this.setSupportActionBar(toolbar);
        if (this.getSupportActionBar() != null) {
            getSupportActionBar().setTitle(playlist.getName());
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }


        // Created before the task starts, since doInBackground adds to it without a null check.
        songs = new ArrayList<>();

        emptyContainer = findViewById(R.id.fl_empty);
        progressBar = findViewById(R.id.progressBar);
        progressBar.setVisibility(View.GONE);

        recyclerView = findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setHasFixedSize(true);

        // Started last, because onPostExecute uses the recycler and the empty container found
        // above.
        new PlaylistSongsTask().execute();

    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_search, menu);
        // The search item may collapse into its action view; opening it collapses the app bar
        // below.
        menu.findItem(R.id.menu_search_home).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
        searchView = (SearchView) menu.findItem(R.id.menu_search_home).getActionView();

        searchView.setOnQueryTextListener(queryListener);
        searchView.setOnSearchClickListener(e -> appBar.setExpanded(false));
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Sticky delivery also hands over an event posted before this screen subscribed. Removing it
     * afterwards keeps it from being delivered again.
     */
    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    public void onEquilizerChange(EqualizerChangeEvent eqEvent) {
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
        EventBusHolder.getEventBus().removeStickyEvent(eqEvent);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow goes through onBackPressed, so the panel and dialog rules apply
        // to it too.
        if (item.getItemId() == android.R.id.home)
            onBackPressed();
        return super.onOptionsItemSelected(item);
    }
}
