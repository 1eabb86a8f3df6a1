/*
 * Carries a door and its programming both to and from the client. The Door constructors fill p
 * from the door, while Jackson builds p from the request body through setP. The boxed flags stay
 * null unless a setter runs, which keeps them out of the JSON.
 */
package be.meldavex.dbw6000.json;

import be.meldavex.dbw6000.data.Door;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * A door with its programming (opened, closed and push-button weeks, calendar) under "p". The
 * flags allowed, remoteAccess and alloc are only sent when set, for the list of all doors.
 */
public class JsonDoorProg extends JsonNameId {
    Door.Prog p;
    /**
     * Boxed so that null means not sent; the setters take primitives, so once set, a flag is
     * always written.
     */
    Boolean allowed;
    Short remoteAccess;
    Character alloc;

    /**
     * The programming as the client sends it back; week or calendar ids of 0 mean none.
     */
    static class ProgBody {
        /**
         * Public fields let Jackson fill the body without setters.
         */
        public int openedWeekId;
        public int closedWeekId;
        public int pbWeekId;
        public int calendarId;
    }

    public JsonDoorProg() {
        // p stays null until the request body sets it.
        super(0, null);
    }

    /**
     * A door known only by id and name: no programming is sent.
     */
    public JsonDoorProg(int id, String name) {
        super(id, name);
    }

    public JsonDoorProg(Door door) {
        super(door.getId(), door.getName());
        this.p = door.getProg();
    }

    public JsonDoorProg(Door door, boolean writable) {
        this(door);
        // writable is inherited from JsonNameId.
        this.writable = writable;
    }

    @JsonInclude(JsonInclude.Include.NON_NULL)
    public Door.Prog getP() {
        return p;
    }

    /**
     * Jackson reads "p" as a ProgBody and converts it; a "p" that is absent or null leaves p null.
     */
    @JsonProperty("p")
    void setP(ProgBody body) {
        // Ids of 0 pass to Door.Prog unchanged.
        this.p = body == null ? null : new Door.Prog(body.openedWeekId, body.closedWeekId, body.pbWeekId, body.calendarId);
    }

    @JsonInclude(JsonInclude.Include.NON_NULL)
    public Boolean getAllowed() {
        return allowed;
    }

    public void setAllowed(boolean allowed) {
        this.allowed = allowed;
    }

    @JsonInclude(JsonInclude.Include.NON_NULL)
    public Short getRemoteAccess() {
        return remoteAccess;
    }

    public void setRemoteAccess(short remoteAccess) {
        this.remoteAccess = remoteAccess;
    }

    /**
     * @return 'p' private, 'c' common or 'n' not allocated to the entity; null when not computed
     */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public Character getAlloc() {
        return alloc;
    }

    public void setAlloc(char alloc) {
        this.alloc = alloc;
    }
}
