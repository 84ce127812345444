/*
 * Stores the app's local song lists in one SQLite database: downloads, favorites, named playlists
 * with their songs, and a recently played history. A single helper instance, obtained through
 * getInstance, opens a writable handle in its constructor, and every method reads or writes
 * through that shared handle. Save methods flatten a Song into ContentValues and turn apostrophes
 * in some text fields into "%27". Read methods walk a cursor row by row to rebuild Song or
 * Playlist objects and turn "%27" back into an apostrophe. Downloads are returned only while the
 * file named in their tempid column still exists, and the recent list is trimmed and de-duplicated
 * on every save.
 */
package com.valsazo.utils;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import app.remote.model.Playlist;
import app.remote.model.Song;
import app.remote.task.ViewCountTask;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Extends SQLiteOpenHelper, so Android builds the tables through onCreate on first open and
 * rebuilds them through onUpgrade when AppConfig.dbVersion rises.
 */
public class MusicDatabaseHelper extends SQLiteOpenHelper {

    private static final String TAG = MusicDatabaseHelper.class.getSimpleName();

    /**
     * The playlist key and the song-table key both use the column name "id", so COLUMN_ID and
     * COLUMN_PLAYLIST_ID are interchangeable in queries, which deletePlaylist relies on.
     */
    private static String COLUMN_PLAYLIST_ID = "id";
    private static String COLUMN_PLAYLIST_NAME = "name";

    private static String COLUMN_ID = "id";
    /**
     * sid holds the Song's own id, separate from the autoincrement id row key; every lookup and
     * delete by song goes through sid.
     */
    private static String COLUMN_SID = "sid";
    /**
     * pid links a playlist_song row to a playlist's id; it is declared TEXT and always passed in
     * as a string.
     */
    private static String COLUMN_PID = "pid";
    private static String COLUMN_ALBUM_ID = "album_id";
    private static String COLUMN_ALBUM = "album";
    private static String COLUMN_TITLE = "title";
    private static String COLUMN_SUB_TITLE = "sub_title";
    private static String COLUMN_SINGER = "singer";
    private static String COLUMN_URL = "url";
    private static String COLUMN_DURATION = "duration";
    private static String COLUMN_IMAGE = "image";
    private static String COLUMN_COVER = "cover";
    private static String COLUMN_SIZE = "size";
    private static String COLUMN_VIEWS = "views";
    private static String COLUMN_DOWNLOADS = "downloads";
    private static String COLUMN_DESC = "desc";


    /**
     * A playlist row holds only an id and a name; its songs live in playlist_song and are tied to
     * it through pid.
     */
    private static final String CREATE_PLAYLIST_TABLE = "CREATE TABLE IF NOT EXISTS playlist(" + COLUMN_PLAYLIST_ID + " integer PRIMARY KEY AUTOINCREMENT, " + COLUMN_PLAYLIST_NAME + " TEXT);";

    /**
     * Each song table stores every Song field as TEXT, including duration, size, views and
     * downloads, so these values round-trip as strings.
     */
    private static final String CREATE_PLAYLIST_SONG_TABLE = "CREATE TABLE IF NOT EXISTS playlist_song(" + COLUMN_ID + " integer PRIMARY KEY AUTOINCREMENT," + COLUMN_SID + " TEXT," + COLUMN_PID + " TEXT," +
            COLUMN_ALBUM_ID + " TEXT," + COLUMN_TITLE + " TEXT," + COLUMN_SUB_TITLE + " TEXT," + COLUMN_ALBUM + " TEXT," + COLUMN_SINGER + " TEXT," + COLUMN_URL + " TEXT," +
            COLUMN_IMAGE + " TEXT," + COLUMN_COVER + " TEXT," + COLUMN_SIZE + " TEXT," + COLUMN_DURATION + " TEXT," + COLUMN_VIEWS + " TEXT," + COLUMN_DOWNLOADS + " TEXT," + COLUMN_DESC + " TEXT);";

    private static final String CREATE_RECENT_TABLE = "CREATE TABLE IF NOT EXISTS recent(" + COLUMN_ID + " integer PRIMARY KEY AUTOINCREMENT," + COLUMN_SID + " TEXT," + COLUMN_ALBUM_ID + " TEXT," +
            COLUMN_TITLE + " TEXT," + COLUMN_SUB_TITLE + " TEXT," + COLUMN_ALBUM + " TEXT," + COLUMN_SINGER + " TEXT," + COLUMN_URL + " TEXT," + COLUMN_IMAGE + " TEXT," + COLUMN_COVER + " TEXT," + COLUMN_SIZE + " TEXT," +
            COLUMN_DURATION + " TEXT," + COLUMN_VIEWS + " TEXT," + COLUMN_DOWNLOADS + " TEXT," + COLUMN_DESC + " TEXT);";

    /**
     * favorites has exactly the same columns as recent, which is why recentColumns is used to read
     * both tables.
     */
    private static final String CREATE_FAVORITES_TABLE = "CREATE TABLE IF NOT EXISTS favorites(" + COLUMN_ID + " integer PRIMARY KEY AUTOINCREMENT," + COLUMN_SID + " TEXT," + COLUMN_ALBUM_ID + " TEXT," +
            COLUMN_TITLE + " TEXT," + COLUMN_SUB_TITLE + " TEXT," + COLUMN_ALBUM + " TEXT," + COLUMN_SINGER + " TEXT," + COLUMN_URL + " TEXT," + COLUMN_IMAGE + " TEXT," + COLUMN_COVER + " TEXT," + COLUMN_SIZE + " TEXT," +
            COLUMN_DURATION + " TEXT," + COLUMN_VIEWS + " TEXT," + COLUMN_DOWNLOADS + " TEXT," + COLUMN_DESC + " TEXT);";

    /**
     * The download table adds a tempid column holding the local file path, which getDownload and
     * getDownloads check on disk.
     */
    private static final String CREATE_DOWNLOAD_TABLE = "CREATE TABLE IF NOT EXISTS download(" + COLUMN_ID + " integer PRIMARY KEY AUTOINCREMENT," + COLUMN_SID + " TEXT," + COLUMN_ALBUM_ID + " TEXT," +
            COLUMN_TITLE + " TEXT," + COLUMN_SUB_TITLE + " TEXT," + COLUMN_ALBUM + " TEXT," + COLUMN_SINGER + " TEXT," + COLUMN_URL + " TEXT," + COLUMN_IMAGE + " TEXT,"
            + COLUMN_COVER + " TEXT," + COLUMN_DURATION + " TEXT," + COLUMN_SIZE + " TEXT," + COLUMN_VIEWS + " TEXT," + COLUMN_DOWNLOADS + " TEXT," + COLUMN_DESC + " TEXT,tempid TEXT);";


    // ATTRIBUTES

    private static MusicDatabaseHelper instance;

    /**
     * Writable handle opened once in the constructor and used by every method; no method in this
     * class closes it.
     */
    private SQLiteDatabase database;

    /**
     * Query projections for each table; each must name every column the matching read method looks
     * up, since getColumnIndex on an absent column gives -1.
     */
    private String[] recentColumns, playlistSongColumns, downloadColumns, playlistColumns;


    private MusicDatabaseHelper(Context context) {

        // The database name and version come from AppConfig; raising the version makes the next
        // open run onUpgrade.
        super(context, AppConfig.dbName, null, AppConfig.dbVersion);

        this.recentColumns = new String[]{
                COLUMN_ID, COLUMN_SID, COLUMN_ALBUM_ID, COLUMN_TITLE, COLUMN_SUB_TITLE, COLUMN_ALBUM,
                COLUMN_SINGER, COLUMN_URL, COLUMN_IMAGE, COLUMN_COVER, COLUMN_DURATION, COLUMN_SIZE, COLUMN_VIEWS, COLUMN_DOWNLOADS, COLUMN_DESC
        };

        // Adds pid to the song columns so getPlaylistSongs can set each song's playlist id.
        this.playlistSongColumns = new String[]{
                COLUMN_ID, COLUMN_SID, COLUMN_PID, COLUMN_ALBUM_ID, COLUMN_TITLE, COLUMN_SUB_TITLE, COLUMN_ALBUM,
                COLUMN_SINGER, COLUMN_URL, COLUMN_IMAGE, COLUMN_COVER, COLUMN_DURATION, COLUMN_SIZE, COLUMN_VIEWS, COLUMN_DOWNLOADS, COLUMN_DESC
        };

        // Unlike recentColumns, this projection includes tempid, the column the downloaded file
        // path is read from.
        this.downloadColumns = new String[]{
                COLUMN_ID, COLUMN_SID, COLUMN_ALBUM_ID, COLUMN_TITLE, COLUMN_SUB_TITLE, COLUMN_ALBUM,
                COLUMN_SINGER, COLUMN_URL, COLUMN_DURATION, COLUMN_IMAGE, COLUMN_COVER, COLUMN_SIZE, COLUMN_VIEWS, COLUMN_DOWNLOADS, "tempid", COLUMN_DESC
        };

        this.playlistColumns = new String[]{COLUMN_PLAYLIST_ID, COLUMN_PLAYLIST_NAME};

        // Opening here runs onCreate or onUpgrade when needed, so the tables exist before any
        // other method runs; the first getInstance call therefore does this disk work on the
        // calling thread.
        database = getWritableDatabase();
    }

    /**
     * Reports whether any recent row has this sid; saveRecent uses it to drop an older entry so
     * the song moves to the newest position. String.valueOf turns a null sid into the text "null".
     */
    private Boolean isRecentSong(String sid){
        Cursor cursor = database.query("recent", recentColumns, COLUMN_SID + "=?", new String[]{String.valueOf(sid)}, null, null, null);
        Boolean exist = cursor != null && cursor.getCount() > 0;
        if (cursor != null) {
            cursor.close();
        }
        return exist;
    }

    /**
     * Returns the single shared helper, creating it on the first call; later calls ignore their
     * context argument.
     */
    public static MusicDatabaseHelper getInstance(Context context) {

        if (instance == null) {
            // The application context is kept rather than the caller's, so the long-lived
            // singleton does not hold on to an Activity.
            instance = new MusicDatabaseHelper(context.getApplicationContext());
        }

        return instance;
    }

    /**
     * Removes every song row attached to the playlist; deletePlaylist calls it after removing the
     * playlist row itself.
     */
    private void deletePlaylistSongs(String pid) {
        database.delete("playlist_song", COLUMN_PID + "=?", new String[]{String.valueOf(pid)});
    }

    /**
     * Searches for the sid across all playlists, not just one, which is what lets savePlaylistSong
     * move a song from one playlist to another.
     */
    private Boolean isPlaylistSongExists(String sid) {
        Cursor cursor = database.query("playlist_song", playlistSongColumns, COLUMN_SID + "=?", new String[]{String.valueOf(sid)}, null, null, null);
        Boolean exist = cursor != null && cursor.getCount() > 0;
        if (cursor != null) {
            cursor.close();
        }
        return exist;
    }

    /**
     * Looks up a download by song id and returns it only while its file is still on disk; a
     * missing row and a missing file both give null. When several rows share the sid, only the
     * first returned row is checked.
     */
    public Song getDownload(String sid) {

        Cursor cursor = null;

        try {
            cursor = database.query("download", downloadColumns, COLUMN_SID + "=?", new String[]{String.valueOf(sid)}, null, null, null);
            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();

                // tempid is the saved file path; the Song is built only when
                // File(tempid).exists(), so rows whose file was removed are ignored here but stay
                // in the table.
                String tempid = cursor.getString(cursor.getColumnIndex("tempid"));

                if (new File(tempid).exists()) {
                    String id = cursor.getString(cursor.getColumnIndex(COLUMN_SID));
                    String albumId = cursor.getString(cursor.getColumnIndex(COLUMN_ALBUM_ID));
                    String album = cursor.getString(cursor.getColumnIndex(COLUMN_ALBUM));
                    String singer = cursor.getString(cursor.getColumnIndex(COLUMN_SINGER));
                    // saveDownload stored apostrophes as "%27", so they are restored here; a NULL
                    // title or subtitle throws at this point, and the finally block still closes
                    // the cursor.
                    String title = cursor.getString(cursor.getColumnIndex(COLUMN_TITLE)).replace("%27", "'");
                    String subTitle = cursor.getString(cursor.getColumnIndex(COLUMN_SUB_TITLE)).replace("%27", "'");
                    String image = cursor.getString(cursor.getColumnIndex(COLUMN_IMAGE));
                    String cover = cursor.getString(cursor.getColumnIndex(COLUMN_COVER));
                    String desc = cursor.getString(cursor.getColumnIndex(COLUMN_DESC));
                    String duration = cursor.getString(cursor.getColumnIndex(COLUMN_DURATION));
                    String size = cursor.getString(cursor.getColumnIndex(COLUMN_SIZE));
                    String views = cursor.getString(cursor.getColumnIndex(COLUMN_VIEWS));
                    String downloads = cursor.getString(cursor.getColumnIndex(COLUMN_DOWNLOADS));
                    String filename = cursor.getString(cursor.getColumnIndex("tempid"));

                    Song song = new Song();
                    song.setId(id);
                    song.setTitle(title);
                    song.setSubTitle(subTitle);
                    song.setAlbumId(albumId);
                    song.setAlbum(album);
                    song.setSinger(singer);
                    // url and filePath both point at the local file, so a downloaded song is
                    // played from disk rather than from its stored remote url.
                    song.setUrl(filename);
                    song.setImage(image);
                    song.setCover(cover);
                    song.setDuration(duration);
                    song.setSize(size);
                    song.setViews(views);
                    song.setDownloads(downloads);
                    song.setFilePath(filename);
                    song.setDownloaded(true);
                    song.setDesc(desc);
                    return song;
                }
            }

        }finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return null;
    }

    /**
     * Returns every download whose file still exists, in the order SQLite returns the rows; rows
     * with missing files are skipped but not deleted.
     */
    public ArrayList<Song> getDownloads() {
        ArrayList<Song> list = new ArrayList<>();

        Cursor cursor = database.query("download", downloadColumns, null, null,
                null, null, "");
        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            // moveToNext runs at the end of each pass, outside the file check, so each row is
            // visited once even when it is skipped.
            for (int i = 0; i < cursor.getCount(); i++) {
                String id = cursor.getString(cursor.getColumnIndex(COLUMN_SID));
                String albumId = cursor.getString(cursor.getColumnIndex(COLUMN_ALBUM_ID));
                String album = cursor.getString(cursor.getColumnIndex(COLUMN_ALBUM));
                String singer = cursor.getString(cursor.getColumnIndex(COLUMN_SINGER));
                String title = cursor.getString(cursor.getColumnIndex(COLUMN_TITLE)).replace("%27", "'");
                String subTitle = cursor.getString(cursor.getColumnIndex(COLUMN_SUB_TITLE)).replace("%27", "'");
                String image = cursor.getString(cursor.getColumnIndex(COLUMN_IMAGE));
                String cover = cursor.getString(cursor.getColumnIndex(COLUMN_COVER));
                String desc = cursor.getString(cursor.getColumnIndex(COLUMN_DESC));
                String duration = cursor.getString(cursor.getColumnIndex(COLUMN_DURATION));
                String size = cursor.getString(cursor.getColumnIndex(COLUMN_SIZE));
                String views = cursor.getString(cursor.getColumnIndex(COLUMN_VIEWS));
                String downloads = cursor.getString(cursor.getColumnIndex(COLUMN_DOWNLOADS));
                String filename = cursor.getString(cursor.getColumnIndex("tempid"));
                // Example: three rows where the second file was removed yield a list of two songs,
                // the first and the third.
                if (new File(filename).exists()) {
                    Song mp3 = new Song();
                    mp3.setId(id);
                    mp3.setTitle(title);
                    mp3.setSubTitle(subTitle);
                    mp3.setAlbumId(albumId);
                    mp3.setAlbum(album);
                    mp3.setSinger(singer);
                    mp3.setUrl(filename);
                    mp3.setImage(image);
                    mp3.setCover(cover);
                    mp3.setDuration(duration);
                    mp3.setSize(size);
                    mp3.setViews(views);
                    mp3.setDownloads(downloads);
                    mp3.setFilePath(filename);
                    mp3.setDownloaded(true);
                    mp3.setDesc(desc);
                    list.add(mp3);
                }
                cursor.moveToNext();
            }
        }

        if (cursor != null) {
            cursor.close();
        }

        return list;
    }

    /**
     * With more true, at most limit rows are returned; with more false, the whole history comes
     * back. Rows are newest first because the autoincrement id grows with each insert and
     * saveRecent re-inserts a replayed song. more must not be null, since the if unboxes it.
     */
    public ArrayList<Song> getRecent(Boolean more, String limit) {
        ArrayList<Song> list = new ArrayList<>();

        Cursor cursor;

        if (more) {
            // limit is passed as the text of SQLite's LIMIT clause, for example "10" for the ten
            // most recent songs.
            cursor = database.query("recent", recentColumns, null, null,
                    null, null, COLUMN_ID + " DESC", limit);
        }
        else {
            cursor = database.query("recent", recentColumns, null, null,
                    null, null, COLUMN_ID + " DESC");
        }

        // An empty history skips the loop and returns an empty list.
        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            for (int i = 0; i < cursor.getCount(); i++) {
                String id = cursor.getString(cursor.getColumnIndex(COLUMN_SID));
                String albumId = cursor.getString(cursor.getColumnIndex(COLUMN_ALBUM_ID));
                String album = cursor.getString(cursor.getColumnIndex(COLUMN_ALBUM));
                String singer = cursor.getString(cursor.getColumnIndex(COLUMN_SINGER));
                // Only title and subtitle are decoded, matching saveRecent, which encodes only
                // those two fields.
                String title = cursor.getString(cursor.getColumnIndex(COLUMN_TITLE)).replace("%27", "'");
                String subTitle = cursor.getString(cursor.getColumnIndex(COLUMN_SUB_TITLE)).replace("%27", "'");
                String image = cursor.getString(cursor.getColumnIndex(COLUMN_IMAGE));
                String cover = cursor.getString(cursor.getColumnIndex(COLUMN_COVER));
                String desc = cursor.getString(cursor.getColumnIndex(COLUMN_DESC));
                String duration = cursor.getString(cursor.getColumnIndex(COLUMN_DURATION));
                String url = cursor.getString(cursor.getColumnIndex(COLUMN_URL));
                String size = cursor.getString(cursor.getColumnIndex(COLUMN_SIZE));
                String views = cursor.getString(cursor.getColumnIndex(COLUMN_VIEWS));
                String downloads = cursor.getString(cursor.getColumnIndex(COLUMN_DOWNLOADS));

                Song mp3 = new Song();
                mp3.setId(id);
                mp3.setAlbumId(albumId);
                mp3.setTitle(title);
                mp3.setSubTitle(subTitle);
                mp3.setSinger(singer);
                mp3.setAlbum(album);
                mp3.setUrl(url);
                mp3.setImage(image);
                mp3.setCover(cover);
                mp3.setSize(size);
                mp3.setDuration(duration);
                mp3.setDesc(desc);
                mp3.setDownloads(downloads);
                mp3.setViews(views);
                list.add(mp3);
                cursor.moveToNext();
            }
        }

        if (cursor != null) {
            cursor.close();
        }

        return list;
    }

    /**
     * Returns all favorites in the order the table gives them. Any exception while reading, such
     * as a NULL title, is printed, and the songs read before it are still returned.
     */
    public ArrayList<Song> getFavorites() {
        ArrayList<Song> list = new ArrayList<>();
        Cursor cursor = null;

        try {
            cursor = database.query("favorites", recentColumns, null, null, null, null, null);

            // moveToFirst returns false on an empty result, so an empty table skips the loop and
            // gives an empty list.
            if (cursor != null && cursor.moveToFirst()) {

                for (int i = 0; i < cursor.getCount(); i++) {
                    String id = cursor.getString(cursor.getColumnIndex(COLUMN_SID));
                    String title = cursor.getString(cursor.getColumnIndex(COLUMN_TITLE)).replace("%27", "'");
                    String subTitle = cursor.getString(cursor.getColumnIndex(COLUMN_SUB_TITLE)).replace("%27", "'");
                    // Album and singer are decoded here as well, because saveFavorite encodes
                    // them.
                    String album = cursor.getString(cursor.getColumnIndex(COLUMN_ALBUM)).replace("%27", "'");
                    String singer = cursor.getString(cursor.getColumnIndex(COLUMN_SINGER)).replace("%27", "'");
                    String albumId = cursor.getString(cursor.getColumnIndex(COLUMN_ALBUM_ID));
                    String url = cursor.getString(cursor.getColumnIndex(COLUMN_URL));
                    String image = cursor.getString(cursor.getColumnIndex(COLUMN_IMAGE));
                    String cover = cursor.getString(cursor.getColumnIndex(COLUMN_COVER));
                    String desc = cursor.getString(cursor.getColumnIndex(COLUMN_DESC));
                    String duration = cursor.getString(cursor.getColumnIndex(COLUMN_DURATION));
                    String size = cursor.getString(cursor.getColumnIndex(COLUMN_SIZE));
                    String views = cursor.getString(cursor.getColumnIndex(COLUMN_VIEWS));
                    String downloads = cursor.getString(cursor.getColumnIndex(COLUMN_DOWNLOADS));

                    Song mp3 = new Song();

                    mp3.setId(id);
                    mp3.setAlbumId(albumId);
                    mp3.setTitle(title);
                    mp3.setSubTitle(subTitle);
                    mp3.setAlbum(album);
                    mp3.setSinger(singer);
                    mp3.setUrl(url);
                    mp3.setImage(image);
                    mp3.setCover(cover);
                    mp3.setDuration(duration);
                    mp3.setSize(size);
                    mp3.setDownloads(downloads);
                    mp3.setViews(views);
                    mp3.setDesc(desc);

                    list.add(mp3);

                    cursor.moveToNext();
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return list;
    }

    /**
     * Returns all playlists sorted by name, each with four cover entries from getPlaylistCovers,
     * which runs one extra query per playlist. Any exception is dropped without logging, and the
     * playlists built before it are returned.
     */
    public List<Playlist> getPlaylists() {
        List<Playlist> list = new ArrayList<Playlist>();
        Cursor cursor = null;

        try {
            cursor = database.query("playlist", playlistColumns, null, null, null, null, COLUMN_PLAYLIST_NAME + " ASC");

            if (cursor != null && cursor.moveToFirst()) {

                for (int i = 0; i < cursor.getCount(); i++) {
                    // The integer id is read as a string, the form that getPlaylistCovers and the
                    // pid column use.
                    String id = cursor.getString(cursor.getColumnIndex(COLUMN_PLAYLIST_ID));
                    String name = cursor.getString(cursor.getColumnIndex(COLUMN_PLAYLIST_NAME));

                    // AppConfig.onlinePlayback is passed as the isGrid argument, and
                    // getPlaylistCovers does not read that argument.
                    Playlist playlist = new Playlist(id, name, getPlaylistCovers(id, AppConfig.onlinePlayback));

                    list.add(playlist);

                    cursor.moveToNext();
                }
            }
        }
        catch (Exception e) {

        }
        finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return list;
    }

    /**
     * Builds exactly four cover strings for a playlist from its songs' image and cover columns; a
     * playlist with no songs gets four copies of the string "1" instead.
     */
    public ArrayList<String> getPlaylistCovers(String pid, Boolean isGrid) {

        ArrayList<String> covers = new ArrayList<>();

        // Only image and cover are fetched, in table order, so the first song is the first row
        // returned for this pid.
        Cursor cursor = database.query("playlist_song", new String[]{COLUMN_IMAGE, COLUMN_COVER}, COLUMN_PID + "=?", new String[]{String.valueOf(pid)}, null, null, "");

        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();

            // Always four entries; once the rows run out, the first row's cover fills the rest
            for (int i = 0; i < 4; i++) {

                try {
                    // getString throws once the cursor has moved past the last row, and that
                    // exception is what switches the loop to padding.
                    covers.add(cursor.getString(cursor.getColumnIndex(COLUMN_IMAGE)));
                    cursor.moveToNext();
                }
                catch (Exception e) {
                    // The cursor is moved back to the first row for its cover, then past the last
                    // row again, so every padded entry is the first row's cover.
                    cursor.moveToFirst();
                    covers.add(cursor.getString(cursor.getColumnIndex(COLUMN_COVER)));
                    cursor.moveToPosition(cursor.getCount());
                }

            }

            // Example with two songs: the loop builds [image0, image1, cover0, cover0], and
            // reversing gives [cover0, cover0, image1, image0]; with four or more songs the result
            // is the first four images in reverse order.
            Collections.reverse(covers);

            cursor.close();
        }
        else {
            covers.add("1");
            covers.add("1");
            covers.add("1");
            covers.add("1");
        }

        return covers;
    }

    /**
     * Returns the songs of one playlist in table order; title, subtitle and album are decoded, and
     * singer is read as stored.
     */
    public ArrayList<Song> getPlaylistSongs(String pid) {
        ArrayList<Song> list = new ArrayList<>();

        Cursor cursor = database.query("playlist_song", playlistSongColumns, COLUMN_PID + "=?", new String[]{String.valueOf(pid)},
                null, null, "");
        // A pid with no rows, including one for a deleted playlist, gives an empty list.
        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            for (int i = 0; i < cursor.getCount(); i++) {
                String sid = cursor.getString(cursor.getColumnIndex(COLUMN_SID));
                String albumId = cursor.getString(cursor.getColumnIndex(COLUMN_ALBUM_ID));
                String playlistId = cursor.getString(cursor.getColumnIndex(COLUMN_PID));
                String title = cursor.getString(cursor.getColumnIndex(COLUMN_TITLE)).replace("%27", "'");
                String subTitle = cursor.getString(cursor.getColumnIndex(COLUMN_SUB_TITLE)).replace("%27", "'");
                String album = cursor.getString(cursor.getColumnIndex(COLUMN_ALBUM)).replace("%27", "'");
                String singer = cursor.getString(cursor.getColumnIndex(COLUMN_SINGER));
                String desc = cursor.getString(cursor.getColumnIndex(COLUMN_DESC));
                String duration = cursor.getString(cursor.getColumnIndex(COLUMN_DURATION));
                String url = cursor.getString(cursor.getColumnIndex(COLUMN_URL));
                String image = cursor.getString(cursor.getColumnIndex(COLUMN_IMAGE));
                String cover = cursor.getString(cursor.getColumnIndex(COLUMN_COVER));
                String size = cursor.getString(cursor.getColumnIndex(COLUMN_SIZE));
                String views = cursor.getString(cursor.getColumnIndex(COLUMN_VIEWS));
                String downloads = cursor.getString(cursor.getColumnIndex(COLUMN_DOWNLOADS));
                Song mp3 = new Song();
                mp3.setId(sid);
                mp3.setAlbumId(albumId);
                mp3.setPlaylistId(playlistId);
                mp3.setTitle(title);
                mp3.setSubTitle(subTitle);
                mp3.setAlbum(album);
                mp3.setSinger(singer);
                mp3.setDuration(duration);
                mp3.setSinger(singer);
                mp3.setUrl(url);
                mp3.setImage(image);
                mp3.setCover(cover);
                mp3.setSize(size);
                mp3.setDuration(duration);
                mp3.setDesc(desc);
                mp3.setDownloads(downloads);
                mp3.setViews(views);
                list.add(mp3);
                cursor.moveToNext();
            }
        }

        if (cursor != null) {
            cursor.close();
        }

        return list;
    }

    /**
     * Removes every download row with this sid; the file at its tempid path is left on disk.
     */
    public void deleteDownload(String sid) {
        database.delete("download", COLUMN_SID + "=?", new String[]{String.valueOf(sid)});
    }

    public void deleteFavorite(String sid) {
        database.delete("favorites", COLUMN_SID + "=?", new String[]{String.valueOf(sid)});
    }

    /**
     * Deletes the playlist row first and then its songs, so no playlist_song rows are left
     * pointing at the removed pid; the two deletes are separate statements with no transaction.
     */
    public void deletePlaylist(String pid) {
        database.delete("playlist", COLUMN_ID + "=?", new String[]{String.valueOf(pid)});

        deletePlaylistSongs(pid);
    }

    /**
     * Inserts a new playlist and returns the refreshed, name-sorted list; names are not checked,
     * so two playlists may share a name.
     */
    public List<Playlist> createPlaylist(String name) {
        ContentValues values = new ContentValues();
        values.put(COLUMN_PLAYLIST_NAME, name);
        database.insert("playlist", null, values);
        return getPlaylists();
    }

    /**
     * Records a finished download. getFilePath must already name the local file, because the read
     * methods return the row only while that file exists. Title and subtitle must be non-null, and
     * no check for an existing row is made before inserting.
     */
    public void saveDownload(Song mp3) {
        // ContentValues binds each value, so desc is stored as it is and read back unchanged.
        String desc = mp3.getDesc();
        // Only title and subtitle are encoded here, and these are exactly the two fields
        // getDownload and getDownloads decode.
        String title = mp3.getTitle().replace("'", "%27");
        String subTitle = mp3.getSubTitle().replace("'", "%27");
        String url = mp3.getUrl();

        ContentValues values = new ContentValues();
        values.put(COLUMN_SID, mp3.getId());
        values.put(COLUMN_ALBUM_ID, mp3.getAlbumId());
        values.put(COLUMN_TITLE, title);
        values.put(COLUMN_SUB_TITLE, subTitle);
        values.put(COLUMN_ALBUM, mp3.getAlbum());
        values.put(COLUMN_SINGER, mp3.getSinger());
        values.put(COLUMN_DURATION, mp3.getDuration());
        values.put(COLUMN_URL, url);
        values.put(COLUMN_IMAGE, mp3.getImage());
        values.put(COLUMN_COVER, mp3.getCover());
        values.put(COLUMN_SIZE, mp3.getSize());
        values.put(COLUMN_VIEWS, mp3.getViews());
        values.put(COLUMN_SIZE, mp3.getSize());
        values.put(COLUMN_DOWNLOADS, mp3.getDownloads());
        values.put("tempid", mp3.getFilePath());
        values.put(COLUMN_DESC, desc);

        Log.i(TAG, "Try to save download");

        try {
            // insert returns the new row id, or -1 when SQLite rejects the row; that result is not
            // read here.
            database.insert("download", null, values);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * This version also encodes album and singer, and getFavorites decodes them.
     */
    public void saveFavorite(Song mp3) {
        // Title, subtitle, album and singer must all be non-null, since each one is encoded. No
        // check for an existing row is made, so callers can test isFavorite first to avoid
        // duplicates.
        String desc = mp3.getDesc();
        String title = mp3.getTitle().replace("'", "%27");
        String subTitle = mp3.getSubTitle().replace("'", "%27");
        String album = mp3.getAlbum().replace("'", "%27");
        String singer = mp3.getSinger().replace("'", "%27");
        String url = mp3.getUrl();

        ContentValues values = new ContentValues();
        values.put(COLUMN_SID, mp3.getId());
        values.put(COLUMN_ALBUM_ID, mp3.getAlbumId());
        values.put(COLUMN_TITLE, title);
        values.put(COLUMN_SUB_TITLE, subTitle);
        values.put(COLUMN_ALBUM, album);
        values.put(COLUMN_SINGER, singer);
        values.put(COLUMN_DURATION, mp3.getDuration());
        values.put(COLUMN_URL, url);
        values.put(COLUMN_IMAGE, mp3.getImage());
        values.put(COLUMN_COVER, mp3.getCover());
        values.put(COLUMN_SIZE, mp3.getSize());
        values.put(COLUMN_VIEWS, mp3.getViews());
        values.put(COLUMN_DOWNLOADS, mp3.getDownloads());
        values.put(COLUMN_DESC, desc);

        database.insert("favorites", null, values);
    }

    /**
     * Saves a song into a playlist. Any row with the same sid in any playlist is deleted first, so
     * the song ends up only in playlistId, with its fields refreshed.
     */
    public void savePlaylistSong(Song mp3, String playlistId) {

        if (isPlaylistSongExists(mp3.getId())) {
            database.delete("playlist_song", COLUMN_SID + "=?", new String[]{String.valueOf(mp3.getId())});
        }

        String desc = mp3.getDesc();
        String title = mp3.getTitle().replace("'", "%27");
        String subTitle = mp3.getSubTitle().replace("'", "%27");
        String album = mp3.getAlbum().replace("'", "%27");
        String singer = mp3.getSinger().replace("'", "%27");
        ContentValues values = new ContentValues();
        values.put(COLUMN_SID, mp3.getId());
        values.put(COLUMN_PID, playlistId);
        values.put(COLUMN_ALBUM_ID, mp3.getAlbumId());
        values.put(COLUMN_TITLE, title);
        values.put(COLUMN_SUB_TITLE, subTitle);
        values.put(COLUMN_ALBUM, album);
        values.put(COLUMN_SINGER, singer);
        values.put(COLUMN_IMAGE, mp3.getImage());
        values.put(COLUMN_COVER, mp3.getCover());
        values.put(COLUMN_DESC, desc);
        // This later put replaces the encoded singer set above, so singer is stored as given,
        // which matches getPlaylistSongs reading it without decoding.
        values.put(COLUMN_SINGER, mp3.getSinger());
        values.put(COLUMN_DURATION, mp3.getDuration());
        values.put(COLUMN_URL, mp3.getUrl());
        values.put(COLUMN_SIZE, mp3.getSize());
        values.put(COLUMN_VIEWS, mp3.getViews());
        values.put(COLUMN_DOWNLOADS, mp3.getDownloads());
        database.insert("playlist_song", null, values);
    }

    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {
        // Tables are created in this order; the first statement that fails stops the rest, and its
        // exception is printed rather than passed on.
        try {
            sqLiteDatabase.execSQL(CREATE_DOWNLOAD_TABLE);
            sqLiteDatabase.execSQL(CREATE_FAVORITES_TABLE);
            sqLiteDatabase.execSQL(CREATE_PLAYLIST_TABLE);
            sqLiteDatabase.execSQL(CREATE_PLAYLIST_SONG_TABLE);
            sqLiteDatabase.execSQL(CREATE_RECENT_TABLE);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs when AppConfig.dbVersion is higher than the stored version. All five tables are
     * dropped, so every download record, favorite, playlist and recent entry is lost, and onCreate
     * then builds empty tables.
     */
    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
        sqLiteDatabase.execSQL("DROP TABLE IF EXISTS download");
        sqLiteDatabase.execSQL("DROP TABLE IF EXISTS favorites");
        sqLiteDatabase.execSQL("DROP TABLE IF EXISTS playlist");
        sqLiteDatabase.execSQL("DROP TABLE IF EXISTS playlist_song");
        sqLiteDatabase.execSQL("DROP TABLE IF EXISTS recent");
        onCreate(sqLiteDatabase);
    }

    /**
     * Adds a song to the recent history as its newest entry, trimming and de-duplicating first,
     * then starts a ViewCountTask with the song's id.
     */
    public void saveRecent(Song mp3) {
        Log.i(TAG, "Save recent");

        Cursor cursor = database.query("recent", recentColumns, null, null, null, null, null);

        if (cursor != null) {


            // Keep the history bounded by dropping the oldest entry
            if (cursor.getCount() > 20) {

                // The first row of this unordered query is the one dropped, and every row sharing
                // its sid is deleted. Example: with 21 rows one is removed, a possible duplicate
                // of the new song is removed next, and the insert brings the table back to 20 or
                // 21 rows.
                cursor.moveToFirst();

                String sid = cursor.getString(cursor.getColumnIndex(COLUMN_SID));

                database.delete("recent", COLUMN_SID + "=?", new String[]{String.valueOf(sid)});
            }
        }

        if (cursor != null) {
            cursor.close();
        }

        // Removing the earlier entry for the same song before inserting gives it a new, higher id,
        // so getRecent lists it first and each sid appears once.
        if (isRecentSong(mp3.getId())){
            database.delete("recent", COLUMN_SID + "=?", new String[]{String.valueOf(mp3.getId())});
        }

        String url = mp3.getUrl();
        String desc = mp3.getDesc();
        // Title and subtitle must be non-null, since replace is called on both.
        String title = mp3.getTitle().replace("'", "%27");
        String subTitle = mp3.getSubTitle().replace("'", "%27");
        ContentValues values = new ContentValues();
        values.put(COLUMN_SID, mp3.getId());
        values.put(COLUMN_ALBUM_ID, mp3.getAlbumId());
        values.put(COLUMN_TITLE, title);
        values.put(COLUMN_SUB_TITLE, subTitle);
        values.put(COLUMN_SINGER, mp3.getSinger());
        values.put(COLUMN_ALBUM, mp3.getAlbum());
        values.put(COLUMN_DURATION, mp3.getDuration());
        values.put(COLUMN_URL, url);
        values.put(COLUMN_IMAGE, mp3.getImage());
        values.put(COLUMN_COVER, mp3.getCover());
        values.put(COLUMN_SIZE, mp3.getSize());
        values.put(COLUMN_DESC, desc);
        values.put(COLUMN_VIEWS, mp3.getViews());
        values.put(COLUMN_DOWNLOADS, mp3.getDownloads());

        try {
            database.insert("recent", null, values);
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        // The view-count task starts after the local save whether or not the insert succeeded, and
        // only when the song has an id.
        if (null != mp3.getId()) {
            new ViewCountTask(mp3.getId()).execute();
        }
    }

    /**
     * True when at least one favorites row has this sid; saveFavorite inserts without checking, so
     * callers rely on this to avoid duplicates.
     */
    public Boolean isFavorite(String sid) {
        Cursor cursor = database.query("favorites", recentColumns, COLUMN_SID + "=?", new String[]{String.valueOf(sid)}, null, null, null);
        Boolean fav = cursor != null && cursor.getCount() > 0;
        if (cursor != null) {
            cursor.close();
        }
        return fav;
    }

}
