package be.meldavex.dbw6000;

import static org.hamcrest.Matchers.contains;
import static org.hamcrest.Matchers.hasItem;
import static org.hamcrest.Matchers.not;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.put;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.junit.jupiter.api.Test;
import org.springframework.http.MediaType;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

import be.meldavex.dbw6000.data.G;

/**
 * Jobs 10 to 16: categories, weeks, timezones, calendars, free fields, elevators and planned door
 * events of an entity.
 */
class EntityProgrammingTest extends EntityTestBase {

    private static MockHttpServletRequestBuilder json(MockHttpServletRequestBuilder request, String body) {
        return request.contentType(MediaType.APPLICATION_JSON).content(body);
    }

    /** the 96 quarter-hour slots, on from 8:00 to 18:00 */
    private static final String OFFICE = IntStream.range(0, 96).mapToObj(i -> String.valueOf(i >= 32 && i < 72))
            .collect(Collectors.joining(",", "[", "]"));

    private int queued(int dataToSend) {
        return id("SELECT COUNT(*) FROM ToSend WHERE DataToSend=?", dataToSend);
    }

    @Test
    void categories() throws Exception {
        int e = newEntity(), d = newDoor(newCtrl(), 0);
        allocate(e, d, newDoor(newCtrl(), 0));
        int week = id("SELECT ID FROM Weeks WHERE EntityID=?", e);
        call(post("/entity/" + e + "/category").param("name", "Staff").param("AllowedWhenClosed", "true")
                .param("week-0", "" + week).param("doors-0", "" + d)).andExpect(status().isCreated());
        int c = id("SELECT ID FROM Categories WHERE EntityID=? AND Name='Staff'", e);
        call(get("/entity/" + e + "/categories")).andExpect(jsonPath("$[*].name", hasItem("Staff")));
        call(get("/entity/" + e + "/category/" + c)).andExpect(jsonPath("$.allowedWhenClosed").value(true))
                .andExpect(jsonPath("$.categoryProgs[0].weekId").value(week))
                .andExpect(jsonPath("$.categoryProgs[0].doorIds", contains(d)));
        call(put("/entity/" + e + "/category/" + c).param("name", "Staff2").param("week-0", "0")).andExpect(status().isOk());
        call(get("/entity/" + e + "/category/" + c)).andExpect(jsonPath("$.name").value("Staff2"))
                .andExpect(jsonPath("$.allowedWhenClosed").value(false)).andExpect(jsonPath("$.categoryProgs[0].weekId").value(0));
        assertTrue(queued(3) > 0);
        call(delete("/entity/" + e + "/category/" + c)).andExpect(status().isNoContent());
        call(get("/entity/" + e + "/category/" + c)).andExpect(status().isNotFound());
    }

    @Test
    void categoryRules() throws Exception {
        int e = newEntity(), other = newEntity(), d = newDoor(newCtrl(), 0), foreignDoor = newDoor(newCtrl(), 0);
        allocate(e, d, newDoor(newCtrl(), 0));
        allocate(other, foreignDoor, newDoor(newCtrl(), 0));
        jdbc.update("INSERT INTO Elevators (Name, DoorID) VALUES (?,?)", "L" + tag, d);
        int lift = id("SELECT ID FROM Elevators WHERE DoorID=?", d);
        jdbc.update("INSERT INTO Floors (ElevatorID, Name) VALUES (?,'Ground')", lift);
        int floor = id("SELECT ID FROM Floors WHERE ElevatorID=?", lift);
        int foreignWeek = id("SELECT ID FROM Weeks WHERE EntityID=?", other);
        int c = id("SELECT ID FROM Categories WHERE EntityID=?", e);
        // a week of another entity is refused, a door it does not see is dropped, floors follow the request
        call(put("/entity/" + e + "/category/" + c).param("name", "C").param("week-0", "" + foreignWeek))
                .andExpect(jsonPath("$.message").value("week-0 " + foreignWeek + " not found in the entity"));
        call(put("/entity/" + e + "/category/" + c).param("name", "C").param("week-0", "" + id("SELECT ID FROM Weeks WHERE Pos=255"))
                .param("doors-0", "" + d, "" + foreignDoor).param("floors-" + lift, "" + floor)).andExpect(status().isOk());
        call(get("/entity/" + e + "/category/" + c)).andExpect(jsonPath("$.categoryProgs[0].doorIds", contains(d)))
                .andExpect(jsonPath("$.floorIds", contains(floor)));
        call(put("/entity/" + e + "/category/" + c).param("name", "C")).andExpect(status().isOk());
        call(get("/entity/" + e + "/category/" + c)).andExpect(jsonPath("$.floorIds").isEmpty());
        call(get("/entity/" + other + "/category/" + c)).andExpect(status().isNotFound());
        // a category a user holds can not be deleted
        int user = id("SELECT MAX(UserNb) FROM Users WHERE Name IS NULL AND EntityID IS NULL");
        call(put("/user/" + user).param("entityId", "0").param("new", "").param("Name", "U" + tag)).andExpect(status().isOk());
        call(put("/user/" + user).param("entityId", "0").param("Name", "U" + tag).param("CategoryNb", "" + c)).andExpect(status().isOk());
        call(delete("/entity/" + e + "/category/" + c))
                .andExpect(jsonPath("$.message").value("Category_can_not_be_deleted_check_who_is_using_it"));
        assertEquals(1, id("SELECT COUNT(*) FROM Categories WHERE ID=?", c));
    }

    @Test
    void timezonesAndWeeks() throws Exception {
        int e = newEntity(), d = newDoor(newCtrl(), 0);
        allocate(e, d, newDoor(newCtrl(), 0));
        call(json(post("/entity/" + e + "/timezone"), "{\"name\":\"Office\",\"timeslots\":" + OFFICE + "}"))
                .andExpect(status().isCreated()).andExpect(jsonPath("$.data.timeslots[32]").value(true));
        int tz = id("SELECT ID FROM TimeZones WHERE EntityID=? AND Name='Office'", e);
        assertEquals("00000000FFFFFFFFFF000000", jdbc.queryForObject("SELECT HEX(TZ) FROM TimeZones WHERE ID=?", String.class, tz));
        call(get("/entity/" + e + "/timezones")).andExpect(jsonPath("$[*].name", hasItem("Office")));
        call(json(put("/entity/" + e + "/timezone/" + tz), "{\"id\":" + tz + ",\"name\":\"Office2\",\"timeslots\":" + OFFICE + "}"))
                .andExpect(jsonPath("$.data.name").value("Office2"));
        call(get("/entity/" + e + "/timezone/" + tz)).andExpect(jsonPath("$.timeslots[71]").value(true));
        int tzQueued = queued(1);

        String days = "[" + tz + "," + tz + "," + tz + "," + tz + "," + tz + ",0,0,0]";
        call(json(post("/entity/" + e + "/week"), "{\"name\":\"Workdays\",\"timeZones\":" + days + "}")).andExpect(status().isCreated());
        int w = id("SELECT ID FROM Weeks WHERE EntityID=? AND Name='Workdays'", e);
        call(get("/entity/" + e + "/weeks")).andExpect(jsonPath("$[?(@.id==" + w + ")].writable", contains(true)));
        call(json(put("/entity/" + e + "/week/" + w), "{\"id\":" + w + ",\"name\":\"Days\",\"timeZones\":" + days + "}"))
                .andExpect(status().isOk());
        call(get("/entity/" + e + "/week/" + w)).andExpect(jsonPath("$.name").value("Days")).andExpect(jsonPath("$.timeZones[0]").value(tz));
        assertTrue(queued(2) > 0 && tzQueued > 0);

        call(json(put("/entity/" + e + "/door/" + d), "{\"id\":" + d + ",\"p\":{\"openedWeekId\":" + w + "}}")).andExpect(status().isOk());
        call(get("/entity/" + e + "/door/" + d + "/week/" + w)).andExpect(jsonPath("$.name").value("#" + w + " (E" + tag + "0)"));
        call(get("/entity/" + e + "/door/" + d + "/week/" + w + "/timezone/" + tz)).andExpect(jsonPath("$.timeslots[40]").value(true));

        call(json(put("/entity/" + e + "/door/" + d), "{\"id\":" + d + ",\"p\":{}}")).andExpect(status().isOk());
        call(delete("/entity/" + e + "/week/" + w)).andExpect(status().isNoContent());
        call(delete("/entity/" + e + "/timezone/" + tz)).andExpect(status().isNoContent());
        assertEquals(0, id("SELECT COUNT(*) FROM Weeks WHERE ID=?", w) + id("SELECT COUNT(*) FROM TimeZones WHERE ID=?", tz));
    }

    @Test
    void weekAndTimezoneRules() throws Exception {
        int e = newEntity(), other = newEntity(), d = newDoor(newCtrl(), 0);
        allocate(e, d, newDoor(newCtrl(), 0));
        int tz = id("SELECT ID FROM TimeZones WHERE EntityID=?", e), w = id("SELECT ID FROM Weeks WHERE EntityID=?", e);
        int w2424 = id("SELECT ID FROM Weeks WHERE Pos=255");
        String week = "{\"id\":" + w + ",\"name\":\"W\",\"timeZones\":[" + tz + ",0,0,0,0,0,0,0]}";
        call(json(put("/entity/" + e + "/week/" + (w + 1)), week)).andExpect(status().isBadRequest());
        call(json(put("/entity/" + other + "/week/" + w), week)).andExpect(status().isNotFound());
        call(json(put("/entity/" + e + "/week/" + w), week)).andExpect(status().isOk());
        // a timezone used by a week, and the 24/24 week and timezone, stay
        call(delete("/entity/" + e + "/timezone/" + tz)).andExpect(jsonPath("$.message").value("Deletion is impossible"));
        call(delete("/entity/" + e + "/week/" + w2424)).andExpect(status().isNotFound());
        call(get("/entity/" + e + "/week/" + w2424)).andExpect(status().isOk());
        call(get("/entity/" + other + "/timezone/" + tz)).andExpect(status().isNotFound());
        call(json(put("/entity/" + e + "/timezone/" + tz), "{\"id\":0,\"name\":\"x\"}")).andExpect(status().isBadRequest());
        // a door shows only the weeks it is programmed with, and a week only its own timezones
        call(json(put("/entity/" + e + "/door/" + d), "{\"id\":" + d + ",\"p\":{\"pbWeekId\":" + w + "}}")).andExpect(status().isOk());
        call(get("/entity/" + e + "/door/" + d + "/week/" + w2424)).andExpect(jsonPath("$.message").value("You do not have the right to do this"));
        call(get("/entity/" + e + "/door/" + d + "/week/" + w + "/timezone/" + id("SELECT ID FROM TimeZones WHERE EntityID=?", other)))
                .andExpect(status().isNotFound());
        // a week used by a door stays
        call(delete("/entity/" + e + "/week/" + w)).andExpect(jsonPath("$.message").value("Deletion is impossible"));
    }

    @Test
    void calendars() throws Exception {
        int e = newEntity();
        call(json(post("/entity/" + e + "/calendar/0"), "{\"name\":\"Cal\",\"changes\":[{\"2026359\":\"fixed\"},{\"2026100\":\"mobile\"}]}"))
                .andExpect(status().isOk());
        int cal = id("SELECT ID FROM Calendars WHERE EntityID=?", e);
        call(get("/entity/" + e + "/calendars")).andExpect(jsonPath("$[?(@.id==" + cal + ")].writable", contains(true)));
        call(get("/entity/" + e + "/calendar/" + cal).param("year", "2026")).andExpect(jsonPath("$.fixeds", contains("2026-12-25")))
                .andExpect(jsonPath("$.mobiles", contains("2026-04-10"))).andExpect(jsonPath("$.pos").value(id("SELECT Pos FROM Calendars WHERE ID=?", cal)));
        call(json(put("/entity/" + e + "/calendar/" + cal), "{\"name\":\"Cal2\",\"changes\":[{\"2026100\":\"delete\"},{\"2027001\":\"fixed\"}]}"))
                .andExpect(status().isOk());
        call(get("/entity/" + e + "/calendar/" + cal).param("year", "2027")).andExpect(jsonPath("$.name").value("Cal2"))
                .andExpect(jsonPath("$.fixeds", contains("2027-12-25", "2027-01-01"))).andExpect(jsonPath("$.mobiles").doesNotExist());
        assertTrue(queued(4) > 0);
        call(delete("/entity/" + e + "/calendar/" + cal)).andExpect(status().isNoContent());
        assertEquals(0, id("SELECT COUNT(*) FROM CalendarDays WHERE CalendarID=?", cal));
    }

    @Test
    void calendarDaySwitchesBetweenFixedAndMobileOrIsDropped() throws Exception {
        int e = newEntity();
        call(json(post("/entity/" + e + "/calendar/0"), "{\"name\":\"Cal\",\"changes\":[{\"2026359\":\"fixed\"},{\"2026100\":\"mobile\"}]}"));
        int cal = id("SELECT ID FROM Calendars WHERE EntityID=?", e);
        call(json(put("/entity/" + e + "/calendar/" + cal), "{\"name\":\"Cal\",\"changes\":[{\"2026359\":\"mobile\"},{\"2026100\":\"fixed\"}]}"));
        call(get("/entity/" + e + "/calendar/" + cal).param("year", "2026")).andExpect(jsonPath("$.fixeds", contains("2026-04-10")))
                .andExpect(jsonPath("$.mobiles", contains("2026-12-25")));
        // the deleted day leaves no day 0 (2000-01-01) behind that would hide the one added after it
        call(json(put("/entity/" + e + "/calendar/" + cal), "{\"name\":\"Cal\",\"changes\":[{\"2026359\":\"delete\"},{\"2000001\":\"mobile\"}]}"));
        call(get("/entity/" + e + "/calendar/" + cal).param("year", "2000")).andExpect(jsonPath("$.mobiles", contains("2000-01-01")));
    }

    @Test
    void calendarRules() throws Exception {
        int e = newEntity(), other = newEntity(), d = newDoor(newCtrl(), 0);
        allocate(e, d, newDoor(newCtrl(), 0));
        int sys = id("SELECT ID FROM Calendars WHERE Pos=0");
        call(json(post("/entity/" + e + "/calendar/0"), "{\"name\":\"Cal\",\"changes\":[]}")).andExpect(status().isOk());
        int cal = id("SELECT ID FROM Calendars WHERE EntityID=?", e);
        call(json(put("/entity/" + other + "/calendar/" + cal), "{\"name\":\"x\",\"changes\":[]}")).andExpect(status().isNotFound());
        call(get("/entity/" + other + "/calendar/" + cal)).andExpect(status().isNotFound());
        call(delete("/entity/0/calendar/" + sys)).andExpect(jsonPath("$.message").value("Deletion is impossible"));
        call(get("/entity/" + e + "/calendars")).andExpect(jsonPath("$[?(@.id==" + sys + ")].writable", contains(false)));
        // deleting a calendar gives its doors the system calendar back
        call(json(put("/entity/" + e + "/door/" + d), "{\"id\":" + d + ",\"p\":{\"calendarId\":" + cal + "}}")).andExpect(status().isOk());
        call(delete("/entity/" + e + "/calendar/" + cal)).andExpect(status().isNoContent());
        assertEquals(sys, id("SELECT CalendarID FROM Doors WHERE ID=?", d));
    }

    @Test
    void freeFields() throws Exception {
        int e = newEntity();
        call(json(post("/entity/" + e + "/freefield/3"), "{\"number\":3,\"name\":\"Company\",\"mandatory\":true,\"options\":[\"Acme\",\" \",\"Beta\"]}"))
                .andExpect(status().isOk());
        call(get("/entity/" + e + "/freefields")).andExpect(jsonPath("$[*].name", contains("Company")));
        call(get("/entity/" + e + "/freefields").param("all", "")).andExpect(jsonPath("$.length()").value(20))
                .andExpect(jsonPath("$[2].name").value("Company"));
        call(get("/entity/" + e + "/freefield/3")).andExpect(jsonPath("$.options", contains("Acme", "Beta")))
                .andExpect(jsonPath("$.mandatory").value(true));
        call(json(post("/entity/" + e + "/freefield/3"), "{\"number\":3,\"name\":\"Firm\",\"options\":[\"Acme\"]}")).andExpect(status().isOk());
        call(get("/entity/" + e + "/freefield/3")).andExpect(jsonPath("$.name").value("Firm")).andExpect(jsonPath("$.mandatory").value(false));
        call(json(post("/entity/" + e + "/freefield/3"), "{\"number\":4,\"name\":\"x\"}")).andExpect(status().isBadRequest());
        call(get("/entity/" + e + "/freefield/21")).andExpect(jsonPath("$.message").value("number out of range"));
        call(delete("/entity/" + e + "/freefield/3")).andExpect(status().isNoContent());
        call(delete("/entity/" + e + "/freefield/3")).andExpect(status().isNotFound());
        call(get("/entity/" + e + "/freefields")).andExpect(jsonPath("$").isEmpty());
    }

    @Test
    void commonFreeFieldReachesAnEntityLabelWithBlankText() throws Exception {
        int e = newEntity();
        call(json(post("/entity/" + e + "/freefield/6"), "{\"number\":6,\"name\":\"\"}")).andExpect(status().isOk());
        jdbc.update("INSERT INTO GeneralOption (Owner, Name, OptData) VALUES (NULL, 'W_DisclosableUserFields', 'Free6')");
        try {
            G.connect();
            call(json(post("/entity/0/freefield/6"), "{\"number\":6,\"name\":\"Floor\"}")).andExpect(status().isOk());
            call(json(post("/entity/0/freefield/6"), "{\"number\":6,\"name\":\"Storey\"}"))
                    .andExpect(jsonPath("$.type").value("SUCCESS"));
            call(get("/entity/" + e + "/freefield/6")).andExpect(jsonPath("$.name").value("Storey"));
        } finally {
            call(delete("/entity/0/freefield/6"));
            jdbc.update("DELETE FROM GeneralOption WHERE Owner IS NULL AND Name='W_DisclosableUserFields'");
            G.connect();
        }
    }

    @Test
    void elevators() throws Exception {
        int e = newEntity(), other = newEntity(), d = newDoor(newCtrl(), 0);
        allocate(e, d, newDoor(newCtrl(), 0));
        jdbc.update("INSERT INTO Elevators (Name, DoorID) VALUES (?,?)", "L" + tag, d);
        int lift = id("SELECT ID FROM Elevators WHERE DoorID=?", d);
        jdbc.update("INSERT INTO Floors (ElevatorID, Name) VALUES (?,'Ground'),(?,'First')", lift, lift);
        call(get("/entity/" + e + "/elevators")).andExpect(jsonPath("$[?(@.id==" + lift + ")].floors[*].name", contains("Ground", "First")));
        call(get("/entity/" + other + "/elevators")).andExpect(jsonPath("$[*].id", not(hasItem(lift))));
        call(get("/entity/0/elevators")).andExpect(jsonPath("$[*].id", not(hasItem(lift))));
    }

    @Test
    void plannedDoorEvents() throws Exception {
        int e = newEntity(), ctrl = newCtrl(), d1 = newDoor(ctrl, 0), d2 = newDoor(ctrl, 3);
        allocate(e, d1, d2);
        String event = "\"type\":2,\"dateBegin\":\"2030-01-01T08:00:00.000+00:00\",\"dateEnd\":\"2030-01-01T18:00:00.000+00:00\"";
        call(json(post("/entity/" + e + "/planning"), "{\"name\":\"Open day\"," + event + ",\"doorIds\":[" + d1 + "," + d2 + "]}"))
                .andExpect(status().isCreated());
        int p = id("SELECT ID FROM Planning WHERE EntityId=?", e);
        assertEquals("09", jdbc.queryForObject("SELECT LEFT(HEX(ListOfDoors),2) FROM Planning WHERE ID=?", String.class, p));
        call(get("/entity/" + e + "/planning")).andExpect(jsonPath("$[0].name").value("Open day")).andExpect(jsonPath("$[0].writable").value(true));
        call(get("/entity/" + e + "/planning/" + p)).andExpect(jsonPath("$.doorIds", contains(d1, d2)))
                .andExpect(jsonPath("$.dateBegin").value("2030-01-01T08:00:00.000+00:00"));
        call(json(put("/entity/" + e + "/planning/" + p), "{\"id\":" + p + ",\"name\":\"Closed\",\"type\":1,\"doorIds\":[" + d2 + "]}"))
                .andExpect(status().isOk());
        call(get("/entity/" + e + "/planning/" + p)).andExpect(jsonPath("$.name").value("Closed")).andExpect(jsonPath("$.type").value(1))
                .andExpect(jsonPath("$.doorIds", contains(d2)));
        call(delete("/entity/" + e + "/planning/" + p)).andExpect(status().isNoContent());
        assertEquals(0, id("SELECT COUNT(*) FROM Planning WHERE ID=?", p));
    }

    @Test
    void plannedDoorEventRules() throws Exception {
        int e = newEntity(), other = newEntity(), d1 = newDoor(newCtrl(), 0), d2 = newDoor(newCtrl(), 0);
        allocate(e, d1, d2);
        call(json(post("/entity/" + e + "/planning"), "{\"name\":\"Both\",\"type\":1,\"doorIds\":[" + d1 + "," + d2 + "]}"))
                .andExpect(jsonPath("$.message").value("A planned event cannot cover doors of several controllers"));
        call(json(post("/entity/" + e + "/planning"), "{\"name\":\"One\",\"type\":1,\"doorIds\":[" + d1 + "]}")).andExpect(status().isCreated());
        int p = id("SELECT ID FROM Planning WHERE EntityId=?", e);
        call(json(put("/entity/" + e + "/planning/" + p), "{\"id\":0,\"type\":1}")).andExpect(status().isBadRequest());
        call(get("/entity/" + other + "/planning/" + p)).andExpect(jsonPath("$.message").value("You do not have the right to do this"));
        call(delete("/entity/" + other + "/planning/" + p)).andExpect(jsonPath("$.message").value("You do not have the right to do this"));
        call(get("/entity/" + other + "/planning")).andExpect(jsonPath("$").isEmpty());
    }
}
