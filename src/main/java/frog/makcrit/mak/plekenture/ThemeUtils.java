package frog.makcrit.mak.plekenture;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v4.graphics.ColorUtils;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Colours for the player controls, taken from the theme.
 */
public class ThemeUtils {

	/** The resource a theme attribute points at, or 0 when the theme does not set it. */
	public static int resolveResourceId(Context context, int attr) {
		TypedValue value = new TypedValue();
		// The true follows references, so resourceId is the final resource, not another attribute.
		return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
	}

	public static Context createThemedContext(Context context, int themeRes) {
		return new ContextThemeWrapper(context, themeRes);
	}

	/** The foreground of a theme: its primary text colour, the tint of active controls. */
	public static int getPrimaryColor(Context themed) {
		return getAttrColor(themed, android.R.attr.textColorPrimary);
	}

	/** Half the theme's toolbar colour and half the given control colour: the inactive tint. */
	public static int getSecondaryColor(Context themed, int primary) {
		// A ratio of 0.5 weighs both equally: black and white give 0xFF7F7F7F.
		return ColorUtils.blendARGB(getAttrColor(themed, R.attr.colorPrimary), primary, 0.5f);
	}

	public static int getAttrColor(Context context, int attr) {
		TypedArray values = context.obtainStyledAttributes(new int[] {attr});
		// An attribute the theme does not set gives 0, which is transparent.
		int color = values.getColor(0, 0);
		// The array goes back to a pool and must not be read after this.
		values.recycle();
		return color;
	}
}
