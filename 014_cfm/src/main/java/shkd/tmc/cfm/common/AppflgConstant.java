/*
 * Holds the entity keys shared by the scheduled task and the operation plugin: the
 * contract-archive entity and the loan contract bill.
 */
package shkd.tmc.cfm.common;

/**
 * 功能：定义cfm模块各种常量
 * 注意：常量不可修改，选一个在项目里面不重复。一旦定下来，在整个项目里面使用
 */
public class AppflgConstant {
	
	/** 项目应用名称 */
	 public static final String KEY_APP_NAME = "imc-sim";
	 public static final String ENTRY_SHKD_CONTRACTINFO = "shkd_contractinfo";// 合同基础档案.
	 public static final String ENTRY_CFM_LOANCONTRAC = "cfm_loancontractbill";

}
