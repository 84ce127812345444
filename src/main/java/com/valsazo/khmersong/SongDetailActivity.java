/*
 * Shows a paged online song list for the CategoryItem passed under "item_key". reloadSongs reads
 * the item, and loadSongs starts a MusicLoadTask whose SongListCallback appends songs, advances
 * the item's page and calls showAdapter. The endless scroll listener asks for further pages
 * through loadSongs, guarded by the endReached and loading flags, which the callback also writes.
 * When no songs are loaded, updateEmptyState picks an error layout by comparing errorMessage with
 * string resources. Tapping a song copies the list into the shared AppConfig queue and starts
 * PlayerService.
 */
package com.valsazo.khmersong;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.valsazo.khmersong.services.PlayerService;
import com.valsazo.utils.EndlessRecyclerOnScrollListener;
import com.valsazo.utils.EventBusHolder;
import com.valsazo.utils.MusicDatabaseHelper;
import com.valsazo.utils.AppConfig;
import com.valsazo.utils.SongHelper;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import app.adapter.SongAdapter;
import app.remote.listener.FavoriteClickListener;
import app.remote.listener.PlayClickListener;
import app.remote.model.CategoryItem;
import app.remote.model.EqualizerChangeEvent;
import app.remote.model.Song;
import app.remote.task.MusicLoadTask;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class SongDetailActivity extends BaseActivity {
    /**
     * Submit and each text change both filter; submit reports the event handled, while a text
     * change returns false.
     */
    SearchView.OnQueryTextListener queryListener = new SearchView.OnQueryTextListener() {
        @Override
        public boolean onQueryTextSubmit(String query) {
            searchSongs(query);
            return true;
        }

        @Override
        public boolean onQueryTextChange(String query) {
            searchSongs(query);
            return false;
        }
    };
    /**
     * Package-private so SongListCallback can append to it. The same list is handed to the
     * adapter, so appended songs appear after a notify.
     */
    List<Song> songs;
    SongHelper themeHelper;
    RecyclerView recyclerView;
    ProgressBar progressBar;
    FrameLayout emptyContainer;
    Context context;
    /**
     * endReached is set by the callback after an empty page. loading is set by the scroll listener
     * and cleared by the callback or by the offline branch of loadSongs.
     */
    Boolean endReached = Boolean.FALSE, loading = Boolean.FALSE;
    /**
     * Set by the first scroll-triggered load and never cleared here, so from then on showAdapter
     * only notifies the existing adapter.
     */
    private Boolean fromScroll = Boolean.FALSE;
    /**
     * Carries its own page counter, which the callback advances after each non-empty page; the
     * load task receives it.
     */
    CategoryItem tabItem;
    /**
     * Starts empty, which matches none of the error strings, so updateEmptyState then shows the
     * plain no-data layout.
     */
    String errorMessage = "";
    private SongAdapter adapter;

    private final PlayClickListener playerCallback = position -> {
        // For a tab with id 7 this gives "songByTab-detail-7".
        String queueName = buildQueueName();

        AppConfig.onlinePlayback = Boolean.TRUE;

        // Also rebuilds the queue when it no longer holds every loaded song, e.g. after more pages
        // were appended under the same name.
        if (!AppConfig.queueName.equals(queueName) || !AppConfig.songList.containsAll(songs)) {
            AppConfig.songList.clear();
            AppConfig.songList.addAll(songs);
            AppConfig.queueName = queueName;
            AppConfig.queueChanged = Boolean.TRUE;
        }
        AppConfig.playPosition = position;
        Intent startSer = new Intent(context, PlayerService.class);
        startSer.setAction("action.ACTION_PLAY");
        startService(startSer);
    };

    private final FavoriteClickListener favoriteCallback = (song, position) -> {
        if (MusicDatabaseHelper.getInstance(context).isFavorite(song.getId())) {
            MusicDatabaseHelper.getInstance(context).deleteFavorite(song.getId());
            Toast.makeText(context, this.context.getResources().getString(R.string.removed_fav), Toast.LENGTH_SHORT).show();
        } else {
            MusicDatabaseHelper.getInstance(context).saveFavorite(song);
            Toast.makeText(context, this.context.getResources().getString(R.string.added_fav), Toast.LENGTH_SHORT).show();
        }
    };

    private void initPlaceholder() {

    }

    /**
     * Loads the next page of the tab when online; offline, it shows the no-connection view
     * instead.
     */
    private void loadSongs() {

        if (themeHelper.isNetworkAvailable()) {

            // Each load gets a new SongListCallback bound to this activity; the post defers the
            // start until the current message has finished.
            new Handler().post(() -> new MusicLoadTask(new SongListCallback(this), tabItem).execute());

        } else {
            errorMessage = getString(R.string.err_internet_not_conn);
            // No request is made, so the flag is cleared here and a later scroll can ask again.
            loading = Boolean.FALSE;
            updateEmptyState();
        }
    }

    private String buildQueueName() {
        // A missing tab yields the name "songByTab-detail-" with no id.
        return "songByTab-detail-" + (tabItem == null ? "" : tabItem.getId());
    }

    private void searchSongs(String query) {
        // The adapter filter matches the titles against the text as typed, spaces included.
        if (adapter != null)
            adapter.getFilter().filter(query);
    }

    /**
     * The first result creates the adapter in "online" mode and sets the empty state. Scroll
     * results only post a notify to the recycler's queue over the grown list.
     */
    final void showAdapter() {
        if (!fromScroll) {
            adapter = new SongAdapter(context, playerCallback, favoriteCallback, songs, "online");

            recyclerView.setAdapter(adapter);
            updateEmptyState();
        } else {
            recyclerView.post(() -> adapter.notifyDataSetChanged());
        }
    }

    /**
     * Used at start-up and by the retry buttons; it re-reads the tab from the intent before
     * loading.
     */
    private void reloadSongs() {
        tabItem = (CategoryItem) getIntent().getSerializableExtra("item_key");
        loadSongs();
    }

    private void setupRecycler() {
        LinearLayoutManager llm = new LinearLayoutManager(context);
        recyclerView.setLayoutManager(llm);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setHasFixedSize(true);

        // The listener's page arguments are ignored; the page to fetch comes from tabItem.
        EndlessRecyclerOnScrollListener scrollListener = new EndlessRecyclerOnScrollListener(llm) {
            @Override
            public void onLoadMore(int currentPage, int pageSize) {
                if (!endReached && !loading) {
                    // Set before posting, so further scroll events that arrive before the load
                    // starts cannot queue a second load.
                    loading = Boolean.TRUE;
                    new Handler().post(() -> {
                        fromScroll = Boolean.TRUE;
                        loadSongs();
                    });
                }
            }
        };
        recyclerView.addOnScrollListener(scrollListener);
    }

    /**
     * Unlike the playlist screen, this leaves the progress bar alone; the callback hides it.
     */
    public void updateEmptyState() {
        if (songs.size() > 0) {
            recyclerView.setVisibility(View.VISIBLE);
            emptyContainer.setVisibility(View.GONE);
        } else {
            recyclerView.setVisibility(View.GONE);
            emptyContainer.setVisibility(View.VISIBLE);
            emptyContainer.removeAllViews();

            LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            int layoutId = R.layout.layout_err_nodata;
            // The no-data layout is the default; any errorMessage that matches none of the strings
            // below, such as the initial "", keeps it.
            View emptyCover = inflater.inflate(layoutId, null);


            if (errorMessage.equals(getString(R.string.err_no_songs_found))) {
                layoutId = R.layout.layout_err_nodata;
                emptyCover = inflater.inflate(layoutId, null);
            } else if (errorMessage.equals(getString(R.string.err_internet_not_conn))) {
                layoutId = R.layout.layout_err_internet;
                emptyCover = inflater.inflate(layoutId, null);
            } else if (errorMessage.equals(getString(R.string.err_server))) {
                layoutId = R.layout.layout_err_server;
                emptyCover = inflater.inflate(layoutId, null);
            }
            // Every layout chosen here must contain tv_empty_msg and btn_empty_try, since both are
            // used without null checks.
            TextView tvMsg = emptyCover.findViewById(R.id.tv_empty_msg);
            tvMsg.setText(errorMessage);

            View btn = emptyCover.findViewById(R.id.btn_empty_try);
            // Retry re-reads the tab and loads again through the same path as at start-up.
            btn.setOnClickListener(view -> reloadSongs());

            emptyContainer.addView(emptyCover);

        }

    }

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
        context = this;
        // The list exists before any load starts, since the callback and updateEmptyState read it.
        songs = new ArrayList<>();
        FrameLayout frameLayout = findViewById(R.id.content_frame);
        getLayoutInflater().inflate(R.layout.activity_detail, frameLayout);
        themeHelper = new SongHelper(context);
        mainToolbar.setVisibility(View.GONE);

        Toolbar toolbar = findViewById(R.id.toolbar_detail);

        this.setSupportActionBar(toolbar);

        emptyContainer = findViewById(R.id.fl_empty);
        progressBar = findViewById(R.id.progressBar);

        recyclerView = findViewById(R.id.recycler_view);

        // The scroll listener is installed first. reloadSongs then sets tabItem, which the title
        // code below needs.
        setupRecycler();
        reloadSongs();
        initPlaceholder();
        // The title and the up arrow are set only when the intent carried a tab.
        if (tabItem != null)
            if (this.getSupportActionBar() != null) {
                getSupportActionBar().setTitle(tabItem.getName());
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            }
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_search, menu);
        menu.findItem(R.id.menu_search_home).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
        SearchView searchView = (SearchView) menu.findItem(R.id.menu_search_home).getActionView();

        searchView.setOnQueryTextListener(queryListener);
        return super.onCreateOptionsMenu(menu);
    }

    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    public void onEquilizerChange(EqualizerChangeEvent eqEvent) {
        // An equalizer change redraws the rows; the sticky event is then removed so it is handled
        // once.
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
        EventBusHolder.getEventBus().removeStickyEvent(eqEvent);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow goes through onBackPressed, so an expanded panel or open dialog closes
        // first.
        if (item.getItemId() == android.R.id.home)
            onBackPressed();
        return super.onOptionsItemSelected(item);
    }
}
