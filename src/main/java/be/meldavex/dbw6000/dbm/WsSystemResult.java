/*
 * Jackson binds the DBM6000 system answer into this read-only object; absent properties stay null,
 * 0 or false.
 */
package be.meldavex.dbw6000.dbm;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Answer of the DBM6000 server to GET /ws/system: identity, version and licence.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class WsSystemResult {

    /**
     * There are no setters, so these annotations let Jackson write the private fields directly.
     */
    @JsonProperty
    private String name;
    @JsonProperty
    private String version;
    /** number of user slots */
    @JsonProperty
    private int users;
    @JsonProperty
    private boolean dinLink;
    /** number of web entities granted by the licence, 0 when none */
    @JsonProperty
    private int dinAccessWeb;

    public String getName() {
        return name;
    }

    public String getVersion() {
        return version;
    }

    public int getUsers() {
        return users;
    }

    public boolean isDinLink() {
        return dinLink;
    }

    public int getDinAccessWeb() {
        return dinAccessWeb;
    }
}
