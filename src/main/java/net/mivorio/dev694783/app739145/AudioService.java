/*
 * Plays one playlist at a time through a fresh MediaPlayer per track, driven by start intents and
 * by direct calls from bound clients. Every state change, track change, seek and error is reported
 * as a local broadcast. A PLAY for a playlist it does not hold is parked until the playlist
 * manager hands it over through onPlaylistLoaded on the main thread. Stopping records the track's
 * position in the registered audio cache, so onPrepared can resume it later. Data comes from an
 * offline copy, an asset or the network, in that order of preference.
 */
package net.mivorio.dev694783.app739145;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Plays the items of a playlist with MediaPlayer: started with the audio.action intents, bound
 * through ServiceBinder, and reporting by the local broadcasts that the audio screen reads.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
	MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
	/**
	 * Preparing lasts from start until onPrepared; only Playing and Paused count as prepared, and
	 * Stopped is both the first state and the one after stop or fail.
	 */
	public enum PlaybackState {Preparing, Playing, Paused, Stopped}

	private static final String PREFIX = "net.mivorio.dev694783.app739145.";
	private static final String ACTION_START = PREFIX + "audio.action.START";
	private static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
	private static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
	private static final String ACTION_STOP = PREFIX + "audio.action.STOP";
	private static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";
	private static final String ACTION_PREV = PREFIX + "audio.action.PREV";
	private static final String BROADCAST_STATE_CHANGED = PREFIX + "broadcast.STATE_CHANGED";
	private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED";
	private static final String BROADCAST_POSITION_CHANGED = PREFIX + "broadcast.POSITION_CHANGED";
	private static final String BROADCAST_TRACK_CHANGED = PREFIX + "broadcast.TRACK_CHANGED";
	private static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";
	private static final String EXTRA_STATE = PREFIX + "extra.STATE";
	private static final String EXTRA_PLAYER_TYPE = PREFIX + "extra.PLAYER_TYPE";
	private static final String EXTRA_SEEK_POSITION = PREFIX + "extra.SEEK_POSITION";
	private static final String EXTRA_NOW_PLAYING_TEXT = PREFIX + "extra.NOW_PLAYING_TEXT";
	private static final String EXTRA_ERROR_MESSAGE = PREFIX + "extra.ERROR_MESSAGE";
	private static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
	private static final String EXTRA_PLAYLIST_ID = PREFIX + "extra.PLAYLIST_ID";
	private static final String EXTRA_PLAYLIST_LOAD_INTENT = PREFIX + "extra.PLAYLIST_LOAD_INTENT";
	private static final String CHANNEL_ID = "audio_service_playback";
	/**
	 * One notification id serves every startForeground call, so each Playing state replaces the
	 * same notification.
	 */
	private static final int NOTIFICATION_ID = 258148;
	/** The audio cache the audio screen makes current: offline copies and each track's saved progress. */
	static final String CACHE_FILE = "audio_cache.dat";

	/** The running service, set and read on the main thread. */
	private static AudioService instance;

	/** Where the next prepared track starts, in milliseconds; used once. */
	public int startPosition;
	private Playlist playlist;
	/**
	 * A new player is made for every track; callbacks from an older, released player are ignored
	 * by the mp != player checks.
	 */
	private MediaPlayer player;
	private PlaybackState state = PlaybackState.Stopped;
	private boolean streaming;
	private boolean autoResume = true;
	private Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
	/**
	 * Taken from any action intent that carries the extra and otherwise kept, then echoed in every
	 * state broadcast.
	 */
	private int playerType;
	/** A PLAY for a playlist this service does not hold waits here until the playlist comes. */
	private String pendingPlaylistId;
	/**
	 * -1 means the current track, or the next one when there is none.
	 */
	private int pendingTrack = -1;
	/** Where a stopped track was left, so auto-resume can take it up there. */
	private String resumeKey;
	/**
	 * Used in onPrepared when the cache has no entry for resumeKey.
	 */
	private int resumePosition;
	private LocalBroadcastManager broadcastManager;

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		releasePlayer();
		// Cleared only if no newer service has taken the slot since, so a later instance stays
		// reachable by the static callbacks.
		if (instance == this) {
			instance = null;
		}
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return new ServiceBinder<AudioService>(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A null intent or one without an action does nothing but return; START_NOT_STICKY below
		// keeps the system from recreating the service after it is killed.
		String action = intent != null ? intent.getAction() : null;
		if (action != null) {
			// The current type is the default, so an action intent without the extra keeps the
			// type already set.
			playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
		}
		if (ACTION_PLAY.equals(action)) {
			String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
			int track = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
			// A PLAY without a playlist id, or with the id of the held playlist, plays at once;
			// any other id waits.
			if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
				// The playlist manager loads it and hands it over through onPlaylistLoaded.
				pendingPlaylistId = playlistId;
				pendingTrack = track;
				// Without a load intent, the PLAY waits until something else calls
				// onPlaylistLoaded with a matching id; a cancelled intent leaves it waiting too.
				PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
				if (loadIntent != null) {
					try {
						loadIntent.send();
					} catch (PendingIntent.CanceledException e) {
						e.printStackTrace();
					}
				}
			} else {
				play(track);
			}
		} else if (ACTION_PAUSE.equals(action)) {
			// A PAUSE while Preparing, Paused or Stopped is ignored. stopForeground(false) leaves
			// the notification up but ends foreground status.
			if (state == PlaybackState.Playing) {
				player.pause();
				setState(PlaybackState.Paused);
				stopForeground(false);
			}
		} else if (ACTION_STOP.equals(action)) {
			stop();
		} else if (ACTION_NEXT.equals(action) && playlist != null) {
			// NEXT and PREV do nothing without a playlist; an index with no item makes start stop
			// playback.
			start(playlist.next(Playlist.AdvanceType.MANUAL));
		} else if (ACTION_PREV.equals(action) && playlist != null) {
			start(playlist.previous());
		}
		return START_NOT_STICKY;
	}

	/** Called on the playlist manager's thread when it has loaded a playlist. */
	public static void onPlaylistLoaded(final Playlist loaded) {
		// Work is posted to the main looper so that the service's fields are only touched on the
		// main thread.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				AudioService service = instance;
				// A loaded playlist that is not the one a PLAY waits for is dropped.
				if (service != null && service.pendingPlaylistId != null && service.pendingPlaylistId.equals(loaded.id)) {
					service.setPlaylist(loaded);
				}
			}
		});
	}

	/** Called on the playlist manager's thread when it has expanded the given playlist anew: a
	 * stopped service lets go of its outdated copy, and takes the new one when it is handed over. */
	public static void onPlaylistExpanded(final Playlist original) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				AudioService service = instance;
				// A service that is playing, paused or preparing keeps its current copy.
				if (service != null && service.isStopped() && original.isSame(service.playlist)) {
					service.playlist = null;
				}
			}
		});
	}

	public Playlist getPlaylist() {
		return playlist;
	}

	/** Takes the playlist; a PLAY that waits for it is played now. */
	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		if (playlist == null) {
			return;
		}
		// The new playlist takes the service's current state right away, since setState only
		// updates the playlist it holds at that moment.
		playlist.state = state;
		if (pendingPlaylistId != null && pendingPlaylistId.equals(playlist.id)) {
			pendingPlaylistId = null;
			// pendingTrack may be -1, in which case play picks the current or next track.
			play(pendingTrack);
		}
	}

	public AudioItem getCurrentItem() {
		return playlist != null ? playlist.getCurrentItem() : null;
	}

	public PlaybackState getState() {
		return state;
	}

	public boolean isPlaying() {
		return state == PlaybackState.Playing;
	}

	public boolean isPaused() {
		return state == PlaybackState.Paused;
	}

	public boolean isStopped() {
		return state == PlaybackState.Stopped;
	}

	public boolean isPrepared() {
		return state == PlaybackState.Playing || state == PlaybackState.Paused;
	}

	/** Whether the track plays from the network. */
	public boolean isStreaming() {
		// The streaming flag keeps its last value after a stop, so it counts only while prepared.
		return isPrepared() && streaming;
	}

	public String getNowPlayingText() {
		AudioItem item = getCurrentItem();
		if (item == null || state == PlaybackState.Stopped) {
			return "";
		}
		// The title is shown when it is non-empty; otherwise the URI is.
		return item.title != null && item.title.length() > 0 ? item.title : item.uri;
	}

	public int getCurrentPosition() {
		// -1 stands for no prepared track; the player is queried only when one exists.
		return isPrepared() ? player.getCurrentPosition() : -1;
	}

	public int getDuration() {
		return isPrepared() ? player.getDuration() : -1;
	}

	public void seekTo(int position) {
		if (isPrepared()) {
			player.seekTo(position);
			Intent intent = broadcast(BROADCAST_POSITION_CHANGED);
			intent.putExtra(EXTRA_SEEK_POSITION, position);
			broadcastManager.sendBroadcast(intent);
		} else {
			// Before preparation the position is kept for the next onPrepared, where a matching
			// auto-resume position takes precedence over it.
			startPosition = position;
		}
	}

	/** Whether a track played again starts where it was stopped, rather than at startPosition. */
	public void setAutoResume(boolean autoResume) {
		this.autoResume = autoResume;
	}

	public void setRepeatMode(Playlist.RepeatMode repeatMode) {
		this.repeatMode = repeatMode;
		// The mode is also kept here for getRepeatMode while no playlist is held; setPlaylist does
		// not copy it into a playlist set later.
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
	}

	public Playlist.RepeatMode getRepeatMode() {
		return playlist != null ? playlist.repeatMode : repeatMode;
	}

	public Playlist.ShuffleMode getShuffleMode() {
		return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
	}

	public String getPlayAction() {
		return ACTION_PLAY;
	}

	public String getPauseAction() {
		return ACTION_PAUSE;
	}

	public String getStopAction() {
		return ACTION_STOP;
	}

	public String getPrevAction() {
		return ACTION_PREV;
	}

	public String getNextAction() {
		return ACTION_NEXT;
	}

	/** Resumes a paused track when asked for it (or for no track); otherwise starts the track. */
	private void play(int track) {
		if (playlist == null) {
			return;
		}
		// Example: paused on track 2, a PLAY for 2 or -1 resumes the same player without preparing
		// again, while a PLAY for 3 starts track 3 from scratch.
		if (state == PlaybackState.Paused && (track == -1 || playlist.isCurrentIndex(track))) {
			player.start();
			setState(PlaybackState.Playing);
			return;
		}
		if (track == -1) {
			// With no current index, -1 becomes the playlist's next index, as if NEXT were
			// pressed.
			track = playlist.getCurrentIndex() != -1 ? playlist.getCurrentIndex() : playlist.next(Playlist.AdvanceType.MANUAL);
		}
		start(track);
	}

	private void start(int track) {
		// A missing item stops playback rather than leaving an old player running.
		AudioItem item = playlist.getItem(track);
		if (item == null) {
			stop();
			return;
		}
		releasePlayer();
		// The index is set before the broadcasts, so the now-playing text already names the new
		// track while the state is Preparing.
		playlist.setCurrentIndex(track);
		player = new MediaPlayer();
		player.setAudioStreamType(AudioManager.STREAM_MUSIC);
		player.setOnPreparedListener(this);
		player.setOnCompletionListener(this);
		player.setOnErrorListener(this);
		setState(PlaybackState.Preparing);
		Intent intent = broadcast(BROADCAST_TRACK_CHANGED);
		intent.putExtra(EXTRA_TRACK_INDEX, track);
		broadcastManager.sendBroadcast(intent);
		sendNowPlayingText();
		try {
			setDataSource(item);
			// The outcome arrives later through onPrepared or onError.
			player.prepareAsync();
		} catch (IOException | RuntimeException e) {
			e.printStackTrace();
			fail(item);
		}
	}

	/** The place a track plays from: the offline copy the audio cache holds on disk, an asset of the playlist folder, or its URL. */
	private void setDataSource(AudioItem item) throws IOException {
		AudioCacheMap cache = AudioCacheService.getCache(CACHE_FILE);
		// A cache entry marked on disk whose file is missing falls back to the URL or the asset,
		// since onDisk also requires isFile.
		File offline = cache != null && cache.isInCache(item.uri) ? new File(cache.getFilePath(item.uri)) : null;
		boolean onDisk = offline != null && offline.isFile();
		streaming = item.isRemote() && !onDisk;
		if (onDisk) {
			player.setDataSource(offline.getPath());
		} else if (streaming) {
			player.setDataSource(item.uri);
		} else {
			String folder = playlist.folder;
			// Example: folder "songs" and URI "a.mp3" open the asset "songs/a.mp3"; an empty
			// folder uses the URI alone.
			String path = folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri;
			AssetFileDescriptor afd = getAssets().openFd(path);
			try {
				// API 24 added setDataSource(AssetFileDescriptor); older versions need the offset
				// and length because assets share one file descriptor. The descriptor is closed in
				// finally whether or not this succeeds.
				if (Build.VERSION.SDK_INT >= 24) {
					player.setDataSource(afd);
				} else {
					player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
				}
			} finally {
				afd.close();
			}
		}
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		if (mp != player) {
			return;
		}
		// Position rule, traced: with autoResume on and the key equal to resumeKey, a cache entry
		// with progress 42000 makes playback start at 42000; with no cache entry, resumePosition
		// is used. Otherwise startPosition is used.
		String key = playlist.getItemKey(playlist.getCurrentIndex());
		AudioCacheMap cache = AudioCacheService.getCache(CACHE_FILE);
		int saved = cache != null && cache.hasItem(key) ? cache.getItem(key).progress : resumePosition;
		int position = autoResume && key != null && key.equals(resumeKey) ? saved : startPosition;
		// Both are reset, so a seek request or resume point applies to one preparation only.
		startPosition = 0;
		resumeKey = null;
		// A position of 0 starts at the beginning without a seek.
		if (position > 0) {
			mp.seekTo(position);
		}
		mp.start();
		setState(PlaybackState.Playing);
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		if (mp != player) {
			return;
		}
		// Automatic advance lets the playlist apply its repeat and shuffle rules; -1 means the
		// playlist is done.
		int next = playlist.next(Playlist.AdvanceType.AUTOMATIC);
		if (next == -1) {
			stop();
		} else {
			start(next);
		}
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		if (mp == player) {
			fail(getCurrentItem());
		}
		// Returning true marks the error as handled, so MediaPlayer does not go on to call
		// onCompletion.
		return true;
	}

	/**
	 * Unlike stop, this does not call stopSelf and records no progress; the service stays alive in
	 * Stopped.
	 */
	private void fail(AudioItem item) {
		releasePlayer();
		setState(PlaybackState.Stopped);
		stopForeground(true);
		Intent intent = broadcast(BROADCAST_ERROR);
		intent.putExtra(EXTRA_ERROR_MESSAGE, getString(R.string.audio_service_error, item == null ? "" : item.title != null ? item.title : item.uri));
		broadcastManager.sendBroadcast(intent);
	}

	private void stop() {
		if (isPrepared()) {
			// Only a prepared track records where it was; stopping while Preparing records
			// nothing. setProgress adds a cache entry if the key has none.
			resumeKey = playlist.getItemKey(playlist.getCurrentIndex());
			resumePosition = player.getCurrentPosition();
			AudioCacheMap cache = AudioCacheService.getCache(CACHE_FILE);
			if (cache != null) {
				cache.setProgress(resumeKey, resumePosition);
			}
		}
		releasePlayer();
		setState(PlaybackState.Stopped);
		sendNowPlayingText();
		stopForeground(true);
		// The service ends only after the final state and text broadcasts have been sent.
		stopSelf();
	}

	private void releasePlayer() {
		if (player != null) {
			player.release();
			player = null;
		}
	}

	/**
	 * Every change is broadcast, even to the same state. Each move to Playing calls
	 * startForeground again with a freshly built notification holding the current text.
	 */
	private void setState(PlaybackState state) {
		this.state = state;
		if (playlist != null) {
			playlist.state = state;
		}
		Intent intent = broadcast(BROADCAST_STATE_CHANGED);
		intent.putExtra(EXTRA_STATE, state.name());
		intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
		broadcastManager.sendBroadcast(intent);
		if (state == PlaybackState.Playing) {
			startForeground(NOTIFICATION_ID, buildNotification());
		}
	}

	private void sendNowPlayingText() {
		Intent intent = broadcast(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
		intent.putExtra(EXTRA_NOW_PLAYING_TEXT, getNowPlayingText());
		broadcastManager.sendBroadcast(intent);
	}

	private static Intent broadcast(String action) {
		Intent intent = new Intent(action);
		// The default category is added to every broadcast this service sends.
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		return intent;
	}

	/** The notification shown while a track plays; a tap opens the audio screen. */
	private Notification buildNotification() {
		NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		// The channel is created only once, when it does not exist yet.
		if (Build.VERSION.SDK_INT >= 26 && manager.getNotificationChannel(CHANNEL_ID) == null) {
			manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
				getString(R.string.audio_service_channel_name), NotificationManager.IMPORTANCE_LOW));
		}
		Intent open = new Intent(this, Audio258148.class)
			.putExtra("fromNotification", true).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		// FLAG_IMMUTABLE exists only from API 23 on; older versions get no extra flag.
		int flags = Build.VERSION.SDK_INT >= 23 ? PendingIntent.FLAG_IMMUTABLE : 0;
		return new NotificationCompat.Builder(this, CHANNEL_ID)
			.setSmallIcon(android.R.drawable.ic_media_play)
			.setContentTitle(getString(R.string.app_name))
			.setContentText(getNowPlayingText())
			.setContentIntent(PendingIntent.getActivity(this, 0, open, flags | PendingIntent.FLAG_UPDATE_CURRENT))
			.setOngoing(true)
			.build();
	}
}
