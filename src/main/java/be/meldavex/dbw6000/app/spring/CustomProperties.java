/*
 * Turns the comma-separated custom.emulation property into a set of names once, at construction,
 * so that other beans can ask whether a test emulation is switched on.
 */
package be.meldavex.dbw6000.app.spring;

import java.util.Arrays;
import java.util.Set;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * Program settings for tests and special installations, read from application.properties.
 */
@Component
public class CustomProperties {

    private final Set<String> emulations;

    /**
     * @param emulation comma-separated names of the emulations to switch on (custom.emulation), e.g. "ctrlOffLine"
     */
    public CustomProperties(@Value("${custom.emulation:}") String emulation) {
        // An unset property gives "", whose split yields one empty piece that the filter drops, so
        // the set is empty; " a, ,b " gives {"a", "b"}.
        emulations = Arrays.stream(emulation.split(","))
                .map(String::trim)
                .filter(s -> !s.isEmpty())
                .collect(Collectors.toSet());
    }

    /**
     * @return true if the named emulation is listed in custom.emulation (exact, case-sensitive name)
     */
    public boolean isEmulation(String name) {
        return emulations.contains(name);
    }
}
