/*
 * Checks the events list of entity 0 by writing rows straight into the Events table and posting
 * JSON filters to /entity/0/events. Each answer is matched on order, paging flag and texts. Each
 * test makes its own users through the program and its own doors in the database, so a filter on
 * those IDs sees only that test's rows. Times sit near t0, yesterday, and are compared as ISO text
 * to the second. The answer lists newest first, runs past limit while rows share the last time,
 * and says in more whether rows remain.
 */
package be.meldavex.dbw6000.rest;

import static org.hamcrest.Matchers.contains;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.put;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;

import javax.sql.DataSource;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.test.web.servlet.ResultActions;

import com.jayway.jsonpath.JsonPath;

import be.meldavex.dbw6000.WebTest;

/**
 * Job 22: the events list of entity 0, on access events inserted as the DBM6000 writes them
 * (door event: GVarID = door ID + 16777216, Field1 = user number, Text1 user, Text2 door).
 */
class EventsTest extends WebTest {

    /**
     * EvType values written into Events rows; each one leads to a description checked below.
     */
    static final int ALLOWED = 0xA0, DENIED_DOOR = 0xB0, EVERYBODY_NEUTRAL = 0x81;

    @Autowired
    DataSource dataSource;
    /**
     * Built in setUp, after the admin login, for each test.
     */
    JdbcTemplate jdbc;
    MockHttpSession s;
    /** a time of yesterday, to the second */
    final LocalDateTime t0 = LocalDateTime.now().minusDays(1).truncatedTo(ChronoUnit.SECONDS);

    @BeforeEach
    void setUp() throws Exception {
        s = admin(); // the program's first database use comes before the test's
        jdbc = new JdbcTemplate(dataSource);
    }

    int newUser(String name, String rights) throws Exception {
        String answer = mvc.perform(put("/user/0").session(s).param("entityId", "0").param("new", "").param("Name", name).param("Rights", rights))
                .andExpect(status().isOk()).andReturn().getResponse().getContentAsString();
        // JsonPath.read throws if the answer has no usernb.
        return JsonPath.read(answer, "$.usernb");
    }

    int newDoor() {
        String name = "Door " + System.nanoTime();
        jdbc.update("INSERT INTO Doors (Name, DoorSN, CtrlID, Pos) VALUES (?, 1, 1, 1)", name);
        return jdbc.queryForObject("SELECT ID FROM Doors WHERE Name=?", Integer.class, name);
    }

    void event(LocalDateTime time, int type, int user, int door) {
        // Task 1 and Field3 0 are fixed. User 5 at door 7 gives Field1 5, GVarID 16777223, Text1
        // "User 5" and Text2 "Door 7".
        jdbc.update("INSERT INTO Events (EvDateTime, Task, EvType, Field1, Field3, GVarID, Text1, Text2) VALUES (?, 1, ?, ?, 0, ?, ?, ?)",
                Timestamp.valueOf(time), type, user, door + 16777216, "User " + user, "Door " + door);
    }

    static String iso(LocalDateTime t) {
        // No fraction and no zone, matching the times the route returns.
        return t.format(DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss"));
    }

    ResultActions events(MockHttpSession session, String filter) throws Exception {
        // The filter is posted as raw JSON text, so tests build it by joining strings.
        return mvc.perform(post("/entity/0/events").session(session).contentType(MediaType.APPLICATION_JSON).content(filter));
    }

    @Test
    void listOfUsersDoorsAndTimeRange() throws Exception {
        int u1 = newUser("Ev One", "0"), u2 = newUser("Ev Two", "0"), d1 = newDoor(), d2 = newDoor(), d3 = newDoor();
        // Of the six rows, only those at minutes 1 to 3 match both the users and the doors and
        // fall in the range from t0 up to, but not including, minute 9.
        event(t0.plusMinutes(1), ALLOWED, u1, d1);
        event(t0.plusMinutes(2), DENIED_DOOR, u2, d2);
        event(t0.plusMinutes(3), ALLOWED, u2, d1);
        event(t0.plusMinutes(4), ALLOWED, u1, d3); // door not asked
        event(t0.minusMinutes(1), ALLOWED, u1, d1); // before the range
        event(t0.plusMinutes(9), ALLOWED, u1, d1); // at the end of the range, which it excludes
        // Ends after "limit": so each call adds its own number and the closing brace.
        String filter = "{\"userNbs\":[" + u1 + "," + u2 + "],\"doorIds\":[" + d1 + "," + d2 + "],\"timeFrom\":\"" + iso(t0)
                + "\",\"timeTo\":\"" + iso(t0.plusMinutes(9)) + "\",\"limit\":";
        // With limit 2, the newest two of the three matches come back, minute 3 then minute 2, and
        // more is true because of the row at minute 1.
        events(s, filter + "2}").andExpect(status().isOk()).andExpect(jsonPath("$.more").value(true))
                .andExpect(jsonPath("$.events[*].time", contains(iso(t0.plusMinutes(3)), iso(t0.plusMinutes(2)))))
                .andExpect(jsonPath("$.events[*].description", contains("Access granted", "Access denied: door")))
                .andExpect(jsonPath("$.events[0].user").value("User " + u2)).andExpect(jsonPath("$.events[0].location").value("Door " + d1));
        // Limit 3 takes all three matches, so more is false.
        events(s, filter + "3}").andExpect(jsonPath("$.more").value(false)).andExpect(jsonPath("$.events.length()").value(3));

        // A fresh session that never logged in gets 401.
        events(new MockHttpSession(), filter + "3}").andExpect(status().isUnauthorized());
        // an operator with the view right only
        int nb = newUser("Viewer", "256");
        String login = jdbc.queryForObject("SELECT OperLogin FROM Operators WHERE UserNb=?", String.class, nb);
        events(login(login, "" + nb), filter + "3}").andExpect(status().isForbidden());
    }

    @Test
    void eventsSharingTheLastTimeJoinThePage() throws Exception {
        int u = newUser("Ev Page", "0"), d = newDoor();
        // Five rows, three of them at minute 40.
        for (int m : new int[] {50, 40, 40, 40, 30})
            event(t0.plusMinutes(m), ALLOWED, u, d);
        String filter = "{\"doorIds\":[" + d + "],\"limit\":";
        // Limit 2 stops on minute 40, but the page takes in all three rows at that time, 4 in all;
        // more stays true for the row at minute 30.
        events(s, filter + "2}").andExpect(jsonPath("$.more").value(true)).andExpect(jsonPath("$.events[*].time",
                contains(iso(t0.plusMinutes(50)), iso(t0.plusMinutes(40)), iso(t0.plusMinutes(40)), iso(t0.plusMinutes(40)))));
        // Limit 4 ends on the last minute-40 row, so the page holds 4 and only minute 30 is left.
        events(s, filter + "4}").andExpect(jsonPath("$.more").value(true)).andExpect(jsonPath("$.events.length()").value(4));
        // Limit 5 takes every row, and more turns false.
        events(s, filter + "5}").andExpect(jsonPath("$.more").value(false)).andExpect(jsonPath("$.events.length()").value(5));
    }

    @Test
    void oneUserStartsAtItsCreation() throws Exception {
        int other = newUser("Ev Other", "0"), u = newUser("Ev Single", "0"), d = newDoor();
        // its newest creation: the number may have been used before
        LocalDateTime created = jdbc.queryForObject("SELECT DateAndTime FROM Log WHERE TableName='Users' AND RecordNb=? AND Changed LIKE '- Name (null -> %' ORDER BY ID DESC LIMIT 1",
                Timestamp.class, u).toLocalDateTime();
        // One second before the creation, so a single-user filter drops it; the row at the
        // creation time itself is kept.
        event(created.minusSeconds(1), ALLOWED, u, d);
        event(created, ALLOWED, u, d);
        // The other user's row at the same earlier second is the control for the two-user filter.
        event(created.minusSeconds(1), ALLOWED, other, d);
        // For u alone, only the row at created comes back.
        events(s, "{\"userNbs\":[" + u + "],\"doorIds\":[" + d + "],\"limit\":10}")
                .andExpect(jsonPath("$.events[*].time", contains(iso(created))));
        // With two users the creation cut-off no longer applies, and all three rows appear.
        events(s, "{\"userNbs\":[" + u + "," + other + "],\"doorIds\":[" + d + "],\"limit\":10}")
                .andExpect(jsonPath("$.events.length()").value(3));
    }

    @Test
    void descriptionsShowTheIdentifiersAndTheNeutralName() throws Exception {
        int d = newDoor();
        // All three rows share Field1 1 and Text2 'Door'; EvType, Field3 and Text1 change, and
        // Text1 gives the category or area name in the neutral descriptions.
        String sql = "INSERT INTO Events (EvDateTime, Task, EvType, Field1, Field3, GVarID, Text1, Text2) VALUES (?, 1, ?, 1, ?, ?, ?, 'Door')";
        jdbc.update(sql, Timestamp.valueOf(t0.plusMinutes(3)), ALLOWED, 0x101, d + 16777216, "User"); // side 1, second identifier the keypad
        jdbc.update(sql, Timestamp.valueOf(t0.plusMinutes(2)), EVERYBODY_NEUTRAL, 1, d + 16777216, "Staff"); // a category
        jdbc.update(sql, Timestamp.valueOf(t0.plusMinutes(1)), EVERYBODY_NEUTRAL, 2, d + 16777216, "Hall"); // an area
        // Newest first: the allowed row at minute 3 is events[0] and carries the side comment,
        // then the category row, then the area row.
        events(s, "{\"doorIds\":[" + d + "],\"limit\":10}").andExpect(jsonPath("$.events[0].comment").value("Side 1 (Keypad)"))
                .andExpect(jsonPath("$.events[*].description", contains("Access granted", "Category Staff set neutral", "Area Hall set neutral")));
    }

    @Test
    void limitZeroTakesTheDefaultAndTheRowCapSaysMore() throws Exception {
        int d = newDoor();
        // 120 rows, all at t0, for user 1 at the new door.
        for (int i = 0; i < 120; i++)
            event(t0, ALLOWED, 1, d);
        // limit 10 reads 110 rows at the most: all at one time, the page ends at the cap
        events(s, "{\"doorIds\":[" + d + "],\"limit\":10}").andExpect(jsonPath("$.events.length()").value(110)).andExpect(jsonPath("$.more").value(true));
        // Limit 0 takes the default, which returns all 120 rows with more false.
        events(s, "{\"doorIds\":[" + d + "],\"limit\":0}").andExpect(jsonPath("$.events.length()").value(120)).andExpect(jsonPath("$.more").value(false));
        // Leaving limit out gives the same result as 0.
        events(s, "{\"doorIds\":[" + d + "]}").andExpect(jsonPath("$.events.length()").value(120));
    }
}
