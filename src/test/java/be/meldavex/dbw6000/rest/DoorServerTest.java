/*
 * Checks the door routes and the link to the access control server against a separate stub
 * process, started once for the class on the port stored in GeneralOption. One shared instance and
 * an ordered run let the stub, port and JDBC template set in startStub serve every test. Orders 1
 * to 3 need the link up; Order 4 kills the stub, so its own checks and Order 5 see the server
 * away. Doors are written straight into the database, users go through the program's routes, and
 * some checks read the stub's HTTP interface or the ToSend table to see what reached the server.
 */
package be.meldavex.dbw6000.rest;

import static org.hamcrest.Matchers.contains;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.put;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import java.io.File;
import java.net.Socket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

import javax.sql.DataSource;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInstance;
import org.junit.jupiter.api.TestMethodOrder;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.mock.web.MockHttpSession;

import com.jayway.jsonpath.JsonPath;

import be.meldavex.dbw6000.WebTest;
import be.meldavex.dbw6000.dbm.Comm6000Exception;
import be.meldavex.dbw6000.dbm.Server6000;

/**
 * Jobs 18 to 21: live door status, door command, last unknown badge and the server link, against
 * the stand-in stubs/Dbm6000Stub.java started on the database's WebServicePort; stopped for the
 * last tests.
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class DoorServerTest extends WebTest {

    @Autowired
    DataSource dataSource;
    @Autowired
    Server6000 server6000;
    /**
     * Built in startStub from the injected DataSource, after the program has made its first
     * database use.
     */
    JdbcTemplate jdbc;
    /**
     * The running stub process; Order 4 destroys it and stopStub destroys it again.
     */
    Process stub;
    /**
     * The WebServicePort read at start; it is used both to reach the stub and to restore the
     * option after Order 5.
     */
    int port;

    @BeforeAll
    void startStub() throws Exception {
        // Called by hand because @BeforeEach methods have not run yet when @BeforeAll does, and
        // the requests below need mvc with the wrapper.
        answerAsTomcat();
        MockHttpSession s = admin(); // the program's first database use comes before the test's
        jdbc = new JdbcTemplate(dataSource);
        // OptData is text; a NULL or non-numeric value makes parseInt throw, and the whole class
        // fails before any test.
        port = Integer.parseInt(jdbc.queryForObject("SELECT OptData FROM GeneralOption WHERE Name='WebServicePort'", String.class));
        // Runs the stub's source file directly with the same Java as the tests, passing the port
        // and 100; the stub's output goes to target/stub.log.
        stub = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/Dbm6000Stub.java", "" + port, "100")
                .redirectErrorStream(true).redirectOutput(new File("target/stub.log")).start();
        // Waits at most 300 tries of 100 ms, about 30 seconds, for the port to accept a
        // connection. Timing out is not an error here; the assertion below catches a stub that
        // never came up.
        for (int i = 0; i < 300 && !answers(port); i++) Thread.sleep(100);
        // the link comes up on the first database use, or on the connection test the users page triggers
        mvc.perform(get("/listusers.html").session(s));
        // At most 250 checks of 100 ms, about 25 seconds.
        for (int i = 0; i < 250 && !server6000.isConnected(); i++) Thread.sleep(100);
        assertTrue(server6000.isConnected(), "not connected to the stand-in");
    }

    @AfterAll
    void stopStub() {
        // Also runs after Order 4 has already stopped the process.
        stub.destroy();
    }

    static boolean answers(int port) {
        // Any failure to connect counts as not answering; a socket that does connect is closed at
        // once.
        try (Socket s = new Socket("127.0.0.1", port)) {
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /** a door row as the DBM6000 writes it, visible in entity 0 unless private to another entity */
    int newDoor(boolean privateToOther) {
        // The nanoTime in the name makes it unique, so the ID can be read back by name.
        String name = "Door " + System.nanoTime();
        jdbc.update("INSERT INTO Doors (Name, DoorSN, CtrlID, Pos) VALUES (?, 1, 1, 1)", name);
        int id = jdbc.queryForObject("SELECT ID FROM Doors WHERE Name=?", Integer.class, name);
        // INSERT IGNORE lets several private doors share entity 999 without a duplicate-key error.
        if (privateToOther) jdbc.update("INSERT IGNORE INTO W_Entity (ID, Name) VALUES (999, 'Other')");
        if (privateToOther) jdbc.update("INSERT INTO W_Entity_Doors (EntityID, DoorID, PrivateFlag) VALUES (999, ?, 1)", id);
        return id;
    }

    /** @return the answer of PUT /user/0?entityId=0&new with this name and rights (a bit mask, or null) */
    String newUser(MockHttpSession s, String name, String rights) throws Exception {
        // Rights null is sent as "0". The answer must be 200, and its JSON body is returned
        // unparsed for JsonPath.
        return mvc.perform(put("/user/0").session(s).param("entityId", "0").param("new", "").param("Name", name).param("Rights", rights == null ? "0" : rights))
                .andExpect(status().isOk()).andReturn().getResponse().getContentAsString();
    }

    HttpResponse<String> stub(String method, String path) throws Exception {
        // Talks to the stub directly, not through the program, with a fixed Basic Authorization
        // header and no body, using a new client on each call.
        return HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + path))
                .header("Authorization", "Basic dGVzdDp0ZXN0").method(method, HttpRequest.BodyPublishers.noBody()).build(),
                HttpResponse.BodyHandlers.ofString());
    }

    @Test
    @Order(1)
    void statusCommandAndLastUnknownBadge() throws Exception {
        MockHttpSession s = admin();
        int d = newDoor(false);
        mvc.perform(get("/entity/0/doors/status").session(s))
                .andExpect(status().isOk()).andExpect(jsonPath("$[?(@.id==" + d + ")].state", contains(2)));
        mvc.perform(put("/entity/0/door/" + d + "/unlock").session(s)).andExpect(jsonPath("$.type").value("SUCCESS"));
        // After the unlock the same door reads state 3 instead of 2, showing the command reached
        // the stub.
        mvc.perform(get("/entity/0/door/" + d + "/status").session(s)).andExpect(jsonPath("$.id").value(d)).andExpect(jsonPath("$.state").value(3));

        mvc.perform(get("/entity/0/door/" + d + "/lastUnknown").session(s)).andExpect(jsonPath("$.card").doesNotExist());
        // A card presented through the stub's own interface is what lastUnknown then reports, as
        // the text "4711".
        stub("POST", "/ws/doors/" + d + "/present?card=4711");
        mvc.perform(get("/entity/0/door/" + d + "/lastUnknown").session(s)).andExpect(jsonPath("$.card").value("4711"));
    }

    @Test
    @Order(2)
    void doorErrors() throws Exception {
        MockHttpSession s = admin();
        int d = newDoor(false);
        // the server's own error answer is passed on
        mvc.perform(put("/entity/0/door/" + d + "/fly").session(s))
                .andExpect(status().isInternalServerError()).andExpect(jsonPath("$.message").value("unknown command fly"));
        // a door private to another entity is not there for entity 0
        int other = newDoor(true);
        // For another entity's private door, the status route answers 200 with an empty body,
        // while the two routes below refuse with 403.
        mvc.perform(get("/entity/0/door/" + other + "/status").session(s)).andExpect(status().isOk()).andExpect(content().string(""));
        mvc.perform(get("/entity/0/door/" + other + "/lastUnknown").session(s)).andExpect(status().isForbidden());
        mvc.perform(put("/entity/0/door/" + other + "/unlock").session(s)).andExpect(status().isForbidden());
        // Removes entity 999 once its checks are done.
        jdbc.update("DELETE FROM W_Entity WHERE ID=999");
        // an operator with the view right only may see the status, not command nor read badges
        String login = JsonPath.read(newUser(s, "Viewer" + System.nanoTime() % 100000, "256"), "$.login");
        // The login from the creation answer is looked up in Operators to get the user number,
        // which is also the new operator's password.
        int nb = jdbc.queryForObject("SELECT UserNb FROM Operators WHERE OperLogin=?", Integer.class, login);
        MockHttpSession viewer = login(login, "" + nb);
        mvc.perform(get("/entity/0/door/" + d + "/status").session(viewer)).andExpect(status().isOk());
        mvc.perform(put("/entity/0/door/" + d + "/unlock").session(viewer)).andExpect(status().isForbidden());
        mvc.perform(get("/entity/0/door/" + d + "/lastUnknown").session(viewer)).andExpect(status().isForbidden());
        // With no session at all the answer is 401, not 403.
        mvc.perform(get("/entity/0/doors/status")).andExpect(status().isUnauthorized());
    }

    @Test
    @Order(3)
    void userNameAndDeleteReachTheServer() throws Exception {
        MockHttpSession s = admin();
        // Rights null becomes "0", so this user gets no operator rights; usernb is read from the
        // creation answer.
        int nb = JsonPath.read(newUser(s, "Name Pushed", null), "$.usernb");
        mvc.perform(put("/user/" + nb).session(s).param("entityId", "0").param("Name", "Name Renamed"))
                .andExpect(jsonPath("$.type").value("SUCCESS"));
        // The stub's own record of the user shows the new name, so the update was pushed to the
        // server.
        assertTrue(stub("GET", "/ws/users/" + nb).body().contains("\"Name Renamed\""));

        mvc.perform(put("/user/" + nb).session(s).param("entityId", "0").param("Badge1", "9911" + nb)).andExpect(jsonPath("$.type").value("SUCCESS"));
        // Clears queued rows whose range covers this user, so the count after the delete sees only
        // rows the delete queued.
        jdbc.update("DELETE FROM ToSend WHERE DataFrom<=? AND DataTo>=?", nb, nb);

        // the stand-in refuses the delete (it holds no users' records): the program blanks the user and queues it
        mvc.perform(delete("/user/" + nb).session(s)).andExpect(jsonPath("$.type").value("SUCCESS"));
        // Asking the stub directly to delete the user gives 503, the same refusal the program met.
        assertEquals(503, stub("DELETE", "/ws/users/" + nb).statusCode());
        // Both Name and Badge1 must be null for the count to be 0; the row itself may remain.
        assertEquals(0, jdbc.queryForObject("SELECT COUNT(*) FROM Users WHERE UserNb=? AND (Name IS NOT NULL OR Badge1 IS NOT NULL)", Integer.class, nb));
        // At least 3 rows of type 9 covering nb must be queued; a row's range may also cover other
        // users.
        assertTrue(jdbc.queryForObject("SELECT COUNT(*) FROM ToSend WHERE DataToSend=9 AND DataFrom<=? AND DataTo>=?", Integer.class, nb, nb) >= 3);
    }

    @Test
    @Order(4)
    void serverAwayGivesErrorsAndQueuesUsers() throws Exception {
        MockHttpSession s = admin();
        int d = newDoor(false);
        // destroy followed by waitFor makes sure the process has ended before the requests below.
        stub.destroy();
        stub.waitFor();
        // Each read route answers 500 with type ERROR once the server is gone.
        for (String path : new String[] {"/entity/0/doors/status", "/entity/0/door/" + d + "/status", "/entity/0/door/" + d + "/lastUnknown"})
            mvc.perform(get(path).session(s)).andExpect(status().isInternalServerError()).andExpect(jsonPath("$.type").value("ERROR"));
        // A command fails with the fixed message for an unconnected server.
        mvc.perform(put("/entity/0/door/" + d + "/unlock").session(s))
                .andExpect(status().isInternalServerError()).andExpect(jsonPath("$.message").value("The access control server is not connected"));

        // Creating a user still succeeds while the server is away.
        int nb = JsonPath.read(newUser(s, "Queued User", null), "$.usernb");
        // queued rows may take in neighbouring user numbers
        assertTrue(jdbc.queryForObject("SELECT COUNT(*) FROM ToSend WHERE DataToSend=9 AND DataFrom<=? AND DataTo>=?", Integer.class, nb, nb) >= 3);
    }

    @Test
    @Order(5)
    void httpsWithoutPortKeepsTheHttpsPortOnTheNextCheck() throws Exception {
        // Turns SSL on and clears the port, the case this test checks.
        jdbc.update("UPDATE GeneralOption SET OptData='1' WHERE Name='WebServiceSSL'");
        jdbc.update("UPDATE GeneralOption SET OptData=NULL WHERE Name='WebServicePort'"); // no port set
        try {
            // Two rounds, so the port is checked on the next read of the options as well as the
            // first.
            for (int i = 0; i < 2; i++) {
                try {
                    server6000.updateLicence(); // the server is away: only the port matters here
                } catch (Comm6000Exception e) {
                }
            }
            // The port is read once, after both rounds.
            assertEquals(14443, server6000.getWebServicePort());
        } finally {
            // Restored in finally, even when the assertion fails, so the options match the stub's
            // port again for anything run afterwards.
            jdbc.update("UPDATE GeneralOption SET OptData='0' WHERE Name='WebServiceSSL'");
            jdbc.update("UPDATE GeneralOption SET OptData=? WHERE Name='WebServicePort'", "" + port);
        }
    }
}
