package be.meldavex.dbw6000.app;

/**
 * Logger names passed to LogManager.getLogger for application or JDBC logs.
 */
public class LOG {
	/**
	 * For application logs
	 */
	public static String STANDARD = "app";
	/**
	 * For JDBC logs
	 */
	public static String JDBC = "jdbc";
}
