package frog.makcrit.mak.plekenture;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Reads the dates of podcast feeds: RFC 822 dates of RSS (with or without the day name and the
 * seconds), ISO 8601 dates and plain years.
 */
public class DateParser {

	/**
	 * Tried in order. A form counts only when it reads the whole text, so forms with and without
	 * seconds cannot take each other's dates.
	 */
	private static final String[] FORMATS = {
			"EEE, d MMM yyyy HH:mm:ss Z",
			"EEE, d MMM yyyy HH:mm:ss zzz",
			"EEE, d MMM yyyy HH:mm Z",
			"EEE, d MMM yyyy HH:mm zzz",
			"d MMM yyyy HH:mm:ss Z",
			"d MMM yyyy HH:mm:ss zzz",
			"yyyy-MM-dd'T'HH:mm:ssZ",
			"yyyy-MM-dd'T'HH:mm:ss",
			"yyyy-MM-dd",
			"yyyy",
	};

	/** The date the text names, or null when it is in none of the known forms. */
	public static Date parse(String text) {
		if (text == null) {
			return null;
		}
		// ISO zones come as "Z" or "+01:00"; SimpleDateFormat's Z reads "+0000" and "+0100".
		String value = text.trim().replaceFirst("Z$", "+0000").replaceFirst("([+-]\\d\\d):(\\d\\d)$", "$1$2");
		for (String format : FORMATS) {
			// A new parser on each pass, with Locale.US so that English day and month names parse
			// whatever the device's language.
			SimpleDateFormat parser = new SimpleDateFormat(format, Locale.US);
			// Non-lenient, so an impossible date such as month 13 fails instead of rolling over
			// into the next year.
			parser.setLenient(false);
			ParsePosition position = new ParsePosition(0);
			Date date = parser.parse(value, position);
			// The position check rejects a form that matches only a prefix, e.g. "yyyy" against
			// "2020-05-01".
			if (date != null && position.getIndex() == value.length()) {
				return date;
			}
		}
		return null;
	}
}
