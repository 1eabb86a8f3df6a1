/*
 * Pairs an elevator's id and name with its floor list for JSON; the floors are set separately
 * after construction.
 */
package be.meldavex.dbw6000.json;

import be.meldavex.dbw6000.data.Elevator;
import be.meldavex.dbw6000.data.Floor;

import java.util.List;

/**
 * Corresponds to JsonNameId with the elevator's floors. Elevators are read-only here, so writable
 * stays false.
 */
public class JsonElevator extends JsonNameId {
    List<Floor> floors;

    public JsonElevator(Elevator elevator) {
        // floors stays null until setFloors.
        super(elevator.getId(), elevator.getName());
    }

    public List<Floor> getFloors() {
        return floors;
    }

    public void setFloors(List<Floor> floors) {
        this.floors = floors;
    }
}
