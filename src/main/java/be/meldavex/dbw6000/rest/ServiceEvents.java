/*
 * A single endpoint returns one page of events of an entity, filtered by a JSON body with limit,
 * time range, user numbers and door ids. The filter is turned into RsEvent settings, the query
 * runs on a named connection released in finally, and rows are collected into PageResults with a
 * flag telling whether more events exist.
 */
package be.meldavex.dbw6000.rest;

import be.meldavex.dbw6000.app.Event;
import be.meldavex.dbw6000.app.LoggedUser;
import be.meldavex.dbw6000.app.RIGHT;
import be.meldavex.dbw6000.app.RsEvent;
import be.meldavex.dbw6000.data.G;
import be.meldavex.dbw6000.json.AlertMessage;
import be.meldavex.dbw6000.utils.Connection;
import be.meldavex.dbw6000.utils.MeldavexException;
import be.meldavex.dbw6000.utils.Language;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.joda.time.DateTime;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RestController;

@RestController
public class ServiceEvents extends AbstractRestController {

  /**
   * Page returned as JSON; more is true when events beyond this page exist or may exist.
   */
  class PageResults {
    boolean more = false;
    List<Event> events = new ArrayList<Event>();

    public PageResults() {
    }

    public List<Event> getEvents() {
      return events;
    }

    public boolean getMore() {
      return more;
    }
  }


  static class Filter {
    @JsonProperty Integer limit;
    /**
     * Milliseconds since the epoch, with 0 meaning no lower bound; filled by setTimeFrom from a
     * date string parsed by Joda DateTime, since the field itself has no JsonProperty.
     */
    long timeFrom;
    @JsonProperty String timeTo;
    @JsonProperty int[] userNbs;
    @JsonProperty int[] doorIds;
    public Integer getLimit() {
      // Absent or out-of-range values fall back to 1000, e.g. 0 or 5000 gives 1000.
      return limit != null && limit > 0 && limit <= 1000 ? limit : 1000;
    }
    public void setTimeFrom(String timeFrom) {
      if (timeFrom != null && !timeFrom.isEmpty())
        this.timeFrom = new DateTime(timeFrom).getMillis();
    }
  }

  @RequestMapping(
      path = "/entity/{entityId}/events",
      produces = "application/json;charset=UTF-8",
      method = {RequestMethod.GET, RequestMethod.POST})
  Object getEntityEvents(HttpServletRequest request, HttpServletResponse response,
                                            @PathVariable Integer entityId,
                                            @RequestBody Filter filter)
          throws SQLException, MeldavexException, IOException, ParseException{
    response.setCharacterEncoding("utf-8");
    response.setContentType("text/plain");
    LoggedUser loggedUser = LoggedUser.get(request.getSession(false));
    if (loggedUser == null) {
      response.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
      return null;
    }
    Language lng = new Language();
    if (!loggedUser.checkRight(entityId, RIGHT.EVENT)) {
      response.setStatus(HttpServletResponse.SC_FORBIDDEN);
      return new AlertMessage("Sorry, you don't have this right", AlertMessage.TYPE.ERROR);
    }
    Connection con = null;
    try {

      // Reading limit + 100 rows lets a page run past the limit for events that share the boundary
      // time.
      final int MARGIN = 100;

      con = G.getDB6000().getConnection(loggedUser.getName());
      RsEvent rs = new RsEvent(entityId);
      rs.setMaxRows(filter.getLimit() + MARGIN);

      // Special handling for a single user request:
      // fetch the last creation log for this user and provide data from afterwards.
      if (filter.userNbs != null) {
        rs.setUsers(filter.userNbs, false);
        // Only the newest Users log entry whose name changed from null is read, and timeFrom is
        // raised to its time, so events before that user number was created are dropped; a later
        // timeFrom is never lowered.
        if (filter.userNbs.length == 1) {
          try (Statement stmt = con.createStatement();
              ResultSet rsLog = stmt.executeQuery(con.getDBMS()
                  .getTop("SELECT DateAndTime FROM Log WHERE TableName='Users'"
                          + " AND RecordNb=" + filter.userNbs[0]
                          + " AND changed LIKE '%- Name (%'"
                          + " AND (Changed LIKE '%- Name (<Null> -> %'"
                          + " OR Changed LIKE '%- Name (null -> %') ORDER BY ID Desc", 1))
          ) {
            if (rsLog.next()) {
              Timestamp timeCreation = rsLog.getTimestamp(1);
              if (filter.timeFrom < timeCreation.getTime())
                filter.timeFrom = timeCreation.getTime();
            }
          }
        }
      }
      if (filter.doorIds != null)
        rs.setDoors(filter.doorIds);

      if (filter.timeFrom > 0) rs.setTimeFrom(filter.timeFrom);
      if (filter.timeTo != null && !filter.timeTo.isEmpty())
        rs.setTimeTo(new DateTime(filter.timeTo).getMillis());

      rs.executeQuery(con);

      PageResults result = new PageResults();
      result.more = false;
      while (rs.next()) {
        Event ev = rs.getEvent();
        ev.createEventText(lng);
        // Once the page holds limit events, further rows are still added while their time is not
        // before the last kept one; the first earlier row sets more and ends the loop. Example:
        // with limit 1000, rows 1001 and 1002 at the last kept time are added, and an older row
        // 1003 stops the loop.
        if (result.events.size() >= filter.getLimit()) { // page is already filled
          if(ev.getDateTime().before(result.events.get(result.events.size()-1).getDateTime())) {
            result.more = true;
            break;
          }
        }
        result.events.add(ev);
        // Reaching maxRows (limit + 100) means rows may have been cut off, so more is set.
        if (result.events.size() == rs.getMaxRows())
          result.more = true;
      }
      rs.close();
      return result;

    } finally {
      if (con != null) con.release();
    }
  }

}
