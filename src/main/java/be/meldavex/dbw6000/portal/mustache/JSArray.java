/*
 * An ArrayList whose text form is its JSON, for templates that print it raw.
 */
package be.meldavex.dbw6000.portal.mustache;

import java.util.ArrayList;
import java.util.Collection;

/**
 * A list that a template prints as a JSON array: <code>{{{name}}}</code>.
 */
public class JSArray<T> extends ArrayList<T> {

	private static final long serialVersionUID = 1L;

	public JSArray() {
		super();
	}

	public JSArray(int initialCapacity) {
		super(initialCapacity);
	}

	public JSArray(Collection<? extends T> c) {
		super(c);
	}

	@Override
	public String toString() {
		// Gives [1,2] for a list of 1 and 2 instead of ArrayList's "[1, 2]", and "null" when
		// serialization fails.
		return Mustache.toStringJson(this);
	}
}
