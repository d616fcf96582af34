/*
 * Holds the source-entity key for bills that come from salary grants.
 */
package shkd.fi.fr.common;

public class AppflgConstant {

	 /**
     * 来源于薪酬发放
     */
    public static final String ENTRY_SHKD_ER_SALARYGRANT = "shkd_er_salarygrant";

}
