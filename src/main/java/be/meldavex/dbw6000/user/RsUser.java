/*
 * Wraps a JDBC result set of user rows and copies each row into an EnumMap keyed by COLUMN, hiding
 * or locking fields according to how the row's entity relates to the operator's entity. setColumns
 * must run before next(), because next() reads values by position in the order of the chosen
 * column set. getReadonlys uses the current row and the category list to decide which columns an
 * edit may touch. update, setRights and the delete methods then write the tracked changes to the
 * Users, Operators and W_Operator tables, log them through ConLogger and, on request, push the
 * user to the controllers through Server6000.
 */
package be.meldavex.dbw6000.user;

import be.meldavex.utils.StringHelper;
import be.meldavex.dbw6000.app.ConLogger;
import be.meldavex.dbw6000.app.Operator;
import be.meldavex.dbw6000.app.READER;
import be.meldavex.dbw6000.app.RIGHT;
import be.meldavex.dbw6000.data.Category;
import be.meldavex.dbw6000.data.Entity;
import be.meldavex.dbw6000.data.G;
import be.meldavex.dbw6000.data.GeneralOptions;
import be.meldavex.dbw6000.data.Label;
import be.meldavex.dbw6000.dbm.Comm6000Exception;
import be.meldavex.dbw6000.dbm.DBM_LNG;
import be.meldavex.dbw6000.dbm.Server6000;
import be.meldavex.dbw6000.utils.Connection;
import be.meldavex.dbw6000.utils.DbColumn;
import be.meldavex.dbw6000.utils.MeldavexDate;
import be.meldavex.dbw6000.utils.MeldavexRS;
import be.meldavex.dbw6000.utils.Language;
import be.meldavex.dbw6000.utils.SqlFormat;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Calendar;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.List;

import org.apache.commons.lang3.time.FastDateFormat;

import static be.meldavex.dbw6000.user.RsUser.COLUMN.*;

abstract public class RsUser extends MeldavexRS {
    /**
     * Cursor that next() reads from; while it is null, next() returns false at once.
     */
    protected ResultSet thisRs;
    /**
     * Columns to read, in EnumSet (ordinal) order; next() reads them by 1-based position in that
     * order, so the SELECT must list them the same way.
     */
    protected EnumSet<COLUMN> cols;
    /**
     * Subset of cols kept for rows of another entity; it stays null unless setColumns took its
     * last branch, and then next() skips every other column on external rows.
     */
    protected EnumSet<COLUMN> externalCols;
    /**
     * Current row values. A key with a null value means the column was read as SQL NULL; a missing
     * key means it was not read, which getObject reports by throwing.
     */
    protected EnumMap<COLUMN, Object> map;
    List<Category> cats;
    List<Label> labels;
    /**
     * readonlys is built once by getReadonlys; modifieds stays null until the first setObject and
     * is reset to null at the end of update.
     */
    protected EnumSet<COLUMN> readonlys, modifieds;
    /**
     * Compared with operatorEntityId in getReadonlys, and set to operatorEntityId by update when a
     * row of the operator's side is saved.
     */
    protected int userEntityId;
    final protected int operatorEntityId;
    /**
     * Set for each row by next(), from the row's EntityID compared with operatorEntityId.
     */
    private boolean external = false;

    @SuppressWarnings("unchecked")
	public RsUser(int operatorEntityId) throws SQLException {
        this.operatorEntityId = operatorEntityId;
    }

    /**
     * Get the object in the column in this recordset, subject the target of this recordset.
     * Note : will fail in case it is called on a recordset which don't select the asked column.
     */
    @Override
	public Object getObject(DbColumn c) throws IndexOutOfBoundsException {
        // The containsKey check separates a selected column holding NULL (returns null) from a
        // column that was never read (throws), e.g. Plate read as NULL versus Plate left out of
        // the SELECT.
        Object o = map.get(c);
        if (o == null && !map.containsKey(c)) {
            throw new IndexOutOfBoundsException("COLUMN " + c + " NOT INCLUDED IN ResultSet");
        }
        return o;
    }

    @Override
	public void setObject(DbColumn c, Object value) {
        // The first change creates modifieds and, if no row has been read yet, the map; any
        // DbColumn that is not a COLUMN fails the cast with a ClassCastException.
        if (modifieds == null) {
            modifieds = EnumSet.of((COLUMN) c);
            if (map == null) {
				map = new EnumMap<>(COLUMN.class);
			}
        } else {
            modifieds.add((COLUMN) c);
        }
        map.put((COLUMN) c, value);
    }

    public void addHoursMinutesOfDay(DbColumn c, int hours, int minutes) {
        // Changes only the hour and minute of the stored timestamp, keeping its date and seconds,
        // e.g. 10:15:30 with (8, 0) becomes 08:00:30. The Timestamp object is changed in place,
        // nothing happens when it is null, and the column is not added to modifieds.
        Timestamp ts = (Timestamp) map.get((COLUMN) c);
        if (ts != null) {
            Calendar cal = Calendar.getInstance();
            cal.setTimeInMillis(ts.getTime());
            cal.set(Calendar.HOUR_OF_DAY, hours);
            cal.set(Calendar.MINUTE, minutes);
            ts.setTime(cal.getTimeInMillis());
            map.put((COLUMN) c, ts);
        }
    }

    /**
     * @param cols  the columns we want in this recordset.
     */
    final void setColumns(EnumSet<COLUMN> cols, Population population) throws SQLException {
        // UserNb and Name are always selected, whatever the caller asks for.
        this.cols = EnumSet.of(UserNb, Name);
        if (cols != null) {
            this.cols.addAll(cols);
        }
        // The photo blob itself is never selected; its date stands in for it, and isPhoto tests
        // that date.
        if (this.cols.contains(PhotoFile)) {
            this.cols.remove(PhotoFile);
            this.cols.add(PhotoDate);
        }
        if (population != Population.member) { // only return columns we really need
            // Confidential means every field that is not disclosable, minus the shared-writing
            // fields, OperatorID and, when Beelock is enabled, BeeLockCategID.
            EnumSet<COLUMN> confidentials = EnumSet.complementOf(GeneralOptions.getDisclosableUserFields());
            confidentials.removeAll(GeneralOptions.getSharedWritingUserFields());
            confidentials.remove(OperatorID);
            if (G.O.isBeelockEnabled(operatorEntityId)) {
                confidentials.remove(BeeLockCategID);
            }
            if (population == Population.external || population == Population.foreign || population == Population.not_member) {
                // For these populations the confidential columns are dropped from the SELECT and
                // from any values already in the map, so getObject throws for them.
                this.cols.removeAll(confidentials);
                if (map != null) {
                    for (COLUMN c : confidentials) {
                        map.remove(c);
                    }
                }
            } else { // do not remove the confidential fields, but put them in this special set so we can replace them with special values
                // externalCols keeps only the non-confidential columns; next() still reads the
                // full cols but stores only these for rows of another entity.
                externalCols = this.cols.clone();
                externalCols.removeAll(confidentials);
                externalCols.add(EntityID); // so we know if a user is external
            }
        }
        // next() reads EntityID by name on every row to set the external flag, so it must always
        // be in the SELECT.
        this.cols.add(EntityID); // always need the entity to determine whether the user is external
    }

    final void setColumns(EnumSet<COLUMN> cols, boolean secure) throws SQLException {
        // secure selects the foreign population (confidential columns dropped); otherwise member,
        // which selects everything asked for.
        setColumns(cols, secure ? Population.foreign : Population.member);
    }

	public final boolean next() throws SQLException {
        if (thisRs == null) {
			return false;
		}
        if (!thisRs.next()) {
			return false;
		}

        // A fresh map for each row, so values of the previous row never carry over.
        map = new EnumMap<>(COLUMN.class);
        // i is the JDBC column index and goes up for every column in cols, skipped ones included,
        // so each position stays matched to the SELECT list.
        int i = 1;
        // Example: operator entity 3, row EntityID 5 gives an external row; with externalCols
        // {UserNb, Name, EntityID}, Badge1 is then skipped and left out of the map. A NULL
        // EntityID reads as 0.
        setExternal(thisRs.getInt(EntityID.name()) != operatorEntityId);
        for (COLUMN e : cols) {
			if (isExternal() && externalCols != null && !externalCols.contains(e)) {
                i++;
				continue;
			} else if (e.getSQLType() == Types.TIMESTAMP) {
                map.put(e, thisRs.getTimestamp(i++));
            } else if (e == EntityID) {
                map.put(e, thisRs.getInt(i++)); // need this in the map
            } else if (e == Name) {
                map.put(e, thisRs.getString(i++));
            } else {
                map.put(e, thisRs.getObject(i++));
            }
		}
        return true;
    }

    public final void close() throws SQLException {
        if (thisRs != null) {
            thisRs.close();
        }
    }

    /**
     * A User may have more or less fields readonly, depending on whether it belongs to the Entity of the Operator
     * and on the ownership of its categories.
     */
    public EnumSet<COLUMN> getReadonlys() throws SQLException {
        // Built on the first call only; the field is assigned nowhere else, so later calls return
        // the same set even after next() has moved on. It needs map and cats to be filled.
        if (readonlys == null) {
            if (!isExternal()) {
                // Rows of the operator's side: identity and operator-account columns are never
                // editable here.
                readonlys = EnumSet.of(UserNb, EntityID, OperatorID, Rights, OperLogin, OperEnabled);
                // A non-external row whose userEntityId still differs makes every selected column
                // readonly, and the category checks are skipped.
                if (userEntityId != operatorEntityId) {
                    readonlys.addAll(cols);
					return readonlys;
                }
            } else { // external
                // External rows: everything not shared for writing on this user is readonly,
                // except the Beelock category when that feature is on.
                readonlys = EnumSet.complementOf(GeneralOptions.getSharedWritingUserFields(getUserNb()));
                if (G.O.isBeelockEnabled(operatorEntityId)) {
                    readonlys.remove(BeeLockCategID);
                }
            }

            // Columns without a map entry (not selected, or confidential on an external row) are
            // skipped; being unshared, the confidential ones are readonly already.
            for (COLUMN c : COLUMN.getAuxCategories()) {
                if (!map.containsKey(c)) {
					continue;
				}
                int catId = getInt(c);
                // 0 means no category is set, so there is nothing to protect.
                if (catId == 0) {
					continue;
				} else {
                    // A category counts as own only when it is found in cats and belongs to the
                    // operator's entity; an id missing from cats is treated as foreign.
                    boolean ownCategory = false;
                    for (Category cat : cats) {
                        if (cat.getId() == catId) {
                            ownCategory = operatorEntityId == cat.getEntityId();
                            break;
                        }
                    }
                    if (ownCategory) {
                        continue;
                    }
                    // unknown category or category of another entity
                    if (c == AuxCateg1 || c == AuxCateg2) // date would be visible
                    {
                        // Relies on declaration order AuxCategN, AuxCategFromN, AuxCategToN:
                        // ordinal + 2 of AuxCateg1 is AuxCategTo1, and ordinal + 1 is
                        // AuxCategFrom1.
                        COLUMN colDateTo = COLUMN.values()[c.ordinal() + 2];
                        // With an end date set that is not afterOrEq today (e.g. it ended
                        // yesterday), the category stays editable; with no end date, or one still
                        // running, the category and both of its dates are locked.
                        if (map.containsKey(colDateTo) && getDate(colDateTo) != null && !getDate(colDateTo).afterOrEq(new MeldavexDate())) {
                            continue; //  expired categories can always be removed
                        } else {
                            readonlys.add(c); // disable selecting this category
                            readonlys.add(COLUMN.values()[c.ordinal() + 1]); // disable update on beginvalidity date for that category
                            readonlys.add(colDateTo); // disable update on endvalidity date for that category
                        }
                    } else // not a date category
                    {
                        // Aux categories without dates have no expiry exemption, so a foreign one
                        // is always readonly.
                        readonlys.add(c);
                    }
                }
            }
        }
        return readonlys;
    }

    public int getEntityId() {
        return userEntityId;
    }
    public int getOperatorEntityId() {
        return operatorEntityId;
    }

    public Entity getEntity() {
        return G.getEntity(userEntityId);
    }

    /**
     * Hour and minute patterns; FastDateFormat instances are thread-safe and can be shared as
     * statics.
     */
    static final FastDateFormat FORMAT_HH = FastDateFormat.getInstance("HH");
    static final FastDateFormat FORMAT_MM = FastDateFormat.getInstance("mm");

    public List<Category> getCats() {
        return cats;
    }

    // <editor-fold defaultstate="collapsed" desc="readers">
    public final int getUserNb() {
        return getInt(UserNb);
    }

    public final String getName() {
        return getString(Name);
    }
    
    public String getKeypad() {
        // Zero or negative values show as an empty string; 1234 shows as "1234".
        int k = getInt(Keypad);
        return k>0 ? String.valueOf(k) : "";
    }

    public boolean checkRight(RIGHT r) {
        // The Rights integer is decoded into a RIGHT set on every call.
        EnumSet<RIGHT> rights = RIGHT.get(getInt(Rights));
        return rights.contains(r);
    }

    public boolean isExternal() {
        return external;
    }

    final protected void setExternal(boolean external) {
        this.external = external;
    }

    public String getCatName(COLUMN col) throws SQLException {
        Category cat = getCat(col);
        if (cat == null) {
            return null;
        }
        return cat.getName();
    }

    public Category getCat(COLUMN col) throws SQLException {
        // 0 means no category and gives null; an id not found in cats gives Category.UNDISCLOSED
        // rather than null, so getCatName returns that category's name.
        int fieldValue = getInt(col);
        if (fieldValue == 0) {
            return null;
        }
        for (Category cat : cats) {
            if (fieldValue == cat.getId()) {
                return cat;
            }
        }
        return Category.UNDISCLOSED;
    }

    // </editor-fold>
    public enum UNUSED_COLUMN { // columns which are in table user but which are not (yet?) (been) used
        UserLng, CntUp, CntUpMax, CntDown, UnitsUp, UnitsDown, Visit,
        TmpName, TmpCateg,
        UserPassword,
        CompanyID,
        DinLinkCHK,
        BioQuality1, BioImg1, BioQuality2, BioImg2, BioQuality3, BioImg3, BioTemplate, BioNotUsable,
        SpecialRights, Zone, ZoneTime
    }

    /**
     * Declaration order matters: ordinals set the EnumSet iteration order used for the SELECT and
     * by next(), the EnumSet.range calls below, and the ordinal offsets in getReadonlys.
     */
    public enum COLUMN implements DbColumn {

        /**
         * User Number.
         */
        UserNb(java.sql.Types.INTEGER),
        PhotoFile(java.sql.Types.BLOB),
        Name(java.sql.Types.VARCHAR),

        CardType1(java.sql.Types.TINYINT),
        Badge1(java.sql.Types.VARCHAR),
        TmpBadge1(java.sql.Types.VARCHAR),
        CardType2(java.sql.Types.TINYINT),
        Badge2(java.sql.Types.VARCHAR),
        TmpBadge2(java.sql.Types.VARCHAR),

        BadgeLost(java.sql.Types.TINYINT),

        Keypad(java.sql.Types.INTEGER),
        CategoryNb(java.sql.Types.INTEGER),
        ValidAlways(java.sql.Types.BIT),
        ValidFrom(java.sql.Types.TIMESTAMP),
        ValidTo(java.sql.Types.TIMESTAMP),
        Disabled(java.sql.Types.BIT),
        BeeLockCategID(java.sql.Types.INTEGER),

        AuxCateg1(java.sql.Types.INTEGER),
        AuxCategFrom1(java.sql.Types.TIMESTAMP),
        AuxCategTo1(java.sql.Types.TIMESTAMP),
        AuxCateg2(java.sql.Types.INTEGER),
        AuxCategFrom2(java.sql.Types.TIMESTAMP),
        AuxCategTo2(java.sql.Types.TIMESTAMP),
        AuxCateg3(java.sql.Types.INTEGER),
        AuxCateg4(java.sql.Types.INTEGER),
        AuxCateg5(java.sql.Types.INTEGER),
        AuxCateg6(java.sql.Types.INTEGER),
        AuxCateg7(java.sql.Types.INTEGER),
        AuxCateg8(java.sql.Types.INTEGER),
        AuxCateg9(java.sql.Types.INTEGER),
        AuxCateg10(java.sql.Types.INTEGER),
        AuxCateg11(java.sql.Types.INTEGER),
        AuxCateg12(java.sql.Types.INTEGER),

        Free1(java.sql.Types.VARCHAR),
        Free2(java.sql.Types.VARCHAR),
        Free3(java.sql.Types.VARCHAR),
        Free4(java.sql.Types.VARCHAR),
        Free5(java.sql.Types.VARCHAR),
        Free6(java.sql.Types.VARCHAR),
        Free7(java.sql.Types.VARCHAR),
        Free8(java.sql.Types.VARCHAR),
        Free9(java.sql.Types.VARCHAR),
        Free10(java.sql.Types.VARCHAR),
        Free11(java.sql.Types.VARCHAR),
        Free12(java.sql.Types.VARCHAR),
        Free13(java.sql.Types.VARCHAR),
        Free14(java.sql.Types.VARCHAR),
        Free15(java.sql.Types.VARCHAR),
        Free16(java.sql.Types.VARCHAR),
        Free17(java.sql.Types.VARCHAR),
        Free18(java.sql.Types.VARCHAR),
        Free19(java.sql.Types.VARCHAR),
        Free20(java.sql.Types.VARCHAR),

        PhotoDate(java.sql.Types.TIMESTAMP),

        EntityID(java.sql.Types.INTEGER),
        CompanyID(java.sql.Types.INTEGER),
        OperatorID(java.sql.Types.INTEGER),
        OperLogin(java.sql.Types.VARCHAR),
        OperEnabled(java.sql.Types.BIT),
        Rights(java.sql.Types.INTEGER),
        DinLinkID(java.sql.Types.INTEGER),
        Plate(java.sql.Types.VARCHAR);

        // <editor-fold defaultstate="collapsed" desc="Includes">
        public static final EnumSet<COLUMN> getTabGeneral() {
            // EntityID appears on the general tab only in multi-entity mode, and DinLinkID only
            // when Dinlink is enabled.
            if ( G.isModeMultiEntity() ) {
                if (G.O.isDinlink()) {
                    return EnumSet.of(UserNb, PhotoFile, Name, EntityID, Free1, Free2, Free3, Free4, DinLinkID);
                } else {
                    return EnumSet.of(UserNb, PhotoFile, Name, EntityID, Free1, Free2, Free3, Free4);
                }
            }
            else {
                if (G.O.isDinlink()) {
                    return EnumSet.of(UserNb, PhotoFile, Name, Free1, Free2, Free3, Free4, DinLinkID);
                } else {
                    return EnumSet.of(UserNb, PhotoFile, Name, Free1, Free2, Free3, Free4);
                }
            }
        }

        public static EnumSet<COLUMN> getTabValidity() {
            return EnumSet.of(ValidAlways, ValidFrom, ValidTo, Disabled);
        }

        public static EnumSet<COLUMN> getTabCode() {
            return EnumSet.of(CardType1, Badge1, TmpBadge1, CardType2, Badge2, TmpBadge2, BadgeLost, Keypad, Plate);
        }

        public static EnumSet<COLUMN> getBlurredFields() {
            return EnumSet.of(Badge1, TmpBadge1, Badge2, TmpBadge2, Keypad);
        }

        public static EnumSet<COLUMN> getTabCategory() {
            EnumSet<COLUMN> es = EnumSet.range(AuxCateg1, AuxCateg12); // hele range zetten kan want enum is ''ordered''
            es.add(CategoryNb);
            es.add(BeeLockCategID);
            return es;
        }

        public static EnumSet<COLUMN> getTabInfo() {
            // Free1 to Free4 sit on the general tab, so the info tab holds the remaining sixteen.
            return EnumSet.range(Free5, Free20);
        }
        
        public static EnumSet<COLUMN> getAllKindCategories() {
            // This set includes both CategoryNb and BeeLockCategID; getCategories leaves out
            // BeeLockCategID, and getAuxCategories leaves out both.
            return EnumSet.of(CategoryNb, BeeLockCategID, AuxCateg1, AuxCateg2, AuxCateg3, AuxCateg4, AuxCateg5, AuxCateg6, AuxCateg7, AuxCateg8, AuxCateg9, AuxCateg10, AuxCateg11, AuxCateg12);
        }

        public static EnumSet<COLUMN> getAuxCategories() {
            return EnumSet.of(AuxCateg1, AuxCateg2, AuxCateg3, AuxCateg4, AuxCateg5, AuxCateg6, AuxCateg7, AuxCateg8, AuxCateg9, AuxCateg10, AuxCateg11, AuxCateg12);
        }

        public static EnumSet<COLUMN> getCategories() {
            return EnumSet.of(CategoryNb, AuxCateg1, AuxCateg2, AuxCateg3, AuxCateg4, AuxCateg5, AuxCateg6, AuxCateg7, AuxCateg8, AuxCateg9, AuxCateg10, AuxCateg11, AuxCateg12);
        }

        public static EnumSet<COLUMN> getFreeFields() {
            return EnumSet.range(Free1, Free20);
        }

        public static COLUMN getFreeField(int number) {
            // Linear search by subset index: 7 gives Free7, while 0 or 21 throws.
            for (COLUMN c : getFreeFields()) {
                if (c.getSubsetIndex() == number) {
                    return c;
                }
            }
            throw new IndexOutOfBoundsException("There is no FreeField Nr."+number);
        }

        // </editor-fold>

        public enum SUBSET {

            AuxCategFrom, AuxCategTo, AuxCateg,
            CardType, Badge, TmpBadge, Free;

            String getTitle(Language lng, int number) {
                // From and To titles carry no number; Badge uses the key "Badge_code"; the others
                // are translated name plus index, e.g. Free3 gives the translation of "Free"
                // followed by " 3".
                String prefix = name();
                if (this == AuxCategFrom) {
					return lng.get("from");
				}
                if (this == AuxCategTo) {
					return lng.get("to");
				}
                if (this == Badge) {
					prefix = "Badge_code";
				}
				return lng.get(prefix) + " " + number;
            }

            String getShortTitle(Language lng, int number) {
                String prefix = name();
                if (this == Badge) {
					prefix = "Badge_code";
				}
				// Returns null when "<prefix>.short" has no translation, so callers must handle a
				// missing short title.
				final String shortName = lng.getIfTranslated(prefix + ".short");
				if (shortName == null) {
					return null;
				}
                return shortName + " " + number;
            }

            public EnumSet<COLUMN> getColumns() {
                // Scans every COLUMN, e.g. Free gives Free1 to Free20 and AuxCategFrom gives
                // AuxCategFrom1 and AuxCategFrom2.
                EnumSet<COLUMN> cols = EnumSet.noneOf(COLUMN.class);
                for (COLUMN c : COLUMN.values()) {
                    if (c.isSubset(this)) {
                        cols.add(c);
                    }
                }
                return cols;
            }
        }
        /**
         * Filled by the constructor; columns without a subset keep null and index 0.
         */
        SUBSET subset = null;
        int subsetIndex = 0;
        final int sqlType;

        private COLUMN(int sqlType) {
            this.sqlType = sqlType;
            // A column joins the first subset whose name is a prefix and whose remaining text
            // parses as a number: AuxCategTo2 gives AuxCategTo with index 2, AuxCateg10 gives
            // index 10, and BadgeLost matches Badge but "Lost" fails to parse, so it gets no
            // subset.
            for (SUBSET subsetType : SUBSET.values()) {
                if (name().startsWith(subsetType.name())) {
                    try {
                        subsetIndex = Integer.parseInt(name().substring(subsetType.name().length()));
                        subset = subsetType;
                        break;
                    } catch (NumberFormatException ex) {
                    }
                }
            }
        }

        @Override
        public int getSQLType() {
            return sqlType;
        }

        @Override
        public String getFqn() {
            // The operator columns come from the Operators and W_Operator tables; every other
            // column is qualified with Users.
            if (this.equals(OperatorID)) {
				return "Operators.ID";
			} else if (this.equals(Rights)) {
				return "W_Operator.Rights";
			} else if (this.equals(OperLogin)) {
				return "Operators.OperLogin";
			}
			return (this.equals(OperEnabled) ? "Operators.DinsideRight" : "Users." + name());
        }

        @Override
        public String toString() {
            return name();
        }

        public static COLUMN valueOfFqn(String name) {
            // "Users.Badge1" gives Badge1, "W_Operator.Rights" gives Rights and a bare "Name"
            // gives Name; any other qualified name, such as "Operators.ID", throws
            // IllegalArgumentException, and so does valueOf for an unknown name.
            if (name.startsWith("Users.")) {
				return valueOf(name.substring(6));
			} else if (name.equals(Rights.getFqn())) {
				return Rights;
			}
			if (name.indexOf('.') < 0) {
				return valueOf(name);
			} else {
				throw new IllegalArgumentException();
			}
        }

        /*
         * Returns effective title of the COLUMN, resolved from the language.
         */
        public String getTitle(Language lng) {
            // Subset columns use the subset title; Rights uses the key "Rights"; the listed
            // columns return their raw FQN untranslated; all others use their FQN, e.g.
            // "Users.Name", as the language key.
            if (subset != null) { // subset header
                return subset.getTitle(lng, subsetIndex);
            } else if (this == Rights) {
                return lng.get("Rights");
            } else if (EnumSet.of(PhotoDate, CompanyID, TmpBadge1, TmpBadge2, OperatorID).contains(this)) {
                return getFqn();
            } else {
                return lng.get(getFqn());
            }
        }

        @Override
        public String getTitle() {
            // Uses a default Language instance, so the result depends on that instance's locale.
            return getTitle(new Language());
        }

        /*
         * Returns effective short title of the COLUMN, resolved from the language.
         */
        public String getShortTitle(Language lng) {
            if (subset != null) { // subset header
                return subset.getShortTitle(lng, subsetIndex);
            } else if (EnumSet.of(PhotoDate, CompanyID, TmpBadge1, TmpBadge2, OperatorID).contains(this)) {
                return null;
            } else {
                String keyShort = getFqn() + ".short";
                return lng.getIfTranslated(keyShort); //if not translated, returns null atomatically
            }
        }

        public int getSubsetIndex() {
            return subsetIndex;
        }

        public boolean isSubset(SUBSET subset) {
            return this.subset == subset;
        }

        public boolean isDateableCateg() {
            return this == AuxCateg1 || this == AuxCateg2;
        }

        COLUMN getAuxCategFrom() {
            // Only the two dated aux categories have From and To columns; every other column gets
            // null.
            switch (this) {
                case AuxCateg1:
                    return AuxCategFrom1;
                case AuxCateg2:
                    return AuxCategFrom2;
            }
            return null;
        }

        COLUMN getAuxCategTo() {
            switch (this) {
                case AuxCateg1:
                    return AuxCategTo1;
                case AuxCateg2:
                    return AuxCategTo2;
            }
            return null;
        }
    }

    public String getColumnTitle(COLUMN c, Language lng) {
        // A free field with a matching label shows the label's name instead of the translated
        // column title.
        Label l = getFreeFieldLabel(c);
        if (l != null) {
            return l.getName();
        }
        return c.getTitle(lng);
    }

    public Label getFreeFieldLabel(COLUMN c) {
        // Matches the label number to the free field's index, e.g. label 5 for Free5; columns that
        // are not free fields always give null.
        if (c.isSubset(SUBSET.Free)) {
            for (Label l : labels) {
                if (l.getNumber() == c.getSubsetIndex()) {
                    return l;
                }
            }
        }
        return null;
    }

    public boolean setRights(Connection con, String[] values, Language lng) throws SQLException {
        // Without both columns in the SELECT, nothing is changed and false is returned.
        if (!cols.containsAll(EnumSet.of(Rights, OperatorID))) {
            return false; // no Rights/OperatorID in this RecordSet
        }
        int operatorId = getInt(OperatorID);
        int dwRights = 0;

        if (values != null) {
            // Each entry is either "clearpw", which clears the password at once whatever happens
            // next, or a bit value OR-ed into the mask; e.g. {"1", "4", "clearpw"} gives rights 5
            // plus a cleared password.
            for (String s : values) {
                if (s.equals("clearpw")) {
                    Operator.clearPassword(con, operatorId);
                } else {
                    dwRights |= StringHelper.parseInt(s, 0);
                }
            }
        }

        // Unchanged rights write nothing (apart from any password clear) and return false.
        if (dwRights == getInt(Rights)) {
            return false;
        }
        // An empty mask removes the operator from this entity only; on success the login is
        // blanked in the map and true is returned.
        if (dwRights == 0) { // this is to remove operator
            if (Operator.deleteFromEntity(con, operatorId, operatorEntityId)) {
                setObject(OperLogin, "");
                return true;
            }
            return false;
        }

        // delete, update or insert into operators table and/or W_operators
        boolean operLoginCreated = false;
        PreparedStatement stmt = null;
        ConLogger logger = new ConLogger();
        try {
            if (operatorId == 0) { // now add new Operator
                /* Automatically determine OperLogin
                 - split of in woords delimited by space
                 - if only one word exists we take that word
                 - if more than one word exists we take the initials unless the first word is longer than three characters
                 if the login already exists we try with incremental numbers
                 */
                String[] nameWords = getName().trim().split("\\s+");
                StringBuilder sbLogin = new StringBuilder();
                if (nameWords.length == 0) { // should never happen
                    sbLogin.append(getName().trim());
                }
                if (nameWords.length == 1) {
                    sbLogin.append(nameWords[0]);
                } else if (nameWords[0].length() > 3) {
                    sbLogin.append(nameWords[0]);
                } else {
                    for (String s : nameWords) {
                        sbLogin.append(s.charAt(0));
                    }
                }
                // Examples: "Jan de Vries" gives "JDV" (the first word has three letters or
                // fewer), "Alexander Smith" gives "ALEXANDER", and "Bob" gives "BOB".
                String login = sbLogin.toString().toUpperCase();
                stmt = con.prepareStatement("SELECT COUNT(*) FROM Operators WHERE OperLogin=?");
                // Counts existing logins: if "JDV" is taken it tries "JDV2", then "JDV3", and so
                // on; setting i to -1 ends the loop at the first free name.
                for (int i = 2; i > 0; i++) {
                    stmt.setString(1, login);
                    try (ResultSet rs = stmt.executeQuery()) {
                        if (rs.next() && rs.getInt(1) > 0) {
							login = sbLogin.toString().toUpperCase() + i;
						} else {
							i = -1; // stop the loop
						}
                    }
                }
                stmt.close();

                // The Operators row is created with Rights 0 and fixed defaults; the real rights
                // go to W_Operator below, and the language comes from the caller's locale.
                stmt = con.prepareStatement("INSERT INTO Operators (UserNb, OperLogin, Rights, Name, OperLng, AutoLogoffTime," + "DefUserValidity, DinsideRight) VALUES (?,?,0,?,?,15,0,1)");
                stmt.setInt(1, getUserNb());
                stmt.setString(2, login);
                stmt.setString(3, getName());
                stmt.setInt(4, DBM_LNG.getDbmValue(lng.getLocale()));
                stmt.executeUpdate();
                stmt.close();

                // The new id is read back, its row is logged as an insert, and OperatorID and
                // OperLogin are stored through setObject, which also marks them modified.
                operatorId = con.getInsertedID("Operators");
                logger.setQuery("SELECT ID, UserNb, OperLogin, Name, Rights FROM Operators WHERE ID=" + operatorId, "Operators");
                logger.setInsertMode(true);
                logger.checkAfterUpdate(con);

                setObject(OperatorID, operatorId);
                setObject(OperLogin, login);
                stmt.close();

                operLoginCreated = true;
            }
            // A NULL Rights value means this operator has no W_Operator row for the entity yet; an
            // entity id of 0 or less is stored as NULL.
            if (isNull(Rights)) {  // insert into W_operator
                stmt = con.prepareStatement("INSERT INTO W_Operator (EntityID,OperatorID, Rights) VALUES (?,?,?)");
                if (operatorEntityId > 0) {
                    stmt.setInt(1, operatorEntityId);
                } else {
                    stmt.setNull(1, Types.INTEGER);
                }
                stmt.setInt(2, operatorId);
                stmt.setInt(3, dwRights);
                stmt.executeUpdate();
                stmt.close();
                ConLogger.write(con, "W_Operator", con.getInsertedID("W_Operator"), ConLogger.SQL_INSERT, "OperatorID=" + operatorId + ",Rights=" + dwRights);
            } else {
                // COALESCE(EntityID,0) lets an operator entity of 0 match the NULL EntityID that
                // the insert branch stores; the row is logged before and after the update.
                logger.setQuery("SELECT ID, Rights FROM W_Operator WHERE OperatorID=" + operatorId + " AND COALESCE(EntityID,0)=" + operatorEntityId, "W_Operator");
                logger.checkBeforeUpdate();
                stmt = con.prepareStatement("UPDATE W_Operator SET Rights=? WHERE COALESCE(EntityID,0)=? AND OperatorID=?");
                stmt.setInt(1, dwRights);
                stmt.setInt(2, operatorEntityId);
                stmt.setInt(3, operatorId);
                stmt.executeUpdate();
                stmt.close();
                logger.checkAfterUpdate(con);
            }
            // The return value is true only when a new login was created, not when only rights
            // changed.
            setObject(Rights, dwRights);
        } finally {
            if (stmt != null) {
                stmt.close();
            }
            // Runs on success and on failure, so the statement and logger are always released.
            logger.release();
        }
        return operLoginCreated;
    }

    public boolean isPhoto() {
        // Uses PhotoDate because setColumns never selects the photo blob.
        return map.get(PhotoDate) != null;
    }

    public boolean isDinlink() {
        return map.get(DinLinkID) != null;
    }

    public EnumMap<COLUMN, Object> getMap() {
        // Shallow copy: the caller can change the map but shares its value objects, e.g.
        // Timestamps.
        return map.clone();
    }

    public static int getEntityId(int userNb) throws SQLException {
        Connection con = G.getDB6000().getConnection("RsUser/");
        try ( Statement stmt = con.createStatement()) {
            // Returns -1 when no user has this number; the connection is released in every case.
            try ( ResultSet rs = stmt.executeQuery("SELECT EntityID FROM Users WHERE UserNb = " + userNb)) {
                if (rs.next()) {
					return rs.getInt(1);
				} else {
					return -1; // no such user
				}
            }
        } finally {
            con.release();
        }
    }

    protected void update(Connection con, boolean loadCtrl, Entity migrateToEntity) throws SQLException, Comm6000Exception {
        // null means setObject has not been called since the last update or since creation.
        if (modifieds == null) {
			return; // no changes made since creation/last update
		}

        StringBuilder sb = new StringBuilder("UPDATE Users SET ");
        // For a migration EntityID is removed from the cached readonly set, the target entity is
        // set, CategoryNb is cleared and the row is treated as external from now on.
        EnumSet<COLUMN> _readOnlys = getReadonlys();
        if (migrateToEntity != null) {
            _readOnlys.remove(COLUMN.EntityID);
            setObject(COLUMN.EntityID, migrateToEntity.getId());
            setObject(COLUMN.CategoryNb, null);
            setExternal(true);
        }
        // Changes to readonly columns are dropped without an error, so a caller cannot tell that
        // they were ignored.
        modifieds.removeAll(_readOnlys);
        if (modifieds.isEmpty()) {
			return;
		}

        // This runs after the readonly filter, so the forced EntityID is written even though
        // EntityID is normally readonly for such rows.
        if (!isExternal() && operatorEntityId > 0) {
            setObject(EntityID, operatorEntityId);
            userEntityId = operatorEntityId; // automatically migrate!
        }

        for (COLUMN c : modifieds) {
            // Null values become a literal NULL instead of a placeholder, so only non-null values
            // are bound, e.g. {Name="X", Badge1=null, Plate="AB"} gives
            // "Name=?,Badge1=NULL,Plate=?" with X bound to 1 and AB to 2.
            Object value = map.get(c);
            if (value != null) {
                sb.append(c.name()).append("=?,");
            } else {
                sb.append(c.name()).append("=NULL,");
            }
        }

        // Removes the trailing comma after the last assignment.
        sb.setLength(sb.length() - 1);
        if (modifieds.isEmpty()) {
			return;
		}
        sb.append(" WHERE UserNb = ").append(getUserNb());
        try (PreparedStatement pstmt = con.prepareStatement(sb.toString())) {
            int i = 1;
            // Walks the same EnumSet order as the SQL builder and skips nulls in the same way, so
            // the placeholder indices line up.
            for (COLUMN c : modifieds) {
                Object o = map.get(c);
                if (o != null) {
					pstmt.setObject(i++, o, c.getSQLType());
				}
            }

            ConLogger logger = null;
            try {
                logger = new ConLogger();
                // The photo blob is replaced by the constant 1 so the change log does not copy the
                // image.
                String loggerFieldsQuery = SqlFormat.listFqns(modifieds).replace("Users.PhotoFile", "1");
                logger.setQuery("SELECT UserNb, " + loggerFieldsQuery + " FROM Users "
                        + "WHERE UserNb = " + getUserNb() + " ORDER BY UserNb", "Users");
                logger.checkBeforeUpdate();
                // The after-image is logged only when a row was actually updated.
                if (pstmt.executeUpdate() > 0) {
                    pstmt.close();
                    logger.checkAfterUpdate(con);
                }
                pstmt.close();

                if (loadCtrl) {
                    // A change of Name sends DTS_ALL; any other change sends only DTS_USER.
                    G.getServer6000().sendUser(con, getUserNb(), modifieds.contains(Name) ? Server6000.DTS_ALL : Server6000.DTS_USER, getName());
                }
            } finally {
                // Pending changes are discarded even when the update or the send fails.
                modifieds = null;
                if (logger != null) {
                    logger.release();
                }
            }
        }
    }

    public void updateNoLoad(Connection con) throws SQLException {
        try {
            // loadCtrl is false, so nothing is sent, and any Comm6000Exception is dropped.
            update(con, false, null);
        } // nothing is sent to the controllers here
        catch (Comm6000Exception e) {
        }
    }

    public void deleteNoLoad(Connection con) throws SQLException, Comm6000Exception {
        final boolean bWasAutoCommit = con.getAutoCommit();
        try {
            // Builds the readonly set from the current categories before they are blanked, so
            // category ownership is judged on the real values.
            getReadonlys();
            // Blanking and operator removal run in one transaction; the finally block rolls it back
            // when it was started here and did not end.
            con.setAutoCommit(false);
            // Readonly columns among these changes are dropped later by update.
            setObject(Disabled, 0);
            setObject(Name, null);
            setObject(PhotoFile, null);
            setObject(PhotoDate, null);
            setObject(Badge1, null);
            setObject(Badge2, null);
            setObject(CardType1, READER.LB_TYPE_MIFARE.getDbValue());
            setObject(CardType2, READER.LB_TYPE_MIFARE.getDbValue());
            setObject(BadgeLost, 0);
            setObject(TmpBadge1, null);
            setObject(TmpBadge2, null);
            setObject(Keypad, 0);
            setObject(Plate, null);
            for (COLUMN c : COLUMN.SUBSET.Free.getColumns()) {
                setObject(c, null);
            }
            for (COLUMN c : COLUMN.getAllKindCategories()) {
                setObject(c, null);
            }
            // Category and validity dates are reset to start now and end at the fixed end date set
            // below.
            MeldavexDate cal = new MeldavexDate();
            Timestamp from = new Timestamp(cal.getTimeInMillis());
            cal.set(2050, Calendar.DECEMBER, 31);
            Timestamp to = new Timestamp(cal.getTimeInMillis());
            for (COLUMN c : COLUMN.SUBSET.AuxCategFrom.getColumns()) {
                setObject(c, from);
            }
            for (COLUMN c : COLUMN.SUBSET.AuxCategTo.getColumns()) {
                setObject(c, to);
            }
            setObject(ValidFrom, from);
            setObject(ValidTo, to);
            updateNoLoad(con);
            // Runs after the update; the OperatorID that it clears in the map is not part of the
            // write that has already happened.
            deleteOperator(con);

            // Restoring auto-commit commits the transaction started here; a caller's own
            // transaction stays open for the caller to end.
            con.setAutoCommit(bWasAutoCommit);
        } finally {
            // Runs only when this method turned auto-commit off and did not restore it, i.e. after
            // an exception, so that work is rolled back.
            if (bWasAutoCommit && !con.getAutoCommit()) {
                con.rollback();
                con.setAutoCommit(bWasAutoCommit);
            }
        }
    }

    void deleteOperator(Connection con) throws SQLException {
        // Nothing happens when the user has no operator account, i.e. the id is 0 or less.
        int operatorId = getInt(OperatorID);
        if (operatorId > 0) {
            // For an external row only the link to the operator's entity is removed; otherwise the
            // operator is deleted entirely. OperatorID is then cleared only in the map.
            if (isExternal()) {
                Operator.deleteFromEntity(con, operatorId, operatorEntityId);
            } else {
                Operator.delete(con, operatorId);
            }
            setObject(OperatorID, null);
        }
    }

    public void deleteAndLoad(Connection con) throws SQLException, Comm6000Exception {
        // External rows, and rows the server did not delete, are blanked locally; external ones
        // are then resent to the controllers. Otherwise the server deleted the user, so only the
        // log entry and the operator removal remain.
        if (isExternal() || ! G.getServer6000().deleteUser(con, getUserNb())) {
            deleteNoLoad(con);
            if (isExternal()) {
                G.getServer6000().sendUser(con, getUserNb(), Server6000.DTS_USER, getName());
            }
        } else {
            ConLogger.write(con, "Users", getUserNb(), ConLogger.SQL_DELETE, "INFO Operator [DINSIDE]");
            deleteOperator(con);
        }
    }
}
