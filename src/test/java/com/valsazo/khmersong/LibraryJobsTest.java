/*
 * Tests the favourites, recent, playlist and download features by driving MainActivity's song
 * lists and row menus, then calls the MusicDatabaseHelper singleton directly to pin down its
 * storage rules. openMain builds the screen and stores its root. row, drawer, search and rowMenu
 * then act on views found from that root, so they need openMain first. The checks compare what the
 * screens show with the database's contents, the stub's download counts and the static
 * AppConfig.songList and AppConfig.playPosition that a tap fills. tearDown releases the static
 * PlayerService.player after every test.
 */
package com.valsazo.khmersong;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Environment;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inspector.WindowInspector;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.navigation.NavigationView;
import com.valsazo.khmersong.services.PlayerService;
import com.valsazo.utils.AppConfig;
import com.valsazo.utils.MusicDatabaseHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.remote.model.Playlist;
import app.remote.model.Song;

/**
 * Jobs 11-15 of the library (favourites, recent, playlists, downloads, the row menu), run from a
 * song row of the main screen against the API stub and the app's SQLite database; then the rules
 * of the database they rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class LibraryJobsTest {

    /**
     * Both are set only by openMain; the database-only tests never call it and leave them null.
     */
    private MainActivity main;
    private View root;

    @Before
    public void setUp() throws Exception {
        // No activity is built here, because the database-only tests need none.
        TestSupport.newProcess();
        TestSupport.grantStorage();
    }

    /** A player a test left playing would call into the next test's process: it ends with its test. */
    @After
    public void tearDown() {
        // The player is a static field and stays null in tests that play nothing, hence the check.
        if (PlayerService.player != null)
            PlayerService.player.release();
    }

    /** The main screen with the first tab's songs on it; row 0 of every song list is an ad, the songs follow. */
    private RecyclerView openMain() {
        // root is kept in a field because drawer and the list lookups search it later.
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        root = main.getWindow().getDecorView();
        // The song list appears only after loading, so the test waits until TestSupport.shownList
        // finds it.
        TestSupport.waitUntil(() -> TestSupport.shownList(root) != null);
        return TestSupport.shownList(root);
    }

    /** The row at a position, scrolled into view (the screen shows about three rows). */
    private static View row(RecyclerView list, int position) {
        // scrollToPosition only asks for a scroll. The short idle lets layout bind the row, or
        // findViewHolderForAdapterPosition returns null and the next call throws.
        list.scrollToPosition(position);
        TestSupport.idleFor(50);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static String title(RecyclerView list, int position) {
        return TestSupport.text(row(list, position), R.id.tv_title);
    }

    /**
     * Every call goes through getInstance with the application context, so tests and screens work
     * on one database.
     */
    private static MusicDatabaseHelper db() {
        return MusicDatabaseHelper.getInstance(TestSupport.app());
    }

    /** Picks a drawer item as the user's tap does, then waits for a new list other than before. */
    private RecyclerView drawer(int itemId, RecyclerView before) {
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(itemId, 0);
        // Right after the tap the old list may still be shown. Requiring a different list with at
        // least one child waits for the new screen's bound rows.
        TestSupport.waitUntil(() -> {
            RecyclerView list = TestSupport.shownList(root);
            return list != null && list != before && list.getChildCount() > 0;
        });
        return TestSupport.shownList(root);
    }

    /** Taps the search icon of a toolbar and types text into it. */
    private static void search(Toolbar toolbar, String text) {
        // Running the menu item expands the search action so its SearchView exists. setQuery with
        // submit false only changes the query text, which is what filters the lists.
        toolbar.getMenu().performIdentifierAction(R.id.menu_search_home, 0);
        SearchView searchView = (SearchView) toolbar.getMenu().findItem(R.id.menu_search_home).getActionView();
        searchView.setQuery(text, false);
    }

    /** Taps each song row; each time the song queued to play is the row's. */
    private static void tapsPlayTheirRows(RecyclerView list) {
        // Position 0 is the ad row, so taps start at 1 and run up to the adapter's count.
        for (int position = 1; position < list.getAdapter().getItemCount(); position++) {
            View row = row(list, position);
            row.findViewById(R.id.item_container).performClick();
            // The intents started by each tap are cleared so they do not pile up across
            // iterations.
            shadowOf(TestSupport.app()).clearStartedServices();
            assertEquals(TestSupport.text(row, R.id.tv_title), AppConfig.songList.get(AppConfig.playPosition).getTitle());
        }
    }

    /** Opens a row's menu (its option icon) and taps the item with the id in the popup shown. */
    private static CharSequence rowMenu(View row, int itemId) {
        // The popup opens in a new window, and the newest window is taken to be it, so it is the
        // last view WindowInspector returns.
        row.findViewById(R.id.iv_option).performClick();
        List<View> windows = WindowInspector.getGlobalWindowViews();
        ListView menu = TestSupport.find(windows.get(windows.size() - 1), ListView.class).get(0);
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            MenuItem item = (MenuItem) menu.getAdapter().getItem(i);
            if (item.getItemId() == itemId) {
                // A ListView only has children for its visible rows, so the child index is the
                // adapter index minus the first visible position. The title is returned so callers
                // can check the item's label.
                menu.performItemClick(menu.getChildAt(i - menu.getFirstVisiblePosition()), i, i);
                return item.getTitle();
            }
        }
        throw new AssertionError("no such menu item");
    }

    /** Every song's downloads counted by the stub so far. */
    private static int stubDownloads() {
        // Only ids 1 to 24 are summed, so downloads the stub counts for any other id are not seen
        // here.
        int total = 0;
        for (int id = 1; id <= 24; id++)
            total += TestSupport.api.downloads(String.valueOf(id));
        return total;
    }

    private static File newFile(String name) throws Exception {
        // createNewFile returns false for a file that already exists, which fails the assertion,
        // so each name can be used once per test.
        File file = new File(TestSupport.app().getFilesDir(), name);
        assertTrue(file.createNewFile());
        return file;
    }

    private static List<String> ids(List<Song> songs) {
        List<String> ids = new ArrayList<>();
        for (Song song : songs)
            ids.add(song.getId());
        return ids;
    }

    /**
     * Returns the resource id the heart drawable was made from, which tells the filled heart from
     * the bordered one.
     */
    private static int heart(View row) {
        return shadowOf(((ImageView) row.findViewById(R.id.iv_favorite)).getDrawable()).getCreatedFromResId();
    }

    /** A song as the API gives it, with the fields the database calls read. */
    private static Song song(String id, String title, String image, String cover) {
        // Every field is set, with the album id fixed at "1" and a media URL built from the id, so
        // reading a song back can be compared field by field.
        Song song = new Song();
        song.setId(id);
        song.setAlbumId("1");
        song.setTitle(title);
        song.setSubTitle(title + " sub");
        song.setAlbum("Album");
        song.setSinger("Singer");
        song.setUrl("https://127.0.0.1/media/" + id + ".wav");
        song.setImage(image);
        song.setCover(cover);
        song.setDuration("00:02");
        song.setSize("100");
        song.setViews("1");
        song.setDownloads("1");
        song.setDesc("desc");
        return song;
    }

    @Test
    public void favouriteHeartTogglesAndFavouriteScreenListsAndFilters() {
        RecyclerView songs = openMain();
        // Position 1 is the first song, below the ad row.
        String title = title(songs, 1);

        row(songs, 1).findViewById(R.id.iv_favorite).performClick();
        assertEquals(main.getString(R.string.added_fav), ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.ic_favorite_black_24dp, heart(row(songs, 1)));
        row(songs, 1).findViewById(R.id.iv_favorite).performClick();
        assertEquals(main.getString(R.string.removed_fav), ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.ic_favorite_border_black_24dp, heart(row(songs, 1)));
        // After a heart, an unheart and a heart-off toast, no favourite is left stored.
        assertTrue(db().getFavorites().isEmpty());

        // A third tap leaves the song hearted for the favourites screen.
        row(songs, 1).findViewById(R.id.iv_favorite).performClick();

        // The one hearted song shows below the ad row.
        RecyclerView favourites = drawer(R.id.nav_favourite, songs);
        assertEquals(main.getString(R.string.favourite), main.getSupportActionBar().getTitle());
        // Two items: the ad row plus the one hearted song.
        assertEquals(2, favourites.getAdapter().getItemCount());
        assertEquals(title, title(favourites, 1));
        assertEquals(R.drawable.ic_favorite_black_24dp, heart(row(favourites, 1)));

        // Filters by title, ignoring case: a filter matching the song shows it.
        search(main.findViewById(R.id.main_toolbar), "zzz");
        // A filter that matches nothing leaves no rows at all, not even the ad row.
        TestSupport.waitUntil(() -> favourites.getAdapter().getItemCount() == 0);
        // The first word of the title in upper case still matches, so matching ignores case.
        search(main.findViewById(R.id.main_toolbar), title.split(" ")[0].toUpperCase());
        TestSupport.waitUntil(() -> favourites.getAdapter().getItemCount() == 2);
        assertEquals(title, title(favourites, 1));
        // Two words filter as typed; the ad row, bound again on each filter, holds one ad.
        search(main.findViewById(R.id.main_toolbar), "zzz");
        TestSupport.waitUntil(() -> favourites.getAdapter().getItemCount() == 0);
        search(main.findViewById(R.id.main_toolbar), title);
        TestSupport.waitUntil(() -> favourites.getAdapter().getItemCount() == 2);
        assertEquals(1, ((ViewGroup) row(favourites, 0)).getChildCount());
    }

    @Test
    public void localListsPulledTwiceShowEachSongOnceAndATapPlaysItsRow() throws Exception {
        RecyclerView list = openMain();
        // Each song gets a real file, because the download listing leaves out songs whose file is
        // gone.
        Song[] added = {song("a", "A", "i", "c"), song("b", "B", "i", "c"), song("c", "C", "i", "c")};
        for (Song song : added) {
            song.setFilePath(newFile(song.getId() + ".mp3").getPath());
            // The first two songs go into all three tables; the third is held back so it can be
            // added after each screen opens.
            if (song != added[2]) {
                db().saveFavorite(song);
                db().saveRecent(song);
                db().saveDownload(song);
            }
        }
        // Each screen first lists two songs; a third is then liked, played or downloaded elsewhere.
        int[] screens = {R.id.nav_favourite, R.id.nav_recent, R.id.nav_downloads};
        // Entry i saves the third song into the table that screens[i] lists.
        Runnable[] third = {() -> db().saveFavorite(added[2]), () -> db().saveRecent(added[2]), () -> db().saveDownload(added[2])};
        for (int i = 0; i < screens.length; i++) {
            // list is updated so the next drawer call waits for a list other than this one.
            RecyclerView shown = list = drawer(screens[i], list);
            tapsPlayTheirRows(shown);
            third[i].run();
            // Pulled twice before the first load has run; the loads then run one after the other.
            List<Runnable> held = new ArrayList<>();
            // While overridden, the executor only collects each background load's runnable, so
            // both pulls queue a load before either one runs.
            ShadowPausedAsyncTask.overrideExecutor(held::add);
            TestSupport.pullToRefresh((View) shown.getParent());
            TestSupport.pullToRefresh((View) shown.getParent());
            TestSupport.waitUntil(() -> held.size() == 2);
            // The default executor is restored before the held loads run, so later tasks behave as
            // normal.
            ShadowPausedAsyncTask.overrideExecutor(null);
            RecyclerView.Adapter<?> before = shown.getAdapter();
            // The two loads run one after the other on the test thread, in the order of the pulls.
            for (Runnable load : held)
                load.run();
            TestSupport.waitUntil(() -> shown.getAdapter() != before);
            // Four items: the ad row and the three songs, each once, although two loads ran.
            assertEquals(4, shown.getAdapter().getItemCount());
            // Tapping again shows that the queued list matches the reloaded rows, the third song
            // included.
            tapsPlayTheirRows(shown);
        }
    }

    @Test
    public void playedSongsShowOnRecentNewestFirstAndBounded() {
        RecyclerView songs = openMain();
        List<String> ids = new ArrayList<>();
        // Rows 1, 2 and 3 are played and then row 1 again; each 300 ms idle lets the play reach
        // the service.
        for (int position : new int[]{1, 2, 3, 1}) {
            row(songs, position).findViewById(R.id.item_container).performClick();
            TestSupport.idleFor(300);
            ids.add(AppConfig.songList.get(AppConfig.playPosition).getId());
        }

        RecyclerView recent = drawer(R.id.nav_recent, songs);
        // The ad row plus three songs: the replayed first song does not make a second entry.
        assertEquals(4, recent.getAdapter().getItemCount());
        // A tap here queues this screen's list, newest first: the replayed song, then the third, the second.
        row(recent, 1).findViewById(R.id.item_container).performClick();
        TestSupport.idleFor(100);
        assertEquals(ids.get(0), AppConfig.songList.get(AppConfig.playPosition).getId());
        List<String> shown = new ArrayList<>();
        for (Song song : AppConfig.songList)
            shown.add(song.getId());
        assertEquals(Arrays.asList(ids.get(0), ids.get(2), ids.get(1)), shown);

        // The service's save keeps the history bounded, dropping the oldest.
        for (int i = 0; i < 25; i++)
            db().saveRecent(song("r" + i, "Song " + i, "i", "c"));
        ArrayList<Song> all = db().getRecent(false, "");
        // 21 are kept, newest first: r24 down to r4. Taking 21 from the newest end drops r0 to r3
        // and all three played songs.
        assertEquals(21, all.size());
        assertEquals("r24", all.get(0).getId());
        assertEquals("r4", all.get(20).getId());
    }

    @Test
    public void playlistMadeFromARowListsPlaysAndDeletes() {
        RecyclerView songs = openMain();
        // These are the first two songs, rows 1 and 2, which both go into one playlist.
        String[] titles = {title(songs, 1), title(songs, 2)};
        String name = "Road trip";
        for (int position = 1; position <= 2; position++) {
            row(songs, position).findViewById(R.id.iv_playlist).performClick();
            Dialog dialog = ShadowDialog.getLatestDialog();
            assertTrue(dialog.isShowing());
            RecyclerView playlists = dialog.findViewById(R.id.rv_dialog_playlist);
            if (position == 1) {
                // With no playlist yet, the dialog shows its empty view.
                assertEquals(View.VISIBLE, dialog.findViewById(R.id.tv_empty_dialog_pl).getVisibility());
                dialog.findViewById(R.id.button_dialog_addplaylist).performClick();
                assertEquals(View.VISIBLE, dialog.findViewById(R.id.ll_add_playlist).getVisibility());
                // Adding with a blank name only raises the toast and creates no playlist.
                dialog.findViewById(R.id.button_add).performClick();
                assertEquals(main.getString(R.string.enter_playlist_name), ShadowToast.getTextOfLatestToast());
                assertTrue(db().getPlaylists().isEmpty());
                ((EditText) dialog.findViewById(R.id.et_playlist_name)).setText(name);
                dialog.findViewById(R.id.button_add).performClick();
                assertEquals(main.getString(R.string.playlist_added), ShadowToast.getTextOfLatestToast());
                assertEquals(View.VISIBLE, playlists.getVisibility());
            }
            // The idle lets the dialog's playlist list bind its row before it is read.
            TestSupport.idleFor(100);
            assertEquals(name, TestSupport.text(row(playlists, 0), R.id.tv_playlist_name));
            row(playlists, 0).findViewById(R.id.item_container).performClick();
            // The toast is the fixed string with the playlist name appended directly.
            assertEquals(main.getString(R.string.song_add_to_playlist) + name, ShadowToast.getTextOfLatestToast());
            assertFalse(dialog.isShowing());
        }

        RecyclerView myPlaylists = drawer(R.id.nav_myplaylist, songs);
        assertEquals(main.getString(R.string.myplaylist), main.getSupportActionBar().getTitle());
        // One item, so this list has no ad row in front.
        assertEquals(1, myPlaylists.getAdapter().getItemCount());
        row(myPlaylists, 0).findViewById(R.id.item_container).performClick();
        Activity opened = TestSupport.launchNext(main);
        assertTrue(opened instanceof SongByMyPlaylistActivity);
        View screen = opened.getWindow().getDecorView();
        TestSupport.waitUntil(() -> TestSupport.shownList(screen) != null);
        RecyclerView playlistSongs = TestSupport.shownList(screen);
        // The ad row plus the two songs, with the second song at position 2.
        assertEquals(3, playlistSongs.getAdapter().getItemCount());
        assertEquals(titles[1], title(playlistSongs, 2));

        // A tap plays this playlist's songs.
        row(playlistSongs, 2).findViewById(R.id.item_container).performClick();
        assertEquals("action.ACTION_PLAY", shadowOf(TestSupport.app()).peekNextStartedService().getAction());
        TestSupport.idleFor(300);
        // The queue holds only this playlist's two songs, not the main screen's list.
        assertEquals(2, AppConfig.songList.size());
        assertEquals(titles[1], AppConfig.songList.get(AppConfig.playPosition).getTitle());
        assertTrue(PlayerService.isPlaying());

        // Its search filters the songs by title.
        search(opened.findViewById(R.id.toolbar_detail), titles[0].split(" ")[0]);
        TestSupport.waitUntil(() -> playlistSongs.getAdapter().getItemCount() == 2);
        assertEquals(titles[0], title(playlistSongs, 1));

        // Deleting the playlist removes it and its songs; the empty view shows.
        String id = db().getPlaylists().get(0).getId();
        // The deletion is made from the main screen's playlist list, which still exists behind the
        // opened screen.
        row(myPlaylists, 0).findViewById(R.id.tv_playlist_delete).performClick();
        TestSupport.idleFor(100);
        assertTrue(db().getPlaylists().isEmpty());
        assertTrue(db().getPlaylistSongs(id).isEmpty());
        View empty = ((View) myPlaylists.getParent()).findViewById(R.id.fl_empty);
        assertTrue(empty.isShown());
        assertEquals(main.getString(R.string.err_no_playlist_found), TestSupport.text(empty, R.id.tv_empty_msg));
    }

    @Test
    public void downloadFromRowMenuIsSavedListedPlayedFromFileAndRemoved() {
        RecyclerView songs = openMain();
        String[] titles = {title(songs, 1), title(songs, 2)};
        // The stub's count before any download, so each fetch can be checked as exactly one more.
        int counted = stubDownloads();

        // The label reads Download because the song is not yet stored.
        assertEquals(main.getString(R.string.download), rowMenu(row(songs, 1), R.id.popup_download_or_remove));
        // The wait needs both the stored record and the stub's count, so it covers the fetch and
        // the save.
        TestSupport.waitUntil(() -> db().getDownloads().size() == 1 && stubDownloads() == counted + 1);
        Song saved = db().getDownloads().get(0);
        assertEquals(titles[0], saved.getTitle());
        File file = new File(saved.getFilePath());
        File storage = new File(Environment.getExternalStorageDirectory(), AppConfig.appName);
        // The audio file lies in the temp folder under the external storage folder named by
        // AppConfig.appName, and its length equals the size in the record.
        assertEquals(new File(storage, "temp"), file.getParentFile());
        assertEquals(Long.parseLong(saved.getSize()), file.length());
        // The image and cover fields point at downloaded files in tempim, not at the API's values.
        for (String image : new String[]{saved.getImage(), saved.getCover()}) {
            assertEquals(new File(storage, "tempim"), new File(image).getParentFile());
            assertTrue(new File(image).length() > 0);
        }

        // Asked again, it says so and fetches nothing.
        rowMenu(row(songs, 1), R.id.popup_download_or_remove);
        assertEquals(main.getString(R.string.already_download), ShadowToast.getTextOfLatestToast());
        rowMenu(row(songs, 2), R.id.popup_download_or_remove);
        TestSupport.waitUntil(() -> db().getDownloads().size() == 2 && stubDownloads() == counted + 2);

        RecyclerView downloads = drawer(R.id.nav_downloads, songs);
        assertEquals(main.getString(R.string.downloads), main.getSupportActionBar().getTitle());
        // The ad row plus the two downloads, listed in the order they were saved.
        assertEquals(3, downloads.getAdapter().getItemCount());
        assertEquals(titles[1], title(downloads, 2));

        // One word narrows the list to 2, an empty query restores 3, and the full two-word title
        // narrows it to 2 again.
        search(main.findViewById(R.id.main_toolbar), titles[1].split(" ")[0]);
        TestSupport.waitUntil(() -> downloads.getAdapter().getItemCount() == 2);
        assertEquals(titles[1], title(downloads, 1));
        search(main.findViewById(R.id.main_toolbar), "");
        TestSupport.waitUntil(() -> downloads.getAdapter().getItemCount() == 3);
        search(main.findViewById(R.id.main_toolbar), titles[0]); // two words
        TestSupport.waitUntil(() -> downloads.getAdapter().getItemCount() == 2);
        search(main.findViewById(R.id.main_toolbar), "");
        TestSupport.waitUntil(() -> downloads.getAdapter().getItemCount() == 3);

        // Played from its file.
        row(downloads, 2).findViewById(R.id.item_container).performClick();
        // Playback starts asynchronously, so the test waits for the player and its current item.
        TestSupport.waitUntil(() -> PlayerService.player != null && PlayerService.player.getCurrentMediaItem() != null);
        // Downloads index 1 matches row 2, since row 0 is the ad row.
        String path = db().getDownloads().get(1).getFilePath();
        // The item's URI equals the stored file path, so the song plays from its file, not its
        // URL.
        assertEquals(path, PlayerService.player.getCurrentMediaItem().localConfiguration.uri.toString());
        assertTrue(PlayerService.isPlaying());

        // Remove asks first, then deletes the record and the row.
        assertEquals(main.getString(R.string.remove), rowMenu(row(downloads, 2), R.id.popup_download_or_remove));
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(confirm.isShowing());
        // Two records still exist while the dialog is open, so nothing is removed before the user
        // confirms.
        assertEquals(2, db().getDownloads().size());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.idleFor(100);
        assertEquals(main.getString(R.string.file_deleted), ShadowToast.getTextOfLatestToast());
        // The ad row plus the remaining download, which is the first song.
        assertEquals(2, downloads.getAdapter().getItemCount());
        assertEquals(Arrays.asList(saved.getId()), ids(db().getDownloads()));
        assertEquals(titles[0], title(downloads, 1));
    }

    @Test
    public void rowMenuSharesAndOpensTheArtistAndTheAlbum() {
        RecyclerView songs = openMain();
        String title = title(songs, 2); // a song of one singer

        rowMenu(row(songs, 2), R.id.popup_share);
        // The share arrives as a chooser wrapping an ACTION_SEND intent whose text includes the
        // song's title.
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains(title));

        // Each item opens SongDetailActivity; the test then waits for its songs field to fill.
        for (int itemId : new int[]{R.id.popup_artist, R.id.popup_album}) {
            rowMenu(row(songs, 2), itemId);
            SongDetailActivity detail = (SongDetailActivity) TestSupport.launchNext(main);
            TestSupport.waitUntil(() -> !detail.songs.isEmpty());
            String name = detail.getSupportActionBar().getTitle().toString();
            boolean listed = false;
            for (Song song : detail.songs) {
                // Album songs must match the name exactly; artist songs only need a singer field
                // containing it.
                if (itemId == R.id.popup_album)
                    assertEquals(name, song.getAlbum());
                else
                    assertTrue(song.getSinger().contains(name));
                // The tapped song must be among the songs listed.
                listed |= song.getTitle().equals(title);
            }
            assertTrue(listed);
        }
    }

    @Test
    public void titlesWithQuotesAreStoredAsPercent27AndReadBack() throws Exception {
        // The title and sub title contain apostrophes, and so does the description, which is
        // checked on the way back.
        Song song = song("q1", "Don't Stop", "i", "c");
        song.setSubTitle("Rock'n'roll");
        song.setDesc("It's live");
        song.setFilePath(newFile("q1.mp3").getPath());
        // createPlaylist returns the playlists after the insert; with one playlist, index 0 is it.
        String pid = db().createPlaylist("P").get(0).getId();
        db().saveFavorite(song);
        db().saveRecent(song);
        db().savePlaylistSong(song, pid);
        db().saveDownload(song);
        // The raw query reads the stored columns directly, showing each apostrophe saved as %27 in
        // the title and sub title of all four tables.
        for (String table : new String[]{"favorites", "recent", "playlist_song", "download"}) {
            Cursor cursor = db().getReadableDatabase().rawQuery("SELECT title, sub_title FROM " + table, null);
            assertTrue(cursor.moveToFirst());
            assertEquals("Don%27t Stop", cursor.getString(0));
            assertEquals("Rock%27n%27roll", cursor.getString(1));
            cursor.close();
        }
        // Each of the five read paths must decode %27 back to an apostrophe.
        List<Song> read = Arrays.asList(db().getFavorites().get(0), db().getRecent(false, "").get(0),
                db().getPlaylistSongs(pid).get(0), db().getDownloads().get(0), db().getDownload("q1"));
        for (Song back : read) {
            assertEquals("Don't Stop", back.getTitle());
            assertEquals("Rock'n'roll", back.getSubTitle());
            // The description and album id come back as saved.
            assertEquals("It's live", back.getDesc());
            assertEquals("1", back.getAlbumId());
        }
    }

    @Test
    public void aDownloadWhoseFileIsGoneIsNotListed() throws Exception {
        File file = newFile("g1.mp3");
        Song song = song("g1", "Gone", "i", "c");
        song.setFilePath(file.getPath());
        db().saveDownload(song);
        // While the file exists, the download is listed and found by id.
        assertEquals(Arrays.asList("g1"), ids(db().getDownloads()));
        assertNotNull(db().getDownload("g1"));
        assertTrue(file.delete());
        // With its file deleted, neither read returns the song, although the test never removed
        // its record.
        assertTrue(db().getDownloads().isEmpty());
        assertNull(db().getDownload("g1"));
    }

    @Test
    public void aSongBelongsToOnePlaylistAtATime() {
        db().createPlaylist("A");
        List<Playlist> playlists = db().createPlaylist("B");
        // The test takes index 0 of the returned list as playlist A and index 1 as B.
        String a = playlists.get(0).getId(), b = playlists.get(1).getId();
        db().savePlaylistSong(song("s", "S", "i", "c"), a);
        db().savePlaylistSong(song("t", "T", "i", "c"), a);
        // Saving s to B moves it out of A, so A is left with t only.
        db().savePlaylistSong(song("s", "S", "i", "c"), b);
        assertEquals(Arrays.asList("t"), ids(db().getPlaylistSongs(a)));
        assertEquals(Arrays.asList("s"), ids(db().getPlaylistSongs(b)));
    }

    @Test
    public void playlistCoversAreFourFirstCoverPaddedThenReversed() {
        // The test reads each new playlist at index 0, 1 or 2 of the returned list.
        String empty = db().createPlaylist("0 empty").get(0).getId();
        // An empty playlist still yields four entries, each "1".
        assertEquals(Arrays.asList("1", "1", "1", "1"), db().getPlaylistCovers(empty, true));

        String two = db().createPlaylist("1 two").get(1).getId();
        db().savePlaylistSong(song("a", "A", "i1", "c1"), two);
        db().savePlaylistSong(song("b", "B", "i2", "c2"), two);
        // Two songs give images i1 and i2, padded with the first cover to i1, i2, c1, c1, then
        // reversed to c1, c1, i2, i1.
        assertEquals(Arrays.asList("c1", "c1", "i2", "i1"), db().getPlaylistCovers(two, true));
        // The covers carried by getPlaylists match what getPlaylistCovers returns.
        assertEquals(Arrays.asList("c1", "c1", "i2", "i1"), db().getPlaylists().get(1).getCovers());

        String five = db().createPlaylist("2 five").get(2).getId();
        for (int i = 1; i <= 5; i++)
            db().savePlaylistSong(song("f" + i, "F", "i" + i, "c" + i), five);
        // Five songs give the first four images i1 to i4 reversed; the fifth is unused and no
        // padding is needed.
        assertEquals(Arrays.asList("i4", "i3", "i2", "i1"), db().getPlaylistCovers(five, true));
    }
}
