/*
 * Gives entity tests an admin session and helpers that create entities through the admin HTTP
 * routes and doors through direct SQL. Every id made is recorded so that the after-each hook can
 * remove it. Entities are purged and then deleted through the same routes. Doors are removed from
 * the rows that depend on them up to the door row itself. Names carry a per-instance tag plus a
 * running count, so the lookup by name that follows each insert finds only the row just made.
 */
package be.meldavex.dbw6000;

import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import java.util.ArrayList;
import java.util.List;


import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.test.web.servlet.ResultActions;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

/**
 * Entities made through the admin routes and doors inserted as the DBM6000 would; both are
 * removed after each test.
 */
abstract class EntityTestBase extends WebTest {

    @Autowired
    protected JdbcTemplate jdbc;

    protected MockHttpSession session;
    /**
     * Base-36 text of the nanosecond clock, taken once per test instance, so names made by
     * different tests are unlikely to clash.
     */
    protected final String tag = Long.toString(System.nanoTime(), 36);
    private final List<Integer> entities = new ArrayList<>();
    private final List<Integer> doors = new ArrayList<>();

    @BeforeEach
    void logIn() throws Exception {
        // Every call() sends this session, so helpers only work after this hook has run.
        session = admin();
    }

    @AfterEach
    void cleanUp() throws Exception {
        // The purge and delete replies are not checked, so a failing clean-up does not fail the
        // test that ran before it.
        for (int e : entities) {
            call(post("/admin/entity/" + e + "/purge"));
            call(delete("/admin/entity/" + e));
        }
        for (int d : doors) {
            // Floors of the door's elevators go first, then the elevators, the entity links and
            // the door, so no remaining row refers to a deleted one.
            jdbc.update("DELETE FROM Floors WHERE ElevatorID IN (SELECT ID FROM Elevators WHERE DoorID=?)", d);
            jdbc.update("DELETE FROM Elevators WHERE DoorID=?", d);
            jdbc.update("DELETE FROM W_Entity_Doors WHERE DoorID=?", d);
            jdbc.update("DELETE FROM Doors WHERE ID=?", d);
        }
    }

    protected ResultActions call(MockHttpServletRequestBuilder request) throws Exception {
        return mvc.perform(request.session(session));
    }

    protected int id(String sql, Object... args) {
        // queryForObject needs exactly one row; a missing or duplicated name makes it throw
        // instead of returning a wrong id.
        return jdbc.queryForObject(sql, Integer.class, args);
    }

    /**
     * @return a new entity with one default category, week and timezone
     */
    protected int newEntity() throws Exception {
        // For example, tag "k3x9" with two entities already made gives "Ek3x92".
        String name = "E" + tag + entities.size();
        call(post("/admin/entity").param("name", name).param("nbCategories", "1").param("nbWeeks", "1").param("nbTimezones", "1"))
                .andExpect(status().isNoContent());
        int e = id("SELECT ID FROM W_Entity WHERE Name=?", name);
        entities.add(e);
        return e;
    }

    /**
     * @return a door of controller ctrl at position pos, allocated to no entity
     */
    protected int newDoor(int ctrl, int pos) {
        String name = "D" + tag + doors.size();
        // The serial number packs the controller and position together: controller 1042 at
        // position 3 gives 104203. The calendar subquery must match at most one row.
        jdbc.update("INSERT INTO Doors (Name, DoorSN, CtrlID, Pos, CalendarID) VALUES (?,?,?,?,(SELECT ID FROM Calendars WHERE Pos=0))",
                name, ctrl * 100 + pos, ctrl, pos);
        int d = id("SELECT ID FROM Doors WHERE Name=?", name);
        doors.add(d);
        return d;
    }

    protected void allocate(int entityId, int privateId, int commonId) throws Exception {
        // The common door is also the one given for lock control and for viewing.
        call(post("/admin/entity/" + entityId + "/doors").param("privateIds", "" + privateId).param("commonIds", "" + commonId)
                .param("lockControlIds", "" + commonId).param("viewIds", "" + commonId)).andExpect(status().isNoContent());
    }

    /**
     * @return a controller number no other test uses
     */
    protected static int newCtrl() {
        // Not synchronized, so it gives distinct numbers only when tests call it one at a time.
        return ++ctrl;
    }

    /**
     * Starts at 1000 plus the remainder of the nanosecond clock by 100000, so separate runs tend
     * to start from different numbers.
     */
    private static int ctrl = 1000 + (int) (System.nanoTime() % 100000);
}
