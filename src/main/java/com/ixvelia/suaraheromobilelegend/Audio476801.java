/*
 * Shows an audio playlist in a RecyclerView and controls playback through a bound AudioService,
 * with per-track downloads handled by a bound AudioCacheService. In onCreate the playlist is
 * either built directly from resource arrays or, when it is expandable, loaded or expanded by
 * starting Audio476801_PlaylistManager. That manager's results come back as local broadcasts to
 * PlaylistManagerReceiver and are exchanged through its static setPlaylist/getPlaylist. onStart
 * binds both services and registers the receivers, and onStop unbinds and unregisters them. Repeat
 * and shuffle modes live in a private preferences file and are pushed to both the local and the
 * service playlists. Context-menu actions set ringtones after storage and system-settings
 * permission checks, and a track-info dialog is filled by background lookup tasks.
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

/**
 * Acts as the click listener for the player buttons, receives row taps from PlaylistAdapter
 * through onTrackSelected, and builds each row's context menu through onCreateTrackContextMenu.
 */
public class Audio476801 extends AndromoActivity
		implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

	/**
	 * The adapter is a PlaylistAdapter created lazily in refreshList. Many handlers call
	 * notifyDataSetChanged on it so rows redraw their play and cache state.
	 */
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * The value -1 means the accent colour has not been looked up yet.
	 */
	int appAccentColor = -1;

	private static boolean enabledByDefault = true;

	/**
	 * When true and no autoPlayTrack is waiting, refreshList and onServiceConnected start track 0.
	 * onCreate resets it to false.
	 */
	private boolean refreshPending;
	private boolean retainingInstance;
	/**
	 * Display rotation captured at the end of onCreate; -1 until then.
	 */
	private int rotationIndex = -1;
	private int toolbarColor;
	/**
	 * Kind of sound being set (1 ringtone, 2 notification, 3 alarm) and the playlist index of the
	 * track. Both are held across the permission dialogs and the system settings screen, and -1 in
	 * either means no request is pending.
	 */
	private int pendingRequest = -1;
	private int pendingPosition = -1;

	private PlayerType playerType = PlayerType.STREAM;
	private Toast toast = null;

	/**
	 * Tints for the player controls; applyTheme recomputes both. accentColor colours
	 * play/pause/prev/next and the time texts, and iconColor colours the shuffle and repeat
	 * indicators when they are off.
	 */
	private int accentColor = 0xDFFFFFFF;
	private int iconColor = 0xDFFFFFFF;

	/**
	 * All three receivers are registered on this in-process bus, so only broadcasts sent through
	 * LocalBroadcastManager reach them.
	 */
	private android.support.v4.content.LocalBroadcastManager localBroadcastManager;
	private Audio476801.AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;

	/**
	 * Null until playerConnection connects. serviceStarting stops onStart from issuing a second
	 * bindService while the first bind is still pending; onStop clears both flags.
	 */
	private AudioService audioService;
	private boolean serviceBound = false;
	private boolean serviceStarting = false;

	/**
	 * Set by cacheConnection. Context-menu download actions fall back to starting
	 * AudioCacheService with an intent while this is null.
	 */
	private AudioCacheService audioCacheService;
	private boolean cacheBound;
	private AudioCacheBinding pendingDownload;

	/**
	 * Created during construction on the main thread, so work posted here from the info-lookup
	 * callbacks runs on the UI thread.
	 */
	private final Handler uiHandler = new Handler();

	/**
	 * The refresh menu item, or null when the menu has no refresh action or has not been created
	 * yet. startProgressWhenReady records a request to show the progress action view that arrived
	 * before the menu existed.
	 */
	private MenuItem refreshItem;
	private boolean startProgressWhenReady;

	/**
	 * Last text passed to setTrackTitle. It is saved in instance state and compared with
	 * R.string.no_track to decide whether the title may be overwritten.
	 */
	private String statusText;
	private TextView trackTitleView;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private ImageButton playButton;
	private ImageButton pauseButton;

	/**
	 * May be replaced by the service's own instance in onServiceConnected, or by the manager's
	 * result in PlaylistManagerReceiver.
	 */
	private Playlist playlist;
	private Audio476801.PlaylistCacheTask cacheTask;
	/**
	 * Track index from the launching intent's AutoPlayTrack extra; -1 means none. It is consumed
	 * once, by refreshList or by onServiceConnected, whichever first has both a playlist and a
	 * service.
	 */
	private int autoPlayTrack = -1;

	/**
	 * playlistExpandable is true when the resource arrays describe a playlist that the manager
	 * must load or expand. needRefreshAction decides whether onCreateOptionsMenu keeps the refresh
	 * item.
	 */
	private boolean playlistExpandable;
	private boolean needRefreshAction;

	/**
	 * These flags decide which context-menu entries and whether the toolbar share action are
	 * offered.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareMenuEnabled = true;
	private boolean shareActionEnabled = true;

	/**
	 * State of the track-info dialog (id 2). It is saved in onSaveInstanceState and restored in
	 * onCreate so the dialog content survives recreation.
	 */
	boolean showingTrackInfo;
	private View trackInfoView;
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info the progress dialog (id 3) is fetching. It is set before showDialog(3) and
	 * cleared when the lookup finishes or is cancelled.
	 */
	AudioItem pendingItem;

	/**
	 * Running info lookup, cancelled when the progress dialog is cancelled and in onDestroy.
	 */
	TrackInfoLoader pendingTask;
	/**
	 * Compared by isNewUrl: a live stream whose uri equals this value skips the HTML fetch and
	 * shows empty track info.
	 */
	volatile String lastFailedUrl;
	/**
	 * Shared by all instances and used only by isParentReachable.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	private boolean blinkVisible = false;
	/**
	 * Each run toggles the current-time view between visible and invisible, so the elapsed time
	 * flashes while playback is paused. stopBlinking stops the handler and forces the view visible
	 * again.
	 */
	private BlinkHandler blinkHandler = new BlinkHandler(new Runnable() {
		@Override
		public final void run() {
			// currentTimeView is looked up lazily by setCurrentTime, so before the first time
			// update there is nothing to toggle.
			if (currentTimeView != null) {
				currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Fetched before onStart, which registers the receivers on it.
		localBroadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio476801_activity_title);

		// Replaces the stub with the music_controls layout. NO_ID lets the inflated view keep the
		// id from that layout, which applyTheme and onToolbarSwatchReady look up. The stub is
		// hidden if inflation yields nothing.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(ViewStub.NO_ID);
			View controls = stub.inflate();
			if (controls == null) {
				stub.setVisibility(View.GONE);
			}
		}

		// The same lazy lookup is repeated in updatePlayButtons, so the fields may already hold
		// views when this runs.
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}

		ImageButton button = (ImageButton) findViewById(R.id.prev);
		if (button != null) {
			button.setOnClickListener(this);
		}

		button = (ImageButton) findViewById(R.id.next);
		if (button != null) {
			button.setOnClickListener(this);
		}

		button = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (button != null) {
			button.setOnClickListener(this);
		}

		button = (ImageButton) findViewById(R.id.indicator_repeat);
		if (button != null) {
			button.setOnClickListener(this);
		}

		// setHasFixedSize tells the list that adapter changes do not change its own size, which
		// skips some relayouts on notifyDataSetChanged.
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// The accent colour is looked up once per instance and is later used only to build the
		// app-name fallback for share text.
		if (appAccentColor == -1) {
			appAccentColor = AppInfo.getAccentColor(this);
		}

		// True when restoring while the info dialog was visible or an info lookup was running. In
		// that case the playlist load below passes a maximum age of 0 instead of 86400000.
		boolean trackInfoPending;
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			trackInfoPending = showingTrackInfo;

			lastFailedUrl = savedInstanceState.getString("LastBad7Html");

			pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null) {
				trackInfoPending = true;
			}

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			// The restored title is shown at once, so the status line survives rotation before the
			// service reconnects.
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}

			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");

			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else {
			trackInfoPending = false;
		}

		Intent intent = getIntent();
		if (intent != null) {
			// Read once here; refreshList or onServiceConnected later plays this index and resets
			// it to -1.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		refreshPending = false;

		// When the manager is idle, decide how to get a playlist. For example, an expandable
		// playlist with no info dialog pending calls loadPlaylist(86400000L), which is 24 hours in
		// milliseconds. A non-expandable one is built right here and shown at once.
		if (!Audio476801_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio476801_track_types,
					R.array.Audio476801_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				loadPlaylist(!showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
			} else {
				// folder is the asset sub-folder that onPrepareDialog prefixes to asset file
				// names. The builder reads the file, title, description and type arrays, and the
				// persisted modes are applied so the new playlist matches the indicators.
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.folder = "Audio476801/playlist_907292_714185_476801";
				builder = builder.fromResources(this,
						R.array.Audio476801_track_files,
						R.array.Audio476801_track_titles,
						R.array.Audio476801_track_descriptions,
						R.array.Audio476801_track_types);
				builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
				builder.shuffleMode = getShuffleMode();
				builder.repeatMode = getRepeatMode();
				builder.activityClassName = getClass().getName();
				playlist = builder.build();
				refreshList();
			}
		} else {
			// While the manager is busy, only a fresh start needs to compute these flags, because
			// a recreated instance already restored them from the bundle. An expansion in progress
			// also shows the spinning refresh action.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this,
						R.array.Audio476801_track_types,
						R.array.Audio476801_track_files);
				needRefreshAction = playlistExpandable;
			}

			if (Audio476801_PlaylistManager.isExpanding(this)) {
				showRefreshAction();
			}
		}

		// Makes the hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdHelper.loadContentAd(this, adLayout);

		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			rotationIndex = display.getRotation();
		}

		// -1 makes applyTheme derive the accent from the toolbar theme; onToolbarSwatchReady later
		// calls it again with a real colour.
		applyTheme(-1);
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Flags that the instance is being handed over across a configuration change; onPause
		// clears it again.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public String[] getParentClassNamesArray() {
		return this.getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isParentReachable() {
		// The shared static checker decides reachability for the "material" key.
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		if (pendingItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}
		outState.putString("LastBad7Html", lastFailedUrl);

		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the live dialog only while it is showing. Otherwise no
		// offset is stored and onCreate falls back to 0.
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}

		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);

		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onToolbarSwatchReady(int menuBarColour, int statusBarColour) {
		// -1 means no toolbar colour was found, so the controls keep their background and only
		// applyTheme runs, with the status colour or -1.
		if (menuBarColour != -1) {
			toolbarColor = menuBarColour;
			LinearLayout linearLayout = (LinearLayout) findViewById(R.id.music_controls);
			if (linearLayout != null) {
				linearLayout.setBackgroundColor(toolbarColor);
			}
		}

		applyTheme(statusBarColour);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		// Reloads the in-content ad into the same container that onCreate filled.
		LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdHelper.loadContentAd(this, adLayout);
	}

	// -------------------- opzioni di menu --------------------

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		// When enabled, the share entry is forced onto the toolbar as an icon; otherwise it is
		// removed from the menu.
		if (shareActionEnabled) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		// Keeps the refresh item only for expandable playlists. If showRefreshAction was called
		// before the menu existed, startProgressWhenReady is true and the progress view is
		// expanded now.
		if (needRefreshAction) {
			refreshItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				showRefreshAction();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);

	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Checks the radio entries that match the persisted modes. For example, a stored
		// REPEAT_MODE of ONE_TRACK checks repeat_mode_single, and any shuffle mode other than
		// SEQUENTIAL checks shuffle_mode_on.
		MenuItem item = menu.findItem(R.id.shuffle_mode);
		if (item != null) {
			SubMenu sub = item.getSubMenu();
			if (sub != null) {
				MenuItem sitem = sub.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
						? R.id.shuffle_mode_off
						: R.id.shuffle_mode_on);
				if (sitem != null) {
					sitem.setChecked(true);
				}
			}
		}

		item = menu.findItem(R.id.repeat_mode);
		if (item != null) {
			SubMenu sub = item.getSubMenu();
			if (sub != null) {
				MenuItem sitem;

				Playlist.RepeatMode mode = getRepeatMode();
				switch (mode) {
					case ONE_TRACK:
						sitem = sub.findItem(R.id.repeat_mode_single);
						break;
					case ALL_TRACKS:
						sitem = sub.findItem(R.id.repeat_mode_all);
						break;
					default:
						sitem = sub.findItem(R.id.repeat_mode_off);
						break;
				}
				if (sitem != null) {
					sitem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean itemSelected = false;

		switch (item.getItemId()) {
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				itemSelected = true;
				break;

			case R.id.refresh:
				// Saves the list scroll position before asking the manager to expand the playlist
				// again; the result arrives as PLAYLIST_EXPANDED or ERROR.
				savePosition();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				itemSelected = true;
				break;

			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					itemSelected = true;
				}
				break;

			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					itemSelected = true;
				}
				break;

			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					itemSelected = true;
				}
				break;

			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;

			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;

			case R.id.share:
				// Builds the share text. While the service is prepared it uses the now-playing
				// text, unless that text equals the no-track string, and appends a space and the
				// uri for web items. Otherwise it uses the label of the playlist's current item.
				// Nothing found falls back to the app name.
				String listeningTo = "";
				if (audioService != null && audioService.isPrepared()) {
					String text = audioService.getNowPlayingText();
					if (text != null && text.length() > 0 && !text.equals(getString(R.string.no_track))) {
						listeningTo = getString(R.string.listening_to, text);
					}
					AudioItem item2 = audioService.getCurrentItem();
					if (item2 != null && item2.isWebUrl()) {
						if (listeningTo.length() > 0) {
							listeningTo += " ";
						}
						listeningTo += item2.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					listeningTo = buildTrackLabel(playlist.getCurrentItem());
				}

				if (listeningTo.length() == 0) {
					listeningTo = getString(R.string.listening_to, AppInfo.getAppName(this, appAccentColor));
				}

				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, listeningTo);
				startActivity(intent);
				itemSelected = true;
				break;

			case R.id.stop:
				if (audioService != null) {
					// Stopping goes through startService with the service's own stop action, so
					// the service handles it like its other commands.
					startService(new Intent(audioService.getStopAction(), null, Audio476801.this, audioService.getClass()));
				}
				itemSelected = true;
				break;
		}

		// Items not handled above are passed to the superclass, and its answer is returned.
		if (!itemSelected) {
			if (!super.onOptionsItemSelected(item)) {
				return false;
			} else {
				return true;
			}
		} else {
			return true;
		}
	}

	/**
	 * Expanding the refresh item's action view shows the progress indicator. Without a menu yet,
	 * the request is remembered in startProgressWhenReady for onCreateOptionsMenu.
	 */
	private void showRefreshAction() {
		boolean delayed = true;

		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
			delayed = false;
		}

		startProgressWhenReady = delayed;
	}

	/**
	 * Collapses the progress view and drops any request still waiting for the menu.
	 */
	private void hideRefreshAction() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
		}

		startProgressWhenReady = false;
	}

	// -------------------- accesso alle preferences --------------------

	private SharedPreferences getModePreferences() {
		// One private file holds both REPEAT_MODE and PLAYLIST_MODE for this screen.
		return getSharedPreferences("com.ixvelia.suaraheromobilelegend.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * The stored name, with OFF as default, is parsed first. The playlist, then the service, then
	 * OFF are used only when no preferences object is returned.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode result = null;

		SharedPreferences prefs = getModePreferences();
		if (prefs != null) {
			result = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}

		if (result == null) {
			if (playlist != null) {
				result = playlist.repeatMode;
			} else if (audioService != null) {
				result = audioService.getRepeatMode();
			} else {
				result = Playlist.RepeatMode.OFF;
			}
		}

		return result;
	}

	/**
	 * Applies the mode to the service and the local playlist, updates the indicator, and then
	 * persists it with commit, which writes synchronously. The toast appears only when text is
	 * given, so menu selections pass null and stay silent.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String showText) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}

		if (playlist != null) {
			playlist.repeatMode = mode;
		}

		updateRepeatIndicator(mode);

		SharedPreferences preferences = getModePreferences();
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

		if (showText != null && showText.length() > 0) {
			showToast(showText);
		}
	}

	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode result = null;

		SharedPreferences prefs = getModePreferences();
		if (prefs != null) {
			result = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		}

		if (result == null) {
			if (playlist != null) {
				result = playlist.shuffleMode;
			} else if (audioService != null) {
				result = audioService.getShuffleMode();
			} else {
				result = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return result;
	}

	/**
	 * Switching to SHUFFLE reshuffles the local playlist. The service's playlist is reshuffled
	 * only when its sequence differs from the local one, so a playlist shared by both after
	 * onServiceConnected is not shuffled twice.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String showText) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
			// crea uno shuffle se stiamo passando alla modalità corrispondente
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}

		Playlist p = null;
		if (audioService != null) {
			p = audioService.getPlaylist();
		}

		if (p != null) {
			p.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE &&
					(playlist != null ? !p.isSameSequence(playlist) : true)) {
				p.shuffle();
			}
		}

		updateShuffleIndicator(mode);

		SharedPreferences preferences = getModePreferences();
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}

		if (showText != null && showText.length() > 0) {
			showToast(showText);
		}
	}

	@SuppressWarnings({"squid:MethodCyclomaticComplexity", "squid:S1821"})
	private void updateRepeatIndicator(Playlist.RepeatMode mode) {
		ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
		if (indicator != null) {
			int tint = iconColor;
			switch (mode) {
				case OFF:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					tint = iconColor;
					break;
				case ONE_TRACK:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					tint = accentColor;
					break;
				case ALL_TRACKS:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
					tint = accentColor;
					break;
				default:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
					return;
			}

			indicator.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
		}
	}

	@SuppressWarnings({"squid:MethodCyclomaticComplexity", "squid:S1821"})
	private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
		ImageButton indicator = (ImageButton)findViewById(R.id.indicator_shuffle);

		if (indicator != null) {
			int tint = iconColor;
			switch (mode) {
				case SHUFFLE:
					tint = accentColor;
					break;
				case SEQUENTIAL:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					tint = iconColor;
					break;
				default:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					indicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
					return;
			}

			indicator.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Hands the manager a builder-made playlist with only folder and modes set, through its static
	 * slot, before starting EXPAND. The resource array ids, the JSON file name and
	 * SAVE_AFTER_EXPANDING travel as extras. The progress indicator stays up until
	 * PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
	 */
	private void expandPlaylist() {
		Intent expandIntent = new Intent(
				"com.ixvelia.suaraheromobilelegend.Audio476801.PlaylistManager.action.EXPAND",
				null, getApplicationContext(), Audio476801_PlaylistManager.class);

		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.folder = "Audio476801/playlist_907292_714185_476801";
		builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.activityClassName = getClass().getName();
		Audio476801_PlaylistManager.setPlaylist(builder.build());

		expandIntent.putExtra("com.ixvelia.suaraheromobilelegend.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio476801_track_files);
		expandIntent.putExtra("com.ixvelia.suaraheromobilelegend.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio476801_track_titles);
		expandIntent.putExtra("com.ixvelia.suaraheromobilelegend.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio476801_track_descriptions);
		expandIntent.putExtra("com.ixvelia.suaraheromobilelegend.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio476801_track_types);
		expandIntent.putExtra("com.ixvelia.suaraheromobilelegend.PlaylistManager.extra.FILENAME",
				"Audio476801_playlist.json");
		expandIntent.putExtra("com.ixvelia.suaraheromobilelegend.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(expandIntent);

		showRefreshAction();
	}

	/**
	 * Asks the manager to load the saved JSON playlist no older than maxAgeMillis. PLAYLIST_LOADED
	 * adopts the result, and PLAYLIST_NOT_LOADED falls back to expandPlaylist.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		Intent loadIntent = new Intent(
				"com.ixvelia.suaraheromobilelegend.Audio476801.PlaylistManager.action.LOAD",
				null, this, Audio476801_PlaylistManager.class);
		loadIntent.putExtra("com.ixvelia.suaraheromobilelegend.PlaylistManager.extra.FILENAME",
				"Audio476801_playlist.json");
		loadIntent.putExtra("com.ixvelia.suaraheromobilelegend.PlaylistManager.extra.MAX_AGE_MILLISECS",
				maxAgeMillis);
		startService(loadIntent);
	}

	// --------------------------------------------------------------------------

	@Override
	protected Dialog onCreateDialog(int id) {
		// Id 2 is the track-info dialog and id 3 is the indeterminate progress shown while info is
		// fetched. trackInfoView is kept so onPrepareDialog and onSaveInstanceState can reach its
		// child views.
		Dialog dialog = null;

		switch (id) {
			case 2:
				LayoutInflater inflater = LayoutInflater.from(this);
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				dialog = new android.support.v7.app.AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(DialogInterface dialog, int which) {
								// Clearing the flag on both OK and cancel keeps a recreated
								// activity from reopening the dialog.
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(DialogInterface dialog) {
								showingTrackInfo = false;
							}
						})
						.create();
				break;

			case 3:
				ProgressDialog pdialog = new ProgressDialog(this);
				pdialog.setMessage(getString(R.string.getting_track_info));
				pdialog.setIndeterminate(true);
				pdialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						// Cancelling the progress dialog stops the lookup and removes dialog 3, so
						// the next showDialog(3) builds a fresh one and runs onPrepareDialog
						// again.
						if (pendingTask != null) {
							pendingTask.cancel(true);
							pendingTask = null;
							pendingItem = null;

							removeDialog(3);
						}
					}
				});
				dialog = pdialog;
				break;

			default:
				dialog = super.onCreateDialog(id);
				break;
		}

		return dialog;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		if (id == 2) {
			// Each optional block shows its heading, divider line and text only when the matching
			// field is non-empty; the title falls back to a fixed no-title string.
			if (showingTrackInfo && trackInfoView != null) {
				TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (titleView != null) {
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						titleView.setText(trackInfoTitle);
					} else {
						titleView.setText(getString(R.string.track_has_no_title));
					}
				}

				View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
				View artistLineView = trackInfoView.findViewById(R.id.artist_line);
				TextView artistView = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistHeadingView != null) {
						artistHeadingView.setVisibility(View.VISIBLE);
					}
					if (artistLineView != null) {
						artistLineView.setVisibility(View.VISIBLE);
					}
					if (artistView != null) {
						artistView.setText(trackInfoArtist);
						artistView.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeadingView != null) {
						artistHeadingView.setVisibility(View.GONE);
					}
					if (artistLineView != null) {
						artistLineView.setVisibility(View.GONE);
					}
					if (artistView != null) {
						artistView.setVisibility(View.GONE);
					}
				}

				View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
				View albumLineView = trackInfoView.findViewById(R.id.album_line);
				TextView albumView = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumHeadingView != null) {
						albumHeadingView.setVisibility(View.VISIBLE);
					}
					if (albumLineView != null) {
						albumLineView.setVisibility(View.VISIBLE);
					}
					if (albumView != null) {
						albumView.setText(trackInfoAlbum);
						albumView.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeadingView != null) {
						albumHeadingView.setVisibility(View.GONE);
					}
					if (albumLineView != null) {
						albumLineView.setVisibility(View.GONE);
					}
					if (albumView != null) {
						albumView.setVisibility(View.GONE);
					}
				}

				View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
				View yearLineView = trackInfoView.findViewById(R.id.year_line);
				TextView yearView = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearHeadingView != null) {
						yearHeadingView.setVisibility(View.VISIBLE);
					}
					if (yearLineView != null) {
						yearLineView.setVisibility(View.VISIBLE);
					}
					if (yearView != null) {
						yearView.setText(trackInfoYear);
						yearView.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeadingView != null) {
						yearHeadingView.setVisibility(View.GONE);
					}
					if (yearLineView != null) {
						yearLineView.setVisibility(View.GONE);
					}
					if (yearView != null) {
						yearView.setVisibility(View.GONE);
					}
				}

				View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (shoutcastHeadingView != null) {
						shoutcastHeadingView.setVisibility(View.VISIBLE);
					}
					if (shoutcastLineView != null) {
						shoutcastLineView.setVisibility(View.VISIBLE);
					}
					if (shoutcastView != null) {
						shoutcastView.setText(trackInfoShoutcast);
						shoutcastView.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastHeadingView != null) {
						shoutcastHeadingView.setVisibility(View.GONE);
					}
					if (shoutcastLineView != null) {
						shoutcastLineView.setVisibility(View.GONE);
					}
					if (shoutcastView != null) {
						shoutcastView.setVisibility(View.GONE);
					}
				}

				View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionView = (TextView) trackInfoView.findViewById(R.id.description_text);

				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (descriptionHeadingView != null) {
						descriptionHeadingView.setVisibility(View.VISIBLE);
					}
					if (descriptionLineView != null) {
						descriptionLineView.setVisibility(View.VISIBLE);
					}
					if (descriptionView != null) {
						descriptionView.setText(trackInfoDescription);
						descriptionView.setVisibility(View.VISIBLE);

						// The saved scroll offset is restored only in the description branch. It
						// is posted so scrollTo runs after the dialog has laid out its content.
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							scrollView.post(new Runnable() {
								@Override
								public final void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (descriptionHeadingView != null) {
						descriptionHeadingView.setVisibility(View.GONE);
					}
					if (descriptionLineView != null) {
						descriptionLineView.setVisibility(View.GONE);
					}
					if (descriptionView != null) {
						descriptionView.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == 3) {
			// Preparing dialog 3 starts the lookup for pendingItem. A live stream gets an HTML
			// status fetch unless its uri equals lastFailedUrl, in which case empty info is shown
			// at once. Other items are read as assets or as remote streams through the track-info
			// callback.
			final AudioItem item = pendingItem;
			if (item != null) {
				if (item.source.isLiveStream()) {
					if (isNewUrl(item.uri)) {
						pendingItem = item;

						Audio476801StreamStatusListener listener = new Audio476801StreamStatusListener(this, item);
						HtmlTask task = new HtmlTask(listener);
						pendingTask = task;
						task.execute(new String[]{item.uri});
					} else {
						showTrackInfo(item, TrackInfo.empty());
					}
				} else {
					pendingItem = item;

					Audio476801TrackInfoCallback listener = new Audio476801TrackInfoCallback(this, item);
					if (item.isAsset()) {
						AssetTask task = new AssetTask(listener);
						pendingTask = task;
						try {
							// Asset names are relative to the playlist folder. For example, a
							// folder "Audio476801/playlist_907292_714185_476801" and a uri
							// "track.mp3" open
							// "Audio476801/playlist_907292_714185_476801/track.mp3".
							String filename = item.uri;
							if (playlist != null && playlist.folder != null && !"".equals(playlist.folder)) {
								filename = playlist.folder + "/" + filename;
							}
							AssetFileDescriptor offsetFd = getAssets().openFd(filename);
							task.execute(new AssetFileDescriptor[]{offsetFd});
						} catch (IOException ioe) {
							ioe.printStackTrace();

							// When the asset cannot be opened, the pending state is cleared. The
							// dialog removal and the toast are posted to the main-thread queue
							// rather than done while the dialog is still being prepared.
							pendingTask = null;
							pendingItem = null;

							if (uiHandler != null) {
								uiHandler.post(new Runnable() {
									@Override
									public final void run() {
										removeDialog(3);

										Toast.makeText(Audio476801.this,
												getString(R.string.toast_failed_to_get_file_info, item.uri),
												Toast.LENGTH_LONG).show();
									}
								});
							}
						}

					} else {
						StreamTask task = new StreamTask(listener);
						pendingTask = task;
						task.execute(new String[]{item.uri});
					}
				}
			} else {
				// Without a pending item there is nothing to look up, so the progress dialog is
				// removed through a posted task.
				if (uiHandler != null) {
					uiHandler.post(new Runnable() {
						@Override
						public final void run() {
							removeDialog(3);

							Toast.makeText(Audio476801.this,
									R.string.toast_failed_to_get_file_info, Toast.LENGTH_LONG).show();
						}
					});
				}
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();

		// Stores the list scroll position, player state and current track each time the screen
		// leaves the foreground.
		savePosition();

		retainingInstance = false;
	}

	@Override
	protected void onStart() {
		super.onStart();

		// The player type is refreshed from podcast preferences on every start.
		playerType = PodcastPreferences.getPlayerType(Audio476801.this);

		// The START intent creates the service if needed and binds to it; playerConnection
		// finishes the setup. serviceStarting stays true until onStop so a repeated onStart does
		// not bind twice.
		if (!serviceBound && !serviceStarting) {
			serviceStarting = true;
			Intent startIntent = new Intent("com.ixvelia.suaraheromobilelegend.audio.action.START", null, this,
					AudioService.class);
			startIntent.putExtra("com.ixvelia.suaraheromobilelegend.extra.PLAYER_TYPE", 0);
			bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);
		}

		if (!cacheBound) {
			bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}

		// Each receiver is created and registered only when its field is null. onStop unregisters
		// it and nulls the field, so every start registers exactly one of each.
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.ixvelia.suaraheromobilelegend.broadcast.STATE_CHANGED");
			filter.addAction("com.ixvelia.suaraheromobilelegend.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.ixvelia.suaraheromobilelegend.broadcast.POSITION_CHANGED");
			filter.addAction("com.ixvelia.suaraheromobilelegend.broadcast.TRACK_CHANGED");
			filter.addAction("com.ixvelia.suaraheromobilelegend.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}

		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.ixvelia.suaraheromobilelegend.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.ixvelia.suaraheromobilelegend.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
			}
		}

		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.ixvelia.suaraheromobilelegend.Audio476801.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.ixvelia.suaraheromobilelegend.Audio476801.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.ixvelia.suaraheromobilelegend.Audio476801.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.ixvelia.suaraheromobilelegend.Audio476801.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.ixvelia.suaraheromobilelegend.Audio476801.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}

		// Refreshes the controls from whatever service reference is held now; onServiceConnected
		// refreshes them again once the bind completes.
		refreshPlayback();
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// For expandable playlists the manager's stored status decides what to do when the
		// activity comes back. EXPANDED triggers a new expansion and SAVED reloads the file with a
		// 24-hour maximum age.
		if (playlistExpandable) {
			AdHelper.onActivityRestart();
			PlaylistStatus status = Audio476801_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
				return;
			}
			if (status == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
			}
		}
	}

	@Override
	protected void onStop() {
		super.onStop();

		// The playlist is saved on stop unless the manager is already saving or expanding it.
		if (playlistExpandable && !Audio476801_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}

		// Unbinding here pairs with the bind in onStart. audioService is not cleared, so it still
		// holds the last reference until onDestroy.
		if (serviceBound) {
			unbindService(playerConnection);
			serviceBound = false;
			serviceStarting = false;
		}

		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
		}

		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistManagerReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// Dropping these cached views forces setTrackTitle and refreshPlayback to look them up
		// again after the next start.
		trackTitleView = null;
		seekBar = null;

		hideRefreshAction();
	}

	@Override
	protected void onDestroy() {
		// Cancels any running info lookup so its callback no longer runs against this activity.
		if (pendingTask != null) {
			pendingTask.cancel(true);
			pendingTask = null;
		}

		pendingItem = null;

		audioService = null;

		super.onDestroy();
	}

	@Override
	protected void onUserLeaveHint() {
		// do nothing
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	// -------------------- controlli --------------------

	@Override
	public void onClick(View view) {
		if (view != null) {
			switch (view.getId()) {
				case R.id.play:
					// Play hands the local playlist to the service, resets its error count and
					// sends the play action with the playlist's current index (0 without a
					// playlist).
					if (audioService != null) {
						audioService.setPlaylist(playlist);
						audioService.errorCount = 0;

						Intent startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
						startIntent.putExtra("com.ixvelia.suaraheromobilelegend.extra.TRACK_INDEX",
								playlist != null ? playlist.getCurrentIndex() : 0);
						startIntent.putExtra("com.ixvelia.suaraheromobilelegend.extra.PLAYER_TYPE", 0);
						startService(startIntent);

						getEventName();
						getActivityTitleForAnalytics();
					}
					break;

				case R.id.pause:
					if (audioService != null) {
						startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
					}
					break;

				case R.id.stop:
					if (audioService != null) {
						startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
					}
					break;

				case R.id.prev:
					// When the service is on this playlist, the service moves to the previous
					// track. Otherwise only the local cursor moves and the rows redraw.
					if (isPlaylistPlaying()) {
						startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
					} else if (playlist != null) {
						playlist.previous();

						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					break;

				case R.id.next:
					if (isPlaylistPlaying()) {
						startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
					} else if (playlist != null) {
						playlist.next(Playlist.AdvanceReason.MANUAL);

						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					break;

				case R.id.indicator_shuffle:
					// Toggles between SEQUENTIAL and SHUFFLE and shows a toast with the new state.
					if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
						setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
					} else {
						setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
					}
					break;

				case R.id.indicator_repeat:
					// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for each
					// step.
					Playlist.RepeatMode mode = getRepeatMode();
					switch (mode) {
						case OFF:
							setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
							break;
						case ONE_TRACK:
							setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
							break;
						case ALL_TRACKS:
							setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
							break;
					}
					break;
			}
		}
	}

	// -------------------- gestori e listener --------------------

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request 50 comes back from the write-settings screen opened by
		// requestWriteSettingsPermission. Without the grant the pending request is dropped; with
		// it the flow continues to the storage permission step.
		if (requestCode == 50) {
			if (!canWriteSettings()) {
				pendingRequest = -1;
				pendingPosition = -1;
			} else if (pendingRequest != -1 && pendingPosition != -1) {
				requestWritePermission(pendingRequest, pendingPosition);
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	@SuppressWarnings({"squid:MethodCyclomaticComplexity", "squid:MaximumInheritanceDepth"})
	public boolean onContextItemSelected(MenuItem item) {
		// Each entry's item id is the playlist index and its group id selects the action, as set
		// up in onCreateTrackContextMenu.
		int index = item.getItemId();

		if (index == -1) {
			return super.onContextItemSelected(item);
		}

		int groupId = item.getGroupId();

		switch (groupId) {
			case 1: // ringtone
				// Ringtone, alarm and notification entries need write-settings access first, then
				// storage permission. requestWritePermission performs the change once both are
				// granted.
				if (ringtoneEnabled) {
					if (canWriteSettings()) {
						requestWritePermission(1, index);
					} else {
						requestWriteSettingsPermission(1, index);
					}
					return true;
				}

				break;

			case 11: // download
				if (playlist != null) {
					final AudioItem item2 = playlist.getItem(index);
					if (item2 != null && item2.isDownloadable() &&
							!item2.source.isLiveStream()) {
						// Download with autoplay: the PLAY intent carries the track index,
						// playlist id, manager prefix and title, plus a PendingIntent that reloads
						// the saved playlist. Separate IdGenerator request codes keep the two
						// PendingIntents apart, since intents differing only in extras are
						// otherwise treated as the same.
						int id = IdGenerator.next();

						Playlist p = playlist;
						String name = item2.title;
						Intent autoplayIntent = new Intent("com.ixvelia.suaraheromobilelegend.audio.action.PLAY",
								null, this, AudioService.class);
						autoplayIntent.putExtra("com.ixvelia.suaraheromobilelegend.extra.TRACK_INDEX", index);
						autoplayIntent.putExtra("com.ixvelia.suaraheromobilelegend.extra.PLAYER_TYPE", 0);
						if (p != null) {
							autoplayIntent.putExtra("com.ixvelia.suaraheromobilelegend.extra.PLAYLIST_ID", p.id);
						}
						autoplayIntent.putExtra("com.ixvelia.suaraheromobilelegend.extra.PLAYLIST_MANAGER_PREFIX",
								Audio476801_PlaylistManager.getActionPrefix());
						if (name != null && !name.isEmpty()) {
							autoplayIntent.putExtra("com.ixvelia.suaraheromobilelegend.extra.TITLE", name);
						}
						Intent playlistLoadIntent = Audio476801_PlaylistManager.createLoadIntent(this, "Audio476801_playlist.json");
						PendingIntent playlistLoadPendingIntent = PendingIntent.getService(this, IdGenerator.next(), playlistLoadIntent, 0);
						autoplayIntent.putExtra("com.ixvelia.suaraheromobilelegend.extra.PLAYLIST_LOAD_INTENT",
								playlistLoadPendingIntent);
						PendingIntent requestIntent = PendingIntent.getService(this, id, autoplayIntent, 0);

						if (requestIntent == null) {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							return true;
						}

						// A bound cache service is called directly; otherwise a DOWNLOAD intent
						// starts AudioCacheService with the same uri and autoplay PendingIntent.
						if (audioCacheService != null) {
							audioCacheService.download(item2.uri, false, true, requestIntent);
						} else {
							Intent cacheIntent = new Intent("com.example.suaraheromobilelegend.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(), AudioCacheService.class);
							cacheIntent.putExtra("com.example.suaraheromobilelegend.extra.FROM_URI", item2.uri);
							cacheIntent.putExtra("com.example.suaraheromobilelegend.extra.AUTOPLAY", true);
							cacheIntent.putExtra("com.example.suaraheromobilelegend.extra.AUTOPLAY_INTENT", requestIntent);
							startService(cacheIntent);
						}

						getEventName();
						getActivityTitleForAnalytics();
					}
				}
				break;

			case 12: // enqueue download
				// Queues a download without autoplay, again through the bound service when
				// available or through a DOWNLOAD intent otherwise.
				if (playlist != null) {
					final AudioItem item2 = playlist.getItem(index);
					if (item2 != null && item2.isDownloadable() &&
							!item2.source.isLiveStream()) {
						if (audioCacheService != null) {
							audioCacheService.download(item2.uri);
						} else {
							Intent cacheIntent = new Intent("com.example.suaraheromobilelegend.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(), AudioCacheService.class);
							cacheIntent.putExtra("com.example.suaraheromobilelegend.extra.FROM_URI", item2.uri);
							cacheIntent.putExtra("com.example.suaraheromobilelegend.extra.AUTOPLAY", false);
							startService(cacheIntent);
						}
					}
				}
				break;

			case 13: // dequeue download
				// Cancelling a download needs the bound cache service; without it nothing happens.
				if (playlist != null && audioCacheService != null) {
					final AudioItem item2 = playlist.getItem(index);
					if (item2 != null) {
						audioCacheService.cancelDownload(item2.uri);
					}
				}
				break;

			case 14: // start playing
			case 15: // start playing
				playTrack(index);

				getEventName();
				getActivityTitleForAnalytics();
				break;

			case 16: // pause
				// Pause and stop act only when the service holds this playlist and the chosen row
				// is its current track; any other row falls through to the final return true.
				if (audioService != null && playlist != null) {
					boolean done = false;
					Playlist p = audioService.getPlaylist();
					if (playlist.isSamePlaylist(p) && playlist.isCurrentIndex(index)) {
						audioService.errorCount = 0;
						audioService.setAutoResume(false);

						Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(pauseIntent);

						done = true;
					}

					if (done) {
						return true;
					}
				}
				break;

			case 17: // stop
				if (audioService != null && playlist != null) {
					boolean done = false;
					Playlist p = audioService.getPlaylist();
					if (playlist.isSamePlaylist(p) && playlist.isCurrentIndex(index)) {
						audioService.errorCount = 0;
						audioService.setAutoResume(false);

						Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(stopIntent);

						done = true;
					}

					if (done) {
						return true;
					}
				}
				break;

			case 18: // enqueue play
				// Rewinds the current track by seeking to 0, or resets stored progress for any
				// other row through the cache service, then redraws the rows.
				if (audioService != null && playlist != null) {
					boolean done = false;
					Playlist p = audioService.getPlaylist();
					if (playlist.isSamePlaylist(p) && playlist.isCurrentIndex(index)) {
						audioService.errorCount = 0;
						audioService.setAutoResume(false);

						audioService.seekTo(0);

						if (audioCacheService != null) {
							audioCacheService.setProgress(playlist.getUri(index), 0);
						}

						done = true;
					} else {
						if (audioCacheService != null) {
							audioCacheService.setProgress(playlist.getUri(index), 0);

							done = true;
						}
					}

					if (done) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
						return true;
					}
				}
				break;

			case 19: // delete downloaded file
				// Deletes the cached file through the bound service, or through a DELETE intent
				// when unbound.
				if (playlist != null) {
					final AudioItem item2 = playlist.getItem(index);
					if (item2 != null) {
						if (audioCacheService != null) {
							audioCacheService.deleteCache(item2.uri);
						} else {
							Intent deleteIntent = new Intent("com.example.suaraheromobilelegend.AudioCache.action.DELETE",
									null, getApplicationContext(), AudioCacheService.class);
							deleteIntent.putExtra("com.example.suaraheromobilelegend.extra.FROM_URI", item2.uri);
							startService(deleteIntent);
						}

						return true;
					}
				}
				break;

			case 3: // alarm sound
				if (alarmEnabled) {
					if (canWriteSettings()) {
						requestWritePermission(3, index);
					} else {
						requestWriteSettingsPermission(3, index);
					}
					return true;
				}
				break;

			case 2: // notification sound
				if (notificationEnabled) {
					if (canWriteSettings()) {
						requestWritePermission(2, index);
					} else {
						requestWriteSettingsPermission(2, index);
					}
					return true;
				}
				break;

			case 4: // share
				// Shares the chosen track's label through ACTION_SEND, or shows an error toast
				// when the item or the playlist is missing.
				if (shareMenuEnabled) {
					Intent intent = null;

					if (playlist != null) {
						AudioItem item2 = playlist.getItem(index);
						if (item2 != null) {
							String listeningTo = buildTrackLabel(item2);
							if (listeningTo.length() == 0) {
								listeningTo = getString(R.string.listening_to, AppInfo.getAppName(this, appAccentColor));
							}

							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, listeningTo);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}

					if (intent != null) {
						startActivity(intent);
						return true;
					}

				}
				break;

			case 6: // info
				if (playlist != null) {
					final AudioItem item2 = playlist.getItem(index);
					if (item2 != null) {
						item2.source.isLiveStream();
						// Setting pendingItem before showDialog(3) is what lets onPrepareDialog
						// know which track to look up.
						pendingItem = item2;
						showDialog(3);
					}
				}
				break;

			default:
				return super.onContextItemSelected(item);
		}

		return true;
	}

	@Override
	public void onTrackSelected(int index) {
		// Negative indexes are ignored.
		if (index < 0) {
			return;
		}

		playTrack(index);

		getEventName();
		getActivityTitleForAnalytics();
	}

	@Override
	@SuppressWarnings({"squid:S3776", "squid:MethodCyclomaticComplexity"})
	public void onCreateTrackContextMenu(ContextMenu menu, int index) {
		// The item id of every entry is the row index, and the group id (6, 1, 2, 3, 4) picks the
		// action in onContextItemSelected. The ringtone entry is offered only on devices with
		// telephony.
		if (playlist != null && playlist.isValidIndex(index)) {
			AudioItem item = playlist.getItem(index);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, index, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (ringtoneEnabled && hasTelephony()) {
				menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationEnabled) {
				menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled) {
				menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareMenuEnabled) {
				menu.add(4, index, 0, R.string.audio_context_menu_share);
			}
		}
	}

	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		@SuppressWarnings({"squid:MethodCyclomaticComplexity", "squid:S1151"})
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// Every broadcast is ignored unless the service currently holds this screen's
			// playlist, so another screen's playback never changes these controls.
			if (!isPlaylistPlaying()) {
				return;
			}

			if ("com.ixvelia.suaraheromobilelegend.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent.getStringExtra("com.ixvelia.suaraheromobilelegend.extra.STATE");
				intent.getIntExtra("com.ixvelia.suaraheromobilelegend.extra.PLAYER_TYPE", 0);

				// Preparing resets position and time and shows the pause button. Playing calls
				// refreshPlayback, which restarts the one-second progress polling. Paused starts
				// the blinking time. Stopped resets position and blanks the title unless it
				// already shows the no-track text.
				AudioService.State playerState = AudioService.State.valueOf(stateName);
				switch (playerState) {
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayButtons(true);
						stopBlinking();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						break;
					case Playing:
						refreshPlayback();
						updatePlayButtons(true);
						stopBlinking();
						break;
					case Paused:
						updatePlayButtons(false);
						if (blinkHandler != null) {
							blinkHandler.start();
						}
						break;
					case Stopped:
						if (seekBar == null) {
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						updatePlayButtons(false);
						stopBlinking();
						if (statusText != null) {
							if (!statusText.equals(getString(R.string.no_track))) {
								setTrackTitle("");
							}
						}
						break;
				}

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.ixvelia.suaraheromobilelegend.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					// The seek position is applied to the bar and the formatted time only while
					// the seek bar is known.
					int currentSeekPosition = intent.getIntExtra("com.ixvelia.suaraheromobilelegend.extra.SEEK_POSITION", 0);
					seekBar.setProgress(currentSeekPosition);
					setCurrentTime(TimeFormatter.format(currentSeekPosition));
				}
			} else if ("com.ixvelia.suaraheromobilelegend.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String text = intent.getStringExtra("com.ixvelia.suaraheromobilelegend.extra.NOW_PLAYING_TEXT");
				// Empty text becomes the no-track string. While the service is stopped, other text
				// is blanked unless the title already shows no-track.
				if (text == null || text.length() == 0) {
					text = getString(R.string.no_track);
				} else if (audioService != null && audioService.getState() == AudioService.State.Stopped && statusText != null) {
					if (!statusText.equals(getString(R.string.no_track))) {
						text = "";
					}
				}
				setTrackTitle(text);
			} else if ("com.ixvelia.suaraheromobilelegend.broadcast.TRACK_CHANGED".equals(action)) {
				// nessuna azione
			} else if ("com.ixvelia.suaraheromobilelegend.broadcast.ERROR".equals(action)) {
				String message = intent.getStringExtra("com.ixvelia.suaraheromobilelegend.extra.ERROR_MESSAGE");
				if (message != null) {
					setTrackTitle(message);
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.ixvelia.suaraheromobilelegend.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.ixvelia.suaraheromobilelegend.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// giveToService is computed before the playlist is replaced, so it compares the
			// service's playlist with the old local one. The manager's result then takes the
			// persisted modes, is synced with the service, shown, saved, and given to the service
			// when allowed.
			if ("com.ixvelia.suaraheromobilelegend.Audio476801.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				boolean giveToService = true;
				if (audioService == null
						|| audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
					giveToService = false;
				}

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist playlist2 = Audio476801_PlaylistManager.getPlaylist();
				if (playlist2 != null) {
					playlist = playlist2;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncWithServicePlaylist(playlist);

					refreshList();

					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					savePlaylist();

					if (giveToService) {
						audioService.setPlaylist(playlist);
						audioService.errorCount = 0;
					}

					refreshPlayback();

					if (audioService != null) {
						if (isPlaylistPlaying() && audioService.getState() == AudioService.State.Paused) {
							if (blinkHandler != null) {
								blinkHandler.start();
							}
						}
					}
				}
			} else if ("com.ixvelia.suaraheromobilelegend.Audio476801.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
			} else if ("com.ixvelia.suaraheromobilelegend.Audio476801.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same adoption as for a loaded playlist, without saving here because the expand
				// request asked the manager to save. The progress indicator is hidden even when no
				// playlist came back.
				boolean giveToService = true;
				if (audioService == null
						|| audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
					giveToService = false;
				}

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist playlist2 = Audio476801_PlaylistManager.getPlaylist();
				if (playlist2 != null) {
					playlist = playlist2;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncWithServicePlaylist(playlist);

					refreshList();

					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					if (giveToService) {
						audioService.setPlaylist(playlist);
						audioService.errorCount = 0;
					}
				}

				hideRefreshAction();
			} else if ("com.ixvelia.suaraheromobilelegend.Audio476801.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

				// nessuna azione
			} else if ("com.ixvelia.suaraheromobilelegend.Audio476801.PlaylistManager.broadcast.ERROR".equals(action)) {
				// Only ERROR_EXPANDING hides the progress indicator; save and load errors leave
				// the screen unchanged.
				String statusName = intent.getStringExtra("com.ixvelia.suaraheromobilelegend.PlaylistManager.extra.STATUS");
				if (statusName != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);
					if (status == PlaylistStatus.ERROR_SAVING || status == PlaylistStatus.ERROR_LOADING) {

					} else if (status == PlaylistStatus.ERROR_EXPANDING) {
						hideRefreshAction();
					}
				}
			}
		}
	}

	/**
	 * Background task that reconciles cache records with the files on disk and the player's state.
	 * It reads the activity's fields through the activity reference set by cacheConnection, and
	 * reports true when any record changed.
	 */
	final class PlaylistCacheTask extends AsyncTask {
		Audio476801 activity;

		@Override
		protected final void onCancelled() {
			// non fare nulla
		}

		@Override
		@SuppressWarnings({"squid:MethodCyclomaticComplexity", "squid:S134", "squid:S3358"})
		protected final Object doInBackground(Object[] unused) {
			boolean modifiedList = false;

			// Runs only when both the playlist and the cache service exist; otherwise it reports
			// no change.
			if (activity.playlist != null && activity.audioCacheService != null) {
				boolean cacheEnabled = CacheSettings.isEnabled();
				boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

				if (activity.audioService != null) {
					boolean playing = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());

					// When this playlist is not the service's, playing is false, so the
					// playing-item checks below are all false.
					AudioItem playingItem = playing ? activity.audioService.getCurrentItem() : AudioItem.empty();

					int count = activity.playlist.size();
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String fileName = item.uri;

							boolean isPlayingItem = item.isSameAs(playingItem);

							// A record marked cached whose file is gone, or when caching is
							// disabled, is set back to not downloaded. A record in DOWNLOADED
							// state but not marked cached is marked cached if its file exists, or
							// reset to NONE otherwise.
							if (activity.audioCacheService.contains(fileName)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(fileName);
								if (cacheItem.cached) {
									if (!(cacheEnabled && activity.isCachedFile(cacheItem.fileName))) {
										activity.audioCacheService.setDownloaded(fileName, false);
										modifiedList = true;
									}
								} else if (cacheItem.state == CacheItem.State.DOWNLOADED) {
									if (cacheEnabled && activity.isCachedFile(cacheItem.fileName)) {
										activity.audioCacheService.setDownloaded(fileName, true);
									} else {
										activity.audioCacheService.setState(fileName, CacheItem.State.NONE);
									}
									modifiedList = true;
								}

								// riaccoda gli elementi qualora serva
								CacheItem.State state = cacheItem.state;
								// With auto-download on, QUEUED downloadable non-live items are
								// queued again. PLAYING or STREAMING records that are not the
								// service's current item are set to STOPPED.
								if (autoDownload && state == CacheItem.State.QUEUED) {
									if (item.isDownloadable() && !item.source.isLiveStream()) {
										activity.audioCacheService.download(item.uri);
									}
								} else
								if (state == CacheItem.State.PLAYING || state == CacheItem.State.STREAMING) {
									if (!playing || !isPlayingItem) {
										activity.audioCacheService.setState(fileName, CacheItem.State.STOPPED);
										modifiedList = true;
									}
								}
							}

							// The service's current item gets STREAMING, PLAYING or PAUSED from
							// the player state; any other player state leaves its record as it is.
							if (playing && isPlayingItem) {
								CacheItem.State state;
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										state = CacheItem.State.STREAMING;
									} else {
										state = CacheItem.State.PLAYING;
									}
								} else if (activity.audioService.isPaused()) {
									state = CacheItem.State.PAUSED;
								} else {
									continue;
								}

								activity.audioCacheService.setState(fileName, state);
								modifiedList = true;
							}
						}
					}
				} else {
					// Without a bound player, only the cached flags are reconciled against the
					// files on disk.
					int count = activity.playlist.size();
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String fileName = item.uri;

							if (activity.audioCacheService.contains(fileName)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(fileName);
								if (cacheItem.cached) {
									if (cacheEnabled && activity.isCachedFile(cacheItem.fileName)) {
										continue;
									}
									activity.audioCacheService.setDownloaded(fileName, false);
								} else {
									if (cacheItem.state != CacheItem.State.DOWNLOADED) {
										continue;
									}
									if (cacheEnabled && activity.isCachedFile(cacheItem.fileName)) {
										activity.audioCacheService.setDownloaded(fileName, true);
									} else {
										activity.audioCacheService.setState(fileName, CacheItem.State.NONE);
									}
								}
								modifiedList = true;
							}
						}
					}
				}
			}

			return new Boolean(modifiedList);
		}

		@Override
		protected final void onPostExecute(Object result) {
			Boolean modifiedList = (Boolean) result;
			// Rows are redrawn only when something changed and the task was not cancelled by
			// onStop.
			if (!isCancelled() && modifiedList && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	// -------------------- metodi di ausilio --------------------

	@SuppressWarnings("squid:MethodCyclomaticComplexity")
	private void setRingtoneOrSound(final int index, final int ringtoneType) {
		// Refuses when external storage is not mounted, when the track is a live stream, or when a
		// ringtone is asked for on a device without telephony. Otherwise the item, its folder and
		// the RingtoneManager type go to SetRingtoneService.
		if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			final String type = getRingtoneTypeName(ringtoneType);
			Toast.makeText(Audio476801.this,
					getString(R.string.unable_to_set_no_external_storage, type),
					Toast.LENGTH_LONG).show();
			return;
		}

		if (playlist != null) {
			AudioItem item = null;
			if (playlist.isValidIndex(index)) {
				item = playlist.getItem(index);
			}

			if (item != null) {
				if (item.source.isLiveStream()) {
					final String type = getRingtoneTypeName(ringtoneType);
					Toast.makeText(Audio476801.this,
							getString(R.string.unable_to_set_live_stream, type),
							Toast.LENGTH_LONG).show();
					return;
				}

				if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
					Toast.makeText(Audio476801.this,
							R.string.unable_to_set_ringtone_on_wifi,
							Toast.LENGTH_LONG).show();
					return;
				}

				Intent setIntent = new Intent(this, SetRingtoneService.class);
				setIntent.putExtra("com.ixvelia.suaraheromobilelegend.SetRingtoneService.AUDIO_ITEM", item);
				setIntent.putExtra("com.ixvelia.suaraheromobilelegend.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
				setIntent.putExtra("com.ixvelia.suaraheromobilelegend.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
				startService(setIntent);
			} else {
				Toast.makeText(Audio476801.this,
						R.string.error_could_not_get_selected_item,
						Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(Audio476801.this,
					R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * True when the service is bound and holds this playlist, whether or not audio is actually
	 * playing.
	 */
	private boolean isPlaylistPlaying() {
		return audioService != null &&
				playlist != null &&
				playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * Maps the three RingtoneManager types to display names used in error toasts; any other value
	 * throws IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int ringtoneType) {
		int nameResId;
		switch (ringtoneType) {
			case RingtoneManager.TYPE_RINGTONE:
				nameResId = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				nameResId = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				nameResId = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}

		return getString(nameResId);
	}

	/**
	 * Reports telephony unless the device states phone type NONE; a missing TelephonyManager also
	 * counts as telephony.
	 */
	private boolean hasTelephony() {
		TelephonyManager manager = ((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE));
		if (manager != null && manager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
			return false;
		}

		return true;
	}

	@SuppressWarnings("squid:S3008")
	private static String getEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio476801_activity_title);
	}

	/**
	 * Moves the local cursor first, then takes the item from the adapter, so nothing plays before
	 * refreshList has created the adapter or without a service. trackTitleView is cleared so the
	 * next title update looks the view up again.
	 */
	private void playTrack(final int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}

		final PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		final AudioItem item = adapter != null ? adapter.getItem(index) : null;
		if (item != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.errorCount = 0;
				audioService.setAutoResume(false);

				Intent startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				startIntent.putExtra("com.ixvelia.suaraheromobilelegend.extra.TRACK_INDEX", index);
				startService(startIntent);

				trackTitleView = null;

				// Before the bind completes, the same play intent is also used to bind; once
				// bound, the controls refresh at once.
				if (!serviceBound) {
					serviceStarting = true;
					bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);
				} else {
					refreshPlayback();
				}
			}
		}
	}

	private void updatePlayButtons(boolean playing) {
		// The pause button shows only while playing this screen's playlist; exactly one of play
		// and pause is visible at a time.
		boolean showPause = playing && isPlaylistPlaying();

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * Reuses a single Toast instance and updates its text, so rapid toggles replace the message
	 * instead of stacking new ones.
	 */
	private void showToast(String text) {
		if (text != null && text.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(text);
				toast.show();
			}
		}
	}

	private void setTrackTitle(String text) {
		// statusText is updated even when the view cannot be found, so the text is still saved and
		// compared later.
		statusText = text;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}

		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}

	// controlla che il file in cache esista ancora sul disco
	private boolean isCachedFile(String fileName) {
		return audioCacheService != null && fileName != null && fileName.length() > 0
				&& new File(audioCacheService.getPath(fileName)).exists();
	}

	// allinea la playlist appena caricata con quella in uso nel servizio
	private void syncWithServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist current = audioService.getPlaylist();
			if (current != null) {
				Playlist.prepare();
				if (!current.matches(playlist)) {
					if (!current.isSamePlaylist(newPlaylist)) {
						return;
					}
					int index = current.getCurrentIndex();
					// The service's own index is trusted only when its item there is the service's
					// current item. Otherwise the item is searched by identity and then by uri; -1
					// leaves the cursor unchanged.
					if (index == -1 || !AudioItem.areSame(current.getItem(index), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							index = newPlaylist.indexOf(currentItem);
							if (index == -1) {
								index = newPlaylist.indexOfUri(currentItem.uri);
							}
						} else {
							index = -1;
						}
					}
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				newPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.errorCount = 0;
		}
	}

	/**
	 * The handler is stopped only once currentTimeView has been looked up, and the view is then
	 * forced visible so it never stays hidden.
	 */
	void stopBlinking() {
		if (blinkHandler != null) {
			if (currentTimeView != null) {
				blinkHandler.stop();
				currentTimeView.setVisibility(View.VISIBLE);
			}
		}
	}

	private void savePosition() {
		if (layoutManager != null) {
			// Saves the first fully visible row, with 0 when none is fully visible, in the
			// activity's own preferences. refreshList scrolls back to that row.
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == RecyclerView.NO_POSITION) {
				index = 0;
			}

			SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
			if (preferences != null) {
				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null) {
					editor.putInt("listIndex", index);

					if (playlist != null) {
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}

					editor.commit();
				}
			}
		}
	}

	@SuppressWarnings("squid:S3358")
	private void refreshList() {
		if (recyclerView == null) {
			return;
		}

		RecyclerView.Adapter adapter = recyclerView.getAdapter();
		if (adapter == null) {
			adapter = new PlaylistAdapter(this, this, this, playlist,
					R.layout.audio_list_row_audio476801);
			recyclerView.setAdapter(adapter);
		} else {
			PlaylistAdapter playlistAdapter = (PlaylistAdapter)adapter;
			if (playlistAdapter != null) {
				playlistAdapter.setPlaylist(playlist);
			}
		}

		SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
		if (preferences != null) {
			int index = preferences.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(index);
			}
		}

		if (playlist != null && audioService != null) {
			// A pending autoplay plays when the service is stopped, or when it is paused on
			// another playlist. While the service is busy with something else, the request is
			// dropped but still consumed.
			if (autoPlayTrack >= 0) {
				boolean isPlaylistActive = playlist.isSamePlaylist(audioService.getPlaylist());
				if (!audioService.isStopped()) {
					if (audioService.isPaused() && !isPlaylistActive) {
						playTrack(autoPlayTrack);
					}
				} else {
					playTrack(autoPlayTrack);
				}

				autoPlayTrack = -1;
			} else if (refreshPending) {
				boolean isPlaylistActive = playlist.isSamePlaylist(audioService.getPlaylist());
				if (!audioService.isStopped()) {
					if (audioService.isPaused() && !isPlaylistActive) {
						playTrack(0);
					}
				} else {
					playTrack(0);
				}
			} else {
				// With nothing pending the method ends here and leaves refreshPending unchanged.
				return;
			}

			refreshPending = false;
		}
	}

	/**
	 * A null url is never new; any url different from lastFailedUrl is.
	 */
	private boolean isNewUrl(String url) {
		return url != null && !url.equals(lastFailedUrl);
	}

	private void refreshPlayback() {
		// The seek bar is looked up on every call because onStop clears the field.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			// Without a service on this playlist the controls are reset: disabled bar, 0:00 times,
			// the no-track title, and no blinking.
			if (audioService == null || !isPlaylistPlaying()) {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayButtons(false);
				setCurrentTime("0:00");
				setTotalTime("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopBlinking();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				seekBar.setEnabled(true);
				// A prepared player sets the bar's range to the track duration. The title is
				// replaced only when it is absent or shows no-track, so an error message or
				// stopped text is kept. A position or duration of -1 shows 0:00.
				if (audioService.isPrepared()) {
					seekBar.setMax(audioService.getDuration());
					if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
						setTrackTitle(audioService.getNowPlayingText());
					}

					int currentPosition = audioService.getPosition();
					String currentTimeText;
					if (currentPosition != -1) {
						seekBar.setProgress(currentPosition);
						currentTimeText = TimeFormatter.format(currentPosition);
					} else {
						seekBar.setProgress(0);
						currentTimeText = "0:00";
					}
					setCurrentTime(currentTimeText);
					int totalDuration = audioService.getDuration();
					String totalTimeText = totalDuration != -1 ? TimeFormatter.format(totalDuration) : "0:00";
					setTotalTime(totalTimeText);

					if (audioService.isPlaying()) {
						// Starts the one-second progress polling while the player is playing.
						seekBar.postDelayed(progressRunnable, 1000L);
					}
				} else {
					seekBar.setProgress(0);
				}

				// Only user drags seek, and only while the service plays this playlist; the time
				// label follows the drag in either case.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						if (fromUser && audioService != null) {
							if (isPlaylistPlaying()) {
								audioService.seekTo(progress);
							}

							setCurrentTime(TimeFormatter.format(progress));
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
					}
				});

				updatePlayButtons(audioService.isPlaying());
			}
		}
	}

	private void setCurrentTime(String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}

		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	private void setTotalTime(String text) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}

		if (totalTimeView != null) {
			totalTimeView.setText(text);
		}
	}

	@SuppressWarnings({"squid:MethodCyclomaticComplexity", "squid:S3776", "squid:S1151"})
	private void applyTheme(int accentStatusColor) {
		// With -1, the accent is the contrast colour of the toolbar theme's colour. If the theme
		// attribute is missing, accentColor keeps its previous value.
		if (accentStatusColor == -1) {
			int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				accentStatusColor = ThemeUtils.getThemeColor(this, toolbarTheme);
				accentStatusColor = ThemeUtils.getContrastColor(accentStatusColor);
				accentColor = accentStatusColor;
			}
		} else {
			accentColor = accentStatusColor;
		}
		iconColor = accentColor;

		// iconColor is a muted mix of the toolbar colour and the accent, used for the inactive
		// shuffle and repeat indicators; without a toolbar theme it equals the accent.
		int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0) {
			int primaryColor = ThemeUtils.getThemeColor(this, toolbarTheme);
			iconColor = ThemeUtils.getMutedColor(primaryColor, accentColor);
		}

		ImageView imageButton = (ImageView) findViewById(R.id.play);
		if (imageButton != null) {
			imageButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		imageButton = (ImageView) findViewById(R.id.pause);
		if (imageButton != null) {
			imageButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}

		TextView textView = (TextView) findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(accentColor);
		}
		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(accentColor);
		}

		imageButton = (ImageView) findViewById(R.id.prev);
		if (imageButton != null) {
			imageButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		imageButton = (ImageView) findViewById(R.id.next);
		if (imageButton != null) {
			imageButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}

		imageButton = (ImageView) findViewById(R.id.indicator_shuffle);
		if (imageButton != null) {
			imageButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}
		imageButton = (ImageView) findViewById(R.id.indicator_repeat);
		if (imageButton != null) {
			imageButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}

		textView = (TextView) findViewById(R.id.time_total);
		if (textView != null) {
			textView.setTextColor(accentColor);
		}
	}

	/**
	 * Hands the current playlist to the manager's static slot and then starts the SAVE action
	 * naming the JSON file.
	 */
	private void savePlaylist() {
		Intent saveIntent = new Intent(
				"com.ixvelia.suaraheromobilelegend.Audio476801.PlaylistManager.action.SAVE",
				null, this, Audio476801_PlaylistManager.class);
		saveIntent.putExtra("com.ixvelia.suaraheromobilelegend.PlaylistManager.extra.FILENAME",
				"Audio476801_playlist.json");
		Audio476801_PlaylistManager.setPlaylist(playlist);
		startService(saveIntent);
	}

	/**
	 * Builds the label wrapped in the listening_to string. For example, title "Song", artist
	 * "Band" and year "2" with no album give "Song (Band, 2)". Web items append a space and the
	 * uri, and an item without a title uses its uri alone.
	 */
	private String buildTrackLabel(AudioItem item) {
		String label = "";
		if (item != null && item.title != null && item.title.length() > 0) {
			String title = item.title;
			String artist = item.artist;
			String album = item.album;
			String year = item.year;
			boolean hasArtist = artist != null && artist.length() > 0;
			boolean hasAlbum = album != null && album.length() > 0;
			boolean hasYear = year != null && year.length() > 0;
			if (hasArtist || hasAlbum || hasYear) {
				title += " (";
				if (hasArtist) {
					title += artist;
					if (hasAlbum) {
						title += ", ";
						title += album;
						if (hasYear) {
							title += ", ";
							title += year;
						}
					} else if (hasYear) {
						title += ", ";
						title += year;
					}
				} else if (hasAlbum) {
					title += album;
					if (hasYear) {
						title += ", ";
						title += year;
					}
				} else if (hasYear) {
					title += year;
				}
				title += ")";
			}

			label = title;

			if (item.isWebUrl()) {
				if (label.length() > 0) {
					label += " ";
				}
				label += item.uri;
			}
		} else if (item != null && item.uri != null && item.uri.length() > 0) {
			label = item.uri;
		}

		return getString(R.string.listening_to, label);
	}

	/**
	 * The second step of setting a sound. Without storage permission, a rationale dialog may
	 * appear first, and the request code is the sound kind (1 to 3) so onRequestPermissionsResult
	 * can map it back. With permission, the sound is set at once and the pending state is cleared.
	 */
	private void requestWritePermission(int ringtoneType, int itemIndex) {
		pendingRequest = ringtoneType;
		pendingPosition = itemIndex;

		if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
				PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
										ActivityCompat.requestPermissions(Audio476801.this,
												new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
												pendingRequest);
										break;

									case DialogInterface.BUTTON_NEGATIVE:
									default:
										pendingRequest = -1;
										pendingPosition = -1;
										break;
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(DialogInterface dialog) {
								pendingRequest = -1;
								pendingPosition = -1;
							}
						});
			} else {
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						ringtoneType);
				// callback risultato
			}
		} else {
			switch (ringtoneType) {
				case 1:
					setRingtoneOrSound(itemIndex, RingtoneManager.TYPE_RINGTONE);
					break;

				case 2:
					setRingtoneOrSound(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;

				case 3:
					setRingtoneOrSound(itemIndex, RingtoneManager.TYPE_ALARM);
					break;
			}

			pendingRequest = -1;
			pendingPosition = -1;
		}
	}

	/**
	 * First step when system settings are not writable: confirming opens this package's
	 * write-settings screen with request code 50, and onActivityResult continues from there.
	 * Declining or cancelling clears the pending request.
	 */
	private void requestWriteSettingsPermission(int ringtoneType, int itemIndex) {
		pendingRequest = ringtoneType;
		pendingPosition = itemIndex;

		showConfirmDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								Intent settingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								settingsIntent.setData(Uri.parse("package:com.ixvelia.suaraheromobilelegend"));
								startActivityForResult(settingsIntent, 50);
								break;

							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingRequest = -1;
								pendingPosition = -1;
								break;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						pendingRequest = -1;
						pendingPosition = -1;
					}
				});
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions,
			int[] grantResults) {
		// Codes 1 to 3 match the sound kinds used by requestWritePermission. The pending request
		// is cleared afterwards whether or not the permission was granted.
		switch (requestCode) {
			case 1:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					// accesso concesso
					setRingtoneOrSound(pendingPosition, RingtoneManager.TYPE_RINGTONE);
				}
				break;

			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					// accesso concesso
					setRingtoneOrSound(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;

			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					// accesso concesso
					setRingtoneOrSound(pendingPosition, RingtoneManager.TYPE_ALARM);
				}
				break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		pendingRequest = -1;
		pendingPosition = -1;
	}

	@TargetApi(Build.VERSION_CODES.M)
	private boolean canWriteSettings() {
		// Below Android M write-settings access is treated as granted; from M on it is asked of
		// Settings.System.canWrite.
		boolean canWrite = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			canWrite = Settings.System.canWrite(this);
		}
		return canWrite;
	}

	private void showConfirmDialog(String message,
			DialogInterface.OnClickListener listener,
			DialogInterface.OnCancelListener cancelListener) {
		// The same listener serves both buttons and tells them apart through its which argument.
		new android.support.v7.app.AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	void showTrackInfo(final AudioItem item, final TrackInfo info) {
		// Clearing the pending task and item first means a later cancel of the progress dialog
		// finds nothing to stop. The UI work is posted to the main thread.
		pendingTask = null;
		pendingItem = null;

		if (uiHandler != null) {
			uiHandler.post(new Runnable() {
				@Override
				public final void run() {
					removeDialog(3);

					// Empty info shows only the track title. Otherwise the info text follows the
					// title after two line breaks, and the server block lists status, current and
					// unique listeners, peak, maximum and bitrate on separate lines.
					if (info == null || info == TrackInfo.empty()) {
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					} else {
						String lineSeparator = System.getProperty("line.separator");
						if (info.getText().length() > 0) {
							trackInfoTitle = item.title + lineSeparator + lineSeparator + info.getText();
						} else {
							trackInfoTitle = item.title;
						}
						trackInfoShoutcast = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator +
								getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + lineSeparator +
								getString(R.string.metadata_peak_listeners, info.peakListeners) + lineSeparator +
								getString(R.string.metadata_max_listeners, info.maxListeners) + lineSeparator +
								getString(R.string.metadata_bitrate, info.bitrate);
					}
					// Fields the lookup does not supply are blanked, and the scroll position
					// resets before dialog 2 opens.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;

					showingTrackInfo = true;
					showDialog(2);

					isNewUrl(item.uri);
				}
			});
		}
	}

	// -------------------- variabili e runnable --------------------

	@SuppressWarnings("WeakerAccess")
	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service) {
			// Takes the service instance from the binder, marks it bound, refreshes the controls,
			// and starts blinking if this playlist is paused.
			audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();

			serviceBound = true;

			refreshPlayback();

			if (audioService != null) {
				if (isPlaylistPlaying() && audioService.getState() == AudioService.State.Paused) {
					if (blinkHandler != null) {
						blinkHandler.start();
					}
				}
			}

			if (playlist != null && audioService != null) {
				Playlist p = audioService.getPlaylist();
				// An empty service receives this playlist. When the service already holds the same
				// playlist, the activity adopts the service's instance so both share one cursor
				// and state. A different playlist in the service is left alone.
				if (p == null || p.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.errorCount = 0;
					audioService.setAutoResume(false);
				} else {
					if (playlist.isSamePlaylist(p)) {
						playlist = p;
						audioService.errorCount = 0;
						audioService.setAutoResume(false);

						PlaylistAdapter playlistAdapter = (PlaylistAdapter)recyclerView.getAdapter();
						if (playlistAdapter != null) {
							playlistAdapter.setPlaylist(p);
						}
					}
				}

				// A pending autoplay index wins over a pending refresh; both are consumed here so
				// refreshList does not repeat them.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					refreshPending = false;
				} else {
					if (refreshPending) {
						playTrack(0);
						refreshPending = false;
					}
				}
			}

			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			// Only the flag is cleared; audioService keeps its last reference until onDestroy.
			serviceBound = false;
		}
	};

	@SuppressWarnings("WeakerAccess")
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service) {
			// The reconciliation task is started only after the cache file is selected and merged,
			// so it works on the result of both calls.
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();

			cacheBound = true;

			audioCacheService.selectCache("audio_cache.dat");

			audioCacheService.mergeCache("Audio476801_cache.dat");

			cacheTask = new PlaylistCacheTask();
			cacheTask.activity = Audio476801.this;
			cacheTask.execute();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			// A disconnect also drops any pending download binding.
			pendingDownload = null;
		}
	};

	@SuppressWarnings("WeakerAccess")
	private Runnable progressRunnable = new Runnable() {
		@Override
		public final void run() {
			// Re-posts itself every 1000 ms while the player is playing and stops once it is not.
			// A position of -1 is passed to the bar, which clamps it to 0, and the label shows
			// 0:00.
			if (audioService != null) {
				if (seekBar != null) {
					int currentPosition = audioService.getPosition();
					if (currentPosition != -1) {
						seekBar.setProgress(currentPosition);
						setCurrentTime(TimeFormatter.format(currentPosition));
					} else {
						seekBar.setProgress(currentPosition);
						setCurrentTime("0:00");
					}

					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressRunnable, 1000L);
					}
				}
			}
		}
	};
}
