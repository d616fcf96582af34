/*
 * Keeps a contract-info record (shkd_contractinfo) in step with a lease contract as the contract
 * is audited, unaudited and deleted. onPreparePropertys loads the contract fields the handlers
 * read, and endOperationTransaction picks one handler by operation key. On audit, saveContractInfo
 * creates a record for a contract that has none, or reloads and refreshes the linked one, saves
 * them all, then writes links to the new records back onto their contracts. On unaudit the linked
 * records are marked unaudit, and on delete they are unaudited and then deleted; each handler
 * writes those records inside a new transaction of its own.
 */
package shkd.fi.fa.plugin.operate;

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
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 【资产模块】 【租赁合同】 生成 合同基础档案(shkd_contractinfo)
 * 单据操作事务前后插件类：执行当事务或事件失败、回滚事务提交前，配置的后台动作。
 */
public class LeaseContractOpPlugin extends AbstractOperationServicePlugIn
{

	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e)
	{
		super.onPreparePropertys(e);
		// The handlers read these fields off the data entities, so each must be listed here;
		// shkd_contractinfo decides between creating and updating a record, and leaser's name is
		// read on audit.
		e.getFieldKeys().add("number");
		e.getFieldKeys().add("name");
		e.getFieldKeys().add("leasestartdate");
		e.getFieldKeys().add("leaseenddate");
		e.getFieldKeys().add("accumrent");

		e.getFieldKeys().add("shkd_contractinfo");// 合同信息(基础档案)
		e.getFieldKeys().add("leaser");// 合同相对方
		e.getFieldKeys().add("shkd_project");// 项目
		e.getFieldKeys().add("org");// 组织
		e.getFieldKeys().add("creator");// 创建人
		e.getFieldKeys().add("auditor");// 审核人
	}

	@Override
	public void endOperationTransaction(EndOperationTransactionArgs e)
	{
		super.endOperationTransaction(e);
		// Any other operation key leaves the contract-info records untouched.
		if ("audit".equals(e.getOperationKey()))
		{
			// 【审核时】：保存或更新 到 【合同基础档案(shkd_contractinfo)】
			saveContractInfo(e.getDataEntities());

		} else if ("unaudit".equals(e.getOperationKey()))
		{
			// 【反审核时】：更新 【合同基础档案(shkd_contractinfo)】 中 合同状态为 unaudit:未审核
			changeContractInfo(e.getDataEntities());

		} else if ("delete".equals(e.getOperationKey()))
		{
			// 【删除时】：删除关联的 【合同基础档案(shkd_contractinfo)】
			deleteContractInfo(e.getDataEntities());
		}
	}

	@Override
	public void afterExecuteOperationTransaction(AfterOperationArgs e)
	{
		super.afterExecuteOperationTransaction(e);
	}

	/**
	 * 保存或更新 【合同基础档案(shkd_contractinfo)】
	 * 
	 * @param contractBills 租赁合同
	 */
	private void saveContractInfo(DynamicObject[] contractBills)
	{
		List<DynamicObject> contractInfoList = new ArrayList<>();
		Set<Object> ids = new HashSet<>();
		Map<String, DynamicObject> contractInfoMap = new HashMap<>();

		for (DynamicObject contractBill : contractBills)
		{
			DynamicObject contractInfo;
			// A contract with no linked record gets a new one; only these contracts' ids are
			// collected, so only they are written back after the save.
			if (contractBill.getDynamicObject("shkd_contractinfo") == null)
			{
				contractInfo = BusinessDataServiceHelper.newDynamicObject("shkd_contractinfo");
				contractInfo.set("shkd_contractid", contractBill.getPkValue());// *合同ID
				contractInfo.set("enable", "1");// 【有效】
				contractInfo.set("shkd_contracttype", "fa_lease_contract");// *合同类型(租赁合同)
				contractInfo.set("shkd_autgeneration", "1");// *是否自动生成
				contractInfo.set("creator", contractBill.getDynamicObject("auditor"));// 创建人

				ids.add(contractBill.getPkValue());
			} else
			{
				DynamicObject conInfo = contractBill.getDynamicObject("shkd_contractinfo");
				// Reloads the linked record by its primary key so that the save below updates that
				// existing record rather than creating another.
				contractInfo = BusinessDataServiceHelper.loadSingle(conInfo.getPkValue(), "shkd_contractinfo");
			}

			// New and existing records get the same fields from the contract, so a re-audit
			// overwrites earlier values with the contract's current ones.
			contractInfo.set("status", "C");// 单据状态
			contractInfo.set("number", contractBill.getString("number"));// 编码
			contractInfo.set("name", contractBill.getString("name"));// 名称
			contractInfo.set("shkd_frameworkcontract", "0");// 是否框架合同
			contractInfo.set("shkd_contractamount", contractBill.getBigDecimal("accumrent"));// 合同原币总金额
			contractInfo.set("shkd_begindate", contractBill.getDate("leasestartdate"));// 开始日期
			contractInfo.set("shkd_enddate", contractBill.getDate("leaseenddate"));// 结束日期
			contractInfo.set("createorg", contractBill.getDynamicObject("org"));// 创建组织
			contractInfo.set("shkd_contractstatus", "audit");// 合同状态
			contractInfo.set("shkd_contype", "租赁合同");// 合同类型
			contractInfo.set("shkd_partytype", "bd_supplier");// 合作方类型(供应商)
			DynamicObject leaser = contractBill.getDynamicObject("leaser");
			contractInfo.set("shkd_contractparty", leaser);// 合同相对方
			contractInfo.set("shkd_contparname", leaser.getString("name"));// 合同相对方名称
			contractInfo.set("shkd_businessuser", contractBill.getDynamicObject("creator"));// 业务经办人员
			contractInfo.set("shkd_operator", contractBill.getDynamicObject("creator"));// 经办人员
			contractInfo.set("shkd_auditor", contractBill.getDynamicObject("auditor"));// 审核人员
			contractInfo.set("shkd_project", contractBill.getDynamicObject("shkd_project"));// 项目

			contractInfoList.add(contractInfo);

			// Keyed by contract number, and the write-back finds each contract's record through
			// this map; two contracts with the same number in one batch would both map to the
			// later record.
			contractInfoMap.put(contractBill.getString("number"), contractInfo);

		}
		// 保存 合同基础档案(shkd_contractinfo)
		try (TXHandle h = TX.requiresNew())
		{
			try
			{
				// Runs in its own new transaction (requiresNew). It commits apart from the audit
				// transaction unless it throws or fails, in which case it is marked for rollback and
				// the error is rethrown, failing the audit.
				OperationResult result = OperationServiceHelper.executeOperate("save", "shkd_contractinfo", contractInfoList.toArray(new DynamicObject[contractInfoList.size()]), OperateOption.create());
				// A failed save result is turned into an exception so that it takes the same
				// rollback path as a thrown error.
				if (!result.isSuccess())
				{
					throw new KDBizException(result.getMessage());
				}
			} catch (Throwable throwable)
			{
				// Marking rollback and rethrowing undoes this inner transaction and lets the error
				// fail the audit operation itself.
				h.markRollback();
				throw throwable;
			}
		}

		// 回写到 合同中：
		DynamicObject[] contractBills2 = BusinessDataServiceHelper.load("fa_lease_contract", "id,number,shkd_contractinfo", new QFilter[] { new QFilter("id", "in", ids) });
		// Only contracts that received a new record are reloaded, each linked to it by number;
		// contracts that already had a link are left as they are.
		for (DynamicObject contractBill : contractBills2)
		{
			String number = contractBill.getString("number");
			if (contractInfoMap.containsKey(number))
			{
				contractBill.set("shkd_contractinfo", contractInfoMap.get(number));
			}
		}
		// This save runs outside the inner transaction above, after the new records were committed
		// there.
		SaveServiceHelper.save(contractBills2);
	}

	/**
	 * 更新 【合同基础档案(shkd_contractinfo)】 中 合同状态为 unaudit:未审核
	 * 
	 * @param contractBills 租赁合同
	 */
	private void changeContractInfo(DynamicObject[] contractBills)
	{
		Set<Object> ids = new HashSet<>();
		for (DynamicObject contractBill : contractBills)
		{
			// Contracts without a linked record are skipped.
			DynamicObject contractinfo = contractBill.getDynamicObject("shkd_contractinfo");
			if (contractinfo != null)
			{
				ids.add(contractinfo.getPkValue());
			}
		}

		// Only id and status are loaded, and only the status is changed before saving.
		DynamicObject[] contractInfos = BusinessDataServiceHelper.load("shkd_contractinfo", "id,shkd_contractstatus", new QFilter[] { new QFilter("id", "in", ids) });
		for (DynamicObject contractInfo : contractInfos)
		{
			contractInfo.set("shkd_contractstatus", "unaudit");
		}
		try (TXHandle h = TX.requiresNew())
		{
			try
			{
				// Saved in a new transaction; a failure rolls it back and the rethrown error fails
				// the unaudit.
				SaveServiceHelper.save(contractInfos);
			} catch (Throwable throwable)
			{
				h.markRollback();
				throw throwable;
			}
		}
	}

	/**
	 * 删除 【合同基础档案(shkd_contractinfo)】
	 * 
	 * @param contractBills 租赁合同
	 */
	private void deleteContractInfo(DynamicObject[] contractBills)
	{
		Set<Object> ids = new HashSet<>();
		for (DynamicObject contractBill : contractBills)
		{
			DynamicObject contractinfo = contractBill.getDynamicObject("shkd_contractinfo");
			if (contractinfo != null)
			{
				// Several contracts pointing to the same record add its id once, since ids is a
				// set.
				ids.add(contractinfo.getPkValue());
			}
		}

		// Both operations share one new transaction. A thrown error or a failed result rolls back
		// both and fails the delete.
		try (TXHandle h = TX.requiresNew())
		{
			try
			{
				// 反审核
				OperationResult result = OperationServiceHelper.executeOperate("unaudit", "shkd_contractinfo", ids.toArray(new Object[ids.size()]), OperateOption.create());
				// 删除
				if (result.isSuccess())
				{
					// Delete runs only after the unaudit succeeded; if unaudit failed, its result
					// is the one checked below.
					result = OperationServiceHelper.executeOperate("delete", "shkd_contractinfo", ids.toArray(new Object[ids.size()]), OperateOption.create());
				}
				// Whichever step failed, its message becomes the exception, so the catch rolls
				// back both steps together.
				if (!result.isSuccess())
				{
					throw new KDBizException(result.getMessage());
				}
			} catch (Throwable throwable)
			{
				h.markRollback();
				throw throwable;
			}
		}

	}
}
