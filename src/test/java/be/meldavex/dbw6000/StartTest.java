/*
 * Runs G.getDB6000 and G.connect against the test database, then checks the stored web version
 * option, that exactly one log row records a change to it, the database version G reports, and
 * that entity 0 and its labels are loaded.
 */
package be.meldavex.dbw6000;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;

import be.meldavex.dbw6000.data.G;

/**
 * The first database use connects: options load, the application's migration runs once, and the
 * entities load.
 */
class StartTest extends WebTest {

    @Autowired
    JdbcTemplate jdbc;

    @Test
    void connectMigratesOnceAndLoadsTheEntities() throws Exception {
        G.getDB6000();
        G.connect();
        assertEquals("4.0", jdbc.queryForObject("SELECT OptData FROM GeneralOption WHERE Name='W_VersionDB'", String.class));
        // A count of 1 shows that connecting again wrote no second version change to the log.
        assertEquals(1, jdbc.queryForObject("SELECT COUNT(*) FROM Log WHERE Changed LIKE 'W_VersionDB%'", Integer.class));
        assertEquals(61, G.getDBVersion());
        assertNotNull(G.getEntity(0));
        assertNotNull(G.getEntity(0).getLabels());
    }
}
