/*
 * Runs an audio playlist screen. It builds or loads a playlist, shows it in a RecyclerView, and
 * controls a bound playback service and a bound download-cache service through intents and direct
 * calls. On start it binds both services and registers three local broadcast receivers. Playback
 * state, position, title and error changes come back through AudioServiceReceiver, and playlist
 * load, expand and error results come back through PlaylistManagerReceiver, which picks up the
 * result from the playlist manager's static current playlist. Per-track context menus set
 * ringtones after a chain of write-settings and storage permission prompts, share text, manage
 * cached downloads and open a track info dialog that background tasks fill. onStop saves an
 * expandable playlist, cancels the cache sync task, unbinds both services and unregisters the
 * receivers, and onStart recreates them.
 */
package com.ixvelia.suaraheromobilelegend;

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
import android.graphics.Color;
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
import android.support.v7.app.AlertDialog;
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

public class Audio476900 extends AndromoActivity
    implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
//    ************************************************************************* 
//    *************************** Instance Variables ************************** 
//    ************************************************************************* 

    private static AndromoActivity.ParentChecker parentResolver = new AndromoActivity.ParentChecker();

    /**
     * The visibility the blinker applies on its next run. It starts false, so the first run after
     * the blinker starts hides the label, and it flips on every run. stopTimeBlink makes the label
     * visible again but does not reset this flag.
     */
    private boolean timeBlinkVisible = false;
    /**
     * Created with no looper argument while the activity is being built, so it posts to the main
     * thread. Track-info callbacks use it to remove dialogs, show dialogs and show toasts there.
     */
    private final Handler handler = new Handler();
    /**
     * Each receiver field is non-null only while that receiver is registered. onStart creates and
     * registers a receiver only when its field is null, and onStop unregisters it and sets the
     * field back to null, so repeated onStart calls never register a receiver twice.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Set in onCreate before onStart first registers receivers with it, and used again in onStop
     * to unregister them.
     */
    private LocalBroadcastManager localBroadcastManager;

    /**
     * The ringtone action waiting on a permission: 1 for ringtone, 2 for notification, 3 for
     * alarm, the same numbers as the context-menu group ids and the permission request codes. -1
     * means nothing is pending. The value survives the trip to the system settings screen and the
     * permission dialog, and is reset to -1 once the request is handled, refused or cancelled.
     */
    private int pendingRequestCode = -1;
    /**
     * The playlist position the pending ringtone action applies to, or -1.
     * onRequestPermissionsResult reads it, so after a reset to -1 setRingtoneFor finds no item and
     * shows an error toast.
     */
    private int pendingItemIndex = -1;

    /**
     * Taken from the binder when playbackConnection connects, and cleared only in onDestroy.
     * onStop unbinds without clearing it, so most callers check it for null or go through
     * isPlayingThisPlaylist.
     */
    private AudioService audioService;
    /**
     * Taken from the binder in cacheConnection. While it is null, the download and delete actions
     * send intents to AudioCacheService instead of calling it directly, and cancel-download does
     * nothing.
     */
    private AudioCacheService audioCacheService;

    /**
     * The uri of the last live stream whose HTML info fetch returned null. isNewUrl refuses that
     * uri, so the next request for the same stream shows empty info without fetching again. It is
     * saved and restored under the key LastBad7Html.
     */
    volatile String lastFailedUrl;

    /**
     * True while the track info dialog (id 2) is showing. The dialog's OK button and cancel
     * listener clear it. onSaveInstanceState stores it so the scroll position is captured, and
     * onCreate uses it to choose the playlist load age.
     */
    boolean showingTrackInfo;
    /**
     * The track whose info is being fetched. It is set before showDialog(3), read by
     * onPrepareDialog(3) to start the fetch, and cleared when info is shown or the fetch fails. It
     * is saved as GettingTrackInfo so a recreated activity knows a fetch was pending.
     */
    AudioItem pendingTrack;
    /**
     * The running info-fetch task. It is cancelled when the progress dialog is cancelled and in
     * onDestroy.
     */
    TrackInfoLoader pendingTrackTask;
    /**
     * Started each time the cache service connects. onStop cancels it and sets the field to null.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Tracks whether the cache service is bound, so onStart binds only when it is not and onStop
     * unbinds only when it is.
     */
    private boolean cacheBound;
    /**
     * True from onServiceConnected until onStop unbinds or the connection is lost.
     */
    private boolean serviceBound = false;
    /**
     * Set when a bind to the playback service has been requested but has not yet connected.
     * onStart checks it so it does not send a second bind request while the first is still
     * pending. Both flags are cleared in onStop once the service is unbound.
     */
    private boolean serviceStarted = false;

    /**
     * The playlist shown in the list. It may be replaced by the service's playlist object when the
     * two are the same playlist, or by a freshly loaded or expanded one from the playlist manager.
     */
    private Playlist playlist;
    /**
     * A track position to play on arrival, read from the AutoPlayTrack extra of the launching
     * intent. -1 means none. refreshAdapter or onServiceConnected uses it, whichever runs with
     * both a playlist and a service, and each resets it to -1.
     */
    private int autoPlayTrack = -1;
    /**
     * When true and no autoPlayTrack is set, track 0 plays once a playlist and the service are
     * both available. It is reset after use.
     */
    private boolean autoPlayPending;

    /**
     * The starting value shared by the five feature flags below, which gate the context-menu
     * entries and the share action.
     */
    private static boolean defaultEnabled = true;

    /**
     * The last text passed to setTrackTitle. It is kept even when the title view is missing, and
     * it is compared with the no_track string to decide whether the title may be overwritten or
     * blanked. It is saved as StatusText.
     */
    private String statusText;

    private boolean ringtoneEnabled = defaultEnabled;
    private boolean notificationEnabled = defaultEnabled;
    private boolean alarmEnabled = defaultEnabled;
    private boolean shareEnabled = defaultEnabled;
    private boolean shareMenuEnabled = defaultEnabled;

    /**
     * Cleared when the cache service connection is lost.
     */
    private AudioCacheBinding cacheBinding;

    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * The dialog body inflated by onCreateDialog(2). onPrepareDialog fills it, and
     * onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;

    /**
     * Texts for the track info dialog, set by fillTrackInfo and shown by onPrepareDialog. They are
     * saved and restored with the instance state, so a recreated dialog shows the same content. An
     * empty or null field hides its heading, divider and text.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The vertical scroll offset of the dialog's description. It is captured in
     * onSaveInstanceState and reapplied through a posted scrollTo, and it is reset to 0 whenever
     * new info is shown.
     */
    int trackInfoScrollY;

    /**
     * True when the resource arrays describe a playlist that must be expanded. Such a playlist is
     * loaded from, expanded into and saved to a JSON file through Audio476900_PlaylistManager
     * rather than built directly. The flag is saved with the instance state.
     */
    private boolean playlistExpandable;
    /**
     * Set while the base class retains a non-configuration instance, and cleared in onPause.
     */
    private boolean retainingInstance;

    /**
     * Looked up in onCreate. Several methods call getAdapter on it without a null check, so they
     * assume onCreate has run.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Whether the refresh action stays in the options menu. It is set for expandable playlists and
     * saved as NeedRefreshAction.
     */
    private boolean needsRefresh;
    private boolean startProgressWhenReady;

    /**
     * The refresh action item while the options menu keeps it; otherwise null. showRefreshProgress
     * and hideRefreshProgress expand or collapse its action view.
     */
    private MenuItem refreshMenuItem;

    /**
     * One Toast is reused by showToast, so quick shuffle and repeat taps replace the message
     * instead of queueing new toasts.
     */
    private Toast toast = null;

    /**
     * Color.WHITE means not yet chosen. onCreate then replaces it with the app's accent colour,
     * and the app-name share fallback uses it.
     */
    int accentColor = Color.WHITE;
    /**
     * The tint for active controls and text; secondaryColor is the tint for inactive shuffle and
     * repeat indicators. applyThemeColors recomputes both before it tints any control, and the
     * indicator update methods read them afterwards.
     */
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;
    /**
     * The toolbar swatch colour, stored by onToolbarSwatchReady and used as the controls'
     * background.
     */
    private int toolbarColor;

    /**
     * Views looked up lazily on first use. trackTitleView and seekBar are set back to null in
     * onStop and in playTrackAt, so the next lookup finds the current view.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;

    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private SeekBar seekBar;

    /**
     * The display rotation when onCreate ran, or -1 if no display was available.
     */
    private int displayRotation = -1;

    /**
     * Each run flips the time label between visible and invisible, so a paused track blinks.
     * stopTimeBlink leaves it visible.
     */
    private BlinkHandler timeBlinker = new BlinkHandler(
        new Runnable()
        {
            @Override
            public void run()
            {
                // The guard lets the blinker run before the time view has been looked up.
                if (currentTimeView != null)
                {
                    currentTimeView.setVisibility(
                        timeBlinkVisible ? TextView.VISIBLE : TextView.INVISIBLE);
                    timeBlinkVisible = !timeBlinkVisible;
                }
            }
        });

    /**
     * Polls the service position once a second and shows it on the seek bar and the time label. It
     * reschedules itself on the seek bar only while the service reports playing, so the loop ends
     * by itself after a pause or stop, and also once onStop sets seekBar to null.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            int progress;

            if (audioService != null && seekBar != null)
            {
                progress = audioService.getPosition();
                // The service reports -1 when it has no position. The label then shows 0:00
                // instead of a formatted time.
                if (progress != -1)
                {
                    seekBar.setProgress(progress);
                    setCurrentTime(TimeFormatter.format(progress));
                }
                else
                {
                    seekBar.setProgress(progress);
                    setCurrentTime("0:00");
                }

                if (audioService.isPlaying())
                    seekBar.postDelayed(Audio476900.this.progressUpdater, 1000L);
            }
        }
    };


//    ************************************************************************* 
//    ************************ Top-Level Event Handlers *********************** 
//    ************************************************************************* 


    @Override
    public void onTrackSelected(int position)
    {
        // Negative positions such as RecyclerView.NO_POSITION (-1) are ignored. Otherwise the
        // track plays through playTrackAt, which also updates the playlist's current index.
        if (position < 0) return;
        playTrackAt(position);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }


    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, final int position)
    {
        // Each menu item's id is the track position, and its group id names the action that
        // onContextItemSelected switches on: 6 for info, 1 for ringtone, 2 for notification sound,
        // 3 for alarm sound, 4 for share. No menu is built for an invalid position.
        if (playlist == null || !playlist.isValidIndex(position)) return;
        final AudioItem selectedItem = playlist.getItem(position);

        if (selectedItem != null)
        {
            menu.setHeaderTitle(selectedItem.title);
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        }
        else
            menu.setHeaderTitle(R.string.audio_context_menu_title);

        // The ringtone entry appears only on devices where hasTelephony is true. The other sound
        // entries depend only on their flags.
        if (ringtoneEnabled && hasTelephony())
            menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
        if (notificationEnabled)
            menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
        if (alarmEnabled)
            menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
        if (shareEnabled)
            menu.add(4, position, 0, R.string.audio_context_menu_share);
    }


    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // The item id carries the playlist position chosen in onCreateTrackContextMenu. Id -1
        // marks an item this screen did not create, so it goes straight to the base class.
        final int index = item.getItemId();
        if (index == -1) return super.onContextItemSelected(item);

        boolean notifyDataSetChanged;
        Intent intent = null;
        AudioItem selectedItem;
        String text;

        switch (item.getGroupId())
        {
            // Shows the progress dialog (id 3). onPrepareDialog then starts the info fetch for
            // pendingTrack, so pendingTrack must be set before showDialog is called.
            case 6:
                // Track info
                if (playlist != null)
                {
                    selectedItem = playlist.getItem(index);
                    if (selectedItem != null)
                    {
                        pendingTrack = selectedItem;
                        showDialog(3);
                    }
                }
                return true;

            case 1:
                if (ringtoneEnabled)
                {
                    // A ringtone change first needs the WRITE_SETTINGS grant, which on API 23 and
                    // later comes from the system settings screen, and then the storage
                    // permission. Each branch records the action code and index so the chain can
                    // continue after the user returns. Notification and alarm use the same chain.
                    if (canWriteSettings())
                        requestStorageThenSet(1, index);
                    else
                        requestWriteSettingsThenSet(1, index);
                    return true;
                }
                // A disabled action breaks out of the switch to the final return true, so the item
                // still counts as handled.
                break;

            case 2:
                if (notificationEnabled)
                {
                    if (canWriteSettings())
                        requestStorageThenSet(2, index);
                    else
                        requestWriteSettingsThenSet(2, index);
                    return true;
                }
                break;

            case 3:
                if (alarmEnabled)
                {
                    if (canWriteSettings())
                        requestStorageThenSet(3, index);
                    else
                        requestWriteSettingsThenSet(3, index);
                    return true;
                }
                break;

            case 4:
                if (shareEnabled)
                {
                    // Share builds plain text from the item's title, album, artist, year and web
                    // uri. If that text comes out empty, it shares a line with the app name
                    // instead.
                    if (playlist == null)
                    {
                        Toast.makeText(
                            this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        selectedItem = playlist.getItem(index);
                        if (selectedItem == null)
                        {
                            Toast.makeText(
                                this,
                                R.string.error_could_not_get_selected_item,
                                Toast.LENGTH_LONG).show();
                        }
                        else
                        {
                            text = buildNowPlayingText(selectedItem);
                            if (text.length() == 0)
                                text = getString(R.string.listening_to, AppInfo.getAppName(this, accentColor));
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, text);
                        }
                    }

                    if (intent != null)
                    {
                        startActivity(intent);
                        return true;
                    }
                }
                break;

            case 11:
                // Download and play
                if (playlist != null)
                {
                    selectedItem = playlist.getItem(index);
                    // Download actions skip live streams and items that are not downloadable. In
                    // those cases the menu item is still reported as handled.
                    if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.source.isLiveStream())
                    {
                        // Both PendingIntents take a code from IdGenerator.next(). Play intents
                        // for different downloads differ only in their extras, and Android treats
                        // intents that differ only in extras as equal. With flags 0 an equal
                        // intent and code would return the existing PendingIntent with its old
                        // TRACK_INDEX.
                        int requestCode = IdGenerator.next();
                        // The title extra is added only when it is non-empty. The playlist id is
                        // added only when a playlist exists, which the enclosing check already
                        // guarantees.
                        String title = selectedItem.title;
                        Intent playIntent = new Intent(
                            "com.ixvelia.suaraheromobilelegend.audio.action.PLAY",
                            null,
                            this,
                            AudioService.class);
                        playIntent.putExtra("com.ixvelia.suaraheromobilelegend.extra.TRACK_INDEX", index);
                        playIntent.putExtra("com.ixvelia.suaraheromobilelegend.extra.PLAYER_TYPE", 0);
                        if (playlist != null)
                            playIntent.putExtra("com.ixvelia.suaraheromobilelegend.extra.PLAYLIST_ID", playlist.id);
                        playIntent.putExtra(
                            "com.ixvelia.suaraheromobilelegend.extra.PLAYLIST_MANAGER_PREFIX",
                            Audio476900_PlaylistManager.getPrefix());
                        if (title != null && !title.isEmpty())
                            playIntent.putExtra("com.ixvelia.suaraheromobilelegend.extra.TITLE", title);
                        // Besides the track index, the play intent carries a PendingIntent that
                        // targets the playlist manager's load intent for this screen's JSON file.
                        // It also carries the playlist manager prefix.
                        Intent loadIntent = Audio476900_PlaylistManager.createLoadIntent(this, "Audio476900_playlist.json");
                        playIntent.putExtra(
                            "com.ixvelia.suaraheromobilelegend.extra.PLAYLIST_LOAD_INTENT",
                            PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (playPendingIntent == null)
                        {
                            Toast.makeText(
                                this,
                                R.string.error_unable_to_start_audio_service,
                                Toast.LENGTH_LONG).show();
                            return true;
                        }

                        // A bound cache service gets a direct call with the autoplay
                        // PendingIntent. Otherwise a DOWNLOAD intent starts AudioCacheService with
                        // the same uri, the autoplay flag and the same PendingIntent.
                        if (audioCacheService != null)
                            audioCacheService.download(selectedItem.uri, false, true, playPendingIntent);
                        else
                        {
                            intent = new Intent(
                                "com.example.suaraheromobilelegend.AudioCache.action.DOWNLOAD",
                                null,
                                getApplicationContext(),
                                AudioCacheService.class);
                            intent.putExtra("com.example.suaraheromobilelegend.extra.FROM_URI", selectedItem.uri);
                            intent.putExtra("com.example.suaraheromobilelegend.extra.AUTOPLAY", true);
                            intent.putExtra("com.example.suaraheromobilelegend.extra.AUTOPLAY_INTENT", playPendingIntent);
                            startService(intent);
                        }
                        getAnalyticsEventName();
                        getActivityTitleForAnalytics();
                    }
                }
                return true;

            case 12:
                // Download
                if (playlist != null)
                {
                    selectedItem = playlist.getItem(index);
                    if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.source.isLiveStream())
                    {
                        // Without a bound cache service, the download request goes out as a
                        // DOWNLOAD intent with AUTOPLAY false, so nothing plays when it finishes.
                        if (audioCacheService != null)
                        {
                            audioCacheService.download(selectedItem.uri);
                            return true;
                        }
                        intent = new Intent(
                            "com.example.suaraheromobilelegend.AudioCache.action.DOWNLOAD",
                            null,
                            getApplicationContext(),
                            AudioCacheService.class);
                        intent.putExtra("com.example.suaraheromobilelegend.extra.FROM_URI", selectedItem.uri);
                        intent.putExtra("com.example.suaraheromobilelegend.extra.AUTOPLAY", false);
                        startService(intent);
                        return true;
                    }
                }
                return true;

            case 13:
                // Cancel download
                if (playlist != null && audioCacheService != null)
                {
                    selectedItem = playlist.getItem(index);
                    if (selectedItem != null)
                    {
                        audioCacheService.cancelDownload(selectedItem.uri);
                        return true;
                    }
                }
                return true;

            // Groups 14 and 15 both play the chosen track through playTrackAt.
            case 14:
            case 15:
                playTrackAt(index);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                return true;

            case 16:
                // Pause acts only when the service is playing this same playlist and the chosen
                // position is its current item. The error count is reset and auto-resume turned
                // off before the pause intent goes to the service.
                if (audioService != null && playlist != null
                    && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
                {
                    audioService.errorCount = 0;
                    audioService.setAutoResume(false);
                    startService(
                        new Intent(
                            audioService.getPauseAction(),
                            null,
                            this,
                            audioService.getClass()));
                    return true;
                }
                return true;

            case 17:
                // Stop has the same guard as pause: the service must be on this playlist with the
                // chosen position as current.
                if (audioService != null && playlist != null
                    && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
                {
                    audioService.errorCount = 0;
                    audioService.setAutoResume(false);
                    startService(
                        new Intent(
                            audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass()));
                    return true;
                }
                return true;

            // Restart from the beginning. If the chosen item is the one the service is on, the
            // player seeks to 0 and the item's saved cache progress is set to 0. Any other item
            // only has its saved progress reset, which needs the cache service. The list is
            // redrawn only when something changed.
            case 18:
                if (audioService != null && playlist != null)
                {
                    notifyDataSetChanged = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
                    {
                        audioService.errorCount = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null)
                            audioCacheService.setProgress(playlist.getUri(index), 0);
                        notifyDataSetChanged = true;
                    }
                    else if (audioCacheService != null)
                    {
                        audioCacheService.setProgress(playlist.getUri(index), 0);
                        notifyDataSetChanged = true;
                    }
                    if (notifyDataSetChanged)
                    {
                        final RecyclerView.Adapter< ? > adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
                return true;

            // Removes the item's cached copy, calling the bound cache service directly or sending
            // it a DELETE intent.
            case 19:
                // Remove from cache
                if (playlist != null)
                {
                    selectedItem = playlist.getItem(index);
                    if (selectedItem != null)
                    {
                        if (audioCacheService != null)
                        {
                            audioCacheService.deleteCache(selectedItem.uri);
                            return true;
                        }
                        intent = new Intent(
                            "com.example.suaraheromobilelegend.AudioCache.action.DELETE",
                            null,
                            getApplicationContext(),
                            AudioCacheService.class);
                        intent.putExtra("com.example.suaraheromobilelegend.extra.FROM_URI", selectedItem.uri);
                        startService(intent);
                        return true;
                    }
                }
                return true;

            default:
                return super.onContextItemSelected(item);
        }

        // Reached only by a disabled action in groups 1 to 4 or a share that could not build an
        // intent. All of these still report the item as handled.
        return true;
    }


    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data)
    {
        // Request code 50 is the one used when requestWriteSettingsThenSet opens the
        // write-settings screen. That screen's result code is not examined; canWriteSettings is
        // checked again instead. On success the pending ringtone action continues with the storage
        // permission step; otherwise the pending action is dropped.
        if (requestCode == 50)
        {
            if (canWriteSettings())
            {
                if (pendingRequestCode != -1 && pendingItemIndex != -1)
                    requestStorageThenSet(pendingRequestCode, pendingItemIndex);
            }
            else
            {
                pendingRequestCode = -1;
                pendingItemIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }


//    ************************************************************************* 
//    ************************** Private Methods **************************** 
//    ************************************************************************* 

    private static String getAnalyticsEventName()
    {
        // Builds the name audio_event.
        return "Audio".toLowerCase() + "_event";
    }


    private boolean canWriteSettings()
    {
        // Before API 23 the WRITE_SETTINGS permission is granted at install, so no runtime check
        // is needed there.
        if (Build.VERSION.SDK_INT >= 23)
            return Settings.System.canWrite(this);
        return true;
    }


    private boolean hasTelephony()
    {
        TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having telephony. Only PHONE_TYPE_NONE, as on
        // Wi-Fi-only devices, gives false and hides the ringtone option.
        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }


    /**
     * The pending fields are written first because the rationale dialog's callbacks and
     * onRequestPermissionsResult read them later. If storage permission is already granted, the
     * sound is set at once and the pending fields are cleared. Otherwise this returns early and
     * the pending fields stay set until the permission result arrives.
     */
    private void requestStorageThenSet(int requestCode, int index)
    {
        pendingRequestCode = requestCode;
        pendingItemIndex = index;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
            != PackageManager.PERMISSION_GRANTED)
        {
            // True after the user has refused once without choosing not to be asked again. The
            // rationale dialog then explains the request. OK asks again with pendingRequestCode as
            // the request code, so the result maps back to the same sound type. Cancel or
            // dismissal clears the pending action.
            if (ActivityCompat.shouldShowRequestPermissionRationale(
                this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showConfirmDialog(
                    getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(final DialogInterface dialog, final int which)
                        {
                            switch (which)
                            {
                                case DialogInterface.BUTTON_POSITIVE:
                                    ActivityCompat.requestPermissions(
                                        Audio476900.this,
                                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                        pendingRequestCode);
                                    break;

                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                    pendingRequestCode = -1;
                                    pendingItemIndex = -1;
                                    break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public void onCancel(final DialogInterface dialog)
                        {
                            pendingRequestCode = -1;
                            pendingItemIndex = -1;
                        }
                    });
                return;
            }

            // No explanation is needed, so the request goes straight out. The result arrives in
            // onRequestPermissionsResult under code 1, 2 or 3.
            ActivityCompat.requestPermissions(
                this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
            return;
        }

        // Maps the action code to the RingtoneManager type. An unknown code sets nothing but still
        // clears the pending fields.
        switch (requestCode)
        {
            case 1:
                setRingtoneFor(index, RingtoneManager.TYPE_RINGTONE);
                break;

            case 2:
                setRingtoneFor(index, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case 3:
                setRingtoneFor(index, RingtoneManager.TYPE_ALARM);
                break;

            default:
                break;
        }

        pendingRequestCode = -1;
        pendingItemIndex = -1;
    }


    /**
     * Asks whether to open the system write-settings screen for this app. OK starts it with
     * request code 50, and onActivityResult continues the chain. Cancel or dismissal clears the
     * pending action.
     */
    private void requestWriteSettingsThenSet(int requestCode, final int index)
    {
        pendingRequestCode = requestCode;
        pendingItemIndex = index;
        showConfirmDialog(
            getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(final DialogInterface dialog, final int which)
                {
                    Intent intent;
                    switch (which)
                    {
                        case DialogInterface.BUTTON_POSITIVE:
                            intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            // The package uri makes the settings screen open on this app's own
                            // toggle.
                            intent.setData(Uri.parse("package:com.ixvelia.suaraheromobilelegend"));
                            startActivityForResult(intent, 50);
                            break;

                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            pendingRequestCode = -1;
                            pendingItemIndex = -1;
                            break;
                    }
                }
            },
            new DialogInterface.OnCancelListener()
            {
                @Override
                public void onCancel(final DialogInterface dialog)
                {
                    pendingRequestCode = -1;
                    pendingItemIndex = -1;
                }
            });
    }


    /**
     * Works out the two tints and applies them to the player controls. Color.WHITE means no text
     * colour was given. In that case, if the theme defines toolbar_theme, primaryColor becomes the
     * contrast colour of that theme colour; otherwise primaryColor keeps its earlier value. Any
     * other text colour is used as it is. secondaryColor is the theme colour muted towards
     * primaryColor, or simply primaryColor when there is no toolbar theme.
     */
    private void applyThemeColors(int textColor)
    {
        ImageView imageButton;
        TextView trackTitleView;
        TextView currentTimeView;
        TextView totalTimeView;
        // Zero means the current theme does not define the toolbar_theme attribute.
        int toolbarTheme = ThemeUtils.getAttrResourceId(
            this,
            R.attr.toolbar_theme);

        if (textColor == Color.WHITE)
        {
            if (toolbarTheme != 0)
            {
                textColor = ThemeUtils.getContrastColor(ThemeUtils.getThemeColor(this, toolbarTheme));
                primaryColor = textColor;
            }
        }
        else
            primaryColor = textColor;
        secondaryColor = primaryColor;
        if (toolbarTheme != 0)
        {
            secondaryColor = ThemeUtils.getMutedColor(
                ThemeUtils.getThemeColor(this, toolbarTheme),
                primaryColor);
        }

        imageButton = (ImageView)findViewById(R.id.play);
        if (imageButton != null)
            imageButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

        imageButton = (ImageView)findViewById(R.id.pause);
        if (imageButton != null)
            imageButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

        trackTitleView = (TextView)findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setTextColor(primaryColor);

        currentTimeView = (TextView)findViewById(
            R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setTextColor(primaryColor);

        imageButton = (ImageView)findViewById(R.id.prev);
        if (imageButton != null)
            imageButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

        imageButton = (ImageView)findViewById(R.id.next);
        if (imageButton != null)
            imageButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

        imageButton = (ImageView)findViewById(R.id.indicator_shuffle);
        // The shuffle and repeat indicators start with the muted tint. updateShuffleIndicator and
        // updateRepeatIndicator switch to primaryColor when their mode is on.
        if (imageButton != null)
            imageButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);

        imageButton = (ImageView)findViewById(R.id.indicator_repeat);
        if (imageButton != null)
            imageButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);

        totalTimeView = (TextView)findViewById(R.id.time_total);
        if (totalTimeView != null)
            totalTimeView.setTextColor(primaryColor);
    }


    /**
     * Checks run in order: external storage must be mounted, a playlist must exist, the position
     * must be valid, the item must not be a live stream, and a ringtone (but not a notification or
     * alarm sound) needs telephony. Each failure shows its own toast. When all pass,
     * SetRingtoneService gets the item, the playlist folder and the type, and its result
     * broadcasts go to SetRingtoneReceiver.
     */
    private void setRingtoneFor(int position, int type)
    {
        AudioItem selectedItem;

        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
        {
            if (playlist == null)
                Toast.makeText(
                    this,
                    R.string.error_no_playlist,
                    Toast.LENGTH_LONG).show();
            else
            {
                selectedItem = null;
                // An invalid position, such as the -1 left after the pending fields are cleared,
                // leaves selectedItem null and leads to the could-not-get-item toast.
                if (playlist.isValidIndex(position))
                    selectedItem = playlist.getItem(position);
                if (selectedItem == null)
                {
                    Toast.makeText(
                        this,
                        R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
                }
                else if (selectedItem.source.isLiveStream())
                {
                    Toast.makeText(
                        this,
                        getString(R.string.unable_to_set_live_stream, getTypeLabel(type)),
                        Toast.LENGTH_LONG).show();
                }
                else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE)
                {
                    Toast.makeText(
                        this,
                        R.string.unable_to_set_ringtone_on_wifi,
                        Toast.LENGTH_LONG).show();
                }
                else
                {
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.ixvelia.suaraheromobilelegend.SetRingtoneService.AUDIO_ITEM", selectedItem);
                    intent.putExtra("com.ixvelia.suaraheromobilelegend.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.ixvelia.suaraheromobilelegend.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                }
            }
        }
        else
        {
            Toast.makeText(
                this,
                getString(R.string.unable_to_set_no_external_storage, getTypeLabel(type)),
                Toast.LENGTH_LONG).show();
        }
    }


    /**
     * Starts an asynchronous load of the saved playlist JSON, passing the maximum acceptable age.
     * onCreate passes 86400000 ms, which is 24 hours, or 0 when the track info dialog was showing
     * or its fetch was pending; onRestart always passes 24 hours. The outcome arrives in
     * PlaylistManagerReceiver as PLAYLIST_LOADED, PLAYLIST_NOT_LOADED or ERROR.
     */
    private void startPlaylistLoad(long maxAge)
    {
        final Intent intent = new Intent(
            "com.ixvelia.suaraheromobilelegend.Audio476900.PlaylistManager.action.LOAD",
            null,
            this,
            Audio476900_PlaylistManager.class);
        intent.putExtra("com.ixvelia.suaraheromobilelegend.PlaylistManager.extra.FILENAME", "Audio476900_playlist.json");
        intent.putExtra("com.ixvelia.suaraheromobilelegend.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }


    /**
     * Reuses the type parameter to hold the matching string resource id. Any value other than the
     * three RingtoneManager types throws IllegalArgumentException, so callers must pass one of
     * them.
     */
    private String getTypeLabel(int type)
    {
        switch (type)
        {
            case RingtoneManager.TYPE_RINGTONE:
                type = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                type = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                type = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return getString(type);
    }


    private boolean isNewUrl(String url)
    {
        // A null uri counts as not new, so a live stream without a uri goes straight to empty info
        // with no fetch.
        return url != null && !url.equals(lastFailedUrl);
    }


    private boolean cachedFileExists(String fileName)
    {
        // False when no cache service is bound or the name is null or empty. Otherwise it checks
        // the file at the path the cache service gives for that name.
        return audioCacheService != null && fileName != null && fileName.length() > 0
            && new File(audioCacheService.getPath(fileName)).exists();
    }


    /**
     * Fills the dialog fields from a track and its fetched info. With real info (non-null and not
     * the object returned by TrackInfo.empty()), the title gets the info text two line breaks
     * below it. The shoutcast field then lists online or offline status, current and unique
     * listeners, peak listeners, maximum listeners and bitrate, one per line. Without info, only
     * the title and description are set. Artist, album and year are blanked on both paths, so the
     * dialog hides those rows.
     */
    private void fillTrackInfo(AudioItem audioItem, TrackInfo trackInfo)
    {
        String label;

        if (trackInfo != null && trackInfo != TrackInfo.empty())
        {
            final String newLine = System.getProperty("line.separator");
            if (trackInfo.getText().length() > 0)
                trackInfoTitle = audioItem.title + newLine + newLine + trackInfo.getText();
            else
                trackInfoTitle = audioItem.title;
            // A nonzero status is shown as online and zero as offline.
            label = getString(
                trackInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
            label += newLine;
            label += getString(
                R.string.metadata_current_listeners,
                trackInfo.currentListeners,
                trackInfo.uniqueListeners);
            label += newLine;
            label += getString(R.string.metadata_peak_listeners, trackInfo.peakListeners);
            label += newLine;
            label += getString(R.string.metadata_max_listeners, trackInfo.maxListeners);
            label += newLine;
            label += getString(R.string.metadata_bitrate, trackInfo.bitrate);
        }
        else
        {
            trackInfoTitle = audioItem.title;
            label = "";
        }
        trackInfoShoutcast = label;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = audioItem.description;
    }


    /**
     * Task callbacks call this. The pending fields are cleared right away, but the dialog work is
     * posted to the main-thread handler. There it removes the progress dialog, fills the fields,
     * resets the scroll so new info starts at the top, and shows dialog 2.
     */
    void showTrackInfo(final AudioItem audioItem, final TrackInfo trackInfo)
    {
        pendingTrackTask = null;
        pendingTrack = null;
        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    removeDialog(3);
                    fillTrackInfo(audioItem, trackInfo);
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(2);
                }
            });
        }
    }


    /**
     * resetTrackInfoScroll makes the next description show from the top. clearTrackInfoState
     * forgets the pending request without cancelling its task.
     */
    void resetTrackInfoScroll() { trackInfoScrollY = 0; }
    void clearTrackInfoState() { pendingTrackTask = null; pendingTrack = null; }


    /**
     * Hands a freshly loaded or expanded playlist to the playback service. If the service's
     * playlist is neither a match for the activity's playlist nor the same playlist as the loaded
     * one, nothing changes. If it is the same playlist, the service's position carries over: its
     * current index when that index still points at the service's current item, otherwise the
     * loaded list's index of that item, found first by identity and then by uri. The loaded
     * playlist also takes the service's player state.
     */
    private void mergeLoadedPlaylist(Playlist loadedPlaylist)
    {
        if (audioService != null && loadedPlaylist != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                Playlist.prepare();
                if (!servicePlaylist.matches(playlist))
                {
                    if (!servicePlaylist.isSamePlaylist(loadedPlaylist))
                        return;
                    int index = servicePlaylist.getCurrentIndex();
                    // Example: the service playlist's current index is 4 but its item there is no
                    // longer the service's current item. If the current item has the same uri as
                    // position 6 in the loaded list, and no identity match exists, the loaded
                    // playlist's current index becomes 6. If neither search finds it, the index
                    // stays as loaded.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
                    {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null)
                        {
                            index = loadedPlaylist.indexOf(currentItem);
                            if (index == -1)
                                index = loadedPlaylist.indexOfUri(currentItem.uri);
                        }
                        else
                            index = -1;
                    }
                    if (loadedPlaylist.isValidIndex(index))
                        loadedPlaylist.setCurrentIndex(index);
                }
                loadedPlaylist.playerState = audioService.getState();
            }
            // Even when the service had no playlist, it receives the loaded one, and its error
            // count is reset.
            audioService.setPlaylist(loadedPlaylist);
            audioService.errorCount = 0;
        }
    }


    @Override
    protected void onDestroy()
    {
        // Cancels the info task and drops the service reference before the base class tears down
        // the activity.
        if (pendingTrackTask != null)
        {
            pendingTrackTask.cancel(true);
            pendingTrackTask = null;
        }
        pendingTrack = null;
        audioService = null;
        super.onDestroy();
    }


    /**
     * Asks the playlist manager to rebuild the playlist from the four resource arrays and save it
     * to the JSON file. A new playlist with this folder, the saved modes and this activity's class
     * name goes into the manager's static current playlist before the EXPAND intent is sent. The
     * result arrives as PLAYLIST_EXPANDED, or as ERROR with ERROR_EXPANDING; both hide the refresh
     * progress shown here.
     */
    private void expandPlaylist()
    {
        final Intent intent = new Intent(
            "com.ixvelia.suaraheromobilelegend.Audio476900.PlaylistManager.action.EXPAND",
            null,
            getApplicationContext(),
            Audio476900_PlaylistManager.class);

        final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.folder = "Audio476900/playlist_907292_714185_476900";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.activityClassName = getClass().getName();

        Audio476900_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.ixvelia.suaraheromobilelegend.PlaylistManager.extra.FILES_RES_ID", R.array.Audio476900_track_files);
        intent.putExtra("com.ixvelia.suaraheromobilelegend.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio476900_track_titles);
        intent.putExtra("com.ixvelia.suaraheromobilelegend.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio476900_track_descriptions);
        intent.putExtra("com.ixvelia.suaraheromobilelegend.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio476900_track_types);
        intent.putExtra("com.ixvelia.suaraheromobilelegend.PlaylistManager.extra.FILENAME", "Audio476900_playlist.json");
        intent.putExtra("com.ixvelia.suaraheromobilelegend.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        showRefreshProgress();
    }


    /**
     * Creates the adapter the first time and afterwards only swaps the playlist into it. It then
     * scrolls to the row saved by saveListPosition. If a playlist and the service both exist, it
     * handles autoplay; otherwise autoplay waits for onServiceConnected.
     */
    private void refreshAdapter()
    {
        if (recyclerView == null)
            return;

        if (recyclerView.getAdapter() == null)
            recyclerView.setAdapter(
                new PlaylistAdapter(
                    this,
                    this,
                    this,
                    playlist,
                    R.layout.audio_list_row_audio476900));
        else
        {
            final PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }

        // getPreferences is the activity's own preferences file, separate from the named file
        // getPrefs opens. listIndex, playerState and currentTrack live here.
        final SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null)
        {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(index);
        }

        if (playlist != null && audioService != null)
        {
            // An explicit track plays only if the service is stopped, or paused on a different
            // playlist. Example: AutoPlayTrack 3 while the service is paused on this playlist
            // plays nothing and keeps the pause. autoPlayTrack is cleared in every case.
            if (autoPlayTrack >= 0)
            {
                boolean playingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playingThisPlaylist))
                    playTrackAt(autoPlayTrack);
                autoPlayTrack = -1;
            }
            else
            {
                // Returning here leaves autoPlayPending as it is, which is false on this path.
                if (!autoPlayPending)
                    return;
                boolean playingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playingThisPlaylist))
                    playTrackAt(0);
            }
            autoPlayPending = false;
        }
    }


    private SharedPreferences getPrefs()
    {
        // A preferences file opened by name rather than by activity class, holding PLAYLIST_MODE
        // and REPEAT_MODE. Any activity that opens the same name shares these modes.
        return getSharedPreferences("com.ixvelia.suaraheromobilelegend.AudioActivity", MODE_PRIVATE);
    }


    /**
     * Returns the saved shuffle mode, or SEQUENTIAL when none has been saved. The playlist, then
     * the service, then SEQUENTIAL are consulted only when no preferences object is available.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode shuffleMode = null;
        final SharedPreferences prefs = getPrefs();
        if (prefs != null)
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        if (shuffleMode == null)
        {
            if (playlist != null)
                shuffleMode = playlist.shuffleMode;
            else if (audioService != null)
                shuffleMode = audioService.getShuffleMode();
            else
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }


    /**
     * Same lookup as getShuffleMode, for REPEAT_MODE, with OFF as the default.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode repeatMode = null;
        final SharedPreferences prefs = getPrefs();
        if (prefs != null)
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        if (repeatMode == null)
        {
            if (playlist != null)
                repeatMode = playlist.repeatMode;
            else if (audioService != null)
                repeatMode = audioService.getRepeatMode();
            else
                repeatMode = Playlist.RepeatMode.OFF;
        }
        return repeatMode;
    }


    /**
     * Stores the first fully visible row, or 0 when none is fully visible, so refreshAdapter can
     * scroll back to it. It also stores the playlist's player state and current index when a
     * playlist exists. commit writes the file before returning. Without a layout manager nothing
     * is saved.
     */
    private void saveListPosition()
    {
        int index;

        if (layoutManager != null)
        {
            index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION)
                index = 0;

            final SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null)
            {
                final SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", index);
                    if (playlist != null)
                    {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }


    private boolean isPlayingThisPlaylist()
    {
        // The guard used across the screen: true only when the service exists and holds the same
        // playlist as this activity.
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }


    /**
     * The playlist goes into the manager's static current playlist, and then a SAVE intent names
     * the JSON file. The PLAYLIST_SAVED broadcast that follows needs no handling in the receiver.
     */
    private void savePlaylist()
    {
        final Intent intent = new Intent(
            "com.ixvelia.suaraheromobilelegend.Audio476900.PlaylistManager.action.SAVE",
            null,
            this,
            Audio476900_PlaylistManager.class);
        intent.putExtra("com.ixvelia.suaraheromobilelegend.PlaylistManager.extra.FILENAME", "Audio476900_playlist.json");
        Audio476900_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }


    private void resetSeekBar()
    {
        // The bar is looked up again after onStop has set it to null.
        if (seekBar == null)
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null)
            seekBar.setProgress(0);
        setCurrentTime("0:00");
    }


    void stopTimeBlink()
    {
        // Stopping the blinker could leave the label hidden mid-blink, so it is made visible.
        // Nothing happens until the time view has been looked up.
        if (timeBlinker != null && currentTimeView != null)
        {
            timeBlinker.stop();
            currentTimeView.setVisibility(TextView.VISIBLE);
        }
    }


    /**
     * SHUFFLE only switches the tint to primaryColor and keeps the current drawable. SEQUENTIAL,
     * and any other mode, sets the shuffle drawable with the muted tint.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode)
    {
        final ImageButton imageButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (imageButton != null)
        {
            switch (shuffleMode)
            {
                case SHUFFLE:
                    imageButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SEQUENTIAL:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }


    /**
     * ONE_TRACK shows the repeat-one icon and ALL_TRACKS the plain repeat icon, both tinted
     * primaryColor. OFF, and any other mode, shows the plain repeat icon with the muted tint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
    {
        final ImageView imageButton = (ImageView)findViewById(R.id.indicator_repeat);
        if (imageButton != null)
        {
            switch (repeatMode)
            {
                case OFF:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageButton.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    imageButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }


    /**
     * Builds the share line from a track. A titled track gives the title, followed by album,
     * artist and year in parentheses when present, and then the uri after a space when it is a web
     * url. An untitled track gives just its uri. The result is always wrapped in the listening_to
     * string.
     */
    private String buildNowPlayingText(AudioItem item)
    {
        String text = "";
        if (item != null)
        {
            if (item.title != null && item.title.length() > 0)
            {
                String label = item.title;
                String album = item.album;
                String artist = item.artist;
                String year = item.year;

                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                // Examples: title Intro with artist B gives "Intro (B)"; with album A as well it
                // gives "Intro (A, B)"; with none of the three the title stays bare.
                if (hasAlbum || hasArtist || hasYear)
                {
                    String details = label + " (";
                    if (hasAlbum)
                    {
                        details += album;
                        if (hasArtist)
                            details += ", " + artist;
                        if (hasYear)
                            details += ", " + year;
                    }
                    else if (hasArtist)
                    {
                        details += artist;
                        if (hasYear)
                            details += ", " + year;
                    }
                    else if (hasYear)
                        details += year;
                    label = details + ")";
                }

                text = label;
                if (item.isWebUrl())
                    text = (text.length() > 0 ? text + " " : text) + item.uri;
            }
            else
            {
                String s = item.uri;
                if (s != null && s.length() > 0)
                    text = item.uri;
            }
        }

        return getString(R.string.listening_to, text);
    }


    private void setTrackTitle(String value)
    {
        // statusText is updated even when the view cannot be found, so saved state and later
        // no_track comparisons see the latest value.
        statusText = value;
        if (trackTitleView == null)
            trackTitleView = (TextView)findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(value);
    }


    private void setCurrentTime(String value)
    {
        if (currentTimeView == null)
            currentTimeView = (TextView)findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(value);
    }


    private void setTotalTime(String value)
    {
        if (totalTimeView == null)
            totalTimeView = (TextView)findViewById(R.id.time_total);
        if (totalTimeView != null)
            totalTimeView.setText(value);
    }


    private void updatePlayPauseButtons(boolean playing)
    {
        // The pause button shows only while playing and while the service is on this playlist.
        // Playback of another playlist therefore still shows play here.
        boolean show = playing && isPlayingThisPlaylist();

        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null)
        {
            if (show)
                playButton.setVisibility(ImageButton.GONE);
            else
                playButton.setVisibility(ImageButton.VISIBLE);
        }

        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null)
        {
            if (show)
                pauseButton.setVisibility(ImageButton.VISIBLE);
            else
                pauseButton.setVisibility(ImageButton.GONE);
        }
    }


    /**
     * The same listener handles OK and Cancel, so callers switch on which. Dismissing without a
     * button calls cancelListener.
     */
    private void showConfirmDialog(
        String message,
        DialogInterface.OnClickListener listener,
        DialogInterface.OnCancelListener cancelListener)
    {
        new AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, listener)
            .setNegativeButton(android.R.string.cancel, listener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }


    /**
     * If the refresh menu item does not exist yet, startProgressWhenReady records the request so
     * onCreateOptionsMenu can replay it. It is also saved as StartProgressWhenActionReady.
     */
    private void showRefreshProgress()
    {
        // expandActionView on the refresh item shows its progress action view.
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        }
        else
            startProgressWhenReady = true;
    }


    /**
     * Also clears the pending request, so an options menu built later does not start the progress
     * again.
     */
    private void hideRefreshProgress()
    {
        if (refreshMenuItem != null)
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        startProgressWhenReady = false;
    }


    /**
     * Applies the mode to the service and to the playlist, updates the indicator, saves the mode
     * with commit, and shows the message when one is given. The menu handlers pass null, so they
     * show no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
    {
        if (audioService != null)
            audioService.setRepeatMode(repeatMode);
        if (playlist != null)
            playlist.repeatMode = repeatMode;

        updateRepeatIndicator(repeatMode);

        final SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
            showToast(message);
    }


    /**
     * The local variable shadows the field: this.playlist is the activity's list and playlist is
     * the service's. Choosing SHUFFLE shuffles the activity's list, and also the service's list
     * unless isSameSequence reports it already in the activity list's order. Without an activity
     * list the service's list is always shuffled. SEQUENTIAL only changes the mode field.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message)
    {
        Playlist playlist;

        if (this.playlist != null)
        {
            this.playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
                this.playlist.shuffle();
        }
        playlist = audioService != null ? audioService.getPlaylist() : null;
        if (playlist != null)
        {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (this.playlist != null ? !playlist.isSameSequence(this.playlist) : true))
                playlist.shuffle();
        }

        updateShuffleIndicator(shuffleMode);

        final SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
            showToast(message);
    }


    private void showToast(String message)
    {
        // Empty or null messages are ignored.
        if (message != null && message.length() > 0)
        {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }


    /**
     * Brings the player controls in line with the service. When the service is on this playlist,
     * the bar is enabled and, once the track is prepared, gets the duration as its maximum, the
     * current position, both times and the polling loop while playing. Otherwise the bar is
     * disabled and zeroed, the title shows no_track, blinking stops and the list is redrawn.
     */
    private void refreshPlayerUi()
    {
        // Looked up on every call, because onStop sets the cached bar to null.
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null)
        {
            if (audioService != null && isPlayingThisPlaylist())
            {
                seekBar.setEnabled(true);
                if (audioService.isPrepared())
                {
                    // The bar's maximum equals the track duration, so service positions go onto it
                    // unchanged.
                    seekBar.setMax(audioService.getDuration());

                    // Only update this on startup if it hasn't already been updated from elsewhere
                    if (trackTitleView == null
                        || statusText == null
                        || statusText.equals(getString(R.string.no_track)))
                        setTrackTitle(audioService.getNowPlayingText());

                    int progress = audioService.getPosition();
                    String formattedTime;
                    if (progress != -1)
                    {
                        seekBar.setProgress(progress);
                        formattedTime = TimeFormatter.format(progress);
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        formattedTime = "0:00";
                    }
                    setCurrentTime(formattedTime);

                    int duration = audioService.getDuration();
                    formattedTime = "0:00";
                    // A duration of -1 means it is unknown, and the total shows 0:00.
                    if (duration != -1)
                        formattedTime = TimeFormatter.format(duration);
                    setTotalTime(formattedTime);

                    // Starts the once-a-second poll only while the service is actually playing.
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000L);
                }
                else
                    seekBar.setProgress(0);

                // A new listener replaces the old one on each refresh.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                    {
                        // Only user drags count. The service seeks only if it is still on this
                        // playlist, but the time label follows the drag either way.
                        if (fromUser && audioService != null)
                        {
                            if (isPlayingThisPlaylist())
                                audioService.seekTo(progress);
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }


                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar)
                    {
                    }


                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar)
                    {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            }
            else
            {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopTimeBlink();

                final RecyclerView.Adapter< ? > adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }


    /**
     * Sets the playlist's current index first, then takes the item from the adapter. Playback
     * starts only when both the item and the service exist: the service gets the whole playlist,
     * its error count is reset, auto-resume is turned off, and it receives a play intent with the
     * index. trackTitleView is set to null so the next title update looks the view up again.
     */
    private void playTrackAt(int index)
    {
        if (playlist != null)
            playlist.setCurrentIndex(index);

        final PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem audioItem = adapter != null ? adapter.getItem(index) : null;
        if (audioItem != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.errorCount = 0;
            audioService.setAutoResume(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.ixvelia.suaraheromobilelegend.extra.TRACK_INDEX", index);
            startService(intent);
            trackTitleView = null;
            // When the service is not bound, the same play intent is used to bind. The controls
            // are then refreshed by onServiceConnected instead of here.
            if (!serviceBound)
            {
                serviceStarted = true;
                bindService(intent, playbackConnection, BIND_AUTO_CREATE);
                return;
            }
            refreshPlayerUi();
        }
    }


    /**
     * On connect, the shared audio_cache.dat is selected, this screen's own cache file is merged
     * into it, and CacheSyncTask starts to reconcile cache entries with files on disk and with
     * playback.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder)
        {
            audioCacheService = (AudioCacheService)((ServiceBinder)binder).serviceReference.get();
            cacheBound = true;
            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.mergeCache("Audio476900_cache.dat");
            // The task reads the activity's playlist and services through its activity field, so
            // the field is set before execute.
            cacheSyncTask = new CacheSyncTask(); cacheSyncTask.activity = Audio476900.this; cacheSyncTask.execute();
        }


        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            cacheBound = false;
            cacheBinding = null;
        }
    };


    /**
     * On connect, the controls are refreshed, and blinking starts if this playlist is paused. Then
     * the two playlists are reconciled. An empty service playlist gets the activity's playlist. If
     * both are the same playlist, the activity takes the service's object and the adapter shows
     * it. A pending autoplay then runs, and the indicators show the saved modes.
     */
    private ServiceConnection playbackConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder)
        {
            audioService = (AudioService)((ServiceBinder)binder).serviceReference.get();
            serviceBound = true;
            refreshPlayerUi();

            if (audioService != null && isPlayingThisPlaylist()
                && audioService.getState() == AudioService.State.Paused)
            {
                if (timeBlinker != null)
                    timeBlinker.start();
            }

            Playlist audioServicePlaylist;
            if (playlist != null && audioService != null)
            {
                audioServicePlaylist = audioService.getPlaylist();
                // A null or zero-size service playlist is replaced by the activity's, with the
                // error count reset and auto-resume off.
                if (audioServicePlaylist == null || audioServicePlaylist.size() == 0)
                {
                    audioService.setPlaylist(playlist);
                    audioService.errorCount = 0;
                    audioService.setAutoResume(false);
                }
                else if (playlist.isSamePlaylist(audioServicePlaylist))
                {
                    playlist = audioServicePlaylist;
                    audioService.errorCount = 0;
                    audioService.setAutoResume(false);
                    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.setPlaylist(audioServicePlaylist);
                }

                // An explicit autoplay track takes precedence over autoPlayPending, and both are
                // cleared once one of them plays.
                if (autoPlayTrack >= 0)
                {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending)
                {
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }

            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }


        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            // Android calls this when the connection is lost, not on unbindService. onStop clears
            // serviceBound itself.
            serviceBound = false;
        }
    };


//    ************************************************************************* 
//    ************************** Protected Methods ************************** 
//    ************************************************************************* 

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }


    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }


    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }


    @Override
    protected boolean isParentReachable()
    {
        // Asks the shared checker whether the material parent is reachable from this activity.
        return parentResolver.isReachable(this, "material");
    }


    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }


    @Override
    protected String getActivityTypeForAnalytics() { return "Audio"; }


    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio476900_activity_title);
    }


    /**
     * An empty override, so the base class's version does not run.
     */
    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override public String[] getParentClassNamesArray()
    {
        // The parent activity class names come from a string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

//    ************************************************************************* 
//    ******************************* Overrides ******************************* 
//    ************************************************************************* 

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }


    /**
     * Sets up the toolbar, player controls, list and colours. It restores dialog and refresh
     * state, reads the autoplay extra, and either builds the playlist or waits for the playlist
     * manager to deliver one.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio476900_activity_title);

        final ViewStub musicControlsStub = (ViewStub)findViewById(R.id.music_controls);
        if (musicControlsStub != null)
        {
            musicControlsStub.setLayoutResource(R.layout.music_controls);
            // NO_ID leaves the inflated root with the id from its own layout. If inflation returns
            // null, the stub is hidden.
            musicControlsStub.setInflatedId(View.NO_ID);
            View musicControlsLayout = musicControlsStub.inflate();
            if (musicControlsLayout == null)
                musicControlsStub.setVisibility(View.GONE);
        }

        // Every control uses this activity as its click listener, and onClick tells them apart by
        // view id.
        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);

        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        final ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null)
            prevButton.setOnClickListener(this);

        final ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null)
            nextButton.setOnClickListener(this);

        final ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
            shuffleButton.setOnClickListener(this);

        final ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatButton != null)
            repeatButton.setOnClickListener(this);

        // The list must exist in audio_main, because setHasFixedSize is called without a null
        // check.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (accentColor == Color.WHITE)
            accentColor = AppInfo.getAccentColor(this);

        boolean trackInfoPending;
        // Restores the dialog fields, the last failed uri and the refresh flags. A restored
        // pending track counts as pending info, and that lowers the playlist load age below.
        if (savedInstanceState != null)
        {
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;
            lastFailedUrl = savedInstanceState.getString("LastBad7Html");
            pendingTrack = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrack != null)
                trackInfoPending = true;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            // A restored title is shown straight away. This also sets statusText, so
            // refreshPlayerUi does not overwrite it with the service's text unless it is no_track.
            if (statusText != null)
                setTrackTitle(statusText);

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needsRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else
            trackInfoPending = false;

        final Intent intent = getIntent();
        if (intent != null)
        {
            // -1 when the launching intent has no AutoPlayTrack extra.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
        }
        autoPlayPending = false;

        // When the manager is idle, the playlist is created here: an expandable one is loaded
        // asynchronously from its JSON file, and any other one is built from the resource arrays
        // and shown at once. When the manager is busy, the activity waits for its broadcast and
        // shows the refresh progress again if an expansion is running.
        if (!Audio476900_PlaylistManager.isLoadingOrExpanding(this))
        {
            // Get a regular playlist from the resources
            playlistExpandable = Playlist.isExpandable(
                this,
                R.array.Audio476900_track_types,
                R.array.Audio476900_track_files);

            if (playlistExpandable)
            {
                needsRefresh = true;
                // Max age is 24 hours normally, and 0 when the track info dialog was showing or
                // its fetch was pending.
                startPlaylistLoad(!showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
            }
            else
            {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.folder = "Audio476900/playlist_907292_714185_476900";
                builder = builder.fromResources(
                    this,
                    R.array.Audio476900_track_files,
                    R.array.Audio476900_track_titles,
                    R.array.Audio476900_track_descriptions,
                    R.array.Audio476900_track_types);
                builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.activityClassName = getClass().getName();
                playlist = builder.build();
                refreshAdapter();
            }
        }
        else
        {
            if (savedInstanceState == null)
            {
                // On a fresh start with the manager busy there is no saved value, so the
                // expandable flag is computed again. needsRefresh gets the same value.
                needsRefresh = playlistExpandable = Playlist.isExpandable(
                    this,
                    R.array.Audio476900_track_types,
                    R.array.Audio476900_track_files);
            }

            if (Audio476900_PlaylistManager.isExpanding(this))
                showRefreshProgress();
        }

        // Makes the volume keys adjust the music stream on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
            displayRotation = display.getRotation();
        // WHITE means no swatch colour yet, so the theme's toolbar colour decides the tints.
        // onToolbarSwatchReady calls this again once a swatch is known.
        applyThemeColors(Color.WHITE);
    }


    @Override
    protected Dialog onCreateDialog(int id)
    {
        // Id 2 is the track info dialog, whose view is kept in trackInfoView for onPrepareDialog
        // and for saving the scroll position. OK and cancel both clear showingTrackInfo. Id 3 is
        // the indeterminate progress dialog shown while info is fetched.
        switch (id)
        {
            case 2:
                trackInfoView =
                    LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                return (
                    new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(
                            android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(
                            new DialogInterface.OnCancelListener()
                            {
                                @Override
                                public void onCancel(DialogInterface dialog)
                                {
                                    showingTrackInfo = false;
                                }
                            })
                        .create());

            case 3:
                final ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(
                    new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public void onCancel(DialogInterface dialog)
                        {
                            // Cancelling the progress dialog cancels the fetch, forgets the
                            // pending track and removes the dialog. If no task is running, the
                            // dialog is simply cancelled.
                            if (pendingTrackTask != null)
                            {
                                pendingTrackTask.cancel(true);
                                pendingTrackTask = null;
                                pendingTrack = null;
                                removeDialog(3);
                            }
                        }
                    });
                return dialog;

            default:
                return super.onCreateDialog(id);
        }
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // Share is forced into the toolbar with its own icon. When sharing is off, the item is
        // removed.
        if (shareMenuEnabled)
        {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null)
            {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null)
                {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
            menu.removeItem(R.id.share);

        // The refresh item is kept only when needsRefresh is set. Progress requested before the
        // menu existed is replayed here.
        if (needsRefresh)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady)
                showRefreshProgress();
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Calls the base class's three-argument version with the inflater and false.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }


    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        // Loads the content ad again after the base class has handled the delayed ad load.
        AdHelper.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean result = false;

        switch (item.getItemId())
        {
            // Always shows the no-current-track toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                result = true;
                break;

            // The shuffle cases leave result false, so the base class also sees these items after
            // the mode changes.
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            // Repeat changes need a playlist. Without one, the item goes to the base class with
            // nothing changed.
            case R.id.repeat_mode_off:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    result = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    result = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    result = true;
                }
                break;

            case R.id.stop:
                if (audioService != null)
                {
                    startService(
                        new Intent(
                            audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass()));
                }
                result = true;
                break;

            // Share prefers the service's now-playing text, plus the current item's web uri, when
            // the service has a prepared track. Otherwise it uses the playlist's current item. If
            // both give nothing, it shares a line with the app name.
            case R.id.share:
            {
                result = true;
                Intent intent;
                String text = "";
                if (audioService == null || !audioService.isPrepared())
                {
                    if (playlist != null)
                    {
                        if (playlist.getCurrentIndex() != -1)
                            text = buildNowPlayingText(playlist.getCurrentItem());
                    }
                }
                else
                {
                    String title = audioService.getNowPlayingText();
                    if (title != null
                        && title.length() > 0
                        && !title.equals(getString(R.string.no_track)))
                        text = getString(R.string.listening_to, title);
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isWebUrl())
                    {
                        if (text.length() > 0)
                            text += " ";
                        text += audioItem.uri;
                    }
                }
                if (text.length() == 0)
                    text = getString(R.string.listening_to, AppInfo.getAppName(this, accentColor));
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);
                break;
            }

            // The list position is saved before expanding, so refreshAdapter scrolls back to it
            // when the expanded playlist arrives.
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                result = true;
                break;

            default:
                break;
        }

        if (result)
            return true;
        else
            return super.onOptionsItemSelected(item);
    }


    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Runs before each display of the menu, checking the submenu items that match the saved
        // shuffle and repeat modes.
        final MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenuItem != null)
        {
            final SubMenu shuffleSubMenu = shuffleMenuItem.getSubMenu();
            if (shuffleSubMenu != null)
            {
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();
                final int shuffleIndex = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL
                    ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                final MenuItem checkedShuffleMode = shuffleSubMenu.findItem(shuffleIndex);
                if (checkedShuffleMode != null)
                    checkedShuffleMode.setChecked(true);
            }
        }
        final MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatMenuItem != null)
        {
            final SubMenu repeatSubMenu = repeatMenuItem.getSubMenu();
            if (repeatSubMenu != null)
            {
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                int index;
                switch (repeatMode)
                {
                    case ONE_TRACK:
                        index = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        index = R.id.repeat_mode_all;
                        break;

                    default:
                        index = R.id.repeat_mode_off;
                        break;
                }
                final MenuItem checkedRepeatMode = repeatSubMenu.findItem(index);
                if (checkedRepeatMode != null)
                    checkedRepeatMode.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }


    @Override
    protected void onPause()
    {
        super.onPause();
        // Saves the scroll row and playback position each time the screen leaves the foreground.
        saveListPosition();
        retainingInstance = false;
    }


    /**
     * Runs each time a managed dialog is shown. For id 2 it fills the info dialog from the
     * trackInfo fields. For id 3 it starts a new info fetch for pendingTrack, so every
     * showDialog(3) starts a fetch.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        TextView textView;
        View view1, view2;

        super.onPrepareDialog(id, dialog);
        switch (id)
        {
            case 2:
                if (showingTrackInfo && trackInfoView != null)
                {
                    textView = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (textView != null)
                    {
                        String title = trackInfoTitle;
                        // An empty or null title shows the track_has_no_title text.
                        if (title == null || title.length() <= 0)
                            title = getString(R.string.track_has_no_title);
                        textView.setText(title);
                    }

                    view1 = trackInfoView.findViewById(R.id.artist_heading);
                    view2 = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    // Each optional section hides its heading, divider line and text when its
                    // value is empty or null, and shows all three otherwise. Artist, album, year,
                    // shoutcast and description follow this same pattern.
                    if (trackInfoArtist == null || trackInfoArtist.length() <= 0)
                    {
                        if (view1 != null)
                            view1.setVisibility(View.GONE);
                        if (view2 != null)
                            view2.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }
                    else
                    {
                        if (view1 != null)
                            view1.setVisibility(View.VISIBLE);
                        if (view2 != null)
                            view2.setVisibility(View.VISIBLE);
                        if (textView != null)
                        {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }

                    view1 = trackInfoView.findViewById(R.id.album_heading);
                    view2 = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum == null || trackInfoAlbum.length() <= 0)
                    {
                        if (view1 != null)
                            view1.setVisibility(View.GONE);
                        if (view2 != null)
                            view2.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }
                    else
                    {
                        if (view1 != null)
                            view1.setVisibility(View.VISIBLE);
                        if (view2 != null)
                            view2.setVisibility(View.VISIBLE);
                        if (textView != null)
                        {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }

                    view1 = trackInfoView.findViewById(R.id.year_heading);
                    view2 = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear == null || trackInfoYear.length() <= 0)
                    {
                        if (view1 != null)
                            view1.setVisibility(View.GONE);
                        if (view2 != null)
                            view2.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }
                    else
                    {
                        if (view1 != null)
                            view1.setVisibility(View.VISIBLE);
                        if (view2 != null)
                            view2.setVisibility(View.VISIBLE);
                        if (textView != null)
                        {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }

                    view1 = trackInfoView.findViewById(R.id.shoutcast_heading);
                    view2 = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast == null || trackInfoShoutcast.length() <= 0)
                    {
                        if (view1 != null)
                            view1.setVisibility(View.GONE);
                        if (view2 != null)
                            view2.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }
                    else
                    {
                        if (view1 != null)
                            view1.setVisibility(View.VISIBLE);
                        if (view2 != null)
                            view2.setVisibility(View.VISIBLE);
                        if (textView != null)
                        {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }

                    view1 = trackInfoView.findViewById(R.id.description_heading);
                    view2 = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription == null || trackInfoDescription.length() <= 0)
                    {
                        if (view1 != null)
                            view1.setVisibility(View.GONE);
                        if (view2 != null)
                            view2.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }
                    else
                    {
                        if (view1 != null)
                            view1.setVisibility(View.VISIBLE);
                        if (view2 != null)
                            view2.setVisibility(View.VISIBLE);
                        if (textView != null)
                        {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);
                            final ScrollView scrollView =
                                (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null)
                            {
                                // Posted so the scroll runs after the dialog has been laid out;
                                // before layout the scroll view could not reach the saved offset.
                                scrollView.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                }
                break;

            case 3:
            {
                final AudioItem audioItem = pendingTrack;
                if (audioItem != null)
                {
                    if (audioItem.source.isLiveStream())
                    {
                        // A live stream is fetched as HTML unless its last fetch failed. A null
                        // result is recorded as lastFailedUrl and still shows the dialog, with empty
                        // info.
                        if (isNewUrl(audioItem.uri))
                        {
                            // pendingTrack is set again so it stays set while the HTML task runs
                            // and is saved if the activity is recreated.
                            pendingTrack = audioItem;
                            TrackInfoCallback listener = new TrackInfoCallback()
                            {
                                @Override
                                public void onInfoLoaded(TrackInfo result)
                                {
                                    if (result == null)
                                        lastFailedUrl = audioItem.uri;
                                    showTrackInfo(audioItem, result);
                                }
                            };
                            HtmlTask task = new HtmlTask(listener);
                            pendingTrackTask = task;
                            task.execute(audioItem.uri);
                        }
                        else
                            showTrackInfo(audioItem, TrackInfo.empty());
                    }
                    else
                    {
                        // Streams and assets share this callback. A result is passed to
                        // Audio476900TrackInfoCallback with this activity and the item. A null
                        // result removes the progress dialog on the main thread and shows an error
                        // toast naming the track.
                        pendingTrack = audioItem;
                        TrackInfoCallback listener = new TrackInfoCallback()
                        {
                            @Override
                            public void onInfoLoaded(TrackInfo result)
                            {
                                pendingTrackTask = null;
                                pendingTrack = null;
                                if (result != null)
                                    new Audio476900TrackInfoCallback(Audio476900.this, audioItem).onInfoLoaded(result);
                                else
                                {
                                    if (handler != null)
                                    {
                                        handler.post(new Runnable()
                                        {
                                            @Override
                                            public void run()
                                            {
                                                removeDialog(3);
                                                String message = getString(R.string.error_retrieving_track_info)
                                                    + " "
                                                    + audioItem.title;
                                                Toast.makeText(
                                                    Audio476900.this, message, Toast.LENGTH_LONG).show();
                                            }
                                        });
                                    }
                                }
                            }
                        };
                        // Asset paths get the playlist folder prefixed: folder "f" and uri "a.mp3"
                        // open "f/a.mp3". With no playlist yet, as while it still loads, the uri is
                        // opened as it is.
                        if (audioItem.isAsset())
                        {
                            // The task is recorded before openFd, so the IOException path below
                            // can clear it again.
                            AssetTask task = new AssetTask(listener);
                            pendingTrackTask = task;
                            try
                            {
                                String uri = audioItem.uri;
                                final String folder = playlist != null ? playlist.folder : null;
                                if (folder != null && !"".equals(folder))
                                    uri = folder + "/" + uri;
                                task.execute(getAssets().openFd(uri));
                            }
                            catch (IOException xc)
                            {
                                // When the asset cannot be opened, the pending state is cleared
                                // and the progress dialog is replaced by the same error toast the
                                // callback uses.
                                xc.printStackTrace();
                                pendingTrackTask = null;
                                pendingTrack = null;
                                if (handler != null)
                                {
                                    handler.post(new Runnable()
                                    {
                                        @Override
                                        public void run()
                                        {
                                            removeDialog(3);
                                            String message = getString(R.string.error_retrieving_track_info)
                                                + " "
                                                + audioItem.title;
                                            Toast.makeText(
                                                Audio476900.this, message, Toast.LENGTH_LONG).show();
                                        }
                                    });
                                }
                            }
                        }
                        else
                        {
                            // Any other source is read by StreamTask directly from its uri.
                            StreamTask task = new StreamTask(listener);
                            pendingTrackTask = task;
                            task.execute(audioItem.uri);
                        }
                    }
                }
                else
                {
                    // With no pending track, the progress dialog is removed and a
                    // track-has-no-info toast appears.
                    if (handler != null)
                    {
                        handler.post(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                removeDialog(3);
                                String message = getString(R.string.track_has_no_info);
                                Toast.makeText(
                                    Audio476900.this, message, Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                }
                break;
            }

            default:
                break;
        }
    }


    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults)
    {
        // Codes 1 to 3 are the ones requestStorageThenSet used. The sound is set only when the
        // first result is a grant, using the stored pendingItemIndex. The pending fields are
        // cleared on every path, including codes passed on to the base class.
        switch (requestCode)
        {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setRingtoneFor(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                break;

            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setRingtoneFor(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setRingtoneFor(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingRequestCode = -1;
        pendingItemIndex = -1;
    }


    @Override
    protected void onRestart()
    {
        super.onRestart();

        // Only expandable playlists reload on restart. If the manager's status file says EXPANDED,
        // the playlist is expanded again; if it says SAVED, it is loaded with a 24-hour maximum
        // age; any other status does nothing.
        if (playlistExpandable)
        {
            AdHelper.onActivityRestart();
            PlaylistStatus status = Audio476900_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED)
                expandPlaylist();
            else if (status == PlaylistStatus.SAVED)
                startPlaylistLoad(86400000L);
        }
    }


    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }


    @Override
    protected void onResume()
    {
        super.onResume();
    }


    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks that the base class is retaining an instance across a configuration change.
        // onPause clears the mark.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }


    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // The pending track is stored only when it is set, so on restore a missing key gives null.
        if (pendingTrack != null)
            outState.putParcelable("GettingTrackInfo", pendingTrack);
        outState.putString("LastBad7Html", lastFailedUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog only while it is showing. Otherwise the
        // key is left out and restores as 0.
        if (showingTrackInfo && trackInfoView != null)
        {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null)
            {
                trackInfoScrollY = view.getScrollY();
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
        outState.putBoolean("NeedRefreshAction", needsRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }


    /**
     * Refreshes the player type, binds the playback and cache services if needed, registers the
     * three receivers, and updates the controls with whatever service reference is already held.
     */
    @Override
    protected void onStart()
    {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // serviceStarted blocks a second bind while the first is pending. The START action asks
        // the service to start without naming a track.
        if (!serviceBound && !serviceStarted)
        {
            serviceStarted = true;
            Intent intent = new Intent(
                "com.ixvelia.suaraheromobilelegend.audio.action.START",
                null,
                this,
                AudioService.class);
            intent.putExtra("com.ixvelia.suaraheromobilelegend.extra.PLAYER_TYPE", 0);
            bindService(intent, playbackConnection, BIND_AUTO_CREATE);
        }

        // The cache service is bound with a plain intent, and its connection starts CacheSyncTask.
        if (!cacheBound) bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);

        if (audioServiceReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.ixvelia.suaraheromobilelegend.broadcast.STATE_CHANGED");
            filter.addAction("com.ixvelia.suaraheromobilelegend.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.ixvelia.suaraheromobilelegend.broadcast.POSITION_CHANGED");
            filter.addAction("com.ixvelia.suaraheromobilelegend.broadcast.TRACK_CHANGED");
            filter.addAction("com.ixvelia.suaraheromobilelegend.broadcast.ERROR");
            // The default category is added to each filter alongside the actions.
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
        }

        if (setRingtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.ixvelia.suaraheromobilelegend.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.ixvelia.suaraheromobilelegend.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
        }

        if (playlistManagerReceiver == null)
        {
            IntentFilter filter = new IntentFilter(
                "com.ixvelia.suaraheromobilelegend.Audio476900.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.ixvelia.suaraheromobilelegend.Audio476900.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.ixvelia.suaraheromobilelegend.Audio476900.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.ixvelia.suaraheromobilelegend.Audio476900.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.ixvelia.suaraheromobilelegend.Audio476900.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
        }

        // Before the connection callback arrives, this runs with the reference held from an
        // earlier bind, or with null on a first start.
        refreshPlayerUi();
    }


    /**
     * Saves an expandable playlist unless the manager is already saving or expanding. It then
     * cancels the sync task, unbinds both services, unregisters the receivers, drops the cached
     * views and hides the refresh progress.
     */
    @Override
    protected void onStop()
    {
        super.onStop();
        if (playlistExpandable && !Audio476900_PlaylistManager.isSavingOrExpanding(this))
            savePlaylist();

        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound)
        {
            unbindService(playbackConnection);
            serviceBound = false;
            serviceStarted = false;
        }

        if (cacheBound) { unbindService(cacheConnection); cacheBound = false; }

        if (audioServiceReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // With seekBar null, progressUpdater's next run returns without rescheduling, so the
        // polling loop ends here too.
        trackTitleView = null;
        seekBar = null;
        hideRefreshProgress();
    }


    /**
     * Color.WHITE means no toolbar colour, so the controls' background stays. The text colour
     * goes to applyThemeColors, where WHITE falls back to the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int textColor)
    {
        // Any other colour becomes the background of the music controls bar.
        if (toolbarColor != Color.WHITE)
        {
            this.toolbarColor = toolbarColor;
            LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
            if (controls != null)
                controls.setBackgroundColor(this.toolbarColor);
        }
        applyThemeColors(textColor);
    }


//    ************************************************************************* 
//    ****************************** Event Handlers ************************* 
//    ************************************************************************* 

    @Override
    public void onClick(View v)
    {
        // Play hands the activity's playlist to the service and plays its current index, or 0
        // without a playlist. Next and previous go to the service only when it is on this
        // playlist; otherwise they just move the playlist's cursor and redraw the list without
        // playing. Shuffle toggles between the two shuffle modes and repeat cycles through the
        // three repeat modes, each with a toast.
        if (v != null)
        {
            switch (v.getId())
            {
                case R.id.play:
                    if (audioService != null)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.errorCount = 0;
                        Intent intent = new Intent(
                            audioService.getPlayAction(),
                            null,
                            Audio476900.this,
                            audioService.getClass());
                        intent.putExtra(
                            "com.ixvelia.suaraheromobilelegend.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                        intent.putExtra(
                            "com.ixvelia.suaraheromobilelegend.extra.PLAYER_TYPE", 0);
                        startService(intent);
                        getAnalyticsEventName();
                        getActivityTitleForAnalytics();
                    }
                    break;

                case R.id.next:
                    if (isPlayingThisPlaylist())
                    {
                        startService(
                            new Intent(
                                audioService.getNextAction(),
                                null,
                                this,
                                audioService.getClass()));
                    }
                    else if (playlist == null)
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    else
                    {
                        // MANUAL tells the playlist the advance came from the user.
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter< ? > adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                    break;

                case R.id.pause:
                    if (audioService != null)
                    {
                        startService(
                            new Intent(
                                audioService.getPauseAction(),
                                null,
                                Audio476900.this,
                                audioService.getClass()));
                    }
                    break;

                case R.id.stop:
                    if (audioService != null)
                    {
                        startService(
                            new Intent(
                                audioService.getStopAction(),
                                null,
                                Audio476900.this,
                                audioService.getClass()));
                    }
                    break;

                case R.id.prev:
                    if (isPlayingThisPlaylist())
                    {
                        startService(
                            new Intent(
                                audioService.getPrevAction(),
                                null,
                                this,
                                audioService.getClass()));
                    }
                    else if (playlist == null)
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    else
                    {
                        playlist.previous();
                        RecyclerView.Adapter< ? > adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                    break;

                case R.id.indicator_shuffle:
                    //toggle between Shuffle and Sequential
                    Playlist.ShuffleMode shuffleMode = getShuffleMode();
                    if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
                        setShuffleMode(
                            Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                    else
                        setShuffleMode(
                            Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                    break;

                case R.id.indicator_repeat:
                    //cycle between Off, ONE_TRACK, ALL_TRACKS
                    Playlist.RepeatMode repeatMode = getRepeatMode();
                    switch (repeatMode)
                    {
                        case OFF:
                            setRepeatMode(
                                Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                            break;

                        case ONE_TRACK:
                            setRepeatMode(
                                Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                            break;

                        case ALL_TRACKS:
                            setRepeatMode(
                                Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                            break;

                        default:
                            break;
                    }
                    break;

                default:
                    break;
            }
        }
    }


    /**
     * Registered for the RINGTONE_SET and ERROR broadcasts of SetRingtoneService, with an empty
     * handler.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }


    /**
     * Receives playlist manager results. A loaded or expanded playlist replaces the activity's
     * playlist, takes the saved repeat and shuffle modes, is merged into the playback service and
     * is shown. Only a load saves the playlist back and refreshes the player controls. An
     * expansion hides the refresh progress. A missing saved playlist starts an expansion.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            boolean playingThisPlaylist;

            final String action = intent.getAction();

            if ("com.ixvelia.suaraheromobilelegend.Audio476900.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Worked out before the playlist field is replaced, so it compares against the old
                // playlist. It is also true when the service has no playlist.
                playingThisPlaylist = audioService != null
                    && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();
                final Playlist loadedPlaylist = Audio476900_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    // The saved preference modes override whatever modes the loaded file held.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    mergeLoadedPlaylist(playlist);
                    refreshAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // Writes the playlist, now carrying the applied modes, back to the JSON file.
                    savePlaylist();

                    if (playingThisPlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.errorCount = 0;
                    }

                    refreshPlayerUi();

                    // Blinking restarts when the refreshed state shows this playlist paused.
                    if (audioService != null && isPlayingThisPlaylist()
                        && audioService.getState() == AudioService.State.Paused)
                    {
                        if (timeBlinker != null)
                            timeBlinker.start();
                    }
                }
            }

            else if ("com.ixvelia.suaraheromobilelegend.Audio476900.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // Can't find a saved playlist so generate one
                expandPlaylist();
            }

            else if ("com.ixvelia.suaraheromobilelegend.Audio476900.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Worked out against the old playlist, as in the load branch.
                playingThisPlaylist = audioService != null
                    && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();
                final Playlist loadedPlaylist = Audio476900_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    mergeLoadedPlaylist(playlist);
                    refreshAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (playingThisPlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.errorCount = 0;
                    }
                }
                hideRefreshProgress();
            }

            else if ("com.ixvelia.suaraheromobilelegend.Audio476900.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }

            else if ("com.ixvelia.suaraheromobilelegend.Audio476900.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // The status is the name of a PlaylistStatus value. Only ERROR_EXPANDING changes
                // anything, by hiding the refresh progress that expandPlaylist showed.
                final String statusText = intent.getStringExtra("com.ixvelia.suaraheromobilelegend.PlaylistManager.extra.STATUS");
                if (statusText != null)
                {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusText);
                    switch (status)
                    {
                        case ERROR_LOADING:
                            break;

                        case ERROR_SAVING:
                            break;

                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            break;

                        default:
                            break;
                    }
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


    /**
     * Receives playback service broadcasts, and ignores every one unless the service is on this
     * playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            AudioService.State state;
            int progress;
            String text;

            final String action = intent.getAction();

            // When another playlist is playing, this screen's controls stay as they are.
            if (!(isPlayingThisPlaylist()))
                return;

            if ("com.ixvelia.suaraheromobilelegend.broadcast.STATE_CHANGED".equals(action))
            {
                // The state arrives as the name of an AudioService.State value.
                String name = intent.getStringExtra("com.ixvelia.suaraheromobilelegend.extra.STATE");
                state = AudioService.State.valueOf(name);
                switch (state)
                {
                    // While preparing, the pause button shows and the position resets to 0:00
                    // before the track starts.
                    case Preparing:
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        break;

                    // A full refresh sets the new duration and restarts the position poll.
                    case Playing:
                        refreshPlayerUi();
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        break;

                    // Paused shows the play button and blinks the elapsed time.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (timeBlinker != null)
                            timeBlinker.start();
                        break;

                    // Stopped resets the position and blanks the title, unless the title already
                    // shows no_track.
                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        stopTimeBlink();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                        break;

                    default:
                        break;
                }

                // Every state change redraws the list.
                final RecyclerView.Adapter< ? > adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }

            else if ("com.ixvelia.suaraheromobilelegend.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null)
                {
                    // A missing extra counts as position 0.
                    progress = intent.getIntExtra("com.ixvelia.suaraheromobilelegend.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(progress);
                    setCurrentTime(TimeFormatter.format(progress));
                }
            }

            else if ("com.ixvelia.suaraheromobilelegend.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                text = intent.getStringExtra("com.ixvelia.suaraheromobilelegend.extra.NOW_PLAYING_TEXT");
                // An empty text shows no_track. While the service is stopped, any other text is
                // replaced by a blank unless the title already shows no_track. Example: stopped,
                // with the title showing a track name, a new text X arrives, and the title becomes
                // empty.
                if (text == null || text.length() == 0)
                    text = getString(R.string.no_track);
                else if (audioService != null && audioService.getState() == AudioService.State.Stopped)
                {
                    if (statusText != null
                        && !statusText.equals(getString(R.string.no_track)))
                        text = "";
                }
                setTrackTitle(text);
            }

            else if ("com.ixvelia.suaraheromobilelegend.broadcast.TRACK_CHANGED".equals(action))
            {
            }

            else if ("com.ixvelia.suaraheromobilelegend.broadcast.ERROR".equals(action))
            {
                // An error message replaces the title. A null message leaves the title unchanged.
                text = intent.getStringExtra("com.ixvelia.suaraheromobilelegend.extra.ERROR_MESSAGE");
                if (text != null)
                    setTrackTitle(text);
            }
        }
    }


    /**
     * Reconciles the cache service's entries for this playlist in the background, both with the
     * files on disk and with what the service is playing. It returns whether any entry changed,
     * and onPostExecute then redraws the list.
     */
    final class CacheSyncTask extends AsyncTask< Void, Void, Boolean >
    {
        /**
         * Set by cacheConnection before execute. Its playlist, services and recyclerView are read
         * from this task.
         */
        Audio476900 activity;

        @Override
        protected Boolean doInBackground(Void... params)
        {
            boolean refresh = false;
            if (activity.playlist != null && activity.audioCacheService != null)
            {
                // Both cache settings are read once per run.
                boolean storageAvailable = CacheSettings.isEnabled();
                boolean queueEnabled = CacheSettings.isAutoDownloadEnabled();
                AudioCacheService cache = activity.audioCacheService;

                int trackIndex;
                int trackCount;
                AudioItem audioItem;
                String audioUri;
                CacheItem cacheItem;
                CacheItem.State cacheState;

                if (activity.audioService != null)
                {
                    // When another playlist is playing, items are compared with AudioItem.empty()
                    // instead of the service's current item.
                    boolean mediaPlaying = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem nowPlayingAudioItem = mediaPlaying
                        ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    trackCount = activity.playlist.size();
                    // The loop stops early once onStop cancels the task.
                    for (trackIndex = 0; trackIndex < trackCount && !isCancelled(); trackIndex++)
                    {
                        audioItem = activity.playlist.getItem(trackIndex);
                        if (audioItem == null)
                            continue;
                        audioUri = audioItem.uri;
                        boolean isNowPlaying = audioItem.isSameAs(nowPlayingAudioItem);
                        if (cache.contains(audioUri))
                        {
                            cacheItem = cache.getItem(audioUri);
                            // An entry marked cached whose file is missing, or whose storage is
                            // disabled, is marked not downloaded. An uncached entry left in the
                            // DOWNLOADED state is marked downloaded if its file exists, and set to
                            // NONE if not.
                            if (cacheItem.cached)
                            {
                                if (!(storageAvailable && activity.cachedFileExists(cacheItem.fileName)))
                                {
                                    cache.setDownloaded(audioUri, false);
                                    refresh = true;
                                }
                            }
                            else if (cacheItem.state == CacheItem.State.DOWNLOADED)
                            {
                                if (storageAvailable && activity.cachedFileExists(cacheItem.fileName))
                                    cache.setDownloaded(audioUri, true);
                                else
                                    cache.setState(audioUri, CacheItem.State.NONE);
                                refresh = true;
                            }
                            cacheState = cacheItem.state;
                            // Queued entries are downloaded only when auto-download is on and the
                            // item is downloadable and not a live stream. A PLAYING or STREAMING
                            // entry that is not the item now playing on this playlist is set to
                            // STOPPED.
                            if (queueEnabled && cacheState == CacheItem.State.QUEUED)
                            {
                                if (audioItem.isDownloadable() && !audioItem.source.isLiveStream())
                                    cache.download(audioItem.uri);
                            }
                            else if ((cacheState == CacheItem.State.PLAYING || cacheState == CacheItem.State.STREAMING)
                                && (!mediaPlaying || !isNowPlaying))
                            {
                                cache.setState(audioUri, CacheItem.State.STOPPED);
                                refresh = true;
                            }
                        }
                        // The item now playing gets STREAMING or PLAYING while the service plays,
                        // and PAUSED while it is paused. In any other state the item is skipped
                        // and does not count as a change.
                        if (mediaPlaying && isNowPlaying)
                        {
                            if (activity.audioService.isPlaying())
                            {
                                if (activity.audioService.isStreaming())
                                    cache.setState(audioUri, CacheItem.State.STREAMING);
                                else
                                    cache.setState(audioUri, CacheItem.State.PLAYING);
                            }
                            else
                            {
                                if (!activity.audioService.isPaused())
                                    continue;
                                cache.setState(audioUri, CacheItem.State.PAUSED);
                            }
                            refresh = true;
                        }
                    }
                }
                else
                {
                    // Without a service, only the file checks run. Playback states are left as
                    // they are.
                    trackCount = activity.playlist.size();
                    for (trackIndex = 0; trackIndex < trackCount && !isCancelled(); trackIndex++)
                    {
                        audioItem = activity.playlist.getItem(trackIndex);
                        if (audioItem == null)
                            continue;
                        audioUri = audioItem.uri;
                        if (cache.contains(audioUri))
                        {
                            cacheItem = cache.getItem(audioUri);
                            if (cacheItem.cached)
                            {
                                // An intact cached entry is skipped. A stale one is marked not
                                // downloaded, which counts as a change.
                                if (storageAvailable && activity.cachedFileExists(cacheItem.fileName))
                                    continue;
                                cache.setDownloaded(audioUri, false);
                            }
                            else
                            {
                                if (cacheItem.state != CacheItem.State.DOWNLOADED)
                                    continue;
                                if (storageAvailable && activity.cachedFileExists(cacheItem.fileName))
                                    cache.setDownloaded(audioUri, true);
                                else
                                    cache.setState(audioUri, CacheItem.State.NONE);
                            }
                            refresh = true;
                        }
                    }
                }
            }

            return refresh;
        }


        @Override
        protected void onCancelled()
        {
        }


        @Override
        protected void onPostExecute(Boolean refresh)
        {
            // A cancelled run does not redraw, because onStop may already have released the
            // screen's services.
            if (!(isCancelled()))
            {
                // The list is redrawn only when some entry changed and the list still exists.
                if (refresh && activity.recyclerView != null)
                {
                    RecyclerView.Adapter< ? > adapter = activity.recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
            }
        }
    }

}
