/*
 * Declares one public static string constant holding the application name, available for reference
 * elsewhere.
 */
package shkd.tmc.cdm.common;

public class AppflgConstant {

	public static final String KEY_APP_NAME = "tmc-cdm";

}
