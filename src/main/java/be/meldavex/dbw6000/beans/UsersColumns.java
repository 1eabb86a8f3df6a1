/*
 * Keeps, for one logged user and one entity, which user-list columns are shown and how the list is
 * sorted. Both settings are stored as per-user options under keys built from W_UsersColumns plus
 * the entity id, with suffix ".cols" or ".orderBy". init loads them whenever the entity changes.
 * setCols and setOrder edit the in-memory state and write it back. getColumns and the JSON getters
 * read the current column set.
 */
package be.meldavex.dbw6000.beans;

import be.meldavex.dbw6000.app.LoggedUser;
import be.meldavex.dbw6000.data.G;
import be.meldavex.dbw6000.data.GeneralOptions;
import be.meldavex.dbw6000.json.JsonUserColumn;
import be.meldavex.dbw6000.portal.mustache.JSArray;
import be.meldavex.dbw6000.user.RsUser;
import be.meldavex.dbw6000.utils.SqlFormat;

import java.io.Serializable;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.logging.Level;
import java.util.logging.Logger;

public class UsersColumns implements Serializable {

    private EnumSet<RsUser.COLUMN> columns;
    /**
     * Default sort is by Name alone. init and setCols fall back to this same value.
     */
    private RsUser.COLUMN[] orderBy = {RsUser.COLUMN.Name};
    private boolean orderByDesc;
    private int loggedUserId;
    private int entityId;
    public static final String W_OPTION_COLUMN = "W_UsersColumns";

    public UsersColumns() {
        columns = EnumSet.of(RsUser.COLUMN.Name);
    }

    public UsersColumns(LoggedUser loggedUser) {
        this();
        init(loggedUser.getId(), loggedUser.getCurEntityId());
    }

    /**
     * Rebuilds the state from scratch, and Name is always kept. For a stored column list of two
     * entries where the second is Rights, the set ends as Name, the first entry, Rights,
     * OperatorID and OperEnabled. A name that fails to parse stops the rest of init. Columns added
     * so far stay, and orderBy keeps its earlier value.
     */
    private void init(int loggedUserId, int entityId) {
        columns = EnumSet.of(RsUser.COLUMN.Name);
        this.loggedUserId = loggedUserId;
        this.entityId = entityId;
        try {
            String opCols = GeneralOptions.getOption(String.valueOf(loggedUserId), W_OPTION_COLUMN + this.entityId + ".cols", null);
            if (opCols != null) {
                for (String colName : opCols.split(",")) {
                    RsUser.COLUMN col = RsUser.COLUMN.valueOfFqn(colName);
                    columns.add(col);
                    if (col == RsUser.COLUMN.Rights) {
                        columns.add(RsUser.COLUMN.OperatorID);
                        columns.add(RsUser.COLUMN.OperEnabled);
                    }
                }
            } else if (G.isModeMultiEntity()) {
                columns.add(RsUser.COLUMN.EntityID);
            }
            String opOrderBy = GeneralOptions.getOption(String.valueOf(loggedUserId), W_OPTION_COLUMN + this.entityId + ".orderBy", null);
            if (opOrderBy != null) {
                String[] cols = opOrderBy.split(",");
                RsUser.COLUMN[] neworderBy = new RsUser.COLUMN[cols.length];
                for (int i = 0; i < cols.length; i++)
                    neworderBy[i] = RsUser.COLUMN.valueOfFqn(cols[i]);
                this.orderBy = neworderBy;
                
            } else
                this.orderBy = new RsUser.COLUMN[]{RsUser.COLUMN.Name};
            
        } catch (SQLException | IllegalArgumentException e) {
        }
    }

    /**
     * Reloads only when the id actually changes, so setting the same entity keeps unsaved
     * in-memory edits.
     */
    public void setEntityId(int entityId) {
        if (entityId != this.entityId) {
            init(loggedUserId, entityId);
        }
    }
    public int getEntityId() {
        return entityId;
    }

    /**
     * When the list belongs to an entity other than the user's current one, columns not
     * disclosable for that entity are dropped. The removal changes the stored set itself, so later
     * getJsonList calls see the reduced set too.
     */
    public EnumSet<RsUser.COLUMN> getColumns(LoggedUser loggedUser) throws SQLException {
        if (entityId != loggedUser.getCurEntityId()) {
            EnumSet<RsUser.COLUMN> confidentials = EnumSet.complementOf(GeneralOptions.getDisclosableUserFields(entityId));
            columns.removeAll(confidentials);
        }
        // OperLogin is removed on every call, whatever the entity.
        columns.remove(RsUser.COLUMN.OperLogin);
        return columns;
    }

    public JSArray<JsonUserColumn> getJsonList() throws SQLException {
        return JsonUserColumn.getList(G.getEntity(entityId), columns);
    }
    public JSArray<JsonUserColumn> getJsonListWithShortNames() throws SQLException {
        return JsonUserColumn.getListWithShortNames(G.getEntity(entityId), columns);
    }

    public boolean isOrderByDesc() {
        return orderByDesc;
    }

    public RsUser.COLUMN[] getOrderBy() {
        return orderBy;
    }
    
    public String getOrder() {
        return Arrays.toString(orderBy);
    }

    /**
     * Replaces the whole set, and unlike init does not force Name in. BeeLockCategID is kept only
     * if that feature is enabled for this entity or public. A bad name is logged and skipped while
     * the remaining names are still processed.
     */
    public void setCols(String[] cols) {
        columns.clear();
        for (String colName : cols) {
            try {
                RsUser.COLUMN col = RsUser.COLUMN.valueOfFqn(colName);
                if (col != RsUser.COLUMN.BeeLockCategID || G.O.isBeelockEnabled(entityId) || G.O.isBeelockPublic()) {
                    columns.add(RsUser.COLUMN.valueOfFqn(colName));
                    if (col == RsUser.COLUMN.Rights) {
                        columns.add(RsUser.COLUMN.OperatorID);
                        columns.add(RsUser.COLUMN.OperEnabled);
                    }
                }
            } catch (IllegalArgumentException | SQLException ex) {
                Logger.getLogger(UsersColumns.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
        // If any sort column is no longer shown and its text does not start with "Users.", the
        // sort resets to Name. The descending flag is left as it was.
        for (RsUser.COLUMN c : orderBy) {
            if (!columns.contains(c) && !c.toString().startsWith("Users.")) { 
                orderBy = new RsUser.COLUMN[]{RsUser.COLUMN.Name}; 
                break; 
            }
        }
        // Nothing is saved when the user id is not positive, as with the no-argument constructor,
        // which leaves it at 0.
        if (loggedUserId > 0) {
            try {
                GeneralOptions.setOption(null, String.valueOf(loggedUserId), W_OPTION_COLUMN + entityId + ".cols", SqlFormat.list(columns));
            } catch (SQLException ex) {}
        }
    }

    /**
     * Parses with valueOf on the constant name, not valueOfFqn, and silently ignores unknown
     * names.
     */
    public void setOrder(String newField) {
        RsUser.COLUMN newCol;
        try {
            newCol = RsUser.COLUMN.valueOf(newField);
        } catch (IllegalArgumentException ex) {
            return;
        }
        // Choosing the current primary column only flips the direction, and nothing is saved.
        if (orderBy[0] == newCol) {
            orderByDesc = !orderByDesc;
        } else {
            orderByDesc = false;
            // A column other than Name or UserNb gets a tiebreaker: the first Name or UserNb in
            // the old order, else Name. For an old order of UserNb and a new field of EntityID,
            // the result is EntityID then UserNb.
            boolean bGoodIndex = (newCol == RsUser.COLUMN.Name || newCol == RsUser.COLUMN.UserNb);
            if (!bGoodIndex) {
                RsUser.COLUMN bestIndexCol = RsUser.COLUMN.Name;
                for (RsUser.COLUMN c : orderBy)
                    if (c == RsUser.COLUMN.Name || c == RsUser.COLUMN.UserNb) {
                        bestIndexCol = c; break;
                    }
                orderBy = new RsUser.COLUMN[2];
                orderBy[0] = newCol;
                orderBy[1] = bestIndexCol;
            } else
                orderBy = new RsUser.COLUMN[]{newCol};
            // Only the column order is written. The descending flag is never stored.
            if (loggedUserId > 0) {
                try {
                    GeneralOptions.setOption(null, String.valueOf(loggedUserId), W_OPTION_COLUMN + entityId + ".orderBy", SqlFormat.list(orderBy));
                } catch (SQLException ex) {}
            }
        }
        
    }
}
