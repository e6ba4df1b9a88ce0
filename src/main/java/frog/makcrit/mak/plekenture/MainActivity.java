/*
 * Lists the screen titles from one string array and, on a tap, starts the activity whose class
 * name stands at the same position in a second array.
 */
package frog.makcrit.mak.plekenture;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The start: lists the app's screens by their titles and opens the one tapped.
 */
public class MainActivity extends ListActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setListAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1,
				getResources().getStringArray(R.array.launcher_titles)));
	}

	@Override
	protected void onListItemClick(ListView list, View view, int position, long id) {
		// Both arrays must keep the same order and length; a shorter class array throws
		// ArrayIndexOutOfBoundsException here.
		String className = getResources().getStringArray(R.array.launcher_classes)[position];
		startActivity(new Intent().setClassName(this, className));
	}
}
