/*
 * Boots the whole Spring application for the web tests and rebuilds MockMvc before each test. The
 * rebuilt MockMvc runs the application's own servlet filters behind a wrapper that hides the
 * response's Content-Type from getHeader. login posts encoded credentials to /home.html and
 * returns the session the request ended with; later requests pass that session to act as the
 * operator. admin is login for the seeded admin.
 */
package be.meldavex.dbw6000;

import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.servlet.Filter;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

import org.junit.jupiter.api.BeforeEach;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.setup.MockMvcBuilders;
import org.springframework.web.context.WebApplicationContext;

import be.meldavex.dbw6000.app.spring.Application;

/**
 * Runs the program against the project's database (scripts/db.sh reset before the tests) and logs
 * in through /home.html as the login page does.
 */
@SpringBootTest(classes = Application.class)
@AutoConfigureMockMvc
public abstract class WebTest {

    @Autowired
    protected MockMvc mvc;

    @Autowired
    private WebApplicationContext context;

    /**
     * Tomcat keeps a preset Content-Type out of getHeader, so handlers that set "text/plain" before
     * returning an object still answer JSON; the mock response does not, hence this wrapper.
     */
    @BeforeEach
    protected void answerAsTomcat() {
        // The wrapper changes only getHeader for Content-Type; setting headers and reading any
        // other header pass through unchanged.
        Filter asTomcat = (request, response, chain) -> chain.doFilter(request, new HttpServletResponseWrapper((HttpServletResponse) response) {
            @Override
            public String getHeader(String name) {
                return "Content-Type".equalsIgnoreCase(name) ? null : super.getHeader(name);
            }
        });
        // asTomcat is added first, so it wraps the response before any of the context's filters
        // see it. The built MockMvc replaces the injected one for the rest of the test.
        mvc = MockMvcBuilders.webAppContextSetup(context).addFilters(asTomcat)
                .addFilters(context.getBeansOfType(Filter.class).values().toArray(new Filter[0])).build();
    }

    /**
     * @return "login+++password", URL-encoded, then in the alphabet of Password.Base64
     */
    protected static String encodeLogin(String login, String password) {
        // The separator is encoded along with the rest, so login "a" and password "1" become
        // "a%2B%2B%2B1" before Base64.
        String s = URLEncoder.encode(login + "+++" + password, StandardCharsets.UTF_8);
        // Standard Base64, with '/' turned into '%' and '=' padding into ';': the bytes "ab"
        // encode to "YWI=" and come out as "YWI;".
        return Base64.getEncoder().encodeToString(s.getBytes(StandardCharsets.UTF_8)).replace('/', '%').replace('=', ';');
    }

    protected MockHttpSession login(String login, String password) throws Exception {
        // No session is passed in, so getSession returns the one the request created, and each
        // call gives a new session.
        return (MockHttpSession) mvc.perform(post("/home.html").param("sB64", encodeLogin(login, password)))
                .andReturn().getRequest().getSession();
    }

    /**
     * @return the session of the seeded DBM admin operator
     */
    protected MockHttpSession admin() throws Exception {
        // Every call logs in again with password "1" and returns a new session.
        return login("admin", "1");
    }
}
