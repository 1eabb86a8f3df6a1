/*
 * Loads one user row by number through the RsUser column handling. The constructor picks the
 * visible columns, loads all categories and the labels of the user's entity, and builds the
 * SELECT. It then reads the single row and closes the result set and statement before returning.
 */
package be.meldavex.dbw6000.user;

import be.meldavex.dbw6000.data.Category;
import be.meldavex.dbw6000.data.G;
import be.meldavex.dbw6000.data.Label;
import be.meldavex.dbw6000.dbm.Comm6000Exception;
import be.meldavex.dbw6000.utils.Connection;
import be.meldavex.dbw6000.utils.SqlFormat;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.EnumSet;

/**
 * One user, read and written through RsUser.
 */
public class SingleRsUser extends RsUser {

    /**
     * Reads the user; the columns an operator of another entity may not see are left out.
     *
     * @param cols the columns wanted, null for UserNb and Name only
     * @throws SQLException when the user does not exist
     */
    public SingleRsUser(Connection con, int operatorEntityId, int userNb, EnumSet<COLUMN> cols) throws SQLException {
        super(operatorEntityId);
        // A negative result from getEntityId is treated as 0 before it is compared with the
        // operator's entity.
        userEntityId = Math.max(getEntityId(userNb), 0);
        setColumns(cols, userEntityId != operatorEntityId);
        cats = Category.getCategories(con, null);
        labels = Label.getLabels(con, G.getEntity(userEntityId));
        StringBuilder sb = new StringBuilder("SELECT ").append(SqlFormat.listFqns(this.cols)).append(" FROM Users ");
        // The operator tables are joined only when an operator column is requested. The LEFT JOINs
        // keep users who are not operators, and the COALESCE makes a NULL W_Operator.EntityID
        // match entity 0.
        if (this.cols.contains(COLUMN.Rights) || this.cols.contains(COLUMN.OperatorID) || this.cols.contains(COLUMN.OperLogin)) {
            sb.append(" LEFT JOIN (Operators LEFT JOIN W_Operator ON (W_Operator.OperatorID=Operators.ID AND COALESCE(W_Operator.EntityID,0)=")
                    .append(operatorEntityId).append(")) ON Operators.UserNB=Users.UserNB ");
        }
        sb.append(" WHERE Users.UserNb=?");
        PreparedStatement pstmt = con.prepareStatement(sb.toString());
        pstmt.setInt(1, userNb);
        thisRs = pstmt.executeQuery();
        // The finally closes the result set and the statement both when the row is found and when
        // the not-found exception is thrown.
        try {
            if (!next()) {
                throw new SQLException("User " + userNb + " not found");
            }
        } finally {
            close();
            pstmt.close();
        }
    }

    /**
     * Writes the changes and sends the user to the DBM6000.
     */
    public void updateAndLoad(Connection con) throws SQLException, Comm6000Exception {
        update(con, true, null);
    }
}
