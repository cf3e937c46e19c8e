/*
 * Holds an ordered list of AudioItems with a current index and shuffle and repeat modes, and moves
 * through it with next and previous. PlaylistBuilder and PlaylistExpander turn parallel string
 * arrays of files, titles, descriptions and types into items through itemOf and sourceOf.
 * PlaylistLoader reads and writes the whole playlist as JSON in app-private storage. In shuffle
 * mode order() builds a permutation array lazily, and next and previous step through positions in
 * that array rather than through item indices. The item list never changes after construction;
 * only the index, the modes and the other fields do.
 */
package com.ixvelia.suaraheromobilelegend;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Random;

// An ordered list of tracks with its play modes
public class Playlist
{
	
	/**
	 * ONE_TRACK repeats only on a COMPLETED advance; ALL_TRACKS makes both next and previous wrap
	 * around.
	 */
	public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }
	
	public enum ShuffleMode { SEQUENTIAL, SHUFFLE }
	
	public enum ExpandMode { AUTOMATIC }
	
	/**
	 * Only COMPLETED lets RepeatMode.ONE_TRACK replay the current item; MANUAL always moves on.
	 */
	public enum AdvanceReason { MANUAL, COMPLETED }
	
	
	/**
	 * Compared by isSamePlaylist; PlaylistBuilder fills it from activityClassName.
	 */
	public String id;
	public String folder;
	public String playlistName;
	public String titleFormat;
	public String descriptionFormat;
	public String fileFormat;
	public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
	public RepeatMode repeatMode = RepeatMode.OFF;
	/**
	 * Read by PlaylistAdapter to draw the play or pause indicator on the current row.
	 */
	public AudioService.State playerState = AudioService.State.Stopped;
	
	private final List<AudioItem> items;
	/**
	 * Index into items, -1 only when the list is empty; setCurrentIndex ignores out-of-range
	 * values, so once valid it stays valid.
	 */
	private int currentIndex;
	// Shuffle order; null until the first shuffle()
	private int[] playOrder;
	
	
	private Playlist(final String id, final List<AudioItem> items){
		this.id = id;
		this.items = items;
		this.currentIndex = items.isEmpty() ? -1 : 0;
	}
	
	
	// ---- Static methods ----
	
	public static boolean isExpandable(
		final Context c,
		final int trackTypesArrayRes,
		final int trackFilesArrayRes
	){
		final Resources res = c.getResources();
		final String[] types = res.getStringArray(trackTypesArrayRes);
		final String[] files = res.getStringArray(trackFilesArrayRes);
		
		for(int i = 0; i < types.length && i < files.length; i++){
			// An entry counts as expandable when its type is non-empty but unknown and its file is
			// not blank; the loop stops at the shorter array.
			if(sourceOf(types[i], files[i]) == null && files[i].trim().length() > 0) return true;
		}
		return false;
	}
	
	// Playlist has no static state
	public static void prepare(){
	}
	
	// The source of a track type (trimmed, case ignored); null for an expandable entry
	private static AudioItem.Source sourceOf(final String type, final String file){
		final String t = type.trim().toLowerCase(Locale.ROOT);
		
		if(t.equals("asset")) return AudioItem.Source.ASSET;
		if(t.equals("remote_file")) return AudioItem.Source.REMOTE_FILE;
		if(t.equals("live_stream")) return AudioItem.Source.LIVE_STREAM;
		// Any other non-empty type yields null, which makes itemOf skip the entry.
		if(t.length() > 0) return null;
		
		final String f = file.trim().toLowerCase(Locale.ROOT);
		return f.startsWith("http://") || f.startsWith("https://") ?
			AudioItem.Source.REMOTE_FILE : AudioItem.Source.ASSET;
	}
	
	// The item of entry i, or null for an expandable entry
	private static AudioItem itemOf(
		final int i,
		final String[] files,
		final String[] titles,
		final String[] descriptions,
		final String[] types
	){
		// Missing or short types, titles and descriptions arrays default to empty strings, so only
		// files has to cover every index.
		final String type = types != null && i < types.length ? types[i] : "";
		final AudioItem.Source source = sourceOf(type, files[i]);
		
		if(source == null) return null;
		
		return new AudioItem(
			titles != null && i < titles.length ? titles[i] : "",
			descriptions != null && i < descriptions.length ? descriptions[i] : "",
			files[i].trim(),
			source
		);
	}
	
	
	// ---- Items ----
	
	public int size(){
		return this.items.size();
	}
	
	public AudioItem getItem(final int index){
		return this.isValidIndex(index) ? this.items.get(index) : null;
	}
	
	public boolean isValidIndex(final int index){
		return index >= 0 && index < this.items.size();
	}
	
	public int getCurrentIndex(){
		return this.currentIndex;
	}
	
	public void setCurrentIndex(final int index){
		if(this.isValidIndex(index)) this.currentIndex = index;
	}
	
	public boolean isCurrentIndex(final int index){
		// The index >= 0 test keeps -1 from matching the currentIndex of an empty list.
		return index >= 0 && index == this.currentIndex;
	}
	
	public AudioItem getCurrentItem(){
		return this.getItem(this.currentIndex);
	}
	
	public String getUri(final int index){
		final AudioItem item = this.getItem(index);
		return item != null ? item.uri : null;
	}
	
	public int indexOf(final AudioItem item){
		for(int i = 0; i < this.items.size(); i++){
			// Uses AudioItem.isSameAs, whereas indexOfUri compares only uri strings, with
			// TextUtils.equals letting two null uris match.
			if(this.items.get(i).isSameAs(item)) return i;
		}
		return -1;
	}
	
	public int indexOfUri(final String uri){
		for(int i = 0; i < this.items.size(); i++){
			if(TextUtils.equals(this.items.get(i).uri, uri)) return i;
		}
		return -1;
	}
	
	public boolean isSamePlaylist(final Playlist other){
		// Identity rests on id alone; two playlists with null ids are never the same.
		return other != null && this.id != null && this.id.equals(other.id);
	}
	
	public boolean matches(final Object o){
		return this == o;
	}
	
	// Same uris in the same order, and the same play order
	public boolean isSameSequence(final Playlist other){
		if(other == this) return true;
		if(other == null || other.size() != this.size()) return false;
		
		for(int i = 0; i < this.items.size(); i++){
			if(!TextUtils.equals(this.items.get(i).uri, other.items.get(i).uri)) return false;
			// orderAt falls back to the identity order, so a shuffled list whose permutation
			// happens to be 0..n-1 matches an unshuffled one.
			if(this.orderAt(i) != other.orderAt(i)) return false;
		}
		return true;
	}
	
	private int orderAt(final int position){
		return this.playOrder != null ? this.playOrder[position] : position;
	}
	
	
	// ---- Play order ----
	
	// New random play order, starting with the current index
	public void shuffle(){
		final int n = this.items.size();
		final int[] order = new int[n];
		final Random random = new Random();
		
		for(int i = 0; i < n; i++) order[i] = i;
		
		// Fisher-Yates: each position i, counting down from the end, swaps with a random j in
		// 0..i.
		for(int i = n - 1; i > 0; i--){
			final int j = random.nextInt(i + 1);
			final int t = order[i];
			order[i] = order[j];
			order[j] = t;
		}
		
		// Swaps the current index to the front, so next walks through the rest; e.g. order [2,0,1]
		// with currentIndex 0 becomes [0,2,1]. With currentIndex -1 nothing matches and the order
		// stays as shuffled.
		for(int i = 0; i < n; i++){
			if(order[i] == this.currentIndex){
				order[i] = order[0];
				order[0] = this.currentIndex;
				break;
			}
		}
		
		this.playOrder = order;
	}
	
	// The play order in use; null for sequential
	private int[] order(){
		if(this.shuffleMode != ShuffleMode.SHUFFLE) return null;
		
		// Rebuilt when missing or when its length no longer matches the item count.
		if(this.playOrder == null || this.playOrder.length != this.items.size()) this.shuffle();
		return this.playOrder;
	}
	
	// Position of the current index in the play order, -1 when invalid
	private int currentPosition(final int[] order){
		if(!this.isValidIndex(this.currentIndex)) return -1;
		if(order == null) return this.currentIndex;
		
		// Linear search for the position of currentIndex in the permutation.
		for(int i = 0; i < order.length; i++){
			if(order[i] == this.currentIndex) return i;
		}
		return -1;
	}
	
	public AudioItem next(final AdvanceReason reason){
		final int n = this.items.size();
		
		if(n == 0) return null;
		
		final int[] order = this.order();
		int position = this.currentPosition(order);
		
		if(position < 0){
			// With no valid current item, next starts at position 0, which is the first item or
			// the first entry of the shuffle order.
			position = 0;
			
		}else if(reason == AdvanceReason.COMPLETED && this.repeatMode == RepeatMode.ONE_TRACK){
			return this.getCurrentItem();
			
		}else if(++position >= n){
			if(this.repeatMode != RepeatMode.ALL_TRACKS) return null;
			position = 0;
		}
		
		// Maps the position back to an item index through the permutation.
		this.currentIndex = order != null ? order[position] : position;
		return this.getCurrentItem();
	}
	
	public AudioItem previous(){
		final int n = this.items.size();
		
		if(n == 0) return null;
		
		final int[] order = this.order();
		int position = this.currentPosition(order);
		
		if(position < 0){
			position = 0;
			
		}else if(--position < 0){
			// Before the start, ALL_TRACKS wraps to the last position; otherwise previous stays on
			// the first item and returns it again.
			position = this.repeatMode == RepeatMode.ALL_TRACKS ? n - 1 : 0;
		}
		
		this.currentIndex = order != null ? order[position] : position;
		return this.getCurrentItem();
	}
	
	
	// ---- Builder ----
	
	public static class PlaylistBuilder
	{
		
		public String folder;
		public String activityClassName;
		public ExpandMode expandMode;
		public ShuffleMode shuffleMode;
		public RepeatMode repeatMode;
		
		private final List<AudioItem> items = new ArrayList<AudioItem>();
		
		
		/**
		 * The Context is not used; fields left null keep the Playlist defaults in build.
		 */
		public PlaylistBuilder(final Context c){
		}
		
		// Adds the entries of the arrays; expandable entries are skipped
		public PlaylistBuilder fromResources(
			final Context c,
			final int filesRes,
			final int titlesRes,
			final int descriptionsRes,
			final int typesRes
		){
			final Resources res = c.getResources();
			final String[] files = res.getStringArray(filesRes);
			final String[] titles = res.getStringArray(titlesRes);
			final String[] descriptions = res.getStringArray(descriptionsRes);
			final String[] types = res.getStringArray(typesRes);
			
			for(int i = 0; i < files.length; i++){
				final AudioItem item = itemOf(i, files, titles, descriptions, types);
				if(item != null) this.items.add(item);
			}
			return this;
		}
		
		public Playlist build(){
			// activityClassName becomes the playlist id; the items are copied, so the builder can
			// keep adding without changing playlists already built.
			final Playlist p = new Playlist(this.activityClassName, new ArrayList<AudioItem>(this.items));
			
			p.folder = this.folder;
			if(this.shuffleMode != null) p.shuffleMode = this.shuffleMode;
			if(this.repeatMode != null) p.repeatMode = this.repeatMode;
			return p;
		}
	}
	
	
	// ---- Loader: reads and writes the playlist file ----
	
	public static class PlaylistLoader
	{
		
		public enum LoaderState { IDLE, LOADING, LOADED, FAILED, SAVING, SAVED, CANCELLED }
		
		/**
		 * Public and volatile, so another thread can set CANCELLED; load checks for it once, after
		 * reading the file and before parsing.
		 */
		public volatile LoaderState state = LoaderState.IDLE;
		// Time of the save that wrote the file
		public long timestamp;
		
		private Playlist playlist;
		
		
		public PlaylistLoader(){
		}
		
		public PlaylistLoader(final Playlist p){
			this.playlist = p;
		}
		
		
		public boolean isLoading(){
			return this.state == LoaderState.LOADING;
		}
		
		public boolean isSaving(){
			return this.state == LoaderState.SAVING;
		}
		
		public boolean isCancelled(){
			return this.state == LoaderState.CANCELLED;
		}
		
		public boolean hasFailed(){
			return this.state == LoaderState.FAILED;
		}
		
		/**
		 * A missing file makes openFileInput throw FileNotFoundException, an IOException; I/O
		 * errors propagate, while parse errors only set FAILED.
		 */
		public void load(final Context c, final String fileName) throws IOException{
			this.state = LoaderState.LOADING;
			
			final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			final InputStream in = c.openFileInput(fileName);
			try{
				final byte[] buffer = new byte[8192];
				int n;
				while((n = in.read(buffer)) != -1) bytes.write(buffer, 0, n);
			}finally{
				in.close();
			}
			
			// A cancel leaves the state CANCELLED and keeps the previous playlist and timestamp.
			if(this.isCancelled()) return;
			
			final Playlist p;
			final long time;
			try{
				final JSONObject json = new JSONObject(bytes.toString("UTF-8"));
				final JSONArray array = json.getJSONArray("items");
				final List<AudioItem> items = new ArrayList<AudioItem>();
				
				for(int i = 0; i < array.length(); i++){
					final JSONObject o = array.getJSONObject(i);
					// Source.valueOf throws IllegalArgumentException for an unknown name, which
					// the catch turns into FAILED, as it does for unknown shuffle or repeat names.
					final AudioItem item = new AudioItem(
						o.optString("title", ""),
						o.optString("description", ""),
						o.getString("uri"),
						AudioItem.Source.valueOf(o.getString("source"))
					);
					item.artist = string(o, "artist");
					item.album = string(o, "album");
					item.year = string(o, "year");
					items.add(item);
				}
				
				// timestamp is required; a file without it fails to load.
				time = json.getLong("timestamp");
				p = new Playlist(string(json, "id"), items);
				p.playlistName = string(json, "playlistName");
				p.folder = string(json, "folder");
				p.titleFormat = string(json, "titleFormat");
				p.descriptionFormat = string(json, "descriptionFormat");
				p.fileFormat = string(json, "fileFormat");
				p.shuffleMode = ShuffleMode.valueOf(json.optString("shuffleMode", ShuffleMode.SEQUENTIAL.name()));
				p.repeatMode = RepeatMode.valueOf(json.optString("repeatMode", RepeatMode.OFF.name()));
				// A missing or out-of-range index is ignored, so the constructor's choice stays:
				// 0, or -1 when the list is empty.
				p.setCurrentIndex(json.optInt("currentIndex", -1));
				
			}catch(JSONException | IllegalArgumentException e){
				this.state = LoaderState.FAILED;
				return;
			}
			
			// These fields are assigned only after parsing fully succeeded, so a failed load keeps
			// the earlier playlist, although toPlaylist then returns null.
			this.timestamp = time;
			this.playlist = p;
			this.state = LoaderState.LOADED;
		}
		
		public Playlist toPlaylist(final Context c){
			// Only a LOADED loader hands out its playlist; after save the state is SAVED and this
			// returns null.
			return this.state == LoaderState.LOADED ? this.playlist : null;
		}
		
		public void save(final Context c, final String fileName) throws IOException{
			this.state = LoaderState.SAVING;
			// Requires a playlist from the constructor or from a load; the time is taken before
			// writing and is stored both in the file and in this loader.
			this.timestamp = System.currentTimeMillis();
			
			final Playlist p = this.playlist;
			final String text;
			try{
				final JSONArray array = new JSONArray();
				for(final AudioItem item : p.items){
					final JSONObject o = new JSONObject();
					// putOpt skips null values, so null fields are left out of the file and
					// string() reads them back as null.
					o.putOpt("title", item.title);
					o.putOpt("description", item.description);
					o.putOpt("uri", item.uri);
					o.putOpt("artist", item.artist);
					o.putOpt("album", item.album);
					o.putOpt("year", item.year);
					o.put("source", item.source.name());
					array.put(o);
				}
				
				final JSONObject json = new JSONObject();
				json.put("timestamp", this.timestamp);
				json.putOpt("id", p.id);
				json.putOpt("playlistName", p.playlistName);
				json.putOpt("folder", p.folder);
				json.putOpt("titleFormat", p.titleFormat);
				json.putOpt("descriptionFormat", p.descriptionFormat);
				json.putOpt("fileFormat", p.fileFormat);
				json.put("shuffleMode", p.shuffleMode.name());
				json.put("repeatMode", p.repeatMode.name());
				json.put("currentIndex", p.currentIndex);
				json.put("items", array);
				text = json.toString();
				
			}catch(JSONException e){
				throw new IOException(e);
			}
			
			// MODE_PRIVATE replaces any existing file of that name.
			final OutputStream out = c.openFileOutput(fileName, Context.MODE_PRIVATE);
			try{
				out.write(text.getBytes("UTF-8"));
			}finally{
				out.close();
			}
			
			this.state = LoaderState.SAVED;
		}
		
		// The string value, or null when missing
		private static String string(final JSONObject o, final String key){
			// isNull is true for a missing key and for JSON null, so both read back as null rather
			// than the text "null".
			return o.isNull(key) ? null : o.optString(key);
		}
	}
	
	
	// ---- Expander: builds a playlist from entries ----
	
	public static class PlaylistExpander
	{
		
		private enum ExpanderState { PENDING, RUNNING, FINISHED, CANCELLED }
		
		public String folder;
		public String titleFormat;
		public String descriptionFormat;
		public String fileFormat;
		
		private final String id;
		private final String playlistName;
		private final List<AudioItem> items = new ArrayList<AudioItem>();
		/**
		 * Volatile so that cancel from another thread stops addTracks between entries.
		 */
		private volatile ExpanderState state = ExpanderState.PENDING;
		
		
		public PlaylistExpander(final String id, final String playlistName){
			this.id = id;
			this.playlistName = playlistName;
		}
		
		
		public boolean isPending(){
			return this.state == ExpanderState.PENDING;
		}
		
		public boolean isRunning(){
			return this.state == ExpanderState.RUNNING;
		}
		
		public boolean isCancelled(){
			return this.state == ExpanderState.CANCELLED;
		}
		
		public void cancel(){
			this.state = ExpanderState.CANCELLED;
		}
		
		// Adds the entries as fromResources does
		public PlaylistExpander addTracks(
			final String[] files,
			final String[] titles,
			final String[] descriptions,
			final String[] trackTypes
		){
			// A cancelled expander ignores further tracks; nothing resets the state.
			if(this.isCancelled()) return this;
			this.state = ExpanderState.RUNNING;
			
			for(int i = 0; i < files.length && !this.isCancelled(); i++){
				final AudioItem item = itemOf(i, files, titles, descriptions, trackTypes);
				if(item != null) this.items.add(item);
			}
			
			// FINISHED is set only when no cancel arrived during the loop; every addTracks call
			// passes through RUNNING again.
			if(this.state == ExpanderState.RUNNING) this.state = ExpanderState.FINISHED;
			return this;
		}
		
		public Playlist build(){
			// Returns null when cancelled or when no entry gave an item, whereas
			// PlaylistBuilder.build can return an empty playlist.
			if(this.isCancelled() || this.items.isEmpty()) return null;
			
			final Playlist p = new Playlist(this.id, new ArrayList<AudioItem>(this.items));
			p.playlistName = this.playlistName;
			p.folder = this.folder;
			p.titleFormat = this.titleFormat;
			p.descriptionFormat = this.descriptionFormat;
			p.fileFormat = this.fileFormat;
			return p;
		}
	}
}
