/*
 * Serves the per-entity REST endpoints of the web API: user column lists, categories, weeks,
 * timezones, holiday calendars, free-field labels, elevators, planning events, and the admin
 * operations on entities and their doors. Nearly every handler follows one sequence: it checks a
 * right with loggedUser.checkRight (VIEW for reads, PROG for most writes, UNLOCK for planning) or
 * isAdminDbm for the admin routes, opens a connection named after the logged user, loads the
 * record, and confirms the record belongs to the entity in the path. Only then does it delegate to
 * the data class, and it releases the connection in a finally block. Records owned by another
 * entity are reported as not found or denied, so the entity in the path scopes every lookup.
 */
package be.meldavex.dbw6000.rest;

import be.meldavex.dbw6000.app.LoggedUser;
import be.meldavex.dbw6000.app.RIGHT;
import be.meldavex.dbw6000.app.RsPlanning;
import be.meldavex.dbw6000.data.Category;
import be.meldavex.dbw6000.data.Door;
import be.meldavex.dbw6000.data.Elevator;
import be.meldavex.dbw6000.data.Entity;
import be.meldavex.dbw6000.data.Floor;
import be.meldavex.dbw6000.data.G;
import be.meldavex.dbw6000.data.GeneralOptions;
import be.meldavex.dbw6000.data.Holiday;
import be.meldavex.dbw6000.data.Label;
import be.meldavex.dbw6000.data.Timezone;
import be.meldavex.dbw6000.data.Week;
import be.meldavex.dbw6000.json.AlertMessage;
import be.meldavex.dbw6000.json.JsonElevator;
import be.meldavex.dbw6000.json.JsonFreefield;
import be.meldavex.dbw6000.json.JsonNameId;
import be.meldavex.dbw6000.json.JsonPlanningEvent;
import be.meldavex.dbw6000.json.JsonTimezone;
import be.meldavex.dbw6000.json.JsonUserColumn;
import be.meldavex.dbw6000.json.JsonUserColumnsGroup;
import be.meldavex.dbw6000.json.JsonWeek;
import be.meldavex.dbw6000.user.RsUser;
import be.meldavex.dbw6000.utils.Arrays;
import be.meldavex.dbw6000.utils.Connection;
import be.meldavex.dbw6000.utils.MeldavexException;
import be.meldavex.dbw6000.utils.Language;
import be.meldavex.dbw6000.utils.TR;

import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.joda.time.LocalDate;
import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.bind.annotation.SessionAttribute;

/**
 * In most handlers the connection variable starts as null and is released in finally only if it
 * was assigned. A failure before or inside getConnection therefore never triggers a release call
 * on a connection that was never obtained.
 */
@RestController
public class ServiceEntity extends AbstractRestController {

    /**
     * Columns of the users visible for the logged user.
     *
     * @param bygroup    …Generate groups of tabs
     * @param labelised  …Avoid free fields without label
     * @param dirty      …Reduce to only fields with data
     * @param details    …Show columns with details for generic editions forms
     * @param usernb     …the userNbr to know if we find the field dinlink (Usefull only with details)
     * @param editMode   …for an external entity, also show the auxiliary categories
     */
    @GetMapping(path = "entity/{entityId}/userscolumns", produces = "application/json;charset=UTF-8")
    public List<? extends Object> getListUsersColumns(@SessionAttribute LoggedUser loggedUser,
                                                      @PathVariable int entityId,
                                                      @RequestParam(required = false) String bygroup,
                                                      @RequestParam(required = false) String labelised,
                                                      @RequestParam(required = false) String dirty,
                                                      @RequestParam(required = false) String details,
                                                      @RequestParam(required = false, defaultValue = "0") int usernb,
                                                      @RequestParam(required = false) boolean editMode)
            throws IOException, SQLException, MeldavexException {
        // Stays null when the method returns early for an unknown entity, so the finally block
        // skips the release.
        Connection con = null;
        try {
            // An unknown entity id yields an empty list, not an error. This check happens before
            // any connection is opened.
            Entity entityFrom = G.getEntity(entityId);
            if (entityFrom == null) {
                return new ArrayList<>(0);
            }
            con = G.getDB6000().getConnection(loggedUser.getName());

            // An entity other than the session's current entity is treated as external, and that
            // choice selects the base set of columns below.
            boolean isExternal = loggedUser.getCurEntityId() != entityId;

            // Get Visibles fields
            EnumSet<RsUser.COLUMN> visibles;
            // External entities start from the disclosable fields only. In edit mode this is the
            // global disclosable set, widened by EnumSet.range, which includes both ends and so
            // adds AuxCateg1 through AuxCateg12.
            if (isExternal) {
                if (editMode) {
                    visibles = GeneralOptions.getDisclosableUserFields();
                    visibles.addAll(EnumSet.range(RsUser.COLUMN.AuxCateg1, RsUser.COLUMN.AuxCateg12));
                } else {
                    // Outside edit mode the disclosable set is taken for this particular entity
                    // rather than the global one.
                    visibles = GeneralOptions.getDisclosableUserFields(entityId);
                }
                // BeeLockCategID is added to the external set only when it is enabled for the
                // requested entity.
                if (G.O.isBeelockEnabled(entityId)) {
                    visibles.add(RsUser.COLUMN.BeeLockCategID);
                }
            } else {
                // The session's own entity starts from every column, and the later steps only
                // remove columns from it.
                visibles = EnumSet.allOf(RsUser.COLUMN.class);
                // BeeLockCategID is dropped only in multi-entity mode when it is neither enabled
                // for this entity nor public. In single-entity mode the column always stays.
                if (G.isModeMultiEntity()
                        && !G.O.isBeelockEnabled(entityId)
                        && !G.O.isBeelockPublic()) {
                    visibles.remove(RsUser.COLUMN.BeeLockCategID);
                }
            }

            // Remove free fields without label (not the ones with value, for this case add a parameter "dirty")
            if (labelised != null) {
                // This starts from every free-field column and subtracts those that have a label
                // in this entity, so only the unlabelled ones remain. For example, if labels exist
                // for free fields 1 and 3, every other free column lands in anonymousFrees and is
                // removed from visibles.
                EnumSet<RsUser.COLUMN> anonymousFrees = RsUser.COLUMN.getFreeFields();
                anonymousFrees.removeAll(Label.getFreeFields(entityFrom.getLabels()));
                visibles.removeAll(anonymousFrees);
            }

            // Remove rights for normal account
            if (!loggedUser.isManager()) {
                // Non-managers lose the three rights-related columns whatever the other flags say.
                // This runs before the dirty step, which re-adds only the global disclosable
                // fields.
                visibles.remove(RsUser.COLUMN.Rights);
                visibles.remove(RsUser.COLUMN.OperatorID);
                visibles.remove(RsUser.COLUMN.OperEnabled);
            }

            // Remove unused fields
            if (dirty != null && !isExternal) {
                // The global disclosable fields are taken out before getDirtyFields runs and added
                // back afterwards. As a result they are always kept, even when no user has data in
                // them, while every other column survives only if getDirtyFields returns it.
                EnumSet<RsUser.COLUMN> globalFields = G.O.getDisclosableUserFields();
                visibles.removeAll(globalFields);
                visibles = entityFrom.getDirtyFields(con, visibles);
                visibles.addAll(globalFields);
            }

            // The final column set is turned into JSON columns here. The detail and grouping steps
            // below modify this list or regroup it, rather than the EnumSet.
            List<JsonUserColumn> visibleJucs = JsonUserColumn.getList(entityFrom, visibles);

            // add details for edit form
            if (details != null) {
                // A free column is matched to its label by comparing the label number with the
                // column's subset index. Each free column scans the whole label list, and a match
                // can add a select list of options, a required flag, or both.
                final List<Label> labels = entityFrom.getLabels();
                // The empty-named group is used only to pick the free-field columns out of
                // visibleJucs. It is never returned.
                final JsonUserColumnsGroup frees = new JsonUserColumnsGroup("", visibleJucs, RsUser.COLUMN.getFreeFields());
                for (JsonUserColumn juc : frees.getColumns()) {
                    for (Label l : labels) {
                        if (l.getNumber() == juc.getCol(null).getSubsetIndex()) {
                            if (l.getOptions() != null) {
                                juc.putDetail("select", l.getOptions());
                            }
                            if (l.isMandatory()) {
                                juc.putDetail("required", true);
                            }
                        }
                    }
                }
                // The dinlink markers are added only when isDinlink accepts usernb. The parameter
                // defaults to 0 when it is absent.
                if (G.O.isDinlink(usernb)) {
                    final EnumSet<RsUser.COLUMN> cols = G.O.getDinlink().getColumns();
                    for (JsonUserColumn juc : visibleJucs) {
                        // This marks any visible column contained in the dinlink column set, not
                        // only free fields.
                        if (cols.contains(juc.getCol(null))) {
                            juc.putDetail("dinlink", true);
                        }
                    }
                }
            }

            // group fields by category
            if (bygroup != null) {
                // The capacity of 6 covers the five fixed tabs plus the optional Rights tab for
                // managers.
                final List<JsonUserColumnsGroup> colgroups = new ArrayList<>(6);
                colgroups.add(new JsonUserColumnsGroup("general", visibleJucs, RsUser.COLUMN.getTabGeneral()));
                colgroups.add(new JsonUserColumnsGroup("informations", visibleJucs, RsUser.COLUMN.getTabInfo()));
                colgroups.add(new JsonUserColumnsGroup("categories", visibleJucs, RsUser.COLUMN.getTabCategory()));
                colgroups.add(new JsonUserColumnsGroup("validity", visibleJucs, RsUser.COLUMN.getTabValidity()));
                colgroups.add(new JsonUserColumnsGroup("identifiers", visibleJucs, RsUser.COLUMN.getTabCode()));
                // The Rights tab holds Rights and OperLogin and is built only for managers. For
                // other users Rights was already removed from visibles.
                if (loggedUser.isManager()) {
                    colgroups.add(new JsonUserColumnsGroup("Rights", visibleJucs, EnumSet.of(RsUser.COLUMN.Rights, RsUser.COLUMN.OperLogin)));
                }
                // With bygroup the response is a list of groups instead of a flat list of columns,
                // which is why the return type is a wildcard list.
                return colgroups;
            }
            return visibleJucs;
        } finally {
            // con is null only when the method returned for an unknown entity before the
            // connection was opened.
            if (con != null) {
                con.release();
            }
        }
    }

    ////////////////
    /// CATEGORY ///
    ////////////////
    @GetMapping(path = "entity/{entityId}/categories", produces = "application/json;charset=UTF-8")
    public List<Category> getCategories(@SessionAttribute LoggedUser loggedUser,
                                        @PathVariable int entityId,
                                        @RequestParam(required = false) String dirty,
                                        @RequestParam(required = false) String full) throws SQLException, MeldavexException {
        // Each handler creates its own Language to translate its error and success messages.
        final Language i18n = new Language();
        // Reading categories needs VIEW on the path entity. Without it the request fails before a
        // connection is opened.
        if (!loggedUser.checkRight(entityId, RIGHT.VIEW)) {
            throw new MeldavexException(i18n.tr(TR.Daw_right_denied));
        }

        Connection con = null;
        try {
            con = G.getDB6000().getConnection(loggedUser.getName());
            List<Category> cats = null;
            if (loggedUser.checkRight(entityId, RIGHT.VIEW)) {
                // Whenever the full parameter is present, whatever its value, every Category
                // column is requested. When it is absent, null is passed and
                // Category.getCategories chooses the column set.
                cats = Category.getCategories(con, entityId, full == null ? null : EnumSet.allOf(Category.COLUMN.class));
            }
            return cats;
        } finally {
            if (con != null) {
                con.release();
            }
        }
    }

    /**
     * Category creation needs PROG on the path entity.
     */
    @PostMapping(path = "entity/{entityId}/category", produces = "application/json;charset=UTF-8")
    @ResponseStatus(HttpStatus.CREATED)
    public AlertMessage createCategory(HttpServletRequest request, @SessionAttribute LoggedUser loggedUser, @PathVariable int entityId)
            throws SQLException, MeldavexException {
        final Language i18n = new Language();
        // Denial happens before a connection is taken, so con stays null and nothing is released.
        if (!loggedUser.checkRight(entityId, RIGHT.PROG)) {
            throw new MeldavexException(i18n.tr(TR.Daw_right_denied));
        }

        Connection con = null;
        try {
            con = G.getDB6000().getConnection(loggedUser.getName());
            // The new category's values are read by Category.insert straight from the raw request
            // parameters. No JSON body is bound for this route.
            Category.insert(con, request, entityId);
            // The message key is passed as a literal string instead of a translation constant.
            return new AlertMessage(i18n.tr("Row_inserted"), AlertMessage.TYPE.SUCCESS);
        } finally {
            if (con != null) {
                con.release();
            }
        }
    }

    /**
     * Returns a single category only if it belongs to the path entity.
     */
    @GetMapping(path = "entity/{entityId}/category/{categoryId}", produces = "application/json;charset=UTF-8")
    public Category getCategory(@SessionAttribute LoggedUser loggedUser,
                                @PathVariable int entityId,
                                @PathVariable int categoryId) throws SQLException, MeldavexException {
        final Language i18n = new Language();
        if (!loggedUser.checkRight(entityId, RIGHT.VIEW)) {
            throw new MeldavexException(i18n.tr(TR.Daw_right_denied));
        }

        Connection con = null;
        try {
            con = G.getDB6000().getConnection(loggedUser.getName());
            // A missing category and a category owned by another entity both give the same 404, so
            // a caller cannot tell them apart.
            final Category cat = Category.get(con, categoryId);
            if (cat == null || cat.getEntityId() != entityId) {
                throw new MeldavexException(i18n.tr(TR.Not_found_in_the_entity), HttpStatus.NOT_FOUND);
            }
            return cat;
        } finally {
            if (con != null) {
                con.release();
            }
        }
    }

    /**
     * POST and PUT are both mapped to the update, and both need PROG on the path entity.
     */
    @RequestMapping(path = "entity/{entityId}/category/{categoryId}", method = {RequestMethod.POST, RequestMethod.PUT}, produces = "application/json;charset=UTF-8")
    public AlertMessage updateCategory(HttpServletRequest request, @SessionAttribute LoggedUser loggedUser, @PathVariable int entityId, @PathVariable int categoryId)
            throws SQLException, MeldavexException {
        final Language i18n = new Language();
        if (!loggedUser.checkRight(entityId, RIGHT.PROG)) {
            throw new MeldavexException(i18n.tr(TR.Daw_right_denied));
        }

        Connection con = null;
        try {
            con = G.getDB6000().getConnection(loggedUser.getName());
            // Ownership is checked before update is called, so the request parameters never reach
            // a category of another entity.
            final Category cat = Category.get(con, categoryId);
            if (cat == null || cat.getEntityId() != entityId) {
                throw new MeldavexException(i18n.tr(TR.Not_found_in_the_entity), HttpStatus.NOT_FOUND);
            }
            // The category update receives the logged user as well as the raw request.
            cat.update(con, request, loggedUser);
            return new AlertMessage(i18n.tr(TR.Modification_saved), AlertMessage.TYPE.SUCCESS);
        } finally {
            if (con != null) {
                con.release();
            }
        }
    }

    /**
     * A successful delete answers 204 with no body.
     */
    @DeleteMapping(path = "entity/{entityId}/category/{categoryId}", produces = "application/json;charset=UTF-8")
    @ResponseStatus(HttpStatus.NO_CONTENT)
    public void deleteCategory(HttpServletRequest request, @SessionAttribute LoggedUser loggedUser, @PathVariable int entityId, @PathVariable int categoryId)
            throws SQLException, MeldavexException {
        final Language i18n = new Language();
        if (!loggedUser.checkRight(entityId, RIGHT.PROG)) {
            throw new MeldavexException(i18n.tr(TR.Daw_right_denied));
        }

        Connection con = null;
        try {
            con = G.getDB6000().getConnection(loggedUser.getName());
            // The same ownership check as for update applies before anything is deleted.
            final Category cat = Category.get(con, categoryId);
            if (cat == null || cat.getEntityId() != entityId) {
                throw new MeldavexException(i18n.tr(TR.Not_found_in_the_entity), HttpStatus.NOT_FOUND);
            }
            // The delete receives the logged user as well as the connection.
            cat.delete(con, loggedUser);
        } finally {
            if (con != null) {
                con.release();
            }
        }
    }

    //////////////
    /// WEEKS  ///
    //////////////
    @GetMapping(path = "entity/{entityId}/weeks", produces = "application/json;charset=UTF-8")
    public List<JsonWeek> getWeeks(@SessionAttribute LoggedUser loggedUser, @PathVariable int entityId)
            throws SQLException, MeldavexException {
        // Listing weeks needs VIEW. PROG only decides the writable flag on each item.
        final Language i18n = new Language();
        if (!loggedUser.checkRight(entityId, RIGHT.VIEW)) {
            throw new MeldavexException(i18n.tr(TR.Daw_right_denied));
        }
        // PROG is evaluated once before the loop and reused for every week.
        final boolean isProg = loggedUser.checkRight(entityId, RIGHT.PROG);

        Connection con = null;
        try {
            con = G.getDB6000().getConnection(loggedUser.getName());
            // The loop checks each week's owner, so the list can contain weeks of other entities,
            // and those are returned read-only.
            final List<Week> weeks = Week.getWeeks(con, entityId);
            final ArrayList<JsonWeek> items = new ArrayList<>(weeks.size());
            for (Week week : weeks) {
                // A week is writable only for a PROG user, only when it is owned by the path
                // entity, and only when it is not 24h24. For example, a PROG user on entity 5 can
                // edit a week of entity 5, but never a 24h24 week, even one of entity 5.
                boolean writable = isProg && week.getEntityId() == entityId && !week.is24h24();
                items.add(new JsonWeek(week, writable));
            }
            return items;
        } finally {
            if (con != null) {
                con.release();
            }
        }
    }

    /**
     * Returns one week, scoped to the path entity.
     */
    @GetMapping(path = "entity/{entityId}/week/{weekId}", produces = "application/json;charset=UTF-8")
    public JsonWeek getWeek(@SessionAttribute LoggedUser loggedUser,
                            @PathVariable int entityId,
                            @PathVariable int weekId) throws SQLException, MeldavexException {
        final Language i18n = new Language();
        if (!loggedUser.checkRight(entityId, RIGHT.VIEW)) {
            throw new MeldavexException(i18n.tr(TR.Daw_right_denied));
        }

        Connection con = null;
        try {
            con = G.getDB6000().getConnection(loggedUser.getName());
            final Week week = Week.get(con, weekId);
            // 24h24 weeks are accepted for any entity. Any other week must be owned by the path
            // entity or the answer is 404.
            if (week == null || (!week.is24h24() && week.getEntityId() != entityId)) {
                throw new MeldavexException(i18n.tr(TR.Not_found_in_the_entity), HttpStatus.NOT_FOUND);
            }
            return new JsonWeek(week);
        } finally {
            if (con != null) {
                con.release();
            }
        }
    }

    /**
     * Lets a viewer read a week through a door that uses it, even when the week belongs to another
     * entity.
     */
    @GetMapping(path = "entity/{entityId}/door/{doorId}/week/{weekId}", produces = "application/json;charset=UTF-8")
    public JsonWeek getDoorWeek(@SessionAttribute LoggedUser loggedUser,
                                @PathVariable int entityId,
                                @PathVariable int doorId,
                                @PathVariable int weekId) throws SQLException, MeldavexException {
        final Language i18n = new Language();
        if (!loggedUser.checkRight(entityId, RIGHT.VIEW)) {
            throw new MeldavexException(i18n.tr(TR.Daw_right_denied));
        }

        Connection con = null;
        try {
            con = G.getDB6000().getConnection(loggedUser.getName());
            // The door is looked up within the path entity. A door that is not found there ends in
            // a rights denial, not a 404.
            final Door door = Door.getEntityDoor(con, doorId, entityId);
            // Because && binds tighter than ||, this denies when the door is missing or when
            // weekId matches none of the door's opened, closed and pb weeks. For example, with
            // opened 3, closed 7 and pb 0, a request for week 7 passes.
            if (door == null ||
                    door.getProg().getOpenedWeekId() != weekId &&
                            door.getProg().getClosedWeekId() != weekId &&
                            door.getProg().getPbWeekId() != weekId) {
                throw new MeldavexException(i18n.tr(TR.Daw_right_denied));
            }
            // The week's own entity is not checked here, because the door reference above is what
            // grants access.
            final Week week = Week.get(con, weekId);
            if (week == null) {
                throw new MeldavexException(i18n.tr(TR.Not_found_in_the_entity), HttpStatus.NOT_FOUND);
            }
            JsonWeek jsWeek = new JsonWeek(week);
            // The name shows the week id and its owning entity, for example "#7 (" + owner name +
            // ")", since the week can come from another entity.
            jsWeek.setName("#" + weekId + " (" + G.getEntity(week.getEntityId()).getName() + ")");
            return jsWeek;
        } finally {
            if (con != null) {
                con.release();
            }
        }
    }

    /**
     * Reads a timezone reached through a door and one of the door's weeks.
     */
    @GetMapping(path = "entity/{entityId}/door/{doorId}/week/{weekId}/timezone/{timezoneId}", produces = "application/json;charset=UTF-8")
    public JsonTimezone getDoorTimezone(@SessionAttribute LoggedUser loggedUser,
                                        @PathVariable int entityId,
                                        @PathVariable int doorId,
                                        @PathVariable int weekId,
                                        @PathVariable int timezoneId) throws SQLException, MeldavexException {
        final Language i18n = new Language();
        if (!loggedUser.checkRight(entityId, RIGHT.VIEW)) {
            throw new MeldavexException(i18n.tr(TR.Daw_right_denied));
        }

        Connection con = null;
        try {
            con = G.getDB6000().getConnection(loggedUser.getName());
            // The door and week checks are the same as in getDoorWeek.
            final Door door = Door.getEntityDoor(con, doorId, entityId);
            if (door == null ||
                    door.getProg().getOpenedWeekId() != weekId &&
                            door.getProg().getClosedWeekId() != weekId &&
                            door.getProg().getPbWeekId() != weekId) {
                throw new MeldavexException(i18n.tr(TR.Daw_right_denied));
            }
            final Week week = Week.get(con, weekId);
            // The timezone must be listed in the week's timezones. The contains call comes from
            // the project's own Arrays class, not java.util.
            if (week == null || !Arrays.contains(week.getTimeZones(), timezoneId)) {
                throw new MeldavexException(i18n.tr(TR.Not_found_in_the_entity), HttpStatus.NOT_FOUND);
            }
            final Timezone tz = Timezone.get(con, timezoneId);
            if (tz == null) {
                throw new MeldavexException(i18n.tr(TR.Not_found_in_the_entity), HttpStatus.NOT_FOUND);
            }
            JsonTimezone jstz = new JsonTimezone(tz);
            // The name is blanked before the timezone is returned.
            jstz.setName("");
            return jstz;
        } finally {
            if (con != null) {
                con.release();
            }
        }
    }

    /**
     * Creation needs PROG and answers 201 with the stored week attached to the message.
     */
    @PostMapping(path = "entity/{entityId}/week", produces = "application/json;charset=UTF-8")
    @ResponseStatus(HttpStatus.CREATED)
    public AlertMessage createWeek(HttpServletRequest request,
                                   @SessionAttribute LoggedUser loggedUser,
                                   @PathVariable int entityId,
                                   @RequestBody JsonWeek jsweek)
            throws SQLException, MeldavexException {
        final Language i18n = new Language();
        if (!loggedUser.checkRight(entityId, RIGHT.PROG)) {
            throw new MeldavexException(i18n.tr(TR.Daw_right_denied));
        }

        Connection con = null;
        try {
            con = G.getDB6000().getConnection(loggedUser.getName());
            // Week.insert returns the new id, and the week is read back with that id so the
            // response carries the stored values.
            return new AlertMessage(i18n.tr(TR.Modification_saved), AlertMessage.TYPE.SUCCESS)
                    .setData(new JsonWeek(Week.get(con, Week.insert(con, entityId, jsweek))));
        } finally {
            if (con != null) {
                con.release();
            }
        }
    }

    /**
     * POST and PUT both update a week from the JSON body.
     */
    @RequestMapping(path = "entity/{entityId}/week/{weekId}", method = {RequestMethod.POST, RequestMethod.PUT}, produces = "application/json;charset=UTF-8")
    public AlertMessage updateWeek(HttpServletRequest request,
                                   @SessionAttribute LoggedUser loggedUser,
                                   @PathVariable int entityId,
                                   @PathVariable int weekId,
                                   @RequestBody JsonWeek jsweek)
            throws SQLException, MeldavexException {
        // The body id must equal the path id. This is checked before rights and before any
        // connection, so a mismatch returns 400 even to a user without PROG.
        if (weekId != jsweek.getId()) {
            throw new MeldavexException("Invalid week update data", HttpStatus.BAD_REQUEST);
        }

        final Language i18n = new Language();
        if (!loggedUser.checkRight(entityId, RIGHT.PROG)) {
            throw new MeldavexException(i18n.tr(TR.Daw_right_denied));
        }

        Connection con = null;
        try {
            con = G.getDB6000().getConnection(loggedUser.getName());
            final Week week = Week.get(con, weekId);
            // Unlike reading, updating rejects 24h24 weeks, even when the path entity owns them.
            if (week == null || week.getEntityId() != entityId || week.is24h24()) {
                throw new MeldavexException(i18n.tr(TR.Not_found_in_the_entity), HttpStatus.NOT_FOUND);
            }
            week.update(con, jsweek);
            // The week is read again after the update, so the response holds the stored state. It
            // is marked writable because only writable weeks pass the check above.
            return new AlertMessage(i18n.tr(TR.Modification_saved), AlertMessage.TYPE.SUCCESS)
                    .setData(new JsonWeek(Week.get(con, weekId), true));
        } finally {
            if (con != null) {
                con.release();
            }
        }
    }

    /**
     * A delete needs PROG and answers 204 with no body.
     */
    @DeleteMapping(path = "entity/{entityId}/week/{weekId}", produces = "application/json;charset=UTF-8")
    @ResponseStatus(HttpStatus.NO_CONTENT)
    public void deleteWeek(HttpServletRequest request,
                           @SessionAttribute LoggedUser loggedUser,
                           @PathVariable int entityId,
                           @PathVariable int weekId) throws SQLException, MeldavexException {
        final Language i18n = new Language();
        if (!loggedUser.checkRight(entityId, RIGHT.PROG)) {
            throw new MeldavexException(i18n.tr(TR.Daw_right_denied));
        }

        Connection con = null;
        try {
            con = G.getDB6000().getConnection(loggedUser.getName());
            final Week week = Week.get(con, weekId);
            // The same rule as for update: only weeks owned by the path entity that are not 24h24
            // can be deleted.
            if (week == null || week.getEntityId() != entityId || week.is24h24()) {
                throw new MeldavexException(i18n.tr(TR.Not_found_in_the_entity), HttpStatus.NOT_FOUND);
            }
            week.delete(con);
        } finally {
            if (con != null) {
                con.release();
            }
        }
    }

    //////////////////
    /// TIMEZONES  ///
    //////////////////
    @GetMapping(path = "entity/{entityId}/timezones", produces = "application/json;charset=UTF-8")
    public List<JsonTimezone> getTimezones(@SessionAttribute LoggedUser loggedUser, @PathVariable int entityId)
            throws SQLException, MeldavexException {
        // Listing timezones needs VIEW. PROG only affects the writable flag.
        final Language i18n = new Language();
        if (!loggedUser.checkRight(entityId, RIGHT.VIEW)) {
            throw new MeldavexException(i18n.tr(TR.Daw_right_denied));
        }
        final boolean isProg = loggedUser.checkRight(entityId, RIGHT.PROG);

        Connection con = null;
        try {
            con = G.getDB6000().getConnection(loggedUser.getName());
            final List<Timezone> timezones = Timezone.getTimezones(con, entityId);
            final List<JsonTimezone> items = new ArrayList<>(timezones.size());
            for (Timezone timezone : timezones) {
                // A timezone is writable only for a PROG user, only when the path entity owns it,
                // and only when it is not 24h24, the same rule as for weeks.
                boolean writable = isProg && timezone.getEntityId() == entityId && !timezone.is24h24();
                items.add(new JsonTimezone(timezone, writable));
            }
            return items;
        } finally {
            if (con != null) {
                con.release();
            }
        }
    }

    /**
     * Returns one timezone, scoped to the path entity.
     */
    @GetMapping(path = "entity/{entityId}/timezone/{timezoneId}", produces = "application/json;charset=UTF-8")
    public JsonTimezone getTimezone(@SessionAttribute LoggedUser loggedUser,
                                    @PathVariable int entityId,
                                    @PathVariable int timezoneId) throws SQLException, MeldavexException {
        final Language i18n = new Language();
        if (!loggedUser.checkRight(entityId, RIGHT.VIEW)) {
            throw new MeldavexException(i18n.tr(TR.Daw_right_denied));
        }

        Connection con = null;
        try {
            con = G.getDB6000().getConnection(loggedUser.getName());
            final Timezone timezone = Timezone.get(con, timezoneId);
            // 24h24 timezones are visible from any entity. Others must be owned by the path
            // entity.
            if (timezone == null || (!timezone.is24h24() && timezone.getEntityId() != entityId)) {
                throw new MeldavexException(i18n.tr(TR.Not_found_in_the_entity), HttpStatus.NOT_FOUND);
            }
            return new JsonTimezone(timezone);
        } finally {
            if (con != null) {
                con.release();
            }
        }
    }

    /**
     * Creation needs PROG and returns the stored timezone marked writable.
     */
    @PostMapping(path = "entity/{entityId}/timezone", produces = "application/json;charset=UTF-8")
    @ResponseStatus(HttpStatus.CREATED)
    public AlertMessage createTimezone(HttpServletRequest request, @SessionAttribute LoggedUser loggedUser,
                                       @PathVariable int entityId, @RequestBody JsonTimezone timezone)
            throws SQLException, MeldavexException {
        final Language i18n = new Language();
        if (!loggedUser.checkRight(entityId, RIGHT.PROG)) {
            throw new MeldavexException(i18n.tr(TR.Daw_right_denied));
        }

        Connection con = null;
        try {
            con = G.getDB6000().getConnection(loggedUser.getName());
            // Timezone.insert returns the new id, which is used at once to read back the stored
            // row.
            final Timezone tz = Timezone.get(con, Timezone.insert(con, entityId, timezone));
            return new AlertMessage(i18n.tr(TR.Modification_saved), AlertMessage.TYPE.SUCCESS).setData(new JsonTimezone(tz, true));
        } finally {
            if (con != null) {
                con.release();
            }
        }
    }

    /**
     * POST and PUT both update a timezone from the JSON body.
     */
    @RequestMapping(path = "entity/{entityId}/timezone/{timezoneId}", method = {RequestMethod.POST, RequestMethod.PUT}, produces = "application/json;charset=UTF-8")
    public AlertMessage updateTimezone(HttpServletRequest request,
                                       @SessionAttribute LoggedUser loggedUser,
                                       @PathVariable int entityId,
                                       @PathVariable int timezoneId,
                                       @RequestBody JsonTimezone jsTimezone)
            throws SQLException, MeldavexException {
        // The id match is checked before rights, so an inconsistent body is always a 400.
        if (timezoneId != jsTimezone.getId()) {
            throw new MeldavexException("Invalid timezone update data", HttpStatus.BAD_REQUEST);
        }
        final Language i18n = new Language();
        if (!loggedUser.checkRight(entityId, RIGHT.PROG)) {
            throw new MeldavexException(i18n.tr(TR.Daw_right_denied));
        }

        Connection con = null;
        try {
            con = G.getDB6000().getConnection(loggedUser.getName());
            final Timezone timezone = Timezone.get(con, timezoneId);
            // Only timezones owned by the path entity that are not 24h24 can be changed.
            if (timezone == null || timezone.getEntityId() != entityId || timezone.is24h24()) {
                throw new MeldavexException(i18n.tr(TR.Not_found_in_the_entity), HttpStatus.NOT_FOUND);
            }
            timezone.update(con, jsTimezone);
            // The timezone is reloaded after the update so the response matches the stored data.
            return new AlertMessage(i18n.tr(TR.Modification_saved), AlertMessage.TYPE.SUCCESS)
                    .setData(new JsonTimezone(Timezone.get(con, timezoneId), true));
        } finally {
            if (con != null) {
                con.release();
            }
        }
    }

    /**
     * A delete needs PROG and answers 204.
     */
    @DeleteMapping(path = "entity/{entityId}/timezone/{timezoneId}", produces = "application/json;charset=UTF-8")
    @ResponseStatus(HttpStatus.NO_CONTENT)
    public void deleteTimezone(HttpServletRequest request,
                               @SessionAttribute LoggedUser loggedUser,
                               @PathVariable int entityId,
                               @PathVariable int timezoneId) throws SQLException, MeldavexException {
        final Language i18n = new Language();
        if (!loggedUser.checkRight(entityId, RIGHT.PROG)) {
            throw new MeldavexException(i18n.tr(TR.Daw_right_denied));
        }

        Connection con = null;
        try {
            con = G.getDB6000().getConnection(loggedUser.getName());
            final Timezone timezone = Timezone.get(con, timezoneId);
            // Deletion follows the same ownership and 24h24 rule as update.
            if (timezone == null || timezone.getEntityId() != entityId || timezone.is24h24()) {
                throw new MeldavexException(i18n.tr(TR.Not_found_in_the_entity), HttpStatus.NOT_FOUND);
            }
            timezone.delete(con);
        } finally {
            if (con != null) {
                con.release();
            }
        }
    }

    /////////////////
    /// CALENDAR  ///
    /////////////////
    @GetMapping(path = "entity/{entityId}/calendars", produces = "application/json;charset=UTF-8")
    public List<JsonNameId> getCalendars(@SessionAttribute LoggedUser loggedUser, @PathVariable int entityId)
            throws SQLException, MeldavexException {
        // Listing calendars needs VIEW. PROG only affects the writable flag.
        final Language i18n = new Language();
        if (!loggedUser.checkRight(entityId, RIGHT.VIEW)) {
            throw new MeldavexException(i18n.tr(TR.Daw_right_denied));
        }
        final boolean isProg = loggedUser.checkRight(entityId, RIGHT.PROG);

        Connection con = null;
        try {
            // The list starts empty with no preset size and grows as rows are read.
            final List<JsonNameId> items = new ArrayList<>(0);
            con = G.getDB6000().getConnection(loggedUser.getName());
            // The query is assembled as text. The only value inserted into it is the int entityId,
            // so only digits are concatenated.
            final StringBuilder sb = new StringBuilder("SELECT ID, Name, EntityID FROM Calendars WHERE (");
            // A null EntityID is read as 0 through the coalesce expression, so calendars without
            // an owner count as common to every entity.
            sb.append(con.getDBMS().coalesce("EntityID", "0")).append("=").append(entityId);
            // For entity 5 this adds "OR ... = 0", giving its own calendars plus the common ones.
            // For entity 0 the extra clause would repeat the first test, so it is left out.
            if (entityId != 0) {
                sb.append(" OR ").append(con.getDBMS().coalesce("EntityID", "0")).append("=0");
            }
            // Calendars with Pos 0 are listed first, then all calendars are sorted by name.
            sb.append(") ORDER BY CASE Pos WHEN 0 THEN 1 ELSE 2 END, Name");
            // The try-with-resources closes the ResultSet and the Statement before the finally
            // block releases the connection.
            try (final Statement stmt = con.createStatement();
                 final ResultSet rs = stmt.executeQuery(sb.toString())) {
                while (rs.next()) {
                    // Column 3 is EntityID. JDBC getInt returns 0 for SQL NULL, so a common
                    // calendar is writable only when the path entity is 0.
                    boolean writable = isProg && (rs.getInt(3) == entityId);
                    items.add(new JsonNameId(rs.getInt(1), rs.getString(2), writable));
                }
            }
            return items;
        } finally {
            if (con != null) {
                con.release();
            }
        }
    }

    /**
     * Returns one calendar with its holidays computed for the requested year.
     */
    @GetMapping(path = "entity/{entityId}/calendar/{calendarId}", produces = "application/json;charset=UTF-8")
    public Holiday getCalendar(@SessionAttribute LoggedUser loggedUser,
                               @PathVariable int entityId,
                               @PathVariable int calendarId,
                               @RequestParam(required = false) Integer year)
            throws SQLException, MeldavexException {
        final Language i18n = new Language();
        if (!loggedUser.checkRight(entityId, RIGHT.VIEW)) {
            throw new MeldavexException(i18n.tr(TR.Daw_right_denied));
        }

        Connection con = null;
        try {
            con = G.getDB6000().getConnection(loggedUser.getName());
            // Constructing the Holiday from the connection and the id loads the calendar itself.
            final Holiday holy = new Holiday(con, calendarId);

            // A calendar whose owner id is 0 or less is shared and readable from any entity. Any
            // other calendar must belong to the path entity.
            if (holy.getEntityId() > 0 && holy.getEntityId() != entityId) {
                throw new MeldavexException(i18n.tr(TR.Not_found_in_the_entity), HttpStatus.NOT_FOUND);
            }
            // Without a year parameter, the current year of the server's default calendar is used.
            if (year == null) {
                year = Calendar.getInstance().get(Calendar.YEAR);
            }
            // The holidays are computed for that single year before the object is returned.
            holy.computeHolidays(year);
            return holy;
        } finally {
            if (con != null) {
                con.release();
            }
        }
    }

    /**
     * Holds the JSON body of a calendar update. The no-argument constructor and the setters allow
     * binding, and updateCalendar reads the fields directly.
     */
    static class CalendarUpdateData {
        String name;
        /**
         * Defaults to an empty list, so a body without changes only renames or creates the
         * calendar.
         */
        ArrayList<Map.Entry<Integer, String>> changes = new ArrayList<>();

        public CalendarUpdateData() {
        }

        public void setName(String name) {
            this.name = name;
        }

        public void setChanges(ArrayList<Map.Entry<Integer, String>> changes) {
            this.changes = changes;
        }
    }

    /**
     * A calendarId of 0 creates a new calendar. Any other id updates an existing one, and both
     * need PROG.
     */
    @RequestMapping(path = "entity/{entityId}/calendar/{calendarId}", method = {RequestMethod.POST, RequestMethod.PUT}, produces = "application/json;charset=UTF-8")
    AlertMessage updateCalendar(HttpServletRequest request, @SessionAttribute LoggedUser loggedUser,
                                @PathVariable int entityId, @PathVariable Integer calendarId, @RequestBody CalendarUpdateData data) throws SQLException, MeldavexException {
        final Language i18n = new Language();
        if (!loggedUser.checkRight(entityId, RIGHT.PROG)) {
            throw new MeldavexException(i18n.tr(TR.Daw_right_denied));
        }

        Connection con = null;
        try {
            con = G.getDB6000().getConnection(loggedUser.getName());
            // The Holiday is built for id 0 as well, and then createCalendar is called on that
            // object.
            final Holiday holi = new Holiday(con, calendarId);

            // A new calendar is created for the path entity with the name from the body.
            if (calendarId == 0) {
                holi.createCalendar(con, entityId, data.name);
            } else {
                // Owner and path must match exactly here, so shared calendars, which getCalendar
                // allows any entity to read, can only be edited through entity 0.
                if (holi.getEntityId() != entityId) {
                    throw new MeldavexException(i18n.tr(TR.Not_found_in_the_entity), HttpStatus.NOT_FOUND);
                }
                holi.updateName(con, data.name);
            }
            // each key is year * 1000 + day of year
            for (Map.Entry<Integer, String> change : data.changes) {
                final int ydoy = change.getKey();
                // Enum valueOf throws IllegalArgumentException for an unknown action name. By
                // then, changes earlier in the list have already been passed to update.
                final Holiday.ACTION action = Holiday.ACTION.valueOf(change.getValue());
                // Integer division and remainder split the key. For example, key 7045 gives year 7
                // and day 45, and day 45 is reached by adding 44 days to the first day of that
                // year.
                LocalDate cal = new LocalDate(ydoy / 1000, 1, 1);
                // A day part of 0 moves back to the last day of the previous year, and a value
                // beyond the year's length rolls into the next year, because plusDays does not
                // validate the count.
                cal = cal.plusDays(ydoy % 1000 - 1);
                holi.update(con, cal, action);
            }
            return new AlertMessage(i18n.tr(TR.Modification_saved), AlertMessage.TYPE.SUCCESS);
        } finally {
            if (con != null) {
                con.release();
            }
        }
    }

    /**
     * A delete needs PROG and answers 204.
     */
    @DeleteMapping(path = "entity/{entityId}/calendar/{calendarId}", produces = "application/json;charset=UTF-8")
    @ResponseStatus(HttpStatus.NO_CONTENT)
    public void deleteCalendar(HttpServletRequest request, @SessionAttribute LoggedUser loggedUser,
                               @PathVariable int entityId, @PathVariable int calendarId)
            throws SQLException, MeldavexException {
        final Language i18n = new Language();
        if (!loggedUser.checkRight(entityId, RIGHT.PROG)) {
            throw new MeldavexException(i18n.tr(TR.Daw_right_denied));
        }

        Connection con = null;
        try {
            con = G.getDB6000().getConnection(loggedUser.getName());
            final Holiday holi = new Holiday(con, calendarId);
            // Ownership must match exactly, so shared calendars cannot be deleted from an ordinary
            // entity.
            if (holi.getEntityId() != entityId) {
                throw new MeldavexException(i18n.tr(TR.Not_found_in_the_entity), HttpStatus.NOT_FOUND);
            } else if (holi.getCalendarId() == Holiday.getSystemCalendarId()) {
                throw new MeldavexException(i18n.tr(TR.Delete_is_impossible), HttpStatus.NOT_FOUND);
            }
            // The delete is given the path entity as well as the connection.
            holi.delete(con, entityId);
        } finally {
            if (con != null) {
                con.release();
            }
        }
    }

    ////////////////////
    /// FREE FIELDS  ///
    ////////////////////
    @GetMapping(path = "entity/{entityId}/freefields", produces = "application/json;charset=UTF-8")
    public List<JsonFreefield> getFreefields(@SessionAttribute LoggedUser loggedUser,
                                             @PathVariable int entityId,
                                             @RequestParam(required = false) String all)
            throws IOException, SQLException, MeldavexException {
        // Listing free fields needs VIEW. PROG only decides whether each label is writable.
        final Language i18n = new Language();
        if (!loggedUser.checkRight(entityId, RIGHT.VIEW)) {
            throw new MeldavexException(i18n.tr(TR.Daw_right_denied));
        }
        final boolean isProg = loggedUser.checkRight(entityId, RIGHT.PROG);

        // No connection is used here. The labels come from the entity object returned by
        // G.getEntity.
        final Entity entity = G.getEntity(entityId);
        final List<JsonFreefield> frees = new ArrayList<>(20);
        for (Label label : entity.getLabels()) {
            // A common label can be edited only from entity 0. Other entities can edit only their
            // own labels, and only with PROG.
            frees.add(new JsonFreefield(label, isProg && (entityId == 0 || !label.isCommon())));
        }
        // if we want the full list, complete it with empty labels for the missing numbers
        if (all != null) {
            // The gaps are filled by position. For example, with labels 1 and 3 the list is [L1,
            // L3]. At number 2, index 1 holds L3 and 3 > 2, so an empty label is inserted there,
            // giving [L1, E2, L3]. At number 4 the list is too short, so one is appended.
            for (RsUser.COLUMN col : RsUser.COLUMN.getFreeFields()) {
                int num = col.getSubsetIndex();
                // This relies on the labels being sorted by number and on the free columns
                // arriving in increasing subset index. Only then does add(num - 1, ...) get an
                // index no larger than the list size.
                if (frees.size() < num || frees.get(num - 1) == null || frees.get(num - 1).getNumber() > num) {
                    // The placeholder labels are built for the entity but not stored, and they are
                    // writable for any PROG user, including on common numbers.
                    frees.add(num - 1, new JsonFreefield(new Label(num, entity), isProg));
                }
            }
        }
        return frees;
    }

    /**
     * Returns one free-field label by number, between 1 and 20 inclusive.
     */
    @GetMapping(path = "entity/{entityId}/freefield/{number}", produces = "application/json;charset=UTF-8")
    public JsonFreefield getFreefield(@SessionAttribute LoggedUser loggedUser,
                                      @PathVariable int entityId,
                                      @PathVariable int number)
            throws IOException, SQLException, MeldavexException {
        final Language i18n = new Language();
        if (!loggedUser.checkRight(entityId, RIGHT.VIEW)) {
            throw new MeldavexException(i18n.tr(TR.Daw_right_denied));
        }
        // The range check comes after the VIEW check, so an unauthorized caller gets a denial
        // rather than a range error.
        if (number < 1 || number > 20) {
            throw new MeldavexException("number out of range");
        }
        final boolean isProg = loggedUser.checkRight(entityId, RIGHT.PROG);

        Connection con = null;
        try {
            con = G.getDB6000().getConnection(loggedUser.getName());
            final Entity entity = G.getEntity(entityId);
            // A number with no stored label gets an unsaved default Label, so every valid number
            // returns something.
            Label label = Label.get(con, entity, number);
            if (label == null) {
                label = new Label(number, entity);
            }
            // The same writable rule as in the list: common labels are editable only from entity
            // 0.
            return new JsonFreefield(label, isProg && (entityId == 0 || !label.isCommon()));
        } finally {
            if (con != null) {
                con.release();
            }
        }
    }

    /**
     * Creates or updates a label. It needs PROG, and the number in the body must match the path.
     */
    @PostMapping(path = "entity/{entityId}/freefield/{number}", produces = "application/json;charset=UTF-8")
    public AlertMessage updateFreefield(HttpServletRequest request, @SessionAttribute LoggedUser loggedUser,
                                        @PathVariable int entityId, @PathVariable int number, @RequestBody JsonFreefield jsFreefield)
            throws SQLException, MeldavexException {
        final Language i18n = new Language();
        if (!loggedUser.checkRight(entityId, RIGHT.PROG)) {
            throw new MeldavexException(i18n.tr(TR.Daw_right_denied));
        }
        if (number != jsFreefield.getNumber()) {
            throw new MeldavexException("Invalid update data", HttpStatus.BAD_REQUEST);
        }

        // Here the connection is taken before the try, so if getConnection fails there is nothing
        // to release. Inside the try, con is never null.
        Connection con = G.getDB6000().getConnection(loggedUser.getName());
        try {
            final Entity entity = G.getEntity(entityId);
            Label label = Label.get(con, entity, number);
            // A missing label is replaced by a new one, so this route also creates labels.
            if (label == null) {
                label = new Label(number, entity);
            }
            // Entities above 0 cannot change common labels. Only entity 0 can.
            if (entityId > 0 && label.isCommon()) {
                throw new MeldavexException(i18n.tr(TR.Daw_right_denied));
            }
            // The update receives the entity so the label is stored for it.
            label.update(con, jsFreefield, entity);
            return new AlertMessage(i18n.tr(TR.Modification_saved), AlertMessage.TYPE.SUCCESS);
        } finally {
            con.release();
        }
    }

    /**
     * Deletes a stored label. It needs PROG and answers 204.
     */
    @DeleteMapping(path = "entity/{entityId}/freefield/{number}", produces = "application/json;charset=UTF-8")
    @ResponseStatus(HttpStatus.NO_CONTENT)
    public void deleteFreefield(HttpServletRequest request, @SessionAttribute LoggedUser loggedUser, @PathVariable int entityId, @PathVariable int number)
            throws SQLException, MeldavexException {
        final Language i18n = new Language();
        if (!loggedUser.checkRight(entityId, RIGHT.PROG)) {
            throw new MeldavexException(i18n.tr(TR.Daw_right_denied));
        }

        Connection con = G.getDB6000().getConnection(loggedUser.getName());
        try {
            final Entity entity = G.getEntity(entityId);
            Label label = Label.get(con, entity, number);
            // Unlike update, a missing label is a 404 here instead of being created.
            if (label == null) {
                throw new MeldavexException(i18n.tr(TR.Not_found_in_the_entity), HttpStatus.NOT_FOUND);
            }
            // As with update, common labels can be deleted only through entity 0.
            if (entityId > 0 && label.isCommon()) {
                throw new MeldavexException(i18n.tr(TR.Daw_right_denied));
            }
            label.delete(con);
            // The entity's labels are reloaded on the same connection after the delete.
            // getFreefields and getListUsersColumns read the labels from the entity object rather
            // than from the database.
            entity.loadLabels(con);
        } finally {
            con.release();
        }
    }

    ////////////////
    /// Elevator ///
    ////////////////
    @GetMapping(path = "entity/{entityId}/elevators", produces = "application/json;charset=UTF-8")
    public List<JsonElevator> getElevators(@SessionAttribute LoggedUser loggedUser, @PathVariable int entityId)
            throws SQLException, MeldavexException {
        // Listing elevators needs VIEW on the path entity.
        final Language i18n = new Language();
        if (!loggedUser.checkRight(entityId, RIGHT.VIEW)) {
            throw new MeldavexException(i18n.tr(TR.Daw_right_denied));
        }

        Connection con = null;
        try {
            con = G.getDB6000().getConnection(loggedUser.getName());
            final List<Elevator> elevators = Elevator.getElevators(con, entityId);
            final ArrayList<JsonElevator> jsItems = new ArrayList<>(elevators.size());
            for (Elevator elevator : elevators) {
                final JsonElevator jsItem = new JsonElevator(elevator);
                // The floors are loaded with one call per elevator, all on the same connection.
                jsItem.setFloors(Floor.getFloors(con, elevator.getId()));
                jsItems.add(jsItem);
            }
            return jsItems;
        } finally {
            if (con != null) {
                con.release();
            }
        }
    }

    ///////////////
    /// Entity  ///
    ///////////////
    @PutMapping(path = "admin/entity/{entityId}/", produces = "application/json;charset=UTF-8")
    @ResponseStatus(HttpStatus.NO_CONTENT)
    public void updateEntity(HttpServletRequest request, @SessionAttribute LoggedUser loggedUser, @PathVariable int entityId)
            throws SQLException, MeldavexException {
        // The admin routes rely on isAdminDbm instead of per-entity rights. The project
        // SecurityException is fully qualified because java.lang.SecurityException would otherwise
        // be the one meant.
        if (loggedUser.isAdminDbm()) {
            Connection con = G.getDB6000().getConnection(loggedUser.getName());
            try {
                // The entity's new values are read by Entity.update from the raw request.
                Entity entity = G.getEntity(entityId);
                entity.update(con, request, loggedUser);
            } finally {
                con.release();
            }
        } else {
            throw new be.meldavex.dbw6000.utils.SecurityException(be.meldavex.dbw6000.utils.SecurityException.TYPE.RIGHTS);
        }
    }

    @PostMapping(path = "admin/entity", produces = "application/json;charset=UTF-8")
    @ResponseStatus(HttpStatus.NO_CONTENT)
    public void createEntity(HttpServletRequest request, @SessionAttribute LoggedUser loggedUser)
            throws SQLException, MeldavexException {
        // Only admins can create an entity. Others get the RIGHTS security exception.
        if (loggedUser.isAdminDbm()) {
            Connection con = G.getDB6000().getConnection(loggedUser.getName());
            try {
                // The new entity is built from the request parameters.
                final Entity eNew = Entity.insert(con, request);
                // Entity 0 serves as the source of common labels. If it is absent, the new entity
                // starts with no copied labels.
                final Entity eSys = G.getEntity(0);
                if (eSys != null) {
                    // Every common label of entity 0 is copied under the same number into the new
                    // entity, through the same update path that the free-field endpoint uses.
                    for (final Label labelSys : eSys.getLabels()) {
                        if (labelSys.isCommon()) {
                            final Label labelNew = new Label(labelSys.getNumber(), eNew);
                            labelNew.update(con, new JsonFreefield(labelSys), eNew);
                        }
                    }
                }
                // Runs only after the insert and all label copies have completed without an
                // exception.
                g.firePropertyAdded(G.MSG.ENTITY_ADDED, eNew.getId());
            } finally {
                con.release();
            }
        } else {
            throw new be.meldavex.dbw6000.utils.SecurityException(be.meldavex.dbw6000.utils.SecurityException.TYPE.RIGHTS);
        }
    }

    @PostMapping(path = "admin/entity/{entityId}/purge", produces = "application/json;charset=UTF-8")
    @ResponseStatus(HttpStatus.NO_CONTENT)
    public void purgeEntity(HttpServletRequest request, @SessionAttribute LoggedUser loggedUser, @PathVariable int entityId)
            throws SQLException, MeldavexException {
        // Purging is restricted to admins, like the other admin routes.
        if (loggedUser.isAdminDbm()) {
            Connection con = G.getDB6000().getConnection(loggedUser.getName());
            try {
                // The entity comes from G.getEntity with the path id, and its purge runs on the
                // admin's connection.
                final Entity entity = G.getEntity(entityId);
                entity.purge(con);
            } finally {
                con.release();
            }
        } else {
            throw new be.meldavex.dbw6000.utils.SecurityException(be.meldavex.dbw6000.utils.SecurityException.TYPE.RIGHTS);
        }
    }

    @DeleteMapping(path = "admin/entity/{entityId}", produces = "application/json;charset=UTF-8")
    @ResponseStatus(HttpStatus.NO_CONTENT)
    public void deleteEntity(HttpServletRequest request, @SessionAttribute LoggedUser loggedUser, @PathVariable int entityId)
            throws SQLException, MeldavexException {
        // Deletion is restricted to admins.
        if (loggedUser.isAdminDbm()) {
            Connection con = G.getDB6000().getConnection(loggedUser.getName());
            try {
                final Entity entity = G.getEntity(entityId);
                // An unknown id is ignored and still answers 204.
                if (entity != null) {
                    entity.delete(con, loggedUser);
                    // The removal event is sent only after the delete call has returned.
                    g.firePropertyRemoved(G.MSG.ENTITY_DELETED, entityId);
                }
            } finally {
                con.release();
            }
        } else {
            throw new be.meldavex.dbw6000.utils.SecurityException(be.meldavex.dbw6000.utils.SecurityException.TYPE.RIGHTS);
        }
    }

    ///////////
    /// Doors
    ///////////
    @PostMapping(path = "admin/entity/{entityId}/doors")
    @ResponseStatus(HttpStatus.NO_CONTENT)
    public void setEntityDoors(@SessionAttribute LoggedUser loggedUser, HttpServletRequest request,
                               @PathVariable int entityId, @RequestParam int[] privateIds, @RequestParam int[] commonIds, @RequestParam int[] lockControlIds, @RequestParam int[] viewIds)
            throws SQLException {
        // Replaces an entity's door assignments. All four id arrays are required request
        // parameters, so Spring rejects a request that lacks any of them.
        if (loggedUser.isAdminDbm()) {
            Connection con = G.getDB6000().getConnection(loggedUser.getName());
            try {
                // The four arrays are passed together with the logged user, and Door.updateEntity
                // applies them in a single call.
                Door.updateEntity(con, loggedUser, entityId, privateIds, commonIds, lockControlIds, viewIds);
            } finally {
                con.release();
            }
        } else {
            throw new be.meldavex.dbw6000.utils.SecurityException(be.meldavex.dbw6000.utils.SecurityException.TYPE.RIGHTS);
        }
    }

    //////////////
    /// Events
    //////////////
    @GetMapping(path = "entity/{entityId}/planning", produces = "application/json;charset=UTF-8")
    public List<JsonNameId> getPlanning(@SessionAttribute LoggedUser loggedUser, @PathVariable int entityId)
            throws SQLException, MeldavexException {
        // Listing planning events needs VIEW. Editing is governed by UNLOCK, not PROG.
        final Language i18n = new Language();
        if (!loggedUser.checkRight(entityId, RIGHT.VIEW)) {
            throw new MeldavexException(i18n.tr(TR.Daw_right_denied));
        }
        final boolean canEdit = loggedUser.checkRight(entityId, RIGHT.UNLOCK);

        Connection con = null;
        try {
            final List<JsonNameId> items = new ArrayList<>(0);
            con = G.getDB6000().getConnection(loggedUser.getName());

            // The query is built for the path entity and run with the flag true, and then the rows
            // are iterated directly on rs.
            final RsPlanning rs = new RsPlanning(entityId);
            rs.executeQuery(con, true);
            while (rs.next()) {
                // A row is writable only when the user has UNLOCK and the event is owned by the
                // path entity.
                final boolean writable = canEdit && (rs.getInt(RsPlanning.COLUMN.EntityId) == entityId);
                // JsonPlanningEvent is stored in a JsonNameId list. Each event is built from the
                // current row and also receives the connection.
                items.add(new JsonPlanningEvent(con, rs, writable));
            }
            rs.close();
            return items;
        } finally {
            if (con != null) {
                con.release();
            }
        }
    }

    /**
     * Returns one planning event, refused when the event belongs to another entity.
     */
    @GetMapping(path = "entity/{entityId}/planning/{eventId}", produces = "application/json;charset=UTF-8")
    public JsonNameId getPlanningEvent(@SessionAttribute LoggedUser loggedUser,
                                       @PathVariable int entityId, @PathVariable int eventId) throws SQLException, MeldavexException {
        final Language i18n = new Language();
        if (!loggedUser.checkRight(entityId, RIGHT.VIEW)) {
            throw new MeldavexException(i18n.tr(TR.Daw_right_denied));
        }
        final boolean canEdit = loggedUser.checkRight(entityId, RIGHT.UNLOCK);

        Connection con = null;
        try {
            con = G.getDB6000().getConnection(loggedUser.getName());
            // Constructing RsPlanning with a connection and an id loads that single event.
            final RsPlanning rs = new RsPlanning(con, eventId);
            // An event of another entity is reported as a rights denial here, while
            // updatePlanningEvent answers 404 in the same case.
            if (rs.getEntityId() != entityId) {
                throw new MeldavexException(i18n.tr(TR.Daw_right_denied));
            }
            rs.close();
            // Ownership is already ensured above, so canEdit alone sets the writable flag.
            return new JsonPlanningEvent(con, rs, canEdit);
        } finally {
            if (con != null) {
                con.release();
            }
        }
    }

    @DeleteMapping(path = "entity/{entityId}/planning/{eventId}", produces = "application/json;charset=UTF-8")
    @ResponseStatus(HttpStatus.NO_CONTENT)
    public void deletePlanning(@SessionAttribute LoggedUser loggedUser, @PathVariable int entityId, @PathVariable int eventId)
            throws SQLException, MeldavexException {
        final Language i18n = new Language();
        // Deleting a planning event needs UNLOCK on the path entity.
        if (!loggedUser.checkRight(entityId, RIGHT.UNLOCK)) {
            throw new MeldavexException(i18n.tr(TR.Daw_right_denied));
        }

        Connection con = null;
        try {
            con = G.getDB6000().getConnection(loggedUser.getName());
            final RsPlanning rs = new RsPlanning(con, eventId);
            // The owner is read from the EntityId column, and a mismatch is denied before delete
            // runs.
            if (rs.getInt(RsPlanning.COLUMN.EntityId) != entityId) {
                throw new MeldavexException(i18n.tr(TR.Daw_right_denied));
            }
            // The delete receives the logged user as well as the connection.
            rs.delete(con, loggedUser);
            rs.close();
        } finally {
            if (con != null) {
                con.release();
            }
        }
    }

    @PostMapping(path = "entity/{entityId}/planning", produces = "application/json;charset=UTF-8")
    @ResponseStatus(HttpStatus.CREATED)
    public void createPlanningEvent(@SessionAttribute LoggedUser loggedUser, @PathVariable int entityId, @RequestBody JsonPlanningEvent event)
            throws SQLException, MeldavexException {
        // Creating a planning event needs UNLOCK and answers 201 without a body.
        final Language i18n = new Language();
        if (!loggedUser.checkRight(entityId, RIGHT.UNLOCK)) {
            throw new MeldavexException(i18n.tr(TR.Daw_right_denied));
        }

        Connection con = null;
        try {
            con = G.getDB6000().getConnection(loggedUser.getName());
            final RsPlanning rs = new RsPlanning(entityId);
            // The event is always stored under the path entity, whatever the body contains.
            rs.insert(con, event, entityId);
            rs.close();
            // The method returns nothing, so the success message is queued on the session user
            // instead of being sent in the response.
            loggedUser.addAlert(i18n.tr(TR.Modification_saved), AlertMessage.TYPE.SUCCESS);
        } finally {
            if (con != null) {
                con.release();
            }
        }
    }

    @PutMapping(path = "entity/{entityId}/planning/{eventId}", produces = "application/json;charset=UTF-8")
    public void updatePlanningEvent(@SessionAttribute LoggedUser loggedUser,
                                    @PathVariable int entityId, @PathVariable int eventId, @RequestBody JsonPlanningEvent event)
            throws SQLException, MeldavexException {
        // The body id must match the path id. This check runs before rights, so a mismatch is
        // always a 400.
        if (eventId != event.getId()) {
            throw new MeldavexException("Invalid update data", HttpStatus.BAD_REQUEST);
        }
        final Language i18n = new Language();
        // Updating a planning event needs UNLOCK on the path entity.
        if (!loggedUser.checkRight(entityId, RIGHT.UNLOCK)) {
            throw new MeldavexException(i18n.tr(TR.Daw_right_denied));
        }

        Connection con = null;
        try {
            con = G.getDB6000().getConnection(loggedUser.getName());
            final RsPlanning rs = new RsPlanning(con, eventId);
            // An event of another entity gives 404 here, so the update never touches it.
            if (rs.getEntityId() != entityId) {
                throw new MeldavexException(i18n.tr(TR.Not_found_in_the_entity), HttpStatus.NOT_FOUND);
            }
            // The update receives the body and the logged user. The success alert is queued on the
            // session, as in creation.
            rs.update(con, event, loggedUser);
            loggedUser.addAlert(i18n.tr(TR.Modification_saved), AlertMessage.TYPE.SUCCESS);
        } finally {
            if (con != null) {
                con.release();
            }
        }
    }
}
