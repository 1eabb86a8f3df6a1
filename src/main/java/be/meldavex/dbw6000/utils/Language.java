/*
 * Resolves interface texts by key for one locale. get goes through getIfTranslated to texts, which
 * returns the English map or a per-language map from CACHE. Each per-language map is built once by
 * load over a copy of the English texts. All the maps are unmodifiable and shared by every
 * instance and thread.
 */
package be.meldavex.dbw6000.utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

/**
 * User interface texts for one locale.
 * <p>
 * Texts come from the classpath resource {@code lng/<language>.properties} (UTF-8). Only
 * {@code lng/en.properties} ships; it is also the fallback for every key a language file lacks
 * and for a language without a file. Each file is read once and kept in a static cache, so
 * creating a Language is cheap.
 * <p>
 * A key without a text is shown as the key itself with '_' replaced by spaces, so
 * {@code tr("User_created_at_position 12")} gives "User created at position 12".
 * {@link #getIfTranslated(String)} is the only lookup that reports a missing text (null).
 * <p>
 * Serializable because operators keep one in their session; only the locale is stored.
 */
public class Language implements Serializable {

	private static final long serialVersionUID = 1L;

	private static final Locale DEFAULT_LOCALE = Locale.ENGLISH;
	private static final String RESOURCE_FORMAT = "lng/%s.properties";

	/** English texts, the base of every language. */
	private static final Map<String, String> ENGLISH = load(DEFAULT_LOCALE.getLanguage(), Collections.emptyMap());
	/** Texts per language code; languages without a file map to ENGLISH. */
	private static final Map<String, Map<String, String>> CACHE = new ConcurrentHashMap<>();

	private final Locale locale;

	/** English. */
	public Language() {
		this(DEFAULT_LOCALE);
	}

	/**
	 * @param locale the operator's locale; null means English. getLocale() returns it unchanged
	 *               even when its texts fall back to English.
	 */
	public Language(Locale locale) {
		this.locale = locale == null ? DEFAULT_LOCALE : locale;
	}

	public Locale getLocale() {
		return locale;
	}

	/** Text of a TR constant; same as get(key.name()). */
	public String tr(TR key) {
		return key == null ? "" : get(key.name());
	}

	/** Same as get(key). */
	public String tr(String key) {
		return get(key);
	}

	/**
	 * @return the text of key, or when there is none the key with '_' shown as spaces; "" for a
	 *         null key. Never null.
	 */
	public String get(String key) {
		if (key == null) {
			return "";
		}
		final String text = getIfTranslated(key);
		return text != null ? text : key.replace('_', ' ');
	}

	/**
	 * @return the text of key, or null when the language (and English) has none. For optional
	 *         texts such as short column titles ("Users.Name.short").
	 */
	public String getIfTranslated(String key) {
		return key == null ? null : texts(locale).get(key);
	}

	private static Map<String, String> texts(Locale locale) {
		final String lang = locale.getLanguage();
		// An empty language code, as with Locale.ROOT, and "en", including en_US, use ENGLISH
		// directly without touching CACHE.
		if (lang.isEmpty() || lang.equals(DEFAULT_LOCALE.getLanguage())) {
			return ENGLISH;
		}
		// Keyed by language only, so fr and fr_BE share one entry. A rejected code, or one without
		// a file, is cached as ENGLISH, so the resource is searched once per code.
		return CACHE.computeIfAbsent(lang, l -> {
			// The language code is used in a resource name: accept letters only.
			if (!l.matches("[a-z]{2,8}")) {
				return ENGLISH;
			}
			final Map<String, String> texts = load(l, ENGLISH);
			// load gives an empty map only for a missing or unreadable file; an existing file with
			// no keys still gives a copy of the English texts.
			return texts.isEmpty() ? ENGLISH : texts;
		});
	}

	/**
	 * Reads lng/&lt;lang&gt;.properties over a copy of base. Returns an empty map when the file
	 * does not exist or cannot be read.
	 */
	private static Map<String, String> load(String lang, Map<String, String> base) {
		final String name = String.format(RESOURCE_FORMAT, lang);
		ClassLoader cl = Language.class.getClassLoader();
		// A class loaded by the bootstrap loader reports a null class loader, hence the fallback.
		if (cl == null) {
			cl = ClassLoader.getSystemClassLoader();
		}
		try (InputStream in = cl.getResourceAsStream(name)) {
			if (in == null) {
				return Collections.emptyMap();
			}
			final Properties props = new Properties();
			// A UTF-8 reader is used because Properties.load(InputStream) reads ISO-8859-1, which
			// would garble accented texts.
			try (Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
				props.load(reader);
			}
			// The file's entries overwrite the English ones key by key, so a key missing from the
			// file keeps its English text.
			final Map<String, String> texts = new HashMap<>(base);
			for (String key : props.stringPropertyNames()) {
				texts.put(key, props.getProperty(key));
			}
			return Collections.unmodifiableMap(texts);
		} catch (IOException | IllegalArgumentException ex) {
			return Collections.emptyMap();
		}
	}
}
