/*
 * Keeps an in-memory map of cached audio files, keyed by source URI, for whichever cache file is
 * current, and hands downloading, loading, saving and per-file updates to other services through
 * intents. Their results come back as local broadcasts to four inner receivers, which are
 * registered in onCreate and unregistered in onDestroy. Those receivers update item states,
 * re-broadcast events under AudioCache actions and call downloadFinished. Each download call
 * raises activeDownloads and puts the service in the foreground, and the matching result lowers
 * the count again. lastChangeTime and lastSaveTime decide whether the current map still needs
 * saving. A static registry holds maps by file name, and the saver is given only a file name.
 */
package com.ixvelia.suaraheromobilelegend;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService
    extends Service
    implements AudioCacheBinding
{
  /**
   * Registry of maps by cache file name. It is static, so it is shared by every instance, and it
   * is created lazily by putCacheMap. getCacheMap returns null until the first put.
   */
  private static Map<String, AudioCacheMap> cacheMaps;
  /**
   * Each of these four receiver fields is non-null exactly while its receiver is registered with
   * broadcastManager. onCreate skips a receiver that is already set, and onDestroy unregisters it
   * and nulls it.
   */
  private AudioCacheSaverReceiver saverReceiver;
  private AudioCacheLoaderReceiver loaderReceiver;
  private FileDownloaderReceiver downloaderReceiver;
  private AudioCacheUpdaterReceiver updaterReceiver;
  /**
   * Assigned in onCreate. Every broadcast helper and receiver uses it, so sending anything before
   * onCreate throws NullPointerException.
   */
  LocalBroadcastManager broadcastManager;
  /**
   * Reports the outcome of a file deletion made by the map. Success becomes a DELETED broadcast,
   * and failure becomes an ERROR broadcast carrying a localized message with the path.
   */
  private AudioCacheMap.MapListener mapListener = new AudioCacheMap.MapListener()
  {
    @Override
    public final void onFileDeleted(String key, String path, boolean deleted)
    {
      if (deleted)
      {
        AudioCacheService.this.broadcastDeleted(key, path);
        return;
      }
      AudioCacheService.this.broadcastError(key, AudioCacheService.this.getString(R.string.unable_to_delete_file, path));
    }
  };
  /**
   * The map of the current cache file. switchCache and mergeAndDelete replace it, and onDestroy
   * sets it to null, which is why most public methods null-check it before use.
   */
  AudioCacheMap cacheMap = new AudioCacheMap(mapListener);
  /**
   * Attached to each map that becomes current. Every item state change flows through here before
   * it reaches broadcasts and the external listener.
   */
  private AudioCacheBinding.StatusListener statusListener = new AudioCacheBinding.StatusListener()
  {
    @Override
    public final void onStatusChanged(String fromUri, CacheItem.State state)
    {
      // Stamping the change first makes hasChanged true, so the next saveCacheIfChanged (for
      // example in downloadFinished or onDestroy) writes the map.
      markChanged(AudioCacheService.this);
      Intent intent = new Intent();
      intent.setAction("com.example.suaraheromobilelegend.AudioCache.broadcast.STATUS_CHANGE");
      intent.addCategory("android.intent.category.DEFAULT");
      intent.putExtra("com.example.suaraheromobilelegend.extra.STATUS", state.name());
      intent.putExtra("com.example.suaraheromobilelegend.extra.FILE", fromUri);
      broadcastManager.sendBroadcast(intent);
      // Forwarded only when an external listener has been set. The local broadcast above is sent
      // either way.
      if (AudioCacheService.this.listener != null) {
        AudioCacheService.this.listener.onStatusChanged(fromUri, state);
      }
    }
  };
  /**
   * URIs whose download was started here or reported as DOWNLOADING. Kept null instead of empty,
   * so isPending fails fast when nothing is pending.
   */
  private Set<String> pendingDownloads;
  /**
   * Name of the cache file that cacheMap belongs to. An empty name means no file has been chosen
   * yet, and selectCache then merges instead of saving.
   */
  private String currentFileName = "";
  /**
   * File whose save was requested and whose result has not arrived. writeCache refuses a second
   * save of the same name, and the saver receiver ignores results for any other name. It is reset
   * to an empty string in onCreate and on every saver result.
   */
  private String savingFileName;
  /**
   * File whose plain load was requested and whose result has not arrived. loadCache skips a repeat
   * request for it, and the loader receiver clears it on LOADED, CANCELLED, FILE_NOT_FOUND or
   * ERROR for that name.
   */
  private String loadingFileName;
  /**
   * Both stamps come from System.currentTimeMillis. The map counts as unsaved while the change
   * stamp is newer than the save stamp.
   */
  private long lastChangeTime;
  private long lastSaveTime;
  /**
   * When non-empty, names a file to load once the running save ends. Each saver receiver outcome
   * starts that load and clears the field.
   */
  private String pendingFileName = "";
  private AudioCacheBinding.StatusListener listener;
  /**
   * Number of download calls not yet matched by downloadFinished. downloadFinished clamps it so it
   * never stays below zero.
   */
  private int activeDownloads;
  /**
   * Built once and reused, so progress updates and startForeground all change the same
   * notification instead of creating new ones.
   */
  private NotificationCompat.Builder notificationBuilder;
  private NotificationManager notificationManager;

  static void markChanged(AudioCacheService service)
  {
    service.lastChangeTime = System.currentTimeMillis();
  }

  // Asks the updater to mark the item as downloaded in a cache file that is not the current one.
  static void requestSetDownloaded(AudioCacheService service, String audioFileName, String key, String path, Intent source)
  {
    if (audioFileName == null || audioFileName.isEmpty() || key == null || key.isEmpty() || path == null || path.isEmpty()) {
      return;
    }
    Intent intent = new Intent("com.example.suaraheromobilelegend.AudioCacheUpdater.action.SET_DOWNLOADED",
        null, service.getApplicationContext(), AudioCacheUpdater.class);
    // The source extras go in first, so the three explicit puts below override any same-named
    // keys. Extras such as the autoplay flags still travel along to the updater.
    if (source != null) {
      intent.putExtras(source.getExtras());
    }
    intent.putExtra("com.example.suaraheromobilelegend.extra.AUDIO_CACHE_FILENAME", audioFileName);
    intent.putExtra("com.example.suaraheromobilelegend.extra.KEY", key);
    intent.putExtra("com.example.suaraheromobilelegend.extra.PATH", path);
    ContextCompat.startForegroundService(service, intent);
  }

  /**
   * Uses channel id "audio_cache", which onCreate creates on API 26 and above. setOnlyAlertOnce
   * and setOngoing keep repeated progress updates silent and stop the user from swiping the
   * notification away.
   */
  private NotificationCompat.Builder getNotificationBuilder()
  {
    if (notificationBuilder == null) {
      notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache").setContentTitle(getString(R.string.status_downloading)).setCategory(NotificationCompat.CATEGORY_SERVICE).setSmallIcon(android.R.drawable.stat_sys_download).setTicker("").setOnlyAlertOnce(true).setOngoing(true).setShowWhen(false);
    }
    return notificationBuilder;
  }

  /**
   * Null or empty names are ignored. A null map removes the entry for that name instead of storing
   * null, which ConcurrentHashMap would reject.
   */
  public static void putCacheMap(String audioFileName, AudioCacheMap map)
  {
    if (audioFileName != null && audioFileName.length() > 0)
    {
      if (cacheMaps == null) {
        cacheMaps = new ConcurrentHashMap<>();
      }
      if (cacheMaps != null)
      {
        if (map != null)
        {
          cacheMaps.put(audioFileName, map);
          return;
        }
        cacheMaps.remove(audioFileName);
      }
    }
  }

  /**
   * Returns null for a null or empty name, before any map was registered, or when no map is
   * registered under that name.
   */
  public static AudioCacheMap getCacheMap(String audioFileName)
  {
    if (audioFileName != null && audioFileName.length() > 0 && cacheMaps != null) {
      return cacheMaps.get(audioFileName);
    }
    return null;
  }

  final boolean isPending(String fromUri)
  {
    return pendingDownloads != null && fromUri != null && pendingDownloads.contains(fromUri);
  }

  /**
   * The set ignores duplicates, so the DOWNLOADING broadcast re-adding a URI that download already
   * added does no harm.
   */
  private void addPending(String fromUri)
  {
    if (pendingDownloads == null) {
      pendingDownloads = new ArraySet<>();
    }
    pendingDownloads.add(fromUri);
  }

  /**
   * Drops the set back to null once its last URI is removed, keeping the rule that an empty set is
   * never stored.
   */
  static void removePending(AudioCacheService service, String fromUri)
  {
    if (service.pendingDownloads != null)
    {
      service.pendingDownloads.remove(fromUri);
      if (service.pendingDownloads.isEmpty()) {
        service.pendingDownloads = null;
      }
    }
  }

  // Leaves the foreground state once no download is running any more.
  static void downloadFinished(AudioCacheService service)
  {
    // Example: with one active download and two finish calls, the count goes 1, then 0, then -1.
    // The next line resets it to 0, so every call at or below zero saves and leaves the
    // foreground.
    service.activeDownloads--;
    if (service.activeDownloads <= 0)
    {
      service.activeDownloads = 0;
      service.saveCacheIfChanged();
      // The argument true also removes the download notification.
      service.stopForeground(true);
    }
  }

  // Returns the last segment of a path separated by '/' or '\'.
  static String fileNameOf(String path)
  {
    // Null gives an empty string, so notification text never receives null.
    if (path == null) {
      return "";
    }
    // A backslash is only searched for when the path has no '/'. Examples: "a\b/c.mp3" gives
    // "c.mp3", "d\x.ogg" gives "x.ogg", "x.ogg" is returned unchanged, and "dir/" gives an empty
    // string.
    int lastSeparator = path.lastIndexOf('/');
    if (lastSeparator < 0) {
      lastSeparator = path.lastIndexOf('\\');
    }
    if (lastSeparator >= 0)
    {
      lastSeparator++;
      path = path.substring(lastSeparator);
    }
    return path;
  }

  /**
   * Writes under currentFileName only when a change has happened after the last confirmed save.
   */
  private void saveCacheIfChanged()
  {
    if (hasChanged())
    {
      writeCache(currentFileName, cacheMap);
    }
  }

  /**
   * Stores a "notfound_" flag for the file name in the private preferences. mergeCache reads it
   * and never asks again to merge a file that was already merged or missing. apply writes the flag
   * in the background.
   */
  private static void markNotFound(Context context, String audioFileName)
  {
    if (audioFileName != null && audioFileName.length() > 0)
    {
      SharedPreferences preferences = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
      if (preferences != null)
      {
        SharedPreferences.Editor editor = preferences.edit();
        if (editor != null)
        {
          editor.putBoolean("notfound_" + audioFileName, true);
          editor.apply();
        }
      }
    }
  }

  /**
   * Saves the current map under the given name whether or not it changed.
   */
  private void saveCache(String audioFileName)
  {
    writeCache(audioFileName, cacheMap);
  }

  /**
   * The map is registered under the name before the saver starts, because the intent carries only
   * the file name. Requesting a different name replaces savingFileName, so a late result for the
   * earlier save no longer matches and the saver receiver ignores it.
   */
  private void writeCache(String audioFileName, AudioCacheMap map)
  {
    if (audioFileName != null && audioFileName.length() > 0 && map != null && !audioFileName.equals(savingFileName))
    {
      Intent intent = new Intent(this, AudioCacheSaver.class);
      putCacheMap(audioFileName, map);
      intent.putExtra("com.example.suaraheromobilelegend.extra.FILENAME", audioFileName);
      savingFileName = audioFileName;
      ContextCompat.startForegroundService(this, intent);
    }
  }

  /**
   * A repeat request for the file already loading is dropped. Starting the load also clears
   * pendingFileName when it names the same file, so the saver receiver will not load it a second
   * time.
   */
  final void loadCache(String audioFileName)
  {
    if (audioFileName != null && audioFileName.length() > 0 && !audioFileName.equals(loadingFileName))
    {
      Intent intent = new Intent(this, AudioCacheLoader.class);
      intent.putExtra("com.example.suaraheromobilelegend.extra.FILENAME", audioFileName);
      loadingFileName = audioFileName;
      startService(intent);
      if (audioFileName.equals(pendingFileName)) {
        pendingFileName = "";
      }
    }
  }

  /**
   * Makes audioFileName current. With merge true, the old current map's entries are kept: either
   * it stays as the temporary map, or it is folded into the registered map. With merge false and
   * no registered map, a new empty map starts.
   */
  private void switchCache(String audioFileName, boolean merge)
  {
    AudioCacheMap map = getCacheMap(audioFileName);
    if (map == null)
    {
      // There is no registered map for this file, so a temporary map becomes current at once and the
      // file is loaded in the background. When LOADED arrives, switchCacheAndMerge merges whatever
      // was added to this temporary map into the loaded one.
      if (!merge || cacheMap == null) cacheMap = new AudioCacheMap(mapListener);
      cacheMap.statusListener = statusListener;
      putCacheMap(audioFileName, cacheMap);
      loadCache(audioFileName);
    }
    else
    {
      // Rebinds the listeners so that state changes and deletions on the map from the registry
      // reach this service's broadcasts.
      map.mapListener = mapListener;
      map.statusListener = statusListener;
      // mergeFrom copies the old current map into the registered one. It is skipped when both are
      // the same object, which would merge a map into itself.
      if (merge && cacheMap != null && map != cacheMap) {
        map.mergeFrom(cacheMap);
      }
      cacheMap = map;
    }
    // Set last in both branches, so currentFileName always names the file of the cacheMap just
    // chosen.
    currentFileName = audioFileName;
  }

  /**
   * Called by the loader receiver when the loaded file is still current. The registered map then
   * replaces the temporary one and takes over its entries.
   */
  static void switchCacheAndMerge(AudioCacheService service, String audioFileName)
  {
    service.switchCache(audioFileName, true);
  }

  /**
   * Example: a change at 1000 with the last save at 900 gives true. After SAVED arrives at 1200
   * the result is false until markChanged runs again.
   */
  private boolean hasChanged()
  {
    return lastChangeTime > lastSaveTime;
  }

  /**
   * Stamped when the saver confirms, not when the save was requested.
   */
  static void markSaved(AudioCacheService service)
  {
    service.lastSaveTime = System.currentTimeMillis();
  }

  // Takes over a loaded cache file into the current one and deletes the file.
  static boolean mergeAndDelete(AudioCacheService service, String audioFileName)
  {
    // Never merges the current file into itself. For that name, or an empty one, it returns false
    // so the caller sends no LOADED broadcast.
    if (audioFileName != null && audioFileName.length() > 0 && !audioFileName.equals(service.currentFileName))
    {
      AudioCacheMap map = getCacheMap(audioFileName);
      if (map != null)
      {
        if (map != null)
        {
          // The loaded map becomes current under the current file name after taking the old
          // current map's entries. The loaded file's contents therefore move into the current
          // cache file.
          map.mapListener = service.mapListener;
          map.statusListener = service.statusListener;
          if (map != service.cacheMap && service.cacheMap != null) {
            map.mergeFrom(service.cacheMap);
          }
          service.cacheMap = map;
          putCacheMap(service.currentFileName, service.cacheMap);
        }
        // getFileStreamPath resolves the name inside the app's private files directory, where the
        // cache files are kept.
        File file = service.getFileStreamPath(audioFileName);
        String absolutePath = file.getAbsolutePath();
        if (file.exists())
        {
          // The deletion runs in the background and its result is ignored. The file is flagged and
          // unregistered below whether or not it is really deleted.
          new DeleteFileTask(new DeleteFileTask.Callback()
          {
            @Override
            public final void onResult(boolean deleted) {}
          }).execute(new String[] { absolutePath });
        }
        // The flag stops mergeCache from requesting this file again. The registry entry is dropped
        // because the map now lives under currentFileName.
        markNotFound(service, audioFileName);
        if (audioFileName != null && audioFileName.length() > 0 && cacheMaps != null) {
          cacheMaps.remove(audioFileName);
        }
        return true;
      }
    }
    return false;
  }

  /**
   * Plain download: no overwrite, no autoplay and no autoplay intent.
   */
  public final boolean download(String fromUri)
  {
    return download(fromUri, false, false, null);
  }

  public final boolean download(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent)
  {
    // A URI that is already pending returns true before the counter is raised, so one download is
    // never counted twice.
    if (isPending(fromUri)) {
      return true;
    }
    // Every path past this point raises the count and enters the foreground. Each path that does
    // not hand the URI to the downloader calls downloadFinished to balance it.
    Notification notification = getNotificationBuilder().setContentText("").build();
    activeDownloads++;
    startForeground(R.id.audio_download_notification, notification);
    if (cacheMap != null && fromUri != null && fromUri.length() > 0)
    {
      // Unless overwrite is set, a downloaded item whose file still exists is answered at once
      // with READY and ALREADY_IN_CACHE. If the file has vanished, the code falls through and
      // downloads it again.
      if (!overwrite && cacheMap.isDownloaded(fromUri))
      {
        String path = cacheMap.getPath(fromUri);
        if (new File(path).exists())
        {
          cacheMap.setState(fromUri, CacheItem.State.READY);
          Intent intent = new Intent();
          intent.setAction("com.example.suaraheromobilelegend.AudioCache.broadcast.ALREADY_IN_CACHE");
          intent.addCategory("android.intent.category.DEFAULT");
          intent.putExtra("com.example.suaraheromobilelegend.extra.FROM_URI", fromUri);
          intent.putExtra("com.example.suaraheromobilelegend.extra.TO_PATH", path);
          broadcastManager.sendBroadcast(intent);
          downloadFinished(this);
          return true;
        }
      }
      // With caching disabled, control reaches the final branch and the call returns false.
      if (CacheSettings.isEnabled())
      {
        // Each item is QUEUED, its directory is created and its file name is recorded before the
        // downloader starts. This lets getPath return the target path that goes into TO_PATH.
        cacheMap.setState(fromUri, CacheItem.State.QUEUED);
        new File(cacheMap.getDirectory()).mkdirs();
        String fileName = cacheMap.createFileName(fromUri);
        cacheMap.setFileName(fromUri, fileName);
        Intent intent = new Intent(this, FileDownloader.class);
        intent.putExtra("com.example.suaraheromobilelegend.extra.FROM_URI", fromUri);
        intent.putExtra("com.example.suaraheromobilelegend.extra.TO_PATH", cacheMap.getPath(fromUri));
        intent.putExtra("com.example.suaraheromobilelegend.extra.ACCEPT_HEADER", "audio/*");
        intent.putExtra("com.example.suaraheromobilelegend.extra.AUTOPLAY", autoplay);
        // Tags the download with the cache file that was current when it started. The downloader
        // receiver compares it with currentFileName and routes results for a file that is no
        // longer current to the updater.
        intent.putExtra("com.example.suaraheromobilelegend.extra.AUDIO_CACHE_FILENAME", currentFileName);
        intent.putExtra("com.example.suaraheromobilelegend.extra.TIMESTAMP", System.currentTimeMillis());
        if (autoplayIntent != null) {
          intent.putExtra("com.example.suaraheromobilelegend.extra.AUTOPLAY_INTENT", autoplayIntent);
        }
        intent.putExtra("com.example.suaraheromobilelegend.extra.OVERWRITE", overwrite);
        // text/html is listed as a type the downloader is told not to accept as audio.
        ArrayList<String> unacceptableTypes = new ArrayList<>();
        unacceptableTypes.add("text/html");
        intent.putStringArrayListExtra("com.example.suaraheromobilelegend.extra.UNACCEPTABLE_MIME_TYPES", unacceptableTypes);
        startService(intent);
        // Marked pending only after the downloader is started. The result broadcasts use this mark
        // to decide whether to call downloadFinished.
        addPending(fromUri);
        return true;
      }
    }
    // Reached when there is no map, the URI is null or empty, or caching is disabled. The count
    // raised above is balanced here.
    downloadFinished(this);
    return false;
  }

  /**
   * Returns true for any item the current map records as downloaded, even when its path is empty.
   * When the file exists, it is deleted in the background and the state is reset in the callback.
   * When the file is already gone, the state is reset at once and no DELETED broadcast is sent.
   */
  public final boolean deleteCache(final String fromUri)
  {
    if (cacheMap != null && fromUri != null && fromUri.length() > 0 && CacheSettings.isEnabled() && cacheMap.isDownloaded(fromUri))
    {
      final String path = cacheMap.getPath(fromUri);
      if (path != null && path.length() > 0)
      {
        if (new File(path).exists())
        {
          new DeleteFileTask(new DeleteFileTask.Callback()
          {
            @Override
            public final void onResult(boolean deleted)
            {
              if (deleted)
              {
                AudioCacheService.this.cacheMap.setDownloaded(fromUri, false);
                AudioCacheService.this.cacheMap.setState(fromUri, CacheItem.State.READY);
                AudioCacheService.this.broadcastDeleted(fromUri, path);
                return;
              }
              // On failure the item keeps its downloaded flag and state, and only an ERROR
              // broadcast is sent.
              AudioCacheService.this.broadcastError(fromUri,
                  AudioCacheService.this.getString(R.string.unable_to_delete_file, path));
            }
          }).execute(new String[] { path });
          return true;
        }
        cacheMap.setDownloaded(fromUri, false);
        cacheMap.setState(fromUri, CacheItem.State.READY);
      }
      return true;
    }
    return false;
  }

  /**
   * Without a map (after onDestroy) this returns CacheItem.empty() instead of null, so callers
   * need no null check.
   */
  public final CacheItem getItem(String fromUri)
  {
    if (cacheMap != null) {
      return cacheMap.getItem(fromUri);
    }
    return CacheItem.empty();
  }

  public final boolean contains(String fromUri)
  {
    if (cacheMap != null) {
      return cacheMap.contains(fromUri);
    }
    return false;
  }

  public final boolean isDownloaded(String fromUri)
  {
    if (cacheMap != null) {
      return cacheMap.isDownloaded(fromUri);
    }
    return false;
  }

  /**
   * Returns an empty string, never null, when there is no map.
   */
  public final String getPath(String fromUri)
  {
    if (cacheMap != null) {
      return cacheMap.getPath(fromUri);
    }
    return "";
  }

  public final void setState(String fromUri, CacheItem.State state)
  {
    if (cacheMap != null) {
      cacheMap.setState(fromUri, state);
    }
  }

  public final void setProgress(String fromUri, int progress)
  {
    if (cacheMap != null) {
      cacheMap.setProgress(fromUri, progress);
    }
  }

  public final void setDownloaded(String fromUri, boolean downloaded)
  {
    if (cacheMap != null) {
      cacheMap.setDownloaded(fromUri, downloaded);
    }
  }

  /**
   * Sends a cancel request only for items that are QUEUED or DOWNLOADING. The download count is
   * lowered later, when the downloader's CANCELLED broadcast arrives.
   */
  public final void cancelDownload(String fromUri)
  {
    if (cacheMap != null && fromUri != null && fromUri.length() > 0)
    {
      CacheItem.State state = cacheMap.getState(fromUri);
      if (state == CacheItem.State.QUEUED || state == CacheItem.State.DOWNLOADING)
      {
        Intent intent = new Intent("com.example.suaraheromobilelegend.FileDownloader.action.CANCEL", null,
            getApplicationContext(), FileDownloader.class);
        intent.putExtra("com.example.suaraheromobilelegend.extra.FROM_URI", fromUri);
        intent.putExtra("com.example.suaraheromobilelegend.extra.TIMESTAMP", System.currentTimeMillis());
        intent.putExtra("com.example.suaraheromobilelegend.extra.AUDIO_CACHE_FILENAME", currentFileName);
        startService(intent);
      }
    }
  }

  /**
   * Loads another cache file with MERGE_AND_DELETE, so the loader receiver folds it into the
   * current map and deletes it. The name must not be null. Files flagged not found and the current
   * file are skipped.
   */
  public final void mergeCache(String audioFileName)
  {
    if (audioFileName.length() > 0)
    {
      boolean notFound = false;
      if (audioFileName.length() > 0)
      {
        SharedPreferences preferences = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
        if (preferences != null) {
          notFound = preferences.getBoolean("notfound_" + audioFileName, false);
        }
      }
      if (!notFound && !audioFileName.equals(currentFileName))
      {
        Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra("com.example.suaraheromobilelegend.extra.FILENAME", audioFileName);
        intent.putExtra("com.example.suaraheromobilelegend.extra.MERGE_AND_DELETE", true);
        startService(intent);
      }
    }
  }

  /**
   * Selecting the current file does nothing. If no file has been chosen yet, the current map
   * merges into the selected file, keeping entries made before the choice. Otherwise the current
   * map is registered and saved under its own name before a switch without merge. The name must
   * not be null.
   */
  public final void selectCache(String audioFileName)
  {
    if (audioFileName.length() > 0)
    {
      if (cacheMap != null)
      {
        if (audioFileName.equals(currentFileName)) {
          return;
        }
        if (currentFileName == null || currentFileName.length() <= 0)
        {
          switchCache(audioFileName, true);
          return;
        }
        putCacheMap(currentFileName, cacheMap);
        // Saves unconditionally, so leaving a file always persists its map even when hasChanged is
        // false.
        saveCache(currentFileName);
      }
      switchCache(audioFileName, false);
    }
  }

  /**
   * Generic error with an empty FILE extra and no ERROR_MESSAGE. It is used when a load, a save or
   * a download fails without a message.
   */
  final void broadcastError()
  {
    Intent intent = new Intent();
    intent.setAction("com.example.suaraheromobilelegend.AudioCache.broadcast.ERROR");
    intent.addCategory("android.intent.category.DEFAULT");
    intent.putExtra("com.example.suaraheromobilelegend.extra.FILE", "");
    broadcastManager.sendBroadcast(intent);
  }

  /**
   * All AudioCache broadcasts go only through LocalBroadcastManager, so they stay inside this
   * app's process, and each carries the DEFAULT category.
   */
  final void broadcastError(String file, String message)
  {
    Intent intent = new Intent();
    intent.setAction("com.example.suaraheromobilelegend.AudioCache.broadcast.ERROR");
    intent.addCategory("android.intent.category.DEFAULT");
    intent.putExtra("com.example.suaraheromobilelegend.extra.ERROR_MESSAGE", message);
    intent.putExtra("com.example.suaraheromobilelegend.extra.FILE", file);
    broadcastManager.sendBroadcast(intent);
  }

  final void broadcastDownloaded(String fromUri, String toPath)
  {
    Intent intent = new Intent();
    intent.setAction("com.example.suaraheromobilelegend.AudioCache.broadcast.DOWNLOADED");
    intent.addCategory("android.intent.category.DEFAULT");
    intent.putExtra("com.example.suaraheromobilelegend.extra.FROM_URI", fromUri);
    intent.putExtra("com.example.suaraheromobilelegend.extra.TO_PATH", toPath);
    broadcastManager.sendBroadcast(intent);
  }

  final void broadcastDeleted(String fromUri, String toPath)
  {
    Intent intent = new Intent();
    intent.setAction("com.example.suaraheromobilelegend.AudioCache.broadcast.DELETED");
    intent.addCategory("android.intent.category.DEFAULT");
    intent.putExtra("com.example.suaraheromobilelegend.extra.FROM_URI", fromUri);
    intent.putExtra("com.example.suaraheromobilelegend.extra.TO_PATH", toPath);
    broadcastManager.sendBroadcast(intent);
  }

  final void broadcastLoaded(String fileName)
  {
    Intent intent = new Intent();
    intent.setAction("com.example.suaraheromobilelegend.AudioCache.broadcast.LOADED");
    intent.addCategory("android.intent.category.DEFAULT");
    intent.putExtra("com.example.suaraheromobilelegend.extra.FILENAME", fileName);
    broadcastManager.sendBroadcast(intent);
  }

  final void broadcastCancelled(String fileName)
  {
    Intent intent = new Intent();
    intent.setAction("com.example.suaraheromobilelegend.AudioCache.broadcast.CANCELLED");
    intent.addCategory("android.intent.category.DEFAULT");
    intent.putExtra("com.example.suaraheromobilelegend.extra.FILENAME", fileName);
    broadcastManager.sendBroadcast(intent);
  }

  /**
   * Each bind gets a fresh ServiceBinder that wraps this service instance.
   */
  @Override
  public IBinder onBind(Intent intent)
  {
    return new ServiceBinder<>(this);
  }

  /**
   * Returning true asks the platform to call onRebind instead of onBind when clients bind again
   * after all have unbound.
   */
  @Override
  public boolean onUnbind(Intent intent)
  {
    return true;
  }

  @Override
  public void onCreate()
  {
    super.onCreate();
    // Must be set before any receiver is registered below.
    broadcastManager = LocalBroadcastManager.getInstance(this);
    notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
    {
      // Download notifications make no sound. The channel id must match the one used in
      // getNotificationBuilder.
      NotificationChannel channel = new NotificationChannel("audio_cache",
          getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
      // Hides the notification on the lock screen.
      channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
      channel.setShowBadge(false);
      channel.enableLights(false);
      channel.enableVibration(false);
      notificationManager.createNotificationChannel(channel);
    }
    // A map that is missing or is the shared EMPTY instance is replaced by a new one, so states
    // are never written into the shared instance.
    if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
      cacheMap = new AudioCacheMap(mapListener);
    }
    cacheMap.statusListener = statusListener;
    // Each receiver is created and registered only when its field is null, so a second onCreate
    // cannot register a receiver twice.
    if (downloaderReceiver == null)
    {
      IntentFilter filter = new IntentFilter("com.example.suaraheromobilelegend.FileDownloader.broadcast.DOWNLOADED");
      filter.addAction("com.example.suaraheromobilelegend.FileDownloader.broadcast.DOWNLOADING");
      filter.addAction("com.example.suaraheromobilelegend.FileDownloader.broadcast.PROGRESS");
      filter.addAction("com.example.suaraheromobilelegend.FileDownloader.broadcast.CANCELLED");
      filter.addAction("com.example.suaraheromobilelegend.FileDownloader.broadcast.ERROR");
      filter.addCategory("android.intent.category.DEFAULT");
      downloaderReceiver = new FileDownloaderReceiver();
      if (downloaderReceiver != null) {
        broadcastManager.registerReceiver(downloaderReceiver, filter);
      }
    }
    if (saverReceiver == null)
    {
      IntentFilter filter = new IntentFilter("com.example.suaraheromobilelegend.AudioCacheSaver.broadcast.SAVED");
      filter.addAction("com.example.suaraheromobilelegend.AudioCacheSaver.broadcast.CANCELLED");
      filter.addAction("com.example.suaraheromobilelegend.AudioCacheSaver.broadcast.ERROR");
      filter.addCategory("android.intent.category.DEFAULT");
      saverReceiver = new AudioCacheSaverReceiver();
      if (saverReceiver != null)
      {
        broadcastManager.registerReceiver(saverReceiver, filter);
        // Replaces the initial null with an empty string so the equals checks in writeCache and
        // the saver receiver compare against a non-null value.
        savingFileName = "";
      }
    }
    if (loaderReceiver == null)
    {
      IntentFilter filter = new IntentFilter("com.example.suaraheromobilelegend.AudioCacheLoader.broadcast.LOADED");
      filter.addAction("com.example.suaraheromobilelegend.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
      filter.addAction("com.example.suaraheromobilelegend.AudioCacheLoader.broadcast.CANCELLED");
      filter.addAction("com.example.suaraheromobilelegend.AudioCacheLoader.broadcast.ERROR");
      filter.addCategory("android.intent.category.DEFAULT");
      loaderReceiver = new AudioCacheLoaderReceiver();
      if (loaderReceiver != null)
      {
        broadcastManager.registerReceiver(loaderReceiver, filter);
        loadingFileName = "";
      }
    }
    if (updaterReceiver == null)
    {
      IntentFilter filter = new IntentFilter("com.example.suaraheromobilelegend.AudioCacheUpdater.broadcast.SAVED");
      filter.addAction("com.example.suaraheromobilelegend.AudioCacheUpdater.broadcast.CANCELLED");
      filter.addAction("com.example.suaraheromobilelegend.AudioCacheUpdater.broadcast.ERROR");
      filter.addCategory("android.intent.category.DEFAULT");
      updaterReceiver = new AudioCacheUpdaterReceiver();
      if (updaterReceiver != null) {
        broadcastManager.registerReceiver(updaterReceiver, filter);
      }
    }
  }

  @Override
  public void onDestroy()
  {
    // Receivers are unregistered first, so no result broadcast can touch the map during teardown.
    if (downloaderReceiver != null)
    {
      broadcastManager.unregisterReceiver(downloaderReceiver);
      downloaderReceiver = null;
    }
    if (saverReceiver != null)
    {
      broadcastManager.unregisterReceiver(saverReceiver);
      saverReceiver = null;
      savingFileName = "";
    }
    if (loaderReceiver != null)
    {
      broadcastManager.unregisterReceiver(loaderReceiver);
      loaderReceiver = null;
      loadingFileName = "";
    }
    if (updaterReceiver != null)
    {
      broadcastManager.unregisterReceiver(updaterReceiver);
      updaterReceiver = null;
    }
    // savingFileName was cleared just above, so this final save is not skipped as a duplicate of
    // an earlier unconfirmed save.
    saveCacheIfChanged();
    if (cacheMap != null)
    {
      // Detaching the listeners keeps the map, which may stay in the static registry, from calling
      // back into a destroyed service.
      cacheMap.statusListener = null;
      cacheMap.mapListener = null;
    }
    cacheMap = null;
    super.onDestroy();
  }

  @Override
  public void onTaskRemoved(Intent intent)
  {
    super.onTaskRemoved(intent);
  }

  @Override
  public void onLowMemory()
  {
    super.onLowMemory();
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    // Every start intent must carry an action, or the equals call below throws
    // NullPointerException. START only creates the service, and SET_ITEM is accepted but ignored.
    String action = intent.getAction();
    if (!action.equals("com.example.suaraheromobilelegend.AudioCache.action.START"))
    {
      if (action.equals("com.example.suaraheromobilelegend.AudioCache.action.SAVE_CACHE"))
      {
        String fileName = intent.getStringExtra("com.example.suaraheromobilelegend.extra.FILENAME");
        // A missing or empty FILENAME falls back to the current file. ONLY_IF_CHANGED then limits
        // the save to a map with unsaved changes.
        if ((fileName == null || fileName.length() == 0) && currentFileName != null && currentFileName.length() > 0) {
          fileName = currentFileName;
        }
        if (!intent.getBooleanExtra("com.example.suaraheromobilelegend.extra.ONLY_IF_CHANGED", false)
            || hasChanged()) {
          saveCache(fileName);
        }
      }
      else if (action.equals("com.example.suaraheromobilelegend.AudioCache.action.LOAD_CACHE"))
      {
        String fileName = intent.getStringExtra("com.example.suaraheromobilelegend.extra.FILENAME");
        // Uses the same fallback to the current file name when FILENAME is missing or empty.
        loadCache((fileName == null || fileName.length() == 0) && currentFileName != null && currentFileName.length() > 0 ? currentFileName
            : fileName);
      }
      else if (!action.equals("com.example.suaraheromobilelegend.AudioCache.action.SET_ITEM"))
      {
        if (action.equals("com.example.suaraheromobilelegend.AudioCache.action.DOWNLOAD"))
        {
          download(intent.getStringExtra("com.example.suaraheromobilelegend.extra.FROM_URI"),
              intent.getBooleanExtra("com.example.suaraheromobilelegend.extra.OVERWRITE", false),
              intent.getBooleanExtra("com.example.suaraheromobilelegend.extra.AUTOPLAY", false),
              (PendingIntent) intent.getParcelableExtra("com.example.suaraheromobilelegend.extra.AUTOPLAY_INTENT"));
        }
        else if (action.equals("com.example.suaraheromobilelegend.AudioCache.action.DELETE"))
        {
          deleteCache(intent.getStringExtra("com.example.suaraheromobilelegend.extra.FROM_URI"));
        }
      }
    }
    // The system does not recreate the service with a null intent after killing it.
    return START_NOT_STICKY;
  }

  /**
   * Applies downloader results to the current map. isCurrent is true when the download was tagged
   * with the current cache file. Results for other files are still applied when the current map
   * contains the URI.
   */
  public class FileDownloaderReceiver
    extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      String audioCacheFileName = intent.getStringExtra("com.example.suaraheromobilelegend.extra.AUDIO_CACHE_FILENAME");
      boolean isCurrent = audioCacheFileName != null && audioCacheFileName.equals(AudioCacheService.this.currentFileName);
      if ("com.example.suaraheromobilelegend.FileDownloader.broadcast.DOWNLOADING".equals(action))
      {
        String fromUri = intent.getStringExtra("com.example.suaraheromobilelegend.extra.FROM_URI");
        // Only downloads this map knows about are marked DOWNLOADING and pending, and only they
        // are re-broadcast under the AudioCache action.
        if (fromUri != null && fromUri.length() > 0
            && (isCurrent || AudioCacheService.this.cacheMap.contains(fromUri)))
        {
          String toPath = intent.getStringExtra("com.example.suaraheromobilelegend.extra.TO_PATH");
          AudioCacheService.this.cacheMap.setState(fromUri, CacheItem.State.DOWNLOADING);
          AudioCacheService.this.addPending(fromUri);
          Intent broadcast = new Intent();
          broadcast.setAction("com.example.suaraheromobilelegend.AudioCache.broadcast.DOWNLOADING");
          broadcast.addCategory("android.intent.category.DEFAULT");
          broadcast.putExtra("com.example.suaraheromobilelegend.extra.FROM_URI", fromUri);
          broadcast.putExtra("com.example.suaraheromobilelegend.extra.TO_PATH", toPath);
          broadcastManager.sendBroadcast(broadcast);
        }
      }
      // The DOWNLOADING branch above does not return, but its action cannot match the later
      // checks. This branch always returns.
      if ("com.example.suaraheromobilelegend.FileDownloader.broadcast.DOWNLOADED".equals(action))
      {
        String fromUri = intent.getStringExtra("com.example.suaraheromobilelegend.extra.FROM_URI");
        if (fromUri != null && fromUri.length() > 0)
        {
          if (isCurrent || AudioCacheService.this.cacheMap.contains(fromUri))
          {
            String toPath = intent.getStringExtra("com.example.suaraheromobilelegend.extra.TO_PATH");
            AudioCacheService.this.cacheMap.setDownloaded(fromUri, true);
            AudioCacheService.this.cacheMap.setState(fromUri, CacheItem.State.DOWNLOADED);
            // Autoplay runs only after the item is recorded as downloaded, so whatever the
            // PendingIntent starts can find the file.
            if (intent.getBooleanExtra("com.example.suaraheromobilelegend.extra.AUTOPLAY", false))
            {
              PendingIntent autoplayIntent = (PendingIntent) intent.getParcelableExtra("com.example.suaraheromobilelegend.extra.AUTOPLAY_INTENT");
              if (autoplayIntent != null) {
                try
                {
                  autoplayIntent.send();
                }
                catch (PendingIntent.CanceledException e) {}
              }
            }
            // Pending state is read before removePending. Example: a current-file download is
            // always finished here, while a foreign-file download is finished here only if it was
            // pending. Removing it also keeps the updater's later SAVED broadcast from finishing
            // it a second time.
            boolean wasPending = isCurrent || AudioCacheService.this.isPending(fromUri);
            removePending(AudioCacheService.this, fromUri);
            AudioCacheService.this.broadcastDownloaded(fromUri, toPath);
            if (wasPending) {
              downloadFinished(AudioCacheService.this);
            }
          }
          // A download tagged with another cache file is also recorded in that file by the
          // updater, passing on this intent's extras such as autoplay.
          if (!isCurrent)
          {
            String toPath = intent.getStringExtra("com.example.suaraheromobilelegend.extra.TO_PATH");
            requestSetDownloaded(AudioCacheService.this, audioCacheFileName, fromUri, toPath, intent);
          }
        }
        return;
      }
      if ("com.example.suaraheromobilelegend.FileDownloader.broadcast.PROGRESS".equals(action))
      {
        String fromUri = intent.getStringExtra("com.example.suaraheromobilelegend.extra.FROM_URI");
        if (fromUri != null && fromUri.length() > 0
            && (isCurrent || AudioCacheService.this.cacheMap.contains(fromUri)))
        {
          // Missing extras default to 0. Example: 262,144 of 1,048,576 bytes fills a quarter of
          // the bar, with the target file's name as the text.
          long progressBytes = intent.getLongExtra("com.example.suaraheromobilelegend.extra.PROGRESS_BYTES", 0L);
          long totalBytes = intent.getLongExtra("com.example.suaraheromobilelegend.extra.TOTAL_BYTES", 0L);
          String toPath = intent.getStringExtra("com.example.suaraheromobilelegend.extra.TO_PATH");
          String fileName = toPath != null ? fileNameOf(toPath) : "";
          Notification notification = AudioCacheService.this.getNotificationBuilder().setContentText(fileName)
              .setProgress((int) totalBytes, (int) progressBytes, false).build();
          // Reuses the foreground notification's id, so the notification shown by startForeground
          // is updated instead of a second one being added.
          AudioCacheService.this.notificationManager.notify(R.id.audio_download_notification, notification);
        }
        return;
      }
      if ("com.example.suaraheromobilelegend.FileDownloader.broadcast.CANCELLED".equals(action))
      {
        String fromUri = intent.getStringExtra("com.example.suaraheromobilelegend.extra.FROM_URI");
        if (fromUri != null && fromUri.length() > 0
            && (isCurrent || AudioCacheService.this.cacheMap.contains(fromUri)))
        {
          // Every cancellation known to the map is recorded as CANCELLED, but the count is lowered
          // only for current-file or pending downloads.
          AudioCacheService.this.cacheMap.setState(fromUri, CacheItem.State.CANCELLED);
          if (isCurrent || AudioCacheService.this.isPending(fromUri))
          {
            removePending(AudioCacheService.this, fromUri);
            downloadFinished(AudioCacheService.this);
          }
        }
        return;
      }
      if ("com.example.suaraheromobilelegend.FileDownloader.broadcast.ERROR".equals(action))
      {
        String fromUri = intent.getStringExtra("com.example.suaraheromobilelegend.extra.FROM_URI");
        if (fromUri != null && fromUri.length() > 0
            && (isCurrent || AudioCacheService.this.cacheMap.contains(fromUri)))
        {
          AudioCacheService.this.cacheMap.setState(fromUri, CacheItem.State.ERROR);
          String errorMessage = intent.getStringExtra("com.example.suaraheromobilelegend.extra.ERROR_MESSAGE");
          // A message from the downloader is passed on with the URI. Without one, the generic
          // error with an empty FILE is sent.
          if (errorMessage != null && errorMessage.length() > 0)
          {
            Intent broadcast = new Intent();
            broadcast.setAction("com.example.suaraheromobilelegend.AudioCache.broadcast.ERROR");
            broadcast.addCategory("android.intent.category.DEFAULT");
            broadcast.putExtra("com.example.suaraheromobilelegend.extra.ERROR_MESSAGE", errorMessage);
            broadcast.putExtra("com.example.suaraheromobilelegend.extra.FILE", fromUri);
            broadcastManager.sendBroadcast(broadcast);
          }
          else
          {
            AudioCacheService.this.broadcastError();
          }
          if (isCurrent || AudioCacheService.this.isPending(fromUri))
          {
            removePending(AudioCacheService.this, fromUri);
            downloadFinished(AudioCacheService.this);
          }
        }
      }
    }
  }

  /**
   * Handles results of requestSetDownloaded for downloads of a cache file that is not current. A
   * result lowers the count only if its key is still pending, so a download already finished by
   * the downloader receiver is not counted twice.
   */
  public class AudioCacheUpdaterReceiver
    extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      if ("com.example.suaraheromobilelegend.AudioCacheUpdater.broadcast.SAVED".equals(action))
      {
        String key = intent.getStringExtra("com.example.suaraheromobilelegend.extra.KEY");
        if (key != null && key.length() > 0)
        {
          String path = intent.getStringExtra("com.example.suaraheromobilelegend.extra.PATH");
          // Autoplay fires here as well, because the DOWNLOADED branch for a foreign file may not
          // have done so when the current map lacked the URI.
          if (intent.getBooleanExtra("com.example.suaraheromobilelegend.extra.AUTOPLAY", false))
          {
            PendingIntent autoplayIntent = (PendingIntent) intent.getParcelableExtra("com.example.suaraheromobilelegend.extra.AUTOPLAY_INTENT");
            if (autoplayIntent != null) {
              try
              {
                autoplayIntent.send();
              }
              catch (PendingIntent.CanceledException e) {}
            }
          }
          if (AudioCacheService.this.isPending(key))
          {
            removePending(AudioCacheService.this, key);
            AudioCacheService.this.broadcastDownloaded(key, path);
            downloadFinished(AudioCacheService.this);
            return;
          }
          AudioCacheService.this.broadcastDownloaded(key, path);
        }
        return;
      }
      // CANCELLED and ERROR are not re-broadcast. They only release a pending key and balance the
      // download count.
      if ("com.example.suaraheromobilelegend.AudioCacheUpdater.broadcast.CANCELLED".equals(action))
      {
        String key = intent.getStringExtra("com.example.suaraheromobilelegend.extra.KEY");
        if (key != null && key.length() > 0 && AudioCacheService.this.isPending(key))
        {
          removePending(AudioCacheService.this, key);
          downloadFinished(AudioCacheService.this);
        }
        return;
      }
      if ("com.example.suaraheromobilelegend.AudioCacheUpdater.broadcast.ERROR".equals(action))
      {
        String key = intent.getStringExtra("com.example.suaraheromobilelegend.extra.KEY");
        if (key != null && key.length() > 0 && AudioCacheService.this.isPending(key))
        {
          removePending(AudioCacheService.this, key);
          downloadFinished(AudioCacheService.this);
        }
      }
    }
  }

  /**
   * Applies loader results. Merge loads come from mergeCache, and plain loads come from loadCache,
   * whose file name is tracked in loadingFileName.
   */
  public class AudioCacheLoaderReceiver
    extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      if ("com.example.suaraheromobilelegend.AudioCacheLoader.broadcast.LOADED".equals(action))
      {
        String fileName = intent.getStringExtra("com.example.suaraheromobilelegend.extra.FILENAME");
        if (fileName != null && fileName.length() > 0)
        {
          // If mergeAndDelete returns false because the file is current or has no registered map,
          // nothing is broadcast and the branch returns.
          if (intent.getBooleanExtra("com.example.suaraheromobilelegend.extra.MERGE_AND_DELETE", false))
          {
            if (mergeAndDelete(AudioCacheService.this, fileName))
            {
              markChanged(AudioCacheService.this);
              AudioCacheService.this.broadcastLoaded(fileName);
              return;
            }
          }
          else if (fileName.equals(AudioCacheService.this.currentFileName))
          {
            switchCacheAndMerge(AudioCacheService.this, fileName);
            if (fileName.equals(AudioCacheService.this.pendingFileName)) {
              AudioCacheService.this.pendingFileName = "";
            }
            // The merged map differs from what is on disk, so it is marked as changed for the next
            // save.
            markChanged(AudioCacheService.this);
            AudioCacheService.this.broadcastLoaded(fileName);
            AudioCacheService.this.loadingFileName = "";
          }
        }
        return;
      }
      if ("com.example.suaraheromobilelegend.AudioCacheLoader.broadcast.CANCELLED".equals(action))
      {
        String fileName = intent.getStringExtra("com.example.suaraheromobilelegend.extra.FILENAME");
        if (fileName != null && fileName.equals(AudioCacheService.this.loadingFileName))
        {
          AudioCacheService.this.broadcastCancelled(fileName);
          AudioCacheService.this.loadingFileName = "";
        }
        return;
      }
      if ("com.example.suaraheromobilelegend.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action))
      {
        String fileName = intent.getStringExtra("com.example.suaraheromobilelegend.extra.FILENAME");
        // A missing file during a merge is flagged in preferences so mergeCache never requests it
        // again. No error is broadcast.
        if (intent.getBooleanExtra("com.example.suaraheromobilelegend.extra.MERGE_AND_DELETE", false))
        {
          markNotFound(AudioCacheService.this, fileName);
          return;
        }
        // For a plain load, only the file still awaited reports an error. The temporary map from
        // switchCache stays current.
        if (fileName != null && fileName.equals(AudioCacheService.this.loadingFileName))
        {
          AudioCacheService.this.broadcastError();
          AudioCacheService.this.loadingFileName = "";
        }
        return;
      }
      if ("com.example.suaraheromobilelegend.AudioCacheLoader.broadcast.ERROR".equals(action))
      {
        String fileName = intent.getStringExtra("com.example.suaraheromobilelegend.extra.FILENAME");
        // Errors during merge loads are ignored. Only a failed plain load of the awaited file
        // reports a generic error.
        if (!intent.getBooleanExtra("com.example.suaraheromobilelegend.extra.MERGE_AND_DELETE", false)
            && fileName != null && fileName.equals(AudioCacheService.this.loadingFileName))
        {
          AudioCacheService.this.broadcastError();
          AudioCacheService.this.loadingFileName = "";
        }
      }
    }
  }

  /**
   * Handles saver results only for the file in savingFileName, so results of saves that were
   * superseded are ignored. Each outcome clears savingFileName and then starts any load that was
   * waiting on the save.
   */
  public class AudioCacheSaverReceiver
    extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      if ("com.example.suaraheromobilelegend.AudioCacheSaver.broadcast.SAVED".equals(action))
      {
        String fileName = intent.getStringExtra("com.example.suaraheromobilelegend.extra.FILENAME");
        if (fileName != null && fileName.equals(AudioCacheService.this.savingFileName))
        {
          // Only a confirmed save moves lastSaveTime forward. CANCELLED and ERROR leave the map
          // counted as changed, so a later saveCacheIfChanged tries again.
          markSaved(AudioCacheService.this);
          Intent broadcast = new Intent();
          broadcast.setAction("com.example.suaraheromobilelegend.AudioCache.broadcast.SAVED");
          broadcast.addCategory("android.intent.category.DEFAULT");
          broadcast.putExtra("com.example.suaraheromobilelegend.extra.FILENAME", fileName);
          broadcastManager.sendBroadcast(broadcast);
          AudioCacheService.this.savingFileName = "";
          if (AudioCacheService.this.pendingFileName != null && AudioCacheService.this.pendingFileName.length() > 0)
          {
            // Loading starts before pendingFileName is cleared. loadCache also clears it when the
            // names match, so clearing it here covers a load that loadCache skipped as a
            // duplicate.
            AudioCacheService.this.loadCache(AudioCacheService.this.pendingFileName);
            AudioCacheService.this.pendingFileName = "";
          }
        }
        return;
      }
      if ("com.example.suaraheromobilelegend.AudioCacheSaver.broadcast.CANCELLED".equals(action))
      {
        String fileName = intent.getStringExtra("com.example.suaraheromobilelegend.extra.FILENAME");
        if (fileName != null && fileName.equals(AudioCacheService.this.savingFileName))
        {
          AudioCacheService.this.broadcastCancelled(fileName);
          AudioCacheService.this.savingFileName = "";
          if (AudioCacheService.this.pendingFileName != null && AudioCacheService.this.pendingFileName.length() > 0)
          {
            AudioCacheService.this.loadCache(AudioCacheService.this.pendingFileName);
            AudioCacheService.this.pendingFileName = "";
          }
        }
        return;
      }
      if ("com.example.suaraheromobilelegend.AudioCacheSaver.broadcast.ERROR".equals(action))
      {
        String fileName = intent.getStringExtra("com.example.suaraheromobilelegend.extra.FILENAME");
        if (fileName != null && fileName.equals(AudioCacheService.this.savingFileName))
        {
          AudioCacheService.this.broadcastError();
          AudioCacheService.this.savingFileName = "";
          if (AudioCacheService.this.pendingFileName != null && AudioCacheService.this.pendingFileName.length() > 0)
          {
            AudioCacheService.this.loadCache(AudioCacheService.this.pendingFileName);
            AudioCacheService.this.pendingFileName = "";
          }
        }
      }
    }
  }
}
