/*
 * Runs one playlist screen: a RecyclerView of tracks above a control strip with play, pause,
 * previous, next, shuffle and repeat controls, a seek bar and labels. Between onStart and onStop
 * it binds AudioService for playback and AudioCacheService for downloads, and it listens to local
 * broadcasts from AudioService, SetRingtoneService and Audio476795_PlaylistManager. An expandable
 * playlist passes through the manager's current playlist: loadPlaylist or expandPlaylist start a
 * job, PlaylistManagerReceiver takes the result, and savePlaylist writes it back in onStop.
 * Context-menu entries fetch track info into dialogs 2 and 3, share text, manage downloads and set
 * sounds.
 */
package com.ixvelia.suaraheromobilelegend;

import android.Manifest;
import android.annotation.TargetApi;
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
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Playlist screen: the track list, the control strip, track info and sounds. Playback runs in
 * AudioService, the playlist file in Audio476795_PlaylistManager and downloads in
 * AudioCacheService.
 */
public class Audio476795
extends AndromoActivity
implements
	View.OnClickListener,
	PlaylistAdapter.ItemClickListener,
	PlaylistAdapter.ContextMenuListener
{
	
	
	// ---- Constants ----
	
	private static final String PLAYLIST_FOLDER =
		"Audio476795/playlist_907292_714185_476795";
	
	/**
	 * One file name serves load, expand-and-save, save and the load intent built in
	 * downloadAndPlay, so all of them read and write the same saved playlist.
	 */
	private static final String PLAYLIST_FILENAME =
		"Audio476795_playlist.json";
	
	/**
	 * One day: the oldest saved playlist that is loaded instead of expanded again.
	 */
	private static final long PLAYLIST_MAX_AGE = 86400000L;
	
	
	// Audio476795_PlaylistManager
	private static final String MANAGER_PREFIX =
		"com.exampleapps.suaraheromobilelegend.Audio476795.PlaylistManager.";
	
	/**
	 * Actions and broadcasts are built from one prefix. The receiver filter in onStart lists these
	 * same broadcast strings, so only a broadcast carrying exactly one of them reaches
	 * PlaylistManagerReceiver.
	 */
	private static final String MANAGER_ACTION_LOAD =
		MANAGER_PREFIX + "action.LOAD";
	
	private static final String MANAGER_ACTION_EXPAND =
		MANAGER_PREFIX + "action.EXPAND";
	
	private static final String MANAGER_ACTION_SAVE =
		MANAGER_PREFIX + "action.SAVE";
	
	private static final String MANAGER_PLAYLIST_LOADED =
		MANAGER_PREFIX + "broadcast.PLAYLIST_LOADED";
	
	private static final String MANAGER_PLAYLIST_NOT_LOADED =
		MANAGER_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	
	private static final String MANAGER_PLAYLIST_EXPANDED =
		MANAGER_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	
	private static final String MANAGER_PLAYLIST_SAVED =
		MANAGER_PREFIX + "broadcast.PLAYLIST_SAVED";
	
	private static final String MANAGER_ERROR =
		MANAGER_PREFIX + "broadcast.ERROR";
	
	/**
	 * Extras for the manager use their own prefix, separate from MANAGER_PREFIX. The FILENAME,
	 * MAX_AGE_MILLISECS, resource-id, SAVE_AFTER_EXPANDING and STATUS keys are all formed from it.
	 */
	private static final String MANAGER_EXTRA_PREFIX =
		"com.exampleapps.suaraheromobilelegend.PlaylistManager.extra.";
	
	
	// AudioService
	private static final String AUDIO_PREFIX =
		"com.ixvelia.suaraheromobilelegend.";
	
	/**
	 * Used only for the bind intent in onStart. Play, pause, next, previous and stop take their
	 * action names from the bound service's getters. The one exception is AUDIO_ACTION_PLAY in
	 * downloadAndPlay, which is built without a bound service.
	 */
	private static final String AUDIO_ACTION_START =
		AUDIO_PREFIX + "audio.action.START";
	
	private static final String AUDIO_ACTION_PLAY =
		AUDIO_PREFIX + "audio.action.PLAY";
	
	private static final String AUDIO_STATE_CHANGED =
		AUDIO_PREFIX + "broadcast.STATE_CHANGED";
	
	private static final String AUDIO_NOW_PLAYING_TEXT_CHANGED =
		AUDIO_PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED";
	
	private static final String AUDIO_POSITION_CHANGED =
		AUDIO_PREFIX + "broadcast.POSITION_CHANGED";
	
	private static final String AUDIO_TRACK_CHANGED =
		AUDIO_PREFIX + "broadcast.TRACK_CHANGED";
	
	private static final String AUDIO_ERROR =
		AUDIO_PREFIX + "broadcast.ERROR";
	
	/**
	 * Prefix of every extra exchanged with AudioService: STATE, SEEK_POSITION, NOW_PLAYING_TEXT,
	 * ERROR_MESSAGE, TRACK_INDEX, PLAYER_TYPE, TITLE and the playlist keys.
	 */
	private static final String AUDIO_EXTRA_PREFIX =
		AUDIO_PREFIX + "extra.";
	
	
	// AudioCacheService
	private static final String CACHE_PREFIX =
		"com.example.suaraheromobilelegend.";
	
	private static final String CACHE_ACTION_DOWNLOAD =
		CACHE_PREFIX + "AudioCache.action.DOWNLOAD";
	
	private static final String CACHE_ACTION_DELETE =
		CACHE_PREFIX + "AudioCache.action.DELETE";
	
	/**
	 * Prefix of FROM_URI, AUTOPLAY and AUTOPLAY_INTENT, which are sent only when AudioCacheService
	 * is started with an intent instead of called through the binder.
	 */
	private static final String CACHE_EXTRA_PREFIX =
		CACHE_PREFIX + "extra.";
	
	
	// SetRingtoneService
	private static final String RINGTONE_PREFIX =
		"com.ixvelia.suaraheromobilelegend.SetRingtoneService.";
	
	
	/**
	 * Repeat and shuffle modes, stored by constant name and shared by the playlist screens.
	 */
	private static final String MODE_PREFS_NAME =
		"com.ixvelia.suaraheromobilelegend.AudioActivity";
	
	/**
	 * Request code of the write-settings screen; 1, 2 and 3 are the sound types.
	 */
	private static final int REQUEST_WRITE_SETTINGS = 50;
	
	
	// ---- Member variables ----
	
	private RecyclerView recyclerView;
	/**
	 * Kept so that savePosition can read the first fully visible row and refreshList can scroll
	 * back to it.
	 */
	private LinearLayoutManager layoutManager;
	
	/**
	 * All three receivers are registered with this manager, so they hear only broadcasts sent
	 * inside the app's own process.
	 */
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * Non-null exactly while registered; onStart registers only when it is null and onStop
	 * unregisters it and sets it back to null.
	 */
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	
	/**
	 * Null until playerConnection delivers the service and again after onDestroy; nearly every
	 * playback path checks it before use.
	 */
	private AudioService audioService;
	/**
	 * serviceStarting is set when a bind is requested and serviceBound when it completes. onStart
	 * binds only when both are false, and onStop resets both after unbinding.
	 */
	private boolean serviceBound = false;
	private boolean serviceStarting = false;
	
	/**
	 * Null until bound. The queue and delete actions fall back to starting AudioCacheService with
	 * an intent while it is null, and so does downloadAndPlay.
	 */
	private AudioCacheService audioCacheService;
	private boolean cacheBound = false;
	/**
	 * The cache check started on each cache bind; onStop cancels it and drops the reference.
	 */
	private PlaylistCacheTask cacheTask;
	
	/**
	 * Created on the main thread, so posted runnables run there after the current dialog or
	 * lifecycle step has finished.
	 */
	private final Handler uiHandler = new Handler();
	
	/**
	 * This screen's playlist. It may be replaced by the manager's loaded or expanded object, or by
	 * the service's object when both describe the same playlist.
	 */
	private Playlist playlist;
	/**
	 * True when the resource track types call for expansion; then the playlist comes from the
	 * manager and is saved in onStop. Otherwise it is built directly from the resource arrays and
	 * never reloaded.
	 */
	private boolean playlistExpandable;
	
	/**
	 * Track index from the AutoPlayTrack extra; -1 when none. Used once.
	 */
	private int autoPlayTrack = -1;
	
	/**
	 * The refresh menu item, whose expanded action view marks a running expansion. It is null
	 * before the menu exists and when the item was removed.
	 */
	private MenuItem refreshItem;
	/**
	 * Decides in onCreateOptionsMenu whether the refresh item stays in the menu; saved across
	 * rotation.
	 */
	private boolean needRefreshAction;
	/**
	 * Set when progress was requested before refreshItem existed; onCreateOptionsMenu applies it
	 * through showRefreshAction, which clears it.
	 */
	private boolean startProgressWhenReady;
	
	/**
	 * Last text passed to setTrackTitle. It is compared against the no-track string to decide when
	 * the service's now-playing text may replace it.
	 */
	private String statusText;
	private TextView trackTitleView;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private ImageView playButton;
	private ImageView pauseButton;
	/**
	 * Created on the first showToast and reused afterwards.
	 */
	private Toast toast = null;
	
	/**
	 * Background of the control strip, set from onToolbarSwatchReady unless that receives -1.
	 */
	private int toolbarColor;
	/**
	 * Tint of the play, pause, previous and next buttons, of the title and time labels, and of an
	 * active shuffle or repeat indicator; applyTheme replaces it.
	 */
	private int accentColor = -536870913;
	/**
	 * Tint of an inactive shuffle or repeat indicator; applyTheme derives it from accentColor.
	 */
	private int iconColor = -536870913;
	
	/**
	 * Sound type and track index waiting for a permission; -1 when nothing waits.
	 */
	private int pendingRequest = -1;
	private int pendingPosition = -1;
	
	
	// Track info: dialog 2 shows the trackInfo* fields, dialog 3 waits for pendingTask
	boolean showingTrackInfo;
	/**
	 * The texts of dialog 2. onSaveInstanceState stores them under the other playlist screens'
	 * keys: trackInfoGenre goes under TrackInfoYear, trackInfoComment under TrackInfoShoutcast and
	 * trackInfoUrl under TrackInfoDescription, and onCreate reads them back the same way.
	 */
	String trackInfoTitle;
	String trackInfoArtist;
	String trackInfoAlbum;
	String trackInfoGenre;
	String trackInfoComment;
	String trackInfoUrl;
	/**
	 * Vertical offset of the dialog's scroll view. showTrackInfo resets it to 0 for new info, and
	 * fillTrackInfoView restores it after layout.
	 */
	int trackInfoScrollY;
	/**
	 * Inflated content of dialog 2, created in onCreateDialog and read by fillTrackInfoView,
	 * showTrackInfoField and onSaveInstanceState.
	 */
	private View trackInfoView;
	
	/**
	 * Track whose info dialog 3 is fetching. It is set before showDialog(3) and cleared when the
	 * result arrives or the dialog is cancelled; it is also saved across rotation.
	 */
	AudioItem pendingItem;
	/**
	 * The running info fetch, kept so that cancelling dialog 3 or destroying the activity can
	 * cancel it.
	 */
	TrackInfoLoader<?> pendingTask;
	
	/**
	 * Last live stream whose status page could not be used; written by Audio476795StreamStatusListener.
	 */
	volatile String lastFailedUrl;
	
	
	// The current-time label blinks while paused
	private boolean blinkVisible = false;
	
	/**
	 * Each run of this runnable flips the current-time label between visible and invisible. start
	 * is called when this playlist pauses, and stopBlinking stops it.
	 */
	private final BlinkHandler blinkHandler = new BlinkHandler(new Runnable(){
		
		@Override
		public final void run(){
			
			// The label is looked up lazily by setCurrentTime, so nothing blinks before a time has
			// been shown.
			if(currentTimeView != null){
				
				currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});
	
	
	// ---- Activity lifecycle ----
	
	// Called when the activity is first created
	// NB: Overridden
	@Override
	public void onCreate(final Bundle savedInstanceState){
		
		super.onCreate(savedInstanceState);
		
		// Needed before the receivers are registered in onStart and before any manager job, whose
		// answers come back as local broadcasts.
		this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
		
		// The base onCreate has already installed the toolbar, so the action bar title is set here
		// along with the window title.
		this.setToolbarTitle(R.string.Audio476795_activity_title);
		
		// The control strip is inflated before its buttons are looked up
		final ViewStub stub = (ViewStub)this.findViewById(R.id.music_controls);
		
		if(stub != null){
			
			stub.setLayoutResource(R.layout.music_controls);
			// NO_ID keeps the id given in the inflated layout instead of replacing it, so
			// R.id.music_controls still finds the strip in onToolbarSwatchReady.
			stub.setInflatedId(View.NO_ID);
			stub.inflate();
		}
		
		final int[] buttonIds = {
			R.id.play,
			R.id.pause,
			R.id.prev,
			R.id.next,
			R.id.indicator_shuffle,
			R.id.indicator_repeat
		};
		
		// Missing buttons are skipped, so a layout lacking some of them still works; every tap is
		// handled in onClick.
		for(final int buttonId : buttonIds){
			
			final View button = this.findViewById(buttonId);
			
			if(button != null)
			 button.setOnClickListener(this);
		}
		
		this.recyclerView = (RecyclerView)this.findViewById(R.id.recycler);
		// A fixed size lets the RecyclerView skip re-measuring itself when the adapter's contents
		// change.
		this.recyclerView.setHasFixedSize(true);
		this.layoutManager = new LinearLayoutManager(this);
		this.recyclerView.setLayoutManager(this.layoutManager);
		
		if(savedInstanceState != null){
			
			// The keys are those of the other playlist screens
			this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			this.lastFailedUrl = savedInstanceState.getString("LastBad7Html");
			this.pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
			
			this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			this.trackInfoGenre = savedInstanceState.getString("TrackInfoYear");
			this.trackInfoComment = savedInstanceState.getString("TrackInfoShoutcast");
			this.trackInfoUrl = savedInstanceState.getString("TrackInfoDescription");
			this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			
			this.statusText = savedInstanceState.getString("StatusText");
			
			// Restores the title label from the saved text before the service connects and sends
			// its own.
			if(this.statusText != null)
			 this.setTrackTitle(this.statusText);
			
			this.startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		
		final Intent intent = this.getIntent();
		
		// -1 when the extra is missing, which leaves autoplay off.
		if(intent != null)
		 this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
		
		// While the manager is loading or expanding, its broadcast reaches the receiver
		// registered in onStart.
		if(!Audio476795_PlaylistManager.isLoadingOrExpanding(this)){
			
			// Expandability depends only on the resource arrays of track types and files, so it
			// can be decided before any playlist exists.
			this.playlistExpandable = Playlist.isExpandable(
				this,
				R.array.Audio476795_track_types,
				R.array.Audio476795_track_files
			);
			
			if(this.playlistExpandable){
				
				this.needRefreshAction = true;
				
				// Track info shown or being fetched accepts a saved playlist of any age.
				final boolean trackInfoPending =
					this.showingTrackInfo ||
					this.pendingItem != null;
				
				// The manager answers with LOADED or NOT_LOADED. NOT_LOADED makes
				// PlaylistManagerReceiver call expandPlaylist, so a missing or too old file still
				// leads to a playlist.
				this.loadPlaylist(trackInfoPending ? 0L : PLAYLIST_MAX_AGE);
				
			}else{
				
				// A non-expandable playlist is built on the spot from the four resource arrays,
				// with the stored shuffle and repeat modes taken from createPlaylistBuilder.
				this.playlist = this.createPlaylistBuilder()
					.fromResources(
						this,
						R.array.Audio476795_track_files,
						R.array.Audio476795_track_titles,
						R.array.Audio476795_track_descriptions,
						R.array.Audio476795_track_types
					)
					.build();
				
				// Attaches the adapter now. audioService is still null here, so autoplay waits for
				// the player connection.
				this.refreshList();
			}
			
		}else{
			
			// On a fresh start the flags are computed here; after a rotation they were already
			// restored from the saved state.
			if(savedInstanceState == null){
				
				this.playlistExpandable = Playlist.isExpandable(
					this,
					R.array.Audio476795_track_types,
					R.array.Audio476795_track_files
				);
				
				// The refresh item is kept exactly when the playlist is expandable.
				this.needRefreshAction = this.playlistExpandable;
			}
			
			// Only an expansion shows progress; a load in progress does not.
			if(Audio476795_PlaylistManager.isExpanding(this))
			 this.showRefreshAction();
		}
		
		// The hardware volume keys then control the music stream while this screen is in front.
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		// -1 makes applyTheme derive the accent from the toolbar theme.
		this.applyTheme(-1);
	}
	
	
	// NB: Overridden
	@Override
	protected void setContentView(){
		// Called by the base onCreate before the toolbar lookup, so the toolbar, the control stub
		// and the recycler are all found in this layout.
		this.setContentView(R.layout.audio_main);
	}
	
	
	// Called before the activity may be destroyed, e.g. on rotation
	// NB: Overridden
	@Override
	public void onSaveInstanceState(final Bundle outState){
		
		super.onSaveInstanceState(outState);
		
		// A pending item makes onCreate treat the track info as pending
		if(this.pendingItem != null)
		 outState.putParcelable("GettingTrackInfo", this.pendingItem);
		
		// Kept so that a stream whose status page failed is not fetched again after a rotation;
		// see isNewUrl.
		outState.putString("LastBad7Html", this.lastFailedUrl);
		outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
		
		// The scroll offset is read from the dialog only while it shows
		if(this.showingTrackInfo && this.trackInfoView != null){
			
			final View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
			
			if(scrollView != null){
				
				this.trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
			}
		}
		
		outState.putString("TrackInfoTitle", this.trackInfoTitle);
		outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
		outState.putString("TrackInfoArtist", this.trackInfoArtist);
		outState.putString("TrackInfoYear", this.trackInfoGenre);
		outState.putString("TrackInfoShoutcast", this.trackInfoComment);
		outState.putString("TrackInfoDescription", this.trackInfoUrl);
		
		outState.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
		outState.putString("StatusText", this.statusText);
	}
	
	
	/**
	 * A colour of -1 leaves the strip's background as it is.
	 */
	// NB: Overridden
	@Override
	protected void onToolbarSwatchReady(
		final int menuBarColour,
		final int textColour
	){
		
		if(menuBarColour != -1){
			
			this.toolbarColor = menuBarColour;
			
			// Looked up on every call; the strip exists only after onCreate has inflated the stub.
			final LinearLayout controls = (LinearLayout)this.findViewById(R.id.music_controls);
			
			if(controls != null)
			 controls.setBackgroundColor(this.toolbarColor);
		}
		
		// The text colour, possibly -1, goes on to applyTheme, which for -1 derives the accent
		// from the toolbar theme.
		this.applyTheme(textColour);
	}
	
	
	// Called when the activity becomes visible
	// NB: Overridden
	@Override
	protected void onStart(){
		
		super.onStart();
		
		// serviceStarting stops a second bind while the first is still pending
		if(!this.serviceBound && !this.serviceStarting){
			
			this.serviceStarting = true;
			
			// Binding with BIND_AUTO_CREATE creates the service if needed, and the START action
			// and PLAYER_TYPE 0 travel with the bind intent; playerConnection receives the
			// service.
			final Intent startIntent = new Intent(
				AUDIO_ACTION_START,
				null,
				this,
				AudioService.class
			);
			
			startIntent.putExtra(AUDIO_EXTRA_PREFIX + "PLAYER_TYPE", 0);
			
			this.bindService(startIntent, this.playerConnection, Context.BIND_AUTO_CREATE);
		}
		
		// The cache service is bound without an action. Its connection selects and merges the
		// cache files and then starts PlaylistCacheTask.
		if(!this.cacheBound){
			
			this.bindService(
				new Intent(this, AudioCacheService.class),
				this.cacheConnection,
				Context.BIND_AUTO_CREATE
			);
		}
		
		// Registered here and unregistered in onStop
		if(this.audioServiceReceiver == null){
			
			final IntentFilter filter = new IntentFilter(AUDIO_STATE_CHANGED);
			filter.addAction(AUDIO_NOW_PLAYING_TEXT_CHANGED);
			filter.addAction(AUDIO_POSITION_CHANGED);
			filter.addAction(AUDIO_TRACK_CHANGED);
			filter.addAction(AUDIO_ERROR);
			// Adding CATEGORY_DEFAULT lets broadcasts carrying that category match, as well as
			// broadcasts with no category at all.
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			
			this.audioServiceReceiver = new AudioServiceReceiver();
			this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, filter);
		}
		
		if(this.setRingtoneReceiver == null){
			
			final IntentFilter filter = new IntentFilter(RINGTONE_PREFIX + "RINGTONE_SET");
			filter.addAction(RINGTONE_PREFIX + "ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			
			this.setRingtoneReceiver = new SetRingtoneReceiver();
			this.localBroadcastManager.registerReceiver(this.setRingtoneReceiver, filter);
		}
		
		if(this.playlistManagerReceiver == null){
			
			final IntentFilter filter = new IntentFilter(MANAGER_PLAYLIST_LOADED);
			filter.addAction(MANAGER_PLAYLIST_NOT_LOADED);
			filter.addAction(MANAGER_PLAYLIST_SAVED);
			filter.addAction(MANAGER_PLAYLIST_EXPANDED);
			filter.addAction(MANAGER_ERROR);
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			
			this.playlistManagerReceiver = new PlaylistManagerReceiver();
			this.localBroadcastManager.registerReceiver(this.playlistManagerReceiver, filter);
		}
		
		// Runs even before the service connects; without a service, isPlaylistPlaying is false and
		// the strip shows its idle state.
		this.refreshPlayback();
	}
	
	
	// Called when a stopped activity becomes visible again
	// NB: Overridden
	@Override
	protected void onRestart(){
		
		super.onRestart();
		
		// A non-expandable playlist never changes, so only an expandable one is refreshed.
		// Statuses other than EXPANDED and SAVED leave it as it is.
		if(this.playlistExpandable){
			
			final PlaylistStatus status = Audio476795_PlaylistManager.readStatus(this);
			
			// An expanded but unsaved playlist is expanded again; a saved one is reloaded
			if(status == PlaylistStatus.EXPANDED)
			 this.expandPlaylist();
			else if(status == PlaylistStatus.SAVED)
			 this.loadPlaylist(PLAYLIST_MAX_AGE);
		}
	}
	
	
	// Called when the activity leaves the foreground
	// NB: Overridden
	@Override
	protected void onPause(){
		
		super.onPause();
		
		// Records the first visible row, the player state and the current index each time the
		// screen leaves the foreground, so refreshList can restore the row.
		this.savePosition();
	}
	
	
	// Called when the activity is no longer visible
	// NB: Overridden
	@Override
	protected void onStop(){
		
		super.onStop();
		
		// The expandable playlist is handed to the manager for saving, unless the manager is
		// already busy saving or expanding.
		if
		(
			this.playlistExpandable &&
			!Audio476795_PlaylistManager.isSavingOrExpanding(this)
		) this.savePlaylist();
		
		if(this.cacheTask != null){
			
			// doInBackground checks isCancelled between items, so the loop stops early, and
			// onPostExecute leaves the list alone.
			this.cacheTask.cancel(true);
			this.cacheTask = null;
		}
		
		if(this.serviceBound){
			
			// A service that was also started with startService keeps running after the unbind, so
			// playback can continue while the screen is hidden.
			this.unbindService(this.playerConnection);
			this.serviceBound = false;
			this.serviceStarting = false;
		}
		
		if(this.cacheBound){
			
			this.unbindService(this.cacheConnection);
			this.cacheBound = false;
		}
		
		if(this.audioServiceReceiver != null){
			
			this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
			this.audioServiceReceiver = null;
		}
		
		if(this.setRingtoneReceiver != null){
			
			this.localBroadcastManager.unregisterReceiver(this.setRingtoneReceiver);
			this.setRingtoneReceiver = null;
		}
		
		if(this.playlistManagerReceiver != null){
			
			this.localBroadcastManager.unregisterReceiver(this.playlistManagerReceiver);
			this.playlistManagerReceiver = null;
		}
		
		// Looked up again after a restart
		this.trackTitleView = null;
		this.seekBar = null;
		
		// Also clears startProgressWhenReady, so progress is not restored when the menu is
		// rebuilt.
		this.hideRefreshAction();
	}
	
	
	// Called when the activity is about to be destroyed
	// NB: Overridden
	@Override
	protected void onDestroy(){
		
		// A running info fetch is cancelled first
		if(this.pendingTask != null){
			
			// Stops the info fetch still running when the screen goes away; pendingItem and the
			// service reference are dropped after it.
			this.pendingTask.cancel(true);
			this.pendingTask = null;
		}
		
		this.pendingItem = null;
		// Only the reference is dropped; the connection itself was unbound in onStop.
		this.audioService = null;
		
		super.onDestroy();
	}
	
	
	// ---- Options menu ----
	
	// NB: Overridden
	@Override
	public boolean onCreateOptionsMenu(final Menu menu){
		
		final MenuInflater inflater = this.getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		
		final MenuItem shareItem = menu.findItem(R.id.share);
		
		if(shareItem != null){
			
			// Share always sits in the toolbar with this icon, whatever the menu resource says.
			shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			shareItem.setIcon(R.drawable.ic_share_black_24dp);
		}
		
		// Only an expandable playlist has the refresh item. A progress request made before the
		// menu existed is applied here.
		if(this.needRefreshAction){
			
			// Kept for showRefreshAction and hideRefreshAction, which expand and collapse its
			// action view.
			this.refreshItem = menu.findItem(R.id.refresh);
			
			if(this.startProgressWhenReady)
			 this.showRefreshAction();
			
		}else{
			
			this.refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		
		// The base overload ignores the inflater and the flag and forwards to the standard hook,
		// whose result decides whether the menu is shown.
		return super.onCreateOptionsMenu(inflater, menu, false);
	}
	
	
	// NB: Overridden
	@Override
	public boolean onPrepareOptionsMenu(final Menu menu){
		
		// The entry matching the stored shuffle mode is checked each time the menu opens; the
		// preferences, not the playlist, are the source.
		MenuItem item = menu.findItem(R.id.shuffle_mode);
		
		if(item != null && item.getSubMenu() != null){
			
			final MenuItem modeItem = item.getSubMenu().findItem(
				this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
					R.id.shuffle_mode_off :
					R.id.shuffle_mode_on
			);
			
			if(modeItem != null)
			 modeItem.setChecked(true);
		}
		
		item = menu.findItem(R.id.repeat_mode);
		
		if(item != null && item.getSubMenu() != null){
			
			final SubMenu sub = item.getSubMenu();
			final MenuItem modeItem;
			
			// Any mode other than ONE_TRACK and ALL_TRACKS, that is OFF, checks the off entry.
			switch(this.getRepeatMode()){
				
				case ONE_TRACK:
					modeItem = sub.findItem(R.id.repeat_mode_single);
					break;
				
				case ALL_TRACKS:
					modeItem = sub.findItem(R.id.repeat_mode_all);
					break;
				
				default:
					modeItem = sub.findItem(R.id.repeat_mode_off);
					break;
			}
			
			if(modeItem != null)
			 modeItem.setChecked(true);
		}
		
		return super.onPrepareOptionsMenu(menu);
	}
	
	
	// NB: Overridden
	@Override
	public boolean onOptionsItemSelected(final MenuItem item){
		
		switch(item.getItemId()){
			
			case R.id.goto_current_track:
				// The entry is handled here with a toast alone; the list is not scrolled.
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				return true;
			
			case R.id.refresh:
				// The list reopens at the same row once the expanded playlist arrives
				this.savePosition();
				// Progress shows until PLAYLIST_EXPANDED, or an ERROR broadcast with status
				// ERROR_EXPANDING, reaches PlaylistManagerReceiver.
				this.expandPlaylist();
				return true;
			
			// Without a playlist the repeat items go to super
			case R.id.repeat_mode_off:
				if(this.playlist == null)
				 break;
				
				// A null text stores the mode without a toast; the menu's check mark shows it the
				// next time the menu opens.
				this.setRepeatMode(Playlist.RepeatMode.OFF, null);
				return true;
			
			case R.id.repeat_mode_single:
				if(this.playlist == null)
				 break;
				
				this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				return true;
			
			case R.id.repeat_mode_all:
				if(this.playlist == null)
				 break;
				
				this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				return true;
			
			// The shuffle items also go to super
			case R.id.shuffle_mode_off:
				// Like the repeat entries, these pass a null text, so no toast appears; the break
				// then hands the item on to super.
				this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			
			case R.id.shuffle_mode_on:
				this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			
			case R.id.share:
				// The text may be empty, and shareText then falls back to the app's name.
				this.shareText(this.getNowPlayingShareText());
				return true;
			
			case R.id.stop:
				// The stop action comes from the bound service. Without a service nothing is sent,
				// but the item still counts as handled.
				if(this.audioService != null)
				 this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
				return true;
		}
		
		return super.onOptionsItemSelected(item);
	}
	
	
	/**
	 * Without the menu item the request is kept in startProgressWhenReady for
	 * onCreateOptionsMenu.
	 */
	private void showRefreshAction(){
		
		if(this.refreshItem != null){
			
			// The item's action view is expanded, and the request is marked as done.
			MenuItemCompat.expandActionView(this.refreshItem);
			this.startProgressWhenReady = false;
			
		}else{
			
			this.startProgressWhenReady = true;
		}
	}
	
	
	private void hideRefreshAction(){
		
		// Collapsing needs the item; clearing the flag below keeps a later onCreateOptionsMenu
		// from showing progress again.
		if(this.refreshItem != null)
		 MenuItemCompat.collapseActionView(this.refreshItem);
		
		this.startProgressWhenReady = false;
	}
	
	
	// ---- Repeat and shuffle modes ----
	
	private SharedPreferences getModePreferences(){
		// Private-mode preferences holding the REPEAT_MODE and PLAYLIST_MODE keys by constant
		// name.
		return this.getSharedPreferences(MODE_PREFS_NAME, Context.MODE_PRIVATE);
	}
	
	
	private Playlist.RepeatMode getRepeatMode(){
		
		// OFF when the key is missing. valueOf throws IllegalArgumentException for a stored name
		// that matches no constant.
		return Playlist.RepeatMode.valueOf(
			this.getModePreferences().getString(
				"REPEAT_MODE",
				Playlist.RepeatMode.OFF.name()
			)
		);
	}
	
	
	private void setRepeatMode(
		final Playlist.RepeatMode mode,
		final String showText
	){
		
		// The mode goes to the service, this playlist, the indicator and the preferences in turn,
		// so all four agree before the toast shows.
		if(this.audioService != null)
		 this.audioService.setRepeatMode(mode);
		
		if(this.playlist != null)
		 this.playlist.repeatMode = mode;
		
		this.updateRepeatIndicator(mode);
		
		// commit writes to disk synchronously on the calling thread.
		this.getModePreferences()
			.edit()
			.putString("REPEAT_MODE", mode.name())
			.commit();
		
		// A null text, as from the options menu, shows nothing.
		this.showToast(showText);
	}
	
	
	private Playlist.ShuffleMode getShuffleMode(){
		
		// SEQUENTIAL when nothing is stored; an unknown stored name makes valueOf throw, as in
		// getRepeatMode.
		return Playlist.ShuffleMode.valueOf(
			this.getModePreferences().getString(
				"PLAYLIST_MODE",
				Playlist.ShuffleMode.SEQUENTIAL.name()
			)
		);
	}
	
	
	/**
	 * The service's playlist is shuffled again only when its order differs from ours, so a
	 * shared playlist object is shuffled once.
	 */
	private void setShuffleMode(
		final Playlist.ShuffleMode mode,
		final String showText
	){
		
		if(this.playlist != null){
			
			// Switching to SEQUENTIAL only changes the flag; no reordering is done here.
			this.playlist.shuffleMode = mode;
			
			if(mode == Playlist.ShuffleMode.SHUFFLE)
			 this.playlist.shuffle();
		}
		
		final Playlist servicePlaylist = this.audioService != null ? this.audioService.getPlaylist() : null;
		
		if(servicePlaylist != null){
			
			servicePlaylist.shuffleMode = mode;
			
			// Example: when the service holds this very object, shuffle() above has already
			// reordered it, isSameSequence is true, and it is not shuffled a second time.
			if
			(
				mode == Playlist.ShuffleMode.SHUFFLE &&
				(
					this.playlist == null ||
					!servicePlaylist.isSameSequence(this.playlist)
				)
			) servicePlaylist.shuffle();
		}
		
		this.updateShuffleIndicator(mode);
		
		this.getModePreferences()
			.edit()
			.putString("PLAYLIST_MODE", mode.name())
			.commit();
		
		this.showToast(showText);
	}
	
	
	/**
	 * An active mode is drawn in the accent colour, OFF in the icon colour.
	 */
	private void updateRepeatIndicator(final Playlist.RepeatMode mode){
		
		final ImageView indicator = (ImageView)this.findViewById(R.id.indicator_repeat);
		
		if(indicator != null){
			
			// ONE_TRACK has its own icon; OFF and ALL_TRACKS share the plain repeat icon and
			// differ only in tint.
			indicator.setImageResource(
				mode == Playlist.RepeatMode.ONE_TRACK ?
					R.drawable.ic_repeat_one_black_24dp :
					R.drawable.ic_repeat_black_24dp
			);
			
			// SRC_IN paints the drawable's opaque pixels in the tint and keeps its shape.
			indicator.setColorFilter(
				mode == Playlist.RepeatMode.OFF ? this.iconColor : this.accentColor,
				PorterDuff.Mode.SRC_IN
			);
		}
	}
	
	
	private void updateShuffleIndicator(final Playlist.ShuffleMode mode){
		
		final ImageView indicator = (ImageView)this.findViewById(R.id.indicator_shuffle);
		
		if(indicator != null){
			
			// The icon never changes; only the tint shows the mode.
			indicator.setImageResource(R.drawable.ic_shuffle_black_24dp);
			
			indicator.setColorFilter(
				mode == Playlist.ShuffleMode.SHUFFLE ? this.accentColor : this.iconColor,
				PorterDuff.Mode.SRC_IN
			);
		}
	}
	
	
	// ---- Playlist manager ----
	
	/**
	 * Both builders of this screen describe the same playlist: same folder and owner.
	 */
	private Playlist.PlaylistBuilder createPlaylistBuilder(){
		
		final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.folder = PLAYLIST_FOLDER;
		builder.activityClassName = this.getClass().getName();
		builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
		// The modes are read from the preferences when the builder is made, so later changes reach
		// the playlist only through setRepeatMode and setShuffleMode.
		builder.shuffleMode = this.getShuffleMode();
		builder.repeatMode = this.getRepeatMode();
		
		return builder;
	}
	
	
	/**
	 * The seed playlist goes to the manager before the intent, so the expand job finds it. The
	 * result is saved to the file loadPlaylist reads.
	 */
	private void expandPlaylist(){
		
		final Intent expandIntent = new Intent(
			MANAGER_ACTION_EXPAND,
			null,
			this.getApplicationContext(),
			Audio476795_PlaylistManager.class
		);
		
		Audio476795_PlaylistManager.setCurrentPlaylist(this.createPlaylistBuilder().build());
		
		// The manager needs all four arrays
		expandIntent.putExtra(MANAGER_EXTRA_PREFIX + "FILES_RES_ID", R.array.Audio476795_track_files);
		expandIntent.putExtra(MANAGER_EXTRA_PREFIX + "TITLES_RES_ID", R.array.Audio476795_track_titles);
		expandIntent.putExtra(MANAGER_EXTRA_PREFIX + "DESCRIPTIONS_RES_ID", R.array.Audio476795_track_descriptions);
		expandIntent.putExtra(MANAGER_EXTRA_PREFIX + "TRACK_TYPES_RES_ID", R.array.Audio476795_track_types);
		expandIntent.putExtra(MANAGER_EXTRA_PREFIX + "FILENAME", PLAYLIST_FILENAME);
		// With this flag the manager saves after expanding, which is why PlaylistManagerReceiver
		// calls takeManagerPlaylist(false) for EXPANDED.
		expandIntent.putExtra(MANAGER_EXTRA_PREFIX + "SAVE_AFTER_EXPANDING", true);
		
		this.startService(expandIntent);
		
		// Progress shows at once, or is deferred until the menu has been created.
		this.showRefreshAction();
	}
	
	
	/**
	 * The manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
	 */
	private void loadPlaylist(final long maxAgeMillis){
		
		final Intent loadIntent = new Intent(
			MANAGER_ACTION_LOAD,
			null,
			this,
			Audio476795_PlaylistManager.class
		);
		
		loadIntent.putExtra(MANAGER_EXTRA_PREFIX + "FILENAME", PLAYLIST_FILENAME);
		// Passed through unchanged: one day from onRestart and normally from onCreate, and 0 from
		// onCreate while track info is pending.
		loadIntent.putExtra(MANAGER_EXTRA_PREFIX + "MAX_AGE_MILLISECS", maxAgeMillis);
		
		this.startService(loadIntent);
	}
	
	
	/**
	 * The playlist goes to the manager before the intent, so the save job writes it.
	 */
	private void savePlaylist(){
		
		final Intent saveIntent = new Intent(
			MANAGER_ACTION_SAVE,
			null,
			this,
			Audio476795_PlaylistManager.class
		);
		
		saveIntent.putExtra(MANAGER_EXTRA_PREFIX + "FILENAME", PLAYLIST_FILENAME);
		
		Audio476795_PlaylistManager.setCurrentPlaylist(this.playlist);
		
		this.startService(saveIntent);
	}
	
	
	/**
	 * Takes the manager's playlist after LOADED or EXPANDED. The stored modes win over the
	 * file's. Returns false when the manager holds none.
	 */
	private boolean takeManagerPlaylist(final boolean save){
		
		// The service takes the new list only when it holds none or this screen's
		final boolean handOver =
			this.audioService != null &&
			(
				this.audioService.getPlaylist() == null ||
				this.audioService.getPlaylist().isSamePlaylist(this.playlist)
			);
		
		// The stored modes are read before the playlist is replaced, because they overwrite the
		// modes the loaded file carries.
		final Playlist.RepeatMode repeatMode = this.getRepeatMode();
		final Playlist.ShuffleMode shuffleMode = this.getShuffleMode();
		
		// The manager's current playlist is the result of its last load or expansion; null means
		// it holds none, and nothing here changes.
		final Playlist loaded = Audio476795_PlaylistManager.getCurrentPlaylist();
		
		if(loaded == null)
		 return false;
		
		this.playlist = loaded;
		this.playlist.repeatMode = repeatMode;
		this.playlist.shuffleMode = shuffleMode;
		
		// Syncing first carries the service's current index and player state into the new object
		// when the service already plays this playlist.
		this.syncWithServicePlaylist(this.playlist);
		
		this.refreshList();
		
		this.updateShuffleIndicator(shuffleMode);
		this.updateRepeatIndicator(repeatMode);
		
		// An expanded list is saved by the manager itself
		if(save)
		 this.savePlaylist();
		
		// handOver was decided against the previous playlist object, before the swap above.
		if(handOver){
			
			this.audioService.setPlaylist(this.playlist);
			// errorCount is reset each time the service receives a playlist from this screen.
			this.audioService.errorCount = 0;
		}
		
		return true;
	}
	
	
	/**
	 * Brings a loaded or expanded playlist in line with the service's. A service playing another
	 * playlist keeps it. For this playlist, the service's current track is looked up in the new
	 * list, first as an item, then by URI.
	 */
	private void syncWithServicePlaylist(final Playlist newPlaylist){
		
		if(this.audioService == null || newPlaylist == null)
		 return;
		
		final Playlist current = this.audioService.getPlaylist();
		
		if(current != null){
			
			Playlist.prepare();
			
			// When the service's playlist matches the old list, no index is carried over and only
			// the player state is copied below.
			if(!current.matches(this.playlist)){
				
				if(!current.isSamePlaylist(newPlaylist))
				 return;
				
				final AudioItem currentItem = this.audioService.getCurrentItem();
				// Example: the service's index is 4, but its item at 4 is not its current item;
				// that item is then searched in the new list, first as an item and then by URI,
				// and if it is found at 6, index 6 is set. Without a current item, the index
				// becomes -1 and nothing is set.
				int index = current.getCurrentIndex();
				
				// The service's index counts only when it points at the service's item
				if
				(
					index == -1 ||
					!AudioItem.areSame(current.getItem(index), currentItem)
				){
					
					if(currentItem != null){
						
						index = newPlaylist.indexOf(currentItem);
						
						if(index == -1)
						 index = newPlaylist.indexOfUri(currentItem.uri);
						
					}else{
						
						index = -1;
					}
				}
				
				// isValidIndex keeps -1 and out-of-range indexes from being set.
				if(newPlaylist.isValidIndex(index))
				 newPlaylist.setCurrentIndex(index);
			}
			
			// Reached only when the service holds this playlist in some form; its player state is
			// copied to the new list.
			newPlaylist.playerState = this.audioService.getState();
		}
		
		// A service holding no playlist also receives the new one here.
		this.audioService.setPlaylist(newPlaylist);
		this.audioService.errorCount = 0;
	}
	
	
	// ---- Dialogs ----
	
	// NB: Overridden
	@Override
	protected Dialog onCreateDialog(final int id){
		
		switch(id){
			
			// Track info
			case 2:
				// Inflated when the dialog is created. showDialog reuses a created dialog, so
				// onPrepareDialog refills this view every time it shows.
				this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				
				return new AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(this.trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener(){
						
						@Override
						public final void onClick(
							final DialogInterface dialog,
							final int which
						){
							// Not shown again after a rotation
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener(){
						
						@Override
						public final void onCancel(final DialogInterface dialog){
							showingTrackInfo = false;
						}
					})
					.create();
			
			// Getting track info
			case 3:
				final ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(this.getString(R.string.getting_track_info));
				// Indeterminate, because the fetch reports no progress.
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener(){
					
					@Override
					public final void onCancel(final DialogInterface dialog){
						
						// Only a running fetch is cancelled. removeDialog discards the dialog, so
						// the next showDialog(3) creates it anew.
						if(pendingTask != null){
							
							pendingTask.cancel(true);
							pendingTask = null;
							pendingItem = null;
							
							removeDialog(3);
						}
					}
				});
				
				return progressDialog;
			
			default:
				return super.onCreateDialog(id);
		}
	}
	
	
	// NB: Overridden
	@Override
	protected void onPrepareDialog(
		final int id,
		final Dialog dialog
	){
		
		super.onPrepareDialog(id, dialog);
		
		// Refilled each time the dialog shows, also after a rotation, from the restored trackInfo
		// fields.
		if(id == 2){
			
			if(this.showingTrackInfo && this.trackInfoView != null)
			 this.fillTrackInfoView();
			
		}else if(id == 3){
			
			// Dialog 3 starts its fetch here. Each path ends in showTrackInfo or in a posted
			// runnable, and these are what replace or close this dialog.
			final AudioItem item = this.pendingItem;
			
			if(item == null){
				
				// Nothing to fetch
				this.uiHandler.post(new Audio476795TrackInfoError(this));
				
			}else if(item.source.isLiveStream()){
				
				// A stream whose status page failed last time gets empty info at once
				if(this.isNewUrl(item.uri)){
					
					// Every branch stores its task in pendingTask before executing it, so
					// cancelling dialog 3 can reach it.
					final HtmlTask task = new HtmlTask(new Audio476795StreamStatusListener(this, item));
					this.pendingTask = task;
					task.execute(item.uri);
					
				}else{
					
					this.showTrackInfo(item, TrackInfo.empty());
				}
				
			}else if(item.isAsset()){
				
				final AssetTask task = new AssetTask(new Audio476795TrackInfoCallback(this, item));
				this.pendingTask = task;
				
				try{
					
					// openFd needs an asset stored uncompressed; a compressed or missing asset
					// throws an IOException and takes the fallback below.
					final AssetFileDescriptor fd = this.getAssets().openFd(this.getAssetPath(item));
					task.execute(fd);
					
				}catch(IOException e){
					
					e.printStackTrace();
					
					// Posted, so it runs after this dialog has been shown
					this.uiHandler.post(new Audio476795TrackInfoFallback(this, item));
				}
				
			}else{
				
				// Any other item is read from its URI by StreamTask.
				final StreamTask task = new StreamTask(new Audio476795TrackInfoCallback(this, item));
				this.pendingTask = task;
				task.execute(item.uri);
			}
		}
	}
	
	
	/**
	 * Dialog 2: the year slot shows the genre under "Genre", the stream slot the comment and the
	 * description slot the item's file name or URL under "Location". An empty field hides its
	 * heading and divider too.
	 */
	private void fillTrackInfoView(){
		
		// A null or empty title shows the no-title string instead of hiding the line.
		final TextView titleView = (TextView)this.trackInfoView.findViewById(R.id.title_text);
		
		if(titleView != null){
			
			titleView.setText(
				this.trackInfoTitle != null && this.trackInfoTitle.length() > 0 ?
					this.trackInfoTitle :
					this.getString(R.string.track_has_no_title)
			);
		}
		
		this.showTrackInfoField(R.id.artist_heading, R.id.artist_line, R.id.artist_text, this.trackInfoArtist);
		this.showTrackInfoField(R.id.album_heading, R.id.album_line, R.id.album_text, this.trackInfoAlbum);
		((TextView)this.trackInfoView.findViewById(R.id.year_heading)).setText(R.string.track_info_genre);
		((TextView)this.trackInfoView.findViewById(R.id.description_heading)).setText(R.string.track_info_location);
		// The headings were relabelled just above, so the year slot now presents the genre and the
		// description slot the location.
		this.showTrackInfoField(R.id.year_heading, R.id.year_line, R.id.year_text, this.trackInfoGenre);
		this.showTrackInfoField(R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text, this.trackInfoComment);
		
		// Only a shown location restores the scroll; otherwise the saved offset is not used.
		if(this.showTrackInfoField(R.id.description_heading, R.id.description_line, R.id.description_text, this.trackInfoUrl)){
			
			// Restored after layout, when the text has its height
			final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
			
			if(scrollView != null){
				
				scrollView.post(new Runnable(){
					
					@Override
					public final void run(){
						scrollView.scrollTo(0, trackInfoScrollY);
					}
				});
			}
		}
	}
	
	
	/**
	 * Returns true when the field is shown.
	 */
	private boolean showTrackInfoField(
		final int headingId,
		final int lineId,
		final int textId,
		final String text
	){
		
		final boolean show = text != null && text.length() > 0;
		final int visibility = show ? View.VISIBLE : View.GONE;
		
		final View headingView = this.trackInfoView.findViewById(headingId);
		final View lineView = this.trackInfoView.findViewById(lineId);
		final TextView textView = (TextView)this.trackInfoView.findViewById(textId);
		
		if(headingView != null)
		 headingView.setVisibility(visibility);
		
		if(lineView != null)
		 lineView.setVisibility(visibility);
		
		if(textView != null){
			
			// Hidden text keeps its old content; only its visibility changes.
			if(show)
			 textView.setText(text);
			
			textView.setVisibility(visibility);
		}
		
		return show;
	}
	
	
	/**
	 * Shows dialog 2 for a live stream's status, or with the title alone when info is null or
	 * TrackInfo.empty(). Clears the pending fetch at once; the dialogs change in a post.
	 */
	void showTrackInfo(
		final AudioItem item,
		final TrackInfo info
	){
		
		// Cleared before the post, so a rotation in between saves no pending item and does not
		// restart the fetch.
		this.pendingTask = null;
		this.pendingItem = null;
		
		this.uiHandler.post(new Runnable(){
			
			@Override
			public final void run(){
				
				removeDialog(3);
				
				// TrackInfo.empty() is compared by identity, so only that returned instance counts
				// as empty.
				if(info == null || info == TrackInfo.empty()){
					
					trackInfoTitle = item.title;
					trackInfoComment = "";
					
				}else{
					
					final String lineSeparator = System.getProperty("line.separator");
					
					// Example: title "Radio" with text "Now: Song" gives "Radio", two line
					// separators and then "Now: Song"; an empty text leaves just "Radio".
					trackInfoTitle = info.getText().length() > 0 ?
						item.title + lineSeparator + lineSeparator + info.getText() :
						item.title;
					
					// A non-zero status counts as online
					trackInfoComment =
						getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator +
						getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + lineSeparator +
						getString(R.string.metadata_peak_listeners, info.peakListeners) + lineSeparator +
						getString(R.string.metadata_max_listeners, info.maxListeners) + lineSeparator +
						getString(R.string.metadata_bitrate, info.bitrate);
				}
				
				// Artist, album and genre are always empty in this dialog, so their fields are
				// hidden; the item's URI fills the Location slot.
				trackInfoArtist = "";
				trackInfoAlbum = "";
				trackInfoGenre = "";
				trackInfoUrl = item.uri;
				trackInfoScrollY = 0;
				
				showingTrackInfo = true;
				// showDialog(2) runs onPrepareDialog, which fills the view from the fields set
				// just above.
				showDialog(2);
			}
		});
	}
	
	
	/**
	 * A null URL is never new; any other is new unless it failed last time.
	 */
	private boolean isNewUrl(final String url){
		return url != null && !url.equals(this.lastFailedUrl);
	}
	
	
	/**
	 * Asset tracks live under the playlist folder when one is set.
	 */
	private String getAssetPath(final AudioItem item){
		
		// Example: folder "a/b" and uri "x.mp3" give "a/b/x.mp3"; a null or empty folder returns
		// the uri alone.
		if(this.playlist != null && this.playlist.folder != null && !"".equals(this.playlist.folder))
		 return this.playlist.folder + "/" + item.uri;
		
		return item.uri;
	}
	
	
	// ---- Control strip ----
	
	// Called when a button of the control strip is tapped
	// NB: Overridden
	@Override
	public void onClick(final View view){
		
		if(view == null)
		 return;
		
		switch(view.getId()){
			
			case R.id.play:
				// The service gets this playlist before the play intent, so TRACK_INDEX refers to
				// it; 0 is sent when there is no playlist.
				if(this.audioService != null){
					
					this.audioService.setPlaylist(this.playlist);
					this.audioService.errorCount = 0;
					
					final Intent playIntent = new Intent(
						this.audioService.getPlayAction(),
						null,
						this,
						this.audioService.getClass()
					);
					
					playIntent.putExtra(
						AUDIO_EXTRA_PREFIX + "TRACK_INDEX",
						this.playlist != null ? this.playlist.getCurrentIndex() : 0
					);
					playIntent.putExtra(AUDIO_EXTRA_PREFIX + "PLAYER_TYPE", 0);
					
					this.startService(playIntent);
				}
				break;
			
			case R.id.pause:
				// Pause goes to whichever playlist the service is playing, without checking that
				// it is this one.
				if(this.audioService != null)
				 this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
				break;
			
			case R.id.prev:
				// Previous and next move the service only while it holds this playlist; otherwise
				// only the list's current index moves and the rows are redrawn.
				if(this.isPlaylistPlaying()){
					
					this.startService(new Intent(this.audioService.getPrevAction(), null, this, this.audioService.getClass()));
					
				}else if(this.playlist != null){
					
					this.playlist.previous();
					this.notifyListChanged();
					
				}else{
					
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				break;
			
			case R.id.next:
				if(this.isPlaylistPlaying()){
					
					this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
					
				}else if(this.playlist != null){
					
					this.playlist.next(Playlist.AdvanceReason.MANUAL);
					this.notifyListChanged();
					
				}else{
					
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				break;
			
			// A tap toggles shuffle and stores the choice
			case R.id.indicator_shuffle:
				if(this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
				 this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
				else
				 this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
				break;
			
			// A tap cycles OFF, ONE_TRACK, ALL_TRACKS
			case R.id.indicator_repeat:
				switch(this.getRepeatMode()){
					
					case OFF:
						this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
						break;
					
					case ONE_TRACK:
						this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
						break;
					
					case ALL_TRACKS:
						this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
						break;
				}
				break;
		}
	}
	
	
	private boolean isPlaylistPlaying(){
		
		// True whenever the service holds this playlist, whether it is playing, paused or stopped;
		// false without a service or a playlist.
		return
			this.audioService != null &&
			this.playlist != null &&
			this.playlist.isSamePlaylist(this.audioService.getPlaylist());
	}
	
	
	/**
	 * The current index is set before the item is read, so the list and the service agree.
	 */
	private void playTrack(final int index){
		
		if(this.playlist != null)
		 this.playlist.setCurrentIndex(index);
		
		final PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
		// Without an adapter, an item or a service, nothing is played, but the current index set
		// above stays.
		final AudioItem item = adapter != null ? adapter.getItem(index) : null;
		
		if(item == null || this.audioService == null)
		 return;
		
		this.audioService.setPlaylist(this.playlist);
		this.audioService.errorCount = 0;
		this.audioService.setAutoResume(false);
		
		final Intent playIntent = new Intent(
			this.audioService.getPlayAction(),
			null,
			this,
			this.audioService.getClass()
		);
		
		playIntent.putExtra(AUDIO_EXTRA_PREFIX + "TRACK_INDEX", index);
		
		this.startService(playIntent);
		
		// Forces refreshPlayback to take the service's now-playing text, which it does whenever
		// the view reference is null.
		this.trackTitleView = null;
		
		// Not bound yet: the play intent doubles as the bind intent
		if(!this.serviceBound){
			
			this.serviceStarting = true;
			this.bindService(playIntent, this.playerConnection, Context.BIND_AUTO_CREATE);
			
		}else{
			
			this.refreshPlayback();
		}
	}
	
	
	/**
	 * Pause shows only while this screen's playlist plays.
	 */
	private void updatePlayButtons(final boolean playing){
		
		final boolean showPause = playing && this.isPlaylistPlaying();
		
		// Each button is looked up once and then cached.
		if(this.playButton == null)
		 this.playButton = (ImageView)this.findViewById(R.id.play);
		
		if(this.playButton != null)
		 this.playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
		
		if(this.pauseButton == null)
		 this.pauseButton = (ImageView)this.findViewById(R.id.pause);
		
		if(this.pauseButton != null)
		 this.pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
	}
	
	
	/**
	 * When the service is not playing this playlist, the strip shows zero times and "no track".
	 */
	private void refreshPlayback(){
		
		// Looked up on every call because onStop clears it; a layout without a seek bar skips
		// everything below.
		this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
		
		if(this.seekBar == null)
		 return;
		
		if(!this.isPlaylistPlaying()){
			
			this.seekBar.setEnabled(false);
			this.seekBar.setProgress(0);
			this.updatePlayButtons(false);
			this.setCurrentTime("0:00");
			this.setTotalTime("0:00");
			this.setTrackTitle(this.getString(R.string.no_track));
			this.stopBlinking();
			this.notifyListChanged();
			return;
		}
		
		this.seekBar.setEnabled(true);
		
		// Duration and position are read only after the service reports its track prepared.
		if(this.audioService.isPrepared()){
			
			this.seekBar.setMax(this.audioService.getDuration());
			
			// The service's text replaces the title only when no view is known, nothing was shown
			// yet, or it still reads no track; an error message or other text stays.
			if
			(
				this.trackTitleView == null ||
				this.statusText == null ||
				this.statusText.equals(this.getString(R.string.no_track))
			) this.setTrackTitle(this.audioService.getNowPlayingText());
			
			this.showPosition(this.audioService.getPosition());
			
			final int duration = this.audioService.getDuration();
			// A duration of -1 shows as 0:00.
			this.setTotalTime(duration != -1 ? TimeFormatter.format(duration) : "0:00");
			
			// Polled once a second while playing
			if(this.audioService.isPlaying())
			 this.seekBar.postDelayed(this.progressRunnable, 1000L);
			
		}else{
			
			this.seekBar.setProgress(0);
		}
		
		// The listener is set again on each refresh and replaces the previous one.
		this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){
			
			@Override
			public void onProgressChanged(
				final SeekBar bar,
				final int progress,
				final boolean fromUser
			){
				
				// Only a drag seeks, and only in this screen's playlist
				if(fromUser && audioService != null){
					
					// The time label follows a drag in any case, but the seek is sent only while
					// the service holds this playlist.
					if(isPlaylistPlaying())
					 audioService.seekTo(progress);
					
					setCurrentTime(TimeFormatter.format(progress));
				}
			}
			
			@Override
			public void onStartTrackingTouch(final SeekBar bar){
			}
			
			@Override
			public void onStopTrackingTouch(final SeekBar bar){
			}
		});
		
		this.updatePlayButtons(this.audioService.isPlaying());
	}
	
	
	/**
	 * A position of -1 (none) shows as 0.
	 */
	private void showPosition(final int position){
		
		if(this.seekBar == null)
		 return;
		
		if(position != -1){
			
			this.seekBar.setProgress(position);
			this.setCurrentTime(TimeFormatter.format(position));
			
		}else{
			
			this.seekBar.setProgress(0);
			this.setCurrentTime("0:00");
		}
	}
	
	
	/**
	 * statusText is kept without a view, because it is saved with the instance state.
	 */
	private void setTrackTitle(final String text){
		
		this.statusText = text;
		
		if(this.trackTitleView == null)
		 this.trackTitleView = (TextView)this.findViewById(R.id.track_title);
		
		if(this.trackTitleView != null)
		 this.trackTitleView.setText(text);
	}
	
	
	private void setCurrentTime(final String text){
		
		// Looked up once; unlike the title and the seek bar, onStop does not clear it.
		if(this.currentTimeView == null)
		 this.currentTimeView = (TextView)this.findViewById(R.id.time_current);
		
		if(this.currentTimeView != null)
		 this.currentTimeView.setText(text);
	}
	
	
	private void setTotalTime(final String text){
		
		if(this.totalTimeView == null)
		 this.totalTimeView = (TextView)this.findViewById(R.id.time_total);
		
		if(this.totalTimeView != null)
		 this.totalTimeView.setText(text);
	}
	
	
	/**
	 * The label is left visible after blinking stops.
	 */
	void stopBlinking(){
		
		// Nothing happens before the label has been looked up.
		if(this.currentTimeView != null){
			
			this.blinkHandler.stop();
			this.currentTimeView.setVisibility(View.VISIBLE);
		}
	}
	
	
	/**
	 * One Toast is reused, so quick taps replace its text.
	 */
	private void showToast(final String text){
		
		// A null or empty text, as passed from the options menu, shows nothing.
		if(text == null || text.length() == 0)
		 return;
		
		if(this.toast == null)
		 this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
		
		this.toast.setText(text);
		this.toast.show();
	}
	
	
	/**
	 * Without a colour (-1) the accent is the contrast colour of the toolbar theme. The shuffle
	 * and repeat indicators get a muted mix of the theme's primary colour and the accent.
	 */
	private void applyTheme(int accentStatusColor){
		
		// When the toolbar theme id is 0 and no colour is given, accentColor keeps its current
		// value, whether the initial one or one from an earlier call.
		final int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
		
		if(accentStatusColor == -1){
			
			if(toolbarTheme != 0){
				
				accentStatusColor = ThemeUtils.getContrastColor(ThemeUtils.getThemeColor(this, toolbarTheme));
				this.accentColor = accentStatusColor;
			}
			
		}else{
			
			this.accentColor = accentStatusColor;
		}
		
		// Without a toolbar theme, the indicators use the accent itself.
		this.iconColor = this.accentColor;
		
		if(toolbarTheme != 0)
		 this.iconColor = ThemeUtils.getMutedColor(ThemeUtils.getThemeColor(this, toolbarTheme), this.accentColor);
		
		// The tints are reapplied to every control on each call, so a later colour replaces the
		// one from onCreate.
		final int[] accentImageIds = { R.id.play, R.id.pause, R.id.prev, R.id.next };
		
		for(final int viewId : accentImageIds){
			
			final ImageView view = (ImageView)this.findViewById(viewId);
			
			if(view != null)
			 view.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
		}
		
		final int[] iconImageIds = { R.id.indicator_shuffle, R.id.indicator_repeat };
		
		for(final int viewId : iconImageIds){
			
			final ImageView view = (ImageView)this.findViewById(viewId);
			
			if(view != null)
			 view.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
		}
		
		final int[] textIds = { R.id.track_title, R.id.time_current, R.id.time_total };
		
		for(final int viewId : textIds){
			
			final TextView view = (TextView)this.findViewById(viewId);
			
			if(view != null)
			 view.setTextColor(this.accentColor);
		}
	}
	
	
	// ---- Track list ----
	
	private void refreshList(){
		
		if(this.recyclerView == null)
		 return;
		
		// The adapter is created once, with this activity as its click and context-menu listener;
		// later calls swap the playlist in place.
		final PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
		
		if(adapter == null){
			
			this.recyclerView.setAdapter(
				new PlaylistAdapter(
					this,
					this,
					this,
					this.playlist,
					R.layout.audio_list_row_audio476795
				)
			);
			
		}else{
			
			adapter.setPlaylist(this.playlist);
		}
		
		// The first fully visible row stored by savePosition
		this.layoutManager.scrollToPosition(
			this.getPreferences(Context.MODE_PRIVATE).getInt("listIndex", 0)
		);
		
		// Autoplay never interrupts playback: only a stopped service, or one paused on another
		// playlist, starts the track. The index is used once.
		if
		(
			this.playlist != null &&
			this.audioService != null &&
			this.autoPlayTrack >= 0
		){
			
			// Example: the service is paused on another playlist and autoPlayTrack is 3, so track
			// 3 of this list starts and autoPlayTrack becomes -1. If the service is paused on this
			// playlist, nothing starts, but the index is still used up.
			final boolean active = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
			
			if
			(
				this.audioService.isStopped() ||
				(
					this.audioService.isPaused() &&
					!active
				)
			) this.playTrack(this.autoPlayTrack);
			
			this.autoPlayTrack = -1;
		}
	}
	
	
	private void notifyListChanged(){
		
		// Rebinds every row; without an adapter yet, nothing happens.
		final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
		
		if(adapter != null)
		 adapter.notifyDataSetChanged();
	}
	
	
	/**
	 * Stores the first fully visible row (0 when none) and the playback position in the
	 * activity's own preferences.
	 */
	private void savePosition(){
		
		if(this.layoutManager == null)
		 return;
		
		// findFirstCompletelyVisibleItemPosition returns NO_POSITION when no row is fully visible,
		// for example with an empty list.
		int index = this.layoutManager.findFirstCompletelyVisibleItemPosition();
		
		if(index == RecyclerView.NO_POSITION)
		 index = 0;
		
		final SharedPreferences.Editor editor = this.getPreferences(Context.MODE_PRIVATE).edit();
		editor.putInt("listIndex", index);
		
		if(this.playlist != null){
			
			editor.putString("playerState", this.playlist.playerState.name());
			editor.putInt("currentTrack", this.playlist.getCurrentIndex());
		}
		
		// commit writes synchronously, so the stored row is on disk when the call returns.
		editor.commit();
	}
	
	
	// Called when a row is tapped
	// NB: Overridden
	@Override
	public void onTrackSelected(final int index){
		
		// A negative index carries no track
		if(index >= 0)
		 this.playTrack(index);
	}
	
	
	/**
	 * Group ids are the cases of onContextItemSelected; 1, 2 and 3 are also the sound types.
	 */
	// NB: Overridden
	@Override
	public void onCreateTrackContextMenu(
		final ContextMenu menu,
		final int index
	){
		
		// An invalid index or a missing playlist leaves the menu empty.
		if(this.playlist == null || !this.playlist.isValidIndex(index))
		 return;
		
		final AudioItem item = this.playlist.getItem(index);
		
		if(item != null){
			
			menu.setHeaderTitle(item.title);
			// Track info is offered only when the item exists; group 6 leads to dialog 3.
			menu.add(6, index, 0, R.string.audio_context_menu_track_info);
			
		}else{
			
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}
		
		// A ringtone needs telephony
		if(this.hasTelephony())
		 menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
		
		menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
		menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
		menu.add(4, index, 0, R.string.audio_context_menu_share);
	}
	
	
	/**
	 * The item id is the track index, the group id the action.
	 */
	// NB: Overridden
	@Override
	public boolean onContextItemSelected(final MenuItem menuItem){
		
		final int index = menuItem.getItemId();
		
		// An item id of -1 carries no track and is left to super.
		if(index == -1)
		 return super.onContextItemSelected(menuItem);
		
		// item is null without a playlist; each case below checks what it needs.
		final AudioItem item = this.playlist != null ? this.playlist.getItem(index) : null;
		
		switch(menuItem.getGroupId()){
			
			// Ringtone, notification sound, alarm sound: the write-settings grant comes first
			case 1:
			case 2:
			case 3:
				// Example: the alarm-sound entry (group 3) on track 5 calls
				// requestWritePermission(3, 5) when settings may be written. Otherwise the
				// settings page comes first, and onActivityResult resumes with the same pair.
				if(this.canWriteSettings())
				 this.requestWritePermission(menuItem.getGroupId(), index);
				else
				 this.requestWriteSettingsPermission(menuItem.getGroupId(), index);
				break;
			
			// Share
			case 4:
				if(this.playlist == null)
				 Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				else if(item == null)
				 Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				else
				 this.shareText(this.buildTrackLabel(item));
				break;
			
			// Track info
			case 6:
				if(item != null){
					
					// onPrepareDialog for dialog 3 reads pendingItem to choose how to fetch.
					this.pendingItem = item;
					this.showDialog(3);
				}
				break;
			
			// Download, then play
			case 11:
				// Live streams have no file to download, so they are excluded along with items
				// that are not downloadable.
				if(item != null && item.isDownloadable() && !item.source.isLiveStream())
				 this.downloadAndPlay(index, item);
				break;
			
			// Queue a download
			case 12:
				if(item != null && item.isDownloadable() && !item.source.isLiveStream()){
					
					if(this.audioCacheService != null){
						
						// The bound service is called directly; the intent path sends AUTOPLAY
						// false, so the finished download does not start playback.
						this.audioCacheService.download(item.uri);
						
					}else{
						
						final Intent cacheIntent = new Intent(
							CACHE_ACTION_DOWNLOAD,
							null,
							this.getApplicationContext(),
							AudioCacheService.class
						);
						
						cacheIntent.putExtra(CACHE_EXTRA_PREFIX + "FROM_URI", item.uri);
						cacheIntent.putExtra(CACHE_EXTRA_PREFIX + "AUTOPLAY", false);
						
						this.startService(cacheIntent);
					}
				}
				break;
			
			// Cancel a download
			case 13:
				// Cancelling needs the bound service; there is no intent fallback.
				if(item != null && this.audioCacheService != null)
				 this.audioCacheService.cancelDownload(item.uri);
				break;
			
			// Play
			case 14:
			case 15:
				// Groups 14 and 15 both play the track.
				this.playTrack(index);
				break;
			
			// Pause, stop: only the track the service plays from this playlist
			case 16:
			case 17:
				// Example: the service holds this list with track 2 current; pause on track 2
				// sends the pause action, while on track 3 nothing is sent.
				if(this.isPlaylistPlaying() && this.playlist.isCurrentIndex(index)){
					
					this.audioService.errorCount = 0;
					this.audioService.setAutoResume(false);
					
					this.startService(
						new Intent(
							menuItem.getGroupId() == 16 ?
								this.audioService.getPauseAction() :
								this.audioService.getStopAction(),
							null,
							this,
							this.audioService.getClass()
						)
					);
				}
				break;
			
			// Restart: the playing track rewinds; for any track the cached position goes to 0
			case 18:
				if(this.audioService != null && this.playlist != null){
					
					boolean done = false;
					
					if(this.isPlaylistPlaying() && this.playlist.isCurrentIndex(index)){
						
						this.audioService.errorCount = 0;
						this.audioService.setAutoResume(false);
						this.audioService.seekTo(0);
						
						done = true;
					}
					
					if(this.audioCacheService != null){
						
						this.audioCacheService.setProgress(this.playlist.getUri(index), 0);
						
						done = true;
					}
					
					// The rows are redrawn only when something was changed.
					if(done)
					 this.notifyListChanged();
				}
				break;
			
			// Delete the downloaded file
			case 19:
				if(item != null){
					
					if(this.audioCacheService != null){
						
						this.audioCacheService.deleteCache(item.uri);
						
					}else{
						
						final Intent deleteIntent = new Intent(
							CACHE_ACTION_DELETE,
							null,
							this.getApplicationContext(),
							AudioCacheService.class
						);
						
						deleteIntent.putExtra(CACHE_EXTRA_PREFIX + "FROM_URI", item.uri);
						
						this.startService(deleteIntent);
					}
				}
				break;
			
			default:
				return super.onContextItemSelected(menuItem);
		}
		
		// Every handled group reports the item as consumed, even when its checks sent nothing.
		return true;
	}
	
	
	/**
	 * The PLAY intent fires when the download completes. It carries the playlist id and a load
	 * intent, so AudioService can play the track even when this screen is gone.
	 */
	private void downloadAndPlay(
		final int index,
		final AudioItem item
	){
		
		final Intent playIntent = new Intent(
			AUDIO_ACTION_PLAY,
			null,
			this,
			AudioService.class
		);
		
		playIntent.putExtra(AUDIO_EXTRA_PREFIX + "TRACK_INDEX", index);
		playIntent.putExtra(AUDIO_EXTRA_PREFIX + "PLAYER_TYPE", 0);
		// The playlist is not checked here; both callers pass a non-null item, which can only come
		// from a non-null playlist.
		playIntent.putExtra(AUDIO_EXTRA_PREFIX + "PLAYLIST_ID", this.playlist.id);
		playIntent.putExtra(
			AUDIO_EXTRA_PREFIX + "PLAYLIST_MANAGER_PREFIX",
			Audio476795_PlaylistManager.getActionPrefix()
		);
		
		// An empty or null title is left out instead of being sent.
		if(item.title != null && !item.title.isEmpty())
		 playIntent.putExtra(AUDIO_EXTRA_PREFIX + "TITLE", item.title);
		
		// Each PendingIntent has its own request code, so a later download cannot reuse an older
		// one with other extras.
		final PendingIntent loadPendingIntent = PendingIntent.getService(
			this,
			IdGenerator.next(),
			Audio476795_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME),
			0
		);
		
		// Nested inside playIntent, so both travel in the one PendingIntent given to the cache
		// service.
		playIntent.putExtra(AUDIO_EXTRA_PREFIX + "PLAYLIST_LOAD_INTENT", loadPendingIntent);
		
		final PendingIntent requestIntent = PendingIntent.getService(
			this,
			IdGenerator.next(),
			playIntent,
			0
		);
		
		if(requestIntent == null){
			
			Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
			return;
		}
		
		// A bound cache service is called directly, otherwise it is started
		if(this.audioCacheService != null){
			
			// The bound call takes the completion intent directly; the started path sends it as
			// AUTOPLAY_INTENT together with AUTOPLAY true.
			this.audioCacheService.download(item.uri, false, true, requestIntent);
			
		}else{
			
			final Intent cacheIntent = new Intent(
				CACHE_ACTION_DOWNLOAD,
				null,
				this.getApplicationContext(),
				AudioCacheService.class
			);
			
			cacheIntent.putExtra(CACHE_EXTRA_PREFIX + "FROM_URI", item.uri);
			cacheIntent.putExtra(CACHE_EXTRA_PREFIX + "AUTOPLAY", true);
			cacheIntent.putExtra(CACHE_EXTRA_PREFIX + "AUTOPLAY_INTENT", requestIntent);
			
			this.startService(cacheIntent);
		}
	}
	
	
	/**
	 * A cached entry counts only with the cache service, a name and the file on disk.
	 */
	private boolean isCachedFile(final String fileName){
		
		// getPath maps the stored file name to its location on disk; only the file's existence is
		// checked.
		return
			this.audioCacheService != null &&
			fileName != null &&
			fileName.length() > 0 &&
			new File(this.audioCacheService.getPath(fileName)).exists();
	}
	
	
	// ---- Sharing ----
	
	/**
	 * What the service plays, or else this playlist's current track.
	 */
	private String getNowPlayingShareText(){
		
		// Starts empty, so shareText falls back to the app's name when nothing below applies.
		String text = "";
		
		if(this.audioService != null && this.audioService.isPrepared()){
			
			final String nowPlaying = this.audioService.getNowPlayingText();
			
			// The no-track placeholder is never shared as now-playing text.
			if
			(
				nowPlaying != null &&
				nowPlaying.length() > 0 &&
				!nowPlaying.equals(this.getString(R.string.no_track))
			) text = this.getString(R.string.listening_to, nowPlaying);
			
			final AudioItem item = this.audioService.getCurrentItem();
			
			// Example: now playing "Song" from a web item gives the listening_to text for "Song",
			// then a space and the URI; a web item without text gives the URI alone.
			if(item != null && item.isWebUrl())
			 text += (text.length() > 0 ? " " : "") + item.uri;
			
		}else if(this.playlist != null && this.playlist.getCurrentIndex() != -1){
			
			// Used when the service has no prepared track, whichever playlist it holds.
			text = this.buildTrackLabel(this.playlist.getCurrentItem());
		}
		
		return text;
	}
	
	
	/**
	 * An empty text shares the app's name.
	 */
	private void shareText(String text){
		
		// text must not be null; every caller passes a string built by getString or from "".
		if(text.length() == 0)
		 text = this.getString(R.string.listening_to, AppInfo.getAppName(this, this.accentColor));
		
		final Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_TEXT, text);
		
		this.startActivity(intent);
	}
	
	
	/**
	 * "Title (artist, album, year)" with the empty parts left out, and the URI of a web item;
	 * the URI alone without a title.
	 */
	private String buildTrackLabel(final AudioItem item){
		
		String label = "";
		
		if(item != null && item.title != null && item.title.length() > 0){
			
			String details = "";
			
			// Example: title "Song", artist "A", album "B" and an empty year give "Song (A, B)";
			// with all three parts empty, just "Song".
			for(final String part : new String[]{ item.artist, item.album, item.year }){
				
				if(part != null && part.length() > 0)
				 details += (details.length() > 0 ? ", " : "") + part;
			}
			
			label = details.length() > 0 ? item.title + " (" + details + ")" : item.title;
			
			if(item.isWebUrl())
			 label += " " + item.uri;
			
		}else if(item != null && item.uri != null && item.uri.length() > 0){
			
			label = item.uri;
		}
		
		// Even an empty label is wrapped in the listening_to text.
		return this.getString(R.string.listening_to, label);
	}
	
	
	// ---- Ringtone, notification and alarm sounds ----
	
	/**
	 * Checks storage, the track, live streams and telephony, each with its own toast, then
	 * starts SetRingtoneService.
	 */
	private void setRingtoneOrSound(
		final int index,
		final int ringtoneType
	){
		
		// External storage must be mounted; the message names the sound type being set.
		if(!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())){
			
			Toast.makeText(
				this,
				this.getString(R.string.unable_to_set_no_external_storage, this.getRingtoneTypeName(ringtoneType)),
				Toast.LENGTH_LONG
			).show();
			return;
		}
		
		if(this.playlist == null){
			
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}
		
		final AudioItem item = this.playlist.getItem(index);
		
		if(item == null){
			
			Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			return;
		}
		
		if(item.source.isLiveStream()){
			
			Toast.makeText(
				this,
				this.getString(R.string.unable_to_set_live_stream, this.getRingtoneTypeName(ringtoneType)),
				Toast.LENGTH_LONG
			).show();
			return;
		}
		
		// Only the ringtone type needs telephony; notification and alarm sounds are allowed
		// without it.
		if(!this.hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE){
			
			Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
			return;
		}
		
		final Intent setIntent = new Intent(this, SetRingtoneService.class);
		// The service gets the item, the playlist folder and the type. Its RINGTONE_SET or ERROR
		// answer reaches SetRingtoneReceiver, which leaves the screen unchanged.
		setIntent.putExtra(RINGTONE_PREFIX + "AUDIO_ITEM", item);
		setIntent.putExtra(RINGTONE_PREFIX + "AUDIO_FOLDER", this.playlist.folder);
		setIntent.putExtra(RINGTONE_PREFIX + "RINGTONE_TYPE", ringtoneType);
		
		this.startService(setIntent);
	}
	
	
	/**
	 * Context-menu group 1, 2 or 3 to its RingtoneManager type.
	 */
	private static int getRingtoneType(final int group){
		
		// Any group other than 1 and 2 maps to the alarm type, so group 3 does.
		switch(group){
			
			case 1:
				return RingtoneManager.TYPE_RINGTONE;
			
			case 2:
				return RingtoneManager.TYPE_NOTIFICATION;
			
			default:
				return RingtoneManager.TYPE_ALARM;
		}
	}
	
	
	private String getRingtoneTypeName(final int ringtoneType){
		
		switch(ringtoneType){
			
			case RingtoneManager.TYPE_RINGTONE:
				return this.getString(R.string.ringtone);
			
			case RingtoneManager.TYPE_NOTIFICATION:
				return this.getString(R.string.notification_sound);
			
			case RingtoneManager.TYPE_ALARM:
				return this.getString(R.string.alarm_sound);
			
			default:
				// Thrown only for a type that getRingtoneType does not produce.
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
	}
	
	
	/**
	 * Only a manager reporting PHONE_TYPE_NONE means no telephony.
	 */
	private boolean hasTelephony(){
		
		final TelephonyManager manager = (TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE);
		
		return
			manager == null ||
			manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}
	
	
	@TargetApi(Build.VERSION_CODES.M)
	private boolean canWriteSettings(){
		
		// No runtime grant before API 23
		return
			Build.VERSION.SDK_INT < Build.VERSION_CODES.M ||
			Settings.System.canWrite(this);
	}
	
	
	/**
	 * Asks for storage access, then sets the sound. The group is also the request code, so
	 * onRequestPermissionsResult resumes it.
	 */
	private void requestWritePermission(
		final int group,
		final int index
	){
		
		// Stored first, because the rationale dialog's listener and onRequestPermissionsResult
		// read them later.
		this.pendingRequest = group;
		this.pendingPosition = index;
		
		// Already granted: the sound is set at once and the pending pair is cleared.
		if
		(
			ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) ==
			PackageManager.PERMISSION_GRANTED
		){
			
			this.setRingtoneOrSound(index, getRingtoneType(group));
			this.clearPendingRequest();
			
		}else if(ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)){
			
			// OK requests the permission with pendingRequest as its code; Cancel or dismissing the
			// dialog clears the pair.
			this.showConfirmDialog(
				this.getString(R.string.file_save_permission_request),
				new DialogInterface.OnClickListener(){
					
					@Override
					public final void onClick(
						final DialogInterface dialog,
						final int which
					){
						
						if(which == DialogInterface.BUTTON_POSITIVE){
							
							ActivityCompat.requestPermissions(
								Audio476795.this,
								new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
								pendingRequest
							);
							
						}else{
							
							clearPendingRequest();
						}
					}
				}
			);
			
		}else{
			
			// No rationale is needed, so the system dialog is requested directly; the answer
			// arrives in onRequestPermissionsResult.
			ActivityCompat.requestPermissions(
				this,
				new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
				group
			);
		}
	}
	
	
	/**
	 * OK opens this app's write-settings page; onActivityResult resumes the request.
	 */
	private void requestWriteSettingsPermission(
		final int group,
		final int index
	){
		
		this.pendingRequest = group;
		this.pendingPosition = index;
		
		this.showConfirmDialog(
			this.getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener(){
				
				@Override
				public final void onClick(
					final DialogInterface dialog,
					final int which
				){
					
					if(which == DialogInterface.BUTTON_POSITIVE){
						
						final Intent settingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						settingsIntent.setData(Uri.parse("package:com.ixvelia.suaraheromobilelegend"));
						
						// The answer comes back with request code 50, which cannot clash with the
						// permission request codes 1 to 3.
						startActivityForResult(settingsIntent, REQUEST_WRITE_SETTINGS);
						
					}else{
						
						clearPendingRequest();
					}
				}
			}
		);
	}
	
	
	/**
	 * OK and Cancel share one listener; cancelling the dialog drops the request.
	 */
	private void showConfirmDialog(
		final String message,
		final DialogInterface.OnClickListener listener
	){
		
		new AlertDialog.Builder(this)
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, listener)
			.setNegativeButton(android.R.string.cancel, listener)
			.setOnCancelListener(new DialogInterface.OnCancelListener(){
				
				@Override
				public final void onCancel(final DialogInterface dialog){
					clearPendingRequest();
				}
			})
			.create()
			.show();
	}
	
	
	private void clearPendingRequest(){
		
		// -1 in both marks that nothing is waiting; onActivityResult checks both before resuming.
		this.pendingRequest = -1;
		this.pendingPosition = -1;
	}
	
	
	// Called when the write-settings page returns
	// NB: Overridden
	@Override
	protected void onActivityResult(
		final int requestCode,
		final int resultCode,
		final Intent data
	){
		
		// Resumed only with the grant and a request still waiting
		if(requestCode == REQUEST_WRITE_SETTINGS){
			
			// Example: with pair (2, 7) waiting and the grant given on the settings page,
			// requestWritePermission(2, 7) continues with storage access; returning without the
			// grant clears the pair.
			if(!this.canWriteSettings())
			 this.clearPendingRequest();
			else if(this.pendingRequest != -1 && this.pendingPosition != -1)
			 this.requestWritePermission(this.pendingRequest, this.pendingPosition);
		}
		
		// super runs for every result, including the one handled here.
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	
	// Called with the answer to a storage permission request
	// NB: Overridden
	@Override
	public void onRequestPermissionsResult(
		final int requestCode,
		final String[] permissions,
		final int[] grantResults
	){
		
		switch(requestCode){
			
			case 1:
			case 2:
			case 3:
				// A denied or empty result leaves the sound unset; the pair is cleared in either
				// case below.
				if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				 this.setRingtoneOrSound(this.pendingPosition, getRingtoneType(requestCode));
				break;
			
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		
		// Cleared for every request code, including those handled by super.
		this.clearPendingRequest();
	}
	
	
	// ---- Services ----
	
	private final ServiceConnection playerConnection = new ServiceConnection(){
		
		@Override
		public final void onServiceConnected(
			final ComponentName name,
			final IBinder service
		){
			
			// The binder's reference may be empty
			audioService = (AudioService)((ServiceBinder)service).serviceReference.get();
			// refreshPlayback runs before the null check, so the strip is updated either way.
			serviceBound = true;
			
			refreshPlayback();
			
			if(audioService == null){
				
				updateShuffleIndicator(getShuffleMode());
				updateRepeatIndicator(getRepeatMode());
				return;
			}
			
			// Blinking resumes when the service is already paused on this playlist.
			if(isPlaylistPlaying() && audioService.getState() == AudioService.State.Paused)
			 blinkHandler.start();
			
			// A service without a playlist takes ours; one holding the same playlist gives us
			// its object, so both share one current index.
			if(playlist != null){
				
				final Playlist servicePlaylist = audioService.getPlaylist();
				
				// An empty service playlist counts as none.
				if(servicePlaylist == null || servicePlaylist.size() == 0){
					
					audioService.setPlaylist(playlist);
					audioService.errorCount = 0;
					audioService.setAutoResume(false);
					
				}else if(playlist.isSamePlaylist(servicePlaylist)){
					
					// After this swap the list and the service share one object, so index changes
					// from either side are seen by both.
					playlist = servicePlaylist;
					audioService.errorCount = 0;
					audioService.setAutoResume(false);
					
					final PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
					
					if(adapter != null)
					 adapter.setPlaylist(servicePlaylist);
				}
				
				// Here the track is played without checking the service's state, whereas
				// refreshList starts it only when the service is stopped or paused on another
				// list.
				if(autoPlayTrack >= 0){
					
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
				}
			}
			
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}
		
		@Override
		public final void onServiceDisconnected(final ComponentName name){
			// Only the flag is cleared; audioService keeps its last reference until onDestroy.
			serviceBound = false;
		}
	};
	
	
	/**
	 * The shared cache file is selected before this screen's own file is merged into it.
	 */
	private final ServiceConnection cacheConnection = new ServiceConnection(){
		
		@Override
		public final void onServiceConnected(
			final ComponentName name,
			final IBinder service
		){
			
			audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceReference.get();
			cacheBound = true;
			
			audioCacheService.selectCache("audio_cache.dat");
			audioCacheService.mergeCache("Audio476795_cache.dat");
			
			// A fresh task starts on every connect; onStop cancels the one from the last connect.
			cacheTask = new PlaylistCacheTask();
			cacheTask.activity = Audio476795.this;
			cacheTask.execute();
		}
		
		@Override
		public final void onServiceDisconnected(final ComponentName name){
			cacheBound = false;
		}
	};
	
	
	/**
	 * Runs once a second while playing.
	 */
	private final Runnable progressRunnable = new Runnable(){
		
		@Override
		public final void run(){
			
			// Rescheduling stops once the service is no longer playing, or when onStop has cleared
			// the seek bar.
			if(audioService != null && seekBar != null){
				
				showPosition(audioService.getPosition());
				
				if(audioService.isPlaying())
				 seekBar.postDelayed(progressRunnable, 1000L);
			}
		}
	};
	
	
	// ---- Receivers ----
	
	/**
	 * Ignores everything while the service plays another playlist.
	 */
	public class AudioServiceReceiver
	extends BroadcastReceiver
	{
		
		@Override
		public void onReceive(
			final Context context,
			final Intent intent
		){
			
			if(!isPlaylistPlaying())
			 return;
			
			final String action = intent.getAction();
			
			if(AUDIO_STATE_CHANGED.equals(action)){
				
				// A missing or unknown STATE extra makes valueOf throw.
				final AudioService.State state = AudioService.State.valueOf(
					intent.getStringExtra(AUDIO_EXTRA_PREFIX + "STATE")
				);
				
				switch(state){
					
					case Preparing:
						// Preparing resets the position to zero while the title switches to the
						// new track.
						setTrackTitle(audioService.getNowPlayingText());
						updatePlayButtons(true);
						stopBlinking();
						
						if(seekBar != null)
						 seekBar.setProgress(0);
						
						setCurrentTime("0:00");
						break;
					
					case Playing:
						// Playing refreshes the whole strip, which also restarts the once-a-second
						// position polling.
						refreshPlayback();
						updatePlayButtons(true);
						stopBlinking();
						break;
					
					case Paused:
						updatePlayButtons(false);
						// Paused shows the play button and makes the time label blink.
						blinkHandler.start();
						break;
					
					case Stopped:
						if(seekBar == null)
						 seekBar = (SeekBar)findViewById(R.id.seekbar);
						
						if(seekBar != null)
						 seekBar.setProgress(0);
						
						setCurrentTime("0:00");
						updatePlayButtons(false);
						stopBlinking();
						
						// The title is cleared unless it shows "no track"
						if(statusText != null && !statusText.equals(getString(R.string.no_track)))
						 setTrackTitle("");
						break;
				}
				
				// The rows are redrawn after every state change.
				notifyListChanged();
				
			}else if(AUDIO_POSITION_CHANGED.equals(action)){
				
				if(seekBar != null)
				 showPosition(intent.getIntExtra(AUDIO_EXTRA_PREFIX + "SEEK_POSITION", 0));
				
			}else if(AUDIO_NOW_PLAYING_TEXT_CHANGED.equals(action)){
				
				String text = intent.getStringExtra(AUDIO_EXTRA_PREFIX + "NOW_PLAYING_TEXT");
				
				// Empty text becomes the no-track string. Non-empty text while stopped clears the
				// title, unless the title already shows no track.
				if(text == null || text.length() == 0){
					
					text = getString(R.string.no_track);
					
				}else if
				(
					audioService.getState() == AudioService.State.Stopped &&
					statusText != null &&
					!statusText.equals(getString(R.string.no_track))
				){
					text = "";
				}
				
				setTrackTitle(text);
				
			}else if(AUDIO_ERROR.equals(action)){
				
				final String message = intent.getStringExtra(AUDIO_EXTRA_PREFIX + "ERROR_MESSAGE");
				
				// An error message replaces the title; without a message the old title stays.
				if(message != null)
				 setTrackTitle(message);
			}
		}
	}
	
	
	/**
	 * Registered like the other playlist screens'; neither answer changes this screen.
	 */
	public class SetRingtoneReceiver
	extends BroadcastReceiver
	{
		
		@Override
		public void onReceive(
			final Context context,
			final Intent intent
		){
		}
	}
	
	
	public class PlaylistManagerReceiver
	extends BroadcastReceiver
	{
		
		@Override
		public void onReceive(
			final Context context,
			final Intent intent
		){
			
			final String action = intent.getAction();
			
			// After a load, the list is handed back for saving, and then the strip is refreshed.
			if(MANAGER_PLAYLIST_LOADED.equals(action)){
				
				if(takeManagerPlaylist(true)){
					
					refreshPlayback();
					
					if(isPlaylistPlaying() && audioService.getState() == AudioService.State.Paused)
					 blinkHandler.start();
				}
				
			}else if(MANAGER_PLAYLIST_NOT_LOADED.equals(action)){
				
				// Nothing usable in the file: build the playlist from its sources
				expandPlaylist();
				
			}else if(MANAGER_PLAYLIST_EXPANDED.equals(action)){
				
				// The manager has already saved an expanded list, so nothing is saved here;
				// progress stops even when no playlist was delivered.
				takeManagerPlaylist(false);
				hideRefreshAction();
				
			}else if(MANAGER_ERROR.equals(action)){
				
				// Only the ERROR_EXPANDING status stops progress; valueOf throws on an unknown
				// status name.
				final String statusName = intent.getStringExtra(MANAGER_EXTRA_PREFIX + "STATUS");
				
				if
				(
					statusName != null &&
					PlaylistStatus.valueOf(statusName) == PlaylistStatus.ERROR_EXPANDING
				) hideRefreshAction();
			}
		}
	}
	
	
	// ---- Cache sync ----
	
	/**
	 * Checks the cache records of this playlist against the files on disk and the playback
	 * state. Returns whether a record changed, so the list is redrawn only then.
	 */
	static final class PlaylistCacheTask
	extends AsyncTask<Void, Void, Boolean>
	{
		
		/**
		 * Set before execute; the task reads this activity's playlist and services and calls its
		 * isCachedFile and notifyListChanged.
		 */
		Audio476795 activity;
		
		
		@Override
		protected final Boolean doInBackground(final Void... unused){
			
			// The activity's fields are read once when the task starts, so a later swap of the
			// playlist or a service is not seen.
			final Playlist playlist = this.activity.playlist;
			final AudioCacheService cache = this.activity.audioCacheService;
			final AudioService player = this.activity.audioService;
			
			if(playlist == null || cache == null)
			 return false;
			
			final boolean cacheEnabled = CacheSettings.isEnabled();
			final boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
			
			final boolean playing = player != null && playlist.isSamePlaylist(player.getPlaylist());
			final AudioItem playingItem = playing ? player.getCurrentItem() : AudioItem.empty();
			
			boolean modified = false;
			
			// The loop stops early when cancelled, and the result so far is still returned.
			for(int i = 0; i < playlist.size() && !this.isCancelled(); i++){
				
				final AudioItem item = playlist.getItem(i);
				
				if(item == null)
				 continue;
				
				final String key = item.uri;
				final boolean isPlayingItem = item.isSameAs(playingItem);
				
				// Only URIs with a cache record are checked here; others can still receive a
				// playing state below.
				if(cache.contains(key)){
					
					final CacheItem cacheItem = cache.getItem(key);
					
					// A cached entry without its file loses the flag; a DOWNLOADED entry gets it
					// when its file exists and is reset to NONE otherwise.
					if(cacheItem.cached){
						
						// Example: a cached entry whose file was deleted, or any cached entry
						// while caching is off, is marked not downloaded and counts as modified.
						if(!(cacheEnabled && this.activity.isCachedFile(cacheItem.fileName))){
							
							cache.setDownloaded(key, false);
							modified = true;
						}
						
					}else if(cacheItem.state == CacheItem.State.DOWNLOADED){
						
						if(cacheEnabled && this.activity.isCachedFile(cacheItem.fileName))
						 cache.setDownloaded(key, true);
						else
						 cache.setState(key, CacheItem.State.NONE);
						
						modified = true;
					}
					
					// Without a player only the files are checked
					if(player == null)
					 continue;
					
					// Queued entries are queued again; a left-over PLAYING or STREAMING state
					// becomes STOPPED.
					final CacheItem.State state = cacheItem.state;
					
					if(autoDownload && state == CacheItem.State.QUEUED){
						
						if(item.isDownloadable() && !item.source.isLiveStream())
						 cache.download(item.uri);
						
					}else if
					(
						(
							state == CacheItem.State.PLAYING ||
							state == CacheItem.State.STREAMING
						) &&
						!(playing && isPlayingItem)
					){
						
						// Example: an entry left in PLAYING while the service plays another track
						// becomes STOPPED.
						cache.setState(key, CacheItem.State.STOPPED);
						modified = true;
					}
				}
				
				// The playing item gets its live state
				if(player != null && playing && isPlayingItem){
					
					// A stopped player leaves the state as it was set above.
					if(player.isPlaying()){
						
						cache.setState(
							key,
							player.isStreaming() ? CacheItem.State.STREAMING : CacheItem.State.PLAYING
						);
						modified = true;
						
					}else if(player.isPaused()){
						
						cache.setState(key, CacheItem.State.PAUSED);
						modified = true;
					}
				}
			}
			
			return modified;
		}
		
		
		@Override
		protected final void onPostExecute(final Boolean modified){
			
			// A cancelled task leaves the list alone: the screen may be stopped
			if(!this.isCancelled() && modified && this.activity.recyclerView != null)
			 this.activity.notifyListChanged();
		}
	}
}
