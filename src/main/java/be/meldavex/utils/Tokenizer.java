package be.meldavex.utils;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Iterates over the words of a text split on one separator; empty words are skipped.
 */
public class Tokenizer implements Iterator<String> {

    private final String string;
    private final char separator;
    private int pos;

    public Tokenizer(String string, char separator) {
        this.string = string;
        this.separator = separator;
        skipSeparators();
    }

    private void skipSeparators() {
        while (pos < string.length() && string.charAt(pos) == separator) {
            pos++;
        }
    }

    @Override
    public boolean hasNext() {
        return pos < string.length();
    }

    @Override
    public String next() {
        if (!hasNext()) {
            throw new NoSuchElementException();
        }
        int end = string.indexOf(separator, pos);
        if (end < 0) {
            end = string.length();
        }
        String word = string.substring(pos, end);
        pos = end;
        skipSeparators();
        return word;
    }
}
