/*
 * Jackson binds the DBM6000 status answer into this object, with an empty door array by default.
 */
package be.meldavex.dbw6000.dbm;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Answer of the DBM6000 server to GET /ws/status?d=..: one entry per asked door.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class WsStatusResult {

    @JsonProperty
    private WsDoorsResult[] doors = new WsDoorsResult[0];

    /**
     * @return the door entries, empty (never null) when the answer has none
     */
    public WsDoorsResult[] getDoors() {
        // An explicit "doors": null in the JSON sets the field to null, which the getter replaces
        // with an empty array.
        return doors != null ? doors : new WsDoorsResult[0];
    }
}
