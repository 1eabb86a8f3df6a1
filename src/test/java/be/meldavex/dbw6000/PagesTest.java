/*
 * Drives the login form, the main pages, the session guard and the error controller through
 * MockMvc. Each response is checked for its status, its redirect or forward target, and a fragment
 * of its body. Each test works with its own session, taken either from admin() or from the request
 * of a login post.
 */
package be.meldavex.dbw6000;

import static org.hamcrest.Matchers.containsString;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.forwardedUrl;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.redirectedUrl;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpSession;

/**
 * Job 1 to 3: log in, the pages and the error pages.
 */
class PagesTest extends WebTest {

    @Test
    void loginLandsOnTheUsersList() throws Exception {
        // The credentials travel in one encoded sB64 parameter. A correct pair answers with a
        // redirect rather than a rendered page.
        mvc.perform(post("/home.html").param("sB64", encodeLogin("admin", "1")))
                .andExpect(redirectedUrl("listusers.html"));
        MockHttpSession session = admin();
        assertNotNull(session.getAttribute("loggedUser"));
        // Both attributes must be set by the login for the list page that follows to render.
        assertNotNull(session.getAttribute("bnCols"));
        mvc.perform(get("/listusers.html").session(session))
                .andExpect(status().isOk()).andExpect(content().string(containsString("Used: ")));
    }

    @Test
    void wrongPasswordShowsTheFormAgain() throws Exception {
        // The session is read back from the request to show that the refused login stored no
        // logged user in it.
        MockHttpSession session = (MockHttpSession) mvc.perform(post("/home.html").param("sB64", encodeLogin("admin", "2")))
                .andExpect(status().isOk())
                .andExpect(content().string(containsString("Invalid login or password")))
                .andReturn().getRequest().getSession();
        assertNull(session.getAttribute("loggedUser"));
    }

    @Test
    void everyPageRenders() throws Exception {
        MockHttpSession session = admin();
        // Each pair holds a path and a fragment that its HTML body must contain.
        String[][] pages = {{"/listusers.html?col=Name", "<h1>Users"}, {"/edituser.html?usernb=1&entityId=0", "Admin"},
                {"/edituser.html?new=1&entityId=0", "<title>User"}, {"/listdoors.html", "<h1>Doors"},
                {"/listdoorprogs.html", "<h1>Planned door events"}, {"/listevents.html", "<h1>Events"},
                {"/listschedules.html", "<h1>Schedules"}, {"/freefields.html", "<h1>Free fields"}};
        for (String[] page : pages) {
            mvc.perform(get(page[0]).session(session)).andExpect(status().isOk()).andExpect(content().contentTypeCompatibleWith("text/html"))
                    .andExpect(content().string(containsString(page[1])));
        }
        // The group editor is opened by POST, with the selected user numbers sent as a bracketed
        // list.
        mvc.perform(post("/geteditusersgroup.html").session(session).param("entityId", "0").param("suids", "[1]"))
                .andExpect(status().isOk()).andExpect(content().string(containsString("<title>Users group")));
        mvc.perform(get("/listusers/column/ids").session(session)).andExpect(status().isOk());
    }

    @Test
    void withoutSessionPagesGoHomeAndRestAnswers401() throws Exception {
        // Without a session, an HTML page forwards to the login page, while a REST path answers
        // 401 with a JSON message.
        mvc.perform(get("/listdoors.html")).andExpect(forwardedUrl("/home.html"));
        mvc.perform(get("/listusers")).andExpect(status().isUnauthorized())
                .andExpect(jsonPath("$.message").value("Your session expired"));
    }

    @Test
    void errorPages() throws Exception {
        mvc.perform(get("/error/404.html")).andExpect(status().isNotFound()).andExpect(content().string(containsString("Page not found")));
        // The status code is passed as the request attribute that a servlet container sets when it
        // routes to /error.
        mvc.perform(get("/error").requestAttr("javax.servlet.error.status_code", 500))
                .andExpect(content().string(containsString("500")));
        // A 404 for an .html address is answered with a redirect to the static not-found page
        // instead of a rendered error.
        mvc.perform(get("/error").requestAttr("javax.servlet.error.status_code", 404).requestAttr("javax.servlet.error.request_uri", "/x.html"))
                .andExpect(redirectedUrl("/error/404.html"));
        // A JSON content type still gets an answer that names the status code.
        mvc.perform(get("/error").header("Content-Type", "application/json").requestAttr("javax.servlet.error.status_code", 500))
                .andExpect(content().string(containsString("500")));
    }
}
