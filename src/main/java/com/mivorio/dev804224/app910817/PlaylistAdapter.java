/*
 * Binds a Playlist to a RecyclerView: the item count and each row's title, description and
 * activated state come from the playlist, and taps and long presses report the row's current
 * adapter position to the listeners given at construction. setPlaylist swaps the data and redraws
 * every row.
 */
package com.mivorio.dev804224.app910817;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a playlist's tracks as rows with title and description; the current track's row is
 * activated. A tap and a long press on a row go to the screen with the row's position.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

	public interface OnItemClickListener {
		void onItemClick(int position);
	}

	public interface OnItemContextMenuListener {
		void onCreateContextMenu(ContextMenu menu, int position);
	}

	private final LayoutInflater inflater;
	private final OnItemClickListener clickListener;
	private final OnItemContextMenuListener contextMenuListener;
	private final int rowLayout;
	/**
	 * May be null, which shows an empty list.
	 */
	private Playlist playlist;

	public PlaylistAdapter(Context context, OnItemClickListener clickListener,
			OnItemContextMenuListener contextMenuListener, Playlist playlist, int rowLayout) {
		this.inflater = LayoutInflater.from(context);
		this.clickListener = clickListener;
		this.contextMenuListener = contextMenuListener;
		this.playlist = playlist;
		this.rowLayout = rowLayout;
	}

	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		notifyDataSetChanged();
	}

	public AudioItem getItem(int position) {
		return playlist != null ? playlist.getItem(position) : null;
	}

	@Override
	public int getItemCount() {
		return playlist != null ? playlist.size() : 0;
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		// An anonymous subclass because RecyclerView.ViewHolder is abstract; the row is inflated
		// without attaching so the RecyclerView can add it itself.
		final RecyclerView.ViewHolder holder = new RecyclerView.ViewHolder(inflater.inflate(rowLayout, parent, false)) {
		};
		holder.itemView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Read at click time, so a row keeps reporting its right position after items
				// move; it can be -1 (NO_POSITION) while the adapter is updating.
				clickListener.onItemClick(holder.getAdapterPosition());
			}
		});
		holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
			@Override
			public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
				contextMenuListener.onCreateContextMenu(menu, holder.getAdapterPosition());
			}
		});
		return holder;
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		// Only bound for positions below getItemCount, so the playlist is set and the item exists
		// here.
		final AudioItem item = getItem(position);
		((TextView) holder.itemView.findViewById(R.id.row_title)).setText(item.title);
		((TextView) holder.itemView.findViewById(R.id.row_description)).setText(item.description);
		// Activated marks the current track; rebinding after setPlaylist or a notify call updates
		// it.
		holder.itemView.setActivated(playlist.isCurrent(position));
	}
}
