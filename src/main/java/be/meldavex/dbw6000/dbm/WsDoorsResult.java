/*
 * Jackson binds one door entry of a DBM6000 status answer into this object and ignores unknown
 * JSON properties.
 */
package be.meldavex.dbw6000.dbm;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * State of one door in a DBM6000 status answer; sent on as is to the browser.
 * The state byte carries alarm flags in its high bits (0x40, 0x80); alarms is a bit mask.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class WsDoorsResult {

    /**
     * id has no setter, so the annotation lets Jackson fill the private field; state, type and
     * alarms are bound through their setters.
     */
    @JsonProperty
    private int id;
    private int state;
    private int type;
    private int alarms;

    public int getId() {
        return id;
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    /**
     * Compares the whole value with alarm bits included, so a door with an alarm flag set does not
     * match its plain state.
     */
    public boolean isState(int state) {
        return this.state == state;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getAlarms() {
        return alarms;
    }

    public void setAlarms(int alarms) {
        this.alarms = alarms;
    }
}
