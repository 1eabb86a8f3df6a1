/*
 * Static text utilities with no shared state: a word-aware case-insensitive comparator, accent
 * folding, a semicolon-separated key/value codec, lenient number parsing, HTML, JavaScript and
 * attribute escaping, duration and size formatting, splitting and joining, color helpers and SQL
 * LIKE escaping. The comparator relies on parseDouble to order numeric words. encodeToString and
 * decodeToMap share the same '/' escape scheme, so they round-trip. Several short overloads
 * delegate to a general method. Most escapers build a copy only once a character needs changing,
 * and otherwise return the input instance itself.
 */
package be.meldavex.utils;

import be.meldavex.utils.crypto.CryptoHelper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Holds only static members; the private constructor throws, so the class is never instantiated.
 */
public final class StringHelper {

	/**
	 * Orders strings case-insensitively, but when both contain a space it compares word by word
	 * and orders words that both parse as numbers by value.
	 */
	public static final Comparator<String> WORD_COMPARATOR_CASE_INSENSITIVE = new Comparator<String>() {

		@Override
		public int compare(final String string1, final String string2) {
			// The reference check also returns 0 when both are null.
			if (string1 == string2)
				return 0;
			// A null string sorts before any non-null string.
			if (string1 == null || string2 == null) {
				if (string1 != null)
					return 1;
				if (string2 != null)
					return -1;
				return 0;
			}
			if (string1.equalsIgnoreCase(string2))
				return 0;

			// Word splitting only applies when both strings contain a space; otherwise a plain
			// case-insensitive comparison decides.
			if (string1.indexOf(' ') < 0 || string2.indexOf(' ') < 0)
				return string1.compareToIgnoreCase(string2);
			Tokenizer t1 = new Tokenizer(string1, ' ');
			Tokenizer t2 = new Tokenizer(string2, ' ');
			while (true) {
				String word1 = t1.hasNext() ? t1.next() : null;
				String word2 = t2.hasNext() ? t2.next() : null;
				// When one string runs out of words first, the shorter one sorts first; running
				// out together means equal.
				if (word1 == null || word2 == null) {
					if (word1 != null)
						return 1;
					if (word2 != null)
						return -1;
					return 0;
				}
				double d1, d2;
				// Numeric words compare by value, so "item 9" sorts before "item 10" even though
				// "10" sorts before "9" as text.
				if (!Double.isNaN(d1 = StringHelper.parseDouble(word1, Double.NaN)) && !Double.isNaN(d2 = StringHelper.parseDouble(word2, Double.NaN))) {
					int c = Double.compare(d1, d2);
					if (c != 0)
						return c;
				}
				// Reached for non-numeric words and for numbers of equal value written
				// differently, such as "1.0" and "1", which then fall back to text order.
				int c = word1.compareToIgnoreCase(word2);
				if (c != 0)
					return c;
			}
		}

	};

	/**
	 * Cette fonction remplace les lettres accentuées par leur homologue
	 * non-accentuée en minuscule. Les lettres spéciales comme OE ou AE seront
	 * remplacées par 2 lettres (resp. oe et ae). Les autres caractères sont
	 * retournés tels quels. Si le paramètre <code>dash</code> est à vrai, alors
	 * les blancs et les autres caractères spéciaux seront remplacés par des
	 * tirets '-'.
	 */
	public static String toLowerCase(final String input, final boolean dash) {
		if (input == null)
			return null;
		final int n = input.length();
		if (n == 0)
			return input;
		final StringBuilder sb = new StringBuilder(n + 4);
		for (int i = 0; i < n; i++) {
			char c = input.charAt(i);
			switch (c) {
			case '0':
			case '1':
			case '2':
			case '3':
			case '4':
			case '5':
			case '6':
			case '7':
			case '8':
			case '9':
				sb.append(c);
				break;
			case 'a':
			case 'à':
			case 'A':
			case 'À':
			case 'á':
			case 'Á':
			case 'â':
			case 'Â':
			case 'ã':
			case 'Ã':
			case 'ä':
			case 'Ä':
			case 'å':
			case 'Å':
				sb.append('a');
				break;
			case 'é':
			case 'È':
			case 'è':
			case 'É':
			case 'ê':
			case 'Ê':
			case 'ë':
			case 'Ë':
			case 'e':
			case 'E':
				sb.append('e');
				break;
			case 'b':
			case 'B':
				sb.append('b');
				break;
			case 'c':
			case 'C':
			case 'ç':
			case 'Ç':
				sb.append('c');
				break;
			case 'd':
			case 'D':
			case 'ð':
			case 'Ð':
			case 'Đ':
			case 'Ɖ':
				sb.append('d');
				break;
			case 'f':
			case 'F':
				sb.append('f');
				break;
			case 'g':
			case 'G':
				sb.append('g');
				break;
			case 'h':
			case 'H':
				sb.append('h');
				break;
			case 'ì':
			case 'í':
			case 'î':
			case 'ï':
			case 'Ì':
			case 'Í':
			case 'Î':
			case 'Ï':
			case 'i':
			case 'I':
				sb.append('i');
				break;
			case 'j':
			case 'J':
				sb.append('j');
				break;
			case 'k':
			case 'K':
				sb.append('k');
				break;
			case 'l':
			case 'L':
				sb.append('l');
				break;
			case 'm':
			case 'M':
				sb.append('m');
				break;
			case 'ñ':
			case 'Ñ':
			case 'n':
			case 'N':
				sb.append('n');
				break;
			case 'ô':
			case 'õ':
			case 'ö':
			case 'ò':
			case 'ó':
			case 'Ô':
			case 'Õ':
			case 'Ö':
			case 'Ø':
			case 'ø':
			case 'Ò':
			case 'Ó':
			case 'o':
			case 'O':
				sb.append('o');
				break;
			case 'p':
			case 'P':
				sb.append('p');
				break;
			case 'q':
			case 'Q':
				sb.append('q');
				break;
			case 'r':
			case 'R':
				sb.append('r');
				break;
			case 's':
			case 'S':
				sb.append('s');
				break;
			case 't':
			case 'T':
				sb.append('t');
				break;
			case 'ù':
			case 'ú':
			case 'û':
			case 'ü':
			case 'Ù':
			case 'Ú':
			case 'Û':
			case 'Ü':
			case 'u':
			case 'U':
				sb.append('u');
				break;
			case 'v':
			case 'V':
				sb.append('v');
				break;
			case 'w':
			case 'W':
				sb.append('w');
				break;
			case 'x':
			case 'X':
				sb.append('x');
				break;
			case 'ý':
			case 'Ý':
			case 'ÿ':
			case 'Ÿ':
			case 'y':
			case 'Y':
				sb.append('y');
				break;
			case 'z':
			case 'Z':
				sb.append('z');
				break;
			case 'ß':
				sb.append("ss");
				break;
			case '\u04d5':
			case 'æ':
			case 'Æ':
				sb.append("ae");
				break;
			case 'œ':
			case 'Œ':
				sb.append("oe");
				break;
			default:
				// With dash set, an unmapped character adds one '-' only if output already exists,
				// the last output is not a dash and it is not the final input character; so "Crème
				// Brûlée!" gives "creme-brulee" and leading or repeated specials vanish.
				if (dash) {
					int len = sb.length();
					if (len > 0 && sb.charAt(len - 1) != '-' && i < n - 1)
						sb.append('-');
				} else
					sb.append(c);
			}
		}
		// Trailing dashes are stripped, and an input with no mappable characters yields "-" rather
		// than an empty string.
		if (dash) {
			while (true) {
				int len = sb.length();
				if (len > 0 && sb.charAt(len - 1) == '-')
					sb.setLength(len - 1);
				else
					break;
			}
			if (sb.length() == 0)
				return "-";
		}
		// Returns the original instance when folding changed nothing.
		final String s = sb.toString();
		return s.equals(input) ? input : s;
	}

	/**
	 * Escapes with '/' as the escape character: CR, LF and tab become "/r", "/n" and "/t", and
	 * ';', '=' and '/' get a '/' prefix, so decodeToMap can find the separators unambiguously.
	 */
	private static void appendMap(final StringBuilder sb, final String string) {
		final int n = string.length();
		for (int i = 0; i < n; i++) {
			final char c = string.charAt(i);
			if (c == '\r')
				sb.append('/').append('r');
			else if (c == '\n')
				sb.append('/').append('n');
			else if (c == '\t')
				sb.append('/').append('t');
			else {
				if (c == ';' || c == '=' || c == '/')
					sb.append('/');
				sb.append(c);
			}
		}
	}

	/**
	 * Writes entries as key=value joined by ';' in the map's iteration order, e.g. {a="x;y",
	 * b="1"} becomes "a=x/;y;b=1"; a null or empty map yields null.
	 */
	public static String encodeToString(final Map<String, ? extends Object> map) {
		if (map == null || map.isEmpty())
			return null;

		final StringBuilder sb = new StringBuilder();

		for (final Map.Entry<String, ? extends Object> entry : map.entrySet()) {
			if (sb.length() > 0)
				sb.append(';');
			appendMap(sb, entry.getKey());
			sb.append('=');
			appendMap(sb, entry.getValue().toString());
		}
		return sb.toString();
	}

	/**
	 * Parses the format written by encodeToString into the given map, creating a LinkedHashMap
	 * only when the first entry is found; null, empty or the literal "null" return the argument
	 * map unchanged, possibly null.
	 */
	public static Map<String, String> decodeToMap(final String string, Map<String, String> map) {
		if (string == null || string.equals("null"))
			return map;
		final int n = string.length();
		if (n == 0)
			return map;
		// esc records that the previous character was '/'; isKey alternates between reading a key
		// and its value.
		boolean esc = false, isKey = true;
		String key = null;
		for (int i = 0; i < n;) {
			final StringBuilder sb = new StringBuilder();
			// Collects one segment up to an unescaped ';' or '='. Both separators end a segment
			// the same way, so keys and values are paired by position and "a;b" decodes like
			// "a=b".
			while (i < n) {
				final char c = string.charAt(i++);
				if (esc) {
					esc = false;
					if (c == 'r')
						sb.append('\r');
					else if (c == 'n')
						sb.append('\n');
					else if (c == 't')
						sb.append('\t');
					else
						sb.append(c);
				} else if (c == '/')
					esc = true;
				else if (c == ';' || c == '=')
					break;
				else
					sb.append(c);
			}
			final String s = sb.toString();

			if (isKey) {
				key = s;
				isKey = false;
				// A key that reaches the end of the input gets an empty value, so "a=1;b" and "a="
				// give b="" and a="".
				if (i >= n) {
					if (map == null)
						map = new LinkedHashMap<>();
					map.put(key, "");
					isKey = true;
				}
				continue;
			}
			if (map == null)
				map = new LinkedHashMap<>();
			map.put(key, s);
			isKey = true;
		}
		return map;
	}

	/**
	 * Trims before parsing and returns def for null, empty or unparsable input, including values
	 * outside the long range.
	 */
	public static long parseLong(final String string, final long def) {
		if (string == null || string.length() == 0)
			return def;
		try {
			return Long.parseLong(string.trim());
		} catch (Exception ex) {
			return def;
		}
	}

	public static int parseInt(String string, final int def) {
		if (string == null || string.length() == 0)
			return def;
		string = string.trim();

		final int length = string.length();
		// Eleven characters fits a sign plus the ten digits of the largest int, so longer text
		// cannot be an int and is rejected without parsing.
		if (length == 0 || length > 11)
			return def;

		for (int i = 0; i < length; i++) {
			char c = string.charAt(i);
			// Only digits, with an optional leading sign, pass; this rejects most non-numbers
			// without throwing an exception.
			if ((c >= '0' && c <= '9') || (i == 0 && (c == '+' || c == '-')))
				continue;

			return def;
		}
		// Still needed for inputs like "+" alone or "99999999999", which pass the pre-check but
		// overflow or are not numbers.
		try {
			return Integer.parseInt(string);
		} catch (Exception ex) {
			return def;
		}
	}

	/**
	 * Same checks as parseInt, but failure is reported as null instead of a default value.
	 */
	public static Integer parseInteger(String string) {
		if (string == null || string.length() == 0)
			return null;

		string = string.trim();

		final int length = string.length();
		if (length == 0 || length > 11)
			return null;

		for (int i = 0; i < length; i++) {
			char c = string.charAt(i);
			if ((c >= '0' && c <= '9') || (i == 0 && (c == '+' || c == '-')))
				continue;

			return null;
		}
		try {
			return Integer.valueOf(string);
		} catch (Exception ex) {
			return null;
		}
	}

	public static double parseDouble(String string, final double def) {
		if (string == null)
			return def;
		// Only ordinary spaces are removed inside the number, so "1 234,5" becomes "1234,5".
		string = string.trim().replace(" ", "");
		final int length = string.length();
		if (length == 0)
			return def;
		try {
			int dots = 0, commas = 0;
			for (int i = 0; i < length; i++)
				switch (string.charAt(i)) {
				case ',':
					commas++;
					break;
				case '.':
					dots++;
					break;
				}
			// More than one dot or more than one comma is read as thousands grouping and removed:
			// "1.234.567,89" and "1,234,567.89" both give 1234567.89.
			if (dots > 1)
				string = string.replace(".", "");
			if (commas > 1)
				string = string.replace(",", "");
			// A remaining comma becomes the decimal point; an input holding one comma and one dot,
			// like "1,234.5", becomes "1.234.5" and returns def.
			return Double.parseDouble(string.replace(',', '.'));
		} catch (Exception ex) {
			return def;
		}
	}

	/**
	 * Unlike parseDouble, it does no thousands-separator handling; it only strips spaces and turns
	 * a comma into a dot.
	 */
	public static float parseFloat(final String string, final float def) {
		if (string == null || string.length() == 0)
			return def;
		try {
			return Float.parseFloat(string.trim().replace(" ", "").replace(',', '.'));
		} catch (Exception ex) {
			return def;
		}
	}

	public static short parseShort(final String string, final short def) {
		if (string == null || string.length() == 0)
			return def;
		try {
			return Short.parseShort(string.trim());
		} catch (Exception ex) {
			return def;
		}
	}

	public static String getStringTrimOrNull(final String string) {
		return getStringTrimOrDefault(string, null);
	}

	public static String getStringTrimOrEmpty(final String string) {
		return getStringTrimOrDefault(string, "");
	}

	/**
	 * Null, empty and whitespace-only input all return def; anything else comes back trimmed.
	 */
	public static String getStringTrimOrDefault(String string, final String def) {
		if (string == null || string.length() == 0)
			return def;
		string = string.trim();
		if (string.length() == 0)
			return def;
		return string;
	}

	/**
	 * Escapes quotes and backslashes so the text can sit inside a JavaScript string literal; null
	 * and empty input come back unchanged.
	 */
	public static String js(final String string, final boolean replaceCRLF) {
		if (string == null)
			return string;
		final int n = string.length();
		if (n == 0)
			return string;
		StringBuilder sb = null;
		for (int i = 0; i < n; i++) {
			final char c = string.charAt(i);
			String sub = null;
			switch (c) {
			case '"':
				sub = "\\\"";
				break;
			case '\'':
				sub = "\\'";
				break;
			case '\\':
				sub = "\\\\";
				break;
			case '&':
				// '&' is escaped only when it starts "&#39;" or "&quot;", the entities toHtml
				// produces for quotes.
				final String substr = string.substring(i + 1);
				if (substr.startsWith("#39;") || substr.startsWith("quot;"))
					sub = "\\&";
				break;
			// Carriage returns are dropped; a line feed becomes "<br/>" only when replaceCRLF is
			// set and is otherwise kept as is.
			case '\r':
				sub = "";
				break;
			case '\n':
				if (replaceCRLF)
					sub = "<br/>";
				break;
			}
			// The builder is created at the first changed character and seeded with the untouched
			// prefix, so text needing no escape is never copied.
			if (sub != null) {
				if (sb == null)
					sb = new StringBuilder(n + 16).append(string.substring(0, i));
				sb.append(sub);
			} else if (sb != null)
				sb.append(c);
		}
		if (sb == null)
			return string;
		return sb.toString();
	}

	/**
	 * Replaces HTML-sensitive characters with entities and line feeds with "<br/>" followed by the
	 * line feed; null and empty input come back unchanged.
	 */
	public static String toHtml(final String string) {
		if (string == null)
			return string;
		final int n = string.length();
		if (n == 0)
			return string;
		StringBuilder sb = null;
		for (int i = 0; i < n; i++) {
			final char c = string.charAt(i);
			String sub = null;
			switch (c) {
			case '"':
				sub = "&quot;";
				break;
			case '\'':
				sub = "&#39;";
				break;
			case '<':
				sub = "&lt;";
				break;
			case '>':
				sub = "&gt;";
				break;
			case '&':
				sub = "&amp;";
				break;
			case '`':
				sub = "&#96;";
				break;
			case '\n':
				sub = "<br/>\n";
				break;
			// A carriage return leaves sub null, so it is copied unchanged, unlike the other
			// control characters.
			case '\r':
				break;
			default:
				// Other control characters below 32, such as tab, become a single space.
				if (c < 32)
					sub = " ";
			}
			if (sub != null) {
				if (sb == null)
					sb = new StringBuilder(n + 16).append(string.substring(0, i));
				sb.append(sub);
			} else if (sb != null)
				sb.append(c);
		}
		if (sb == null)
			return string;
		return sb.toString();
	}

	/**
	 * Formats seconds as two-digit groups: 3725 gives 01h02'05" and 45 gives 45"; hours appear
	 * only when nonzero, and minutes when hours or minutes are nonzero.
	 */
	public static final String secondToTime(long s) {
		StringBuilder sb = new StringBuilder(16);
		long h = s / 3600;
		s -= h * 3600;
		long m = s / 60;
		s -= m * 60;
		if (h != 0)
			sb.append(h / 10).append(h % 10).append('h');
		if (m != 0 || h != 0)
			sb.append(m / 10).append(m % 10).append('\'');
		sb.append(s / 10).append(s % 10).append('"');
		return sb.toString();
	}

	/**
	 * Breaks a byte count into 1024-based G, M, K and b parts, skipping zero parts: 1049600 gives
	 * "1M 1K".
	 */
	public static final String toFileSizeString(long size) {
		final StringBuilder sb = new StringBuilder();
		boolean first = true;
		long i;
		i = size / 0x40000000;
		size %= 0x40000000;
		if (i > 0) {
			if (first)
				first = false;
			else
				sb.append(' ');
			sb.append(i).append("G");
		}
		i = size / 0x100000;
		size %= 0x100000;
		if (i > 0) {
			if (first)
				first = false;
			else
				sb.append(' ');
			sb.append(i).append("M");
		}
		i = size / 0x400;
		size %= 0x400;
		if (i > 0) {
			if (first)
				first = false;
			else
				sb.append(' ');
			sb.append(i).append("K");
		}
		i = size;
		// first is still true only when every larger unit was zero, so a size of 0 prints "0b"
		// instead of an empty string.
		if (i > 0 || first) {
			if (first)
				first = false;
			else
				sb.append(' ');
			sb.append(i).append("b");
		}
		return sb.toString();
	}

	/**
	 * Builds n characters from digits and lowercase letters, drawing one int from
	 * CryptoHelper.random for every five characters, so n must be a positive multiple of 5 or
	 * IllegalArgumentException is thrown.
	 */
	public static String getRandomString(final int n) {
		if (n <= 0 || n % 5 != 0)
			throw new IllegalArgumentException("invalid random length, must be multiple of 5: " + n);
		final char[] chars = new char[n];
		int index = 0;
		final int n5 = n / 5;
		for (int i = 0; i < n5; i++) {
			int rnd = CryptoHelper.random.nextInt();
			// The mask clears the sign bit, so rnd % 36 is always 0 to 35, a valid base-36 digit.
			rnd &= (-1L >>> 33);
			chars[index++] = Character.forDigit(rnd % 36, 36);
			// Each later character uses the bits six places higher in the same int.
			rnd >>>= 6;
			chars[index++] = Character.forDigit(rnd % 36, 36);
			rnd >>>= 6;
			chars[index++] = Character.forDigit(rnd % 36, 36);
			rnd >>>= 6;
			chars[index++] = Character.forDigit(rnd % 36, 36);
			rnd >>>= 6;
			chars[index++] = Character.forDigit(rnd % 36, 36);
		}
		return new String(chars);
	}

	/**
	 * Strings shorter than max come back unchanged; otherwise the first max characters are kept
	 * and "..." appended, giving max + 3 characters.
	 */
	public static String shorter(final String string, final int max) {
		if (string == null || string.length() < max)
			return string;
		return string.substring(0, max) + "...";
	}

	/**
	 * Replaces <, >, &, double and single quotes with spaces, and ';' too when col is set, then
	 * trims; the replacements keep the length, so only the trim shortens it.
	 */
	public static String removeSpecialsAndTrim(final String string, final boolean col) {
		if (string == null || string.length() == 0)
			return string;
		final char[] array = string.toCharArray();
		for (int i = 0; i < array.length; i++)
			switch (array[i]) {
			case '<':
				array[i] = ' ';
				break;
			case '>':
				array[i] = ' ';
				break;
			case ';':
				if (col)
					array[i] = ' ';
				break;
			case '&':
				array[i] = ' ';
				break;
			case '"':
				array[i] = ' ';
				break;
			case '\'':
				array[i] = ' ';
				break;
			}
		return new String(array).trim();
	}

	/**
	 * Replaces each "$d" with args[d], reading d as a single digit: "Hi $0, $1 left" with {"Bob",
	 * 3} gives "Hi Bob, 3 left".
	 */
	public static String fill(final String string, final Object[] args) {
		if (string == null || string.length() == 0 || args == null || args.length == 0)
			return string;
		int last = 0;
		final StringBuilder sb = new StringBuilder(string.length() + 8);
		while (true) {
			final int next = string.indexOf('$', last);
			if (next < 0) {
				sb.append(string.substring(last));
				return sb.toString();
			}
			sb.append(string.substring(last, next));
			// Every '$' must be followed by a digit lower than args.length; a '$' at the very end
			// or before a non-digit throws.
			sb.append(args[string.charAt(next + 1) - '0']);
			last = next + 2;
		}
	}

	/**
	 * Counts line-feed characters plus one, so "a\nb\n" counts 3 lines; null or empty counts 0.
	 */
	public static int countLines(final String s) {
		if (s == null || s.length() == 0)
			return 0;
		int index = -1, count = 1;
		do {
			index = s.indexOf('\n', index + 1);
			if (index != -1)
				count++;
		} while (index != -1);
		return count;
	}

	/**
	 * Returns the length of the longest line split on '\n'; carriage returns count as characters.
	 */
	public static int countColumns(final String s) {
		if (s == null || s.length() == 0)
			return 0;
		int start = 0, max = 0;
		while (true) {
			final int next = s.indexOf('\n', start);
			if (next == -1)
				return Math.max(max, s.length() - start);
			max = Math.max(max, next - start);
			start = next + 1;
		}
	}

	/**
	 * Collapses each run of characters at or below space into one space and trims both ends: "  a
	 * \t b  " gives "a b".
	 */
	public static String normalizeSpaces(final String string) {
		if (string == null)
			return null;
		final int n = string.length();
		if (n == 0)
			return string;
		// Fast path: when both ends are printable, the backward scan stops at a control character
		// or at two adjacent spaces; finishing the scan means every gap is one plain space, so the
		// input is returned as is.
		if (string.charAt(0) > 32 && string.charAt(n - 1) > 32) {
			int last = Integer.MAX_VALUE, i;
			for (i = n - 1; i >= 0; i--) {
				final char c = string.charAt(i);
				if (c <= 32) {
					if (c < 32 || i == last - 1)
						break;
					last = i;
				}
			}
			if (i < 0)
				return string;
		}
		final char[] array = new char[n];
		int pos = 0;
		// space starts true so leading blanks are skipped, and stays true after a blank so further
		// blanks in a run are ignored.
		boolean space = true;
		for (int i = 0; i < n; i++) {
			final char c = string.charAt(i);
			if (c <= 32) {
				if (!space) {
					array[pos++] = ' ';
					space = true;
				}
			} else {
				array[pos++] = c;
				space = false;
			}
		}
		// A trailing run leaves one space at the end, which is removed here.
		if (space)
			while (pos > 0 && array[pos - 1] == ' ')
				pos--;
		return new String(array, 0, pos);
	}

	/**
	 * Splits on '\n', trims each line and drops empty ones.
	 */
	public static final List<String> splitLines(final String text) {
		List<String> list = null;
		if (text != null) {
			final int n = text.length();
			for (int pos = 0; pos < n;) {
				int next = text.indexOf('\n', pos);
				if (next < 0)
					next = n;
				String line = text.substring(pos, next).trim();
				while (line.startsWith("\r"))
					line = line.substring(1);
				while (line.endsWith("\r"))
					line = line.substring(0, line.length() - 1);
				if (line.length() > 0) {
					if (list == null)
						list = new ArrayList<>();
					list.add(line);
				}
				pos = next + 1;
			}
		}
		// Returns the shared Collections.emptyList() when no line survives, which cannot be
		// modified, and a new ArrayList otherwise.
		if (list == null)
			return Collections.emptyList();
		return list;
	}

	/**
	 * Fills the caller's array with exactly array.length fields separated by c; with more
	 * separators the last field stops at the next one and the rest is ignored, so "a,b,c" into two
	 * slots gives "a" and "b".
	 */
	public static boolean splits(final String line, final String[] array, final char c) {
		if (line == null)
			return false;
		final int length = line.length();
		int next = 0, i = 0;
		for (int start = 0; i < array.length && start <= length; i++, start = next + 1) {
			next = line.indexOf(c, start);
			if (next < 0) {
				// Too few separators returns false, but slots before the failing one have already
				// been overwritten.
				if (i != array.length - 1)
					return false;
				next = length;
			}
			array[i] = line.substring(start, next);
		}
		return true;
	}

	/**
	 * Compares characters after upper-casing each one; both arguments must be non-null.
	 */
	public static boolean startsWithIgnoreCase(final String string, final String prefix) {
		final int length = string.length();
		final int prefixLength = prefix.length();
		if (prefixLength > length)
			return false;
		for (int i = 0; i < prefixLength; i++)
			if (Character.toUpperCase(string.charAt(i)) != Character.toUpperCase(prefix.charAt(i)))
				return false;
		return true;
	}

	/**
	 * Same comparison as startsWithIgnoreCase, walking the suffix backwards from the end of the
	 * string.
	 */
	public static boolean endsWithIgnoreCase(final String string, final String suffix) {
		final int length = string.length();
		final int suffixLength = suffix.length();
		if (suffixLength > length)
			return false;
		for (int i = suffixLength - 1; i >= 0; i--)
			if (Character.toUpperCase(string.charAt(length - suffixLength + i)) != Character.toUpperCase(suffix.charAt(i)))
				return false;
		return true;
	}

	public static String[] split(final String string, final char c) {
		return split(string, c, false, false);
	}

	/**
	 * Joins elements with sep, skipping null and empty ones, so {"a", "", "b"} with "," gives
	 * "a,b".
	 */
	public static String concat(final String[] array, final String sep) {
		if (array == null)
			return null;
		final int n = array.length;
		if (n == 0)
			return "";
		// A single element is returned as is, even when null or empty.
		if (n == 1)
			return array[0];
		final StringBuilder sb = new StringBuilder(64);
		for (int i = 0; i < n; i++) {
			final String s = array[i];
			if (s != null && s.length() != 0) {
				if (sb.length() > 0)
					sb.append(sep);
				sb.append(s);
			}
		}
		return sb.toString();
	}

	/**
	 * Collection version of concat with the same rules, including returning a lone element
	 * unchanged.
	 */
	public static String concat(final Collection<String> collection, final String sep) {
		if (collection == null)
			return null;
		final int n = collection.size();
		if (n == 0)
			return "";
		final Iterator<String> iterator = collection.iterator();
		if (n == 1)
			return iterator.next();
		final StringBuilder sb = new StringBuilder(64);
		for (int i = 0; i < n; i++) {
			final String s = iterator.next();
			if (s != null && s.length() != 0) {
				if (sb.length() > 0)
					sb.append(sep);
				sb.append(s);
			}
		}
		return sb.toString();
	}

	/**
	 * Splits on c, optionally trimming parts and dropping empty ones; null or empty input gives an
	 * empty array.
	 */
	public static String[] split(final String string, final char c, final boolean trim, final boolean noempty) {
		if (string == null)
			return new String[0];

		final int len = string.length();
		int start = 0, next;
		List<String> list = null;
		// The loop ends at the last separator, so a trailing separator adds no empty part: "a,b,"
		// gives {"a", "b"}, while ",a" gives {"", "a"} unless noempty is set.
		while (start < len) {
			next = string.indexOf(c, start);
			if (next < 0)
				next = len;
			String s = string.substring(start, next);
			if (trim)
				s = s.trim();

			if (!noempty || s.length() != 0) {
				if (list == null) {
					// When the first kept part reaches the end of the string, a one-element array
					// is returned without building a list.
					if (next >= len)
						return new String[] { s };
					list = new ArrayList<>();
				}
				list.add(s);
			}

			start = next + 1;
		}
		if (list == null)
			return new String[0];

		return list.toArray(new String[list.size()]);
	}

	/**
	 * Remplace les caractères de contrôle et les caractères ' " &lt; &gt; &amp;
	 * par des séquences \xXX.
	 */
	public static String encodeAttribute(final String string) {
		if (string == null)
			return string;
		final int n = string.length();
		if (n == 0)
			return string;
		StringBuilder sb = null;
		for (int i = 0; i < n; i++) {
			final char c = string.charAt(i);
			if (c >= 32 && c != '\'' && c != '"' && c != '<' && c != '>' && c != '&') {
				if (sb != null)
					sb.append(c);
			} else {
				if (sb == null)
					sb = new StringBuilder(32 + n * 3 / 2).append(string.substring(0, i));
				// Writes two lowercase hex digits, enough because every escaped character is below
				// 128: '<' becomes \x3c and a double quote becomes \x22.
				sb.append('\\').append('x').append(Character.forDigit(c >>> 4 & 0xF, 16)).append(Character.forDigit(c & 0xF, 16));
			}
		}
		if (sb == null)
			return string;
		return sb.toString();
	}

	/**
	 * Tells whether pattern occurs as a whole item delimited by c or the string ends: "bc" is
	 * found in "a,bc,d" but not in "abc,d". An empty pattern always matches; an empty string never
	 * does.
	 */
	public static boolean contains(final String string, final String pattern, final char c) {
		if (string == null || pattern == null)
			return false;

		final int n = pattern.length();
		if (n == 0)
			return true;
		int index = 0;
		final int len = string.length();
		if (len == 0)
			return false;

		while (index < len) {
			index = string.indexOf(pattern, index);
			if (index < 0)
				break;

			if ((index == 0 || string.charAt(index - 1) == c) && (index + n == len || string.charAt(index + n) == c))
				return true;
			index += n;
		}
		return false;
	}

	/**
	 * Turns the three listed code points into an apostrophe, U+FDD3 into '-' and a no-break space
	 * into a space, copying the text to an array only at the first change.
	 */
	public static String cleanSpecials(final String text) {
		if (text == null)
			return text;
		final int n = text.length();
		if (n == 0)
			return text;
		char[] cs = null;
		boolean suspension = false;
		for (int i = 0; i < n; i++) {
			final char c = cs != null ? cs[i] : text.charAt(i);

			if (c == '\u00B4' || c == '\u0092' || c == '\u2019') {
				if (cs == null)
					cs = text.toCharArray();
				cs[i] = '\'';
			} else if (c == '\uFDD3') {
				if (cs == null)
					cs = text.toCharArray();
				cs[i] = '-';
			} else if (c == '\u00A0') {
				if (cs == null)
					cs = text.toCharArray();
				cs[i] = ' ';
			} else if (c == '\u2026')
				suspension = true;
		}
		String result = cs == null ? text : new String(cs);
		// The ellipsis is replaced afterwards because its three-character replacement cannot be
		// written into the same-length array.
		if (suspension)
			result = result.replace("\u2026", "...");
		return result;
	}

	/**
	 * Picks black or white text for a "#rrggbb" background; malformed input gets black.
	 */
	public static String contrasted(final String color) {
		if (color == null || color.length() != 7 || !color.startsWith("#"))
			return "#000000";
		try {
			final int rgb = Integer.decode(color);
			final int sum = (rgb & 0xFF) + ((rgb >>> 8) & 0xFF) + ((rgb >>> 16) & 0xFF);
			// Black when the channel sum reaches 384, an average of 128: "#808080" sums to 384 and
			// gets black, "#7f7f7f" sums to 381 and gets white.
			if (sum >= 3 * 128)
				return "#000000";
			return "#ffffff";
		} catch (NumberFormatException ex) {
			return "#000000";
		}
	}

	/**
	 * Averages each channel with 255 and returns lowercase "#rrggbb": "#000000" gives "#7f7f7f"
	 * and "#ff0000" gives "#ff7f7f". Unlike contrasted, a malformed color throws
	 * NumberFormatException.
	 */
	public static String brighter(final String color) {
		final int rgb = Integer.decode(color);
		final char[] array = new char[7];
		array[0] = '#';
		int i = (((0xff & (rgb >>> 16)) + 255) / 2);
		array[1] = Character.forDigit(0xF & (i >>> 4), 16);
		array[2] = Character.forDigit(0xF & i, 16);
		i = (((0xff & (rgb >>> 8)) + 255) / 2);
		array[3] = Character.forDigit(0xF & (i >>> 4), 16);
		array[4] = Character.forDigit(0xF & i, 16);
		i = (((0xff & rgb) + 255) / 2);
		array[5] = Character.forDigit(0xF & (i >>> 4), 16);
		array[6] = Character.forDigit(0xF & i, 16);
		return new String(array);
	}

	/**
	 * Escapes %, _ and / with '/', so the query must declare '/' as its LIKE escape character;
	 * characters at or below space become a space, and the argument must be non-null.
	 */
	public static String escapeSqlLike(final String string) {
		final int n = string.length();
		final StringBuilder sb = new StringBuilder(n + 4);
		for (int i = 0; i < n; i++) {
			final char c = string.charAt(i);

			switch (c) {
			case '%':
				sb.append("/%");
				break;
			case '/':
				sb.append("//");
				break;
			case '_':
				sb.append("/_");
				break;
			default:
				if (c > ' ')
					sb.append(c);
				else
					sb.append(' ');
				break;
			}
		}
		return sb.toString();
	}

	/**
	 * Throwing here also stops instantiation through reflection.
	 */
	private StringHelper() {
		throw new IllegalStateException();
	}

}
