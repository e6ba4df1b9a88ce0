/*
 * Checks the launcher list: its adapter holds one row per launcher_titles entry, in the same
 * order, and a tap on the Html75095 title row starts that screen.
 */
package frog.makcrit.mak.plekenture;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	@Test
	public void listsTheScreensFromResources() {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		ListView list = activity.getListView();
		String[] titles = activity.getResources().getStringArray(R.array.launcher_titles);
		assertEquals(titles.length, list.getAdapter().getCount());
		for (int i = 0; i < titles.length; i++) {
			assertEquals(titles[i], list.getAdapter().getItem(i));
		}
	}

	@Test
	public void aTapOnARowStartsItsScreen() {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		ListView list = activity.getListView();
		// The row is found by its title text, so the test follows the title wherever it sits in
		// launcher_titles.
		int row = Arrays.asList(activity.getResources().getStringArray(R.array.launcher_titles))
				.indexOf(activity.getString(R.string.Html75095_activity_title));
		// The click passes the row's own view from the adapter, with the position doubling as the
		// id.
		list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(Html75095.class.getName(), started.getComponent().getClassName());
	}
}
