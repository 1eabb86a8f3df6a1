/*
 * Describes one user-table column for JSON output: its enum column, a display title, an optional
 * short title, a private flag and optional extra details. The static getList methods build one
 * descriptor per column, in the order the given collection iterates. For each column they take the
 * title from the entity when one is given, or from the column's own translated title otherwise.
 * They mark a column private when it is in G.O's private user field set. The formatter and sort
 * getters derive their values from the column's SQL type and category membership.
 */
package be.meldavex.dbw6000.json;

import be.meldavex.dbw6000.data.Entity;
import be.meldavex.dbw6000.data.G;
import be.meldavex.dbw6000.portal.mustache.JSArray;
import be.meldavex.dbw6000.portal.mustache.Mustache;
import be.meldavex.dbw6000.user.RsUser;
import be.meldavex.dbw6000.user.RsUser.COLUMN;
import be.meldavex.dbw6000.utils.Language;
import be.meldavex.utils.StringHelper;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.sql.SQLException;
import java.util.Collection;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

import static java.sql.Types.BIT;
import static java.sql.Types.INTEGER;
import static java.sql.Types.TIMESTAMP;

/**
 * Column description for the user table
 */
public class JsonUserColumn {
    final COLUMN col;
    String title;
    String shortTitle;
    /**
     * True when the column is among G.O.getPrivateUserFields() at build time; exposed through
     * isPrive().
     */
    final boolean prive;

    /**
     * Stays null until the first putDetail call, so getDetails returns null for a column without
     * details.
     */
    Map<String, Object> details; //optional extra details

    static final String SORT_ALPHA = "alpha";
    static final String SORT_NUM = "numeric";


    public JsonUserColumn(COLUMN col, String title, boolean prive) {
        this(col, title, null, prive);
    }

    public JsonUserColumn(COLUMN col, String title, String shortTitle, boolean prive) {
        this.col = col;
        this.title = title;
        this.shortTitle = shortTitle;
        this.prive = prive;
    }

    public String getTitle() {
        return this.title;
    }

    /**
     * With NON_NULL, the "short" property is left out of the JSON when no short title was given,
     * as in the three-argument constructor.
     */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public String getShort() {
        return this.shortTitle;
    }


    /**
     * the idea is to set 2 lines
     */
    public void setTitleAdaptToCell() {
        // The title is converted first, so every space index below refers to the converted text
        // and not to the raw title.
        this.title = StringHelper.toHtml(title);
        int space1 = title.indexOf(' ');
        // A title with fewer than two spaces, or one that starts with a space, is left as one
        // line. For "Start of the access" (length 19, center 9), the spaces at 8 and 12 give
        // distances 1 and 3, so it splits at 8: "Start&nbsp;of the&nbsp;access".
        if (space1 > 0) {
            int space2 = title.indexOf(' ', space1 + 1);
            if (space2 > 0) {
                //there are at least 3 words
                int center = title.length() / 2;
                int spaceBefore = title.lastIndexOf(' ', center);
                int spaceAfter = title.indexOf(' ', center);
                // On a tie the space after the center wins. When no space follows the center, the
                // one before is kept. That one exists because at least two spaces are present and
                // none lies at or after the center.
                int spaceKeep = spaceAfter >= 0 && (center - spaceBefore) >= (spaceAfter - center) ? spaceAfter : spaceBefore;
                String firstLine = title.substring(0, spaceKeep);
                firstLine = firstLine.replace(" ", "&nbsp;");
                String secondLine = title.substring(spaceKeep + 1);
                secondLine = secondLine.replace(" ", "&nbsp;");
                title = firstLine + ' ' + secondLine;
            }
        }
    }

    public String getName() {
        return col.name();
    }

    public COLUMN getCol(Object mustacheFilter) {
        return col;
    }

    public Map<String, Object> getDetails() {
        return this.details;
    }

    public void putDetail(String key, Object value) {
        if (this.details == null) {
            this.details = new HashMap<>(3);
        }
        this.details.put(key, value);
    }


    /**
     * INTEGER columns other than Keypad and the category columns break out of the switch, as do
     * all other SQL types, and get null.
     */
    public String getFormatter() {
        switch (this.col.getSQLType()) {
            case BIT:
                return "Boolean";
            case INTEGER:
                if (this.col == COLUMN.Keypad) {
                    return "Keypad";
                } else if (COLUMN.getAllKindCategories().contains(col)) {
                    return "Category";
                }
                break;
            case TIMESTAMP:
                return "Timestamp";
        }
        return null;
    }

    public String getSort() {
        // Category columns are checked first, so they sort alphabetically even though getFormatter
        // treats them as INTEGER. Card type columns sort numerically whatever their SQL type.
        if (COLUMN.getAllKindCategories().contains(col)) {
            return SORT_ALPHA;
        } else if (col.isSubset(COLUMN.SUBSET.CardType)) {
            return SORT_NUM;
        } else {
            switch (this.col.getSQLType()) {
                case BIT:
                case INTEGER:
                case TIMESTAMP:
                    return SORT_NUM;
            }
            return SORT_ALPHA;
        }
    }

    /**
     *
     * @param entity may be null
     * @param cols must be a list (collection getting elements in same order than the constructor
     */
    public static JSArray<JsonUserColumn> getList(Entity entity, Collection<COLUMN> cols) throws SQLException {
        if (entity == null) {
            // With no entity, the titles come from each column's translated title via
            // getList(cols).
            return getList(cols);
        } else {
            final EnumSet<COLUMN> privates = G.O.getPrivateUserFields();
            if (G.O.isBeelockEnabled(entity.getId())) {
            }

            final JSArray<JsonUserColumn> arr = new JSArray<>(cols.size());

            // Entity-specific titles are used here, with no short title.
            cols.forEach(col -> arr.add(new JsonUserColumn(col,
                    entity.getTitle(col),
                    privates.contains(col))));

            return arr;
        }
    }

    /**
     *
     * @param entity may be null
     * @param cols must be a list (collection getting elements in same order than the constructor
     */
    public static JSArray<JsonUserColumn> getListWithShortNames(Entity entity, Collection<RsUser.COLUMN> cols) throws SQLException {
        // A null entity falls back to getList(cols). That list has no short titles and still
        // includes OperatorID and OperEnabled.
        if (entity == null) {
            return getList(cols);
        } else {
            final EnumSet<COLUMN> privates = G.O.getPrivateUserFields();
            if (G.O.isBeelockEnabled(entity.getId())) {
            }

            final JSArray<JsonUserColumn> arr = new JSArray<>(cols.size());
            final Language lng = new Language();

            cols.forEach(col -> {
                // OperatorID and OperEnabled get no column in this list, so the array can be
                // shorter than cols.
                if (col != COLUMN.OperatorID
                    && col != COLUMN.OperEnabled
                    )
                arr.add(new JsonUserColumn(col, entity.getTitle(col), col.getShortTitle(lng), privates.contains(col)));
            });

            return arr;
        }
    }

    /**
     *
     * @param cols must be a list (collection getting elements in same order than the constructor
     */
    public static JSArray<JsonUserColumn> getList(Collection<COLUMN> cols) throws SQLException {
        final Language lng = new Language();
        final EnumSet<COLUMN> privates = G.O.getPrivateUserFields();

        final JSArray<JsonUserColumn> arr = new JSArray<>(cols.size());
        // A new Language is created per call, and every title comes from col.getTitle with it.
        cols.forEach(col -> arr.add(new JsonUserColumn(col, col.getTitle(lng), privates.contains(col))));
        return arr;
    }


    @Override
    public String toString() {
        return Mustache.toStringJson(this);
    }

    public boolean isPrive() {
        return prive;
    }
}
