package be.meldavex.dbw6000.json;

import be.meldavex.dbw6000.app.RIGHT;
import be.meldavex.dbw6000.data.Category;
import be.meldavex.dbw6000.data.G;
import be.meldavex.dbw6000.portal.mustache.Mustache;
import be.meldavex.dbw6000.user.RsUser;
import be.meldavex.dbw6000.utils.DbIDs;
import be.meldavex.dbw6000.utils.MeldavexRS;
import be.meldavex.dbw6000.utils.Language;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;

/**
 * USER = list of {@link RsUser.COLUMN}
 */
public class JsonUser {
    /**
     * User fields keyed by column name
     */
    final Map<String, Object> userFields;
    /**
     * User following mustache conventions
     */
    Map<String, Object> mustacheMap;
    List<AlertMessage> messages;

    /**
     * @param user      full user
     * @param blurFields if true, some fields (RsUser.COLUMN.getBlurredFields) are replaced by
     *                  Yes/No depending on whether they are used (=0 for numerical means not used)
     * @throws SQLException
     */
    public JsonUser(RsUser user, boolean blurFields) throws SQLException {
        this(user.getMap(), user.isExternal(), user.getCats(), user.getOperatorEntityId(), blurFields);
    }

    /**
     * @param fields     all user fields
     * @param cats       categories referenced by the user fields
     * @param blurFields if true, some fields (RsUser.COLUMN.getBlurredFields) are replaced by
     *                  Yes/No depending on whether they are used (=0 for numerical means not used)
     * @throws SQLException
     */
    public JsonUser(EnumMap<RsUser.COLUMN, Object> fields, List<Category> cats, boolean blurFields) throws SQLException {
        this(fields, false, cats, MeldavexRS.getInt(fields.get(RsUser.COLUMN.EntityID)), blurFields);
    }

    /**
     * @param fields           all user fields
     * @param isExternal       whether the user is external
     * @param cats             categories referenced by CategoryNb and AuxCateg fields
     * @param operatorEntityId entity of the operator viewing the user
     * @param blurFields if true, some fields (RsUser.COLUMN.getBlurredFields) are replaced by
     *                  Yes/No depending on whether they are used (=0 for numerical means not used)
     * @throws SQLException
     */
    public JsonUser(EnumMap<RsUser.COLUMN, Object> fields, boolean isExternal, List<Category> cats, int operatorEntityId, boolean blurFields) throws SQLException {
        // Every later step writes into userFields and never into fields, so the checks below still
        // read the original values after a column has been masked with -1.
        this.userFields = Mustache.toMap(fields);

        // Only an Integer 0 matches here; a Long 0 or the string "0" keeps its value, and a zero
        // keypad is shown blank.
        if (new Integer(0).equals(this.userFields.get(RsUser.COLUMN.Keypad.name())))
            this.userFields.put(RsUser.COLUMN.Keypad.name(), "");

        final Language i18n = new Language();

        this.userFields.put("external", new Boolean(isExternal));

        if (G.isModeMultiEntity()) {
            //Hide potential not reusable entity settings

            for (RsUser.COLUMN col : fields.keySet()) {
                if (col.isSubset(RsUser.COLUMN.SUBSET.AuxCateg)) {
                    // If the category id is not found in cats, cat is null and the column keeps
                    // its real value.
                    Category cat = DbIDs.findElement(MeldavexRS.getInt(fields.get(col)), cats);
                    if (cat != null && cat.getEntityId() != operatorEntityId) {
                        if (G.O.getDisclosableUserFields().contains(col)) {
                            // The id is masked with -1 and the ".name" label tells whose category
                            // it is only when the column is disclosable; otherwise the label only
                            // says it is reserved.
                            this.userFields.put(col.name(), -1); //hidden to avoid cross-usage
                            this.userFields.put(col.name()+".name", "** "+ G.getEntity(cat.getEntityId()).getName()+" **");
                        } else {
                            this.userFields.put(col.name(), -1); //hidden to avoid cross-usage
                            this.userFields.put(col.name()+".name", "** "+i18n.tr("Reserved")+" **");
                        }
                    }
                } else if (col == RsUser.COLUMN.CategoryNb) {
                    // CategoryNb is masked only for external users, and the label names the user's
                    // own EntityID rather than the category's entity.
                    if (isExternal && G.O.getDisclosableUserFields().contains(col)) {
                        this.userFields.put(col.name(), -1); //hidden to avoid cross-usage
                        this.userFields.put(col.name()+".name", "** "+ G.getEntity(MeldavexRS.getInt(fields.get(RsUser.COLUMN.EntityID)))
                                .getName()+" **");
                    }
                } else if (col == RsUser.COLUMN.BeeLockCategID && !G.O.isBeelockEnabled(operatorEntityId)) {
                    // This runs only when BeeLock is disabled for the operator's entity. A
                    // disclosable column shows Yes for an id above 0 and No otherwise.
                    if (G.O.getDisclosableUserFields().contains(col)) {
                        this.userFields.put(col.name(), -1); //hidden to avoid cross-usage
                        this.userFields.put(col.name()+".name", MeldavexRS.getInt(fields.get(col)) > 0 ? i18n.tr("Yes") : i18n.tr("No"));
                    } else {
                        this.userFields.put(col.name(), -1); //hidden to avoid cross-usage
                        this.userFields.put(col.name()+".name", "** "+i18n.tr("Confidential")+" **");
                    }
                }
            }
        }


        // This runs after the masking above and reads the original fields. A blurred column that
        // was set to -1 becomes Yes/No, while any ".name" label set above stays.
        if (blurFields) {
            RsUser.COLUMN.getBlurredFields().forEach(blurred -> {
                if (fields.containsKey(blurred)) {
                    Object val = fields.get(blurred);
                    boolean empty = true;
                    if (val != null) {
                        // Text columns count as unused when they are null, empty or whitespace
                        // only. Other types count as unused only when null or when their string
                        // form is exactly "0", so "0.0" counts as used.
                        boolean modeAlpha = blurred.getSQLType() == Types.VARCHAR;
                        if (modeAlpha)
                            empty = fields.get(blurred).toString().trim().isEmpty();
                        else
                            empty = fields.get(blurred).toString().equals("0");
                    }
                    this.userFields.put(blurred.name(), empty ? i18n.tr("No") : i18n.tr("Yes"));
                }
            });
        }
    }

    /**
     * Sets the value to -1 along with the flag, unlike setDinlinks, which keeps the value.
     */
    public void disable(EnumSet<RsUser.COLUMN> disabledCols) {
        for(RsUser.COLUMN col : disabledCols) {
            userFields.put(col.name(), -1);
            userFields.put(col.name()+".disabled", true);
        }
    }

    /**
     * Marks the given columns as disabled dinlink fields
     */
    public void setDinlinks(EnumSet<RsUser.COLUMN> cols) {
        for(RsUser.COLUMN col : cols) {
            userFields.put(col.name()+".disabled", true);
            userFields.put(col.name()+".dinlink", true);
        }
    }

    /**
     * Flags the given columns as same
     * @param sameCols
     */
    public void setDiff(EnumSet<RsUser.COLUMN> sameCols) {
        for(RsUser.COLUMN col : sameCols) {
            userFields.put(col.name()+".same", true);
        }
    }

    @JsonIgnore
    public int getEntityId() {
        // Reads the cached mustache map. The cast fails if EntityID is missing or is not an
        // Integer.
        return (Integer)getUser().get(RsUser.COLUMN.EntityID.name());
    }

    public Map<String, Object> getUser() {
        // Built on the first call and reused afterwards. Later changes to userFields through
        // disable, setDiff or splitRights do not rebuild it.
        if (this.mustacheMap == null) {
            this.mustacheMap = Mustache.toMap(this.userFields);
        }
        return this.mustacheMap;
    }

    public List<AlertMessage> getMessages() {
        return this.messages;
    }

    @Override
    public String toString() {
        return Mustache.toStringJson(this);
    }

    public void setAlertMessage(AlertMessage alertMessage) {
        // Stays null until the first alert, so getMessages can return null.
        if (this.messages == null) {
            this.messages = new ArrayList<AlertMessage>(5);
        }
        this.messages.add(alertMessage);
    }

    /**
     * Mutation !
     * @param manager
     */
    public void splitRights(boolean manager) {
        // A manager's Rights become only MANAGER. Otherwise the stored int is expanded and
        // compressed, and OperEnabled is dropped when there is no Rights value. OperatorID is
        // removed in every case.
        if (manager)
            userFields.put(RsUser.COLUMN.Rights.name(), EnumSet.of(RIGHT.MANAGER));
        else {
            Object rights = userFields.get(RsUser.COLUMN.Rights.name());
            if (rights != null)
                userFields.put(RsUser.COLUMN.Rights.name(), RIGHT.compress(RIGHT.get((int) rights)));
            else
                userFields.remove(RsUser.COLUMN.OperEnabled.name());
        }
        userFields.remove(RsUser.COLUMN.OperatorID.name());
    }
}
