/*
 * Serializes objects to JSON for the templates through one shared ObjectMapper, configured once to
 * escape HTML-significant characters. JSArray and JSMap call toStringJson from toString, so a
 * template printing {{{name}}} gets JSON. The toMap helpers copy maps and enum sets into JSMaps
 * with String keys, so templates can look values up by name.
 */
package be.meldavex.dbw6000.portal.mustache;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.logging.log4j.LogManager;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.SerializableString;
import com.fasterxml.jackson.core.io.CharacterEscapes;
import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * Helpers to give data to the Mustache templates.
 */
public class Mustache {

	/**
	 * Also escapes &lt; &gt; &amp; and ' as unicode escapes, so the JSON can be printed raw inside a
	 * script or an HTML attribute: a text holding "&lt;/script&gt;" can't end the script.
	 */
	static class HtmlSafeEscapes extends CharacterEscapes {
		private static final long serialVersionUID = 1L;
		private final int[] escapes = standardAsciiEscapesForJSON();

		HtmlSafeEscapes() {
			escapes['<'] = ESCAPE_STANDARD;
			escapes['>'] = ESCAPE_STANDARD;
			escapes['&'] = ESCAPE_STANDARD;
			escapes['\''] = ESCAPE_STANDARD;
		}

		@Override
		public int[] getEscapeCodesForAscii() {
			return escapes;
		}

		/**
		 * Jackson asks for a custom sequence only for characters marked ESCAPE_CUSTOM, and none
		 * are.
		 */
		@Override
		public SerializableString getEscapeSequence(int ch) {
			return null;
		}
	}

	private static final ObjectMapper MAPPER = new ObjectMapper();
	static {
		// Set on the factory in the static initializer, before any write, so every string the
		// mapper writes uses these escapes.
		MAPPER.getFactory().setCharacterEscapes(new HtmlSafeEscapes());
	}

	private Mustache() {
	}

	/**
	 * @return the JSON text of the object, "null" (logged) when it can't be serialized, so it can
	 *         serve as toString()
	 */
	public static String toStringJson(Object o) {
		try {
			return MAPPER.writeValueAsString(o);
		} catch (JsonProcessingException e) {
			LogManager.getLogger(Mustache.class).error(e.getMessage(), e);
			return "null";
		}
	}

	/**
	 * A map that a template prints as a JSON object: <code>{{{name}}}</code>.
	 */
	static class JSMap<V> extends LinkedHashMap<String, V> {
		private static final long serialVersionUID = 1L;

		@Override
		public String toString() {
			return toStringJson(this);
		}
	}

	/**
	 * Copy with String keys (an enum key gives its name()), in the same order. The copy can be
	 * changed, and prints as JSON.
	 */
	public static Map<String, Object> toMap(Map<?, ?> map) {
		Map<String, Object> ret = new JSMap<>();
		// Keys that give the same name collide and the later entry wins, e.g. an enum RED and the
		// string "RED".
		if( map != null )
			map.forEach((k, v) -> ret.put(keyName(k), v));
		return ret;
	}

	/**
	 * Set of enum values as a map name -&gt; true, so a template tests one with {{#map.NAME}}.
	 */
	public static Map<String, Boolean> toMap(Collection<? extends Enum<?>> set) {
		Map<String, Boolean> ret = new JSMap<>();
		if( set != null )
			set.forEach(e -> ret.put(e.name(), Boolean.TRUE));
		return ret;
	}

	private static String keyName(Object key) {
		// A null key becomes "null" through String.valueOf.
		return key instanceof Enum ? ((Enum<?>) key).name() : String.valueOf(key);
	}
}
