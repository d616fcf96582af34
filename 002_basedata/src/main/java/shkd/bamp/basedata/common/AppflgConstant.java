/*
 * Holds the application id string "bamp-basedata" as a shared constant.
 */
package shkd.bamp.basedata.common;

public class AppflgConstant {

    /***应用id*/
    public static final String KEY_APP_NAME = "bamp-basedata";

}
