/*
 * Shows an audio playlist in a RecyclerView with play, pause, previous, next, shuffle and repeat
 * controls. Playback runs in AudioService and offline copies in AudioCacheService, both bound in
 * onStart and unbound in onStop, while local broadcasts from those services and from
 * Audio258148_PlaylistManager update the seek bar, title, buttons and list rows. The playlist is
 * either built at once from four string-array resources or loaded, expanded and saved as a JSON
 * file by the playlist manager, which hands the result back through its static current playlist.
 * Shuffle and repeat choices live in a named SharedPreferences file and are copied into both the
 * activity's playlist and the service's playlist. Ringtone, notification and alarm actions pass
 * through a write-settings step and a storage-permission step, remembering a request code and list
 * position between the two.
 */
package net.mivorio.dev694783.app739145;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Acts as the click listener for the transport buttons and as both item-click and context-menu
 * listener for PlaylistAdapter, which is why refreshPlaylistAdapter passes this three times to the
 * adapter's constructor.
 */
public class Audio258148 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
// Static data
	private static boolean enabled = true;
	/**
	 * Static, so one checker serves every instance of this activity; isParentReachable asks it
	 * with the key "material".
	 */
	private static ParentChecker parentChecker = new ParentChecker();

// Internal object
	final class CacheSyncTask extends AsyncTask<Void, Void, Boolean>
	{
		/**
		 * Must be set before execute(), because doInBackground reads playlist, cacheService and
		 * audioService through it; cacheConnection sets it right after constructing the task.
		 */
		Audio258148 outerActivity;

		@Override
		protected Boolean doInBackground(Void... params)
		{
			// Becomes true whenever a flag or status is written, and that decides in onPostExecute
			// whether the list needs a redraw.
			boolean changed = false;
			// Without a playlist or a bound cache service there is nothing to reconcile, so the
			// task returns false and the list is left alone.
			if( outerActivity.playlist != null && outerActivity.cacheService != null )
			{
				String state = Environment.getExternalStorageState();
				boolean externalStorageAvailable = false;
				// A read-only mount still counts, because the checks below only test whether files
				// exist and never write to them.
				if( Environment.MEDIA_MOUNTED.equals( state ) || Environment.MEDIA_MOUNTED_READ_ONLY.equals( state ) )
				{
					externalStorageAvailable = true;
				}
				// Read once per run; it only gates whether QUEUED entries are pushed back into the
				// download queue.
				boolean online = ConnectionUtil.isOnline();
				// The first loop also corrects playing, streaming and paused marks against the
				// service, while the second loop, used when no audio service is bound, only syncs
				// the on-disk flags.
				if( outerActivity.audioService != null )
				{
					// When the service plays a different playlist, a placeholder item stands in
					// for the current track, and every later use pairs isItemCurrent with
					// serviceOnPlaylist, so no row of this list is treated as current.
					boolean serviceOnPlaylist = outerActivity.playlist.isSame( outerActivity.audioService.getPlaylist() );
					AudioItem currentItem = serviceOnPlaylist ? outerActivity.audioService.getCurrentItem() : AudioItem.empty();
					int n = outerActivity.playlist.size();
					// Checking isCancelled on each pass lets onStop end a long scan between items
					// rather than only after the last one.
					for( int i = 0; i < n && !isCancelled(); ++i )
					{
						AudioItem item = outerActivity.playlist.getItem( i );
						if( item != null )
						{
							String uri = item.uri;
							// Both URIs are normalized and compared ignoring case, so two
							// spellings that normalize to the same text but differ only in letter
							// case still mark the row as current.
							boolean isItemCurrent = currentItem != null && item.uri != null && currentItem.uri != null &&
													AudioItem.normalizeUri( item.uri ).equalsIgnoreCase( AudioItem.normalizeUri( currentItem.uri ) );
							// Only items that already have a cache entry are reconciled here; the
							// rest fall through to the current-item step below.
							if( outerActivity.cacheService.hasItem( uri ) )
							{
								CacheItem cacheItem = outerActivity.cacheService.getItem( uri );
								// An entry flagged as on disk is checked against the real file, so
								// a file deleted outside the app clears the flag and the row stops
								// showing it as available offline.
								if( cacheItem.onDisk )
								{
									// Is disk file deleted?
									boolean diskFileExists = externalStorageAvailable && outerActivity.cacheService != null
															 && cacheItem.fileName != null && cacheItem.fileName.length() > 0
															 && new File( outerActivity.cacheService.getFilePath( uri ) ).exists();
									if( !diskFileExists )
									{
										outerActivity.cacheService.setItemFlag( uri, false );
										changed = true;
									}
								}
								else if( cacheItem.status == CacheItem.Status.DOWNLOADED )
								{
									boolean diskFileExists = externalStorageAvailable && outerActivity.cacheService != null
															 && cacheItem.fileName != null && cacheItem.fileName.length() > 0
															 && new File( outerActivity.cacheService.getFilePath( uri ) ).exists();
									if( diskFileExists )
									{
										outerActivity.cacheService.setItemFlag( uri, true );
									}
									else
									{
										outerActivity.cacheService.setItemStatus( uri, CacheItem.Status.NONE );
									}
									changed = true;
								}
								CacheItem.Status status = cacheItem.status;
								// Queued downloads are restarted only while online and only for
								// downloadable items that are not live streams, matching the
								// condition the context menu uses before it offers a download.
								if( online && status == CacheItem.Status.QUEUED )
								{
									// Automatically start queued downloads
									if( item.isDownloadable() && !item.type.isLiveStream() )
									{
										outerActivity.cacheService.queueDownload( item.uri );
									}
								}
								else if( (status == CacheItem.Status.PLAYING ||
										  status == CacheItem.Status.STREAMING) && (!serviceOnPlaylist || !isItemCurrent) )
								{
									// The status is playing/streaming but isn't the current item. Change it to stopped
									outerActivity.cacheService.setItemStatus( uri, CacheItem.Status.STOPPED );
									changed = true;
								}
							}
							// The current row's status is rewritten from the service: playing
							// gives STREAMING or PLAYING, paused gives PAUSED, and any other state
							// skips the write with continue, leaving changed as it was.
							if( serviceOnPlaylist && isItemCurrent )
							{
								// Update the state of the current item
								CacheItem.Status status;
								if( outerActivity.audioService.isPlaying() )
								{
									if( outerActivity.audioService.isStreaming() )
									{
										status = CacheItem.Status.STREAMING;
									}
									else
									{
										status = CacheItem.Status.PLAYING;
									}
								}
								else if( outerActivity.audioService.isPaused() )
								{
									status = CacheItem.Status.PAUSED;
								}
								else
								{
									continue;
								}
								outerActivity.cacheService.setItemStatus( uri, status );
								changed = true;
							}
						}
					}
				}
				else
				{
					// Same disk reconciliation as the branch above, without the playback-status
					// steps that need the audio service.
					int n = outerActivity.playlist.size();
					for( int i = 0; i < n && !isCancelled(); ++i )
					{
						AudioItem item = outerActivity.playlist.getItem( i );
						if( item != null )
						{
							String uri = item.uri;
							if( outerActivity.cacheService.hasItem( uri ) )
							{
								CacheItem cacheItem = outerActivity.cacheService.getItem( uri );
								if( cacheItem.onDisk )
								{
									// Is disk file deleted?
									boolean diskFileExists = externalStorageAvailable && outerActivity.cacheService != null
															 && cacheItem.fileName != null && cacheItem.fileName.length() > 0
															 && new File( outerActivity.cacheService.getFilePath( uri ) ).exists();
									if( !diskFileExists )
									{
										outerActivity.cacheService.setItemFlag( uri, false );
										changed = true;
									}
								}
								else if( cacheItem.status == CacheItem.Status.DOWNLOADED )
								{
									boolean diskFileExists = externalStorageAvailable && outerActivity.cacheService != null
															 && cacheItem.fileName != null && cacheItem.fileName.length() > 0
															 && new File( outerActivity.cacheService.getFilePath( uri ) ).exists();
									if( diskFileExists )
									{
										outerActivity.cacheService.setItemFlag( uri, true );
									}
									else
									{
										outerActivity.cacheService.setItemStatus( uri, CacheItem.Status.NONE );
									}
									changed = true;
								}
							}
						}
					}
				}
			}
			return changed;
		}

		@Override
		protected void onPostExecute(Boolean result)
		{
			// A cancelled task's result is dropped, so a scan stopped in onStop never touches
			// views afterwards.
			if( !isCancelled() )
			{
				if( result )
				{
					if( outerActivity.recyclerView != null )
					{
						RecyclerView.Adapter adapter = outerActivity.recyclerView.getAdapter();
						if( adapter != null )
						{
							// Only update the view if some cache files changed
							adapter.notifyDataSetChanged();
						}
					}
				}
			}
		}

		@Override
		protected void onCancelled()
		{
		}
	}

	/**
	 * Handles the audio service's broadcasts; all of them are ignored unless the service is
	 * playing this activity's playlist, so events for another playlist never change this screen.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();
			if( !isServiceOnPlaylist() )
			{
				return;
			}
			if( "net.mivorio.dev694783.app739145.broadcast.STATE_CHANGED".equals( action ) )
			{
				String stateName = intent.getStringExtra( "net.mivorio.dev694783.app739145.extra.STATE" );
				// The extra must hold the exact name of a PlaybackState constant, since
				// Enum.valueOf throws for a null or unknown name.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf( stateName );
				switch( state )
				{
				// While a track is preparing, the pause button is shown, any blinking of the time
				// field stops, and progress and time reset to zero until the Playing state
				// arrives.
				case Preparing:
					if( audioService != null )
					{
						setTrackTitle( audioService.getNowPlayingText() );
					}
					updatePlayPauseButtons( true );
					stopProgressUpdates();
					if( seekBar != null )
					{
						seekBar.setProgress( 0 );
					}
					setCurrentTime( "0:00" );
					break;
				case Stopped:
					// onStop clears seekBar, so it is looked up again here before it is reset.
					if( seekBar == null )
					{
						seekBar = (SeekBar)findViewById( R.id.seekbar );
					}
					if( seekBar != null )
					{
						seekBar.setProgress( 0 );
					}
					setCurrentTime( "0:00" );
					updatePlayPauseButtons( false );
					stopProgressUpdates();
					// The title is cleared only when it shows something other than the "no track"
					// text, so that text survives a stop.
					if( statusText != null && !statusText.equals( getString( R.string.no_track ) ) )
					{
						setTrackTitle( "" );
					}
					break;
				case Playing:
					// refreshPlaybackUi sets the seek bar's maximum and position and schedules
					// progressUpdater; stopProgressUpdates then stops the blinker that a pause may
					// have started and makes the time field visible again.
					refreshPlaybackUi();
					updatePlayPauseButtons( true );
					stopProgressUpdates();
					break;
				case Paused:
					updatePlayPauseButtons( false );
					// On pause the play button comes back and the current-time field starts
					// blinking until playback resumes or stops.
					startBlinker();
					break;
				default:
					break;
				}
				// Every state change redraws the whole list so each row can show its current
				// playback mark.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if( adapter != null )
				{
					// Reflect playback state change in list
					adapter.notifyDataSetChanged();
				}
			}
			else if( "net.mivorio.dev694783.app739145.broadcast.POSITION_CHANGED".equals( action ) )
			{
				if( seekBar != null )
				{
					// The position uses the same units as the seek bar's maximum, which
					// refreshPlaybackUi takes from getDuration, and TimeFormat turns it into the
					// time text.
					int seekPosition = intent.getIntExtra( "net.mivorio.dev694783.app739145.extra.SEEK_POSITION", 0 );
					seekBar.setProgress( seekPosition );
					setCurrentTime( TimeFormat.format( seekPosition ) );
				}
			}
			else if( "net.mivorio.dev694783.app739145.broadcast.NOW_PLAYING_TEXT_CHANGED".equals( action ) )
			{
				String nowPlayingText = intent.getStringExtra( "net.mivorio.dev694783.app739145.extra.NOW_PLAYING_TEXT" );
				// An empty or missing text shows the "no track" string; otherwise, while the
				// service is stopped and the title shows anything but that string (including an
				// empty title left by the Stopped case), the new text is replaced by an empty
				// title.
				if( nowPlayingText == null || nowPlayingText.length() == 0 )
				{
					nowPlayingText = getString( R.string.no_track );
				}
				else if( audioService != null )
				{
					if( audioService.getState() == AudioService.PlaybackState.Stopped )
					{
						if( statusText != null && !statusText.equals( getString( R.string.no_track ) ) )
						{
							nowPlayingText = "";
						}
					}
				}
				setTrackTitle( nowPlayingText );
			}
			else if( "net.mivorio.dev694783.app739145.broadcast.TRACK_CHANGED".equals( action ) )
			{
			}
			else if( "net.mivorio.dev694783.app739145.broadcast.ERROR".equals( action ) )
			{
				String errorMessage = intent.getStringExtra( "net.mivorio.dev694783.app739145.extra.ERROR_MESSAGE" );
				// Only a non-null error message replaces the title; the rest of the UI keeps its
				// last state.
				if( errorMessage != null )
				{
					setTrackTitle( errorMessage );
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if( "net.mivorio.dev694783.app739145.SetRingtoneService.RINGTONE_SET".equals( action ) )
			{
			}
			else if( "net.mivorio.dev694783.app739145.SetRingtoneService.ERROR".equals( action ) )
			{
			}
		}
	}

	/**
	 * Receives the playlist manager's replies; the playlist itself does not travel in the intent
	 * but is read from Audio258148_PlaylistManager.getCurrentPlaylist().
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if( "net.mivorio.dev694783.app739145.Audio258148.PlaylistManager.broadcast.PLAYLIST_LOADED".equals( action ) )
			{
				// Worked out before playlist is replaced, against the old playlist: no service
				// gives false, a service without a playlist gives true, a service on this playlist
				// gives true, and a service on another playlist gives false.
				boolean serviceHasPlaylist = true;
				if( audioService == null || (audioService.getPlaylist() != null &&
											 !audioService.getPlaylist().isSame( playlist )) )
				{
					serviceHasPlaylist = false;
				}
				// Modes come from the preferences file, so the user's stored shuffle and repeat
				// choices override whatever the loaded file carried.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Audio258148_PlaylistManager.getCurrentPlaylist();
				if( loadedPlaylist != null )
				{
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// syncServicePlaylist may keep the service's current track on the new list,
					// and the explicit setPlaylist below hands the list over whenever the service
					// was free or already on this playlist.
					syncServicePlaylist( playlist );
					// Update the UI
					refreshPlaylistAdapter();
					updateShuffleIndicator( getShuffleMode() );
					updateRepeatIndicator( getRepeatMode() );
					// Saving right after loading writes the restored modes back into the playlist
					// file.
					savePlaylist();
					if( serviceHasPlaylist )
					{
						audioService.setPlaylist( playlist );
						audioService.startPosition = 0;
					}
					refreshPlaybackUi();
					// A paused service on this playlist keeps the time field blinking after the
					// reload.
					if( audioService != null && isServiceOnPlaylist() &&
						audioService.getState() == AudioService.PlaybackState.Paused )
					{
						startBlinker();
					}
				}
			}
			else if( "net.mivorio.dev694783.app739145.Audio258148.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals( action ) )
			{
				// The saved playlist could not be loaded, so create a new one
				expandPlaylist();
			}
			else if( "net.mivorio.dev694783.app739145.Audio258148.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals( action ) )
			{
				// Same handover as a load, except nothing is saved here because the expand request
				// already asks the manager to save afterwards; the busy indicator stops even if no
				// playlist came back.
				boolean serviceHasPlaylist = true;
				if( audioService == null || (audioService.getPlaylist() != null &&
											 !audioService.getPlaylist().isSame( playlist )) )
				{
					serviceHasPlaylist = false;
				}
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Audio258148_PlaylistManager.getCurrentPlaylist();
				if( loadedPlaylist != null )
				{
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist( playlist );
					// Update the UI
					refreshPlaylistAdapter();
					updateShuffleIndicator( getShuffleMode() );
					updateRepeatIndicator( getRepeatMode() );
					if( serviceHasPlaylist )
					{
						audioService.setPlaylist( playlist );
						audioService.startPosition = 0;
					}
				}
				// Turn off the busy indicator
				stopRefreshAnimation();
			}
			else if( "net.mivorio.dev694783.app739145.Audio258148.PlaylistManager.broadcast.PLAYLIST_SAVED".equals( action ) )
			{
			}
			else if( "net.mivorio.dev694783.app739145.Audio258148.PlaylistManager.broadcast.ERROR".equals( action ) )
			{
				// This local variable hides the statusText field; it carries the name of a
				// PlaylistStatus, and Enum.valueOf throws if that name is unknown.
				String statusText = intent.getStringExtra( "net.mivorio.dev694783.app739145.PlaylistManager.extra.STATUS" );
				if( statusText != null )
				{
					PlaylistStatus status = PlaylistStatus.valueOf( statusText );
					switch( status )
					{
					case ERROR_SAVING:
					case ERROR_LOADING:
						break;
					// Only an expand failure stops the refresh animation, since expandPlaylist is
					// the only request that starts it.
					case ERROR_EXPANDING:
						stopRefreshAnimation();
						break;
					default:
						break;
					}
				}
			}
		}
	}

// View items
	private ImageButton playButton;
	private ImageButton pauseButton;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	/**
	 * True when the refresh animation was asked for before the refresh menu item existed;
	 * onCreateOptionsMenu starts it then, and it is kept in the saved instance state.
	 */
	private boolean startProgress;
	/**
	 * Decides whether onCreateOptionsMenu keeps or removes the refresh item; it is set when the
	 * playlist can be expanded and restored across recreation.
	 */
	private boolean needRefreshAction;
	/**
	 * Chooses between loading the playlist through the manager and building it from resources in
	 * onCreate, and decides whether onRestart and onStop talk to the manager at all.
	 */
	private boolean playlistExpandable;
	/**
	 * Null whenever the refresh item was removed or the menu is not built yet, which makes
	 * startRefreshAnimation defer instead.
	 */
	private MenuItem refreshMenuItem;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private LocalBroadcastManager broadcastManager;
	private AudioServiceReceiver audioReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;

// Internal data
	int themeId = -1;
	/**
	 * Holds 1, 2 or 3 for ringtone, notification or alarm while a permission step is pending, and
	 * -1 otherwise.
	 */
	private int permissionRequestCode = -1;
	/**
	 * Holds the playlist position passed to requestStoragePermission; -1 when none is pending.
	 */
	private int permissionPosition = -1;
	/**
	 * One Toast is reused by showToast, so a new message replaces the one on screen instead of
	 * queueing behind it.
	 */
	private Toast toast = null;
	private int toolbarColor;
	/**
	 * Replaced by applyThemeColors when the toolbar theme attribute resolves or a color is passed
	 * in; it tints the buttons, title and times, and the active shuffle and repeat indicators.
	 */
	private int themeColor = 0xdfffffff;
	private int secondaryColor = 0xdfffffff;
	/**
	 * Mirrors the title text set through setTrackTitle, even when the view is missing; it is saved
	 * across recreation and compared with the "no track" string to decide whether a title may be
	 * overwritten.
	 */
	private String statusText;
	/**
	 * When true, playback starts at track 0 once the service connects or the adapter refreshes;
	 * onCreate clears it, and both of those paths clear it again after acting.
	 */
	private boolean resumePending;
	private boolean configChanging;

	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * serviceBound is set by the connection callback, while serviceBindRequested stops onStart
	 * from binding twice before that callback arrives; onStop resets both.
	 */
	private boolean serviceBound = false;
	private boolean serviceBindRequested = false;
	/**
	 * True while the track info dialog is meant to be visible; it is saved across recreation and
	 * cleared by the dialog's OK button or by cancelling it.
	 */
	boolean showingTrackInfo;

	private boolean allowRingtone = true;           // If "true", display "Use as ringtone"
	private boolean allowNotificationSound = true;  // If "true", display "Use as notification sound"
	private boolean allowAlarmSound = true;         // If "true", display "Use as alarm sound"
	private boolean allowShare = true;              // If "true", display "Share"
	private boolean showShareAction = true;         // If "true", show the share action in the Action Bar

	/**
	 * Flipped on every blinker tick to alternate the current-time field between visible and
	 * invisible.
	 */
	private boolean blinkState = false;
	/**
	 * Created with the activity, so posts run on the UI thread; fetch callbacks use it to touch
	 * dialogs and fields.
	 */
	private final Handler handler = new Handler();

// Data for track info dialog
	private View trackInfoView;
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * The item whose info is being fetched while dialog 3 is up; it is parcelled on save so a
	 * recreated activity can start the fetch again.
	 */
	AudioItem pendingItem;
	/**
	 * Cancelled when the progress dialog is cancelled or the activity is destroyed; showTrackInfo
	 * clears it once a result arrives.
	 */
	TrackInfoTask pendingTask;
	/**
	 * URI of the last live stream whose info fetch came back empty; isNewHtml compares against it
	 * so that stream's info is not fetched again. It is volatile because showTrackInfo may be
	 * entered from a task callback.
	 */
	volatile String lastBadHtml;

	private int lastRotation = -1;
	/**
	 * Track index from the launching intent's "AutoPlayTrack" extra, or -1; it plays once, either
	 * on service connection or on the first adapter refresh with a bound service, and is then
	 * reset.
	 */
	private int autoPlayTrack = -1;
	private Playlist playlist;
	private AudioService audioService;
	private ServiceConnection audioConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder)
		{
			// The service is reached through the binder's serviceRef, and the code below still
			// checks audioService for null before using it.
			audioService = (AudioService)((ServiceBinder)binder).serviceRef.get();
			serviceBound = true;
			refreshPlaybackUi();
			if( audioService != null && isServiceOnPlaylist() &&
				audioService.getState() == AudioService.PlaybackState.Paused )
			{
				startBlinker();  // To "blink" the current time field
			}
			// Three cases: a service without a playlist is given this one; a service already on an
			// equal playlist has its instance adopted so the activity and service share one
			// object; a service on another playlist is left alone and the UI keeps showing no
			// track.
			if( playlist != null && audioService != null )
			{
				Playlist servicePlaylist = audioService.getPlaylist();
				if( servicePlaylist == null || servicePlaylist.size() == 0 )
				{
					// The service doesn't have a playlist, so send it one
					audioService.setPlaylist( playlist );
					audioService.startPosition = 0;
					audioService.setAutoResume( false );
				}
				else if( playlist.isSame( servicePlaylist ) )
				{
					playlist = servicePlaylist;
					audioService.startPosition = 0;
					audioService.setAutoResume( false );
					PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
					if( adapter != null )
					{
						adapter.setPlaylist( servicePlaylist );
					}
				}
				// A pending auto-play takes priority over resumePending, and both are cleared so
				// neither repeats on a later reconnect.
				if( autoPlayTrack >= 0 )
				{
					playTrack( autoPlayTrack );
					autoPlayTrack = -1; // Only auto-play once
					resumePending = false;
				}
				else if( resumePending )
				{
					playTrack( 0 );
					resumePending = false;
				}
			}
			updateShuffleIndicator( getShuffleMode() );
			updateRepeatIndicator( getRepeatMode() );
		}

		@Override
		public void onServiceDisconnected(ComponentName className)
		{
			// Only the flag changes; audioService keeps its last reference.
			serviceBound = false;
		}
	};
	private AudioCacheService cacheService;
	private boolean cacheBound;
	private AudioCacheApi pendingCacheLoader;
	private CacheSyncTask cacheTask;
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder)
		{
			// After binding, the service is moved onto the general cache file, and any
			// activity-specific cache file is then merged into it.
			cacheService = (AudioCacheService)((ServiceBinder)binder).serviceRef.get();
			cacheBound = true;
			AudioCacheService service = cacheService;
			String generalCacheFilename = "audio_cache.dat";
			if( generalCacheFilename.length() > 0 )
			{
				if( service.cache != null )
				{
					// If another cache file is loaded, it is registered and saved under its own
					// name before switching to the general file; a service with no file name yet
					// is switched directly.
					if( !generalCacheFilename.equals( service.currentFile ) )
					{
						if( service.currentFile == null || service.currentFile.length() <= 0 )
						{
							service.setCurrentCache( generalCacheFilename, true );
						}
						else
						{
							// Merge the current cache into the general cache
							AudioCacheService.registerCache( service.currentFile, service.cache );
							service.saveCache( service.currentFile );
							service.setCurrentCache( generalCacheFilename, false );
						}
					}
				}
				else
				{
					// Load the general cache
					service.setCurrentCache( generalCacheFilename, false );
				}
			}
			String cacheFilename = "Audio258148_cache.dat";
			// The activity-specific cache is merged and deleted by AudioCacheLoader unless the
			// service reports that file as not found or it is already the current file.
			if( cacheFilename.length() > 0 && !AudioCacheService.isNotFound( service, cacheFilename )
				&& !cacheFilename.equals( service.currentFile ) )
			{
				// Merge the activity-specific cache
				Intent intent = new Intent( service, AudioCacheLoader.class );
				intent.putExtra( "net.mivorio.dev694783.app739145.extra.FILENAME", cacheFilename );
				intent.putExtra( "net.mivorio.dev694783.app739145.extra.MERGE_AND_DELETE", true );
				service.startService( intent );
			}
			// A new sync task is started on every connection because onStop cancels and drops the
			// previous one.
			cacheTask = new CacheSyncTask();
			cacheTask.outerActivity = Audio258148.this;
			cacheTask.execute();
		}

		@Override
		public void onServiceDisconnected(ComponentName className)
		{
			cacheBound = false;
			pendingCacheLoader = null;
		}
	};

	/**
	 * Each tick toggles the current-time field's visibility; startBlinker schedules it and
	 * stopProgressUpdates removes it and makes the field visible again.
	 */
	private Blinker blinker = new Blinker( new Runnable()
	{
		@Override
		public void run()
		{
			if( currentTimeView != null )
			{
				currentTimeView.setVisibility( blinkState ? View.VISIBLE : View.INVISIBLE );
				blinkState = !blinkState;
			}
		}
	}
	);

	/**
	 * Polls the service once a second and reschedules itself only while the service reports
	 * playing, so the loop ends by itself after a pause or stop.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			if( audioService != null )
			{
				if( seekBar != null )
				{
					int position = audioService.getCurrentPosition();
					// A position of -1 means the service has none yet, so the time reads 0:00.
					if( position != -1 )
					{
						seekBar.setProgress( position );
						setCurrentTime( TimeFormat.format( position ) );
					}
					else
					{
						seekBar.setProgress( position );
						setCurrentTime( "0:00" );
					}
					if( audioService.isPlaying() )
					{
						// Schedule the next update
						seekBar.postDelayed( progressUpdater, 1000L );
					}
				}
			}
		}
	};

// Methods
	@Override
	public final void onItemClick(int position)
	{
		// A negative position means no row, such as RecyclerView's no-position value, so the click
		// is ignored.
		if( position < 0 )
		{
			return;
		}
		playTrack( position );
		getEventName();
		getActivityTitleForAnalytics();
	}

	@Override
	public final void onItemContextMenu(ContextMenu menu, int position)
	{
		// The group id encodes the action and the item id the row position, and
		// onContextItemSelected decodes both: 6 is track info, 14 to 17 play, resume, pause and
		// stop, 11, 12, 13 and 19 the offline actions, 18 reset, and 1 to 4 the sound and share
		// actions.
		if( playlist != null && playlist.isValidIndex( position ) )
		{
			AudioItem item = playlist.getItem( position );
			if( item != null )
			{
				menu.setHeaderTitle( item.title );
				menu.add( 6, position, 0, R.string.audio_context_menu_track_info );
				// Groups 11-19: only the playback and offline actions that apply to this item now
				boolean current = isServiceOnPlaylist() && playlist.isCurrentIndex( position );
				if( current && audioService.isPlaying() )
				{
					menu.add( 16, position, 0, R.string.audio_context_menu_pause );
				}
				else if( current && audioService.isPaused() )
				{
					menu.add( 15, position, 0, R.string.audio_context_menu_resume );
				}
				else
				{
					menu.add( 14, position, 0, R.string.audio_context_menu_play );
				}
				if( current && !audioService.isStopped() )
				{
					menu.add( 17, position, 0, R.string.audio_context_menu_stop );
				}
				// Offline actions appear only for downloadable, non-live items while the cache
				// service is bound: queued or downloading offers Cancel, an item already cached
				// offers Delete, and anything else offers Play offline and Download.
				if( cacheService != null && item.isDownloadable() && !item.type.isLiveStream() )
				{
					CacheItem.Status cacheStatus = cacheService.hasItem( item.uri ) ? cacheService.getItem( item.uri ).status : CacheItem.Status.NONE;
					if( cacheStatus == CacheItem.Status.QUEUED || cacheStatus == CacheItem.Status.DOWNLOADING )
					{
						menu.add( 13, position, 0, R.string.audio_context_menu_cancel_download );
					}
					else if( cacheService.isInCache( item.uri ) )
					{
						menu.add( 19, position, 0, R.string.audio_context_menu_delete_offline );
					}
					else
					{
						menu.add( 11, position, 0, R.string.audio_context_menu_play_offline );
						menu.add( 12, position, 0, R.string.audio_context_menu_download );
					}
				}
				if( cacheService != null && !item.type.isLiveStream() )
				{
					menu.add( 18, position, 0, R.string.audio_context_menu_reset );
				}
			}
			else
			{
				// With no item at the position, the header is generic but the sound and share
				// entries below are still added.
				menu.setHeaderTitle( R.string.audio_context_menu_title );
			}
			// Ringtone needs telephony, and hasTelephony also answers true when no
			// TelephonyManager is available.
			if( allowRingtone && hasTelephony() )
			{
				menu.add( 1, position, 0, R.string.audio_context_menu_ringtone );
			}
			if( allowNotificationSound )
			{
				menu.add( 2, position, 0, R.string.audio_context_menu_notification_sound );
			}
			if( allowAlarmSound )
			{
				menu.add( 3, position, 0, R.string.audio_context_menu_alarm_sound );
			}
			if( allowShare )
			{
				menu.add( 4, position, 0, R.string.audio_context_menu_share );
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString( R.string.Audio258148_activity_title );
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray( R.array.activity_000_classes );
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected boolean isParentReachable()
	{
		// Delegates to the shared static checker, which is given this activity and the key
		// "material".
		return parentChecker.isReachable( this, "material" );
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// 50: returning from the write settings screen
		if( requestCode == 50 )
		{
			if( canWriteSettings() )
			{
				if( permissionRequestCode != -1 && permissionPosition != -1 )
				{
					requestStoragePermission( permissionRequestCode, permissionPosition );
				}
			}
			else
			{
				permissionRequestCode = -1;
				permissionPosition = -1;
			}
		}
		super.onActivityResult( requestCode, resultCode, data );
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	public void onClick(View view)
	{
		if( view == null )
		{
			return;
		}
		int id = view.getId();
		if( id == R.id.play )
		{
			if( audioService != null )
			{
				// The service is given this playlist and a play intent with the playlist's current
				// index, or 0 when there is no playlist.
				audioService.setPlaylist( playlist );
				audioService.startPosition = 0;
				Intent intent = new Intent( audioService.getPlayAction(), null, this, audioService.getClass() );
				int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
				intent.putExtra( "net.mivorio.dev694783.app739145.extra.TRACK_INDEX", trackIndex );
				intent.putExtra( "net.mivorio.dev694783.app739145.extra.PLAYER_TYPE", 0 );
				startService( intent );
				getEventName();
				getActivityTitleForAnalytics();
			}
		}
		else if( id == R.id.pause )
		{
			if( audioService != null )
			{
				Intent intent = new Intent( audioService.getPauseAction(), null, this, audioService.getClass() );
				startService( intent );
			}
		}
		else if( id == R.id.stop )
		{
			if( audioService != null )
			{
				Intent intent = new Intent( audioService.getStopAction(), null, this, audioService.getClass() );
				startService( intent );
			}
		}
		else if( id == R.id.prev )
		{
			if( isServiceOnPlaylist() )
			{
				Intent intent = new Intent( audioService.getPrevAction(), null, this, audioService.getClass() );
				startService( intent );
			}
			else if( playlist != null )
			{
				playlist.previous();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if( adapter != null )
				{
					adapter.notifyDataSetChanged();
				}
			}
			else
			{
				Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
			}
		}
		else if( id == R.id.next )
		{
			if( isServiceOnPlaylist() )
			{
				Intent intent = new Intent( audioService.getNextAction(), null, this, audioService.getClass() );
				startService( intent );
			}
			else if( playlist != null )
			{
				playlist.next( Playlist.AdvanceType.MANUAL );
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if( adapter != null )
				{
					adapter.notifyDataSetChanged();
				}
			}
			else
			{
				Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
			}
		}
		else if( id == R.id.indicator_shuffle )
		{
			// The shuffle button toggles between SEQUENTIAL and SHUFFLE and shows a toast for the
			// new mode.
			if( getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL )
			{
				setPlaylistMode( Playlist.ShuffleMode.SHUFFLE, getString( R.string.audio_shuffle_is_on ) );
			}
			else
			{
				setPlaylistMode( Playlist.ShuffleMode.SEQUENTIAL, getString( R.string.audio_shuffle_is_off ) );
			}
		}
		else if( id == R.id.indicator_repeat )
		{
			// The repeat button cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
			Playlist.RepeatMode repeatMode = getRepeatMode();
			switch( repeatMode )
			{
			case OFF:
				setRepeatMode( Playlist.RepeatMode.ONE_TRACK, getString( R.string.repeating_current_song ) );
				break;
			case ONE_TRACK:
				setRepeatMode( Playlist.RepeatMode.ALL_TRACKS, getString( R.string.repeating_all_songs ) );
				break;
			case ALL_TRACKS:
				setRepeatMode( Playlist.RepeatMode.OFF, getString( R.string.repeat_is_off ) );
				break;
			default:
				break;
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// The item id holds the row position set in onItemContextMenu; -1 marks an item this
		// activity did not create, so the base class handles it.
		int position = item.getItemId();
		if( position == -1 )
		{
			return super.onContextItemSelected( item );
		}
		switch( item.getGroupId() )
		{
		case 1: // Set ringtone
		{
			// A disabled option breaks out of the switch to the final return true, so the
			// selection still counts as handled.
			if( !allowRingtone )
			{
				break;
			}
			// With the write-settings grant already present the flow moves straight to the storage
			// check; otherwise the settings screen comes first and onActivityResult picks the flow
			// up again.
			if( canWriteSettings() )
			{
				requestStoragePermission( 1, position );
			}
			else
			{
				requestWriteSettingsPermission( 1, position );
			}
			return true;
		}
		case 2: // Notification sound
		{
			if( !allowNotificationSound )
			{
				break;
			}
			if( canWriteSettings() )
			{
				requestStoragePermission( 2, position );
			}
			else
			{
				requestWriteSettingsPermission( 2, position );
			}
			return true;
		}
		case 3: // Alarm sound
		{
			if( !allowAlarmSound )
			{
				break;
			}
			if( canWriteSettings() )
			{
				requestStoragePermission( 3, position );
			}
			else
			{
				requestWriteSettingsPermission( 3, position );
			}
			return true;
		}
		case 4: // Share
		{
			if( !allowShare )
			{
				break;
			}
			Intent intent = null;
			if( playlist != null )
			{
				AudioItem audioItem = playlist.getItem( position );
				if( audioItem != null )
				{
					String text = formatNowPlaying( audioItem );
					// An empty text falls back to "listening to" plus the content label for
					// themeId, so a message is still sent.
					if( text.length() == 0 )
					{
						// Make a text message anyway
						String audioType = ContentLabels.getLabel( this, themeId );
						text = getString( R.string.listening_to, audioType );
					}
					intent = new Intent( Intent.ACTION_SEND );
					intent.setType( "text/plain" );
					intent.putExtra( Intent.EXTRA_TEXT, text );
				}
				else
				{
					Toast.makeText( this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG ).show();
				}
			}
			else
			{
				Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
			}
			if( intent != null )
			{
				startActivity( intent );
				return true;
			}
			break;
		}
		case 6: // Track info
		{
			if( playlist != null )
			{
				AudioItem audioItem = playlist.getItem( position );
				if( audioItem != null )
				{
					// pendingItem must be set before showDialog(3), because onPrepareDialog for
					// that dialog reads it to start the fetch.
					pendingItem = audioItem;
					showDialog( 3 );
				}
			}
			return true;
		}
		case 11: // Play offline
		{
			if( playlist != null )
			{
				AudioItem audioItem = playlist.getItem( position );
				if( audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream() )
				{
					// Set up a pending intent
					int pendingIntentId = RequestCodes.next();
					String itemTitle = audioItem.title;
					Intent playIntent = new Intent( "net.mivorio.dev694783.app739145.audio.action.PLAY", null, this, AudioService.class );
					playIntent.putExtra( "net.mivorio.dev694783.app739145.extra.TRACK_INDEX", position );
					playIntent.putExtra( "net.mivorio.dev694783.app739145.extra.PLAYER_TYPE", 0 );
					playIntent.putExtra( "net.mivorio.dev694783.app739145.extra.PLAYLIST_ID", playlist.id );
					playIntent.putExtra( "net.mivorio.dev694783.app739145.extra.PLAYLIST_MANAGER_PREFIX", Audio258148_PlaylistManager.getActionPrefix() );
					if( itemTitle != null && !itemTitle.isEmpty() )
					{
						playIntent.putExtra( "net.mivorio.dev694783.app739145.extra.TITLE", itemTitle );
					}
					Intent loadPlaylistIntent = Audio258148_PlaylistManager.createLoadIntent( this, "Audio258148_playlist.json" );
					playIntent.putExtra( "net.mivorio.dev694783.app739145.extra.PLAYLIST_LOAD_INTENT",
											PendingIntent.getService( this, RequestCodes.next(), loadPlaylistIntent, PendingIntent.FLAG_IMMUTABLE ) );
					PendingIntent autoplayIntent = PendingIntent.getService( this, pendingIntentId, playIntent, PendingIntent.FLAG_IMMUTABLE );
					if( autoplayIntent != null )
					{
						// A bound cache service is called directly; otherwise the same download is
						// started through an intent with the URI, autoplay flag and autoplay
						// PendingIntent.
						if( cacheService != null )
						{
							cacheService.download( audioItem.uri, false, true, autoplayIntent );
						}
						else
						{
							Intent intent = new Intent( "net.mivorio.dev694783.app739145.AudioCache.action.DOWNLOAD", null,
														getApplicationContext(), AudioCacheService.class );
							intent.putExtra( "net.mivorio.dev694783.app739145.extra.FROM_URI", audioItem.uri );
							intent.putExtra( "net.mivorio.dev694783.app739145.extra.AUTOPLAY", true );
							intent.putExtra( "net.mivorio.dev694783.app739145.extra.AUTOPLAY_INTENT", autoplayIntent );
							startService( intent );
						}
						getEventName();
						getActivityTitleForAnalytics();
					}
					else
					{
						Toast.makeText( this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG ).show();
					}
				}
			}
			return true;
		}
		case 12: // Download
		{
			if( playlist != null )
			{
				AudioItem audioItem = playlist.getItem( position );
				if( audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream() )
				{
					if( cacheService != null )
					{
						cacheService.queueDownload( audioItem.uri );
					}
					else
					{
						Intent intent = new Intent( "net.mivorio.dev694783.app739145.AudioCache.action.DOWNLOAD", null,
													getApplicationContext(), AudioCacheService.class );
						intent.putExtra( "net.mivorio.dev694783.app739145.extra.FROM_URI", audioItem.uri );
						intent.putExtra( "net.mivorio.dev694783.app739145.extra.AUTOPLAY", false );
						startService( intent );
					}
				}
			}
			return true;
		}
		case 13: // Cancel download
		{
			if( playlist != null && cacheService != null )
			{
				AudioItem audioItem = playlist.getItem( position );
				if( audioItem != null )
				{
					AudioCacheService service = cacheService;
					String uri = audioItem.uri;
					if( service.cache != null && uri != null && uri.length() > 0 )
					{
						// Cancel is sent to FileDownloader only for QUEUED or DOWNLOADING entries,
						// with a timestamp and the service's current cache file name.
						CacheItem.Status status = service.cache.getStatus( uri );
						if( status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING )
						{
							Intent intent = new Intent( "net.mivorio.dev694783.app739145.FileDownloader.action.CANCEL", null,
														service.getApplicationContext(), FileDownloader.class );
							intent.putExtra( "net.mivorio.dev694783.app739145.extra.FROM_URI", uri );
							intent.putExtra( "net.mivorio.dev694783.app739145.extra.TIMESTAMP", System.currentTimeMillis() );
							intent.putExtra( "net.mivorio.dev694783.app739145.extra.AUDIO_CACHE_FILENAME", service.currentFile );
							service.startService( intent );
						}
					}
				}
			}
			return true;
		}
		// Play and Resume share one path, because playTrack sends a play intent for the row either
		// way.
		case 14:
		case 15:
		{
			playTrack( position );
			getEventName();
			getActivityTitleForAnalytics();
			return true;
		}
		case 16: // Pause
		{
			if( audioService != null && playlist != null )
			{
				boolean isServiceOnPlaylist = playlist.isSame( audioService.getPlaylist() );
				// Pause and Stop act only when the row is the current track of the playlist the
				// service is playing.
				if( isServiceOnPlaylist && playlist.isCurrentIndex( position ) )
				{
					audioService.startPosition = 0;
					audioService.setAutoResume( false );
					Intent intent = new Intent( audioService.getPauseAction(), null, this, audioService.getClass() );
					startService( intent );
				}
			}
			return true;
		}
		case 17: // Stop
		{
			if( audioService != null && playlist != null )
			{
				boolean isServiceOnPlaylist = playlist.isSame( audioService.getPlaylist() );
				if( isServiceOnPlaylist && playlist.isCurrentIndex( position ) )
				{
					audioService.startPosition = 0;
					audioService.setAutoResume( false );
					Intent intent = new Intent( audioService.getStopAction(), null, this, audioService.getClass() );
					startService( intent );
				}
			}
			return true;
		}
		case 18: // Reset
		{
			if( audioService != null && playlist != null )
			{
				boolean isServiceOnPlaylist = playlist.isSame( audioService.getPlaylist() );
				boolean isListChanged = false;
				// Reset rewinds the service as well when the row is current; otherwise only the
				// stored progress, keyed by getItemKey, goes back to zero.
				if( isServiceOnPlaylist && playlist.isCurrentIndex( position ) )
				{
					audioService.startPosition = 0;
					audioService.setAutoResume( false );
					audioService.seekTo( 0 );
					if( cacheService != null )
					{
						// Set position back to start
						cacheService.setItemProgress( playlist.getItemKey( position ), 0 );
					}
					isListChanged = true;
				}
				else if( cacheService != null )
				{
					// Set position back to start
					cacheService.setItemProgress( playlist.getItemKey( position ), 0 );
					isListChanged = true;
				}
				if( isListChanged )
				{
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if( adapter != null )
					{
						adapter.notifyDataSetChanged();
					}
				}
			}
			return true;
		}
		case 19: // Delete offline
		{
			if( playlist != null )
			{
				AudioItem audioItem = playlist.getItem( position );
				if( audioItem != null )
				{
					if( cacheService != null )
					{
						cacheService.deleteCachedFile( audioItem.uri );
					}
					else
					{
						Intent intent = new Intent( "net.mivorio.dev694783.app739145.AudioCache.action.DELETE", null,
													getApplicationContext(), AudioCacheService.class );
						intent.putExtra( "net.mivorio.dev694783.app739145.extra.FROM_URI", audioItem.uri );
						startService( intent );
					}
				}
			}
			return true;
		}
		default:
			return super.onContextItemSelected( item );
		}
		return true;
	}

	@Override
	public void onCreate(Bundle icicle)
	{
		super.onCreate( icicle );
		broadcastManager = LocalBroadcastManager.getInstance( this );
		setToolbarTitle( R.string.Audio258148_activity_title );
		ViewStub stub = (ViewStub)findViewById( R.id.music_controls );
		if( stub != null )
		{
			// The stub inflates the controls layout, and NO_ID lets the inflated root keep its own
			// id so later lookups such as onToolbarSwatchReady can find it.
			stub.setLayoutResource( R.layout.music_controls );
			stub.setInflatedId( View.NO_ID );
			View stubView = stub.inflate();
			if( stubView == null )
			{
				stub.setVisibility( View.GONE );
			}
		}
		if( playButton == null )
		{
			playButton = (ImageButton)findViewById( R.id.play );
		}
		if( playButton != null )
		{
			playButton.setOnClickListener( this );
		}
		if( pauseButton == null )
		{
			pauseButton = (ImageButton)findViewById( R.id.pause );
		}
		if( pauseButton != null )
		{
			pauseButton.setOnClickListener( this );
		}
		ImageButton prevButton = (ImageButton)findViewById( R.id.prev );
		if( prevButton != null )
		{
			prevButton.setOnClickListener( this );
		}
		ImageButton nextButton = (ImageButton)findViewById( R.id.next );
		if( nextButton != null )
		{
			nextButton.setOnClickListener( this );
		}
		ImageButton shuffleButton = (ImageButton)findViewById( R.id.indicator_shuffle );
		if( shuffleButton != null )
		{
			shuffleButton.setOnClickListener( this );
		}
		ImageButton repeatButton = (ImageButton)findViewById( R.id.indicator_repeat );
		if( repeatButton != null )
		{
			repeatButton.setOnClickListener( this );
		}

		recyclerView = (RecyclerView)findViewById( R.id.recycler );
		// The recycler view is assumed to exist in audio_main, since it is used here without a
		// null check.
		recyclerView.setHasFixedSize( true );
		layoutManager = new LinearLayoutManager( this );
		recyclerView.setLayoutManager( layoutManager );

		if( themeId == -1 )
		{
			themeId = ContentLabels.getDefaultId( this );
		}
		boolean showingInfo = false;
		if( icicle != null )
		{
			// showingInfo also turns true when a track-info fetch was in progress, which turns off
			// the one-day freshness limit for the playlist load below.
			showingTrackInfo = showingInfo = icicle.getBoolean( "ShowingTrackInfo" );
			lastBadHtml = icicle.getString( "LastBad7Html" );
			pendingItem = (AudioItem)icicle.getParcelable( "GettingTrackInfo" );
			if( pendingItem != null )
			{
				showingInfo = true;
			}
			trackInfoTitle = icicle.getString( "TrackInfoTitle" );
			trackInfoAlbum = icicle.getString( "TrackInfoAlbum" );
			trackInfoArtist = icicle.getString( "TrackInfoArtist" );
			trackInfoYear = icicle.getString( "TrackInfoYear" );
			trackInfoShoutcast = icicle.getString( "TrackInfoShoutcast" );
			trackInfoDescription = icicle.getString( "TrackInfoDescription" );
			trackInfoScrollY = icicle.getInt( "TrackInfoScrollY", 0 );
			statusText = icicle.getString( "StatusText" );
			if( statusText != null )
			{
				setTrackTitle( statusText );
			}
			startProgress = icicle.getBoolean( "StartProgressWhenActionReady" );
			needRefreshAction = icicle.getBoolean( "NeedRefreshAction" );
			playlistExpandable = icicle.getBoolean( "PlaylistIsExpandable" );
		}
		Intent intent = getIntent();
		if( intent != null )
		{
			autoPlayTrack = intent.getIntExtra( "AutoPlayTrack", -1 );
		}
		resumePending = false;
		// If the manager is already loading or expanding, no second request is started; only the
		// flags and the busy animation are restored.
		boolean isLoadingOrExpanding = Audio258148_PlaylistManager.isLoadingOrExpanding( this );
		if( !isLoadingOrExpanding )
		{
			playlistExpandable = Playlist.isExpandable( this );
			if( playlistExpandable )
			{
				needRefreshAction = true;
				// Load the playlist, but not more than once per day
				long freshnessInterval = !showingTrackInfo && !showingInfo ? (24 * 60 * 60 * 1000) : 0L;
				startPlaylistLoad( freshnessInterval );
			}
			else
			{
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander( this );
				expander.path = "Audio258148/playlist_739145_694783_258148";
				expander.state = Playlist.PlaylistExpander.State.EXPANDING;
				// Read info from audio resources
				Resources resources = getResources();
				String[] tracks = resources.getStringArray( R.array.Audio258148_track_files );
				String[] titles = resources.getStringArray( R.array.Audio258148_track_titles );
				String[] descriptions = resources.getStringArray( R.array.Audio258148_track_descriptions );
				String[] trackTypes = resources.getStringArray( R.array.Audio258148_track_types );
				expander.items = null;
				expander.state = Playlist.PlaylistExpander.State.EXPANDING;
				expand:
				{
					// The four resource arrays must have equal lengths; for example three files
					// with two titles leave items null, and the playlist is built with no tracks.
					if( tracks != null && titles != null && descriptions != null && trackTypes != null &&
						tracks.length == titles.length && tracks.length == descriptions.length &&
						tracks.length == trackTypes.length )
					{
						expander.items = new ArrayList<>( tracks.length );
						for( int i = 0; i < tracks.length; ++i )
						{
							// A cancelled expander leaves the labelled block at once, skipping the
							// timestamp and the EXPANDED state.
							if( expander.state == Playlist.PlaylistExpander.State.CANCELLED )
							{
								break expand;
							}
							String uri = tracks[ i ];
							// Each track type string must name an AudioItem.TrackType constant, or
							// valueOf throws.
							AudioItem.TrackType trackType = AudioItem.TrackType.valueOf( trackTypes[ i ] );
							AudioItem.Builder builder = new AudioItem.Builder();
							builder.uri = uri;
							builder.title = titles[ i ];
							builder.description = descriptions[ i ];
							builder.type = trackType;
							AudioItem audioItem = builder.build();
							expander.items.add( audioItem );
						}
					}
					expander.timestamp = System.currentTimeMillis();
					expander.state = Playlist.PlaylistExpander.State.EXPANDED;
				}
				expander.loadMode = Playlist.LoadMode.AUTOMATIC;
				expander.shuffleMode = getShuffleMode();
				expander.repeatMode = getRepeatMode();
				expander.id = getClass().getName();
				playlist = expander.build();
				refreshPlaylistAdapter();
			}
		}
		else
		{
			if( icicle == null )
			{
				// On a first start with the manager busy, the flags are worked out here because
				// there is no saved state to restore them from.
				needRefreshAction = playlistExpandable = Playlist.isExpandable( this );
			}
			if( Audio258148_PlaylistManager.isExpanding( this ) )
			{
				startRefreshAnimation();
			}
		}
		// The hardware volume keys control the music stream while this screen is in front.
		setVolumeControlStream( AudioManager.STREAM_MUSIC );
		LinearLayout overlayLayout = (LinearLayout)findViewById( R.id.contentAdLayout );
		AdLoader.loadContentAd( this, overlayLayout );
		WindowManager wm = (WindowManager)getSystemService( WINDOW_SERVICE );
		Display display = wm.getDefaultDisplay();
		if( display != null )
		{
			lastRotation = display.getRotation();
		}
		// -1 tells applyThemeColors to take its colors from the toolbar theme attribute.
		applyThemeColors( -1 );
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog = null;
		switch( id )
		{
		case 2:
		{
			trackInfoView = LayoutInflater.from( this ).inflate( R.layout.audio_track_info, null );
			android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder( this );
			builder.setTitle( R.string.track_info_dialog_title );
			dialog = builder.setView( trackInfoView )
				   .setPositiveButton( android.R.string.ok, new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int whichButton)
				{
					showingTrackInfo = false;
				}
			}
				   )
				   .setOnCancelListener( new DialogInterface.OnCancelListener()
			{
				@Override
				public void onCancel(DialogInterface dialog)
				{
					showingTrackInfo = false;
				}
			}
				   )
				   .create();
			break;
		}
		case 3:
		{
			ProgressDialog progressDialog = new ProgressDialog( this );
			progressDialog.setMessage( getString( R.string.getting_track_info ) );
			progressDialog.setIndeterminate( true );
			progressDialog.setOnCancelListener( new DialogInterface.OnCancelListener()
			{
				@Override
				public void onCancel(DialogInterface dialog)
				{
					// Cancelling the wait cancels the fetch and removes the dialog, so the next
					// showDialog(3) builds a new one and starts a new fetch.
					if( pendingTask != null )
					{
						pendingTask.cancel( true );
						pendingTask = null;
						pendingItem = null;
						removeDialog( 3 );
					}
				}
			}
												);
			dialog = progressDialog;
			break;
		}
		default:
			dialog = super.onCreateDialog( id );
			break;
		}
		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate( R.menu.audio_list_options_menu, menu );
		// The share item is either pinned to the action bar with its own icon or removed from the
		// menu entirely.
		if( showShareAction )
		{
			MenuItem shareMenuItem = menu.findItem( R.id.share );

			if( shareMenuItem != null )
			{
				shareMenuItem.setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS );
				shareMenuItem.setIcon( R.drawable.ic_share_black_24dp );
			}
		}
		else
		{
			menu.removeItem( R.id.share );
		}
		// Show or hide the refresh action
		if( needRefreshAction )
		{
			refreshMenuItem = menu.findItem( R.id.refresh );
			if( startProgress )
			{
				startRefreshAnimation();
			}
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem( R.id.refresh );
		}
		return super.onCreateOptionsMenu( inflater, menu, false );
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		LinearLayout overlayLayout = (LinearLayout)findViewById( R.id.contentAdLayout );
		AdLoader.loadContentAd( this, overlayLayout );
	}

	@Override
	protected void onDestroy()
	{
		// Cancels an unfinished info fetch so its callback does not post dialog work after the
		// activity is gone.
		if( pendingTask != null )
		{
			pendingTask.cancel( true );
			pendingTask = null;
		}
		pendingItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = false;
		switch( item.getItemId() )
		{
		case R.id.goto_current_track:
		{
			Toast.makeText( this, R.string.no_current_track, Toast.LENGTH_LONG ).show();
			handled = true;
			break;
		}
		case R.id.refresh:
		{
			// The scroll position is saved before the playlist is rebuilt.
			savePlaybackState();
			expandPlaylist();
			getEventName();
			getActivityTitleForAnalytics();
			handled = true;
			break;
		}
		case R.id.repeat_mode_all:
			if( playlist != null )
			{
				setRepeatMode( Playlist.RepeatMode.ALL_TRACKS, null );
				handled = true;
			}
			break;
		case R.id.repeat_mode_off:
			if( playlist != null )
			{
				setRepeatMode( Playlist.RepeatMode.OFF, null );
				handled = true;
			}
			break;
		case R.id.repeat_mode_single:
			if( playlist != null )
			{
				setRepeatMode( Playlist.RepeatMode.ONE_TRACK, null );
				handled = true;
			}
			break;
		case R.id.share:
		{
			String text = "";
			// When the service has a prepared track, the text is "listening to" plus its
			// now-playing text, followed by the URI for remote items; otherwise the playlist's
			// current item is formatted, and failing both the content label is used.
			if( audioService != null && audioService.isPrepared() )
			{
				// Share the currently playing track or stream
				String trackTitle = audioService.getNowPlayingText();
				if( trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals( getString( R.string.no_track ) ) )
				{
					text = getString( R.string.listening_to, trackTitle );
				}
				AudioItem currentItem = audioService.getCurrentItem();
				if( currentItem != null && currentItem.isRemote() )
				{
					if( text.length() > 0 )
					{
						text += " ";
					}
					text += currentItem.uri;
				}
			}
			else if( playlist != null && playlist.getCurrentIndex() != -1 )
			{
				text = formatNowPlaying( playlist.getCurrentItem() );
			}
			if( text.length() == 0 )
			{
				// Make a text message anyway
				String audioType = ContentLabels.getLabel( this, themeId );
				text = getString( R.string.listening_to, audioType );
			}
			Intent intent = new Intent( Intent.ACTION_SEND );
			intent.setType( "text/plain" );
			intent.putExtra( Intent.EXTRA_TEXT, text );
			startActivity( intent );
			handled = true;
			break;
		}
		case R.id.shuffle_mode_off:
			setPlaylistMode( Playlist.ShuffleMode.SEQUENTIAL, null );
			break;
		case R.id.shuffle_mode_on:
			setPlaylistMode( Playlist.ShuffleMode.SHUFFLE, null );
			break;
		case R.id.stop:
		{
			if( audioService != null )
			{
				Intent intent = new Intent( audioService.getStopAction(), null, this, audioService.getClass() );
				startService( intent );
			}
			handled = true;
			break;
		}
		default:
			break;
		}
		return handled || super.onOptionsItemSelected( item );
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		// Stores the list scroll position, playlist state and current index in the activity's own
		// preferences.
		savePlaybackState();
		configChanging = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog( id, dialog );
		switch( id )
		{
		case 2: // Track info
		{
			// Nothing is filled in unless the dialog is meant to be showing and its view has been
			// inflated.
			if( !showingTrackInfo || trackInfoView == null )
			{
				return;
			}
			TextView textView = (TextView)trackInfoView.findViewById( R.id.title_text );
			if( textView != null )
			{
				textView.setText( trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
								  : getString( R.string.track_has_no_title ) );
			}

			View headerView = trackInfoView.findViewById( R.id.artist_heading );
			View lineView = trackInfoView.findViewById( R.id.artist_line );
			textView = (TextView)trackInfoView.findViewById( R.id.artist_text );
			// Each section's heading, divider and text are shown together when the value is
			// non-empty and hidden together otherwise; the artist, album and year sections follow
			// the same pattern.
			if( trackInfoArtist != null && trackInfoArtist.length() > 0 )
			{
				if( headerView != null )
				{
					headerView.setVisibility( View.VISIBLE );
				}
				if( lineView != null )
				{
					lineView.setVisibility( View.VISIBLE );
				}
				if( textView != null )
				{
					textView.setText( trackInfoArtist );
					textView.setVisibility( View.VISIBLE );
				}
			}
			else
			{
				if( headerView != null )
				{
					headerView.setVisibility( View.GONE );
				}
				if( lineView != null )
				{
					lineView.setVisibility( View.GONE );
				}
				if( textView != null )
				{
					textView.setVisibility( View.GONE );
				}
			}

			headerView = trackInfoView.findViewById( R.id.album_heading );
			lineView = trackInfoView.findViewById( R.id.album_line );
			textView = (TextView)trackInfoView.findViewById( R.id.album_text );
			if( trackInfoAlbum != null && trackInfoAlbum.length() > 0 )
			{
				if( headerView != null )
				{
					headerView.setVisibility( View.VISIBLE );
				}
				if( lineView != null )
				{
					lineView.setVisibility( View.VISIBLE );
				}
				if( textView != null )
				{
					textView.setText( trackInfoAlbum );
					textView.setVisibility( View.VISIBLE );
				}
			}
			else
			{
				if( headerView != null )
				{
					headerView.setVisibility( View.GONE );
				}
				if( lineView != null )
				{
					lineView.setVisibility( View.GONE );
				}
				if( textView != null )
				{
					textView.setVisibility( View.GONE );
				}
			}

			headerView = trackInfoView.findViewById( R.id.year_heading );
			lineView = trackInfoView.findViewById( R.id.year_line );
			textView = (TextView)trackInfoView.findViewById( R.id.year_text );
			if( trackInfoYear != null && trackInfoYear.length() > 0 )
			{
				if( headerView != null )
				{
					headerView.setVisibility( View.VISIBLE );
				}
				if( lineView != null )
				{
					lineView.setVisibility( View.VISIBLE );
				}
				if( textView != null )
				{
					textView.setText( trackInfoYear );
					textView.setVisibility( View.VISIBLE );
				}
			}
			else
			{
				if( headerView != null )
				{
					headerView.setVisibility( View.GONE );
				}
				if( lineView != null )
				{
					lineView.setVisibility( View.GONE );
				}
				if( textView != null )
				{
					textView.setVisibility( View.GONE );
				}
			}

			headerView = trackInfoView.findViewById( R.id.shoutcast_heading );
			lineView = trackInfoView.findViewById( R.id.shoutcast_line );
			textView = (TextView)trackInfoView.findViewById( R.id.shoutcast_text );
			if( trackInfoShoutcast != null && trackInfoShoutcast.length() > 0 )
			{
				if( headerView != null )
				{
					headerView.setVisibility( View.VISIBLE );
				}
				if( lineView != null )
				{
					lineView.setVisibility( View.VISIBLE );
				}
				if( textView != null )
				{
					textView.setText( trackInfoShoutcast );
					textView.setVisibility( View.VISIBLE );
				}
			}
			else
			{
				if( headerView != null )
				{
					headerView.setVisibility( View.GONE );
				}
				if( lineView != null )
				{
					lineView.setVisibility( View.GONE );
				}
				if( textView != null )
				{
					textView.setVisibility( View.GONE );
				}
			}

			headerView = trackInfoView.findViewById( R.id.description_heading );
			lineView = trackInfoView.findViewById( R.id.description_line );
			textView = (TextView)trackInfoView.findViewById( R.id.description_text );
			if( trackInfoDescription != null && trackInfoDescription.length() > 0 )
			{
				if( headerView != null )
				{
					headerView.setVisibility( View.VISIBLE );
				}
				if( lineView != null )
				{
					lineView.setVisibility( View.VISIBLE );
				}
				if( textView != null )
				{
					textView.setText( trackInfoDescription );
					textView.setVisibility( View.VISIBLE );
					final ScrollView scrollView = (ScrollView)trackInfoView.findViewById( R.id.scrollview );
					if( scrollView != null )
					{
						// The scroll is posted so it runs after the text is laid out; scrolling at
						// once would have no content height to move through.
						scrollView.post( new Runnable()
						{
							@Override
							public void run()
							{
								scrollView.scrollTo( 0, trackInfoScrollY );
							}
						}
										 );
					}
				}
			}
			else
			{
				if( headerView != null )
				{
					headerView.setVisibility( View.GONE );
				}
				if( lineView != null )
				{
					lineView.setVisibility( View.GONE );
				}
				if( textView != null )
				{
					textView.setVisibility( View.GONE );
				}
			}
			break;
		}
		case 3: // Getting track info
		{
			// Starts the fetch that fits the item: server info for live streams unless the URI
			// matches the last bad result, embedded metadata for assets, and stream info for
			// anything else; each callback ends in showTrackInfo.
			final AudioItem item = pendingItem;
			if( item != null )
			{
				if( item.type.isLiveStream() )
				{
					// Check to see if the stream URI has changed
					if( isNewHtml( item.uri ) )
					{
						pendingItem = item;
						TrackInfoReceiver receiver = new TrackInfoReceiver()
						{
							@Override
							public void onTrackInfoReceived(TrackInfo info)
							{
								showTrackInfo( item, info );
							}
						};
						TrackInfoFetchTask fetchTask = new TrackInfoFetchTask( receiver );
						pendingTask = fetchTask;
						fetchTask.execute( item.uri );
					}
					else
					{
						// A stream already known to give no info shows the dialog at once with
						// empty info.
						showTrackInfo( item, TrackInfo.empty() );
					}
				}
				else
				{
					pendingItem = item;
					TrackInfoReceiver receiver = new TrackInfoReceiver()
					{
						@Override
						public void onTrackInfoReceived(TrackInfo info)
						{
							showTrackInfo( item, info );
						}
					};
					if( item.isAsset() )
					{
						MetadataLoadTask metadataTask = new MetadataLoadTask( receiver );
						pendingTask = metadataTask;
						try
						{
							String pathString = item.uri;
							String folderString = playlist.folder;
							// The asset path is the playlist folder joined to the item URI, for
							// example folder "music" and "a.mp3" give "music/a.mp3"; an empty
							// folder leaves the URI as is.
							String fullPath = pathString;
							if( folderString != null && !"".equals( folderString ) )
							{
								fullPath = folderString + "/" + pathString;
							}
							AssetFileDescriptor afd = getAssets().openFd( fullPath );
							metadataTask.execute( afd );
						}
						catch( IOException e )
						{
							e.printStackTrace();
							pendingTask = null;
							// If the asset cannot be opened, the pending state is cleared and
							// empty info is shown through a post, just as a fetch with no result
							// would.
							pendingItem = null;
							if( handler != null )
							{
								handler.post( new Runnable()
								{
									@Override
									public void run()
									{
										showTrackInfo( item, TrackInfo.empty() );
									}
								}
											);
							}
						}
					}
					else
					{
						StreamInfoFetchTask streamTask = new StreamInfoFetchTask( receiver );
						pendingTask = streamTask;
						streamTask.execute( item.uri );
					}
				}
			}
			else
			{
				// Without a pending item there is nothing to fetch, so the progress dialog is
				// removed through a post rather than during its own preparation.
				if( handler != null )
				{
					handler.post( new Runnable()
					{
						@Override
						public void run()
						{
							removeDialog( 3 );
						}
					}
								);
				}
			}
			break;
		}
		default:
			break;
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// Checks the submenu entries that match the current shuffle and repeat modes read from
		// preferences.
		MenuItem parentItem = menu.findItem( R.id.shuffle_mode );
		if( parentItem != null )
		{
			SubMenu subMenu = parentItem.getSubMenu();
			if( subMenu != null )
			{
				MenuItem idItem = subMenu.findItem(
					getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
					R.id.shuffle_mode_off : R.id.shuffle_mode_on );
				if( idItem != null )
				{
					idItem.setChecked( true );
				}
			}
		}
		parentItem = menu.findItem( R.id.repeat_mode );
		if( parentItem != null )
		{
			SubMenu subMenu = parentItem.getSubMenu();
			if( subMenu != null )
			{
				Playlist.RepeatMode repeatMode = getRepeatMode();
				int itemId = R.id.repeat_mode_off;
				switch( repeatMode )
				{
				case ONE_TRACK:
					itemId = R.id.repeat_mode_single;
					break;
				case ALL_TRACKS:
					itemId = R.id.repeat_mode_all;
					break;
				default:
					break;
				}
				MenuItem idItem = subMenu.findItem( itemId );
				if( idItem != null )
				{
					idItem.setChecked( true );
				}
			}
		}
		return super.onPrepareOptionsMenu( menu );
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
	{
		// Codes 1, 2 and 3 map to ringtone, notification and alarm; a denial does nothing, and the
		// pending code and position are cleared after any result.
		switch( requestCode )
		{
		case 1:
		{
			if( grantResults.length > 0 && grantResults[ 0 ] == PackageManager.PERMISSION_GRANTED )
			{
				setRingtone( permissionPosition, RingtoneManager.TYPE_RINGTONE );
			}
			break;
		}
		case 2:
		{
			if( grantResults.length > 0 && grantResults[ 0 ] == PackageManager.PERMISSION_GRANTED )
			{
				setRingtone( permissionPosition, RingtoneManager.TYPE_NOTIFICATION );
			}
			break;
		}
		case 3:
		{
			if( grantResults.length > 0 && grantResults[ 0 ] == PackageManager.PERMISSION_GRANTED )
			{
				setRingtone( permissionPosition, RingtoneManager.TYPE_ALARM );
			}
			break;
		}
		default:
			super.onRequestPermissionsResult( requestCode, permissions, grantResults );
			break;
		}
		permissionRequestCode = -1;
		permissionPosition = -1;
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();
		// On restart an expandable playlist is refreshed: EXPANDED status expands it again, and
		// SAVED reloads the file if it is more than a day old.
		if( playlistExpandable )
		{
			// Reload or expand the playlist if the activity is restarted
			AdLoader.refresh();
			PlaylistStatus status = Audio258148_PlaylistManager.readStatus( this );
			if( status == PlaylistStatus.EXPANDED )
			{
				expandPlaylist();
			}
			else if( status == PlaylistStatus.SAVED )
			{
				// Reload the playlist if it is older than a day
				startPlaylistLoad( 24 * 60 * 60 * 1000 );
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle icicle)
	{
		super.onRestoreInstanceState( icicle );
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// Recorded when the activity is being recreated for a configuration change.
		configChanging = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState( outState );
		if( pendingItem != null )
		{
			outState.putParcelable( "GettingTrackInfo", pendingItem );
		}
		outState.putString( "LastBad7Html", lastBadHtml );
		outState.putBoolean( "ShowingTrackInfo", showingTrackInfo );
		// The scroll offset is read from the live dialog view only while the dialog is showing;
		// otherwise none is written and onCreate restores 0.
		if( showingTrackInfo && trackInfoView != null )
		{
			View contentView = trackInfoView.findViewById( R.id.scrollview );
			if( contentView != null )
			{
				trackInfoScrollY = contentView.getScrollY();
				outState.putInt( "TrackInfoScrollY", trackInfoScrollY );
			}
		}
		outState.putString( "TrackInfoTitle", trackInfoTitle );
		outState.putString( "TrackInfoAlbum", trackInfoAlbum );
		outState.putString( "TrackInfoArtist", trackInfoArtist );
		outState.putString( "TrackInfoYear", trackInfoYear );
		outState.putString( "TrackInfoShoutcast", trackInfoShoutcast );
		outState.putString( "TrackInfoDescription", trackInfoDescription );
		outState.putBoolean( "StartProgressWhenActionReady", startProgress );
		outState.putBoolean( "NeedRefreshAction", needRefreshAction );
		outState.putBoolean( "PlaylistIsExpandable", playlistExpandable );
		outState.putString( "StatusText", statusText );
	}

	@Override
	protected void onStart()
	{
		super.onStart();
		playerType = PodcastPreferences.getPlayerType( this );
		// Binding happens once per start cycle; serviceBindRequested covers the gap before
		// onServiceConnected sets serviceBound.
		if( !serviceBound && !serviceBindRequested )
		{
			// Bind to the service
			serviceBindRequested = true;
			Intent intent = new Intent( "net.mivorio.dev694783.app739145.audio.action.START", null, this, AudioService.class );
			intent.putExtra( "net.mivorio.dev694783.app739145.extra.PLAYER_TYPE", 0 );
			bindService( intent, audioConnection, Context.BIND_AUTO_CREATE );
		}
		if( !cacheBound )
		{
			Intent cacheIntent = new Intent( AudioCacheService.ACTION_START, null, this, AudioCacheService.class );
			// The cache service is started as well as bound, so it is not tied only to this
			// activity's binding.
			startService( cacheIntent );
			bindService( cacheIntent, cacheConnection, Context.BIND_AUTO_CREATE );
		}
		if( audioReceiver == null )
		{
			IntentFilter bcastFilter = new IntentFilter( "net.mivorio.dev694783.app739145.broadcast.STATE_CHANGED" );
			bcastFilter.addAction( "net.mivorio.dev694783.app739145.broadcast.NOW_PLAYING_TEXT_CHANGED" );
			bcastFilter.addAction( "net.mivorio.dev694783.app739145.broadcast.POSITION_CHANGED" );
			bcastFilter.addAction( "net.mivorio.dev694783.app739145.broadcast.TRACK_CHANGED" );
			bcastFilter.addAction( "net.mivorio.dev694783.app739145.broadcast.ERROR" );
			bcastFilter.addCategory( Intent.CATEGORY_DEFAULT );
			audioReceiver = new AudioServiceReceiver();
			if( audioReceiver != null )
			{
				// Receivers go through LocalBroadcastManager, so only broadcasts sent inside this
				// app process reach them.
				broadcastManager.registerReceiver( audioReceiver, bcastFilter );
			}
		}
		if( ringtoneReceiver == null )
		{
			IntentFilter ringtoneFilter = new IntentFilter( "net.mivorio.dev694783.app739145.SetRingtoneService.RINGTONE_SET" );
			ringtoneFilter.addAction( "net.mivorio.dev694783.app739145.SetRingtoneService.ERROR" );
			ringtoneFilter.addCategory( Intent.CATEGORY_DEFAULT );
			ringtoneReceiver = new SetRingtoneReceiver();
			if( ringtoneReceiver != null )
			{
				broadcastManager.registerReceiver( ringtoneReceiver, ringtoneFilter );
			}
		}
		if( playlistReceiver == null )
		{
			IntentFilter playlistFilter = new IntentFilter( "net.mivorio.dev694783.app739145.Audio258148.PlaylistManager.broadcast.PLAYLIST_LOADED" );
			playlistFilter.addAction( "net.mivorio.dev694783.app739145.Audio258148.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED" );
			playlistFilter.addAction( "net.mivorio.dev694783.app739145.Audio258148.PlaylistManager.broadcast.PLAYLIST_SAVED" );
			playlistFilter.addAction( "net.mivorio.dev694783.app739145.Audio258148.PlaylistManager.broadcast.PLAYLIST_EXPANDED" );
			playlistFilter.addAction( "net.mivorio.dev694783.app739145.Audio258148.PlaylistManager.broadcast.ERROR" );
			playlistFilter.addCategory( Intent.CATEGORY_DEFAULT );
			playlistReceiver = new PlaylistManagerReceiver();
			if( playlistReceiver != null )
			{
				broadcastManager.registerReceiver( playlistReceiver, playlistFilter );
			}
		}
		// Shows the no-track state until the service connection refreshes the UI again.
		refreshPlaybackUi();
	}

	@Override
	protected void onStop()
	{
		super.onStop();
		if( playlistExpandable )
		{
			// The playlist is saved on stop unless the manager is already saving or expanding it.
			boolean isSavingOrExpanding = Audio258148_PlaylistManager.isSavingOrExpanding( this );
			if( !isSavingOrExpanding )
			{
				savePlaylist();
			}
		}
		if( cacheTask != null )
		{
			cacheTask.cancel( true );
			cacheTask = null;
		}
		if( serviceBound )
		{
			unbindService( audioConnection );
			serviceBound = false;
			serviceBindRequested = false;
		}
		if( cacheBound )
		{
			unbindService( cacheConnection );
			cacheBound = false;
		}
		if( audioReceiver != null )
		{
			broadcastManager.unregisterReceiver( audioReceiver );
			audioReceiver = null;
		}
		if( ringtoneReceiver != null )
		{
			broadcastManager.unregisterReceiver( ringtoneReceiver );
			ringtoneReceiver = null;
		}
		if( playlistReceiver != null )
		{
			broadcastManager.unregisterReceiver( playlistReceiver );
			playlistReceiver = null;
		}
		// These cached views are cleared so setTrackTitle and the receivers look them up again
		// after a restart.
		trackTitleView = null;
		seekBar = null;
		stopRefreshAnimation();
	}

	@Override
	protected void onToolbarSwatchReady(int colorDefault, int colorOnLight)
	{
		// -1 means no toolbar color was found, so only the theme colors are applied.
		if( colorDefault != -1 )
		{
			toolbarColor = colorDefault;

			LinearLayout musicLayout = (LinearLayout)findViewById( R.id.music_controls );
			if( musicLayout != null )
			{
				musicLayout.setBackgroundColor( toolbarColor );
			}
		}
		applyThemeColors( colorOnLight );
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	protected void setContentView()
	{
		setContentView( R.layout.audio_main );
	}

// Private methods
	private String formatNowPlaying(AudioItem item)
	{
		// Builds "title (artist, album, year)" with empty parts left out and the URI appended for
		// remote items; for example title "Song", artist "A" and year "1999" give "Song (A,
		// 1999)", and an item with no title uses its URI; the result is wrapped in the
		// listening_to string.
		String text = "";
		if( item != null )
		{
			String title = item.title;
			if( title != null && title.length() > 0 )
			{
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				if( hasArtist || hasAlbum || hasYear )
				{
					title += " (";
					if( hasArtist )
					{
						title += artist;
						if( hasAlbum )
						{
							title += ", " + album;
						}
						if( hasYear )
						{
							title += ", " + year;
						}
					}
					else if( hasAlbum )
					{
						title += album;
						if( hasYear )
						{
							title += ", " + year;
						}
					}
					else if( hasYear )
					{
						title += year;
					}
					title += ")";
				}
				text = title;
				if( item.isRemote() )
				{
					if( text.length() > 0 )
					{
						text += " ";
					}
					text += item.uri;
				}
			}
			else
			{
				if( item.uri != null && item.uri.length() > 0 )
				{
					text = item.uri;
				}
			}
		}
		return getString( R.string.listening_to, text );
	}

	private void requestStoragePermission(int requestCode, int position)
	{
		// Stores the action and position first, so whichever path finishes the request can find
		// them.
		permissionRequestCode = requestCode;
		permissionPosition = position;
		if( ContextCompat.checkSelfPermission( this, Manifest.permission.WRITE_EXTERNAL_STORAGE ) == PackageManager.PERMISSION_GRANTED )
		{
			// With the storage permission already granted, the sound is set at once and the
			// pending state is cleared.
			switch( requestCode )
			{
			case 1:
				setRingtone( position, RingtoneManager.TYPE_RINGTONE );
				break;
			case 2:
				setRingtone( position, RingtoneManager.TYPE_NOTIFICATION );
				break;
			case 3:
				setRingtone( position, RingtoneManager.TYPE_ALARM );
				break;
			default:
				break;
			}
			permissionRequestCode = -1;
			permissionPosition = -1;
		}
		else if( ActivityCompat.shouldShowRequestPermissionRationale( this, Manifest.permission.WRITE_EXTERNAL_STORAGE ) )
		{
			// When a rationale is due, a confirm dialog explains the request; OK then asks the
			// system using the stored code, and Cancel or dismissal clears the pending state.
			showConfirmDialog(
				getString( R.string.file_save_permission_request ),
				new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					switch( which )
					{
					case DialogInterface.BUTTON_POSITIVE:
						ActivityCompat.requestPermissions( Audio258148.this,
														   new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
														   permissionRequestCode );
						break;
					case DialogInterface.BUTTON_NEGATIVE:
					default:
						permissionRequestCode = -1;
						permissionPosition = -1;
						break;
					}
				}
			},
				new DialogInterface.OnCancelListener()
			{
				@Override
				public void onCancel(DialogInterface dialog)
				{
					permissionRequestCode = -1;
					permissionPosition = -1;
				}
			}
			);
		}
		else
		{
			ActivityCompat.requestPermissions( this, new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode );
		}
	}

	private void startPlaylistLoad(long freshnessInterval)
	{
		// Asks the manager to load the playlist file if it is no older than freshnessInterval
		// milliseconds; the replies arrive at PlaylistManagerReceiver.
		Intent intent = new Intent( "net.mivorio.dev694783.app739145.Audio258148.PlaylistManager.action.LOAD", null, this, Audio258148_PlaylistManager.class );
		intent.putExtra( "net.mivorio.dev694783.app739145.PlaylistManager.extra.FILENAME", "Audio258148_playlist.json" );
		intent.putExtra( "net.mivorio.dev694783.app739145.PlaylistManager.extra.MAX_AGE_MILLISECS", freshnessInterval );
		startService( intent );
	}

	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
								   DialogInterface.OnCancelListener cancelListener)
	{
		// One listener serves both buttons and tells them apart by the which argument.
		new android.support.v7.app.AlertDialog.Builder( this )
			.setMessage( message )
			.setPositiveButton( android.R.string.ok, listener )
			.setNegativeButton( android.R.string.cancel, listener )
			.setOnCancelListener( cancelListener ).create().show();
	}

	private void showTrackInfo(final AudioItem item, final TrackInfo trackInfo)
	{
		// May be called from a fetch callback, so the fields are cleared here and all view work is
		// posted to the handler.
		pendingTask = null;
		pendingItem = null;
		if( handler != null )
		{
			handler.post( new Runnable()
			{
				@Override
				public void run()
				{
					removeDialog( 3 );
					String title;
					String stats;
					// Empty info is recognized only by identity with TrackInfo.empty(), so any
					// other TrackInfo object goes down the detail path.
					if( trackInfo != null && trackInfo != TrackInfo.empty() )
					{
						String lineSeparator = System.getProperty( "line.separator" );
						if( trackInfo.getSongTitle().length() > 0 )
						{
							// The song title sits under the item title, two line separators apart;
							// the stats list server status, listeners, peak, maximum and bitrate,
							// one per line.
							title = item.title + lineSeparator + lineSeparator + trackInfo.getSongTitle();
						}
						else
						{
							title = item.title;
						}
						stats =
							getString( trackInfo.serverStatus != 0 ? R.string.metadata_status_online :
									   R.string.metadata_status_offline ) + lineSeparator + getString(
							R.string.metadata_current_listeners,
							trackInfo.currentListeners, trackInfo.uniqueListeners )
							+ lineSeparator + getString( R.string.metadata_peak_listeners, trackInfo.peakListeners )
							+ lineSeparator + getString( R.string.metadata_max_listeners, trackInfo.maxListeners )
							+ lineSeparator + getString( R.string.metadata_bitrate, trackInfo.bitrate );
					}
					else
					{
						title = item.title;
						stats = "";
					}
					trackInfoTitle = title;
					trackInfoShoutcast = stats;
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog( 2 );
					// A live stream that gave no info is remembered, so it is not fetched again.
					if( item.type.isLiveStream() && trackInfo == TrackInfo.empty() && isNewHtml( item.uri ) )
					{
						lastBadHtml = item.uri;
					}
				}
			}
							);
		}
	}

	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode)
	{
		ImageButton indicator = (ImageButton)findViewById( R.id.indicator_shuffle );
		if( indicator != null )
		{
			int shuffleColor;
			// SHUFFLE keeps the current icon and uses themeColor, SEQUENTIAL resets the icon with
			// secondaryColor, and an unknown mode gets the secondary tint and returns.
			switch( shuffleMode )
			{
			case SEQUENTIAL:
				indicator.setImageDrawable( getResources().getDrawable( R.drawable.ic_shuffle_black_24dp ) );
				shuffleColor = secondaryColor;
				break;
			case SHUFFLE:
				shuffleColor = themeColor;
				break;
			default:
				indicator.setImageDrawable( getResources().getDrawable( R.drawable.ic_shuffle_black_24dp ) );
				indicator.setColorFilter( secondaryColor, PorterDuff.Mode.SRC_IN );
				return;
			}
			indicator.setColorFilter( shuffleColor, PorterDuff.Mode.SRC_IN );
		}
	}

	private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String message)
	{
		// The activity's playlist is reshuffled whenever SHUFFLE is chosen, and the service's
		// playlist is updated next so both follow the same order.
		if( playlist != null )
		{
			playlist.shuffleMode = shuffleMode;
			if( shuffleMode == Playlist.ShuffleMode.SHUFFLE )
			{
				playlist.shuffle();
			}
		}

		Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
		if( servicePlaylist != null )
		{
			servicePlaylist.shuffleMode = shuffleMode;
			if( shuffleMode == Playlist.ShuffleMode.SHUFFLE )
			{
				boolean shuffleCopied = false;
				if( playlist != null )
				{
					// The activity's order is copied when the service playlist is empty or has the
					// same size; for example 10 orders against 10 service items are copied, while
					// 10 against 12 make the service shuffle on its own.
					if( playlist.shuffleOrder != null &&
						(servicePlaylist.items == null || servicePlaylist.items.size() == 0 ||
						 playlist.shuffleOrder.size() == servicePlaylist.items.size()) )
					{
						// Use the same shuffle order as the activity's playlist
						servicePlaylist.shuffleOrder = new ArrayList<>( playlist.shuffleOrder );
						shuffleCopied = true;
					}
				}
				if( !shuffleCopied )
				{
					servicePlaylist.shuffle();
				}
			}
		}

		// Show the new UI state
		updateShuffleIndicator( shuffleMode );

		// Update shared preferences
		SharedPreferences.Editor editor;
		SharedPreferences editPrefs = getModePreferences();
		if( editPrefs != null )
		{
			editor = editPrefs.edit();
			if( editor != null )
			{
				// The mode is stored in the named file from getModePreferences, where getShuffleMode
				// reads it back.
				editor.putString( "PLAYLIST_MODE", shuffleMode.name() );
				editor.commit();
			}
		}
		// Toasts appear only for the button toggles; the menu entries pass null.
		if( message != null && message.length() > 0 )
		{
			showToast( message );
		}
	}

	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
	{
		ImageView indicator = (ImageView)findViewById( R.id.indicator_repeat );
		if( indicator != null )
		{
			int repeatColor;
			// ONE_TRACK gets the repeat-one icon, and the final tint is themeColor for ONE_TRACK
			// and ALL_TRACKS and secondaryColor for OFF.
			switch( repeatMode )
			{
			case OFF:
				indicator.setImageDrawable( getResources().getDrawable( R.drawable.ic_repeat_black_24dp ) );
				repeatColor = secondaryColor;
				break;
			case ONE_TRACK:
				indicator.setImageDrawable( getResources().getDrawable( R.drawable.ic_repeat_one_black_24dp ) );
				repeatColor = themeColor;
				break;
			case ALL_TRACKS:
				indicator.setImageDrawable( getResources().getDrawable( R.drawable.ic_repeat_black_24dp ) );
				indicator.setColorFilter( ThemeUtils.resolveColor( this, R.attr.colorPrimary ) );
				repeatColor = themeColor;
				break;
			default:
				indicator.setImageDrawable( getResources().getDrawable( R.drawable.ic_repeat_black_24dp ) );
				indicator.setColorFilter( secondaryColor, PorterDuff.Mode.SRC_IN );
				return;
			}
			indicator.setColorFilter( repeatColor, PorterDuff.Mode.SRC_IN );
		}
	}

	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
	{
		// The service, the activity's playlist, the indicator and the preferences file each get
		// the new mode.
		if( audioService != null )
		{
			audioService.setRepeatMode( repeatMode );
		}
		if( playlist != null )
		{
			playlist.repeatMode = repeatMode;
		}
		// Show the new UI state
		updateRepeatIndicator( repeatMode );
		// Update shared preferences
		SharedPreferences.Editor editor;
		SharedPreferences editPrefs = getModePreferences();
		if( editPrefs != null )
		{
			editor = editPrefs.edit();
			if( editor != null )
			{
				editor.putString( "REPEAT_MODE", repeatMode.name() );
				editor.commit();
			}
		}
		if( message != null && message.length() > 0 )
		{
			showToast( message );
		}
	}

	private void updatePlayPauseButtons(boolean playing)
	{
		// Exactly one of play and pause is visible, and pause appears only while playing on this
		// activity's playlist.
		final boolean showPause = playing && isServiceOnPlaylist();
		if( playButton == null )
		{
			playButton = (ImageButton)findViewById( R.id.play );
		}
		if( playButton != null )
		{
			if( showPause )
			{
				playButton.setVisibility( View.GONE );
			}
			else
			{
				playButton.setVisibility( View.VISIBLE );
			}
		}
		if( pauseButton == null )
		{
			pauseButton = (ImageButton)findViewById( R.id.pause );
		}
		if( pauseButton != null )
		{
			if( showPause )
			{
				pauseButton.setVisibility( View.VISIBLE );
			}
			else
			{
				pauseButton.setVisibility( View.GONE );
			}
		}
	}

	private boolean isNewHtml(String streamUri)
	{
		// True if the value differs from the last bad result
		return streamUri != null &&
			   !streamUri.equals( lastBadHtml );
	}

	private void showToast(String message)
	{
		if( message != null && message.length() > 0 )
		{
			if( toast == null )
			{
				toast = Toast.makeText( this, "", Toast.LENGTH_SHORT );
			}
			if( toast != null )
			{
				toast.setText( message );
				toast.show();
			}
		}
	}

	private void requestWriteSettingsPermission(int requestCode, int position)
	{
		// Stores the action and position, then explains the write-settings need; OK opens the
		// system screen for this package with request code 50, and onActivityResult continues from
		// there.
		permissionRequestCode = requestCode;
		permissionPosition = position;
		showConfirmDialog(
			getString( R.string.write_settings_permission_request ),
			new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				switch( which )
				{
				case DialogInterface.BUTTON_POSITIVE:
				{
					Intent intent = new Intent( Settings.ACTION_MANAGE_WRITE_SETTINGS );
					intent.setData( Uri.parse( "package:net.mivorio.dev694783.app739145" ) );
					startActivityForResult( intent, 50 );
					break;
				}
				case DialogInterface.BUTTON_NEGATIVE:
				default:
					permissionRequestCode = -1;
					permissionPosition = -1;
					break;
				}
			}
		},
			new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel(DialogInterface dialog)
			{
				permissionRequestCode = -1;
				permissionPosition = -1;
			}
		}
		);
	}

	private void setTotalTime(String timeText)
	{
		if( totalTimeView == null )
		{
			totalTimeView = (TextView)findViewById( R.id.time_total );
		}
		if( totalTimeView != null )
		{
			totalTimeView.setText( timeText );
		}
	}

	private void applyThemeColors(int secondaryDefault)
	{
		// -1 takes the primary color of the toolbar theme, keeping the previous themeColor if the
		// theme attribute does not resolve; any other value is used as it is. The secondary color
		// comes from the same theme, with themeColor passed in as its fallback.
		if( secondaryDefault == -1 )
		{
			// Use the toolbar theme's color
			int id = ThemeUtils.resolveResourceId( this, R.attr.toolbar_theme );
			if( id != 0 )
			{
				themeColor = ThemeUtils.getPrimaryColor( ThemeUtils.getThemedContext( this, id ) );
			}
		}
		else
		{
			themeColor = secondaryDefault;
		}
		secondaryColor = themeColor;
		int secondaryId = ThemeUtils.resolveResourceId( this, R.attr.toolbar_theme );
		if( secondaryId != 0 )
		{
			secondaryColor = ThemeUtils.getSecondaryColor(
				ThemeUtils.getThemedContext( this, secondaryId ), themeColor );
		}
		// Buttons, title and time texts take themeColor, while the shuffle and repeat indicators
		// start with secondaryColor until their update methods retint them.
		ImageView playButton = (ImageView)findViewById( R.id.play );
		if( playButton != null )
		{
			playButton.setColorFilter( themeColor, PorterDuff.Mode.SRC_IN );
		}
		ImageView pauseButton = (ImageView)findViewById( R.id.pause );
		if( pauseButton != null )
		{
			pauseButton.setColorFilter( themeColor, PorterDuff.Mode.SRC_IN );
		}
		TextView titleView = (TextView)findViewById( R.id.track_title );
		if( titleView != null )
		{
			titleView.setTextColor( themeColor );
		}
		TextView currentTime = (TextView)findViewById( R.id.time_current );
		if( currentTime != null )
		{
			currentTime.setTextColor( themeColor );
		}
		ImageView prevButton = (ImageView)findViewById( R.id.prev );
		if( prevButton != null )
		{
			prevButton.setColorFilter( themeColor, PorterDuff.Mode.SRC_IN );
		}
		ImageView nextButton = (ImageView)findViewById( R.id.next );
		if( nextButton != null )
		{
			nextButton.setColorFilter( themeColor, PorterDuff.Mode.SRC_IN );
		}
		ImageView shuffleIndicator = (ImageView)findViewById( R.id.indicator_shuffle );
		if( shuffleIndicator != null )
		{
			shuffleIndicator.setColorFilter( secondaryColor, PorterDuff.Mode.SRC_IN );
		}
		ImageView repeatIndicator = (ImageView)findViewById( R.id.indicator_repeat );
		if( repeatIndicator != null )
		{
			repeatIndicator.setColorFilter( secondaryColor, PorterDuff.Mode.SRC_IN );
		}
		TextView totalTime = (TextView)findViewById( R.id.time_total );
		if( totalTime != null )
		{
			totalTime.setTextColor( themeColor );
		}
	}

	private void setRingtone(int position, int ringtoneType)
	{
		String state = Environment.getExternalStorageState();
		// Setting a sound needs mounted external storage, a valid row, an item that is not a live
		// stream, and telephony when the type is a ringtone; each failure shows a toast and stops.
		if( Environment.MEDIA_MOUNTED.equals( state ) )
		{
			AudioItem item = null;
			if( playlist == null )
			{
				Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
				return;
			}
			else
			{
				if( playlist.isValidIndex( position ) )
				{
					item = playlist.getItem( position );
				}
				if( item == null )
				{
					Toast.makeText( this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG ).show();
					return;
				}
			}
			if( item.type.isLiveStream() )
			{
				String infoText = getString( R.string.unable_to_set_live_stream,
											 getRingtoneTypeName( ringtoneType ) );
				Toast.makeText( this, infoText, Toast.LENGTH_LONG ).show();
				return;
			}
			if( !hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE )
			{
				Toast.makeText( this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG ).show();
				return;
			}
			// SetRingtoneService receives the item, the playlist folder and the RingtoneManager
			// type.
			Intent intent = new Intent( this, SetRingtoneService.class );
			intent.putExtra( "net.mivorio.dev694783.app739145.SetRingtoneService.AUDIO_ITEM", item );
			intent.putExtra( "net.mivorio.dev694783.app739145.SetRingtoneService.AUDIO_FOLDER", playlist.folder );
			intent.putExtra( "net.mivorio.dev694783.app739145.SetRingtoneService.RINGTONE_TYPE", ringtoneType );
			startService( intent );
		}
		else
		{
			String infoText = getString( R.string.unable_to_set_no_external_storage,
										 getRingtoneTypeName( ringtoneType ) );
			Toast.makeText( this, infoText, Toast.LENGTH_LONG ).show();
		}
	}

	private void setCurrentTime(String timeText)
	{
		if( currentTimeView == null )
		{
			currentTimeView = (TextView)findViewById( R.id.time_current );
		}
		if( currentTimeView != null )
		{
			currentTimeView.setText( timeText );
		}
	}

	private void playTrack(int position)
	{
		if( playlist != null )
		{
			// The playlist cursor moves first, so a play intent sent without a bound service still
			// leaves the row marked as current.
			playlist.setCurrentIndex( position );
		}
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		// The item is read through the adapter's playlist, which refreshPlaylistAdapter and the
		// connection callback keep pointing at the activity's playlist.
		AudioItem item = adapter != null ? (adapter.playlist != null ? adapter.playlist.getItem( position ) : null) : null;
		if( item != null && audioService != null )
		{
			audioService.setPlaylist( playlist );
			audioService.startPosition = 0;
			audioService.setAutoResume( false );
			Intent intent = new Intent( audioService.getPlayAction(), null, this, audioService.getClass() );
			intent.putExtra( "net.mivorio.dev694783.app739145.extra.TRACK_INDEX", position );
			startService( intent );
			// Clearing trackTitleView makes the next setTrackTitle look the view up again.
			trackTitleView = null;
			// If the service is not bound yet, it is bound with the same play intent and the UI
			// refresh is left to onServiceConnected.
			if( !serviceBound )
			{
				serviceBindRequested = true;
				bindService( intent, audioConnection, Context.BIND_AUTO_CREATE );
				return;
			}
			refreshPlaybackUi();
		}
	}

	private static String getEventName()
	{
		// Returns "audio_event".
		return "Audio".toLowerCase() + "_event";
	}

	private String getRingtoneTypeName(int ringtoneType)
	{
		String typeName = null;
		switch( ringtoneType )
		{
		case RingtoneManager.TYPE_RINGTONE:
			typeName = getString( R.string.ringtone );
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			typeName = getString( R.string.notification_sound );
			break;
		case RingtoneManager.TYPE_ALARM:
			typeName = getString( R.string.alarm_sound );
			break;
		default:
			// Only the three RingtoneManager types used here are accepted.
			throw new IllegalArgumentException( "Invalid type: " + ringtoneType );
		}
		return typeName;
	}

	private void setTrackTitle(String titleText)
	{
		// statusText is set even when the view is missing, so the title is still saved and
		// restored.
		statusText = titleText;
		if( trackTitleView == null )
		{
			trackTitleView = (TextView)findViewById( R.id.track_title );
		}
		if( trackTitleView != null )
		{
			trackTitleView.setText( titleText );
		}
	}

	private void expandPlaylist()
	{
		Intent intent = new Intent( "net.mivorio.dev694783.app739145.Audio258148.PlaylistManager.action.EXPAND", null,
									getApplicationContext(), Audio258148_PlaylistManager.class );
		// A playlist with this path, the stored modes and the class name as id is published
		// through the manager's static slot before the EXPAND intent starts, so the manager has it
		// to expand; the intent carries the four resource ids, the file name and the
		// save-after-expanding flag.
		Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander( this );
		playlistExpander.path = "Audio258148/playlist_739145_694783_258148";
		playlistExpander.loadMode = Playlist.LoadMode.AUTOMATIC;
		playlistExpander.shuffleMode = getShuffleMode();
		playlistExpander.repeatMode = getRepeatMode();
		playlistExpander.id = getClass().getName();
		Audio258148_PlaylistManager.setCurrentPlaylist( playlistExpander.build() );
		intent.putExtra( "net.mivorio.dev694783.app739145.PlaylistManager.extra.FILES_RES_ID", R.array.Audio258148_track_files );
		intent.putExtra( "net.mivorio.dev694783.app739145.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio258148_track_titles );
		intent.putExtra( "net.mivorio.dev694783.app739145.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio258148_track_descriptions );
		intent.putExtra( "net.mivorio.dev694783.app739145.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio258148_track_types );
		intent.putExtra( "net.mivorio.dev694783.app739145.PlaylistManager.extra.FILENAME", "Audio258148_playlist.json" );
		intent.putExtra( "net.mivorio.dev694783.app739145.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true );
		startService( intent );
		// Starts at once when the refresh item exists, and is otherwise deferred through
		// startProgress until the menu is built.
		startRefreshAnimation();
	}

	private void refreshPlaylistAdapter()
	{
		if( recyclerView == null )
		{
			return;
		}
		if( recyclerView.getAdapter() == null )
		{
			// The first call creates the adapter with this activity as all three listeners, and
			// later calls only swap its playlist.
			recyclerView.setAdapter( new PlaylistAdapter( this, this, this, playlist ) );
		}
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if( adapter != null )
			{
				adapter.setPlaylist( playlist );
			}
		}
		SharedPreferences prefs = getPreferences( Context.MODE_PRIVATE );
		if( prefs != null )
		{
			// Scrolls back to the row stored by savePlaybackState, or to row 0 if none was stored.
			final int listIndex = prefs.getInt( "listIndex", 0 );
			if( layoutManager != null )
			{
				layoutManager.scrollToPosition( listIndex );
			}
		}
		if( playlist != null && audioService != null )
		{
			if( autoPlayTrack >= 0 )
			{
				boolean isServiceOnPlaylist = playlist.isSame( audioService.getPlaylist() );
				// Auto-play or resume starts only when the service is stopped, or paused on
				// another playlist; for example a service playing elsewhere is left alone, but
				// autoPlayTrack is still cleared.
				if( audioService.isStopped() || (audioService.isPaused() && !isServiceOnPlaylist) )
				{
					playTrack( autoPlayTrack );
				}
				autoPlayTrack = -1;
			}
			else if( resumePending )
			{
				boolean isServiceOnPlaylist = playlist.isSame( audioService.getPlaylist() );
				if( audioService.isStopped() || (audioService.isPaused() && !isServiceOnPlaylist) )
				{
					playTrack( 0 );
				}
			}
			resumePending = false;
		}
	}

	private SharedPreferences getModePreferences()
	{
		// A named file, separate from getPreferences, which holds the list position and player
		// state.
		return getSharedPreferences( "net.mivorio.dev694783.app739145.AudioActivity", Context.MODE_PRIVATE );
	}

	private Playlist.RepeatMode getRepeatMode()
	{
		Playlist.RepeatMode repeatModeObj = null;
		SharedPreferences editPrefs = getModePreferences();
		if( editPrefs != null )
		{
			// The stored name must match a RepeatMode constant, since valueOf throws otherwise;
			// the fallbacks to the playlist, the service and OFF apply only when no preferences
			// object is returned.
			String repeatMode = editPrefs.getString( "REPEAT_MODE", Playlist.RepeatMode.OFF.name() );
			repeatModeObj = Playlist.RepeatMode.valueOf( repeatMode );
		}
		if( repeatModeObj == null )
		{
			if( playlist != null )
			{
				return playlist.repeatMode;
			}
			if( audioService != null )
			{
				return audioService.getRepeatMode();
			}
			repeatModeObj = Playlist.RepeatMode.OFF;
		}
		return repeatModeObj;
	}

	private Playlist.ShuffleMode getShuffleMode()
	{
		Playlist.ShuffleMode shuffleModeObj = null;
		SharedPreferences editPrefs = getModePreferences();
		if( editPrefs != null )
		{
			// Same lookup as getRepeatMode, defaulting to SEQUENTIAL; an unknown stored name makes
			// valueOf throw.
			String shuffleMode = editPrefs.getString( "PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name() );
			shuffleModeObj = Playlist.ShuffleMode.valueOf( shuffleMode );
		}
		if( shuffleModeObj == null )
		{
			if( playlist != null )
			{
				return playlist.shuffleMode;
			}
			if( audioService != null )
			{
				return audioService.getShuffleMode();
			}
			shuffleModeObj = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return shuffleModeObj;
	}

	private void savePlaybackState()
	{
		if( layoutManager != null )
		{
			// The first fully visible row is stored, and -1 (no row fully visible) becomes 0.
			int lastShown = layoutManager.findFirstCompletelyVisibleItemPosition();
			if( lastShown == -1 )
			{
				lastShown = 0;
			}
			SharedPreferences prefs = getPreferences( Context.MODE_PRIVATE );
			if( prefs != null )
			{
				SharedPreferences.Editor editor = prefs.edit();
				if( editor != null )
				{
					editor.putInt( "listIndex", lastShown );
					if( playlist != null )
					{
						editor.putString( "playerState", playlist.state.name() );
						editor.putInt( "currentTrack", playlist.getCurrentIndex() );
					}
					editor.commit();
				}
			}
		}
	}

	private boolean isServiceOnPlaylist()
	{
		// False when either side is missing; otherwise true when the service's playlist passes
		// Playlist.isSame against this one.
		return audioService != null && playlist != null &&
			   playlist.isSame( audioService.getPlaylist() );
	}

	private boolean canWriteSettings()
	{
		// On API 23 and later, changing system sounds needs the user's write-settings grant;
		// earlier versions need none.
		if( Build.VERSION.SDK_INT >= 23 )
		{
			return Settings.System.canWrite( this );
		}
		return true;
	}

	private boolean hasTelephony()
	{
		TelephonyManager manager = (TelephonyManager)getSystemService( TELEPHONY_SERVICE );
		// A missing TelephonyManager counts as telephony present, and only PHONE_TYPE_NONE counts
		// as absent.
		return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private void startRefreshAnimation()
	{
		boolean pending = false;
		if( refreshMenuItem != null )
		{
			// An indeterminate ProgressBar set as the item's action view replaces the refresh icon
			// while work is running.
			android.support.v4.view.MenuItemCompat.setActionView( refreshMenuItem, new android.widget.ProgressBar( this ) );
		}
		else
		{
			// Start the animation once the menu item exists
			pending = true;
		}
		startProgress = pending;
	}

	private void stopRefreshAnimation()
	{
		// Removing the action view brings the refresh icon back, and clearing startProgress
		// cancels any deferred start.
		if( refreshMenuItem != null )
		{
			android.support.v4.view.MenuItemCompat.setActionView( refreshMenuItem, null );
		}
		startProgress = false;
	}

	private void refreshPlaybackUi()
	{
		// The seek bar is looked up on every call because onStop clears the field.
		seekBar = (SeekBar)findViewById( R.id.seekbar );
		if( seekBar == null )
		{
			return;
		}

		// With no service, or a service on another playlist, everything resets to zero and "no
		// track", and the list redraws to clear row marks.
		if( audioService == null || !isServiceOnPlaylist() )
		{
			seekBar.setEnabled( false );
			seekBar.setProgress( 0 );
			updatePlayPauseButtons( false );
			setCurrentTime( "0:00" );
			setTotalTime( "0:00" );
			setTrackTitle( getString( R.string.no_track ) );
			stopProgressUpdates();
			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if( adapter != null )
			{
				adapter.notifyDataSetChanged();
			}
			return;
		}

		seekBar.setEnabled( true );
		// A prepared track sets the seek bar range from getDuration, a -1 position or duration
		// shows 0:00, and the title is replaced only when it is unset or shows "no track".
		if( audioService.isPrepared() )
		{
			seekBar.setMax( audioService.getDuration() );
			if( trackTitleView == null || statusText == null || statusText.equals( getString( R.string.no_track ) ) )
			{
				setTrackTitle( audioService.getNowPlayingText() );
			}
			String timeText;
			int playTime = audioService.getCurrentPosition();
			if( playTime != -1 )
			{
				seekBar.setProgress( playTime );
				timeText = TimeFormat.format( playTime );
			}
			else
			{
				seekBar.setProgress( 0 );
				timeText = "0:00";
			}
			setCurrentTime( timeText );
			int duration = audioService.getDuration();
			setTotalTime( duration != -1 ?
						  TimeFormat.format( duration ) : "0:00" );
			if( audioService.isPlaying() )
			{
				// Starts the once-a-second progress loop while playing.
				seekBar.postDelayed( progressUpdater, 1000L );
			}
		}
		else
		{
			seekBar.setProgress( 0 );
		}
		seekBar.setOnSeekBarChangeListener( new SeekBar.OnSeekBarChangeListener()
		{
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
			{
				// Only user drags seek, and only on this playlist, but the time text follows the
				// thumb in either case.
				if( fromUser && audioService != null )
				{
					if( isServiceOnPlaylist() )
					{
						audioService.seekTo( progress );
					}
					setCurrentTime( TimeFormat.format( progress ) );
				}
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar)
			{
			}

			@Override
			public void onStopTrackingTouch(SeekBar seek)
			{
			}
		}
										 );
		updatePlayPauseButtons( audioService.isPlaying() );
	}

	private void savePlaylist()
	{
		Intent intent = new Intent( "net.mivorio.dev694783.app739145.Audio258148.PlaylistManager.action.SAVE", null,
									this, Audio258148_PlaylistManager.class );
		intent.putExtra( "net.mivorio.dev694783.app739145.PlaylistManager.extra.FILENAME", "Audio258148_playlist.json" );
		Audio258148_PlaylistManager.setCurrentPlaylist( playlist );
		startService( intent );
	}

	// Hands the loaded playlist to the service, keeping the service's current track where possible
	private void syncServicePlaylist(Playlist loadedPlaylist)
	{
		// Without a bound service or a loaded playlist nothing is handed over.
		if( audioService != null && loadedPlaylist != null )
		{
			Playlist servicePlaylist = audioService.getPlaylist();
			if( servicePlaylist != null )
			{
				Playlist.ensureInitialized();
				Playlist current = playlist;
				boolean same = true;
				// The activity's current playlist is compared field by field with the service's;
				// if they are the same object or match on every field, the loaded playlist simply
				// takes the service's state.
				if( current != servicePlaylist )
				{
					if( current != null )
					{
						if( !ObjectUtils.equal( servicePlaylist.name, current.name ) || !ObjectUtils.equal( servicePlaylist.id, current.id )
							|| !ObjectUtils.equal( servicePlaylist.loadMode, current.loadMode ) || !ObjectUtils.equal( servicePlaylist.folder, current.folder )
							|| !ObjectUtils.equal( servicePlaylist.shuffleMode, current.shuffleMode ) || !ObjectUtils.equal( servicePlaylist.lastUpdated, current.lastUpdated )
							|| !ObjectUtils.equal( servicePlaylist.repeatMode, current.repeatMode ) || !ObjectUtils.equal( servicePlaylist.sourceName, current.sourceName )
							|| !ObjectUtils.equal( servicePlaylist.items, current.items ) || !ObjectUtils.equal( servicePlaylist.shuffleOrder, current.shuffleOrder ) )
						{
							same = false;
						}
					}
					else
					{
						same = false;
					}
				}
				if( !same )
				{
					// If the service is playing an unrelated playlist, the service is left alone
					// and no playlist is handed over.
					if( !servicePlaylist.isSame( loadedPlaylist ) )
					{
						return;
					}
					// Restore the current track
					int newTrack = servicePlaylist.getCurrentIndex();
					if( newTrack == -1 || !AudioItem.isSameItem( servicePlaylist.getItem( newTrack ), audioService.getCurrentItem() ) )
					{
						newTrack = -1;
						AudioItem serviceItem = audioService.getCurrentItem();
						if( serviceItem != null )
						{
							if( loadedPlaylist.items != null )
							{
								int n = loadedPlaylist.items.size();
								for( int i = 0; i < n; ++i )
								{
									if( serviceItem.equals( loadedPlaylist.items.get( i ) ) )
									{
										newTrack = i;
										break;
									}
								}
							}
							if( newTrack == -1 )
							{
								String serviceUri = serviceItem.uri;
								if( loadedPlaylist.items != null && serviceUri != null )
								{
									int n = loadedPlaylist.items.size();
									for( int i = 0; i < n; ++i )
									{
										if( serviceUri.equalsIgnoreCase( loadedPlaylist.items.get( i ).uri ) )
										{
											newTrack = i;
											break;
										}
									}
								}
							}
						}
					}
					if( loadedPlaylist.isValidIndex( newTrack ) )
					{
						loadedPlaylist.setCurrentIndex( newTrack );
					}
				}
				// The loaded playlist takes on the service's playback state so the rows show the
				// right marks.
				loadedPlaylist.state = audioService.getState();
			}
			audioService.setPlaylist( loadedPlaylist );
			audioService.startPosition = 0;
		}
	}

	private void startBlinker()
	{
		if( blinker != null )
		{
			// The running flag stops a second call from posting another tick while one is already
			// scheduled.
			if( !blinker.running )
			{
				blinker.handler.postDelayed( blinker.runnable, blinker.interval );
				blinker.running = true;
			}
		}
	}

	private void stopProgressUpdates()
	{
		// If the blinker is running, stop it now
		if( blinker != null && currentTimeView != null )
		{
			// Stops only the blinker and makes the time field visible; progressUpdater keeps going
			// until the service stops playing, and nothing is stopped if currentTimeView has not
			// been looked up yet.
			blinker.handler.removeCallbacks( blinker.runnable );
			blinker.running = false;
			currentTimeView.setVisibility( View.VISIBLE );
		}
	}
}
