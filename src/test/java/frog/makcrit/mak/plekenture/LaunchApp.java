package frog.makcrit.mak.plekenture;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import stubs.WebHost;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * Starts the app in its host, Robolectric: the launcher activity of the manifest, or the screen
 * named by -Dactivity=.Name (an episode screen opened on its list's first episode), with the JVM's
 * HTTP pointed at the stand-in web host and the app's services run by {@link ServiceHost}. Prints
 * every text shown and saves target/screenshots/Name.png.
 * Run with: mvn -B test -Dtest=LaunchApp [-Dactivity=.Name]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LaunchApp {

	@Test
	public void start() throws Exception {
		WebHost.start();
		Context app = RuntimeEnvironment.getApplication();
		// An empty property means the launcher activity.
		String name = System.getProperty("activity", "");
		Intent intent = name.isEmpty()
				? app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())
				: new Intent().setClassName(app, name.startsWith(".") ? app.getPackageName() + name : name);
		Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		// The app's services run as on a device: the playback and cache services are bound for real
		// and every started intent reaches its service.
		ServiceHost host = new ServiceHost(AudioService.class).bind(AudioCacheService.class, "frog.makcrit.mak.plekenture.AudioCache.action.START");
		if (type.getName().endsWith("_Episode")) {
			// An episode screen shows the episode its list screen opened: that list loads its feed first.
			String list = type.getName().substring(0, type.getName().length() - "_Episode".length());
			Robolectric.buildActivity(Class.forName(list).asSubclass(Activity.class)).setup();
			host.run(1000);
			// The episode screen opens on the list's first episode.
			intent.putExtra("TRACK_INDEX", 0);
		}
		Activity activity = Robolectric.buildActivity(type, intent).setup().get();
		// The second run lets the screen's bound services answer before texts are read.
		host.run(1000);

		View root = activity.getWindow().getDecorView();
		System.out.println("== " + type.getSimpleName() + ": " + activity.getTitle());
		printTexts(root);
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog != null && dialog.isShowing()) {
			System.out.println("== dialog");
			printTexts(dialog.getWindow().getDecorView());
		}
		File dir = new File("target/screenshots");
		dir.mkdirs();
		// The root is laid out by setup. A zero width or height would make createBitmap throw.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		try (OutputStream out = new FileOutputStream(new File(dir, type.getSimpleName() + ".png"))) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}

	private static void printTexts(View view) {
		// Hidden views and everything under them are skipped.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println(((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				printTexts(group.getChildAt(i));
			}
		}
	}
}
