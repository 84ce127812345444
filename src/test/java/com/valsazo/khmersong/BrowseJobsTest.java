/*
 * Drives the app under Robolectric the way a user would. start launches the splash screen, grants
 * storage and waits for the main screen's first list. Helpers then tap drawer items, rows and the
 * toolbar search and wait on real time, since page requests run on their own threads. Several
 * tests swap ShadowPausedAsyncTask's executor for a list that holds requests, then release them in
 * a chosen order through answer to show which pages a search or a screen change drops. Others
 * point AppConfig.apiUrl at a bad path or scheme, or clear the active network, to reach the error
 * views and their retry buttons.
 */
package com.valsazo.khmersong;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.facebook.ads.AdView;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.tabs.TabLayout;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;
import com.valsazo.khmersong.services.PlayerService;
import com.valsazo.utils.AppConfig;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import app.browse.AlbumProductionFragment;
import app.browse.AlbumsFragment;
import app.browse.ArtistsFragment;
import app.browse.CategoryFragment;
import app.browse.DashboardFragment;
import app.browse.DownloadFragment;
import app.browse.FavoriteSongsFragment;
import app.browse.PlaylistFragment;
import app.browse.RecentSongsFragment;
import app.browse.SongByFragment;
import app.remote.model.Song;

/** The browse jobs (DESIGN §1: 1-8, 19) run from their start against the API stub. */
@RunWith(RobolectricTestRunner.class)
public class BrowseJobsTest {

    /**
     * Set by start; the drawer, opened and shown helpers act on it, so each test calls start
     * first, directly or through allSongs.
     */
    private MainActivity main;
    private View root;

    @Before
    public void setUp() throws Exception {
        TestSupport.newProcess();
    }

    // ---- the user's steps ----

    /** Opens the app from its launcher, allows storage, and waits for the first tab's songs. */
    private MainActivity start() {
        // setup takes the splash activity through create, start and resume; idling 300 ms gives it
        // time to ask for storage, which the next assertion checks before the grant.
        Activity splash = org.robolectric.Robolectric.buildActivity(SplashActivity.class).setup().get();
        TestSupport.idleFor(300);
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                shadowOf(splash).getLastRequestedPermission().requestedPermissions[0]);
        TestSupport.grantStorage();
        // Launches the splash screen's next started activity; the cast fails if that is not
        // MainActivity.
        main = (MainActivity) TestSupport.launchNext(splash);
        root = main.getWindow().getDecorView();
        // The first dashboard tab's song list appears only once its first page has been answered.
        TestSupport.waitUntil(() -> TestSupport.shownList(root) != null);
        return main;
    }

    /** Taps a drawer item. */
    private void drawer(int itemId) {
        // Opening the drawer and settling first puts the menu in the state a real tap finds.
        NavigationView nav = main.findViewById(R.id.nav_view);
        ((DrawerLayout) main.findViewById(R.id.drawer_layout)).openDrawer(GravityCompat.START);
        settle(main);
        // performIdentifierAction runs the item's selection handler as a tap would, with no flags.
        nav.getMenu().performIdentifierAction(itemId, 0);
        settle(main);
    }

    /** Runs the looper, drawing the window so animated layouts (drawer, panel) settle. */
    private static void settle(Activity activity) {
        View decor = activity.getWindow().getDecorView();
        // The bitmap is at least 1 by 1, so a window that has not been measured yet can still be
        // drawn.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, decor.getWidth()), Math.max(1, decor.getHeight()), Bitmap.Config.ARGB_8888);
        // 40 rounds of 50 ms give about two seconds of looper time; each round draws the window,
        // because layout animations only advance when drawn.
        for (int i = 0; i < 40; i++) {
            TestSupport.idleFor(50);
            decor.draw(new Canvas(bitmap));
        }
    }

    private static String title(AppCompatActivity activity) {
        return String.valueOf(activity.getSupportActionBar().getTitle());
    }

    /** The list shown in the fragment on screen (the top visible one). */
    private RecyclerView list(View in) {
        return TestSupport.shownList(in);
    }

    private static int count(RecyclerView list) {
        return list.getAdapter().getItemCount();
    }

    /** The titles shown by a song list's rows, scrolled through from top to bottom. */
    private static List<String> titles(RecyclerView list) {
        List<String> titles = new ArrayList<>();
        // holder scrolls each row into view so it is bound. Rows without tv_title, such as the ad
        // row or a footer, add nothing, so 25 rows can give 24 titles.
        for (int i = 0; i < count(list); i++) {
            RecyclerView.ViewHolder holder = holder(list, i);
            if (holder.itemView.findViewById(R.id.tv_title) != null)
                titles.add(TestSupport.text(holder.itemView, R.id.tv_title));
        }
        return titles;
    }

    private static RecyclerView.ViewHolder holder(RecyclerView list, int position) {
        list.scrollToPosition(position);
        TestSupport.idleFor(100);
        // A row off screen has no holder, so the scroll and idle above must come first; the
        // message names the missing position.
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
        assertNotNull("row " + position, holder);
        return holder;
    }

    private static void tap(RecyclerView list, int position) {
        // Clicks item_container, the view the rows listen on, rather than the row's root.
        holder(list, position).itemView.findViewById(R.id.item_container).performClick();
    }

    /** Scrolls a list to its end until it stops growing. */
    private static void scrollToEnd(RecyclerView list) {
        // Each round jumps to the last row and nudges 50 px so the list's end-of-scroll check
        // fires, then waits up to 1.5 s for new rows. A round with no growth ends the loop; counts
        // 10, 20, 25, 25 stop after the fourth round.
        int before;
        do {
            before = count(list);
            list.scrollToPosition(count(list) - 1);
            list.scrollBy(0, 50);
            // A copy of before, because the lambda may only capture an effectively final local.
            int was = before;
            pause(1500, () -> count(list) > was);
        } while (count(list) > before);
    }

    /** Waits until each of the dashboard's tabs shows its songs: no tab's page is on its way then. */
    private void waitForTabs() {
        Fragment dashboard = shown(main, s(R.string.dashboard));
        // Seven child fragments, one per dashboard tab, the same seven whose names the first test
        // checks.
        TestSupport.waitUntil(() -> dashboard.getChildFragmentManager().getFragments().size() == 7
                && dashboard.getChildFragmentManager().getFragments().stream()
                .allMatch(tab -> tab.getView() != null && TestSupport.shownList(tab.getView()) != null));
    }

    /** Runs the app for up to ms of real time (requests run on their own threads), or until done. */
    private static void pause(long ms, java.util.function.BooleanSupplier done) {
        // With done always false this just runs the app for ms of real time.
        long end = System.currentTimeMillis() + ms;
        TestSupport.waitUntil(() -> done.getAsBoolean() || System.currentTimeMillis() > end);
    }

    private static <T extends Activity> T opened(Activity from, Class<T> type) {
        // peek leaves the intent queued, so launchNext can still start it after the class check.
        Intent next = shadowOf(from).peekNextStartedActivity();
        assertNotNull(next);
        assertEquals(type.getName(), next.getComponent().getClassName());
        return type.cast(TestSupport.launchNext(from));
    }

    private static void waitForRows(Activity activity, int rows) {
        // Waits for an exact row count on whichever list is shown, so any footer or header row is
        // counted too.
        TestSupport.waitUntil(() -> {
            RecyclerView list = TestSupport.shownList(activity.getWindow().getDecorView());
            return list != null && count(list) == rows;
        });
    }

    /** Opens a drawer screen, waits for its tiles, taps one and waits for the songs it opens. */
    private SongDetailActivity openSongs(int itemId, int tiles, int tile, int songRows) {
        // The drawer screen's tiles load first; the tapped tile opens SongDetailActivity, which
        // then loads its own rows.
        drawer(itemId);
        waitForRows(main, tiles);
        tap(list(root), tile);
        SongDetailActivity detail = opened(main, SongDetailActivity.class);
        waitForRows(detail, songRows);
        return detail;
    }

    private static String s(int id) {
        return TestSupport.app().getString(id);
    }

    /** Turns the network off (null) or back on (given). */
    private static NetworkInfo network(NetworkInfo info) {
        ConnectivityManager cm = (ConnectivityManager) TestSupport.app().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Returns the network that was active, so a caller can pass it back later to turn the
        // network on again.
        NetworkInfo before = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(info);
        return before;
    }

    private static Fragment shown(MainActivity main, String tag) {
        // Main screen fragments are tagged with their screen's title string, and the one found
        // must also be visible.
        Fragment fragment = main.getSupportFragmentManager().findFragmentByTag(tag);
        assertNotNull(tag, fragment);
        assertTrue(tag, fragment.isVisible());
        return fragment;
    }

    private static SearchView search(Toolbar toolbar, String text) {
        MenuItem item = toolbar.getMenu().findItem(R.id.menu_search_home);
        // The search view exists only once the menu item is expanded; setQuery with submit true
        // sends the text as if typed and entered.
        item.expandActionView();
        SearchView view = (SearchView) item.getActionView();
        view.setQuery(text, true);
        return view;
    }

    // ---- the jobs ----

    @Test
    public void startShowsDashboardWithTabsSongsAndBanner() {
        start();
        // The action bar's title follows the selected tab, so on start it is the first tab's name,
        // not the dashboard's.
        assertEquals(s(R.string.tab_new), title(main));
        TabLayout tabs = TestSupport.find(root, TabLayout.class).get(0);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < tabs.getTabCount(); i++) names.add(String.valueOf(tabs.getTabAt(i).getText()));
        assertEquals(Arrays.asList(s(R.string.tab_new), s(R.string.tab_most_view), s(R.string.tab_popular), s(R.string.tab_remix),
                s(R.string.tab_request), s(R.string.tab_old_song), s(R.string.tab_couple_singer)), names);
        // newest first: songs 24..15 on the first page, below the native ad of row 0
        RecyclerView songs = list(root);
        // Ten songs, 24 down to 15, plus the ad row give the lower bound of 11 rows.
        assertTrue(count(songs) >= 11);
        assertEquals(Arrays.asList("Forever Yours", "ពន្លឺព្រឹក"), titles(songs).subList(0, 2));
        LinearLayout banner = main.findViewById(R.id.banner_container);
        assertTrue(banner.getChildAt(0) instanceof AdView);
    }

    @Test
    public void drawerOpensEachScreenAndBackUnwinds() {
        start();
        // Each row gives the menu item's id, its title string and the fragment class the screen
        // must show.
        Object[][] screens = {
                {R.id.nav_recent, R.string.recent, RecentSongsFragment.class},
                {R.id.nav_downloads, R.string.downloads, DownloadFragment.class},
                {R.id.nav_myplaylist, R.string.myplaylist, PlaylistFragment.class},
                {R.id.nav_favourite, R.string.favourite, FavoriteSongsFragment.class},
                {R.id.nav_allsongs, R.string.all_songs, SongByFragment.class},
                {R.id.nav_artist, R.string.artist, ArtistsFragment.class},
                {R.id.nav_albums, R.string.albums, AlbumsFragment.class},
                {R.id.nav_category, R.string.category, CategoryFragment.class},
                {R.id.nav_production, R.string.production, AlbumProductionFragment.class},
                {R.id.nav_home, R.string.dashboard, DashboardFragment.class}};
        for (Object[] screen : screens) {
            drawer((Integer) screen[0]);
            // One second of real time lets the screen's first request go out before the checks.
            pause(1000, () -> false);
            String name = s((Integer) screen[1]);
            // The dashboard's title is its selected tab's name, so only its fragment is checked.
            if (screen[2] != DashboardFragment.class) assertEquals(name, title(main));
            assertTrue(name, ((Class<?>) screen[2]).isInstance(shown(main, name)));
            assertFalse(((DrawerLayout) main.findViewById(R.id.drawer_layout)).isDrawerOpen(GravityCompat.START));
        }

        drawer(R.id.nav_suggest);
        opened(main, SuggestionActivity.class);
        drawer(R.id.nav_settings);
        opened(main, SettingActivity.class);

        // Downloads needs the permission: without it the screen stays as it was.
        drawer(R.id.nav_artist);
        // With storage denied, the Downloads item must leave the Artists screen in place and add
        // no Downloads fragment.
        shadowOf(TestSupport.app()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        drawer(R.id.nav_downloads);
        assertEquals(s(R.string.artist), title(main));
        assertNull(main.getSupportFragmentManager().findFragmentByTag(s(R.string.downloads)));
        // Storage is granted again so the steps after this are not affected.
        TestSupport.grantStorage();

        // Back: the drawer first,
        drawer(R.id.nav_allsongs);
        View screen = shown(main, s(R.string.all_songs)).getView();
        TestSupport.waitUntil(() -> list(screen) != null);
        RecyclerView songs = list(screen);
        DrawerLayout drawerLayout = main.findViewById(R.id.drawer_layout);
        drawerLayout.openDrawer(GravityCompat.START);
        settle(main);
        main.onBackPressed();
        settle(main);
        assertFalse(drawerLayout.isDrawerOpen(GravityCompat.START));
        // then a dialog the screen opened (a row's playlist button),
        holder(songs, 1).itemView.findViewById(R.id.iv_playlist).performClick();
        // A row's playlist button opens a dialog, read back as the newest dialog Robolectric has
        // recorded.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        main.onBackPressed();
        assertFalse(dialog.isShowing());
        // then the expanded player panel,
        SlidingUpPanelLayout panel = main.findViewById(R.id.sliding_layout);
        // The panel is expanded by hand and settled, so Back has an expanded panel to collapse
        // before it changes the screen.
        panel.setPanelState(SlidingUpPanelLayout.PanelState.EXPANDED);
        settle(main);
        assertEquals(SlidingUpPanelLayout.PanelState.EXPANDED, panel.getPanelState());
        main.onBackPressed();
        settle(main);
        assertEquals(SlidingUpPanelLayout.PanelState.COLLAPSED, panel.getPanelState());
        assertEquals(s(R.string.all_songs), title(main));
        // then the previous screen with its title,
        main.onBackPressed();
        settle(main);
        assertTrue(main.getSupportFragmentManager().findFragmentByTag(s(R.string.dashboard)).isVisible());
        assertEquals(s(R.string.dashboard), title(main));
        // and last it asks before exit.
        main.onBackPressed();
        settle(main);
        // Back on the dashboard does not finish the activity; it opens an exit dialog, checked
        // next.
        assertFalse(main.isFinishing());
        androidx.appcompat.app.AlertDialog exit = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(exit.isShowing());
        // Only the dialog's positive button finishes the activity.
        exit.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.idleFor(100);
        assertTrue(main.isFinishing());
    }

    @Test
    public void songListPagesSearchesAndShowsNoInternetWithRetry() {
        start();
        drawer(R.id.nav_allsongs);
        View screen = shown(main, s(R.string.all_songs)).getView();
        TestSupport.waitUntil(() -> list(screen) != null);
        RecyclerView songs = list(screen);
        // The first page alone gives at least ten rows.
        assertTrue(count(songs) >= 10);
        scrollToEnd(songs);
        // 25 rows hold 24 titles, as the next check shows, so one row is not a song.
        assertEquals(25, count(songs));
        List<String> all = titles(songs);
        assertEquals(24, all.size());
        assertEquals("Forever Yours", all.get(0));
        assertEquals("ស្នេហាដំបូង", all.get(23));

        // A search with a space replaces the list: "Night Drive" is a title and an album.
        search(main.findViewById(R.id.main_toolbar), "Night Drive");
        // Five rows for the four matching titles; the list is the search's answer alone, not the
        // full list.
        TestSupport.waitUntil(() -> count(songs) == 5);
        assertEquals(Arrays.asList("Forever Yours", "Stay Tonight", "Moonlight Promise", "Night Drive"), titles(songs));

        // No network: the no-internet view; its retry loads the list once the network is back.
        NetworkInfo on = network(null);
        drawer(R.id.nav_allsongs);
        View offline = shown(main, s(R.string.all_songs)).getView();
        FrameLayout empty = offline.findViewById(R.id.frame_empty);
        assertEquals(View.VISIBLE, empty.getVisibility());
        assertEquals(s(R.string.err_internet_not_conn), TestSupport.text(empty, R.id.tv_empty_msg));
        network(on);
        // The retry only works once the network is back; the empty frame is then hidden and the
        // list appears.
        empty.findViewById(R.id.btn_empty_try).performClick();
        TestSupport.waitUntil(() -> list(offline) != null);
        assertEquals(View.GONE, empty.getVisibility());
    }

    @Test
    public void artistOpensTheSingersSongs() {
        start();
        // Six artist tiles; tile 1 opens the singer's screen, whose six rows show five titles.
        SongDetailActivity detail = openSongs(R.id.nav_artist, 6, 1, 6);
        assertEquals("Dara Chan", title(detail));
        assertEquals(Arrays.asList("ចង្វាក់សប្បាយ", "Summer Rhythm", "Golden River", "Dance With Me", "Night Drive"),
                titles(list(detail.getWindow().getDecorView())));
    }

    @Test
    public void albumOpensItsSongs() {
        start();
        SongDetailActivity detail = openSongs(R.id.nav_albums, 6, 0, 5);
        assertEquals("ស្នេហាដើមរដូវ", title(detail));
        assertEquals(Arrays.asList("Evening Bell", "ផ្លូវទៅផ្ទះ", "Golden River", "ស្នេហាដំបូង"), titles(list(detail.getWindow().getDecorView())));
    }

    @Test
    public void categoryOpensItsSongs() {
        start();
        SongDetailActivity detail = openSongs(R.id.nav_category, 5 + 1, 0, 6);
        assertEquals("ចម្រៀងពេញនិយម", title(detail));
        assertEquals(Arrays.asList("Evening Bell", "ផ្លូវទៅផ្ទះ", "Golden River", "Moonlight Promise", "ស្នេហាដំបូង"),
                titles(list(detail.getWindow().getDecorView())));
    }

    /** A search sent while a page is still on its way: the list shows the search's answer alone. */
    @Test
    public void artistAndCategorySearchesDropThePageAskedBeforeThem() {
        start();
        waitForTabs();
        List<Runnable> held = new ArrayList<>();
        // From here each AsyncTask is added to held instead of run, so the test decides when each
        // page request answers.
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        Object[][] screens = {{R.id.nav_artist, R.string.artist, "Dara", 1},
                {R.id.nav_category, R.string.category, "Romance", 1 + 1}};
        for (Object[] screen : screens) {
            held.clear();
            drawer((Integer) screen[0]);
            View shown = shown(main, s((Integer) screen[1])).getView();
            // The single held task is the screen's first page, still unanswered when the search
            // goes out.
            TestSupport.waitUntil(() -> held.size() == 1);
            search(main.findViewById(R.id.main_toolbar), (String) screen[2]);
            TestSupport.waitUntil(() -> held.size() == 2);
            // the first page's answer comes after the search has reset the list
            List<Runnable> asked = new ArrayList<>(held);
            // The first page answers before the search, then the search answers; only the search's
            // rows may stay.
            answer(asked.subList(0, 1));
            answer(asked.subList(1, 2));
            TestSupport.waitUntil(() -> list(shown) != null);
            TestSupport.idleFor(200);
            // The artist search must leave one row and the category search two; the assertion
            // message is the query.
            assertEquals((String) screen[2], screen[3], count(list(shown)));
        }
    }

    /** Search text goes to the API whole: no singer is "Vanna & Lina", no category "R&B". */
    @Test
    public void artistAndCategorySearchesSendTheirWholeText() {
        start();
        // Each row gives the menu item, its title, a query holding "&" and the no-result message
        // that query must bring.
        Object[][] screens = {{R.id.nav_artist, R.string.artist, "Vanna & Lina", R.string.err_no_artist_found},
                {R.id.nav_category, R.string.category, "R&B", R.string.err_no_playlist_found}};
        for (Object[] screen : screens) {
            drawer((Integer) screen[0]);
            View shown = shown(main, s((Integer) screen[1])).getView();
            TestSupport.waitUntil(() -> list(shown) != null);
            search(main.findViewById(R.id.main_toolbar), (String) screen[2]);
            waitForError(shown, (Integer) screen[3]);
        }
    }

    @Test
    public void productionListsItsAlbumsThenAnAlbumsSongs() {
        start();
        drawer(R.id.nav_production);
        // The production grid's three tiles plus its footer row.
        waitForRows(main, 3 + 1);
        tap(list(root), 0);
        AlbumByProduction albums = opened(main, AlbumByProduction.class);
        assertEquals("ផលិតកម្ម ផ្កាយព្រឹក", title(albums));
        // Two rows, and the album at row 1 is tapped next to open its songs.
        waitForRows(albums, 2);
        RecyclerView grid = list(albums.getWindow().getDecorView());
        assertEquals("ផ្កាយលើមេឃ", TestSupport.text(holder(grid, 1).itemView, R.id.tv_album_name));
        tap(grid, 1);
        SongDetailActivity detail = opened(albums, SongDetailActivity.class);
        waitForRows(detail, 5);
        assertEquals("ផ្កាយលើមេឃ", title(detail));
        assertEquals(Arrays.asList("ពន្លឺព្រឹក", "Hello Again", "សមុទ្រស្ងាត់", "បេះដូងអូន"), titles(list(detail.getWindow().getDecorView())));
    }

    @Test
    public void albumAndProductionSearchesShowOnlyTheirOwnAnswer() {
        start();
        waitForTabs();
        Toolbar toolbar = main.findViewById(R.id.main_toolbar);
        Object[][] screens = {
                {R.id.nav_albums, R.string.albums, "Night", R.id.tv_album_name, "Night Drive", 0, "Night & Day", R.string.err_no_albums_found},
                {R.id.nav_production, R.string.production, "Sunrise", R.id.tv_name, "Sunrise Records", 1, "Sunrise & Sunset", R.string.err_no_playlist_found}};
        for (Object[] screen : screens) {
            // The first page is still on its way when the user searches: only the search's answer is shown.
            List<Runnable> held = new ArrayList<>();
            ShadowPausedAsyncTask.overrideExecutor(held::add);
            drawer((Integer) screen[0]);
            search(toolbar, (String) screen[2]);
            // Two held tasks: the screen's first page and the search sent before it answered.
            TestSupport.waitUntil(() -> held.size() == 2);
            answer(new ArrayList<>(held));
            TestSupport.waitUntil(() -> list(root) != null);
            RecyclerView grid = list(root);
            assertEquals(1 + (Integer) screen[5], count(grid)); // the production grid has a footer row
            assertEquals(screen[4], TestSupport.text(holder(grid, 0).itemView, (Integer) screen[3]));
            // "&" is part of the searched text: nothing matches it.
            ShadowPausedAsyncTask.overrideExecutor(android.os.AsyncTask.THREAD_POOL_EXECUTOR);
            search(toolbar, (String) screen[6]);
            View view = shown(main, s((Integer) screen[1])).getView();
            TestSupport.waitUntil(() -> view.findViewById(R.id.fl_empty).isShown()
                    && s((Integer) screen[7]).equals(TestSupport.text(view, R.id.tv_empty_msg)));
        }
    }

    @Test
    public void songDetailPagesFiltersAndPlaysATappedSong() {
        start();
        SongDetailActivity detail = openSongs(R.id.nav_artist, 6, 1, 6);
        RecyclerView songs = list(detail.getWindow().getDecorView());
        // The next page is asked for at the list's end; it is empty, so paging ends there.
        TestSupport.waitUntil(() -> detail.endReached);
        assertEquals(2, detail.tabItem.getPage());
        assertEquals(6, count(songs));

        // A filter with a space matches the titles as typed.
        search(detail.findViewById(R.id.toolbar_detail), "Night Drive");
        // Two rows for one title, so one row in the filtered list is not a song.
        TestSupport.waitUntil(() -> count(songs) == 2);
        assertEquals(Arrays.asList("Night Drive"), titles(songs));
        search(detail.findViewById(R.id.toolbar_detail), "ri");
        TestSupport.waitUntil(() -> count(songs) == 3);
        assertEquals(Arrays.asList("Golden River", "Night Drive"), titles(songs));

        // Services started earlier are cleared, so peek returns the intent from this tap.
        shadowOf(TestSupport.app()).clearStartedServices();
        tap(songs, 2);
        Intent play = shadowOf(TestSupport.app()).peekNextStartedService();
        assertEquals("action.ACTION_PLAY", play.getAction());
        assertEquals(PlayerService.class.getName(), play.getComponent().getClassName());
        // Playing takes the screen's full five songs, not the filtered rows, and playPosition
        // points at the tapped song inside them.
        assertEquals(5, AppConfig.songList.size());
        Song tapped = AppConfig.songList.get(AppConfig.playPosition);
        assertEquals("Night Drive", tapped.getTitle());
        assertEquals(detail.songs, AppConfig.songList);
    }

    @Test
    public void songDetailShowsTheServerErrorWithRetryAndPagesOnAfterAnOfflineEnd() {
        start();
        drawer(R.id.nav_artist);
        waitForRows(main, 6);
        // The singer's songs fail on the server: the server-error view, whose retry loads them.
        AppConfig.apiUrl = "no-such-scheme";
        tap(list(root), 1);
        SongDetailActivity detail = opened(main, SongDetailActivity.class);
        View empty = detail.findViewById(R.id.fl_empty);
        TestSupport.waitUntil(() -> empty.isShown() && s(R.string.err_server).equals(TestSupport.text(empty, R.id.tv_empty_msg)));
        AppConfig.apiUrl = TestSupport.api.baseUrl();
        // The first page arrives as the network drops, so the list's end is reached offline.
        List<Runnable> held = new ArrayList<>();
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        empty.findViewById(R.id.btn_empty_try).performClick();
        // The retry's page request is held, so the network can be turned off before it answers.
        TestSupport.waitUntil(() -> !held.isEmpty());
        NetworkInfo on = network(null);
        answer(held);
        ShadowPausedAsyncTask.overrideExecutor(null);
        waitForRows(detail, 6);
        // The page arrives offline, so the end-of-list request that follows meets no network and
        // records the no-internet message.
        TestSupport.waitUntil(() -> s(R.string.err_internet_not_conn).equals(detail.errorMessage));
        // Back online, the next page is asked for once the shown rows change (a filter): it is empty.
        network(on);
        // A filter changes the shown rows, which makes the screen ask for the next page now that
        // it is back online.
        search(detail.findViewById(R.id.toolbar_detail), "Night");
        TestSupport.waitUntil(() -> detail.endReached);
        // The Night filter leaves two rows once the empty page has ended paging.
        assertEquals(2, count(list(detail.getWindow().getDecorView())));
    }

    // ---- the rules the jobs rest on ----

    /** Opens All songs once the dashboard's tabs have loaded; apiUrl is where the API is then. */
    private View allSongs(String apiUrl) {
        start();
        waitForTabs();
        // The URL is switched only after the tabs have loaded, so the dashboard uses the stub and
        // only All songs sees the given URL.
        AppConfig.apiUrl = apiUrl;
        drawer(R.id.nav_allsongs);
        View screen = shown(main, s(R.string.all_songs)).getView();
        // Either the list or the empty frame, since the given URL may bring an error view instead.
        TestSupport.waitUntil(() -> list(screen) != null || screen.findViewById(R.id.frame_empty).isShown());
        return screen;
    }

    private static void waitForError(View screen, int message) {
        // Waits for the empty message to exist, be shown and read the given string, whichever
        // screen shows it.
        TestSupport.waitUntil(() -> screen.findViewById(R.id.tv_empty_msg) != null
                && screen.findViewById(R.id.tv_empty_msg).isShown()
                && s(message).equals(TestSupport.text(screen, R.id.tv_empty_msg)));
    }

    @Test
    public void errorViewFollowsTheResultCodeAndRetryLoads() {
        // "0": the answer is not a list (here the stub's 404 text): the no-data view.
        View screen = allSongs(TestSupport.api.baseUrl() + "/missing");
        waitForError(screen, R.string.err_no_songs_found);
        // "-1": the request fails outright (no usable URL): the server-error view.
        AppConfig.apiUrl = "no-such-scheme";
        screen.findViewById(R.id.btn_empty_try).performClick();
        waitForError(screen, R.string.err_server);
        // The API back: retry shows the first page.
        AppConfig.apiUrl = TestSupport.api.baseUrl();
        screen.findViewById(R.id.btn_empty_try).performClick();
        TestSupport.waitUntil(() -> list(screen) != null);
        assertFalse(screen.findViewById(R.id.frame_empty).isShown());

        // Artists: a failed first page shows the server-error view, whose retry loads the grid.
        AppConfig.apiUrl = TestSupport.api.baseUrl() + "/missing";
        drawer(R.id.nav_artist);
        View artists = shown(main, s(R.string.artist)).getView();
        // The artists screen shows the server-error view for the same answer that gives All songs
        // its no-data view.
        waitForError(artists, R.string.err_server);
        AppConfig.apiUrl = TestSupport.api.baseUrl();
        artists.findViewById(R.id.btn_empty_try).performClick();
        TestSupport.waitUntil(() -> list(artists) != null && count(list(artists)) == 6);
    }

    @Test
    public void pagingStopsAfterAnEmptyPageAndResumesAfterAReset() throws Exception {
        start();
        waitForTabs();
        AtomicInteger requests = new AtomicInteger();
        // Each AsyncTask is counted and then run on the real pool, so paging goes on while the
        // test counts requests.
        ShadowPausedAsyncTask.overrideExecutor(task -> {
            requests.incrementAndGet();
            android.os.AsyncTask.THREAD_POOL_EXECUTOR.execute(task);
        });
        drawer(R.id.nav_allsongs);
        View screen = shown(main, s(R.string.all_songs)).getView();
        TestSupport.waitUntil(() -> list(screen) != null);
        RecyclerView songs = list(screen);
        scrollToEnd(songs);
        assertEquals(25, count(songs));
        // One more second lets a late page request be counted before the number is read.
        pause(1000, () -> false);
        int asked = requests.get();
        assertEquals(4, asked); // pages 1-3 and the empty page 4
        // Scrolling to the end again, back to the top and to the end once more must send no new
        // request after the empty page.
        scrollToEnd(songs);
        songs.scrollToPosition(0);
        scrollToEnd(songs);
        pause(1000, () -> false);
        assertEquals(asked, requests.get());

        // A pull to refresh starts again from the first page, and paging goes on from there.
        TestSupport.pullToRefresh(screen.findViewById(R.id.swipe_container));
        // Fewer than 25 rows proves the refresh has put the list back to its first page.
        TestSupport.waitUntil(() -> list(screen) != null && count(list(screen)) < 25);
        RecyclerView again = list(screen);
        scrollToEnd(again);
        assertEquals(25, count(again));
        // No title repeats after paging from the reset, so no page was added twice.
        assertEquals(new java.util.HashSet<>(titles(again)).size(), titles(again).size());
    }

    @Test
    public void searchReplacesTheListAndClosingItRestoresTheFirstPage() {
        View screen = allSongs(TestSupport.api.baseUrl());
        RecyclerView songs = list(screen);
        Toolbar toolbar = main.findViewById(R.id.main_toolbar);
        search(toolbar, "Night Drive");
        // Five rows for four titles, as in the earlier All songs search.
        TestSupport.waitUntil(() -> count(songs) == 5);
        search(toolbar, "Lina");
        TestSupport.waitUntil(() -> count(songs) == 6);
        // Six rows for five titles; each is a song whose searched fields hold "Lina".
        assertEquals(Arrays.asList("Forever Yours", "Paper Boat", "Stay Tonight", "Lucky Star", "Dance With Me"), titles(songs));
        // "&" is searched for as typed: the one duet of Lina Mao and Dara Chan.
        search(toolbar, "Lina Mao & Dara");
        TestSupport.waitUntil(() -> count(songs) == 2);
        assertEquals(Arrays.asList("Dance With Me"), titles(songs));
        // A search that finds nothing says so.
        search(toolbar, "zzz");
        waitForError(screen, R.string.err_no_songs_found);
        toolbar.getMenu().findItem(R.id.menu_search_home).collapseActionView();
        // Closing the search view brings back the first page, at least 11 rows with the newest
        // song first after the ad row.
        TestSupport.waitUntil(() -> count(songs) >= 11);
        assertEquals(Arrays.asList("Forever Yours", "ពន្លឺព្រឹក"), titles(songs).subList(0, 2));
    }

    /** Lets held page requests run and waits until each has answered. */
    private static void answer(List<Runnable> requests) {
        // Runs each held task on the real pool and counts it once it returns; callers pass a copy,
        // so the list does not grow while waiting.
        AtomicInteger answered = new AtomicInteger();
        for (Runnable request : requests)
            android.os.AsyncTask.THREAD_POOL_EXECUTOR.execute(() -> {
                request.run();
                answered.incrementAndGet();
            });
        TestSupport.waitUntil(() -> answered.get() == requests.size());
    }

    @Test
    public void aSearchDropsThePageAskedForBeforeIt() {
        start();
        waitForTabs();
        List<Runnable> held = new ArrayList<>();
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        drawer(R.id.nav_allsongs);
        // One held task: the All songs screen's first page.
        TestSupport.waitUntil(() -> held.size() == 1);
        // A search starts while the first page is still on its way; both answer.
        search(main.findViewById(R.id.main_toolbar), "Night Drive");
        TestSupport.waitUntil(() -> held.size() == 2);
        answer(new ArrayList<>(held));
        View screen = shown(main, s(R.string.all_songs)).getView();
        TestSupport.waitUntil(() -> list(screen) != null);
        // Only the search's four titles show; the first page's answer did not replace or extend
        // them.
        assertEquals(Arrays.asList("Forever Yours", "Stay Tonight", "Moonlight Promise", "Night Drive"), titles(list(screen)));
    }

    @Test
    public void screensLeftBeforeTheirPagesArriveDropThemAndTheAppGoesOn() {
        start();
        // Each page asked for from here on is held until the user has moved on.
        List<Runnable> held = new ArrayList<>();
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        // Each of the six screens asks for at least one page, all held, so every one is left
        // before its answer arrives.
        for (int screen : new int[]{R.id.nav_artist, R.id.nav_albums, R.id.nav_category, R.id.nav_production,
                R.id.nav_allsongs, R.id.nav_home})
            drawer(screen);
        List<Runnable> left = new ArrayList<>(held);
        assertTrue(left.size() >= 6);
        drawer(R.id.nav_home); // replaces the dashboard whose tabs were loading
        // The tasks held after the copy belong to the fresh dashboard from the second Home tap.
        List<Runnable> shownHome = new ArrayList<>(held.subList(left.size(), held.size()));

        // The left screens' answers fail (their error paths read the screen's strings).
        AppConfig.apiUrl = TestSupport.api.baseUrl() + "/missing";
        // The left screens' pages answer with the error path while their fragments are already
        // replaced; the app must go on.
        answer(left);
        AppConfig.apiUrl = TestSupport.api.baseUrl();
        answer(shownHome);
        View home = shown(main, s(R.string.dashboard)).getView();
        TestSupport.waitUntil(() -> list(home) != null);
        // Row 0 of the dashboard list is the ad row, so the newest song sits at row 1.
        assertEquals("Forever Yours", TestSupport.text(holder(list(home), 1).itemView, R.id.tv_title));
    }

    @Test
    public void facebookAndRateOpenViewIntents() {
        start();
        drawer(R.id.facebook_page);
        // getNextStartedActivity takes the intent off the queue, so the next call reads the rate
        // item's intent.
        Intent page = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        assertEquals(Uri.parse(s(R.string.facebook_url)), page.getData());
        drawer(R.id.nav_rate_app);
        Intent rate = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, rate.getAction());
        assertEquals(Uri.parse("market://details?id=com.valsazo.khmersong"), rate.getData());
    }
}
