/*
 * Shows one production's albums in a paged two-column grid and opens a song list for a tapped
 * album. onCreate reads the production from the intent, builds the grid with its span lookup and
 * endless-scroll listener, then asks for the first page. loadAlbums runs an AlbumLoadTask for the
 * current page when the network is up. showAdapter builds the adapter unless the page came from a
 * scroll, in which case it only refreshes it. When the list is empty, updateEmptyState swaps in a
 * no-data, no-internet or server error view whose retry button restarts from page 1.
 */
package com.valsazo.khmersong;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.valsazo.utils.EndlessRecyclerOnScrollListener;
import com.valsazo.utils.SongHelper;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import app.adapter.AlbumAdapter;
import app.remote.model.AlbumProduction;
import app.remote.model.AlbumResponse;
import app.remote.model.CategoryItem;
import app.remote.task.AlbumLoadTask;

import java.util.ArrayList;

/**
 * Paged grid of the albums of one production, given as "ALBUM_PRODUCTION" in the intent;
 * AlbumListCallback applies each page to the fields below. A tap opens the album's songs.
 */
public class AlbumByProduction extends BaseActivity {
    /**
     * The adapter holds this same list, so entries added to it show after a notify; the tap
     * handler in showAdapter reads it by position.
     */
    ArrayList<AlbumResponse> albums;
    RecyclerView recyclerView;
    ProgressBar progressBar;
    FrameLayout emptyContainer;
    /**
     * Compared against string resources in updateEmptyState to choose which error layout to show.
     */
    String errorMessage = "";
    int page = 1;
    /**
     * endReached stops further scroll loads; loading stops a second scroll load from starting
     * while one is pending.
     */
    Boolean endReached = Boolean.FALSE, loading = Boolean.FALSE;
    /**
     * True once a scroll has asked for a page. It makes showAdapter refresh the adapter instead of
     * rebuilding it, and only reloadAlbums sets it back to false.
     */
    private Boolean fromScroll = Boolean.FALSE;
    private AlbumProduction production;
    private AlbumAdapter adapter;
    private GridLayoutManager layoutManager;
    private SongHelper networkChecker;
    private Context context;

    private void loadAlbums() {
        if (networkChecker.isNetworkAvailable()) {
            // Handler() binds to this thread's looper, so the task is created and started on a
            // later turn of the main loop, not inside the current callback such as a scroll event.
            new Handler().post(() -> new AlbumLoadTask(new AlbumListCallback(this), "", production.getId(), page).execute());
        } else {
            // Offline, no request is made. The error view appears only if no albums are shown yet,
            // because updateEmptyState keeps the grid when the list has items.
            errorMessage = getString(R.string.err_internet_not_conn);
            updateEmptyState();
        }
    }

    /**
     * Starts again from the first page; AlbumListCallback.onStart clears the list for page 1.
     */
    private void reloadAlbums() {
        page = 1;
        endReached = Boolean.FALSE;
        loading = Boolean.FALSE;
        fromScroll = Boolean.FALSE;
        loadAlbums();
    }

    /**
     * The first page builds the adapter; later pages only refresh it, since albums is the list it
     * holds.
     */
    final void showAdapter() {
        if (!fromScroll) {
            // The tap handler builds a CategoryItem of type ALBUM from the tapped album's id, name
            // and image, and opens SongDetailActivity with it under item_key.
            adapter = new AlbumAdapter(context, position -> {
                Intent intent = new Intent(context, SongDetailActivity.class);
                CategoryItem categoryItem = new CategoryItem();
                categoryItem.setType("ALBUM");
                categoryItem.setId(albums.get(position).getId());
                categoryItem.setName(albums.get(position).getName());
                categoryItem.setImage(albums.get(position).getImage());
                intent.putExtra("item_key", categoryItem);
                startActivity(intent);
            }, albums);
            recyclerView.setAdapter(adapter);
            // Only this path checks the empty state; scroll refreshes leave the visibility as it
            // is.
            updateEmptyState();
        } else {
            // Posting delays the notify until any layout or scroll pass in progress has finished,
            // since RecyclerView rejects change notifications during those passes.
            recyclerView.post(() -> adapter.notifyDataSetChanged());
        }
    }

    /**
     * Shows the grid when it holds albums, otherwise the error view that matches errorMessage.
     */
    final void updateEmptyState() {
        if (albums.size() > 0) {
            recyclerView.setVisibility(View.VISIBLE);
            emptyContainer.setVisibility(View.GONE);
        } else {
            recyclerView.setVisibility(View.GONE);
            emptyContainer.setVisibility(View.VISIBLE);
            emptyContainer.removeAllViews();
            LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // The no-data layout is the default, and the two known messages replace it. Each of
            // the three layouts must have tv_empty_msg and btn_empty_try.
            View emptyCover = inflater.inflate(R.layout.layout_err_nodata, null);
            if (errorMessage.equals(getString(R.string.err_internet_not_conn))) {
                emptyCover = inflater.inflate(R.layout.layout_err_internet, null);
            } else if (errorMessage.equals(getString(R.string.err_server))) {
                emptyCover = inflater.inflate(R.layout.layout_err_server, null);
            }
            TextView tvMsg = emptyCover.findViewById(R.id.tv_empty_msg);
            tvMsg.setText(errorMessage);
            // Retry resets paging to page 1 instead of repeating the failed page.
            emptyCover.findViewById(R.id.btn_empty_try).setOnClickListener(v -> reloadAlbums());
            emptyContainer.addView(emptyCover);
        }
    }

    private void setupRecycler() {
        layoutManager = new GridLayoutManager(context, 2);
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // Null placeholder entries span both columns and albums take one. adapter is read
                // only once the grid has rows, which requires showAdapter to have set it.
                return adapter.isPlaceholder(position) ? layoutManager.getSpanCount() : 1;
            }
        });
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setHasFixedSize(true);
        recyclerView.addOnScrollListener(new EndlessRecyclerOnScrollListener(layoutManager) {
            @Override
            public void onLoadMore(int currentPage, int totalItemsCount) {
                // currentPage and totalItemsCount are ignored, and the request uses the page
                // field. loading stays true after this until something clears it; in this class
                // only reloadAlbums does.
                if (!endReached && !loading) {
                    loading = Boolean.TRUE;
                    fromScroll = Boolean.TRUE;
                    loadAlbums();
                }
            }
        });
    }

    @Override
    public void onBackPressed() {
        // Back first collapses an expanded player panel, then closes an open dialog, and only then
        // leaves the screen.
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
        albums = new ArrayList<>();
        FrameLayout frameLayout = findViewById(R.id.content_frame);
        // This screen's layout goes inside content_frame, which must already exist once
        // super.onCreate has run.
        getLayoutInflater().inflate(R.layout.activity_album_by_production, frameLayout);
        // Reached from the productions screen, so the drawer stays closed and the toolbar's back
        // arrow leads back.
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        networkChecker = new SongHelper(context);
        // The shared toolbar is hidden, and this screen's own toolbar becomes the action bar
        // below.
        mainToolbar.setVisibility(View.GONE);

        // The intent must carry ALBUM_PRODUCTION, since the title and every load read from
        // production.
        production = (AlbumProduction) getIntent().getSerializableExtra("ALBUM_PRODUCTION");

        Toolbar toolbar = findViewById(R.id.toolbar_album);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(production.getTitle());
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        emptyContainer = findViewById(R.id.fl_empty);
        progressBar = findViewById(R.id.progressBar);
        recyclerView = findViewById(R.id.recycler_view);

        // The span lookup and scroll listener must be in place before the first load, and the
        // views above must be found before setupRecycler uses recyclerView.
        setupRecycler();
        loadAlbums();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow follows the same steps as the back key, so it may only collapse
        // the panel or close a dialog.
        if (item.getItemId() == android.R.id.home)
            onBackPressed();
        return super.onOptionsItemSelected(item);
    }
}
