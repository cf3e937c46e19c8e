package com.ixvelia.suaraheromobilelegend;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Background service to manage loading, expanding, and saving playlists.
 */
public class Audio476820_PlaylistManager extends IntentService {

    /**
     * Action which gets sent when a playlist has been successfully loaded
     */
    public static final String ACTION_PLAYLIST_LOADED = "com.example.suaraheromobilelegend.Audio476820.PlaylistManager.broadcast.PLAYLIST_LOADED";


    /**
     * Action which gets sent when a playlist has been successfully saved
     */
    public static final String ACTION_PLAYLIST_SAVED = "com.example.suaraheromobilelegend.Audio476820.PlaylistManager.broadcast.PLAYLIST_SAVED";

    /**
     * Action which gets sent when a playlist has been successfully expanded
     */
    public static final String ACTION_PLAYLIST_EXPANDED =
                                       "com.example.suaraheromobilelegend.Audio476820.PlaylistManager.broadcast.PLAYLIST_EXPANDED";


    /**
     * Action which gets sent there is an error loading, saving, or expanding,
     * which can be determined by getting EXTRA_STATUS from the intent
     */
    public static final String ACTION_PLAYLIST_ERROR =
           "com.example.suaraheromobilelegend.Audio476820.PlaylistManager.broadcast.ERROR";

    /**
     * Action which gets sent when a playlist has NOT been successfully loaded.
     */
    public static final String ACTION_PLAYLIST_NOT_LOADED =
            "com.example.suaraheromobilelegend.Audio476820.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

    /**
     * Action to load a playlist. Pass in filename with EXTRA_FILENAME and
     * the maximum age in milliseconds to load the input file as EXTRA_MAX_AGE_MILLISECS
     */
    private static final String ACTION_LOAD =
            "com.example.suaraheromobilelegend.Audio476820.PlaylistManager.action.LOAD";

    /**
     * Action to expand a playlist.
     */
    private static final String ACTION_EXPAND =
            "com.example.suaraheromobilelegend.Audio476820.PlaylistManager.action.EXPAND";

    /**
     * Action to save a playlist to a file
     */
    private static final String ACTION_SAVE =
            "com.example.suaraheromobilelegend.Audio476820.PlaylistManager.action.SAVE";

    /**
     * Action to cancel a background operation
     */
    private static final String ACTION_CANCEL =
            "com.example.suaraheromobilelegend.Audio476820.PlaylistManager.action.CANCEL";

    /**
     * Extras below are read in onHandleIntent; callers must use the same keys, which carry a
     * different prefix than the actions.
     */
    private static final String EXTRA_FILENAME =
            "com.example.suaraheromobilelegend.PlaylistManager.extra.FILENAME";

    private static final String EXTRA_MAX_AGE_MILLISECS =
            "com.example.suaraheromobilelegend.PlaylistManager.extra.MAX_AGE_MILLISECS";

    private static final String EXTRA_FILES_RES_ID =
            "com.example.suaraheromobilelegend.PlaylistManager.extra.FILES_RES_ID";

    private static final String EXTRA_TITLES_RES_ID =
            "com.example.suaraheromobilelegend.PlaylistManager.extra.TITLES_RES_ID";

    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.example.suaraheromobilelegend.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

    private static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.example.suaraheromobilelegend.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.example.suaraheromobilelegend.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * The status of the last operation
     */
    private static final String EXTRA_STATUS =
            "com.example.suaraheromobilelegend.PlaylistManager.extra.STATUS";

    /**
     * The id of the playlist
     */
    private static final String EXTRA_PLAYLIST_ID =
            "com.example.suaraheromobilelegend.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * The current status
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * The current expander, if in the middle of expanding
     */
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Loader for the current load or save. It is volatile because onStartCommand and onDestroy
     * cancel it from the main thread while onHandleIntent runs on the worker thread.
     */
    private volatile Playlist.PlaylistLoader loader;

    /**
     * True if cancel has been requested with the action ACTION_CANCEL
     */
    private volatile boolean cancelled;

    private LocalBroadcastManager broadcastManager;

    /**
     * The most recently loaded playlist, available for public access
     */
    private static Playlist loadedPlaylist;

    /**
     * IntentService handles one intent at a time on a single worker thread, in arrival order.
     */
    public Audio476820_PlaylistManager() {
        super("Audio476820_PlaylistManager");
    }

    /**
     * Creates an intent to load a saved playlist
     * @param context the invoking activity
     * @param filename the file to load
     * @return the load intent
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio476820_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // 0 means no age limit, because loadPlaylist checks age only when maxAge > 0. Without this
        // extra, onHandleIntent falls back to one day (86400000 ms).
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Loads a playlist
     * @param filename the file to load
     * @param maxAge maximum age of the file in millisecs, or 0 for infinity
     * @return the playlist, if found, fresh enough, and not corrupted
     */
    private Playlist loadPlaylist(String filename, long maxAge) {

        // Stays null on every early return, so the caller treats a missing, stale, failed or
        // unparsed file the same way.
        Playlist playlist = null;

        loader = new Playlist.PlaylistLoader();

        if (null == loader) return playlist;

        try {

            // The time is taken before loading starts, so age is measured from the start of the
            // request. For example, a file modified 2 days earlier gives fileAge of about
            // 172800000, which exceeds a one-day maxAge of 86400000, so it is stale.
            long now = System.currentTimeMillis();

            loader.load(Audio476820_PlaylistManager.this, filename);

            // A loader that reports finished or errored here yields null. A cancel is reported
            // by the caller; a malformed file gives ERROR_LOADING.
            if (loader.isCancelled()) return playlist;

            if (loader.hasFailed()) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                return playlist;
            }

            long fileAge = now - loader.timestamp;

            // A modification time in the future gives a negative age and is treated as stale too.
            if (maxAge > 0) {

                // Check age of the file

                if (fileAge < 0 || fileAge > maxAge) {
                    //Not fresh enough
                    setStatus(PlaylistStatus.STALE);
                    return playlist;
                }
            }


            // Parsing happens only after the age check, so a stale file is never parsed.
            playlist = loader.toPlaylist(Audio476820_PlaylistManager.this);


            setStatus(PlaylistStatus.FRESH);

            // AudioService is notified before the service's own LOADED broadcast in
            // onHandleIntent.
            AudioService.onPlaylistLoaded(playlist);

        } catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return playlist;
    }

    /**
     * Returns the loading manager's most recent status,
     * as stored in the shared preferences.
     * @param context the invoking context
     */
    static PlaylistStatus readStatus(ContextWrapper context) {

        // Returned when the preferences hold no status yet.
        PlaylistStatus currentStatus = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = context.getSharedPreferences(
                "com.example.suaraheromobilelegend.Audio476820.PlaylistManager", MODE_PRIVATE);

        if (null == prefs) return currentStatus;

        if (prefs.contains("STATUS")) {
            // The stored string must match a PlaylistStatus name, because valueOf throws
            // IllegalArgumentException otherwise.
            return PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }

        return currentStatus;

    }

    /**
     * Gets the prefix for action, preference keys, and extra keys
     * @return the prefix
     */
    public static String getPrefix() {
        return "com.example.suaraheromobilelegend.Audio476820.PlaylistManager.";
    }

    /**
     * Sets the playlist
     * @param playlist the playlist
     */
    static void setLoadedPlaylist(Playlist playlist) {

        Audio476820_PlaylistManager.loadedPlaylist = playlist;

    }

    /**
     * Saves a playlist to a file.
     * @param playlist the playlist to save
     * @param filename relative filename
     */
    private void savePlaylist(Playlist playlist, String filename) {

        // A null or empty filename is rejected before any file work, with the status set first so
        // the error broadcast carries ERROR_SAVING.
        if (null == playlist || null == filename || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);

        loader = new Playlist.PlaylistLoader(playlist);

        if (null == loader) return;

        try {
            // Only a completed save reaches SAVED and the SAVED broadcast; an IOException leads to
            // ERROR_SAVING.
            loader.save(Audio476820_PlaylistManager.this, filename);

            setStatus(PlaylistStatus.SAVED);

            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(ACTION_PLAYLIST_SAVED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
            broadcastManager.sendBroadcast(broadcastIntent);

        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }

    }

    /**
     * Sets the status and stores it in shared preferences
     * @param status the new status
     */
    private void setStatus(PlaylistStatus status) {
        // The status is kept both in memory and in shared preferences, so the static is* checks
        // can read it through readStatus without a service instance.
        this.status = status;
        SharedPreferences prefs = getSharedPreferences(
                "com.example.suaraheromobilelegend.Audio476820.PlaylistManager", MODE_PRIVATE);
        if (null == prefs) return;
        SharedPreferences.Editor editor = prefs.edit();
        if (null == editor) return;
        editor.putString("STATUS", status.name());
        // commit writes synchronously, so the stored status is already updated when the broadcast
        // that follows goes out.
        editor.commit();
    }

    /**
     * Broadcasts that an error has occurred
     * @param filename associated filename if any
     * @param playlistId associated save playlistId
     */
    private void broadcastError(String filename, String playlistId) {

        Intent broadcastIntent = new Intent();

        broadcastIntent.setAction(ACTION_PLAYLIST_ERROR);

        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

        // This reads the status field, so every caller must call setStatus before broadcastError.
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());

        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }

        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Gets the currently loaded playlist
     * @return the loaded playlist, or null
     */
    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    /**
     * Checks if a playlist is currently expanding
     * @param context invoking activity
     */
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * Checks if a playlist is currently loading or expanding
     * @param context invoking activity
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus currentStatus = readStatus(context);
        return currentStatus == PlaylistStatus.LOADING ||
               currentStatus == PlaylistStatus.EXPANDING;
    }

    /**
     * Checks if a playlist is currently saving or expanding (and will thus save when done)
     * @param context invoking activity
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus currentStatus = readStatus(context);
        return currentStatus == PlaylistStatus.SAVING ||
               currentStatus == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * onDestroy also runs after the stopSelf in onStartCommand.
     */
    @Override
    public void onDestroy() {
        //alert threads that it's time to cancel
        if (status != PlaylistStatus.SAVING && loader != null &&
                (loader.isLoading() || loader.isSaving())) {

            // A loader is not cancelled while the status is SAVING, so a save in progress can
            // finish.
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;

        }

        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    /**
     * Runs on the worker thread. ACTION_CANCEL is acted on in onStartCommand, because here it
     * would wait behind the work it is meant to stop.
     */
    @Override
    protected void onHandleIntent(Intent intent) {

        if (null == intent) return;

        final String action = intent.getAction();

        if (ACTION_LOAD.equals(action)) {

            setStatus(PlaylistStatus.LOADING);

            final String filename = intent.getStringExtra(EXTRA_FILENAME);

            // Callers that pass no age limit get one day: 24 × 60 × 60 × 1000 = 86400000 ms.
            final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }

            Playlist playlist = loadPlaylist(filename, maxAge);

            //check if the loading manager has been cancelled

            if (cancelled || (loader != null && loader.isCancelled()) ||
                    (expander != null && expander.isCancelled())) {

                setStatus(PlaylistStatus.CANCELLED_LOADING);

                broadcastError(filename, null);

                return;
            }

            if (playlist != null) {

                if (playlist != null) {
                    //notify that the playlist has loaded successfully

                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(ACTION_PLAYLIST_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The static playlist is set before the broadcast, so receivers calling
                    // getLoadedPlaylist see the new one.
                    loadedPlaylist = playlist;
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }

                return;
            }

            // The status is STALE, NOT_FOUND or ERROR_LOADING.
            Intent broadcastIntent = new Intent();

            broadcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);

            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

            broadcastIntent.putExtra(EXTRA_STATUS, status.name());

            broadcastIntent.putExtra(EXTRA_FILENAME, filename);

            broadcastManager.sendBroadcast(broadcastIntent);

        } else if (ACTION_EXPAND.equals(action)) {

            setStatus(PlaylistStatus.EXPANDING);

            Playlist playlist = null;

            // Expanding works only from an already loaded playlist.
            Playlist initialPlaylist = loadedPlaylist;

            if (initialPlaylist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }

            // The id is captured now so the later error broadcasts can name the playlist even if
            // the expansion yields nothing.
            String playlistId = initialPlaylist.id;

            // The resource ids default to 0, and getStringArray throws Resources.NotFoundException
            // for an id that does not exist, so callers must supply all four arrays.
            int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);

            int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);

            int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);

            int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

            String filename = intent.getStringExtra(EXTRA_FILENAME);

            // An empty filename turns off saving. A null filename still passes here, and
            // savePlaylist then rejects it with ERROR_SAVING.
            boolean saveAfterExpanding = !("".equals(filename)) &&
                    intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);


            if (cancelled) {

                setStatus(PlaylistStatus.CANCELLED_EXPANDING);

                broadcastError(null, initialPlaylist.id);

                return;

            } else if (initialPlaylist != null) {

                Resources res = getResources();

                if (res != null) {

                    //build the expanded playlist from the resource arrays

                    expander = new Playlist.PlaylistExpander(initialPlaylist.id, initialPlaylist.playlistName);

                    if (expander != null) {

                        String files[] = res.getStringArray(filesResId);
                        String titles[] = res.getStringArray(titlesResId);
                        String descriptions[] = res.getStringArray(descriptionsResId);
                        String trackTypes[] = res.getStringArray(trackTypesResId);

                        expander.folder = initialPlaylist.folder;

                        expander.titleFormat = initialPlaylist.titleFormat;

                        expander.descriptionFormat = initialPlaylist.descriptionFormat;

                        expander.fileFormat = initialPlaylist.fileFormat;

                        // The expander takes its formats and base directory from the loaded
                        // playlist before the tracks are added.
                        playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                    }
                }
            }

            // Cancellation from onStartCommand can arrive while the expander is building. A built
            // playlist is then discarded, and nothing is saved.
            if (this.expander != null && this.expander.isCancelled()) {

                setStatus(PlaylistStatus.CANCELLED_EXPANDING);

                broadcastError(null, playlistId);

                return;

            }


            if (playlist != null) {

                setStatus(PlaylistStatus.EXPANDED);

                AudioService.onPlaylistExpanded(initialPlaylist);

                if (playlist != null) {
                    //notify that the playlist has expanded successfully
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(ACTION_PLAYLIST_EXPANDED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The expanded playlist replaces the static one before the broadcast and
                    // before any save, so later ACTION_SAVE intents save the expanded list.
                    loadedPlaylist = playlist;
                    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }

                // A save happens only after a successful expansion, and it reuses the same status
                // flow as ACTION_SAVE.
                if (saveAfterExpanding) {
                    savePlaylist(playlist, filename);
                }

                return;
            }

            setStatus(PlaylistStatus.ERROR_EXPANDING);

            broadcastError(null, playlistId);

        } else if (ACTION_SAVE.equals(action)) {

            setStatus(PlaylistStatus.SAVING);

            savePlaylist(loadedPlaylist, intent.getStringExtra(EXTRA_FILENAME));

        } else if (ACTION_CANCEL.equals(action)) {
            // cancellation is handled in onStartCommand

        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (null != intent) {

            if (ACTION_CANCEL.equals(intent.getAction())) {
                // This flag is set on the main thread and read by the worker thread, so it must
                // stay volatile.
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // stopSelf ends up in onDestroy, which repeats the cancellation of any active
                // loader or expander.
                stopSelf();
            }
        }

        // The cancel intent is still passed on and queued, and onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }
}
