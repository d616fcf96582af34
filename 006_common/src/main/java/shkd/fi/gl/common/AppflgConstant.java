/*
 * Holds one compile-time constant, the application name string, for other code to reference.
 */
package shkd.fi.gl.common;

public class AppflgConstant {

    /**
     * 应用名称
     */
    public final static String KEY_APP_NAME = "fi-gl";
}
