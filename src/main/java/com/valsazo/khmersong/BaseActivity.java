/*
 * Gives every screen that extends it a drawer, the main toolbar and a sliding player panel.
 * onCreate inflates activity_base, hooks the drawer toggle to the toolbar and binds the panel's
 * views and handlers. It then registers with the event bus, so song and playback posts reach
 * showSong and updatePlayState. The panel reads PlayerService.player and AppConfig's song list,
 * play position and shuffle and repeat flags directly. Play, next, previous and seek go to
 * PlayerService as intent actions. A runnable on the main handler refreshes the time labels and
 * seek bar each second while a song plays; onDestroy removes it and unregisters.
 */
package com.valsazo.khmersong;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.navigation.NavigationView;
import com.valsazo.khmersong.services.PlayerService;
import com.valsazo.utils.AppConfig;
import com.valsazo.utils.EventBusHolder;
import com.valsazo.utils.MusicDatabaseHelper;
import com.valsazo.utils.PausableRotateAnimation;
import com.valsazo.utils.SongHelper;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import app.remote.model.PlaybackEvent;
import app.remote.model.Song;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Parent of the screens with the drawer, the main toolbar and the player panel. Subclasses inflate
 * their own content into content_frame. The panel follows PlayerService through its EventBus posts
 * and drives it with the service's actions.
 */
public class BaseActivity extends AppCompatActivity {

    protected DrawerLayout drawerLayout;
    protected NavigationView navigationView;
    protected Toolbar mainToolbar;
    protected SlidingUpPanelLayout slidingPanel;
    /**
     * A dialog the screen has open; Back dismisses it before leaving.
     */
    public Dialog dialog;
    /**
     * Set to this activity in onCreate, so subclasses have it as an Activity reference.
     */
    protected Activity currentActivity;
    protected SongHelper songHelper;

    /**
     * The song last passed to showSong; it is null until showSong has run, and the favorite
     * handler reads its id.
     */
    private Song currentSong;
    private ImageView thumbImage;
    private ImageView artworkImage;
    private ImageView playSmallButton;
    private ImageView playButton;
    private ImageView favoriteButton;
    private TextView titleText;
    private TextView singerText;
    private TextView shuffleButton;
    private TextView repeatButton;
    private TextView currentTimeText;
    private TextView totalTimeText;
    private SeekBar seekBar;
    private ProgressBar bufferProgress;
    private PausableRotateAnimation rotateAnimation;
    /**
     * Built with no looper argument while the activity is constructed on the main thread, so the
     * updater's view changes run on that thread.
     */
    private final Handler progressHandler = new Handler();

    /**
     * Shows the player's position once a second while it plays.
     */
    private final Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // A null player means nothing has been loaded; the runnable then returns without
            // rescheduling itself, which ends the loop.
            if (PlayerService.player != null) {
                long total = PlayerService.player.getDuration();
                long current = PlayerService.player.getCurrentPosition();
                // The duration is unknown until the source is ready.
                if (total > 0) {
                    totalTimeText.setText(songHelper.formatDuration(total));
                    currentTimeText.setText(songHelper.formatDuration(current));
                    // The bar holds SongHelper's percent of current over total;
                    // onStopTrackingTouch turns that progress back into a position with
                    // calculateSeekPosition.
                    seekBar.setProgress(songHelper.calculateProgressPercent(current, total));
                }
                // Rescheduling only while playing lets a pause end the loop; updatePlayState posts
                // the runnable again when play resumes.
                if (PlayerService.isPlaying())
                    progressHandler.postDelayed(this, 1000);
            }
        }
    };

    /**
     * startService creates PlayerService if it is not running and delivers the intent to its
     * onStartCommand, which acts on the action string.
     */
    private void sendPlayerAction(String action) {
        Intent intent = new Intent(this, PlayerService.class);
        intent.setAction(action);
        startService(intent);
    }

    /**
     * Looks up views that exist only once activity_base is the content view, so onCreate must call
     * it after setContentView; it runs once per screen.
     */
    private void setupPlayerPanel() {
        thumbImage = findViewById(R.id.iv_player_thumb);
        artworkImage = findViewById(R.id.iv_player_artwork);
        playSmallButton = findViewById(R.id.iv_player_play_small);
        playButton = findViewById(R.id.iv_player_play);
        favoriteButton = findViewById(R.id.iv_player_favorite);
        titleText = findViewById(R.id.tv_player_title);
        singerText = findViewById(R.id.tv_player_singer);
        shuffleButton = findViewById(R.id.tv_player_shuffle);
        repeatButton = findViewById(R.id.tv_player_repeat);
        currentTimeText = findViewById(R.id.tv_player_current);
        totalTimeText = findViewById(R.id.tv_player_total);
        seekBar = findViewById(R.id.seekbar_player);
        bufferProgress = findViewById(R.id.pb_player_buffer);

        // The small bar button and the expanded view's button send the same toggle action, so both
        // follow one service state.
        playSmallButton.setOnClickListener(v -> sendPlayerAction("action.ACTION_TOGGLE"));
        playButton.setOnClickListener(v -> sendPlayerAction("action.ACTION_TOGGLE"));
        findViewById(R.id.iv_player_next).setOnClickListener(v -> sendPlayerAction("action.ACTION_NEXT"));
        findViewById(R.id.iv_player_previous).setOnClickListener(v -> sendPlayerAction("action.ACTION_PREVIOUS"));

        // PlayerService picks a random song when shuffleEnabled is set, and restarts the
        // song at its end when repeatOne is set.
        shuffleButton.setOnClickListener(v -> {
            AppConfig.shuffleEnabled = !AppConfig.shuffleEnabled;
            showToggleState();
        });
        repeatButton.setOnClickListener(v -> {
            AppConfig.repeatOne = !AppConfig.repeatOne;
            showToggleState();
        });
        showToggleState();

        // Whether the song is a favorite is read from the database on each tap, and read again
        // after the change, so the icon shows what was stored.
        favoriteButton.setOnClickListener(v -> {
            MusicDatabaseHelper db = MusicDatabaseHelper.getInstance(this);
            if (db.isFavorite(currentSong.getId())) {
                db.deleteFavorite(currentSong.getId());
                Toast.makeText(this, getString(R.string.removed_fav), Toast.LENGTH_SHORT).show();
            } else {
                db.saveFavorite(currentSong);
                Toast.makeText(this, getString(R.string.added_fav), Toast.LENGTH_SHORT).show();
            }
            songHelper.setFavoriteIcon(db.isFavorite(currentSong.getId()), favoriteButton);
        });

        findViewById(R.id.tv_player_report).setOnClickListener(v -> startActivity(new Intent(this, ReportActivity.class)));

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar bar) {
                // The updater would move the thumb back while it is dragged.
                progressHandler.removeCallbacks(progressUpdater);
            }

            @Override
            public void onStopTrackingTouch(SeekBar bar) {
                if (PlayerService.player != null) {
                    Intent intent = new Intent(BaseActivity.this, PlayerService.class);
                    intent.setAction("action.ACTION_SEEKTO");
                    // The bar's progress is turned into a position using the player's duration at
                    // release time, and the service gets it as the seekto extra.
                    intent.putExtra("seekto", songHelper.calculateSeekPosition(bar.getProgress(), PlayerService.player.getDuration()));
                    startService(intent);
                }
                // Puts back the updater that onStartTouch removed; if the player is paused it
                // refreshes once and stops again.
                progressHandler.post(progressUpdater);
            }
        });

        // One full turn about the image's centre every 20 seconds, repeated without end at an even
        // speed; showSong starts it and updatePlayState pauses and resumes it.
        rotateAnimation = new PausableRotateAnimation(0f, 360f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        rotateAnimation.setDuration(20000);
        rotateAnimation.setRepeatCount(Animation.INFINITE);
        rotateAnimation.setInterpolator(new LinearInterpolator());
    }

    /**
     * Draws each toggle's on or off icon above its label from the current AppConfig flag; runs at
     * setup and after every tap.
     */
    private void showToggleState() {
        shuffleButton.setCompoundDrawablesWithIntrinsicBounds(0,
                AppConfig.shuffleEnabled ? R.drawable.ic_shuffle_on : R.drawable.ic_shuffle_off, 0, 0);
        repeatButton.setCompoundDrawablesWithIntrinsicBounds(0,
                AppConfig.repeatOne ? R.drawable.ic_repeat_on : R.drawable.ic_repeat_off, 0, 0);
    }

    /**
     * Fills both the collapsed bar and the expanded view; each artwork view gets its own Picasso
     * request with the song placeholder while it loads.
     */
    private void showSong(Song song) {
        currentSong = song;
        titleText.setText(song.getTitle());
        singerText.setText(song.getArtist());
        // Shows the song's stored duration text until the updater replaces it with the player's
        // own duration.
        totalTimeText.setText(song.getDuration());
        RequestCreator thumb = Picasso.get().load(song.getImageUrl());
        thumb.placeholder(R.drawable.placeholder_song);
        thumb.into(thumbImage);
        RequestCreator artwork = Picasso.get().load(song.getImageUrl());
        artwork.placeholder(R.drawable.placeholder_song);
        artwork.into(artworkImage);
        songHelper.setFavoriteIcon(MusicDatabaseHelper.getInstance(this).isFavorite(song.getId()), favoriteButton);
        // Only a hidden panel is brought up, as collapsed; a panel the user has collapsed or
        // expanded keeps its state.
        if (slidingPanel.getPanelState() == SlidingUpPanelLayout.PanelState.HIDDEN)
            slidingPanel.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
        // The animation starts once, with the first song; later songs keep it running, and
        // updatePlayState alone pauses or resumes it.
        if (artworkImage.getAnimation() == null)
            artworkImage.startAnimation(rotateAnimation);
    }

    /**
     * Called by PlayerService on the activity in front, and on every screen by the "playicon"
     * event.
     */
    public void updatePlayState(Boolean isPlaying) {
        // The artwork turns while the song plays and holds its angle while it is paused.
        if (isPlaying) {
            playButton.setImageResource(R.drawable.ic_media_pause);
            playSmallButton.setImageResource(R.drawable.ic_media_pause);
            rotateAnimation.resume();
            // Removing before posting keeps a single update loop, even when play is reported twice
            // in a row.
            progressHandler.removeCallbacks(progressUpdater);
            progressHandler.post(progressUpdater);
        } else {
            playButton.setImageResource(R.drawable.ic_media_play);
            playSmallButton.setImageResource(R.drawable.ic_media_play);
            rotateAnimation.pause();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onSongChange(Song song) {
        showSong(song);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPlaybackEvent(PlaybackEvent event) {
        // A buffer event shows or hides the loading spinner and a playicon event sets the play
        // state; any other type is ignored.
        if (event.getType().equals("buffer")) {
            bufferProgress.setVisibility(event.getValue() ? View.VISIBLE : View.GONE);
        } else if (event.getType().equals("playicon")) {
            updatePlayState(event.getValue());
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // activity_base holds the drawer, toolbar, panel and content_frame that the lookups below
        // and setupPlayerPanel expect.
        setContentView(R.layout.activity_base);
        currentActivity = this;
        songHelper = new SongHelper(this);

        drawerLayout = findViewById(R.id.drawer_layout);
        navigationView = findViewById(R.id.nav_view);
        mainToolbar = findViewById(R.id.main_toolbar);
        slidingPanel = findViewById(R.id.sliding_layout);

        setSupportActionBar(mainToolbar);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, drawerLayout, mainToolbar,
                R.string.drawer_open, R.string.drawer_close);
        drawerLayout.addDrawerListener(toggle);
        toggle.syncState();

        setupPlayerPanel();
        // A screen opened while a song is loaded shows it at once.
        if (PlayerService.player != null && !AppConfig.songList.isEmpty()) {
            // playPosition indexes songList, so it has to be in range whenever a player exists and
            // the list is not empty.
            showSong(AppConfig.songList.get(AppConfig.playPosition));
            updatePlayState(PlayerService.isPlaying());
        }
        // Registered for the whole life of the screen, so a screen under another one keeps its
        // panel current; subclasses' subscriber methods are registered with it.
        EventBusHolder.getEventBus().register(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // appContext always holds the BaseActivity screen resumed last.
        AppConfig.appContext = this;
    }

    @Override
    protected void onDestroy() {
        // Removing the pending update before unregistering stops the runnable from touching this
        // screen's views once it is gone.
        progressHandler.removeCallbacks(progressUpdater);
        EventBusHolder.getEventBus().unregister(this);
        super.onDestroy();
    }
}
