/*
 * Shows a two-column grid of categories fetched page by page, and opens a song detail screen for
 * the category tapped. Every load goes through loadCategories, which starts a CategoryLoadTask for
 * the current page_number and query_search. Its callback appends to lst, shows the grid and
 * advances the page. resetAndLoad and resetList clear lst and the paging state before asking for
 * page 1, and reload chooses between them. The search menu sets query_search after a one-second
 * Timer delay. The isLoading, isAppending and isNoMoreData flags are shared between the scroll
 * listener, the load callback and showCategories.
 */
package app.browse;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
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

import app.adapter.CategoryAdapter;
import app.remote.listener.CategoryListener;
import app.remote.model.Category;
import app.remote.model.CategoryItem;
import app.remote.task.CategoryLoadTask;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Keeps its views, paging state and the last error message in fields; the views are assigned only
 * in onCreateView, so the loading and empty-state methods assume the view has been built.
 */
public class CategoryFragment extends Fragment {

    // A TAG for class
    private final String TAG = CategoryFragment.class.getSimpleName();

    // Adapter
    private CategoryAdapter mAdapter;

    // Recycler
    private RecyclerView mRecyclerView;

    // Layout manager
    private GridLayoutManager mLayoutManager;

    // swipe to refresh
    private SwipeRefreshLayout swiperefresh;

    // Progress bar
    private ProgressBar progressBar;

    // empty container
    private FrameLayout flEmpty;

    // app utils
    private SongHelper appUtils;

    // context
    private Context mContext;

    // root view
    private View rootView;

    // empty message
    private String emptyMsg = "";

    // categories
    private List<Category> lst;

    // the page request on its way
    private CategoryLoadTask loadTask;

    // variables
    private int page_number = 1;
    /**
     * An empty string means the unfiltered list: reload compares against it, and each
     * CategoryLoadTask receives it together with page_number.
     */
    private String query_search = "";
    /**
     * isLoading stops a scroll-triggered page request while one is in flight; isAppending decides
     * whether showCategories builds a new adapter or only notifies the existing one.
     */
    private Boolean isNoMoreData = false, isLoading = false, isAppending = false;

    /**
     * Debounces search. Each text event cancels this Timer and makes a new one, because a
     * cancelled java.util.Timer cannot schedule again. Only the last event within one second
     * reaches resetList.
     */
    private Timer timer = new Timer();

    /**
     * Public no-argument constructor, which the fragment framework needs to recreate the fragment.
     */
    public CategoryFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        rootView = inflater.inflate(R.layout.fragment_category, container, false);
        mContext = getActivity();
        // SongHelper is used here only for the network check in loadCategories.
        appUtils = new SongHelper(mContext);

        // Initialize fragment
        flEmpty = rootView.findViewById(R.id.fl_empty);
        progressBar = rootView.findViewById(R.id.progressBar);
        mRecyclerView = rootView.findViewById(R.id.recycler_view);
        // With a span count of 2, a position the adapter reports as full span returns 2 and fills
        // a whole row; every other position returns 1 and takes one column.
        mLayoutManager = new GridLayoutManager(getActivity(), 2);
        mLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                return mAdapter.isFullSpan(position) ? mLayoutManager.getSpanCount() : 1;
            }
        });
        mRecyclerView.setLayoutManager(mLayoutManager);
        mRecyclerView.setItemAnimator(new DefaultItemAnimator());
        mRecyclerView.setHasFixedSize(true);
        mRecyclerView.addOnScrollListener(new EndlessRecyclerOnScrollListener(mLayoutManager) {
            @Override
            public void onLoadMore(int currentPage, int totalItemCount) {
                // The scroll listener's request is dropped once the server has signalled the end
                // or while a page is still loading. Otherwise both flags are set before loading,
                // so the callback appends to the existing adapter instead of replacing it.
                if (isNoMoreData || isLoading) {
                    return;
                }
                isLoading = true;
                isAppending = true;

                loadCategories();
            }
        });

        // swipe to refresh
        swiperefresh = rootView.findViewById(R.id.swipe_container);
        // The pull-to-refresh spinner is cleared at once; the fragment's own progress bar shows
        // the reload instead.
        swiperefresh.setRefreshing(false);
        swiperefresh.setOnRefreshListener(() -> {
            swiperefresh.setRefreshing(false);
            reload();
        });

        // load data
        resetAndLoad();

        // add option menu
        setHasOptionsMenu(true);

        // returning our layout file
        return rootView;
    }

    /**
     * Starts over on the unfiltered list: it clears the items, the query and all three flags, then
     * asks for page 1.
     */
    private void resetAndLoad() {
        // A page still on its way belongs to the old list: cancelled, it never reaches it.
        if (loadTask != null) loadTask.cancel(true);
        lst = new ArrayList<>();
        query_search = "";
        isNoMoreData = false;
        isLoading = false;
        isAppending = false;
        page_number = 1;

        loadCategories();
    }

    /**
     * reset list
     */
    private void resetList() {
        // Same reset as resetAndLoad, except that query_search is kept, so the current search
        // restarts from page 1.
        if (loadTask != null) loadTask.cancel(true);
        lst = new ArrayList<>();
        isNoMoreData = false;
        isAppending = false;
        isLoading = false;
        page_number = 1;

        loadCategories();
    }

    /**
     * Reload
     */
    private void reload() {
        // An empty query means browse mode and gets the full reset; otherwise the current search
        // is run again from its first page.
        if (query_search.equals("")) {
            // reload category list
            resetAndLoad();
        } else {
            // reset search
            resetList();
        }
    }

    /**
     * Load categories
     */
    private void loadCategories() {
        // Without a network, no task is created and the empty view shows the connection error.
        if (appUtils.isNetworkAvailable()) {
            loadTask = new CategoryLoadTask(new CategoryListener() {
                @Override
                public void onStart() {
                    // On the first page, the old grid and empty view are hidden so that only the
                    // progress bar shows. Later pages leave the grid visible while they load.
                    if (page_number == 1) {
                        flEmpty.setVisibility(View.GONE);
                        mRecyclerView.setVisibility(View.GONE);
                    }

                    // show progressbar
                    progressBar.setVisibility(View.VISIBLE);
                }

                @Override
                public void onComplete(String status, List<Category> categories) {
                    // The callback can arrive after the user has left the fragment; a fragment no
                    // longer attached drops the result.
                    if (!isAdded()) return;

                    // Status "1" with items appends them and advances the page; for example, after
                    // page 1 arrives, page_number becomes 2 for the next scroll. "1" with no
                    // items, or "-1", marks the end so scrolling stops asking. Any other status
                    // stores the server error message, which is shown only while lst is still
                    // empty.
                    if (status.equals("1")) {
                        if (categories.isEmpty()) {
                            isNoMoreData = true;
                            emptyMsg = getString(R.string.err_no_playlist_found);
                            updateEmptyState();
                        } else {
                            lst.addAll(categories);
                            showCategories();
                            page_number++;
                        }

                    } else if (status.equals("-1")) {
                        isNoMoreData = true;
                    } else {
                        emptyMsg = getString(R.string.err_server);
                    }

                    // Clearing isLoading lets the next scroll request through; updateEmptyState
                    // then hides the progress bar whatever the outcome.
                    isLoading = false;
                    updateEmptyState();
                }
            }, page_number, query_search);
            // page_number and query_search are passed by value when the task is built, so later
            // changes to the fields do not affect a request already sent.
            loadTask.execute();
        } else {
            // No request is made, so a later scroll may ask again.
            isLoading = false;
            emptyMsg = getString(R.string.err_internet_not_conn);
            updateEmptyState();
        }
    }

    private void showCategories() {
        // Without appending, a new adapter is built over lst and set on the RecyclerView. Its
        // click handler reads the lst field at the tapped position when the tap happens.
        if (!isAppending) {
            // create adapter
            mAdapter = new CategoryAdapter(mContext, position -> {
                // when user click to item
                Intent intent = new Intent(getActivity(), SongDetailActivity.class);
                // pass param
                CategoryItem categoryItem = new CategoryItem();
                // The detail screen receives a CategoryItem of type "CATEGORY", with the category
                // name as both title and name, plus its id, under the extra key "item_key".
                categoryItem.setType("CATEGORY");
                categoryItem.setTitle(lst.get(position).getName());
                categoryItem.setName(lst.get(position).getName());
                categoryItem.setId(lst.get(position).getId());

                intent.putExtra("item_key", categoryItem);
                startActivity(intent);
            }, lst);
            mRecyclerView.setAdapter(mAdapter);

            // update empty state
            updateEmptyState();
        } else {
            // When appending, the existing adapter is only told that its data changed; no new
            // adapter is created.
            mRecyclerView.post(() -> {
                // Posted so the notify runs outside the scroll callback that triggered
                // loadCategories.
                mAdapter.notifyDataSetChanged();
            });
        }
    }

    /**
     * Here just update empty state
     */
    public void updateEmptyState() {
        // Always hides the progress bar first. With items, the grid is shown; otherwise the empty
        // container is cleared and rebuilt.
        progressBar.setVisibility(View.GONE);
        if (lst.size() > 0) {
            mRecyclerView.setVisibility(View.VISIBLE);
            flEmpty.setVisibility(View.GONE);
        } else {
            mRecyclerView.setVisibility(View.GONE);
            flEmpty.setVisibility(View.VISIBLE);
            flEmpty.removeAllViews();
            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // The no-data layout is the default. emptyMsg is compared with the resolved strings,
            // so the internet or server layout follows whichever message loadCategories stored
            // last.
            View empty = inflater.inflate(R.layout.layout_err_nodata, null);
            if (emptyMsg.equals(getString(R.string.err_no_playlist_found))) {
                empty = inflater.inflate(R.layout.layout_err_nodata, null);
            } else if (emptyMsg.equals(getString(R.string.err_internet_not_conn))) {
                empty = inflater.inflate(R.layout.layout_err_internet, null);
            } else if (emptyMsg.equals(getString(R.string.err_server))) {
                empty = inflater.inflate(R.layout.layout_err_server, null);
            }

            // message
            TextView tvMessage = empty.findViewById(R.id.tv_empty_msg);
            tvMessage.setText(emptyMsg);

            // button retry
            View btnTryAgain = empty.findViewById(R.id.btn_empty_try);
            // Retry goes through reload, so a failed search is retried as a search and a failed
            // browse as a browse.
            btnTryAgain.setOnClickListener(v -> {
                // let's reload layout
                reload();
            });

            flEmpty.addView(empty);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The menu is cleared first so that entries added earlier to the same menu do not remain
        // beside the search item.
        menu.clear();
        inflater.inflate(R.menu.menu_search, menu);
        MenuItem searchItem = menu.findItem(R.id.menu_search_home);
        searchItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW | MenuItem.SHOW_AS_ACTION_IF_ROOM);
        searchItem.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                Log.d(TAG, "open search");
                return true;
            }

            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                Log.d(TAG, "close search");
                // Collapsing the search schedules a return to the unfiltered list after one
                // second. The TimerTask runs on the Timer's thread, so it moves to the UI thread,
                // and it does nothing when the fragment has no activity.
                timer.cancel();
                timer = new Timer();
                timer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        FragmentActivity activity = getActivity();
                        if (activity != null) activity.runOnUiThread(() -> {
                            query_search = "";
                            resetList();
                        });
                    }
                }, 1000);
                return true;
            }
        });

        SearchView searchView = (SearchView) menu.findItem(R.id.menu_search_home).getActionView();
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // An empty submit schedules nothing; a non-empty one replaces any pending search
                // with this query.
                if (!query.equals("")) {
                    timer.cancel();
                    timer = new Timer();
                    timer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            FragmentActivity activity = getActivity();
                            if (activity != null) activity.runOnUiThread(() -> {
                                query_search = query;
                                resetList();
                            });
                        }
                    }, 1000);
                }
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Empty text schedules nothing, so clearing the box keeps the last results until
                // the search is collapsed. Each non-empty change restarts the one-second wait.
                if (!newText.equals("")) {
                    timer.cancel();
                    timer = new Timer();
                    timer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            FragmentActivity activity = getActivity();
                            if (activity != null) activity.runOnUiThread(() -> {
                                query_search = newText;
                                resetList();
                            });
                        }
                    }, 1000);
                }
                return true;
            }
        });
    }

    @Override
    public void onDestroyView() {
        // The views are gone after this point; the load callback's own check covers tasks still
        // running.
        super.onDestroyView();
        // A search still pending has no screen left to reload.
        timer.cancel();
    }
}
