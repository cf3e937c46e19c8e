/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each result to in-process listeners through local broadcasts. The static
 * currentPlaylist is the shared state: a successful load or expansion replaces it, and expand and
 * save read it, so expand and save act on nothing until a load has succeeded. Every status change
 * goes both to a field and to private SharedPreferences, so other components can query progress
 * through readStatus and the is... helpers without holding the service. Cancellation arrives
 * through onStartCommand on the main thread, which flags the loader and expander that
 * onHandleIntent checks after its long steps.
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

public class Audio476795_PlaylistManager
extends IntentService
{
	
	
	// ---- Constants ----
	
	private static final String ACTION_PREFIX =
		"com.exampleapps.suaraheromobilelegend.Audio476795.PlaylistManager.";
	
	/**
	 * Preferences file that holds a single key, "STATUS", whose value is the name of a
	 * PlaylistStatus constant.
	 */
	private static final String PREFS_NAME =
		"com.exampleapps.suaraheromobilelegend.Audio476795.PlaylistManager";
	
	private static final String ACTION_LOAD =
		ACTION_PREFIX + "action.LOAD";
	
	private static final String ACTION_SAVE =
		ACTION_PREFIX + "action.SAVE";
	
	private static final String ACTION_EXPAND =
		ACTION_PREFIX + "action.EXPAND";
	
	private static final String ACTION_CANCEL =
		ACTION_PREFIX + "action.CANCEL";
	
	
	private static final String BROADCAST_PREFIX =
		ACTION_PREFIX + "broadcast.";
	
	private static final String BROADCAST_PLAYLIST_LOADED =
		BROADCAST_PREFIX + "PLAYLIST_LOADED";
	
	private static final String BROADCAST_PLAYLIST_NOT_LOADED =
		BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	
	private static final String BROADCAST_PLAYLIST_EXPANDED =
		BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	
	private static final String BROADCAST_PLAYLIST_SAVED =
		BROADCAST_PREFIX + "PLAYLIST_SAVED";
	
	private static final String BROADCAST_ERROR =
		BROADCAST_PREFIX + "ERROR";
	
	
	private static final String EXTRA_PREFIX =
		"com.exampleapps.suaraheromobilelegend.PlaylistManager.";
	
	private static final String EXTRA_FILENAME =
		EXTRA_PREFIX + "extra.FILENAME";
	
	private static final String EXTRA_FILES_RES_ID =
		EXTRA_PREFIX + "extra.FILES_RES_ID";
	
	private static final String EXTRA_TITLES_RES_ID =
		EXTRA_PREFIX + "extra.TITLES_RES_ID";
	
	private static final String EXTRA_DESCRIPTIONS_RES_ID =
		EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	
	private static final String EXTRA_TRACK_TYPES_RES_ID =
		EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	
	private static final String EXTRA_SAVE_AFTER_EXPANDING =
		EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	
	private static final String EXTRA_PLAYLIST_ID =
		EXTRA_PREFIX + "extra.PLAYLIST_ID";
	
	/**
	 * Value is in milliseconds; zero or a negative value turns off the staleness check in
	 * loadPlaylist.
	 */
	private static final String EXTRA_MAX_AGE = EXTRA_PREFIX +
		"extra.MAX_AGE_MILLISECS";
	
	private static final String EXTRA_STATUS = EXTRA_PREFIX +
		"extra.STATUS";
	
	
	// ---- Member variables ----
	
	private LocalBroadcastManager broadcaster;
	
	/**
	 * Written from onStartCommand and onDestroy on the main thread while onHandleIntent uses it on
	 * the worker thread, hence volatile; the same holds for the expander, status and cancelled
	 * fields.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	
	private volatile Playlist.PlaylistExpander playlistExpander;
	
	/**
	 * Mirrors the value setStatus persists; broadcastError reads this field, so its EXTRA_STATUS
	 * always reports the most recent status set.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	private volatile boolean cancelled;
	
	/**
	 * Static so it outlives the service instance, which stops after its queue empties; replaced on
	 * a successful load or expansion and read by expand and save.
	 */
	private static Playlist currentPlaylist = null;
	
	
	// ---- Public methods ----
	
	// Class constructor
	public Audio476795_PlaylistManager(){
		super("Audio476795_PlaylistManager");
	}
	
	
	public static String getActionPrefix(){
		return ACTION_PREFIX;
	}
	
	
	static void setCurrentPlaylist(final Playlist playlist){
		currentPlaylist = playlist;
	}
	
	
	static Playlist getCurrentPlaylist(){
		return currentPlaylist;
	}
	
	
	/**
	 * Reads the persisted status rather than the field, so any component with a context can call
	 * these helpers, even while no service instance exists.
	 */
	static boolean isExpanding(
		final ContextWrapper contextWrapper
	){
		return
			(readStatus(contextWrapper) ==
				PlaylistStatus.EXPANDING);
	}
	
	
	static boolean isLoadingOrExpanding(
		final ContextWrapper contextWrapper
	){
		final PlaylistStatus status =
			readStatus(contextWrapper);
		return status == PlaylistStatus.LOADING ||
			status == PlaylistStatus.EXPANDING;
	}
	
	
	static boolean isSavingOrExpanding(
		final ContextWrapper contextWrapper
	){
		final PlaylistStatus status =
			readStatus(contextWrapper);
		return status == PlaylistStatus.SAVING ||
			status == PlaylistStatus.EXPANDING;
	}
	
	
	// Called when the service is first created
	// NB: Overridden
	@Override
	public void onCreate(){
		
		super.onCreate();
		
		broadcaster =
			LocalBroadcastManager.getInstance(
				this
			);
	}
	
	
	// Called when the service is about to be destroyed
	// NB: Overridden
	@Override
	public void onDestroy(){
		
		// A loader busy with a save is left to finish when status is SAVING; otherwise a running
		// load or save is flagged CANCELLED so the worker stops using it.
		if
		(
			this.status != PlaylistStatus.SAVING &&
			this.playlistLoader != null &&
			(
				this.playlistLoader.isLoading() ||
				this.playlistLoader.isSaving()
			)
		){
			this.playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		
		if
		(
			this.playlistExpander != null &&
			(
				this.playlistExpander.isRunning() ||
				this.playlistExpander.isPending()
			)
		){
			this.playlistExpander.cancel();
		}
		
		super.onDestroy();
	}
	
	
	// Called when the service is about to begin handling a command
	// NB: Overridden
	@Override
	protected void onHandleIntent(final Intent intent){
		
		// IntentService delivers intents here one at a time, in arrival order, on a single worker
		// thread.
		if(intent != null){
			
			final String action = intent.getAction();
			
			if(ACTION_LOAD.equals(action)){
				
				this.setStatus(PlaylistStatus.LOADING);
				
				final String filename =
					intent.getStringExtra(
						EXTRA_FILENAME
					);
				
				// Default of 24 hours, 86,400,000 ms, applies only when the extra is absent;
				// createLoadIntent always sends 0, which accepts a saved playlist of any age.
				long maxAge = 24 * 60 * 60 * 1000;
				maxAge = intent.getLongExtra(
					EXTRA_MAX_AGE,
					maxAge
				);
				
				if(
					filename == null ||
					"".equals(filename)
				){
					
					this.setStatus(PlaylistStatus.ERROR_LOADING);
					this.broadcastError(filename, null);
					return;
				}
				
				final Playlist playlist =
					this.loadPlaylist(
						filename,
						maxAge
					);
				
				// Handle cancellation
				if(
					this.cancelled ||
					(
						this.playlistLoader != null &&
						this.playlistLoader.isCancelled()
					) ||
					(
						this.playlistExpander != null &&
						this.playlistExpander.isCancelled()
					)
				){
					
					// loadPlaylist returns null on cancellation, so this check runs first and
					// overwrites whatever status loadPlaylist set with CANCELLED_LOADING.
					this.setStatus(PlaylistStatus.CANCELLED_LOADING);
					this.broadcastError(filename, null);
					return;
				}
				
				if(playlist != null){
					
					// Notify listeners
					if(playlist != null){
						
						final Intent br = new Intent();
						br.setAction(BROADCAST_PLAYLIST_LOADED);
						br.addCategory("android.intent.category.DEFAULT");
						// Assigned before the broadcast is sent, so a receiver calling
						// getCurrentPlaylist sees the new playlist.
						currentPlaylist = playlist;
						br.putExtra(EXTRA_FILENAME, filename);
						br.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						
						broadcaster.sendBroadcast(br);
					}
					
				}else{
					
					final Intent br = new Intent();
					br.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					br.addCategory("android.intent.category.DEFAULT");
					// Carries whatever loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING.
					br.putExtra(EXTRA_STATUS, status.name());
					br.putExtra(EXTRA_FILENAME, filename);
					
					broadcaster.sendBroadcast(br);
				}
				
			}else if(ACTION_EXPAND.equals(action)){
				
				this.setStatus(PlaylistStatus.EXPANDING);
				
				final Playlist p = currentPlaylist;
				
				Playlist newPlaylist = null;
				boolean saveNewPlaylist = false;
				
				if(p == null){
					
					this.setStatus(PlaylistStatus.ERROR_EXPANDING);
					this.broadcastError(null, null);
					return;
				}
				
				final String playlistId = p.id;
				
				final int filesResID = intent
					.getIntExtra(
						EXTRA_FILES_RES_ID,
						0
					);
				
				final int titlesResID = intent
					.getIntExtra(
						EXTRA_TITLES_RES_ID,
						0
					);
				
				final int descriptionsResID = intent
					.getIntExtra(
						EXTRA_DESCRIPTIONS_RES_ID,
						0
					);
				
				final int trackTypesResID = intent
					.getIntExtra(
						EXTRA_TRACK_TYPES_RES_ID,
						0
					);
				
				final String filename = intent
					.getStringExtra(EXTRA_FILENAME);
				
				// A missing filename still passes this test, since "".equals(null) is false;
				// savePlaylist then rejects the null name and reports ERROR_SAVING.
				saveNewPlaylist = !"".equals(filename) &&
					intent.getBooleanExtra(
						EXTRA_SAVE_AFTER_EXPANDING,
						false
					);
				
				// Handle cancellation
				if(this.cancelled){
					
					this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					this.broadcastError(null, p.id);
					return;
				}
				
				// Need to create new playlist?
				else if(p != null){
					
					final Resources res =
						this.getResources();
					
					if(res != null){
						
						// The expander takes the current playlist's id and name, and below its
						// folder and formats, so the added tracks follow the same naming as the
						// existing ones.
						this.playlistExpander =
							new Playlist.PlaylistExpander(
								p.id,
								p.playlistName
							);
						
						// Extend the original playlist with new entries from
						// the res
						if(this.playlistExpander != null){
							
							// Load filenames, titles, descriptions, etc.
							final String[] files = res.getStringArray(
								filesResID
							);
							
							final String[] titles = res.getStringArray(
								titlesResID
							);
							
							final String[] descriptions = res.getStringArray(
								descriptionsResID
							);
							
							final String[] trackTypes = res.getStringArray(
								trackTypesResID
							);
							
							this.playlistExpander.folder =
								p.folder;
							
							this.playlistExpander.titleFormat =
								p.titleFormat;
							
							this.playlistExpander.descriptionFormat =
								p.descriptionFormat;
							
							this.playlistExpander.fileFormat =
								p.fileFormat;
							
							newPlaylist = this.playlistExpander
								.addTracks(
									files,
									titles,
									descriptions,
									trackTypes
								)
								.build();
						}
					}
				}
				
				// Handle cancellation
				if(this.playlistExpander != null && this.playlistExpander.isCancelled()){
					
					// The expander can be cancelled from the main thread while addTracks or build
					// runs, so this is checked before the result is used.
					this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					this.broadcastError(null, playlistId);
					return;
				}
				
				if(newPlaylist != null){
					
					this.setStatus(PlaylistStatus.EXPANDED);
					
					// AudioService receives the playlist as it was before expansion, p, not
					// newPlaylist.
					AudioService.onPlaylistExpanded(p);
					
					if(newPlaylist != null){
						
						final Intent br = new Intent();
						br.setAction(BROADCAST_PLAYLIST_EXPANDED);
						br.addCategory("android.intent.category.DEFAULT");
						currentPlaylist = newPlaylist;
						br.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
						
						broadcaster.sendBroadcast(br);
					}
					
					// Save new playlist
					if(saveNewPlaylist)
					 this.savePlaylist(
					 	newPlaylist,
					 	filename
					 );
					
				}else{
					
					this.setStatus(PlaylistStatus.ERROR_EXPANDING);
					this.broadcastError(null, playlistId);
				}
				
			}else if(ACTION_SAVE.equals(action)){
				
				this.setStatus(PlaylistStatus.SAVING);
				
				final Playlist p = currentPlaylist;
				
				final String filename = intent
					.getStringExtra(EXTRA_FILENAME);
				
				// A null current playlist or a missing filename makes savePlaylist report
				// ERROR_SAVING.
				this.savePlaylist(p, filename);
				
			}else if(ACTION_CANCEL.equals(action)){
				
				// Cancellation is handled in onStartCommand()
			}
		}
	}
	
	
	// Called when our services receives a message to start
	// NB: Overridden
	@Override
	public int onStartCommand(
		final Intent intent,
		final int flags,
		final int startId
	){
		
		if(intent != null){
			
			final String action = intent.getAction();
			
			if(ACTION_CANCEL.equals(action)){
				
				// Runs on the main thread as the intent arrives, before it is queued, so a cancel
				// takes effect while onHandleIntent is still busy with an earlier intent.
				this.cancelled = true;
				
				if(this.playlistLoader != null)
				 this.playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				
				if(this.playlistExpander != null)
				 this.playlistExpander.cancel();
				
				// stopSelf without a start id stops the service even if other intents are queued,
				// which leads to onDestroy.
				this.stopSelf();
			}
		}
		
		// The CANCEL intent is still passed on and queued; onHandleIntent later treats it as a
		// no-op.
		return super.onStartCommand(
			intent,
			flags,
			startId
		);
	}
	
	
	// Creates a loading-specific intent
	static Intent createLoadIntent(
		final Context c,
		final String filename
	){
		
		final Intent i =
			new Intent(
				ACTION_LOAD,
				null,
				c,
				Audio476795_PlaylistManager.class
			);
		
		i.putExtra(EXTRA_FILENAME, filename);
		i.putExtra(EXTRA_MAX_AGE, 0L);
		
		return i;
	}
	
	
	// ---- Private methods ----
	
	// Loads the specified playlist
	private Playlist loadPlaylist(
		final String loadFilename,
		final long maxAge
	){
		
		// A new loader per call means a cancel from the main thread targets the operation now
		// running.
		this.playlistLoader = new Playlist.PlaylistLoader();
		Playlist p = null;
		
		if(this.playlistLoader != null){
			
			try{
				
				// Taken before loading, so time spent reading the file does not count toward the
				// playlist's age.
				final long now = System.currentTimeMillis();
				this.playlistLoader.load(this, loadFilename);
				
				// A malformed file reports ERROR_LOADING; a cancel is reported by the caller.
				if(this.playlistLoader.hasFailed()) this.setStatus(PlaylistStatus.ERROR_LOADING);
				
				if
				(
					this.playlistLoader.isCancelled() ||
					this.playlistLoader.hasFailed()
				) return p;
				
				// With maxAge 86,400,000 and a timestamp 90,000,000 ms before now, age exceeds
				// maxAge and the playlist is STALE; a timestamp in the future gives a negative
				// age, which also counts as stale.
				final long age =
					now - this.playlistLoader.timestamp;
				
				// Too old?
				if
				(
					maxAge > 0 &&
					(
						age < 0 ||
						age > maxAge
					)
				){
					
					this.setStatus(PlaylistStatus.STALE);
					
					p = null;
					
				}else{
					
					p = this.playlistLoader
						.toPlaylist(this);
					
					this.setStatus(PlaylistStatus.FRESH);
					
					// AudioService is told only about fresh playlists; stale, missing or failed
					// loads return null without notifying it.
					AudioService.onPlaylistLoaded(p);
				}
				
			}catch(FileNotFoundException e){
				
				this.setStatus(PlaylistStatus.NOT_FOUND);
				p = null;
				
			}catch(IOException e){
				
				e.printStackTrace();
				this.setStatus(PlaylistStatus.ERROR_LOADING);
				p = null;
			}
		}
		
		return p;
	}
	
	
	// Saves the playlist
	private void savePlaylist(
		final Playlist p,
		final String filename
	){
		
		boolean error = false;
		
		if(p != null && (filename != null && !"".equals(filename))){
			
			this.setStatus(PlaylistStatus.SAVING);
			
			// Replacing the field lets a cancel from onStartCommand reach this save.
			this.playlistLoader = new Playlist.PlaylistLoader(p);
			
			if(this.playlistLoader != null){
				
				try{
					
					this.playlistLoader.save(this, filename);
					
					this.setStatus(PlaylistStatus.SAVED);
					
					// Notify listeners
					final Intent br = new Intent();
					br.setAction(BROADCAST_PLAYLIST_SAVED);
					br.addCategory("android.intent.category.DEFAULT");
					br.putExtra(EXTRA_FILENAME, filename);
					
					broadcaster.sendBroadcast(br);
					
				}catch(IOException e){
					
					error = true;
					
					e.printStackTrace();
				}
			}
			
		}else{
			
			error = true;
		}
		
		if(error){
			
			this.setStatus(PlaylistStatus.ERROR_SAVING);
			this.broadcastError(filename, null);
		}
	}
	
	
	/**
	 * Returns UNKNOWN when the key is absent; Enum.valueOf throws IllegalArgumentException if the
	 * stored string names no constant.
	 */
	static PlaylistStatus readStatus(
		final ContextWrapper contextWrapper
	){
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		
		final SharedPreferences sp = contextWrapper
			.getSharedPreferences(
				PREFS_NAME,
				Context.MODE_PRIVATE
			);
		
		if(sp != null && sp.contains("STATUS")){
			
			result = PlaylistStatus.valueOf(
				sp.getString(
					"STATUS",
					PlaylistStatus.UNKNOWN.name()
				)
			);
		}
		
		return result;
	}
	
	
	/**
	 * The field is set first so broadcastError sees the new status; commit writes synchronously,
	 * so readStatus reflects the change once this returns.
	 */
	private void setStatus(final PlaylistStatus s){
		
		this.status = s;
		
		final SharedPreferences sp = this
			.getSharedPreferences(
				PREFS_NAME,
				Context.MODE_PRIVATE
			);
		
		if(sp != null){
			
			final SharedPreferences.Editor e = sp.edit();
			
			if(e != null){
				
				e.putString("STATUS", s.name());
				
				e.commit();
			}
		}
	}
	
	
	/**
	 * The status extra is always present; filename and playlist id are added only when non-null,
	 * so receivers must handle their absence.
	 */
	private void broadcastError(
		final String filename,
		final String playlistId
	){
		
		final Intent br = new Intent();
		br.setAction(BROADCAST_ERROR);
		br.addCategory("android.intent.category.DEFAULT");
		br.putExtra(EXTRA_STATUS, this.status.name());
		
		if(filename != null)
		 br.putExtra(EXTRA_FILENAME, filename);
		
		if(playlistId != null)
		 br.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		
		broadcaster.sendBroadcast(br);
	}
}
