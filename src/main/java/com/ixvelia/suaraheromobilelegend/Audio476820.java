/*
 * Shows a playlist of audio tracks and drives playback through a bound AudioService while a bound
 * AudioCacheService tracks downloads. The playlist is built directly from resource arrays in
 * onCreate, or loaded and expanded by the Audio476820_PlaylistManager service. That service
 * answers with local broadcasts, which PlaylistManagerReceiver passes to refreshList for the
 * adapter and to syncServicePlaylist for the player. AudioServiceReceiver, updateControls and
 * progressUpdater keep the play buttons, seek bar, times and title in step with the service, and
 * CacheSyncTask matches cache records against files and player state. onStart binds both services
 * and registers the receivers, and onStop releases them, so most service calls are guarded against
 * a null or unbound service. Context-menu actions show track info dialogs fed by background
 * loaders, share a label, manage the cache, or set a track as a system sound after the
 * write-settings and storage permission steps.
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
import android.content.res.AssetFileDescriptor;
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

public class Audio476820 extends AndromoActivity
        implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {
    /**
     * Context menu group ids. onCreateTrackContextMenu passes the group as the action and the item
     * id as the track index, and onContextItemSelected reads them back the same way. Codes 1 to 3
     * also serve as runtime permission request codes, so onRequestPermissionsResult can map a
     * result back to a sound type. Groups 11 to 19 are handled as literals in
     * onContextItemSelected, so new constants must not reuse those values.
     */
    static final int CONTEXT_MENU_SET_AS_RINGTONE = 1;
    static final int CONTEXT_MENU_SET_AS_NOTIFICATION_SOUND = 2;
    static final int CONTEXT_MENU_SET_AS_ALARM_SOUND = 3;
    static final int CONTEXT_MENU_SHARE = 4;
    static final int CONTEXT_MENU_TRACK_INFO = 6;
    /**
     * Bundle keys written in onSaveInstanceState and read back in onCreate; only the string values
     * matter to the Bundle, and some differ from their constant names, so changing a value drops
     * that saved state across a restart.
     */
    private static final String SHOWING_TRACK_INFO_KEY = "ShowingTrackInfo";
    private static final String GETTING_TRACK_INFO_KEY = "GettingTrackInfo";
    private static final String LAST_BAD7_HTML_KEY = "LastBad7Html";
    private static final String STATUS_TEXT_KEY = "StatusText";
    /**
     * Package-visible, unlike the neighbouring keys, so code outside this class in the same
     * package can use them; they store the text fields shown by the track info dialog.
     */
    static final String TRACK_INFO_TITLE_KEY = "TrackInfoTitle";
    static final String TRACK_INFO_ALBUM_KEY = "TrackInfoAlbum";
    static final String TRACK_INFO_ARTIST_KEY = "TrackInfoArtist";
    static final String TRACK_INFO_YEAR_KEY = "TrackInfoYear";
    static final String TRACK_INFO_SHOUTCAST_KEY = "TrackInfoShoutcast";
    static final String TRACK_INFO_DESCRIPTION_KEY = "TrackInfoDescription";
    private static final String TRACK_INFO_SCROLLY_KEY = "TrackInfoScrollY";
    private static final String REFRESH_KEY = "StartProgressWhenActionReady";
    private static final String REFRESH_ACTION_KEY = "NeedRefreshAction";
    private static final String IS_REFRESHABLE_KEY = "PlaylistIsExpandable";
    /**
     * Ids for the managed-dialog calls showDialog and removeDialog, built in onCreateDialog and
     * filled in onPrepareDialog; they are a separate id space from the context menu groups,
     * although some values coincide.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_GETTING_HTML = 3;
    /**
     * ARGB color int with alpha 0xDF over white; it is the starting value of both activeColor and
     * inactiveColor until applyTheme derives colors from the theme.
     */
    private static final int ACTIVE_COLOR = 0xDFFFFFFF;
    /**
     * Request code for the system write-settings screen; onActivityResult matches it, and it lies
     * outside the 1 to 3 range used for runtime permission requests, so the two kinds of result
     * cannot be confused.
     */
    private static final int WRITE_SETTINGS_REQUEST = 50;

    private static boolean enabledByDefault = true;
    /**
     * One checker shared by all instances; isParentReachable asks it whether the parent screen can
     * be reached.
     */
    static private AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Color.WHITE works as the "not yet chosen" value here: onCreate swaps it for the app accent
     * color, which is then passed to AppInfo.getAppName for share texts.
     */
    int accentColor = Color.WHITE;
    /**
     * Holds the pending sound action (1 to 3) and its track index while a permission prompt or the
     * settings screen is open; -1 in both means nothing is pending, and every path that ends a
     * request resets them.
     */
    private int permissionRequestCode = -1;
    private int permissionTrackIndex = -1;
    /**
     * Refreshed from preferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast reused by showToast, so a new message replaces the text of the one on screen
     * instead of queueing behind it.
     */
    private Toast toast = null;
    /**
     * Tints for the player controls, both set by applyTheme; updateShuffleIndicator and
     * updateRepeatIndicator use inactiveColor for the off state.
     */
    private int activeColor = ACTIVE_COLOR;
    private int inactiveColor = ACTIVE_COLOR;
    private LocalBroadcastManager broadcastManager;
    /**
     * serviceBound becomes true only in onServiceConnected; serviceStarting covers the gap between
     * bindService and that callback, so onStart and playTrack do not bind twice.
     */
    private boolean serviceBound = false;
    private boolean serviceStarting = false;
    private AudioService audioService;
    /**
     * Set when the cache connection comes up and cleared in onStop or on disconnect; cacheService
     * itself is not cleared then, so cache calls rely on the service object staying usable.
     */
    private boolean cacheBound;
    private AudioCacheService cacheService;
    /**
     * The running cache sync pass, cancelled in onStop.
     */
    private CacheSyncTask cacheTask;
    /**
     * These flags decide which context menu entries are offered and which actions run;
     * shareVisible separately controls the share item in the options menu.
     */
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = true;
    private boolean shareVisible = true;
    /**
     * Created and registered in onStart and unregistered and nulled in onStop, so a null value
     * means "not registered".
     */
    private AudioServiceReceiver serviceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private Playlist playlist;
    private AudioCacheBinding cacheSession;
    /**
     * Flipped on each blink tick so the current-time view alternates between visible and
     * invisible.
     */
    private boolean blinkState = false;
    private final Handler handler = new Handler();
    /**
     * Display rotation captured in onCreate.
     */
    private int lastRotation = -1;
    /**
     * Track index passed in the "AutoPlayTrack" intent extra, -1 when absent; it is used once by
     * onServiceConnected or refreshList and then reset to -1.
     */
    private int autoPlayTrack = -1;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private View trackInfoView;
    /**
     * State behind the track info dialog: the text fields, the scroll offset and the item whose
     * lookup is in flight. All are saved in onSaveInstanceState so the dialog or a pending lookup
     * survives recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    AudioItem trackInfoItem;
    TrackInfoLoader trackInfoTask;
    /**
     * Uri of the last live stream whose HTML lookup returned null; volatile because the loader
     * callback that writes it may run on another thread than the reads in the main thread.
     */
    volatile String lastFailedUrl;
    /**
     * Mirrors the text last put in the title view and is saved in the bundle, so the title comes
     * back after recreation and other handlers can compare it with the no_track string.
     */
    private String statusText;
    /**
     * Asks refreshList or onServiceConnected to start track 0 once both the playlist and the
     * service are available.
     */
    private boolean autoPlayPending;
    /**
     * True when the playlist can be refreshed by the manager; it decides whether a refresh menu
     * item exists and whether onStop and onRestart save or reload the playlist.
     */
    private boolean playlistExpandable;
    private boolean retainingConfig;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh action item, or null when the menu is not built yet or has no refresh entry.
     */
    private MenuItem refreshItem;
    /**
     * Set by startRefreshing when the menu item is not there yet, so onCreateOptionsMenu can start
     * the progress view once it exists.
     */
    private boolean progressPending;
    /**
     * Whether the options menu keeps its refresh item.
     */
    private boolean refreshNeeded;
    /**
     * True while the track info dialog is meant to be on screen; the dialog's OK and cancel
     * listeners clear it.
     */
    boolean showingTrackInfo;
    /**
     * Last toolbar swatch color other than white, used as the background of the control panel.
     */
    private int toolbarColor;

    /**
     * Builds a share label from an item: the title with whatever artist, album and year exist in
     * parentheses, then the uri for web urls, or just the uri when there is no title. For example,
     * title "Intro" with artist "Band" and album "Live" gives "Intro (Band, Live)", and with album
     * only "Intro (Live)".
     */
    private String buildTrackLabel(AudioItem item) {
        String trackInfo = "";
        if (item != null) {
            String title = item.title;
            if ((title != null) && (title.length() > 0)) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasAlbum = (album != null) && (album.length() > 0);
                boolean hasYear = (year != null) && (year.length() > 0);
                // The parenthesis is added only when at least one of the three fields is
                // non-empty, and the fields are joined with ", " in artist, album, year order,
                // skipping the missing ones.
                if (hasArtist || hasAlbum || hasYear) {
                    title += " (";
                    if (hasArtist) {
                        title += artist;
                        if (hasAlbum) {
                            title += ", ";
                            title += album;
                        }
                        if (hasYear) {
                            title += ", ";
                            title += year;
                        }
                    }

                    else if (hasAlbum) {
                        title += album;
                        if (hasYear) {
                            title += ", ";
                            title += year;
                        }
                    }
                    else if (hasYear) {
                        title += year;
                    }
                    title += ")";
                }
                // Web urls are appended after a space so the shared text carries a link that can
                // be followed.
                if (item.isWebUrl()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.uri;
                }
                trackInfo = title;
            }

            else {
                // With no title the uri alone is the label; if the uri is empty too, trackInfo
                // stays "".
                String uri = item.uri;
                if ((uri != null) && (uri.length() > 0)) {
                    trackInfo = item.uri;
                }
            }
        }
        // The result always passes through the listening_to format string, including when
        // trackInfo is empty.
        return getString(R.string.listening_to, trackInfo);
    }

    /**
     * Parks the action code and track index in fields, because the permission result and the
     * rationale dialog arrive later through callbacks. There are three paths: permission already
     * granted runs the action at once, a required rationale shows a confirm dialog first, and
     * otherwise the system prompt is shown straight away.
     */
    private void requestStoragePermission(final int code, int trackIndex) {
        permissionRequestCode = code;
        permissionTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // The rationale dialog is shown when the system reports that the user refused before;
            // on OK the real request is made with the parked code.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String text = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener listenerOK
                      = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                                // Uses the parked field rather than the code parameter, because
                                // the click arrives after this method has returned; both hold the
                                // same value unless another request was started meanwhile.
                                ActivityCompat.requestPermissions(Audio476820.this,
                                            new String[]
                                        { Manifest.permission.WRITE_EXTERNAL_STORAGE }, permissionRequestCode);
                                break;
                        case DialogInterface.BUTTON_NEGATIVE:
                                permissionRequestCode = -1;
                                permissionTrackIndex = -1;
                                break;
                        default:
                                permissionRequestCode = -1;
                                permissionTrackIndex = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener listenerCancel
                      = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        permissionTrackIndex = -1;
                    }
                };
                showConfirmDialog(text, listenerOK, listenerCancel);
            }

            else {
                // The request code is the sound action itself, so onRequestPermissionsResult can
                // tell which sound type to set.
                String[] permissions = { Manifest.permission.WRITE_EXTERNAL_STORAGE };
                ActivityCompat.requestPermissions(this, permissions, code);
            }
        }

        else {
            // Permission is already held, so the action runs now; codes other than the three sound
            // actions do nothing here.
            switch (code) {
            case CONTEXT_MENU_SET_AS_RINGTONE:
                setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case CONTEXT_MENU_SET_AS_NOTIFICATION_SOUND:
                setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case CONTEXT_MENU_SET_AS_ALARM_SOUND:
                setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
            }
            // Clearing the parked values marks the request as finished, so a later settings result
            // cannot repeat it.
            permissionRequestCode = -1;
            permissionTrackIndex = -1;
        }
    }

    /**
     * Checks in turn that external storage is mounted, a playlist exists, the index is valid and
     * the item is not a live stream. Only then does it pass the item, the playlist folder and the
     * sound type to SetRingtoneService. Each failed check shows a long toast naming the reason.
     */
    private void setAsSound(int index, int ringtoneType) {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                AudioItem item;
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                }
                else {
                    item = null;
                }
                if (item != null) {
                    // A live stream has no fixed file to use as a sound, so it is refused with a
                    // message naming the sound type.
                    if (item.source.isLiveStream()) {
                        String format = getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType));
                        Toast.makeText(this, format, Toast.LENGTH_LONG).show();
                    }

                    else if (isPhoneCapable() || (ringtoneType != RingtoneManager.TYPE_RINGTONE)) {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.ixvelia.suaraheromobilelegend.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.ixvelia.suaraheromobilelegend.SetRingtoneService.AUDIO_FOLDER",
                            playlist.folder);
                        intent.putExtra("com.ixvelia.suaraheromobilelegend.SetRingtoneService.RINGTONE_TYPE",
                            ringtoneType);
                        startService(intent);
                    }

                    else {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                }

                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }

            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }

        else {
            String format = getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType));
            Toast.makeText(this, format, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * On API 23 and above, WRITE_SETTINGS cannot be granted by the runtime prompt; the user has to
     * toggle it on the system screen. The package: uri opens this app's entry there.
     * onActivityResult picks up with WRITE_SETTINGS_REQUEST and the parked code and index.
     */
    private void requestWriteSettings(final int code, int trackIndex) {
        permissionRequestCode = code;
        permissionTrackIndex = trackIndex;
        String text = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener listenerOK = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                case DialogInterface.BUTTON_POSITIVE:
                    Intent intent1
                        = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                    intent1.setData(Uri.parse("package:" + getPackageName()));
                    startActivityForResult(intent1, WRITE_SETTINGS_REQUEST);
                    break;
                case DialogInterface.BUTTON_NEGATIVE:
                    permissionRequestCode = -1;
                    permissionTrackIndex = -1;
                    break;
                default:
                    permissionRequestCode = -1;
                    permissionTrackIndex = -1;
                    break;
                }
            }
        };
        DialogInterface.OnCancelListener listenerCancel = new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                permissionRequestCode = -1;
                permissionTrackIndex = -1;
            }
        };
        showConfirmDialog(text, listenerOK, listenerCancel);
    }

    /**
     * Maps a RingtoneManager type to its display name for messages; any other value throws
     * IllegalArgumentException, so callers must pass one of the three types.
     */
    private String getSoundTypeName(int type) {
        String name;
        switch (type) {
        case RingtoneManager.TYPE_RINGTONE:
            name = getString(R.string.ringtone);
            break;
        case RingtoneManager.TYPE_ALARM:
            name = getString(R.string.alarm_sound);
            break;
        case RingtoneManager.TYPE_NOTIFICATION:
            name = getString(R.string.notification_sound);
            break;
        default:
            throw new IllegalArgumentException("Invalid type: "+type);
        }
        return name;
    }

    /**
     * Named preference file holding PLAYLIST_MODE and REPEAT_MODE; it is separate from the
     * activity's own getPreferences file, which holds the list position and player state.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.example.suaraheromobilelegend.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Gives "audio_event".
     */
    private static String getEventKey() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * The loader callback may arrive off the main thread, so the work is posted to handler. That
     * Handler was created while the activity was constructed, so it runs on the main thread. The
     * task and item are cleared first, so onSaveInstanceState no longer stores a finished request
     * that a restart would repeat. TrackInfo.empty() is compared by identity and means that no
     * stream data was fetched.
     */
    void showTrackInfo(final AudioItem item,
            final TrackInfo trackInfo) {
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        removeDialog(DIALOG_GETTING_HTML);
                        String shoutcast;
                        if ((trackInfo != null) &&
                              (trackInfo!=TrackInfo.empty())) {
                            // The platform line separator joins the lines of the info text.
                            String lineSeparator = System.getProperty("line.separator");
                            // When the stream reported text, it follows the title after one blank
                            // line; otherwise the title is shown alone.
                            if (trackInfo.getText().length() > 0) {
                                trackInfoTitle = item.title+lineSeparator+lineSeparator+
                                     trackInfo.getText();
                            }

                            else {
                                trackInfoTitle = item.title;
                            }
                            // Builds five lines of stream details: online or offline (any non-zero
                            // status counts as online), current and unique listeners, peak
                            // listeners, maximum listeners and bitrate.
                            shoutcast = getString(trackInfo.status != 0 ?
                                  R.string.metadata_status_online :
                                  R.string.metadata_status_offline)+
                                lineSeparator+getString(R.string.metadata_current_listeners,
                                    trackInfo.currentListeners,
                                    trackInfo.uniqueListeners)+
                                lineSeparator+
                                getString(R.string.metadata_peak_listeners,
                                    trackInfo.peakListeners)+
                                lineSeparator+
                                getString(R.string.metadata_max_listeners,
                                    trackInfo.maxListeners)+
                                lineSeparator+
                                getString(R.string.metadata_bitrate,
                                    trackInfo.bitrate);
                        }

                        else {
                            trackInfoTitle = item.title;
                            shoutcast = "";
                        }
                        trackInfoShoutcast = shoutcast;
                        // Artist, album and year are cleared so values left from an earlier dialog
                        // are not shown; onPrepareDialog hides sections whose text is empty.
                        trackInfoArtist = "";
                        trackInfoAlbum = "";
                        trackInfoYear = "";
                        trackInfoDescription = item.description;
                        // A fresh dialog starts at the top; the saved scroll offset only matters
                        // when an open dialog is restored.
                        trackInfoScrollY = 0;
                        showingTrackInfo = true;
                        showDialog(DIALOG_TRACK_INFO);
                        isDifferentFromLast(item.uri);
                    }
                });
        }
    }

    /**
     * false for a null string, and for one equal to lastFailedUrl.
     */
    private boolean isDifferentFromLast(String url) {
        return (url!=null) && !url.equals(lastFailedUrl);
    }

    /**
     * Maps a cache file name to a full path through the cache service and checks that the file
     * exists; it is false when the service is not bound or the name is null or empty.
     */
    private boolean isCachedFileAvailable(String path) {
        return (cacheService != null) && (path != null) && (path.length() > 0) &&
                new File(cacheService.getPath(path)).exists();
    }

    // Moves the service's current track position over to the newly loaded playlist.
    private void syncServicePlaylist(Playlist list) {
        if ((audioService!=null) && (list!=null)) {
            Playlist serviceList = audioService.getPlaylist();
            if (serviceList!=null) {
                Playlist.prepare();
                // When the service already holds a playlist matching the current one, its position
                // is left as it is; the index search below runs only for a different playlist
                // object.
                if (!serviceList.matches(playlist)) {
                    // A list unrelated to the service's playlist is not handed to the service, so
                    // playback of another playlist continues undisturbed.
                    if (!serviceList.isSamePlaylist(list)) {
                        return;
                    }
                    // The service's own index is trusted only if the item at that index is the one
                    // the service says is playing. Otherwise the playing item is searched for in
                    // the new list, first as an item and then by uri; if nothing is playing, the
                    // index becomes -1.
                    int ndx = serviceList.getCurrentIndex();
                    if ((ndx==-1) || !AudioItem.areSame(serviceList.getItem(ndx),
                            audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            ndx = list.indexOf(currentItem);
                            if (ndx==-1) {
                                ndx = list.indexOfUri(currentItem.uri);
                            }
                        }
                        else {
                            ndx = -1;
                        }
                    }
                    // An index of -1 or one out of range leaves the new list's current index
                    // unchanged.
                    if (list.isValidIndex(ndx)) {
                        list.setCurrentIndex(ndx);
                    }
                }
                // The new list takes the service's player state, so rows can show playing or
                // paused at once.
                list.playerState = audioService.getState();
            }
            // The service switches to the new list object, and its error count restarts at zero.
            audioService.setPlaylist(list);
            audioService.errorCount = 0;
        }
    }

    /**
     * Called by the adapter when a row is tapped; negative indexes, such as
     * RecyclerView.NO_POSITION (-1), are ignored.
     */
    @Override
    public final void onTrackSelected(int index) {
        if (index < 0) {
            return;
        }
        playTrack(index);
        getEventKey();
        getActivityTitleForAnalytics();
    }

    /**
     * Each entry uses the action as its group id and the track index as its item id, which is what
     * onContextItemSelected reads back. Nothing is added for an invalid index. The track info
     * entry needs a real item, and the ringtone entry appears only on devices with telephony.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int index) {
        if ((playlist != null) && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(CONTEXT_MENU_TRACK_INFO, index, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneAllowed && isPhoneCapable()) {
                menu.add(CONTEXT_MENU_SET_AS_RINGTONE, index, 0,
                      R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(CONTEXT_MENU_SET_AS_NOTIFICATION_SOUND, index, 0,
                      R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(CONTEXT_MENU_SET_AS_ALARM_SOUND, index, 0,
                      R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(CONTEXT_MENU_SHARE, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Null or empty messages are ignored; the Toast is created on first use with empty text and
     * then only updated.
     */
    private void showToast(String message) {
        if ((message != null) && (message.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Both buttons go to listenerOK, which tells them apart by the which argument; a back press or
     * an outside touch reaches listenerCancel instead.
     */
    private void showConfirmDialog(String message,
            DialogInterface.OnClickListener listenerOK,
            DialogInterface.OnCancelListener listenerCancel) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok,
              listenerOK).setNegativeButton(android.R.string.cancel, listenerOK).setOnCancelListener(listenerCancel).create().show();
    }

    /**
     * Color.WHITE means that no color was given: the active color is then taken as the contrast
     * color of the toolbar theme. If the theme attribute is missing, activeColor keeps its
     * previous value. The inactive color is a muted mix of the theme color and the active color,
     * or simply the active color when there is no theme. Both tints are then applied to the
     * controls.
     */
    private void applyTheme(int color) {
        int themeId;
        if (color != Color.WHITE) {
            activeColor = color;
        }

        else {
            themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                color = ThemeUtils.getContrastColor(ThemeUtils.getThemeColor(this, themeId));
                activeColor = color;
            }
        }
        inactiveColor = activeColor;
        themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            inactiveColor = ThemeUtils.getMutedColor(ThemeUtils.getThemeColor(this, themeId), activeColor);
        }
        ImageView logo;
        logo = (ImageView)findViewById(R.id.play);
        if (logo != null) {
            logo.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        logo = (ImageView)findViewById(R.id.pause);
        if (logo != null) {
            logo.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView logtxt;
        logtxt = (TextView)findViewById(R.id.track_title);
        if (logtxt != null) {
            logtxt.setTextColor(activeColor);
        }
        logtxt = (TextView)findViewById(R.id.time_current);
        if (logtxt != null) {
            logtxt.setTextColor(activeColor);
        }
        logo = (ImageView)findViewById(R.id.prev);
        if (logo != null) {
            logo.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        logo = (ImageView)findViewById(R.id.next);
        if (logo != null) {
            logo.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        logo = (ImageView)findViewById(R.id.indicator_shuffle);
        if (logo != null) {
            logo.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        logo = (ImageView)findViewById(R.id.indicator_repeat);
        if (logo != null) {
            logo.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        logtxt = (TextView)findViewById(R.id.time_total);
        if (logtxt != null) {
            logtxt.setTextColor(activeColor);
        }
    }

    /**
     * Background pass that matches the cache service's records against the files on disk and the
     * player state, and reports whether any record changed so the list can be redrawn. activity
     * must be set before execute. The first loop runs while the player service is bound, the
     * second only checks files.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Set by cacheConnection before execute; doInBackground reads the playlist and services
         * through it.
         */
        Audio476820 activity;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(Object[] objects) {
            String url;
            // Only checked here; the loops below read activity.playlist again rather than this
            // local variable.
            Playlist list = activity.playlist;
            boolean changed = false;
            if ((list != null) && (activity.cacheService != null)) {
                AudioItem item;
                boolean allowCache = CacheSettings.isEnabled();
                boolean allowQueue = CacheSettings.isAutoDownloadEnabled();
                int ndx;
                if (activity.audioService != null) {
                    // When the service plays another playlist, AudioItem.empty() is compared
                    // instead; the block at the end of the loop also requires isSame, so no row of
                    // this list is marked as the current one then.
                    boolean isSame = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem playingItem = (isSame) ?
                          activity.audioService.getCurrentItem() : AudioItem.empty();
                    int size = activity.playlist.size();
                    ndx = 0;
                    // isCancelled is checked for each item, so cancel(true) from onStop ends the
                    // pass between items.
                    while ((ndx < size) && !isCancelled()) {
                        item = activity.playlist.getItem(ndx);
                        if (item == null) {
                            ++ndx;
                            continue;
                        }
                        url = item.uri;
                        boolean isItemSame = item.isSameAs(playingItem);
                        // A record marked cached whose file is gone, or any cached record while
                        // caching is off, is marked not downloaded.
                        if (activity.cacheService.contains(url)) {
                            CacheItem cacheItem =
                                  activity.cacheService.getItem(url);
                            if (cacheItem.cached) {
                                if (!(allowCache && activity.isCachedFileAvailable(cacheItem.fileName))) {
                                    activity.cacheService.setDownloaded(url, false);
                                    changed = true;
                                }
                            }
                            else if (cacheItem.state==CacheItem.State.DOWNLOADED) {
                                // The reverse case: a record in DOWNLOADED state without the
                                // cached flag gets the flag if its file is there, and otherwise
                                // drops back to NONE.
                                if (allowCache && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                    activity.cacheService.setDownloaded(url, true);
                                }
                                else {
                                    activity.cacheService.setState(url,
                                          CacheItem.State.NONE);
                                }
                                changed = true;
                            }
                            CacheItem.State state = cacheItem.state;
                            // With auto-download on, queued items start downloading, except live
                            // streams and items that are not downloadable.
                            if (allowQueue && (state==CacheItem.State.QUEUED)) {
                                if (item.isDownloadable() && !item.source.isLiveStream()) {
                                    activity.cacheService.download(item.uri);
                                }
                            }
                            else if (((state==CacheItem.State.PLAYING) || (state==CacheItem.State.STREAMING)) && (!isSame || !isItemSame)) {
                                // A record still marked playing or streaming that is not the
                                // service's current item is set to STOPPED, which clears state
                                // left behind by earlier playback.
                                activity.cacheService.setState(url, CacheItem.State.STOPPED);
                                changed = true;
                            }
                        }

                        // The current item's record follows the service: STREAMING or PLAYING
                        // while it plays, PAUSED while it is paused.
                        if (isSame && isItemSame) {
                            if (activity.audioService.isPlaying()) {
                                boolean streaming = activity.audioService.isStreaming();
                                if (streaming) {
                                    activity.cacheService.setState(url,
                                            CacheItem.State.STREAMING);
                                }
                                else {
                                    activity.cacheService.setState(url,
                                            CacheItem.State.PLAYING);
                                }
                                changed = true;
                            }

                            else if (activity.audioService.isPaused()) {
                                activity.cacheService.setState(url,
                                        CacheItem.State.PAUSED);
                                changed = true;
                            }
                        }
                        ++ndx;
                    }
                }

                else {
                    // Without a bound player service only the file checks run; play states are
                    // left untouched.
                    int size = activity.playlist.size();
                    ndx = 0;
                    while ((ndx < size) && !isCancelled()) {
                        item = activity.playlist.getItem(ndx);
                        if (item != null) {
                            url = item.uri;
                            if (activity.cacheService.contains(url)) {
                                CacheItem cacheItem =
                                  activity.cacheService.getItem(url);
                                if (cacheItem.cached) {
                                    if (!(allowCache && activity.isCachedFileAvailable(cacheItem.fileName))) {
                                        activity.cacheService.setDownloaded(url, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state==CacheItem.State.DOWNLOADED) {
                                    if (allowCache && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.cacheService.setDownloaded(url, true);
                                    }
                                    else {
                                        activity.cacheService.setState(url,
                                              CacheItem.State.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                        ++ndx;
                    }
                }
            }
            // The Boolean comes back to onPostExecute on the main thread.
            return new Boolean(changed);
        }

        /**
         * Runs on the main thread; the list is redrawn only when the pass changed something and
         * was not cancelled.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean)result;
            if (!isCancelled() && changed) {
                if (activity.recyclerView!=null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * The pause button shows, and the play button hides, only when playing is true and the service
     * is playing this screen's playlist; otherwise play shows. Both views are looked up on first
     * use and cached.
     */
    private void updatePlayButtons(boolean isPlaying) {
        boolean isPlayingCurrent = false;
        if (isPlaying) {
            isPlayingCurrent = isPlayingCurrentPlaylist();
        }
        if (playButton==null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton!=null) {
            if (isPlayingCurrent) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton==null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton!=null) {
            if (isPlayingCurrent) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Sets the mode on this screen's playlist and on the service's playlist, shuffling each when
     * SHUFFLE is chosen. It then updates the indicator, stores the mode name and shows the message
     * when there is one.
     */
    private void setShuffleMode(final Playlist.ShuffleMode shuffle, String message) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffle;
            if (shuffle == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }
        Playlist serviceList;
        if (audioService != null) {
            serviceList = audioService.getPlaylist();
        }
        else {
            serviceList = null;
        }
        // The service list is shuffled only when its sequence differs from the local list, so a
        // list that both fields hold is not shuffled a second time.
        if (serviceList!=null) {
            serviceList.shuffleMode = shuffle;
            if (shuffle == Playlist.ShuffleMode.SHUFFLE) {
                boolean shuffled = true;
                Playlist localPlaylist = this.playlist;
                if (localPlaylist!=null) {
                    shuffled = !serviceList.isSameSequence(localPlaylist);
                }
                if (shuffled) {
                    serviceList.shuffle();
                }
            }
        }
        updateShuffleIndicator(shuffle);
        SharedPreferences prefs = getPrefs();
        if (prefs!=null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor!=null) {
                // Stored as the enum name and read back with valueOf in getShuffleMode; renaming
                // an enum constant would make valueOf throw on an old stored value. commit writes
                // at once, before the method returns.
                editor.putString("PLAYLIST_MODE", shuffle.name());
                editor.commit();
            }
        }
        if ((message!=null) && (message.length()>0)) {
            showToast(message);
        }
    }

    /**
     * SEQUENTIAL and unknown modes restore the shuffle icon with the inactive tint; SHUFFLE keeps
     * the current icon and only switches to the active tint.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton logo = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (logo!=null) {
            int tint;
            switch (mode) {
            case SEQUENTIAL:
                logo.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                tint = inactiveColor;
                break;
            case SHUFFLE:
                tint = activeColor;
                break;
            default:
                logo.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                logo.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                return;
            }
            logo.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * OFF shows the repeat icon inactive, ONE_TRACK the repeat-one icon active, ALL_TRACKS the
     * repeat icon active; the tint at the end is applied last.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView repeatLogo = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatLogo!=null) {
            int tint;
            switch (mode) {
            case OFF:
                repeatLogo.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_repeat_black_24dp));
                tint = inactiveColor;
                break;
            case ONE_TRACK:
                repeatLogo.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_repeat_one_black_24dp));
                tint = activeColor;
                break;
            case ALL_TRACKS:
                repeatLogo.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_repeat_black_24dp));
                repeatLogo.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                tint = activeColor;
                break;
            default:
                repeatLogo.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_repeat_black_24dp));
                repeatLogo.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                return;
            }
            repeatLogo.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the mode to the service and to this screen's playlist, then updates the indicator,
     * stores the mode name for getRepeatMode and shows the message when there is one.
     */
    private void setRepeatMode(final Playlist.RepeatMode repeat, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeat);
        }
        if (playlist != null) {
            playlist.repeatMode = repeat;
        }
        updateRepeatIndicator(repeat);
        SharedPreferences prefs = getPrefs();
        if (prefs!=null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor!=null) {
                editor.putString("REPEAT_MODE", repeat.name());
                editor.commit();
            }
        }
        if ((message!=null) && (message.length()>0)) {
            showToast(message);
        }
    }

    /**
     * Below API 23 the WRITE_SETTINGS permission is granted at install, so only newer systems are
     * asked through Settings.System.canWrite.
     */
    private boolean canWriteSettings() {
        boolean writePermitted;
        int osVersion = Build.VERSION.SDK_INT;
        if (osVersion < Build.VERSION_CODES.M) {
            writePermitted = true;
        }
        else {
            writePermitted = Settings.System.canWrite(this);
        }
        return writePermitted;
    }

    private void setTotalTime(String timeText) {
        if (totalTimeView==null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView!=null) {
            totalTimeView.setText(timeText);
        }
    }

    /**
     * Treats the device as phone-capable when no TelephonyManager is available; only a reported
     * PHONE_TYPE_NONE makes it false.
     */
    private boolean isPhoneCapable() {
        boolean capable = true;
        TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if (manager!=null) {
            int phoneType = manager.getPhoneType();
            capable = (phoneType!=TelephonyManager.PHONE_TYPE_NONE);
        }
        return capable;
    }

    /**
     * Each tick flips the current-time view between visible and invisible, making the position
     * blink while playback is paused. Ticks are skipped until that view has been looked up.
     */
    private BlinkHandler blinkTimer = new BlinkHandler(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView!=null) {
                int visibility;
                if (blinkState) {
                    visibility = View.VISIBLE;
                }
                else {
                    visibility = View.INVISIBLE;
                }
                currentTimeView.setVisibility(visibility);
                blinkState = !blinkState;
            }
        }
    });

    /**
     * Stops blinking the current position and leaves it visible.
     */
    void stopBlink() {
        if ((blinkTimer!=null) && (currentTimeView!=null)) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The playlist goes to the manager through its static setLoadedPlaylist slot; the intent
     * carries only the action and the file name.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.example.suaraheromobilelegend.Audio476820.PlaylistManager.action.SAVE", null,
                this, Audio476820_PlaylistManager.class);
        String playlistFilename = "Audio476820_playlist.json";
        intent.putExtra("com.example.suaraheromobilelegend.PlaylistManager.extra.FILENAME", playlistFilename);
        Audio476820_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    /**
     * maxAgeMilliSeconds goes to the manager with the file name; the outcome returns as a
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAgeMilliSeconds) {
        Intent intent = new Intent("com.example.suaraheromobilelegend.Audio476820.PlaylistManager.action.LOAD", null,
                this, Audio476820_PlaylistManager.class);
        intent.putExtra("com.example.suaraheromobilelegend.PlaylistManager.extra.FILENAME", "Audio476820_playlist.json");
        intent.putExtra("com.example.suaraheromobilelegend.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliSeconds);
        startService(intent);
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
        }
    }

    /**
     * Handles the player service's local broadcasts. All of them are ignored unless the service is
     * playing this screen's playlist, so another playlist's playback never changes these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isPlayingCurrentPlaylist()) {
                if ("com.ixvelia.suaraheromobilelegend.broadcast.STATE_CHANGED".equals(action)) {
                    String state = intent.getStringExtra("com.ixvelia.suaraheromobilelegend.extra.STATE");
                    intent.getIntExtra("com.ixvelia.suaraheromobilelegend.extra.PLAYER_TYPE", 0);
                    // The state extra must name an AudioService.State constant; valueOf throws for
                    // null or an unknown name.
                    switch (AudioService.State.valueOf(state)) {
                    // Paused keeps the position on screen and starts it blinking.
                    case Paused:
                        updatePlayButtons(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;
                    // Preparing shows the service's now-playing text, switches to the pause button
                    // and resets the position to 0:00 before the track starts.
                    case Preparing:
                        if (audioService!=null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayButtons(true);
                        stopBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    case Playing:
                        updateControls();
                        updatePlayButtons(true);
                        stopBlink();
                        break;
                    // Stopped resets the seek bar and times, and blanks the title unless it
                    // already reads no_track.
                    case Stopped:
                        if (seekBar==null) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (seekBar!=null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayButtons(false);
                        stopBlink();
                        String noTrack = getString(R.string.no_track);
                        if ((statusText!=null) && !statusText.equals(noTrack)) {
                            setTrackTitle("");
                        }
                        break;
                    default:
                        break;
                    }
                    // The rows show per-track play state, so the list is redrawn after every state
                    // change.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }

                else if ("com.ixvelia.suaraheromobilelegend.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        // The position extra is in the same units as the seek bar and
                        // TimeFormatter, with 0 when missing.
                        int position = intent.getIntExtra("com.ixvelia.suaraheromobilelegend.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }
                }

                else if ("com.ixvelia.suaraheromobilelegend.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String nowPlayingText = intent.getStringExtra("com.ixvelia.suaraheromobilelegend.extra.NOW_PLAYING_TEXT");
                    // Empty text shows no_track; while the service is stopped, other text is
                    // blanked unless the title already reads no_track. For example, stopped with
                    // "Song" arriving and "Song" on screen gives "".
                    if ((nowPlayingText==null) || (nowPlayingText.length()==0)) {
                        nowPlayingText = getString(R.string.no_track);
                    }

                    else if ((audioService!=null) &&
                            (audioService.getState()==AudioService.State.Stopped)) {
                        String noTrack = getString(R.string.no_track);
                        if ((statusText!=null) && !statusText.equals(noTrack)) {
                            nowPlayingText = "";
                        }
                    }
                    setTrackTitle(nowPlayingText);
                }

                else if ("com.ixvelia.suaraheromobilelegend.broadcast.TRACK_CHANGED".equals(action)) {
                }

                else if ("com.ixvelia.suaraheromobilelegend.broadcast.ERROR".equals(action)) {
                    // The service's error message replaces the title; a missing message changes
                    // nothing.
                    String msg = intent.getStringExtra("com.ixvelia.suaraheromobilelegend.extra.ERROR_MESSAGE");
                    if (msg!=null) {
                        setTrackTitle(msg);
                    }
                }
            }
        }
    }

    /**
     * Creates the adapter on first use and otherwise passes it the current playlist. It then
     * scrolls to the saved listIndex and starts any pending autoplay. It does nothing when the
     * recycler view does not exist.
     */
    private void refreshList() {
        if (recyclerView==null) {
            return;
        }
        if (recyclerView.getAdapter()==null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio476820));
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // Reads the activity's own preferences, where savePlaylistState stores the first fully
        // visible row.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs!=null) {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager!=null) {
                layoutManager.scrollToPosition(index);
            }
        }
        // Autoplay needs both the playlist and the service; until then the pending request stays
        // for onServiceConnected.
        if (playlist!=null && audioService!=null) {
            // An explicit track starts only if the service is stopped, or paused on another
            // playlist, so playback already running is not interrupted. The request is consumed
            // either way.
            if (autoPlayTrack >= 0) {
                boolean isSame = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() ||
                    (audioService.isPaused() && !isSame)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack=-1;
            } else if (autoPlayPending) {
                // Same rule as above, starting from track 0.
                boolean isSame = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() ||
                    (audioService.isPaused() && !isSame))  {
                    playTrack(0);
                }
            }
            else {
                // Nothing was pending, so autoPlayPending is left as it is.
                return;
            }
            autoPlayPending = false;
        }
    }

    /**
     * Moves the seek bar and current time once a second while the service plays, and stops
     * reposting itself as soon as playback stops. It also stops when the seek bar field is null,
     * as it is after onStop.
     */
    private final Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            int position;
            if (audioService!=null) {
                if (seekBar!=null) {
                    position = audioService.getPosition();
                    // A position of -1 means none is known; the time then shows 0:00, and SeekBar
                    // clamps the negative progress to 0.
                    if (position!=-1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }
                    else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(this, 1000);
                    }
                }
            }
        }
    };

    private void setCurrentTime(String timeText) {
        if (currentTimeView==null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView!=null) {
            currentTimeView.setText(timeText);
        }
    }

    /**
     * Saves the first fully visible row (0 when none is), the player state name and the current
     * track index, for refreshList and later runs. Nothing is saved until the layout manager
     * exists.
     */
    private void savePlaylistState() {
        int index;
        if (layoutManager!=null) {
            index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index==RecyclerView.NO_POSITION) {
                index = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs!=null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (playlist!=null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Keeps statusText in step with the view, so the saved text and the no_track checks match what
     * is shown.
     */
    private void setTrackTitle(String nowPlayingText) {
        statusText = nowPlayingText;
        if (titleView==null) {
            titleView = (TextView)findViewById(R.id.track_title);
        }
        if (titleView!=null) {
            titleView.setText(nowPlayingText);
        }
    }

    /**
     * True only when both exist and the service's playlist is the same playlist as this screen's.
     */
    private boolean isPlayingCurrentPlaylist() {
        return (audioService!=null) && (playlist!=null) &&
                playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Dispatches taps from the player controls. Play, pause and stop go to the service as start
     * intents. Previous and next go to the service only while it plays this playlist; otherwise
     * they just move the local selection.
     */
    @Override
    public void onClick(View v) {
        if (v!=null) {
            switch (v.getId()) {
            case R.id.play:
                // The service takes this screen's playlist before playing its current index, or
                // index 0 when there is no playlist.
                if (audioService!=null) {
                    audioService.setPlaylist(playlist);
                    audioService.errorCount = 0;
                    Intent intent1 = new Intent(audioService.getPlayAction(), null,
                            this, audioService.getClass());
                    // Player type 0 is sent with the play intent, as in onStart and the
                    // download-then-play action.
                    int index;
                    if (playlist!=null) {
                        index = playlist.getCurrentIndex();
                    }
                    else {
                        index = 0;
                    }
                    intent1.putExtra("com.ixvelia.suaraheromobilelegend.extra.TRACK_INDEX", index);
                    intent1.putExtra("com.ixvelia.suaraheromobilelegend.extra.PLAYER_TYPE", 0);
                    startService(intent1);
                    getEventKey();
                    getActivityTitleForAnalytics();
                }
                break;
            case R.id.pause:
                if (audioService!=null) {
                    Intent intent1 = new Intent(audioService.getPauseAction(), null,
                            this, audioService.getClass());
                    startService(intent1);
                }
                break;
            case R.id.stop:
                if (audioService!=null) {
                    Intent intent1 = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(intent1);
                }
                break;
            case R.id.prev:
                if (isPlayingCurrentPlaylist()) {
                    Intent intent1 = new Intent(audioService.getPrevAction(), null,
                            this, audioService.getClass());
                    startService(intent1);
                }

                else if (playlist!=null) {
                    // Not playing this list: the selection moves without starting playback, and
                    // the list is redrawn so the new current row shows.
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }

                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.next:
                if (isPlayingCurrentPlaylist()) {
                    Intent intent1 = new Intent(audioService.getNextAction(), null,
                            this, audioService.getClass());
                    startService(intent1);
                }
                else if (playlist!=null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter!=null) {
                        adapter.notifyDataSetChanged();
                    }
                }

                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.indicator_shuffle:
                // Toggles between the two shuffle modes and announces the new mode in a toast.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                           getString(R.string.audio_shuffle_is_on));
                }

                else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                           getString(R.string.audio_shuffle_is_off));
                }
                break;
            case R.id.indicator_repeat:
                // Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                           getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                           getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF,
                           getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
                }
                break;
            }
        }
    }

    /**
     * Player connection. On connect it takes the service from the binder, refreshes the controls
     * and resumes blinking if this list is paused. It then settles which playlist object both
     * sides use, runs any pending autoplay and refreshes the mode indicators.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The service comes from the binder's serviceReference; the null checks that follow
            // cover a reference that gives null.
            audioService = (AudioService)((ServiceBinder)service).serviceReference.get();
            serviceBound = true;
            updateControls();
            if ((audioService!=null) && isPlayingCurrentPlaylist() &&
                    (audioService.getState() == AudioService.State.Paused)) {
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }
            // The two lists are reconciled here; nothing happens until this screen has a playlist.
            if ((playlist != null) && (audioService != null)) {
                Playlist list = audioService.getPlaylist();
                if ((list != null) && (list.size() != 0)) {
                    // When the service already holds this same playlist, the screen adopts the
                    // service's object, so the current index and player state are shared rather
                    // than copied. A different non-empty list in the service is left alone.
                    if (playlist.isSamePlaylist(list)) {
                        playlist = list;
                        audioService.errorCount = 0;
                        audioService.setAutoResume(false);
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(list);
                        }
                    }
                }
                else {
                    // The service has no playlist or an empty one, so it takes this screen's list.
                    audioService.setPlaylist(playlist);
                    audioService.errorCount = 0;
                    audioService.setAutoResume(false);
                }
                // A track requested by the launching intent wins over the generic pending autoplay
                // of track 0.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * Cache connection: it selects a cache file, merges this screen's own cache file, and starts a
     * new CacheSyncTask. A new task is needed on every bind because an AsyncTask instance can run
     * only once.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            cacheService = (AudioCacheService)((ServiceBinder)service).serviceReference.get();
            cacheBound = true;
            cacheService.selectCache("audio_cache.dat");
            cacheService.mergeCache("Audio476820_cache.dat");
            cacheTask = new CacheSyncTask();
            cacheTask.activity = Audio476820.this;
            cacheTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // Only the binding flag and cacheSession are cleared; cacheService keeps the old
            // reference.
            cacheSession = null;
        }
    };

    /**
     * Makes index the current track, then asks the service to play it. Playback starts only if the
     * adapter has an item there and the service is bound. If the connection has not arrived yet,
     * the play intent is also used to bind.
     */
    private void playTrack(int index) {
        if (playlist!=null) {
            // The index is set before the service gets the playlist, so the service sees the new
            // current track.
            playlist.setCurrentIndex(index);
        }
        // Needs onCreate to have created the recycler view; the item is looked up through the
        // adapter, which holds the same playlist.
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item;
        if (adapter != null) {
            item = adapter.getItem(index);
        }
        else {
            item = null;
        }
        if ((item!=null) && (audioService != null)) {
            audioService.setPlaylist(playlist);
            audioService.errorCount = 0;
            audioService.setAutoResume(false);
            Intent intent = new Intent(audioService.getPlayAction(), null,
                    this, audioService.getClass());
            intent.putExtra("com.ixvelia.suaraheromobilelegend.extra.TRACK_INDEX", index);
            startService(intent);
            // Clearing the cached title view makes updateControls take the service's now-playing
            // text at its next run.
            titleView = null;
            if (!serviceBound) {
                serviceStarting = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                updateControls();
            }
        }
    }

    /**
     * Brings the seek bar, times, title and play buttons in line with the service. When the
     * service is playing this screen's playlist, the controls are live and follow it. Otherwise
     * they are disabled and reset to zero with the no_track title.
     */
    private void updateControls() {
        int duration;
        String time;
        // Looked up on every call, because onStop clears the field.
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar!=null) {
            if ((audioService!=null) && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    duration = audioService.getDuration();
                    seekBar.setMax(duration);
                    // The title is taken from the service when the view was not looked up yet,
                    // nothing is stored, or the title reads no_track; a message already shown is
                    // kept.
                    if ((titleView==null) || (statusText==null) ||
                            statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getPosition();
                    if (position!=-1) {
                        seekBar.setProgress(position);
                        time = TimeFormatter.format(position);
                    }
                    else {
                        seekBar.setProgress(0);
                        time = "0:00";
                    }
                    setCurrentTime(time);
                    duration = audioService.getDuration();
                    if (duration != -1) {
                        time = TimeFormatter.format(duration);
                    }
                    else {
                        time = "0:00";
                    }
                    setTotalTime(time);
                    // Starts the once-a-second updater; it stops itself when playback stops.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }
                // Only user drags seek, and only while the service plays this playlist; the time
                // text follows the drag either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && (audioService!=null)) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                updatePlayButtons(audioService.isPlaying());
            }

            else {
                // Not this playlist, or no service: everything shows idle.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter!=null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Sets up the control panel, buttons and list, then restores saved dialog and refresh state.
     * Next it picks where the playlist comes from: a manager job already running, a load of the
     * saved playlist, or a build straight from resource arrays. Finally it loads the content ad
     * and applies the theme colors.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        boolean hasRetained;
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio476820_activity_title);
        // The controls layout is put in place of the stub; if inflation returns nothing, the stub
        // is hidden.
        ViewStub musicStub = (ViewStub)findViewById(R.id.music_controls);
        if (musicStub != null) {
            musicStub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated root keeps the id from its own layout instead of taking a
            // new one.
            musicStub.setInflatedId(View.NO_ID);
            View inflated = musicStub.inflate();
            if (inflated == null) {
                musicStub.setVisibility(View.GONE);
            }
        }
        if (playButton==null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton!=null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton==null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton!=null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton!=null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton!=null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton!=null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatButton!=null) {
            repeatButton.setOnClickListener(this);
        }
        // The layout must contain R.id.recycler; later calls use recyclerView without a null
        // check.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // Resolves the real accent color once, when the field still holds the white default.
        if (accentColor==Color.WHITE) {
            accentColor = AppInfo.getAccentColor(this);
        }
        // hasRetained ends up true when a track info dialog was showing or a lookup was in flight;
        // either case makes a playlist load further down accept any age.
        if (savedInstanceState!=null) {
            hasRetained = savedInstanceState.getBoolean(SHOWING_TRACK_INFO_KEY);
            showingTrackInfo = hasRetained;
            lastFailedUrl = savedInstanceState.getString(LAST_BAD7_HTML_KEY);
            // A lookup that was in flight is restored here; onPrepareDialog starts a new one when
            // the progress dialog is prepared again.
            trackInfoItem = savedInstanceState.getParcelable(GETTING_TRACK_INFO_KEY);
            if (trackInfoItem != null) {
                hasRetained = true;
            }
            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE_KEY);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM_KEY);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST_KEY);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR_KEY);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST_KEY);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION_KEY);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLLY_KEY, 0);
            statusText = savedInstanceState.getString(STATUS_TEXT_KEY);
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressPending = savedInstanceState.getBoolean(REFRESH_KEY);
            refreshNeeded = savedInstanceState.getBoolean(REFRESH_ACTION_KEY);
            playlistExpandable = savedInstanceState.getBoolean(IS_REFRESHABLE_KEY);
        }
        else {
            hasRetained = false;
        }
        // The intent may name a track to start once the playlist and the service are ready.
        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;
        // A manager job is already running, so none is started; on a fresh start the refresh flags
        // are worked out from the resource arrays, and a running expansion brings back the
        // progress view.
        if (Audio476820_PlaylistManager.isLoadingOrExpanding(this)) {
            if (savedInstanceState==null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio476820_track_types, R.array.Audio476820_track_files);
                refreshNeeded = playlistExpandable;
            }
            if (Audio476820_PlaylistManager.isExpanding(this)) {
                startRefreshing();
            }
        }
        else {
            // No job running: an expandable playlist is loaded from its saved file by the manager,
            // and a fixed playlist is built here from the resource arrays.
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio476820_track_types,
                    R.array.Audio476820_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;
                // On a fresh start the saved playlist may be up to 24 × 60 × 60 × 1000 =
                // 86,400,000 ms old; when track info state was restored, 0 is passed instead.
                loadPlaylist(!showingTrackInfo && !hasRetained ? 24L * 60L * 60L * 1000L : 0L);
            }
            else {
                // The builder takes the tracks from the four resource arrays, with the folder used
                // for asset paths, and the shuffle and repeat modes from preferences.
                Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
                playlistBuilder.folder = "Audio476820/playlist_907292_714185_476820";
                Playlist.PlaylistBuilder resourceBuilder = playlistBuilder.fromResources(this,
                        R.array.Audio476820_track_files,
                        R.array.Audio476820_track_titles,
                        R.array.Audio476820_track_descriptions,
                        R.array.Audio476820_track_types);
                resourceBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.activityClassName = getClass().getName();
                this.playlist = resourceBuilder.build();
                refreshList();
            }
        }
        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdHelper.loadContentAd(this, adLayout);
        Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display!=null) {
            lastRotation = display.getRotation();
        }
        // White asks applyTheme to derive the control colors from the toolbar theme.
        applyTheme(Color.WHITE);
    }

    /**
     * Prepares the managed dialogs. For the track info dialog it fills each section from the
     * stored fields, hiding the heading, divider and text of every empty section. For the progress
     * dialog it starts the lookup that fits the item: HtmlTask for live streams, AssetTask for
     * bundled assets, StreamTask otherwise.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        View fieldView;
        TextView fieldText;
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            // trackInfoView is the layout inflated in onCreateDialog; without it nothing is
            // filled.
            if (showingTrackInfo && (trackInfoView != null)) {
                fieldText = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (fieldText != null) {
                    String title = trackInfoTitle;
                    if ((title != null) && (title.length() > 0)) {
                        fieldText.setText(title);
                    } else {
                        fieldText.setText(getString(R.string.track_has_no_title));
                    }
                }

                // The artist, album, year, stream and description sections below follow one
                // pattern: shown with their text when it is non-empty, gone otherwise.
                fieldView = trackInfoView.findViewById(R.id.artist_heading);
                View lineView = trackInfoView.findViewById(R.id.artist_line);
                fieldText = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                    if (fieldView != null) {
                        fieldView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (fieldText != null) {
                        fieldText.setText(trackInfoArtist);
                        fieldText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (fieldView != null) {
                        fieldView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (fieldText != null) {
                        fieldText.setVisibility(View.GONE);
                    }
                }

                fieldView = trackInfoView.findViewById(R.id.album_heading);
                lineView = trackInfoView.findViewById(R.id.album_line);
                fieldText = (TextView)trackInfoView.findViewById(R.id.album_text);
                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                    if (fieldView != null) {
                        fieldView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (fieldText != null) {
                        fieldText.setText(trackInfoAlbum);
                        fieldText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (fieldView != null) {
                        fieldView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (fieldText != null) {
                        fieldText.setVisibility(View.GONE);
                    }
                }

                fieldView = trackInfoView.findViewById(R.id.year_heading);
                lineView = trackInfoView.findViewById(R.id.year_line);
                fieldText = (TextView)trackInfoView.findViewById(R.id.year_text);
                if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                    if (fieldView != null) {
                        fieldView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (fieldText != null) {
                        fieldText.setText(trackInfoYear);
                        fieldText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (fieldView != null) {
                        fieldView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (fieldText != null) {
                        fieldText.setVisibility(View.GONE);
                    }
                }

                fieldView = trackInfoView.findViewById(R.id.shoutcast_heading);
                lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                fieldText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                    if (fieldView != null) {
                        fieldView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (fieldText != null) {
                        fieldText.setText(trackInfoShoutcast);
                        fieldText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (fieldView != null) {
                        fieldView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (fieldText != null) {
                        fieldText.setVisibility(View.GONE);
                    }
                }

                fieldView = trackInfoView.findViewById(R.id.description_heading);
                lineView = trackInfoView.findViewById(R.id.description_line);
                fieldText = (TextView)trackInfoView.findViewById(R.id.description_text);
                if ((trackInfoDescription != null) &&
                        (trackInfoDescription.length() > 0)) {
                    if (fieldView != null) {
                        fieldView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (fieldText != null) {
                        fieldText.setText(trackInfoDescription);
                        fieldText.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after the dialog has laid out its text;
                        // an earlier scrollTo would be clamped against an empty layout.
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView!=null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else {
                    if (fieldView != null) {
                        fieldView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (fieldText != null) {
                        fieldText.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == DIALOG_GETTING_HTML) {
            // trackInfoItem was set by onContextItemSelected or restored from the bundle.
            final AudioItem item = trackInfoItem;
            if (item != null) {
                if (item.source.isLiveStream()) {
                    // Live streams are fetched as HTML only when the uri differs from lastFailedUrl.
                    // Otherwise the dialog opens with no stream data.
                    if (isDifferentFromLast(item.uri)) {
                        trackInfoItem = item;
                        TrackInfoCallback htmlHandler = new TrackInfoCallback() {
                            @Override
                            public final void onInfoLoaded(final TrackInfo trackInfo) {
                                // A null result records the uri as failed, so the next request for
                                // this stream skips the HTML fetch and opens the dialog without
                                // stream data.
                                if (trackInfo == null) {
                                    lastFailedUrl = item.uri;
                                }
                                showTrackInfo(item, trackInfo);
                            }
                        };
                        // The task is kept in trackInfoTask so the progress dialog's cancel and
                        // onDestroy can stop it.
                        HtmlTask htmlTask = new HtmlTask(htmlHandler);
                        trackInfoTask = htmlTask;
                        htmlTask.execute(new String[]{item.uri});
                        return;
                    }
                    showTrackInfo(item, TrackInfo.empty());
                    return;
                }
                // Assets and other files share one callback, which hands the result to
                // Audio476820TrackInfoCallback along with this activity and the item.
                trackInfoItem = item;
                TrackInfoCallback fileHandler = new TrackInfoCallback() {
                    @Override
                    public final void onInfoLoaded(final TrackInfo trackInfo) {
                        new Audio476820TrackInfoCallback(Audio476820.this, item).onInfoLoaded(trackInfo);
                    }
                };
                // An asset path is prefixed with the playlist folder when there is one; for
                // example folder "music" and uri "a.mp3" open "music/a.mp3".
                if (item.isAsset()) {
                    AssetTask assetTask = new AssetTask(fileHandler);
                    trackInfoTask = assetTask;
                    try {
                        String path = item.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        String fullPath = (folder != null) && !"".equals(folder) ?
                                folder + "/" + path : path;
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(fullPath)});
                    }
                    catch (IOException e) {
                        // If the asset cannot be opened, the task is dropped and the dialog opens
                        // with only the title and description, so the user still gets a result.
                        e.printStackTrace();
                        trackInfoTask = null;
                        trackInfoItem = null;
                        if (handler!=null) {
                            handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    removeDialog(DIALOG_GETTING_HTML);
                                    trackInfoTitle = item.title;
                                    trackInfoArtist = "";
                                    trackInfoAlbum = "";
                                    trackInfoYear = "";
                                    trackInfoShoutcast = "";
                                    trackInfoDescription = item.description;
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(DIALOG_TRACK_INFO);
                                }
                            });
                        }
                    }
                    return;
                }
                // Any other item is read as a stream from its uri.
                StreamTask streamTask = new StreamTask(fileHandler);
                trackInfoTask = streamTask;
                streamTask.execute(new String[]{item.uri});
                return;
            }
            // No item to look up, so the progress dialog is removed in a posted step that runs
            // after showDialog has finished showing it.
            if (handler!=null) {
                handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        removeDialog(DIALOG_GETTING_HTML);
                    }
                });
            }
        }
    }

    /**
     * Marks that the activity is being recreated for a configuration change; onPause clears the
     * flag again.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the dialog fields, the pending lookup, the last failed uri, the refresh flags and the
     * title text for onCreate to restore.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        int positionY;
        super.onSaveInstanceState(outState);
        // The pending item is saved only when there is one, so a restored null means no lookup is
        // outstanding.
        if (trackInfoItem != null) {
            outState.putParcelable(GETTING_TRACK_INFO_KEY, trackInfoItem);
        }
        outState.putString(LAST_BAD7_HTML_KEY, lastFailedUrl);
        outState.putBoolean(SHOWING_TRACK_INFO_KEY, showingTrackInfo);
        // The scroll offset is read from the live view only while the dialog shows; otherwise it
        // is not saved and onCreate falls back to 0.
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView!=null) {
                    positionY = scrollView.getScrollY();
                    trackInfoScrollY = positionY;
                    outState.putInt(TRACK_INFO_SCROLLY_KEY, positionY);
                }
            }
        }
        outState.putString(TRACK_INFO_TITLE_KEY, trackInfoTitle);
        outState.putString(TRACK_INFO_ALBUM_KEY, trackInfoAlbum);
        outState.putString(TRACK_INFO_ARTIST_KEY, trackInfoArtist);
        outState.putString(TRACK_INFO_YEAR_KEY, trackInfoYear);
        outState.putString(TRACK_INFO_SHOUTCAST_KEY, trackInfoShoutcast);
        outState.putString(TRACK_INFO_DESCRIPTION_KEY, trackInfoDescription);
        outState.putBoolean(REFRESH_KEY, progressPending);
        outState.putBoolean(REFRESH_ACTION_KEY, refreshNeeded);
        outState.putBoolean(IS_REFRESHABLE_KEY, playlistExpandable);
        outState.putString(STATUS_TEXT_KEY, statusText);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdHelper.loadContentAd(this, adLayout);
    }

    /**
     * Cancels any lookup still running and drops the service reference before the activity goes
     * away.
     */
    @Override
    protected void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Builds the managed dialogs. The track info view is inflated here and kept in trackInfoView
     * for onPrepareDialog and onSaveInstanceState. The progress dialog's cancel also stops the
     * lookup.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        ProgressDialog dialog;
        switch (id) {
        case DIALOG_TRACK_INFO:
            LayoutInflater inflater = LayoutInflater.from(this);
            // The inflated view is stored in a field because onPrepareDialog fills it each time
            // the dialog is shown.
            trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
            android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
            builder.setTitle(R.string.track_info_dialog_title);
            builder.setView(trackInfoView);
            // Closing with OK or cancelling clears showingTrackInfo, so the dialog is not saved as
            // open.
            DialogInterface.OnClickListener listenerOK = new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface dialog, int which) {
                    showingTrackInfo = false;
                }
            };
            builder.setPositiveButton(android.R.string.ok, listenerOK);
            DialogInterface.OnCancelListener listenerCancel = new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(DialogInterface dialog) {
                    showingTrackInfo = false;
                }
            };
            builder.setOnCancelListener(listenerCancel);
            return builder.create();
        case DIALOG_GETTING_HTML:
            dialog = new ProgressDialog(this);
            dialog.setMessage(getString(R.string.getting_track_info));
            dialog.setIndeterminate(true);
            // Cancelling the progress dialog stops the lookup and clears the pending item, so a
            // restart does not launch it again.
            DialogInterface.OnCancelListener listenerCancel2 = new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(DialogInterface dialog) {
                    if (trackInfoTask != null) {
                        trackInfoTask.cancel(true);
                        trackInfoTask = null;
                        trackInfoItem = null;
                        removeDialog(DIALOG_GETTING_HTML);
                    }
                }
            };
            dialog.setOnCancelListener(listenerCancel2);
            return dialog;
        }
        return super.onCreateDialog(id);
    }

    /**
     * Checks the shuffle and repeat radio items that match the stored modes each time the menu is
     * about to show.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        SubMenu subMenu;
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem!=null) {
            subMenu = menuItem.getSubMenu();
            if (subMenu!=null) {
                // SEQUENTIAL checks the "off" item; any other shuffle mode checks "on".
                MenuItem modeItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (modeItem!=null) {
                    modeItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem!=null) {
            subMenu = repeatItem.getSubMenu();
            if (subMenu!=null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int repeatId = R.id.repeat_mode_off;
                switch (mode) {
                case ONE_TRACK:
                    repeatId = R.id.repeat_mode_single;
                    break;
                case ALL_TRACKS:
                    repeatId = R.id.repeat_mode_all;
                    break;
                default:
                    break;
                }
                MenuItem modeItem = subMenu.findItem(repeatId);
                if (modeItem!=null) {
                    modeItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Inflates the options menu. The share item is always shown as an action, or removed when
     * share is hidden. The refresh item is kept only when a refresh is possible.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuItem shareItem;
        MenuInflater inflater = getMenuInflater();
        // get menu resource and then inflate it
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareVisible) {
            shareItem = menu.findItem(R.id.share);
            if (shareItem!=null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem!=null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }

        else {
            menu.removeItem(R.id.share);
        }
        // When a refresh was asked for before the menu existed, its progress view starts now that
        // the item is there.
        if (refreshNeeded) {
            this.refreshItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                startRefreshing();
            }
        }

        else {
            this.refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        // Uses the base class overload that also takes the inflater and a flag.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Handles the options menu. Items that set ok to false go on to the superclass after being
     * handled, and unknown items go there directly.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ok = true;
        switch (item.getItemId()) {
        case   R.id.refresh:
            // The list position and player state are saved before the manager replaces the
            // playlist.
            savePlaylistState();
            expandPlaylist();
            getEventKey();
            getActivityTitleForAnalytics();
            break;
        case   R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track,
                  Toast.LENGTH_LONG).show();
            break;
        // Shuffle items leave ok false, so the superclass also receives them after the mode is
        // set.
        case   R.id.shuffle_mode_off:
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            ok = false;
            break;
        case   R.id.shuffle_mode_on:
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            ok = false;
            break;
        case   R.id.repeat_mode_off:
            if (playlist!=null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
            }
            else {
                ok = false;
            }
            break;
        case   R.id.repeat_mode_single:
            if (playlist!=null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
            }
            else {
                ok = false;
            }
            break;
        case   R.id.repeat_mode_all:
            if (playlist!=null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
            }
            else {
                ok = false;
            }
            break;
        case   R.id.share:
            String label = "";
            // While the service has a prepared track, the label comes from its now-playing text,
            // with the uri added for web urls. Otherwise the label comes from the playlist's
            // current item through buildTrackLabel.
            if ((audioService!=null) && audioService.isPrepared()) {
                String nowPlaying = audioService.getNowPlayingText();
                if ((nowPlaying!=null) && (nowPlaying.length()>0) &&
                        !nowPlaying.equals(getString(R.string.no_track))) {
                    label = getString(R.string.listening_to, nowPlaying);
                }
                AudioItem currentItem = audioService.getCurrentItem();
                if ((currentItem!=null) && currentItem.isWebUrl()) {
                    if (label.length()>0) {
                        label += " ";
                    }
                    label += currentItem.uri;
                }
            }

            else if ((playlist!=null) &&
                     (playlist.getCurrentIndex()!=-1)) {
                // The current index is checked first, so getCurrentItem is asked only when a track
                // is selected.
                label = buildTrackLabel(playlist.getCurrentItem());
            }
            // An empty label falls back to the listening_to text with the app name.
            String shareText = (label.length()==0) ?
                  getString(R.string.listening_to,
                        AppInfo.getAppName(this, accentColor)) :
                  label;
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, shareText);
            startActivity(intent);
            break;
        case   R.id.stop:
            if (audioService!=null) {
                Intent intent1 = new Intent(audioService.getStopAction(), null,
                       this, audioService.getClass());
                startService(intent1);
            }
            break;
        default:
            ok = false;
            break;
        }
        return (ok) ? true : super.onOptionsItemSelected(item);
    }

    /**
     * The list position and player state are saved on every pause.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaylistState();
        retainingConfig = false;
    }

    /**
     * The item id is the track index and the group id is the action, mirroring
     * onCreateTrackContextMenu. Groups that are not handled fall through to super. The ringtone,
     * notification and alarm actions first need write-settings access, which is asked for through
     * the system screen on API 23 and above, and then storage permission.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id holds the track index and the group id holds the action, as set in
        // onCreateTrackContextMenu; an id of -1 goes straight to the superclass.
        int index = item.getItemId();
        if (index!=-1) {
            Intent intent = null;
            int mode = item.getGroupId();
            // Track info: stores the item and opens the progress dialog; onPrepareDialog starts
            // the lookup.
            if (mode==CONTEXT_MENU_TRACK_INFO) {
                if (playlist!=null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem!=null) {
                        audioItem.source.isLiveStream();
                        trackInfoItem = audioItem;
                        showDialog(DIALOG_GETTING_HTML);
                    }
                }
            }
            else if (mode==CONTEXT_MENU_SET_AS_RINGTONE) {
                // Write-settings access comes first; once it is granted, the storage permission
                // step runs and then the sound is set.
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        requestStoragePermission(CONTEXT_MENU_SET_AS_RINGTONE, index);
                    }
                    else {
                        requestWriteSettings(CONTEXT_MENU_SET_AS_RINGTONE, index);
                    }
                }
            }
            else if (mode==CONTEXT_MENU_SET_AS_NOTIFICATION_SOUND) {
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        requestStoragePermission(CONTEXT_MENU_SET_AS_NOTIFICATION_SOUND, index);
                    }
                    else {
                        requestWriteSettings(CONTEXT_MENU_SET_AS_NOTIFICATION_SOUND, index);
                    }
                }
            }
            else if (mode==CONTEXT_MENU_SET_AS_ALARM_SOUND) {
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        requestStoragePermission(CONTEXT_MENU_SET_AS_ALARM_SOUND, index);
                    }
                    else {
                        requestWriteSettings(CONTEXT_MENU_SET_AS_ALARM_SOUND, index);
                    }
                }
            }
            else if (mode==CONTEXT_MENU_SHARE) {
                // Shares the tapped track's label as plain text through the system chooser; errors
                // are shown as toasts.
                if (shareAllowed) {
                    AudioItem item2;
                    if (playlist!=null) {
                        item2 = playlist.getItem(index);
                        if (item2!=null) {
                            String label = buildTrackLabel(item2);
                            String shareText = (label.length()==0)? getString(R.string.listening_to, AppInfo.getAppName(this, accentColor)): label;
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, shareText);
                        }
                        else {
                            Toast.makeText(this,
                                    R.string.error_could_not_get_selected_item,
                                         Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
            }
            else if (mode==11) {
                // download the track and play it once it is cached
                if (playlist!=null) {
                    AudioItem item2 = playlist.getItem(index);
                    if ((item2 != null) && item2.isDownloadable() &&
                            !item2.source.isLiveStream()) {
                        // Each PendingIntent gets its own request code from IdGenerator, because
                        // the system reuses a PendingIntent whose request code and intent match an
                        // existing one, which would lose the extras set here.
                        int requestCode = IdGenerator.next();
                        Playlist list = playlist;
                        String title = item2.title;
                        Intent playIntent = new Intent("com.ixvelia.suaraheromobilelegend.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("com.ixvelia.suaraheromobilelegend.extra.TRACK_INDEX", index);
                        playIntent.putExtra("com.ixvelia.suaraheromobilelegend.extra.PLAYER_TYPE", 0);
                        if (list != null) {
                            playIntent.putExtra("com.ixvelia.suaraheromobilelegend.extra.PLAYLIST_ID", list.id);
                        }
                        playIntent.putExtra("com.ixvelia.suaraheromobilelegend.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio476820_PlaylistManager.getPrefix());
                        if ((title != null) && !title.isEmpty()) {
                            playIntent.putExtra("com.ixvelia.suaraheromobilelegend.extra.TITLE", title);
                        }
                        // The play intent carries a second PendingIntent that wraps the manager's
                        // load intent for the playlist file.
                        Intent loadIntent = Audio476820_PlaylistManager.createLoadIntent(this,
                                "Audio476820_playlist.json");
                        playIntent.putExtra("com.ixvelia.suaraheromobilelegend.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        // The download is handed the PendingIntent that plays the track. It goes
                        // through the bound cache service when there is one; otherwise the cache
                        // service is started with a DOWNLOAD intent.
                        PendingIntent pendingIntent =
                               PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (pendingIntent!=null) {
                            if (cacheService!=null) {
                                cacheService.download(item2.uri, false, true, pendingIntent);
                            }

                            else {
                                intent = new Intent("com.example.suaraheromobilelegend.AudioCache.action.DOWNLOAD", null,
                                     getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.example.suaraheromobilelegend.extra.FROM_URI", item2.uri);
                                intent.putExtra("com.example.suaraheromobilelegend.extra.AUTOPLAY", true);
                                intent.putExtra("com.example.suaraheromobilelegend.extra.AUTOPLAY_INTENT",
                                        pendingIntent);
                                startService(intent);
                            }
                            getEventKey();
                            getActivityTitleForAnalytics();
                        }

                        else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                   Toast.LENGTH_LONG).show();
                        }
                    }
                }
            }
            else if (mode==12) {
                // queue the track for download
                if (playlist!=null) {
                    AudioItem item2 = playlist.getItem(index);
                    if ((item2 != null) && item2.isDownloadable() &&
                            !item2.source.isLiveStream()) {
                        if (cacheService!=null) {
                            cacheService.download(item2.uri);
                        }
                        else {
                            intent = new Intent("com.example.suaraheromobilelegend.AudioCache.action.DOWNLOAD", null,
                                 getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.example.suaraheromobilelegend.extra.FROM_URI", item2.uri);
                            intent.putExtra("com.example.suaraheromobilelegend.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
            }
            else if (mode==13) {
                // Cancels a running download of the tapped track; this needs the bound cache
                // service.
                if (playlist!=null) {
                    if (cacheService!=null) {
                        AudioItem item2 = playlist.getItem(index);
                        if (item2 != null) {
                            cacheService.cancelDownload(item2.uri);
                        }
                    }
                }
            }
            else if ((mode == 14) || (mode == 15)) {
                // Two groups that both play the tapped track.
                playTrack(index);
                getEventKey();
                getActivityTitleForAnalytics();
            }
            else if (mode==16) {
                // Pause and stop act only on the track the service is playing from this playlist,
                // so these entries cannot stop other playback.
                if ((audioService!=null) && (playlist!=null) &&
                        playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                    audioService.errorCount = 0;
                    audioService.setAutoResume(false);
                    intent = new Intent(audioService.getPauseAction(), null,
                           this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (mode==17) {
                if ((audioService!=null) && (playlist!=null) &&
                        playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                    audioService.errorCount = 0;
                    audioService.setAutoResume(false);
                    intent = new Intent(audioService.getStopAction(), null,
                           this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (mode==18) {
                // Restart: for the playing track the service seeks to 0 and the stored progress is
                // reset; for another track only the stored progress is reset. The list is redrawn
                // only when something was reset.
                if ((audioService!=null) && (playlist!=null)) {
                    boolean ok = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
                             playlist.isCurrentIndex(index)) {
                        audioService.errorCount = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
                        if (cacheService!=null) {
                            cacheService.setProgress(playlist.getUri(index), 0);
                        }
                        ok = true;
                    }

                    else if (cacheService!=null) {
                        // Uses the bound cache service; with no cache service nothing happens for
                        // a track that is not playing.
                        cacheService.setProgress(playlist.getUri(index), 0);
                        ok = true;
                    }
                    if (ok) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter!=null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
            else if (mode==19) {
                if (playlist!=null) {
                    AudioItem item2 = playlist.getItem(index);
                    if (item2!=null) {
                        if (cacheService!=null) {
                            cacheService.deleteCache(item2.uri);
                        }
                        else {
                            intent = new Intent("com.example.suaraheromobilelegend.AudioCache.action.DELETE",
                                 null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.example.suaraheromobilelegend.extra.FROM_URI", item2.uri);
                            startService(intent);
                        }
                    }
                }
            }

            else {
                return super.onContextItemSelected(item);
            }
            // Every handled group reports true, even when a null check meant nothing was done.
            return true;
        }
        // Ids of -1 are passed on to the superclass.
        return super.onContextItemSelected(item);
    }

    /**
     * Handles the playlist manager's broadcasts. A loaded or expanded playlist replaces the
     * current one and keeps the stored shuffle and repeat modes. It is then synced with the
     * service, shown in the list and, after a load, saved again. A failed load triggers an
     * expansion, and an expansion error stops the refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean refresh;
            // Loaded from the saved file.
            if ("com.example.suaraheromobilelegend.Audio476820.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                refresh = true;
                // The service takes the new list only if it is bound and has no playlist or the
                // same one, so playback of another playlist is not replaced.
                if ((audioService==null) || ((audioService.getPlaylist()!=null) &&
                        !audioService.getPlaylist().isSamePlaylist(playlist))) {
                    refresh = false;
                }
                // The modes are read from preferences before the playlist changes, and then
                // applied to the new list.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio476820_PlaylistManager.getLoadedPlaylist();
                if (newPlaylist!=null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // The service's current position is copied over before the list is redrawn, so
                    // the playing row stays marked.
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    savePlaylist();
                    // refresh is true only when audioService was non-null above, so these calls
                    // have a service.
                    if (refresh) {
                        audioService.setPlaylist(playlist);
                        audioService.errorCount = 0;
                    }
                    updateControls();
                    if ((audioService!=null) && isPlayingCurrentPlaylist() &&
                            (audioService.getState() == AudioService.State.Paused)) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }
            }

            else if ("com.example.suaraheromobilelegend.Audio476820.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved playlist, so it is rebuilt from the resource arrays.
                expandPlaylist();
            }

            else if ("com.example.suaraheromobilelegend.Audio476820.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same handling as a load, except that the manager saves the playlist itself after
                // expanding, and the spinner stops.
                refresh = true;
                if ((audioService==null) || ((audioService.getPlaylist()!=null) &&
                        !audioService.getPlaylist().isSamePlaylist(playlist))) {
                    refresh = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio476820_PlaylistManager.getLoadedPlaylist();
                if (newPlaylist!=null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (refresh) {
                        audioService.setPlaylist(playlist);
                        audioService.errorCount = 0;
                    }
                }
                // The spinner stops even when the manager returned no playlist.
                stopRefreshing();
            }

            else if ("com.example.suaraheromobilelegend.Audio476820.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }

            else if ("com.example.suaraheromobilelegend.Audio476820.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status must name a PlaylistStatus constant, or valueOf throws; only an
                // expansion error affects this screen.
                String stateText = intent.getStringExtra("com.example.suaraheromobilelegend.PlaylistManager.extra.STATUS");
                if (stateText!=null) {
                    PlaylistStatus state = PlaylistStatus.valueOf(stateText);
                    switch (state) {
                    case ERROR_SAVING:
                    case ERROR_LOADING:
                        break;
                    case ERROR_EXPANDING:
                        stopRefreshing();
                        break;
                    default:
                        break;
                    }
                }
            }
        }
    }

    /**
     * Listens for the ringtone service's success and error broadcasts.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.ixvelia.suaraheromobilelegend.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }

            else if ("com.ixvelia.suaraheromobilelegend.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Asks the manager to rebuild the playlist from the resource arrays and save it afterwards. A
     * playlist built with this screen's folder and modes is placed in the manager's static slot
     * first. The refresh spinner starts at once.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.example.suaraheromobilelegend.Audio476820.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio476820_PlaylistManager.class);
        Playlist.PlaylistBuilder playlistBuilder =
             new Playlist.PlaylistBuilder(this);
        playlistBuilder.folder = "Audio476820/playlist_907292_714185_476820";
        playlistBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        playlistBuilder.shuffleMode = getShuffleMode();
        playlistBuilder.repeatMode = getRepeatMode();
        playlistBuilder.activityClassName = getClass().getName();
        // The manager receives this playlist through its static slot rather than through the
        // intent.
        Audio476820_PlaylistManager.setLoadedPlaylist(playlistBuilder.build());
        intent.putExtra("com.example.suaraheromobilelegend.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio476820_track_files);
        intent.putExtra("com.example.suaraheromobilelegend.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio476820_track_titles);
        intent.putExtra("com.example.suaraheromobilelegend.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio476820_track_descriptions);
        intent.putExtra("com.example.suaraheromobilelegend.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio476820_track_types);
        intent.putExtra("com.example.suaraheromobilelegend.PlaylistManager.extra.FILENAME", "Audio476820_playlist.json");
        // Asks the manager to save the playlist once it is expanded, which is why the expanded
        // handler does not call savePlaylist.
        intent.putExtra("com.example.suaraheromobilelegend.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshing();
    }

    /**
     * Starts the refresh spinner when the menu item exists; otherwise it marks progressPending, so
     * onCreateOptionsMenu can start it later.
     */
    private void startRefreshing() {
        boolean pending;
        if (refreshItem!=null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            pending = false;
        }

        else {
            pending = true;
        }
        progressPending = pending;
    }

    /**
     * Binds the player and cache services and registers the three local receivers, guarding each
     * step so repeated starts do not bind or register twice. It then syncs the controls.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        Intent intent;
        // The START intent only binds; serviceStarting blocks a second bind until the connection
        // arrives.
        if (!serviceBound && !serviceStarting) {
            serviceStarting = true;
            intent = new Intent("com.ixvelia.suaraheromobilelegend.audio.action.START", null,
                  this, AudioService.class);
            intent.putExtra("com.ixvelia.suaraheromobilelegend.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            // Binding triggers cacheConnection, which starts a new CacheSyncTask on each bind.
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        // The receivers go through LocalBroadcastManager, so they get only broadcasts sent inside
        // this app process.
        if (serviceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ixvelia.suaraheromobilelegend.broadcast.STATE_CHANGED");
            filter.addAction("com.ixvelia.suaraheromobilelegend.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.ixvelia.suaraheromobilelegend.broadcast.POSITION_CHANGED");
            filter.addAction("com.ixvelia.suaraheromobilelegend.broadcast.TRACK_CHANGED");
            filter.addAction("com.ixvelia.suaraheromobilelegend.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            serviceReceiver = new AudioServiceReceiver();
            broadcastManager.registerReceiver(serviceReceiver, filter);
        }
        if (ringtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("com.ixvelia.suaraheromobilelegend.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.ixvelia.suaraheromobilelegend.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            broadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
        }
        if (playlistReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter(
                "com.example.suaraheromobilelegend.Audio476820.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.example.suaraheromobilelegend.Audio476820.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.example.suaraheromobilelegend.Audio476820.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.example.suaraheromobilelegend.Audio476820.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.example.suaraheromobilelegend.Audio476820.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            broadcastManager.registerReceiver(playlistReceiver, playlistFilter);
        }
        // Puts the controls in their idle or live state right away; the service callbacks update
        // them again when they arrive.
        updateControls();
    }

    /**
     * Reads the stored shuffle mode name, SEQUENTIAL when none is stored. The playlist, the
     * service and finally SEQUENTIAL are consulted only when no preference file is available.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        SharedPreferences prefs = getPrefs();
        Playlist.ShuffleMode shuffleMode;
        if (prefs!=null) {
            // valueOf throws IllegalArgumentException if the stored name matches no constant.
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE",
                Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        else {
            shuffleMode = null;
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                return playlist.shuffleMode;
            }
            if (audioService != null) {
                return audioService.getShuffleMode();
            }
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    /**
     * Same lookup order as getShuffleMode, for the repeat mode, with OFF as the default.
     */
    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences prefs = getPrefs();
        Playlist.RepeatMode mode;
        if (prefs!=null) {
            mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name()));
        }
        else {
            mode = null;
        }
        if (mode==null) {
            if (playlist!=null) {
                return playlist.repeatMode;
            }
            if (audioService!=null) {
                return audioService.getRepeatMode();
            }
            mode = Playlist.RepeatMode.OFF;
        }
        return mode;
    }

    /**
     * Collapses the refresh action view and clears progressPending, so a menu built later does not
     * restart the spinner.
     */
    private void stopRefreshing() {
        if (refreshItem!=null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        progressPending = false;
    }

    /**
     * Saves the playlist if needed, cancels the cache sync and releases everything onStart set up.
     * The cached seek bar and title views are cleared, so the next updateControls looks them up
     * again.
     */
    @Override
    protected void onStop() {
        super.onStop();
        // Saving is skipped while the manager is already saving or expanding, so two jobs do not
        // write the same file.
        if (playlistExpandable && !Audio476820_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        // cancel(true) ends the sync loop at its next isCancelled check and suppresses its
        // onPostExecute.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // Both flags are cleared so the next onStart binds again.
        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceStarting = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        if (serviceReceiver != null) {
            broadcastManager.unregisterReceiver(serviceReceiver);
            serviceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // Clearing seekBar also stops progressUpdater at its next run, because it checks that
        // field.
        titleView = null;
        seekBar = null;
        stopRefreshing();
    }

    @Override
    protected String getActivityTitleForAnalytics() {
         return getString(R.string.Audio476820_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
         return "Audio";
    }

    /**
     * White means that no toolbar swatch was found, and then the panel background stays as it is;
     * the body text color always goes to applyTheme.
     */
    @Override
    protected void onToolbarSwatchReady(int rgb, int bodyTextRgb) {
        if (rgb != Color.WHITE) {
            toolbarColor = rgb;
            LinearLayout valuePanel = (LinearLayout)findViewById(R.id.music_controls);
            if (valuePanel !=null) {
                valuePanel.setBackgroundColor(toolbarColor);
            }
        }
        applyTheme(bodyTextRgb);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public String[] getParentClassNamesArray() {
         return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isToolbarEnabled() {
         return true;
    }

    /**
     * Asks the shared parentChecker with the "material" key.
     */
    @Override
    protected boolean isParentReachable() {
         return parentChecker.isReachable(this, "material");
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected boolean isDetailActivity() {
         return false;
    }

    /**
     * For an expandable playlist, reloads according to the manager's stored status: an expanded
     * playlist is expanded again, a saved one is loaded if it is at most 86,400,000 ms (24 hours)
     * old.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.onActivityRestart();
            PlaylistStatus playlistStatus = Audio476820_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (playlistStatus == PlaylistStatus.SAVED) {
                loadPlaylist(24L * 60L * 60L * 1000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Called after the system write-settings screen. If access is now granted and a request is
     * parked, the flow continues to the storage permission step; otherwise the parked request is
     * dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode,
            Intent data) {
        if (requestCode==WRITE_SETTINGS_REQUEST) {
            if (canWriteSettings()) {
                // Both parked values must be set; a cleared request, for example after recreation
                // reset the fields to -1, does nothing.
                if ((permissionRequestCode!=-1) && (permissionTrackIndex!=-1)) {
                    requestStoragePermission(permissionRequestCode, permissionTrackIndex);
                }
            }
            else {
                permissionRequestCode = -1;
                permissionTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Sets the sound for the parked track only when the first result is a grant; the request code
     * selects the sound type. Other codes go to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
            String[] permissions, int[] grantResults) {
        switch (requestCode) {
        case CONTEXT_MENU_SET_AS_RINGTONE:
            if ((grantResults.length > 0) &&
                      (grantResults[0]==PackageManager.PERMISSION_GRANTED)) {
                setAsSound(permissionTrackIndex, RingtoneManager.TYPE_RINGTONE);
            }
            break;
        case CONTEXT_MENU_SET_AS_NOTIFICATION_SOUND:
            if ((grantResults.length > 0) &&
                      (grantResults[0]==PackageManager.PERMISSION_GRANTED)) {
                setAsSound(permissionTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;
        case CONTEXT_MENU_SET_AS_ALARM_SOUND:
            if ((grantResults.length > 0) &&
                      (grantResults[0]==PackageManager.PERMISSION_GRANTED)) {
                setAsSound(permissionTrackIndex, RingtoneManager.TYPE_ALARM);
            }
            break;
        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }
        // The parked request is cleared whatever the outcome, so a later result cannot act on a
        // stale track.
        permissionRequestCode = -1;
        permissionTrackIndex = -1;
    }

}
