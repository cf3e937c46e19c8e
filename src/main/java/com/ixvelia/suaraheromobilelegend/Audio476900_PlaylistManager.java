/*
 * Runs playlist load, expand, save and cancel requests as an IntentService: each request is
 * handled on one worker thread in arrival order, and each outcome is reported as a local
 * broadcast. Load reads a saved playlist and keeps it in a static field only if it is fresh
 * enough. Expand builds a larger playlist from that stored one plus string-array resources. Save
 * writes the stored playlist out. Every step also writes its status to shared preferences, so
 * other components can poll it with readStatus. Cancel requests are caught in onStartCommand on
 * the main thread, and the worker checks them after a load or expand.
 */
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

public class Audio476900_PlaylistManager extends IntentService {

    /**
     * These fields are written by onStartCommand and onDestroy on the main thread and read by the
     * worker thread, so they are volatile for cross-thread visibility.
     */
    private volatile Playlist.PlaylistExpander expander;
    private volatile Playlist.PlaylistLoader loader;
    private volatile boolean cancelled;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Shared by all requests and by the static accessors. Expand and save read it, so a load (or
     * setCurrentPlaylist) must come first.
     */
    private static Playlist currentPlaylist;

    /**
     * Set in onCreate, which runs before any intent is delivered, so every handler can rely on it.
     */
    private LocalBroadcastManager broadcaster;

    private static final String PREFIX = "com.ixvelia.suaraheromobilelegend.Audio476900.PlaylistManager.";

    // Shared preferences file name: the prefix without the trailing dot
    private static final String PREFS_NAME = "com.ixvelia.suaraheromobilelegend.Audio476900.PlaylistManager";

    // Extras use their own prefix, without the "Audio476900" segment
    private static final String EXTRA_PREFIX = "com.ixvelia.suaraheromobilelegend.PlaylistManager.extra.";

    /**
     * Broadcast actions sent through LocalBroadcastManager, so only receivers in this app process
     * get them.
     */
    public static final String PLAYLIST_LOADED = PREFIX + "broadcast.PLAYLIST_LOADED";

    public static final String PLAYLIST_NOT_LOADED = PREFIX
            + "broadcast.PLAYLIST_NOT_LOADED";

    public static final String PLAYLIST_SAVED = PREFIX + "broadcast.PLAYLIST_SAVED";

    public static final String PLAYLIST_EXPANDED = PREFIX
            + "broadcast.PLAYLIST_EXPANDED";

    public static final String ERROR = PREFIX + "broadcast.ERROR";

    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";

    public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";

    public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";

    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX
            + "TRACK_TYPES_RES_ID";

    public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";

    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX
            + "DESCRIPTIONS_RES_ID";

    public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX
            + "MAX_AGE_MILLISECS";

    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX
            + "SAVE_AFTER_EXPANDING";

    public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";

    /**
     * Action names are private, so outside callers cannot name them directly; createLoadIntent
     * builds the load request.
     */
    private static final String ACTION_LOAD = PREFIX + "action.LOAD";

    private static final String ACTION_SAVE = PREFIX + "action.SAVE";

    private static final String ACTION_EXPAND = PREFIX + "action.EXPAND";

    private static final String ACTION_CANCEL = PREFIX + "action.CANCEL";

    private static final String PREF_STATUS = "STATUS";

    static Intent createLoadIntent(Context context, String filename) {
        Intent i = new Intent(Audio476900_PlaylistManager.ACTION_LOAD, null, context,
                Audio476900_PlaylistManager.class);
        i.putExtra(Audio476900_PlaylistManager.EXTRA_FILENAME, filename);

        // A max age of 0 makes loadPlaylist accept a playlist of any age.
        i.putExtra(Audio476900_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
        return i;
    }

    public Audio476900_PlaylistManager() {
        super(Audio476900_PlaylistManager.class.getSimpleName());
    }

    /**
     * Dispatches on the action string; an intent with no known action, or a null intent, does
     * nothing. The order of status update then broadcast matters, because broadcastError copies
     * the current status into the broadcast.
     */
    @Override
    protected void onHandleIntent(Intent inputIntent) {
        if (inputIntent != null) {
            final String action = inputIntent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = inputIntent.getStringExtra(EXTRA_FILENAME);
                // Without the extra the limit is one day: 24 × 60 × 60 × 1000 = 86400000 ms.
                final long maxAge = inputIntent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        86400000L);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {

                    // A cancel during the load can mark the service flag, the loader or the
                    // expander, so all three are checked before any result is reported.
                    Playlist playlist = loadPlaylist(filename, maxAge);
                    if (cancelled || (loader != null && loader.isCancelled())
                            || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        if (playlist != null) {

                            if (playlist != null) {

                                // The new playlist is stored before the broadcast goes out, so a
                                // receiver that calls getCurrentPlaylist sees it.
                                final Intent i = new Intent();
                                i.setAction(PLAYLIST_LOADED);
                                i.addCategory(Intent.CATEGORY_DEFAULT);
                                currentPlaylist = playlist;
                                i.putExtra(EXTRA_FILENAME, filename);
                                i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                broadcaster.sendBroadcast(i);
                            }
                        } else {
                            // The status extra tells receivers why nothing was loaded;
                            // loadPlaylist has already set it, for example to STALE or NOT_FOUND.
                            final Intent i = new Intent();
                            i.setAction(PLAYLIST_NOT_LOADED);
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            i.putExtra(EXTRA_STATUS, status.name());
                            i.putExtra(EXTRA_FILENAME, filename);
                            broadcaster.sendBroadcast(i);
                        }
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Takes a local copy so the whole expand works on one master even if
                // setCurrentPlaylist replaces the static field meanwhile.
                final Playlist masterPlaylist = currentPlaylist;
                if (masterPlaylist != null) {
                    final String masterPlaylistId = masterPlaylist.id;

                    final int filenamesId = inputIntent.getIntExtra(EXTRA_FILES_RES_ID,
                            0);

                    final int trackTypesId = inputIntent.getIntExtra(
                            EXTRA_TRACK_TYPES_RES_ID, 0);

                    final int titlesId = inputIntent.getIntExtra(EXTRA_TITLES_RES_ID,
                            0);

                    final int descriptionsId = inputIntent.getIntExtra(
                            EXTRA_DESCRIPTIONS_RES_ID, 0);

                    final String filename = inputIntent.getStringExtra(EXTRA_FILENAME);

                    // An empty filename turns saving off. A null filename still passes this test,
                    // and savePlaylist then reports ERROR_SAVING.
                    final boolean saveNeeded = !"".equals(filename)
                            && inputIntent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,
                                    false);

                    Playlist playlist = null;

                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, masterPlaylist.id);
                        return;
                    } else if (masterPlaylist != null) {
                        Resources res = this.getResources();
                        if (res != null) {
                            expander = new Playlist.PlaylistExpander(masterPlaylist.id,
                                    masterPlaylist.playlistName);
                            if (expander != null) {
                                String[] filenamesFromRes = res
                                        .getStringArray(filenamesId);
                                String[] titlesFromRes = res.getStringArray(titlesId);
                                String[] descriptionsFromRes = res
                                        .getStringArray(descriptionsId);
                                String[] trackTypesFromRes = res
                                        .getStringArray(trackTypesId);

                                // The master's folder and format settings are copied onto the
                                // expander before tracks are added, so build sees them.
                                expander.folder = masterPlaylist.folder;
                                expander.titleFormat = masterPlaylist.titleFormat;
                                expander.descriptionFormat = masterPlaylist.descriptionFormat;
                                expander.fileFormat = masterPlaylist.fileFormat;

                                // The four resource arrays are passed in parallel, in the same
                                // order as read above.
                                playlist = expander
                                        .addTracks(filenamesFromRes, titlesFromRes,
                                                descriptionsFromRes, trackTypesFromRes)
                                        .build();
                            }
                        }
                    }

                    // A cancel that arrives while the expander is running is reported as
                    // CANCELLED_EXPANDING, not as an error, even if a playlist was built.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, masterPlaylistId);
                    } else {
                        if (playlist != null) {
                            setStatus(PlaylistStatus.EXPANDED);

                            // The audio service is told about the master playlist before
                            // currentPlaylist is replaced by the expanded one.
                            AudioService.onPlaylistExpanded(masterPlaylist);

                            if (playlist != null) {

                                final Intent i = new Intent();
                                i.setAction(PLAYLIST_EXPANDED);
                                i.addCategory(Intent.CATEGORY_DEFAULT);

                                currentPlaylist = playlist;
                                i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                broadcaster.sendBroadcast(i);
                            }

                            // Saving happens after the PLAYLIST_EXPANDED broadcast, so receivers
                            // hear about the expansion before the save result.
                            if (saveNeeded) {

                                savePlaylist(playlist, filename);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, masterPlaylistId);
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);

                final String filename = inputIntent.getStringExtra(EXTRA_FILENAME);
                // Saves whatever playlist is stored at the time this request runs. If none is
                // stored, savePlaylist reports ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Runs on the main thread, so a cancel takes effect while the worker is still busy with an
     * earlier intent.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // The flag, the loader state and the expander are all marked, matching the three
                // checks the worker makes.
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }

                stopSelf();
            }
        }
        // The cancel intent still goes to super, so it is queued like any other; onHandleIntent
        // then ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Cancels a loader that is still loading or saving, unless the status is SAVING, so a save in
     * progress is left to finish.
     */
    @Override
    public void onDestroy() {
        if (status != PlaylistStatus.SAVING && loader != null
                && (loader.isLoading() || loader.isSaving())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;
        // Replaces any earlier loader, so a cancel from onStartCommand reaches the loader now in
        // use.
        loader = new Playlist.PlaylistLoader();

        if (loader != null) {
            try {
                // The time is taken before the load, so age is measured from when loading started,
                // not from when it finished.
                long now = System.currentTimeMillis();
                loader.load(this, filename);

                if (loader.isCancelled() || loader.hasFailed()) {
                    // nothing loaded, return null; a cancel is reported by the caller
                    if (loader.hasFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                } else {
                    long age = now - loader.timestamp;

                    // Stale means older than maxAge, or a saved timestamp in the future (negative
                    // age). With maxAge = 1000 and an age of 1500 ms, the result is STALE and null
                    // is returned. If maxAge <= 0, any age is accepted.
                    if (maxAge > 0 && (age < 0 || age > maxAge)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loader.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);

                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException is caught before IOException because it is a subclass, so
                // a missing file gets NOT_FOUND and not ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // Success returns early. A null playlist, a null or empty filename, or an IOException from
        // save all fall through to the ERROR_SAVING report below.
        if (playlist != null && filename != null && !"".equals(filename)) {

            setStatus(PlaylistStatus.SAVING);
            // The loader is kept in the field so that onDestroy and a cancel can see it while the
            // save runs.
            loader = new Playlist.PlaylistLoader(playlist);

            if (loader == null) {
                return;
            } else {
                try {
                    loader.save(this, filename);

                    setStatus(PlaylistStatus.SAVED);

                    Intent i = new Intent();
                    i.setAction(PLAYLIST_SAVED);
                    i.addCategory(Intent.CATEGORY_DEFAULT);

                    i.putExtra(EXTRA_FILENAME, filename);
                    broadcaster.sendBroadcast(i);
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Keeps the in-memory status for broadcasts and mirrors it to shared preferences for
     * readStatus.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        {
            SharedPreferences prefs = this.getSharedPreferences(PREFS_NAME,
                    Context.MODE_PRIVATE);
            if (prefs != null) {

                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {

                    editor.putString(PREF_STATUS, newStatus.name());
                    // commit writes synchronously, so the stored status is in place before the
                    // caller sends its broadcast.
                    editor.commit();
                }
            }
        }
    }

    /**
     * Filename and playlist id are added only when known; the status extra is always present, so
     * setStatus must run first.
     */
    private void broadcastError(String filename, String playlistId) {
        final Intent i = new Intent();
        i.setAction(ERROR);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            i.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(i);
    }

    /**
     * Returns UNKNOWN when no status has been stored yet. Stored values come only from setStatus
     * as enum names, so valueOf maps them back.
     */
    static PlaylistStatus readStatus(ContextWrapper cw) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = cw.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREF_STATUS)) {
            result = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS,
                    PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }

    /**
     * Helpers built on readStatus let other components check what the worker is doing without
     * binding to the service.
     */
    static boolean isLoadingOrExpanding(ContextWrapper cw) {
        PlaylistStatus status = readStatus(cw);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper cw) {
        PlaylistStatus status = readStatus(cw);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper cw) {
        return readStatus(cw) == PlaylistStatus.EXPANDING;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Lets other code install a playlist directly, so an expand or save can run without a prior
     * load.
     */
    static void setCurrentPlaylist(Playlist p) {
        currentPlaylist = p;
    }

    public static String getPrefix() {
        return PREFIX;
    }
}
