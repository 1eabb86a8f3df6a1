package be.meldavex.dbw6000.rest;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.Filter;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.setup.MockMvcBuilders;
import org.springframework.web.context.WebApplicationContext;

/**
 * MockMvc that answers as the embedded Tomcat does for handlers that call
 * response.setContentType("text/plain") before returning an object: Tomcat keeps that type out of
 * the response's headers, so Spring writes the object as JSON (the mapping's produces type), while
 * MockHttpServletResponse lists it as a header and Spring then finds no converter for text/plain.
 */
final class AsTomcat {

    private AsTomcat() {
    }

    static MockMvc mvc(WebApplicationContext ctx) {
        List<Filter> filters = new ArrayList<>(ctx.getBeansOfType(Filter.class).values());
        filters.add((req, res, chain) -> chain.doFilter(req, new HttpServletResponseWrapper((HttpServletResponse) res) {
            @Override
            public String getHeader(String name) {
                return "Content-Type".equalsIgnoreCase(name) ? null : super.getHeader(name);
            }
        }));
        return MockMvcBuilders.webAppContextSetup(ctx).addFilters(filters.toArray(new Filter[0])).build();
    }
}
