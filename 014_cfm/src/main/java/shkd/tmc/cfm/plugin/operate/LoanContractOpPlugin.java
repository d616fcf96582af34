/*
 * Keeps contract-archive records in step with loan contract bills as they are audited, unaudited
 * or deleted. onPreparePropertys makes sure the bill fields the handlers read are loaded, and
 * endOperationTransaction picks a handler by operation key. Audit creates an archive for bills
 * without one, or reloads and refreshes the linked one, then links newly created archives back to
 * their bills. Unaudit sets the linked archives' status to unaudit, and delete runs the archive's
 * own unaudit and delete operations. Each handler does its archive writes inside a TX.requiresNew
 * block that marks rollback and rethrows on any failure.
 */
package shkd.tmc.cfm.plugin.operate;

import static shkd.tmc.cfm.common.AppflgConstant.ENTRY_SHKD_CONTRACTINFO;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import shkd.tmc.cfm.common.AppflgConstant;

public class LoanContractOpPlugin extends AbstractOperationServicePlugIn {

	/**
	 * The keys added here are the bill fields saveContractInfo copies into archives and the
	 * archive link that all three handlers read.
	 */
	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		super.onPreparePropertys(e);
		e.getFieldKeys().add("contractno");		// 编号
        e.getFieldKeys().add("contractname");	// 合同名称
        e.getFieldKeys().add("startdate");	    // 开始日期
        e.getFieldKeys().add("enddate");	    // 结束日期
        e.getFieldKeys().add("amount");	        // 合同金额(原币)
        e.getFieldKeys().add("shkd_projectloan"); // 所属项目
        e.getFieldKeys().add("shkd_contractinfo");// 合同基础档案
        e.getFieldKeys().add("org");               // 财务组织.
        e.getFieldKeys().add("loantype");          // 融资品种.
        e.getFieldKeys().add("creator");           // 创建人.
        e.getFieldKeys().add("auditor");           // 审核人.
        e.getFieldKeys().add("shkd_oppositeunit"); // 合同相对方.
        e.getFieldKeys().add("shkd_busicontractno"); // 业务合同编号.
	}
	
	@Override
	public void endOperationTransaction(EndOperationTransactionArgs e) {
		super.endOperationTransaction(e);
		// Only audit, unaudit and delete reach a handler; any other operation key leaves archives
		// untouched.
		if("audit".equals(e.getOperationKey())) {
			saveContractInfo(e.getDataEntities());		//创建生成【合同基础档案】信息
		}else if("unaudit".equals(e.getOperationKey())){
			changeContractInfo(e.getDataEntities());		//更改合同状态为未审核
		}else if("delete".equals(e.getOperationKey())){
			deleteContractInfo(e.getDataEntities());		//删除合同档案
		}
	}
	@Override
	public void afterExecuteOperationTransaction(AfterOperationArgs e) {
		super.afterExecuteOperationTransaction(e);
	}
	
	

	/**
	 * For each audited bill it builds or reloads an archive and overwrites the copied fields on
	 * both kinds. It saves all archives in one batch, then links only the newly created archives
	 * to their bills.
	 */
	private void saveContractInfo(DynamicObject[] dataEntities) {
		
		// 创建【合同基础档案】DDC.
        List<DynamicObject> contractInfoList = new ArrayList<DynamicObject>(0);
        
        // 装配【合同基础档案】EID和【借款合同】EID的映射关系.
        Set<Object> contractids = new HashSet<Object>(0);
        Map<String, DynamicObject>  contractInfoMap = new HashMap<String, DynamicObject>(0);
        
		for(DynamicObject entity : dataEntities) {
			DynamicObject contractInfo; 
			// A bill with no linked archive gets a new one, and only these bills' ids enter
			// contractids; for three bills of which one is already linked, two bills are reloaded
			// and relinked later.
			if(entity.getDynamicObject("shkd_contractinfo") == null){
				contractInfo = BusinessDataServiceHelper.newDynamicObject(ENTRY_SHKD_CONTRACTINFO);
				contractInfo.set("shkd_contractid", entity.getPkValue());                                              // 合同ID.
				contractInfo.set("enable", "1");                                                                                // 启用状态.
				contractInfo.set("shkd_contracttype", AppflgConstant.ENTRY_CFM_LOANCONTRAC);                                    // 合同类型.
				contractInfo.set("shkd_autgeneration", "1");                                                                    // 是否自动生成.
				// Creator is set only on new archives, so an existing archive keeps its creator.
				contractInfo.set("creator", entity.getDynamicObject("auditor"));                                       // 创建人.
				contractids.add(entity.getPkValue());
			}else{
				DynamicObject conInfo = entity.getDynamicObject("shkd_contractinfo");
				// The linked archive is loaded in full so that the batch save below writes to that
				// existing record.
				contractInfo = BusinessDataServiceHelper.loadSingle(conInfo.getPkValue(), ENTRY_SHKD_CONTRACTINFO);
			}
			
			// From here on, fields are written to new and existing archives alike, so a refreshed
			// archive takes the bill's current number, name, amount, dates and people.
			contractInfo.set("status", "C");                                                                             	// 单据状态.
			contractInfo.set("number", entity.getString("contractno"));                                            // 编号.
			contractInfo.set("name", entity.getString("contractname"));                                            // 名称.
			contractInfo.set("shkd_frameworkcontract", "0");                                                                // 是否框架合同.
			contractInfo.set("shkd_contractamount", entity.getBigDecimal("amount"));                               // 合同金额.
			contractInfo.set("shkd_begindate", entity.getDate("startdate"));                                       // 开始日期.
			contractInfo.set("shkd_enddate", entity.getDate("enddate"));                                           // 结束日期.
			contractInfo.set("createorg", entity.getDynamicObject("org"));                                         // 创建组织.
			contractInfo.set("shkd_contractstatus", "audit");                                                               // 合同状态.
			contractInfo.set("shkd_contype", "借款合同");                                                                    // 合同类型.
			contractInfo.set("shkd_partytype", "bd_bizpartner");                                                            // 合同相对方类型.
			DynamicObject oppositeunit = entity.getDynamicObject("shkd_oppositeunit");
			// When the bill has no counterparty, an existing archive keeps whatever party and
			// party name it already had.
			if (oppositeunit != null) {
				contractInfo.set("shkd_contractparty", oppositeunit);                                                       // 合同相对方.
				contractInfo.set("shkd_contparname", oppositeunit.getString("name"));                                       // 合同相对方名称.
			}
			contractInfo.set("shkd_businessuser", entity.getDynamicObject("creator"));                             // 业务人员.
			contractInfo.set("shkd_operator", entity.getDynamicObject("creator"));                                 // 经办人.
			contractInfo.set("shkd_auditor", entity.getDynamicObject("auditor"));                                  // 审核人.
			contractInfo.set("shkd_project", entity.getDynamicObject("shkd_projectloan"));                         // 所属项目.
			contractInfo.set("shkd_busicontractno", entity.getString("shkd_busicontractno"));                      //业务合同编号
			contractInfoList.add(contractInfo);
			
			// 装配【合同基础档案】EID和【借款合同】EID的映射关系.
			contractInfoMap.put(entity.getString("contractno"), contractInfo);
		}
		
		/** 生成【合同基础档案】使用新事务 */
		try (TXHandle h = TX.requiresNew()) {
			// Marking rollback and rethrowing discards the archive save and passes the failure on
			// to the audit operation; a failed save result is thrown as well.
			try {
				// 【合同基础档案】批量保存
				OperationResult result = OperationServiceHelper.executeOperate("save", ENTRY_SHKD_CONTRACTINFO,
				contractInfoList.toArray(new DynamicObject[contractInfoList.size()]), OperateOption.create());
				// A failing result is turned into an exception so that the catch below rolls back
				// the batch like any thrown error.
				if (!result.isSuccess()) {
					throw new KDBizException(result.getMessage());
				}
			} catch (Throwable ex) {
				// Marking rollback before rethrowing makes the handle discard the new
				// transaction's writes when the try-with-resources block closes it.
				h.markRollback();
				throw ex;
			}
		}
		
		// 更新【借款合同】的【合同基础档案】字段.
        DynamicObject[] contractBills =BusinessDataServiceHelper.load(AppflgConstant.ENTRY_CFM_LOANCONTRAC,
                "id,contractno,shkd_contractinfo", new QFilter[] {new QFilter("id", QCP.in, contractids)});
        // Only bills whose archive was created in this call are reloaded, and each is given the
        // archive object built above, matched by contract number.
        for (DynamicObject contractBill : contractBills) {
            String contractno = contractBill.getString("contractno");
            // Contract numbers key the map, so if two bills share one, both are linked to the
            // archive built last.
            if (contractInfoMap.containsKey(contractno)) {
            	contractBill.set("shkd_contractinfo", contractInfoMap.get(contractno)); // 合同基础档案
            }
        }
        
        // 执行批量保存.
        SaveServiceHelper.save(contractBills);
		
		
	}
	/**
	 * Collects the archives linked to the unaudited bills and loads only their id and status. It
	 * sets the status to unaudit and saves them in a new transaction.
	 */
	private void changeContractInfo(DynamicObject[] dataEntities) {
		
		
		Set<Object> ids = new HashSet<Object>(0);
		for(DynamicObject contractBill : dataEntities){
			DynamicObject contractinfo = contractBill.getDynamicObject("shkd_contractinfo");
			// Bills without a linked archive add no id and are skipped.
			if(contractinfo != null) 
				ids.add(contractinfo.getPkValue());
		}
		
		DynamicObject[] contractInfos = BusinessDataServiceHelper.load(ENTRY_SHKD_CONTRACTINFO,
		        "id,shkd_contractstatus", new QFilter[] { new QFilter("id", QCP.in, ids) });
		for(DynamicObject contractInfo : contractInfos){
			// This is the counterpart of the audit value set by saveContractInfo; no other archive
			// field changes.
			contractInfo.set("shkd_contractstatus", "unaudit");
		}

		/** 更新【合同基础档案】使用新事务 */
		try (TXHandle h = TX.requiresNew()) {
			try {
				SaveServiceHelper.save(contractInfos);
			} catch (Throwable e) {
				h.markRollback();
				throw e;
			}
		}

	}

	/**
	 * Collects the archive ids linked to the deleted bills and removes those archives through
	 * their own unaudit and delete operations.
	 */
	private void deleteContractInfo(DynamicObject[] dataEntities) {
		Set<Object> ids = new HashSet<Object>(0);
		for(DynamicObject contractBill : dataEntities){
			DynamicObject contractinfo = contractBill.getDynamicObject("shkd_contractinfo");
			if(contractinfo != null) 
				ids.add(contractinfo.getPkValue());
		}

		/** 删除【合同基础档案】使用新事务 */
		try (TXHandle h = TX.requiresNew()) {
			try {

				// Unaudit and delete share one transaction, so a failure in either rolls back
				// both and fails the delete of the bills.
				OperationResult result = OperationServiceHelper.executeOperate("unaudit", ENTRY_SHKD_CONTRACTINFO, ids.toArray(new Object[ids.size()]), OperateOption.create());
				// Delete runs only after unaudit succeeds, and whichever result comes last is
				// checked, so a failure in either step raises the exception below.
				if (result.isSuccess()) {
					result = OperationServiceHelper.executeOperate("delete", ENTRY_SHKD_CONTRACTINFO, ids.toArray(new Object[ids.size()]), OperateOption.create());
				}
				if (!result.isSuccess()) {
					throw new KDBizException(result.getMessage());
				}
			} catch (Throwable e) {
				h.markRollback();
				throw e;
			}
		}
		
		
	}
	

}
