/*
 * Creates contract-archive records, as a scheduled task, from audited loan contract bills that
 * have no archive linked yet. execute gets the candidates from queryContracts and builds one new
 * archive per bill from its number, name, amount, dates, organisation, people, project and
 * counterparty. It submits all the archives in one save operation. It then reloads the same bills
 * by id, sets each bill's archive link from a map keyed by contract number, and saves the bills.
 * The save result decides which bills get linked, and bills left unlinked are found again on later
 * runs.
 */
package shkd.tmc.cfm.business.task;

import static shkd.tmc.cfm.common.AppflgConstant.ENTRY_SHKD_CONTRACTINFO;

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
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import shkd.tmc.cfm.common.AppflgConstant;

/**
 * 功能：定時任務-【借款合同】自動生成【合同基礎档案】
 *
 */
public class LoanContractTask extends AbstractTask {

    private static final Log logger = LogFactory.getLog(LoanContractTask.class);

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> params) throws KDException {

        // 根据条件查找：未生成【合同基础档案】、且业务状态为【已审核】的【借款合同】
        DynamicObject[] loanContracts = queryContracts();

        // A null or empty result ends the run before any archive is created or any bill is saved.
        if (loanContracts == null || loanContracts.length == 0) {
            logger.info("未查找到满足生成合同基础档案条件的【借款合同】");
            return;
        }

        // 创建【合同基础档案】DDC.
        List<DynamicObject> contractInfoList = new ArrayList<DynamicObject>(0);

        // 装配【合同基础档案】EID和【借款合同】EID的映射关系.
        Set<Object> contractids = new HashSet<Object>(0);
        // Keyed by contract number, this map lets the reloaded bills find the archive built for
        // them; if two bills share a contract number, the later bill's archive replaces the
        // earlier one.
        Map<String, DynamicObject> contractInfoMap = new HashMap<String, DynamicObject>(0);
        for (DynamicObject loanContract : loanContracts) {

            // 创建【合同基础档案】.
            DynamicObject contractInfo = BusinessDataServiceHelper.newDynamicObject(ENTRY_SHKD_CONTRACTINFO);
            // The bill's primary key is stored on the archive as its contract id, and the bill
            // entity key is stored as its contract type.
            contractInfo.set("shkd_contractid", loanContract.getPkValue());                                                 // 合同ID.
            contractInfo.set("enable", "1");                                                                                // 启用状态.
            contractInfo.set("shkd_contracttype", AppflgConstant.ENTRY_CFM_LOANCONTRAC);                                    // 合同类型.
            contractInfo.set("shkd_autgeneration", "1");                                                                    // 是否自动生成.
            // The archive's creator is the bill's auditor, whereas the business user and operator
            // below take the bill's creator.
            contractInfo.set("creator", loanContract.getDynamicObject("auditor"));                                          // 创建人.
            // Status C is the same code queryContracts uses to select audited bills, so the
            // archive is created already in that status.
            contractInfo.set("status", "C");                                                                             // 单据状态.
            contractInfo.set("number", loanContract.getString("contractno"));                                               // 编号.
            contractInfo.set("name", loanContract.getString("contractname"));                                               // 名称.
            contractInfo.set("shkd_frameworkcontract", "0");                                                                // 是否框架合同.
            contractInfo.set("shkd_contractamount", loanContract.getBigDecimal("amount"));                                  // 合同金额.
            contractInfo.set("shkd_begindate", loanContract.getDate("startdate"));                                          // 开始日期.
            contractInfo.set("shkd_enddate", loanContract.getDate("enddate"));                                              // 结束日期.
            contractInfo.set("createorg", loanContract.getDynamicObject("org"));                                            // 创建组织.
            contractInfo.set("shkd_contractstatus", "audit");                                                               // 合同状态.
            contractInfo.set("shkd_contype", "借款合同");                                                                    // 合同类型.
            contractInfo.set("shkd_partytype", "bd_bizpartner");                                                            // 合同相对方类型.
            // Without a counterparty the party and party name stay unset, while the party type is
            // still written.
            DynamicObject oppositeunit = loanContract.getDynamicObject("shkd_oppositeunit");
            if (oppositeunit != null) {
                contractInfo.set("shkd_contractparty", oppositeunit);                                                       // 合同相对方.
                contractInfo.set("shkd_contparname", oppositeunit.getString("name"));                                       // 合同相对方名称.
            }
            contractInfo.set("shkd_businessuser", loanContract.getDynamicObject("creator"));                                // 业务人员.
            contractInfo.set("shkd_operator", loanContract.getDynamicObject("creator"));                                    // 经办人.
            contractInfo.set("shkd_auditor", loanContract.getDynamicObject("auditor"));                                     // 审核人.
            contractInfo.set("shkd_project", loanContract.getDynamicObject("shkd_projectloan"));                            // 所属项目.
            contractInfo.set("shkd_busicontractno", loanContract.getString("shkd_busicontractno"));                         //业务合同编号
            contractInfoList.add(contractInfo);

            // 装配【合同基础档案】EID和【借款合同】EID的映射关系.
            contractInfoMap.put(loanContract.getString("contractno"), contractInfo);
            // Every candidate id is collected whether or not its archive later saves, so the
            // reload below covers all bills handled in this run.
            contractids.add(loanContract.getPkValue());
        }

        // 【合同基础档案】批量保存
        OperationResult result = OperationServiceHelper.executeOperate("save", ENTRY_SHKD_CONTRACTINFO,
        contractInfoList.toArray(new DynamicObject[contractInfoList.size()]), OperateOption.create());
        // A failed save is only logged, and the method continues so that archives which did save
        // are still linked.
        if (!result.isSuccess()) {
            logger.error("合同基础档案保存失败，未保存的档案不回写到合同：{}", result.getMessage());
        }

        // 更新【借款合同】的【合同基础档案】字段.
        DynamicObject[] contractBills =BusinessDataServiceHelper.load(AppflgConstant.ENTRY_CFM_LOANCONTRAC,
                "id,contractno,shkd_contractinfo", new QFilter[] {new QFilter("id", QCP.in, contractids)});
        // The reload happens after the save so each contract is written with the saved archive
        // object from the map; an archive the save refused is not linked.
        for (DynamicObject contractBill : contractBills) {
            String contractno = contractBill.getString("contractno");
            // For example, with bills A and B where only A's archive saved, only A's archive id is
            // in getSuccessPkIds, so A gets its link while B keeps an empty link and is selected
            // again by queryContracts on the next run.
            if (contractInfoMap.containsKey(contractno) && result.getSuccessPkIds().contains(contractInfoMap.get(contractno).getPkValue())) {
                contractBill.set("shkd_contractinfo", contractInfoMap.get(contractno)); // 合同基础档案
            }
        }
        
        // 执行批量保存.
        SaveServiceHelper.save(contractBills);

    }

    /**
     * 功能：查找满足生成合同基础档案条件的【借款合同】
     * 
     */
    private DynamicObject[] queryContracts() {

        // 查询参数:
        // @A.未生成【合同基础档案】、
        // @B.业务状态为【已审核】.
        QFilter[] querys = new QFilter[] {new QFilter("billstatus", QCP.equals, "C"),
        		new QFilter("shkd_contractinfo", " is", null).or(new QFilter("shkd_contractinfo", QCP.equals, 0)) };

        // 必录字段.
        String selectProperties =
        // 合同编号、合同名称、开始日期、结束日期、合同金额、所属项目、合同基础档案、创建组织、业务类型、创建人、审批人.
        "id,contractno,contractname,startdate,enddate,amount,shkd_projectloan,shkd_contractinfo,org,loantype,creator,auditor,shkd_oppositeunit,shkd_busicontractno";

        // 执行查询.
        DynamicObject[] contracts =BusinessDataServiceHelper.load(AppflgConstant.ENTRY_CFM_LOANCONTRAC, selectProperties, querys);
        // The loaded bills are those with status C whose archive link is null or 0; the selected
        // properties are the ones execute copies into each archive.
        logger.info("核销到【{}】条满足条件的数据！", contracts.length);

        return contracts;

    }
}
