/*
 * Creates a contract archive record for every audited sales contract that has no archive linked
 * yet, and runs as a scheduled task. execute gets the candidates from queryContracts, whose field
 * list comes from onPreparePropertys, fills one new shkd_contractinfo object per contract, and
 * saves all of them in a single save operation. It then reloads those contracts by ID, sets the
 * link only where the save result lists the archive's key as successful, and saves the contracts.
 * Contracts whose archive did not save keep matching the query, so the next run retries them.
 */
package shkd.scmc.conm.business.task;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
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
 * @Description 销售合同——生成合同基础档案任务
 */
public class SalContractTask extends AbstractTask {

    private static final Log logger = LogFactory.getLog(SalContractTask.class);

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        DynamicObject[] dynamicObjects = queryContracts();
        if (dynamicObjects == null || dynamicObjects.length == 0) {
            logger.info("未查找到满足生成合同基础档案条件的【销售合同】");
            return;
        }
        // 待保存的合同基础档案集合
        List<DynamicObject> contractInfoList = new ArrayList<>();
        // 销售合同的ID集合
        Set<Object> ids = new HashSet<>();
        // 编码为Key的销售合同基础档案（回写销售合同时使用）
        Map<String, DynamicObject> contractInfoMap = new HashMap<>();
        // Each contract produces one archive. Because the map is keyed by bill number, two
        // contracts with the same bill number both end up linked to the archive built last.
        for (DynamicObject contractBill : dynamicObjects) {
            // 新建销售合同基础档案
            DynamicObject contractInfo = BusinessDataServiceHelper.newDynamicObject("shkd_contractinfo");
            // 合同档案编码取单据编码
            contractInfo.set("shkd_contractid", contractBill.getPkValue());
            // The bill number goes into number and is also the write-back key, while
            // shkd_contractid keeps the bill's primary key.
            contractInfo.set("number", contractBill.getString("billno"));
            // 生效状态
            contractInfo.set("enable", "1");
            // Marks the archive as coming from a sales contract. The party type set below is
            // bd_customer for the same reason.
            contractInfo.set("shkd_contracttype", "conm_salcontract");
            // 自动生成合同基础档案
            contractInfo.set("shkd_autgeneration", "1");
            // 数据状态：已审核
            contractInfo.set("status", "C");
            // 创建人取审核人
            contractInfo.set("creator", contractBill.getDynamicObject("auditor"));
            // These IDs limit the reload below to the contracts processed in this run.
            ids.add(contractBill.getPkValue());
            contractInfo.set("name", contractBill.getString("billname"));
            //合同金额
            contractInfo.set("shkd_contractamount", contractBill.getBigDecimal("totalamount"));
            contractInfo.set("shkd_begindate", contractBill.getDate("biztimebegin"));
            contractInfo.set("shkd_enddate", contractBill.getDate("biztimeend"));
            contractInfo.set("createorg", contractBill.getDynamicObject("org"));
            // 合同状态：已审核
            contractInfo.set("shkd_contractstatus", "audit");
            contractInfo.set("shkd_partytype", "bd_customer");
            DynamicObject customer = contractBill.getDynamicObject("customer");
            contractInfo.set("shkd_contractparty", customer);
            // A customer must be set on every loaded contract because its name is read directly. A
            // missing customer throws before the save, and no archive from this run is stored.
            contractInfo.set("shkd_contparname", customer.getString("name"));
            // 合同类型
            DynamicObject conType = contractBill.getDynamicObject("type");
            // When the contract has no type, the type name and the framework flag stay unset.
            if (conType != null) {
                contractInfo.set("shkd_contype", conType.getString("name"));
                // 合同大类为【框架销售合同】，则选择“是”，其余为“否”
                String conmprop = conType.getString("conmprop");
                // For example, conmprop "A" maps to "1", and "B" or null maps to "0".
                contractInfo.set("shkd_frameworkcontract", "A".equals(conmprop) ? "1" : "0");
            }
            contractInfo.set("shkd_businessuser", contractBill.getDynamicObject("creator"));
            contractInfo.set("shkd_operator", contractBill.getDynamicObject("creator"));
            contractInfo.set("shkd_auditor", contractBill.getDynamicObject("auditor"));
            DynamicObjectCollection billEntries = contractBill.getDynamicObjectCollection("billentry");
            // Only the first entry row's project is used. An empty entry collection leaves the
            // project unset.
            if (billEntries.size() > 0) {
                DynamicObject entry = billEntries.get(0);
                // 取第一行分录的项目
                contractInfo.set("shkd_project", entry.getDynamicObject("project"));
            }
            contractInfoList.add(contractInfo);
            contractInfoMap.put(contractBill.getString("billno"), contractInfo);
        }
        // 保存新建的合同基础档案
        OperationResult result = OperationServiceHelper.executeOperate("save", "shkd_contractinfo",
                contractInfoList.toArray(new DynamicObject[contractInfoList.size()]),
                OperateOption.create());
        // A failed save is logged and the method continues, so archives that were saved can still
        // be linked.
        if (!result.isSuccess()) {
            logger.error("合同基础档案保存失败，未保存的档案不回写到合同：{}", result.getMessage());
        }
        // Only id, billno and the link field are read, which is all the link step touches.
        DynamicObject[] contractBills = BusinessDataServiceHelper.load("conm_salcontract",
                "id,billno,shkd_contractinfo", new QFilter[]{new QFilter("id", "in", ids)});
        for (DynamicObject contractBill : contractBills) {
            String contractCode = contractBill.getString("billno");
            // Contracts without an archive saved in this run keep their current link.
            if (contractInfoMap.containsKey(contractCode)
                    && result.getSuccessPkIds().contains(contractInfoMap.get(contractCode).getPkValue())) {
                // Reached only when the save result lists this archive's primary key as
                // successful.
                contractBill.set("shkd_contractinfo", contractInfoMap.get(contractCode));
            }
        }
        // 保存销售合同
        SaveServiceHelper.save(contractBills);
    }

    /**
     * Picks audited (billstatus C) sales contracts whose link is null or 0. Once a contract is
     * linked it no longer matches, which keeps repeated runs from creating a second archive for
     * it.
     */
    private DynamicObject[] queryContracts() {
        // Both filters are applied together.
        QFilter[] qFilters = new QFilter[2];
        // 已审核
        qFilters[0] = new QFilter("billstatus", "=", "C");
        // 未关联合同基础档案
        qFilters[1] = new QFilter("shkd_contractinfo", " is", null).or(new QFilter("shkd_contractinfo", "=", 0));
        return BusinessDataServiceHelper.load("conm_salcontract",
                onPreparePropertys(),
                qFilters);
    }

    /**
     * Returns the comma-joined fields that execute reads from the bill, ending with the entry
     * rows' project and no trailing comma.
     */
    private String onPreparePropertys() {
        StringBuilder sqlStr = new StringBuilder();
        sqlStr.append("billno").append(",");
        sqlStr.append("billname").append(",");
        sqlStr.append("org").append(",");
        sqlStr.append("type").append(",");
        sqlStr.append("biztimebegin").append(",");
        sqlStr.append("biztimeend").append(",");
        sqlStr.append("totalamount").append(",");
        sqlStr.append("shkd_contractinfo").append(",");

        sqlStr.append("type").append(",");
        sqlStr.append("customer").append(",");
        sqlStr.append("creator").append(",");
        sqlStr.append("auditor").append(",");
        // 单据体
        sqlStr.append("billentry").append(",");
        sqlStr.append("billentry.project");
        return sqlStr.toString();
    }
}
