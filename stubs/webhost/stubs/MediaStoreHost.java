package stubs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the device's media store (the "media" content provider), which Robolectric does not
 * have: it keeps the rows inserted into its audio tables in memory, answers a row's MIME type and
 * columns by its uri, and deletes rows by "_data=?". Register it with
 * ShadowContentResolver.registerProviderInternal("media", new MediaStoreHost()).
 */
public final class MediaStoreHost extends ContentProvider {

	private final Map<Long, ContentValues> rows = new LinkedHashMap<>();
	private long nextId = 1;

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		long id = nextId++;
		rows.put(id, new ContentValues(values));
		return ContentUris.withAppendedId(uri, id);
	}

	@Override
	public String getType(Uri uri) {
		ContentValues row = rows.get(ContentUris.parseId(uri));
		return row != null ? row.getAsString("mime_type") : null;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		ContentValues row = rows.get(ContentUris.parseId(uri));
		List<String> columns = new ArrayList<>(row != null ? row.keySet() : new ArrayList<String>());
		MatrixCursor cursor = new MatrixCursor(columns.toArray(new String[0]));
		if (row != null) {
			Object[] values = new Object[columns.size()];
			for (int i = 0; i < values.length; i++) {
				values[i] = row.get(columns.get(i));
			}
			cursor.addRow(values);
		}
		return cursor;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		int count = 0;
		for (Iterator<ContentValues> it = rows.values().iterator(); it.hasNext(); ) {
			if (selectionArgs[0].equals(it.next().getAsString("_data"))) {
				it.remove();
				count++;
			}
		}
		return count;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		// Changes no row and reports none, unlike the device's media store, which updates the rows
		// that match.
		return 0;
	}
}
