/*
 * Plays the screens' tracks with one reused MediaPlayer and holds the current Playlist and item.
 * Commands arrive as intents in onStartCommand. Results go out as local broadcasts of state,
 * track, now-playing text, seek position and errors, and through a notification whose foreground
 * status follows the state. A play request for a playlist the service does not hold yet is parked
 * in the request fields, and its PendingIntent asks for the load. The static onPlaylistLoaded and
 * onPlaylistExpanded then reach the running service through instance on the main thread to finish
 * the request.
 */
package com.ixvelia.suaraheromobilelegend;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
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

import java.io.IOException;

/**
 * The playback service of all screens. Screens bind to it, send it commands with startService and
 * follow it through local broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnSeekCompleteListener,
		AudioManager.OnAudioFocusChangeListener {

	public enum State { Preparing, Playing, Paused, Stopped }

	/**
	 * Screens read these through the getter methods and send them with startService.
	 */
	private static final String ACTION_PLAY = "com.ixvelia.suaraheromobilelegend.audio.action.PLAY";
	private static final String ACTION_PAUSE = "com.ixvelia.suaraheromobilelegend.audio.action.PAUSE";
	private static final String ACTION_STOP = "com.ixvelia.suaraheromobilelegend.audio.action.STOP";
	private static final String ACTION_NEXT = "com.ixvelia.suaraheromobilelegend.audio.action.NEXT";
	private static final String ACTION_PREVIOUS = "com.ixvelia.suaraheromobilelegend.audio.action.PREVIOUS";

	/**
	 * Missing means -1, which playIndex replaces with the current index or 0.
	 */
	private static final String EXTRA_TRACK_INDEX = "com.ixvelia.suaraheromobilelegend.extra.TRACK_INDEX";
	private static final String EXTRA_PLAYER_TYPE = "com.ixvelia.suaraheromobilelegend.extra.PLAYER_TYPE";
	private static final String EXTRA_PLAYLIST_ID = "com.ixvelia.suaraheromobilelegend.extra.PLAYLIST_ID";
	private static final String EXTRA_TITLE = "com.ixvelia.suaraheromobilelegend.extra.TITLE";
	private static final String EXTRA_PLAYLIST_LOAD_INTENT = "com.ixvelia.suaraheromobilelegend.extra.PLAYLIST_LOAD_INTENT";
	private static final String EXTRA_STATE = "com.ixvelia.suaraheromobilelegend.extra.STATE";
	private static final String EXTRA_SEEK_POSITION = "com.ixvelia.suaraheromobilelegend.extra.SEEK_POSITION";
	private static final String EXTRA_NOW_PLAYING_TEXT = "com.ixvelia.suaraheromobilelegend.extra.NOW_PLAYING_TEXT";
	private static final String EXTRA_ERROR_MESSAGE = "com.ixvelia.suaraheromobilelegend.extra.ERROR_MESSAGE";

	private static final String BROADCAST_STATE_CHANGED = "com.ixvelia.suaraheromobilelegend.broadcast.STATE_CHANGED";
	private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.ixvelia.suaraheromobilelegend.broadcast.NOW_PLAYING_TEXT_CHANGED";
	private static final String BROADCAST_POSITION_CHANGED = "com.ixvelia.suaraheromobilelegend.broadcast.POSITION_CHANGED";
	private static final String BROADCAST_TRACK_CHANGED = "com.ixvelia.suaraheromobilelegend.broadcast.TRACK_CHANGED";
	private static final String BROADCAST_ERROR = "com.ixvelia.suaraheromobilelegend.broadcast.ERROR";

	/**
	 * The same id is used for the cache workers' notification; this service creates the channel on
	 * Android O and later.
	 */
	private static final String CHANNEL_ID = "audio_cache";
	private static final int NOTIFICATION_ID = 1;

	/**
	 * Set in onCreate and cleared in onDestroy; the static callbacks do nothing while it is null.
	 */
	private static AudioService instance;

	// Consecutive playback errors; reset after a successful prepare and by the screens.
	int errorCount;

	private LocalBroadcastManager broadcastManager;
	private NotificationManager notificationManager;
	private AudioManager audioManager;
	private MediaPlayer player;
	private Playlist playlist;
	private AudioItem currentItem;
	private State state = State.Stopped;
	/**
	 * True from onPrepared until the next reset; getDuration, getPosition and seekTo check it
	 * because the player only answers those calls once prepared.
	 */
	private boolean prepared;
	/**
	 * Set by a transient focus loss or by setAutoResume, and cleared on the next focus gain.
	 */
	private boolean autoResume;

	// A play-after-download request waiting for its playlist to be loaded.
	private String requestPlaylistId;
	/**
	 * clearRequest leaves this value alone; it is only read while requestPlaylistId is set.
	 */
	private int requestTrackIndex;
	private String requestTitle;
	private PendingIntent requestLoadIntent;

	static void onPlaylistLoaded(final Playlist loaded) {
		// Can be called from any thread; the work is posted to the main thread, where the player
		// and request fields are used.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				AudioService service = instance;
				if (service != null && service.isRequested(loaded)) {
					int index = service.requestTrackIndex;
					// Cleared before playing, so getNowPlayingText stops returning the request
					// title and the broadcasts show the real track. The error count starts from
					// zero for the new playlist.
					service.clearRequest();
					service.setPlaylist(loaded);
					service.errorCount = 0;
					service.playIndex(index);
				}
			}
		});
	}

	static void onPlaylistExpanded(final Playlist original) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				AudioService service = instance;
				// Sends the stored load intent again while the expanded playlist is still the one
				// requested.
				if (service != null && service.isRequested(original)) {
					service.sendLoadIntent();
				}
			}
		});
	}

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
		broadcastManager = LocalBroadcastManager.getInstance(this);
		notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			// The same importance as the cache service's channel of the same id.
			NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
					getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
			channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			channel.setShowBadge(false);
			channel.enableLights(false);
			channel.enableVibration(false);
			notificationManager.createNotificationChannel(channel);
		}

		// One player lives as long as the service; each track reuses it after reset.
		player = new MediaPlayer();
		player.setOnPreparedListener(this);
		player.setOnCompletionListener(this);
		player.setOnErrorListener(this);
		player.setOnSeekCompleteListener(this);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return new ServiceBinder<>(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Without an intent the action is null and nothing happens.
		String action = intent != null ? intent.getAction() : null;
		if (ACTION_PLAY.equals(action)) {
			handlePlay(intent);
		} else if (ACTION_PAUSE.equals(action)) {
			// A pause while Preparing is ignored, so playback still starts when preparation
			// finishes.
			if (state == State.Playing) {
				player.pause();
				setState(State.Paused);
			}
		} else if (ACTION_STOP.equals(action)) {
			stop();
		} else if (ACTION_NEXT.equals(action)) {
			if (playlist != null) {
				// When there is no next item the service stops, which also stops itself.
				AudioItem item = playlist.next(Playlist.AdvanceReason.MANUAL);
				if (item != null) {
					play(item);
				} else {
					stop();
				}
			}
		} else if (ACTION_PREVIOUS.equals(action)) {
			if (playlist != null) {
				AudioItem item = playlist.previous();
				if (item != null) {
					play(item);
				}
			}
		}
		// The system does not recreate the service after killing it.
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		// The player is released here, so no other method may use it afterwards.
		player.release();
		audioManager.abandonAudioFocus(this);
		stopForeground(true);
		instance = null;
		super.onDestroy();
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

	public String getNextAction() {
		return ACTION_NEXT;
	}

	public String getPrevAction() {
		return ACTION_PREVIOUS;
	}

	public Playlist getPlaylist() {
		return playlist;
	}

	public void setPlaylist(Playlist p) {
		playlist = p;
	}

	public AudioItem getCurrentItem() {
		return currentItem;
	}

	public State getState() {
		return state;
	}

	public boolean isPlaying() {
		return state == State.Playing;
	}

	public boolean isPaused() {
		return state == State.Paused;
	}

	public boolean isStopped() {
		return state == State.Stopped;
	}

	public boolean isPrepared() {
		return prepared;
	}

	public boolean isStreaming() {
		// True for every non-asset source, including downloadable remote files.
		return currentItem != null && !currentItem.isAsset();
	}

	public String getNowPlayingText() {
		if (requestTitle != null) {
			return requestTitle;
		}
		if (currentItem == null) {
			return getString(R.string.no_track);
		}
		// An empty title falls back to the URI.
		return currentItem.title != null && !currentItem.title.isEmpty() ? currentItem.title : currentItem.uri;
	}

	public int getDuration() {
		if (!prepared) {
			return -1;
		}
		int duration = player.getDuration();
		// Zero or negative durations are reported as -1, the same as unprepared.
		return duration > 0 ? duration : -1;
	}

	public int getPosition() {
		return prepared ? player.getCurrentPosition() : -1;
	}

	public void seekTo(int ms) {
		if (prepared) {
			player.seekTo(ms);
		}
	}

	public void setRepeatMode(Playlist.RepeatMode m) {
		if (playlist != null) {
			playlist.repeatMode = m;
		}
	}

	public Playlist.RepeatMode getRepeatMode() {
		return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
	}

	public Playlist.ShuffleMode getShuffleMode() {
		return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
	}

	public void setAutoResume(boolean b) {
		autoResume = b;
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		prepared = true;
		errorCount = 0;
		// Playback begins as soon as preparation ends, and a success resets the error count.
		start();
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		// COMPLETED is passed here, while skips and errors pass MANUAL.
		AudioItem item = playlist != null ? playlist.next(Playlist.AdvanceReason.COMPLETED) : null;
		if (item != null) {
			play(item);
		} else {
			stop();
		}
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		playbackError();
		// Returning true marks the error as handled, so MediaPlayer does not also call
		// onCompletion.
		return true;
	}

	@Override
	public void onSeekComplete(MediaPlayer mp) {
		broadcast(new Intent(BROADCAST_POSITION_CHANGED).putExtra(EXTRA_SEEK_POSITION, mp.getCurrentPosition()));
	}

	@Override
	public void onAudioFocusChange(int focusChange) {
		// Only a transient loss pauses; other focus losses leave playback running.
		if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) {
			if (state == State.Playing) {
				player.pause();
				autoResume = true;
				setState(State.Paused);
			}
		} else if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
			// Resumes only a pause caused by the transient loss or asked for with setAutoResume;
			// the flag is cleared either way.
			if (autoResume && state == State.Paused) {
				start();
			}
			autoResume = false;
		}
	}

	// PLAY: a request for another playlist waits for its load; otherwise the track is played.
	private void handlePlay(Intent intent) {
		int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
		String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
		// A new play request replaces any pending one, even when it plays from the current
		// playlist.
		clearRequest();
		// For example, with playlist "A" loaded, a request for "B" is parked, while a request for
		// "A" or with no id plays at once.
		if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
			requestPlaylistId = playlistId;
			requestTrackIndex = index;
			requestTitle = intent.getStringExtra(EXTRA_TITLE);
			requestLoadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
			// Screens show the requested title while the load is pending.
			broadcast(new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED).putExtra(EXTRA_NOW_PLAYING_TEXT, getNowPlayingText()));
			sendLoadIntent();
			return;
		}
		playIndex(index);
	}

	private void playIndex(int index) {
		if (playlist == null || playlist.size() == 0) {
			return;
		}
		// The fallback runs in order: the given index, then the current index, then 0; for
		// example, -1 with current index 3 plays track 3.
		if (!playlist.isValidIndex(index)) {
			index = playlist.getCurrentIndex();
		}
		if (!playlist.isValidIndex(index)) {
			index = 0;
		}
		AudioItem item = playlist.getItem(index);
		// The same item is not restarted: a paused track resumes, and one that is playing or
		// preparing is left alone.
		if (item == currentItem && state != State.Stopped) {
			if (state == State.Paused) {
				start();
			}
			return;
		}
		playlist.setCurrentIndex(index);
		play(item);
	}

	private void play(AudioItem item) {
		currentItem = item;
		// Cleared before the reset, so the position and duration getters return -1 until the new
		// track is prepared.
		prepared = false;
		// Sent before the data source is set, so even a track that fails to open is announced.
		broadcast(new Intent(BROADCAST_TRACK_CHANGED));
		broadcast(new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED).putExtra(EXTRA_NOW_PLAYING_TEXT, getNowPlayingText()));

		player.reset();
		player.setAudioStreamType(AudioManager.STREAM_MUSIC);
		try {
			if (item.isAsset()) {
				// For example, folder "voices" and uri "x.ogg" open the asset "voices/x.ogg".
				String folder = playlist.folder;
				AssetFileDescriptor fd = getAssets().openFd(
						folder != null && !folder.isEmpty() ? folder + "/" + item.uri : item.uri);
				player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
				// MediaPlayer lets the caller close the descriptor once setDataSource returns.
				fd.close();
			} else {
				player.setDataSource(item.uri);
			}
		} catch (IOException e) {
			// The error handler may move on to the next track.
			playbackError();
			return;
		}
		// Preparation runs in the background and onPrepared starts playback.
		player.prepareAsync();
		setState(State.Preparing);
	}

	private void start() {
		audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
		player.start();
		setState(State.Playing);
	}

	private void stop() {
		player.reset();
		prepared = false;
		audioManager.abandonAudioFocus(this);
		setState(State.Stopped);
		// Stops the started service; it stays alive while screens are still bound.
		stopSelf();
	}

	// Reports the error and skips to the next track until every track of the playlist has failed.
	private void playbackError() {
		player.reset();
		prepared = false;
		errorCount++;
		String message = getString(R.string.error_playing_track, getNowPlayingText());
		AudioItem item = playlist != null && errorCount < playlist.size()
				? playlist.next(Playlist.AdvanceReason.MANUAL) : null;
		if (item != null) {
			play(item);
		} else {
			stop();
		}
		// Sent last: the screens' title shows it until the next track change, not cleared at once.
		broadcast(new Intent(BROADCAST_ERROR).putExtra(EXTRA_ERROR_MESSAGE, message));
	}

	private boolean isRequested(Playlist p) {
		// Requests are matched by playlist id.
		return requestPlaylistId != null && p != null && requestPlaylistId.equals(p.id);
	}

	private void clearRequest() {
		requestPlaylistId = null;
		requestTitle = null;
		requestLoadIntent = null;
	}

	// Asks the playlist manager to load the requested playlist; onPlaylistLoaded then plays it.
	private void sendLoadIntent() {
		try {
			// On success the load result comes back through onPlaylistLoaded.
			requestLoadIntent.send();
		} catch (PendingIntent.CanceledException e) {
			// Built before clearRequest, so the message still names the requested title.
			String message = getString(R.string.error_playing_track, getNowPlayingText());
			clearRequest();
			broadcast(new Intent(BROADCAST_ERROR).putExtra(EXTRA_ERROR_MESSAGE, message));
			stop();
		}
	}

	private void setState(State s) {
		state = s;
		if (playlist != null) {
			// The state is mirrored into the playlist; the broadcast always carries player type 0.
			playlist.playerState = s;
		}
		broadcast(new Intent(BROADCAST_STATE_CHANGED).putExtra(EXTRA_STATE, s.name()).putExtra(EXTRA_PLAYER_TYPE, 0));
		updateNotification();
	}

	private void broadcast(Intent intent) {
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastManager.sendBroadcast(intent);
	}

	// Foreground while Preparing or Playing, a plain notification while Paused, none when Stopped.
	private void updateNotification() {
		if (state == State.Stopped) {
			stopForeground(true);
			return;
		}
		NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
				.setSmallIcon(android.R.drawable.ic_media_play)
				.setContentTitle(getNowPlayingText())
				.setOngoing(state != State.Paused);
		if (playlist != null) {
			// The playlist id doubles as the class name of the screen that the notification opens.
			Intent intent = new Intent().setClassName(this, playlist.id).putExtra("fromNotification", true);
			// Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and replaces its
			// extras each time.
			builder.setContentIntent(PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT));
		}
		Notification notification = builder.build();
		if (state == State.Paused) {
			// stopForeground(false) keeps the current notification, and notify then updates it
			// under the same id.
			stopForeground(false);
			notificationManager.notify(NOTIFICATION_ID, notification);
		} else {
			startForeground(NOTIFICATION_ID, notification);
		}
	}
}
