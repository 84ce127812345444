/*
 * Runs a music service that owns one ExoPlayer and handles start-command actions for play, toggle,
 * seek, stop, previous and next; its own notification buttons send several of these actions.
 * onCreate builds the player, factories, wake lock, managers and receivers, so it must run before
 * any command arrives. prepareTrack loads the song at the shared play position from the network or
 * from a local file. On the first ready state after each load, the player's state callback posts
 * events and shows or refreshes the foreground notification with id 101. That callback also holds
 * a wake lock while play is requested. Phone calls, noisy audio output and focus loss pause
 * playback, and stopPlayer tears everything down.
 */
package com.valsazo.khmersong.services;

import android.app.IntentService;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.widget.RemoteViews;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.media.session.MediaButtonReceiver;

import com.valsazo.khmersong.BaseActivity;
import com.valsazo.khmersong.R;
import com.valsazo.khmersong.SplashActivity;
import com.valsazo.utils.AppConfig;
import com.valsazo.utils.EventBusHolder;
import com.valsazo.utils.FileDataSource;
import com.valsazo.utils.MediaButtonIntentReceiver;
import com.valsazo.utils.MediaUtils;
import com.valsazo.utils.MusicDatabaseHelper;
import com.valsazo.utils.SongHelper;

import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.PlaybackParameters;
import androidx.media3.common.Player;
import androidx.media3.common.util.Util;
import androidx.media3.datasource.DataSource;
import androidx.media3.datasource.DefaultDataSourceFactory;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.source.ProgressiveMediaSource;
import androidx.media3.exoplayer.trackselection.AdaptiveTrackSelection;
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector;
import androidx.media3.exoplayer.upstream.DefaultBandwidthMeter;
import androidx.media3.extractor.DefaultExtractorsFactory;
import androidx.media3.extractor.ExtractorsFactory;

import app.remote.model.EqualizerChangeEvent;
import app.remote.model.PlaybackEvent;

import java.io.File;
import java.util.Random;

/**
 * Android service that keeps one player alive across start commands; every track choice reads
 * AppConfig.songList at AppConfig.playPosition, so that index must stay inside the list before any
 * method here runs.
 */
@SuppressWarnings("deprecation")
public class PlayerService extends IntentService implements Player.Listener {
	
	/*Global*/
	private final static String TAG = PlayerService.class.getSimpleName();
	/**
	 * Created by getInstance through the plain constructor, so onCreate does not run for that
	 * object and its fields stay unset.
	 */
	private static PlayerService instance = null;
	/**
	 * Static so that isPlaying can read it without an instance; onCreate assigns it and stopPlayer
	 * sets it back to null.
	 */
	public static ExoPlayer player = null;
	protected NotificationCompat.Builder notificationBuilder;
	protected NotificationManager notificationManager;
	protected RemoteViews notificationView;
	protected RemoteViews smallNotificationView;
	protected DefaultBandwidthMeter bandwidthMeter;
	protected DataSource.Factory dataSourceFactory;
	protected ExtractorsFactory extractorsFactory;
	protected Bitmap albumArt;
	/**
	 * prepareTrack sets this when it loads a new source, and onPlayerStateChanged clears it on the
	 * first ready state, so the song event and the notification update run once per load rather
	 * than on every resume.
	 */
	protected Boolean pendingStart = false;
	protected ComponentName mediaButtonReceiver;
	protected AudioManager audioManager;
	protected PowerManager.WakeLock wakeLock;
	protected MediaSessionCompat mediaSession;
	protected SongHelper connectivityHelper;
	/**
	 * URL of the last source handed to the player; prepareTrack compares it with the current song
	 * to decide between resuming and reloading.
	 */
	private String currentUrl = "";
	/**
	 * Set to this in onCreate before anything else, because the helpers, factories and toasts
	 * built afterwards read it.
	 */
	private Context context;
	
	/*Receivers*/
	private final BroadcastReceiver phoneStateReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			try {
				String state = intent.getStringExtra(TelephonyManager.EXTRA_STATE);
				// Pauses only for off-hook or ringing; a missing state extra or a released player
				// throws here and the catch swallows it.
				if (player.getPlayWhenReady() && (state.equals(TelephonyManager.EXTRA_STATE_OFFHOOK) || state.equals(TelephonyManager.EXTRA_STATE_RINGING)))
					player.setPlayWhenReady(false);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	};
	
	/**
	 * Pauses through togglePlayPause so the play-state events and the notification icon follow;
	 * the playWhenReady check keeps the toggle from starting playback.
	 */
	private final BroadcastReceiver noisyReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			try {
				if (player.getPlayWhenReady())
					togglePlayPause();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	};
	
	private final AudioManager.OnAudioFocusChangeListener audioFocusListener = focusChange -> {
		try {
			// Ducking and gain leave playback alone.
			if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT || focusChange == AudioManager.AUDIOFOCUS_LOSS) {
				if (player.getPlayWhenReady())
					togglePlayPause();
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	};
	
	public PlayerService() {
		super(PlayerService.class.getName());
	}
	
	/**
	 * Needs the builder that createNotification made, which is why onPlayerStateChanged calls this
	 * only once the builder is non-null. On Android O and above it sets title and subtitle on the
	 * builder; older versions write title and artist into both custom views.
	 */
	private void updateNotification() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			notificationBuilder.setContentTitle(AppConfig.songList.get(AppConfig.playPosition).getTitle());
			notificationBuilder.setContentText(AppConfig.songList.get(AppConfig.playPosition).getSubtitle());
		} else {
			notificationView.setTextViewText(R.id.textView_noti_name, AppConfig.songList.get(AppConfig.playPosition).getTitle());
			notificationView.setTextViewText(R.id.textView_noti_artist, AppConfig.songList.get(AppConfig.playPosition).getArtist());
			smallNotificationView.setTextViewText(R.id.status_bar_artist_name, AppConfig.songList.get(AppConfig.playPosition).getArtist());
			smallNotificationView.setTextViewText(R.id.status_bar_track_name, AppConfig.songList.get(AppConfig.playPosition).getTitle());
		}
		
		loadAlbumArt();
		updateNotificationPlayIcon(player.getPlayWhenReady());
		refreshActivityState();
	}
	
	private void updateNotificationPlayIcon(Boolean isPlaying) {
		try {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				// replace the play/pause action at position 1
				notificationBuilder.mActions.remove(1);
				Intent toggle = new Intent(this, PlayerService.class);
				toggle.setAction("action.ACTION_TOGGLE");
				PendingIntent pendingIntentPlay = PendingIntent.getService(this, 0, toggle, PendingIntent.FLAG_UPDATE_CURRENT);
				if (isPlaying)
					notificationBuilder.mActions.add(1, new NotificationCompat.Action(R.mipmap.ic_noti_pause, "Pause", pendingIntentPlay));
				else
					notificationBuilder.mActions.add(1, new NotificationCompat.Action(R.mipmap.ic_noti_play, "Play", pendingIntentPlay));
			} else {
				if (isPlaying) {
					notificationView.setImageViewResource(R.id.imageView_noti_play, android.R.drawable.ic_media_pause);
				} else
					notificationView.setImageViewResource(R.id.imageView_noti_play, android.R.drawable.ic_media_play);
			}
			// Reuses the id passed to startForeground, so this replaces the foreground
			// notification instead of adding a second one.
			notificationManager.notify(101, notificationBuilder.build());
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	private void loadAlbumArt() {
		// The AsyncTask fetches the bitmaps off the main thread and then reposts the notification
		// itself.
		new ArtworkLoadTask().execute();
	}
	
	private void postEmptyStatus() {
		EventBusHolder.getEventBus().post(new EqualizerChangeEvent("", "", ""));
	}
	
	private void refreshActivityState() {
		try {
			((BaseActivity) (AppConfig.appContext)).updatePlayState(player.getPlayWhenReady());
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	/**
	 * Posts the cleared equalizer status, updates the activity, then announces the new play state
	 * under the "playicon" tag.
	 */
	private void notifyPlayStateChanged(Boolean isPlaying) {
		try {
			postEmptyStatus();
			refreshActivityState();
			EventBusHolder.getEventBus().post(new PlaybackEvent(isPlaying, "playicon"));
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	/**
	 * Called once, on the first ready state after a load, and it needs notificationManager from
	 * onCreate. It builds the notification and its actions and promotes the service to the
	 * foreground.
	 */
	private void createNotification() {
		notificationView = new RemoteViews(this.getPackageName(), R.layout.layout_notification);
		smallNotificationView = new RemoteViews(this.getPackageName(), R.layout.layout_noti_small);
		
		Intent notificationIntent = new Intent(this, SplashActivity.class);
		notificationIntent.setAction(Intent.ACTION_MAIN);
		notificationIntent.addCategory(Intent.CATEGORY_LAUNCHER);
		// SplashActivity can read the "isnoti" extra to tell that it was opened from the
		// notification.
		notificationIntent.putExtra("isnoti", true);
		PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		
		Intent previous = new Intent(this, PlayerService.class);
		previous.setAction("action.ACTION_PREVIOUS");
		// All service intents share request code 0 but carry distinct actions, so each
		// PendingIntent stays separate and no button overwrites another.
		PendingIntent pendingIntentPrevious = PendingIntent.getService(this, 0, previous, 0);
		
		Intent toggle = new Intent(this, PlayerService.class);
		toggle.setAction("action.ACTION_TOGGLE");
		PendingIntent pendingIntentPlay = PendingIntent.getService(this, 0, toggle, 0);
		
		Intent next = new Intent(this, PlayerService.class);
		next.setAction("action.ACTION_NEXT");
		PendingIntent pendingIntentNext = PendingIntent.getService(this, 0, next, 0);
		
		Intent stop = new Intent(this, PlayerService.class);
		stop.setAction("action.ACTION_STOP");
		// FLAG_CANCEL_CURRENT replaces any earlier stop PendingIntent, so the close buttons always
		// hold a fresh one.
		PendingIntent pendingIntentDismiss = PendingIntent.getService(this, 0, stop, PendingIntent.FLAG_CANCEL_CURRENT);
		
		notificationBuilder = new NotificationCompat.Builder(context);
		notificationBuilder.setLargeIcon(BitmapFactory.decodeResource(this.getResources(), R.mipmap.ic_launcher));
		notificationBuilder.setContentTitle(this.getString(R.string.app_name));
		notificationBuilder.setPriority(NotificationCompat.PRIORITY_LOW);
		notificationBuilder.setContentIntent(pendingIntent);
		
		notificationBuilder.setSmallIcon(R.mipmap.ic_notification);
		notificationBuilder.setTicker(AppConfig.songList.get(AppConfig.playPosition).getTitle());
		String CHANNEL_ID = "success_reveal";
		notificationBuilder.setChannelId(CHANNEL_ID);
		notificationBuilder.setOngoing(true);
		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			CharSequence name = this.getString(R.string.app_name);
			// Android O and above drop notifications whose channel does not exist, so the channel
			// is registered before startForeground posts.
			notificationManager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, name, NotificationManager.IMPORTANCE_LOW));
			
			mediaSession = new MediaSessionCompat(context, this.getString(R.string.app_name));
			mediaSession.setFlags(MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS | MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS);
			androidx.media.app.NotificationCompat.MediaStyle mediaStyle = new androidx.media.app.NotificationCompat.MediaStyle();
			mediaStyle.setMediaSession(mediaSession.getSessionToken());
			
			mediaStyle.setShowCancelButton(true);
			// The compact view shows the first three actions: previous, play/pause and next.
			mediaStyle.setShowActionsInCompactView(0, 1, 2);
			// The cancel button sends a STOP media-button event through MediaButtonReceiver, not
			// the service's own ACTION_STOP intent.
			mediaStyle.setCancelButtonIntent(MediaButtonReceiver.buildMediaButtonPendingIntent(context, PlaybackStateCompat.ACTION_STOP));
			notificationBuilder.setStyle(mediaStyle);
			
			notificationBuilder.addAction(new NotificationCompat.Action(R.mipmap.ic_noti_previous, "Previous", pendingIntentPrevious));
			notificationBuilder.addAction(new NotificationCompat.Action(R.mipmap.ic_noti_pause, "Pause", pendingIntentPlay));
			notificationBuilder.addAction(new NotificationCompat.Action(R.mipmap.ic_noti_next, "Next", pendingIntentNext));
			notificationBuilder.addAction(new NotificationCompat.Action(R.mipmap.ic_noti_close, "Close", pendingIntentDismiss));
			
			notificationBuilder.setContentTitle(AppConfig.songList.get(AppConfig.playPosition).getTitle());
			notificationBuilder.setContentText(AppConfig.songList.get(AppConfig.playPosition).getSubtitle());
		} else {
			notificationView.setOnClickPendingIntent(R.id.imageView_noti_play, pendingIntentPlay);
			notificationView.setOnClickPendingIntent(R.id.imageView_noti_next, pendingIntentNext);
			notificationView.setOnClickPendingIntent(R.id.imageView_noti_prev, pendingIntentPrevious);
			notificationView.setOnClickPendingIntent(R.id.imageView_noti_close, pendingIntentDismiss);
			smallNotificationView.setOnClickPendingIntent(R.id.status_bar_collapse, pendingIntentDismiss);
			
			notificationView.setImageViewResource(R.id.imageView_noti_play, android.R.drawable.ic_media_pause);
			notificationView.setTextViewText(R.id.textView_noti_name, AppConfig.songList.get(AppConfig.playPosition).getTitle());
			smallNotificationView.setTextViewText(R.id.status_bar_track_name, AppConfig.songList.get(AppConfig.playPosition).getTitle());
			
			notificationView.setTextViewText(R.id.textView_noti_artist, AppConfig.songList.get(AppConfig.playPosition).getArtist());
			smallNotificationView.setTextViewText(R.id.status_bar_artist_name, AppConfig.songList.get(AppConfig.playPosition).getSubtitle());
			
			notificationBuilder.setCustomContentView(smallNotificationView);
			notificationBuilder.setCustomBigContentView(notificationView);
		}
		
		// The service becomes foreground with id 101; updateNotificationPlayIcon and the artwork
		// task post later versions under the same id.
		startForeground(101, notificationBuilder.build());
		loadAlbumArt();
	}
	
	public static PlayerService getInstance() {
		if (instance == null)
			instance = new PlayerService();
		return instance;
	}
	
	/**
	 * False before onCreate or after stopPlayer. Otherwise it reports playWhenReady, so it is
	 * already true while a track is buffering.
	 */
	public static Boolean isPlaying() {
		if (player == null)
			return false;
		
		return player.getPlayWhenReady();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// After a START_STICKY restart the intent can be null; nothing is played then.
		if (intent != null) {
			try {
				String action = intent.getAction();
				if (action != null) {
					switch (action) {
						case "action.ACTION_PLAY": {
							prepareTrack();
							break;
						}
						case "action.ACTION_TOGGLE": {
							togglePlayPause();
							break;
						}
						case "action.ACTION_SEEKTO": {
							Bundle bundle = intent.getExtras();
							// Expects the position in milliseconds under "seekto"; without extras
							// the NullPointerException is caught and logged below.
							seekTo(bundle.getLong("seekto"));
							break;
						}
						case "action.ACTION_STOP": {
							stopPlayer(intent);
							break;
						}
						case "action.ACTION_PREVIOUS": {
							// A network check is required only when onlinePlayback is set;
							// prepareTrack uses the same flag to choose streaming.
							if (!AppConfig.onlinePlayback || (connectivityHelper.isNetworkAvailable())) {
								playPrevious();
							} else {
								Toast.makeText(context, getResources().getString(R.string.err_internet_not_conn), Toast.LENGTH_SHORT).show();
							}
							break;
						}
						case "action.ACTION_NEXT": {
							if (!AppConfig.onlinePlayback || connectivityHelper.isNetworkAvailable()) {
								playNext();
							} else {
								Toast.makeText(context, getResources().getString(R.string.err_internet_not_conn), Toast.LENGTH_SHORT).show();
							}
							break;
						}
					}
				}
			} catch (Exception ex) {
				// Any failure inside an action, including a released player or an empty song list,
				// is logged at debug level and swallowed.
				Log.d(TAG, "onStartCommand: method null : " + ex.getMessage());
			}
		}
		// START_STICKY asks the system to recreate the service after it is killed, delivering a
		// null intent.
		return START_STICKY;
	}
	
	private void playNext() {
		postBufferingEvent(true);
		if (AppConfig.shuffleEnabled) {
			// The bound simplifies to the list size, so for 10 songs nextInt(10) gives 0..9; the
			// current song can be chosen again.
			AppConfig.playPosition = new Random().nextInt((AppConfig.songList.size() - 1) - 0 + 1);
		} else {
			// Sequential order wraps: with 10 songs, position 9 goes to 0.
			if (AppConfig.playPosition < AppConfig.songList.size() - 1)
				AppConfig.playPosition++;
			else
				AppConfig.playPosition = 0;
		}
		prepareTrack();
	}
	
	
	private void seekTo(long pos) {
		player.seekTo((int) pos);
	}
	
	private void postBufferingEvent(Boolean isBuffering) {
		// A true value shows the buffering indicator; a false value first clears the equalizer
		// status and then hides the indicator.
		if (!isBuffering) postEmptyStatus();
		EventBusHolder.getEventBus().post(new PlaybackEvent(isBuffering, "buffer"));
	}
	
	/**
	 * Used when the same track is already loaded, so no buffering event is posted and the source
	 * is not rebuilt.
	 */
	private void resumePlayback() {
		player.setPlayWhenReady(true);
		notifyPlayStateChanged(player.getPlayWhenReady());
		updateNotificationPlayIcon(player.getPlayWhenReady());
	}
	
	private void prepareTrack() {
		// Counts every call, including those that only resume.
		AppConfig.prepareCount++;
		// Same URL with the player buffering or ready means the same track is still loaded, so
		// playback just resumes without buffering it again; after an error (idle) or at its end
		// the track is loaded anew.
		if (currentUrl.equalsIgnoreCase(AppConfig.songList.get(AppConfig.playPosition).getUrl())
				&& (player.getPlaybackState() == Player.STATE_BUFFERING || player.getPlaybackState() == Player.STATE_READY)) {
			resumePlayback();
		} else {
			// Marks a fresh load so that the next ready state creates or refreshes the
			// notification and posts the song.
			pendingStart = true;
			postBufferingEvent(true);
			try {
				// Stored before preparing, so a later call with the same song finds this URL, sees
				// the player idle or ended, and reloads.
				currentUrl = AppConfig.songList.get(AppConfig.playPosition).getUrl();
				ProgressiveMediaSource mediaSource;
				// Streams over the network when onlinePlayback is set or the song is not
				// downloaded; otherwise currentUrl is treated as a local file path.
				if (AppConfig.onlinePlayback || !AppConfig.songList.get(AppConfig.playPosition).isDownloaded()) {
					dataSourceFactory = new DefaultDataSourceFactory(context, Util.getUserAgent(context, "successreveal"), bandwidthMeter);
					mediaSource = new ProgressiveMediaSource.Factory(dataSourceFactory, extractorsFactory).createMediaSource(MediaItem.fromUri(Uri.parse(currentUrl)));
				} else {
					// The factory returns a new FileDataSource for each open, reading the local
					// path held in currentUrl.
					dataSourceFactory = () -> new FileDataSource(context, new File(currentUrl).getAbsolutePath());
					mediaSource = new ProgressiveMediaSource.Factory(dataSourceFactory, extractorsFactory).createMediaSource(MediaItem.fromUri(Uri.parse(currentUrl)));
				}
				// The player starts as soon as it is ready; onPlayerStateChanged then finishes the
				// start-up work.
				player.prepare(mediaSource);
				player.setPlayWhenReady(true);
				// Records the song as recent only on a fresh load, not on a resume.
				MusicDatabaseHelper.getInstance(context).saveRecent(AppConfig.songList.get(AppConfig.playPosition));
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}
	
	/**
	 * Releases and nulls the static player, so afterwards any action that touches player throws
	 * until onCreate runs again.
	 */
	private void stopPlayer(Intent intent) {
		try {
			AppConfig.playbackStarted = false;
			player.setPlayWhenReady(false);
			notifyPlayStateChanged(false);
			player.stop();
			player.release();
			player = null;
			try {
				// Kept in its own try because unregistering a receiver that is not registered
				// throws, and the service must still stop.
				audioManager.abandonAudioFocus(audioFocusListener);
				audioManager.unregisterMediaButtonEventReceiver(mediaButtonReceiver);
				this.unregisterReceiver(phoneStateReceiver);
				this.unregisterReceiver(noisyReceiver);
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			stopService(intent);
			// Passing true removes notification 101 along with the foreground state.
			stopForeground(true);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
	
	}
	
	@Override
	public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
		if (playbackState == Player.STATE_ENDED) {
			onTrackEnded();
		}
		if (playbackState == Player.STATE_READY && playWhenReady) {
			// A ready state with no fresh load is a resume, such as after a pause, so only the
			// play/pause icon is refreshed.
			if (pendingStart) {
				pendingStart = false;
				AppConfig.playbackStarted = true;
				postBufferingEvent(false);
				EventBusHolder.getEventBus().post(AppConfig.songList.get(AppConfig.playPosition));
				// The builder is null only before the first track starts, so the notification is
				// built exactly once.
				if (notificationBuilder == null) {
					createNotification();
					refreshActivityState();
				} else
					updateNotification();
			} else
				updateNotificationPlayIcon(player.getPlayWhenReady());
		}
		
		if (playWhenReady) {
			if (!wakeLock.isHeld()) {
				// The lock is not reference counted and expires after 60 seconds; a later state
				// change with play requested reacquires it once it has expired.
				wakeLock.acquire(60 * 1000L);
			}
		} else {
			if (wakeLock.isHeld()) {
				wakeLock.release();
			}
		}
	}
	
	/**
	 * Calls prepareTrack after the repeat-one and shuffle branches; playNext prepares the next
	 * track itself.
	 */
	private void onTrackEnded() {
		// Repeat-one and shuffle both fall through to prepareTrack, which compares currentUrl and
		// the player state to choose between resuming and reloading.
		if (AppConfig.repeatOne)
			player.seekTo(0);
		else if (AppConfig.shuffleEnabled)
			AppConfig.playPosition = new Random().nextInt((AppConfig.songList.size() - 1) - 0 + 1);
		else {
			playNext();
			return;
		}
		
		prepareTrack();
	}
	
	private void playPrevious() {
		postBufferingEvent(true);
		int previousPosition;
		if (AppConfig.shuffleEnabled) {
			// Shuffle picks a random index here too, in the same way as playNext.
			previousPosition = new Random().nextInt((AppConfig.songList.size() - 1) - 0 + 1);
		} else {
			// Wraps from index 0 to the last song: for a list of 10, playPosition 0 gives 10, and
			// then 9.
			if (AppConfig.playPosition <= 0)
				previousPosition = AppConfig.songList.size();
			else
				previousPosition = AppConfig.playPosition;
			
			previousPosition--;
		}
		AppConfig.playPosition = previousPosition;
		prepareTrack();
	}
	
	/**
	 * Assumes a live player; it flips playWhenReady, then reports the result to listeners and to
	 * the notification.
	 */
	private void togglePlayPause() {
		if (player.getPlayWhenReady()) {
			player.setPlayWhenReady(false);
		} else
			player.setPlayWhenReady(true);
		
		notifyPlayStateChanged(player.getPlayWhenReady());
		updateNotificationPlayIcon(player.getPlayWhenReady());
	}
	
	@Override
	public void onCreate() {
		this.context = this;
		connectivityHelper = new SongHelper(context);
		audioManager = (AudioManager) this.getSystemService(Context.AUDIO_SERVICE);
		// Focus is requested once per service creation, not for each track.
		audioManager.requestAudioFocus(audioFocusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
		mediaButtonReceiver = new ComponentName(getPackageName(), MediaButtonIntentReceiver.class.getName());
		audioManager.registerMediaButtonEventReceiver(mediaButtonReceiver);
		
		// Registration failures are printed and skipped, so creation continues without those
		// receivers.
		try {
			this.registerReceiver(phoneStateReceiver, new IntentFilter(TelephonyManager.ACTION_PHONE_STATE_CHANGED));
			
			this.registerReceiver(noisyReceiver, new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		
		bandwidthMeter = new DefaultBandwidthMeter.Builder(context).build();
		DefaultTrackSelector trackSelector = new DefaultTrackSelector(context, new AdaptiveTrackSelection.Factory());
		// A default network factory; prepareTrack replaces it for each track with a network or
		// file factory.
		dataSourceFactory = new DefaultDataSourceFactory(context, Util.getUserAgent(context, "successreveal"), bandwidthMeter);
		extractorsFactory = new DefaultExtractorsFactory();
		// Built once per service creation; registering this as listener routes state and error
		// callbacks to the methods below.
		player = new ExoPlayer.Builder(context).setTrackSelector(trackSelector).build();
		player.addListener(this);
		
		PowerManager pMgr = (PowerManager) this.getSystemService(Context.POWER_SERVICE);
		wakeLock = pMgr.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, PlayerService.class.getName());
		// Without reference counting, one release frees the lock however many times acquire ran.
		wakeLock.setReferenceCounted(false);
		
		notificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
		
		super.onCreate();
	}
	
	@Override
	public void onDestroy() {
		try {
			if (wakeLock.isHeld())
				wakeLock.release();
			
			if (player != null) {
				player.stop();
				player.release();
			}
			if (mediaSession != null)
				mediaSession.release();
			try {
				audioManager.abandonAudioFocus(audioFocusListener);
				this.unregisterReceiver(phoneStateReceiver);
				this.unregisterReceiver(noisyReceiver);
				audioManager.unregisterMediaButtonEventReceiver(mediaButtonReceiver);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		
		super.onDestroy();
	}
	
	@Override
	public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {}
	
	@Override
	public void onLoadingChanged(boolean isLoading) {
	}
	
	@Override
	public void onRepeatModeChanged(int repeatMode) {
	}
	
	@Override
	public void onPlayerError(PlaybackException error) {
		player.setPlayWhenReady(false);
		postBufferingEvent(false);
		notifyPlayStateChanged(false);
	}
	
	/**
	 * Loads the image URL, falls back to the thumbnail, and reposts notification 101. It touches
	 * the notification objects from a background thread and reads playPosition at the moment it
	 * runs.
	 */
	private class ArtworkLoadTask extends AsyncTask<String, String, String> {
		
		@Override
		protected String doInBackground(String... params) {
			try {
				// Falls back to the thumbnail when the full image gives no bitmap; both loads run
				// on the background thread.
				albumArt = MediaUtils.loadBitmap(AppConfig.songList.get(AppConfig.playPosition).getImageUrl());
				if (albumArt == null) {
					albumArt = MediaUtils.loadBitmap(AppConfig.songList.get(AppConfig.playPosition).getThumbUrl());
				}
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
					notificationBuilder.setLargeIcon(albumArt);
				} else {
					notificationView.setImageViewBitmap(R.id.imageView_noti, albumArt);
					smallNotificationView.setImageViewBitmap(R.id.status_bar_album_art, albumArt);
				}
				// Posts from the background thread under id 101, replacing the current foreground
				// notification with the artwork added.
				notificationManager.notify(101, notificationBuilder.build());
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			return null;
		}
		
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
		}
	}
}
