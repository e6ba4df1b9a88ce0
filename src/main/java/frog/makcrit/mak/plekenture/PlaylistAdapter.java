package frog.makcrit.mak.plekenture;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * The rows of a playlist screen: each track's title and description, and on the current track
 * whether it plays or is paused. A tap on a row and a long press are handed to the screen.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.ViewHolder> {

	/** A tap on the row of track index. */
	public interface ItemClickListener {
		void onItemClick(int index);
	}

	/** The context menu of the row of track index is being built. */
	public interface ContextMenuListener {
		void onCreateContextMenu(ContextMenu menu, int index);
	}

	protected final Context context;
	private final ItemClickListener clickListener;
	private final ContextMenuListener contextMenuListener;
	protected Playlist playlist;
	private final int rowLayoutRes;

	public PlaylistAdapter(Context context, ItemClickListener clickListener, ContextMenuListener contextMenuListener,
			Playlist playlist, int rowLayoutRes) {
		this.context = context;
		this.clickListener = clickListener;
		this.contextMenuListener = contextMenuListener;
		this.playlist = playlist;
		this.rowLayoutRes = rowLayoutRes;
	}

	/** Shows another playlist (or the same one changed). */
	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		// The adapter tracks no per-row changes, so every visible row is rebound against the new
		// list.
		notifyDataSetChanged();
	}

	/** The track of row i, or null. */
	public AudioItem getItem(int i) {
		return playlist != null ? playlist.getItem(i) : null;
	}

	@Override
	public int getItemCount() {
		return playlist != null ? playlist.size() : 0;
	}

	@Override
	public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		// attachToRoot is false because RecyclerView adds the row itself. The parent is passed
		// only so the row's layout params come from it.
		return new ViewHolder(LayoutInflater.from(context).inflate(rowLayoutRes, parent, false));
	}

	@Override
	public void onBindViewHolder(ViewHolder holder, int position) {
		AudioItem item = getItem(position);
		holder.title.setText(item != null ? item.title : "");
		holder.description.setText(item != null ? item.description : "");
		// A null or empty description takes no space in the row.
		holder.description.setVisibility(item != null && item.description != null && item.description.length() > 0
				? View.VISIBLE : View.GONE);
		// getItemCount is 0 without a playlist, so RecyclerView binds no row then and playlist is
		// not null here. Only the current track shows the player state; every other row counts as
		// Stopped.
		AudioService.PlaybackState state = playlist.isCurrentIndex(position) ? playlist.playerState : AudioService.PlaybackState.Stopped;
		if (state == AudioService.PlaybackState.Stopped) {
			// INVISIBLE rather than GONE keeps the icon's space, so the title does not shift when
			// the state changes.
			holder.state.setVisibility(View.INVISIBLE);
		} else {
			holder.state.setImageResource(state == AudioService.PlaybackState.Paused
					? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play);
			holder.state.setVisibility(View.VISIBLE);
		}
	}

	public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener,
			View.OnCreateContextMenuListener {
		public final TextView title;
		public final TextView description;
		public final ImageView state;

		public ViewHolder(View row) {
			super(row);
			title = (TextView) row.findViewById(R.id.row_title);
			description = (TextView) row.findViewById(R.id.row_description);
			state = (ImageView) row.findViewById(R.id.row_state);
			row.setOnClickListener(this);
			row.setOnCreateContextMenuListener(this);
		}

		@Override
		public void onClick(View view) {
			// getAdapterPosition is NO_POSITION (-1) when the row was removed or the data changed
			// before layout ran. That -1 is passed on as is.
			clickListener.onItemClick(getAdapterPosition());
		}

		@Override
		public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo info) {
			contextMenuListener.onCreateContextMenu(menu, getAdapterPosition());
		}
	}
}
