package be.meldavex.dbw6000.app;

/**
 * The type of door
 */
public enum DoorType {
	/**
	 * Renaming a constant changes the text accepted by valueOf.
	 */
	DOOR, GATE, APERIO;
}
