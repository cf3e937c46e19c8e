/*
 * Binds each AudioItem of a Playlist to a row inflated from the given layout, and passes row
 * clicks and context-menu requests to listeners by adapter position. The Playlist is read live:
 * the item count, the current index and playerState are taken from it at bind time. After changing
 * any of them the caller must notify the adapter; setPlaylist does this when the whole list is
 * replaced.
 */
package com.ixvelia.suaraheromobilelegend;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

// Shows the tracks of a playlist, one row each
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.ViewHolder>
{
	
	public interface ItemClickListener
	{
		void onTrackSelected(int index);
	}
	
	public interface ContextMenuListener
	{
		void onCreateTrackContextMenu(ContextMenu menu, int index);
	}
	
	public static class ViewHolder extends RecyclerView.ViewHolder
	{
		
		final TextView title;
		final TextView description;
		final ImageView indicator;
		
		ViewHolder(final View view){
			super(view);
			
			this.title = (TextView)view.findViewById(R.id.audio_item_title);
			this.description = (TextView)view.findViewById(R.id.audio_item_description);
			this.indicator = (ImageView)view.findViewById(R.id.audio_item_indicator);
		}
	}
	
	
	private final LayoutInflater inflater;
	private final ItemClickListener click;
	private final ContextMenuListener menu;
	private final int rowLayoutRes;
	/**
	 * May be null, in which case no rows are shown.
	 */
	private Playlist playlist;
	
	
	public PlaylistAdapter(
		final Context c,
		final ItemClickListener click,
		final ContextMenuListener menu,
		final Playlist playlist,
		final int rowLayoutRes
	){
		this.inflater = LayoutInflater.from(c);
		this.click = click;
		this.menu = menu;
		this.playlist = playlist;
		this.rowLayoutRes = rowLayoutRes;
	}
	
	
	public void setPlaylist(final Playlist p){
		this.playlist = p;
		this.notifyDataSetChanged();
	}
	
	public AudioItem getItem(final int index){
		return this.playlist == null ? null : this.playlist.getItem(index);
	}
	
	@Override
	public int getItemCount(){
		return this.playlist == null ? 0 : this.playlist.size();
	}
	
	@Override
	public ViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType){
		// Listeners are attached once per holder and look up the position when the event happens,
		// since a recycled holder moves between positions.
		final ViewHolder holder = new ViewHolder(this.inflater.inflate(this.rowLayoutRes, parent, false));
		
		holder.itemView.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(final View v){
				// getAdapterPosition is NO_POSITION (-1) while a row is being removed or before
				// layout, and that value is passed to the listener unchanged.
				click.onTrackSelected(holder.getAdapterPosition());
			}
		});
		
		holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener(){
			@Override
			public void onCreateContextMenu(
				final ContextMenu contextMenu,
				final View v,
				final ContextMenu.ContextMenuInfo info
			){
				menu.onCreateTrackContextMenu(contextMenu, holder.getAdapterPosition());
			}
		});
		
		return holder;
	}
	
	@Override
	public void onBindViewHolder(final ViewHolder holder, final int position){
		final AudioItem item = this.getItem(position);
		
		if(item == null) return;
		
		// Rows without a title show the uri instead; title and description must not be null.
		holder.title.setText(item.title.length() > 0 ? item.title : item.uri);
		holder.description.setText(item.description);
		// GONE rather than INVISIBLE, so rows without a description take less height.
		holder.description.setVisibility(item.description.length() > 0 ? View.VISIBLE : View.GONE);
		
		final boolean current = this.playlist.isCurrentIndex(position);
		// Activation lets the row layout style the current track.
		holder.itemView.setActivated(current);
		
		// The indicator shows the player state on the current row only
		final AudioService.State state = this.playlist.playerState;
		
		if(current && (state == AudioService.State.Playing || state == AudioService.State.Preparing)){
			holder.indicator.setImageResource(android.R.drawable.ic_media_play);
			holder.indicator.setVisibility(View.VISIBLE);
			
		}else if(current && state == AudioService.State.Paused){
			holder.indicator.setImageResource(android.R.drawable.ic_media_pause);
			holder.indicator.setVisibility(View.VISIBLE);
			
		}else{
			// INVISIBLE keeps the indicator's space, so titles line up whether or not a row shows
			// it.
			holder.indicator.setVisibility(View.INVISIBLE);
		}
	}
}
