/*
 * Checks how AspectRatioImageView measures when its width ratio is tied to a view with id toolbar
 * and the image sits directly in the activity's content frame: an exact 200 px spec must keep the
 * width at 200, not scale it.
 */
package frog.makcrit.mak.plekenture;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {

	@Test
	public void aTargetThatNoAncestorHasLeavesTheSizeAsGiven() {
		Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		AspectRatioImageView image = new AspectRatioImageView(activity, Robolectric.buildAttributeSet()
				.addAttribute(R.attr.targetViewId, "@id/toolbar").addAttribute(R.attr.widthRatio, "0.5").build());
		((ViewGroup) activity.findViewById(android.R.id.content)).addView(image);
		int size = MeasureSpec.makeMeasureSpec(200, MeasureSpec.EXACTLY);
		image.measure(size, size);
		// With a 0.5 ratio applied, the width would be 100; the expected 200 shows the ratio was
		// not used.
		assertEquals(200, image.getMeasuredWidth());
	}
}
