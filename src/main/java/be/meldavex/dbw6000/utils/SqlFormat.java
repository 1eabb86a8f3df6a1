/*
 * Every public method goes through join, so null and empty inputs follow the same "-1" rule
 * whatever the element type.
 */
package be.meldavex.dbw6000.utils;

import java.util.Arrays;
import java.util.Collection;
import java.util.function.Function;
import java.util.stream.Collectors;

/**
 * Formats lists for SQL text: values, column names and ids separated by commas.
 * An empty list gives -1, an id no row has, so "IN (...)" and "NOT IN (...)" stay valid.
 */
public class SqlFormat {

    private static final String EMPTY = "-1";

    private SqlFormat() {
    }

    private static <T> String join(Collection<T> values, Function<T, String> f) {
        if (values == null || values.isEmpty()) {
            return EMPTY;
        }
        // Values are joined with no spaces and without quotes: ids {3, 5} give "3,5".
        return values.stream().map(f).collect(Collectors.joining(","));
    }

    public static String list(Collection<?> values) {
        return join(values, String::valueOf);
    }

    public static String list(Object[] values) {
        return values == null ? EMPTY : list(Arrays.asList(values));
    }

    public static String list(int[] values) {
        // The int array is boxed into a list so it can reuse join; an empty array gives "-1", just
        // like null.
        return values == null ? EMPTY : list(Arrays.stream(values).boxed().collect(Collectors.toList()));
    }

    /**
     * @return the columns' names qualified by their table
     */
    public static String listFqns(Collection<? extends DbColumn> columns) {
        return join(columns, DbColumn::getFqn);
    }

    public static String listIds(Collection<? extends DbID> items) {
        return join(items, i -> String.valueOf(i.getId()));
    }
}
