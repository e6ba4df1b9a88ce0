package frog.makcrit.mak.plekenture;

/**
 * The largest bitmap the hardware canvas can draw, recorded by MaxTextureSizeLinearLayout.
 */
public class TextureLimits {
	/**
	 * Both stay 0 until a layout records them.
	 */
	public static int maxBitmapWidth;
	public static int maxBitmapHeight;
}
