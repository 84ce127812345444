/*
 * Collects helpers the player screens share, each working off the Context given to the
 * constructor. They save a downloaded song and its artwork and record it in the music database,
 * and queue downloads through DownloadService. They also format counts, sizes and play times,
 * convert between seek-bar progress and milliseconds, and build dialogs, share intents and an
 * upload form. formatDuration reads the song at AppConfig.playPosition in AppConfig.songList, so
 * that list must hold the playing song before it is called. saveSong hands the artwork download to
 * a background task, which finishes on the main thread by writing the record through
 * MusicDatabaseHelper.
 */
package com.valsazo.utils;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.drawable.GradientDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.OvershootInterpolator;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatButton;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.valsazo.khmersong.BaseActivity;
import com.valsazo.khmersong.R;
import com.valsazo.khmersong.services.DownloadService;

import app.adapter.PlaylistAdapter;
import app.remote.listener.PlaylistListener;
import app.remote.model.Playlist;
import app.remote.model.Song;
import app.remote.task.DownloadCountTask;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.StringTokenizer;

import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import okio.BufferedSource;

public class SongHelper {
    /**
     * Supplies resources, system services and the database helper, and starts services and
     * activities; showPlaylistDialog also builds its Dialog on it.
     */
    private Context context;

    /**
     * These are shared by all instances; the overshoot tension of 4 makes animateIn's scale pass
     * full size and spring back.
     */
    private static final DecelerateInterpolator decelerateInterpolator = new DecelerateInterpolator();
    private static final AccelerateInterpolator accelerateInterpolator = new AccelerateInterpolator();
    private static final OvershootInterpolator overshootInterpolator = new OvershootInterpolator(4);

    public SongHelper(Context context) {
        this.context = context;
    }

    /**
     * Writes the body to path, then fetches the artist and album images in the background and
     * records the song as a download. The local path is set on song before any byte is written, so
     * it stays set if writing fails. Any exception is only printed, and then no database record is
     * written.
     */
    @SuppressLint("StaticFieldLeak")
    public void saveSong(String path, BufferedSource body, final Song song) {

        try {
                song.setLocalPath(path);

                OutputStream output = new BufferedOutputStream(new FileOutputStream(path));
                InputStream input = body.inputStream();
                // Copies in 2048-byte chunks until read returns -1 at the end of the body.
                byte data[] = new byte[2048];
                int count;
                try {
                    while ((count = input.read(data)) != -1) {
                        output.write(data, 0, count);
                    }
                } finally {
                    // Runs even when a write throws, so both streams and the body are closed
                    // before the exception reaches the catches below.
                    input.close();
                    output.close();
                    body.close();
                }
                // downloadImage does network and file I/O, so it runs off the main thread;
                // onPostExecute then runs back on the main thread to update song and write the
                // record.
                new AsyncTask<String, String, String>() {
                    String artistImagePath;
                    String albumImagePath;

                    @Override
                    protected String doInBackground(String... strings) {
                        // Each image file is named by the song id, so a later save for the same id
                        // overwrites it.
                        artistImagePath = downloadImage(song.getArtistImageUrl(), "artist_image_" + song.getId());

                        albumImagePath = downloadImage(song.getAlbumImageUrl(), "album_image_" + song.getId());

                        // The result is "0" only when both images failed; one success is enough
                        // for "1".
                        if (artistImagePath.equals("0") && albumImagePath.equals("0")) {
                            return "0";
                        } else {
                            return "1";
                        }
                    }

                    @Override
                    protected void onPostExecute(String s) {
                        super.onPostExecute(s);

                        // On "1" both returned paths are stored as they are, so a failed one stays
                        // "0"; on "0" both become the text "null".
                        if (s.equals("1")) {
                            song.setArtistImage(artistImagePath);
                            song.setAlbumImage(albumImagePath);
                        } else {
                            song.setArtistImage("null");
                            song.setAlbumImage("null");
                        }
                        // record the finished download
                        MusicDatabaseHelper.getInstance(context).saveDownload(song);
                    }
                }.execute();

            } catch (UnsupportedOperationException e) {
                e.printStackTrace();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
    }

    /**
     * Spins the view one full turn in 300 ms, then grows it from 20% to full size on both axes
     * together over another 300 ms.
     */
    public void animateIn(View view) {
        AnimatorSet set = new AnimatorSet();

        ObjectAnimator rotateAnimator = ObjectAnimator.ofFloat(view, "rotation", 0f, 360f);
        rotateAnimator.setDuration(300);
        rotateAnimator.setInterpolator(accelerateInterpolator);

        ObjectAnimator scaleXAnimator = ObjectAnimator.ofFloat(view, "scaleX", 0.2f, 1f);
        scaleXAnimator.setDuration(300);
        scaleXAnimator.setInterpolator(overshootInterpolator);

        ObjectAnimator scaleYAnimator = ObjectAnimator.ofFloat(view, "scaleY", 0.2f, 1f);
        scaleYAnimator.setDuration(300);
        scaleYAnimator.setInterpolator(overshootInterpolator);
        scaleYAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animator) {
            }

            @Override
            public void onAnimationEnd(Animator animator) {

            }
        });

        // after makes the scale pair wait for the rotation to end, so the whole effect takes 600
        // ms.
        set.play(scaleXAnimator).with(scaleYAnimator).after(rotateAnimator);
        set.start();
    }

    /**
     * Accepts minutes and seconds, with an optional leading hour, split by dots or colons. With
     * dots, "3:25" is one token and parseInt throws, so the catch retries with colons: 3*60+25 =
     * 205 s, giving 205000, and "1:02:03" gives 3723000. A failure in the retry is not caught and
     * reaches the caller.
     */
    public int parseDurationMs(String duration) {
        int hour = 0, minute, second;

        try {
            StringTokenizer tk = new StringTokenizer(duration, ".");

            if (tk.countTokens() == 3) {
                hour = Integer.parseInt(tk.nextToken());
            }

            minute = Integer.parseInt(tk.nextToken());
            second = Integer.parseInt(tk.nextToken());
        } catch (Exception e) {
            StringTokenizer tk = new StringTokenizer(duration, ":");

            if (tk.countTokens() == 3) {
                hour = Integer.parseInt(tk.nextToken());
            }

            minute = Integer.parseInt(tk.nextToken());
            second = Integer.parseInt(tk.nextToken());
        }

        // The int milliseconds wrap past about 596 hours.
        return (((hour * 60 * 60) + (minute * 60) + second) * 1000);
    }

    /**
     * Shows the filled heart for a favorite and the outlined one otherwise.
     */
    public void setFavoriteIcon(Boolean isFavorite, ImageView favorite) {
        if (isFavorite)
            favorite.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_favorite_black_24dp));
        else
            favorite.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_favorite_border_black_24dp));
    }

    /**
     * Queues a download of item into <external storage>/<appName>/temp unless the database already
     * holds a download for its id; in that case only a toast shows. The folder and the random name
     * are made before that check.
     */
    public void startDownload(Song item) {
        String path = Environment.getExternalStorageDirectory().getAbsolutePath()
                + File.separator + AppConfig.appName + "/temp";
        File filePath = new File(path);

        if (!filePath.exists())
            filePath.mkdirs();

        Random random = new Random();
        String timeS = String.valueOf(System.currentTimeMillis());
        int unique = random.nextInt(999999);
        // A random 0..999998 is followed by the five clock digits before the last one: 4821 with a
        // time ending in 123456 gives "482112345", so the file is "482112345.mp3".
        String result = unique + timeS.substring(timeS.length() - 6, timeS.length() - 1);
        File file = new File(filePath, result + ".mp3");
        Log.i("Methods", "Downloading : " + file.getName());

        Song download = MusicDatabaseHelper.getInstance(context).getDownload(item.getId());

        if (download == null) {
            String downloadUrl = item.getUrl();
            Intent download_service;

            DownloadService.getInstance();
            // Picks the start action when no download is running and the add action otherwise.
            if (!DownloadService.isDownloading()) {
                download_service = new Intent(context, DownloadService.class);
                download_service.setAction("com.sea.khmersong.action.START");
            } else {
                download_service = new Intent(context, DownloadService.class);
                download_service.setAction("com.sea.khmersong.action.ADD");
            }

            // The service gets the URL, the folder and the file name separately, plus the song
            // itself.
            download_service.putExtra("downloadUrl", downloadUrl);
            download_service.putExtra("file_path", filePath.toString());
            download_service.putExtra("file_name", file.getName());
            download_service.putExtra("item", item);
            context.startService(download_service);

            // update download count
            new DownloadCountTask(item.getId()).execute();
        } else
            Toast.makeText(context, context.getResources().getString(R.string.already_download), Toast.LENGTH_SHORT).show();
    }

    /**
     * Switches the window to right-to-left only when the isRTL string resource reads "true" and
     * the API is 17 or later, where setLayoutDirection exists.
     */
    public void applyRtlLayout(Window window) {
        boolean support_rtl = context.getResources().getString(R.string.isRTL).equals("true");
        if (support_rtl && Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1) {
            window.getDecorView().setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        }
    }

    /**
     * Shortens a count to one decimal with a thousands suffix.
     */
    public String formatCount(Number count) {
        long value = count.longValue();

        char[] suffix = new char[]{' ', 'k', 'M', 'B', 'T', 'P', 'E'};
        // power of ten of the value and the matching thousands suffix
        int mod = (int) Math.floor(Math.log10(value));
        // type is the thousands group: 1234567 has mod 6 and type 2, so it shows as "1.2M", and
        // 1500 gives "1.5k". 999 has mod 2 and stays "999". The log of zero is -infinity, which
        // the int cast turns into the least int, and a negative value's NaN casts to 0, so both
        // take the plain branch.
        int type = mod / 3;

        if (mod < 3 || type >= 7)
            return new DecimalFormat("#,##0").format(value);
        else {
            DecimalFormat decimalFormat = new DecimalFormat("#0.0");
            return decimalFormat.format(value / Math.pow(10, type * 3)) + suffix[type];
        }
    }

    public String formatFileSize(Number size) {
        long value = size.longValue();

        // Below 1024 the whole byte count is printed, e.g. "512 B".
        if (value < 1024) return value + " B";
        // index of the 1024-based unit prefix
        int type = (63 - Long.numberOfLeadingZeros(value)) / 10;
        // For 1536 the bit length is 11, so type is 10/10 = 1, which picks 'K', and 1536/1024
        // prints "1.5 KB"; 1048576 gives type 2 and "1.0 MB". The decimal mark follows the default
        // locale.
        return String.format("%.1f %sB", (double) value / (1L << (type * 10)), " KMGTPE".charAt(type));
    }

    /**
     * Gives the same URI as MediaUtils.getAlbumArtUri.
     */
    public Uri getAlbumArtUri(int albumId) {
        Uri sArtworkUri = Uri.parse("content://media/external/audio/albumart");

        Uri uri = ContentUris.withAppendedId(sArtworkUri, albumId);
        if (uri == null) {
            return null;
        }
        return uri;
    }

    /**
     * Downloads an image over HTTP(S), re-encodes it as JPEG at quality 80 into <external
     * storage>/<appName>/tempim/<name>.jpg, and returns the absolute path, or "0" on IOException
     * or when the data isn't an image.
     */
    public String downloadImage(String image, String name) {
        try {
            String url = image;
            // An empty string becomes "null", which new URL rejects with MalformedURLException;
            // that is an IOException, so it ends in the "0" below. Only IOException is caught.
            if (image != null && image.equals(""))
                url = "null";

            URL imageUrl = new URL(url);
            HttpURLConnection urlConnection = (HttpURLConnection) imageUrl.openConnection();
            urlConnection.setDoInput(true);
            urlConnection.connect();

            InputStream input = urlConnection.getInputStream();
            Bitmap bitmap = (BitmapFactory.decodeStream(input));
            input.close();
            urlConnection.disconnect();
            // Data that isn't an image decodes to null: that image is not saved.
            if (bitmap == null)
                return "0";

            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.JPEG, 80, stream);
            byte[] byteArray = stream.toByteArray();

            String path = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + AppConfig.appName + File.separator + "/tempim/";
            File root = new File(path);

            if (!root.exists()) {
                root.mkdirs();
            }

            File file = new File(root, name + ".jpg");
            // createNewFile returns false for an existing file, which is ignored; FileOutputStream
            // then truncates it, so the same name is overwritten.
            file.createNewFile();
            FileOutputStream fo = new FileOutputStream(file);
            fo.write(byteArray);
            fo.close();
            return file.getAbsolutePath();
        } catch (IOException e) {
        }
        return "0";
    }

    /**
     * Splits the display width into equal columns with a margin-sized gap on each side and between
     * columns, which makes columns + 1 gaps. At 1080 px, 3 columns and 8 dp at density 2.625 (21
     * px): (1080 - 84) / 3 = 332.
     */
    public int calculateColumnWidth(int columns, int margin) {
        final float paddingPx = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, margin,
                context.getResources().getDisplayMetrics());

        return (int) ((getDisplayWidth() - ((columns + 1) * paddingPx)) / columns);
    }

    /**
     * Works in whole seconds: 90500 of 181000 ms is 90/181, or 49.7%, truncated to 49. With a
     * total under one second the double division gives NaN or infinity, which intValue turns into
     * 0 or Integer.MAX_VALUE.
     */
    public int calculateProgressPercent(long currentDuration, long totalDuration) {
        Double percentage = (double) 0;

        long currentSeconds = (int) (currentDuration / 1000);
        long totalSeconds = (int) (totalDuration / 1000);

        // calculating percentage
        percentage = (((double) currentSeconds) / totalSeconds) * 100;

        // return percentage
        return percentage.intValue();
    }

    /**
     * The corner radius of 10 is in pixels, not dp.
     */
    public GradientDrawable createRoundedBackground(int color) {
        GradientDrawable shape = new GradientDrawable();
        shape.setColor(color);
        shape.mutate();
        shape.setCornerRadius(10);
        return shape;
    }

    /**
     * Returns the default display's height in pixels; getDisplayWidth below does the same for
     * width and feeds calculateColumnWidth.
     */
    public int getDisplayHeight() {
        Display display = ((WindowManager) this.context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        Point size = new Point();
        size.x = display.getWidth();
        size.y = display.getHeight();
        return size.y;
    }

    public int getDisplayWidth() {
        Display display = ((WindowManager) this.context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        Point size = new Point();
        size.x = display.getWidth();
        size.y = display.getHeight();
        return size.x;
    }

    /**
     * Function to change progress to timer
     * @param progress      percentage of the total duration
     * @param totalDuration total duration in milliseconds
     * returns current duration in milliseconds
     **/
    public long calculateSeekPosition(int progress, long totalDuration) {
        // Drops to whole seconds before scaling: 50% of 181000 ms is 50*181 = 9050, /100 = 90,
        // giving 90000. The long cast on progress keeps the product from wrapping.
        return (long) progress * ((int) (totalDuration / 1000)) / 100 * 1000;
    }

    /**
     * Returns true only when an active network exists and reports connected; reading it needs the
     * network-state permission.
     */
    public boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager
                .getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    /**
     * Formats as "mm:ss", adding an hour prefix like "1:02:03" only when the current song at
     * AppConfig.playPosition lasts an hour or more, so the elapsed and total time use the same
     * shape.
     */
    public String formatDuration(long milliSeconds) {
        /**
         * Function to convert milliseconds time to Timer Format
         * Hours:Minutes:Seconds
         * */
        String finalTimerString = "";
        String minutesString = "";
        String secondsString = "";

        // Convert total duration into time
        int hours = (int) (milliSeconds / (1000 * 60 * 60));
        // For 3723000 ms: hours is 1, minutes is 3723000 % 3600000 = 123000, / 60000 = 2, and
        // seconds is 3.
        int minutes = (int) (milliSeconds % (1000 * 60 * 60)) / (1000 * 60);
        int seconds = (int) ((milliSeconds % (1000 * 60 * 60)) % (1000 * 60) / 1000);
        // Add hours if the current song lasts an hour or longer
        int songDuration = parseDurationMs(AppConfig.songList.get(AppConfig.playPosition).getDuration());

        // The hour prefix depends on the current song's length, not on milliSeconds. For a song
        // under an hour, 125000 gives "02:05", and any hours in the value are left out.
        if ((songDuration / (1000 * 60 * 60)) != 0) {
            finalTimerString = finalTimerString + hours + ":";
        }

        // Prepending 0 to seconds if it is one digit
        if (seconds < 10) {
            secondsString = "0" + seconds;
        } else {
            secondsString = "" + seconds;
        }

        // Prepending 0 to minutes if it is one digit
        if (minutes < 10) {
            minutesString = "0" + minutes;
        } else {
            minutesString = "" + minutes;
        }

        finalTimerString = finalTimerString + minutesString + ":" + secondsString;

        // return timer string
        return finalTimerString;
    }

    /**
     * Lists saved playlists in a dialog; tapping one adds song to it, and a name field can create
     * a new playlist in place.
     */
    public void showPlaylistDialog(Song song, Boolean champion) {
        //Dialog Add to Playlist
        final Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.layout_dialog_playlist);

        final List<Playlist> playlists = MusicDatabaseHelper.getInstance(context).getPlaylists();

        ImageView btn_dialog_close = dialog.findViewById(R.id.iv_playlist_close);
        Button button_close_dialog = dialog.findViewById(R.id.button_close_dialog);
        final TextView tv_empty_playlist_msg = dialog.findViewById(R.id.tv_empty_dialog_pl);
        final RecyclerView playlist_rv_dialog = dialog.findViewById(R.id.rv_dialog_playlist);
        final LinearLayout ll_add_playlist = dialog.findViewById(R.id.ll_add_playlist);
        final AppCompatButton button_add_playlist = dialog.findViewById(R.id.button_add);
        final AppCompatButton button_show_add_playlist = dialog.findViewById(R.id.button_dialog_addplaylist);
        final EditText et_playlist_name = dialog.findViewById(R.id.et_playlist_name);

        playlist_rv_dialog.setLayoutManager(new LinearLayoutManager(context));
        playlist_rv_dialog.setItemAnimator(new DefaultItemAnimator());
        playlist_rv_dialog.setHasFixedSize(true);

        // The adapter keeps the same playlists list, so positions from onItemClick index it
        // directly and in-place changes below show after refresh.
        final PlaylistAdapter pl_adapter_dialog = new PlaylistAdapter(playlists, new PlaylistListener() {
            @Override
            public void onItemClick(int position) {
                MusicDatabaseHelper.getInstance(context).savePlaylistSong(song, playlists.get(position).getId());
                Toast.makeText(context, context.getString(R.string.song_add_to_playlist) + playlists.get(position).getName(), Toast.LENGTH_SHORT).show();
                dialog.dismiss();
            }

            @Override
            public void onEmpty() {
                tv_empty_playlist_msg.setVisibility(View.VISIBLE);
                playlist_rv_dialog.setVisibility(View.GONE);
            }
        });

        playlist_rv_dialog.setAdapter(pl_adapter_dialog);

        // onEmpty handles the list becoming empty later; this covers a list that starts empty.
        if (playlists.size() == 0) {
            tv_empty_playlist_msg.setVisibility(View.VISIBLE);
            playlist_rv_dialog.setVisibility(View.GONE);
        }

        button_close_dialog.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        btn_dialog_close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        button_show_add_playlist.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ll_add_playlist.setVisibility(View.VISIBLE);
                button_show_add_playlist.setVisibility(View.GONE);
            }
        });

        button_add_playlist.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The trimmed check refuses blank names, but the name is saved untrimmed.
                if (!et_playlist_name.getText().toString().trim().isEmpty()) {
                    // createPlaylist returns the full list, which replaces the contents in place
                    // rather than the reference, because the adapter holds this list.
                    playlists.clear();
                    playlists.addAll(MusicDatabaseHelper.getInstance(context).createPlaylist(et_playlist_name.getText().toString()));

                    pl_adapter_dialog.refresh();
                    tv_empty_playlist_msg.setVisibility(View.GONE);
                    playlist_rv_dialog.setVisibility(View.VISIBLE);
                    Toast.makeText(context, context.getString(R.string.playlist_added), Toast.LENGTH_SHORT).show();
                    et_playlist_name.setText("");
                } else
                    Toast.makeText(context, context.getString(R.string.enter_playlist_name), Toast.LENGTH_SHORT).show();
            }
        });

        // Copies the current window attributes, then makes the dialog full width and as tall as
        // its content; the transparent background leaves only the layout's own drawing.
        WindowManager.LayoutParams mParams = new WindowManager.LayoutParams();
        mParams.copyFrom(dialog.getWindow().getAttributes());
        mParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        mParams.height = WindowManager.LayoutParams.WRAP_CONTENT;

        dialog.getWindow().setAttributes(mParams);
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        dialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;

        dialog.show();
        // Handed to the screen that shows it, whose Back dismisses it first.
        if (context instanceof BaseActivity) ((BaseActivity) context).dialog = dialog;
    }

    /**
     * For each song, returns the stored download record for its id when one exists, and otherwise
     * the song itself, with its favorite flag read from the database. Order is kept, and a null or
     * empty list gives a new empty list. Songs passed in are changed in place.
     */
    public List<Song> attachPlaylistInfo(List<Song> songList) {
        List<Song> finalSongList = new ArrayList<>();

        if (songList != null && songList.size() > 0) {
            for (Song song : songList) {
                Song download = MusicDatabaseHelper.getInstance(context).getDownload(song.getId());

                if (download != null) {
                    download.setFavorite(MusicDatabaseHelper.getInstance(context).isFavorite(download.getId()));
                    finalSongList.add(download);
                } else {
                    song.setFavorite(MusicDatabaseHelper.getInstance(context).isFavorite(song.getId()));
                    finalSongList.add(song);
                }
            }
        }
        return finalSongList;
    }

    /**
     * Does nothing below API 21, where setStatusBarColor is missing.
     */
    public void setTransparentStatusBar(Window window) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // let the window draw the status bar background in the primary dark color
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(context.getResources().getColor(R.color.colorPrimaryDark));
        }
    }

    /**
     * When limited is set, only text is shared: the title and a store address built from the
     * package name. Otherwise the song URL goes as an audio/mp3 stream with the same text, and
     * failures there are only printed.
     */
    public void shareSong(Song song, Boolean limited) {
        if (limited) {
            Intent sendIntent = new Intent();
            sendIntent.setAction(Intent.ACTION_SEND);
            sendIntent.setType("text/plain");
            sendIntent.putExtra(Intent.EXTRA_SUBJECT, context.getResources().getString(R.string.share_song));
            sendIntent.putExtra(Intent.EXTRA_TEXT, context.getResources().getString(R.string.listening) + " - " + song.getTitle() + "\n\n"
                    + "via " + context.getResources().getString(R.string.app_name) + " - http://play.google.com/store/apps/details?id=" + context.getPackageName());
            context.startActivity(Intent.createChooser(sendIntent, context.getResources().getString(R.string.share_song)));
        } else {
            try {
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.setType("audio/mp3");
                sendIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse(song.getUrl()));
                sendIntent.putExtra(Intent.EXTRA_TEXT, context.getResources().getString(R.string.listening) + " - " + song.getTitle() + "\n\n"
                        + "via " + context.getResources().getString(R.string.app_name) + " - http://play.google.com/store/apps/details?id=" + context.getPackageName());
                context.startActivity(Intent.createChooser(sendIntent, context.getResources().getString(R.string.share_song)));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Builds a multipart form with instance_id from AppConfig.appId; artist and comment are sent
     * as the singer and description fields.
     */
    public RequestBody buildSongRequest(String name, String title, String artist, String comment) {
        MultipartBody.Builder builder = new MultipartBody.Builder();
        builder.setType(MultipartBody.FORM);
        builder.addFormDataPart("instance_id", AppConfig.appId);
        builder.addFormDataPart("name", name);
        builder.addFormDataPart("title", title);
        builder.addFormDataPart("singer", artist);
        builder.addFormDataPart("description", comment);

        return builder.build();
    }
}
