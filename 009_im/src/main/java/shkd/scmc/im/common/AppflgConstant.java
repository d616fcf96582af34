/*
 * Holds one shared string constant naming the application.
 */
package shkd.scmc.im.common;

public class AppflgConstant{
    /**
     *应用名称
     */
    public final static String KEY_APP_NAME="scmc-im";
}
