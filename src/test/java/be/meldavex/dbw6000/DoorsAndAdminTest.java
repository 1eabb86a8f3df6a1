package be.meldavex.dbw6000;

import static org.hamcrest.Matchers.contains;
import static org.hamcrest.Matchers.hasItem;
import static org.hamcrest.Matchers.not;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.put;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.http.MediaType;
import org.springframework.mock.web.MockHttpSession;

import com.jayway.jsonpath.JsonPath;

/**
 * Job 17 (doors JSON, one door, door programming) and job 23 (entity administration).
 */
class DoorsAndAdminTest extends EntityTestBase {

    private String door(int d, String filter) {
        return "$[?(@.id==" + d + ")]." + filter;
    }

    @Test
    void doorsJson() throws Exception {
        int e = newEntity(), other = newEntity(), ctrl = newCtrl(), d1 = newDoor(ctrl, 5), d2 = newDoor(newCtrl(), 0), d3 = newDoor(newCtrl(), 0);
        allocate(e, d1, d2);
        allocate(other, d3, d2);
        call(get("/entity/" + e + "/doors")).andExpect(jsonPath(door(d1, "writable"), contains(true)))
                .andExpect(jsonPath(door(d2, "writable"), contains(false))).andExpect(jsonPath("$[*].id", not(hasItem(d3))))
                .andExpect(jsonPath("$[0].alloc").doesNotExist());
        call(get("/entity/" + e + "/doors").param("include", "all")).andExpect(jsonPath(door(d1, "allowed"), contains(true)))
                .andExpect(jsonPath(door(d1, "alloc"), contains("p"))).andExpect(jsonPath(door(d3, "allowed"), contains(false)))
                .andExpect(jsonPath(door(d3, "alloc"), contains("n"))).andExpect(jsonPath(door(d3, "p")).isEmpty());
        int sys = id("SELECT ID FROM Calendars WHERE Pos=0"), w = id("SELECT ID FROM Weeks WHERE EntityID=?", e);
        call(get("/entity/" + e + "/door/" + d1)).andExpect(jsonPath("$.p.calendarId").value(sys));
        call(get("/entity/" + e + "/door/" + d3)).andExpect(status().isForbidden());
        call(put("/entity/" + e + "/door/" + d1).contentType(MediaType.APPLICATION_JSON)
                .content("{\"id\":" + d1 + ",\"p\":{\"openedWeekId\":" + w + ",\"closedWeekId\":0,\"pbWeekId\":" + w + ",\"calendarId\":0}}"))
                .andExpect(jsonPath("$.data.p.openedWeekId").value(w)).andExpect(jsonPath("$.data.p.calendarId").value(sys));
        assertEquals(w, id("SELECT PbWeekNb FROM Doors WHERE ID=?", d1));
        assertEquals(1, id("SELECT COUNT(*) FROM ToSend WHERE DataToSend=10 AND DestID=? AND DataFrom=5", ctrl));
    }

    @Test
    void doorUpdateRules() throws Exception {
        int e = newEntity(), d1 = newDoor(newCtrl(), 0), d2 = newDoor(newCtrl(), 0);
        allocate(e, d1, d2);
        String body = "{\"id\":" + d1 + ",\"p\":{\"openedWeekId\":" + id("SELECT ID FROM Weeks WHERE EntityID=?", e) + "}}";
        call(put("/entity/" + e + "/door/" + d2).contentType(MediaType.APPLICATION_JSON).content(body)).andExpect(status().isBadRequest());
        call(put("/entity/" + e + "/door/" + d2).contentType(MediaType.APPLICATION_JSON).content(body.replace("\"id\":" + d1, "\"id\":" + d2)))
                .andExpect(status().isNotFound());
        call(put("/entity/0/door/" + d1).contentType(MediaType.APPLICATION_JSON).content(body)).andExpect(status().isNotFound());
        assertEquals(0, id("SELECT COUNT(OpenedWeekNb) FROM Doors WHERE ID IN (?,?)", d1, d2));
    }

    @Test
    void entityAdministration() throws Exception {
        String name = "A" + tag;
        call(post("/admin/entity").param("name", name).param("nbCategories", "2").param("nbWeeks", "1").param("nbTimezones", "1")
                .param("Visible", "true")).andExpect(status().isNoContent());
        int e = id("SELECT ID FROM W_Entity WHERE Name=?", name);
        call(get("/entity/" + e + "/categories")).andExpect(jsonPath("$[*].name", contains(name + " C01", name + " C02")));
        call(get("/entity/" + e + "/weeks")).andExpect(jsonPath("$[*].name", hasItem(name + " Wk01")));
        call(get("/entity/" + e + "/timezones")).andExpect(jsonPath("$[*].name", hasItem(name + " DTZ01")));
        assertEquals(1, id("SELECT UsersPublic FROM W_Entity WHERE ID=?", e));
        assertEquals("1", jdbc.queryForObject("SELECT OptData FROM GeneralOption WHERE Owner=? AND Name='W_Visible'", String.class, "Entity" + e));

        call(put("/admin/entity/" + e + "/").param("name", name + "b").param("nbCategories", "3").param("nbWeeks", "1").param("nbTimezones", "1")
                .param("rangeEnabled", "true").param("RangeFrom0", "11").param("RangeTo0", "30")).andExpect(status().isNoContent());
        assertEquals(List.of(name + "b", "3", "1", "0"), jdbc.queryForList(
                "SELECT Name FROM W_Entity WHERE ID=? UNION ALL SELECT nbCategories FROM W_Entity WHERE ID=? UNION ALL SELECT firstUserID FROM W_Entity WHERE ID=?"
                        + " UNION ALL SELECT UsersPublic FROM W_Entity WHERE ID=?", String.class, e, e, e, e));
        assertEquals("11", jdbc.queryForObject("SELECT OptData FROM GeneralOption WHERE Owner=? AND Name='W_RangeFrom0'", String.class, "Entity" + e));

        int d1 = newDoor(newCtrl(), 0), d2 = newDoor(newCtrl(), 0), w = id("SELECT ID FROM Weeks WHERE EntityID=?", e);
        allocate(e, d1, d2);
        assertEquals(List.of("1 0 0", "0 1 1"), jdbc.queryForList("SELECT CONCAT_WS(' ', PrivateFlag, LockControlFlag, EventsView) FROM W_Entity_Doors"
                + " WHERE EntityID=? ORDER BY DoorID", String.class, e));
        call(put("/entity/" + e + "/door/" + d1).contentType(MediaType.APPLICATION_JSON).content("{\"id\":" + d1 + ",\"p\":{\"openedWeekId\":" + w + "}}"));
        call(post("/entity/" + e + "/freefield/1").contentType(MediaType.APPLICATION_JSON).content("{\"number\":1,\"name\":\"F\"}"));

        // a named user moved into the entity by the transfer action
        int u = JsonPath.read(call(put("/user/0").param("entityId", "0").param("new", "").param("Name", "P" + tag))
                .andReturn().getResponse().getContentAsString(), "$.usernb");
        call(post("/listusers?grp_sel=in&transfer=" + e).contentType(MediaType.APPLICATION_JSON).content("[0," + u + "]"));
        assertEquals(e, id("SELECT EntityID FROM Users WHERE UserNb=? AND Name IS NOT NULL", u));

        call(post("/admin/entity/" + e + "/purge")).andExpect(status().isNoContent());
        assertEquals(0, id("SELECT COUNT(Name) FROM Users WHERE UserNb=?", u));
        assertEquals(0, id("SELECT (SELECT COUNT(*) FROM Categories WHERE EntityID=?) + (SELECT COUNT(*) FROM Weeks WHERE EntityID=?)"
                + " + (SELECT COUNT(*) FROM TimeZones WHERE EntityID=?) + (SELECT COUNT(OpenedWeekNb) FROM Doors WHERE ID=?)", e, e, e, d1));
        call(get("/entity/" + e + "/freefields")).andExpect(jsonPath("$").isEmpty());

        call(delete("/admin/entity/" + e)).andExpect(status().isNoContent());
        assertEquals(0, id("SELECT (SELECT COUNT(*) FROM W_Entity WHERE ID=?) + (SELECT COUNT(*) FROM W_Entity_Doors WHERE EntityID=?)"
                + " + (SELECT COUNT(*) FROM GeneralOption WHERE Owner=?)", e, e, "Entity" + e));
        call(get("/entity/0/doors")).andExpect(jsonPath("$[*].id", hasItem(d1)));
    }

    @Test
    void allocationChangeResetsTheDoor() throws Exception {
        int e = newEntity(), d1 = newDoor(newCtrl(), 0), d2 = newDoor(newCtrl(), 0), w = id("SELECT ID FROM Weeks WHERE EntityID=?", e);
        allocate(e, d1, d2);
        int c = id("SELECT ID FROM Categories WHERE EntityID=?", e);
        call(put("/entity/" + e + "/category/" + c).param("name", "C").param("week-0", "" + w).param("doors-0", "" + d1, "" + d2));
        call(put("/entity/" + e + "/door/" + d1).contentType(MediaType.APPLICATION_JSON)
                .content("{\"id\":" + d1 + ",\"p\":{\"openedWeekId\":" + w + ",\"pbWeekId\":" + w + "}}"));
        // the private door becomes common: its weeks and calendar go back to the system, categories keep it
        allocate(e, d2, d1);
        assertEquals(List.of(0, id("SELECT ID FROM Calendars WHERE Pos=0")), jdbc.queryForList("SELECT COUNT(OpenedWeekNb) FROM Doors WHERE ID=?"
                + " UNION ALL SELECT CalendarID FROM Doors WHERE ID=?", Integer.class, d1, d1));
        call(get("/entity/" + e + "/category/" + c)).andExpect(jsonPath("$.categoryProgs[0].doorIds", contains(d1, d2)));
        // a door no longer allocated leaves the entity's categories
        call(post("/admin/entity/" + e + "/doors").param("privateIds", "" + d2).param("commonIds", "").param("lockControlIds", "")
                .param("viewIds", "")).andExpect(status().isNoContent());
        call(get("/entity/" + e + "/category/" + c)).andExpect(jsonPath("$.categoryProgs[0].doorIds", contains(d2)));
    }

    @Test
    void onlyDbmAdminsAdministerEntities() throws Exception {
        int e = newEntity(), d = newDoor(newCtrl(), 0);
        int n = id("SELECT MAX(UserNb) FROM Users WHERE Name IS NULL AND EntityID IS NULL");
        call(put("/user/" + n).param("entityId", "0").param("new", "").param("Name", "Op" + tag));
        String login = JsonPath.read(call(put("/user/" + n).param("entityId", "0").param("Name", "Op" + tag).param("Rights", "65536"))
                .andReturn().getResponse().getContentAsString(), "$.login");
        MockHttpSession manager = login(login, "" + n);
        mvc.perform(get("/entity/0/doors").param("include", "all").session(manager))
                .andExpect(jsonPath("$[*].id", hasItem(d))).andExpect(jsonPath("$[0].alloc").doesNotExist());
        mvc.perform(post("/admin/entity").param("name", "X" + tag).session(manager)).andExpect(status().isForbidden());
        mvc.perform(put("/admin/entity/" + e + "/").param("name", "X").session(manager)).andExpect(status().isForbidden());
        mvc.perform(post("/admin/entity/" + e + "/doors").param("privateIds", "" + d).param("commonIds", "").param("lockControlIds", "")
                .param("viewIds", "").session(manager)).andExpect(status().isForbidden());
        mvc.perform(post("/admin/entity/" + e + "/purge").session(manager)).andExpect(status().isForbidden());
        mvc.perform(delete("/admin/entity/" + e).session(manager)).andExpect(status().isForbidden());
        assertEquals(1, id("SELECT COUNT(*) FROM Categories WHERE EntityID=?", e) + id("SELECT COUNT(*) FROM W_Entity_Doors WHERE DoorID=?", d));
        // the system entity is neither purged nor deleted
        call(post("/admin/entity/0/purge")).andExpect(jsonPath("$.message").value("The system entity can not be purged!"));
        call(delete("/admin/entity/0")).andExpect(jsonPath("$.message").value("Entity not defined!"));
    }
}
