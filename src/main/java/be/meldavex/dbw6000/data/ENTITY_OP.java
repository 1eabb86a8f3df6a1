/*
 * Names the per-entity options and builds their stored names from G.PREFIX and the constant's
 * name, optionally followed by an index.
 */
package be.meldavex.dbw6000.data;

/**
 * Names of entity-level options. Each is stored in GeneralOption with the entity as Owner (see
 * GeneralOptions.getOwnerEntity) under the name toSql(); the constants carry no values.
 */
public enum ENTITY_OP {

	AdminWebAccess, BeelockEnabled, KeypadPrefix, RangeFrom, RangeTo, Visible;

	/**
	 * @return the stored option name, e.g. "W_KeypadPrefix"
	 */
	public String toSql() {
		return G.PREFIX + name();
	}

	/**
	 * For options kept once per index: RangeFrom with index 0 gives "W_RangeFrom0".
	 */
	public String toSql(int index) {
		return toSql() + index;
	}
}
