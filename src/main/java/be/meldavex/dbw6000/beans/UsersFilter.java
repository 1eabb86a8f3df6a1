/*
 * Holds one users-list filter bound from request values, checks it against the caller's
 * population, then turns it into a condition on user numbers. The setters store null for unknown
 * names instead of throwing, so checkValidity can report them. getWhereClause reads column,
 * operator and values without checks, so it must only run after checkValidity has returned null.
 * It runs its own parameterized query and returns the matching UserNb values inlined as a literal
 * list.
 */
package be.meldavex.dbw6000.beans;

import be.meldavex.dbw6000.data.GeneralOptions;
import be.meldavex.dbw6000.json.AlertMessage;
import be.meldavex.dbw6000.user.Population;
import be.meldavex.dbw6000.user.RsUser;
import be.meldavex.dbw6000.utils.Connection;
import be.meldavex.dbw6000.utils.Language;
import be.meldavex.dbw6000.utils.SqlFormat;
import be.meldavex.dbw6000.utils.TR;
import be.meldavex.utils.StringHelper;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * The filter of the users list: one column compared with one or more values.
 */
public class UsersFilter {

    /**
     * equal and diff compare whole values, like and nolike look for the values inside the text.
     */
    public enum OPERATOR {
        equal, diff, like, nolike
    }

    private RsUser.COLUMN column;
    private OPERATOR operator;
    private String[] values;

    /**
     * @param name the column name, plain or qualified; an unknown one leaves the filter invalid
     */
    public void setColumn(String name) {
        // valueOfFqn accepts plain or qualified names; on IllegalArgumentException the column
        // becomes null instead of keeping a previous value.
        try {
            column = RsUser.COLUMN.valueOfFqn(name);
        } catch (IllegalArgumentException ex) {
            column = null;
        }
    }

    public void setOperator(String name) {
        try {
            // Enum.valueOf throws NullPointerException on a null name, which covers a missing
            // request parameter.
            operator = OPERATOR.valueOf(name);
        } catch (IllegalArgumentException | NullPointerException ex) {
            operator = null;
        }
    }

    public void setValues(String[] values) {
        this.values = values;
    }

    /**
     * A filter needs a column of the Users table, an operator and a value; outside the member
     * population the column must be one the entities disclose.
     *
     * @return why the filter can't be applied, or null when it can
     */
    public AlertMessage checkValidity(Population population) {
        Language lng = new Language();
        // The "Users." prefix keeps the filter to columns of the Users table, because
        // getWhereClause queries that table alone.
        if (column == null || !column.getFqn().startsWith("Users.") || operator == null || values == null || values.length == 0) {
            return new AlertMessage(lng.tr(TR.userFilter) + ": " + lng.tr(TR.Bad_parameter), AlertMessage.TYPE.WARNING);
        }
        // Members may filter on any Users column; other populations only on the fields
        // GeneralOptions declares disclosable, and the warning names the refused column.
        if (population != Population.member && !GeneralOptions.getDisclosableUserFields().contains(column)) {
            return new AlertMessage(lng.tr(TR.userFilter) + ": " + column.getTitle(lng), AlertMessage.TYPE.WARNING);
        }
        return null;
    }

    /**
     * Finds the matching users with the values as parameters.
     *
     * @return the condition to append to the WHERE clause of the users list
     */
    public String getWhereClause(Connection con, int operatorEntityId) throws SQLException {
        String fqn = column.getFqn();
        boolean like = operator == OPERATOR.like || operator == OPERATOR.nolike;
        StringBuilder sb = new StringBuilder();
        // Builds one placeholder per value. For equal and diff it is a comma list "?,?" used
        // inside IN. For like, with column F, the terms are joined by OR: "F LIKE ? ESCAPE '/' OR
        // F LIKE ? ESCAPE '/'". For nolike they are joined by AND, so none of the values may
        // occur.
        for (int i = 0; i < values.length; i++) {
            if (like) {
                sb.append(i > 0 ? (operator == OPERATOR.like ? " OR " : " AND ") : "")
                        .append(fqn).append(operator == OPERATOR.like ? " LIKE ?" : " NOT LIKE ?").append(" ESCAPE '/'");
            } else {
                sb.append(i > 0 ? "," : "").append('?');
            }
        }
        String condition;
        switch (operator) {
            case equal:
                condition = fqn + " IN (" + sb + ")";
                break;
            case diff:
                // NOT IN is never true for a NULL column, so the IS NULL branch keeps users
                // without a value in the result of "different".
                condition = "(" + fqn + " IS NULL OR " + fqn + " NOT IN (" + sb + "))";
                break;
            case like:
                condition = "(" + sb + ")";
                break;
            default:
                // The nolike case also keeps NULL rows, which NOT LIKE alone would drop.
                condition = "(" + fqn + " IS NULL OR (" + sb + "))";
        }
        List<Integer> userNbs = new ArrayList<>();
        try (PreparedStatement pstmt = con.prepareStatement("SELECT UserNb FROM Users WHERE " + condition)) {
            for (int i = 0; i < values.length; i++) {
                // Parameter indices follow the placeholder order. Like values are escaped for LIKE
                // and wrapped in %, so "ab" matches any text containing it; equal and diff compare
                // the trimmed value as is.
                pstmt.setString(i + 1, like ? "%" + StringHelper.escapeSqlLike(values[i].trim()) + "%" : values[i].trim());
            }
            try (ResultSet rs = pstmt.executeQuery()) {
                while (rs.next()) {
                    userNbs.add(rs.getInt(1));
                }
            }
        }
        // The result holds literal user numbers instead of placeholders, so it adds no parameters
        // to the statement it is appended to.
        return " AND Users.UserNb IN (" + SqlFormat.list(userNbs) + ")";
    }
}
