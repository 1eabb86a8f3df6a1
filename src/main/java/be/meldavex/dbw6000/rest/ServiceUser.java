/*
 * Serves the REST endpoints that read, create, update and delete users, manage their photos and
 * reset an operator's password. Each handler reads the session's LoggedUser to check rights and
 * find the current entity. It then opens a connection under that user's name, works through a
 * SingleRsUser limited to the needed columns, and releases the connection in a finally block.
 * Writes are answered with an AlertMessage instead of an HTTP error wherever a field-level problem
 * can be named. Direct SQL updates to Users or Operators are bracketed by a ConLogger: setQuery,
 * then checkBeforeUpdate, then the update, then checkAfterUpdate. Photo changes are also pushed
 * through the injected Server6000.
 */
package be.meldavex.dbw6000.rest;

import be.meldavex.dbw6000.app.ConLogger;
import be.meldavex.dbw6000.app.LOG;
import be.meldavex.dbw6000.app.LoggedUser;
import be.meldavex.dbw6000.app.Operator;
import be.meldavex.dbw6000.app.RIGHT;
import be.meldavex.dbw6000.data.Entity;
import be.meldavex.dbw6000.data.G;
import be.meldavex.dbw6000.data.GeneralOptions;
import be.meldavex.dbw6000.data.Label;
import be.meldavex.dbw6000.dbm.Comm6000Exception;
import be.meldavex.dbw6000.dbm.Server6000;
import be.meldavex.dbw6000.json.AlertMessage;
import be.meldavex.dbw6000.json.JsonUser;
import be.meldavex.dbw6000.user.RsUser;
import be.meldavex.dbw6000.user.SingleRsUser;
import be.meldavex.dbw6000.utils.Connection;
import be.meldavex.dbw6000.utils.MeldavexException;
import be.meldavex.dbw6000.utils.Language;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.EnumSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.plugins.jpeg.JPEGImageWriteParam;
import javax.imageio.stream.ImageOutputStream;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.apache.logging.log4j.LogManager;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.lang.Nullable;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.bind.annotation.SessionAttribute;
import org.springframework.web.context.request.ServletWebRequest;
import org.springframework.web.multipart.MultipartFile;

/**
 * REST service for user access
 */
@RestController
public class ServiceUser extends AbstractRestController {

    /**
     * Injected Server6000, used here only by postPhoto to resend the user after a new photo is
     * stored.
     */
    @Autowired
    Server6000 server6000;

    /**
     * Limit in pixels for both sides of a stored photo; a larger image is scaled so that its
     * longer side becomes exactly this value.
     */
    static final int PHOTO_STD_HEIGHT = 400;
    /**
     * JPEG compression quality given to the writer when it supports explicit compression.
     */
    static final float PHOTO_JPG_QUAL = 0.8f;

    /**
     * Builds the set of columns the caller may see, then loads only those columns. It returns
     * null, which gives an empty body, when the user number maps to no entity or when fewer than
     * five columns remain visible.
     */
    @GetMapping(value = "/user/{usernb}")
    public JsonUser getUser(HttpServletResponse response, HttpServletRequest request,
                            @SessionAttribute LoggedUser loggedUser, @PathVariable int usernb, @RequestParam(required = false) boolean editMode
    ) throws IOException, SQLException, MeldavexException {
        // Put communication in utf-8
        if (response != null) {
            // Both headers are set only when a response object is present, so the method can also
            // be called with a null response.
            response.setCharacterEncoding("utf-8");
            response.setContentType("text/plain");
        }
        Connection con = null;
        try {
            // Minimal requirements for the entity and the connection
            Entity curEntity = loggedUser.getCurEntity();
            // The connection is released in the finally block on every path, including the early
            // null returns.
            con = G.getDB6000().getConnection(loggedUser.getName());
            // compute the entity id the user belongs to
            int userEntityId = RsUser.getEntityId(usernb);
            if (userEntityId < 0) {
                return null; // invalid!
            }
            // A user is external when they belong to an entity other than the caller's current
            // entity. In that case, only the fields that the user's entity discloses are visible.
            boolean external = curEntity.getId() != userEntityId;
            // Find which fields are visible and available depending on the entities
            EnumSet<RsUser.COLUMN> visibles = external ? GeneralOptions.getDisclosableUserFields(userEntityId) : EnumSet.allOf(RsUser.COLUMN.class);
            // Free fields are always removed first. Then only the free fields of the labels
            // defined by the user's own entity are added back, whether or not the user is
            // external.
            visibles.removeAll(RsUser.COLUMN.getFreeFields());
            // All the labels are visible
            visibles.addAll(Label.getFreeFields(G.getEntity(userEntityId).getLabels()));
            // The threshold is checked after the label fields are added, but before the edit-mode
            // and BeeLock columns, so those extra columns never save a response that would
            // otherwise be empty.
            if (visibles.size() < 5) {
                // Too few visible fields
                return null;
            }
            // In edit mode, an external user also exposes the inclusive range AuxCateg1 to
            // AuxCateg12 and Rights, even when the entity does not disclose them.
            if (editMode && external) {
                // add all auxcategs and rights
                visibles.addAll(EnumSet.range(RsUser.COLUMN.AuxCateg1, RsUser.COLUMN.AuxCateg12));
                visibles.add(RsUser.COLUMN.Rights);
            }
            // Beelock if available
            if (G.O.isBeelockEnabled(curEntity.getId())) {
                visibles.add(RsUser.COLUMN.BeeLockCategID);
            }
            // The record is loaded in the context of the caller's current entity, not the user's
            // entity.
            RsUser rsUser = new SingleRsUser(con, curEntity.getId(), usernb, visibles);
            // Blur fields if the user has no ENROL right
            boolean blurFields = !loggedUser.checkRight(RIGHT.ENROL);
            return new JsonUser(rsUser, blurFields);
        } finally {
            if (con != null) {
                con.release();
            }
        }
    }

    /**
     * Remove the zeros in front of a code
     *
     * @param sBadge String with the badge
     * @return The code without the prefix zeros
     */
    @Nullable
    public static String trimBadge(String sBadge) {
        // Returns null for null or empty input, so callers can skip a badge with a single null
        // check. For example, "000123" becomes "123", "123" is returned unchanged, and "0000"
        // becomes the empty string, not null.
        if (sBadge == null || sBadge.isEmpty()) {
            return null;
        }
        int i = 0;
        while (i < sBadge.length() && sBadge.charAt(i) == '0') {
            i++;
        }
        return i > 0 ? sBadge.substring(i) : sBadge;
    }

    /**
     * Answer for a user modification
     */
    static class AlertMessageUser extends AlertMessage {
        /**
         * Number of the user the message refers to, set once by either constructor.
         */
        final Integer usernb;
        /**
         * Set by putUser only when setRights reports that an operator login was created.
         */
        String login;

        public AlertMessageUser(int userId, String message, TYPE type) {
            super(message, type);
            usernb = userId;
        }

        public AlertMessageUser(int userId, RsUser.COLUMN col, String message) {
            super(col, message);
            usernb = userId;
        }

        public Integer getUsernb() {
            return usernb;
        }

        /**
         * The login key is left out of the JSON when no login was created.
         */
        @JsonInclude(JsonInclude.Include.NON_NULL)
        public String getLogin() {
            return login;
        }
    }

    /**
     * Creates the user when a "new" parameter is present, or edits an existing one otherwise. It
     * then rejects badge, keypad or plate codes already used by another named user, copies every
     * writable request parameter into the record, and saves it.
     */
    @PutMapping(value = "/user/{usernb}")
    AlertMessageUser putUser(HttpServletRequest request, HttpServletResponse response, @SessionAttribute LoggedUser loggedUser, @PathVariable int usernb, @RequestParam int entityId
    ) throws SQLException, MeldavexException, IOException {
        final Language i18n = new Language();
        response.setCharacterEncoding("utf-8");
        response.setContentType("text/plain");

        // check rights
        if (!loggedUser.checkRight(RIGHT.ENROL)) {
            // The right is checked before any connection is opened, so a refused request holds no
            // database resource.
            throw new MeldavexException(i18n.tr("Daw_right_denied"), HttpStatus.FORBIDDEN);
        }

        Entity curEntity = loggedUser.getCurEntity();
        Connection con = null;
        try {
            con = G.getDB6000().getConnection(loggedUser.getName());
            // All columns are loaded so that getReadonlys and the later update see the complete
            // record.
            EnumSet<RsUser.COLUMN> cols = EnumSet.allOf(RsUser.COLUMN.class); // read all
            // Stays 0 unless the requested number was rejected and another slot was used. A
            // non-zero value turns the creation message into a WARNING.
            int createUserAtOtherNumber = 0;
            SingleRsUser user = null;
            // Only the presence of the "new" parameter matters; its value is never read.
            if (request.getParameter("new") != null) {
                // checks right!
                if (loggedUser.getCurEntityId() != entityId) {
                    throw new MeldavexException(i18n.tr("Please check if you are connected on the right entity"), HttpStatus.FORBIDDEN);
                }
                String name = request.getParameter(RsUser.COLUMN.Name.name());
                if (name == null || name.isEmpty()) {
                    throw new MeldavexException("Empty Name?", HttpStatus.BAD_REQUEST);
                }

                // try reading an existing but not initialised user (without name)
                // If this fails, choose a free user for that entity, not necessarily the requested
                synchronized (this) {
                    // The whole block is synchronized on this controller instance, which covers
                    // choosing a slot and writing the name. A slot that already has a name is
                    // rejected below, so two creations served by this instance cannot both claim
                    // the same empty slot.
                    if (usernb > 0) {
                        // a specific usernb is requested?
                        // read that
                        user = new SingleRsUser(con, loggedUser.getCurEntityId(), usernb, cols);
                        // The requested number is abandoned when it is external, already named, or
                        // a Dinlink number according to GeneralOptions. Its value is kept in
                        // createUserAtOtherNumber so the result can warn about the change.
                        if (user.isExternal() || user.getName() != null || GeneralOptions.isDinlink(usernb)) {
                            createUserAtOtherNumber = usernb;
                            user = null;
                        }
                    }
                    if (user == null) {
                        // get the first free user id
                        usernb = curEntity.getFirstFreeUserId(con);
                        if (usernb <= 0) {
                            throw new MeldavexException(i18n.tr("No_more_available_users"), HttpStatus.FORBIDDEN);
                        }
                        // Create the user object
                        user = new SingleRsUser(con, loggedUser.getCurEntityId(), usernb, cols);
                    }
                    // Only the name is written here, with updateNoLoad, which marks the slot as
                    // taken before the lock is released. The other fields are written later by
                    // updateAndLoad.
                    user.setObject(RsUser.COLUMN.Name, name);
                    user.updateNoLoad(con);
                }
            } else {
                // Editing needs a positive user number; zero or negative numbers are refused
                // before any read.
                if (usernb <= 0) {
                    throw new MeldavexException(i18n.tr("Sorry, no edition possible for this user"), HttpStatus.BAD_REQUEST);
                }
                // not new
                user = new SingleRsUser(con, loggedUser.getCurEntityId(), usernb, cols);
                // An external user can be edited only when their entity shares at least one
                // writable field.
                if (user.isExternal() && GeneralOptions.getSharedWritingUserFields(user.getUserNb()).size() <= 0) {
                    throw new MeldavexException(i18n.tr("Sorry, no edition possible for this user"), HttpStatus.FORBIDDEN);
                }
            }

            // Start writing!
            boolean operLoginCreated = false;
            ResultSet rs = null;
            PreparedStatement pstmt = null;
            String code = null;
            RsUser.COLUMN colFailed = null;
            // Parse any user with a code for duplicate code
            for (RsUser.COLUMN col : EnumSet.of(RsUser.COLUMN.Badge1, RsUser.COLUMN.Badge2)) {
                code = trimBadge(request.getParameter(col.name()));
                if (code == null) {
                    continue;
                }
                pstmt = con.getPreparedStatement(
                        "SELECT " + RsUser.COLUMN.EntityID + ", Name, UserNb FROM Users WHERE Name IS NOT NULL AND (Badge1=? OR Badge2=?) AND UserNb <> " + user.getUserNb()
                                + "", new String[]{code, code}
                );
                rs = pstmt.executeQuery();
                // When no row matches, the result set is closed and rs is set to null, so the next
                // check runs. When a row matches, rs stays open on the first conflicting row for
                // the reporting code below.
                if (!rs.next()) {
                    // no duplicates: free code
                    rs.close();
                    pstmt.close();
                    rs = null;
                } else {
                    colFailed = col;
                }
                // do not parse other codes
                break;
            }
            // The keypad code is checked only if no badge conflict was found. It is trimmed, a
            // blank value is skipped, and it is compared exactly, without removing leading zeros.
            if (rs == null) {
                // normalised badges were not duplicates, try to find the other
                code = request.getParameter(RsUser.COLUMN.Keypad.name());
                if (code != null) {
                    code=code.trim();
                    if(!code.isEmpty()) {
                        pstmt = con.getPreparedStatement(
                                "SELECT " + RsUser.COLUMN.EntityID + ", Name, UserNb FROM Users WHERE Name IS NOT NULL AND Keypad=? AND UserNb <> " + user.getUserNb() + "",
                                new String[]{code});
                        rs = pstmt.executeQuery();
                        if (!rs.next()) {
                            // no duplicates: free code
                            rs.close();
                            pstmt.close();
                            rs = null;
                        } else {
                            colFailed = RsUser.COLUMN.Keypad;
                        }
                    }
                }
            }
            // The plate check follows the same rule: it runs only when no earlier conflict was
            // found, uses the trimmed value, and skips blank input.
            if (rs == null) {
                code = request.getParameter(RsUser.COLUMN.Plate.name());
                if (code != null) {
                    code=code.trim();
                    if(!code.isEmpty()) {
                        pstmt = con.getPreparedStatement(
                                "SELECT " + RsUser.COLUMN.EntityID + ", Name, UserNb FROM Users WHERE Name IS NOT NULL AND Plate=? AND UserNb <> " + user.getUserNb() + "",
                                new String[]{code}
                        );
                        rs = pstmt.executeQuery();
                        if (!rs.next()) {
                            // no duplicates: free code
                            rs.close();
                            pstmt.close();
                            rs = null;
                        } else {
                            colFailed = RsUser.COLUMN.Plate;
                        }
                    }
                }
            }

            // A non-null rs means a conflict was found. The entity, name and number of the first
            // other user are read before closing, and nothing is saved.
            if (rs != null) {
                final int user2Entity = rs.getInt(1);
                final String user2name = rs.getString(2);
                final int user2nb = rs.getInt(3);
                rs.close();
                pstmt.close();
                // The other user's name and number appear in the message only if the caller has
                // ENROL on that user's entity. Otherwise a generic warning is returned.
                if (loggedUser.getRights(user2Entity).contains(RIGHT.ENROL)) {
                    // get operator right for this other entity
                    return new AlertMessageUser(usernb, colFailed, //
                            String.format(i18n.tr("Warning_code_used"), code, user2name, user2nb) //
                    );
                }
                // Not allowed to see the users in other...
                return new AlertMessageUser(usernb, colFailed, i18n.tr("warning_badge_extern"));
            }

            // update the other columns as well!
            EnumSet<RsUser.COLUMN> allowedCols = EnumSet.complementOf(user.getReadonlys());
            // Only columns outside getReadonlys are written. BeeLockCategID is added when the
            // current entity enables BeeLock, and PhotoFile is removed because photos only change
            // through the photo endpoints.
            if (G.O.isBeelockEnabled(curEntity.getId())) {
                allowedCols.add(RsUser.COLUMN.BeeLockCategID);
            }
            // PhotoFile can not be uploaded here
            allowedCols.remove(RsUser.COLUMN.PhotoFile);

            for (RsUser.COLUMN col : allowedCols) {
                // A parameter that is absent leaves its column unchanged, except for Disabled and
                // ValidAlways, which become false.
                String value = request.getParameter(col.name());
                try {
                    if (value != null) {
                        if (col == RsUser.COLUMN.Keypad) {
                            // A blank keypad value stores 0, which clears the code. Any other
                            // value must start with the entity's keypad prefix. With prefix "12",
                            // "1234" is accepted and "3412" is rejected. A rejection returns at
                            // once, before updateAndLoad, so none of the values set so far are
                            // saved.
                            if( value.trim().isEmpty() ){
                                // Do on purpose remove the keypad code!
                                user.setObject(col, 0);
                            }else {
                                // Check for the entity related keypad code prefix constraint
                                final String keypadPrefix = curEntity.getKeypadPrefix(con);
                                if (!value.startsWith(keypadPrefix)) {
                                    return new AlertMessageUser(usernb, col, "Code should start with " + keypadPrefix);
                                }
                                user.setObject(col, value);
                            }
                        } else {
                            // trim numeric fields
                            if (col == RsUser.COLUMN.Badge1 || col == RsUser.COLUMN.Badge2) {
                                // Badge values are stored without leading zeros and without
                                // trimming whitespace, matching the form used in the duplicate
                                // check.
                                value = trimBadge(value);
                                user.setObject(col, value);
                            } else {
                                // except badges no ending whitespaces
                                value = value.trim();
                                // Other values are trimmed, and the literal text "NULL" clears the
                                // column.
                                user.setObject(col, "NULL".equals(value) ? null : value);
                            }
                        }
                    } else if (col == RsUser.COLUMN.Disabled || col == RsUser.COLUMN.ValidAlways) {
                        // boolean fields that miss == false
                        user.setObject(col, false);
                    }
                } catch (NumberFormatException ex) {
                    // A value that setObject cannot convert stops processing and names the failing
                    // column; nothing is saved.
                    return new AlertMessageUser(usernb, col, "Bad format");
                }
            }
            if (loggedUser.isManager()) {
                // Only managers can change rights. setRights returns true when it creates an
                // operator login, and that login is then added to the answer.
                operLoginCreated = user.setRights(con, request.getParameterValues(RsUser.COLUMN.Rights.name()), i18n);
            }
            AlertMessageUser am;
            // send user to the DBM6000
            try {
                // A Comm6000Exception from updateAndLoad still produces a warning answer, not an
                // error, and the warning text reports the user as updated.
                user.updateAndLoad(con);
                if (request.getParameter("new") != null) {
                    // The confirmation includes the number actually used, which can differ from
                    // the one requested.
                    am = new AlertMessageUser(usernb, i18n.tr("User_created_at_position") + " " + usernb, createUserAtOtherNumber == 0 ? AlertMessage.TYPE.SUCCESS : AlertMessage.TYPE.WARNING);
                } else {
                    am = new AlertMessageUser(usernb, i18n.tr("Modification_saved"), AlertMessage.TYPE.SUCCESS);
                }
            } catch (Comm6000Exception e) {
                am = new AlertMessageUser(usernb,
                        i18n.tr("The user was updated but the modification could not be" //
                                + " transferred to the Access Control System DBM6000"), AlertMessage.TYPE.WARNING //
                );
                Logger.getLogger(ServiceUser.class.getName()).log(Level.WARNING, am.getMessage());
            }

            if (operLoginCreated) {
                // The login is read from the reloaded record so the client can show the generated
                // operator login.
                am.login = user.getString(RsUser.COLUMN.OperLogin);
            }
            return am;
        } finally {
            if (con != null) {
                con.release();
            }
        }
    }

    /**
     * Deletes a user after checking ENROL both on the current entity and on the user's own entity.
     * A DBM6000 communication failure is returned as a warning with the exception's message.
     */
    @DeleteMapping(value = "/user/{usernb}")
    AlertMessage deleteUser(HttpServletRequest request, HttpServletResponse response, @SessionAttribute LoggedUser loggedUser, @PathVariable int usernb
    ) throws SQLException, MeldavexException, IOException {
        final Language i18n = new Language();
        // Put communication in utf-8
        response.setCharacterEncoding("utf-8");
        response.setContentType("text/plain");

        // check rights
        if (!loggedUser.checkRight(RIGHT.ENROL)) {
            throw new MeldavexException(i18n.tr("Daw_right_denied"), HttpStatus.FORBIDDEN);
        }

        Connection con = null;
        try {
            con = G.getDB6000().getConnection(loggedUser.getName());
            if (usernb > 0) {
                // Only OperatorID is requested as an extra column. The name is read before
                // deletion so it can be put into the confirmation.
                SingleRsUser user = new SingleRsUser(con, loggedUser.getCurEntityId(), usernb, EnumSet.of(RsUser.COLUMN.OperatorID));
                String username = user.getName();
                if (!loggedUser.checkRight(user.getEntityId(), RIGHT.ENROL)) {
                    throw new MeldavexException(i18n.tr("Daw_right_denied"), HttpStatus.FORBIDDEN);
                }
                user.deleteAndLoad(con);
                // The "{{username}}" placeholder in the translated text is replaced with the
                // deleted user's name.
                return new AlertMessage(i18n.tr("User_deleted").replace("{{username}}", username), AlertMessage.TYPE.SUCCESS);
            }
        } catch (Comm6000Exception ex) {
            AlertMessage am = new AlertMessage(ex.getMessage(), AlertMessage.TYPE.WARNING);
            Logger.getLogger(ServiceUser.class.getName()).log(Level.WARNING, am.getMessage());
            return am;
        } finally {
            if (con != null) {
                con.release();
            }
        }
        // Reached only when the user number is zero or negative.
        return new AlertMessage("Sorry, the operation was cancelled", AlertMessage.TYPE.ERROR);
    }


    /**
     * Returns PhotoDate in epoch milliseconds for conditional photo requests. It returns -1 when
     * the user row is missing, when PhotoDate is null, or when an SQLException occurs. It uses its
     * own connection name, separate from any session.
     */
    public long getPhotoLastModified(int userNb){
        Connection con = null;
        try {
            con = G.getDB6000().getConnection("w/GetPhoto");
            Statement stmt = con.createStatementReadOnly();
            try (
                    ResultSet rs = stmt.executeQuery("SELECT PhotoDate FROM Users WHERE UserNb=" + userNb);
            ) {
                if (rs.next()) {
                    Timestamp time = rs.getTimestamp(1);
                    return time!=null?time.getTime():-1;
                }
            }finally {
                if( stmt != null )
                    stmt.close();
            }
        } catch (SQLException e) {
            return -1;
        } finally {
            if (con != null) {
                con.release();
            }
        }
        return -1;
    }

    /**
     * Get the user photo.
     *
     * @throws IOException
     * @throws ServletException
     */
    @GetMapping("/user/{userNb}/photo")
    public void getPhoto(HttpServletResponse response, HttpServletRequest request, final ServletWebRequest swr, @SessionAttribute LoggedUser loggedUser, @PathVariable int userNb
    ) throws IOException, ServletException {
        // The photo bytes are streamed only when the user number is positive and checkNotModified
        // reports that the client's copy is out of date. Every other case forwards to the default
        // image.
        if (userNb > 0 && !swr.checkNotModified(getPhotoLastModified(userNb))) {
            Connection con = null;
            try {

                con = G.getDB6000().getConnection(loggedUser.getName());
                final OutputStream out = response.getOutputStream();
                try {
                    Statement stmt = con.createStatement();
                    try (
                            ResultSet rs = stmt.executeQuery("SELECT PhotoFile FROM Users WHERE PhotoFile IS NOT NULL AND UserNb=" + userNb);
                    ) {
                        if (rs.next()) {
                            // The stored bytes are sent as they are, with an exact content length.
                            // A user with no photo row gets the default PNG through a forward.
                            response.setContentType("image/jpg");
                            byte[] photo = rs.getBytes(1);
                            response.setContentLength(photo.length);
                            out.write(photo);
                            response.setStatus(HttpServletResponse.SC_OK);
                        } else {
                            response.setContentType("image/png");
                            // No photo: default image
                            request.getRequestDispatcher("/custom/img/anonymous.png").forward(request, response);
                        }
                    }finally {
                        if( stmt != null )
                            stmt.close();
                    }
                } finally {
                    // The output stream obtained before the query is closed on every path of the
                    // inner block.
                    if (out != null) {
                        out.close();
                    }
                }

            } catch (SQLException ex) {
                // SQL errors are only logged; no error status is set on the response here.
                LogManager.getLogger(ServiceUser.class).error(ex);
            } finally {
                if (con != null) {
                    con.release();
                }
            }
        }else {
            // Default image
            request.getRequestDispatcher("/custom/img/anonymous.png").forward(request, response);
        }
    }

    /**
     * Clears PhotoFile and PhotoDate for a user of the caller's current entity. Without ENROL, or
     * with a non-positive number, it falls through to the 403 exception at the end.
     */
    @DeleteMapping("/user/{userNb}/photo")
    public AlertMessage deletePhoto(HttpServletResponse response, HttpServletRequest request, final ServletWebRequest swr, @SessionAttribute LoggedUser loggedUser, @PathVariable int userNb
    ) throws IOException, SQLException, MeldavexException {
        final Language i18n = new Language();
        if (userNb > 0 && loggedUser.checkRight(RIGHT.ENROL)) {
            // Put communication in utf-8
            response.setCharacterEncoding("utf-8");
            response.setContentType("text/plain");
            Connection con = G.getDB6000().getConnection(loggedUser.getName());
            ConLogger logger = new ConLogger();
            try {
                // Check consistency
                SingleRsUser user = new SingleRsUser(con, loggedUser.getCurEntityId(), userNb, null);
                // A user outside the current entity is refused even if the caller has rights
                // elsewhere.
                if (user.isExternal()) {
                    throw new MeldavexException(i18n.tr("Daw_right_denied"), HttpStatus.FORBIDDEN);
                }
                // e.g. before any change to table Users
                logger.setQuery("SELECT UserNb, PhotoDate FROM Users WHERE UserNb=" + userNb + " ORDER BY UserNb", "Users"
                );
                // The ConLogger query must be set and checkBeforeUpdate called before the UPDATE,
                // and checkAfterUpdate after it. Both the connection and the logger are released
                // in the finally block.
                logger.checkBeforeUpdate();
                // Do the change
                try (
                        PreparedStatement pstmt = con.prepareStatement("UPDATE Users SET PhotoFile=NULL, PhotoDate=NULL WHERE UserNb=" + userNb);
                ) {
                    pstmt.executeUpdate();
                    // You should do this after any change to table Users.
                    logger.checkAfterUpdate(con);
                    return new AlertMessage("Photo is deleted", AlertMessage.TYPE.SUCCESS);
                }
            } finally {
                con.release();
                logger.release();
            }
        }
        throw new MeldavexException(i18n.tr("Daw_right_denied"), HttpStatus.FORBIDDEN);
    }

    /**
     * Accepts an uploaded image and scales it down to fit the standard height. It encodes the
     * image as JPEG, rejects results over 256 KiB, stores it with a new PhotoDate, and resends the
     * user to the DBM6000.
     */
    @PostMapping("/user/{userNb}/photo")
    public AlertMessage postPhoto(HttpServletResponse response, HttpServletRequest request, final ServletWebRequest swr, @SessionAttribute LoggedUser loggedUser, @PathVariable int userNb, @RequestParam("file") MultipartFile file
    ) throws IOException, SQLException, MeldavexException {
        final Language i18n = new Language();
        if (userNb > 0 && loggedUser.checkRight(RIGHT.ENROL)) {
            // Put communication in utf-8
            response.setCharacterEncoding("utf-8");
            response.setContentType("text/plain");
            Connection con = null;
            try {
                con = G.getDB6000().getConnection(loggedUser.getName());
                // Try to store the photo
                if (ServletFileUpload.isMultipartContent(request)) {
                    DiskFileItemFactory factory = new DiskFileItemFactory();
                    factory.setSizeThreshold(40000);
                    // Check consistency
                    SingleRsUser user = new SingleRsUser(con, loggedUser.getCurEntityId(), userNb, null);
                    if (user.isExternal()) {
                        throw new MeldavexException(i18n.tr("Daw_right_denied"), HttpStatus.FORBIDDEN);
                    }
                    // Compute photo dimensions
                    BufferedImage image = ImageIO.read(file.getInputStream());
                    // ImageIO.read returns null when no reader recognises the upload; the method
                    // then returns null without storing anything.
                    if (image == null) {
                        return null;
                    }
                    // The time is captured before encoding and stored as PhotoDate, and
                    // getPhotoLastModified later compares it with the client's cached copy.
                    long lastModified = Calendar.getInstance().getTimeInMillis();
                    // Scaling uses integer division. A 1200x800 image takes the else branch and
                    // becomes 400x266 (800*400/1200). A 600x900 image becomes 266x400. A square
                    // 800x800 image takes the else branch and becomes 400x400.
                    if (image.getHeight() > PHOTO_STD_HEIGHT || image.getWidth() > PHOTO_STD_HEIGHT) {
                        int newWidth, newHeight;
                        if (image.getHeight() > image.getWidth()) {
                            newWidth = image.getWidth() * PHOTO_STD_HEIGHT / image.getHeight();
                            newHeight = PHOTO_STD_HEIGHT;
                        } else {
                            newWidth = PHOTO_STD_HEIGHT;
                            newHeight = image.getHeight() * PHOTO_STD_HEIGHT / image.getWidth();
                        }
                        // Resize the photo
                        BufferedImage resizedImage = new BufferedImage(newWidth, newHeight, BufferedImage.TYPE_3BYTE_BGR);
                        Graphics2D g2d = resizedImage.createGraphics();
                        g2d.drawImage(image, 0, 0, newWidth, newHeight, null);
                        g2d.dispose();
                        image = resizedImage;
                    }

                    // The capacity is only an initial size hint of width*height/4 bytes, for
                    // example 26600 for 400x266; the stream grows as needed.
                    try (ByteArrayOutputStream os = new ByteArrayOutputStream(image.getHeight() * image.getWidth() / 4)) {
                        ImageWriter writer = null;
                        // The first registered JPEG writer is used. If there is none,
                        // ImageIO.write is tried with default settings instead.
                        Iterator<ImageWriter> iter = ImageIO.getImageWritersByFormatName("jpg");
                        if (iter.hasNext()) {
                            writer = iter.next();
                        }
                        if (writer == null) {
                            // No jpg writer available
                            ImageIO.write(image, "jpg", os);
                        } else {
                            try (ImageOutputStream ios = ImageIO.createImageOutputStream(os)) {
                                writer.setOutput(ios);
                                ImageWriteParam iwparam = new JPEGImageWriteParam(Locale.getDefault());
                                // Explicit quality is set only if the parameter object supports
                                // compression; otherwise the writer's default is used and a
                                // warning is logged.
                                if (iwparam.canWriteCompressed()) {
                                    iwparam.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
                                    iwparam.setCompressionQuality(PHOTO_JPG_QUAL);
                                } else {
                                    LogManager.getLogger(LOG.STANDARD).warn("No JPG compression available.");
                                }
                                IIOImage iioimage = new IIOImage(image, null, null);
                                writer.write(null, iioimage, iwparam);
                                writer.dispose();
                            }
                        }
                        // Check photo size
                        long size = os.size();
                        // The limit of 256*1024 = 262144 bytes is checked after compression, so a
                        // large upload can still pass once it has been scaled and encoded. A
                        // result over the limit throws before any database write.
                        if (size > 256 * 1024) {
                            throw new MeldavexException("image too large : maximum is 262144");
                        }
                        ConLogger logger = new ConLogger();
                        try {
                            // Write the photo in the database
                            try (ByteArrayInputStream is = new ByteArrayInputStream(os.toByteArray())) {
                                logger.setQuery("SELECT UserNb, PhotoDate FROM Users WHERE UserNb=" + userNb + " ORDER BY UserNb", "Users"
                                );
                                logger.checkBeforeUpdate();
                                try (
                                        PreparedStatement pstmt = con.prepareStatement("UPDATE Users SET PhotoFile=?, PhotoDate=? WHERE UserNb=" + userNb);
                                ) {
                                    // The stream length is the exact encoded size, so the driver
                                    // reads the whole buffer.
                                    pstmt.setBinaryStream(1, is, os.size());
                                    pstmt.setTimestamp(2, new Timestamp(lastModified));
                                    pstmt.executeUpdate();
                                }
                                logger.checkAfterUpdate(con);
                            }
                        } finally {
                            logger.release();
                        }
                    }
                    // send user to the DBM6000 to refresh image
                    try {
                        // A DBM6000 transfer failure is only logged, and the photo is still
                        // reported as updated because it is already stored.
                        server6000.sendUser(con, userNb, Server6000.DTS_USER_EX, user.getName());
                    } catch (Comm6000Exception ex) {
                        LogManager.getLogger(ServiceUser.class.getName()).error("sendUser failed", ex);
                    }
                    return new AlertMessage(i18n.tr("Photo updated"), AlertMessage.TYPE.SUCCESS);
                }
            } finally {
                if (con != null) {
                    con.release();
                }
            }
            // Reached when the request is not multipart, after the connection has been released.
            throw new MeldavexException(i18n.tr("Sorry, operation canceled"), HttpStatus.BAD_REQUEST);
        }
        throw new MeldavexException(i18n.tr("Daw_right_denied"), HttpStatus.FORBIDDEN);
    }

    /**
     * Clears OperPassword for the operator linked to the user number. It requires MANAGER, and a
     * caller who is not DBM admin may not reset a DBM operator or any operator attached to an
     * entity where the caller is not a manager.
     */
    @PostMapping("/user/{userNb}/resetpw")
    public AlertMessage resetPassword(HttpServletResponse response, HttpServletRequest request, final ServletWebRequest swr, @SessionAttribute LoggedUser loggedUser, @PathVariable int userNb
    ) throws IOException, SQLException, MeldavexException {

        final Language i18n = new Language();
        if (userNb > 0 && loggedUser.checkRight(RIGHT.MANAGER)) {
            // Put communication in utf-8
            response.setCharacterEncoding("utf-8");
            response.setContentType("text/plain");
            Connection con = G.getDB6000().getConnection(loggedUser.getName());
            ConLogger logger = new ConLogger();
            try {
                // A null Operator means no operator is linked to this user number; a warning is
                // returned without any change.
                Operator op = Operator.getOperator(userNb);
                if (op == null) {
                    return new AlertMessage("Reset failed", AlertMessage.TYPE.WARNING);
                }
                // The operator's entities are reloaded before the permission loop, so the check
                // uses current data.
                op.reloadEntities();
                if (!loggedUser.isAdminDbm()) {
                    if (op.isOperatorDbm()) {
                        return new AlertMessage(i18n.get("Password_could_not_be_reset"), AlertMessage.TYPE.ERROR);
                    }
                    for (int eid : op.getEntities()) {
                        if (!loggedUser.isManager(eid)) {
                            return new AlertMessage(i18n.get("Password_could_not_be_reset"), AlertMessage.TYPE.ERROR);
                        }
                    }
                }
                // e.g. before any change to table Operators
                logger.setQuery("SELECT ID, CASE WHEN OperPassword IS NOT NULL THEN '*****' ELSE NULL END OperPassword, UserNb FROM Operators WHERE UserNb=" + userNb + " ORDER BY ID", "Operators");
                // The logged snapshot masks existing passwords as a fixed text, so their values
                // never enter the log.
                logger.checkBeforeUpdate();
                try (
                        PreparedStatement pstmt = con.prepareStatement("UPDATE Operators SET OperPassword=NULL WHERE UserNb=" + userNb);
                ) {
                    // checkAfterUpdate is called only when at least one Operators row actually
                    // changed.
                    if (pstmt.executeUpdate() > 0) {
                        // You should do this after any change to table Operators.
                        logger.checkAfterUpdate(con);
                    }

                    // Build the reset message
                    String message = i18n.get("Password_was_reset_to") + " : " + userNb;
                    // When the operator has access to more than one entity, their names are added
                    // to the message as HTML lines, so the reset's reach is visible.
                    if (op.getEntities().length > 1) {
                        message+="<br/><br/>"+ i18n.tr("Note_that_this_user_has_multiple_accesses");
                        for (int eid : op.getEntities()) {
                            message += "<br/> - " + G.getEntity(eid).getName();
                        }
                    }
                    return new AlertMessage(message, AlertMessage.TYPE.WARNING);
                }
            } finally {
                con.release();
                logger.release();
            }
        }
        throw new MeldavexException(i18n.tr("Daw_right_denied"), HttpStatus.FORBIDDEN);
    }
}
