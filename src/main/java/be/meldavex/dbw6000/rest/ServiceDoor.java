/*
 * Spring REST endpoints for the doors of an entity: they list and read door settings from the
 * database, fetch live status and the last unknown badge from the controller web service through
 * server6000, send door commands and save door changes. Every handler reads the LoggedUser, checks
 * one RIGHT on the path entity, takes a named database connection and releases it in a finally
 * block, so each return or exception frees it. Door ownership is confirmed with Door.getEntityDoor
 * before any per-door call reaches the controller. Door data is marked writable only when the
 * door's own entity equals the path entity.
 */
package be.meldavex.dbw6000.rest;

import be.meldavex.dbw6000.app.LoggedUser;
import be.meldavex.dbw6000.app.READER;
import be.meldavex.dbw6000.app.RIGHT;
import be.meldavex.dbw6000.app.spring.CustomProperties;
import be.meldavex.dbw6000.data.Door;
import be.meldavex.dbw6000.data.G;
import be.meldavex.dbw6000.dbm.Comm6000Exception;
import be.meldavex.dbw6000.dbm.Server6000;
import be.meldavex.dbw6000.dbm.WsDoorsResult;
import be.meldavex.dbw6000.dbm.WsStatusResult;
import be.meldavex.dbw6000.json.AlertMessage;
import be.meldavex.dbw6000.json.JsonDoorProg;
import be.meldavex.dbw6000.utils.Connection;
import be.meldavex.dbw6000.utils.DbIDs;
import be.meldavex.dbw6000.utils.MeldavexException;
import be.meldavex.dbw6000.utils.Language;
import be.meldavex.dbw6000.utils.TR;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.LogManager;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.bind.annotation.SessionAttribute;

@RestController
public class ServiceDoor extends AbstractRestController {
  /**
   * HTTP client for the controller web service; every status, lastUnknown and command call goes
   * through it with a path starting with /ws/.
   */
  @Autowired Server6000 server6000;
  /**
   * Read only for the ctrlOffLine emulation switch in getDoorsStatus.
   */
  @Autowired CustomProperties customProperties;

  /**
   * Lists the doors of an entity as JsonDoorProg items; an admin passing include=all gets every
   * door in the database instead, each marked allowed or not. A null session yields 401 with no
   * body, and a missing VIEW right yields 403.
   */
  @GetMapping(
      value = "/entity/{entityId}/doors",
      produces = "application/json; charset=utf-8")
  List<JsonDoorProg> getDoors(HttpServletResponse response, HttpServletRequest request,
                              @PathVariable int entityId,
                              @RequestParam(name = "include", required = false)
                                        String paramInclude)
          throws IOException, SQLException, Comm6000Exception {
    response.setCharacterEncoding("utf-8");
    response.setContentType("text/plain");
    LoggedUser loggedUser = LoggedUser.get(request.getSession(false));
    if (loggedUser == null) {
      response.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
      return null;
    }
    if (!loggedUser.checkRight(entityId, RIGHT.VIEW)) {
      response.sendError(HttpServletResponse.SC_FORBIDDEN, "Sorry, you don't have this right");
      return null;
    }

    // Both conditions are needed: a non-admin sending include=all still gets the normal list.
    boolean includeAll = loggedUser.isAdminDbm() && "all".equals(paramInclude);
    boolean isProg = loggedUser.checkRight(entityId, RIGHT.PROG);

    Connection con = null;
    try {
      con = G.getDB6000().getConnection(loggedUser.getName());

      List<Door> entityDoors = Door.getDoors(con, entityId);

      ArrayList<JsonDoorProg> items = new ArrayList<>(entityDoors.size());

      if (!includeAll) { // put only required doors
        for (Door door : entityDoors) {
          // Doors visible to the entity but owned by another entity are returned read-only, even
          // for a user with PROG.
          boolean writable = isProg && door.getEntityId() == entityId;
          items.add(new JsonDoorProg(door, writable));
        }
      } else { // put all doors, indicate status in accessible doors
        // Entity 0 skips both lookups; the null lists are never read because allocation is only
        // set when entityId > 0.
        List<Integer> apDoors = entityId == 0 ? null :
                Door.getAvailablePrivateDoorIds(con, entityId);
        List<Integer> acDoors = entityId == 0 ? null :
                Door.getAvailableCommonDoorIds(con, entityId);
        // Reads the whole Doors table, not only the entity's doors, so entityDoors only decides
        // allowed and supplies the fuller door data when a door belongs to the entity.
        String sql = "SELECT Doors.ID, RTRIM(Doors.Name), RemoteAccess FROM Doors ORDER BY Name";
        try (Statement stmt = con.createStatement();
             ResultSet rs = stmt.executeQuery(sql)) {
          while (rs.next()) {
            int doorId = rs.getInt(1);
            Door door = DbIDs.findElement(doorId, entityDoors);
            JsonDoorProg jsDoor;
            // Doors outside the entity get only id and name and are flagged not allowed; doors of
            // the entity reuse the loaded Door.
            if (door == null) {
              jsDoor = new JsonDoorProg(doorId, rs.getString(2));
              jsDoor.setAllowed(false);
            } else {
              jsDoor = new JsonDoorProg(door);
              jsDoor.setAllowed(true);
            }
            // Remote access is taken from this row only below database version 57; from that
            // version on it stays as JsonDoorProg builds it.
            if (G.getDBVersion() < G.VERSION_DB_57)
              jsDoor.setRemoteAccess(rs.getShort(3));

            // Example: for entity 4, a door id in apDoors gets 'p', one only in acDoors gets 'c',
            // any other gets 'n'; private is tested first, so a door in both lists reports 'p'.
            if (entityId > 0) { // private, common or not allocated to the entity
              if (apDoors.contains(doorId)) {
                jsDoor.setAlloc('p');
              } else if (acDoors.contains(doorId)) {
                jsDoor.setAlloc('c');
              } else
                jsDoor.setAlloc('n');
            }
            items.add(jsDoor);
          }
        }
      }
      return items;
    } finally {
      if (con != null) con.release();
    }
  }

  /**
   * Returns the live state of every door of the entity as reported by the controller, in the order
   * the controller returns them.
   */
  @GetMapping(
      value = "/entity/{entityId}/doors/status",
      produces = "application/json; charset=utf-8")
  WsDoorsResult[] getDoorsStatus(HttpServletResponse response, HttpServletRequest request,
                        @PathVariable int entityId)
          throws IOException, SQLException, Comm6000Exception {
    response.setCharacterEncoding("utf-8");
    response.setContentType("text/plain");
    LoggedUser loggedUser = LoggedUser.get(request.getSession(false));
    if (loggedUser == null) {
      response.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
      return null;
    }
    if (!loggedUser.checkRight(entityId, RIGHT.VIEW)) {
      response.sendError(HttpServletResponse.SC_FORBIDDEN, "Sorry, you don't have this right");
      return null;
    }
    Connection con = null;
    try {
      con = G.getDB6000().getConnection(loggedUser.getName());

      // first get the list of doors to be retrieved
      List<Door> doors = Door.getDoors(con, entityId);
      // Builds one query for all doors, e.g. doors 3 and 7 give /ws/status?&d=3&d=7; with no doors
      // it is just /ws/status?.
      StringBuilder sb = new StringBuilder(400);
      sb.append("/ws/status?");
      doors.forEach(door -> sb.append("&d=").append(door.getId()));

      WsStatusResult result = server6000.httpGetRequest(sb.toString(), WsStatusResult.class);

      // emulate door states for offline testing
      if (customProperties.isEmulation("ctrlOffLine")) {
        boolean online = false; // as soon as one door reports another state, don't fake
        for (WsDoorsResult r : result.getDoors()) {
          if (!r.isState(1)
                  && !r.isState(0)
                  && !r.isState(15))
          {
            online = true;
            break;
          }
        }
        if (!online) {
          // The cycle covers 19 doors with states 0..7, 15, 65..69 and 129..133, then restarts at
          // 0 with type incremented; since type starts at 0, the reported type is kept for the
          // first 19 doors and overwritten only from the second cycle on.
          int state = 0, stateAlarms = 0, type = 0;
          for (WsDoorsResult r : result.getDoors()) {
            r.setState(state);
            if (type > 0) r.setType(type);
            // States with bit 0x40 or 0x80 set, i.e. 65..69 and 129..133, also get one alarm bit,
            // rotating through 1, 2, 4, 8, 16.
            if ((r.getState() & 0xC0) > 0) {
              r.setAlarms(1 << stateAlarms);
              if (++stateAlarms >= 5) stateAlarms = 0;
            }
            state++;
            // Jumps in the sequence: after 7 comes 15, after 15 comes 0x41 (65), after 69 comes
            // 0x81 (129), and after 133 the cycle restarts.
            if ((state & 0xF) == 8)
              state += 7;
            else if (state == 16)
              state = 0x41;
            else if (state == 70)
              state = 0x81;
            else if (state == 134) {
              state = 0;
              type++;
            }
          }
        }
      }
      return result.getDoors();
    } finally {
      if (con != null) con.release();
    }
  }

  /**
   * Returns one door of the entity with the same writable rule as the list; an unknown door, or
   * one not visible to the entity, gives 403 "door not found".
   */
  @GetMapping(
      value = "/entity/{entityId}/door/{doorId}",
      produces = "application/json; charset=utf-8")
  JsonDoorProg getDoor(HttpServletResponse response, HttpServletRequest request,
                       @PathVariable int entityId, @PathVariable int doorId)
          throws IOException, SQLException, Comm6000Exception {
    response.setCharacterEncoding("utf-8");
    response.setContentType("text/plain");
    LoggedUser loggedUser = LoggedUser.get(request.getSession(false));
    if (loggedUser == null) {
      response.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
      return null;
    }
    if (!loggedUser.checkRight(entityId, RIGHT.VIEW)) {
      response.sendError(HttpServletResponse.SC_FORBIDDEN, "Sorry, you don't have this right");
      return null;
    }
    boolean isProg = loggedUser.checkRight(entityId, RIGHT.PROG);
    Connection con = null;
    try {
      con = G.getDB6000().getConnection(loggedUser.getName());
      Door door = Door.getEntityDoor(con, doorId, entityId);
      if (door == null) {
        response.sendError(HttpServletResponse.SC_FORBIDDEN, "door not found");
        return null;
      }
      return new JsonDoorProg(door, isProg && door.getEntityId() == entityId);
    } finally {
      if (con != null) con.release();
    }
  }

  /**
   * Live state of one door; unlike the other per-door endpoints, a door outside the entity or a
   * controller answer without exactly one door returns null with no error status.
   */
  @GetMapping(
      value = "/entity/{entityId}/door/{doorId}/status",
      produces = "application/json; charset=utf-8")
  WsDoorsResult getDoorStatus(
          HttpServletResponse response, HttpServletRequest request,
          @PathVariable int entityId, @PathVariable int doorId)
          throws IOException, SQLException, Comm6000Exception {
    response.setCharacterEncoding("utf-8");
    response.setContentType("text/plain");
    LoggedUser loggedUser = LoggedUser.get(request.getSession(false));
    if (loggedUser == null) {
      response.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
      return null;
    }
    if (!loggedUser.checkRight(entityId, RIGHT.VIEW)) {
      response.sendError(HttpServletResponse.SC_FORBIDDEN, "Sorry, you don't have this right");
      return null;
    }
    Connection con = null;
    try {
      con = G.getDB6000().getConnection(loggedUser.getName());

      // first check if door belongs to entity
      Door door = Door.getEntityDoor(con, doorId, entityId);
      if (door == null)
        return null;

      WsStatusResult result =
              server6000.httpGetRequest("/ws/status?d=" + door.getId(), WsStatusResult.class);

      WsDoorsResult[] drs = result.getDoors();
      if (drs == null || drs.length != 1)
        return null;

      return drs[0];

    } finally {
      if (con != null) con.release();
    }
  }

  /**
   * Plain holder pairing a code string with a numeric type, exposed through getters.
   */
  public static class Code {
    String code;
    int type;

    public Code(String code, int type) {
      this.code = code;
      this.type = type;
    }

    public String getCode() {
      return code;
    }

    public int getType() {
      return type;
    }
  }

  /**
   * Renders the badge stored in the next 8 bytes of bb as text according to the reader type; the
   * buffer position advances by 8 in every branch.
   */
  static String badgeToString(ByteBuffer bb, READER reader) {
    switch (reader) {
      case LB_TYPE_BARCODE:
        // 10 characters of 6 bits each, leading blanks skipped
        char[] bufTemp = new char[10];
        int iStart = -1;
        // Each 6-bit group, lowest first, maps to a character from 32 upward: a group of 0x21
        // gives 32+33=65, 'A', and a group of 0 gives a space. If all ten are spaces the result is
        // "0".
        long v = bb.getLong();
        for (int i = 0; i < 10; i++) {
          bufTemp[i] = (char) (32L + (v & 0x3F));
          if (iStart < 0 && bufTemp[i] > ' ') iStart = i;
          v >>>= 6;
        }
        return iStart >= 0 ? new String(bufTemp, iStart, 10 - iStart) : "0";
      case LB_TYPE_DALLAS:
      case LB_TYPE_WIEGAND:
        // Upper-case hexadecimal without leading zeros, e.g. 255 gives FF.
        return String.format("%X", bb.getLong());
      default:
        v = bb.getLong();
        // decimal from database version 32 on, hexadecimal before
        if (G.getDBVersion() >= 32)
          return String.format("%d", v);
        else
          return String.format("%X", v);
    }
  }

  /**
   * Controller answer for the last unknown badge at a door; with NON_NULL a null card is left out
   * of the JSON, while type is always written.
   */
  @JsonInclude(value = JsonInclude.Include.NON_NULL)
  public static class CardResult {
    String card;
    int type;

    public void setCard(String card) {
      this.card = card;
    }

    public void setType(int type) {
      this.type = type;
    }

    public String getCard() {
      return card;
    }

    public int getType() {
      return type;
    }
  }


  /**
   * Requires the ENROL right rather than VIEW, asks the controller for the last unrecognised code
   * read at a door of the entity, and logs the code when there is one.
   */
  @GetMapping(
      value = "/entity/{entityId}/door/{doorId}/lastUnknown",
      produces = "application/json; charset=utf-8")
  CardResult getUnknownCode(HttpServletResponse response, HttpServletRequest request,
                            @PathVariable int entityId,
                            @PathVariable int doorId,
                            @RequestParam(required = false) String reset)
          throws IOException, SQLException, Comm6000Exception {
    response.setCharacterEncoding("utf-8");
    response.setContentType("text/plain");
    LoggedUser loggedUser = LoggedUser.get(request.getSession(false));
    if (loggedUser == null) {
      response.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
      return null;
    }
    if (!loggedUser.checkRight(entityId, RIGHT.ENROL)) {
      response.sendError(HttpServletResponse.SC_FORBIDDEN, "Sorry, you don't have this right");
      return null;
    }

    Connection con = null;
    try {
      con = G.getDB6000().getConnection(loggedUser.getName());

      // first check if door belongs to entity
      Door door = Door.getEntityDoor(con, doorId, entityId);
      if (door == null) {
        response.sendError(HttpServletResponse.SC_FORBIDDEN, "door not found");
        return null;
      }

      CardResult result = server6000
              .httpGetRequest("/ws/doors/" + door.getId() + "/lastUnknown", CardResult.class);

      if (result.card != null)
        LogManager.getLogger().info("Unknown code:" + result.card);

      return result;

    } finally {
      if (con != null) con.release();
    }
  }

  /**
   * Sends the cmd path segment to the controller for one door of the entity, tagged with the
   * operator name; a missing UNLOCK right or a foreign door gives 403 with no body. The success
   * message is reached only when the PUT did not throw, since a Comm6000Exception leaves the
   * method first.
   */
  @PutMapping(value = "/entity/{entityId}/door/{doorId}/{cmd}")
  AlertMessage putDoorCmd(
          HttpServletResponse response, HttpServletRequest request,
          @PathVariable int entityId, @PathVariable int doorId,
          @PathVariable String cmd)
          throws SQLException, Comm6000Exception {

    response.setCharacterEncoding("utf-8");
    response.setContentType("text/plain");
    LoggedUser loggedUser = LoggedUser.get(request.getSession(false));
    if (loggedUser == null) {
      response.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
      return null;
    }
    if (!loggedUser.checkRight(entityId, RIGHT.UNLOCK)) {
      response.setStatus(HttpServletResponse.SC_FORBIDDEN);
      return null;
    }

    Connection con = null;
    try {
      con = G.getDB6000().getConnection(loggedUser.getName());

      // first check if door belongs to entity
      Door door = Door.getEntityDoor(con, doorId, entityId);
      if (door == null) {
        response.setStatus(HttpServletResponse.SC_FORBIDDEN);
        return null;
      }
      // The JSON body is built by hand, so both values pass through jsonEscape to keep a quote in
      // a command or user name from ending the string.
      server6000.httpPutRequest("/ws/doors/" + door.getId() + "/cmd", String.class,
               "{\"cmd\":\"" + jsonEscape(cmd) + "\",\"operator\":\"" + jsonEscape(loggedUser.getName()) + "\"}"
      );
    } finally {
      if (con != null) con.release();
    }
    return new AlertMessage("Command accepted", AlertMessage.TYPE.SUCCESS);
  }

  // escapes backslashes and quotes for use inside a JSON string literal
  private static String jsonEscape(String s) {
    // Backslashes are doubled first; escaping quotes first would make the backslash pass double
    // the backslash it just added, leaving the quote unescaped.
    return s == null ? null : s.replace("\\", "\\\\").replace("\"", "\\\"");
  }

  /**
   * Saves edited door settings, throwing MeldavexException instead of setting a status: an id
   * mismatch between path and body gives 400, a missing PROG right the translated denial, and a
   * door not owned by the entity 404.
   */
  @RequestMapping(
      path = "entity/{entityId}/door/{doorId}",
      method = RequestMethod.PUT,
      produces = "application/json;charset=UTF-8"
  )
  public AlertMessage updateDoor(HttpServletRequest request,
                                 @SessionAttribute LoggedUser loggedUser,
                                 @PathVariable int entityId,
                                 @PathVariable int doorId,
                                 @RequestBody JsonDoorProg jsdoor)
          throws SQLException, MeldavexException {
    if (doorId != jsdoor.getId())
      throw new MeldavexException("Invalid door update data", HttpStatus.BAD_REQUEST);
    Language i18n = new Language();
    if (!loggedUser.checkRight(entityId, RIGHT.PROG))
      throw new MeldavexException(i18n.tr(TR.Daw_right_denied));
    Connection con = null;
    try {
      con = G.getDB6000().getConnection(loggedUser.getName());
      // first check if door belongs to entity
      Door door = Door.getEntityDoor(con, doorId, entityId);
      // Ownership must match exactly: a door the entity can only see through getEntityDoor cannot
      // be edited from it.
      if (door == null || door.getEntityId() != entityId)
        throw new MeldavexException(i18n.tr(TR.Not_found_in_the_entity), HttpStatus.NOT_FOUND);
      door.update(con, jsdoor);
      // The door is read again after update so the returned data reflects what was stored, marked
      // writable.
      return new AlertMessage(i18n.tr(TR.Modification_saved), AlertMessage.TYPE.SUCCESS)
              .setData(new JsonDoorProg(Door.getEntityDoor(con, doorId, entityId), true));
    } finally {
      if (con != null) con.release();
    }
  }
}
