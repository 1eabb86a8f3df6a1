/*
 * Gives user-related tests helpers that create users, categories and entities by calling the
 * program's own HTTP routes through MockMvc, then read results back from the JSON answers or
 * straight from the database. Every user number that newUser makes is recorded in made. After each
 * test, the recorded users that still have a name and no entity are sent to the list route with
 * delete=1 under a fresh admin session. viewer chains newUser, putUser and login to give a second,
 * view-only session. tag supplies unique names, so lookups by name find only rows this run made.
 */
package be.meldavex.dbw6000;

import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.put;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;


import org.junit.jupiter.api.AfterEach;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.test.web.servlet.MvcResult;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * Users, categories and entities made through the program's own routes, for the users jobs.
 */
abstract class UsersTestBase extends WebTest {

    /**
     * One mapper parses every answer body; SEQ only feeds the last letter of tag.
     */
    static final ObjectMapper JSON = new ObjectMapper();
    static final AtomicInteger SEQ = new AtomicInteger();

    @Autowired
    JdbcTemplate db;
    /** users this test made, blanked again after it so that the slots stay free for other tests */
    final List<Integer> made = new ArrayList<>();

    @AfterEach
    void blankMadeUsers() throws Exception {
        // col runs one query per user and column, and queryForObject throws if a recorded user's
        // Users row is gone, which fails the cleanup. Users that have an EntityID or no longer
        // have a name are left out.
        int[] members = made.stream().filter(n -> col(n, "EntityID") == null && col(n, "Name") != null).mapToInt(n -> n).toArray();
        // Skipped when nothing qualifies, so a test that made no users logs in no extra admin
        // session.
        if (members.length > 0)
            list(admin(), "grp_sel=in&delete=1", members);
    }

    /** a word no other test uses, to find one's own users by search */
    static String tag() {
        // Example: if nanoTime ends in 12345678, base 36 gives "7CLZI"; on the first call SEQ is
        // 1, giving 'B', so the tag is "Q7CLZIB". The letter repeats every 26 calls, so the time
        // part carries the spread.
        return "Q" + Long.toString(System.nanoTime() % 100000000L, 36).toUpperCase() + (char) ('A' + SEQ.incrementAndGet() % 26);
    }

    static JsonNode json(MvcResult r) throws Exception {
        return JSON.readTree(r.getResponse().getContentAsString());
    }

    /** PUT /user/0?entityId=0&new, then an update with the other parameters (name, value …) */
    int newUser(MockHttpSession s, String name, String... params) throws Exception {
        // Only the name goes with the creation. The answer must carry usernb, or get returns null
        // and asInt throws a NullPointerException.
        int nb = json(mvc.perform(put("/user/0").session(s).param("entityId", "0").param("new", "").param("Name", name)).andReturn())
                .get("usernb").asInt();
        // Recorded before any update, so the cleanup still covers the user if putUser fails.
        made.add(nb);
        if (params.length > 0)
            putUser(s, nb, params);
        return nb;
    }

    JsonNode putUser(MockHttpSession s, int nb, String... params) throws Exception {
        var req = put("/user/" + nb).session(s).param("entityId", "0");
        // params are name, value pairs; an odd count throws ArrayIndexOutOfBoundsException at the
        // last name.
        for (int i = 0; i < params.length; i += 2)
            req.param(params[i], params[i + 1]);
        return json(mvc.perform(req).andReturn());
    }

    /** POST /listusers?query with the uids body (leading 0 as the page sends it) */
    MvcResult list(MockHttpSession s, String query, int... uids) throws Exception {
        // Slot 0 keeps the array default of 0, so uids 5 and 7 give the body "[0, 5, 7]".
        int[] body = new int[uids.length + 1];
        System.arraycopy(uids, 0, body, 1, uids.length);
        return mvc.perform(post("/listusers?" + query).session(s).contentType(MediaType.APPLICATION_JSON)
                .content(Arrays.toString(body))).andReturn();
    }

    int newCategory(MockHttpSession s, int entityId, String name) throws Exception {
        // The creation answer is not read. The id is found by listing the entity's categories and
        // matching the name; when names repeat, the first match wins.
        mvc.perform(post("/entity/" + entityId + "/category").session(s).param("name", name));
        for (JsonNode c : json(mvc.perform(get("/entity/" + entityId + "/categories").session(s)).andReturn()))
            if (name.equals(c.get("name").asText()))
                return c.get("id").asInt();
        throw new AssertionError("category " + name + " not created");
    }

    /** a second, visible entity without a user range (POST admin/entity) */
    int newEntity(MockHttpSession s) throws Exception {
        String name = tag();
        mvc.perform(post("/admin/entity").session(s).param("name", name).param("Visible", "true"));
        // Found by its unique tag name; queryForObject throws unless exactly one row matches.
        return db.queryForObject("SELECT ID FROM W_Entity WHERE Name=?", Integer.class, name);
    }

    Object col(int userNb, String column) {
        // The column name goes into the SQL text as given. The value comes back as whatever JDBC
        // type the column has, or null.
        return db.queryForObject("SELECT " + column + " FROM Users WHERE UserNb=?", Object.class, userNb);
    }

    /** a new operator with the VIEW right only, logged in */
    MockHttpSession viewer(MockHttpSession admin) throws Exception {
        int nb = newUser(admin, tag());
        // One update both renames the user and sets rights 256. The login comes from that answer,
        // and the password is the user number as text.
        String login = putUser(admin, nb, "Name", "Viewer" + nb, "Rights", "256").get("login").asText();
        return login(login, String.valueOf(nb));
    }
}
