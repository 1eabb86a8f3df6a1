/*
 * Exercises the users jobs end to end through MockMvc with an admin session. It covers list
 * paging, search and sort; the all-ids answer; the bulk actions posted to the list; the group
 * editor; the single-user save, read and delete; photos; and password reset. Each test checks the
 * reply, either a JSON message or a model, and then reads the stored columns back with col to
 * confirm what really changed. The users are tagged with tag() so that searches only see the
 * test's own rows.
 */
package be.meldavex.dbw6000;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.multipart;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.mock.web.MockMultipartFile;

import com.fasterxml.jackson.databind.JsonNode;

import be.meldavex.dbw6000.app.LoggedUser;

/**
 * Jobs 4 to 9: users list, select all, bulk actions, group edit, one user, photos, password reset.
 */
class UsersJobsTest extends UsersTestBase {

    @Test
    void listPagesSearchesAndSorts() throws Exception {
        MockHttpSession s = admin();
        String t = tag();
        int a = newUser(s, t + " Anna"), b = newUser(s, t + " Bert"), c = newUser(s, t + " Carl");
        // Three matches at two rows a page give lastPage 2. The requested page 2 holds only the
        // third row, which the test expects to be c when sorted ascending and a when sorted
        // descending, since a, b and c are created in that order.
        JsonNode page = json(list(s, "search=" + t + "&searchBy=Name&max_rows=2&page=2&orderby=UserNb"));
        assertEquals(3, page.get("matchCount").asInt());
        assertEquals(2, page.get("lastPage").asInt());
        assertEquals("UserNb", page.get("orderBy").asText());
        // The direction is read from the reply rather than assumed, because it is kept in the
        // session's sort state.
        boolean desc = page.get("orderByDesc").asBoolean();
        assertEquals(desc ? a : c, page.at("/users/0/user/UserNb").asInt());
        // the same column again flips the direction
        mvc.perform(get("/listusers/orderby/UserNb").session(s)).andExpect(status().isOk());
        // No page is asked for, so the first rows come back in the flipped order; b stays in the
        // middle either way.
        page = json(list(s, "search=" + t + "&searchBy=Name"));
        assertEquals(!desc, page.get("orderByDesc").asBoolean());
        assertEquals(desc ? a : c, page.at("/users/0/user/UserNb").asInt());
        assertEquals(b, page.at("/users/1/user/UserNb").asInt());
        // The sort is put back on Name; this reply is not checked.
        mvc.perform(get("/listusers/orderby/Name").session(s));
    }

    @Test
    void allIdsListsEveryMatch() throws Exception {
        MockHttpSession s = admin();
        String t = tag();
        int a = newUser(s, t + " One"), b = newUser(s, t + " Two");
        // The all-ids answer is a JSON array that starts with 0, followed by every match, and not
        // only one page of matches.
        assertEquals("[0," + a + "," + b + "]", list(s, "allIds=1&filter_field=Name&filter_oper=like&filter_value=" + t)
                .getResponse().getContentAsString());
        // With grp_sel=in, only the user numbers passed as extra arguments are kept, so just b is
        // returned.
        assertEquals("[0," + b + "]", list(s, "allIds=1&grp_sel=in&filter_field=Name&filter_oper=like&filter_value=" + t, b)
                .getResponse().getContentAsString());
    }

    @Test
    void bulkAddAndRemoveCategory() throws Exception {
        MockHttpSession s = admin();
        int cat = newCategory(s, 0, tag());
        int a = newUser(s, tag()), b = newUser(s, tag());
        // The category goes to the AuxCateg1 column with a validity range. With skip, users who
        // already hold a value there would be left alone.
        JsonNode r = json(list(s, "grp_sel=in&addCategId=" + cat + "&addCategCol=AuxCateg1&addCategElse=skip"
                + "&addCategFrom=2026-01-01&addCategTo=2026-12-31", a, b));
        assertTrue(r.at("/message/message").asText().contains("Users set as required: 2"));
        assertEquals(cat, col(a, "AuxCateg1"));
        // The end date is stored as a timestamp at midnight.
        assertEquals("2026-12-31 00:00:00.0", col(b, "AuxCategTo1").toString());
        r = json(list(s, "grp_sel=in&removeCateg=" + cat, a, b));
        assertTrue(r.at("/message/message").asText().contains("removed 2 times"));
        assertNull(col(a, "AuxCateg1"));
        // Only a is given a main category, so removing all access reports 1 of 2 users and clears
        // a's category.
        putUser(s, a, "CategoryNb", String.valueOf(cat));
        r = json(list(s, "grp_sel=in&removeAllAccess=1", a, b));
        assertEquals("Access removed for 1 of 2 users", r.at("/message/message").asText());
        assertNull(col(a, "CategoryNb"));
    }

    @Test
    void bulkBeelockCategory() throws Exception {
        MockHttpSession s = admin();
        // BeeLock categories come from the DBM6000; enable the feature on the system entity
        db.update("INSERT INTO BeelockCateg (Name) VALUES ('lock')");
        int bl = db.queryForObject("SELECT MAX(ID) FROM BeelockCateg", Integer.class);
        String name = ((LoggedUser) s.getAttribute("loggedUser")).getCurEntity().getName();
        // Entity 0 is saved again under its current name with BeeLock turned on; the reply is not
        // checked.
        mvc.perform(org.springframework.test.web.servlet.request.MockMvcRequestBuilders.put("/admin/entity/0/").session(s)
                .param("name", name).param("Visible", "true").param("BeelockEnabled", "true"));
        int a = newUser(s, tag());
        JsonNode r = json(list(s, "grp_sel=in&beelockCateg=" + bl, a));
        assertEquals("Users updated: 1", r.at("/message/message").asText());
        assertEquals(bl, col(a, "BeeLockCategID"));
    }

    @Test
    void bulkTransferToAnotherEntity() throws Exception {
        MockHttpSession s = admin();
        int e = newEntity(s);
        int cat = newCategory(s, 0, tag());
        // a holds a main category so that the test can show the transfer clears it.
        int a = newUser(s, tag(), "CategoryNb", String.valueOf(cat)), b = newUser(s, tag());
        JsonNode r = json(list(s, "grp_sel=in&transfer=" + e, a, b));
        assertEquals("2 users transferred", r.at("/message/message").asText());
        assertEquals(e, col(a, "EntityID"));
        assertNull(col(a, "CategoryNb"), "the transfer clears the main category");
    }

    @Test
    void bulkDeleteBlanksTheUsers() throws Exception {
        MockHttpSession s = admin();
        // SEQ keeps the badge and plate unique between tests, because duplicate codes are refused.
        int a = newUser(s, tag(), "Badge1", "7701" + SEQ.incrementAndGet(), "Plate", "1-ABC-" + SEQ.incrementAndGet());
        JsonNode r = json(list(s, "grp_sel=in&delete=1", a));
        assertEquals("1 users deleted", r.at("/message/message").asText());
        // The delete blanks the user's columns, and col still finds the row to read them from.
        assertNull(col(a, "Name"));
        assertNull(col(a, "Badge1"));
        assertNull(col(a, "Plate"));
    }

    @Test
    void groupEditOpensAndSaves() throws Exception {
        MockHttpSession s = admin();
        int cat = newCategory(s, 0, tag());
        int a = newUser(s, tag(), "CategoryNb", String.valueOf(cat)), b = newUser(s, tag(), "CategoryNb", String.valueOf(cat));
        String suids = "[0," + a + "," + b + "]";
        // The model's user map merges the selected users. CategoryNb.same is true because both of
        // them hold cat.
        Map<?, ?> user = (Map<?, ?>) mvc.perform(post("/geteditusersgroup.html").session(s).param("entityId", "0").param("suids", suids))
                .andExpect(status().isOk()).andReturn().getModelAndView().getModel().get("user");
        assertEquals(cat, ((Number) user.get("CategoryNb")).intValue());
        assertEquals(true, user.get("CategoryNb.same"));
        // "NULL" clears the main category for both users, while the other fields set one value on
        // every selected user.
        mvc.perform(post("/editusersgroup.html").session(s).param("entityId", "0").param("suids", suids)
                .param("CategoryNb", "NULL").param("AuxCateg3", String.valueOf(cat)).param("ValidAlways", "0").param("Disabled", "1")
                .param("ValidFrom", "2026-03-01 00:00:00"))
                .andExpect(status().isOk()).andExpect(content().string(org.hamcrest.Matchers.containsString("Users updated: 2")));
        assertNull(col(a, "CategoryNb"));
        assertEquals(cat, col(b, "AuxCateg3"));
        // ValidFrom is cast to text so that it compares as a string rather than as a timestamp
        // object.
        assertEquals(List.of(false, true, "2026-03-01 00:00:00"), List.of(col(b, "ValidAlways"), col(a, "Disabled"), col(b, "CAST(ValidFrom AS CHAR)")));
    }

    @Test
    void oneUserPageCreatesThenClearsTheCategoryDateAndNumber() throws Exception {
        MockHttpSession s = admin();
        String cat = String.valueOf(newCategory(s, 0, tag()));
        // what edituser.html posts for a new user: selects, dates as the handler binds them, fields left empty left out
        String[] page = {"new", "1", "UserNb", "0", "Name", tag(), "CategoryNb", cat, "AuxCateg1", "NULL", "ValidAlways", "false",
                "ValidFrom", "2026-02-01 00:00:00", "ValidTo", "2026-12-31 18:30:00", "Disabled", "false", "CardType1", "10", "BadgeLost", "0"};
        int nb = putUser(s, 0, page).get("usernb").asInt();
        // This user is not made by newUser, so its number is added to made here.
        made.add(nb);
        assertEquals(List.of(Integer.valueOf(cat), 10, "2026-02-01 00:00:00"), List.of(col(nb, "CategoryNb"), col(nb, "CardType1"), col(nb, "CAST(ValidFrom AS CHAR)")));
        page[3] = String.valueOf(nb);
        page[7] = "NULL"; // emptied on the page: a category, a date and a number post NULL
        page[13] = "NULL";
        page[21] = "NULL";
        // Dropping the first pair, new=1, turns the second post into an update of nb.
        assertEquals("Modification saved", putUser(s, nb, Arrays.copyOfRange(page, 2, page.length)).get("message").asText());
        // CardType1 keeps 10 because it was not sent as NULL, while BadgeLost turns from 0 into
        // null.
        mvc.perform(get("/user/" + nb).session(s)).andExpect(jsonPath("$.user.CategoryNb").value(org.hamcrest.Matchers.nullValue()))
                .andExpect(jsonPath("$.user.CardType1").value(10)).andExpect(jsonPath("$.user.ValidFrom").value(org.hamcrest.Matchers.nullValue()))
                .andExpect(jsonPath("$.user.BadgeLost").value(org.hamcrest.Matchers.nullValue()));
    }

    @Test
    void oneUserCreateReadUpdateDeleteAndColumns() throws Exception {
        MockHttpSession s = admin();
        String t = tag();
        int nb = newUser(s, t);
        // Creating the user writes at least one Users row to the Log table containing the tag.
        assertTrue(db.queryForObject("SELECT COUNT(*) FROM Log WHERE TableName='Users' AND RecordNb=? AND Changed LIKE ?",
                Integer.class, nb, "%" + t + "%") > 0);
        // The surrounding spaces of " lab " are stripped, so "lab" is what gets stored.
        assertEquals("Modification saved", putUser(s, nb, "Name", t + " X", "Free1", " lab ").get("message").asText());
        mvc.perform(get("/user/" + nb).session(s)).andExpect(jsonPath("$.user.Name").value(t + " X"))
                .andExpect(jsonPath("$.user.external").value(false));
        assertEquals("lab", col(nb, "Free1"));
        // Rights is posted twice. 256 plus 512 gives the 768 found in W_Operator, and the reply
        // carries a login that the test expects to be the tag in upper case.
        JsonNode op = putUser(s, nb, "Name", t + " X", "Rights", "256", "Rights", "512");
        assertEquals(t.toUpperCase(), op.get("login").asText());
        assertEquals(768, db.queryForObject("SELECT W.Rights FROM W_Operator W JOIN Operators O ON W.OperatorID=O.ID WHERE O.UserNb=?",
                Integer.class, nb));
        // The JSONPath filter checks that one of the listed columns is named Badge1.
        mvc.perform(get("/entity/0/userscolumns").session(s)).andExpect(jsonPath("$[?(@.name=='Badge1')]").exists());
        mvc.perform(get("/entity/0/userscolumns").session(s).param("bygroup", "").param("labelised", ""))
                .andExpect(jsonPath("$[0].columns").isArray());
        mvc.perform(delete("/user/" + nb).session(s)).andExpect(jsonPath("$.message").value("User " + t + " X deleted"));
        // Deleting the user also removes its operator row.
        assertEquals(0, db.queryForObject("SELECT COUNT(*) FROM Operators WHERE UserNb=?", Integer.class, nb));
    }

    @Test
    void photoUploadReadDeleteAndPasswordReset() throws Exception {
        MockHttpSession s = admin();
        int nb = newUser(s, tag());
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // An 800 by 200 image is uploaded as PNG. It is read back as a JPEG 400 pixels wide; only
        // the width is checked.
        ImageIO.write(new BufferedImage(800, 200, BufferedImage.TYPE_INT_RGB), "png", png);
        mvc.perform(multipart("/user/" + nb + "/photo").file(new MockMultipartFile("file", "p.png", "image/png", png.toByteArray())).session(s))
                .andExpect(jsonPath("$.message").value("Photo updated"));
        byte[] jpg = mvc.perform(get("/user/" + nb + "/photo").session(s)).andExpect(content().contentType("image/jpg"))
                .andReturn().getResponse().getContentAsByteArray();
        assertEquals(400, ImageIO.read(new java.io.ByteArrayInputStream(jpg)).getWidth(), "scaled to 400 pixels");
        mvc.perform(delete("/user/" + nb + "/photo").session(s)).andExpect(jsonPath("$.message").value("Photo is deleted"));
        assertNull(col(nb, "PhotoFile"));

        putUser(s, nb, "Name", "Pw" + nb, "Rights", "256");
        // A password is set straight in the table so that the reset can be seen to clear it. The
        // reply names the user number.
        db.update("UPDATE Operators SET OperPassword='secret' WHERE UserNb=?", nb);
        mvc.perform(post("/user/" + nb + "/resetpw").session(s)).andExpect(jsonPath("$.message").value("Password was reset to : " + nb));
        assertNull(db.queryForObject("SELECT OperPassword FROM Operators WHERE UserNb=?", String.class, nb));
    }
}
