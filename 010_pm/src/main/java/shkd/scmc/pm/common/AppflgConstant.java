/*
 * Holds one public string constant naming the application, scmc-pm.
 */
package shkd.scmc.pm.common;

/**
 * @Description 应用常量
 */
public class AppflgConstant {
    public static final String KEY_APP_NAME = "scmc-pm" ;
}
