/*
 * Checks the rules behind the users jobs: how list filters combine, how paging clamps, which users
 * each population shows after transfers, how rights and entity membership refuse actions, how
 * duplicate badge and keypad codes are reported, and the three addCategElse choices. The ids
 * helpers turn a list page into sorted user numbers, so the assertions do not depend on the list
 * order. Refusals are checked both through the status code or redirect and by reading the columns
 * back to see that nothing changed.
 */
package be.meldavex.dbw6000;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.multipart;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.put;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.redirectedUrl;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.mock.web.MockMultipartFile;

import com.fasterxml.jackson.databind.JsonNode;

import be.meldavex.dbw6000.app.LoggedUser;
import be.meldavex.dbw6000.json.AlertMessage;

/**
 * The rules the users jobs rest on: filter operators, paging, populations, rights, cross-entity
 * checks, duplicate codes and the what-if-dirty choices of add-category.
 */
class UsersRulesTest extends UsersTestBase {

    static List<Integer> ids(JsonNode page) {
        List<Integer> ids = new ArrayList<>();
        page.get("users").forEach(u -> ids.add(u.at("/user/UserNb").asInt()));
        // Sorting with a null comparator uses the natural ascending order.
        ids.sort(null);
        return ids;
    }

    List<Integer> ids(MockHttpSession s, String tag, String query) throws Exception {
        // Searching by the test's tag keeps the result to the users this test made.
        return ids(json(list(s, "search=" + tag + "&searchBy=Name&" + query)));
    }

    @Test
    void filterOperators() throws Exception {
        MockHttpSession s = admin();
        String t = tag();
        int red = newUser(s, t + " A", "Name", t + " A", "Free1", "red"), blue = newUser(s, t + " B", "Name", t + " B", "Free1", "blue");
        int none = newUser(s, t + " C");
        String f = "filter_field=Free1&filter_oper=";
        assertEquals(List.of(red), ids(s, t, f + "equal&filter_value=red"));
        // Several values for equal match any one of them.
        assertEquals(List.of(red, blue), ids(s, t, f + "equal&filter_value=red&filter_value=blue"));
        // none has an empty Free1 and still passes diff.
        assertEquals(List.of(blue, none), ids(s, t, f + "diff&filter_value=red"), "diff keeps empty values");
        assertEquals(List.of(blue), ids(s, t, f + "like&filter_value=lu"));
        // nolike "re" drops only red, so blue and the empty value stay.
        assertEquals(List.of(blue, none), ids(s, t, f + "nolike&filter_value=re"));
        // an unknown operator leaves the filter out and says why
        JsonNode page = json(list(s, "search=" + t + "&searchBy=Name&filter_field=Free1&filter_oper=bigger&filter_value=a"));
        // The unknown operator drops the filter, so all three tagged users match, and the message
        // explains why.
        assertEquals(3, page.get("matchCount").asInt());
        assertEquals("User filter: Bad parameter", page.at("/message/message").asText());
        // a search on a column that is not shown is refused
        assertEquals("Invalid search criterium", json(list(s, "search=" + t + "&searchBy=Badge1")).at("/message/message").asText());
    }

    @Test
    void pagingPageCountAndSpares() throws Exception {
        MockHttpSession s = admin();
        String t = tag();
        for (int i = 0; i < 5; i++)
            newUser(s, t + " " + i);
        String q = "search=" + t + "&searchBy=Name&max_rows=2";
        // Five matches at two rows a page make three pages. The asked page 3 comes back as page 2,
        // counted from zero, and it holds one user.
        JsonNode page = json(list(s, q + "&page=3"));
        assertEquals(5, page.get("matchCount").asInt());
        assertEquals(3, page.get("lastPage").asInt());
        assertEquals(2, page.get("page").asInt());
        assertEquals(1, page.get("users").size());
        page = json(list(s, q + "&page=4"));
        assertEquals(0, page.get("page").asInt(), "a page past the end goes back to the first");
        assertEquals(2, page.get("users").size());
        // Five rows fill the first page, so page 2 would be empty and the first page is shown
        // instead.
        page = json(list(s, "search=" + t + "&searchBy=Name&max_rows=5&page=2"));
        assertEquals(0, page.get("page").asInt(), "the page after a last full one goes back to the first");
        assertEquals(5, page.get("users").size());
        // With no match at all, lastPage is 0.
        assertEquals(0, json(list(s, "search=" + t + "X&searchBy=Name")).get("lastPage").asInt());

        int named = json(list(s, "")).get("matchCount").asInt();
        // spares adds free slots to the count, while print leaves them out.
        assertTrue(json(list(s, "spares=true")).get("matchCount").asInt() > named, "spares add the free slots");
        assertEquals(named, json(list(s, "spares=true&print=1")).get("matchCount").asInt(), "printing leaves spares out");
    }

    @Test
    void populations() throws Exception {
        MockHttpSession s = admin();
        String t = tag();
        int e = newEntity(s);
        int cat = newCategory(s, 0, tag());
        int member = newUser(s, t + " M"), external = newUser(s, t + " X", "Name", t + " X", "AuxCateg3", String.valueOf(cat));
        int foreign = newUser(s, t + " F");
        // external keeps an AuxCateg3 category from entity 0 after the transfer, which is what
        // sets it apart from foreign.
        list(s, "grp_sel=in&transfer=" + e, external, foreign);
        assertEquals(List.of(member), ids(s, t, "population=member"));
        assertEquals(List.of(member, external), ids(s, t, "population=access"));
        assertEquals(List.of(external), ids(s, t, "population=external"));
        assertEquals(List.of(foreign), ids(s, t, "population=foreign"));
        assertEquals(List.of(external, foreign), ids(s, t, "population=not_member"));
        assertEquals(List.of(member, external, foreign), ids(s, t, "population=all"));
        // A user from another entity is marked external and comes back without its Badge1 field.
        mvc.perform(get("/user/" + foreign).session(s)).andExpect(jsonPath("$.user.external").value(true))
                .andExpect(jsonPath("$.user.Badge1").doesNotExist());
        // outside the members, a filter on an undisclosed column is left out
        JsonNode page = json(list(s, "population=all&search=" + t + "&searchBy=Name&filter_field=Badge1&filter_oper=equal&filter_value=1"));
        assertEquals(3, page.get("matchCount").asInt());
        assertEquals("WARNING", page.at("/message/type").asText());
    }

    @Test
    void operatorWithoutEnrolIsRefused() throws Exception {
        MockHttpSession admin = admin();
        int cat = newCategory(admin, 0, tag());
        int u = newUser(admin, tag(), "Badge1", "99" + SEQ.incrementAndGet());
        // The viewer session has VIEW. Every write tried below must be refused and leave the data
        // as it was.
        MockHttpSession v = viewer(admin);
        assertTrue(((LoggedUser) v.getAttribute("loggedUser")).checkRight(be.meldavex.dbw6000.app.RIGHT.VIEW));
        for (String q : new String[] {"addCategId=" + cat + "&addCategCol=CategoryNb&addCategElse=skip", "removeCateg=" + cat,
                "removeAllAccess=1", "transfer=0", "delete=1"})
            assertEquals(403, list(v, "grp_sel=in&" + q, u).getResponse().getStatus(), q);
        mvc.perform(put("/user/" + u).session(v).param("entityId", "0").param("Name", "X")).andExpect(status().isForbidden());
        mvc.perform(delete("/user/" + u).session(v)).andExpect(status().isForbidden());
        mvc.perform(multipart("/user/" + u + "/photo").file(new MockMultipartFile("file", new byte[1])).session(v))
                .andExpect(status().isForbidden());
        mvc.perform(post("/user/" + u + "/resetpw").session(v)).andExpect(status().isForbidden());
        mvc.perform(post("/geteditusersgroup.html").session(v).param("entityId", "0").param("suids", "[0," + u + "]"))
                .andExpect(redirectedUrl("listusers.html"));
        // The group editor refuses by redirecting and adding an alert, not with a 403.
        List<AlertMessage> alerts = ((LoggedUser) v.getAttribute("loggedUser")).getAlerts();
        assertEquals("You do not have the right to do this", alerts.get(alerts.size() - 1).getMessage());
        // To the viewer the badges show only as Yes or No, never as their values.
        mvc.perform(get("/user/" + u).session(v)).andExpect(jsonPath("$.user.Badge1").value("Yes"))
                .andExpect(jsonPath("$.user.Badge2").value("No"));
        assertNotEquals(null, col(u, "Name"));
    }

    @Test
    void enrolOnAnotherEntityIsNoRightHere() throws Exception {
        MockHttpSession admin = admin();
        int e = newEntity(admin), u = newUser(admin, tag()), op = newUser(admin, tag());
        String login = putUser(admin, op, "Name", "Enrol" + op, "Rights", "256").get("login").asText();
        // The operator gets rights 2048 on the new entity through a direct insert, and has only
        // 256 on entity 0.
        db.update("INSERT INTO W_Operator (EntityID, OperatorID, Rights) SELECT ?, ID, 2048 FROM Operators WHERE UserNb=?", e, op);
        // The operator logs in with its login and its user number as the password.
        mvc.perform(put("/user/" + u).session(login(login, String.valueOf(op))).param("entityId", String.valueOf(e)).param("Name", "X"))
                .andExpect(status().isForbidden());
        assertNotEquals("X", col(u, "Name"));
    }

    @Test
    void crossEntityAndBlankSelections() throws Exception {
        MockHttpSession s = admin();
        int e = newEntity(s);
        int other = newUser(s, tag()), mine = newUser(s, tag());
        list(s, "grp_sel=in&transfer=" + e, other);
        int foreignCat = newCategory(s, e, tag());
        // The photo is written straight into the table, so there is one for the refused delete to
        // leave in place.
        db.update("UPDATE Users SET PhotoFile=? WHERE UserNb=?", new byte[] {1}, other);
        mvc.perform(delete("/user/" + other + "/photo").session(s)).andExpect(status().isForbidden());
        assertNotEquals(null, col(other, "PhotoFile"));
        // One foreign user in the selection refuses the whole delete, so mine keeps its name.
        assertEquals(403, list(s, "grp_sel=in&delete=1", mine, other).getResponse().getStatus());
        assertNotEquals(null, col(mine, "Name"));
        assertEquals(403, list(s, "grp_sel=in&addCategId=" + foreignCat + "&addCategCol=CategoryNb&addCategElse=skip", mine)
                .getResponse().getStatus());
        assertEquals(403, list(s, "grp_sel=in&removeCateg=" + foreignCat, mine).getResponse().getStatus());
        mvc.perform(post("/editusersgroup.html").session(s).param("entityId", "0").param("suids", "[0," + mine + "]")
                .param("CategoryNb", String.valueOf(foreignCat))).andExpect(status().isForbidden());
        assertNull(col(mine, "CategoryNb"));
        mvc.perform(post("/geteditusersgroup.html").session(s).param("entityId", "0").param("suids", "[0," + mine + "," + other + "]"))
                .andExpect(status().isForbidden());
        // The highest user number with neither a name nor an entity serves as a blank slot.
        int blank = db.queryForObject("SELECT MAX(UserNb) FROM Users WHERE Name IS NULL AND EntityID IS NULL", Integer.class);
        // A blank user in the selection still opens the editor, through a redirect and an alert
        // that counts the blank users.
        mvc.perform(post("/geteditusersgroup.html").session(s).param("entityId", "0").param("suids", "[0," + mine + "," + blank + "]"))
                .andExpect(redirectedUrl("listusers.html?grp-user"));
        List<AlertMessage> alerts = ((LoggedUser) s.getAttribute("loggedUser")).getAlerts();
        assertEquals("Warning: the selection contains 1 blank users", alerts.get(alerts.size() - 1).getMessage());
    }

    @Test
    void duplicateCodesAndTakenNumbers() throws Exception {
        MockHttpSession s = admin();
        int n = SEQ.incrementAndGet();
        String keypad = "1" + (70000 + n);
        int a = newUser(s, tag(), "Badge1", "55" + n, "Keypad", keypad), b = newUser(s, tag());
        // "00055" followed by n clashes with a's "55" followed by n, so leading zeros are ignored.
        // The reply names the column and ends with a's number.
        JsonNode r = putUser(s, b, "Name", "B", "Badge1", "00055" + n);
        assertEquals("Badge1", r.get("column").asText());
        assertTrue(r.get("message").asText().endsWith("(user " + a + ")"));
        r = putUser(s, b, "Name", "B", "Keypad", keypad);
        assertEquals("Keypad", r.get("column").asText());
        // Both saves were refused, so b never got the badge.
        assertNull(col(b, "Badge1"));
        // asking for a number that is taken creates the user at a free one, with a warning
        r = json(mvc.perform(put("/user/" + a).session(s).param("entityId", "0").param("new", "").param("Name", tag())).andReturn());
        made.add(r.get("usernb").asInt());
        assertEquals("WARNING", r.get("type").asText());
        assertNotEquals(a, r.get("usernb").asInt());
        // A new user at number 0 with no Name is refused with 400.
        mvc.perform(put("/user/0").session(s).param("entityId", "0").param("new", "")).andExpect(status().isBadRequest());
    }

    @Test
    void addCategoryWhatIfDirty() throws Exception {
        MockHttpSession s = admin();
        int old = newCategory(s, 0, tag()), cat = newCategory(s, 0, tag());
        int dirty = newUser(s, tag(), "CategoryNb", String.valueOf(old)), clean = newUser(s, tag());
        String q = "grp_sel=in&addCategId=" + cat + "&addCategCol=CategoryNb&addCategElse=";
        // With abort, the one user that holds another category is reported and nobody is changed.
        JsonNode r = json(list(s, q + "abort", dirty, clean));
        assertEquals("1 people already have another value in this field", r.at("/message/message").asText());
        assertNull(col(clean, "CategoryNb"), "abort changes nobody");
        // With skip, dirty keeps its old category and only clean gets the new one.
        r = json(list(s, q + "skip", dirty, clean));
        assertTrue(r.at("/message/message").asText().contains("Users skipped: 1"));
        assertEquals(old, col(dirty, "CategoryNb"));
        assertEquals(cat, col(clean, "CategoryNb"));
        // With first, the new category goes into another column for dirty, and clean is counted as
        // set before by the previous call.
        r = json(list(s, q + "first", dirty, clean));
        assertTrue(r.at("/message/message").asText().contains("Users already set before: 1"));
        assertTrue(r.at("/message/message").asText().contains("Users set at another field: 1"));
        assertEquals(old, col(dirty, "CategoryNb"));
        assertEquals(cat, col(dirty, "AuxCateg3"), "the first free simple column takes it");
    }
}
