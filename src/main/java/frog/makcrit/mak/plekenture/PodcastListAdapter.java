package frog.makcrit.mak.plekenture;

import android.content.Context;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.TextView;

import java.util.Date;

/**
 * The rows of a podcast list screen: as a playlist's rows, with each episode's date and its
 * download or play status, which it reads from the cache.
 */
public class PodcastListAdapter extends PlaylistAdapter {

	private CacheSource cache;

	public PodcastListAdapter(Context context, ItemClickListener clickListener, ContextMenuListener contextMenuListener,
			Playlist playlist, CacheSource cache, int rowLayoutRes) {
		super(context, clickListener, contextMenuListener, playlist, rowLayoutRes);
		this.cache = cache;
	}

	/** The cache the rows read their status from; null shows none. */
	public void setCacheSource(CacheSource cache) {
		this.cache = cache;
		// Rebinds every row so the status labels follow the new cache at once.
		notifyDataSetChanged();
	}

	@Override
	public void onBindViewHolder(ViewHolder holder, int position) {
		super.onBindViewHolder(holder, position);
		AudioItem item = getItem(position);
		// With no item or no year the date text is empty, so a reused row never keeps another
		// row's date.
		String date = item != null && item.year != null ? item.year : "";
		Date parsed = DateParser.parse(date);
		// A date the parser cannot read is shown as its raw text.
		if (parsed != null) {
			date = DateUtils.formatDateTime(context, parsed.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
		}
		((TextView) holder.itemView.findViewById(R.id.row_date)).setText(date);

		CacheItem.CacheState state = cache != null && item != null ? cache.getStatus(item.uri) : CacheItem.CacheState.NONE;
		// NONE, READY and STOPPED show no label, and the status view is then GONE so it takes no
		// space.
		boolean shown = state != CacheItem.CacheState.NONE && state != CacheItem.CacheState.READY && state != CacheItem.CacheState.STOPPED;
		TextView status = (TextView) holder.itemView.findViewById(R.id.row_status);
		status.setText(shown ? state.getLabel(context) : "");
		status.setVisibility(shown ? View.VISIBLE : View.GONE);
	}
}
