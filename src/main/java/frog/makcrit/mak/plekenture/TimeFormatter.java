package frog.makcrit.mak.plekenture;

import android.content.Context;
import android.text.format.Formatter;

import java.util.Locale;

/**
 * Formats playback times and download sizes for display.
 */
public class TimeFormatter {

	/** A position or duration in milliseconds as m:ss, or h:mm:ss from an hour on. */
	public static String formatTime(int millis) {
		// Milliseconds are cut, not rounded: 59,999 ms shows 0:59.
		return formatDuration(millis / 1000);
	}

	/** A duration in seconds as m:ss, or h:mm:ss from an hour on. */
	public static String formatDuration(int seconds) {
		// 3,725 seconds gives 1 hour, 2 minutes and 5 seconds, shown as 1:02:05.
		int hours = seconds / 3600;
		int minutes = seconds / 60 % 60;
		if (hours > 0) {
			// Locale.US keeps ASCII digits whatever the device language.
			return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds % 60);
		}
		return String.format(Locale.US, "%d:%02d", minutes, seconds % 60);
	}

	/** A byte count in kilobytes, the unit of the download progress bars. */
	public static int scaleBytes(long bytes) {
		// Rounds down: 2,047 bytes give 1.
		return (int) (bytes / 1024);
	}

	/** Fills a format that takes the bytes done and the total, both as readable sizes. */
	public static String formatProgress(Context context, long done, long total, String format) {
		return String.format(format, Formatter.formatFileSize(context, done), Formatter.formatFileSize(context, total));
	}

	/** Fills a format that takes the bytes done as a readable size. */
	public static String formatProgress(Context context, long done, String format) {
		return String.format(format, Formatter.formatFileSize(context, done));
	}
}
