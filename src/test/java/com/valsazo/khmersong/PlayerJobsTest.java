/*
 * Tests that open the song list for a singer, tap a row, and follow that song through
 * PlayerService's static player: the collapsed player panel, the foreground notification and its
 * actions, the recent list and the stub server's view count. Shared state lives in static fields
 * (AppConfig.songList, playPosition, repeatOne and PlayerService.player), which helpers read
 * directly. setUp builds the activity, waits for the list and switches repeat-one on, so tests
 * that need a song's end to advance switch it off again. Helpers act as the user would (row taps,
 * panel clicks, notification intents, seek drags, broadcasts), and await polls until the player
 * and panel catch up.
 */
package com.valsazo.khmersong;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.AudioManager;
import android.os.AsyncTask;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.media3.common.MediaItem;
import androidx.media3.common.Player;
import androidx.media3.common.Timeline;
import androidx.recyclerview.widget.RecyclerView;

import com.sothree.slidinguppanel.SlidingUpPanelLayout;
import com.valsazo.khmersong.services.PlayerService;
import com.valsazo.utils.AppConfig;
import com.valsazo.utils.MusicDatabaseHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioManager;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

import app.remote.model.CategoryItem;
import app.remote.model.Song;

/**
 * Job 9: a song tapped in a singer's song list (SongDetailActivity, opened with the extra the
 * Artists grid gives it) plays through PlayerService, driven from the player panel and the
 * notification. Job 10: headphones, calls, audio focus and the media button. The stub's songs
 * last ten minutes; the host's AudioTrack (BufferedAudioTrackShadow) plays all it is given at once.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayerJobsTest {

    /**
     * The activity under test; aOneSongListStartsItsSongAgainAtItsEnd replaces it with a second
     * one, and every helper reads whichever is current.
     */
    private BaseActivity main;
    private View root;

    @Before
    public void setUp() throws Exception {
        TestSupport.newProcess();
        TestSupport.grantStorage();
        CategoryItem singer = new CategoryItem();
        singer.setType("SINGER");
        singer.setId("Dara Chan");
        singer.setName("Dara Chan");
        // The singer item goes in under "item_key", the extra the activity reads to choose which
        // songs to list.
        Intent intent = new Intent(TestSupport.app(), SongDetailActivity.class).putExtra("item_key", singer);
        main = Robolectric.buildActivity(SongDetailActivity.class, intent).setup().get();
        root = main.getWindow().getDecorView();
        // Rows arrive from the stub server in the background, so the list must be shown before any
        // tap.
        await(() -> TestSupport.shownList(root) != null);
        // The user sets repeat-one: the host's AudioTrack takes data as fast as it comes, so a
        // playing song would otherwise run out and move on while a busy machine redraws.
        click(R.id.tv_player_repeat);
        // repeatOne is a static flag, so the click's effect is read there; clicking the same
        // button again toggles it off.
        assertTrue(AppConfig.repeatOne);
    }

    /**
     * TestSupport.waitUntil with a longer bound: each player event makes the list rebind its rows,
     * which takes seconds on a busy machine.
     */
    private static void await(BooleanSupplier done) {
        // A three-minute deadline; on timeout the error reports the play position, player state,
        // playWhenReady and current URL, to show where playback stalled.
        long end = System.currentTimeMillis() + 180000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out waiting; song " + AppConfig.playPosition + (PlayerService.player == null ? ""
                        : " state " + PlayerService.player.getPlaybackState() + " playing " + playing() + " " + playingUrl()));
            // Each poll runs queued looper work for 20 ms, then sleeps 10 ms of real time so that
            // work off the main looper can progress between checks.
            TestSupport.idleFor(20);
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    @After
    public void tearDown() {
        // Null when no service was started, so a test that never tapped a song still tears down.
        PlayerService service = TestSupport.service(PlayerService.class);
        if (service != null)
            service.onDestroy();
    }

    /** Taps the n-th song row shown and returns the song it queued, before the service runs. */
    private Song tap(int n) {
        RecyclerView list = TestSupport.shownList(root);
        List<View> rows = new ArrayList<>();
        // Only children holding item_container count as song rows, so n counts among the shown
        // song rows, not adapter positions.
        for (int i = 0; i < list.getChildCount(); i++)
            if (list.getChildAt(i).findViewById(R.id.item_container) != null)
                rows.add(list.getChildAt(i));
        rows.get(n).findViewById(R.id.item_container).performClick();
        // The click sets songList and playPosition before returning, so the queued song can be
        // read at once; the title check ties it to the row actually clicked.
        Song song = AppConfig.songList.get(AppConfig.playPosition);
        assertEquals(TestSupport.text(rows.get(n), R.id.tv_title), song.getTitle());
        return song;
    }

    private static String playingUrl() {
        MediaItem item = PlayerService.player.getCurrentMediaItem();
        // Null when nothing is loaded; otherwise the current item's URI, compared with
        // Song.getUrl.
        return item == null ? null : item.localConfiguration.uri.toString();
    }

    /** Waits until the song is loaded, ready and playing, and the panel shows it. */
    private void waitPlaying(Song song) {
        // All conditions must hold at once (right URL, STATE_READY, playWhenReady, updated panel
        // title), so a stale panel or a song still buffering keeps the wait going.
        await(() -> PlayerService.player != null && song.getUrl().equals(playingUrl())
                && PlayerService.player.getPlaybackState() == Player.STATE_READY && PlayerService.player.getPlayWhenReady()
                && song.getTitle().equals(panelText(R.id.tv_player_title)));
    }

    private String panelText(int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    /** The panel's animations move only while the screen is drawn. */
    private void settle() {
        // Ten draws into a screen-sized bitmap with 50 ms idles between give the panel's
        // animations about half a second of frames.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        for (int i = 0; i < 10; i++) {
            root.draw(new Canvas(bitmap));
            TestSupport.idleFor(50);
        }
    }

    private int playIcon() {
        // Compares the resource id the icon was created from, so tests assert ic_media_play or
        // ic_media_pause instead of pixels.
        return shadowOf(((ImageView) main.findViewById(R.id.iv_player_play)).getDrawable()).getCreatedFromResId();
    }

    private Notification notification() {
        // Notification id 101 is the one the service posts under; the result is null once it is
        // cancelled, which the Close check relies on.
        return shadowOf((NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(101);
    }

    private String actionTitles() {
        StringBuilder titles = new StringBuilder();
        // Joins titles in order with commas, e.g. "Previous,Pause,Next,Close", so one assertion
        // checks both the order and the play/pause label.
        for (Notification.Action action : notification().actions)
            titles.append(titles.length() == 0 ? "" : ",").append(action.title);
        return titles.toString();
    }

    /** The user presses a button of the notification. */
    private void press(String title) throws Exception {
        // The notification is fetched afresh each time; sending the matching PendingIntent reaches
        // the service as a real tap would, and 100 ms of idling lets it act.
        for (int i = 0; i < notification().actions.length; i++)
            if (notification().actions[i].title.toString().equals(title)) {
                notification().actions[i].actionIntent.send();
                TestSupport.idleFor(100);
                return;
            }
        // Reached when no action has that title, e.g. pressing "Play" while the notification shows
        // "Pause".
        fail("no notification action " + title);
    }

    private void click(int id) {
        main.findViewById(id).performClick();
        TestSupport.idleFor(100);
    }

    private static boolean playing() {
        // playWhenReady is the intent to play, so it is already true while a requested song is
        // still buffering.
        return PlayerService.player.getPlayWhenReady();
    }

    /** The user drags the panel's seek bar to a percentage and lets go. */
    private void seek(int percent) {
        SeekBar bar = main.findViewById(R.id.seekbar_player);
        // Start and stop tracking wrap setProgress as a drag would; the progress is a percentage,
        // so 50 lands at half the duration.
        shadowOf(bar).getOnSeekBarChangeListener().onStartTrackingTouch(bar);
        bar.setProgress(percent);
        shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
        TestSupport.idleFor(100);
    }

    /** Asserts the player stays paused while time passes, with the panel and notification saying so. */
    private void assertPaused() {
        // A full second passes before the checks, so a pause undone by some later resume would
        // show up.
        TestSupport.idleFor(1000);
        assertFalse(playing());
        assertEquals(R.drawable.ic_media_play, playIcon());
        // While paused, the second action reads "Play" in place of "Pause".
        assertEquals("Previous,Play,Next,Close", actionTitles());
    }

    private static void broadcast(Intent intent) {
        TestSupport.app().sendBroadcast(intent);
        TestSupport.idleFor(100);
    }

    /** The user presses the headset's play/pause button. */
    private void mediaButton() {
        Intent press = new Intent(Intent.ACTION_MEDIA_BUTTON)
                .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_HEADSETHOOK));
        // Only ACTION_DOWN is sent; the helper then waits for playback, so each call both presses
        // and checks the resume.
        TestSupport.app().sendOrderedBroadcast(press, null);
        TestSupport.idleFor(100);
        await(() -> playing());
    }

    @Test
    public void tappedSongPlaysWithPanelNotificationRecentAndView() {
        Song song = tap(0);
        // Read after the tap but before the service runs, so the increment awaited below is the
        // one this play causes.
        int views = TestSupport.api.views(song.getId());
        waitPlaying(song);
        assertTrue(song.getUrl().startsWith(TestSupport.api.baseUrl() + "/media/"));
        assertEquals(song.getArtist(), panelText(R.id.tv_player_singer));
        assertEquals(R.drawable.ic_media_pause, playIcon());
        // The service is in the foreground with the same notification id, 101.
        assertEquals(101, shadowOf(TestSupport.service(PlayerService.class)).getLastForegroundNotificationId());
        assertEquals("Previous,Pause,Next,Close", actionTitles());
        // The first recent entry is the song just played.
        assertEquals(song.getId(), MusicDatabaseHelper.getInstance(main).getRecent(false, null).get(0).getId());
        await(() -> TestSupport.api.views(song.getId()) == views + 1);

        // The panel settles only while it is drawn, so its state is read afterwards.
        settle();
        assertEquals(SlidingUpPanelLayout.PanelState.COLLAPSED, ((SlidingUpPanelLayout) main.findViewById(R.id.sliding_layout)).getPanelState());
        assertTrue(main.findViewById(R.id.tv_player_title).isShown());
    }

    @Test
    public void nextAndPreviousWrapAtTheListEnds() throws Exception {
        Song song = tap(0);
        waitPlaying(song);
        int last = AppConfig.songList.size() - 1;
        // Each previous click moves playPosition at once, so this loop steps back to index 0.
        while (AppConfig.playPosition > 0)
            click(R.id.iv_player_previous);
        // previous on the first song goes to the last
        click(R.id.iv_player_previous);
        assertEquals(last, AppConfig.playPosition);
        waitPlaying(AppConfig.songList.get(last));
        // next on the last song goes to the first
        press("Next");
        // Next from the notification wraps from the last index to 0.
        assertEquals(0, AppConfig.playPosition);
        waitPlaying(AppConfig.songList.get(0));
    }

    @Test
    public void playerErrorStopsThatSongAndTheNextStillPlays() throws Exception {
        Song song = tap(0);
        int index = AppConfig.playPosition;
        waitPlaying(song);
        // the next song's file is gone from the server
        AppConfig.songList.get(index + 1).setUrl(TestSupport.api.baseUrl() + "/media/999.wav");
        press("Next");
        // The missing file surfaces as a player error rather than an exception in the test.
        await(() -> PlayerService.player.getPlayerError() != null);
        settle();
        assertFalse(playing());
        // The buffering spinner is hidden once the error stops the song.
        assertEquals(View.GONE, main.findViewById(R.id.pb_player_buffer).getVisibility());
        assertEquals(R.drawable.ic_media_play, playIcon());

        // Played again, the song is loaded anew (and, still gone, stops again), not shown as playing.
        tap(index + 1);
        // Lets the service handle the new start; a visible spinner shows the song is loading
        // again, not resuming.
        TestSupport.runServices();
        assertEquals(View.VISIBLE, main.findViewById(R.id.pb_player_buffer).getVisibility());
        await(() -> PlayerService.player.getPlayerError() != null);
        settle();
        assertFalse(playing());
        assertEquals(R.drawable.ic_media_play, playIcon());

        press("Next");
        // After the error, Next still moves on, to index + 2.
        waitPlaying(AppConfig.songList.get(index + 2));
    }

    @Test
    public void panelAndNotificationToggleSeekShuffleAndClose() throws Exception {
        Song song = tap(0);
        waitPlaying(song);
        click(R.id.iv_player_play);
        assertPaused();
        press("Play");
        await(() -> playing() && playIcon() == R.drawable.ic_media_pause);
        assertEquals("Previous,Pause,Next,Close", actionTitles());
        press("Pause");
        assertPaused();
        click(R.id.iv_player_play);
        assertTrue(playing());

        seek(50);
        // Half the duration truncated to whole seconds, e.g. 600123 ms / 2000 = 300, times 1000 =
        // 300000 ms; the position must lie within 5 s above that.
        long half = PlayerService.player.getDuration() / 2000 * 1000;
        assertTrue(PlayerService.player.getCurrentPosition() >= half);
        assertTrue(PlayerService.player.getCurrentPosition() < half + 5000);
        assertEquals(song.getUrl(), playingUrl());

        // With shuffle on, Next may pick any index, so only the range is checked.
        click(R.id.tv_player_shuffle);
        press("Next");
        int picked = AppConfig.playPosition;
        assertTrue(picked >= 0 && picked < AppConfig.songList.size());
        waitPlaying(AppConfig.songList.get(picked));
        // The song's art loads in the background and reposts the notification; the user closes
        // once it shows.
        CountDownLatch art = new CountDownLatch(1);
        // The serial executor runs tasks one at a time in order, so once this countdown runs,
        // every task queued before it has finished.
        AsyncTask.SERIAL_EXECUTOR.execute(art::countDown);
        await(() -> art.getCount() == 0);

        press("Close");
        // Close releases the static player and cancels the notification.
        assertEquals(null, PlayerService.player);
        assertEquals(null, notification());
        assertEquals(R.drawable.ic_media_play, playIcon());
    }

    @Test
    public void noisyCallAndFocusLossPauseAndMediaButtonResumes() {
        Song song = tap(0);
        waitPlaying(song);
        // Unplugged headphones pause playback.
        broadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        assertPaused();
        mediaButton();
        // A ringing call pauses, and so does an answered call below; the media button resumes
        // after each.
        broadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED).putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_RINGING));
        TestSupport.idleFor(1000);
        assertFalse(playing());
        mediaButton();
        broadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED).putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_OFFHOOK));
        TestSupport.idleFor(1000);
        assertFalse(playing());
        mediaButton();
        ShadowAudioManager audio = shadowOf((AudioManager) main.getSystemService(Context.AUDIO_SERVICE));
        // The listener of the last focus request receives the loss, as the system would deliver
        // it.
        audio.getLastAudioFocusRequest().listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        assertPaused();
        // Pausing for focus loss keeps the same song loaded.
        assertEquals(song.getUrl(), playingUrl());
    }

    @Test
    public void songEndRestartsWithRepeatOneElseTheNextFollows() {
        Song song = tap(0);
        int index = AppConfig.playPosition;
        waitPlaying(song);
        // Records the target position of each seek discontinuity.
        List<Long> seeks = new ArrayList<>();
        PlayerService.player.addListener(new Player.Listener() {
            @Override
            public void onPositionDiscontinuity(Player.PositionInfo old, Player.PositionInfo now, int reason) {
                if (reason == Player.DISCONTINUITY_REASON_SEEK)
                    seeks.add(now.positionMs);
            }
        });
        seek(99);
        // With repeat-one, the drag near the end is one seek and the restart at 0 is the second.
        await(() -> seeks.size() >= 2 && playing());
        // 99% of a ten-minute song is 594 s, past duration minus 10 s.
        assertTrue(seeks.get(0) > PlayerService.player.getDuration() - 10000);
        assertEquals(0L, (long) seeks.get(1));
        assertEquals(index, AppConfig.playPosition);
        assertEquals(song.getUrl(), playingUrl());

        // Turns repeat-one off, so the song's end moves to the next row.
        click(R.id.tv_player_repeat);
        seek(99);
        await(() -> AppConfig.playPosition == index + 1);
        waitPlaying(AppConfig.songList.get(index + 1));
    }

    @Test
    public void aOneSongListStartsItsSongAgainAtItsEnd() {
        // A search that finds one song, played with repeat-one off: at its end the list wraps to it.
        CategoryItem search = new CategoryItem();
        search.setType("SEARCH_MUSIC");
        search.setId("Lucky");
        search.setName("Lucky");
        main = Robolectric.buildActivity(SongDetailActivity.class,
                new Intent(TestSupport.app(), SongDetailActivity.class).putExtra("item_key", search)).setup().get();
        root = main.getWindow().getDecorView();
        await(() -> TestSupport.shownList(root) != null);
        click(R.id.tv_player_repeat);
        // setUp left repeat-one on, so this click turns it off.
        assertFalse(AppConfig.repeatOne);
        Song song = tap(0);
        // The search returns exactly one song.
        assertEquals(1, AppConfig.songList.size());
        waitPlaying(song);
        List<Integer> states = new ArrayList<>();
        PlayerService.player.addListener(new Player.Listener() {
            @Override
            public void onPlaybackStateChanged(int state) {
                states.add(state);
            }
        });
        seek(99);
        // The song must really end before it is expected to play again.
        await(() -> states.contains(Player.STATE_ENDED));
        waitPlaying(song);
        // A position below half the duration shows the song restarted from the start.
        assertTrue(PlayerService.player.getCurrentPosition() < PlayerService.player.getDuration() / 2);
    }

    @Test
    public void playOfTheSameSongResumesWithoutReloading() {
        Song song = tap(0);
        waitPlaying(song);
        seek(50);
        click(R.id.iv_player_play);
        assertPaused();
        long position = PlayerService.player.getCurrentPosition();
        List<Integer> loads = new ArrayList<>();
        PlayerService.player.addListener(new Player.Listener() {
            @Override
            public void onTimelineChanged(Timeline timeline, int reason) {
                // A timeline change would mean a media item was set again; an empty list means the
                // song was only resumed.
                loads.add(reason);
            }
        });
        // Tapping the first row again queues the same song.
        assertEquals(song.getId(), tap(0).getId());
        await(() -> playing());
        assertTrue(PlayerService.player.getCurrentPosition() >= position);
        assertEquals(song.getUrl(), playingUrl());
        assertEquals(new ArrayList<Integer>(), loads);
        // No buffering spinner, since nothing reloads.
        assertEquals(View.GONE, main.findViewById(R.id.pb_player_buffer).getVisibility());
        assertEquals(R.drawable.ic_media_pause, playIcon());
    }
}
