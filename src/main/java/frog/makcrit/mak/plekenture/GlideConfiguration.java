package frog.makcrit.mak.plekenture;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.d.a;
import com.bumptech.glide.load.DecodeFormat;

public class GlideConfiguration implements a {
	/**
	 * Only the decode format is set; nothing else on the builder is touched.
	 */
	@Override
	public final void a(GlideBuilder builder) {
		// Decode images in full ARGB_8888 quality
		builder.g = DecodeFormat.PREFER_ARGB_8888;
	}
}
