package shkd.imc.sim.common;

/**
 * 应用程序常量
 *
 */
public class AppflgConstant {
	
	 /**
     * AppID
     */
    public static final String KEY_APP_NAME = "imc-sim";
}
