package frog.makcrit.mak.plekenture;

/**
 * Stand-in for the app's ad settings: where on a screen a banner goes.
 */
public class AdSettings {

	public enum Position {
		CONTENT
	}
}
