/*
 * Glide module that sets Glide to prefer full ARGB_8888 decoding for images and adds no components
 * of its own.
 */
package frog.makcrit.mak.plekenture;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.module.GlideModule;

public class GlideConfiguration implements GlideModule {
	@Override
	public final void applyOptions(Context context, GlideBuilder builder) {
		// Decode images in full ARGB_8888 quality
		builder.setDecodeFormat(DecodeFormat.PREFER_ARGB_8888);
	}

	/**
	 * Nothing is registered, so Glide keeps only its built-in loaders and decoders.
	 */
	@Override
	public final void registerComponents(Context context, Glide glide) {
	}
}
