/*
 * Binds each playlist position to a row whose title falls back to the item URI and whose state
 * line joins the current track's playback state with the item's offline-cache status. Clicks and
 * long presses pass to the listeners with the holder's adapter position, read at the moment of the
 * event. While the adapter is attached to a RecyclerView, a local broadcast receiver redraws every
 * row on any status, download, delete or load broadcast from the audio cache; detaching
 * unregisters it. setPlaylist swaps the data and redraws.
 */
package net.mivorio.dev694783.app739145;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * The rows of a playlist: each shows its item's title and its play and offline-cache state. A tap
 * calls onItemClick; a long press builds the row's context menu through onItemContextMenu. The rows
 * follow the audio cache's broadcasts while the adapter is attached.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {
	public interface ItemClickListener {
		void onItemClick(int position);
	}

	public interface ContextMenuListener {
		void onItemContextMenu(ContextMenu menu, int position);
	}

	static class RowHolder extends RecyclerView.ViewHolder {
		final TextView title;
		final TextView state;

		RowHolder(View view) {
			super(view);
			title = (TextView) view.findViewById(R.id.audio_row_title);
			state = (TextView) view.findViewById(R.id.audio_row_state);
		}
	}

	/**
	 * Swapped by setPlaylist; null shows no rows.
	 */
	Playlist playlist;
	private final Context context;
	private final ItemClickListener clickListener;
	private final ContextMenuListener menuListener;
	/**
	 * Ignores the intent's contents and redraws every row.
	 */
	private final BroadcastReceiver cacheReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			notifyDataSetChanged();
		}
	};

	public PlaylistAdapter(Context context, ItemClickListener clickListener, ContextMenuListener menuListener, Playlist playlist) {
		this.context = context;
		this.clickListener = clickListener;
		this.menuListener = menuListener;
		this.playlist = playlist;
	}

	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		notifyDataSetChanged();
	}

	@Override
	public int getItemCount() {
		return playlist != null ? playlist.size() : 0;
	}

	@Override
	public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		// Listeners are set once per holder, not on each bind, and read the position when the
		// event happens, so a moved row reports where it is now.
		final RowHolder holder = new RowHolder(LayoutInflater.from(context).inflate(R.layout.audio_playlist_row, parent, false));
		holder.itemView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// getAdapterPosition is RecyclerView.NO_POSITION (-1) while the adapter is
				// updating, and the listener receives it unchanged.
				clickListener.onItemClick(holder.getAdapterPosition());
			}
		});
		holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
			@Override
			public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
				menuListener.onItemContextMenu(menu, holder.getAdapterPosition());
			}
		});
		return holder;
	}

	@Override
	public void onBindViewHolder(RowHolder holder, int position) {
		AudioItem item = playlist.getItem(position);
		// A null or empty title shows the URI instead.
		holder.title.setText(item.title != null && item.title.length() > 0 ? item.title : item.uri);
		List<String> states = new ArrayList<>();
		// Only the current row shows a playback word, and none while stopped; any state other than
		// Playing or Paused shows as preparing.
		if (playlist.isCurrentIndex(position) && playlist.state != AudioService.PlaybackState.Stopped) {
			states.add(context.getString(playlist.state == AudioService.PlaybackState.Playing ? R.string.audio_state_playing
					: playlist.state == AudioService.PlaybackState.Paused ? R.string.audio_state_paused : R.string.audio_state_preparing));
		}
		// A null cache, like an item the cache does not hold, adds no cache state.
		AudioCacheMap cache = AudioCacheService.getCache(AudioService.CACHE_FILE);
		if (cache != null && cache.hasItem(item.uri)) {
			CacheItem.Status status = cache.getStatus(item.uri);
			// Queued and downloading take precedence, so a row shows offline only when its item is
			// in the cache and not in transit.
			if (status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING) {
				states.add(context.getString(status == CacheItem.Status.QUEUED ? R.string.audio_state_queued : R.string.audio_state_downloading));
			} else if (cache.isInCache(item.uri)) {
				states.add(context.getString(R.string.audio_state_offline));
			}
		}
		// Example: the current track, playing and stored offline, shows the playing and offline
		// strings joined by " · "; with no states, the line is empty.
		holder.state.setText(android.text.TextUtils.join(" · ", states));
	}

	@Override
	public void onAttachedToRecyclerView(RecyclerView recyclerView) {
		// Registered on attach and removed on detach, so the receiver runs only while a
		// RecyclerView shows this adapter.
		IntentFilter filter = new IntentFilter(AudioCacheService.BCAST_STATUS_CHANGE);
		filter.addAction(AudioCacheService.BCAST_DOWNLOADED);
		filter.addAction(AudioCacheService.BCAST_DELETED);
		filter.addAction(AudioCacheService.BCAST_LOADED);
		// An intent matches when all its categories are in the filter, so intents with no category
		// still match.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(context).registerReceiver(cacheReceiver, filter);
	}

	@Override
	public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
		LocalBroadcastManager.getInstance(context).unregisterReceiver(cacheReceiver);
	}
}
