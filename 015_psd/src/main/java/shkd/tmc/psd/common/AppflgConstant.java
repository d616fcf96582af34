/*
 * Holds the application name key shared as a constant.
 */
package shkd.tmc.psd.common;

public class AppflgConstant {
	 public static final String KEY_APP_NAME = "tmc-psd";
}
