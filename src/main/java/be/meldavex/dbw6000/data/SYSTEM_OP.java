/*
 * Names the three system options known to the web application.
 */
package be.meldavex.dbw6000.data;

public enum SYSTEM_OP {

	W_AdminWebAccess, W_MinKpCodeLen, W_MaxUsersPerPage
}
