package shkd.fi.fa.business.task;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 【资产模块】 【租赁合同】 生成 合同基础档案(shkd_contractinfo) 执行前/后台任务插件类：执行所需“任务”规范。
 */
public class LeaseContractTask extends AbstractTask
{
	private static final Log logger = LogFactory.getLog(LeaseContractTask.class);

	@Override
	public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException
	{

		// Loads only audited lease contracts (billstatus C) that the filters in queryContracts
		// select; with none, the task logs and ends before anything is saved.
		DynamicObject[] contractBills = queryContracts();
		if (contractBills == null || contractBills.length == 0)
		{
			logger.info("未查找到满足生成合同基础档案条件的【租赁合同】");
			return;
		}

		List<DynamicObject> contractInfoList = new ArrayList<>();
		Set<Object> ids = new HashSet<>();
		Map<String, DynamicObject> contractInfoMap = new HashMap<>();

		for (DynamicObject contractBill : contractBills)
		{
			DynamicObject contractInfo = BusinessDataServiceHelper.newDynamicObject("shkd_contractinfo");
			contractInfo.set("shkd_contractid", contractBill.getPkValue());// *合同ID
			contractInfo.set("enable", "1");// 【有效】
			contractInfo.set("shkd_contracttype", "fa_lease_contract");// *合同类型(租赁合同)
			contractInfo.set("shkd_autgeneration", "1");// *是否自动生成
			// The record's creator is the contract's auditor, which is among the loaded properties.
			contractInfo.set("creator", contractBill.getDynamicObject("auditor"));// 创建人

			// Only contracts that get a new record here are collected, so the write-back below
			// reloads exactly those.
			ids.add(contractBill.getPkValue());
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
			// Throws if the contract has no leaser, which aborts the whole batch before anything
			// is saved.
			contractInfo.set("shkd_contparname", leaser.getString("name"));// 合同相对方名称
			contractInfo.set("shkd_businessuser", contractBill.getDynamicObject("creator"));// 业务经办人员
			contractInfo.set("shkd_operator", contractBill.getDynamicObject("creator"));// 经办人员
			contractInfo.set("shkd_auditor", contractBill.getDynamicObject("auditor"));// 审核人员
			contractInfo.set("shkd_project", contractBill.getDynamicObject("shkd_project"));// 项目

			contractInfoList.add(contractInfo);

			// Keyed by contract number; two loaded contracts with the same number leave only the
			// last record in the map, so both get linked to it.
			contractInfoMap.put(contractBill.getString("number"), contractInfo);
		}
		// 保存 合同基础档案(shkd_contractinfo)
		OperationResult result = OperationServiceHelper.executeOperate("save", "shkd_contractinfo", contractInfoList.toArray(new DynamicObject[contractInfoList.size()]), OperateOption.create());
		if (!result.isSuccess())
		{
			logger.error("合同基础档案保存失败，未保存的档案不回写到合同：{}", result.getMessage());
		}

		// 回写到 合同中：
		DynamicObject[] contractBills2 = BusinessDataServiceHelper.load("fa_lease_contract", "id,number,shkd_contractinfo", new QFilter[] { new QFilter("id", "in", ids) });
		// Each reloaded contract is matched to its new record by number, not by id, and linked only
		// when that record was saved.
		for (DynamicObject contractBill : contractBills2)
		{
			String number = contractBill.getString("number");
			if (contractInfoMap.containsKey(number) && result.getSuccessPkIds().contains(contractInfoMap.get(number).getPkValue()))
			{
				contractBill.set("shkd_contractinfo", contractInfoMap.get(number));
			}
		}
		// Saves the links in a separate step after the records are saved; if this fails, the new
		// records stay without a contract pointing to them, and the contracts are taken up again by
		// the next run.
		SaveServiceHelper.save(contractBills2);
	}

	/**
	 * return 返回满足生成【合同基础档案】条件的【租赁合同】
	 */
	private DynamicObject[] queryContracts()
	{

		// The two filters are ANDed: audited, and shkd_contractinfo null or 0 (no record yet).
		QFilter[] qFilters = new QFilter[2];
		qFilters[0] = new QFilter("billstatus", "=", "C");
		qFilters[1] = new QFilter("shkd_contractinfo", " is", null).or(new QFilter("shkd_contractinfo", "=", 0));

		return BusinessDataServiceHelper.load("fa_lease_contract", onPreparePropertys(), qFilters);
	}

	/**
	 * 拼接租赁合同需要的属性
	 * 
	 * @return 以逗号拼接的属性列表
	 */
	private String onPreparePropertys()
	{
		// Each field adds a trailing comma, so the returned list ends with one, and
		// shkd_contractinfo appears twice.
		StringBuilder sqlStr = new StringBuilder();
		sqlStr.append("number").append(",");
		sqlStr.append("name").append(",");
		sqlStr.append("leasestartdate").append(",");
		sqlStr.append("leaseenddate").append(",");
		sqlStr.append("accumrent").append(",");// 合同总价

		sqlStr.append("shkd_contractinfo").append(",");// 合同信息(基础档案)
		sqlStr.append("leaser").append(",");// 合同相对方

		sqlStr.append("shkd_contractinfo").append(",");// 合同基础档案
		sqlStr.append("shkd_project").append(",");// 项目
		sqlStr.append("org").append(",");// 组织
		sqlStr.append("creator").append(",");// 创建人
		sqlStr.append("auditor").append(",");// 审核人
		return sqlStr.toString();
	}
}
