/*
 * Holds public string constants, one application id and two entity identifiers, with no behavior
 * of their own.
 */
package shkd.scmc.sm.common;

public class AppflgConstant {
    /*申请appid*/
    public static final String KEY_APP_NAME = "imc-sim";
    /*注册实体标识*/
    public static final String ENTRY_SHKD_EXPORTINVOICE = "shkd_exportinvoice";

    public static final String ENTRY_SM_DELIVERNOTICE = "sm_delivernotice";
}
