package frog.makcrit.mak.plekenture;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * The base of every screen: it sets the screen's layout and toolbar, and takes Up to the parent
 * screen.
 */
public abstract class AndromoActivity extends AppCompatActivity {

	protected abstract String getActivityTypeForAnalytics();

	protected abstract String getActivityTitleForAnalytics();

	protected abstract boolean getHandleCustomWindowColor();

	protected abstract boolean isToolbarEnabled();

	protected abstract boolean isDetailActivity();

	protected abstract boolean isParentReachable();

	public abstract String[] getParentClassNamesArray();

	/** Sets the screen's layout. */
	protected abstract void setContentView();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout has to be set before the toolbar lookup below, or findViewById finds nothing.
		setContentView();
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		// The layout's toolbar becomes the action bar only when the layout has one and the screen
		// enables it. Otherwise the theme's action bar, or none, stays.
		if (toolbar != null && isToolbarEnabled()) {
			setSupportActionBar(toolbar);
		}
		ActionBar actionBar = getSupportActionBar();
		// Up is shown on detail screens and on screens whose parent can be reached. Without a bar
		// there is nothing to show it on.
		if (actionBar != null && (isDetailActivity() || isParentReachable())) {
			actionBar.setDisplayHomeAsUpEnabled(true);
		}
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// No colour swatch is taken from artwork: the screens use their theme's colours.
		onToolbarSwatchReady(-1, -1);
	}

	protected void setToolbarTitle(int stringRes) {
		setTitle(stringRes);
	}

	/**
	 * The inflater and includeNavigation are not used; only the base menu handling runs.
	 */
	public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean includeNavigation) {
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() != android.R.id.home) {
			return super.onOptionsItemSelected(item);
		}
		// A detail screen returns to the screen that opened it; others go to their parent.
		String[] parents = getParentClassNamesArray();
		// Only the first parent name is used. CLEAR_TOP brings back a running instance of that
		// parent instead of stacking a new one. With no parent names, Up just finishes.
		if (!isDetailActivity() && parents.length > 0) {
			Intent intent = new Intent().setClassName(this, parents[0]);
			startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
		}
		// This screen is finished on every Up, whether or not a parent was started.
		finish();
		return true;
	}

	public void onDelayedAdLoad() {
	}

	protected void onToolbarSwatchReady(int swatchColor, int textColor) {
	}

	/** Tells whether the parent screen can be reached with the given theme. */
	public static class ParentChecker {
		public boolean isReachable(Context context, String themeName) {
			// themeName must not be null, since equals is called on it.
			return themeName.equals(context.getString(R.string.app_theme_style));
		}
	}
}
