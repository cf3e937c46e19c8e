/*
 * A parcelable track record whose Source decides how AudioService opens it: ASSET entries come
 * from the app's assets, everything else goes to the player by URI. Only REMOTE_FILE counts as
 * downloadable. isSameAs and areSame define identity by URI and source and ignore the text fields.
 * The parcel order in writeToParcel must match the read order in CREATOR.
 */
package com.ixvelia.suaraheromobilelegend;

import android.os.Parcel;
import android.os.Parcelable;

// One track of a playlist
public class AudioItem implements Parcelable
{
	
	public enum Source
	{
		ASSET, REMOTE_FILE, LIVE_STREAM;
		
		public boolean isLiveStream(){
			return this == LIVE_STREAM;
		}
	}
	
	public Source source;
	public String title;
	public String description;
	public String uri;
	public String artist;
	public String album;
	public String year;
	
	
	AudioItem(
		final String title,
		final String description,
		final String uri,
		final Source source
	){
		// Null title and description become "", while uri and source are stored as given.
		this.title = title != null ? title : "";
		this.description = description != null ? description : "";
		this.uri = uri;
		this.source = source;
	}
	
	
	public boolean isAsset(){
		return this.source == Source.ASSET;
	}
	
	public boolean isDownloadable(){
		return this.source == Source.REMOTE_FILE;
	}
	
	public boolean isWebUrl(){
		return this.uri != null &&
			(
				this.uri.regionMatches(true, 0, "http://", 0, 7) ||
				this.uri.regionMatches(true, 0, "https://", 0, 8)
			);
	}
	
	public boolean isSameAs(final AudioItem o){
		// An empty or null URI never matches, not even the same object, so for an item e with uri
		// "" e.isSameAs(e) is false while areSame(e, e) is true through ==.
		return o != null &&
			this.uri != null && this.uri.length() > 0 &&
			this.uri.equals(o.uri) &&
			this.source == o.source;
	}
	
	public static boolean areSame(final AudioItem a, final AudioItem b){
		return a == b || (a != null && a.isSameAs(b));
	}
	
	// An item that matches no other
	public static AudioItem empty(){
		return new AudioItem("", "", "", Source.ASSET);
	}
	
	
	// ---- Parcelable ----
	
	@Override
	public int describeContents(){
		return 0;
	}
	
	@Override
	public void writeToParcel(final Parcel out, final int flags){
		// Reading order in createFromParcel must be title, description, uri, artist, album, year,
		// then source.
		out.writeString(this.title);
		out.writeString(this.description);
		out.writeString(this.uri);
		out.writeString(this.artist);
		out.writeString(this.album);
		out.writeString(this.year);
		// The source travels as its name, and Source.valueOf on the reading side throws for a name
		// it does not know.
		out.writeString(this.source.name());
	}
	
	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>(){
		
		@Override
		public AudioItem createFromParcel(final Parcel in){
			final String title = in.readString();
			final String description = in.readString();
			final String uri = in.readString();
			final String artist = in.readString();
			final String album = in.readString();
			final String year = in.readString();
			// The constructor turns a null title or description into "", so nulls do not survive
			// the round trip; artist, album and year are set afterwards because the constructor
			// does not take them.
			final AudioItem item = new AudioItem(title, description, uri, Source.valueOf(in.readString()));
			item.artist = artist;
			item.album = album;
			item.year = year;
			return item;
		}
		
		@Override
		public AudioItem[] newArray(final int size){
			return new AudioItem[size];
		}
	};
}
