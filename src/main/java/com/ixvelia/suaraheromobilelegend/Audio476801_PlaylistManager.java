/*
 * Runs playlist work for LOAD, EXPAND and SAVE intents on a background queue, one at a time, and
 * reports each outcome as a local broadcast. The current playlist lives in a static field shared
 * by all callers. LOAD fills it from a file, EXPAND rebuilds it with tracks taken from
 * string-array resources and can then save it, and SAVE writes it out. Every step records a
 * PlaylistStatus both in a volatile field and in private SharedPreferences, so the static helpers
 * can answer status questions without a running instance. A CANCEL intent is handled on the
 * calling thread before it is queued, and it flags the service and the active loader or expander
 * so the worker reports a cancelled state.
 */
package com.ixvelia.suaraheromobilelegend;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio476801_PlaylistManager extends IntentService {
    /**
     * Assigned in onCreate, so it is null until then, and every broadcast depends on it.
     */
    private android.support.v4.content.LocalBroadcastManager broadcastManager;
    /**
     * Set by onStartCommand on the main thread and read by the worker thread, hence volatile.
     * Nothing in this class resets it, so once it is set, later LOAD or EXPAND intents handled by
     * the same instance report a cancelled status.
     */
    private volatile boolean cancelled;
    /**
     * Holds the most recent expander and loader so that onStartCommand and onDestroy can cancel
     * them from another thread.
     */
    private volatile Playlist.PlaylistExpander expander;
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Static, so it outlives any single service instance and is shared with callers through
     * getPlaylist and setPlaylist.
     */
    private static Playlist playlist;
    /**
     * In-memory mirror of the persisted status; broadcastError and the not-loaded broadcast read
     * it for their STATUS extra.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audio476801_PlaylistManager() {
        super("Audio476801_PlaylistManager");
    }

    /**
     * A maximum age of 0 turns off the staleness check, so the file loads however old it is. A
     * LOAD intent without this extra falls back to 86400000.
     */
    static Intent createLoadIntent(Context context, String fileName) {
        Intent intent = new Intent("com.ixvelia.suaraheromobilelegend.Audio476801.PlaylistManager.action.LOAD", null, context, Audio476801_PlaylistManager.class);
        intent.putExtra("com.ixvelia.suaraheromobilelegend.PlaylistManager.extra.FILENAME", fileName);
        intent.putExtra("com.ixvelia.suaraheromobilelegend.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Reads the persisted value, so it reflects the last status committed by any instance.
     * Enum.valueOf throws IllegalArgumentException if the stored string is not a constant name.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences("com.ixvelia.suaraheromobilelegend.Audio476801.PlaylistManager", Context.MODE_PRIVATE);
        return (sharedPreferences == null || !sharedPreferences.contains("STATUS")) ? PlaylistStatus.UNKNOWN : PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    }

    /**
     * Actions and broadcasts use this prefix. Extras use
     * "com.ixvelia.suaraheromobilelegend.PlaylistManager.extra.", which does not contain
     * "Audio476801.".
     */
    public static String getActionPrefix() {
        return "com.ixvelia.suaraheromobilelegend.Audio476801.PlaylistManager.";
    }

    /**
     * The next EXPAND or SAVE acts on whatever playlist is stored here.
     */
    static void setPlaylist(Playlist newPlaylist) {
        playlist = newPlaylist;
    }

    static Playlist getPlaylist() {
        return playlist;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * Each of these helpers re-reads the preferences, so repeated calls can see different statuses
     * while the worker runs.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns null when the playlist is stale, the file is missing or an I/O error occurs. It also
     * returns null if the loader is cancelled, which the caller reports, or failed, which sets
     * ERROR_LOADING.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
        // Stored in the field before loading, so a CANCEL that arrives mid-load can mark it
        // cancelled.
        this.loader = new Playlist.PlaylistLoader();
        if (this.loader == null) {
            return null;
        }
        Playlist loaded = null;
        PlaylistStatus errorStatus;
        try {
            // The clock is read before loading. For example, with the default maximum 86,400,000,
            // now 100,000,000 and timestamp 10,000,000, the age is 90,000,000, which gives STALE
            // and null. A timestamp later than now gives a negative age, which also counts as
            // stale.
            long currentTimeMillis = System.currentTimeMillis();
            this.loader.load(this, fileName);
            if (this.loader.hasFailed()) {
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
            // A cancelled loader leaves the status unchanged here, and onHandleIntent then sets
            // CANCELLED_LOADING.
            if (!this.loader.isCancelled() && !this.loader.hasFailed()) {
                long age = currentTimeMillis - this.loader.timestamp;
                // a non-positive maximum age disables the staleness check
                if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }
                loaded = this.loader.toPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                // AudioService is told before onHandleIntent sends the PLAYLIST_LOADED broadcast.
                AudioService.onPlaylistLoaded(loaded);
            }
            return loaded;
        } catch (FileNotFoundException unused) {
            errorStatus = PlaylistStatus.NOT_FOUND;
        } catch (IOException e) {
            e.printStackTrace();
            errorStatus = PlaylistStatus.ERROR_LOADING;
        }
        setStatus(errorStatus);
        return loaded;
    }

    private void savePlaylist(Playlist playlistToSave, String fileName) {
        // A missing playlist or file name fails before any loader is created, and the error
        // broadcast carries FILENAME only when it is non-null.
        if (playlistToSave == null || fileName == null || "".equals(fileName)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // Kept in the field so a CANCEL can mark it; onDestroy leaves it alone while the status is
        // SAVING.
        this.loader = new Playlist.PlaylistLoader(playlistToSave);
        if (this.loader == null) {
            return;
        }
        try {
            this.loader.save(this, fileName);
            // SAVED is committed before the broadcast, so receivers that call readStatus see it.
            setStatus(PlaylistStatus.SAVED);
            Intent intent = new Intent();
            intent.setAction("com.ixvelia.suaraheromobilelegend.Audio476801.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intent.addCategory("android.intent.category.DEFAULT");
            intent.putExtra("com.ixvelia.suaraheromobilelegend.PlaylistManager.extra.FILENAME", fileName);
            this.broadcastManager.sendBroadcast(intent);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
        }
    }

    private void setStatus(PlaylistStatus playlistStatus) {
        SharedPreferences.Editor edit;
        this.status = playlistStatus;
        SharedPreferences sharedPreferences = getSharedPreferences("com.ixvelia.suaraheromobilelegend.Audio476801.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPreferences == null || (edit = sharedPreferences.edit()) == null) {
            return;
        }
        edit.putString("STATUS", playlistStatus.name());
        // commit writes synchronously, so the status is persisted before any broadcast that
        // follows, unlike apply.
        edit.commit();
    }

    /**
     * The STATUS extra comes from this.status, so callers must call setStatus first, as each
     * caller here does.
     */
    private void broadcastError(String fileName, String playlistId) {
        Intent intent = new Intent();
        intent.setAction("com.ixvelia.suaraheromobilelegend.Audio476801.PlaylistManager.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.ixvelia.suaraheromobilelegend.PlaylistManager.extra.STATUS", this.status.name());
        if (fileName != null) {
            intent.putExtra("com.ixvelia.suaraheromobilelegend.PlaylistManager.extra.FILENAME", fileName);
        }
        if (playlistId != null) {
            intent.putExtra("com.ixvelia.suaraheromobilelegend.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        this.broadcastManager.sendBroadcast(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Broadcasts go only to receivers in this app's process.
        this.broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While the status is SAVING, destruction does not mark the loader cancelled, so an
        // ongoing save is left to finish.
        if (this.status != PlaylistStatus.SAVING && this.loader != null && (this.loader.isLoading() || this.loader.isSaving())) {
            this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (this.expander != null && (this.expander.isPending() || this.expander.isRunning())) {
            this.expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if ("com.ixvelia.suaraheromobilelegend.Audio476801.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String fileName = intent.getStringExtra("com.ixvelia.suaraheromobilelegend.PlaylistManager.extra.FILENAME");
                // The default maximum age applies only when the intent lacks the extra. Intents
                // from createLoadIntent always carry 0.
                long maxAgeMillis = intent.getLongExtra("com.ixvelia.suaraheromobilelegend.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                if (fileName == null || "".equals(fileName)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                    return;
                }
                Playlist loadedPlaylist = loadPlaylist(fileName, maxAgeMillis);
                // Cancellation wins over any result. It covers the CANCEL flag, the loader, and
                // any expander still held from an earlier EXPAND on this instance.
                if (this.cancelled || ((this.loader != null && this.loader.isCancelled()) || (this.expander != null && this.expander.isCancelled()))) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(fileName, null);
                    return;
                }
                if (loadedPlaylist != null) {
                    if (loadedPlaylist != null) {
                        Intent loadedIntent = new Intent();
                        loadedIntent.setAction("com.ixvelia.suaraheromobilelegend.Audio476801.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        loadedIntent.addCategory("android.intent.category.DEFAULT");
                        // The shared playlist is replaced before the broadcast, so receivers
                        // calling getPlaylist get the new one.
                        playlist = loadedPlaylist;
                        loadedIntent.putExtra("com.ixvelia.suaraheromobilelegend.PlaylistManager.extra.FILENAME", fileName);
                        loadedIntent.putExtra("com.ixvelia.suaraheromobilelegend.PlaylistManager.extra.PLAYLIST_ID", loadedPlaylist.id);
                        this.broadcastManager.sendBroadcast(loadedIntent);
                    }
                    return;
                }
                Intent notLoadedIntent = new Intent();
                notLoadedIntent.setAction("com.ixvelia.suaraheromobilelegend.Audio476801.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                notLoadedIntent.addCategory("android.intent.category.DEFAULT");
                // The status lets receivers tell STALE, NOT_FOUND and ERROR_LOADING apart.
                notLoadedIntent.putExtra("com.ixvelia.suaraheromobilelegend.PlaylistManager.extra.STATUS", this.status.name());
                notLoadedIntent.putExtra("com.ixvelia.suaraheromobilelegend.PlaylistManager.extra.FILENAME", fileName);
                this.broadcastManager.sendBroadcast(notLoadedIntent);
                return;
            }
            if ("com.ixvelia.suaraheromobilelegend.Audio476801.PlaylistManager.action.EXPAND".equals(action)) {
                // EXPAND needs a shared playlist; without one it ends at ERROR_EXPANDING with
                // neither a file name nor an id.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist currentPlaylist = playlist;
                if (currentPlaylist != null) {
                    String playlistId = currentPlaylist.id;
                    // Resource ids default to 0, and getStringArray throws
                    // Resources.NotFoundException for an id that is not a string array, so the
                    // intent must carry all four ids.
                    int filesResId = intent.getIntExtra("com.ixvelia.suaraheromobilelegend.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("com.ixvelia.suaraheromobilelegend.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra("com.ixvelia.suaraheromobilelegend.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra("com.ixvelia.suaraheromobilelegend.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String fileName = intent.getStringExtra("com.ixvelia.suaraheromobilelegend.PlaylistManager.extra.FILENAME");
                    // Saving requires the flag and a file name other than the empty string. A null
                    // file name passes this test, and savePlaylist then reports ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(fileName) && intent.getBooleanExtra("com.ixvelia.suaraheromobilelegend.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    Playlist expanded;
                    if (this.cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylist.id);
                        return;
                    } else if (currentPlaylist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            this.expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.playlistName);
                            if (this.expander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                // Copying the folder and formats from the current playlist means
                                // the expanded playlist keeps the same file and text layout.
                                this.expander.folder = currentPlaylist.folder;
                                this.expander.titleFormat = currentPlaylist.titleFormat;
                                this.expander.descriptionFormat = currentPlaylist.descriptionFormat;
                                this.expander.fileFormat = currentPlaylist.fileFormat;
                                expanded = this.expander.addTracks(files, titles, descriptions, trackTypes).build();
                            } else {
                                expanded = null;
                            }
                        } else {
                            expanded = null;
                        }
                    } else {
                        expanded = null;
                    }
                    // A cancel that arrives while the tracks are built overrides any result.
                    if (this.expander != null && this.expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }
                    if (expanded != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the playlist from before the expansion; the static
                        // field is switched to the expanded one just below.
                        AudioService.onPlaylistExpanded(currentPlaylist);
                        if (expanded != null) {
                            Intent expandedIntent = new Intent();
                            expandedIntent.setAction("com.ixvelia.suaraheromobilelegend.Audio476801.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            expandedIntent.addCategory("android.intent.category.DEFAULT");
                            playlist = expanded;
                            expandedIntent.putExtra("com.ixvelia.suaraheromobilelegend.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
                            this.broadcastManager.sendBroadcast(expandedIntent);
                        }
                        if (saveAfterExpanding) {
                            // savePlaylist moves the status past EXPANDED to SAVING, then to SAVED
                            // or ERROR_SAVING, and sends its own broadcast after
                            // PLAYLIST_EXPANDED.
                            savePlaylist(expanded, fileName);
                            return;
                        }
                        return;
                    }
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            if ("com.ixvelia.suaraheromobilelegend.Audio476801.PlaylistManager.action.SAVE".equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever playlist is shared at this moment; a null one gives ERROR_SAVING
                // with an error broadcast.
                savePlaylist(playlist, intent.getStringExtra("com.ixvelia.suaraheromobilelegend.PlaylistManager.extra.FILENAME"));
                return;
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread before the intent is queued, so CANCEL reaches a
        // job the worker is running now rather than waiting behind it.
        if (intent != null && "com.ixvelia.suaraheromobilelegend.Audio476801.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            this.cancelled = true;
            if (this.loader != null) {
                this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (this.expander != null) {
                this.expander.cancel();
            }
            // Stopping the service leads to onDestroy, which cancels any pending or running
            // expander once more.
            stopSelf();
        }
        // The CANCEL intent is still queued, but onHandleIntent matches no action for it and does
        // nothing.
        return super.onStartCommand(intent, flags, startId);
    }
}
